/*
 * Shows one shaiwu post: a square, zoomable header pager of its photos, the author, rating, text,
 * tags, goods link, likers and comments, plus a full-screen photo pager laid over the page.
 * onCreate reads the post from the intent, builds the views in initView, renders the intent's copy
 * at once if it has a title, then getData fetches the full post and notifyDataFromNet redraws
 * everything, including the liker and comment rows. The field data is the shared state: every
 * renderer and click listener reads it at the moment it runs, and the network callbacks replace or
 * update it. Like, follow, comment, delete and edit each need a login and otherwise open the login
 * screen.
 */
package com.welvivo.swshaiwu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.event.ShaiwuDeleteEvent;
import com.welvivo.swshaiwu.event.ShaiwuEditEvent;
import com.welvivo.swshaiwu.event.TabEvent;
import com.welvivo.swshaiwu.fragment.CommentDialogFragment;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Comment;
import com.welvivo.swshaiwu.pacel.Follow;
import com.welvivo.swshaiwu.pacel.Photo;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.pacel.Thumbup;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.view.GlideCircleTransform;
import com.welvivo.swshaiwu.view.HackyViewPager;
import com.welvivo.swshaiwu.view.photoview.PhotoView;
import com.welvivo.swshaiwu.view.pulltozoomview.PullToZoomScrollViewEx;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * 晒物详情页
 */
public class DetailActivity extends BaseActivity implements CommentDialogFragment.CommentListener {

	private PullToZoomScrollViewEx scrollView;
	private ViewPager vp_detail;
	private TextView tv_indicator, tv_indicator2;

	/**
	 * Full-screen photo pager, hidden until a header photo is tapped; backed by
	 * ImagesPagerAdapter, which reads data's photos directly.
	 */
	private HackyViewPager hvp;
	private ImageAdapter imageAdapter;
	private ImagesPagerAdapter imagesPagerAdapter;
	/**
	 * Header pages for vp_detail, rebuilt by notifyData on each render and served by ImageAdapter.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();

	/**
	 * Current post; starts as the intent's copy and is replaced by getData's response.
	 */
	private Shaiwu data;
	/**
	 * Photo index the header opens on; each notifyData call moves vp_detail back to it.
	 */
	private int picPosition;

	private TextView dt_name, dt_title, dt_text, dt_time, tv_wupin,
			tv_comment_count, tv_guanzhu;
	private TextView detail_love, detail_comment, detail_share, detail_send;

	private LinearLayout dt_tags;
	private LinearLayout detail_bottom;

	private ImageView dt_face, iv_guanzhu;
	private RatingBar dt_rate;
	private LinearLayout dt_loves, dt_comments;
	/**
	 * Holds whichever dialog opened last, either the owner's menu or the delete progress dialog,
	 * so dismissAlertDialog closes that one.
	 */
	private AlertDialog alertDialog;

	private ImageView iv_detail_exit, iv_detail_more;

	private GestureDetector mGestureDetector;

	int dp1, dp10, dp40;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pixel sizes are computed once here and reused for avatar sizes, margins, tag padding and
		// divider height.
		dp1 = SW.dp2px(this, 1);
		dp10 = SW.dp2px(this, 10);
		dp40 = SW.dp2px(this, 40);
		setContentView(R.layout.activity_detail);
		setTintEnable(R.color.tintDetail);

		// Unparcelling the extra can throw; the page then closes instead of running with no post.
		try {
			data = getIntent().getParcelableExtra("data");
			picPosition = getIntent().getIntExtra("picPosition", 0);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		if (data == null) {
			finish();
			return;
		}

		// initView must run before notifyData, which uses hvp, imageAdapter and the text views it
		// assigns.
		initView();
		// The intent's copy is drawn right away only when it has a title; otherwise the page stays
		// empty until getData answers.
		if (!TextUtils.isEmpty(data.getTitle()))
			notifyData();
		getData();
		// Registered so onEventMainThread can refetch the post after it is edited; onDestroy
		// unregisters it.
		EventBus.getDefault().register(this);

		initGesture();
	}

