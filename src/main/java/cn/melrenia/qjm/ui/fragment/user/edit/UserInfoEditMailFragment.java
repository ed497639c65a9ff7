/*
 * Lets the logged-in user change the bound email in a bottom sheet. The send-code button asks
 * VerifyCodeViewModel for a code for the current account, and a matching code result starts a
 * 60-second cooldown on that button. The submit button checks the code and the new address
 * locally, then passes them to AccountViewModel.changeEmail. Its bindResultRequest result is shown
 * as a toast and, on success, written into the stored login user before the sheet closes. onCreate
 * gets both ViewModels and registers the code observer; initView then finds the views and wires
 * the handlers; onDestroy cancels the timer and removes both observers.
 */
package cn.melrenia.qjm.ui.fragment.user.edit;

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
import cn.melrenia.qjm.common.StringUtils;
import cn.melrenia.qjm.common.ToastUtils;
import cn.melrenia.qjm.compotent.FixInputVerifyCode;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import t1.AccountViewModel;
import t1.VerifyCodeViewModel;
import v1.UserInfo;

/**
 * 修改绑定电子邮箱的底部弹出页面。
 */
public class UserInfoEditMailFragment extends BaseBottomSheetDialogFragment {
    private EditText emailInput;
    private TextInputLayout emailLayout;
    private FixInputVerifyCode verifyCodeInput;
    private LoadingButton submitButton;
    private TextView summaryText;
    /**
     * Account value read from the login user in setupHeader; it is both the target of code
     * requests and the value a code result must equal to start the countdown.
     */
    private String currentEmail;
    private String verifyCode;
    private VerifyCodeViewModel codeViewModel;
    private Observer<String> codeObserver;
    private AccountViewModel bindViewModel;
    /**
     * Holds the running cooldown and is set back to null when it finishes or the fragment is
     * destroyed, so null means no countdown is pending.
     */
    private CountDownTimer countDownTimer;
    private MaterialButton sendCodeButton;

