/*
 * Shows a profile screen: a header with name, description, avatar and four counters sits above a
 * four-page ViewPager, all inside a ScrollableLayout that holds the tab row and top bar in place
 * once the scroll passes its maximum. Login state arrives through EventBus. onViewCreated seeds it
 * from SW.isLogin and registers, user events refill the header, delete and tab events fetch the
 * counts again, and onDestroyView unregisters. The counters are filled by an HTTP GET whose
 * success callback writes the four text views. The scroll offset is saved into the Bundle and
 * reapplied after layout through post.
 */
package com.welvivo.swshaiwu.entrance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.activity.SettingActivity;
import com.welvivo.swshaiwu.event.ShaiwuDeleteEvent;
import com.welvivo.swshaiwu.event.TabEvent;
import com.welvivo.swshaiwu.event.UserEditEvent;
import com.welvivo.swshaiwu.event.UserEvent;
import com.welvivo.swshaiwu.fragment.CanScrollFragment;
import com.welvivo.swshaiwu.fragment.WdfsFragment;
import com.welvivo.swshaiwu.fragment.WdgzFragment;
import com.welvivo.swshaiwu.fragment.WdswFragment;
import com.welvivo.swshaiwu.fragment.WdxhFragment;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Count;
import com.welvivo.swshaiwu.view.GlideCircleTransform;
import com.welvivo.swshaiwu.view.PagerSlidingTabStrip;
import com.welvivo.swshaiwu.view.scrollable.CanScrollVerticallyDelegate;
import com.welvivo.swshaiwu.view.scrollable.OnScrollChangedListener;
import com.welvivo.swshaiwu.view.scrollable.ScrollableLayout;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.type.TypeReference;

public class WodeFragment extends Fragment {

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;

    private LinearLayout ll_wode_tab;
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
    private ImageView iv_header;
    private ImageView iv_setting;
    private ImageView iv_share;
    private ImageView iv_edit;
    private ImageView iv_adduser;


    private ScrollableLayout mScrollableLayout;
    /**
     * Bundle key under which onSaveInstanceState stores the ScrollableLayout's vertical offset and
     * onCreateView reads it back.
     */
    private static final String ARG_LAST_SCROLL_Y = "arg.LastScrollY";

    private RelativeLayout rl_top;

    /**
     * These fields are what getItem returns and what setCurrentItem and the scroll delegate call
     * into, so instantiateItem must keep them pointing at the pages actually attached.
     */
    private WdswFragment wdswFragment;
    private WdxhFragment wdxhFragment;
    private WdgzFragment wdgzFragment;
    private WdfsFragment wdfsFragment;

    /**
     * All four pages are created once here. getItem always hands back these same instances, and
     * instantiateItem swaps in the pages restored with the fragment, so setCurrentItem and the
     * scroll delegate act on the objects the pager shows.
     */
    public WodeFragment() {
        wdswFragment = new WdswFragment();
        wdxhFragment = new WdxhFragment();
        wdgzFragment = new WdgzFragment();
        wdfsFragment = new WdfsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wode, container, false);

        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager keeps the pages nested under this fragment, so they are saved
        // and restored with it rather than with the activity.
        adapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // 4 dp converted to pixels for the current density, for example 8 px at density 2.0; the
        // cast drops any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);
        // With four pages, a limit of 4 covers every page beyond the current one, so the pager
        // keeps all of them attached while the user switches between them.
        pager.setOffscreenPageLimit(4);
        pager.setCurrentItem(0);

        rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);
        ll_wode_tab = (LinearLayout) view.findViewById(R.id.ll_wode_tab);
        ll_wdsw = (LinearLayout) view.findViewById(R.id.ll_wdsw);
        ll_wdxh = (LinearLayout) view.findViewById(R.id.ll_wdxh);
        ll_wdgz = (LinearLayout) view.findViewById(R.id.ll_wdgz);
        ll_wdfs = (LinearLayout) view.findViewById(R.id.ll_wdfs);
        tv_wdsw = (TextView) view.findViewById(R.id.tv_wdsw);
        tv_wdxh = (TextView) view.findViewById(R.id.tv_wdxh);
        tv_wdgz = (TextView) view.findViewById(R.id.tv_wdgz);
        tv_wdfs = (TextView) view.findViewById(R.id.tv_wdfs);

        tv_username = (TextView) view.findViewById(R.id.tv_username);
        tv_description = (TextView) view.findViewById(R.id.tv_description);
        iv_header = (ImageView) view.findViewById(R.id.iv_header);
        iv_adduser = (ImageView) view.findViewById(R.id.iv_adduser);
        iv_setting = (ImageView) view.findViewById(R.id.iv_setting);
        iv_share = (ImageView) view.findViewById(R.id.iv_share);
        iv_edit = (ImageView) view.findViewById(R.id.iv_edit);

        // Each header cell jumps to the page at the same index that getItem maps: 0 posts, 1
        // favourites, 2 following, 3 followers.
        ll_wdsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        ll_wdxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        ll_wdgz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
            }
        });
        ll_wdfs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(3);
            }
        });

        // Logs an analytics event first, then hands off to SW.startActivityMustLogin; the edit
        // button below uses the same path with 2 instead of 3.
        iv_adduser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(),"wode_haoyou");
                SW.startActivityMustLogin(getActivity(), 3);
            }
        });

        iv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(),"wode_shezhi");
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(),"wode_fenxiang");
                SW.share(getActivity(), "晒物", "推荐你加入晒物", "http://www.photo-share.example/", "http://app.photo-share.example/file/logo.png");
            }
        });

        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(),"wode_bianji");
                SW.startActivityMustLogin(getActivity(), 2);
            }
        });

        // The avatar and the name both open the login activity with 0, whether or not a user is
        // already logged in.
        iv_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SW.startLoginActivity(getActivity(), 0);
            }
        });

        tv_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SW.startLoginActivity(getActivity(), 0);
            }
        });

        mScrollableLayout = (ScrollableLayout) view.findViewById(R.id.scrollable_layout);
        // The tab row is registered as the draggable view, so drags that start on it also move the
        // ScrollableLayout.
        mScrollableLayout.setDraggableView(ll_wode_tab);

        mScrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {

            @Override
            public boolean canScrollVertically(int direction) {
                // The outer layout asks the page currently shown whether it can still scroll in
                // that direction, so the inner list and the header scroll can hand the gesture to
                // each other.
                return adapter.getItem(pager.getCurrentItem()).canScrollVertically(direction);
            }
        });

        mScrollableLayout.setOnScrollChangedListener(new OnScrollChangedListener() {

            @Override
            public void onScrollChanged(int y, int oldY, int maxY) {

                float tabsTranslationY;
                // Below maxY the tab row and top bar scroll with the content. Past it they are
                // pushed down by the overshoot to stay put; for example, with maxY 300 and y 320
                // both move down 20 px.
                if (y < maxY) {
                    tabsTranslationY = 0;
                } else {
                    tabsTranslationY = y - maxY;
                }
                ViewHelper.setTranslationY(ll_wode_tab, tabsTranslationY);
                ViewHelper.setTranslationY(rl_top, tabsTranslationY);
            }
        });

        // The saved offset is applied in a posted Runnable so scrollTo runs after layout, once the
        // layout's scroll range is known.
        if (savedInstanceState != null) {
            final int y = savedInstanceState.getInt(ARG_LAST_SCROLL_Y);
            mScrollableLayout.post(new Runnable() {
                @Override
                public void run() {
                    mScrollableLayout.scrollTo(0, y);
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a page-view event each time the fragment resumes, including on returns from other
        // activities.
        MobclickAgent.onEvent(getActivity(),"wode");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current offset so a recreated view can scroll back to it in onCreateView.
        outState.putInt(ARG_LAST_SCROLL_Y, mScrollableLayout.getScrollY());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is filled from the stored login flag before registering, so it is correct
        // even if no UserEvent arrives. Registering here and unregistering in onDestroyView limits
        // events to the time the views exist.
        notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
        EventBus.getDefault().register(this);
    }

    /**
     * onEventMainThread handlers are delivered on the main thread, so they can touch views
     * directly.
     */
    public void onEventMainThread(UserEvent ue) {
        notifyUser(ue.getType());
    }

    /**
     * Repeats the login branch of notifyUser but does not fetch the counts again. The description
     * is only overwritten when the new one is non-empty, so clearing it leaves the old text on
     * screen.
     */
    public void onEventMainThread(UserEditEvent ue) {
        String nickname = SW.user(getActivity()).getNickname();
        String username = SW.user(getActivity()).getUsername();
        String avatarImage = SW.user(getActivity()).getAvatarImage();
        String introduce = SW.user(getActivity()).getIntroduce();
        if (!TextUtils.isEmpty(nickname)) {
            tv_username.setText(nickname);
        } else {
            tv_username.setText(username);
        }

        if (!TextUtils.isEmpty(introduce)) {
            tv_description.setText(introduce);
        }

        if (!TextUtils.isEmpty(avatarImage)) {
            Glide.with(getActivity()).load(avatarImage).error(R.mipmap.user_header).transform(new GlideCircleTransform(getActivity())).into(iv_header);
        } else {
            Glide.with(getActivity()).load(R.mipmap.user_header)
                    .transform(new GlideCircleTransform(getActivity())).into(iv_header);
        }
    }

    /**
     * A deleted post changes the counts, so they are fetched again from the server.
     */
    public void onEventMainThread(ShaiwuDeleteEvent se) {
        getCount();
    }

    public void onEventMainThread(TabEvent te) {
        // Only the posts tab event triggers a count refresh; other TabEvents are ignored.
        if (te.getEvent() == TabEvent.EVENT_WDSW) {
            getCount();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Any type other than TYPE_LOGIN or TYPE_LOGOUT leaves the header as it is.
     */
    private void notifyUser(int type) {
        if (type == UserEvent.TYPE_LOGIN) {
            String nickname = SW.user(getActivity()).getNickname();
            String username = SW.user(getActivity()).getUsername();
            String avatarImage = SW.user(getActivity()).getAvatarImage();
            String introduce = SW.user(getActivity()).getIntroduce();
            // The nickname is preferred, with the username as the fallback when the nickname is
            // null or empty.
            if (!TextUtils.isEmpty(nickname)) {
                tv_username.setText(nickname);
            } else {
                tv_username.setText(username);
            }

            if (!TextUtils.isEmpty(introduce)) {
                tv_description.setText(introduce);
            }

            if (!TextUtils.isEmpty(avatarImage)) {
                // When loading the URL fails, Glide shows the default avatar resource instead.
                Glide.with(getActivity()).load(avatarImage).error(R.mipmap.user_header).transform(new GlideCircleTransform(getActivity())).into(iv_header);
            } else {
                Glide.with(getActivity()).load(R.mipmap.user_header)
                        .transform(new GlideCircleTransform(getActivity())).into(iv_header);
            }
            // The counts are fetched only on login, because the request needs the logged-in user's
            // id.
            getCount();
        } else if (type == UserEvent.TYPE_LOGOUT) {
            // Pending requests tied to this activity are cancelled before the header is reset, so
            // a count request started before logout is dropped.
            SW.client().cancelRequests(getActivity(), true);
            // The logged-out state shows a login prompt, an empty description, the default avatar
            // and four zero counters.
            tv_username.setText("点击登录");
            tv_description.setText("");
            Glide.with(getActivity()).load(R.mipmap.user_header)
                    .transform(new GlideCircleTransform(getActivity())).into(iv_header);
            tv_wdsw.setText("0");
            tv_wdxh.setText("0");
            tv_wdgz.setText("0");
            tv_wdfs.setText("0");
        }
    }

    private void getCount() {
        // The user id is placed into the URL through %s. The TypeReference tells the handler to
        // parse the response as a Count, and success copies its four values into the counters in
        // the same order as the header cells.
        SW.client().get(String.format("http://app.photo-share.example:80/api/user/%s/count", SW.user(getActivity()).getId()), new SwResponseHandler<Count>(getActivity(), new TypeReference<Count>() {
        }) {
            @Override
            public void success(Count count) {
                tv_wdsw.setText(count.getSwcount());
                tv_wdxh.setText(count.getXhcount());
                tv_wdgz.setText(count.getGzcount());
                tv_wdfs.setText(count.getFscount());
            }
        });
    }

    /**
     * Switches to page i and always refreshes the posts page, whichever page is chosen. The pager
     * must already exist, so this can only run after onCreateView.
     */
    public void setCurrentItem(int i) {
        pager.setCurrentItem(i);
        wdswFragment.refresh();
    }


    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array length sets the page count to four; the titles are empty strings.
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

        @Override
        public CanScrollFragment getItem(int position) {
            CanScrollFragment fragment;
            // Any position outside 0–3 falls back to the posts page.
            switch (position) {
                case 0:
                    fragment = wdswFragment;
                    break;

                case 1:
                    fragment = wdxhFragment;
                    break;

                case 2:
                    fragment = wdgzFragment;
                    break;

                case 3:
                    fragment = wdfsFragment;
                    break;

                default:
                    fragment = wdswFragment;
                    break;

            }
            return fragment;
        }

        /**
         * After a restore the pager shows the pages that the fragment manager kept, not the ones
         * made in the constructor, so the fields are pointed at the pages shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            // Each cast matches the type that getItem returns for the same position.
            if (position == 0) wdswFragment = (WdswFragment) page;
            else if (position == 1) wdxhFragment = (WdxhFragment) page;
            else if (position == 2) wdgzFragment = (WdgzFragment) page;
            else if (position == 3) wdfsFragment = (WdfsFragment) page;
            return page;
        }
    }

}
