/*
 * Methods that page JavaScript can call on the app. Each looks up the fragment's activity and
 * posts the work to the UI thread. JavascriptInterface calls arrive on a WebView background
 * thread, and routing and dialogs must run on the main thread.
 */
package b3;

import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;

import app.exception.ApiException;

import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.WebViewFragment;

import link.redirect.Redirect;

import org.xutils.common.util.LogUtil;

/**
 * 网页中以call_native调用的App接口，在主线程执行。
 */
public class JsBridge {
    private final WebViewFragment fragment;

    public JsBridge(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 网页需要登录时调用，登录后网页经saveToken收到token
     */
    @JavascriptInterface
    public void login() {
        final FragmentActivity activity = fragment.getActivity();
        // getActivity is null once the fragment is detached, so the call is dropped without
        // effect.
        if (activity != null) {
            activity.runOnUiThread(() -> IntentRouter.showLoginRequired(activity, activity.getSupportFragmentManager()));
        }
    }

    /**
     * 打开App内的页面，参数与栏目配置中的redirect相同
     */
    @JavascriptInterface
    public void openAction(final String redirect) {
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    // The page string goes through the same redirect parser as configured links.
                    IntentRouter.openAction(activity, Redirect.parse(0, redirect, false), null);
                } catch (ApiException e) {
                    // A redirect that fails to parse is only logged, and the page gets no result
                    // back.
                    LogUtil.e("无法打开：" + redirect + "，" + e.getMessage());
                }
            });
        }
    }
}
