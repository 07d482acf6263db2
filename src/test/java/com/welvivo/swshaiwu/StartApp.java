package com.welvivo.swshaiwu;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welvivo.swshaiwu.entrance.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, as the launcher does it: `mvn test -Dtest=StartApp` opens MainActivity on the
 * backend stand-in (after a user there has posted), waits for 首页 › 热门, prints the texts on screen and writes target/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        newPost(otherUser("小晒")[1], "入手一副降噪耳机", "耳机,数码");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View hot = activity.findViewById(R.id.vp_shouye);
        waitFor(() -> viewWithText(hot, "分享") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("On screen: " + texts(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
