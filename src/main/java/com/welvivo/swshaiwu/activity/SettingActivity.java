/*
 * The back button finishes the screen, and the logout button calls logout. logout disables the
 * button and passes Urls.LOGOUT to SW.client().post. Both response callbacks end in logoutLocal,
 * which clears local state and closes the screen.
 */
package com.welvivo.swshaiwu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.instrumentation.Urls;

import org.codehaus.jackson.type.TypeReference;

/**
 * 设置：退出登录
 */
public class SettingActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView bt_logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTintEnable();
        initView();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        bt_logout = (TextView) findViewById(R.id.bt_logout);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bt_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    /**
     * 退出登录：服务器应答后（成功或失败）都清除本地的用户和cookie
     */
    private void logout() {
        // The button is never re-enabled, because both callbacks finish the activity; keeping it
        // disabled stops a second tap from sending another request.
        bt_logout.setEnabled(false);
        SW.client().post(Urls.LOGOUT, new SwResponseHandler<String>(this, new TypeReference<String>() {
        }) {
            @Override
            public void success(String data) {
                logoutLocal();
            }

            @Override
            public void fail() {
                logoutLocal();
            }
        });
    }

    /**
     * Reached from both the success and the fail callback. It calls SW.logout with this activity,
     * shows a toast and finishes.
     */
    private void logoutLocal() {
        SW.logout(this);
        SW.toast(this, "已退出登录");
        finish();
    }
}
