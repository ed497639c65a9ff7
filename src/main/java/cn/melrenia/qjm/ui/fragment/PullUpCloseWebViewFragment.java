/*
 * A web view fragment whose pull-up (load-more) gesture acts as "close": reaching it triggers the
 * activity's back action. setRefreshEnabled enables or disables that gesture once the layout
 * exists.
 */
package cn.melrenia.qjm.ui.fragment;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.WebViewFragment;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

public class PullUpCloseWebViewFragment extends WebViewFragment {

    private SmoothRefreshLayout refreshLayout;

    @Override
    public void setRefreshEnabled(boolean enable) {
        super.setRefreshEnabled(enable);
        // Null before initViewsAndLoad has found the layout; in that case only the base class
        // state changes.
        if (refreshLayout != null) {
            refreshLayout.setDisableLoadMore(!enable);
            refreshLayout.setDisablePerformLoadMore(!enable);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.webview_pullup_close_fragment;
    }


    @Override
    protected void initViewsAndLoad() {
        super.initViewsAndLoad();
        refreshLayout = rootView.findViewById(R.id.lvRefLayer);
        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
            }

            @Override
            public void onLoadingMore() {
                // The back action is skipped once the activity is finishing or destroyed, so a
                // late gesture does not go back again.
                if (!requireActivity().isDestroyed() && !requireActivity().isFinishing()) {
                    requireActivity().onBackPressed();
                }
            }
        });
    }
}
