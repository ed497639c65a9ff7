/*
 * Requests runtime permissions and reports the outcome through PermissionCallback.
 * requestPermissions checks the current grant state and can show a rationale dialog first. launch
 * then registers a one-off result callback with the activity's result registry under a fresh key,
 * starts the system request and unregisters the callback when the answer arrives.
 */
package permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.melrenia.qjm.common.StringDateUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 运行时权限申请：先说明用途，再向系统申请，结果通过回调返回。
 */
public class PermissionHelper {
    /**
     * Gives each registration a distinct key, so overlapping requests on one activity do not
     * replace each other's callbacks.
     */
    private static final AtomicInteger nextKey = new AtomicInteger();

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(AppCompatActivity activity, PermissionCallback callback, String rationale,
                                         boolean showRationale, boolean gotoSettingsOnDenied, String permission) {
        requestPermissions(activity, callback, rationale, showRationale, gotoSettingsOnDenied, permission);
    }

    /**
     * Calls onGranted at once when everything is already granted. Otherwise the rationale is shown
     * first (when asked for), then the system request runs.
     */
    public static void requestPermissions(final AppCompatActivity activity, final PermissionCallback callback, String rationale,
                                          boolean showRationale, final boolean gotoSettingsOnDenied, final String... permissions) {
        if (allGranted(activity, permissions)) {
            // Nothing is shown when everything is already granted, and onGranted runs
            // synchronously inside this call.
            callback.onGranted();
            return;
        }
        // A blank rationale skips the dialog even when showRationale is true.
        if (showRationale && !StringDateUtils.isBlankOrNull(rationale)) {
            new AlertDialog.Builder(activity)
                    .setTitle("权限申请")
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton("继续", (dialog, which) -> launch(activity, callback, gotoSettingsOnDenied, permissions))
                    .setNegativeButton("取消", (dialog, which) -> callback.onDenied())
                    .show();
        } else {
            launch(activity, callback, gotoSettingsOnDenied, permissions);
        }
    }

    /**
     * Returns true for an empty list, so a call with no permissions counts as granted.
     */
    private static boolean allGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static void launch(final AppCompatActivity activity, final PermissionCallback callback,
                               final boolean gotoSettingsOnDenied, final String... permissions) {
        // The result callback needs the launcher in order to unregister it, but the launcher
        // exists only after register returns, so a one-slot array carries it into the lambda.
        final ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        // Registering through the registry directly, without a lifecycle owner, leaves the entry
        // in place until it is unregistered by hand.
        ActivityResultLauncher<String[]> launcher = activity.getActivityResultRegistry().register(
                "permission_helper_" + nextKey.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    holder[0].unregister();
                    // Every permission is checked again instead of reading the result map, so a
                    // single denial among several gives onDenied.
                    if (allGranted(activity, permissions)) {
                        callback.onGranted();
                    } else {
                        callback.onDenied();
                        // The settings screen opens after onDenied has already run.
                        if (gotoSettingsOnDenied) {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null)));
                        }
                    }
                });
        holder[0] = launcher;
        launcher.launch(permissions);
    }
}
