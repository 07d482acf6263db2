/*
 * Shows a list of categories so the user can pick one, and returns the choice to the caller. The
 * caller may pass the current category ("fenlei") and an already loaded list ("fenleis"); that
 * list seeds mDatas, which both the adapter and the network callback use. A pull-to-refresh frame
 * reloads the list from the class endpoint, and a refresh starts on its own only when nothing was
 * passed in. Tapping a row returns the chosen category and the whole list with RESULT_OK, under
 * the same keys that initData reads.
 */
package com.welvivo.swshaiwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.AddFenleiAdapter;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.ClassEntity;
import com.welvivo.swshaiwu.view.SimpleDividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class AddfenleiActivity extends BaseActivity {
    private ImageView iv_back;
    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout mPtrFrame;
    private TextView empty_view;
    private ArrayList<ClassEntity> mDatas = new ArrayList<>();
    private ClassEntity mFenlei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfenlei);
        setTintEnable();

        initData();
        initView();
        // Posted 100 ms later and run only when mDatas is still empty after initData, so a list
        // passed in by the caller suppresses the first download.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mDatas.size()==0){
                    mPtrFrame.autoRefresh();
                }
            }
        },100);
    }

    private void initData(){
        try{
            mFenlei = getIntent().getParcelableExtra("fenlei");
            ArrayList<ClassEntity> fenleis = getIntent().getParcelableArrayListExtra("fenleis");
            // An absent or empty list leaves mDatas empty, which lets the delayed auto-refresh in
            // onCreate start.
            if(fenleis!=null&&fenleis.size()>0){
                mDatas.addAll(fenleis);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView(){
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        mRecyclerView.setAdapter(new AddFenleiAdapter(this, mDatas, mFenlei,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is read from the clicked view's tag, so the adapter must store
                // an Integer index there; a missing tag would make the unboxing cast fail.
                int pos= (int) v.getTag();
                Intent intent=new Intent();
                intent.putExtra("fenlei", mDatas.get(pos));
                // The full list goes back alongside the choice, under the "fenleis" key that
                // initData reads on the next launch.
                intent.putParcelableArrayListExtra("fenleis",mDatas);
                setResult(RESULT_OK,intent);
                finish();
            }
        }));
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
        empty_view= (TextView) findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame is shown again because an empty result hid it; autoRefresh then calls
                // onRefreshBegin and so getData.
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.autoRefresh();
            }
        });
    }

    private void getData(){
        SW.client().get("http://app.goods-share.example:80/api/class", new SwResponseHandler<ArrayList<ClassEntity>>(this,new TypeReference<ArrayList<ClassEntity>>(){}) {
            @Override
            public void success(ArrayList<ClassEntity> data) {
                // Each reply replaces the list wholesale; an empty reply hides the list frame and
                // shows the empty view instead.
                mDatas.clear();
                mDatas.addAll(data);
                if(mDatas.size()==0){
                    mPtrFrame.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                }else{
                    mPtrFrame.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
                // refreshComplete is called on both success and fail, so the pull header is
                // released either way.
                mPtrFrame.refreshComplete();
            }

            @Override
            public void fail() {
                mPtrFrame.refreshComplete();
            }
        });
    }
}
