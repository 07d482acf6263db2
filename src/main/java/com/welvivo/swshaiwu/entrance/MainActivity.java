/*
 * Hosts the five bottom tabs. Tabs 0 and 1 each show a ViewPager with a PagerSlidingTabStrip. Tabs
 * 3 and 4 share fl_content, where messageFragment and wodeFragment are added once and then shown
 * or hidden. Tab 2 switches nothing and calls SW.startActivityMustLogin instead. selectTab alone
 * changes which area is visible and which tab view is selected, and the first call, tab clicks,
 * TabEvents and the 消息 jump all use it. The activity registers on the EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.welvivo.swshaiwu.entrance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.event.RedDotEvent;
import com.welvivo.swshaiwu.event.TabEvent;
import com.welvivo.swshaiwu.fragment.BiaoqianFragment;
import com.welvivo.swshaiwu.fragment.FenleiFragment;
import com.welvivo.swshaiwu.fragment.GuanzhuFragment;
import com.welvivo.swshaiwu.fragment.RemenFragment;
import com.welvivo.swshaiwu.fragment.ZuixinFragment;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.notice.MessageFragment;
import com.welvivo.swshaiwu.notice.NoticeReceiver;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.view.PagerSlidingTabStrip;

import de.greenrobot.event.EventBus;

/**
 * 首页 / 发现 / 发布 / 消息 / 我的: the bottom bar and the pages it switches between.
 */
public class MainActivity extends BaseActivity {

    /**
     * Indices into tabViews. Index 2 has no constant because that tab is never passed to
     * selectTab.
     */
    private static final int TAB_SHOUYE = 0;
    private static final int TAB_FAXIAN = 1;
    private static final int TAB_XIAOXI = 3;
    private static final int TAB_WODE = 4;

    private View ll_shouye;
    private View ll_faxian;
    private View fl_content;
    private ViewPager vp_shouye;
    private TextView[] tabViews;
    private View v_reddot;

    private MessageFragment messageFragment;
    private WodeFragment wodeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTintEnable();

        ll_shouye = findViewById(R.id.ll_shouye);
        ll_faxian = findViewById(R.id.ll_faxian);
        fl_content = findViewById(R.id.fl_content);
        v_reddot = findViewById(R.id.v_reddot);

        vp_shouye = (ViewPager) findViewById(R.id.vp_shouye);
        // Both pagers build their FragmentPagerAdapter on the activity's support FragmentManager.
        initPager(vp_shouye, (PagerSlidingTabStrip) findViewById(R.id.tabs_shouye),
                new String[]{"热门", "最新", "关注"},
                new Fragment[]{new RemenFragment(), new ZuixinFragment(), new GuanzhuFragment()});
        initPager((ViewPager) findViewById(R.id.vp_faxian), (PagerSlidingTabStrip) findViewById(R.id.tabs_faxian),
                new String[]{"分类", "标签"},
                new Fragment[]{new FenleiFragment(), new BiaoqianFragment()});

        messageFragment = new MessageFragment();
        wodeFragment = new WodeFragment();
        // Both fragments are added to fl_content and hidden in one transaction. commitNow applies
        // it at once, so later selectTab calls can hide and show them right away.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_content, messageFragment)
                .add(R.id.fl_content, wodeFragment)
                .hide(messageFragment).hide(wodeFragment).commitNow();

