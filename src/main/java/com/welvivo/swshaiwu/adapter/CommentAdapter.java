/*
 * Binds a list of comments on one post to rows that show the author's name, time, text and round
 * avatar. Binding stores each row's position as view tags, so the click listeners set once per
 * holder can look up the current comment. Tapping the avatar opens the author's user screen.
 * Tapping the row opens a reply dialog for the post id given to the constructor, or the login
 * screen when no user is logged in.
 */
package com.welvivo.swshaiwu.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.fragment.CommentDialogFragment;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.pacel.Comment;
import com.welvivo.swshaiwu.view.GlideCircleTransform;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Comment> mDatas;
    private Context context;
    /**
     * The post id passed to the reply dialog together with the clicked comment.
     */
    private String shaiwuId;

    public CommentAdapter(Context context, ArrayList<Comment> mDatas,String id) {
        this.context = context;
        this.mDatas = mDatas;
        this.shaiwuId=id;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hol, int position) {
        CommentViewHolder holder = (CommentViewHolder) hol;
        holder.itemView.setTag(position);
        // A keyed tag stores the position on the avatar; the resource id serves only as the key
        // and keeps it apart from the row's plain tag.
        holder.comment_face.setTag(R.mipmap.ic_launcher,position);
        Comment comment = mDatas.get(position);
        // An empty nickname falls back to the username.
        if (TextUtils.isEmpty(comment.getUser().getNickname())) {
            holder.comment_name.setText(comment.getUser().getUsername());
        } else {
            holder.comment_name.setText(comment.getUser().getNickname());
        }
        holder.comment_time.setText(comment.getTime());
        holder.comment_comment.setText(comment.getContent());
        // With no avatar URL the default header image is loaded, and a failed URL load also ends
        // on that image through error.
        if(!TextUtils.isEmpty(comment.getUser().getAvatarImage())) {
            Glide.with(context)
                    .load(comment.getUser().getAvatarImage())
                    .error(R.mipmap.user_header)
                    .transform(new GlideCircleTransform(context)).into(holder.comment_face);
        }else{
            // The default image is loaded into the view too, so it replaces any avatar left from a
            // recycled row.
            Glide.with(context).load(R.mipmap.user_header).transform(new GlideCircleTransform(context)).into(holder.comment_face);
        }
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {

        ImageView comment_face;
        TextView comment_name;
        TextView comment_time;
        TextView comment_comment;

        public CommentViewHolder(View view) {
            super(view);
            comment_face = (ImageView) view.findViewById(R.id.comment_face);
            comment_name = (TextView) view.findViewById(R.id.comment_name);
            comment_time = (TextView) view.findViewById(R.id.comment_time);
            comment_comment = (TextView) view.findViewById(R.id.comment_comment);
            comment_face.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads back the keyed tag set in onBindViewHolder, so the position matches
                    // the latest bind of this holder.
                    int position = (int) v.getTag(R.mipmap.ic_launcher);
                    Comment comment = mDatas.get(position);
                    SW.startUserActivity(context, comment.getUser());
                }
            });
            //通过TAG找到对象
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!SW.isLogin(context)) {
                        // The context is cast to Activity here and to FragmentActivity below, so
                        // this adapter must be built with such an activity.
                        SW.startLoginActivity((Activity) context, 0);
                    }else {
                        int position = (int) v.getTag();
                        Comment comment = mDatas.get(position);
                        // The dialog gets the post id and the comment being answered, and the tag
                        // string names it in the fragment manager.
                        CommentDialogFragment.newInstance(shaiwuId, comment).show(((FragmentActivity) context).getSupportFragmentManager(), "CommentDialogFragment");
                    }
                }
            });
        }
    }

}
