/*
 * Base activity whose setTintEnable paints the status bar, with R.color.swred as the default
 * colour; on devices before Lollipop the call does nothing.
 */
package com.welvivo.swshaiwu.instrumentation;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.welvivo.swshaiwu.R;

/**
 * The screens' base: colours the status bar.
 */
public class BaseActivity extends AppCompatActivity {

    public void setTintEnable() {
        setTintEnable(R.color.swred);
    }

    public void setTintEnable(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(colorRes));
        }
    }
}
