// Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform). The sign-in service is not
// rebuilt: showUser completes, on a new thread, for one local account per platform on this device
// (user id from the platform name and ANDROID_ID, a user name, no icon).
package cn.sharesdk.framework;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_USER_INFOR = 8;

    private final Context context;
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Client or web authorization: there is only the local account, so nothing to choose. */
    public void SSOSetting(boolean disable) {
    }

    public void removeAccount() {
        db.userId = null;
        db.userName = null;
        db.userIcon = null;
    }

    public void showUser(String account) {
        new Thread() {
            public void run() {
                PlatformActionListener l = listener;
                if (context == null) {
                    if (l != null) l.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException("ShareSDK.initSDK was not called"));
                    return;
                }
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(deviceId)) deviceId = "device";
                db.userId = name + "_" + deviceId;
                db.userName = label() + deviceId.substring(0, Math.min(4, deviceId.length()));
                db.userIcon = "";
                HashMap<String, Object> res = new HashMap<>();
                res.put("id", db.userId);
                res.put("nickname", db.userName);
                if (l != null) l.onComplete(Platform.this, ACTION_USER_INFOR, res);
            }
        }.start();
    }

    private String label() {
        if ("SinaWeibo".equals(name)) return "微博用户";
        if ("Wechat".equals(name)) return "微信用户";
        if ("QQ".equals(name)) return "QQ用户";
        return name + "用户";
    }
}
