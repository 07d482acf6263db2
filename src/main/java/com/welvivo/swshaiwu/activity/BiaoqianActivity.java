/*
 * Lists the Shaiwu entries filed under one tag, which is passed in as the "biaoqian" extra, and
 * reuses the category screen's layout. Without a tag the activity finishes at once and builds no
 * views. Otherwise the tag title fills the header, and 100 ms after creation a pull-to-refresh
 * load fetches the tag's entries into mDatas, the list the ShaiwuAdapter was given. An empty
 * result swaps the list frame for a tappable empty view that reloads.
 */
package com.welvivo.swshaiwu.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.ShaiwuAdapter;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.util.StringUtil;
import com.welvivo.swshaiwu.view.DividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class BiaoqianActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_title_fenlei;
    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;
    private ArrayList<Shaiwu> mDatas = new ArrayList<>();
    private Tag biaoqian;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            biaoqian = getIntent().getParcelableExtra("biaoqian");
        }catch (Exception e){
            e.printStackTrace();
        }
        // getData and initView both dereference biaoqian, so a missing or unreadable extra must
        // end the activity before either of them runs.
        if(biaoqian == null){
            finish();
        }else{
            // The layout is activity_fenlei, so every id looked up in initView comes from that
            // layout.
            setContentView(R.layout.activity_fenlei);
            setTintEnable();

            initView();
            mPtrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Unlike the category picker, this refresh starts on every launch, since
                    // nothing seeds mDatas beforehand.
                    mPtrFrame.autoRefresh();
                }
            }, 100);
        }
    }

    private void getData(){
        // The tag title is passed through StringUtil.encode and then substituted for %s as the
        // last path segment.
        SW.client().get(String.format("http://app.goods-share.example:80/api/evaluation/tag/%s", StringUtil.encode(biaoqian.getTitle())), new SwResponseHandler<ArrayList<Shaiwu>>(this,new TypeReference<ArrayList<Shaiwu>>(){}) {
            @Override
            public void success(ArrayList<Shaiwu> data) {
                // Each success replaces the whole list, so repeated pulls never append duplicate
                // entries.
                mDatas.clear();
                mDatas.addAll(data);
                if(mDatas.size()==0){
                    mPtrFrame.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                }else{
                    mPtrFrame.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                }
                // The adapter is told to redraw after the list swap; refreshComplete is also
                // called in fail, so the pull header is released on both outcomes.
                mRecyclerView.getAdapter().notifyDataSetChanged();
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
        tv_title_fenlei = (TextView) findViewById(R.id.tv_title_fenlei);
        tv_title_fenlei.setText(biaoqian.getTitle());
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets the picture width that SW.getPicWidth computes for this context.
        mRecyclerView.setAdapter(new ShaiwuAdapter(this, mDatas, SW.getPicWidth(this)));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));
        mPtrFrame=(PtrClassicFrameLayout)findViewById(R.id.vg_ptr);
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
        empty_view= (TextView) findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame is made visible again because an empty result hid it; autoRefresh then
                // calls onRefreshBegin and so getData.
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.autoRefresh();
            }
        });
    }
}
