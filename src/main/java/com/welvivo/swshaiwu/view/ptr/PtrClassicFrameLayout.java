/*
 * Adds a text header to the pull-to-refresh frame and updates it from onUIUpdate, with a title for
 * each refresh state and a line saying how long ago the last refresh finished. Finish times are
 * stored in SharedPreferences under a key set by setLastUpdateTimeRelateObject. Without that call
 * nothing is stored and the time line stays hidden.
 */
package com.welvivo.swshaiwu.view.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pull-to-refresh frame with the classic text header: the state of the pull and the time of the last
 * update, which is kept per object given to setLastUpdateTimeRelateObject.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private static final String PREFS = "ptr_classic_last_update";

    private TextView mTitle;
    private TextView mLastUpdate;
    private String mLastUpdateKey;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, pad, 0, pad);
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitle.setTextColor(0xFF666666);
        mTitle.setText("下拉刷新");
        mLastUpdate = new TextView(context);
        mLastUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mLastUpdate.setTextColor(0xFF999999);
        mLastUpdate.setVisibility(View.GONE);
        header.addView(mTitle);
        header.addView(mLastUpdate);
        setHeaderView(header);
    }

    /**
     * The "上次更新" time is stored under the object's class name, so each screen keeps its own.
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        // Objects of the same class share one stored time.
        mLastUpdateKey = object.getClass().getName();
        showLastUpdateTime();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void showLastUpdateTime() {
        // A missing key, or no stored time, hides the line.
        long time = mLastUpdateKey == null ? 0 : prefs().getLong(mLastUpdateKey, 0);
        if (time <= 0) {
            mLastUpdate.setVisibility(View.GONE);
            return;
        }
        // Elapsed time in whole minutes, rounded down: 90 minutes shows as 1 hour, and from one
        // day on the date and time of the refresh is shown instead.
        long minutes = (System.currentTimeMillis() - time) / 60000;
        String text;
        if (minutes < 1) {
            text = "刚刚";
        } else if (minutes < 60) {
            text = minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            text = (minutes / 60) + "小时前";
        } else {
            text = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
        }
        mLastUpdate.setText("上次更新: " + text);
        mLastUpdate.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUIUpdate(byte status, boolean overThreshold) {
        switch (status) {
            case STATUS_PULLING:
                // The title switches once the pull passes the release threshold.
                mTitle.setText(overThreshold ? "释放刷新" : "下拉刷新");
                break;
            case STATUS_REFRESHING:
                mTitle.setText("正在刷新");
                showLastUpdateTime();
                break;
            case STATUS_COMPLETE:
                mTitle.setText("刷新完成");
                if (mLastUpdateKey != null) {
                    // The finish time is saved here but shown only on the next refreshing or
                    // default state, both of which re-read it.
                    prefs().edit().putLong(mLastUpdateKey, System.currentTimeMillis()).apply();
                }
                break;
            default:
                mTitle.setText("下拉刷新");
                showLastUpdateTime();
                break;
        }
    }
}
