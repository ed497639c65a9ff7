/*
 * Hosts a WebView in a fragment. onCreate reads the url, post id, content type and loading flag
 * from the arguments or from saved state. initViews finds the placeholder, progress bar and
 * WebView in rootView and attaches a WebClient, a DownloadScheduler and a JsBridge. loadPage loads
 * the url with the app's request headers and, for link posts, sends a stats request prepared by
 * initRequestParams. Login changes pass the token to the page, and file picks go through
 * openFilePicker and onActivityResult back to the chrome client's pending fileCallback.
 */
package cn.melrenia.qjm.ui.base;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import b3.DownloadScheduler;
import b3.JsBridge;
import b3.WebClient;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.webview.LollipopFixedWebView;

import app.net.HttpHelper;
import app.net.ResponseCallback;

import app.article.ArticleData;

import permission.PermissionHelper;

import app.net.UrlBuilder;

import login.LoginResult;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

/**
 * rootView must contain the webViewPlaceholder, loading and browser_webview views, because
 * initViewsAndLoad and initWebView use them without null checks.
 */
public abstract class WebViewFragment extends BaseFragment {
    public String url;
    protected String postId;
    /**
     * Parsed from the contentModel argument and defaults to Article; together with postId it
     * decides whether the page is a link post.
     */
    protected ArticleData.ArticleType contentModel;
    protected boolean openSource = false;
    protected boolean refreshEnabled = true;
    protected boolean showLoading = true;
    protected LollipopFixedWebView webView;
    protected RequestParams requestParams;
    /**
     * Handle of the request started by loadThirdPartyStats; onDestroy cancels it if it is still
     * running.
     */
    protected Callback.Cancelable statsCancelable;
    public ProgressBar loadingBar;
    public  FrameLayout placeholderLayout;
    private JsBridge jsBridge;
    private WebClient webClient;
    /**
     * Also holds the file chooser callback that onActivityResult and handleFileChooserResult
     * answer; it is created only in initWebView.
     */
    private DownloadScheduler chromeClient;
    /**
     * Script evaluated in the activity's current web fragment when this fragment is destroyed.
     */
    private String destroyScript;

    public void setTitleListener(TitleListener listener) {
        titleListener = listener;
    }

    public  TitleListener titleListener;

    public interface TitleListener {
        void onTitleChanged(String newTitle);
    }

    /**
     * && evaluates left to right, so postId is read only when contentModel is Link; "-1" means no
     * post id was given.
     */
    private boolean isLinkPost() {
        return contentModel == ArticleData.ArticleType.Link && !postId.equals("-1");
    }

    public void setDestroyScript(String script) {
        this.destroyScript = script;
    }

