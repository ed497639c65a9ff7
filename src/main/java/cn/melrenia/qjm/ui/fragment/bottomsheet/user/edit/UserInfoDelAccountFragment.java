/*
 * Runs the delete-account sheet, built on the shared verify-code dialog. The current account is
 * put into the dialog's arguments as the phone number before the base onCreate reads them. Each
 * code the base emits is sent to the view model with that account. A successful result logs the
 * user out locally and closes the sheet.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.model.ApiResult;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.fragment.user.widget.CommInputVerifyCodeDialogFragment;

import v1.UserInfoViewModel;

/**
 * 注销账号: 当前账号的短信验证码核验后, 请求注销, 成功后本地登出.
 */
public class UserInfoDelAccountFragment extends CommInputVerifyCodeDialogFragment {
    private UserInfoViewModel deleteViewModel;
    private String currentAccount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The account is read once, here, and then used both as the number shown and as the
        // account in every cancel request.
        currentAccount = AppContext.getInstance().getUserInfo().getAccount();
        Bundle args = new Bundle();
        args.putString("title", "注销账号");
        args.putString("phoneNumber", currentAccount);
        args.putString("button_confirm_label", "确认注销");
        // Replaces any arguments the caller set, and must run before super.onCreate so the base
        // dialog reads these values.
        setArguments(args);
        super.onCreate(savedInstanceState);
        // Opened from the edit page, the result goes to the page's view model, which shows it.
        deleteViewModel = new ViewModelProvider(getParentFragment() != null ? getParentFragment() : this).get(UserInfoViewModel.class);
        deleteViewModel.deleteResult.observe(this, new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // Only a sheet opened without a parent shows the message itself.
                if (getParentFragment() == null)
                    IntentRouter.toast(appContext, apiResult.getMessage());
                if (apiResult.isSuccess()) {
                    // Logs out before closing, so nothing runs after dismissal while the user is
                    // still signed in.
                    appContext.logout();
                    dismissSheet();
                }
            }
        });
        verifyCodeEvent.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String code) {
                // Every code the user confirms sends a new cancel request. Nothing here stops a
                // second submit.
                deleteViewModel.cancelAccount(currentAccount, code);
            }
        });
    }
}
