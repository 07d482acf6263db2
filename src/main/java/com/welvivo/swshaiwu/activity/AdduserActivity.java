/*
 * Shows a pull-to-refresh list of users loaded from Urls.HOTFOLLOWERS, and starts the first
 * refresh shortly after creation. Every refresh calls getData through the PtrHandler's
 * onRefreshBegin, whether it comes from that delayed call, from pulling or from tapping the empty
 * view. getData's success callback refills mDatas in place, because the UserAdapter reads the same
 * list. It then switches between the list and the empty view and ends the refresh; a failure only
 * ends the refresh.
 */
package com.welvivo.swshaiwu.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.UserAdapter;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.instrumentation.Urls;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.view.SimpleDividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

/**
 * 添加好友：推荐用户
 */
public class AdduserActivity extends BaseActivity {
    private ImageView iv_back;
    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;
    /**
     * Handed to the UserAdapter by reference, so it is cleared and refilled rather than
     * reassigned; a new list object would never reach the adapter.
     */
    private ArrayList<User> mDatas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adduser);
        setTintEnable();
        initView();
        // Posting delays autoRefresh by 100 ms, so it runs after onCreate has returned and
        // initView has installed the PtrHandler that turns it into a getData call.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    private void getData() {
        SW.client().get(Urls.HOTFOLLOWERS, new SwResponseHandler<ArrayList<User>>(this, new TypeReference<ArrayList<User>>() {
        }) {
            @Override
            public void success(ArrayList<User> data) {
                mDatas.clear();
                mDatas.addAll(data);
                // An empty result hides the refresh frame and shows empty_view. Tapping empty_view
                // makes the frame visible again and starts another refresh.
                if (mDatas.size() == 0) {
                    mPtrFrame.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                } else {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
                // refreshComplete is called in success and fail alike, so the header leaves its
                // refreshing state whichever way the request ends.
                mPtrFrame.refreshComplete();
            }

            @Override
            public void fail() {
                mPtrFrame.refreshComplete();
            }
        });
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new UserAdapter(this, mDatas));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when PtrDefaultHandler.checkContentCanBePulledDown
                // agrees for this content and header.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        empty_view = (TextView) findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.autoRefresh();
            }
        });
    }
}
