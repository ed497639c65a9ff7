/*
 * Web view fragment that supplies webview_fragment as its layout. Its view creation and
 * onViewCreated only call the base class, so all loading behaviour comes from WebViewFragment.
 */
package cn.melrenia.qjm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.WebViewFragment;

public class IndexWebViewFragment extends WebViewFragment {

    @Override
    public int getLayoutId() {
        return R.layout.webview_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
