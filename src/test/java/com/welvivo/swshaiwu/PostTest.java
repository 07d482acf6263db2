/*
 * Tests the post detail screen, list rows, comment box, sharing, reposting and the owner menu
 * under Robolectric against a live backend. Each test checks both what the screens show and what
 * the backend holds afterwards. Every test first creates fresh users and posts through Backend,
 * tagged with the suffix from uniq so runs don't collide. It then builds an activity with the same
 * intent extras the app passes, clicks views, and lets the main looper run with waitFor or idle
 * before asserting. Backend answers are read as JSON through detailJson, comments and ids, and
 * notice lists through get with the receiving user's cookie.
 */
package com.welvivo.swshaiwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvivo.swshaiwu.activity.BiaoqianActivity;
import com.welvivo.swshaiwu.activity.CommentActivity;
import com.welvivo.swshaiwu.activity.DetailActivity;
import com.welvivo.swshaiwu.activity.FabuActivity;
import com.welvivo.swshaiwu.activity.LoginActivity;
import com.welvivo.swshaiwu.activity.TransActivity;
import com.welvivo.swshaiwu.activity.UserActivity;
import com.welvivo.swshaiwu.activity.WebViewActivity;
import com.welvivo.swshaiwu.entrance.MainActivity;
import com.welvivo.swshaiwu.event.ShaiwuEditEvent;
import com.welvivo.swshaiwu.instrumentation.SW;
import com.welvivo.swshaiwu.pacel.Shaiwu;
import com.welvivo.swshaiwu.pacel.Tag;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.util.StringUtil;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** A post's detail, likes and follows, comments and replies, share and repost, edit and delete. */
public class PostTest extends AppTest {

