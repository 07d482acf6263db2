/*
 * Shows another user's profile page: a header with avatar, name, intro and four counters, above a
 * pager of four fragments that share one collapsible scroll. The `User` comes from the launching
 * Intent; `getData` passes it to every fragment, fills the header and fetches the counters from
 * the server. The `ScrollableLayout` asks the fragment on the current page whether it can scroll,
 * and its scroll listener pins the tab bar and top bar once fully collapsed. Clicking either
 * follow view runs login and self checks before `guanzhu` posts the follow and marks it on the
 * page.
 */
package com.welvivo.swshaiwu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.fragment.CanScrollFragment;
import com.welvivo.swshaiwu.fragment.UserfsFragment;
import com.welvivo.swshaiwu.fragment.UsergzFragment;
import com.welvivo.swshaiwu.fragment.UserswFragment;
import com.welvivo.swshaiwu.fragment.UserxhFragment;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Count;
import com.welvivo.swshaiwu.pacel.Follow;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.view.GlideCircleTransform;
import com.welvivo.swshaiwu.view.PagerSlidingTabStrip;
import com.welvivo.swshaiwu.view.scrollable.CanScrollVerticallyDelegate;
import com.welvivo.swshaiwu.view.scrollable.OnScrollChangedListener;
import com.welvivo.swshaiwu.view.scrollable.ScrollableLayout;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.type.TypeReference;

/**
 * 用户主页
 */
public class UserActivity extends BaseActivity {
    /**
     * Bundle key shared by `onSaveInstanceState`, which writes the layout's scrollY, and
     * `onCreate`, which reads it back to restore the offset.
     */
    private static final String ARG_LAST_SCROLL_Y = "arg.LastScrollY";
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    
    private LinearLayout ll_wode_tab;
    private RelativeLayout rl_top;
    private LinearLayout ll_wdsw;
    private LinearLayout ll_wdxh;
    private LinearLayout ll_wdgz;
    private LinearLayout ll_wdfs;
    private TextView tv_wdsw;
    private TextView tv_wdxh;
    private TextView tv_wdgz;
    private TextView tv_wdfs;
    private TextView tv_username;
    private TextView tv_description;
    private TextView tv_guanzhu;
    private ImageView iv_header;
    
    private ScrollableLayout mScrollableLayout;
    
