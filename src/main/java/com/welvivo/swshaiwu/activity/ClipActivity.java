/*
 * Shows the picked image under a ClipView overlay and lets the user choose the area to keep. The
 * overlay and the ClipImageView get the same width and height from the launching intent.
 * Confirming runs the clip and the file write on a plain background thread, then returns to the UI
 * thread to close the progress dialog, set the result and finish. Cancel finishes with no result
 * set.
 */
package com.welvivo.swshaiwu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.util.IoUtil;
import com.welvivo.swshaiwu.view.ClipImageView;
import com.welvivo.swshaiwu.view.ClipView;

/**
 * Crops the image at "path" to width x height and writes the result to a new file, whose path is
 * returned as "path" with RESULT_OK; the picked image itself is left as it was.
 */
public class ClipActivity extends Activity {
    private ClipView clipview;
    private ClipImageView imageView;
    private TextView tv_clip_cancel,tv_clip_xuanqu;

    private int width,height;
    private String path;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip);
        clipview = (ClipView) findViewById(R.id.clipview);
        imageView = (ClipImageView) findViewById(R.id.src_pic);
        tv_clip_cancel = (TextView) findViewById(R.id.tv_clip_cancel);
        tv_clip_xuanqu = (TextView) findViewById(R.id.tv_clip_xuanqu);

        tv_clip_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_clip_xuanqu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog();
                // Only clip() and saveFile run off the main thread; the dialog, the result and
                // finish go back through runOnUiThread because they touch the UI.
                new Thread(){
                    @Override
                    public void run() {
                        // clipPath is final so that the UI-thread Runnable below can put it in the
                        // result.
                        final String clipPath = IoUtil.getSWCacheFile(ClipActivity.this).getAbsolutePath();
                        IoUtil.saveFile(imageView.clip(), clipPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissAlertDialog();
                                setResult(RESULT_OK, new Intent().putExtra("path", clipPath));
                                finish();
                            }
                        });

                    }
                }.start();
            }
        });

        // Both sizes default to 0 when the caller omits the extras.
        width = getIntent().getIntExtra("width",0);
        height = getIntent().getIntExtra("height",0);
        path = getIntent().getStringExtra("path");
        clipview.set(width, height);
        imageView.set(width, height);
        // Glide loads the path asynchronously and shows the background_img drawable if loading
        // fails.
        Glide.with(this).load(path).error(R.drawable.background_img).into(imageView);
    }

    private void showAlertDialog(){
        View inflate= LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        ((TextView) inflate.findViewById(R.id.tv_loadding_text)).setText("正在剪切，请稍候...");
        alertDialog=new AlertDialog.Builder(this).setView(inflate).setCancelable(false).show();
    }

    /**
     * Does nothing when no dialog was created or it is no longer showing.
     */
    private void dismissAlertDialog(){
        if(null!=alertDialog&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }
}
