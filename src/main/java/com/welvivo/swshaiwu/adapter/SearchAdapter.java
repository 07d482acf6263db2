/*
 * Shows tags as item_tag rows with their titles; tapping a row passes its Tag to
 * SW.startBiaoqianActivity. Each bind writes the position into the item view's tag, and the single
 * click listener per holder reads it back. One listener therefore serves whatever position the
 * recycled view shows at that moment. mDatas is the caller's list, not a copy, so the adapter
 * always reads its current contents.
 */
package com.welvivo.swshaiwu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.pacel.Tag;

import java.util.ArrayList;

/**
 * 搜索到的标签，点击进入标签页
 */
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<Tag> mDatas;

    public SearchAdapter(Context context, ArrayList<Tag> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false);
        return new TagViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hol, int position) {
        TagViewHolder holder = (TagViewHolder) hol;
        // Must run on every bind and not only at creation; otherwise a recycled view would open
        // the tag of the position it showed before.
        holder.itemView.setTag(position);
        holder.tv_title.setText(mDatas.get(position).getTitle());
    }

    class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;

        public TagViewHolder(View view) {
            super(view);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads back the boxed position written at bind time and takes the Tag from
                    // mDatas as it is when the tap happens.
                    int position = (int) v.getTag();
                    SW.startBiaoqianActivity(context, mDatas.get(position));
                }
            });
        }
    }
}
