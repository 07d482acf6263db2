/*
 * Shows a second per-user list of Shaiwu posts, fetched by the user's id, in a pull-to-refresh
 * RecyclerView with a tappable empty view. Login state is read once in onViewCreated, and then
 * again from each UserEvent delivered by EventBus. notifyUser then either starts a delayed refresh
 * or cancels requests and clears the list. A refresh runs getData, which refills mDatas in place
 * and switches between the list frame and the empty view. All view fields come from initView, so
 * the other methods depend on onCreateView having run first.
 */
package com.welvivo.swshaiwu.fragment;

import android.os.Bundle;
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
import com.welvivo.swshaiwu.view.scrollable.CanScrollVerticallyDelegate;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public class WdxhFragment extends CanScrollFragment implements
		CanScrollVerticallyDelegate {
	private RecyclerView mRecyclerView;
	/**
	 * Given to the adapter in initView and never reassigned; it is only cleared and refilled
	 * before the adapter is notified.
	 */
	private ArrayList<Shaiwu> mDatas = new ArrayList<Shaiwu>();
	private PtrClassicFrameLayout mPtrFrame;
	private TextView empty_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wdxh, container, false);
		return initView(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onEvent(getActivity(), "wode_tab_xihuan");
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
		// A refresh begun on the frame reaches getData through onRefreshBegin; checkCanDoRefresh
		// defers to the default pull-down check.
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
		empty_view = (TextView) view.findViewById(R.id.empty_view);
		// A logged-out user is sent to the login screen. Otherwise the frame is shown again and a
		// refresh started.
		empty_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SW.isLogin(getActivity())) {
					SW.startLoginActivity(getActivity(), 0);
				} else {
					mPtrFrame.setVisibility(View.VISIBLE);
					mPtrFrame.autoRefresh();
				}

			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Applies the login state current at view creation, since UserEvent only reports later
		// changes.
		notifyUser(SW.isLogin(getActivity()) ? UserEvent.TYPE_LOGIN : UserEvent.TYPE_LOGOUT);
		
		// Undone in onDestroyView, so registration matches the lifetime of the view.
		EventBus.getDefault().register(this);
	}

	/**
	 * Called on the main thread by EventBus for each UserEvent, so views can be changed directly.
	 */
	public void onEventMainThread(UserEvent event) {
		notifyUser(event.getType());
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view goes away, so later events cannot reach notifyUser through
		// stale view fields.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * Only TYPE_LOGIN and TYPE_LOGOUT change anything; other types are ignored.
	 */
	private void notifyUser(int type) {
		// 已登录
		if (type == UserEvent.TYPE_LOGIN) {
			empty_view.setText("暂无信息");
			mPtrFrame.setVisibility(View.VISIBLE);
			// Posted with a 100 ms delay, so when reached from onViewCreated the refresh runs
			// after that method returns.
			mPtrFrame.postDelayed(new Runnable() {
				public void run() {
					mPtrFrame.autoRefresh();
				}
			}, 100);

		} else if (type == UserEvent.TYPE_LOGOUT) {
			// Pending requests for the activity are cancelled, then the data is cleared and the
			// adapter notified, so the previous user's items disappear.
			SW.client().cancelRequests(getActivity(), true);
			mDatas.clear();
			empty_view.setText("请先登录");
			mPtrFrame.setVisibility(View.GONE);
			empty_view.setVisibility(View.VISIBLE);
			mRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Uses SW.user for the id, so it expects a logged-in user. refreshComplete is called on both
	 * success and fail, so the refresh ends in either case.
	 */
	private void getData() {
		SW.client().get(
				String.format("http://api.example:80/api/evaluation/user/%s/follow",
						SW.user(getActivity()).getId()),
				new SwResponseHandler<ArrayList<Shaiwu>>(getActivity(),
						new TypeReference<ArrayList<Shaiwu>>() {
						}) {
					@Override
					public void success(ArrayList<Shaiwu> data) {
						mDatas.clear();
						mDatas.addAll(data);

						// An empty result hides the frame and shows the empty view with the text
						// set on login.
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

	/**
	 * Example: range 2000 minus extent 800 leaves 1200. Upward is true for any offset above 0.
	 * Downward is true only up to offset 1198, since 1199 is not below 1199.
	 */
	@Override
	public boolean canScrollVertically(int direction) {
		// Reports no scrolling until initView has assigned the list.
		if (mRecyclerView != null) {
			final int offset = mRecyclerView.computeVerticalScrollOffset();
			final int range = mRecyclerView.computeVerticalScrollRange()
					- mRecyclerView.computeVerticalScrollExtent();
			// Zero range means everything fits, so neither direction can scroll.
			if (range == 0)
				return false;
			return direction < 0 ? offset > 0 : offset < range - 1;
		}
		return false;
	}
}
