/*
 * Runs the screen that composes a post, either empty or prefilled from a Shaiwu passed as the
 * "shaiwu" intent extra, and submits it. The form state is held in fields: category, goods, tags,
 * photo paths, rating and location. These are filled from saved instance state, from the passed
 * post, or from picker screens whose results come back through onActivityResult. setData copies
 * those fields into the views after a restore or prefill. fabu validates the form and builds the
 * request parameters on the UI thread, then compresses and Base64-encodes the photos on a
 * background thread and posts back on the UI thread. Location is requested only when the user
 * turns it on, and the client is stopped after the first fix or when the screen is destroyed.
 */
package com.welvivo.swshaiwu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.FabuPicAdapter;
import com.welvivo.swshaiwu.event.ShaiwuEditEvent;
import com.welvivo.swshaiwu.event.TabEvent;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.pacel.ClassEntity;
import com.welvivo.swshaiwu.pacel.Goods;
import com.welvivo.swshaiwu.pacel.Photo;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.util.IoUtil;
import com.welvivo.swshaiwu.view.itemtouchhelper.SimpleItemTouchHelperCallback;
import com.welvivo.swshaiwu.view.multiimageselector.MultiImageSelectorActivity;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.codehaus.jackson.type.TypeReference;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

/**
 * Only one dialog reference is kept, so the location chooser and the progress dialog replace each
 * other in alertDialog.
 */
public class FabuActivity extends BaseActivity {

    private TextView tv_back;
    private TextView tv_fabu;
    private EditText et_title;
    private EditText et_text;
    private RecyclerView rv_fabu;
    private RelativeLayout rl_location;
    private RelativeLayout rl_wupin;
    private RelativeLayout rl_fenlei;
    private RelativeLayout rl_ppbq;
    private TextView tv_location;
    private TextView tv_wupin;
    private TextView tv_fenlei;
    private TextView tv_ppbq;
    private RatingBar rb1;

    /**
     * The chosen category is required before submitting, and its id is sent as classid.
     */
    private ClassEntity mFenlei;
    /**
     * The category list is handed to the category picker and taken back from its result, so the
     * picker keeps its list between visits.
     */
    private ArrayList<ClassEntity> fenleis = new ArrayList<>();
    /**
     * Tags are held as plain title strings, the same form the tag picker returns, and are joined
     * with commas on submit.
     */
    private ArrayList<String> biaoqians = new ArrayList<>();

    private AlertDialog alertDialog;
    /**
     * Each picker uses a different request code, so onActivityResult can tell which screen
     * returned.
     */
    private static final int REQUESTCODE_BIAOQIAN = 3333;
    private static final int REQUESTCODE_FENLEI = 2222;
    private static final int REQUESTCODE_WUPIN = 1111;
    private static final int REQUEST_IMAGE = 4444;

    /**
     * Ordered local file paths of the chosen photos. The adapter is built on this list, and the
     * upload sends the photos in this order.
     */
    private ArrayList<String> mSelectPath = new ArrayList<>();
    private FabuPicAdapter fabuPicAdapter;
    private Goods goods;
    private LocationClient mLocationClient;

    /**
     * This is non-null only when an existing post is being edited. Its id is then sent as
     * evaluationid.
     */
    private Shaiwu shaiwu;

