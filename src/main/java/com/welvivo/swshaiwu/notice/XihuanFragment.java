/*
 * Shows one tab of notices in a pull-to-refresh list loaded from the server by getData into
 * mDatas, which a NoticeAdapter reads directly. A pull or autoRefresh triggers onRefreshBegin,
 * which calls getData; the response callback replaces the list, picks either the list frame or
 * empty_view to show, and ends the refresh. onViewCreated applies the current login state and then
 * listens for UserEvent until onDestroyView, so login and logout redraw the tab. When the tab
 * becomes visible with the "3_3" flag set in the "reddot" preferences, it clears the flag, posts a
 * RedDotEvent and reloads.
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

public class XihuanFragment extends NoticeFragment {
    private RecyclerView mRecyclerView;
    /**
     * Shared by reference with the adapter built in initView; it must be refilled in place,
     * because a new list object would never reach the adapter.
     */
    private ArrayList<Notice> mDatas = new ArrayList<Notice>();
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_xihuan, container, false);
        return initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends an analytics event each time the fragment resumes.
        MobclickAgent.onEvent(getActivity(), "xiaoxi_xihuan");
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
                // All reload paths meet here: a pull, a login, a tap on empty_view and refresh()
                // each start the frame, which calls getData.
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
                // When logged in, the frame is made visible first, since an empty reply or a
                // logout hides it, and then reloaded; otherwise the login screen is opened with 0.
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
        // Applies the login state once before subscribing, so the correct view shows even if no
        // UserEvent arrives.
        notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(UserEvent event) {
        // Delivered on the main thread by EventBus, which lets notifyUser change views safely from
        // here.
        notifyUser(event.getType());
    };

    @Override
    public void onDestroyView() {
        // Matches the register call in onViewCreated, so no UserEvent reaches notifyUser once this
        // fragment's views are torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void notifyUser(int type) {
        // Only TYPE_LOGIN and TYPE_LOGOUT are handled; any other type leaves the screen unchanged.
        if (type == UserEvent.TYPE_LOGIN) {
            empty_view.setText("暂无信息");
            mPtrFrame.setVisibility(View.VISIBLE);
            // The reload is started 100 ms later through a post on the frame instead of
            // immediately.
            mPtrFrame.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        } else if(type==UserEvent.TYPE_LOGOUT){
            // Logout cancels this activity's pending requests, empties the list and shows the
            // login prompt; notifying the adapter removes the rows still on screen.
            SW.client().cancelRequests(getActivity(), true);
            mDatas.clear();
            empty_view.setText("请先登录");
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void getData() {
        SW.client().get("http://app.example:80/api/notice/like",
                new SwResponseHandler<ArrayList<Notice>>(getActivity(),
                        new TypeReference<ArrayList<Notice>>() {
                    }) {

                    @Override
                    public void success(ArrayList<Notice> data) {
                        mDatas.clear();
                        mDatas.addAll(data);
                        // A reply with zero notices hides the frame and shows empty_view with the
                        // text notifyUser last set. A hidden frame cannot be pulled, so the user
                        // reloads by tapping empty_view.
                        if (mDatas.size() == 0) {
                            mPtrFrame.setVisibility(View.GONE);
                            empty_view.setVisibility(View.VISIBLE);
                        } else {
                            mPtrFrame.setVisibility(View.VISIBLE);
                            empty_view.setVisibility(View.GONE);
                        }
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        // Ended in both callbacks so the header leaves its refreshing state
                        // whichever runs; a failed request keeps the previous list.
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
        // Only becoming visible triggers the red-dot check.
        if(isVisibleToUser){
            notifyRedDot();
        }
    }

    @Override
    public void notifyRedDot() {
        // getActivity is null while the fragment is detached, so the check is skipped then. The
        // flag is set back to false with a synchronous commit before posting, so repeated calls
        // post only once per set flag.
        if(getActivity()!=null&&getActivity().getSharedPreferences("reddot", Context.MODE_PRIVATE).getBoolean("3_3", false)){
            getActivity().getSharedPreferences("reddot", Context.MODE_PRIVATE).edit().putBoolean("3_3", false).commit();
            EventBus.getDefault().post(new RedDotEvent());
            refresh();
        }  
    }

    @Override
    public void refresh() {
        // mPtrFrame is null until initView runs, so a refresh requested earlier is dropped and not
        // retried.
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
