/*
 * Static helpers for loading, sizing, converting and saving images. The decoders use ImageDecoder
 * from API 28 and BitmapFactory with ThumbnailUtils below it, and on failure they log and return
 * null instead of throwing. decodeScaledBitmap combines getImageSize, getExifRotation and
 * scaleSize to pick a target size before decoding. saveImage checks that the source file exists
 * and, below API 29, handles the write permission. It then calls saveToMediaStore, which copies
 * the file into shared Pictures storage on an xUtils background task and reports a Uri or an error
 * message through ImageCallback. JPEG writing and drawable-to-bitmap conversion round out the set.
 */
package cn.melrenia.qjm.common;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import cn.melrenia.qjm.ui.base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import org.xutils.common.task.AbsTask;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

import permission.PermissionHelper;

/**
 * 方便操作图片的工具类。
 */
public class ImageUtils {

    /**
     * Copies the image at path into shared storage on an xUtils background task. Errors thrown in
     * doBackground reach onError and become callbackAfterSave.error with the exception message. On
     * success the resulting path is media-scanned, and the Uri from the scan is delivered on the
     * UI thread.
     */
    private static void saveToMediaStore(final BaseActivity activity,
                                         final String subDir,
                                         final String path,
                                         final ImageCallback<Uri> callbackAfterSave) {
        try {
            x.task().start(new AbsTask<String>() {
                @Override
                protected String doBackground() throws Throwable {
                    final long date = System.currentTimeMillis();
                    final String fileExtension = FileUtils.getFileExtension(path);
                    // kk is the 1 to 24 hour field, and the name only resolves to the second. Two
                    // saves within the same second therefore get the same name, and below API 29
                    // the second copy is skipped because the target file already exists.
                    final String fileName = "lp_" + android.text.format.DateFormat.format("yyyyMMdd_kkmmss", date);
                    final String fileNameWithExt = fileName + "." + fileExtension;
                    // guessContentTypeFromName maps the extension to a MIME type and returns null
                    // for extensions it does not know, in which case the column is stored as null.
                    final String mimeType = URLConnection.guessContentTypeFromName(fileNameWithExt);
                    String resultPath = path;
                    // Need android permission WRITE_EXTERNAL_STORAGE
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if (!PermissionHelper.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // This is thrown inside the background task, so its message reaches
                            // onError and then callbackAfterSave.error.
                            throw new RuntimeException("未获取到写入权限，请检查.");
                        }
                        File target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile();
                        // When the public Pictures folder is missing, the target falls back to
                        // DCIM/Camera and then to DCIM, and subDir is not used on that path.
                        if (!target.exists()) {
                            target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
                            if (target == null || !target.exists()) {
                                target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            }
                        } else {
                            String targetPath = target.getAbsolutePath() + "/" + subDir;
                            target = new File(targetPath);
                        }
                        if (!target.exists()) {
                            // mkdir creates only one level, so the parent must already exist; its
                            // result is not checked.
                            target.mkdir();
                        }
                        String targetFilePath = target.getAbsolutePath() + "/" + fileNameWithExt;
                        // If a file with this name already exists, the copy and the MediaStore
                        // insert are skipped and resultPath stays the source path.
                        if (!new File(targetFilePath).exists()) {
                            // 复制文件
                            FileUtils.copyFile(path, targetFilePath);
                            // 通知多媒体数据库更新 - sqlite database
                            ContentValues contentValues = new ContentValues(4);
                            contentValues.put(MediaStore.Images.ImageColumns.TITLE, fileNameWithExt);
                            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileNameWithExt);
                            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
                            contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
                            // Registers a row for the copied file in the media database;
                            // resultPath then points at the copy, which onSuccess scans.
                            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            resultPath = targetFilePath;
                        }
                    } else {
                        // >=29
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.TITLE, fileNameWithExt);
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileNameWithExt);
                        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
                        // From API 29 the location is given as RELATIVE_PATH under Pictures plus
                        // subDir instead of a filesystem path, so this branch does not check any
                        // storage permission.
                        String imagePath = Environment.DIRECTORY_PICTURES + "/" + subDir;
                        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, imagePath);
                        // IS_PENDING 1 hides the new row from other apps while its bytes are
                        // written; the finally block clears it.
                        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

                        ContentResolver resolver = activity.getContentResolver();
                        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        // 向媒体数据库保存相册--Insert it into the database
                        try {
                            File tmp = new File(path);
                            // A missing source file leaves the inserted entry empty and raises no
                            // error.
                            if (tmp.exists()) {
                                InputStream bis = Files.newInputStream(tmp.toPath());
                                OutputStream os2 = resolver.openOutputStream(uri, "w");
                                FileUtils.copyStream(bis, os2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rewrapping keeps only the message, which is all that onError passes
                            // on to the callback.
                            throw new RuntimeException(e.getMessage());
                        } finally {
                            values.clear();
                            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
                            // This runs even after a failed copy, so the entry is published in
                            // that case too, possibly empty or partial.
                            resolver.update(uri, values, null, null);
                        }
                    }
                    // On API 29 and later this is still the source path, so onSuccess scans the
                    // source file rather than the new MediaStore entry.
                    return resultPath;
                }

                @Override
                protected void onError(Throwable ex, boolean isCallbackError) {
                    ex.printStackTrace();
                    callbackAfterSave.error(ex.getMessage());
                }

                @Override
                protected void onSuccess(String result) {
                    // The scan listener does not run on the UI thread, hence the hop back to it;
                    // the Uri passed on is the one the scan reports, which may be null.
                    MediaScannerConnection.scanFile(activity, new String[]{result}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callbackAfterSave.onSuccess(uri);
                                }
                            });

                        }
                    });
                }
            });
        } catch (Exception e) {
            // Catches failures while starting the task; errors inside the task go to onError
            // instead.
            LogUtil.e("保存图片出错了：" + e.getMessage());
            e.printStackTrace();
            callbackAfterSave.error(e.getMessage());
        }
    }

    /**
     * Returns src itself when both edges already fit within target. Otherwise both edges are
     * multiplied by target divided by the longer edge and truncated. Example: 4000×3000 with
     * target 1000 gives a scale of 0.25 and a result of 1000×750.
     */
    public static Size scaleSize(Size src, int target) {
        if (src.getWidth() <= target && src.getHeight() <= target) {
            return src;
        }
        // scale the image so that the longer edge of input has the length equals to target
        double scale = (double) target / Math.max(src.getWidth(), src.getHeight());
        return new Size((int) (src.getWidth() * scale), (int) (src.getHeight() * scale));
    }

    // 按最长边不超过max解码图片
    public static Bitmap decodeScaledBitmap(String path, int max, boolean immutable) {
        // A max of zero or less would make scaleSize return a zero or negative size, so it is
        // rejected here.
        if(max <= 0) {
            return null;
        }
        Bitmap newBmp;
        Size srcSize = getImageSize(path);
        int width = srcSize.getWidth();
        int height = srcSize.getHeight();
        int rotation = getExifRotation(path);
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90 || rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            width = srcSize.getHeight();
            height = srcSize.getWidth();
        }
        // The scaled size keeps the source aspect ratio, so extractThumbnail's center crop below
        // API 28 only trims rounding differences.
        final Size scaled = scaleSize(new Size(width, height), max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(path));
            try {
                newBmp = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                        // setTargetSize makes the decoder scale straight to this size. It has to
                        // be set inside the header callback because the decoder instance exists
                        // only there.
                        decoder.setTargetSize(scaled.getWidth(), scaled.getHeight());
                        // ALLOCATOR_SOFTWARE asks for a bitmap in ordinary memory instead of the
                        // decoder's default allocator, which may choose a hardware bitmap.
                        if(immutable) {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        }
                    }
                });
            } catch (IOException e) {
                newBmp = null;
                LogUtil.e("错误：" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // Below API 28 the full-resolution bitmap is decoded first and then scaled and
            // center-cropped by extractThumbnail, so the whole image is held in memory at once;
            // the immutable flag has no effect on this path.
            Bitmap bitmap = decodeBitmap(path, false);
            newBmp = ThumbnailUtils.extractThumbnail(bitmap, scaled.getWidth(), scaled.getHeight());
        }
        return newBmp;
    }

    /**
     * Decodes to exactly width×height and checks only width for being positive. From API 28 the
     * image is scaled to that size without cropping, so a different aspect ratio stretches it.
     * Below API 28 extractThumbnail scales and center-crops instead.
     */
    public static Bitmap decodeThumbnail(String path, int width, int height, boolean immutable) {
        if(width <= 0) {
            return null;
        }
        Bitmap newBmp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(path));
            try {
                newBmp = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                        decoder.setTargetSize(width, height);
                        if(immutable) {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        }
                    }
                });
            } catch (IOException e) {
                newBmp = null;
                LogUtil.e("错误：" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Bitmap bitmap = decodeBitmap(path, false);
            newBmp = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        return newBmp;
    }

    public static Bitmap cropBitmap(Bitmap bitmap, int newWidth, int newHeight, int offsetX, int offsetY) {
        // Copies the region of the given size starting at offsetX and offsetY, with no matrix.
        // Bitmap.createBitmap throws IllegalArgumentException when that region extends past the
        // source edges.
        return Bitmap.createBitmap(bitmap, offsetX, offsetY, newWidth, newHeight, null, false);
    }


    /**
     * DP转PX
     */
    public static int dpToPx(Context ctx, float dp) {
        // 160 dpi is the baseline where 1 dp equals 1 px; at densityDpi 480 the factor is 3, so 16
        // dp becomes 48 px after rounding.
        return Math.round(dp * (((float) getDisplayMetrics(ctx).densityDpi) / 160f));
    }

    /**
     * Renders at the drawable's intrinsic size; drawables without one report -1, which
     * createBitmap rejects. Opaque drawables get RGB_565, which has no alpha channel and uses half
     * the bytes per pixel of ARGB_8888.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes this drawable instance's own bounds, and they stay changed for anyone
        // else using it.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Draws the drawable scaled to width x height.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height, Bitmap.Config config) {
        // config decides whether there is alpha and how much memory each pixel takes; the
        // drawable's bounds stay at width×height afterwards.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The background is the lower layer, the icon is drawn over it.
     */
    public static LayerDrawable createLayerDrawable(Drawable icon, Drawable background) {
        // Array order is drawing order: index 0, the background, is drawn first, and tintDrawable
        // relies on that index.
        return new LayerDrawable(new Drawable[]{background, icon});
    }

    /**
     * Tints the background layer; the icon keeps its own color.
     */
    public static LayerDrawable tintDrawable(LayerDrawable drawable, @ColorInt int color) {
        // mutate gives this layer its own state, so the tint does not spread to other drawables
        // loaded from the same resource; wrap lets DrawableCompat apply the tint on older API
        // levels.
        Drawable background = DrawableCompat.wrap(drawable.getDrawable(0).mutate());
        DrawableCompat.setTint(background, color);
        // The wrapped drawable may be a different object, so it is put back into layer 0.
        drawable.setDrawable(0, background);
        return drawable;
    }

    public static String getProcessTempDir() {
        // Can return null when the cache folder cannot be created, as
        // StorageUtils.getCacheDirectory does.
        return StorageUtils.getCacheDir2("def_image_process_temp");
    }

    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    // 取得图片旋转角度
    public static int getExifRotation(String imgPath) {
        try {
            ExifInterface exifInterface = new ExifInterface(imgPath);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = 0;
            // 这里需要获取图片的旋转角度
            if (orientation != 0) {
                // Only the three pure rotations map to degrees. Normal, undefined, mirrored and
                // transposed orientations all give 0, as does a file that ExifInterface cannot
                // read.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationInDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationInDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationInDegrees = 270;
                        break;
                }
            }
            return rotationInDegrees;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Size getImageSize(String path) {
        // A one-element array lets the anonymous header callback store its result, because
        // captured locals must be effectively final. -1×-1 is returned when nothing is read.
        final Size[] size = {new Size(-1, -1)};
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(path));
            try {
                // decodeDrawable is called only to reach the header callback; the decoded drawable
                // itself is discarded.
                ImageDecoder.decodeDrawable(source, new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                        size[0] = info.getSize();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the dimensions and allocates no pixels; if decoding
            // fails, outWidth is set to -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            size[0] = new Size(options.outWidth, options.outHeight);
        }
        return size[0];
    }

    /**
     * Decodes at full resolution and returns null on failure; below API 28 the immutable flag is
     * ignored.
     */
    public static Bitmap decodeBitmap(String imgPath, boolean immutable) {
        Bitmap bm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(imgPath));
            try {
                bm = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                        if(immutable) {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        }
                    }
                });
            } catch (IOException e) {
                bm = null;
                LogUtil.e("错误：" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            bm = BitmapFactory.decodeFile(imgPath);
        }

        return bm;
    }

    public static String saveBitmap(String parentDir, String fileName, Bitmap bitmap, int quality) throws IOException {
        // The parent folder is not created here, so it must already exist for the write to
        // succeed.
        String fullName = parentDir + File.separator + fileName;
        ImageUtils.writeBitmapToFile(fullName, bitmap, quality);
        return fullName;
    }

    /**
     * A null bitmap writes nothing and creates no file. The output is always JPEG whatever the
     * file name says, with quality from 0 to 100. The file is opened, and so truncated, before
     * compression runs, and the whole image is compressed into memory before it is written.
     */
    public static void writeBitmapToFile(String filePath, Bitmap bmp, int quality) throws IOException {
        if (bmp != null) {
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            try {
                fileOutputStream.write(byteArray);
            } finally {
                try {
                    // Close errors are only logged; an exception from write still propagates to
                    // the caller.
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for saving to the gallery. A missing source file makes it return without calling
     * the callback. Below API 29 the write permission is requested first when it is absent, and a
     * denial reports an error. In every other case saveToMediaStore runs directly.
     */
    public static void saveImage(final BaseActivity activity, final String subDir, final String path,
                                 final ImageCallback<Uri> callbackAfterSave) {
        try {
            if (!new File(path).exists()) return;
            // Need android permission WRITE_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (!PermissionHelper.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 获取权限
                    PermissionHelper.requestPermissions(activity, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            saveToMediaStore(activity, subDir, path, callbackAfterSave);
                        }

                        @Override
                        public void onDenied() {
                            callbackAfterSave.error("未获取到必要权限.");
                        }
                    }, "获取写入相册权限说明：提供您将图片保存到相册的功能.", true, false,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    saveToMediaStore(activity, subDir, path, callbackAfterSave);
                }
            } else {
                saveToMediaStore(activity, subDir, path, callbackAfterSave);
            }
        } catch (Exception e) {
            LogUtil.e("保存图片出错了：" + e.getMessage());
            e.printStackTrace();
            callbackAfterSave.error(e.getMessage());
        }
    }

    /**
     * Result channel for saveImage. onSuccess receives the Uri reported by the media scan, which
     * may be null, and error receives an exception message, which may also be null.
     */
    public interface ImageCallback<T> {
        void onSuccess(@Nullable T t);

        void error(@Nullable String errorMsg);
    }
}
