/*
 * Shows the comment notices in a pull-to-refresh list, loading them from Urls.COMMENT into a
 * NoticeAdapter. Login state, read on creation and then from UserEvents, decides between loading
 * data and showing a login prompt in the empty view. The fragment also owns the "3_1" red-dot
 * flag, matching its position as tab 1 in MessageFragment. When it becomes visible or is told by
 * MessageFragment, it clears that flag, announces the change with a RedDotEvent and reloads.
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
import com.welvivo.swshaiwu.instrumentation.Urls;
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

/**
 * *评论
 */
public class PinglunFragment extends NoticeFragment {

    /**
     * The same list object is handed to NoticeAdapter and is only cleared and refilled, never
     * replaced, so notifyDataSetChanged shows the current contents.
     */
    private ArrayList<Notice> mDatas = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pinglun, container, false);
        return initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "xiaoxi_pinglun");
    }

    private View initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new NoticeAdapter(getActivity(), mDatas));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every pull or autoRefresh reaches the server through getData.
                getData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        empty_view = (TextView) view.findViewById(R.id.empty_view);
        // The empty view doubles as a button. Logged out, it opens login with code 0. Logged in,
        // it shows the list frame again and starts a refresh.
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SW.isLogin(getActivity())) {
                    SW.startLoginActivity(getActivity(), 0);
                } else {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    mPtrFrame.autoRefresh();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the current login state before registering, so the first screen is right without
        // waiting for a UserEvent.
        notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
        EventBus.getDefault().register(this);
    }

    /**
     * greenrobot EventBus delivers events to onEventMainThread methods on the main thread, so
     * views can be touched here.
     */
    public void onEventMainThread(UserEvent event) {
        notifyUser(event.getType());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    //0登出1登录
    private void notifyUser(int type) {
        if (type == UserEvent.TYPE_LOGIN) {
            empty_view.setText("暂无信息");
            mPtrFrame.setVisibility(View.VISIBLE);
            mPtrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        } else if (type == UserEvent.TYPE_LOGOUT) {
            // Pending requests for this activity are cancelled before the list is cleared, so a
            // late response does not refill it after logout.
            SW.client().cancelRequests(getActivity(), true);
            mDatas.clear();
            empty_view.setText("请先登录");
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * On success the list is replaced wholesale. An empty result hides the pull frame and shows
     * the empty view, so further reloads then go through a tap on the empty view. On failure only
     * the spinner stops, and the earlier rows stay.
     */
    public void getData() {
        SW.client().get(Urls.COMMENT, new SwResponseHandler<ArrayList<Notice>>(getActivity(), new TypeReference<ArrayList<Notice>>() {
        }) {
            @Override
            public void success(ArrayList<Notice> data) {
                mDatas.clear();
                mDatas.addAll(data);
                if (mDatas.size() == 0) {
                    mPtrFrame.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                } else {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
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
        if (isVisibleToUser) {
            notifyRedDot();
        }
    }

    @Override
    public void notifyRedDot() {
        boolean isshow = getActivity() != null && getActivity().getSharedPreferences("reddot", Context
                .MODE_PRIVATE).getBoolean("3_1", false);
        if (isshow) {
            getActivity().getSharedPreferences("reddot", Context
                    .MODE_PRIVATE).edit().putBoolean("3_1", false).commit();
            EventBus.getDefault().post(new RedDotEvent());
            refresh();
        }
    }

    @Override
    public void refresh() {
        if (mPtrFrame != null) {
            mPtrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        }
    }

}
