/*
 * Shows one tab of notices in a pull-to-refresh list, filled by getData from the server into
 * mDatas, which the NoticeAdapter reads directly. Reloads go through the frame: a pull or
 * autoRefresh calls onRefreshBegin, then getData, whose callback replaces the list, shows either
 * the frame or empty_view, and ends the refresh. After the view is built, onViewCreated applies
 * the current login state and listens for UserEvent until onDestroyView. When the tab becomes
 * visible while the "3_2" flag in the "reddot" preferences is true, the flag is cleared, a
 * RedDotEvent is posted and the list reloads.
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

public class ZhuanfaFragment extends NoticeFragment {
    private RecyclerView mRecyclerView;
    /**
     * The adapter holds this very list, so getData and notifyUser change its contents rather than
     * replacing it.
     */
    private ArrayList<Notice> mDatas = new ArrayList<Notice>();
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_zhuanfa, container, false);
        return initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records an analytics event on every resume of this tab.
        MobclickAgent.onEvent(getActivity(), "xiaoxi_zhuanfa");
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
                // Pulls, logins, taps on empty_view and refresh() all end up here, so every reload
                // is a getData call.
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
                // If logged in, the frame is shown again before reloading, because an empty result
                // or a logout leaves it GONE; if not, the login screen opens with 0.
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
        // Runs the login-state handling once up front, before subscribing, so the first screen
        // matches the current state.
        notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(UserEvent event) {
        // EventBus calls this on the main thread, so notifyUser may update views.
        notifyUser(event.getType());
    };

    @Override
    public void onDestroyView() {
        // Undoes the registration from onViewCreated, so UserEvent no longer calls notifyUser on
        // views that have been destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void notifyUser(int type) {
        // Only TYPE_LOGIN and TYPE_LOGOUT are acted on; any other value is ignored.
        if (type == UserEvent.TYPE_LOGIN) {
            empty_view.setText("暂无信息");
            mPtrFrame.setVisibility(View.VISIBLE);
            // Starts the reload after a 100 ms delay posted on the frame, not at once.
            mPtrFrame.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        } else if(type==UserEvent.TYPE_LOGOUT){
            // On logout, pending requests for this activity are cancelled first. The list is then
            // cleared, the login prompt shown and the adapter notified so no stale rows remain.
            SW.client().cancelRequests(getActivity(), true);
            mDatas.clear();
            empty_view.setText("请先登录");
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void getData() {
        SW.client().get("http://app.example:80/api/notice/transfer",
                new SwResponseHandler<ArrayList<Notice>>(getActivity(),
                        new TypeReference<ArrayList<Notice>>() {
                    }) {

                    @Override
                    public void success(ArrayList<Notice> data) {
                        mDatas.clear();
                        mDatas.addAll(data);
                        // Zero notices hide the frame and show empty_view with the text notifyUser
                        // last set. A hidden frame cannot be pulled, so tapping empty_view is the
                        // way to reload.
                        if (mDatas.size() == 0) {
                            mPtrFrame.setVisibility(View.GONE);
                            empty_view.setVisibility(View.VISIBLE);
                        } else {
                            mPtrFrame.setVisibility(View.VISIBLE);
                            empty_view.setVisibility(View.GONE);
                        }
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        // Both success and fail end the refresh so the header stops spinning
                        // either way; a failure keeps the earlier list.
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
        // The red-dot check runs only when the tab becomes visible.
        if(isVisibleToUser){
            notifyRedDot();
        }
    }

    @Override
    public void notifyRedDot() {
        // Skipped while detached, since getActivity is null then. The flag is cleared with a
        // synchronous commit before posting, so later calls see false and neither post again nor
        // reload.
        if(getActivity()!=null&&getActivity().getSharedPreferences("reddot", Context.MODE_PRIVATE).getBoolean("3_2", false)){
            getActivity().getSharedPreferences("reddot", Context.MODE_PRIVATE).edit().putBoolean("3_2", false).commit();
            EventBus.getDefault().post(new RedDotEvent());
            refresh();
        }  
    }

    @Override
    public void refresh() {
        // Until initView sets mPtrFrame, a refresh request is ignored rather than saved for later.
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
