/*
 * Shared base for the Robolectric tests. Once per test class it makes sure the local HTTP backend
 * answers, and after each test it drops EventBus's default instance. Some helpers build data
 * straight on the backend through Backend (register, otherUser, newPost). Others drive the app
 * itself (loginNewUser) and then pump the main looper with waitFor until the app's asynchronous
 * answers arrive. The view helpers walk an activity's view tree, through shown views only, to read
 * texts and to click views by their text.
 */
package com.welvivo.swshaiwu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.instrumentation.Urls;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.util.StringUtil;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

/** Base of the app's tests: the backend stand-in, waiting for its answers, and new accounts and posts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Plain password for every account these helpers create; each helper sends it as
     * StringUtil.md5 of it, never as is.
     */
    protected static final String PSW = "secret1";
    /**
     * Unseeded, so each run draws new mobiles and titles built from them.
     */
    private static final Random RANDOM = new Random();

    @BeforeClass
    public static void backend() {
        // Returns at once when a server already answers on the port, so only the first test class
        // of a run may start one.
        Backend.ensure();
    }

    /** EventBus's default bus outlives each test's app: every test starts with a new one. */
    @After
    public void newBus() throws Exception {
        // Clearing this static field makes the next EventBus.getDefault() build a new bus, so
        // subscribers from this test's activities cannot receive the next test's events.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static void idle() {
        // Runs only the main-looper tasks that are due now; unlike waitFor it does not move the
        // looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too, for delayed posts) until the condition holds (the backend has answered), for 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) {
        // The deadline is wall-clock time because the backend answers on real network threads, not
        // on the paused looper clock.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Advancing the looper clock by 20 ms runs delayed posts and any responses the
                // HTTP threads have posted back to the main thread.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) return;
                // fail throws AssertionError, which the first catch passes on unchanged.
                if (System.currentTimeMillis() > end) fail("timed out");
                // A real sleep gives the network threads time to finish before the next check.
                Thread.sleep(20);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static JsonNode json(String body) {
        try {
            // Parses with the app's own mapper; on bad JSON the thrown exception carries the whole
            // body as its message.
            return SW.mapper().readTree(body);
        } catch (Exception e) {
            throw new IllegalStateException(body, e);
        }
    }

    protected static String newMobile() {
        // The offset keeps the suffix at eight digits (10000000 to 99999999), so the number always
        // has 11 digits: nextInt giving 5 yields "13910000005".
        return "139" + (10000000 + RANDOM.nextInt(90000000));
    }

    /** Registers a new mobile with the backend; answers the mobile. */
    protected static String register() {
        String mobile = newMobile();
        // The backend is asked for a code and then reports it at /sms/<mobile>, so no real SMS is
        // needed.
        Backend.post("/api/user/sendVerificationCode", null, "mobile", mobile);
        String code = json(Backend.get("/sms/" + mobile)).get("data").asText();
        // Registers with the code just read and the hashed password; the reply is not checked.
        Backend.post("/api/user/registerWithVerificationCode", null, "mobile", mobile,
                "password", StringUtil.md5(PSW), "code", code);
        return mobile;
    }

    /** Another user, logged in on the backend only: answers {id, cookie}. */
    protected static String[] otherUser(String nickname) {
        String mobile = register();
        // This login also sets Backend.cookie as a side effect.
        String id = json(Backend.post("/api/user/login", null, "mobile", mobile,
                "password", StringUtil.md5(PSW))).get("data").get("id").asText();
        // Copied at once, because any later POST whose answer carries Set-Cookie overwrites the
        // shared field.
        String cookie = Backend.cookie;
        // The nickname lets tests find this user's name among the texts of a shown row.
        Backend.post("/api/user/updateUserInfo", cookie, "nickname", nickname, "introduce", "", "sex", "0");
        return new String[]{id, cookie};
    }

    /** A new user, logged in in the app as LoginActivity does it. */
    protected static User loginNewUser() {
        final String mobile = register();
        RequestParams params = new RequestParams();
        params.add("mobile", mobile);
        params.add("password", StringUtil.md5(PSW));
        // Goes through the app's own client, URL and response handler, and its success callback
        // stores the user with SW.login, so the app's state matches a real login.
        SW.client().post(Urls.LOGIN, params, new SwResponseHandler<User>(RuntimeEnvironment.getApplication(),
                new TypeReference<User>() {
                }) {
            @Override
            public void success(User data) {
                SW.login(RuntimeEnvironment.getApplication(), data);
            }
        });
        // Login ends asynchronously, so the looper is pumped until SW reports a logged-in user,
        // for up to 10 s.
        waitFor(() -> SW.isLogin(RuntimeEnvironment.getApplication()));
        return SW.user(RuntimeEnvironment.getApplication());
    }

    /** A post made on the backend by the user of the cookie; answers its JSON. */
    protected static JsonNode newPost(String cookie, String title, String tags) {
        // A fixed image string, sent four times, comma-joined, as the images field.
        String img = "aW1hZ2U=";
        return json(Backend.post("/api/evaluation/post", cookie, "title", title,
                "content", "这是一段超过三十个字的晒物正文，用来说明这件东西的好处和不足之处。", "grade", "4.5",
                "classid", "1", "tags", tags, "images", img + "," + img + "," + img + "," + img)).get("data");
    }

    /** The texts of the shown TextViews under the view. */
    protected static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<String>();
        // A hidden view hides its whole subtree, so only visible text is collected; TextViews with
        // empty text are skipped.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, in child order, so texts come out in layout order.
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected static ArrayList<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown view whose text is this, or null. */
    protected static View viewWithText(View view, String text) {
        if (!view.isShown()) return null;
        // Exact match on the whole text; the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(Activity activity, String text) {
        View v = viewWithText(activity.getWindow().getDecorView(), text);
        // The failure message lists every shown text to make a wrong label easy to spot.
        if (v == null) fail("no \"" + text + "\" in " + texts(activity));
        v.performClick();
        // Runs the tasks the click posted before the caller checks the result.
        idle();
    }
}
