/*
 * Shows a server-supplied list of Tag items in a pull-to-refresh list, with a header row that
 * opens SearchActivity. Loading starts only through the refresh frame: onViewCreated schedules
 * autoRefresh, the frame calls onRefreshBegin, and that calls getData. A successful response
 * replaces the contents of mDatas, which the adapter shares by reference. It then shows either the
 * list or the empty view. A failed response only ends the refresh. Tapping the empty view makes
 * the frame visible again and starts another refresh.
 */
package com.welvivo.swshaiwu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.activity.SearchActivity;
import com.welvivo.swshaiwu.adapter.BiaoqianAdapter;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class BiaoqianFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * This same list instance is handed to BiaoqianAdapter, so it is only ever modified in place,
     * never reassigned; replacing it would leave the adapter showing stale data.
     */
    private ArrayList<Tag> mDatas = new ArrayList<>();
    private PtrClassicFrameLayout mPtrFrame;
    private RelativeLayout rl_biaoqian;
    private TextView empty_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_biaoqian, container, false);

        return initView(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs an analytics event on every resume, not only the first display.
        MobclickAgent.onEvent(getActivity(),"faxian_biaoqian");
    }

    private View initView(View v) {
        rl_biaoqian = (RelativeLayout) v.findViewById(R.id.rl_biaoqian);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new BiaoqianAdapter(getActivity(), mDatas));

        // The search row opens SearchActivity and logs its own analytics event first.
        rl_biaoqian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "fadian_biaoqian_search");
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });

        mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every pull, including the programmatic autoRefresh calls, lands here, so getData
                // is the single load path.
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
                // A previous empty result set the frame to GONE, so it must be made visible before
                // autoRefresh or the refresh would run hidden.
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.autoRefresh();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first load is started 100 ms after view creation by simulating a pull, not by
        // calling getData directly, so the refresh header is shown.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    private void getData() {
        SW.client().get("http://api.example:80/api/tag/keyword/", new SwResponseHandler<ArrayList<Tag>>(getActivity(), new TypeReference<ArrayList<Tag>>() {
        }) {
            @Override
            public void success(ArrayList<Tag> tags) {
                // Clearing and refilling keeps the adapter's list reference valid. A response with
                // zero tags hides the frame and shows the empty view instead.
                mDatas.clear();
                mDatas.addAll(tags);
                if (mDatas.size() == 0) {
                    mPtrFrame.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                } else {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
                // Called on both outcomes so the refresh header never stays in its loading state.
                mPtrFrame.refreshComplete();
            }

            @Override
            public void fail() {
                // On failure the previous items and the current visibility of the list and empty
                // view are left unchanged.
                mPtrFrame.refreshComplete();
            }
        });
    }
}
