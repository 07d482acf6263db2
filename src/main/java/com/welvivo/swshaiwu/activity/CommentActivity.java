/*
 * Lists the comments on one Shaiwu, passed in the intent as "shaiwu", with pull-to-refresh, and
 * lets a logged-in user add one through CommentDialogFragment. The activity finishes at once
 * without a shaiwu, so later code calls shaiwu.getId() without a null check. Loads go through the
 * PtrHandler to getData, which refills mDatas in place. onCommitSuccess, the CommentListener
 * callback, inserts a new comment locally. Both paths then call notifyEmpty, which keeps the list
 * and the empty view in step with mDatas.
 */
package com.welvivo.swshaiwu.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.CommentAdapter;
import com.welvivo.swshaiwu.fragment.CommentDialogFragment;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.instrumentation.Urls;
import com.welvivo.swshaiwu.pacel.Comment;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.view.SimpleDividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

/**
 * 一篇晒物的评论列表，可写评论和回复
 */
public class CommentActivity extends BaseActivity implements CommentDialogFragment.CommentListener {
    private ImageView iv_back;
    private TextView tv_comment;
    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;
    /**
     * Shared by reference with CommentAdapter, so every update changes this list instead of
     * replacing it.
     */
    private ArrayList<Comment> mDatas = new ArrayList<>();
    private Shaiwu shaiwu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception while reading the extra is printed and leaves shaiwu null, which the check
        // below turns into finish().
        try {
            shaiwu = getIntent().getParcelableExtra("shaiwu");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (shaiwu == null) {
            // finish() does not end onCreate, so the return is what keeps the layout and views
            // from being set up with a null shaiwu.
            finish();
            return;
        }
        setContentView(R.layout.activity_comment);
        setTintEnable();
        initView();
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    private void getData() {
        // The request path is Urls.COMMENTS used as a format pattern and filled with the shaiwu
        // id.
        SW.client().get(String.format(Urls.COMMENTS, shaiwu.getId()), new SwResponseHandler<ArrayList<Comment>>(this, new TypeReference<ArrayList<Comment>>() {
        }) {
            @Override
            public void success(ArrayList<Comment> data) {
                mDatas.clear();
                mDatas.addAll(data);
                notifyEmpty();
                mRecyclerView.getAdapter().notifyDataSetChanged();
                mPtrFrame.refreshComplete();
            }

            @Override
            public void fail() {
                mPtrFrame.refreshComplete();
            }
        });
    }

    /**
     * Hides the refresh frame and shows empty_view when mDatas has 0 items, and does the reverse
     * otherwise. Because it also runs after a local insert, a first comment on an empty list
     * brings the list back.
     */
    private void notifyEmpty() {
        if (mDatas.size() == 0) {
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
        } else {
            mPtrFrame.setVisibility(View.VISIBLE);
            empty_view.setVisibility(View.GONE);
        }
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_comment = (TextView) findViewById(R.id.tv_comment);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //写评论
        tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When SW.isLogin returns false, SW.startLoginActivity runs instead of opening the
                // comment dialog.
                if (!SW.isLogin(CommentActivity.this)) {
                    SW.startLoginActivity(CommentActivity.this, 0);
                } else {
                    CommentDialogFragment.newInstance(shaiwu.getId(), null).show(getSupportFragmentManager(), "CommentDialogFragment");
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new CommentAdapter(this, mDatas, shaiwu.getId()));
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

    /**
     * 新评论或回复放在列表最前面
     */
    @Override
    public void onCommitSuccess(Comment comment) {
        SW.toast(this, "发表成功");
        mDatas.add(0, comment);
        // notifyEmpty runs before the adapter is notified, so an empty view shown earlier is
        // swapped back for the list. scrollToPosition(0) then brings the inserted row into view.
        notifyEmpty();
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
    }
}
