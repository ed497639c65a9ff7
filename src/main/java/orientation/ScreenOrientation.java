/*
 * Switches an Activity between portrait and landscape, using the code 0 for portrait and 1 for
 * landscape. toggle reads the current configuration through getOrientation and passes the opposite
 * code to setOrientation, which updates the requested orientation and the window's fullscreen
 * flags.
 */
package orientation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class ScreenOrientation {

    /*
     * 屏幕旋转方式。竖：0，横：1
     * */
    public static void toggle(Activity activity) {
        int current = getOrientation(activity);
        setOrientation(activity, current == 0 ? 1 : 0);
    }


    //强制设置屏幕旋转方式。竖：0，横：1
    @SuppressLint("SourceLockedOrientationActivity")
    public static void setOrientation(Activity activity, int to) {

        // The request changes only when it is still unspecified (-1) or set to the opposite fixed
        // orientation. Other requested modes are kept, but the fullscreen flags below still
        // change.
        int old = activity.getRequestedOrientation();

        Window window = activity.getWindow();
        // Any code other than 1 is treated as portrait.
        if (to == 1) {
            if (old == -1 || old == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Log.i("forceOrientation", "横屏");
        } else {
            if (old == -1 || old == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Clears fullscreen on the window attributes directly, then also drops
            // FLAG_LAYOUT_NO_LIMITS, which this class never sets itself.
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setAttributes(attrs);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            Log.i("forceOrientation", "竖屏");
        }
    }


    /*
     * 获取屏幕方向
     * @1 横屏，0竖屏
     * */
    public static int getOrientation(Context context) {
        int orientation = 0;
        int ori = context.getResources().getConfiguration().orientation;
        // A configuration that is neither landscape nor portrait falls through to 0, so toggle
        // then requests landscape.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //当前为横屏
            orientation = 1;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 0;
        }
        return orientation;
    }

}
