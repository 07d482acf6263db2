// Stand-in for TuSDK's TuSdkResult (org.lasque.tusdk.core): an image handed to or returned by the
// editor stand-in; the photo editor is not rebuilt.
package org.lasque.tusdk.core;

import android.graphics.Bitmap;

import org.lasque.tusdk.core.struct.ImageSqlInfo;

import java.io.File;

public class TuSdkResult {

    public Bitmap image;
    public ImageSqlInfo imageSqlInfo;
    public File imageFile;
}
