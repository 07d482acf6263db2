/*
 * Lists categories with a round icon and a title, and opens a category screen when a row is
 * tapped. Each bind sets the row's position as its tag. The click listener, built once per holder,
 * reads that tag back, records an analytics event and passes the matching entity on.
 */
package com.welvivo.swshaiwu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.pacel.ClassEntity;
import com.welvivo.swshaiwu.view.GlideCircleTransform;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FenleiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ClassEntity> mDatas;
    private Context context;

    public FenleiAdapter(Context context, ArrayList<ClassEntity> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_fenlei, parent, false);
        return new FenleiViewHolder(context,inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hol, int position) {
        FenleiViewHolder holder = (FenleiViewHolder) hol;
        holder.itemView.setTag(position);
        ClassEntity fenlei = mDatas.get(position);
        holder.item_name.setText(fenlei.getTitle());
        // A non-empty icon name is put into a fixed server path as the file name before .png. On a
        // load error, or when there is no name, the generic background image is shown in the
        // circle.
        if(!TextUtils.isEmpty(fenlei.getIconImage())) {
            Glide.with(context)
                    .load(String.format("http://app.files.example/file/classicon/%s.png", fenlei.getIconImage()))
                    .error(R.drawable.background_img)
                    .transform(new GlideCircleTransform(context)).into(holder.item_icon);
        }else {
            // The fallback is loaded too, so a recycled row does not keep showing the icon of a
            // category bound earlier.
            Glide.with(context)
                    .load(R.drawable.background_img)
                    .transform(new GlideCircleTransform(context)).into(holder.item_icon);
        }
    }

    class FenleiViewHolder extends RecyclerView.ViewHolder {

        ImageView item_icon;
        TextView item_name;

        public FenleiViewHolder(final Context context, View view) {
            super(view);
            item_icon = (ImageView) view.findViewById(R.id.item_icon);
            item_name = (TextView) view.findViewById(R.id.item_name);

            //通过TAG找到对象
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged before the position is read and the screen is started.
                    MobclickAgent.onEvent(context, "faxian_fenlei_item");
                    int position = (int) v.getTag();
                    // The position comes from the tag set at the last bind of this row.
                    ClassEntity classEntity = mDatas.get(position);
                    SW.startFenleiActivity(context, classEntity);
                }
            });
        }
    }

}