	private void initGesture() {
		mGestureDetector = new GestureDetector(new OnGestureListener() {
			// With a 1080 px wide screen: the fling must start below y = 1080, move right by more
			// than 324 px and exceed 2160 px/s horizontally.
			private int minDistance = (int) (getResources()
					.getDisplayMetrics().widthPixels * 0.3);
			private int minVelocity = 2 * getResources().getDisplayMetrics().widthPixels;
			private int minHeight = getResources().getDisplayMetrics().widthPixels;

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			// a fast right swipe below the header closes the page
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				if (e1.getY() > minHeight && (e2.getX() - e1.getX() > minDistance)
						&& Math.abs(velocityX) > minVelocity) {
					finish();
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is fed to the detector first; its callbacks all return false and the event
		// is still dispatched normally, so gestures never block taps or scrolling.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Delivered on the main thread, so getData's redraw touches views safely.
	 */
	public void onEventMainThread(ShaiwuEditEvent event) {
		getData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the requests started with this activity as context, such as the detail fetch, so
		// their callbacks do not redraw a destroyed page.
		SW.client().cancelRequests(this, true);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Fetches the full post by id; a null result means it no longer exists, so a toast is shown
	 * and the page closes.
	 */
	private void getData() {
		SW.client().get(
				this,
				String.format("http://app.sharing.example:80/api/evaluation/%s", data.getId()),
				new SwResponseHandler<Shaiwu>(this, new TypeReference<Shaiwu>() {
				}) {
					@Override
					public void success(Shaiwu data) {
						if (data == null) {
							SW.toast(DetailActivity.this, "文章不存在或者已删除");
							finish();
							return;
						}
						// The callback parameter shadows the field, so the field is set through
						// DetailActivity.this.
						DetailActivity.this.data = data;
						notifyDataFromNet();
					}
				});
	}

	/**
	 * Full redraw used for network results: notifyData, then the liker and comment rows, which
	 * only this path fills.
	 */
	private void notifyDataFromNet() {
		notifyData();
		if (data.getThumbupers() != null) {
			// Each list is cleared before refilling so repeated refreshes do not stack duplicate
			// rows.
			dt_loves.removeAllViews();
			for (User user : data.getThumbupers()) {
				addThumbuper(user, false);
			}
		}
		if (data.getComments() != null) {
			dt_comments.removeAllViews();
			for (Comment comment : data.getComments()) {
				addComment(comment, false);
			}
		}
	}

	/**
	 * Adds a 40dp circular avatar to the likers row; tapping it opens that user's page.
	 */
	private void addThumbuper(final User user, boolean isAddOne) {
		final ImageView imageView = new ImageView(this); // 头像
		imageView.setScaleType(ScaleType.CENTER_CROP);
		LayoutParams params = new LayoutParams(dp40, dp40);
		params.setMargins(dp10, 0, 0, 0);
		imageView.setLayoutParams(params);
		// An empty avatar URL loads the default image directly; a non-empty one falls back to it
		// if loading fails.
		if (!TextUtils.isEmpty(user.getAvatarImage())) {
			Glide.with(DetailActivity.this).load(user.getAvatarImage()).error(R.mipmap.user_header).transform(new GlideCircleTransform(DetailActivity.this)).into(imageView);
		} else {
			Glide.with(DetailActivity.this).load(R.mipmap.user_header).transform(new GlideCircleTransform(DetailActivity.this)).into(imageView);
		}
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SW.startUserActivity(DetailActivity.this, user);
			}
		});
		// isAddOne puts the avatar first, for a like made on this page; index -1 appends it,
		// keeping server order.
		dt_loves.addView(imageView, isAddOne ? 0 : -1); // 点赞+1
	}

	/**
	 * Inflates one comment row plus a 1dp divider below it into dt_comments.
	 */
	private void addComment(final Comment comment, boolean isAddOne) {
		View comment_layout = LayoutInflater.from(this).inflate(
				R.layout.item_comment, null);
		ImageView comment_face = (ImageView) comment_layout
				.findViewById(R.id.comment_face);
		TextView comment_name = (TextView) comment_layout
				.findViewById(R.id.comment_name);
		TextView comment_time = (TextView) comment_layout
				.findViewById(R.id.comment_time);
		TextView comment_comment = (TextView) comment_layout
				.findViewById(R.id.comment_comment);
		// Shows the nickname, or the username when the nickname is empty.
		if (TextUtils.isEmpty(comment.getUser().getNickname()))
			comment_name.setText(comment.getUser().getUsername());
		else
			comment_name.setText(comment.getUser().getNickname());
		comment_time.setText(comment.getTime());
		comment_comment.setText(comment.getContent());
		if (!TextUtils.isEmpty(comment.getUser().getAvatarImage())) {
			Glide.with(DetailActivity.this).load(comment.getUser().getAvatarImage()).error(R.mipmap.user_header).transform(new GlideCircleTransform(DetailActivity.this)).into(comment_face);
		} else {
			Glide.with(DetailActivity.this).load(R.mipmap.user_header).transform(new GlideCircleTransform(DetailActivity.this)).into(comment_face);
		}
		// With isAddOne the row goes to index 0 and its divider to 1, so the new pair sits on top
		// in the right order; otherwise both are appended in turn.
		dt_comments.addView(comment_layout, isAddOne ? 0 : -1);

		View line = new View(this); // 分割线
		line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp1));
		line.setBackgroundColor(getResources().getColor(R.color.divide_line));
		dt_comments.addView(line, isAddOne ? 1 : -1);

		comment_face.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SW.startUserActivity(DetailActivity.this, comment.getUser());
			}
		});

		// Tapping a comment opens the comment dialog with that comment passed in, or the login
		// screen if not logged in.
		comment_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SW.isLogin(DetailActivity.this)) {
					SW.startLoginActivity(DetailActivity.this, 0);
				} else {
					CommentDialogFragment dialogFragment = CommentDialogFragment
							.newInstance(data.getId(), comment);
					dialogFragment.show(getSupportFragmentManager(),
							"CommentDialogFragment");
				}
			}
		});
	}

	/**
	 * Renders every post field except likers and comments from data, and can run several times:
	 * once from the intent, then after each fetch.
	 */
	private void notifyData() {

		// A fresh full-screen adapter is set each time so hvp rebuilds its pages from the current
		// photos.
		imagesPagerAdapter = new ImagesPagerAdapter();
		hvp.setAdapter(imagesPagerAdapter);

		imageViews.clear();
		for (int i = 0; i < data.getPhotos().size(); i++) {
			final Photo pic = data.getPhotos().get(i);
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showHvp();
				}
			});
			Glide.with(DetailActivity.this).load(pic.getUrl()).placeholder(R.drawable.background_img).centerCrop().into(imageView);
			imageViews.add(imageView);
		}
		// Together with getItemPosition returning POSITION_NONE, this makes vp_detail throw away
		// old pages and build the new ImageViews.
		imageAdapter.notifyDataSetChanged();
		// For picPosition 2 and five photos the indicator reads "3/5".
		tv_indicator.setText((picPosition + 1) + "/" + imageAdapter.getCount());
		vp_detail.setCurrentItem(picPosition);

		// The flag is a string; Boolean.valueOf is true only for "true" ignoring case, so "1" or
		// "yes" shows the empty heart.
		if (!TextUtils.isEmpty(data.getIsThumbuped())
				&& Boolean.valueOf(data.getIsThumbuped())) {
			detail_love.setCompoundDrawablesWithIntrinsicBounds(
					R.mipmap.love,
					0, 0, 0);
		} else {
			detail_love.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.lovexml, 0,
					0, 0);
		}

		// Only the followed state is drawn here; the unfollowed look comes from the layout.
		if (!TextUtils.isEmpty(data.getIsFollowed())
				&& Boolean.valueOf(data.getIsFollowed())) {
			iv_guanzhu.setImageResource(R.mipmap.icon_follow);
			tv_guanzhu.setText("已关注");
		}

		detail_love.setText(data.getThumbupCount() + "");
		detail_comment.setText(data.getCommentCount() + "");

		if (TextUtils.isEmpty(data.getUser().getNickname())) {
			dt_name.setText(data.getUser().getUsername());
		} else {
			dt_name.setText(data.getUser().getNickname());
		}
		// A missing grade shows zero stars.
		if (data.getGrade() != null) {
			dt_rate.setRating(Float.valueOf(data.getGrade()));
		} else {
			dt_rate.setRating(0);
		}
		if (!TextUtils.isEmpty(data.getUser().getAvatarImage())) {
			Glide.with(DetailActivity.this).load(data.getUser().getAvatarImage()).error(R.mipmap.user_header).transform(new GlideCircleTransform(DetailActivity.this)).into(dt_face);
		} else {
			Glide.with(DetailActivity.this).load(R.mipmap.user_header).transform(new GlideCircleTransform(DetailActivity.this)).into(dt_face);
		}

		dt_title.setText(data.getTitle());
		dt_text.setText(data.getContent());
		dt_time.setText("发布于：" + data.getTime());

		// The goods row and its details block are shown only when the first goods has a non-empty
		// mall name; its click handler reads that same first entry.
		if (data.getGoodses() != null && data.getGoodses().size() > 0
				&& !TextUtils.isEmpty(data.getGoodses().get(0).getMallName())) {
			tv_wupin.setText(data.getGoodses().get(0).getMallName());
			findViewById(R.id.dt_wupin).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_wpxq).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.dt_wupin).setVisibility(View.GONE);
			findViewById(R.id.ll_wpxq).setVisibility(View.GONE);
		}

		// The count is compared as the string "0"; any other value, including an empty one, gets
		// the count sentence.
		if ("0".equals(data.getCommentCount()))
			tv_comment_count.setText("暂无评论");
		else
			tv_comment_count.setText("(共有" + data.getCommentCount() + "条评论)");

		if (data.getTags() != null) {
			dt_tags.removeAllViews();
			for (Tag tag : data.getTags()) {
				addTag(tag);
			}
		}
		// Listeners are attached again on each render; they read data when tapped, so they always
		// act on the latest post.
		setListener();
	}

	private void setListener() {
		findViewById(R.id.dt_wupin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap here logs an analytics event before doing its action.
				MobclickAgent.onEvent(DetailActivity.this, "xiangqing_shangpin");
				SW.startWebViewActivity(DetailActivity.this, "物品详情", data
						.getGoodses().get(0).getOriUrl());
			}
		});
		dt_face.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SW.startUserActivity(DetailActivity.this, data.getUser());
			}
		});
		detail_love.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DetailActivity.this, "xiangqing_dianzan");
				xihuan();
			}
		});
		detail_comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DetailActivity.this, "xiangqing_pinglun");
				if (!SW.isLogin(DetailActivity.this)) {
					SW.startLoginActivity(DetailActivity.this, 0);
				} else {
					CommentDialogFragment dialogFragment = CommentDialogFragment
							.newInstance(data.getId(), null);
					dialogFragment.show(getSupportFragmentManager(),
							"CommentDialogFragment");
				}
			}
		});
		detail_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DetailActivity.this, "xiangqing_fenxiang");
				String shareTitle = data.getTitle();
				String shareContent = data.getContent();
				// The shared picture is the first photo's URL.
				String pictureUrl = data.getPhotos().get(0).getUrl();
				String targetUrl = "http://app.sharing.example/html/detail.html?id="
						+ data.getId();
				SW.share(DetailActivity.this, shareTitle, shareContent,
						targetUrl, pictureUrl);
			}
		});
		detail_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DetailActivity.this, "xiangqing_zhuanfa");
				SW.startTransActivity(DetailActivity.this, data);
			}
		});
	}

	private void addTag(final Tag tag) {
		TextView textView = new TextView(this);
		textView.setText(tag.getTitle());
		textView.setTextColor(getResources().getColor(R.color.swred));
		textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(dp10, 0, dp10, 0);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SW.startBiaoqianActivity(DetailActivity.this, tag);
			}
		});
		dt_tags.addView(textView);
	}

	/**
	 * Posts a follow of the author; on success marks data followed and switches the icon and
	 * label.
	 */
	private void guanzhu() {
		if (!SW.isLogin(this)) {
			SW.startLoginActivity(this, 0);
		} else {
			RequestParams params = new RequestParams();
			params.add("followedid", data.getUser().getId());
			SW.client().post("http://app.sharing.example:80/api/user/savefollow", params,
					new SwResponseHandler<Follow>(this,
							new TypeReference<Follow>() {
							}) {

						@Override
						public void success(Follow d) {
							// Setting "true" makes the follow listener ignore later taps, so the
							// request is sent once per page.
							data.setIsFollowed("true");
							iv_guanzhu.setImageResource(R.mipmap.icon_follow);
							tv_guanzhu.setText("已关注");
						}
					});
		}
	}

	/**
	 * Posts a like; the response supplies the new total, which replaces the count on the button.
	 */
	private void xihuan() {
		if (!SW.isLogin(this)) {
			SW.startLoginActivity(this, 0);
		} else {
			SW.client().post(
					String.format("http://app.sharing.example:80/api/evaluation/%s/thumbup",
							data.getId()),
					new SwResponseHandler<Thumbup>(this,
							new TypeReference<Thumbup>() {
							}) {

						@Override
						public void success(Thumbup d) {
							// The server value is parsed and re-stringified, e.g. "12" becomes
							// "12", then stored on data.
							data.setThumbupCount("" + Integer.valueOf(d.getThumbup()));
							detail_love.setText(data.getThumbupCount());
							detail_love.setCompoundDrawablesWithIntrinsicBounds(
									R.mipmap.love,
									0, 0, 0);
							// The logged-in user's avatar is put at the front of the likers row.
							addThumbuper(SW.user(DetailActivity.this), true);
						}
					});
		}
	}

	/**
	 * Looks up views, wires the two pagers and the zoomable scroll view, and sets the click
	 * handlers that do not depend on post content.
	 */
	private void initView() {
		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
		View zoomView = LayoutInflater.from(this).inflate(
				R.layout.detail_header, null, false);
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.sv_detail, null, false);

		vp_detail = (ViewPager) zoomView.findViewById(R.id.vp_detail);
		tv_indicator = (TextView) zoomView.findViewById(R.id.tv_indicator);
		iv_detail_exit = (ImageView) findViewById(R.id.iv_detail_exit);
		iv_detail_more = (ImageView) findViewById(R.id.iv_detail_more);
		detail_bottom = (LinearLayout) findViewById(R.id.detail_bottom);
		detail_love = (TextView) findViewById(R.id.detail_love);
		detail_comment = (TextView) findViewById(R.id.detail_comment);
		detail_share = (TextView) findViewById(R.id.detail_share);
		detail_send = (TextView) findViewById(R.id.detail_send);

		imageAdapter = new ImageAdapter();
		vp_detail.setAdapter(imageAdapter);
		// The exit button first closes the full-screen viewer if it is open, and only closes the
		// page otherwise.
		iv_detail_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hvp.getVisibility() == View.VISIBLE) {
					hideHvp();
				} else {
					finish();
				}
			}
		});
		// The more button appears only when the logged-in user is the post's author; otherwise it
		// stays as the layout left it.
		if (SW.isLogin(this) && data.getUser() != null
				&& SW.user(this).getId().equals(data.getUser().getId())) {
			iv_detail_more.setVisibility(View.VISIBLE);
			iv_detail_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickMore();
				}
			});
		}
		vp_detail.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				MobclickAgent.onEvent(DetailActivity.this,
						"xiangqing_huadongtupian");
				tv_indicator.setText((position + 1) + "/" + imageAdapter.getCount());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		scrollView.setZoomView(zoomView);// detail_header
		scrollView.setParallax(false);
		scrollView.setScrollContentView(contentView);// sv_detail
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		// Header is screen width by screen width, giving a square photo area, e.g. 1080 by 1080
		// px.
		scrollView.setHeaderLayoutParams(new LayoutParams(screenWidth, screenWidth));

		hvp = (HackyViewPager) findViewById(R.id.hvp);
		tv_indicator2 = (TextView) findViewById(R.id.tv_indicator2);
		hvp.setTransitionEffect(HackyViewPager.TransitionEffect.Tablet);
		// Counts come from imageAdapter; both pagers are built from the same photo list, so the
		// totals match.
		hvp.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				MobclickAgent.onEvent(DetailActivity.this, "xiangqing_huadongtupian");
				tv_indicator2
						.setText((position + 1) + "/" + imageAdapter.getCount());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		tv_guanzhu = (TextView) findViewById(R.id.tv_guanzhu);
		iv_guanzhu = (ImageView) findViewById(R.id.iv_guanzhu);
		// Both the follow icon and its label use the same handler.
		tv_guanzhu.setOnClickListener(listener);
		iv_guanzhu.setOnClickListener(listener);

		dt_face = (ImageView) findViewById(R.id.dt_face);
		dt_name = (TextView) findViewById(R.id.dt_name);
		dt_rate = (RatingBar) findViewById(R.id.dt_rate);
		dt_title = (TextView) findViewById(R.id.dt_title);
		dt_text = (TextView) findViewById(R.id.dt_text);
		dt_tags = (LinearLayout) findViewById(R.id.dt_tags);
		dt_time = (TextView) findViewById(R.id.dt_time);
		dt_loves = (LinearLayout) findViewById(R.id.dt_loves);
		tv_wupin = (TextView) findViewById(R.id.tv_wupin);
		tv_comment_count = (TextView) findViewById(R.id.tv_comment_count);
		dt_comments = (LinearLayout) findViewById(R.id.dt_comments);

		// Turning off event splitting stops two fingers from tapping two tags, avatars or comments
		// at once and opening two screens; the call exists only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dt_tags.setMotionEventSplittingEnabled(false);
			dt_loves.setMotionEventSplittingEnabled(false);
			dt_comments.setMotionEventSplittingEnabled(false);
		}
	}

	/**
	 * Owner menu: item 0 asks to confirm deletion, item 1 opens FabuActivity with the post for
	 * editing.
	 */
	private void onClickMore() {
		alertDialog = new AlertDialog.Builder(this).setItems(new String[]{"删除", "编辑"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissAlertDialog();
				switch (which) {
					case 0:
						new AlertDialog.Builder(DetailActivity.this)
								.setTitle("确认删除？")
								.setMessage("确认要删除这篇晒物吗？").setPositiveButton("取消", null)
								.setNegativeButton("确认", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										delete();
									}
								}).show();
						break;
					// The page refreshes on its own when a ShaiwuEditEvent arrives, through
					// onEventMainThread.
					case 1:
						Intent intent = new Intent(DetailActivity.this, FabuActivity.class);
						intent.putExtra("shaiwu", data);
						startActivity(intent);
						break;
				}
			}
		}).show();
	}

	/**
	 * Shows a blocking progress dialog and posts the delete; success notifies other screens and
	 * closes the page, failure just removes the dialog.
	 */
	private void delete() {
		showAlertDialog();
		SW.l(String.format("http://app.sharing.example:80/api/evaluation/%s/delete", data.getId()));
		SW.client().post(
				String.format("http://app.sharing.example:80/api/evaluation/%s/delete", data.getId()),
				new SwResponseHandler<String>(this, new TypeReference<String>() {
				}) {
					@Override
					public void success(String data) {
						// Other screens learn of the deletion only through these two events.
						EventBus.getDefault().post(new TabEvent(TabEvent.EVENT_WDSW));
						EventBus.getDefault().post(new ShaiwuDeleteEvent());
						dismissAlertDialog();
						SW.toast(DetailActivity.this, "删除成功");
						DetailActivity.this.finish();
					}

					@Override
					public void fail() {
						dismissAlertDialog();
					}
				});
	}

	/**
	 * Not cancelable, so the user cannot leave the dialog while the delete request runs.
	 */
	private void showAlertDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
		TextView tv_loadding_text = (TextView) layout.findViewById(R.id.tv_loadding_text);
		tv_loadding_text.setText("正在删除，请稍候...");
		alertDialog = new AlertDialog.Builder(this).setView(layout).setCancelable(false).show();
	}

	/**
	 * Safe to call when no dialog exists or it is already closed.
	 */
	private void dismissAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Opens the full-screen viewer on the picture the header is showing, fading the page out and
	 * the viewer in.
	 */
	private void showHvp() {
		gone(scrollView);
		gone(detail_bottom);
		hvp.setVisibility(View.VISIBLE);
		tv_indicator2.setVisibility(View.VISIBLE);
		// Position and indicator are copied from vp_detail so both pagers agree, e.g. header on
		// page 2 of 4 shows "2/4".
		hvp.setCurrentItem(vp_detail.getCurrentItem());
		tv_indicator2.setText((vp_detail.getCurrentItem() + 1) + "/"
				+ imageAdapter.getCount());
		hvp.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}

	/**
	 * Closes the viewer and moves the header to the last picture seen in full screen.
	 */
	private void hideHvp() {
		gone(hvp);
		gone(tv_indicator2);
		scrollView.setVisibility(View.VISIBLE);
		detail_bottom.setVisibility(View.VISIBLE);
		vp_detail.setCurrentItem(hvp.getCurrentItem());
	}

	/**
	 * Fades the view out and sets GONE only when the fade ends, so it stays drawn during the
	 * animation.
	 */
	private void gone(final View v) {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.startAnimation(anim);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& hvp.getVisibility() == View.VISIBLE) {
			hideHvp();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Full-screen pages built from layout photo as zoomable PhotoViews with fitCenter; tapping a
	 * photo closes the viewer.
	 */
	private class ImagesPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return data.getPhotos() == null ? 0 : data.getPhotos().size();
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final View view = LayoutInflater.from(DetailActivity.this).inflate(R.layout.photo, null);
			container.addView(view);
			final PhotoView item_iv = (PhotoView) view.findViewById(R.id.pv);
			Glide.with(DetailActivity.this).load(data.getPhotos().get(position).getUrl()).placeholder(R.drawable.background_img).fitCenter().into(item_iv);
			item_iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideHvp();
				}
			});
			// Each page is handed to hvp with its position, and destroyItem looks it up again the
			// same way.
			hvp.setObjectForPosition(view, position);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Removes the view hvp.findViewFromObject returns for the position, not the obj
			// argument.
			container.removeView(hvp.findViewFromObject(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	/**
	 * Serves the prebuilt ImageViews from imageViews; tapping one opens the full-screen viewer.
	 */
	private class ImageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Every refresh builds new ImageViews, so the pages shown before are all dropped.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onCommitSuccess(Comment comment) {
		SW.toast(this, "发表成功");
		if (data.getComments() == null)
			data.setComments(new ArrayList<Comment>());
		// Index 0 keeps data in the same order as the rows, where the new comment is drawn on top.
		data.getComments().add(0, comment);
		addComment(comment, true);
		// The detail answer holds all of the post's comments, so the list's size is the count.
		data.setCommentCount(String.valueOf(data.getComments().size()));
		detail_comment.setText(data.getCommentCount());
		tv_comment_count.setText("(共有" + data.getCommentCount() + "条评论)");
	}

	/**
	 * Follow handler for the icon and label: it acts only when the followed flag is non-empty and
	 * not "true", so an empty flag does nothing.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!TextUtils.isEmpty(data.getIsFollowed())
					&& !Boolean.valueOf(data.getIsFollowed())) {
				MobclickAgent.onEvent(DetailActivity.this, "xiangqing_guanzhu");
				guanzhu();
			}
		}
	};

}
