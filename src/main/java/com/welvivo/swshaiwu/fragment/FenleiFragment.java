/*
 * Shows a server-supplied list of ClassEntity items in a three-column grid with dividers, inside a
 * pull-to-refresh frame. Loading goes only through the frame: onViewCreated schedules autoRefresh,
 * onRefreshBegin calls getData, and success replaces the contents of mDatas in place so the shared
 * adapter sees them. An empty result hides the grid behind the empty view. A failure just ends the
 * refresh, and tapping the empty view restores the frame and refreshes again.
 */
package com.welvivo.swshaiwu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.FenleiAdapter;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.ClassEntity;
import com.welvivo.swshaiwu.view.DividerGridItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class FenleiFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Shared by reference with FenleiAdapter, so it must be cleared and refilled rather than
     * replaced.
     */
    private ArrayList<ClassEntity> mDatas = new ArrayList<>();
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_fenlei, container, false);

        return initView(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs an analytics event each time the fragment resumes.
        MobclickAgent.onEvent(getActivity(),"faxian_fenlei");
    }

    private View initView(View v) {
        mRecyclerView = (RecyclerView) v.findViewById(R.id.id_recyclerview);
        // Three items per row; DividerGridItemDecoration draws the grid lines between them.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRecyclerView.setAdapter(new FenleiAdapter(getActivity(), mDatas));
        mRecyclerView.addItemDecoration(new DividerGridItemDecoration(getActivity()));

        mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Both manual pulls and autoRefresh reach getData through this callback.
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
                // The frame may have been hidden by an empty result, so it is shown before
                // refreshing or the pull would not be visible.
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.autoRefresh();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The initial load starts 100 ms after view creation by simulating a pull, which displays
        // the refresh header.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    private void getData() {
        SW.client().get("http://api.example:80/api/class", new SwResponseHandler<ArrayList<ClassEntity>>(getActivity(), new TypeReference<ArrayList<ClassEntity>>() {
        }) {
            @Override
            public void success(ArrayList<ClassEntity> classEntities) {
                // An empty response leaves mDatas empty, so the frame is hidden and the empty view
                // shown.
                mDatas.clear();
                mDatas.addAll(classEntities);
                if (mDatas.size() == 0) {
                    mPtrFrame.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                } else {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
                // Reached on success, and in fail below, so the header always returns to its idle
                // state.
                mPtrFrame.refreshComplete();
            }

            @Override
            public void fail() {
                // On failure the grid keeps whatever it showed before.
                mPtrFrame.refreshComplete();
            }
        });
    }
}
