/*
 * Hosts four notice tabs in a ViewPager driven by a PagerSlidingTabStrip and marks tabs that have
 * unseen items with red dots. The dots come from boolean flags in the "reddot" SharedPreferences,
 * keyed "3_" plus the tab index, so "3_0" through "3_3" match tabs 0 to 3. Those flags are set
 * elsewhere and cleared by the tab fragments or by setVisible. Each change is announced with a
 * RedDotEvent on EventBus, which makes this fragment reread all four flags. Registration with
 * EventBus runs from onViewCreated to onDestroyView.
 */
package com.welvivo.swshaiwu.notice;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.event.RedDotEvent;
import com.welvivo.swshaiwu.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * *消息
 */
public class MessageFragment extends Fragment {
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * The four tab fragments are created once with this object and handed back by the adapter.
     * Their order here must match TITLES and the flag indices 0 to 3.
     */
    private TongzhiFragment tongzhiFragment = new TongzhiFragment();
    private PinglunFragment pinglunFragment = new PinglunFragment();
    private ZhuanfaFragment zhuanfaFragment = new ZhuanfaFragment();
    private XihuanFragment xihuanFragment = new XihuanFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Converts 4 dp to pixels. With a display density of 2.0 this gives 8.0, cast to an int
        // margin of 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);
        // A limit of 4 exceeds the three other pages, so every tab stays created while the pager
        // lives.
        pager.setOffscreenPageLimit(4);
        pager.setCurrentItem(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "xiaoxi");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().register(this);
        // Called directly once, so that flags set before registration are shown without waiting
        // for an event.
        onEventMainThread(new RedDotEvent());
    }

    public void onEventMainThread(RedDotEvent event) {
        // The current tab is told first; a tab that finds its own flag set clears it and posts
        // another RedDotEvent. The shown comment tab clears its flag before posting, so the second
        // pass finds it false and stops.
        if (pager != null && isVisible()) {
            adapter.getItem(pager.getCurrentItem()).notifyRedDot();
        }
        // Collects the indices of tabs whose flag is true. For example, if only "3_1" and "3_3"
        // are set, this becomes [1, 3].
        ArrayList<Integer> showIndexs = new ArrayList<Integer>();
        boolean isshow = getActivity().getSharedPreferences("reddot", Context
                .MODE_PRIVATE).getBoolean("3_0", false);
        if (isshow) {
            showIndexs.add(0);
        }
        isshow = getActivity().getSharedPreferences("reddot", Context
                .MODE_PRIVATE).getBoolean("3_1", false);
        if (isshow) {
            showIndexs.add(1);
        }
        isshow = getActivity().getSharedPreferences("reddot", Context
                .MODE_PRIVATE).getBoolean("3_2", false);
        if (isshow) {
            showIndexs.add(2);
        }
        isshow = getActivity().getSharedPreferences("reddot", Context
                .MODE_PRIVATE).getBoolean("3_3", false);
        if (isshow) {
            showIndexs.add(3);
        }
        // The tab strip receives the full list each time, including an empty list, which clears
        // every dot.
        tabs.notifyRedDot(showIndexs);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Clears the flag of whichever tab is current. For example, on page 2 it reads and resets
     * "3_2", then notifies listeners and reloads that tab. Nothing happens before the pager exists
     * or when the flag is already false.
     */
    public void setVisible() {
        if (pager != null) {
            boolean isShow = getActivity().getSharedPreferences("reddot", Context
                    .MODE_PRIVATE).getBoolean("3_" + pager.getCurrentItem(), false);

            if (isShow) {
                getActivity().getSharedPreferences("reddot", Context
                        .MODE_PRIVATE).edit().putBoolean("3_" + pager.getCurrentItem(), false).commit();
                EventBus.getDefault().post(new RedDotEvent());
                adapter.getItem(pager.getCurrentItem()).refresh();
            }
        }
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array length sets the page count, and each index is also the tab index used in the
         * "3_" flag keys.
         */
        private final String[] TITLES = {"通知", "评论", "转发", "喜欢"};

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
         * Returns the held instances rather than new ones, so direct calls from this fragment
         * reach the same objects; any index outside 0 to 3 falls back to tab 0.
         */
        @Override
        public NoticeFragment getItem(int position) {
            NoticeFragment fragment;
            switch (position) {
                case 0:
                    fragment = tongzhiFragment;
                    break;
                case 1:
                    fragment = pinglunFragment;
                    break;
                case 2:
                    fragment = zhuanfaFragment;
                    break;
                case 3:
                    fragment = xihuanFragment;
                    break;
                default:
                    fragment = tongzhiFragment;
                    break;
            }
            return fragment;
        }

    }
}
