package com.welvivo.swshaiwu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files and JPEGs: cache files for uploads, compression of photos, reading and writing files.
 * Failures are logged and leave the destination as it is.
 */
public class IoUtil {

    /** Longest side of a photo compressed by compressV2. */
    private static final int V2_MAX_SIDE = 1280;
    /** compressV2 lowers the quality until the JPEG is smaller than this. */
    private static final int V2_MAX_BYTES = 200 * 1024;
    private static final int V2_START_QUALITY = 90;
    private static final int V2_MIN_QUALITY = 30;

    /**
     * A new, empty file with a unique name ending in .jpg in the app's cache folder.
     */
    public static File getSWCacheFile(Context context) {
        File dir = context.getCacheDir();
        if (!dir.exists()) dir.mkdirs();
        try {
            return File.createTempFile("sw_", ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return new File(dir, "sw_" + System.currentTimeMillis() + "_" + System.nanoTime() + ".jpg");
        }
    }

    /**
     * Scales the picture at src to fit within width x height (it is never enlarged) and writes it
     * to dst as a JPEG of the given quality.
     */
    public static void compressV1(String src, String dst, int width, int height, int quality) {
        Bitmap bitmap = decode(src, width, height);
        if (bitmap == null) return;
        Bitmap scaled = fit(bitmap, width, height);
        try {
            writeJpeg(scaled, dst, quality);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scaled != bitmap) scaled.recycle();
            bitmap.recycle();
        }
    }

    /**
     * Writes the picture at src to dst as a JPEG for upload: its longest side at most 1280 pixels,
     * the quality lowered step by step until the file is under about 200 KB.
     */
    public static void compressV2(String src, String dst) {
        Bitmap bitmap = decode(src, V2_MAX_SIDE, V2_MAX_SIDE);
        if (bitmap == null) return;
        Bitmap scaled = fit(bitmap, V2_MAX_SIDE, V2_MAX_SIDE);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int quality = V2_START_QUALITY;
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            while (out.size() >= V2_MAX_BYTES && quality > V2_MIN_QUALITY) {
                quality -= 10;
                out.reset();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            writeBytes(out.toByteArray(), dst);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scaled != bitmap) scaled.recycle();
            bitmap.recycle();
        }
    }

    /**
     * The bytes of the file at path; an empty array when it cannot be read.
     */
    public static byte[] File2byte(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            close(in);
        }
    }

    /**
     * Writes bitmap to path as a JPEG (quality 100), replacing what was there.
     */
    public static void saveFile(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) return;
        try {
            writeJpeg(bitmap, path, 100);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the picture at path, subsampled by a power of two while it stays at least
     * width x height, so that a large photo is not loaded at full size.
     */
    private static Bitmap decode(String path, int width, int height) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * bitmap scaled down, keeping its proportions, to fit within width x height; bitmap itself
     * when it already fits.
     */
    private static Bitmap fit(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (width <= 0 || height <= 0 || (w <= width && h <= height)) return bitmap;
        float scale = Math.min((float) width / w, (float) height / h);
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }

    private static void writeJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        writeBytes(out.toByteArray(), path);
    }

    private static void writeBytes(byte[] bytes, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
