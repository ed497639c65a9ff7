/*
 * Web-view activity that supplies IndexWebViewFragment as its page fragment and
 * internal_browser_main as its layout.
 */
package cn.melrenia.qjm.ui;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.BaseWebViewActivity;
import cn.melrenia.qjm.ui.fragment.IndexWebViewFragment;

/**
 * 自带浏览器
 * <p>
 */
public class InternalBrowser extends BaseWebViewActivity {

    @Override
    protected Class<IndexWebViewFragment> getWebFragmentClass() {
        return IndexWebViewFragment.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.internal_browser_main;
    }
}
