/*
 * Lists categories by title as a single-choice picker that shows a check mark on the chosen one.
 * At bind time a row is marked when its title equals mFenlei's title, and that mark view is kept
 * in lastView. A click hides lastView, toggles the clicked row's mark and stores it as the new
 * lastView. The click is then passed to the outer listener, which can read the row's position from
 * the view tag.
 */
package com.welvivo.swshaiwu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.pacel.ClassEntity;

import java.util.ArrayList;

public class AddFenleiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ClassEntity> mDatas;
    private Context context;
    private View.OnClickListener listener;
    private ClassEntity mFenlei;
    /**
     * The mark view last shown at bind or touched by a click, shared by all rows of this adapter.
     */
    private View lastView;

    public AddFenleiAdapter(Context context, ArrayList<ClassEntity> mDatas, ClassEntity fenlei,View.OnClickListener listener) {
        this.context = context;
        this.mDatas = mDatas;
        this.listener=listener;
        this.mFenlei=fenlei;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_addfenlei, parent, false);
        return new FenleiViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hol, final int position) {
        FenleiViewHolder holder = (FenleiViewHolder) hol;
        // The position tag lets the outer listener find which category was clicked.
        holder.itemView.setTag(position);
        ClassEntity fenlei = mDatas.get(position);
        holder.item_name.setText(fenlei.getTitle());
        // Titles are compared, so a row whose title equals mFenlei's title is marked; a null
        // mFenlei marks no row.
        if(mFenlei!=null&&mFenlei.getTitle().equals(fenlei.getTitle())){
            holder.item_select.setVisibility(View.VISIBLE);
            lastView=holder.item_select;
        }else{
            holder.item_select.setVisibility(View.GONE);
        }
    }

    class FenleiViewHolder extends RecyclerView.ViewHolder {

        ImageView item_select;
        TextView item_name;

        public FenleiViewHolder(View view) {
            super(view);
            item_select = (ImageView) view.findViewById(R.id.item_select);
            item_name = (TextView) view.findViewById(R.id.item_name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View viewById = v.findViewById(R.id.item_select);
                    // The check remembered from binding or the last click is hidden first, so the
                    // marked row loses its mark when another row is clicked.
                    if(lastView!=null){
                        lastView.setVisibility(View.GONE);
                    }
                    // Clicking the row that is already marked hides it above, finds it GONE here
                    // and shows it again, so a second click on the same row leaves it marked.
                    if(viewById.getVisibility()==View.GONE){
                        viewById.setVisibility(View.VISIBLE);
                    }else{
                        viewById.setVisibility(View.GONE);
                    }
                    lastView=viewById;
                    if(listener!=null){
                        listener.onClick(v);
                    }
                }
            });
        }
    }

}
