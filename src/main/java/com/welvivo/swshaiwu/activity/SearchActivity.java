/*
 * Searches tags by keyword and lists the results. The search button, the pull-down gesture and a
 * tap on the empty view all go through the pull-to-refresh frame, whose refresh callback hides the
 * keyboard and calls getData. getData refills mDatas, the same list the adapter was given,
 * switches between the list and the empty view, and ends the refresh.
 */
package com.welvivo.swshaiwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.SearchAdapter;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.util.StringUtil;
import com.welvivo.swshaiwu.view.SimpleDividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class SearchActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView bt_search;
    private EditText et_search;
    private PtrClassicFrameLayout mPtrFrame;
    private RecyclerView mRecyclerView;
    private TextView empty_view;
    /**
     * Shared with SearchAdapter. It is updated in place and never reassigned, so the adapter sees
     * the current results.
     */
    private ArrayList<Tag> mDatas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTintEnable();
        initView();
    }

    /**
     * The trimmed keyword is passed through StringUtil.encode and placed in the request path; an
     * empty keyword is still sent.
     */
    private void getData() {
        SW.client().get(String.format("http://api.example:80/api/tag/keyword/%s", StringUtil.encode(et_search.getText().toString().trim())),
                new SwResponseHandler<ArrayList<Tag>>(this, new TypeReference<ArrayList<Tag>>() {
                }) {
            @Override
            public void success(ArrayList<Tag> data) {
                // Replaces rather than appends, so each search shows only its own results.
                mDatas.clear();
                mDatas.addAll(data);
                // No results hides the list frame and shows the empty view; any results does the
                // reverse.
                if (mDatas.size() == 0) {
                    mPtrFrame.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                } else {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
                // Called on both success and failure so the refresh indicator stops either way.
                mPtrFrame.refreshComplete();
            }

            @Override
            public void fail() {
                // A failed search keeps the previous results on screen.
                mPtrFrame.refreshComplete();
            }
        });
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_search = (EditText) findViewById(R.id.et_search);
        bt_search = (TextView) findViewById(R.id.bt_search);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the frame's refresh, which reaches getData via onRefreshBegin, so
                // every search path runs the same callback.
                mPtrFrame.autoRefresh();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new SearchAdapter(this, mDatas));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Closes the soft keyboard opened by the search field before the request is sent.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                getData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull-down starts only when the default check allows it for the current
                // content.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        empty_view = (TextView) findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty result hid the frame, so it is made visible again before refreshing.
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.autoRefresh();
            }
        });
    }
}
