/*
 * Lists users in a RecyclerView with avatar, display name, a count, follow state and location.
 * Users can open a profile, or follow someone they do not yet follow. onBindViewHolder tags the
 * row and both follow views with the data index. The row listener opens the user screen, and the
 * shared follow listener posts a follow request, then marks the user as followed and refreshes the
 * list on success.
 */
package com.welvivo.swshaiwu.adapter;

import android.app.Activity;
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
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Follow;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.view.GlideCircleTransform;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<User> mDatas;

    public UserAdapter(Context context, ArrayList<User> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_ugcuser, parent, false);
        UgcUserViewHolder holder = new UgcUserViewHolder(inflate);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hol, int position) {
        UgcUserViewHolder holder = (UgcUserViewHolder) hol;
        // Holders are reused, so each bind stores the current index on the row and on both follow
        // views for the listeners to read.
        holder.itemView.setTag(position);
        holder.iv_guanzhu.setTag(position);
        holder.tv_guanzhu.setTag(position);
        User user = mDatas.get(position);
        // Shows a circle-cropped avatar, falling back to the default image on error or when there
        // is no URL.
        if (!TextUtils.isEmpty(user.getAvatarImage())) {
            Glide.with(context).load(user.getAvatarImage()).error(R.mipmap.user_header).transform(new GlideCircleTransform(context)).into(holder.item_face);
        } else {
            Glide.with(context).load(R.mipmap.user_header).transform(new GlideCircleTransform(context)).into(holder.item_face);
        }
        if (TextUtils.isEmpty(user.getNickname())) {
            holder.tv_ugcname.setText(user.getUsername());
        } else {
            holder.tv_ugcname.setText(user.getNickname());
        }

        // String concatenation turns the count into text, so setText shows it as written.
        holder.tv_beiguanzhu.setText(user.getThumbupCount()+"");
        // A value of "true" in any case shows the followed icon and label; an empty value or any
        // other text shows the add icon and the follow label.
        if(!TextUtils.isEmpty(user.getIsFollowed()) && Boolean.valueOf(user.getIsFollowed())){
            holder.iv_guanzhu.setImageResource(R.mipmap.icon_follow);
            holder.tv_guanzhu.setText("已关注");
        }else{
            holder.iv_guanzhu.setImageResource(R.mipmap.icon_add);
            holder.tv_guanzhu.setText("关注");
        }
        // A non-empty location is shown with a trailing comma and space. An empty one clears the
        // view, which a reused holder needs.
        if (TextUtils.isEmpty(user.getLocation())) {
            holder.item_location.setText("");
        } else {
            holder.item_location.setText(user.getLocation() + ", ");
        }
    }

    class UgcUserViewHolder extends RecyclerView.ViewHolder {
        ImageView item_face, iv_guanzhu;
        TextView tv_guanzhu, tv_ugcname, tv_beiguanzhu, item_location;

        public UgcUserViewHolder(View view) {
            super(view);
            //绑定
            item_face = (ImageView) view.findViewById(R.id.item_face);
            iv_guanzhu = (ImageView) view.findViewById(R.id.iv_guanzhu);
            tv_guanzhu = (TextView) view.findViewById(R.id.tv_guanzhu);
            tv_ugcname = (TextView) view.findViewById(R.id.tv_ugcname);
            tv_beiguanzhu = (TextView) view.findViewById(R.id.tv_beiguanzhu);
            item_location = (TextView) view.findViewById(R.id.item_location);

            //点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    User user = mDatas.get(position);
                    SW.startUserActivity(context, user);

                }
            });
            // Both follow views share one listener, so either can be tapped.
            iv_guanzhu.setOnClickListener(listener);
            tv_guanzhu.setOnClickListener(listener);
        }
    }

    /**
     * Acts only when isFollowed is non-empty and parses as false, so an empty value or an
     * already-followed user does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            final User user = mDatas.get(position);
            if(!TextUtils.isEmpty(user.getIsFollowed()) && !Boolean.valueOf(user.getIsFollowed())){
                MobclickAgent.onEvent(context, "wode_tab_fensi_addfriend");
                guanzhu(user);
            }

        }
    };

    private void guanzhu(final User user) {
        // A user who is not logged in is sent to the login screen and no request is made; the
        // context must be an Activity for this cast.
        if (!SW.isLogin(context)) {
            SW.startLoginActivity((Activity) context, 0);
            return;
        }
        // Sends the target user's id as followedid.
        RequestParams params = new RequestParams();
        params.add("followedid", user.getId());
        SW.client().post("http://app.photoshare.example:80/api/user/savefollow", params, new SwResponseHandler<Follow>(context, new TypeReference<Follow>() {
        }) {

            @Override
            public void success(Follow d) {
                // Marks the user as followed locally, then refreshes the whole list so the icon
                // and label switch.
                user.setIsFollowed("true");
                notifyDataSetChanged();
            }

        });
    }
}
