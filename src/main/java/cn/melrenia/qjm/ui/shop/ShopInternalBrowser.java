/*
 * Shop browser screen: it supplies its own layout and has the base activity host a
 * ShopWebViewFragment.
 */
package cn.melrenia.qjm.ui.shop;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.BaseWebViewActivity;

/**
 * 商城内置浏览器
 */
public class ShopInternalBrowser extends BaseWebViewActivity {
    @Override
    protected Class<ShopWebViewFragment> getWebFragmentClass() {
        return ShopWebViewFragment.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shop_internal_browser_main;
    }
}