    /**
     * Created once per activity; the adapter hands out these same instances rather than new ones,
     * and `getData` sets their arguments, so `getData` must run before the pager adds them.
     */
    private UserswFragment userswFragment = new UserswFragment();
    private UserxhFragment userxhFragment = new UserxhFragment();
    private UsergzFragment usergzFragment = new UsergzFragment();
    private UserfsFragment userfsFragment = new UserfsFragment();
    private User user;
    private ImageView iv_guanzhu;
    private ImageView iv_detail_exit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugcuser);
        setTintEnable();
        initView();
        // The restore is posted so it runs after the current `onCreate` pass, once views are laid
        // out; an immediate `scrollTo` could find no scroll range yet.
        if (savedInstanceState != null) {
            final int y = savedInstanceState.getInt(ARG_LAST_SCROLL_Y);
            mScrollableLayout.post(new Runnable() {
                @Override
                public void run() {
                    mScrollableLayout.scrollTo(0, y);
                }
            });
        }
        getData();
    }
    
    /**
     * 获取数据
     */
    private void getData() {
        // Without the "user" extra the page has nothing to show, so it finishes and returns; all
        // later code, the click listener included, relies on `user` being non-null.
        user = getIntent().getParcelableExtra("user");
        if (user == null) {
            finish();
            return;
        } else {
            // One Bundle is shared by all four fragments, so each reads the same user under the
            // "user" key.
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", user);
            userswFragment.setArguments(bundle);
            userxhFragment.setArguments(bundle);
            usergzFragment.setArguments(bundle);
            userfsFragment.setArguments(bundle);
            // Falls back to the username when the nickname is null or empty.
            if (TextUtils.isEmpty(user.getNickname())) {
                tv_username.setText(user.getUsername());
            } else {
                tv_username.setText(user.getNickname());
            }
            if (!TextUtils.isEmpty(user.getIntroduce())) {
                tv_description.setText(user.getIntroduce());
            }
            // Needs `user` already assigned, since the request URL is built from `user.getId()`.
            getCount();
            // A failed load shows the default avatar; with no avatar URL the default is loaded
            // directly, and both cases are cropped by `GlideCircleTransform`.
            if (!TextUtils.isEmpty(user.getAvatarImage())) {
                Glide.with(this)
                     .load(user.getAvatarImage())
                     .error(R.mipmap.user_header)
                     .transform(new GlideCircleTransform(this))
                     .into(iv_header);
            } else {
                Glide.with(this)
                     .load(R.mipmap.user_header)
                     .transform(new GlideCircleTransform(this))
                     .into(iv_header);
            }
            // The follow flag is a String; `Boolean.valueOf` is true only for "true" in any case,
            // so "1" or "yes" leave the view in its unfollowed look.
            if (!TextUtils.isEmpty(user.getIsFollowed()) && Boolean.valueOf(user.getIsFollowed())) {
                iv_guanzhu.setImageResource(R.mipmap.icon_follow);
                tv_guanzhu.setText("已关注");
            }
        }
    }
    
    /**
     * 获取数量
     */
    private void getCount() {
        // Asynchronous GET keyed by the user id; on success the four counters are written into the
        // header's text views in pager order.
        SW.client()
          .get(String.format("http://app.example:80/api/user/%s/count", user.getId()), new SwResponseHandler<Count>(this, new TypeReference<Count>() {
          }) {
              @Override
              public void success(Count data) {
                  tv_wdsw.setText(data.getSwcount());
                  tv_wdxh.setText(data.getXhcount());
                  tv_wdgz.setText(data.getGzcount());
                  tv_wdfs.setText(data.getFscount());
              }
          });
    }
    
    /**
     * 初始化
     */
    private void initView() {
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Converts 4dp to pixels for the gap between pages, e.g. 8px at a density of 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);
        // With four pages, a limit of 4 keeps every page's fragment around, so switching tabs does
        // not rebuild them.
        pager.setOffscreenPageLimit(4);
        pager.setCurrentItem(0);
        
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        ll_wode_tab = (LinearLayout) findViewById(R.id.ll_wode_tab);
        ll_wdsw = (LinearLayout) findViewById(R.id.ll_wdsw);
        ll_wdxh = (LinearLayout) findViewById(R.id.ll_wdxh);
        ll_wdgz = (LinearLayout) findViewById(R.id.ll_wdgz);
        ll_wdfs = (LinearLayout) findViewById(R.id.ll_wdfs);
        tv_wdsw = (TextView) findViewById(R.id.tv_wdsw);
        tv_wdxh = (TextView) findViewById(R.id.tv_wdxh);
        tv_wdgz = (TextView) findViewById(R.id.tv_wdgz);
        tv_wdfs = (TextView) findViewById(R.id.tv_wdfs);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_guanzhu = (TextView) findViewById(R.id.tv_guanzhu);
        iv_header = (ImageView) findViewById(R.id.iv_header);
        iv_detail_exit = (ImageView) findViewById(R.id.iv_detail_exit);
        iv_guanzhu = (ImageView) findViewById(R.id.iv_guanzhu);
        iv_detail_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
            
        //跳转我的晒物
        ll_wdsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
            
        //跳转我的喜欢
        ll_wdxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
            
        //跳转我的关注
        ll_wdgz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
            }
        });
            
        //跳转我的粉丝
        ll_wdfs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(3);
            }
        });
        // Both follow views share one listener, so an icon tap and a text tap go through the same
        // checks.
        iv_guanzhu.setOnClickListener(listener);
        tv_guanzhu.setOnClickListener(listener);
        
        //可滚动布局，标签栏可拖动
        mScrollableLayout = (ScrollableLayout) findViewById(R.id.scrollable_layout);
        // The tab strip container is registered as the draggable view of the scroll layout.
        mScrollableLayout.setDraggableView(ll_wode_tab);
        // The layout asks the visible page whether its content can still scroll in the given
        // direction; the answer comes from the fragment the adapter maps to the pager's current
        // index.
        mScrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int direction) {
                return adapter.getItem(pager.getCurrentItem()).canScrollVertically(direction);
            }
        });
            
        mScrollableLayout.setOnScrollChangedListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int y, int oldY, int maxY) {
                float tabsTranslationY;
                // Below maxY the bars scroll with the content; past it, the offset y - maxY moves
                // them back down, e.g. maxY 300 and y 350 give 50, holding them where they were at
                // 300.
                if (y < maxY) {
                    tabsTranslationY = 0;
                } else {
                    tabsTranslationY = y - maxY;
                }
                ViewHelper.setTranslationY(ll_wode_tab, tabsTranslationY);
                ViewHelper.setTranslationY(rl_top, tabsTranslationY);
            }
        });
    }
    
    /**
     * listener
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!SW.isLogin(UserActivity.this)) {
                SW.startLoginActivity(UserActivity.this, 0);
            } else if (user.getId().equals(SW.user(UserActivity.this).getId())) {
                SW.toast(UserActivity.this, "不能关注自己");
            } else if (TextUtils.isEmpty(user.getIsFollowed()) || Boolean.valueOf(user.getIsFollowed())) { 
            } else {
                guanzhu();//关注
            }
        }
    };
    
    /**
     * 关注
     */
    private void guanzhu() {
        // The server gets the followed user's id as "followedid"; the current user is not sent as
        // a parameter here.
        RequestParams params = new RequestParams();
        params.add("followedid", user.getId());
        SW.client()
          .post("http://app.example:80/api/user/savefollow", params, new SwResponseHandler<Follow>(this, new TypeReference<Follow>() {
          }) {
              @Override
              public void success(Follow data) {
                  // Setting the flag to "true" makes the listener's check stop later clicks from
                  // posting the follow again.
                  user.setIsFollowed("true");
                  iv_guanzhu.setImageResource(R.mipmap.icon_follow);
                  tv_guanzhu.setText("已关注");
              }
          });
        
    }
    
    /**
     * PagerAdapter
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array's length sets the page count, so it must stay in step with the four cases in
         * `getItem`.
         */
        private final String[] TITLES = {"", "", "", ""};
            
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
            
        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
            
        @Override
        public int getCount() {
            return TITLES.length;
        }
            
        /**
         * Positions 0–3 map to the fields in the same order as the counter click handlers; any
         * other position falls back to the first fragment.
         */
        @Override
        public CanScrollFragment getItem(int position) {
            CanScrollFragment fragment;
            switch (position) {
                case 0:
                    fragment = userswFragment;
                    break;
                case 1:
                    fragment = userxhFragment;
                    break;
                case 2:
                    fragment = usergzFragment;
                    break;
                case 3:
                    fragment = userfsFragment;
                    break;
                default:
                    fragment = userswFragment;
                    break;
            }
            return fragment;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before calling super so the value is in the bundle that gets saved.
        outState.putInt(ARG_LAST_SCROLL_Y, mScrollableLayout.getScrollY());
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    
}