    @Test
    public void detailShowsThePostThePhotosAndTheViewer() {
        // The suffix makes titles, tags and nicknames unique to this run, so viewWithText and the
        // backend lists match only this test's data.
        final String u = uniq();
        String[] author = otherUser("晒主" + u);
        // The goods link is saved first because its id goes into the post's goodsids, which gives
        // the detail page a goods row to check.
        String goods = json(Backend.post("/api/goods/save", null, "goodsUrl", "https://mall.example/i/" + u))
                .get("data").get("id").asText();
        // post() sends four images and grade 4.5, which is where the pager count of 4 and the
        // rating of 4.5 asserted below come from.
        String id = post(author[1], "详情" + u, "甲" + u + ",乙" + u, goods).get("id").asText();
        // One like and one comment, from two other users, account for the single like avatar, the
        // single comment and the "1" on the like button.
        Backend.post("/api/evaluation/" + id + "/thumbup", otherUser("赞者" + u)[1]);
        Backend.post("/api/evaluation/" + id + "/commitComment", otherUser("评者" + u)[1], "content", "好用吗" + u);

        // Only the id is set in the passed Shaiwu, so everything asserted below must come from the
        // page's own load from the backend.
        final DetailActivity a = detail(byId(id)); // as a notice or a push opens it: the id only
        // The title appearing marks the end of that load; the following asserts read fields filled
        // by the same answer.
        waitFor(() -> ("详情" + u).equals(text(a, R.id.dt_title)));
        assertEquals("晒主" + u, text(a, R.id.dt_name));
        assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.dt_rate)).getRating(), 0.01f);
        assertEquals(Arrays.asList("甲" + u, "乙" + u), texts(a.findViewById(R.id.dt_tags)));
        // The row shows only the host of the goods url, while the click below hands the full url
        // to WebViewActivity as "weburl".
        assertEquals("mall.example", text(a, R.id.tv_wupin));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.dt_loves)).getChildCount());
        assertTrue(texts(a.findViewById(R.id.dt_comments)).containsAll(Arrays.asList("评者" + u, "好用吗" + u)));
        assertEquals("(共有1条评论)", text(a, R.id.tv_comment_count));
        assertEquals("1", text(a, R.id.detail_love));
        a.findViewById(R.id.dt_wupin).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://mall.example/i/" + u, web.getStringExtra("weburl"));

        // the photos pager; a tap opens the full-screen viewer on the same photo
        final ViewPager pager = (ViewPager) a.findViewById(R.id.vp_detail);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        // The indicator counts from one: item 1 of 4 reads "2/4".
        assertEquals("2/4", text(a, R.id.tv_indicator));
        final ViewPager hvp = (ViewPager) a.findViewById(R.id.hvp);
        // getChildAt(0) is only some attached page view; the viewer opens on the pager's current
        // item, 1, as the next asserts show.
        pager.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, hvp.getVisibility());
        assertEquals(1, hvp.getCurrentItem());
        assertEquals("2/4", text(a, R.id.tv_indicator2));
        // back closes the viewer, not the page
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Waits until the viewer is hidden and the scroll view is back; the page itself must still
        // be open.
        waitFor(() -> hvp.getVisibility() == View.GONE && a.findViewById(R.id.scroll_view).isShown());
        assertFalse(a.isFinishing());
        // a tap on the full-screen photo closes it too
        pager.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, hvp.getVisibility());
        // The viewer's page holds a pv view, and a click on it hides the viewer.
        View page = hvp.getChildAt(0);
        page.findViewById(R.id.pv).performClick();
        waitFor(() -> hvp.getVisibility() == View.GONE);

        // after an edit that changed the photos the pager shows the new ones, not the pages it had
        final View oldPhoto = pager.getChildAt(0);
        String img = "aW1hZ2U=";
        // The edit names the post through evaluationid and sends five images instead of four, with
        // the other fields as post() sent them.
        Backend.post("/api/evaluation/post", author[1], "evaluationid", id, "title", "详情" + u,
                "content", "这是一段超过三十个字的晒物正文，用来说明这件东西的好处和不足之处。", "grade", "4.5",
                "classid", "1", "images", img + "," + img + "," + img + "," + img + "," + img);
        // The ShaiwuEditEvent on the default EventBus makes the open page reload; the page count
        // moving from 4 to 5 shows the new images arrived.
        EventBus.getDefault().post(new ShaiwuEditEvent());
        waitFor(() -> pager.getAdapter().getCount() == 5);
        assertEquals(null, oldPhoto.getParent());

        // a post that isn't there
        final DetailActivity none = detail(byId("9" + u));
        waitFor(none::isFinishing);
        assertEquals("文章不存在或者已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeAndFollowOnTheDetailPage() {
        final String u = uniq();
        User me = loginNewUser();
        String[] author = otherUser("作者" + u);
        JsonNode post = newPost(author[1], "点赞" + u, "赞" + u);
        String id = post.get("id").asText();
        // The Shaiwu built from post still holds the counts from before this like, so seeing "1"
        // proves the page refreshes counts from the backend.
        Backend.post("/api/evaluation/" + id + "/thumbup", otherUser("先赞" + u)[1]); // after the list was read

        final DetailActivity a = detail(shaiwu(post)); // as a list row opens it
        waitFor(() -> "1".equals(text(a, R.id.detail_love)));
        // The logged-in user's like raises the count to 2 and adds a second avatar; the backend
        // count must agree.
        a.findViewById(R.id.detail_love).performClick();
        waitFor(() -> "2".equals(text(a, R.id.detail_love)));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.dt_loves)).getChildCount());
        assertEquals("2", detailJson(id).get("thumbupCount").asText());
        // A second like by the same user is refused with a toast, and the backend count stays at
        // 2.
        a.findViewById(R.id.detail_love).performClick();
        waitFor(() -> "已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", detailJson(id).get("thumbupCount").asText());

        a.findViewById(R.id.tv_guanzhu).performClick();
        waitFor(() -> "已关注".equals(text(a, R.id.tv_guanzhu)));
        // followedUsers is read for the logged-in user's id; the author must appear in it after
        // the follow.
        assertTrue(ids(Backend.get("/api/user/" + me.getId() + "/followedUsers")).contains(author[0] + " "));
    }

    @Test
    public void likeAndFollowInLists() {
        final String u = uniq();
        User me = loginNewUser();
        String[] author = otherUser("列作" + u);
        JsonNode post = newPost(author[1], "列表" + u, "列" + u);
        String id = post.get("id").asText();

        // a row of ShaiwuAdapter (the posts of a tag)
        Tag tag = new Tag();
        // The Tag extra needs only an id and a title; the id is that of the post's first tag.
        tag.setId(post.get("tags").get(0).get("id").asText());
        tag.setTitle("列" + u);
        final BiaoqianActivity b = Robolectric.buildActivity(BiaoqianActivity.class,
                new Intent(app(), BiaoqianActivity.class).putExtra("biaoqian", tag)).setup().get();
        // Rows arrive after an async load, so the test polls the window's view tree for this
        // post's title.
        waitFor(() -> viewWithText(decor(b), "列表" + u) != null);
        final View row = row(viewWithText(decor(b), "列表" + u));
        assertEquals("0", ((TextView) row.findViewById(R.id.item_love)).getText().toString());
        row.findViewById(R.id.item_love).performClick();
        // The row is looked up again on every poll instead of reusing row, and its like count must
        // become "1".
        waitFor(() -> "1".equals(((TextView) row(viewWithText(decor(b), "列表" + u)).findViewById(R.id.item_love))
                .getText().toString()));
        assertEquals("1", detailJson(id).get("thumbupCount").asText());

        // a row of UserAdapter (the author's fans on the author's page)
        final String[] fan = otherUser("粉丝" + u);
        // The fan follows the author on the backend, so the author's fan list has a row for the
        // fan that the logged-in user does not follow yet.
        Backend.post("/api/user/savefollow", fan[1], "followedid", author[0]);
        User a = new User();
        a.setId(author[0]);
        a.setNickname("列作" + u);
        final UserActivity page = Robolectric.buildActivity(UserActivity.class,
                new Intent(app(), UserActivity.class).putExtra("user", a)).setup().get();
        // ll_wdfs switches the user page to the fans list, whose rows come from UserAdapter.
        page.findViewById(R.id.ll_wdfs).performClick();
        waitFor(() -> viewWithText(decor(page), "粉丝" + u) != null);
        View fanRow = row(viewWithText(decor(page), "粉丝" + u));
        assertEquals("关注", ((TextView) fanRow.findViewById(R.id.tv_guanzhu)).getText().toString());
        // Following from the fan row makes the logged-in user follow the fan, which followedUsers
        // then shows.
        fanRow.findViewById(R.id.tv_guanzhu).performClick();
        waitFor(() -> "已关注".equals(((TextView) row(viewWithText(decor(page), "粉丝" + u))
                .findViewById(R.id.tv_guanzhu)).getText().toString()));
        assertTrue(ids(Backend.get("/api/user/" + me.getId() + "/followedUsers")).contains(fan[0] + " "));
    }

    @Test
    public void commentOnTheDetailPageAndReplyInTheCommentList() {
        final String u = uniq();
        loginNewUser();
        String[] author = otherUser("帖主" + u);
        String[] other = otherUser("老评" + u);
        JsonNode post = newPost(author[1], "评论" + u, "评" + u);
        String id = post.get("id").asText();
        // Another user's comment exists beforehand, so the detail list has a row and
        // CommentActivity has a comment to reply to.
        Backend.post("/api/evaluation/" + id + "/commitComment", other[1], "content", "先评" + u);

        final DetailActivity a = detail(shaiwu(post));
        final View list = a.findViewById(R.id.dt_comments);
        waitFor(() -> viewWithText(list, "先评" + u) != null);
        a.findViewById(R.id.detail_comment).performClick();
        idle();
        // commentDialog lets 400 ms of looper time pass before reading the dialog; the box starts
        // empty for a fresh comment.
        Dialog d = commentDialog(a);
        assertEquals("", ((EditText) d.findViewById(R.id.et_comment)).getText().toString());
        ((EditText) d.findViewById(R.id.et_comment)).setText("详情评" + u);
        d.findViewById(R.id.bt_send).performClick();
        waitFor(() -> viewWithText(list, "详情评" + u) != null);
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
        // Index 0 of the backend's comments is the one just sent, so the newest comment comes
        // first.
        assertEquals("详情评" + u, comments(id).get(0).get("content").asText());

        // CommentActivity as ShaiwuAdapter's comment button starts it; reply to the other's comment
        final CommentActivity c = commentList(post);
        waitFor(() -> viewWithText(decor(c), "先评" + u) != null);
        // A tap on a comment row opens the box pre-filled with a reply prefix naming that
        // comment's author; append keeps the prefix.
        row(viewWithText(decor(c), "先评" + u)).performClick();
        idle();
        EditText et = (EditText) commentDialog(c).findViewById(R.id.et_comment);
        assertEquals("回复@老评" + u + "：", et.getText().toString());
        et.append("谢谢" + u);
        commentDialog(c).findViewById(R.id.bt_send).performClick();
        final String reply = "回复@老评" + u + "：谢谢" + u;
        waitFor(() -> viewWithText(decor(c), reply) != null);
        assertEquals(reply, comments(id).get(0).get("content").asText());
        // The notice list is read with the other user's cookie, since the reply went to that user;
        // its type is 5 and it points at this post.
        JsonNode notice = json(get("/api/notice/comment", other[1])).get("data").get(0);
        assertEquals("5", notice.get("type").asText());
        assertEquals(id, notice.get("toContentId").asText());
    }

    @Test
    public void shareAPostOrTheAppAndRepostWithWords() {
        final String u = uniq();
        User me = loginNewUser();
        String[] author = otherUser("原作" + u);
        JsonNode post = newPost(author[1], "转发" + u, "转" + u);
        String id = post.get("id").asText();

        DetailActivity a = detail(shaiwu(post));
        a.findViewById(R.id.detail_share).performClick();
        // shared() reads the chooser that was started; its text must hold the post title and a
        // link built from the post id.
        String text = shared(a);
        assertTrue(text, text.contains("转发" + u));
        assertTrue(text, text.contains("http://app.sharing.example/html/detail.html?id=" + id));

        a.findViewById(R.id.detail_send).performClick();
        // TransActivity is built from the exact intent detail_send started, so it gets the same
        // extras the app passes.
        final TransActivity t = Robolectric.buildActivity(TransActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("转发" + u, text(t, R.id.tv_title));
        ((EditText) t.findViewById(R.id.et_trans)).setText("值得一看" + u);
        t.findViewById(R.id.bt_send).performClick();
        waitFor(t::isFinishing);
        assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
        // The newest entry of the logged-in user's posts is the repost: the original id,
        // isTransfer true and the words typed.
        JsonNode repost = json(Backend.get("/api/evaluation/user/" + me.getId() + "/all")).get("data").get(0);
        assertEquals(id, repost.get("id").asText());
        assertEquals("true", repost.get("isTransfer").asText());
        assertEquals("值得一看" + u, repost.get("tTransferText").asText());
        // The author, read with the author's cookie, gets a notice of type 2 pointing at the post.
        JsonNode notice = json(get("/api/notice/transfer", author[1])).get("data").get(0);
        assertEquals("2", notice.get("type").asText());
        assertEquals(id, notice.get("toContentId").asText());

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app-wide share button sits on the tab reached by clicking that tab's text.
        click(m, "我的");
        m.findViewById(R.id.iv_share).performClick();
        assertTrue(shared(m).contains("推荐你加入晒物"));
    }

    @Test
    public void ownerEditsOrDeletesThePost() {
        final String u = uniq();
        User me = loginNewUser();
        // cookieOf(me) logs the app's user into Backend, so this post belongs to the logged-in
        // user and the more button shows.
        JsonNode post = newPost(cookieOf(me), "自己" + u, "己" + u);
        String id = post.get("id").asText();
        // MainActivity is created before the delete so it is alive when the delete finishes; the
        // last assert reads its selected tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        final DetailActivity a = detail(shaiwu(post));
        View more = a.findViewById(R.id.iv_detail_more);
        assertTrue(more.isShown());
        more.performClick();
        pick(1); // 编辑
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(FabuActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the post as "shaiwu", and FabuActivity built from it must fill
        // its title field.
        assertEquals("自己" + u, ((Shaiwu) edit.getParcelableExtra("shaiwu")).getTitle());
        FabuActivity f = Robolectric.buildActivity(FabuActivity.class, edit).setup().get();
        assertEquals("自己" + u, text(f, R.id.et_title));

        more.performClick();
        pick(0); // 删除
        // In this confirm dialog the negative button confirms; ownerAndNonOwnerRules shows that
        // the positive one cancels.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确认
        waitFor(a::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // After the delete the backend answers a null data node for the id.
        assertTrue(json(Backend.get("/api/evaluation/" + id)).get("data").isNull());
        assertTrue(main.findViewById(R.id.tv_tab_wode).isSelected()); // TabEvent(1): 我的 › 我的晒物
    }

    // rules and error paths

    @Test
    public void loggedOutActionsAskToLogIn() {
        final String u = uniq();
        String[] author = otherUser("外作" + u);
        JsonNode post = newPost(author[1], "未登录" + u, "外" + u);
        String id = post.get("id").asText();

        // With nobody logged in, the more button and the goods row stay hidden, and each action
        // must lead to the login screen.
        final DetailActivity a = detail(shaiwu(post));
        // The no-comments text appears once the page has loaded its comments.
        waitFor(() -> "暂无评论".equals(text(a, R.id.tv_comment_count)));
        assertFalse(a.findViewById(R.id.iv_detail_more).isShown());
        assertFalse(a.findViewById(R.id.ll_wpxq).isShown()); // no goods link
        // Like, comment and follow are each clicked in turn; idle runs posted work before
        // assertLogin reads the next started activity.
        for (int view : new int[]{R.id.detail_love, R.id.detail_comment, R.id.tv_guanzhu}) {
            a.findViewById(view).performClick();
            idle();
            assertLogin(a);
        }
        // The repost screen itself opens without a login; only its send button asks for one.
        a.findViewById(R.id.detail_send).performClick();
        TransActivity t = Robolectric.buildActivity(TransActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((EditText) t.findViewById(R.id.et_trans)).setText("看看" + u);
        t.findViewById(R.id.bt_send).performClick();
        assertLogin(t);
        CommentActivity c = commentList(post);
        click(c, "写评论");
        assertLogin(c);
        idle();
        // Nothing reached the backend: zero likes and no repost notice for the author.
        assertEquals("0", detailJson(id).get("thumbupCount").asText());
        assertEquals(0, json(get("/api/notice/transfer", author[1])).get("data").size());
    }

    @Test
    public void commentBoxOnTheDetailPage() {
        final String u = uniq();
        loginNewUser();
        String[] author = otherUser("盒主" + u);
        String[] other = otherUser("盒评" + u);
        JsonNode post = newPost(author[1], "评论框" + u, "盒" + u);
        String id = post.get("id").asText();
        Backend.post("/api/evaluation/" + id + "/commitComment", other[1], "content", "问" + u);
        final DetailActivity a = detail(shaiwu(post));
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.dt_comments);
        waitFor(() -> viewWithText(list, "问" + u) != null);

        // nothing typed: it asks for words and stays open; the close button closes it
        a.findViewById(R.id.detail_comment).performClick();
        idle();
        Dialog d = commentDialog(a);
        // An empty send must show a toast and keep the box open, and must store nothing.
        d.findViewById(R.id.bt_send).performClick();
        assertEquals("请输入评论", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        d.findViewById(R.id.iv_close).performClick();
        // Advancing the looper 200 ms gives the close time to take effect before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(d.isShowing());
        // Only the comment made before the page opened exists, so neither the empty send nor the
        // close stored anything.
        assertEquals(1, comments(id).size());

        // a tap on a comment of the list answers it
        row(list, viewWithText(list, "问" + u)).performClick();
        idle();
        EditText et = (EditText) commentDialog(a).findViewById(R.id.et_comment);
        assertEquals("回复@盒评" + u + "：", et.getText().toString());
        et.append("答" + u);
        commentDialog(a).findViewById(R.id.bt_send).performClick();
        final String reply = "回复@盒评" + u + "：答" + u;
        waitFor(() -> viewWithText(list, reply) != null);
        // The new reply is the list's first child; in that row's texts, index 2 holds the comment
        // text.
        assertEquals(reply, texts(list.getChildAt(0)).get(2)); // on top
        assertEquals(reply, comments(id).get(0).get("content").asText());
    }

    @Test
    public void commentListWithoutCommentsTakesTheFirstOne() {
        final String u = uniq();
        loginNewUser();
        JsonNode post = newPost(otherUser("空主" + u)[1], "空评" + u, "空" + u);
        final CommentActivity c = commentList(post);
        // With no comments the empty view shows and the pull-to-refresh list stays hidden; the
        // first comment swaps them.
        waitFor(() -> c.findViewById(R.id.empty_view).isShown());
        assertFalse(c.findViewById(R.id.vg_ptr).isShown());
        // click finds the view by its text in the activity and clicks it.
        click(c, "写评论");
        ((EditText) commentDialog(c).findViewById(R.id.et_comment)).setText("沙发" + u);
        commentDialog(c).findViewById(R.id.bt_send).performClick();
        waitFor(() -> viewWithText(decor(c), "沙发" + u) != null);
        assertFalse(c.findViewById(R.id.empty_view).isShown());
        assertEquals("沙发" + u, comments(post.get("id").asText()).get(0).get("content").asText());
    }

    @Test
    public void ownerAndNonOwnerRules() {
        final String u = uniq();
        User me = loginNewUser();
        String cookie = cookieOf(me);
        String mine = newPost(cookie, "我晒" + u, "规" + u).get("id").asText();
        String[] other = otherUser("他人" + u);
        JsonNode his = newPost(other[1], "他晒" + u, "规" + u);

        // Another user's post never shows the more menu.
        assertFalse(detail(shaiwu(his)).findViewById(R.id.iv_detail_more).isShown());

        // The Shaiwu comes from the backend detail of the user's own post, so the page knows the
        // author is the logged-in user.
        final DetailActivity a = detail(shaiwu(detailJson(mine)));
        a.findViewById(R.id.tv_guanzhu).performClick(); // the follow button on my own post
        waitFor(() -> "不能关注自己".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("关注", text(a, R.id.tv_guanzhu));
        a.findViewById(R.id.iv_detail_more).performClick();
        // pick(0) opens the delete confirm, and the positive button cancels it, so the page stays
        // and the post remains on the backend.
        pick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 取消
        idle();
        assertFalse(a.isFinishing());
        assertFalse(detailJson(mine).isNull());
    }

    @Test
    public void actionsOnAPostDeletedMeanwhileFail() {
        final String u = uniq();
        User me = loginNewUser();
        String cookie = cookieOf(me);
        JsonNode post = newPost(cookie, "删了" + u, "删" + u);
        String id = post.get("id").asText();
        final DetailActivity a = detail(shaiwu(post));
        waitFor(() -> "暂无评论".equals(text(a, R.id.tv_comment_count)));
        // The delete happens on the backend after the page has loaded, so the page still shows the
        // post while every action on it fails.
        Backend.post("/api/evaluation/" + id + "/delete", cookie); // from another phone

        a.findViewById(R.id.detail_comment).performClick();
        idle();
        ((EditText) commentDialog(a).findViewById(R.id.et_comment)).setText("还在吗" + u);
        commentDialog(a).findViewById(R.id.bt_send).performClick();
        // The latest dialog after send is the progress dialog; its closing means the request has
        // come back.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("文章不存在或者已删除", ShadowToast.getTextOfLatestToast());
        // The failed comment adds no row to the list.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.dt_comments)).getChildCount());

        a.findViewById(R.id.detail_send).performClick();
        final TransActivity t = Robolectric.buildActivity(TransActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        final View send = t.findViewById(R.id.bt_send);
        send.performClick();
        // The button is disabled while the request runs and enabled again when it fails, and the
        // screen stays open.
        assertFalse(send.isEnabled());
        waitFor(send::isEnabled);
        assertFalse(t.isFinishing());

        // Clearing the toasts ensures the last assert sees only the toast from this delete.
        ShadowToast.reset();
        a.findViewById(R.id.iv_detail_more).performClick();
        pick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the confirm, the latest dialog is the progress shown while deleting; it must close
        // with the not-found toast and the page open.
        final Dialog deleting = ShadowDialog.getLatestDialog();
        assertTrue(deleting.isShowing());
        waitFor(() -> !deleting.isShowing());
        assertEquals("文章不存在或者已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /**
     * Robolectric's getNextStartedActivity takes the intent off the queue, so each call checks a
     * new start.
     */
    private static void assertLogin(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing "where" extra fail; the login must be asked for with
        // where 0.
        assertEquals(0, next.getIntExtra("where", -1));
    }

    // helpers

    private static String uniq() {
        // Drops the first three characters of newMobile's value; the rest serves as the per-run
        // suffix.
        return newMobile().substring(3);
    }

    private static android.app.Application app() {
        // The application is the context every intent in this class is built with.
        return RuntimeEnvironment.getApplication();
    }

    private static View decor(Activity a) {
        // The decor view is the root of the activity's window, so viewWithText searches everything
        // the activity shows.
        return a.getWindow().getDecorView();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row (a RecyclerView's child) that holds the view. */
    private static View row(View v) {
        // With a null list, only a RecyclerView parent stops the climb.
        return row(null, v);
    }

    /** The child of the list (a RecyclerView, or the given group) that holds the view. */
    private static View row(ViewGroup list, View v) {
        while (!(v.getParent() instanceof RecyclerView) && v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** CommentActivity started as ShaiwuAdapter's comment button does. */
    private static CommentActivity commentList(JsonNode post) {
        // The cast selects the Parcelable overload of putExtra for the "shaiwu" extra.
        return Robolectric.buildActivity(CommentActivity.class,
                new Intent(app(), CommentActivity.class).putExtra("shaiwu", (Parcelable) shaiwu(post))).setup().get();
    }

    /** DetailActivity started as SW.startDetailActivity does. */
    private static DetailActivity detail(Shaiwu s) {
        // "data" holds the post and "picPosition" 0 picks the first photo for the pager.
        Intent intent = new Intent(app(), DetailActivity.class).putExtra("data", s).putExtra("picPosition", 0);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static Shaiwu byId(String id) {
        // A Shaiwu with only its id set, as a notice opens the page.
        Shaiwu s = new Shaiwu();
        s.setId(id);
        return s;
    }

    private static Shaiwu shaiwu(JsonNode post) {
        try {
            // Round-trips the backend JSON through the app's own mapper, so the object holds what
            // the backend returned; IOException becomes unchecked so callers need no throws.
            return SW.mapper().readValue(post.toString(), Shaiwu.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode detailJson(String id) {
        // The "data" node of the detail answer; it is a null node once the post is deleted.
        return json(Backend.get("/api/evaluation/" + id)).get("data");
    }

    private static JsonNode comments(String id) {
        // Comments come newest first, which is why the tests read index 0 for the one just sent.
        return json(Backend.get("/api/evaluation/" + id + "/comments")).get("data");
    }

    /**
     * Joins the ids of a users answer, each followed by a space; callers match id plus space, so
     * an id can't match the start of a longer one.
     */
    private static String ids(String usersAnswer) {
        StringBuilder out = new StringBuilder();
        for (JsonNode user : json(usersAnswer).get("data")) out.append(user.get("id").asText()).append(' ');
        return out.toString();
    }

    /** The comment box that the activity shows, once the keyboard is up (a user types after that). */
    private static Dialog commentDialog(FragmentActivity a) {
        // Lets 400 ms of looper time pass, then fetches the dialog fragment by its tag from the
        // support fragment manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CommentDialogFragment")).getDialog();
    }

    /** Picks an item of the latest AlertDialog's list. */
    private static void pick(int which) {
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A click on item which of the dialog's list, with position and id both set to which and
        // no view.
        menu.getListView().performItemClick(null, which, which);
        idle();
    }

    /** The text of the share sheet that the activity started. */
    private static String shared(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT; its EXTRA_TEXT is the
        // shared text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A post with a goods link, made on the backend. */
    private static JsonNode post(String cookie, String title, String tags, String goodsIds) {
        // Four copies of the same image, grade 4.5 and a fixed body; the detail test's edit sends
        // the same fields with five images.
        String img = "aW1hZ2U=";
        return json(Backend.post("/api/evaluation/post", cookie, "title", title,
                "content", "这是一段超过三十个字的晒物正文，用来说明这件东西的好处和不足之处。", "grade", "4.5",
                "classid", "1", "tags", tags, "goodsids", goodsIds,
                "images", img + "," + img + "," + img + "," + img)).get("data");
    }

    /** A backend session of the app's logged-in user. */
    private static String cookieOf(User me) {
        // Logs into Backend with the user's username as mobile and the md5 of PSW; Backend.cookie
        // then holds that session.
        Backend.post("/api/user/login", null, "mobile", me.getUsername(), "password", StringUtil.md5(PSW));
        return Backend.cookie;
    }

    /** A GET with a session cookie (the notice lists). */
    private static String get(String path, String cookie) {
        try {
            // Opens a plain connection to the local backend on port 80 with the raw cookie header,
            // and decodes the body as UTF-8; any IOException becomes unchecked.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80" + path).openConnection();
            c.setRequestProperty("Cookie", cookie);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
