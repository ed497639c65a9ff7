/*
 * Chrome client for the in-app browser. When a page asks for a file, it keeps the page's callback
 * and asks the fragment to open a picker. release answers any pending callback with null so the
 * page is not left waiting.
 */
package b3;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.melrenia.qjm.ui.base.WebViewFragment;

/**
 * 内置浏览器的WebChromeClient：网页选择文件时打开相册，结果由WebViewFragment交回fileCallback。
 */
public class DownloadScheduler extends WebChromeClient {
    public ValueCallback<Uri[]> fileCallback;
    private final WebViewFragment fragment;

    public DownloadScheduler(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // 上一次未完成的选择先结束，网页才能再次选择
        release();
        fileCallback = filePathCallback;
        // Only the first accepted MIME type is passed on, or null when the page lists none.
        String[] types = fileChooserParams.getAcceptTypes();
        fragment.openFilePicker(types != null && types.length > 0 ? types[0] : null, 4);
        // Returning true tells WebView that the app owns the chooser and will answer the callback.
        return true;
    }

    /**
     * 结束未完成的文件选择
     */
    public void release() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }
}
