/*
 * Lets a user sign in with a phone number and an SMS code inside a bottom sheet that cannot be
 * dragged away. The get-code button validates the phone and asks VerifyCodeViewModel for a code;
 * when that LiveData echoes back the same phone, a 60-second countdown locks the phone field and
 * the button. The login button checks the agreement box, phone and code, then calls
 * UserInfoViewModel.login. The login LiveData is switch-mapped to the user-info LiveData, so a
 * successful token triggers a user-info load. Only valid user info saves the login and closes the
 * sheet, after which an activity-scoped observer keeps storing user-info updates.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ConfirmDialogUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.FixInputVerifyCode;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.button.MaterialButton;

import app.model.ApiResult;

import java.util.Locale;

import org.xutils.common.util.LogUtil;

import v1.UserInfoViewModel;
import v1.VerifyCodeViewModel;

import login.LoginResult;
import x1.UserInfo;

/**
 * 用户登录
 */
public class UserLoginDialogFragment extends BaseBottomSheetDialogFragment {
    private EditText phoneInput;
    private FixInputVerifyCode codeInput;
    private LoadingButton loginButton;
    /**
     * Holds the normalized digits from the last readInputs call, or null when the field was blank.
     * It is also compared with the account the verify-code LiveData reports.
     */
    private String phone;
    private String verifyCode;
    // 同意协议的复选框
    private AppCompatCheckBox agreementCheckBox;
    // 协议说明
    private TextView agreementText;
    private MaterialButton getCodeButton;
    // 倒计时
    private CountDownTimer countDownTimer;
    private UserInfoViewModel userInfoViewModel;
    private VerifyCodeViewModel verifyCodeViewModel;
    /**
     * Kept in a field so onDestroy can remove this exact observer.
     */
    private Observer<String> verifyCodeObserver;

    /**
     * phone is reset to null on every call and set only when the input and its formatted form are
     * both non-blank. Spaces and dashes added by formatting are
     * removed, e.g. "123 4567-8901" becomes "12345678901".
     */
    private void readInputs() {
        String phoneValue = phoneInput.getText() == null ? "" : phoneInput.getText().toString();
        phone = null;
        if (!StringDateUtils.isBlankOrNull(phoneValue)) {
            // The field already holds separators added by the formatting watcher. Formatting for
            // the CN region and then stripping separators yields one digit string. A blank result
            // leaves phone null.
            String formatPhone = PhoneNumberUtils.formatNumber(phoneValue, Locale.CHINA.getCountry());
            if (!StringDateUtils.isBlankOrNull(formatPhone)) {
                formatPhone = formatPhone.replaceAll(" ", "");
                formatPhone = formatPhone.replaceAll("-", "");
                phone = formatPhone;
            }
        }
        // Like phone, this is overwritten on every call, here with "" when the field is empty.
        verifyCode = codeInput.getText() == null ? "" : codeInput.getText().toString();
    }

