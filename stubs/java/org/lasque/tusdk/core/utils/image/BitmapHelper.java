// Stand-in for TuSDK's BitmapHelper (org.lasque.tusdk.core.utils.image): reads a picture file with
// Android's BitmapFactory; the photo editor is not rebuilt.
package org.lasque.tusdk.core.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapHelper {

    /** The decoded picture, or null when the file is missing or not a picture. */
    public static Bitmap getBitmap(File file) {
        if (file == null) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
