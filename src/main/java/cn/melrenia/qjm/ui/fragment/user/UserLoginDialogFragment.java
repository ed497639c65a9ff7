/*
 * Non-cancelable bottom sheet for signing in with a phone number and an SMS code. The get-code
 * button validates the phone and asks VerifyCodeViewModel to send a code, and when the observed
 * result equals that same number a 60-second countdown locks the phone field and the button. The
 * login button checks the agreement box, the phone and the code length, then calls
 * AccountViewModel.login. The login result goes through a function that, on success, saves the
 * token, starts loading user info and returns that user-info source, whose outcome decides whether
 * the response is stored and confirmButton clicked. Observers are set in onCreate, and onDestroy
 * cancels the timer and passes the stored observer and this fragment back to the view models.
 */
package cn.melrenia.qjm.ui.fragment.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.t_2;
import androidx.lifecycle.z_2;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.DialogUtil;
import cn.melrenia.qjm.common.StringUtil;
import cn.melrenia.qjm.common.UIHelper;
import cn.melrenia.qjm.compotent.FixInputVerifyCode;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.button.MaterialButton;

import constant.ServerCodes;

import java.util.Locale;

import org.xutils.common.util.LogUtil;

import viewmodel.AccountViewModel;
import viewmodel.VerifyCodeViewModel;

import entity.LoginResponse;
import entity.UserInfo;

public class UserLoginDialogFragment extends BaseBottomSheetDialogFragment {
    /**
     * Written only by readInputs: null when the phone field is empty, otherwise the number with
     * spaces removed.
     */
    private String phoneNumber;
    private String verifyCode;
    private EditText phoneInput;
    private LoadingButton loginButton;
    private AppCompatCheckBox agreementCheckBox;
    private MaterialButton getCodeButton;
    private FixInputVerifyCode verifyCodeInput;

    private VerifyCodeViewModel smsViewModel;
    private AccountViewModel loginViewModel;
    /**
     * At most one timer is kept, because startCountdown cancels the previous one and onFinish
     * clears the field.
     */
    private CountDownTimer countDownTimer;
    /**
     * Held so the exact instance registered in observeSmsCode can be passed again in onDestroy.
     */
    private t_2<String> smsCodeObserver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Both view models must exist before the two observe methods run, since those read them
        // immediately.
        smsViewModel = new b0_2(this).a(VerifyCodeViewModel.class);
        loginViewModel = new b0_2(this).a(AccountViewModel.class);
        observeLoginResult();
        observeSmsCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops further onTick calls from touching the views of a destroyed fragment.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if((smsCodeObserver != null) && (smsViewModel != null)){
            smsViewModel.getVerifyCodeResult().m(smsCodeObserver);
        }
        if(loginViewModel != null){
            loginViewModel.loginData.n(this);
        }
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        if(titleView != null) {
            titleView.setText("手机验证码登录");
        }

        setCancelable(false); // 如果设置为 true，则可以通过点击该dialog以外的地方来取消掉该dialog

        phoneInput = rootView.findViewById(R.id.tv_phonenumber);
        setupEditText(phoneInput, "请输入手机号码", 20);
        getCodeButton = rootView.findViewById(R.id.btn_getVerifyCode);

        agreementCheckBox = rootView.findViewById(R.id.chk_agreement);
        agreementCheckBox.setLinksClickable(true);
        agreementCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        // The string resource is used as a format whose placeholder receives the privacy-policy
        // address. The result is rendered as HTML, and LinkMovementMethod makes its links respond
        // to taps inside the checkbox text.
        String agreementInfo = String.format(getResources().getString(R.string.login_agreement_privacy),
                "https://www.privacy-host.example/app_config/privacy/lp/privacy.html");
        agreementCheckBox.setText(Html.fromHtml(agreementInfo));

        verifyCodeInput = rootView.findViewById(R.id.tv_verifyCode);
        loginButton = rootView.findViewById(R.id.btn_login);

