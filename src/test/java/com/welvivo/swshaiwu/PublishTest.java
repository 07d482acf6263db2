/*
 * Drives FabuActivity under Robolectric from MainActivity's publish tab to a finished post, then
 * reads the post back from the backend to check its photos, category, rating, tags and goods link.
 * Each picker screen is built from the intent FabuActivity recorded as started for a result.
 * answer then hands the picker's result back, so the form state stays in FabuActivity while each
 * picker is a separate activity. Other tests check the order of the form's validation toasts, that
 * a blank tag is dropped and that a goods link without a scheme is refused. Helpers read the
 * private mSelectPath list by reflection and wait for RecyclerView rows to be laid out before
 * tapping them.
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
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvivo.swshaiwu.activity.AddbiaoqianActivity;
import com.welvivo.swshaiwu.activity.AddfenleiActivity;
import com.welvivo.swshaiwu.activity.AddwuActivity;
import com.welvivo.swshaiwu.activity.FabuActivity;
import com.welvivo.swshaiwu.entrance.MainActivity;
import com.welvivo.swshaiwu.pacel.ClassEntity;
import com.welvivo.swshaiwu.pacel.User;
import com.welvivo.swshaiwu.view.itemtouchhelper.ItemTouchHelperAdapter;
import com.welvivo.swshaiwu.view.multiimageselector.MultiImageSelectorActivity;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Publishing a post in FabuActivity, and the rules of its form and pickers. */
public class PublishTest extends AppTest {

    @Test
    public void publishPost() throws Exception {
        // A new logged-in user, so the post list read for its id at the end can be taken at index
        // 0.
        User me = loginNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_fabu).performClick();
        // The tap only records the start; FabuActivity is then built from that intent so it
        // receives the same extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FabuActivity.class.getName(), started.getComponent().getClassName());
        final FabuActivity fabu = Robolectric.buildActivity(FabuActivity.class, started).setup().get();

        // Photos: 5 picked, the first edited, the second dropped, the first two swapped.
        ArrayList<String> picked = jpegs(fabu, 5);
        pickPhotos(fabu, picked);
        final RecyclerView rv = (RecyclerView) fabu.findViewById(R.id.rv_fabu);
        // Tapping a filled photo tile leads to an edit, and the test polls until the first path in
        // mSelectPath names an edited file.
        item(rv, 0).findViewById(R.id.iv_pic).performClick();
        waitFor(() -> paths(fabu).get(0).contains("tusdk_edit_"));
        String edited = paths(fabu).get(0);
        // The delete icon on row 1 removes the second picked photo, the 30-pixel one.
        item(rv, 1).findViewById(R.id.iv_fabudel).performClick();
        ((ItemTouchHelperAdapter) rv.getAdapter()).onItemMove(0, 1);
        // Trace: [p0,p1,p2,p3,p4] becomes [edited,p1,p2,p3,p4], then [edited,p2,p3,p4] after the
        // delete, and the move of 0 to 1 swaps the first two to give [p2,edited,p3,p4].
        assertEquals(Arrays.asList(picked.get(2), edited, picked.get(3), picked.get(4)), paths(fabu));

        // Category, picked in AddfenleiActivity.
        fabu.findViewById(R.id.rl_fenlei).performClick();
        // The request holds the intent used both to build the picker and to route its result back
        // to FabuActivity.
        ShadowActivity.IntentForResult forFenlei = shadowOf(fabu).getNextStartedActivityForResult();
        AddfenleiActivity fenlei = Robolectric.buildActivity(AddfenleiActivity.class, forFenlei.intent).setup().get();
        View shuma = row((RecyclerView) fenlei.findViewById(R.id.id_recyclerview), "数码");
        shuma.performClick();
        row((RecyclerView) fenlei.findViewById(R.id.id_recyclerview), "家居").performClick();
        // Categories are single-choice: tapping 家居 hides the check mark on the 数码 row tapped
        // before it.
        assertEquals("one check", View.GONE, shuma.findViewById(R.id.item_select).getVisibility());
        answer(fabu, forFenlei, fenlei);
        assertEquals("家居", text(fabu, R.id.tv_fenlei));

        // Goods link, saved by AddwuActivity.
        fabu.findViewById(R.id.rl_wupin).performClick();
        ShadowActivity.IntentForResult forWu = shadowOf(fabu).getNextStartedActivityForResult();
        final AddwuActivity wu = Robolectric.buildActivity(AddwuActivity.class, forWu.intent).setup().get();
        ((EditText) wu.findViewById(R.id.et_addwu)).setText("https://shop.example.com/item/42.html");
        wu.findViewById(R.id.bt_addwu).performClick();
        // The picker's result is read only after it has finished, since answer asserts that first.
        waitFor(wu::isFinishing);
        answer(fabu, forWu, wu);
        // The goods row shows only the link's host, not the whole link.
        assertEquals("shop.example.com", text(fabu, R.id.tv_wupin));