    private void setupLoginButton() {
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 是否同意隐私条款
                    boolean isAgreed = agreementCheckBox.isChecked();
                    // The agreement is checked first, so nothing is read or validated until the
                    // box is ticked.
                    if (!isAgreed) {
                        IntentRouter.toast(getContext(), "请同意隐私条款后，才能继续.");
                        return;
                    }
                    readInputs();
                    if (!StringDateUtils.isPhoneNumber(phone)) {
                        IntentRouter.toast(getContext(), "请输入正确的手机号码.");
                        return;
                    }
                    // Codes shorter than six characters are rejected: "12345" fails, while longer
                    // input passes this check unchanged.
                    if (StringDateUtils.isBlankOrNull(verifyCode) || verifyCode.length() < 6) {
                        IntentRouter.toast(getContext(), "请输入6位数的短信验证码.");
                        return;
                    }
                    // The button keeps spinning until the login observers call cancel or complete.
                    loginButton.start();
                    loginWithCode(phone, verifyCode);
                }
            });
        }
    }

    /**
     * Called from onCreate. The lambdas touch loginButton and closeButton only when a result
     * arrives, and a login can only be started from the login button, after initViews has set
     * them.
     */
    private void observeLoginResult() {
        // 监听登录验证
        final LiveData<LoginResult> liveData = userInfoViewModel.getLiveData();
        // Returning null on the denied and failed branches means loadedLiveData emits nothing for
        // that result. The observer below therefore never runs for such a login.
        LiveData<UserInfo> loadedLiveData = Transformations.switchMap(liveData, (result) -> {
            // 登录结果的处理(包括错误信息等)
            ApiResult.ResultCode resultCode = result.getCode();
            if (resultCode == ApiResult.ResultCode.ERR_Login_Denied) {
                ConfirmDialogUtils.showConfirmOnlyDialog(requireActivity(),
                        "登录异常",
                        "由于某些原因,您的登录被拒绝,请致电:" +
                                getResources().getString(R.string.sysTel) + "," +
                                "联系我们解决.", new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog awesomeDialog) {
                                awesomeDialog.dismiss();
                            }
                        }).show();
                loginButton.cancel();
                return null;
            }
            if (!result.isSuccess()) {
                loginButton.cancel();
                IntentRouter.toast(getContext(), result.getMessage());
                return null;
            }
            // The token is stored before loadUserInfo(false) starts. The returned userInfoLiveData
            // becomes the source the observer below follows.
            String token = result.getToken();
            LiveData<UserInfo> userInfoLiveData = userInfoViewModel.userInfoLiveData;
            appContext.saveToken(token);// 保存token数据
            userInfoViewModel.loadUserInfo(false);
            return userInfoLiveData;
        });
        // 登录结果的处理(包括错误信息等)
        loadedLiveData.observe(UserLoginDialogFragment.this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                // 处理loadedLiveData结果
                LoginResult loginResult = liveData.getValue();
                if (loginResult != null) {
                    loginResult.setUserInfo(userInfo);
                    boolean isLoginSuccess = loginResult.isSuccess();
                    if (isLoginSuccess) {
                        if (userInfo != null) {
                            // User info that is present but not valid cancels the login with a
                            // toast, and nothing is saved.
                            boolean valid = userInfo.isValid();
                            if (valid) {
                                LogUtil.e("登录并获取用户信息成功，用户id：" + loginResult.getUserId());
                                // Saved only after valid user info arrives; setUserInfo above has
                                // already attached that info to the result.
                                appContext.saveLoginResult(loginResult);
                                loginButton.complete(true);
                                closeButton.performClick();// 关闭此对话框
                                // 移除Observer
                                loadedLiveData.removeObservers(UserLoginDialogFragment.this);
                                // 获取用户信息
                                LiveData<UserInfo> liveUserInfoData = Transformations.distinctUntilChanged(userInfoViewModel.userInfoLiveData);
                                // The dialog's own observer was removed just before, so later
                                // user-info emissions do not rerun this block. This observer uses
                                // the activity's lifecycle, so it keeps saving non-empty user info
                                // after the dialog is gone. distinctUntilChanged skips repeated
                                // equal values.
                                liveUserInfoData
                                        .observe(requireActivity(), new Observer<UserInfo>() {
                                            @Override
                                            public void onChanged(UserInfo userInfo) {
                                                if (!userInfo.isEmpty()) {
                                                    appContext.saveUserInfo(userInfo);// 保存用户信息
                                                    appContext.onUserInfoUpdated();
                                                }
                                            }
                                        });
                                // Starts a second load, this time with true, whose result reaches
                                // the activity-scoped observer.
                                userInfoViewModel.loadUserInfo(true);
                            } else {
                                loginButton.cancel();
                                IntentRouter.toast(UserLoginDialogFragment.this.getContext(), "没有获取到用户扩展信息.");
                                return;
                            }
                        } else {
                            loginButton.cancel();
                            IntentRouter.toast(UserLoginDialogFragment.this.getContext(), loginResult.getMessage());
                        }
                    } else {
                        loginButton.cancel();
                        IntentRouter.toast(UserLoginDialogFragment.this.getContext(), loginResult.getMessage());
                    }
                } else {
                    // Reached when user info arrives while the login LiveData holds no value.
                    loginButton.cancel();
                    IntentRouter.toast(UserLoginDialogFragment.this.getContext(), "错误：没有获取到登录信息.");
                }
            }
        });
    }

    private void observeVerifyCodeResult() {
        verifyCodeObserver = new Observer<String>() {
            @Override
            public void onChanged(String account) {
                // A blank account counts as a failed request. A different account means the reply
                // is not for the number now in phone, so only a matching reply starts the
                // countdown.
                if (!StringDateUtils.isBlankOrNull(account)) {
                    // 短信验证码验证信息
                    if (account.equals(phone)) {
                        startCountDown();
                    } else {
                        IntentRouter.toastWithDuration(getContext(), "获取验证码错误: " + account, 1);
                    }
                } else {
                    IntentRouter.toastWithDuration(getContext(), "获取验证码错误.", 1);
                }
            }
        };
        // The fragment is the owner, so delivery stops when it is destroyed.
        verifyCodeViewModel.getLiveData().observe(this, verifyCodeObserver);
    }

    /**
     * The reply arrives through the observer set in observeVerifyCodeResult.
     */
    protected void requestVerifyCode(String phone) {
        verifyCodeViewModel.sendVerifyCode(phone);

    }

    /**
     * The result arrives through the login LiveData handled in observeLoginResult.
     */
    protected void loginWithCode(String phone, String verifyCode) {
        userInfoViewModel.login(phone, verifyCode);
    }

    // 获取验证码
    protected void setupGetCodeButton() {
        // Unlike login, requesting a code does not require the agreement box to be ticked.
        if (getCodeButton != null) {
            getCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readInputs();
                    if (!StringDateUtils.isPhoneNumber(phone)) {
                        IntentRouter.toast(getContext(), "请输入正确的手机号码.");
                        return;
                    }
                    requestVerifyCode(phone);
                }
            });
        }
    }

    protected void startCountDown() {
        if (countDownTimer != null) countDownTimer.cancel();
        // Runs for 60 s with 1 s ticks. Each tick shows whole seconds left by integer division, so
        // 59870 ms gives 59秒. Any earlier timer was cancelled above, so a new request restarts the
        // count.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling the phone field on every tick keeps the number fixed while its code is
                // pending, so the reply still matches phone.
                getCodeButton.setEnabled(false);
                phoneInput.setEnabled(false);
                // The label is only updated while the fragment is at least STARTED.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    getCodeButton.setText(millisUntilFinished / 1000 + "秒");
                }
            }

            @Override
            public void onFinish() {
                // Clears the field so a later startCountDown or onDestroy finds no running timer.
                if (countDownTimer != null) {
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models are scoped to this fragment, not the activity.
        verifyCodeViewModel = new ViewModelProvider(this).get(VerifyCodeViewModel.class);
        userInfoViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        // The observers are registered here with the fragment as owner, before any view exists.
        observeLoginResult();
        observeVerifyCodeResult();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks, which would otherwise keep touching the views after destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (verifyCodeObserver != null && verifyCodeViewModel != null) {
            verifyCodeViewModel.getLiveData().removeObserver(verifyCodeObserver);
        }
        if (userInfoViewModel != null) {
            // Removes observers that use this fragment as owner directly on the login LiveData.
            userInfoViewModel.getLiveData().removeObservers(UserLoginDialogFragment.this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.user_phone_verifycode_login;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        if (titleView != null) {
            titleView.setText("手机验证码登录");
        }
        setDraggable(false);// 禁止拖拽和关闭
        phoneInput = rootView.findViewById(R.id.tv_phonenumber);
        setHintWithSize(phoneInput, "请输入手机号码", 16);
        getCodeButton = rootView.findViewById(R.id.btn_getVerifyCode);
        agreementCheckBox = rootView.findViewById(R.id.chk_agreement);
        agreementText = rootView.findViewById(R.id.tv_agreement_txt);
        agreementText.setLinksClickable(true);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        // The agreement text is a format resource with the privacy page URL inserted and rendered
        // as HTML. LinkMovementMethod above makes its links tappable.
        String format = getResources().getString(R.string.login_agreement_privacy);
        String str = String.format(format, "https://www.app-host.example/app_config/privacy/lp/privacy.html");
        agreementText.setText(Html.fromHtml(str));
        codeInput = rootView.findViewById(R.id.tv_verifyCode);
        // The button listeners wired below read these fields, so every view is found first. The
        // phone watcher inserts the separators that readInputs later strips.
        loginButton = rootView.findViewById(R.id.btn_login);
        // 手机号码格式化
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.CHINA.getCountry()));
        // 获取验证码
        setupGetCodeButton();
        // 登录按钮
        setupLoginButton();
    }
}