    private void bindEvents(){
        // 绑定事件。
        bindViewModel.bindResultRequest.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo res) {
                submitButton.Q();
                ToastUtils.showShort(appContext, res.getMessage());
                // On success the cached login user gets the email from the result and is stored
                // and saved, so later reads of the login user see the new address; a failure only
                // shows the message.
                if (res.isSuccess()) {
                    UserInfo info = appContext.getLoginUser();
                    info.setEmail(res.getEmail());
                    appContext.setLoginUser(info);
                    appContext.saveLoginUser();
                    // Closes the sheet by triggering the header close button's own click handler.
                    closeButton.performClick();
                }
            }
        });

        if (submitButton != null) {
            // 验证验证码和新电子邮箱地址。
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Null text becomes an empty string, so the checks below never see null.
                    verifyCode = verifyCodeInput.getText() == null ?
                            "" : verifyCodeInput.getText().toString();
                    String newmail = emailInput.getText() == null ?
                            "" : emailInput.getText().toString();
                    // Only length is checked: "12345" is rejected, while "123456" or any longer
                    // string passes, digits or not.
                    if (StringUtils.isEmpty(verifyCode) || verifyCode.length() < 6){
                        ToastUtils.showShort(getContext(), "请输入6位数的短信验证码.");
                        return;
                    }
                    // An empty field is rejected before isEmail decides whether the format is
                    // acceptable.
                    if (StringUtils.isEmpty(newmail) || !StringUtils.isEmail(newmail)) {
                        ToastUtils.showShort(getContext(), "请正确输入您新的电子邮件地址.");
                        return;
                    }

                    submitButton.Y();
                    // The outcome arrives later through bindResultRequest and is handled by the
                    // observer registered above.
                    bindViewModel.changeEmail(newmail, verifyCode);
                }
            });
        }
    }

    private void setupHeader() {
        // 设置页面头信息
        currentEmail = appContext.getLoginUser().getAccount();
        titleView.setText("修改绑定的Email");
        // The summary's layout text serves as the format string with the account value
        // substituted; the cast needs getText to return a String.
        String format = (String) summaryText.getText();
        summaryText.setText(String.format(format, currentEmail));
    }

    private void observeCode() {
        // 绑定验证码回调，方便开始计时
        codeObserver = new Observer<String>() {
            @Override
            public void onChanged(String res) {
                // Only a non-empty result exactly equal to currentEmail starts the cooldown; any
                // other value is shown in an error toast, and an empty one gets a generic error
                // toast.
                if (!StringUtils.isEmpty(res)){
                    if (res.equals(currentEmail)){
                        startCountdown();
                    } else {
                        ToastUtils.show(getContext(), "获取验证码错误: " + res, Toast.LENGTH_LONG);
                    }
                } else {
                    ToastUtils.show(getContext(), "获取验证码错误.", Toast.LENGTH_LONG);
                }
            }
        };
        // Kept in codeObserver so onDestroy can remove exactly this observer.
        codeViewModel.getVerifyCodeResult().observe(this, codeObserver);
    }

    protected void bindSendCodeButton() {
        if (sendCodeButton != null) {
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests a code for currentEmail from setupHeader, not for the address typed
                    // in emailInput.
                    requestVerifyCode(currentEmail);
                }
            });
        }
    }

    /**
     * 开始倒计数
     */
    protected void startCountdown() {
        // 60秒倒计时
        if (countDownTimer != null) {
            // Cancelling first keeps two timers from driving the button at once.
            countDownTimer.cancel();
        }
        // Captured before the countdown changes the text, so onFinish can restore it.
        final CharSequence caption = sendCodeButton.getText();
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setEnabled(false);
                // The button is disabled on every tick, but its text changes only while the
                // fragment is at least STARTED; 42300 ms left gives 42300 / 1000 = 42, shown as
                // "42秒".
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    long seconds = millisUntilFinished / 1000;
                    sendCodeButton.setText(seconds + "秒");
                }
            }

            @Override
            public void onFinish() {
                // Clearing the field records that no countdown is running any more.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(caption);
            }
        }.start();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ViewModels are scoped to this fragment, and bindEvents and requestVerifyCode rely
        // on them being set here.
        codeViewModel = new ViewModelProvider(this).get(VerifyCodeViewModel.class);
        bindViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        observeCode();
    }

    @Override
    public void onDestroy() {
        // 释放计时器和观察者。
        super.onDestroy();

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // The null checks skip removal when onCreate never set these fields.
        if (codeObserver != null && codeViewModel != null) {
            codeViewModel.getVerifyCodeResult().removeObserver(codeObserver);
        }
        if (bindViewModel != null) {
            // Removes every observer this fragment added to bindResultRequest, including the one
            // from bindEvents.
            bindViewModel.bindResultRequest.removeObservers(this);
        }
    }

    @Override
    protected void initView(@Nullable final Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        m(false);

        summaryText = (TextView) rootView.findViewById(R.id.tv_summer);
        emailInput = (EditText) rootView.findViewById(R.id.tv_email);
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.emailLayout);
        sendCodeButton = (MaterialButton) rootView.findViewById(R.id.btn_getVerifyCode);
        verifyCodeInput = (FixInputVerifyCode) rootView.findViewById(R.id.tv_verifyCode);
        submitButton = (LoadingButton) rootView.findViewById(R.id.btn_ok);

        // Runs only after the views are found, because setupHeader reads summaryText and the
        // binders check or use the buttons.
        setupHeader();
        bindEvents();
        bindSendCodeButton();
    }

    protected void requestVerifyCode(String account){
        // The reply arrives through getVerifyCodeResult, which the observer from observeCode
        // handles.
        codeViewModel.sendVerifyCode(account);
    }

    /*页面布局*/
    @Override
    protected int getLayoutId() {
        return R.layout.user_info_edit_email;
    }
}
