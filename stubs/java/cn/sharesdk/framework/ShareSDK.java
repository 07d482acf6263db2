// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK). The third-party sign-in
// service is not rebuilt: every platform signs in one local account of this device (see Platform).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Platform getPlatform(String name) {
        return new Platform(context, name);
    }
}