        // The watcher reformats the number as it is typed and may insert spaces, which readInputs
        // strips before validation.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.CHINA.getCountry()));

        setupGetCodeButton();
        setupLoginButton();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_phone_verifycode_login;
    }

    /**
     * Called on every button click, so validation always sees the current text of both fields.
     */
    private void readInputs(){
        // phoneNumber is reset on every read and set only when the field is non-empty.
        String ph = phoneInput.getText() == null ? "" : phoneInput.getText().toString();
        phoneNumber = null;
        if(!StringUtil.isEmpty(ph)) {
            // 格式化后去掉空格
            phoneNumber = PhoneNumberUtils.formatNumber(ph, "CN");
            // If formatNumber cannot format the input it returns null and the raw text is used
            // instead; either way spaces are removed, e.g. "138 0013 8000" becomes "13800138000".
            phoneNumber = phoneNumber == null ? ph.replaceAll(" ", "") : phoneNumber.replaceAll(" ", "");
        }

        // A null Editable becomes an empty string, which the login check then rejects.
        verifyCode = verifyCodeInput.getText() == null ? "" : verifyCodeInput.getText().toString();
    }

    private void setupLoginButton(){
        if(loginButton != null){
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in a fixed order and stop at the first failure, each with its own
                    // toast: agreement, then phone format, then code length.
                    if(!agreementCheckBox.isChecked()){
                        UIHelper.showToast(getContext(), "请同意隐私条款后，才能继续.");
                        return;
                    }
                    readInputs();
                    if(!StringUtil.isMobilePhone(phoneNumber)){
                        UIHelper.showToast(getContext(), "请输入正确的手机号码.");
                        return;
                    }
                    // Only a minimum length is enforced: five characters are rejected, while six
                    // or more pass.
                    if((StringUtil.isEmpty(verifyCode)) || (verifyCode.length() < 6)){
                        UIHelper.showToast(getContext(), "请输入6位数的短信验证码.");
                        return;
                    }
                    // Y() is reached only after every check passes, and the login callbacks below
                    // call Q() on each failure path.
                    loginButton.Y();
                    login(phoneNumber, verifyCode);
                }
            });
        }
    }

    private void observeLoginResult(){
        q_2<LoginResponse> loginLiveData = loginViewModel.getLoginResult();
        // 登录成功后保存token并切换到用户信息的请求结果
        z_2.a(loginLiveData, new k.a_2<LoginResponse, LiveData<UserInfo>>() {
            @Override
            public LiveData<UserInfo> apply(LoginResponse loginResponse) {
                // The denied code is tested before isSuccess, so a denied login shows the dialog
                // with the support number instead of a toast with the server message.
                if(loginResponse.getErrorCode() == ServerCodes.ErrorCode.ERR_Login_Denied){
                    DialogUtil.createInfoDialog(activity, "登录异常",
                            "由于某些原因,您的登录被拒绝,请致电:" + getResources().getString(R.string.sysTel) + ",联系我们解决."
                            , new np.com.bsubash.awesomedialoglibrary.a_2.c_2() {
                                @Override
                                public void a(np.com.bsubash.awesomedialoglibrary.a_2 dialog) {
                                    dialog.dismiss();
                                }
                            }
                    ).show();
                    loginButton.Q();
                }else if(!loginResponse.isSuccess()){
                    loginButton.Q();
                    UIHelper.showToast(getContext(), loginResponse.getMessage());
                }else{
                    // The token is saved before loadUserInfo(true) is called, and the userInfo
                    // source is returned for the callback below; both failure branches fall
                    // through to return null.
                    String token = loginResponse.getToken();
                    q_2<UserInfo> userLiveData = loginViewModel.userInfo;
                    userStore.saveToken(token);  // 保存服务器返回的Token
                    loginViewModel.loadUserInfo(true);
                    return userLiveData;
                }
                return null;
            }
        }).h(this, new t_2<UserInfo>() {
            @Override
            public void a(UserInfo userInfo) {
                // The login response is read again from loginLiveData because this callback
                // receives only the user info, which is attached to the response before it is
                // saved.
                LoginResponse loginResponse = loginLiveData.e();
                loginButton.Q();
                if(loginResponse != null) {
                    loginResponse.setUserInfo(userInfo);
                    if(loginResponse.isSuccess()) {
                        // A successful login with null user info only resets the button and shows
                        // no message.
                        if(userInfo != null) {
                            if (userInfo.isSuccess()) {
                                LogUtil.e("登录并获取用户信息成功，用户id：" + loginResponse.getUserId());

                                userStore.saveLoginResponse(loginResponse);

                                loginButton.T(true);

                                // Runs whatever listener is set on confirmButton, and only after
                                // the full response has been saved.
                                confirmButton.performClick(); // 触发确认按钮的回调
                            } else {
                                loginButton.Q();
                                UIHelper.showToast(getContext(), userInfo.getMessage());
                            }
                        }
                    } else {
                        loginButton.Q();
                        UIHelper.showToast(getContext(), loginResponse.getMessage());
                    }
                } else {
                    loginButton.Q();
                    UIHelper.showToast(getContext(), "错误：没有获取到登录信息.");
                }
            }
        });
    }

    /**
     * Protected, so a subclass can override how the validated phone and code are submitted.
     */
    protected void login(String phoneNumber, String verifyCode) {
        loginViewModel.login(phoneNumber, verifyCode);
    }

    private void observeSmsCode(){
        smsCodeObserver = new t_2<String>() {
            @Override
            public void a(String phone) {
                if(!StringUtil.isEmpty(phone)){
                    // Compares against phoneNumber as read at the last click, so the countdown
                    // starts only for the number the code was requested for; any other non-empty
                    // value is shown as the error text.
                    if (phone.equals(phoneNumber)) {
                        startCountdown();
                    } else {
                        UIHelper.showToastWithDuration(getContext(), "获取验证码错误: " + phone, Toast.LENGTH_LONG);
                    }
                }else {
                    UIHelper.showToastWithDuration(getContext(), "获取验证码错误.", Toast.LENGTH_LONG);
                }
            }
        };
        smsViewModel.getVerifyCodeResult().h(this, smsCodeObserver);
    }

    protected void setupGetCodeButton(){
        if(getCodeButton != null){
            getCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readInputs();
                    if(!StringUtil.isMobilePhone(phoneNumber)){
                        UIHelper.showToast(getContext(), "请输入正确的手机号码.");
                        return;
                    }
                    sendSmsCode(phoneNumber);
                }
            });
        }
    }

    /**
     * Protected, so a subclass can override how the code request is sent.
     */
    protected void sendSmsCode(String phoneNumber){
        smsViewModel.sendVerifyCode(phoneNumber);
    }

    protected void startCountdown(){
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        // 60000 ms in total with 1000 ms ticks; seconds uses integer division, so 59,400 ms left
        // shows 59秒.
        countDownTimer = new CountDownTimer(60000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling the phone field keeps its text, and so phoneNumber, matching the
                // number the code was sent to until the countdown ends.
                getCodeButton.setEnabled(false);
                phoneInput.setEnabled(false);
                // The label changes only when this lifecycle check against STARTED passes, while
                // the enabled states above are set on every tick.
                if(getLifecycle().b().a(androidx.lifecycle.i_2.c_2.STARTED)) {
                    long seconds = millisUntilFinished / 1000;
                    getCodeButton.setText((seconds) + "秒");
                }
            }

            @Override
            public void onFinish() {
                // Clearing the field lets startCountdown and onDestroy see that no timer is
                // running.
                if(countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                phoneInput.setEnabled(true);
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
            }
        }.start();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only delegates to the base class.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
