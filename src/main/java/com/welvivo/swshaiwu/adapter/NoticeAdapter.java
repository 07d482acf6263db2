/*
 * Shows notification messages with the sender's round avatar, the text and the time. Binding tags
 * each row and its avatar with the row's position, and the listeners built once per holder read
 * these tags back. Tapping the avatar opens the sender's profile when a sender with an id is
 * present. Tapping the row goes through handleJumpType, which opens the linked post for the six
 * post-related notice types or a web page for announcements.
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
import com.welvivo.swshaiwu.notice.NoticeReceiver;
import com.welvivo.swshaiwu.pacel.Notice;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.view.GlideCircleTransform;

import java.util.ArrayList;

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Notice> mDatas;
    private Context context;

    public NoticeAdapter(Context context, ArrayList<Notice> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_msg, parent, false);
        return new NoticeViewHolder(inflate);
    }

    /**
     * Parses the notice's type string as an integer, and a type outside the listed cases does
     * nothing. A string that is not a number makes Integer.valueOf throw NumberFormatException.
     */
    private void handleJumpType(Notice msg) {
        int type = Integer.valueOf(msg.getType());
        switch (type) {
            case NoticeReceiver.NOTICE_TYPE_LIKE:
            case NoticeReceiver.NOTICE_TYPE_TRANSFER:
            case NoticeReceiver.NOTICE_TYPE_FOLLOW:
            case NoticeReceiver.NOTICE_TYPE_COMMENT_NEW:
            case NoticeReceiver.NOTICE_TYPE_COMMENT_REPLY:
            case NoticeReceiver.NOTICE_TYPE_COMMENT_THUMBUP:
                String shaiwuId = msg.getToContentId();
                if (!TextUtils.isEmpty(shaiwuId)) {
                    // Builds a Shaiwu holding only the id, which is passed to the detail screen
                    // along with 0.
                    Shaiwu shaiwu = new Shaiwu();
                    shaiwu.setId(shaiwuId);
                    SW.startDetailActivity(context, shaiwu, 0);
                }
                break;
            case NoticeReceiver.NOTICE_TYPE_ANNOUNCE:
                String announceUrl = msg.getAnnounceUrl();
                // An announcement with no URL opens nothing.
                if (!TextUtils.isEmpty(announceUrl)) {
                    // The first argument is a fixed title for the web page screen.
                    SW.startWebViewActivity(context, "晒物", announceUrl);
                }
                break;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hol, int position) {
        NoticeViewHolder holder = (NoticeViewHolder) hol;
        holder.itemView.setTag(position);
        holder.iv_icon.setTag(R.mipmap.ic_launcher, position);
        final Notice notice = mDatas.get(position);
        // With no sender, or a sender with no avatar URL, the else branch loads the app icon.
        if (notice.getFromUser() != null && !TextUtils.isEmpty(notice.getFromUser().getAvatarImage())) {
            Glide.with(context)
                    .load(notice.getFromUser().getAvatarImage())
                    .error(R.mipmap.user_header)
                    .transform(new GlideCircleTransform(context)).into(holder.iv_icon);
        } else {
            // The no-avatar fallback is the app icon, while a failed avatar load falls back to the
            // user header image.
            Glide.with(context).load(R.mipmap.ic_launcher).transform(new GlideCircleTransform(context)).into(holder.iv_icon);
        }
        holder.tv_msg.setText(notice.getText());
        holder.tv_time.setText(notice.getTime());
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_icon;
        TextView tv_msg;
        TextView tv_time;

        public NoticeViewHolder(View view) {
            super(view);
            iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            tv_msg = (TextView) view.findViewById(R.id.tv_msg);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            iv_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag(R.mipmap.ic_launcher);
                    Notice notice = mDatas.get(position);
                    // A missing sender, or a sender without an id, opens nothing.
                    if(notice.getFromUser()!=null&&notice.getFromUser().getId()!=null) {
                        SW.startUserActivity(context, notice.getFromUser());
                    }
                }
            });
            //通过TAG找到对象
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's plain tag, set at bind, gives the notice's index in mDatas.
                    int position = (int) v.getTag();
                    Notice notice = mDatas.get(position);
                    handleJumpType(notice);
                }
            });
        }
    }

}
