/*
 * Web view fragment that differs from its base only by using a shop-specific layout.
 */
package cn.melrenia.qjm.ui.shop;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.WebViewFragment;

public class ShopWebViewFragment extends WebViewFragment {
    @Override
    public int getLayoutId() {
        return R.layout.webview_shop_topbar_fragment;
    }
}
