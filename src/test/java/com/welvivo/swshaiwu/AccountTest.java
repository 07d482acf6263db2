/*
 * Drives the login and register activities under Robolectric against a backend. Each result is
 * checked through toasts, started intents, dialogs and the stored session. Server answers arrive
 * asynchronously, so every step that depends on one polls with waitFor before asserting.
 * Verification codes are read back from the backend's /sms/ endpoint for the mobile being used.
 */
package com.welvivo.swshaiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welvivo.swshaiwu.activity.AdduserActivity;
import com.welvivo.swshaiwu.activity.LoginActivity;
import com.welvivo.swshaiwu.activity.RegisterActivity;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.instrumentation.SwResponseHandler;
import com.welvivo.swshaiwu.instrumentation.Urls;
import com.welvivo.swshaiwu.pacel.Count;
import com.welvivo.swshaiwu.util.StringUtil;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Register with a verification code, phone login, third-party login; and their rules. */
public class AccountTest extends AppTest {

    /** LoginActivity › 注册 › RegisterActivity with the code from the SMS inbox, back to login with the phone filled in. */
    @Test
    public void registerThenLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "注册");
        // The register screen is opened for a result, and the same intent is used to build it and
        // later to deliver its result.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        String mobile = newMobile();
        type(register, R.id.et_phone, mobile);
        click(register, "获取验证码");
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The code sent for this mobile, taken from the data field of the backend's answer.
        String code = json(Backend.get("/sms/" + mobile)).get("data").asText();
        type(register, R.id.et_psw, PSW);
        type(register, R.id.et_yzm, code);
        register.findViewById(R.id.bt_register).performClick();
        waitFor(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        // Delivers the register screen's result intent to login as the system would, which fills
        // in the phone field.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals(mobile, ((EditText) login.findViewById(R.id.et_phone)).getText().toString());
        type(login, R.id.et_psw, PSW);
        login.findViewById(R.id.bt_login).performClick();
        waitFor(login::isFinishing);
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertTrue(SW.isLogin(login));
        assertEquals(mobile, SW.user(login).getUsername());
        // The session stores the MD5 of the password, not the password itself.
        assertEquals(StringUtil.md5(PSW), SW.user(login).getPsw());
    }

    /** The weibo button signs in through the ShareSDK stand-in (off the main thread), then loginWithThirdPart and autologin; where=3 goes on to AdduserActivity. */
    @Test
    public void thirdPartyLogin() {
        // where=3 makes login open AdduserActivity after signing in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("where", 3);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.iv_wb).performClick();
        waitFor(login::isFinishing);
        assertTrue(SW.isLogin(login));
        assertTrue(SW.user(login).getNickname().startsWith("微博用户"));
        assertEquals(AdduserActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the session is the app's: a login-only call succeeds
        final String[] got = new String[1];
        // A follow request, carrying the first field of another user's record, must succeed using
        // the session set by this login.
        SW.client().post(Urls.SAVEFOLLOW, params("followedid", otherUser("微博好友")[0]), handler(got));
        waitFor(() -> got[0] != null);
        assertEquals("ok", got[0]);
    }

    /** LoginActivity's checks: empty phone, empty password, wrong password (stays logged out, the waiting dialog goes). */
    @Test
    public void loginChecks() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Uses a mobile expected to be registered already, so only the password is wrong.
        type(login, R.id.et_phone, register());
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_psw, PSW + "x");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SW.isLogin(login));
        assertFalse(login.isFinishing());
        // After the failed login, the waiting dialog must be closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** RegisterActivity's checks in order, a wrong code, a known mobile, and the code button's 120 s countdown. */
    @Test
    public void registerChecks() {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(register, "获取验证码");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Empty fields are reported in order: phone, then password, then code.
        register.findViewById(R.id.bt_register).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        String mobile = newMobile();
        type(register, R.id.et_phone, mobile);
        register.findViewById(R.id.bt_register).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_psw, PSW);
        register.findViewById(R.id.bt_register).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        final TextView codeButton = register.findViewById(R.id.tv_verify_code);
        codeButton.performClick();
        waitFor(() -> !codeButton.isEnabled());
        // Right after the click, the button is disabled and its text already reads 119 seconds.
        assertEquals("119秒后重新获取", codeButton.getText().toString());
        String code = json(Backend.get("/sms/" + mobile)).get("data").asText();
        // Any code other than the real one: 111111 when the real code is 000000, otherwise 000000.
        type(register, R.id.et_yzm, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.bt_register).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A registered mobile, sent with the code issued for the new one, must be refused without
        // finishing the screen.
        type(register, R.id.et_phone, register());
        type(register, R.id.et_yzm, code);
        register.findViewById(R.id.bt_register).performClick();
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());

        // Advancing the main looper's clock by 125 s covers the whole 120 s countdown, so the
        // button is reset and enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals("获取验证码", codeButton.getText().toString());
        assertTrue(codeButton.isEnabled());
    }

    /** SwResponseHandler: code 0 gives success(data); another code toasts msg and fail(); no answer, an HTTP error or unreadable JSON toast "网络连接失败" and fail(). */
    @Test
    public void responseHandler() {
        final String[] got = new String[1];
        // The two counts are joined as text, so a user with zero of each gives "00".
        SW.client().get(String.format(Urls.COUNT, otherUser("计数")[0]), new SwResponseHandler<Count>(
                RuntimeEnvironment.getApplication(), new TypeReference<Count>() {
                }) {
            @Override
            public void success(Count data) {
                got[0] = data.getSwcount() + data.getFscount();
            }
        });
        waitFor(() -> got[0] != null);
        assertEquals("00", got[0]);

        // Each case pairs a URL with the toast it must cause. The first answers with a non-zero
        // code and its message. The others give, in turn, no answer, an HTTP error, and a PNG file
        // that is not JSON.
        String[][] cases = {
                {Urls.GUANZHU, "请先登录"},
                {"http://127.0.0.1:9/", "网络连接失败"},
                {"http://app.example:80/api/nothing/here", "网络连接失败"},
                {"http://app.example:80/file/classicon/" + json(Backend.get("/api/class")).get("data").get(0)
                        .get("iconImage").asText() + ".png", "网络连接失败"},
        };
        for (String[] c : cases) {
            got[0] = null;
            // Clears earlier toasts, so each case checks only its own.
            ShadowToast.reset();
            SW.client().get(c[0], handler(got));
            waitFor(() -> got[0] != null);
            // The URL serves as the assertion message, naming the case that failed.
            assertEquals(c[0], "fail", got[0]);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Writes "ok" or "fail" into the one-slot array that the waitFor lambdas read. An array is
     * used because captured locals must be effectively final.
     */
    private static SwResponseHandler<Object> handler(final String[] got) {
        return new SwResponseHandler<Object>(RuntimeEnvironment.getApplication(), new TypeReference<Object>() {
        }) {
            @Override
            public void success(Object data) {
                got[0] = "ok";
            }

            @Override
            public void fail() {
                got[0] = "fail";
            }
        };
    }

    /**
     * Fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private static RequestParams params(String... fields) {
        RequestParams p = new RequestParams();
        for (int i = 0; i < fields.length; i += 2) p.add(fields[i], fields[i + 1]);
        return p;
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
