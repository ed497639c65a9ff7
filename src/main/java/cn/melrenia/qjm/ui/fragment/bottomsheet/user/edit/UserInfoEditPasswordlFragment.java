/*
 * Lets the signed-in user set a new login password, confirmed by a verification code sent for the
 * current account. onCreate creates two fragment-scoped view models and subscribes to the
 * code-request result. initViews finds the views, reads the account and wires the code and submit
 * buttons. A successful code request starts a 60-second countdown on the code button, and a
 * successful password update closes the sheet.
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

import v1.UserInfoViewModel;
import v1.VerifyCodeViewModel;

import x1.UserInfo;

/**
 * 用于让用户设置新的登录密码.
 */
public class UserInfoEditPasswordlFragment extends BaseBottomSheetDialogFragment {
    private TextView summaryText;
    private FixInputVerifyCode verifyCodeInput;
    private MaterialButton getVerifyCodeButton;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private LoadingButton submitButton;
    private String currentAccount;
    private CountDownTimer countDownTimer;
    private String inputVerifyCode;
    private Observer<String> verifyCodeObserver;
    private VerifyCodeViewModel verifyCodeViewModel;
    private UserInfoViewModel passwordViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyCodeViewModel = new ViewModelProvider(this).get(VerifyCodeViewModel.class);
        // Both view models use this fragment as owner, so they last as long as the fragment
        // instance rather than its view.
        passwordViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        // Subscribed before any view exists; LiveData only delivers while the fragment is at least
        // started, and by then initViews has found the button that startCountDown uses.
        observeVerifyCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the button after the fragment is gone.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (verifyCodeObserver != null && verifyCodeViewModel != null) {
            verifyCodeViewModel.getLiveData().removeObserver(verifyCodeObserver);
        }
        if (passwordViewModel != null) {
            passwordViewModel.userInfoLiveData.removeObservers(this);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.user_info_edit_password;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Back presses and outside taps no longer dismiss the sheet, so it closes only through
        // closeButton.
        setCancelable(false);
        summaryText = rootView.findViewById(R.id.tv_summer);
        passwordInput = rootView.findViewById(R.id.tv_password);
        confirmPasswordInput = rootView.findViewById(R.id.tv_confirmPassword);
        getVerifyCodeButton = rootView.findViewById(R.id.btn_getVerifyCode);
        verifyCodeInput = rootView.findViewById(R.id.tv_verifyCode);
        submitButton = rootView.findViewById(R.id.btn_ok);
        // Must run before the buttons are used, because it sets currentAccount, which the code
        // request and the code-result check both read.
        initTitleAndSummary();
        bindSubmitListener();
        bindGetCodeListener();
    }

    /**
     * 绑定底部按钮的提交点击事件
     */
    private void bindSubmitListener() {
        passwordViewModel.userInfoLiveData.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                // Ends the loading state begun by the submit click, for both success and failure.
                submitButton.cancel();
                IntentRouter.toast(appContext, userInfo.getMessage());
                // On success the sheet just closes; no cached user data is changed here.
                if (userInfo.isSuccess()) {
                    closeButton.performClick();
                }
            }
        });
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputVerifyCode = (verifyCodeInput.getText() == null) ? "" : verifyCodeInput.getText().toString();
                    String password = (passwordInput.getText() == null) ? "" : passwordInput.getText().toString();
                    String confirmpassword = (confirmPasswordInput.getText() == null) ? "" : confirmPasswordInput.getText().toString();
                    // Checks run in order: code length, password length of at least 6, then match;
                    // password "abcdef" with confirmation "abcdeg" passes the first two and stops
                    // at the match check.
                    if (StringDateUtils.isBlankOrNull(inputVerifyCode) || inputVerifyCode.length() < 6) {
                        IntentRouter.toast(getContext(), "请输入6位短信验证码.");
                    } else if (StringDateUtils.isBlankOrNull(password) || password.length() < 6) {
                        IntentRouter.toast(getContext(), "请设置最少6位数密码.");
                    } else if (!password.equals(confirmpassword)) {
                        IntentRouter.toast(getContext(), "两次输入的密码不一致，请检查.");
                    } else {
                        submitButton.start();
                        // The arguments go code first, then password, the reverse of the order the
                        // email sheet passes to updateEmail.
                        passwordViewModel.updatePassword(inputVerifyCode, password);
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
        titleView.setText("修改密码");
        // The layout's summary text serves as a format template, and the account fills its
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
                        IntentRouter.toastWithDuration(UserInfoEditPasswordlFragment.this.getContext(), "获取验证码错误: " + result, Toast.LENGTH_LONG);
                    }
                } else {
                    IntentRouter.toastWithDuration(UserInfoEditPasswordlFragment.this.getContext(), "获取验证码错误.", Toast.LENGTH_LONG);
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
                    // Always requests the code for the account read in initTitleAndSummary.
                    requestVerifyCode(UserInfoEditPasswordlFragment.this.currentAccount);
                }
            });
        }
    }

    /**
     * 启动倒计时计时器事件
     */
    protected void startCountDown() {
        // Captured before the countdown rewrites the text, so onFinish can restore it.
        final CharSequence originalText = getVerifyCodeButton.getText();
        if (countDownTimer != null) countDownTimer.cancel();
        // Sixty seconds with one tick per second; any countdown already running is cancelled
        // first, so only one timer drives the button.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onFinish() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                getVerifyCodeButton.setEnabled(true);
                getVerifyCodeButton.setText(originalText);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                getVerifyCodeButton.setEnabled(false);
                // The button is disabled on every tick, but its text changes only while the
                // fragment is at least started; with 9,800 ms left, integer division gives 9 and
                // the text becomes "9秒".
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    long mseconds = millisUntilFinished / 1000;// 剩余秒数
                    getVerifyCodeButton.setText(mseconds + "秒");
                }
            }
        }.start();
    }
}
