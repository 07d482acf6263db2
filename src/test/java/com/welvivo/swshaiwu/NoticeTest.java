/*
 * Checks the 消息 screen and push handling with Robolectric. Red-dot state lives in the "reddot"
 * SharedPreferences, under keys "3_0" to "3_3" for the four message tabs. The first test sets all
 * four keys, opens each tab in turn and expects that key cleared and that dot gone, with the main
 * tab's dot gone at the end. The push tests give NoticeReceiver a JPush custom-message Intent
 * directly, read back the Notification it posted with the message type as its id, and rebuild
 * MainActivity from the notification's saved content Intent to see where it leads.
 */
package com.welvivo.swshaiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;

import com.welvivo.swshaiwu.activity.DetailActivity;
import com.welvivo.swshaiwu.activity.WebViewActivity;
import com.welvivo.swshaiwu.entrance.MainActivity;
import com.welvivo.swshaiwu.notice.MessageFragment;
import com.welvivo.swshaiwu.notice.NoticeReceiver;
import com.welvivo.swshaiwu.notice.PinglunFragment;
import com.welvivo.swshaiwu.notice.TongzhiFragment;
import com.welvivo.swshaiwu.notice.XihuanFragment;
import com.welvivo.swshaiwu.notice.ZhuanfaFragment;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.util.StringUtil;
import com.welvivo.swshaiwu.view.PagerSlidingTabStrip;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 消息 lists with their red dots, and push messages. */
public class NoticeTest extends AppTest {

