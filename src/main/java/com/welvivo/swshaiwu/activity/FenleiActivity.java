/*
 * Shows the list of items for one category, which arrives as a parcelable extra named "fenlei";
 * without it the activity finishes at once. Pulling down on the frame calls getData, which
 * requests the category's items by its URL-encoded title. It then refills mDatas, the same list
 * the adapter renders, and switches between the list and the empty view. initView must run before
 * the first refresh, because the response callbacks use the views it looks up. Tapping the empty
 * view shows the frame again and starts another refresh.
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
import com.welvivo.swshaiwu.pacel.ClassEntity;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.util.StringUtil;
import com.welvivo.swshaiwu.view.DividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class FenleiActivity extends BaseActivity {

	private TextView tv_title_fenlei;
	private RecyclerView mRecyclerView;

	private PtrClassicFrameLayout mPtrFrame;

	/**
	 * Source of both the header text and the request key; it stays null if the extra is absent or
	 * cannot be read.
	 */
	private ClassEntity fenlei;

	private ImageView iv_back;
	private TextView empty_view;

	/**
	 * The adapter is given this exact list instance, so getData clears and refills it in place
	 * rather than assigning a new list.
	 */
	private ArrayList<Shaiwu> mDatas = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reading the parcelable can throw; the exception is only logged, fenlei stays null, and
		// the else branch below finishes the activity.
		try {
			fenlei = getIntent().getParcelableExtra("fenlei");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (fenlei != null) {
			setContentView(R.layout.activity_fenlei);
			setTintEnable();
			initView();
			// Posting the refresh queues it on the frame's message queue, so it runs after
			// onCreate returns and does not run inside it.
			mPtrFrame.postDelayed(new Runnable() {
				public void run() {
					mPtrFrame.autoRefresh();
				}
			}, 100);
		}else{
			finish();
		}
		
	}
	
	private void getData(){
		// The title goes through StringUtil.encode before it is put into the path, so a title with
		// spaces or non-ASCII text still forms a valid request.
		SW.client().get(String.format("http://service.example:80/api/evaluation/class/%s", StringUtil.encode(fenlei.getTitle())), new SwResponseHandler<ArrayList<Shaiwu>>(this, new TypeReference<ArrayList<Shaiwu>>() {}) {

			@Override
			public void success(ArrayList<Shaiwu> data) {
				mDatas.clear();
				mDatas.addAll(data);
				 
				// An empty result hides the whole pull frame and shows empty_view, which is then
				// the only way to trigger another load.
				if (mDatas.size() == 0) {
					mPtrFrame.setVisibility(View.GONE);
					empty_view.setVisibility(View.VISIBLE);
				} else {
					mPtrFrame.setVisibility(View.VISIBLE);
					empty_view.setVisibility(View.GONE);
				}
				 
				mRecyclerView.getAdapter().notifyDataSetChanged();
				// refreshComplete is called in both success and fail so the pull header never
				// stays in its loading state.
				mPtrFrame.refreshComplete();
			}
			
			@Override
			public void fail() {
				mPtrFrame.refreshComplete();
			}
			
		});
	}
	
	private void initView(){
		iv_back = (ImageView)findViewById(R.id.iv_back);
		tv_title_fenlei = (TextView)findViewById(R.id.tv_title_fenlei);
		tv_title_fenlei.setText(fenlei.getTitle());
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setAdapter(new ShaiwuAdapter(this, mDatas, SW.getPicWidth(this)));
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));
		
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
		
		empty_view = (TextView)findViewById(R.id.empty_view);
		empty_view.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// success may have hidden the frame, so it is made visible again before
				// autoRefresh fires onRefreshBegin and thus getData.
				mPtrFrame.setVisibility(View.VISIBLE);
				mPtrFrame.autoRefresh();
			}
		});

	}
	
}
