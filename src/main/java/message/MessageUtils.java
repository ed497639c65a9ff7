/*
 * Shows a long snackbar on the activity's content view. The public methods differ only in the
 * background color they pass to the one private show method, with 0 meaning the plain show that
 * keeps the default look.
 */
package message;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

/**
 * 在页面底部显示一条提示消息；不同类型用不同的底色区分。
 */
public class MessageUtils {

    public static void show(FragmentActivity activity, String message) {
        show(activity, message, 0);
    }

    public static void showInfo(FragmentActivity activity, String message) {
        show(activity, message, Color.parseColor("#1976D2"));
    }

    public static void showSuccess(FragmentActivity activity, String message) {
        show(activity, message, Color.parseColor("#388E3C"));
    }

    public static void showWarning(FragmentActivity activity, String message) {
        show(activity, message, Color.parseColor("#F57C00"));
    }

    public static void showError(FragmentActivity activity, String message) {
        show(activity, message, Color.parseColor("#D32F2F"));
    }

    /**
     * A color of 0 keeps the default snackbar background.
     */
    private static void show(FragmentActivity activity, String message, int color) {
        // Anchoring to android.R.id.content lets the snackbar attach to the window's content root
        // without each screen supplying a view.
        View root = activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        if (color != 0) {
            snackbar.setBackgroundTint(color);
        }
        snackbar.show();
    }
}
