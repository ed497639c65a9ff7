/*
 * Shows the URL text it was given and opens it through IntentRouter when the user taps the go
 * button. The text arrives under EXTRA_URLS, from the arguments on a fresh start or from saved
 * state after recreation. onSaveInstanceState writes it back under the same key, so the text
 * survives recreation.
 */
package cn.melrenia.qjm.ui.fragment.qrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseFragment;

public class QRCodeUnSafeOpenFragment extends BaseFragment {
    /**
     * One key serves both the arguments that callers supply and this fragment's own saved state.
     */
    public static  String EXTRA_URLS = "qrcode_unsafe_urls";
    private String urls;

    private void onOpenClick(View view) {
        // Hands the whole stored string to IntentRouter unchanged. No splitting or checking is
        // done here.
        IntentRouter.openUrl(requireContext(), urls);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_qrcode_unsafe_url_open;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TextView urlsView = rootView.findViewById(R.id.tv_urls);
        urlsView.setText(urls);
        AppCompatButton goButton = rootView.findViewById(R.id.btn_go);
        goButton.setOnClickListener(v -> onOpenClick(v));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            urls = getArguments().getString(EXTRA_URLS);
        } else {
            urls = savedInstanceState.getString(EXTRA_URLS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_URLS, urls);
    }
}
