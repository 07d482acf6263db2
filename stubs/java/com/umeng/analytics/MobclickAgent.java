// Stand-in for Umeng's MobclickAgent (com.umeng.analytics). The analytics service is not rebuilt:
// events are only written to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
        Log.i("MobclickAgent", "event " + eventId);
    }
}
