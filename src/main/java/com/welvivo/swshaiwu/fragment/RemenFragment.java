/*
 * Shows a pull-to-refresh list of hot posts, with an auto-advancing banner carousel as the list's
 * header. A refresh can come from a pull, from a tap on the empty view, or from refresh(), which
 * is called when the view is made and on edit or delete events. Each refresh loads the list first
 * and then, whether that load succeeds or fails, loads the banners. Only the banner answer calls
 * notifyUI, which attaches or drops the header, chooses between the list and the empty view, and
 * ends the refresh. While banners exist, a single-thread scheduler advances the carousel every
 * four seconds unless the user is touching it; onStart and notifyUI start it and onStop shuts it
 * down.
 */
package com.welvivo.swshaiwu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.ShaiwuAdapter;
import com.welvivo.swshaiwu.event.ShaiwuDeleteEvent;
import com.welvivo.swshaiwu.event.ShaiwuEditEvent;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.Banner;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.view.CirclePageIndicator;
import com.welvivo.swshaiwu.view.DividerItemDecoration;
import com.welvivo.swshaiwu.view.ptr.PtrClassicFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrDefaultHandler;
import com.welvivo.swshaiwu.view.ptr.PtrFrameLayout;
import com.welvivo.swshaiwu.view.ptr.PtrHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.type.TypeReference;

public class RemenFragment extends Fragment {

    /**
     * Pull-to-refresh container whose onRefreshBegin calls getData; notifyUI hides it when there
     * are neither banners nor posts.
     */
    private PtrClassicFrameLayout mPtrFrame;
    private RecyclerView mRecyclerView;
    /**
     * Shown in place of mPtrFrame when both lists are empty; tapping it brings the frame back and
     * starts a refresh.
     */
    private View empty_view;
    private ShaiwuAdapter adapter;
    /**
     * The same list object is handed to ShaiwuAdapter; getData refills it with clear and addAll
     * instead of replacing it, and notifyUI then notifies the adapter.
     */
    private ArrayList<Shaiwu> mDatas = new ArrayList<>();
    private ViewPager vp_remen;//顶部轮播图
    /**
     * Inflated once in initView and reused; notifyUI hands it to the adapter only while at least
     * one banner exists.
     */
    private View header;//header布局
    /**
     * notifyUI keeps its header flag in step with whether the adapter currently has a header.
     */
    private DividerItemDecoration dividerItemDecoration;
    private ImageAdapter imageAdapter;//轮播图适配器

