/*
 * Renders a feed of Shaiwu posts in a RecyclerView, with an optional header view as the first row.
 * Each post row shows the author, title, category, time, counts, an optional transfer block and a
 * horizontal strip of photos. onBindViewHolder fills each row and stamps its data index as a tag
 * on the clickable views. The listeners, set up once per holder, read that tag back to find the
 * post, then open the detail, user, category or comment screens, show the share dialog, or send a
 * thumb-up request. A nested PicAdapter per row holds that row's photos and index, so a photo tap
 * opens the detail screen at that photo, and a successful thumb-up changes the post in place and
 * refreshes the whole list.
 */
package com.welvivo.swshaiwu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.activity.CommentActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Photo;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.pacel.Thumbup;
import com.welvivo.swshaiwu.util.DateUtil;
import com.welvivo.swshaiwu.view.DividerItemDecoration;
import com.welvivo.swshaiwu.view.GlideCircleTransform;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class ShaiwuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Shaiwu> mDatas;
    /**
     * Optional header view; when set, it takes adapter position 0 and every post row shifts down
     * by one.
     */
    private View header;
    /**
     * Last dialog built by showShareDialog, kept so that picking an item in it can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Size in pixels used both as the height of each row's photo strip and as the width and height
     * of every photo cell.
     */
    private int picWidth;

    public ShaiwuAdapter(Context context, ArrayList<Shaiwu> mDatas, int picWidth) {
        this.context = context;
        this.mDatas = mDatas;
        this.picWidth = picWidth;
    }

    public void setHeader(View header) {
        this.header = header;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 means the header only when a header exists. Without one, every position gets
        // 0, and onCreateViewHolder still builds a post row because it also checks header != null.
        if (header == null || position == 0) {
            return 0;
        } else {
            return 1;
        }
    }


    @Override
    public int getItemCount() {
        // The header adds one row, so five posts plus a header give a count of 6.
        int plus = header != null ? 1 : 0;
        return mDatas.size() + plus;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Uses the same check as getItemViewType, so the header view is wrapped only at position 0
        // and only when a header is set.
        if (header != null && viewType == 0) {
            holder = new HeaderHolder(header);
        } else {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_sw, parent, false);
            holder = new SwViewHolder(context, inflate);
        }

        return holder;
    }

    private void showShareDialog(final Shaiwu shaiwu) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Item index 0 is share and 1 is transfer; which follows the order of this array.
        builder.setItems(new String[]{"分享", "转发"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog before acting on either choice.
                dismissAlertDialog();
                switch (which) {
                    case 0://分享
                        String title = shaiwu.getTitle();
                        String content = shaiwu.getContent();
                        // The first photo's URL becomes the share picture, and the shared link is
                        // the detail page keyed by the post id.
                        String pic = shaiwu.getPhotos().get(0).getUrl();
                        String url = "http://app.photoshare.example/html/detail.html?id=" + shaiwu.getId();
                        SW.share(context, title, content, url, pic);
                        break;
                    case 1://转发
                        MobclickAgent.onEvent(context, "shouye_zhuanfa");
                        SW.startTransActivity(context, shaiwu);
                        break;
                }
            }
        });
        // show() builds and displays the dialog; the returned reference is what dismissAlertDialog
        // closes.
        alertDialog = builder.show();
    }

    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hol, int pos) {
        // The header row needs no data, so only post rows are filled here.
        if (header == null || pos != 0) {
            // Converts the adapter position to a data index: with a header, position 3 maps to
            // mDatas index 2; without one they match.
            int position = (header == null ? pos : pos - 1);
            SwViewHolder holder = (SwViewHolder) hol;
            // Holders are reused and their listeners are created only once, in the constructor, so
            // every clickable view carries the current data index as a tag for the listener to
            // read at click time.
            holder.ll_sw.setTag(position);
            // The avatar stores its index under a keyed tag rather than the plain tag, and its
            // listener reads it back with the same key.
            holder.item_face.setTag(R.mipmap.ic_launcher, position);
            holder.item_category.setTag(position);
            holder.item_comment.setTag(position);
            holder.item_love.setTag(position);
            holder.item_share.setTag(position);

            // The photo strip needs the row's index so that a photo tap opens the right post.
            holder.picAdapter.setPosition(position);

            Shaiwu sw = mDatas.get(position);
            //用户的数据
            if (TextUtils.isEmpty(sw.getUser().getNickname())) {
                // Falls back to the username when the nickname is empty.
                holder.item_name.setText(sw.getUser().getUsername());
            } else {
                holder.item_name.setText(sw.getUser().getNickname());
            }
            holder.item_title.setText(sw.getTitle());
            //分类的数据
            holder.item_category.setText(sw.getClassEntity().getTitle());
            //时间
            holder.item_time.setText(DateUtil.get(sw.getTime()));
            //评论

            holder.item_comment.setText(sw.getCommentCount());
            //点赞
            holder.item_love.setText(sw.getThumbupCount());

            //转发
            if (!TextUtils.isEmpty(sw.getIsTransfer()) && Boolean.valueOf(sw.getIsTransfer())) {
                // The transfer block shows only when isTransfer parses as true; Boolean.valueOf
                // treats any text other than "true" (ignoring case) as false. The else branch
                // hides the block so a reused holder does not keep a previous row's transfer view.
                holder.tv_tname.setText(sw.gettNickname());
                holder.tv_ttitle.setText(sw.gettTransferText());
                if (!TextUtils.isEmpty(sw.gettAvatarImage())) {
                    // Loads the transferring user's avatar cropped to a circle, using the default
                    // avatar on error or when no URL is given.
                    Glide.with(context).load(sw.gettAvatarImage()).error(R.mipmap.user_header).transform(new GlideCircleTransform(context)).into(holder.iv_tface);
                } else {
                    Glide.with(context).load(R.mipmap.user_header).transform(new GlideCircleTransform(context)).into(holder.iv_tface);
                }
                holder.rl_transfer.setVisibility(View.VISIBLE);
            } else {
                holder.rl_transfer.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(sw.getUser().getAvatarImage())) {
                // Applies the same avatar rule to the post's author.
                Glide.with(context).load("" + sw.getUser().getAvatarImage()).error(R.mipmap.user_header).transform(new GlideCircleTransform(context)).into(holder.item_face);
            } else {
                Glide.with(context).load(R.mipmap.user_header).transform(new GlideCircleTransform(context)).into(holder.item_face);
            }

            // Swaps the photo list and refreshes the inner adapter on every bind, since the holder
            // and its PicAdapter are reused across posts.
            holder.picAdapter.setDatas(sw.getPhotos());
            holder.picAdapter.notifyDataSetChanged();
        }

    }

    /**
     * item的加载
     */
    class SwViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_tface;
        TextView tv_tname, tv_ttitle;
        LinearLayout ll_sw;
        RelativeLayout rl_transfer;
        ImageView item_face;
        TextView item_name, item_title, item_category, item_time, item_share, item_comment, item_love;
        RecyclerView item_rv;
        PicAdapter picAdapter;

        /**
         * Builds the view references, one PicAdapter with a horizontal layout and divider, and all
         * click listeners, once per holder. The listeners find their post through the tags set in
         * onBindViewHolder.
         */
        public SwViewHolder(final Context context, View view) {
            super(view);
            rl_transfer = (RelativeLayout) view.findViewById(R.id.rl_transfer);
            ll_sw = (LinearLayout) view.findViewById(R.id.ll_sw);
            iv_tface = (ImageView) view.findViewById(R.id.iv_tface);
            tv_tname = (TextView) view.findViewById(R.id.tv_tname);
            tv_ttitle = (TextView) view.findViewById(R.id.tv_ttitle);
            item_face = (ImageView) view.findViewById(R.id.item_face);
            item_name = (TextView) view.findViewById(R.id.item_name);
            item_title = (TextView) view.findViewById(R.id.item_title);
            item_category = (TextView) view.findViewById(R.id.item_category);
            item_time = (TextView) view.findViewById(R.id.item_time);
            item_share = (TextView) view.findViewById(R.id.item_share);
            item_comment = (TextView) view.findViewById(R.id.item_comment);
            item_love = (TextView) view.findViewById(R.id.item_love);
            item_rv = (RecyclerView) view.findViewById(R.id.item_rv);
            //适配器
            picAdapter = new PicAdapter(context);
            //布局管理器
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            item_rv.setLayoutManager(linearLayoutManager);
            //装饰
            DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL_LIST);
            item_rv.addItemDecoration(decoration);

            // Fixes the strip's height to picWidth while letting it span the row's width.
            LinearLayout.LayoutParams picParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, picWidth);
            item_rv.setLayoutParams(picParams);

            //设置适配器
            item_rv.setAdapter(picAdapter);

            //监听器
            ll_sw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // Passing 0 opens the detail screen at the first photo.
                    SW.startDetailActivity(context, mDatas.get(position), 0);
                }
            });
            item_face.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "shouye_zuozhe");
                    int position = (int) v.getTag(R.mipmap.ic_launcher);
                    SW.startUserActivity(context, mDatas.get(position).getUser());
                }
            });
            item_category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "shouye_fenlei");
                    int position = (int) v.getTag();
                    SW.startFenleiActivity(context, mDatas.get(position).getClassEntity());
                }
            });
            item_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "shouye_fenxiang");
                    int position = (int) v.getTag();
                    showShareDialog(mDatas.get(position));
                }
            });
            item_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "shouye_pinglun");
                    int position = (int) v.getTag();
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("shaiwu", mDatas.get(position));
                    context.startActivity(intent);
                }
            });
            item_love.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "shouye_dianzan");
                    int position = (int) v.getTag();

                    Shaiwu sw = mDatas.get(position);
                    // Tapping the love count sends a thumb-up for this post.
                    xihuan(sw);
                }
            });
        }
    }

    private void xihuan(final Shaiwu sw) {
        // A user who is not logged in is sent to the login screen and no request is made. The
        // context is cast to Activity here, so the adapter must be built with an Activity context.
        if (!SW.isLogin(context)) {
            SW.startLoginActivity((Activity) context, 0);
            return;
        }

        // Posts to the thumb-up endpoint for this post's id and parses the reply into a Thumbup.
        SW.client().post(String.format("http://app.photoshare.example:80/api/evaluation/%s/thumbup", sw.getId()), new SwResponseHandler<Thumbup>(context, new TypeReference<Thumbup>(){}) {
            @Override
            public void success(Thumbup d) {
                // Takes the count from the server's reply rather than adding one locally, and
                // stores it back as text.
                sw.setThumbupCount("" + Integer.valueOf(d.getThumbup()));
                sw.setIsThumbuped("true");
                // Refreshes the whole list so the row shows the new count.
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Wraps the header view supplied from outside; it is never bound with data.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View header) {
            super(header);
        }
    }

    /**
     * 加载item中每一条的图片
     */
    class PicAdapter extends RecyclerView.Adapter<PicAdapter.MyViewHolder> {
        private Context context;
        private ArrayList<Photo> pics;
        /**
         * Data index of the post row this strip currently belongs to; it is updated each time the
         * outer holder is bound.
         */
        private int parentPosition;

        @Override
        public int getItemCount() {
            // pics is filled by setDatas during the outer bind.
            return pics.size();
        }


        public void setDatas(ArrayList<Photo> pics) {
            this.pics = pics;
        }

        public PicAdapter(Context context) {
            this.context = context;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_pic, parent, false);
            MyViewHolder holder = new MyViewHolder(inflate);
            return holder;
        }

        public void setPosition(int position) {
            this.parentPosition = position;
        }


        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Stores the photo's index within the post under a keyed tag, so the tap handler can
            // read it back.
            holder.iv.setTag(R.mipmap.ic_launcher, position);

            // Shows a placeholder while loading, then center-crops the image into the square cell.
            com.bumptech.glide.Glide.with(context).load(pics.get(position).getUrl()).placeholder(R.drawable.background_img).centerCrop().into(holder.iv);
        }


        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView iv;

            public MyViewHolder(View view) {
                super(view);
                iv = (ImageView) view.findViewById(R.id.iv_pic);
                // Forces each cell to picWidth square, overriding the layout's own size.
                iv.setLayoutParams(new ViewGroup.LayoutParams(picWidth, picWidth));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag(R.mipmap.ic_launcher);
                        // Opens the detail screen for the owning post, starting at the tapped
                        // photo index.
                        SW.startDetailActivity(context, mDatas.get(parentPosition), position);
                    }
                });
            }
        }
    }


}
