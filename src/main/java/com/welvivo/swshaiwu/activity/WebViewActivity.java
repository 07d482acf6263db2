/*
 * Opens the page named by the "weburl" extra in a WebView that is built in code under an inflated
 * title bar. The root vertical layout stacks a 43dp header, a horizontal progress bar and the
 * WebView, which fills the remaining height. A `WebChromeClient` drives the bar and a
 * `WebViewClient` hides it when a page finishes. Every link is checked against a scheme list:
 * listed schemes load in this same view, and all others are dropped.
 */
package com.welvivo.swshaiwu.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class WebViewActivity extends BaseActivity {
    
    private WebView wv;
    private ProgressBar progressBar;
    
    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings({"static-access", "unused"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read from the launching Intent; "title" fills the header text.
        String title = getIntent().getStringExtra("title");
        String weburl = getIntent().getStringExtra("weburl");
        LinearLayout rootViewLayout = new LinearLayout(this);
        rootViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootViewLayout.setOrientation(LinearLayout.VERTICAL);
            
        // Inflated with no parent, so its size comes from the `addView` call below.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_webview, null);
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(title);
            
        // Horizontal style, so it shows a 0–100 bar filled by the chrome client.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            
        wv = new WebView(this);
            
        // The header's height is the value SW.dp2px returns for 43; the bar and WebView get
        // default params from `addView`.
        rootViewLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, SW.dp2px(this, 43));
        rootViewLayout.addView(progressBar);
        rootViewLayout.addView(wv);
            
        rootViewLayout.setFitsSystemWindows(true);
        rootViewLayout.setClipToPadding(true);
        setContentView(rootViewLayout);
            
        setTintEnable();
            
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv.loadUrl(weburl);
        // Valid because `addView` already gave the WebView params; in the vertical layout,
        // MATCH_PARENT height makes it take the space left below the header and bar.
        wv.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        wv.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        wv.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is hidden after the first finished page and nothing here makes it
                // visible again.
                progressBar.setVisibility(View.GONE); //加载完网页进度条消失
                
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The scheme alone decides, e.g. "tel:123" gives "tel", which is not listed, so
                // nothing loads; a URL with no scheme gives null, which the list never contains.
                Uri uri = Uri.parse(url);
                List<String> allowList = new ArrayList<String>();
                allowList.add("http");
                allowList.add("https");
                allowList.add("about");
                allowList.add("javascript");
                allowList.add("wtai");
                allowList.add("video");
                allowList.add("mms");
                allowList.add("ftp");
                allowList.add("intent");
                if (allowList.contains(uri.getScheme())) {
                    view.loadUrl(url);//如果是以上许可的用webview加载
                } else {
                    //如果不是以上允许的就不加载
                }
                // Returning true in every case means the WebView never follows a link on its own;
                // listed links load only through the `loadUrl` call above.
                return true;
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            //设置进度条的变化
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Copies the chrome client's 0–100 progress into the bar.
                progressBar.setProgress(newProgress);//设置进度值
                progressBar.postInvalidate();
            }
        });
        try {
            wv.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        wv.getSettings().setDefaultTextEncodingName("UTF-8");
        // Plugin state is set only on API 14 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setLoadsImagesAutomatically(true);
            
        wv.getSettings().setDatabaseEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // Access from file URLs is turned off only on API 16 and later, where these setters exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
            
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //设置滚动条
        wv.requestFocus();
        wv.requestFocusFromTouch();//从触摸的时候触摸点请求得到焦点
    }
    
}
