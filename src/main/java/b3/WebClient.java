/*
 * WebView client that mirrors page loading into the fragment's load state and routes non-web links
 * into the app. Page start sets the loading state, page finish sets complete, and an error on the
 * main document sets failed. Any URL whose scheme is not http or https is parsed as an app
 * redirect and opened through the router instead of loaded.
 */
package b3;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.exception.ApiException;

import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.WebViewFragment;

import link.redirect.Redirect;

import org.xutils.common.util.LogUtil;

/**
 * 内置浏览器的WebViewClient：显示加载状态，http(s)之外的链接(mailto:、tel:、qjm://等)交给App处理。
 */
public class WebClient extends WebViewClient {
    private final WebViewFragment fragment;

    public WebClient(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fragment.updateLoadState(WebViewFragment.LoadState.DATA_LOAD_ING);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        fragment.updateLoadState(WebViewFragment.LoadState.DATA_LOAD_COMPLETE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame errors change the state, so a failing image or script inside a loaded
        // page does not mark it failed.
        if (request.isForMainFrame()) {
            fragment.updateLoadState(WebViewFragment.LoadState.DATA_LOAD_FAIL);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // http and https stay in the WebView, and returning false lets it load them itself.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            // Other schemes go through the app's redirect parser and router.
            IntentRouter.openAction(view.getContext(), Redirect.parse(0, url, false), null);
        } catch (ApiException e) {
            LogUtil.e("无法打开链接：" + url + "，" + e.getMessage());
        }
        // Returns true even when routing failed, so the WebView never tries to load a scheme it
        // cannot handle.
        return true;
    }
}
