/*
 * Robolectric tests of MainActivity's 我的 tab and of another user's page, checked against data set
 * up through direct Backend calls. Users are handled as {id, cookie, mobile} arrays made on the
 * backend and, where needed, logged into the app through LoginActivity. Posts, likes and follows
 * are made before any screen is built, so the counts and lists come from the backend. Each screen
 * is built from the intent the previous one recorded as started. showsPages ties the four counter
 * rows to the four ViewPager pages by index.
 */
package com.welvivo.swshaiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.activity.AdduserActivity;
import com.welvivo.swshaiwu.activity.ClipActivity;
import com.welvivo.swshaiwu.activity.LoginActivity;
import com.welvivo.swshaiwu.activity.ProfileActivity;
import com.welvivo.swshaiwu.activity.SettingActivity;
import com.welvivo.swshaiwu.activity.UserActivity;
import com.welvivo.swshaiwu.entrance.MainActivity;
import com.welvivo.swshaiwu.entrance.WodeFragment;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.util.StringUtil;
import com.welvivo.swshaiwu.view.multiimageselector.MultiImageSelectorActivity;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/** 我的: header, lists, edit profile with the avatar crop, add friends, log out; and another user's page. */
public class WodeTest extends AppTest {
    /**
     * ROWS[i] and COUNTS[i] belong together: row i selects pager page i, and count i shows that
     * list's size, in the order posts, likes, follows, fans.
     */
    private static final int[] ROWS = {R.id.ll_wdsw, R.id.ll_wdxh, R.id.ll_wdgz, R.id.ll_wdfs};
    private static final int[] COUNTS = {R.id.tv_wdsw, R.id.tv_wdxh, R.id.tv_wdgz, R.id.tv_wdfs};