        // Tags, added in AddbiaoqianActivity.
        fabu.findViewById(R.id.rl_ppbq).performClick();
        ShadowActivity.IntentForResult forTags = shadowOf(fabu).getNextStartedActivityForResult();
        AddbiaoqianActivity tags = Robolectric.buildActivity(AddbiaoqianActivity.class, forTags.intent).setup().get();
        RecyclerView tagList = (RecyclerView) tags.findViewById(R.id.rv_addbiaoqian);
        // The input row sits after the tags already added, so its position equals the tag count: 0
        // for the first tag and 1 for the second.
        addTag(tagList, 0, "降噪");
        addTag(tagList, 1, "耳机");
        tags.findViewById(R.id.tv_queding).performClick();
        answer(fabu, forTags, tags);
        // The summary shows the first tag and the total count.
        assertEquals("降噪等2个标签", text(fabu, R.id.tv_ppbq));

        // Location: "显示位置信息"; Robolectric has no fix.
        fabu.findViewById(R.id.rl_location).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 and id 1 pick the second entry of the dialog's list.
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> "定位失败".equals(text(fabu, R.id.tv_location)));
        assertFalse(dialog.isShowing());

        // The nanoTime suffix keeps the title unique among posts already on the backend.
        final String title = "降噪耳机开箱" + System.nanoTime();
        ((RatingBar) fabu.findViewById(R.id.rb1)).setRating(4.5f);
        ((EditText) fabu.findViewById(R.id.et_title)).setText(title);
        ((EditText) fabu.findViewById(R.id.et_text)).setText("戴了一个星期，降噪效果很好，地铁里也很安静，续航也够用一整天。");
        fabu.findViewById(R.id.tv_fabu).performClick();
        waitFor(fabu::isFinishing);
        // The toast is read after the screen finishes, so the upload has already answered.
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        JsonNode post = json(Backend.get("/api/evaluation/user/" + me.getId() + "/all")).get("data").get(0);
        assertEquals(title, post.get("title").asText());
        ArrayList<Integer> widths = new ArrayList<>(); // the photos in their order: 40, 20 (edited), 50, 60 pixels
        for (JsonNode photo : post.get("photos")) {
            // Each photo is downloaded and decoded only to read its width, which identifies it
            // because every generated JPEG has a different width.
            widths.add(ImageIO.read(new URL(photo.get("url").asText())).getWidth());
        }
        assertEquals(Arrays.asList(40, 20, 50, 60), widths);
        assertEquals("家居", post.get("classEntity").get("title").asText());
        // The 4.5f rating comes back as the text "4.5".
        assertEquals("4.5", post.get("grade").asText());
        assertEquals("降噪", post.get("tags").get(0).get("title").asText());
        assertEquals("耳机", post.get("tags").get(1).get("title").asText());
        assertEquals("https://shop.example.com/item/42.html", post.get("goodses").get(0).get("oriUrl").asText());
        // TabEvent(1): MainActivity shows 我的.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_content).getVisibility());
        // After publishing, MainActivity has switched to the 我的 tab.
        assertTrue(main.findViewById(R.id.tv_tab_wode).isSelected());
    }

    /** The checks stop at the first missing part, in order: title, 30 characters, 4 photos, category, rating. */
    @Test
    public void publishChecksInOrder() throws Exception {
        // The controller is kept so that recreate can be used further down.
        ActivityController<FabuActivity> controller = Robolectric.buildActivity(FabuActivity.class).setup();
        FabuActivity fabu = controller.get();
        EditText title = (EditText) fabu.findViewById(R.id.et_title);
        EditText text = (EditText) fabu.findViewById(R.id.et_text);
        // A title of only spaces counts as missing, so the title is checked after trimming.
        title.setText("   ");
        assertPublishSays(fabu, "请输入标题");
        title.setText("新耳机");
        // Twenty-nine characters between spaces: the trimmed length 29 is below 30, so the
        // surrounding spaces do not count.
        text.setText("  一二三四五六七八九十一二三四五六七八九十一二三四五六七八九  ");
        assertPublishSays(fabu, "请发表不少于30字的感受喔");
        // Exactly 30 characters passes the length check.
        text.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
        assertPublishSays(fabu, "您至少需要选择4张照片");
        ArrayList<String> photos = jpegs(fabu, 4);
        // Three photos are still below the minimum of four.
        pickPhotos(fabu, new ArrayList<String>(photos.subList(0, 3)));
        assertPublishSays(fabu, "您至少需要选择4张照片");
        // The picker's list is the whole selection, so these 4 paths replace the 3 picked before
        // rather than adding to them.
        pickPhotos(fabu, photos);
        // recreate returns a new instance, so every later lookup has to use the reassigned fabu.
        fabu = controller.recreate().get(); // a rotation keeps the photos and shows them
        // Five items: the 4 photos plus the add tile.
        assertEquals(5, ((RecyclerView) fabu.findViewById(R.id.rv_fabu)).getAdapter().getItemCount());
        assertPublishSays(fabu, "请选择晒物分类");
        fabu.findViewById(R.id.rl_fenlei).performClick();
        ClassEntity c = new ClassEntity();
        c.setId("4");
        c.setTitle("家居");
        // The category result is delivered directly with a fenlei extra and a fenleis list,
        // without building AddfenleiActivity.
        shadowOf(fabu).receiveResult(shadowOf(fabu).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("fenlei", c).putParcelableArrayListExtra("fenleis", new ArrayList<>(Arrays.asList(c))));
        assertPublishSays(fabu, "请为该物评分");
        assertNull(ShadowDialog.getLatestDialog()); // nothing was sent
    }

    @Test
    public void blankTagIsNotAdded() {
        // The tag screen starts with one tag, so its input row is at position 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddbiaoqianActivity.class)
                .putStringArrayListExtra("biaoqians", new ArrayList<>(Arrays.asList("耳机")));
        AddbiaoqianActivity tags = Robolectric.buildActivity(AddbiaoqianActivity.class, intent).setup().get();
        addTag((RecyclerView) tags.findViewById(R.id.rv_addbiaoqian), 1, "   ");
        tags.findViewById(R.id.tv_queding).performClick();
        // A tag made only of spaces is dropped, and the result returns the starting list
        // unchanged.
        assertEquals(Arrays.asList("耳机"), shadowOf(tags).getResultIntent().getStringArrayListExtra("biaoqians"));
    }

    @Test
    public void goodsLinkMustBeHttp() {
        AddwuActivity wu = Robolectric.buildActivity(AddwuActivity.class).setup().get();
        ((EditText) wu.findViewById(R.id.et_addwu)).setText("shop.example.com/item/42");
        wu.findViewById(R.id.bt_addwu).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请输入正确的商品链接", ShadowToast.getTextOfLatestToast());
        assertFalse(wu.isFinishing());
        // A dialog must have been shown during the check, and it is closed again by the time the
        // toast appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void assertPublishSays(FabuActivity fabu, String toast) {
        // The reset keeps a toast from an earlier step from satisfying this assertion.
        ShadowToast.reset();
        fabu.findViewById(R.id.tv_fabu).performClick();
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Taps the add tile and answers as MultiImageSelectorActivity does. */
    private static void pickPhotos(FabuActivity fabu, ArrayList<String> paths) throws Exception {
        RecyclerView rv = (RecyclerView) fabu.findViewById(R.id.rv_fabu);
        // The add tile sits right after the selected photos, at the position equal to their count.
        item(rv, paths(fabu).size()).findViewById(R.id.iv_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(fabu).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The paths go under the select_result key, which is where FabuActivity reads them.
        shadowOf(fabu).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(paths)));
        idle();
    }

    /** Hands the picker's result back to the screen that started it. */
    private static void answer(FabuActivity fabu, ShadowActivity.IntentForResult request, Activity picker) {
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are forwarded, so a cancel would be passed on as
        // a cancel.
        shadowOf(fabu).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Types into the input row at this position and taps 添加. */
    private static void addTag(RecyclerView list, int inputRow, String tag) {
        View row = item(list, inputRow);
        ((EditText) row.findViewById(R.id.et_bqadd)).setText(tag);
        row.findViewById(R.id.bt_add).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static List<String> paths(FabuActivity fabu) throws Exception {
        // Reflection returns the activity's own list object, so later reads and polls see changes
        // made after this call.
        Field f = FabuActivity.class.getDeclaredField("mSelectPath");
        f.setAccessible(true);
        return (List<String>) f.get(fabu);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The laid-out row at this adapter position. */
    private static View item(final RecyclerView rv, final int position) {
        // Until pending adapter updates are applied, the view holder for a just-changed position
        // can be missing, and the cast chain would throw.
        waitFor(() -> !rv.hasPendingAdapterUpdates() && rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of the list that shows this text. */
    private static View row(final RecyclerView rv, final String text) {
        // A one-element array lets the lambda store the match; only attached children are
        // searched, and the last matching child wins.
        final View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (viewWithText(rv.getChildAt(i), text) != null) found[0] = rv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** n small JPEG photos of different widths in the cache dir. */
    private static ArrayList<String> jpegs(Activity activity, int n) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The widths are 20 + 10·i: for n = 5 that gives 20, 30, 40, 50 and 60 pixels, all 20
            // pixels high.
            Bitmap bitmap = Bitmap.createBitmap(20 + 10 * i, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 120, 200));
            // createTempFile gives each call distinct file names in the same cache dir.
            File file = File.createTempFile("photo" + i + "_", ".jpg", activity.getCacheDir());
            try (FileOutputStream o = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, o);
            }
            out.add(file.getAbsolutePath());
        }
        return out;
    }
}
