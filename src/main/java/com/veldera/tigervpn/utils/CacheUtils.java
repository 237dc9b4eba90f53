/*
 * Empties the app's cache directory recursively, keeping the directory itself.
 */
package com.veldera.tigervpn.utils;

import android.content.Context;

import java.io.File;

public class CacheUtils {

    /**
     * Deletes everything in the app's cache folder.
     */
    public static void clearCache(Context context) {
        delete(context.getCacheDir());
    }

    private static void delete(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Children go first because File.delete fails on a non-empty folder; a failure is only
            // logged.
            if (file.isDirectory()) delete(file);
            if (!file.delete()) Log.d("not deleted: " + file);
        }
    }
}
