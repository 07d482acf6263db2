/*
 * Shows the latest Shaiwu posts in a pull-to-refresh RecyclerView, with no login check. An empty
 * view replaces the list when the response has no items. A refresh is queued in onViewCreated, and
 * again whenever EventBus delivers an edit or delete event. refresh posts autoRefresh on the
 * frame, and the frame's handler calls getData. On success getData refills mDatas in place and
 * picks the list or the empty view. The view fields are assigned in initView, so refresh and
 * getData depend on onCreateView having run.
 */
package com.welvivo.swshaiwu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.ShaiwuAdapter;
import com.welvivo.swshaiwu.event.ShaiwuDeleteEvent;
import com.welvivo.swshaiwu.event.ShaiwuEditEvent;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.view.DividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class ZuixinFragment extends Fragment{
	private RecyclerView mRecyclerView;
	/**
	 * Passed to the adapter once and never reassigned; it is only cleared and refilled.
	 */
	private ArrayList<Shaiwu> mDatas = new ArrayList<Shaiwu>();
	private PtrClassicFrameLayout mPtrFrame;
	/**
	 * Kept as a plain View because only its visibility and click handler are used.
	 */
	private View empty_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zuixin, container, false);
		return initView(view);
	}
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onEvent(getActivity(), "shouye_zuixin");
	}

	private View initView(View view) {
		mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
		mRecyclerView
				.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(new ShaiwuAdapter(getActivity(), mDatas, SW
				.getPicWidth(getActivity())));
		mRecyclerView.addItemDecoration(new DividerItemDecoration(
				getActivity(), DividerItemDecoration.VERTICAL_LIST));

		mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.vg_ptr);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// A refresh on the frame reaches getData through onRefreshBegin; pulling is allowed when
		// the default pull-down check passes.
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				getData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
											 View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		empty_view = view.findViewById(R.id.empty_view);
		// Needs no login check, since the latest list is fetched without a user id.
		empty_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtrFrame.setVisibility(View.VISIBLE);
				mPtrFrame.autoRefresh();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The first load goes through the same delayed refresh used for edit and delete events.
		refresh();
		EventBus.getDefault().register(this);
	}
	//编辑、删除后，通知刷新
	public void refresh(){
		// Delayed 100 ms on the view's main-thread queue, so the call from onViewCreated runs
		// after that method returns.
		mPtrFrame.postDelayed(new Runnable() {
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 100);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the registration made in onViewCreated, so events stop once the view is gone.
		EventBus.getDefault().unregister(this);
	}

	//修改了评价
	public void onEventMainThread(ShaiwuEditEvent event) {
		refresh();
	}
	//删除了评价
	public void onEventMainThread(ShaiwuDeleteEvent event) {
		refresh();
	}

	/**
	 * Replaces the list with the latest posts. Both success and fail call refreshComplete, so a
	 * refresh always ends.
	 */
	private void getData() {
		SW.client().get(
				"http://api.example:80/api/evaluation/type/latest",
				new SwResponseHandler<ArrayList<Shaiwu>>(getActivity(),
						new TypeReference<ArrayList<Shaiwu>>() {
						}) {
					@Override
					public void success(ArrayList<Shaiwu> data) {
						mDatas.clear();
						mDatas.addAll(data);

						// With no items the frame is hidden and the empty view shown; tapping it
						// starts another refresh.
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
						mPtrFrame.refreshComplete();
					}
				});
	}
}
