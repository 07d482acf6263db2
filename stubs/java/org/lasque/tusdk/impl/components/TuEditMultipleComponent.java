// Stand-in for TuSDK's TuEditMultipleComponent (org.lasque.tusdk.impl.components). The photo
// editor is not rebuilt: showComponent writes the given image to a new JPEG file in the app's
// cache dir and reports it to the delegate, on the main thread, as the edited result
// (result.imageSqlInfo.path, result.imageFile, result.image).
package org.lasque.tusdk.impl.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.ImageSqlInfo;
import org.lasque.tusdk.modules.components.TuSdkComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TuEditMultipleComponent extends TuSdkComponent {

    private final TuEditMultipleComponentOption componentOption = new TuEditMultipleComponentOption();

    public TuEditMultipleComponent(Activity activity, TuSdkComponentDelegate delegate) {
        super(activity, delegate);
    }

    public TuEditMultipleComponentOption componentOption() {
        return componentOption;
    }

    public void showComponent() {
        if (image == null) {
            Log.w("TuEditMultiple", "no image to edit");
            return;
        }
        final TuSdkResult result = new TuSdkResult();
        try {
            File file = File.createTempFile("tusdk_edit_", ".jpg", activity.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
            result.image = image;
            result.imageFile = file;
            result.imageSqlInfo = new ImageSqlInfo();
            result.imageSqlInfo.path = file.getAbsolutePath();
        } catch (IOException e) {
            Log.w("TuEditMultiple", "cannot write the edited image", e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (delegate != null) delegate.onComponentFinished(result, null, null);
            }
        });
    }
}
