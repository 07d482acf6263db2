/*
 * Lists users for the logged-in account, and reloads or clears the list as UserEvent login and
 * logout events arrive. onViewCreated applies the current login state once and then registers on
 * the EventBus. Both paths go through notifyUser, which either schedules a refresh or cancels
 * requests and clears the list. Refreshes run through the PtrHandler to getData, which fills url()
 * with the current user's id. layout() and url() are the two hooks WdfsFragment overrides.
 * Unregistering in onDestroyView matches registering in onViewCreated, so events only arrive while
 * the views exist.
 */
package com.welvivo.swshaiwu.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.UserAdapter;
import com.welvivo.swshaiwu.event.UserEvent;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.instrumentation.Urls;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.view.SimpleDividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;
import com.welvivo.swshaiwu.view.scrollable.CanScrollVerticallyDelegate;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

/**
 * 我的关注：登录用户关注的人。退出登录时清空并提示登录。
 */
public class WdgzFragment extends CanScrollFragment implements CanScrollVerticallyDelegate {

    private PtrClassicFrameLayout mPtrFrame;
    private RecyclerView mRecyclerView;
    private TextView empty_view;
    /**
     * Shared by reference with UserAdapter, so it is cleared and refilled in place and never
     * reassigned.
     */
    private ArrayList<User> mDatas = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout(), container, false);
        return initView(view);
    }

    private View initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);// LinearLayoutManager, GridLayoutManager, StaggeredGridLayoutManager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new UserAdapter(getActivity(), mDatas));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getData();
            }

            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        empty_view = (TextView) view.findViewById(R.id.empty_view);
        // The same view serves the two states notifyUser sets. When logged out, a tap calls
        // SW.startLoginActivity. When logged in, a tap shows the frame again and starts a refresh.
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // The current state is applied before registering, so the first refresh, or the cleared
        // list, does not wait for an event.
        notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
        // Registration is tied to the view's lifetime because notifyUser touches mPtrFrame,
        // empty_view and mRecyclerView, which exist only while the view does.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(UserEvent ue) {
        notifyUser(ue.getType());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * A type other than TYPE_LOGIN or TYPE_LOGOUT changes nothing.
     */
    private void notifyUser(int type) {
        // 已登录
        if (type == UserEvent.TYPE_LOGIN) {
            // Login only sets the text, shows the frame and schedules autoRefresh 100 ms later.
            // Whether empty_view is visible is left to getData's result.
            empty_view.setText("暂无信息");
            mPtrFrame.setVisibility(View.VISIBLE);
            mPtrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        } else if (type == UserEvent.TYPE_LOGOUT) {
            // Requests for this activity are cancelled through SW.client().cancelRequests before
            // the list is cleared and the login prompt is shown.
            SW.client().cancelRequests(getActivity(), true);
            mDatas.clear();
            empty_view.setText("请先登录");
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
            // Notifying after the clear keeps the adapter's row count in step with the emptied
            // list.
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    //获取用户的关注列表
    private void getData() {
        // getData reads the current user's id through SW.user. It therefore depends on refreshes
        // starting only while logged in, which notifyUser and the empty-view listener arrange by
        // hiding the frame on logout.
        SW.client().get(String.format(url(), SW.user(getActivity()).getId()), new SwResponseHandler<ArrayList<User>>(getActivity(),
                new TypeReference<ArrayList<User>>() {
                }) {
            @Override
            public void success(ArrayList<User> data) {
                mDatas.clear();
                mDatas.addAll(data);
                // An empty result swaps the list for the tappable empty view, which retries the
                // load.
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
                // On failure only the indicator stops. The previous list and visibility stay as
                // they were.
                mPtrFrame.refreshComplete();
            }
        });
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (mRecyclerView != null) {
            int offset = mRecyclerView.computeVerticalScrollOffset();
            // The range is the scrollable distance left after the visible part. A range of 0 means
            // the content fits, so neither direction can scroll.
            int range = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
            if (range == 0) return false;
            if (direction < 0) {
                return offset > 0;
            } else {
                // Stopping one pixel short of the end, for example range 500 with offset 499,
                // already reports the bottom as reached.
                return offset < range - 1;
            }
        }
        // With no RecyclerView yet, this reports that neither direction can scroll.
        return false;
    }

    /**
     * Hook for subclasses; WdfsFragment returns fragment_ugcfs. The layout must hold
     * id_recyclerview, vg_ptr and empty_view for initView.
     */
    protected int layout() {
        return R.layout.fragment_ugcgz;
    }

    /**
     * Format pattern filled with the logged-in user's id; WdfsFragment returns Urls.FOLLOWERS
     * instead.
     */
    protected String url() {
        return Urls.FOLLOWEDUSERS;
    }
}
