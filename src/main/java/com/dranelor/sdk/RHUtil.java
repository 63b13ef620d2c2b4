/*
 * Turns a raw font resource into a Typeface by copying its bytes to a temporary file in external
 * storage, loading the font from that file, then deleting it; null is returned when the resource
 * is missing or copying throws.
 */
package com.dranelor.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RHUtil {
    private static final String TAG = "RHUtil";

    public static Typeface getFontFromRes(Context cx, int resId) {
        InputStream is = null;
        BufferedOutputStream dest = null;
        try {
            is = cx.getResources().openRawResource(resId);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Could not find font in resources!");
            return null;
        }

        // The timestamp in the name keeps files from separate calls apart.
        String outPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp" + System.currentTimeMillis() + ".raw";

        try {
            // If available() reports 0, the buffer is empty, read returns 0 and the copied file
            // stays empty.
            byte data[] = new byte[is.available()];
            int count;
            dest = new BufferedOutputStream(new FileOutputStream(outPath));
            while ((count = is.read(data)) > 0) {
                dest.write(data, 0, count);
            }
            // Closed before loading so every buffered byte reaches the file.
            dest.close();
            Typeface tf = Typeface.createFromFile(outPath);

            Log.i(TAG, "Successfully loaded font.");
            File f = new File(outPath);
            f.delete();
            return tf;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            closeQuietly(dest);
            // The partly written file is removed on failure too.
            new File(outPath).delete();
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close stream", e);
        }
    }
}
