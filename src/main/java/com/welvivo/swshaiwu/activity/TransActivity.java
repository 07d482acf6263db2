/*
 * Lets a user forward one Shaiwu, passed as the "shaiwu" extra, with optional text; without a
 * readable extra the activity finishes at once. The send button checks login and then calls send,
 * which posts the trimmed text to Urls.TRANS filled with the shaiwu id. On success it shows the
 * returned string, posts a ShaiwuEditEvent and finishes. On failure it re-enables the button so
 * the user can try again.
 */
package com.welvivo.swshaiwu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.event.ShaiwuEditEvent;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.instrumentation.Urls;
import com.welvivo.swshaiwu.pacel.Shaiwu;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.type.TypeReference;

/**
 * 转发晒物，可附一段话
 */
public class TransActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_title;
    private EditText et_trans;
    private TextView bt_send;
    private Shaiwu shaiwu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            shaiwu = getIntent().getParcelableExtra("shaiwu");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning right after finish() keeps initView from reading the title of a null shaiwu.
        if (shaiwu == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_trans);
        setTintEnable();
        initView();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        et_trans = (EditText) findViewById(R.id.et_trans);
        bt_send = (TextView) findViewById(R.id.bt_send);
        tv_title.setText(shaiwu.getTitle());
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SW.isLogin(TransActivity.this)) {
                    SW.startLoginActivity(TransActivity.this, 0);
                } else {
                    send();
                }
            }
        });
    }

    private void send() {
        // The button stays disabled while the request is pending, so a second tap cannot send it
        // twice. Only fail re-enables it, since success leaves the screen.
        bt_send.setEnabled(false);
        RequestParams params = new RequestParams();
        // The text is trimmed, so input made only of whitespace is sent as an empty string.
        params.add("transferText", et_trans.getText().toString().trim());
        SW.client().post(String.format(Urls.TRANS, shaiwu.getId()), params, new SwResponseHandler<String>(this, new TypeReference<String>() {
        }) {
            @Override
            public void success(String data) {
                SW.toast(TransActivity.this, data);
                // Posted on the default EventBus before finishing, for any subscriber registered
                // for ShaiwuEditEvent.
                EventBus.getDefault().post(new ShaiwuEditEvent());
                finish();
            }

            @Override
            public void fail() {
                bt_send.setEnabled(true);
            }
        });
    }
}
