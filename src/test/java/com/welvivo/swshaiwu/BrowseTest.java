/*
 * Robolectric tests of the app's browse screens against the live local backend. Each test first
 * creates users and posts through the backend helpers, then builds MainActivity or another screen
 * and pumps the looper until the expected row or view appears. rowOf and row find rows by text,
 * scrolling a RecyclerView until each adapter position has a holder. started reads the next Intent
 * an activity fired and open builds the target activity from it, since Robolectric does not start
 * activities on its own. Several tests check login gates: a logged-out action fires LoginActivity,
 * and logIn fills and submits its form.
 */
package com.welvivo.swshaiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivo.swshaiwu.activity.BiaoqianActivity;
import com.welvivo.swshaiwu.activity.DetailActivity;
import com.welvivo.swshaiwu.activity.FabuActivity;
import com.welvivo.swshaiwu.activity.FenleiActivity;
import com.welvivo.swshaiwu.activity.LoginActivity;
import com.welvivo.swshaiwu.activity.SearchActivity;
import com.welvivo.swshaiwu.activity.WebViewActivity;
import com.welvivo.swshaiwu.entrance.MainActivity;
import com.welvivo.swshaiwu.event.ShaiwuEditEvent;
import com.welvivo.swshaiwu.fragment.BiaoqianFragment;
import com.welvivo.swshaiwu.fragment.FenleiFragment;
import com.welvivo.swshaiwu.fragment.GuanzhuFragment;
import com.welvivo.swshaiwu.fragment.RemenFragment;
import com.welvivo.swshaiwu.fragment.ZuixinFragment;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.util.StringUtil;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

/** Browsing: 首页 (热门 / 最新 / 关注), 发现 (分类 / 标签 / search), web pages and the login gates. */
public class BrowseTest extends AppTest {

    private static String unique() {
        // The eight random digits after "139", added to titles and tags so rows from earlier runs
        // cannot match.
        return newMobile().substring(3);
    }

    private static MainActivity main() {
        // setup drives create, start and resume, so the fragments exist before tests look them up.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The view of the MainActivity page shown by a fragment of this class. */
    private static View page(MainActivity activity, Class<? extends Fragment> cls) {
        return fragment(activity, cls).getView();
    }

    private static Fragment fragment(MainActivity activity, Class<? extends Fragment> cls) {
        // First fragment of the class in the activity's support manager; throws AssertionError
        // when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static RecyclerView list(MainActivity activity, Class<? extends Fragment> cls) {
        return (RecyclerView) page(activity, cls).findViewById(R.id.id_recyclerview);
    }

    /** A touch on the shown text: it reaches the text's view or its nearest clickable parent. */
    private static void tap(Activity activity, String text) {
        // Unlike click, this does not click the text view itself: it climbs to the nearest
        // clickable ancestor, as a real touch on a tab label inside a clickable layout would.
        View v = viewWithText(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in " + texts(activity), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.id_recyclerview);
    }

    /** Scrolls the list row by row: the adapter position of the first row showing the text, or -1. */
    private static int rowOf(RecyclerView rv, String text) {
        // Holders exist only for laid-out rows, so an off-screen position gives null until it is
        // scrolled to.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h == null) {
                rv.scrollToPosition(i);
                // Lets the layout pass after scrolling run before the holder is looked up again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                h = rv.findViewHolderForAdapterPosition(i);
            }
            // Returns the first matching position, so the order of equal texts follows the
            // adapter.
            if (h != null && viewWithText(h.itemView, text) != null) return i;
        }
        return -1;
    }

    private static View row(final RecyclerView rv, final String text) {
        // Waits until the row shows, then looks it up again, because the list may have changed
        // since the check.
        waitFor(() -> rowOf(rv, text) >= 0);
        return rv.findViewHolderForAdapterPosition(rowOf(rv, text)).itemView;
    }

