/*
 * A web view fragment whose page can be reloaded by pulling down on a SmoothRefreshLayout, with
 * load-more switched off. setRefreshEnabled switches the refresh gesture on or off once the layout
 * exists, and the refresh callback reloads the current page and ends the indicator right away.
 */
package cn.melrenia.qjm.ui.fragment;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.WebViewFragment;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

public class PullDownRefreshWebViewFragment extends WebViewFragment {
    private SmoothRefreshLayout refreshLayout;

    @Override
    public void setRefreshEnabled(boolean enable) {
        super.setRefreshEnabled(enable);
        // refreshLayout is only assigned in initViewsAndLoad, so earlier calls change the base
        // class state only.
        if (refreshLayout != null) {
            refreshLayout.setDisablePerformRefresh(!enable);
            refreshLayout.setDisableRefresh(!enable);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.webview_pulldown_reload_fragment;
    }

    @Override
    protected void initViewsAndLoad() {
        super.initViewsAndLoad();

        refreshLayout = rootView.findViewById(R.id.lvRefLayer);

        // Only the pull-down direction is used here.
        refreshLayout.setDisableLoadMore(true);

        refreshLayout.setEnablePullToRefresh(false);
        refreshLayout.setEnableAutoRefresh(false);
        refreshLayout.setEnablePinRefreshViewWhileLoading(true);
        refreshLayout.setResistanceOfHeader(3f);
        refreshLayout.setEnableOverScroll(false);
        refreshLayout.setEnablePerformFreshWhenFling(false);

        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
                // A reload is skipped when there is no web view or its URL is blank, since there
                // is no page to reload.
                if (webView != null && !StringDateUtils.isBlankOrNull(webView.getUrl())) {
                    webView.stopLoading();
                    webView.reload();
                }
                // Called right after reload() starts, so the indicator closes without waiting for
                // the page to finish loading.
                refreshLayout.refreshComplete();
            }

            @Override
            public void onLoadingMore() {
            }
        });
    }
}
