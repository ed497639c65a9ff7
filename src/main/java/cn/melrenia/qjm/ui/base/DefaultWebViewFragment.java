/*
 * Supplies the stock webview_fragment layout to the shared web view fragment behaviour.
 */
package cn.melrenia.qjm.ui.base;

import cn.melrenia.qjm.R;

/**
 * 默认的浏览器布局
 */
public class DefaultWebViewFragment extends WebViewFragment {
    @Override
    public int getLayoutId() {
        return R.layout.webview_fragment;
    }
}
