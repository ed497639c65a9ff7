/*
 * WebView subclass that gathers its setup into configureSettings, handles the back key inside page
 * history and reports scroll position. The constructors do not run configureSettings, so it has to
 * be called after the view is created. It turns on JavaScript, DOM storage and cookies, extends
 * the user agent, hands downloads to IntentRouter and picks the cache mode from connectivity at
 * that moment. onScrollChanged sorts each scroll into bottom, top or in between and calls the
 * matching ScrollListener method.
 */
package cn.melrenia.qjm.compotent.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.IntentRouter;

public class LollipopFixedWebView extends WebView {

    private ScrollListener scrollListener;
    public LollipopFixedWebView(@NonNull Context context) {
        super(context);
    }

    public LollipopFixedWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LollipopFixedWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    public void configureSettings() {
        WebSettings settings = getSettings();



        // Static call, so it applies to every WebView in the app process.
        WebView.setWebContentsDebuggingEnabled(false);
        if (Build.VERSION.SDK_INT >= 26) {
            settings.setSafeBrowsingEnabled(true);
        }

        //支持缩放
        settings.setSupportZoom(true);
        //支持JS
        settings.setJavaScriptEnabled(true);
        // The later setAllowFileAccess(false) overrides this, so file access ends up off.
        settings.setAllowFileAccess(true);
        //支持通过JS打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //隐藏webview缩放按钮
        settings.setBuiltInZoomControls(false);
        //隐藏垂直滚动条
        setVerticalScrollBarEnabled(false);
        //隐藏水平滚动条
        setHorizontalScrollBarEnabled(false);
        //支持自动加载图片
        settings.setLoadsImagesAutomatically(true);
        //设置是否允许webview使用多窗口
        settings.setSupportMultipleWindows(true);
        //设置webview定位
        settings.setGeolocationEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        requestFocus();

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);


        // Appends a slash and the app suffix to the current string, so each further call to
        // configureSettings appends them again.
        getSettings().setUserAgentString(getSettings().getUserAgentString() + "/" + AppContext.getInstance().buildUserAgent());

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this, true);

        //设置加载进来的页面自适应手机屏幕
        settings.setUseWideViewPort(true);

        settings.setSavePassword(false);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);


        // Each event first stops parents from intercepting. A move more than 300 px left or right
        // of the down point lets them intercept for that event: down at x 100 and a move to 450
        // gives 350. Action codes 0, 1 and 2 are DOWN, UP and MOVE, and returning false leaves the
        // event to the WebView.
        setOnTouchListener(new OnTouchListener() {
            float downX;
            float deltaX = 0.0f;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LollipopFixedWebView.this.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == 0) {
                    this.downX = event.getX();
                }
                if (event.getAction() == 2) {
                    this.deltaX = event.getX() - this.downX;
                    if (Math.abs(this.deltaX) > 300.0f) {
                        LollipopFixedWebView.this.requestDisallowInterceptTouchEvent(false);
                    }
                }
                if (event.getAction() == 1) {
                    this.downX = 0.0f;
                }
                this.deltaX = 0.0f;
                return false;
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Downloads leave the WebView: the URL goes to IntentRouter, then the page is
                // replaced by about:blank.
                IntentRouter.openUrl(getContext(),url);
                stopLoading();
                loadUrl("about:blank");

            }
        });

        // No manager, no active network or no connection means cache first. The choice is fixed
        // when configureSettings runs.
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null
                || connectivityManager.getActiveNetworkInfo() == null
                || !connectivityManager.getActiveNetworkInfo().isConnected()) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through page history while it can, stopping any load first; otherwise the key
        // gets the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
            stopLoading();
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }




    // 根据滚动位置通知到底、到顶或滚动中
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // getScale converts the content height to view pixels before it is compared with the
        // viewport bottom: content of 2000 at scale 1.5 is 3000, matched by a height of 1200 plus
        // scrollY 1800. The bottom test runs first, so a page that fits exactly at scrollY 0
        // reports bottom, not top.
        if (Math.abs(getContentHeight() * getScale() - (getHeight() + getScrollY())) < 1) {
            scrollListener.onScrollBottom(l,t,oldl,oldt);
        } else if(getScrollY() == 0){
            scrollListener.onScrollTop(l,t,oldl,oldt);
        }else{
            scrollListener.onScrolling(l,t,oldl,oldt);
        }
    }


    public void setOnMyScrollChangeListener(ScrollListener scrollListener){
        this.scrollListener = scrollListener;
    }

    public interface ScrollListener{
        void onScrollTop(int l,int t,int oldl,int oldt);
        void onScrollBottom(int l,int t,int oldl,int oldt);
        void onScrolling(int l,int t,int oldl,int oldt);
    }



}
