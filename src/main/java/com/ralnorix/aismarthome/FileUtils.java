/*
 * Stores and reloads one PNG snapshot per camera channel in an app-specific directory. The
 * directory comes from getCacheDirectory, which tries external storage first and falls back to
 * internal storage, creating the folder when it does not yet exist. cacheCameraPictureBitmap and
 * readCameraPictureBitmap both build their path through getCacheCameraPicturePath, so a picture
 * written for a channel index is read back with that same index.
 */
package com.ralnorix.aismarthome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

    /**
     * The result is the path string of the "camera/" cache directory followed directly by the
     * decimal channel index.
     */
    private static String getCacheCameraPicturePath(Context ctx, int channelIndex) {
        StringBuilder picturePath = new StringBuilder();
        picturePath.append(getCacheDirectory(ctx, "camera/"));
        picturePath.append(channelIndex);
        return picturePath.toString();
    }

    public static void cacheCameraPictureBitmap(Context ctx, int channelIndex, Bitmap cameraPic) {
        // A null bitmap writes nothing and leaves any earlier picture for the channel in place.
        if (cameraPic == null)
            return;
        String pictPath = getCacheCameraPicturePath(ctx, channelIndex);
        File file = new File(pictPath);
        // The old picture is removed before writing, so after a failed write there is no earlier
        // image to fall back to.
        if (file.exists())
            file.delete();

        // The stream is closed however the write ends.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the encoder ignores the quality value 90; flush runs only when
            // compress reports success.
            if (cameraPic.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                fos.flush();
            }
        } catch (Exception ex) {
            // Errors are printed and swallowed; callers get no signal that caching failed.
            ex.printStackTrace();
        }
    }

    public static Bitmap readCameraPictureBitmap(Context ctx, int channelIndex) {
        // BitmapFactory.decodeFile returns null when no picture was cached for the channel or the
        // file cannot be decoded.
        return BitmapFactory.decodeFile(getCacheCameraPicturePath(ctx, channelIndex));
    }

    public static File getCacheDirectory(Context context, String dirFileName) {
        // The result may be null when neither location could be obtained, and a failed mkdirs is
        // only logged, so the returned directory may not exist.
        File appCacheDir = getExternalCacheDirectory(context, dirFileName);
        if (appCacheDir == null) {
            appCacheDir = getInternalCacheDirectory(context, dirFileName);
        }
        if (appCacheDir == null) {
            Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else {
            if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
                Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is make directory fail !");
            }
        }
        return appCacheDir;
    }

    public static File getExternalCacheDirectory(Context context, String type) {
        File appCacheDir = null;
        // External paths are tried only while storage is mounted; otherwise null is returned and
        // getCacheDirectory falls back to internal storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (TextUtils.isEmpty(type)) {
                appCacheDir = context.getExternalCacheDir();
            } else {
                // A non-empty type selects a subfolder of the app's external files directory, not
                // of its external cache directory.
                appCacheDir = context.getExternalFilesDir(type);
            }

            if (appCacheDir == null) {
                // When the platform returns null, a per-app path is built by hand under the
                // external storage root, ending in cache/ plus the type.
                appCacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache/" + type);
            }
            if (appCacheDir == null) {
                Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard unknown exception !");
                return appCacheDir;
            } else {
                if (!appCacheDir.exists()) {
                    if (!appCacheDir.mkdirs()) {
                        Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is make directory fail !");
                    }
                }
            }
        } else {
            Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !");
        }
        return appCacheDir;
    }

    public static File getInternalCacheDirectory(Context context, String type) {
        File appCacheDir;
        if (TextUtils.isEmpty(type)) {
            appCacheDir = context.getCacheDir();// 1.Use getCacheDir() method to get the cache directory path, the path is /data/data/<application package>/cache
        } else {
            appCacheDir = new File(context.getFilesDir(), type);// 2.Use getFilesDir() method to build the directory path, the path is /data/data/<application package>/files/<Type>
        }
        if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
            Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
        }
        return appCacheDir;
    }
}