        tabViews = new TextView[]{(TextView) findViewById(R.id.tv_tab_shouye),
                (TextView) findViewById(R.id.tv_tab_faxian), (TextView) findViewById(R.id.tv_tab_fabu),
                (TextView) findViewById(R.id.tv_tab_xiaoxi), (TextView) findViewById(R.id.tv_tab_wode)};
        for (int i = 0; i < tabViews.length; i++) {
            final int tab = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index 2 passes 1 to SW.startActivityMustLogin instead of switching tabs, so
                    // it is never marked selected.
                    if (tab == 2) {
                        SW.startActivityMustLogin(MainActivity.this, 1);
                    } else {
                        selectTab(tab);
                    }
                }
            });
        }
        selectTab(TAB_SHOUYE);

        EventBus.getDefault().register(this);
        // Calling the handler directly with a new RedDotEvent sets the dot from the stored
        // preferences at startup, before any event has been posted.
        onEventMainThread(new RedDotEvent());
        // The launching intent is handled here and later intents in onNewIntent, so a jump is
        // applied in both cases.
        jump(getIntent());
    }

    private void initPager(ViewPager pager, PagerSlidingTabStrip tabs, final String[] titles, final Fragment[] pages) {
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // The offscreen limit equals the page count, so with 3 pages every page stays alive on
        // both sides of the current one.
        pager.setOffscreenPageLimit(pages.length);
        tabs.setViewPager(pager);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces what getIntent returns, so later reads see this intent rather than
        // the launching one.
        setIntent(intent);
        jump(intent);
    }

    /**
     * A push's notification opens this screen with jumpType: 1 a post, 2 a web page, 3 消息.
     */
    private void jump(Intent intent) {
        switch (intent.getIntExtra("jumpType", 0)) {
            case NoticeReceiver.JUMP_TYPE_DETAIL:
                String objId = intent.getStringExtra("objId");
                // An empty or missing objId skips the jump. Otherwise a Shaiwu holding only that
                // id is passed to SW.startDetailActivity.
                if (!TextUtils.isEmpty(objId)) {
                    Shaiwu shaiwu = new Shaiwu();
                    shaiwu.setId(objId);
                    SW.startDetailActivity(this, shaiwu, 0);
                }
                break;
            case NoticeReceiver.JUMP_TYPE_WEB:
                SW.startWebViewActivity(this, "晒物", intent.getStringExtra("url"));
                break;
            case NoticeReceiver.JUMP_TYPE_REDDOT:
                selectTab(TAB_XIAOXI);
                break;
        }
    }

    private void selectTab(int tab) {
        // For tab 3, for example, only fl_content stays visible, then messageFragment is shown and
        // wodeFragment hidden. Tabs 0 and 1 leave both fragments as they were, hidden behind the
        // gone fl_content.
        ll_shouye.setVisibility(tab == TAB_SHOUYE ? View.VISIBLE : View.GONE);
        ll_faxian.setVisibility(tab == TAB_FAXIAN ? View.VISIBLE : View.GONE);
        fl_content.setVisibility(tab == TAB_XIAOXI || tab == TAB_WODE ? View.VISIBLE : View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        if (tab == TAB_XIAOXI) {
            fm.beginTransaction().hide(wodeFragment).show(messageFragment).commitNow();
            // setVisible is called only when switching to 消息, not when switching to 我的.
            messageFragment.setVisible();
        } else if (tab == TAB_WODE) {
            fm.beginTransaction().hide(messageFragment).show(wodeFragment).commitNow();
        }
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == tab);
        }
    }

    public void onEventMainThread(TabEvent te) {
        if (te.getEvent() == TabEvent.EVENT_ZUIXIN) {
            selectTab(TAB_SHOUYE);
            // Item 1 of the home pager is 最新, the second title passed to initPager.
            vp_shouye.setCurrentItem(1);
        } else if (te.getEvent() == TabEvent.EVENT_WDSW) {
            selectTab(TAB_WODE);
            wodeFragment.setCurrentItem(0);
        }
    }

    public void onEventMainThread(RedDotEvent event) {
        SharedPreferences sp = getSharedPreferences("reddot", Context.MODE_PRIVATE);
        boolean show = false;
        // Shows the dot when any of the four flags "3_0" to "3_3" in the "reddot" preferences is
        // true. For example, "3_2" alone set still makes show true through the OR.
        for (int i = 0; i < 4; i++) {
            show |= sp.getBoolean("3_" + i, false);
        }
        v_reddot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from delivering TabEvent or
        // RedDotEvent to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