    /** The banner carousel, once it shows as the first row of 热门. */
    private static ViewPager banners(RecyclerView rv) {
        // Position 0 holds the banner pager; null until that row is bound.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        return h == null ? null : (ViewPager) h.itemView.findViewById(R.id.vp_remen);
    }

    private static Intent started(Activity activity, Class<?> cls) {
        // Each call consumes the next started intent, so repeated calls see successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Builds and resumes the target with the fired intent.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Types the mobile and password into LoginActivity and taps 登录; waits until it is done. */
    private static void logIn(final LoginActivity login, String mobile) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_psw)).setText(PSW);
        login.findViewById(R.id.bt_login).performClick();
        // Logging in ends with LoginActivity finishing, so that marks success.
        waitFor(() -> login.isFinishing());
    }

    /**
     * Depth-first like viewWithText, but matches by type and also searches hidden views.
     */
    private static View find(View view, Class<?> cls) {
        if (cls.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 热门 shows the backend's banners as the list's first row, and a new post below them. */
    @Test
    public void remenShowsBannersAndNewPost() throws Exception {
        String title = "热门晒物" + unique();
        // The post belongs to another user, so its row should show that user's nickname.
        newPost(otherUser("热门作者")[1], title, "热门");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        final RecyclerView rv = list(activity, RemenFragment.class);

        waitFor(() -> banners(rv) != null);
        // The pager shows exactly as many pages as the backend's banner list holds.
        assertEquals(json(Backend.get("/api/evaluation/banners")).get("data").size(), banners(rv).getAdapter().getCount());
        View post = row(rv, title);
        // Greater than 0 because the banners take row 0.
        assertTrue(rv.getChildAdapterPosition(post) > 0);
        assertTrue(texts(post).contains("热门作者"));

        // a refresh that answers after the screen stopped leaves no banner timer behind it
        final SharedPreferences updated = activity.getSharedPreferences("ptr_classic_last_update", 0);
        final String key = RemenFragment.class.getName();
        // The default 0 covers a fragment that has never stored a time.
        final long before = updated.getLong(key, 0);
        Fragment remen = fragment(activity, RemenFragment.class);
        // The screen is stopped first, so the refresh below answers while it is not shown.
        controller.pause().stop();
        // Posting this event starts the refresh that the next line waits for.
        EventBus.getDefault().post(new ShaiwuEditEvent());
        waitFor(() -> updated.getLong(key, 0) > before);
        // After destroy, the fragment's banner executor must be shut down even though a refresh
        // came after stop.
        controller.destroy();
        // Reads the private field by name, so renaming it in RemenFragment breaks this test.
        Field timer = RemenFragment.class.getDeclaredField("executors");
        timer.setAccessible(true);
        assertTrue(((ExecutorService) timer.get(remen)).isShutdown());
    }

    /** 最新 lists the newest post first. */
    @Test
    public void zuixinShowsNewestFirst() {
        String cookie = otherUser("最新作者")[1];
        String older = "较早的晒物" + unique(), newer = "较新的晒物" + unique();
        newPost(cookie, older, "最新");
        // Posted second, so it is the newer one.
        newPost(cookie, newer, "最新");
        MainActivity activity = main();
        tap(activity, "最新");
        RecyclerView rv = list(activity, ZuixinFragment.class);

        row(rv, newer);
        // A smaller adapter position is nearer the top, so the newer post must come first.
        assertTrue(rowOf(rv, newer) < rowOf(rv, older));
    }

    /** 关注 asks to log in; after logging in there it shows the posts of the people I follow; logging out clears it. */
    @Test
    public void guanzhuAsksLoginThenShowsFollowedPosts() {
        // Registered only; the app is still logged out.
        String mobile = register();
        String[] other = otherUser("被关注的人");
        String title = "关注的晒物" + unique();
        newPost(other[1], title, "关注");
        // Logs this user in on the backend alone, so the follow below is made with that session's
        // cookie.
        Backend.post("/api/user/login", null, "mobile", mobile, "password", StringUtil.md5(PSW));
        Backend.post("/api/user/savefollow", Backend.cookie, "followedid", other[0]);

        MainActivity activity = main();
        tap(activity, "关注");
        RecyclerView rv = list(activity, GuanzhuFragment.class);
        // While logged out the page shows this empty view with a login prompt instead of rows.
        TextView empty = (TextView) page(activity, GuanzhuFragment.class).findViewById(R.id.empty_view);
        assertTrue(empty.isShown());
        assertEquals("请先登录", empty.getText().toString());
        empty.performClick();
        LoginActivity login = open(LoginActivity.class, started(activity, LoginActivity.class));
        logIn(login, mobile);
        // Reached from 关注, login starts nothing more; compare fabuNeedsLogin, where "where" 1
        // leads on.
        assertNull(shadowOf(login).getNextStartedActivity());

        View post = row(rv, title);
        assertTrue(texts(post).contains("被关注的人"));
        // Once followed posts load, the empty view hides.
        assertTrue(!empty.isShown());

        // Logging out must clear the list and bring the prompt back without reopening the page.
        SW.logout(RuntimeEnvironment.getApplication());
        idle();
        assertEquals("请先登录", empty.getText().toString());
        assertTrue(empty.isShown());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    /** 发现 › 分类 shows the seeded categories; 数码 opens FenleiActivity with its new post. */
    @Test
    public void fenleiOpensCategoryPosts() {
        String title = "数码晒物" + unique();
        newPost(otherUser("分类作者")[1], title, "分类");
        MainActivity activity = main();
        tap(activity, "发现");
        RecyclerView grid = list(activity, FenleiFragment.class);
        // Waiting for 服饰 first shows that the seeded categories have loaded.
        row(grid, "服饰");
        row(grid, "数码").performClick();

        FenleiActivity fenlei = open(FenleiActivity.class, started(activity, FenleiActivity.class));
        // FenleiActivity titles itself with the chosen category's name.
        assertEquals("数码", ((TextView) fenlei.findViewById(R.id.tv_title_fenlei)).getText().toString());
        row(list(fenlei), title);
    }

    /** 发现 › 标签 lists a new post's tag, which opens BiaoqianActivity; the search row finds it by keyword. */
    @Test
    public void biaoqianAndSearchOpenTagPosts() {
        // One key goes into both tag and title, so searching by it finds this tag.
        String key = unique();
        String tag = "标签" + key, title = "带标签的晒物" + key;
        newPost(otherUser("标签作者")[1], title, tag);
        MainActivity activity = main();
        tap(activity, "发现");
        tap(activity, "标签");

        row(list(activity, BiaoqianFragment.class), tag).performClick();
        BiaoqianActivity biaoqian = open(BiaoqianActivity.class, started(activity, BiaoqianActivity.class));
        assertEquals(tag, ((TextView) biaoqian.findViewById(R.id.tv_title_fenlei)).getText().toString());
        row(list(biaoqian), title);

        // The search row is tapped on the main screen, which is still on 发现.
        tap(activity, "搜索标签");
        SearchActivity search = open(SearchActivity.class, started(activity, SearchActivity.class));
        ((EditText) search.findViewById(R.id.et_search)).setText(key);
        tap(search, "搜索");
        // Search results list tags; tapping one opens BiaoqianActivity.
        row(list(search), tag).performClick();
        Intent intent = started(search, BiaoqianActivity.class);
        // The chosen tag travels as the "biaoqian" Parcelable extra.
        assertEquals(tag, ((Tag) intent.getParcelableExtra("biaoqian")).getTitle());
    }

    /** A banner opens WebViewActivity on its page; a detail page's goods link opens the goods' page. */
    @Test
    public void bannerAndGoodsOpenWebPages() {
        MainActivity activity = main();
        final RecyclerView rv = list(activity, RemenFragment.class);
        // Also waits for a page view, since the pager is bound before its pages are added.
        waitFor(() -> banners(rv) != null && banners(rv).getChildCount() > 0);
        banners(rv).getChildAt(0).performClick();
        Intent intent = started(activity, WebViewActivity.class);
        // The first page must open the first banner's webUrl as the backend lists it.
        String url = json(Backend.get("/api/evaluation/banners")).get("data").get(0).get("webUrl").asText();
        WebViewActivity web = open(WebViewActivity.class, intent);
        // The shadow reports the last URL the activity's WebView loaded.
        assertEquals(url, shadowOf((WebView) find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertTrue(texts(web).contains("晒 物"));

        String cookie = otherUser("物品作者")[1];
        String goodsUrl = "https://shop.example/item/" + unique() + ".html";
        // The goods record is saved first; its id links it to the post through goodsids.
        JsonNode goods = json(Backend.post("/api/goods/save", cookie, "goodsUrl", goodsUrl)).get("data");
        String img = "aW1hZ2U=";
        JsonNode post = json(Backend.post("/api/evaluation/post", cookie, "title", "带链接的晒物" + unique(),
                "content", "这是一段超过三十个字的晒物正文，用来说明这件东西的好处和不足之处。", "grade", "4.5",
                "classid", "1", "goodsids", goods.get("id").asText(),
                "images", img + "," + img + "," + img + "," + img)).get("data");
        // Only the id is set, so the detail screen must load the rest from the backend.
        Shaiwu shaiwu = new Shaiwu();
        shaiwu.setId(post.get("id").asText());
        final DetailActivity detail = open(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DetailActivity.class).putExtra("data", shaiwu).putExtra("picPosition", 0));
        // Waits until some shown view's text is exactly the goods URL's host, which means the
        // detail and its goods have loaded.
        waitFor(() -> viewWithText(detail.getWindow().getDecorView(), "shop.example") != null);
        detail.findViewById(R.id.dt_wupin).performClick();
        intent = started(detail, WebViewActivity.class);
        // The goods link hands its URL and a fixed title to WebViewActivity through the "weburl"
        // and "title" extras.
        assertEquals(goodsUrl, intent.getStringExtra("weburl"));
        assertEquals("物品详情", intent.getStringExtra("title"));
    }

    /** Rule: 发布 logged out asks to log in (where 1); logging in there goes on to FabuActivity, and then 发布 opens it at once. */
    @Test
    public void fabuNeedsLogin() {
        String mobile = register();
        MainActivity activity = main();
        activity.findViewById(R.id.tv_tab_fabu).performClick();
        Intent intent = started(activity, LoginActivity.class);
        // The default 0 would also catch an intent with no "where" extra at all.
        assertEquals(1, intent.getIntExtra("where", 0));

        LoginActivity login = open(LoginActivity.class, intent);
        logIn(login, mobile);
        // With "where" 1, a finished login goes on to FabuActivity instead of just closing.
        started(login, FabuActivity.class);
        // The logged-in user's username is the mobile typed in.
        assertEquals(mobile, SW.user(login).getUsername());

        activity.findViewById(R.id.tv_tab_fabu).performClick();
        // Once logged in, 发布 opens FabuActivity directly.
        started(activity, FabuActivity.class);
    }

    /** Rule: liking a 热门 row while logged out asks to log in and likes nothing. */
    @Test
    public void listLikeNeedsLogin() {
        String title = "未登录点赞" + unique();
        // The id is kept to read the post's like count from the backend afterwards.
        String id = newPost(otherUser("点赞作者")[1], title, "点赞").get("id").asText();
        MainActivity activity = main();
        final RecyclerView rv = list(activity, RemenFragment.class);
        // Waits for the banners as a sign that 热门 has loaded.
        waitFor(() -> banners(rv) != null);
        row(rv, title).findViewById(R.id.item_love).performClick();
        idle();

        started(activity, LoginActivity.class);
        // The like count stays "0", so nothing reached the backend before the login gate.
        assertEquals("0", json(Backend.get("/api/evaluation/" + id)).get("data").get("thumbupCount").asText());
    }
}
