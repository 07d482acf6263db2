/*
 * Shows one tab of notices in a pull-to-refresh list, fetched from the server by getData and shown
 * through a NoticeAdapter that reads mDatas directly. Every reload goes through the frame's
 * handler: a pull or autoRefresh calls onRefreshBegin, which calls getData, and its callback
 * refills mDatas, switches between the list frame and empty_view, and ends the refresh. Login
 * state decides what is shown first: onViewCreated applies the current state, then subscribes to
 * UserEvent until onDestroyView. When the tab becomes visible with its "3_0" flag set in the
 * "reddot" preferences, the flag is cleared, a RedDotEvent is posted and the list reloads.
 */
package com.welvivo.swshaiwu.notice;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.NoticeAdapter;
import com.welvivo.swshaiwu.event.RedDotEvent;
import com.welvivo.swshaiwu.event.UserEvent;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Notice;
import com.welvivo.swshaiwu.view.SimpleDividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class TongzhiFragment extends NoticeFragment {
    private RecyclerView mRecyclerView;
    /**
     * The adapter is given this same instance in initView, so it is changed in place with clear
     * and addAll; assigning a new list would leave the adapter showing the old rows.
     */
    private ArrayList<Notice> mDatas = new ArrayList<Notice>();
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tongzhi, container, false);
        return initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs an analytics event on every resume, not only the first time the tab is shown.
        MobclickAgent.onEvent(getActivity(), "xiaoxi_tongzhi");
    }

    private View initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new NoticeAdapter(getActivity(), mDatas));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.vg_ptr);
        // header
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each reload lands here, whether it comes from a pull, a login, a tap on
                // empty_view or refresh(), and this calls getData.
                getData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        empty_view = (TextView) view.findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A logged-in tap shows the frame again before reloading, because an empty result
                // or a logout sets it to GONE; a logged-out tap opens the login screen, passing 0.
                if (SW.isLogin(getActivity())) {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    mPtrFrame.autoRefresh();
                } else {
                    SW.startLoginActivity(getActivity(), 0);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the current login state once, before subscribing, so a logged-out user sees the
        // login prompt without waiting for an event.
        notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(UserEvent event) {
        // EventBus delivers this on the main thread, so notifyUser can touch views directly.
        notifyUser(event.getType());
    };

    @Override
    public void onDestroyView() {
        // Pairs with register in onViewCreated; without it, later events would still reach
        // notifyUser after mPtrFrame and empty_view belong to a destroyed view.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void notifyUser(int type) {
        // Only TYPE_LOGIN and TYPE_LOGOUT change anything; any other type is ignored.
        if (type == UserEvent.TYPE_LOGIN) {
            empty_view.setText("暂无信息");
            mPtrFrame.setVisibility(View.VISIBLE);
            // The reload is posted on the frame with a 100 ms delay rather than started at once.
            mPtrFrame.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        } else if(type==UserEvent.TYPE_LOGOUT){
            // On logout, pending requests for this activity are cancelled before the list is
            // emptied. The adapter is then notified so the old rows disappear behind the login
            // prompt.
            SW.client().cancelRequests(getActivity(), true);
            mDatas.clear();
            empty_view.setText("请先登录");
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void getData() {
        SW.client().get("http://app.example:80/api/notice/announce",
                new SwResponseHandler<ArrayList<Notice>>(getActivity(),
                        new TypeReference<ArrayList<Notice>>() {
                    }) {

                    @Override
                    public void success(ArrayList<Notice> data) {
                        mDatas.clear();
                        mDatas.addAll(data);
                        // With zero notices the frame is hidden and empty_view shows the text
                        // notifyUser last set. While the frame is GONE it cannot be pulled, so
                        // tapping empty_view is the way to reload.
                        if (mDatas.size() == 0) {
                            mPtrFrame.setVisibility(View.GONE);
                            empty_view.setVisibility(View.VISIBLE);
                        } else {
                            mPtrFrame.setVisibility(View.VISIBLE);
                            empty_view.setVisibility(View.GONE);
                        }
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        // Both callbacks end the refresh, so the header stops spinning whichever
                        // one runs; a failure leaves mDatas and the views as they were.
                        mPtrFrame.refreshComplete();
                    }

                    @Override
                    public void fail() {
                        mPtrFrame.refreshComplete();
                    }
                });
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only becoming visible checks the red-dot flag; becoming hidden does nothing beyond the
        // superclass call.
        if(isVisibleToUser){
            notifyRedDot();
        }
    }

    @Override
    public void notifyRedDot() {
        // getActivity is null before attach, so the flag is only read while attached. It is reset
        // with a synchronous commit before the event is posted, so a second call finds false and
        // does nothing.
        if(getActivity()!=null&&getActivity().getSharedPreferences("reddot", Context.MODE_PRIVATE).getBoolean("3_0", false)){
            getActivity().getSharedPreferences("reddot", Context.MODE_PRIVATE).edit().putBoolean("3_0", false).commit();
            EventBus.getDefault().post(new RedDotEvent());
            refresh();
        }
    }

    @Override
    public void refresh() {
        // mPtrFrame is only set in initView, so a refresh requested before the view exists is
        // dropped, not queued.
        if(mPtrFrame!=null){
            mPtrFrame.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPtrFrame.autoRefresh();                   
                }
            }, 100);
        }        
    }
}