    /**
     * These hold restored or prefilled values only until setData copies them into the edit texts.
     * Submission reads the views, not these fields.
     */
    private String title;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fabu);
        setTintEnable();
        // If reading the extra throws, shaiwu stays null and the screen opens as a new, empty
        // post.
        try {
            shaiwu = getIntent().getParcelableExtra("shaiwu");
        } catch (Exception e) {
            e.printStackTrace();
        }
        initView();
        // Saved state takes priority over the intent's post, so edits survive recreation instead
        // of being overwritten by the prefill. The photo download below runs only in the prefill
        // branch.
        if (savedInstanceState != null) {
            mFenlei = savedInstanceState.getParcelable("fenlei");
            fenleis = savedInstanceState.getParcelableArrayList("fenleis");
            goods = savedInstanceState.getParcelable("goods");
            address = savedInstanceState.getString("address");
            which_location = savedInstanceState.getInt("which_location", 0);
            mSelectPath = savedInstanceState.getStringArrayList("mSelectPath");
            rb1.setRating(savedInstanceState.getFloat("rating", 0));
            title = savedInstanceState.getString("title");
            text = savedInstanceState.getString("text");
            biaoqians = savedInstanceState.getStringArrayList("biaoqians");
            setData();
        } else if (shaiwu != null) {
            mFenlei = shaiwu.getClassEntity();
            if (shaiwu.getGoodses() != null && shaiwu.getGoodses().size() > 0) {
                goods = shaiwu.getGoodses().get(0);
            }
            // The post's grade is a string and is parsed into a float for the rating bar.
            rb1.setRating(Float.valueOf(shaiwu.getGrade()));
            title = shaiwu.getTitle();
            text = shaiwu.getContent();
            for (Tag t : shaiwu.getTags()) biaoqians.add(t.getTitle());
            setData();
            // Photos are fetched here, off the main thread, because Glide's get() blocks until the
            // file is cached. A photo that fails to download is skipped, so the list can end up
            // shorter than the post's photos. The paths are added to the list and the adapter is
            // refreshed once, on the UI thread, after the loop finishes.
            new Thread() {
                public void run() {
                    super.run();
                    final ArrayList<String> paths = new ArrayList<>();
                    for (Photo photo : shaiwu.getPhotos()) {
                        try {
                            paths.add(Glide.with(FabuActivity.this).load(photo.getUrl()).downloadOnly(888, 888).get().getAbsolutePath());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mSelectPath.addAll(paths);
                            fabuPicAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }.start();
        }
        // Records an analytics event each time the screen is created.
        MobclickAgent.onEvent(this, "fabu");
    }

    /**
     * Pushes the current field values into the views. Through notifyLocation it can start a
     * location request when location display is on but no address has been saved yet.
     */
    private void setData() {
        if (mFenlei != null) tv_fenlei.setText(mFenlei.getTitle());
        if (goods != null) tv_wupin.setText(goods.getMallName());
        notifyLocation();
        fabuPicAdapter.setItems(mSelectPath);
        if (!TextUtils.isEmpty(title)) {
            et_title.setText(title);
            // Puts the cursor at the end of the restored text.
            et_title.setSelection(et_title.getText().length());
        }
        if (!TextUtils.isEmpty(text)) {
            et_text.setText(text);
            et_text.setSelection(et_text.getText().length());
        }
        notifyBiaoqian();
    }

    /**
     * Binds the views and wires each row to its picker. Each picker receives the current value so
     * it can preselect it, and its result returns through onActivityResult.
     */
    private void initView() {
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_fabu = (TextView) findViewById(R.id.tv_fabu);
        et_title = (EditText) findViewById(R.id.et_title);
        et_text = (EditText) findViewById(R.id.et_text);
        rl_location = (RelativeLayout) findViewById(R.id.rl_location);
        rl_wupin = (RelativeLayout) findViewById(R.id.rl_wupin);
        rl_fenlei = (RelativeLayout) findViewById(R.id.rl_fenlei);
        rl_ppbq = (RelativeLayout) findViewById(R.id.rl_ppbq);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_wupin = (TextView) findViewById(R.id.tv_wupin);
        tv_fenlei = (TextView) findViewById(R.id.tv_fenlei);
        tv_ppbq = (TextView) findViewById(R.id.tv_ppbq);
        rb1 = (RatingBar) findViewById(R.id.rb1);

        tv_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes through the exit confirmation instead of finishing right away.
                close();
            }
        });
        tv_fabu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fabu();
            }
        });
        rl_location.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocationDialog();
            }
        });
        rl_wupin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FabuActivity.this, AddwuActivity.class);
                intent.putExtra("goods", goods);
                startActivityForResult(intent, REQUESTCODE_WUPIN);
            }
        });
        rl_fenlei.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FabuActivity.this, AddfenleiActivity.class);
                intent.putExtra("fenlei", mFenlei);
                intent.putExtra("fenleis", fenleis);
                startActivityForResult(intent, REQUESTCODE_FENLEI);
            }
        });
        rl_ppbq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FabuActivity.this, AddbiaoqianActivity.class);
                intent.putExtra("biaoqians", biaoqians);
                startActivityForResult(intent, REQUESTCODE_BIAOQIAN);
            }
        });
        initGv();
    }

    /**
     * The adapter reports position -1 for the add-photo tile and a real index into mSelectPath for
     * a photo. The list scrolls horizontally, and touch handling is attached through
     * SimpleItemTouchHelperCallback, which is bound to the adapter.
     */
    private void initGv() {
        rv_fabu = (RecyclerView) findViewById(R.id.rv_fabu);
        fabuPicAdapter = new FabuPicAdapter(this, mSelectPath, new FabuPicAdapter.ClickListener() {
            public void onClick(int position) {
                if (position == -1) { //添加图片
                    Intent intent = new Intent(FabuActivity.this, MultiImageSelectorActivity.class);
                    // 是否显示拍摄图片
                    intent.putExtra("show_camera", true);
                    // 最大可选择图片数量
                    intent.putExtra("max_select_count", 40);
                    // 选择模式
                    intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_MULTI);
                    // 默认选择
                    if (mSelectPath != null && mSelectPath.size() > 0)
                        intent.putExtra("default_list", mSelectPath);
                    // 打开图片选择
                    startActivityForResult(intent, REQUEST_IMAGE);
                } else {
                    // Tapping an existing photo decodes its file and opens the editor. The edited
                    // file later replaces the path at this same index.
                    Bitmap bitmap = BitmapHelper.getBitmap(new File(mSelectPath.get(position)));
                    TuSdkResult result = new TuSdkResult();
                    result.image = bitmap;
                    openEditMultiple(result, position);
                }
            }
        });
        rv_fabu.setHasFixedSize(true);
        rv_fabu.setAdapter(fabuPicAdapter);
        rv_fabu.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(fabuPicAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rv_fabu);
    }

    /**
     * The checks run in order, and the first one that fails shows a toast and stops. For example,
     * 29 trimmed characters of text fail the length check, and 3 photos fail the photo count. A
     * rating of 0 means no rating was given.
     */
    private void fabu() {
        final String title = et_title.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            SW.toast(this, "请输入标题");
            return;
        }
        final String text = et_text.getText().toString().trim();
        if (TextUtils.isEmpty(text) || text.length() < 30) {
            SW.toast(this, "请发表不少于30字的感受喔");
            return;
        }
        if (mSelectPath.size() < 4) {
            SW.toast(this, "您至少需要选择4张照片");
            return;
        }
        if (mFenlei == null) {
            SW.toast(this, "请选择晒物分类");
            return;
        }
        if (rb1.getRating() == 0) {
            SW.toast(this, "请为该物评分");
            return;
        }
        // The progress dialog cannot be cancelled and stays up until the request succeeds or
        // fails.
        showAlertDialog();
        final RequestParams params = new RequestParams();
        if (shaiwu != null) params.add("evaluationid", shaiwu.getId());
        params.add("title", title);
        params.add("content", text);
        // The place name is sent only when "show location" (item 1) is selected and a fix has
        // produced an address. Coordinates are sent whenever a fix has set them.
        if (which_location == 1 && !TextUtils.isEmpty(address)) params.add("location", address);
        if (!TextUtils.isEmpty(longitude)) params.add("longitude", longitude);
        if (!TextUtils.isEmpty(latitude)) params.add("latitude", latitude);
        if (goods != null) params.add("goodsids", goods.getId());
        // Joins the tags with commas. For example, ["a","b","c"] becomes "a,b,c".
        if (biaoqians.size() > 0) {
            String tags = biaoqians.get(0);
            for (int i = 1; i < biaoqians.size(); i++) {
                tags += ",";
                tags += biaoqians.get(i);
            }
            params.add("tags", tags);
        }
        // The float rating is sent as text, so a rating of 4 is sent as "4.0".
        params.add("grade", "" + rb1.getRating());
        params.add("classid", "" + mFenlei.getId());
        // Compression and encoding run off the main thread. Each photo is compressed into its own
        // cache file and Base64-encoded, and the results are joined with commas. The Base64
        // alphabet contains no comma, so the server can split the string on commas. The first
        // photo is handled before the loop so that no comma comes before it.
        new Thread() {
            public void run() {
                File uploadFile = IoUtil.getSWCacheFile(FabuActivity.this);
                IoUtil.compressV2(mSelectPath.get(0), uploadFile.getAbsolutePath());
                String images = new String(Base64.encode(IoUtil.File2byte(uploadFile.getAbsolutePath()), Base64.DEFAULT));
                for (int i = 1; i < mSelectPath.size(); i++) {
                    images += ",";
                    File uploadFile2 = IoUtil.getSWCacheFile(FabuActivity.this);
                    IoUtil.compressV2(mSelectPath.get(i), uploadFile2.getAbsolutePath());
                    images += new String(Base64.encode(IoUtil.File2byte(uploadFile2.getAbsolutePath()), Base64.DEFAULT));
                }
                final String finalImages = images;
                // The images parameter is added and the request is sent from the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        params.add("images", finalImages);
                        SW.client(120).post("http://app.example:80/api/evaluation/post", params, new SwResponseHandler<Shaiwu>(FabuActivity.this, new TypeReference<Shaiwu>() {
                        }) {
                            @Override
                            public void success(Shaiwu data) {
                                MobclickAgent.onEvent(FabuActivity.this, "fabu_post");
                                // Notifies other screens through EventBus that a post was
                                // published, before this screen closes.
                                EventBus.getDefault().post(new TabEvent(TabEvent.EVENT_WDSW));
                                EventBus.getDefault().post(new ShaiwuEditEvent());
                                dismissAlertDialog();
                                SW.toast(FabuActivity.this, "发布成功");
                                finish();
                            }

                            @Override
                            public void fail() {
                                // On failure only the dialog is closed, so the form stays filled
                                // in and the user can retry.
                                dismissAlertDialog();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Index of the item chosen in the location dialog: 0 turns location off and 1 shows it. It
     * starts at 0, and it is saved and restored with the instance state.
     */
    private int which_location;

    private void showLocationDialog() {
        // The dialog preselects the current choice. Picking an item stores it, refreshes the
        // location label and closes the dialog.
        alertDialog = new AlertDialog.Builder(this).setSingleChoiceItems(new String[]{"关闭定位服务", "显示位置信息"}, which_location, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                which_location = which;
                notifyLocation();
                dismissAlertDialog();
            }
        }).show();
    }

    /**
     * Set by the location listener as "province city".
     */
    private String address;
    private String latitude;
    private String longitude;

    /**
     * With item 1 selected and no address yet, the label shows the locating text and a request
     * starts. When the fix arrives, the listener sets the address and calls this method again, and
     * this time the address is shown. Turning location off keeps the address, so turning it back
     * on shows the address without a new fix.
     */
    private void notifyLocation() {
        if (which_location == 1) {
            if (TextUtils.isEmpty(address)) {
                tv_location.setText("正在定位...");
                startLocation();
            } else tv_location.setText(address);
        } else {
            tv_location.setText("已关闭定位服务");
            stopLocationClient();
        }
    }

    /**
     * The label depends on the number of tags: none gives an empty label, one gives that tag, and
     * three give the first tag followed by "等3个标签".
     */
    private void notifyBiaoqian() {
        if (biaoqians.size() == 0) {
            tv_ppbq.setText("");
        } else if (biaoqians.size() == 1) {
            tv_ppbq.setText(biaoqians.get(0));
        } else {
            tv_ppbq.setText(biaoqians.get(0) + "等" + biaoqians.size() + "个标签");
        }
    }

    private void showAlertDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        TextView tv_loadding_text = (TextView) view.findViewById(R.id.tv_loadding_text);
        tv_loadding_text.setText("正在发布，请稍候...");
        alertDialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).show();
    }

    /**
     * Does nothing when no dialog exists or the current one is already closed.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so cancelling a picker leaves the current state unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_FENLEI && resultCode == Activity.RESULT_OK) {
            mFenlei = data.getParcelableExtra("fenlei");
            tv_fenlei.setText(mFenlei.getTitle());
            fenleis = data.getParcelableArrayListExtra("fenleis");
        } else if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> pics = data.getStringArrayListExtra("select_result");
            // The picker's list replaces the whole photo list. Earlier picks were passed in as
            // default_list, so they can come back in this list. A null list keeps the old photos.
            if (pics != null) mSelectPath = pics;
            File uploadFile = IoUtil.getSWCacheFile(this);
            IoUtil.compressV2(mSelectPath.get(0), uploadFile.getAbsolutePath());
            // mSelectPath may now be a new list object, so it is handed to the adapter again.
            fabuPicAdapter.setItems(mSelectPath);
        } else if (requestCode == REQUESTCODE_BIAOQIAN && resultCode == Activity.RESULT_OK) {
            ArrayList<String> biaoqians = data.getStringArrayListExtra("biaoqians");
            if (biaoqians != null) {
                // The tag list is replaced only when the picker returned one, and then the label
                // is refreshed.
                this.biaoqians = biaoqians;
                notifyBiaoqian();
            }
        } else if (requestCode == REQUESTCODE_WUPIN && resultCode == Activity.RESULT_OK) {
            goods = data.getParcelableExtra("goods");
            tv_wupin.setText(goods.getMallName());
        }
    }

    /**
     * Title and text are read from the views, so typing that was never submitted is kept across
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fenlei", mFenlei);
        outState.putParcelable("goods", goods);
        outState.putParcelableArrayList("fenleis", fenleis);
        outState.putInt("which_location", which_location);
        outState.putString("address", address);
        outState.putStringArrayList("mSelectPath", mSelectPath);
        outState.putFloat("rating", rb1.getRating());
        outState.putString("title", et_title.getText().toString());
        outState.putString("text", et_text.getText().toString());
        outState.putStringArrayList("biaoqians", biaoqians);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through the same confirmation as the back button. Returning true stops
        // the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The positive button is labelled as cancel and does nothing except close the dialog. The
     * negative button logs an analytics event and leaves.
     */
    private void close() {
        new AlertDialog.Builder(this).setTitle("退出发布？").setMessage("是否要退出发布？如果退出您的修改将不会被保存！")
                .setPositiveButton("取消", null).setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(FabuActivity.this, "fabu_exit_without_post");
                finish();
            }
        }).show();
    }

    /**
     * The client is created once, with bd09ll coordinates and full address details, and its
     * listener is registered once. start is called only if the client is not already running, so
     * repeated calls while waiting do not restart it.
     */
    private void startLocation() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
            LocationClientOption option = new LocationClientOption();
            option.setCoorType("bd09ll");
            option.setAddrType("all");
            mLocationClient.setLocOption(option);
            mLocationClient.registerLocationListener(new BDLocationListener() {
                public void onReceiveLocation(BDLocation bdLocation) {
                    // Each fix stores the coordinates. The address is set only when both province
                    // and city are present; otherwise the label shows that locating failed. The
                    // client is stopped after any non-null fix, and turning location on again with
                    // no address starts a new request.
                    if (bdLocation != null) {
                        longitude = "" + bdLocation.getLongitude();
                        latitude = "" + bdLocation.getLatitude();
                        String province = bdLocation.getProvince();
                        String city = bdLocation.getCity();
                        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(province)) {
                            address = province + " " + city;
                            notifyLocation();
                        } else {
                            tv_location.setText("定位失败");
                        }
                        stopLocationClient();
                    }
                }
            });
        }
        if (mLocationClient != null && !mLocationClient.isStarted()) mLocationClient.start();
    }

    /**
     * Stops the client only if it exists and is running, so it can be called before any location
     * request.
     */
    public void stopLocationClient() {
        if (mLocationClient != null && mLocationClient.isStarted()) mLocationClient.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates so no fix arrives after the screen is gone.
        stopLocationClient();
    }

    /**
     * The helper is created the first time a photo is edited and reused after that.
     */
    private TuSdkHelperComponent componentHelper;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Opens the multi-edit editor on one photo. When editing finishes, the delegate writes the
     * edited file's path back at the same position and refreshes the adapter. The sticker, skin
     * and sharpness modules are turned off, and the editor closes itself when done.
     */
    private void openEditMultiple(TuSdkResult result, final int position) {
        // 回调委托
        TuSdkComponent.TuSdkComponentDelegate delegate = new TuSdkComponent.TuSdkComponentDelegate() {
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                mSelectPath.set(position,result.imageSqlInfo.path);
                fabuPicAdapter.setItems(mSelectPath);
            }
        };
        // 创建Help组件
        if (componentHelper == null) componentHelper = new TuSdkHelperComponent(this);
        // 创建编辑组件
        TuEditMultipleComponent component = TuSdkGeeV1.editMultipleCommponent(componentHelper.activity(), delegate);
        // 设置配置信息
        component.componentOption().editMultipleOption().disableModule(TuEditActionType.TypeSticker);
        component.componentOption().editMultipleOption().disableModule(TuEditActionType.TypeSkin);
        component.componentOption().editMultipleOption().disableModule(TuEditActionType.TypeSharpness);
        component.setImage(result.image).setImageSqlInfo(result.imageSqlInfo).setTempFilePath(result.imageFile).setAutoDismissWhenCompleted(true).showComponent();
    }
}