    /** 我的 logged out shows 点击登录; tapping it logs in: nickname, the four counts and lists (my post, a post I liked, whom I follow, my fan); 设置 › 退出登录 clears them and ends the session. */
    @Test
    public void wodeLoginListsLogout() {
        // The mobile without its first three characters serves as a suffix that tells this test's
        // names and titles apart from other data on the backend.
        String u = newMobile().substring(3);
        String[] me = newUser("我" + u);
        newPost(me[1], "我的晒物" + u, "我的");
        String[] friend = otherUser("好友" + u);
        String liked = newPost(friend[1], "好友的晒物" + u, "好友").get("id").asText();
        Backend.post("/api/evaluation/" + liked + "/thumbup", me[1]);
        Backend.post("/api/user/savefollow", me[1], "followedid", friend[0]);
        Backend.post("/api/user/savefollow", friend[1], "followedid", me[0]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View wode = wode(main);
        assertEquals("点击登录", text(wode, R.id.tv_username));
        wode.findViewById(R.id.tv_username).performClick();
        // LoginActivity is built from the intent MainActivity started when the name was tapped.
        login(shadowOf(main).getNextStartedActivity(), me[2]);
        assertEquals("我" + u, text(wode, R.id.tv_username));
        showsPages(wode, new String[]{"1", "1", "1", "1"},
                new String[]{"我的晒物" + u, "好友的晒物" + u, "好友" + u, "好友" + u});
        // The app's session cookie is taken from its cookie store, keeping the last one, so the
        // backend can be called as the logged-in user.
        String session = null;
        for (Cookie c : new PersistentCookieStore(main).getCookies()) session = c.getName() + "=" + c.getValue();
        // Code 0 shows that the session works before logout, which the 401 check at the end
        // compares against.
        assertEquals(0, json(Backend.post("/api/user/updateUserInfo", session, "nickname", "我" + u)).get("code").asInt());

        wode.findViewById(R.id.iv_setting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        click(setting, "退出登录");
        waitFor(setting::isFinishing);
        idle();
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertFalse(SW.isLogin(main));
        assertEquals("点击登录", text(wode, R.id.tv_username));
        // Each of the four counts is back at "0".
        for (int i = 0; i < 4; i++) assertEquals("0", text(wode, COUNTS[i]));
        for (String gone : new String[]{"我的晒物" + u, "好友的晒物" + u, "好友" + u}) {
            assertNull(gone, viewWithText(wode, gone));
        }
        // The same cookie is now refused with 401, so logging out also ended the session on the
        // backend.
        assertEquals(401, json(Backend.post("/api/user/updateUserInfo", session, "nickname", "我" + u)).get("code").asInt());
    }

    /** 我的 › edit: ProfileActivity with a new nickname, introduction and an avatar picked and cropped in ClipActivity; the backend holds them and 我的 shows the name. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editProfileWithAvatar() throws Exception {
        String u = newMobile().substring(3);
        // Unlike newUser, the user is also logged into the app, so 我的 opens with this profile.
        String[] me = me("旧名" + u);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View wode = wode(main);
        wode.findViewById(R.id.iv_edit).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText nickname = profile.findViewById(R.id.tv_nicheng);
        assertEquals("旧名" + u, nickname.getText().toString());
        nickname.setText("新名" + u);
        ((EditText) profile.findViewById(R.id.tv_jieshao)).setText("爱晒好物");

        profile.findViewById(R.id.rl_touxiang).performClick();
        Intent toPicker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), toPicker.getComponent().getClassName());
        // A 300×200 photo, so that a crop to a square is visible in the uploaded avatar.
        File photo = new File(profile.getCacheDir(), "picked" + u + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(photo.getPath());
        shadowOf(profile).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        // Receiving the picked path makes ProfileActivity start ClipActivity for a result.
        Intent toClip = shadowOf(profile).getNextStartedActivityForResult().intent;
        final ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, toClip).setup().get();
        final ImageView image = clip.findViewById(R.id.src_pic);
        // The crop button is tapped only once the image has a drawable.
        waitFor(() -> image.getDrawable() != null);
        clip.findViewById(R.id.tv_clip_xuanqu).performClick();
        waitFor(clip::isFinishing);
        shadowOf(profile).receiveResult(toClip, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
        // The crop does not overwrite the picked file, whose width stays 300.
        assertEquals("the picked photo is kept", 300, BitmapFactory.decodeFile(photo.getPath()).getWidth());

        profile.findViewById(R.id.tv_baocun).performClick();
        waitFor(profile::isFinishing);
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        // Logging in again on the backend with the md5 of PSW returns the stored profile.
        JsonNode user = json(Backend.post("/api/user/login", null, "mobile", me[2],
                "password", StringUtil.md5(PSW))).get("data");
        assertEquals("新名" + u, user.get("nickname").asText());
        assertEquals("爱晒好物", user.get("introduce").asText());
        byte[] avatar;
        try (InputStream in = new URL(user.get("avatarImage").asText()).openStream()) {
            avatar = in.readAllBytes();
        }
        Bitmap cropped = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        // The avatar is square and at most 128 pixels wide.
        assertTrue(cropped.getWidth() > 0 && cropped.getWidth() <= 128);
        assertEquals("cropped square", cropped.getWidth(), cropped.getHeight());
        idle();
        assertEquals("新名" + u, text(wode, R.id.tv_username));
        assertEquals("爱晒好物", text(wode, R.id.tv_description));
    }

    /** 我的 › add-user icon: AdduserActivity lists the users; following one there makes the backend hold the follow. */
    @Test
    public void addFriend() {
        String u = newMobile().substring(3);
        final String[] me = me("交友" + u);
        String[] target = otherUser("推荐" + u);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wode(main).findViewById(R.id.iv_adduser).performClick();
        AdduserActivity add = Robolectric.buildActivity(AdduserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView list = add.findViewById(R.id.id_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Computes the target's position in the app's list: the order of hotfollowers, counting
        // every user but me, as a list that leaves the logged-in user out would have it.
        int index = 0;
        for (JsonNode user : json(Backend.get("/api/user/hotfollowers")).get("data")) {
            if (user.get("id").asText().equals(target[0])) break;
            if (!user.get("id").asText().equals(me[0])) index++;
        }
        // Scrolling lays out the target's row, since row finds only attached views.
        list.scrollToPosition(index);
        waitFor(() -> row(list, "推荐" + u) != null);
        TextView follow = row(list, "推荐" + u).findViewById(R.id.tv_guanzhu);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        // The string match expects the backend's JSON text to have a space after the colon.
        waitFor(() -> Backend.get("/api/user/" + me[0] + "/followedUsers").contains("\"id\": \"" + target[0] + "\""));
        waitFor(() -> "已关注".equals(((TextView) row(list, "推荐" + u).findViewById(R.id.tv_guanzhu)).getText().toString()));
    }

    /** Another user's page from SW.startUserActivity: name, counts, posts, likes, follows, fans; its follow button makes me a follower. */
    @Test
    public void otherUsersPage() throws Exception {
        String u = newMobile().substring(3);
        String[] me = me("访客" + u);
        String[] him = otherUser("他" + u);
        String[] third = otherUser("第三" + u);
        // He has 2 posts and likes the third user's post, and the two follow each other, so his
        // counts are 2, 1, 1, 1.
        newPost(him[1], "他的晒物一" + u, "他");
        newPost(him[1], "他的晒物二" + u, "他");
        String liked = newPost(third[1], "第三的晒物" + u, "第三").get("id").asText();
        Backend.post("/api/evaluation/" + liked + "/thumbup", him[1]);
        Backend.post("/api/user/savefollow", him[1], "followedid", third[0]);
        Backend.post("/api/user/savefollow", third[1], "followedid", him[0]);
        // The third user follows only him, so entry 0 of that list is him, mapped to User the way
        // the app's lists would pass it.
        User user = SW.mapper().readValue(json(Backend.get("/api/user/" + third[0] + "/followedUsers"))
                .get("data").get(0), User.class);

        // A plain Activity serves only to start UserActivity and record the intent.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SW.startUserActivity(from, user);
        UserActivity page = Robolectric.buildActivity(UserActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        View root = page.getWindow().getDecorView();
        assertEquals("他" + u, text(root, R.id.tv_username));
        showsPages(root, new String[]{"2", "1", "1", "1"},
                new String[]{"他的晒物一" + u, "第三的晒物" + u, "第三" + u, "第三" + u});
        View posts = ((FragmentPagerAdapter) ((ViewPager) root.findViewById(R.id.pager)).getAdapter()).getItem(0).getView();
        // Page 0 was checked only for the first post, so the second post is looked for in its
        // texts.
        assertTrue(texts(posts).contains("他的晒物二" + u));

        final TextView follow = page.findViewById(R.id.tv_guanzhu);
        follow.performClick();
        waitFor(() -> "已关注".equals(follow.getText().toString()));
        assertTrue(Backend.get("/api/user/" + him[0] + "/followers").contains("\"id\": \"" + me[0] + "\""));
    }

    /** A user page's follow button: logged out it asks to log in; on my own page it says "不能关注自己". */
    @Test
    public void followButtonRules() throws Exception {
        String u = newMobile().substring(3);
        String[] other = otherUser("路人" + u);
        User user = null;
        // The user object comes from the hotfollowers entry whose id matches.
        for (JsonNode node : json(Backend.get("/api/user/hotfollowers")).get("data")) {
            if (node.get("id").asText().equals(other[0])) user = SW.mapper().readValue(node, User.class);
        }
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SW.startUserActivity(from, user);
        UserActivity page = Robolectric.buildActivity(UserActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // While logged out, the follow button starts LoginActivity.
        page.findViewById(R.id.tv_guanzhu).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        me("自己" + u);
        // SW.user gives the user now logged into the app, so the page opened is my own.
        SW.startUserActivity(from, SW.user(from));
        page = Robolectric.buildActivity(UserActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("自己" + u, text(page.getWindow().getDecorView(), R.id.tv_username));
        page.findViewById(R.id.tv_guanzhu).performClick();
        assertEquals("不能关注自己", ShadowToast.getTextOfLatestToast());
        // The label stays 关注, so refusing to follow myself leaves the button's state unchanged.
        assertEquals("关注", text(page.getWindow().getDecorView(), R.id.tv_guanzhu));
    }

    /** A new user with this nickname, logged in on the backend: {id, cookie, mobile}. */
    private static String[] newUser(String nickname) {
        // otherUser gives {id, cookie}; the mobile comes from the username field in the update's
        // response.
        String[] user = otherUser(nickname);
        String mobile = json(Backend.post("/api/user/updateUserInfo", user[1], "nickname", nickname,
                "introduce", "", "sex", "0")).get("data").get("username").asText();
        return new String[]{user[0], user[1], mobile};
    }

    /** newUser, also logged in in the app. */
    private static String[] me(String nickname) {
        String[] user = newUser(nickname);
        // A null intent builds LoginActivity as a plain start.
        login(null, user[2]);
        return user;
    }

    /** Logs the mobile in through LoginActivity (started with the intent, or a plain one). */
    private static void login(Intent intent, String mobile) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_psw)).setText(PSW);
        login.findViewById(R.id.bt_login).performClick();
        waitFor(login::isFinishing);
    }

    /** MainActivity's 我的 tab, chosen: WodeFragment's view. */
    private static View wode(MainActivity main) {
        main.findViewById(R.id.tv_tab_wode).performClick();
        idle();
        // The view is taken from the WodeFragment among the manager's fragments after the tab has
        // been selected.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WodeFragment) return f.getView();
        }
        throw new AssertionError("no WodeFragment");
    }

    /** Waits for the four counts, then taps each counter row and waits for its page to show the text. */
    private static void showsPages(final View root, final String[] counts, String[] shown) {
        // Waits until all four counts match, since the rows are tapped only after the data has
        // loaded.
        waitFor(() -> {
            for (int i = 0; i < 4; i++) if (!counts[i].equals(text(root, COUNTS[i]))) return false;
            return true;
        });
        ViewPager pager = root.findViewById(R.id.pager);
        for (int i = 0; i < 4; i++) {
            root.findViewById(ROWS[i]).performClick();
            idle();
            // Tapping row i must select pager page i.
            assertEquals(i, pager.getCurrentItem());
            final View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
            final String text = shown[i];
            waitFor(() -> viewWithText(page, text) != null);
        }
    }

    /** The list's row that shows the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Climbs from the matching view to the list's direct child; null when no attached view
        // shows the text.
        View row = viewWithText(list, text);
        while (row != null && row.getParent() != list) row = (View) row.getParent();
        return row;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
