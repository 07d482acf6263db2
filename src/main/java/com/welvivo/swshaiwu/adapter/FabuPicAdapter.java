/*
 * Shows the local image files picked for a new post as fixed-size thumbnails followed by one
 * trailing add button. The add slot sits at mItems.size() and is the only type 1 position. Image
 * taps report their layout position to the ClickListener and the add button reports -1, so the
 * caller tells the two apart by sign. Delete buttons and the drag callbacks change the list
 * through onItemDismiss and onItemMove.
 */
package com.welvivo.swshaiwu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.view.itemtouchhelper.ItemTouchHelperAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FabuPicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private ArrayList<String> mItems;
    private Context context;
    private ClickListener listener;
    /**
     * Thumbnail size and margin are converted from dp to pixels once in the constructor and used
     * by every holder.
     */
    private int dp_80;
    private int dp_15;

    public interface ClickListener {
        /**
         * Receives the tapped image's position, or -1 for the add button.
         */
        void onClick(int position);
    }

    public FabuPicAdapter(Context context,ArrayList<String> mItems,ClickListener listener) {
        this.context = context;
        this.listener=listener;
        this.mItems=mItems;
        this.dp_15=SW.dp2px(context, 15);
        this.dp_80=SW.dp2px(context, 80);
    }

    public void setItems(ArrayList<String> mItems) {
        // Replaces the list reference and redraws every row, and the add slot follows the new
        // size.
        this.mItems = mItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View inflate;
        if (viewType == 1) {
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fabupicadd, parent, false);
            holder = new AddItemViewHolder(inflate);
        } else {
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fabupic, parent, false);
            holder = new ItemViewHolder(inflate);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Only image rows are bound here; the add row's click handler is set once when its holder
        // is built.
        if (h.getLayoutPosition() != getItemCount() - 1) {
            final ItemViewHolder holder = (ItemViewHolder) h;
            holder.iv_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at click time, so it is still correct after
                    // earlier items are removed or moved.
                    listener.onClick(holder.getLayoutPosition());
                }
            });
            holder.iv_fabudel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemDismiss(holder.getLayoutPosition());
                }
            });
            // Each entry is a file path. The placeholder shows until the file loads, and the image
            // is center-cropped to the thumbnail.
            Glide.with(context).load(new File(mItems.get(position))).placeholder(R.drawable.background_img).centerCrop().into(holder.iv_pic);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Removing shifts later images up, and the add slot moves back by one.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the add button; with no images the count is 1.
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 1;
        } else {
            return 0;
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_pic;
        ImageView iv_fabudel;
        public ItemViewHolder(View view) {
            super(view);
            iv_pic=(ImageView)view.findViewById(R.id.iv_pic);
            iv_fabudel=(ImageView)view.findViewById(R.id.iv_fabudel);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp_80, dp_80);
            // Image thumbnails get top and left margins only, while the add button below also gets
            // a right margin, which leaves space after the last cell.
            params.setMargins(dp_15, dp_15, 0, 0);
            iv_pic.setLayoutParams(params);
        }
    }

    class AddItemViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        public AddItemViewHolder(View itemView) {
            super(itemView);
            iv=(ImageView)itemView.findViewById(R.id.iv_pic);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp_80, dp_80);
            params.setMargins(dp_15, dp_15, dp_15, 0);
            iv.setLayoutParams(params);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(-1);
                }
            });
        }
    }

}
