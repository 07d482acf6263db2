/*
 * Shows a list of Shaiwu items that is driven by the user's login state. onViewCreated applies the
 * current state and then registers on EventBus, so each later UserEvent runs the same notifyUser
 * logic; onDestroyView unregisters. Login makes the pull-to-refresh frame visible and triggers
 * autoRefresh, which reaches getData through onRefreshBegin. Logout cancels pending requests,
 * empties the list and shows a login prompt. Tapping the empty view either opens login or
 * refreshes, depending on the current state.
 */
package com.welvivo.swshaiwu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.ShaiwuAdapter;
import com.welvivo.swshaiwu.event.UserEvent;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.view.DividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class GuanzhuFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Passed by reference to ShaiwuAdapter, so every update clears and refills it in place.
     */
    private ArrayList<Shaiwu> mDatas = new ArrayList<>();
    private TextView empty_view;
    private PtrClassicFrameLayout mPtrFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guanzhu, container, false);

        return initView(v);
    }

    private View initView(View v) {
        mRecyclerView = (RecyclerView) v.findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new ShaiwuAdapter(getActivity(), mDatas, SW.getPicWidth(getActivity())));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST));

        mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        empty_view = (TextView) v.findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same empty view serves two cases: when logged out it opens the login screen,
                // and when logged in it retries the load.
                if (!SW.isLogin(getActivity())) {
                    SW.startLoginActivity(getActivity(), 0);
                } else {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    mPtrFrame.autoRefresh();
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Current login state is applied before registering, so the initial display does not
        // depend on receiving an event.
        notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
        EventBus.getDefault().register(this);
    }

    /**
     * Called by EventBus on the main thread for each posted UserEvent, so views can be touched
     * directly.
     */
    public void onEventMainThread(UserEvent event) {
        notifyUser(event.getType());
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with registering in onViewCreated, so no event reaches this
        // fragment after its views are destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Only TYPE_LOGIN and TYPE_LOGOUT are handled; any other type changes nothing.
     */
    private void notifyUser(int type) {
        if (type == UserEvent.TYPE_LOGIN) {
            // Sets the no-data message used if the next load returns nothing.
            empty_view.setText("暂无信息");
            mPtrFrame.setVisibility(View.VISIBLE);
            mPtrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        } else if (type == UserEvent.TYPE_LOGOUT) {
            // Pending requests for the activity are cancelled before the list is cleared;
            // otherwise a late getData success would refill the list after logout.
            SW.client().cancelRequests(getActivity(), true);
            mDatas.clear();
            // Shows the login prompt text in place of the no-data message.
            empty_view.setText("请先登录");
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void getData() {
        SW.client().get("http://api.example:80/api/evaluation/type/all", new SwResponseHandler<ArrayList<Shaiwu>>(getActivity(), new TypeReference<ArrayList<Shaiwu>>() {
        }) {
            @Override
            public void success(ArrayList<Shaiwu> shaiwus) {
                mDatas.clear();
                mDatas.addAll(shaiwus);
                // An empty result hides the frame and shows the empty view with whichever text
                // notifyUser last set.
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
                // On failure the existing list and visibility stay as they were; only the refresh
                // indicator stops.
                mPtrFrame.refreshComplete();
            }
        });
    }
}
