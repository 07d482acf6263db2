/*
 * Registers a new account by phone number with an SMS verification code. Tapping the code button
 * posts the phone number and, on success, starts a countdown on that button driven by MyHandler's
 * delayed messages. Tapping register checks the three fields and posts them behind a loading
 * dialog; on success it returns the phone number to the calling activity. The handler is cleared
 * in onDestroy so pending countdown ticks stop with the activity.
 */
package com.welvivo.swshaiwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import org.codehaus.jackson.type.TypeReference;

public class RegisterActivity extends BaseActivity {

    /**
     * Message codes for MyHandler: MSG_PROCESS advances the countdown by one tick, and MSG_FINISH
     * resets it.
     */
    public static final int MSG_PROCESS = 1;
    public static final int MSG_FINISH = 2;
    /**
     * Starting count for the countdown, in one-second ticks.
     */
    public static final int MSG_INTERVAL = 120;

    private ImageView iv_back;
    private EditText et_phone;
    private EditText et_psw;
    private EditText et_yzm;
    private TextView tv_verify_code;
    private TextView bt_register;
    private Handler handler;
    private AlertDialog alertDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued countdown ticks, which would otherwise keep rescheduling themselves every
        // second after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTintEnable();
        initView();
        // Created after initView because the handler captures tv_verify_code, which must already
        // be bound.
        handler = new MyHandler(tv_verify_code);

        // Records an analytics event each time the screen opens.
        MobclickAgent.onEvent(this, "zhuce");
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_psw = (EditText) findViewById(R.id.et_psw);
        et_yzm = (EditText) findViewById(R.id.et_yzm);
        bt_register = (TextView) findViewById(R.id.bt_register);
        tv_verify_code = (TextView) findViewById(R.id.tv_verify_code);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A separate analytics event for leaving without registering.
                MobclickAgent.onEvent(RegisterActivity.this, "zhuce_without_register");
                finish();
            }
        });
        tv_verify_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVeriCode();
            }
        });
        bt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Asks the server to send a code to the entered phone; an empty field only shows a toast. The
     * countdown starts only after a successful response, so a failed request leaves the button
     * enabled.
     */
    private void sendVeriCode() {
        if (TextUtils.isEmpty(et_phone.getText().toString())) {
            SW.toast(this, "请输入手机号");
        } else {
            RequestParams params = new RequestParams();
            params.add("mobile", et_phone.getText().toString());
            SW.client().post("http://api.example:80/api/user/sendVerificationCode", params, new SwResponseHandler<String>(this, new TypeReference<String>() {
            }) {
                @Override
                public void success(String data) {
                    handler.sendEmptyMessage(MSG_PROCESS);
                    SW.toast(RegisterActivity.this, data);
                }
            });
        }
    }

    private void register() {
        // Final so the success callback can return it to the caller.
        final String phone = et_phone.getText().toString();
        String psw = et_psw.getText().toString();
        String yzm = et_yzm.getText().toString();
        // Fields are checked in the order phone, password, code, and only the first empty one is
        // reported.
        if (TextUtils.isEmpty(phone)) {
            SW.toast(this, "请输入手机号");
        } else if (TextUtils.isEmpty(psw)) {
            SW.toast(this, "请输入密码");
        } else if (TextUtils.isEmpty(yzm)) {
            SW.toast(this, "请输入验证码");
        } else {

            showAlertDialog();

            RequestParams params = new RequestParams();
            params.add("mobile", phone);
            // The password goes through StringUtil.md5 before sending rather than as typed.
            params.add("password", StringUtil.md5(psw));
            params.add("code", yzm);
            SW.client().post("http://api.example:80/api/user/registerWithVerificationCode", params, new SwResponseHandler<String>(this, new TypeReference<String>() {
            }) {
                @Override
                public void success(String data) {
                    dismissAlertDialog();
                    SW.toast(RegisterActivity.this, data);
                    // Returns the registered phone under "phone" with RESULT_OK so the caller can
                    // read it back.
                    Intent intent = new Intent();
                    intent.putExtra("phone", phone);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void fail() {
                    dismissAlertDialog();
                }
            });
        }
    }

    private void showAlertDialog() {
        // Closes any dialog still showing before the field is replaced, so an earlier dialog isn't
        // left open without a reference.
        dismissAlertDialog();
        View loadingView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        TextView title = (TextView) loadingView.findViewById(R.id.tv_loadding_text);
        title.setText("正在注册，请稍候...");
        alertDialog = new AlertDialog.Builder(this).setView(loadingView).setCancelable(false).show();
    }

    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Countdown on the verification button. It holds the TextView weakly so a queued message
     * doesn't keep the view reachable. Once the view is gone, a tick does nothing and schedules no
     * further tick.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TextView> ref;
        /**
         * Remaining seconds, carried across ticks; only reset puts it back to the start value.
         */
        private int count = RegisterActivity.MSG_INTERVAL;

        public MyHandler(TextView tv) {
            ref = new WeakReference<>(tv);
        }

        @Override
        public void handleMessage(Message msg) {
            TextView tv = ref.get();
            if (tv != null) {
                switch (msg.what) {
                    case RegisterActivity.MSG_PROCESS:
                        // Each tick decrements first and then reschedules itself after 1000 ms.
                        // Starting from 120, the button shows 119 first and counts down to 0; the
                        // next tick finds 0 and resets, about 120 seconds after the start. The
                        // button stays disabled meanwhile, so a code can't be requested again
                        // mid-countdown.
                        if (count > 0) {
                            tv.setText(--count + "秒后重新获取");
                            tv.setEnabled(false);
                            sendEmptyMessageDelayed(RegisterActivity.MSG_PROCESS, 1000);
                        } else {
                            reset(tv);
                        }
                        break;
                    case RegisterActivity.MSG_FINISH:
                        reset(tv);
                        break;
                }
                super.handleMessage(msg);
            }
        }

        /**
         * Restores the start count and removes any pending tick, so a reset in mid-countdown stops
         * it, then re-enables the button with its default label.
         */
        private void reset(TextView tv) {
            count = RegisterActivity.MSG_INTERVAL;
            removeMessages(RegisterActivity.MSG_PROCESS);
            tv.setText("获取验证码");
            tv.setEnabled(true);
        }
    }
}
