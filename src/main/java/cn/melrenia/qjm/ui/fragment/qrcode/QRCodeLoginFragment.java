/*
 * Confirms a scanned login with the token taken from the qjmlg argument. onCreate loads that
 * token, preferring saved state when it exists, and closes the activity if the token is blank.
 * Tapping the button posts the token with queryStatus "login" through xUtils. A reply that parses
 * as a success finishes the activity, and any other reply shows a warning or error. The pending
 * request is kept in a field so that onDestroyView can cancel it.
 */
package cn.melrenia.qjm.ui.fragment.qrcode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ApiResult;
import app.model.ErrorResult;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.net.UrlBuilder;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseFragment;

import com.flod.loadingbutton.LoadingButton;

import message.MessageUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

/**
 * description 扫码登录
 */
public class QRCodeLoginFragment extends BaseFragment {
    /**
     * Restored in onCreate, written out in onSaveInstanceState and cleared in onDestroy.
     */
    private String loginToken;//扫码登录令牌
    private LoadingButton loginButton;

    private void onLoginClick(View view) {
        login();
    }

    /**
     * Holds the most recent login request so that it can be cancelled when the view goes away.
     */
    private Callback.Cancelable request;

    private void login() {
        // Starts the button's loading state, which lasts until one of the callbacks cancels it.
        loginButton.start();
        RequestParams requestParams =
                HttpHelper
                        .buildParams("https://service.example/api/v20220409/user/qrCodeLogin", null, new UrlBuilder.ParamsBuilder<>()
                                .put("lgToken", loginToken)
                                .put("queryStatus", "login"));

        request = org.xutils.x.http().post(requestParams, new ResponseCallback<String>() {
            @Override
            public void onErr(String msg) {
                // Both callbacks call loginButton.cancel() before showing any message.
                loginButton.cancel();
                MessageUtils.showError(requireActivity(), msg);
            }

            @Override
            public void onSucc(String result, UriRequest uriRequest) {
                loginButton.cancel();
                // A blank body counts as a failure with its own warning, and no JSON parsing is
                // attempted on it. A non-blank body is parsed by ErrorResult.fromJson, and its
                // isSuccess flag decides whether the screen closes or shows the server's message.
                if (!StringDateUtils.isBlankOrNull(result)) {
                    ApiResult apiResult = ErrorResult.fromJson(result);
                    if (apiResult.isSuccess()) {
                        MessageUtils.showSuccess(requireActivity(),
                                "登录成功.");
                        requireActivity().finish();
                    } else {
                        MessageUtils.showWarning(requireActivity(),
                                apiResult.getMessage());
                    }
                } else {
                    MessageUtils.showWarning(requireActivity(),
                            "登录异常,没有返回确认信息.");
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_scan_qrcode_login;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        loginButton = rootView.findViewById(R.id.btn_ok);
        loginButton.setOnClickListener(v -> onLoginClick(v));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the token must be in the arguments. After recreation it comes from the
        // bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            loginToken = getArguments().getString("qjmlg");
        } else {
            loginToken = savedInstanceState.getString("qjmlg");
        }
        if (StringDateUtils.isBlankOrNull(loginToken)) {
            IntentRouter.toast(appContext, "无效参数.");
            requireActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a request that is still in flight, then stops the button's loading animation.
        if (request != null) {
            request.cancel();
        }
        loginButton.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The token is cleared once the fragment is gone.
        loginToken = "";
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored under the same key that onCreate reads back after recreation.
        outState.putString("qjmlg", loginToken);
        super.onSaveInstanceState(outState);
    }
}
