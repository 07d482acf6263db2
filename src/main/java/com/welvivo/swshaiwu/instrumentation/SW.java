/*
 * Static helpers built around state that init fills once from the application context: a
 * persistent cookie store and a default ten-second HTTP client. Every client from client(int)
 * shares that cookie store, so a session cookie set by one request goes with later ones until
 * logout clears it. The signed-in user is kept as JSON in private preferences; login, editUser and
 * logout change it and then post an EventBus event. init must run before client, client(int) or
 * logout, since they read what it sets.
 */
package com.welvivo.swshaiwu.instrumentation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.welvivo.swshaiwu.activity.AdduserActivity;
import com.welvivo.swshaiwu.activity.BiaoqianActivity;
import com.welvivo.swshaiwu.activity.DetailActivity;
import com.welvivo.swshaiwu.activity.FabuActivity;
import com.welvivo.swshaiwu.activity.FenleiActivity;
import com.welvivo.swshaiwu.activity.LoginActivity;
import com.welvivo.swshaiwu.activity.ProfileActivity;
import com.welvivo.swshaiwu.activity.TransActivity;
import com.welvivo.swshaiwu.activity.UserActivity;
import com.welvivo.swshaiwu.activity.WebViewActivity;
import com.welvivo.swshaiwu.event.UserEditEvent;
import com.welvivo.swshaiwu.event.UserEvent;
import com.welvivo.swshaiwu.pacel.ClassEntity;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.pacel.User;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The app's shared tools: the HTTP client with its session cookies, the JSON mapper, the stored
 * user, toasts, sizes, sharing and the screens that other screens start.
 */
public class SW {

    private static final String TAG = "SW";
    /**
     * Serves both as the preferences file name and as the key of the user JSON inside that file.
     */
    private static final String PREF_USER = "user";

    private static Context appContext;
    private static PersistentCookieStore cookieStore;
    private static AsyncHttpClient client;
    private static ObjectMapper mapper;

    /**
     * Called once by SwApplication: the cookie store lives on the application context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        cookieStore = new PersistentCookieStore(appContext);
        client = client(10);
    }

    /**
     * Returns the client made by init; it stays null until init has run.
     */
    public static AsyncHttpClient client() {
        return client;
    }

    /**
     * Builds a fresh client on each call; seconds become milliseconds, so 30 gives a 30000 ms
     * timeout, and the shared cookie store carries the session.
     */
    public static AsyncHttpClient client(int seconds) {
        AsyncHttpClient c = new AsyncHttpClient();
        c.setTimeout(seconds * 1000);
        c.setCookieStore(cookieStore);
        return c;
    }

    public static ObjectMapper mapper() {
        // Built on first use and then reused; unknown JSON properties are ignored, so extra server
        // fields don't make a read into the app's classes fail.
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
    }

    /**
     * The stored user, or a blank one when logged out.
     */
    public static User user(Context context) {
        // A missing entry gives null and skips parsing; unreadable JSON is logged and also falls
        // back to a new User.
        String json = prefs(context).getString(PREF_USER, null);
        if (json != null) {
            try {
                return mapper().readValue(json, User.class);
            } catch (Exception e) {
                l(e.toString());
            }
        }
        return new User();
    }

    public static boolean isLogin(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so a user whose id is either counts as
        // logged out.
        return !TextUtils.isEmpty(user(context).getId());
    }

    private static void saveUser(Context context, User user) {
        try {
            // commit writes synchronously; if serialising throws, putString is never reached, the
            // error is only logged and the previously stored user stays.
            prefs(context).edit().putString(PREF_USER, mapper().writeValueAsString(user)).commit();
        } catch (Exception e) {
            l(e.toString());
        }
    }

    public static void login(Context context, User user) {
        // The user is stored before the event is posted, so subscribers that call user() see the
        // new login.
        saveUser(context, user);
        EventBus.getDefault().post(new UserEvent(UserEvent.TYPE_LOGIN));
    }

    public static void editUser(Context context, User user) {
        User old = user(context);
        // When the edited user carries no password (null), the stored one is copied in, so saving
        // the edit keeps it; an empty string is saved as given.
        if (user.getPsw() == null) {
            user.setPsw(old.getPsw());
        }
        saveUser(context, user);
        EventBus.getDefault().post(new UserEditEvent());
    }

    public static void logout(Context context) {
        // Clears the whole preferences file, not only the user key, then the cookies, so later
        // requests carry no session cookie.
        prefs(context).edit().clear().commit();
        cookieStore.clear();
        EventBus.getDefault().post(new UserEvent(UserEvent.TYPE_LOGOUT));
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void l(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 40 dp at density 3 is 120.5,
        // giving 120; 3 dp at density 1.5 is 5.0, giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Side of a square picture in a list row: three fit across the screen.
     */
    public static int getPicWidth(Context context) {
        // 40 dp of margin comes off the width before integer division: a 1080 px screen at density
        // 3 gives (1080 − 120) / 3 = 320 px.
        return (context.getResources().getDisplayMetrics().widthPixels - dp2px(context, 40)) / 3;
    }

    /**
     * Android's share sheet with the post's title, words, link and picture link.
     */
    public static void share(Context context, String title, String content, String url, String pic) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + content + "\n" + url + "\n" + pic);
        context.startActivity(Intent.createChooser(intent, "分享到"));
    }

    public static void startLoginActivity(Activity activity, int where) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("where", where);
        activity.startActivity(intent);
    }

    /**
     * Signed-in users go straight to the target screen; others get the login screen with the same
     * where code.
     */
    public static void startActivityMustLogin(Activity activity, int where) {
        if (isLogin(activity)) {
            startWhere(activity, where);
        } else {
            startLoginActivity(activity, where);
        }
    }

    /**
     * 0 nothing, 1 publish, 2 edit profile, 3 add friends.
     */
    public static void startWhere(Activity activity, int where) {
        Class<?> cls;
        switch (where) {
            case 1:
                cls = FabuActivity.class;
                break;
            case 2:
                cls = ProfileActivity.class;
                break;
            case 3:
                cls = AdduserActivity.class;
                break;
            // 0 and any unknown code return here without starting a screen.
            default:
                return;
        }
        activity.startActivity(new Intent(activity, cls));
    }

    public static void startDetailActivity(Context context, Shaiwu shaiwu, int picPosition) {
        Intent intent = new Intent(context, DetailActivity.class);
        // Extra keys such as "data" and "picPosition" here, and "user", "weburl", "shaiwu",
        // "biaoqian" and "fenlei" below, are the names the started screen has to read back.
        intent.putExtra("data", shaiwu);
        intent.putExtra("picPosition", picPosition);
        context.startActivity(intent);
    }

    public static void startUserActivity(Context context, User user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("user", user);
        context.startActivity(intent);
    }

    public static void startWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("weburl", url);
        context.startActivity(intent);
    }

    public static void startTransActivity(Context context, Shaiwu shaiwu) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.putExtra("shaiwu", shaiwu);
        context.startActivity(intent);
    }

    public static void startBiaoqianActivity(Context context, Tag tag) {
        Intent intent = new Intent(context, BiaoqianActivity.class);
        intent.putExtra("biaoqian", tag);
        context.startActivity(intent);
    }

    public static void startFenleiActivity(Context context, ClassEntity classEntity) {
        Intent intent = new Intent(context, FenleiActivity.class);
        intent.putExtra("fenlei", classEntity);
        context.startActivity(intent);
    }
}
