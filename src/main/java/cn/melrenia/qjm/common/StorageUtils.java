/*
 * Helpers for external storage state and free space, per-name cache directories, screen size,
 * hiding the keyboard, the primary ABI, typed Bundle reads and a visible-area check for views.
 * getCacheDirectory prefers the app's external cache when more than 100 MiB is free on external
 * storage and otherwise uses the internal cache. hasEnoughStorage and getAvailableStorageSize feed
 * that choice. Several helpers get the application from x.app().
 */
package cn.melrenia.qjm.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import org.xutils.x;

/**
 * SD卡相关的辅助类
 */
public class StorageUtils {

    /**
     * 判断外存是否可用
     * @return boolean
     */
    public static Boolean isExternalStorageMounted() {
        // Compares the state string with equals, so read-only media counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // 从Bundle中取出指定类型的Serializable值
    @Nullable
    public static <T> T getSerializable(Bundle bundle, @NonNull String preName, Class<?> resType) {
        // Returns null for a null bundle, a blank key, a missing value or a value that is not of
        // resType. The cast to T is unchecked, so if T differs from resType the ClassCastException
        // only appears at the caller's assignment.
        Object object = null;
        if(bundle != null && !StringDateUtils.isBlankOrNull(preName)) {
            Object obj = bundle.getSerializable(preName);
            if(resType.isInstance(obj)) {
                object = obj;
            }
        }
        return (T) object;
    }

    @Nullable
    public static String getPrimaryAbi() {
        final String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            // SUPPORTED_ABIS lists ABIs in order of preference, so the first entry is the device's
            // primary one.
            return abis[0];
        }
        return null;
    }

    /**
     * 获取外存剩余空间
     * @return long
     */
    public static long getAvailableStorageSize() {
        if(!isExternalStorageMounted()) {
            return 0;
        }
        final File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are available blocks times block size; for example, 1,000,000 blocks of 4096
        // bytes gives 4,096,000,000 bytes.
        return availableBlocks * blockSize;       // 剩余空间
    }

    /**
     * Get Work Cache Directory
     * @param name, String
     * @return String
     */
    public static String getCacheDir2(final String name) {
        // Never forces internal storage, and the result may be null.
        return getCacheDirectory(name, false);
    }

    /**
     * 这里用于获取工作缓存的目录
     * @return dir, String
     */
    public static String getCacheDirectory(final String name, boolean force) {
        File appCacheDir = null;
        // The external cache is used only when more than 100 MiB is free and force is false; with
        // force true the internal cache is always chosen.
        if (hasEnoughStorage() && !force) {
            final File externalCacheDir = x.app().getExternalCacheDir();
            if (externalCacheDir != null) {
                appCacheDir = new File(externalCacheDir, name);
            }
        }
        if (appCacheDir == null) {
            appCacheDir = new File(x.app().getCacheDir(), name);
        }
        // Returns null when the folder is missing and mkdirs fails, so callers must handle null.
        if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
            return null;
        }
        return appCacheDir.getAbsolutePath();
    }

    // 获取屏幕高度
    public static int getScreenHeight() {
        return x.app().getResources().getDisplayMetrics().heightPixels;
    }

    // 获取屏幕宽度
    public static int getScreenWidth() {
        return x.app().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getContextScreenWidth(Context context) {
        // Uses the given context's resources rather than the application's.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void hideKeyboard(Context context, final View view) {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view supplies the window token; flag 0 hides the keyboard no matter how it was
            // shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @return Whether more than 100M of storage is available.
     */
    public static boolean hasEnoughStorage() {
        // 限制在100M
        return getAvailableStorageSize() > 1024 * 1024 * 100;
    }

    /**
     * Check if the passed in view is visible to user
     * @param target View (can be ListView item)
     * @param visiblePercentage 0 to 100
     * @return boolean
     */
    public static boolean isViewVisible(final View target, final @IntRange(from = 0, to = 100) int visiblePercentage) {
        // A null view, or one that has not been laid out yet (zero width or height), counts as not
        // visible.
        if(target != null && target.getWidth() != 0 && target.getHeight() != 0) {
            final Rect currentViewRect = new Rect();
            final boolean currentViewVisible = target.getGlobalVisibleRect(currentViewRect);
            if (currentViewVisible) {
                // Clips the on-screen rectangle to the display size; intersect returns false when
                // they do not overlap.
                final boolean totalViewVisible = currentViewRect.intersect(0 /* total.left*/, 0 /* total.top*/, target.getResources().getDisplayMetrics().widthPixels /* total.right*/,
                        target.getResources().getDisplayMetrics().heightPixels /* total.bottom*/);
                if (totalViewVisible) {
                    final long visibleViewArea = currentViewRect.width() * currentViewRect.height();
                    final long targetViewArea = target.getWidth() * target.getHeight();
                    // visiblePercentage is a share of the view's full area, and the comparison is
                    // strict. For a 200×100 view at 50 the visible area must exceed 10000, so a
                    // visible part of 200×60 (12000) passes.
                    return visibleViewArea > targetViewArea * (visiblePercentage / 100.0F);
                }
            }
        }
        return false;
    }
}
