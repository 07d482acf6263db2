/*
 * Shows an editable list of text tags followed by one trailing input row with a text field and an
 * add button. The input row sits at position mItems.size(), so getItemCount adds one and
 * getItemViewType marks only that last position as type 1. Tapping add appends the trimmed text
 * through addItem and then calls the outer click listener. Pressing a row's handle asks the drag
 * listener to start a drag, and onItemMove and onItemDismiss then reorder or remove strings in the
 * shared list.
 */
package com.welvivo.swshaiwu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.view.itemtouchhelper.ItemTouchHelperAdapter;
import com.welvivo.swshaiwu.view.itemtouchhelper.ItemTouchHelperViewHolder;
import com.welvivo.swshaiwu.view.itemtouchhelper.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;

public class AddBiaoqianAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private ArrayList<String> mItems = new ArrayList<>();
    private Context context;
    private View.OnClickListener listener;
    /**
     * Receives the holder each time a row's handle is pressed, so the drag can be started for that
     * row.
     */
    private OnStartDragListener mDragStartListener;

    public AddBiaoqianAdapter(Context context, ArrayList<String> mItems, View.OnClickListener listener, OnStartDragListener mDragStartListener) {
        this.context = context;
        // The caller's list is kept by reference. Adding, dragging and dismissing here change that
        // same list, and getItems returns it.
        this.mItems = mItems;
        this.listener = listener;
        this.mDragStartListener = mDragStartListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View inflate;
        // Type 1 is returned only for the last position, so that position gets the input layout
        // and every other position gets a tag row.
        if (viewType == 1) {
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_biaoqianadd, parent, false);
            holder = new AddItemViewHolder(inflate);
        } else {
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_addbiaoqian, parent, false);
            holder = new ItemViewHolder(inflate);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, int position) {
        // The branch follows the layout position, as getItemViewType does. With three tags the
        // count is 4, so position 3 is cast to the input holder and positions 0 to 2 to tag rows.
        if (h.getLayoutPosition() == getItemCount() - 1) {
            final AddItemViewHolder holder = (AddItemViewHolder) h;
            // A fresh click listener is set on each bind of the input row and replaces the one set
            // before.
            holder.bt_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = holder.et_bqadd.getText().toString().trim();
                    // Blank or whitespace-only input is ignored, so no empty tag is added and the
                    // outer listener is not called.
                    if (!TextUtils.isEmpty(tag)) {
                        addItem(tag);
                        holder.et_bqadd.setText("");
                        listener.onClick(v);
                    }
                }
            });
            holder.et_bqadd.requestFocus();
        } else {
            final ItemViewHolder holder = (ItemViewHolder) h;
            // The row's text is the string at its layout position in mItems.
            holder.item_biaoqian.setText(mItems.get(holder.getLayoutPosition()));
            holder.handler.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = MotionEventCompat.getActionMasked(event);
                    if (action == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    // Returning false leaves the touch event unconsumed, so the handle's other
                    // touch handling still runs.
                    return false;
                }
            });
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Removing by index shifts later tags up by one. The input row stays last because the
        // count follows the list size.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A swap exchanges only the two given entries; for a one-step move such as 2 to 3 this is
        // the same as moving the item.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void addItem(String item) {
        mItems.add(item);
        // The new tag's index is the old size, which is where the input row was, so the input row
        // moves down by one.
        notifyItemInserted(mItems.size() - 1);
    }

    public ArrayList<String> getItems() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the input row. With an empty list the count is 1 and only the input
        // row shows.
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

    class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        TextView item_biaoqian;
        ImageView handler;

        public ItemViewHolder(View view) {
            super(view);
            item_biaoqian=(TextView)view.findViewById(R.id.item_biaoqian);
            handler=(ImageView)view.findViewById(R.id.handler);
        }

        /**
         * While a row is picked up it gets a light grey background, and onItemClear sets it back
         * to transparent.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class AddItemViewHolder extends RecyclerView.ViewHolder {

        EditText et_bqadd;
        TextView bt_add;
        public AddItemViewHolder(View view) {
            super(view);
            et_bqadd=(EditText)view.findViewById(R.id.et_bqadd);
            bt_add=(TextView)view.findViewById(R.id.bt_add);
            // The soft keyboard is asked to show as soon as an input row holder is built, using
            // the adapter's stored context.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et_bqadd, InputMethodManager.SHOW_FORCED);
        }
    }

}
