/*
 * Offers share and refresh actions for a web page in a bottom sheet. It finds the target web
 * fragment in the hosting BaseWebViewActivity by the tag passed as the "fragmentTag" argument.
 * Share runs the page's qjmShareData() script, and ShareCallback turns its result into a share.
 * Refresh reloads the web view and then closes the sheet.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseWebViewActivity;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

public class WebHeaderMoreMenuFragment extends BaseBottomSheetDialogFragment {
    /**
     * Tag of the web fragment to act on; null when neither the arguments nor the saved state
     * supply it.
     */
    private String fragmentTag;

    /**
     * The script result reaches ShareCallback asynchronously, and the sheet is not dismissed here.
     */
    private void onShareClick(View v){
        ((BaseWebViewActivity)requireActivity()).findWebFragment(fragmentTag).getWebView().evaluateJavascript("javascript:qjmShareData();",new ShareCallback(this));
    }

    private void onRefreshClick(View v){
        if (requireActivity() instanceof BaseWebViewActivity) {
            // If finding the fragment or reloading throws, a toast is shown and the sheet stays
            // open, because dismissSheet only runs after the reload call returns.
            try {
                ((BaseWebViewActivity) requireActivity()).findWebFragment(fragmentTag).getWebView().reload();
                dismissSheet();
            } catch (Exception e) {
                IntentRouter.toast(appContext, "未知错误.");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Saved state is read instead when the fragment has no arguments.
        if (arguments == null && savedInstanceState != null) {
            arguments = savedInstanceState;
        }
        if (arguments != null) {
            fragmentTag = arguments.getString("fragmentTag");
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.web_header_more_menu;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        Button btn_refresh = (Button) rootView.findViewById(R.id.btn_refresh);
        Button btn_share = (Button) rootView.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(v->onShareClick(v));
        btn_refresh.setOnClickListener(v->onRefreshClick(v));
    }

}
