/*
 * Lets the signed-in user change the bound email address by requesting a verification code for the
 * current account and then submitting the new address with that code. onCreate creates two
 * fragment-scoped view models and subscribes to the code-request result. initViews finds the
 * views, reads the account and wires both buttons. A successful code request starts a 60-second
 * countdown on the code button, and a successful update writes the new email into the app's cached
 * user info and closes the sheet.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.FixInputVerifyCode;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import v1.UserInfoViewModel;
import v1.VerifyCodeViewModel;

import x1.UserInfo;

/**
 * 用户的Email信息更改页面
 */
public class UserInfoEditMailFragment extends BaseBottomSheetDialogFragment {
    private TextView summaryText;
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private FixInputVerifyCode verifyCodeInput;
    private MaterialButton getVerifyCodeButton;
    private LoadingButton submitButton;
    private String currentAccount;
    private CountDownTimer countDownTimer;
    private String inputVerifyCode;
    private Observer<String> verifyCodeObserver;
    private VerifyCodeViewModel verifyCodeViewModel;
    private UserInfoViewModel mailViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models use this fragment as owner, so they live as long as the fragment
        // instance, not its view.
        verifyCodeViewModel = new ViewModelProvider(this).get(VerifyCodeViewModel.class);

        mailViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        // Subscribed before any view exists; LiveData only delivers while the fragment is at least
        // started, and by then initViews has found the code button that startCountDown touches.
        observeVerifyCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks that would update the button after the fragment is gone.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (verifyCodeObserver != null && verifyCodeViewModel != null) {
            verifyCodeViewModel.getLiveData().removeObserver(verifyCodeObserver);
        }
        if (mailViewModel != null) {
            mailViewModel.userInfoLiveData.removeObservers(this);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.user_info_edit_email;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Back presses and outside taps no longer dismiss the sheet, so it closes only through
        // closeButton, which the success path clicks.
        setCancelable(false);
        summaryText = rootView.findViewById(R.id.tv_summer);
        emailInput = rootView.findViewById(R.id.tv_email);
        emailLayout = rootView.findViewById(R.id.emailLayout);
        getVerifyCodeButton = rootView.findViewById(R.id.btn_getVerifyCode);
        verifyCodeInput = rootView.findViewById(R.id.tv_verifyCode);
        submitButton = rootView.findViewById(R.id.btn_ok);
        // Must run before either button can be used, because it sets currentAccount, which the
        // code request and the code-result check both read.
        initTitleAndSummary();
        bindSubmitListener();
        bindGetCodeListener();
    }

    /**
     * 绑定底部按钮的提交点击事件
     */
    private void bindSubmitListener() {
        mailViewModel.userInfoLiveData.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                // Ends the loading state begun by the submit click, whether the result succeeded
                // or not.
                submitButton.cancel();
                IntentRouter.toast(appContext, userInfo.getMessage());
                if (userInfo.isSuccess()) {
                    // On success only the email of the cached user info is replaced, then saved
                    // and announced so other screens pick up the change.
                    UserInfo info = appContext.getUserInfo();
                    info.setEmail(userInfo.getEmail());
                    appContext.saveUserInfo(info);
                    appContext.notifyUserInfoChanged();
                    closeButton.performClick();
                }
            }
        });
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputVerifyCode = (verifyCodeInput.getText() == null) ? "" : verifyCodeInput.getText().toString();
                    String email = (emailInput.getText() == null) ? "" : emailInput.getText().toString();
                    // The code is checked before the email, so each tap shows at most one toast; a
                    // 5-character code stops here even when the email is valid.
                    if (StringDateUtils.isBlankOrNull(inputVerifyCode) || inputVerifyCode.length() < 6) {
                        IntentRouter.toast(getContext(), "请输入6位数的短信验证码.");
                    } else if (StringDateUtils.isBlankOrNull(email) || !StringDateUtils.isEmail(email)) {
                        IntentRouter.toast(getContext(), "请正确输入您新的电子邮件地址.");
                    } else {
                        // The button stays in its loading state until the result observer cancels
                        // it.
                        submitButton.start();
                        mailViewModel.updateEmail(email, inputVerifyCode);
                    }
                }
            });
        }
    }

    /**
     * 根据用户信息来给标题和提示文本赋值
     */
    private void initTitleAndSummary() {
        this.currentAccount = appContext.getUserInfo().getAccount();
        titleView.setText("修改绑定的Email");
        // The layout's summary text is used as a format template, and the account fills its
        // placeholder.
        String summary = (String) summaryText.getText();
        summaryText.setText(String.format(summary, this.currentAccount));
    }

    /**
     * Fragment观察验证码发送
     */
    private void observeVerifyCode() {
        verifyCodeObserver = new Observer<String>() {
            @Override
            public void onChanged(String result) {
                if (!StringDateUtils.isBlankOrNull(result)) {
                    // The view model signals success by echoing the requested account; any other
                    // non-blank value is shown as the error text, and a blank or null value gets a
                    // generic error.
                    if (result.equals(currentAccount)) {
                        // 若验证请求操作成功,则启动倒计时处理,禁止按钮,显示倒数的秒数.
                        startCountDown();
                    } else {
                        IntentRouter.toastWithDuration(UserInfoEditMailFragment.this.getContext(), "获取验证码错误: " + result, Toast.LENGTH_LONG);
                    }
                } else {
                    IntentRouter.toastWithDuration(UserInfoEditMailFragment.this.getContext(), "获取验证码错误.", Toast.LENGTH_LONG);
                }
            }
        };
        verifyCodeViewModel.getLiveData().observe(this, verifyCodeObserver);
    }

    /**
     * 请求短信验证码
     *
     * @param account 当前用户的账号
     */
    protected void requestVerifyCode(String account) {
        verifyCodeViewModel.sendVerifyCode(account);
    }

    /**
     * 绑定[获取验证码]的点击事件
     */
    protected void bindGetCodeListener() {
        if (getVerifyCodeButton != null) {
            getVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Always requests the code for the account read in initTitleAndSummary, not
                    // for the email typed in the sheet.
                    requestVerifyCode(UserInfoEditMailFragment.this.currentAccount);
                }
            });
        }
    }

    /**
     * 启动倒计时计时器事件
     */
    protected void startCountDown() {
        // Captured before the countdown rewrites the text, so onFinish can put the caption back.
        final CharSequence caption = getVerifyCodeButton.getText();
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onFinish() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                getVerifyCodeButton.setEnabled(true);
                getVerifyCodeButton.setText(caption);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                getVerifyCodeButton.setEnabled(false);
                // The button is disabled on every tick, but its text changes only while the
                // fragment is at least started; with 42,300 ms left, integer division gives 42 and
                // the text becomes "42秒".
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    long mseconds = millisUntilFinished / 1000;// 剩余秒数
                    getVerifyCodeButton.setText(mseconds + "秒");
                }
            }
        }.start();
    }
}