    /**
     * The bar appears only when showLoading is set, while both completion and failure hide it
     * regardless of that flag.
     */
    public void updateLoadState(LoadState state) {
        switch (state) {
            case DATA_LOAD_ING:
                if (loadingBar != null) {
                    if (showLoading) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case DATA_LOAD_COMPLETE:
            case DATA_LOAD_FAIL:
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void setRefreshEnabled(boolean can) {
        this.refreshEnabled = can;
    }

    @Override
    protected boolean needsListObserver() {
        return true;
    }

    /**
     * A refresh is needed when there is no WebView or url, nothing is loaded, or a different url
     * is shown with no original url. For example, if webView.getUrl() equals url, the method
     * returns false and the page is kept.
     */
    @Override
    public boolean isRefreshOnResume() {
        if (webView == null
                || StringDateUtils.isBlankOrNull(url)
                || StringDateUtils.isBlankOrNull(webView.getUrl())
                || (!webView.getUrl().equals(url) && StringDateUtils.isBlankOrNull(webView.getOriginalUrl()))
        ) return true;
        else return false;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        initViewsAndLoad();
    }

    @Override
    public void refresh() {
        // loadPage runs again, so a link post also sends its stats request again.
        super.refresh();
        if (webView != null) {
            webView.requestFocus();
            loadPage();
        }
    }

    @Override
    protected void onInfoChanged(LoginResult transferData) {
        if (webView != null) {
            // A null login result or a null token sends an empty string to the page's saveToken;
            // exceptions from evaluateJavascript are only printed.
            String token = "";
            if (transferData != null && transferData.getToken() != null) {
                token = transferData.getToken();
            }
            // escape the token so it cannot break out of the JS string literal
            String safeToken = token.replace("\\", "\\\\").replace("'", "\\'");
            try {
                webView.evaluateJavascript("javascript:saveToken('" + safeToken + "')", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed result answers any pending file chooser with null and clears it,
        // so the page is not left waiting.
        if (resultCode != Activity.RESULT_OK) {
            if (chromeClient.fileCallback != null) {
                chromeClient.fileCallback.onReceiveValue(null);
                chromeClient.fileCallback = null;
            }
            return;
        }
        switch (requestCode) {
            case 2:
                webView.reload();
                break;
            // Code 4 is the file chooser; with no pending callback the method returns before
            // super.onActivityResult.
            case 4:
                if (chromeClient.fileCallback == null) {
                    return;
                }
                handleFileChooserResult(requestCode, resultCode, intent);

                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 从控件中获取url等信息初始化
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments take priority, and saved state is used only when the arguments are missing or
        // empty. With neither, url stays null and the method stops after a toast.
        if (args == null || args.isEmpty()) {
            if (savedInstanceState != null) {
                args = savedInstanceState;
            } else {
                LogUtil.e("fragment 被销毁，而没有获取到恢复的参数");
                IntentRouter.toast(appContext, "系统错误，无效的打开地址");
                return;
            }
        }
        url = args.getString("url");
        // Tab fragments hide the loading bar by default; an explicit showloading value overrides
        // this.
        showLoading = args.getBoolean("showloading", !isTabFragment);
        if (StringDateUtils.isBlankOrNull(url)) {
            IntentRouter.toast(appContext, "无效的打开地址");
            return;
        }
        openSource = args.getBoolean("opensource", false);
        LogUtil.e("url------------------->" + url);
        try {
            // The parse result is discarded; the call only catches a parse exception.
            Uri.parse(url);
        } catch (Exception e) {
            LogUtil.e("打开webfragment 错误：" + e.getMessage());
            IntentRouter.toast(appContext, "无效的打开地址");
            return;
        }
        try {
            // post_id arrives as an int from the caller, or as a String from onSaveInstanceState.
            // getInt returns the -1 default for a String value, so the string lookup runs next.
            // Example: int 42 gives "42", string "42" also gives "42", and an absent key gives
            // "-1".
            int temp = args.getInt("post_id", -1);
            if (temp == -1) {
                postId = args.getString("post_id", "-1");
            } else {
                postId = String.valueOf(temp);
            }
        } catch (Exception e) {
            postId = "-1";
        }
        contentModel = ArticleData.ArticleType.fromString(args.getString("contentModel", ArticleData.ArticleType.Article.getValue()), ArticleData.ArticleType.Article);

    }

    @Override
    public void onDestroy() {
        try {
            // The destroy script runs in the activity's current web fragment, which may be a
            // different fragment from this one.
            if (requireActivity() instanceof BaseWebViewActivity) {
                try {
                    ((BaseWebViewActivity) requireActivity()).getCurrentWebFragment().getWebView().evaluateJavascript(destroyScript, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (webView != null) {
                webView.stopLoading();
                // The WebView is torn down and detached only when the activity itself is
                // destroyed; otherwise it just stops loading.
                if (requireActivity().isDestroyed()) {
                    webView.loadUrl("about:blank");
                    webView.removeAllViews();
                    webView.destroy();
                    placeholderLayout.removeView(webView);
                }
            }
            if (requireActivity().isDestroyed()) {
                rootView = null;
            }
            if (statsCancelable != null && !statsCancelable.isCancelled()) {
                statsCancelable.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chromeClient.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the keys onCreate reads, so a fragment recreated without arguments can rebuild
        // from this bundle; post_id is stored as a string.
        outState.putString("url", url);
        outState.putString("post_id", postId);
        if (contentModel != null) {
            outState.putString("contentModel", contentModel.value);
        }
        outState.putBoolean("showloading", showLoading);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // WebView history is restored only inside a BaseWebViewActivity.
        if (requireActivity() instanceof BaseWebViewActivity) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        if (webView != null) {
            webView.requestFocus();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void openFilePicker(String fileType, final int requestCode) {
        String intentType = fileType;
        if (StringDateUtils.isBlankOrNull(fileType)) {
            intentType = "*/*";
        }

        if (sdkVersion >= 23) {
            final String pickerType = intentType;
            PermissionHelper.requestPermissions((AppCompatActivity) requireActivity(),
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onDenied() {
                            IntentRouter.toastWithDuration(appContext, "由于App无法获取此功能的必要权限，所以无法继续.", 3000);
                        }

                        @Override
                        public void onGranted() {
                            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pickerType);
                            startActivityForResult(photoPickerIntent, requestCode);
                        }
                    }, "获取打开相册权限说明：允许App访问并选择相册中的图片.", true, false, Manifest.permission.READ_EXTERNAL_STORAGE

            );
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intentType);
            startActivityForResult(photoPickerIntent, requestCode);
        }
    }

    /**
     * Clears fileCallback after answering so each chooser gets exactly one answer. Each clip item
     * fills one entry, but a non-null data string then replaces that array with its single Uri.
     * With no data the callback receives null.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 4) {
            return;
        }

        if (chromeClient.fileCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    result[i] = item.getUri();
                }
            }
            if (dataString != null) {
                result = new Uri[]{Uri.parse(dataString)};
            }
        }
        chromeClient.fileCallback.onReceiveValue(result);
        chromeClient.fileCallback = null;
    }

    protected void initRequestParams() {
        // Only link posts get request params, with ${contentId} replaced by postId; for example,
        // postId "42" fills in 42. One retry and no auto-resume keep it to a short attempt.
        if (isLinkPost()) {
            requestParams = HttpHelper.buildParams(UrlBuilder.build("https://h5.news.example/api/v20210312/post/getPostDetailById/id/${contentId}", new HashMap<String, Object>() {
                {
                    put("contentId", postId);
                }
            }), null, null);
            requestParams.setAutoRename(false);
            requestParams.setHeader("accept", "application/json");
            requestParams.setAutoResume(false);
            requestParams.setMaxRetryCount(1);
        }

    }

    protected void loadThirdPartyStats() {
        // Needs requestParams from initRequestParams; the outcome is only logged.
        if (isLinkPost()) {
            statsCancelable = HttpHelper.get2(requestParams, new ResponseCallback<String>() {
                @Override
                public void onErr(String err) {
                    LogUtil.e("请求后台的第三方统计接口失败 :" + err);
                }

                @Override
                public void onSucc(String json, UriRequest request) {
                    LogUtil.d("请求后台的第三方统计接口成功.");
                }
            });
        }
    }

    protected void initViewsAndLoad() {
        placeholderLayout = rootView.findViewById(R.id.webViewPlaceholder);
        loadingBar = rootView.findViewById(R.id.loading);
        // This only prepares the views; the page is loaded later by loadPage.
        loadingBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        initWebView();
        initRequestParams();
    }


    protected void initWebView() {
        webView = rootView.findViewById(R.id.browser_webview);

        webView.configureSettings();
        webView.setOnMyScrollChangeListener(new LollipopFixedWebView.ScrollListener() {
            @Override
            public void onScrollTop(int l, int t, int oldl, int oldt) {
                if (titleListener != null) {
                    titleListener.onTitleChanged("");
                }
            }

            @Override
            public void onScrolling(int l, int t, int oldl, int oldt) {
                // A downward move of at least 80 between scroll callbacks sends the page title,
                // and reaching the top clears it. Example: oldt 100 and t 190 differ by 90, so the
                // title is sent; t 150 differs by 50, so nothing is sent.
                if (t - oldt >= 80) {
                    if (requireActivity() instanceof BaseWebViewActivity) {
                        if (titleListener != null) {
                            titleListener.onTitleChanged(webView.getTitle());
                        }
                    }
                }
            }


            @Override
            public void onScrollBottom(int l, int t, int oldl, int oldt) {

            }
        });


        // Each client gets this fragment so it can call back into it; page script reaches the
        // JsBridge under the name call_native.
        chromeClient = new DownloadScheduler(this);
        webClient = new WebClient(this);
        jsBridge = new JsBridge(this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        webView.addJavascriptInterface(jsBridge, "call_native");

    }


    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }


    /**
     * Sends the app-wide request headers with the url; a blank url only shows a toast.
     */
    public void loadPage() {
        if (!StringDateUtils.isBlankOrNull(url)) {
            Map<String, String> headers = AppContext.getInstance().getRequestHeaders();
            webView.loadUrl(url, headers);
            loadThirdPartyStats();
        } else {
            IntentRouter.toast(appContext, "Url地址错误");
        }
    }

    /**
     * States passed to updateLoadState to show or hide the loading bar.
     */
    public enum LoadState {
        DATA_LOAD_ING,
        DATA_LOAD_COMPLETE,
        DATA_LOAD_FAIL
    }
}