    @Test
    public void messageListsShowMyNotices() {
        User me = loginNewUser();
        // The same user logs in on the backend too, so Backend.cookie is this user's session for
        // the post below.
        json(Backend.post("/api/user/login", null, "mobile", me.getUsername(), "password", StringUtil.md5(PSW)));
        final String title = "我的新相机" + System.nanoTime();
        String post = newPost(Backend.cookie, title, "相机").get("id").asText();
        // The remainder keeps the nickname short yet unlikely to repeat between runs.
        final String nick = "小迷" + System.nanoTime() % 100000;
        String fan = otherUser(nick)[1];
        // The fan likes, comments on, forwards and follows, which gives one notice for each of the
        // four tabs.
        Backend.post("/api/evaluation/" + post + "/thumbup", fan);
        Backend.post("/api/evaluation/" + post + "/commitComment", fan, "content", "拍得真清楚");
        Backend.post("/api/evaluation/" + post + "/transfer", fan, "transferText", "推荐");
        Backend.post("/api/user/savefollow", fan, "followedid", me.getId());
        SharedPreferences flags = reddot();
        // All four flags start true, so every tab's dot and the main dot begin shown.
        flags.edit().putBoolean("3_0", true).putBoolean("3_1", true).putBoolean("3_2", true).putBoolean("3_3", true).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mainDot = main.findViewById(R.id.v_reddot);
        assertEquals(View.VISIBLE, mainDot.getVisibility());
        main.findViewById(R.id.tv_tab_xiaoxi).performClick();
        idle();
        MessageFragment message = fragment(main.getSupportFragmentManager(), MessageFragment.class);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) message.getView().findViewById(R.id.tabs);
        // Expected notice texts in tab order, matching the fragment classes listed next.
        String[] notices = {nick + " 关注了你", nick + " 评论了你的晒物《" + title + "》：拍得真清楚",
                nick + " 转发了你的晒物《" + title + "》：推荐", nick + " 赞了你的晒物《" + title + "》"};
        List<Class<? extends Fragment>> pages = Arrays.asList(TongzhiFragment.class, PinglunFragment.class,
                ZhuanfaFragment.class, XihuanFragment.class);
        for (int i = 0; i < 4; i++) {
            // Tab 0 shows when 消息 opens; later tabs are reached by clicking child i of the tab
            // strip's row.
            if (i > 0) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
            final View page = fragment(message.getChildFragmentManager(), pages.get(i)).getView();
            final String notice = notices[i];
            waitFor(() -> viewWithText(page, notice) != null);
            // The default true means a missing key would also fail; showing tab i must store false
            // under "3_i".
            assertEquals("flag 3_" + i, false, flags.getBoolean("3_" + i, true));
            // The dots left are the tabs not yet shown: for i = 0 that is [1, 2, 3], for i = 1 [2,
            // 3], and for i = 3 subList(3, 3) is empty.
            assertEquals(Arrays.asList(1, 2, 3).subList(i, 3), dots(tabs));
        }
        // With every flag cleared, the main tab's dot hides too.
        assertEquals(View.GONE, mainDot.getVisibility());
    }

    @Test
    public void pushShowsNotificationAndOpensIt() throws Exception {
        String title = "推送的晒物" + System.nanoTime();
        String post = newPost(otherUser("小推")[1], title, "推送").get("id").asText();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // jumpType 3: the 消息 tab, with red dots.
        Notification n = push(4, "{\"title\":\"有人评论了你\",\"type\":4,\"subType\":4}");
        // Kept to check, after two more pushes, that its intent still leads to 消息.
        Notification first = n;
        assertEquals("有人评论了你", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_reddot).getVisibility());
        // Opening the notification rebuilds MainActivity with 消息 already selected and shown.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, contentIntent(n)).setup().get();
        assertEquals(View.VISIBLE, opened.findViewById(R.id.fl_content).getVisibility());
        assertEquals(true, opened.findViewById(R.id.tv_tab_xiaoxi).isSelected());
        MessageFragment message = fragment(opened.getSupportFragmentManager(), MessageFragment.class);
        assertEquals(true, message.isVisible());
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) message.getView().findViewById(R.id.tabs);
        assertEquals(Arrays.asList(1), dots(tabs));

        // jumpType 1: the post's detail.
        n = push(1, "{\"title\":\"看看这件晒物\",\"type\":1,\"objId\":\"" + post + "\"}");
        opened = Robolectric.buildActivity(MainActivity.class, contentIntent(n)).setup().get();
        Intent detail = shadowOf(opened).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        final DetailActivity shown = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        // The detail screen loads the post from the backend and shows its title.
        waitFor(() -> viewWithText(shown.getWindow().getDecorView(), title) != null);

        // jumpType 2: the web page.
        n = push(5, "{\"title\":\"晒物活动\",\"type\":5,\"webUrl\":\"http://app.example/file/notice/welcome.html\"}");
        opened = Robolectric.buildActivity(MainActivity.class, contentIntent(n)).setup().get();
        Intent web = shadowOf(opened).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.example/file/notice/welcome.html", web.getStringExtra("weburl"));
        // the first notification, still shown, keeps its own jump
        assertEquals(NoticeReceiver.JUMP_TYPE_REDDOT, contentIntent(first).getIntExtra("jumpType", 0));
    }

    /** Each notice subType sets its tab's flag and opens 消息; type 5 opens its page. */
    @Test
    public void pushTypesSetFlagsAndJumps() throws Exception {
        SharedPreferences flags = reddot();
        // Pairs of {subType, tab}: subTypes 7 and 3 set tab 0's flag; 4, 5 and 6 tab 1's; 2 tab
        // 2's; 1 tab 3's.
        int[][] subTypeFlag = {{7, 0}, {3, 0}, {4, 1}, {5, 1}, {6, 1}, {2, 2}, {1, 3}};
        for (int[] c : subTypeFlag) {
            // Cleared each time, so the map holds only the flag from this push.
            flags.edit().clear().commit();
            Intent open = contentIntent(push(4, "{\"title\":\"t\",\"type\":4,\"subType\":" + c[0] + "}"));
            // A map with a single entry prints as, for example, "{3_1=true}" for subType 4.
            assertEquals("subType " + c[0], "{3_" + c[1] + "=true}", flags.getAll().toString());
            assertEquals(NoticeReceiver.JUMP_TYPE_REDDOT, open.getIntExtra("jumpType", 0));
        }
        Intent open = contentIntent(push(5, "{\"title\":\"t\",\"type\":5,\"webUrl\":\"http://app.example/a.html\"}"));
        assertEquals(NoticeReceiver.JUMP_TYPE_WEB, open.getIntExtra("jumpType", 0));
        // In the notification's own intent the page arrives as "url", while MainActivity hands it
        // to WebViewActivity as "weburl".
        assertEquals("http://app.example/a.html", open.getStringExtra("url"));
    }

    /** Delivers a JPush custom message to NoticeReceiver; answers the notification it shows (its id is the type). */
    private static Notification push(int type, String pushNotice) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("data", pushNotice).toString());
        // Calls the receiver directly instead of sending a broadcast, so its work runs at once on
        // the test thread.
        new NoticeReceiver().onReceive(app, intent);
        idle();
        // Looks the notification up by id, so the type passed in must match the id NoticeReceiver
        // uses.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(type);
        assertNotNull(n);
        return n;
    }

    private static Intent contentIntent(Notification n) {
        // The shadow returns the Intent the PendingIntent was built with, with its extras.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static SharedPreferences reddot() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("reddot", Context.MODE_PRIVATE);
    }

    /** The tabs whose red dot is shown. */
    private static List<Integer> dots(PagerSlidingTabStrip tabs) {
        ArrayList<Integer> out = new ArrayList<>();
        // Child 0 of the strip is the row that holds one view per tab.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Child 1 of each tab view is taken as its red dot.
            if (((ViewGroup) strip.getChildAt(i)).getChildAt(1).getVisibility() == View.VISIBLE) out.add(i);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        // First fragment of the type; the error lists every fragment present, to help when a page
        // is missing.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + fm.getFragments());
    }
}