    /**
     * Rebuilt on each banner answer; ImageAdapter's page count and the timer's modulus both read
     * its size.
     */
    private List<ImageView> imageViews = new ArrayList<>();//轮播图实例
    private CirclePageIndicator indicator;//圆点指示器实例
    /**
     * Replaced on every startAuto; the previous executor is shut down first, which stops its
     * periodic task, so the carousel is driven by one timer at a time.
     */
    private ScheduledExecutorService executors;
    /**
     * Volatile because the touch listener writes it on the UI thread and the timer thread reads
     * it.
     */
    private volatile boolean isTouch = false;//判断用户是否触摸了轮播图
    /**
     * Index of the next auto-advance page: the one after the page shown, wrapping modulo the
     * banner count.
     */
    private int nextItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remen, container, false);
        return initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, not only the first time the fragment is shown.
        MobclickAgent.onEvent(getActivity(), "shouye_remen");
    }

    private View initView(View view) {
        //header
        header = LayoutInflater.from(getActivity()).inflate(R.layout.header_remen, null);
        vp_remen = (ViewPager) header.findViewById(R.id.vp_remen);
        indicator = (CirclePageIndicator) header.findViewById(R.id.indicator_remen);
        // The listener returns false so the ViewPager still handles swipes itself. ACTION_CANCEL
        // clears the flag as well, so a gesture taken over by a parent does not leave the timer
        // paused.
        vp_remen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouch = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isTouch = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        imageAdapter = new ImageAdapter();
        vp_remen.setAdapter(imageAdapter);
        indicator.setViewPager(vp_remen);
        float density = getResources().getDisplayMetrics().density;
        // The radius is given in dp and converted to pixels; at density 2.0 it is 6 px. The stroke
        // width of 2 is used as raw pixels.
        indicator.setRadius(3 * density);
        indicator.setStrokeWidth(2);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);// LinearLayoutManager, GridLayoutManager, StaggeredGridLayoutManager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ShaiwuAdapter(getActivity(), mDatas, SW.getPicWidth(getActivity()));
        mRecyclerView.setAdapter(adapter);
        dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.vg_ptr);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getData();
            }

            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        empty_view = view.findViewById(R.id.empty_view);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The frame is made visible before autoRefresh because notifyUI may have set it to
                // GONE.
                mPtrFrame.setVisibility(View.VISIBLE);
                mPtrFrame.autoRefresh();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        // With no banners loaded yet this does nothing; notifyUI calls startAuto again once
        // banners arrive.
        startAuto();
        super.onStart();
    }

    private void startAuto() {
        if (executors != null) {
            executors.shutdown();
        }
        // No timer is created with zero banners, which also keeps the modulo below from dividing
        // by zero.
        if (imageViews.size() != 0) {
            executors = Executors.newSingleThreadScheduledExecutor();
            // The first tick comes four seconds after scheduling, and later ticks come every four
            // seconds.
            executors.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    synchronized (vp_remen) {
                        if (!isTouch) {
                            // With 3 banners on page 2, (2 + 1) % 3 = 0, so the carousel wraps
                            // back to the first page.
                            nextItem = (vp_remen.getCurrentItem() + 1) % imageViews.size();
                            // setCurrentItem has to run on the UI thread, so it is posted to the
                            // pager's queue instead of being called from the timer thread.
                            vp_remen.post(new Runnable() {
                                @Override
                                public void run() {
                                    vp_remen.setCurrentItem(nextItem);
                                }
                            });
                        }
                    }
                }
            }, 4, 4, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onStop() {
        // Stops the carousel while the fragment is not visible; onStart creates a fresh executor.
        if (executors != null) {
            executors.shutdown();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registration here is paired with the unregister in onDestroyView, so a view made again
        // registers again.
        refresh();
        EventBus.getDefault().register(this);
    }

    public void refresh() {
        // After 100 ms, autoRefresh shows the refresh header and calls onRefreshBegin, which runs
        // getData.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    //晒物编辑后刷新列表
    public void onEventMainThread(ShaiwuEditEvent event) {
        refresh();
    }

    //晒物删除后刷新列表
    public void onEventMainThread(ShaiwuDeleteEvent event) {
        refresh();
    }

    //获取轮播图数据
    private void getBannerData() {
        // On success the banner ImageViews are rebuilt. On failure the previous banners stay as
        // they are, but notifyUI still runs so the refresh indicator is ended.
        SW.client().get("http://app.backend.example:80/api/evaluation/banners", new SwResponseHandler<ArrayList<Banner>>(getActivity(),
                new TypeReference<ArrayList<Banner>>() {
                }) {
            @Override
            public void success(final ArrayList<Banner> data) {
                // Old views are cleared first so banners from an earlier answer are not kept
                // alongside the new ones.
                imageViews.clear();
                for (final Banner banner : data) {
                    ImageView iv = new ImageView(getActivity());
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The placeholder shows until the image loads; tapping a banner opens its web
                    // URL in a web view under a fixed title.
                    Glide.with(getActivity()).load(banner.getImageUrl()).placeholder(R.drawable.background_img).centerCrop().into(iv);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SW.startWebViewActivity(getActivity(), "晒 物", banner.getWebUrl());
                        }
                    });
                    imageViews.add(iv);
                }
                notifyUI();
            }

            @Override
            public void fail() {
                notifyUI();
            }
        });
    }

    //获取列表数据
    private void getData() {
        // Both outcomes chain into getBannerData, so the list is redrawn only when the banner
        // answer arrives; on failure mDatas keeps its old rows.
        SW.client().get("http://app.backend.example:80/api/evaluation/type/hot", new SwResponseHandler<ArrayList<Shaiwu>>(getActivity(),
                new TypeReference<ArrayList<Shaiwu>>() {
                }) {
            @Override
            public void success(ArrayList<Shaiwu> data) {
                mDatas.clear();
                mDatas.addAll(data);
                getBannerData();
            }

            @Override
            public void fail() {
                getBannerData();
            }
        });
    }

    /**
     * Always called last in a refresh chain, so it is the single place where the header, the empty
     * state, the timer and refreshComplete are updated.
     */
    private void notifyUI() {
        imageAdapter.notifyDataSetChanged();
        // The header is attached only while banners exist, and the divider is told the same.
        if (imageViews.size() == 0) {
            adapter.setHeader(null);
            dividerItemDecoration.setHasHeader(false);
        } else {
            adapter.setHeader(header);
            dividerItemDecoration.setHasHeader(true);
        }
        // The empty view is shown only when both lists are empty; posts with no banners show a
        // list without a header.
        if (imageViews.size() == 0 && mDatas.size() == 0) {
            mPtrFrame.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
        } else {
            mPtrFrame.setVisibility(View.VISIBLE);
            empty_view.setVisibility(View.GONE);
        }
        // Only a started fragment runs the timer; onStart starts it again otherwise.
        if (isResumed()) startAuto();
        // The adapter is notified after setHeader so the redraw includes the header change.
        adapter.notifyDataSetChanged();
        mPtrFrame.refreshComplete();
    }

    //轮播图适配器
    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count follows imageViews directly, so notifyDataSetChanged picks up a new
            // banner count.
            return imageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is the ImageView held in imageViews, and the same instance is returned as
            // the page's key.
            container.addView(imageViews.get(position));
            return imageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Each answer builds new ImageViews, so the banners shown before are all dropped.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the view itself, so identity comparison is
            // enough.
            return view == object;
        }
    }
}
