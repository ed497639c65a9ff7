/*
 * Lets the signed-in user replace their bound phone number in a bottom sheet. Two buttons request
 * SMS codes, one for the stored old phone and one for the typed new phone, through
 * VerifyCodeViewModel. That ViewModel's LiveData echoes back a phone number, and the send-result
 * observer compares it with oldPhone and newPhone to start the matching 60-second countdown.
 * Submit checks the new number and both codes, then calls UserInfoViewModel.changePhone. The
 * UserInfo it returns stops the loading button, shows its message and, on success, stores the new
 * phone in the app's user and closes the sheet.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.compotent.FixInputVerifyCode;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import v1.UserInfoViewModel;
import v1.VerifyCodeViewModel;
import x1.UserInfo;

/*
 更换手机
 step-1: Input old phone verify code & New Phone & new Phone verify Code
 step-2: Use old phone verify code & new Phone & new Phone verify Code, Call server to change phone.
 */
public class UserInfoEditPhoneFragment extends BaseBottomSheetDialogFragment {

    private TextView summaryText;

    private EditText newPhoneInput;

    private LoadingButton submitButton;
    private MaterialButton oldCodeButton;
    private MaterialButton newCodeButton;

    private FixInputVerifyCode oldVerifyCodeInput;
    private FixInputVerifyCode newVerifyCodeInput;

    private String oldVerifyCode;
    private String newVerifyCode;

    /**
     * newPhone is written by both the new-code button and submit, and the send-result observer
     * compares against whichever value was written last.
     */
    private String newPhone;
    private String oldPhone;

    private VerifyCodeViewModel phoneViewModel; //send verify code.
    private UserInfoViewModel changePhoneViewModel;
    /**
     * Kept in a field so onDestroy can remove this exact observer.
     */
    private Observer<String> sendResultObserver;

    /**
     * Each timer field is null while no countdown of that kind is running, and onFinish sets it
     * back to null.
     */
    private CountDownTimer oldCountdownTimer;
    private CountDownTimer newCountdownTimer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes both ViewModels to this fragment, so each instance of the
        // sheet gets its own.
        phoneViewModel = new ViewModelProvider(this).get(VerifyCodeViewModel.class);
        changePhoneViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        // Registered with the fragment as lifecycle owner, so results arrive only while the
        // fragment is at least STARTED.
        observeSendResult();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(oldCountdownTimer != null) {
            oldCountdownTimer.cancel();
            oldCountdownTimer = null;
        }
        if(newCountdownTimer != null) {
            newCountdownTimer.cancel();
            newCountdownTimer = null;
        }


        if(sendResultObserver != null && phoneViewModel != null) phoneViewModel.getLiveData().removeObserver(sendResultObserver);
        // Removes every observer registered with this fragment as owner, which includes the one
        // added in bindSubmitAction.
        if(changePhoneViewModel != null) changePhoneViewModel.userInfoLiveData.removeObservers(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.user_info_edit_phonel;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Back press and outside taps cannot dismiss the sheet, so it closes only through
        // closeButton after a successful change.
        this.setCancelable(false);

        summaryText = rootView.findViewById(R.id.tv_summer);
        newPhoneInput = rootView.findViewById(R.id.tv_newPhone);
        newVerifyCodeInput = rootView.findViewById(R.id.tv_newPhoneVerifyCode);
        oldVerifyCodeInput = rootView.findViewById(R.id.tv_verifyCode);
        oldCodeButton = rootView.findViewById(R.id.btn_getVerifyCode);
        newCodeButton = rootView.findViewById(R.id.btn_getNewVerifyCode);
        submitButton = rootView.findViewById(R.id.btn_ok);

        // The no-argument overload loads oldPhone, which the old-code button and the send-result
        // observer both depend on.
        initViews();
        bindSubmitAction();
    }

    private void bindSubmitAction(){
        // Each result, success or failure, ends the loading state that submit started.
        changePhoneViewModel.userInfoLiveData.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo res) {
                submitButton.cancel();
                IntentRouter.toast(appContext, res.getMessage());
                // On failure the sheet stays open with the fields intact, so the user can correct
                // them and submit again.
                if(res.isSuccess()){
                    //sync modify after success.
                    UserInfo userInfo = appContext.getUserInfo();
                    // Only the phone (and with it the account) is copied from the response into
                    // the stored user. The whole record is then saved.
                    userInfo.setPhone(res.getPhone());
                    // The user is updated in memory, then written to storage, and only then are
                    // listeners notified, so they read the saved state.
                    appContext.setUserInfo(userInfo);
                    appContext.saveUserInfo(userInfo);// 完成后缓存这个用户信息
                    appContext.notifyUserInfoChanged();

                    //close this fragment.
                    closeButton.performClick();
                }
            }
        });
        if(submitButton != null){
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null Editable is treated as an empty string, which the length checks below
                    // reject.
                    oldVerifyCode = oldVerifyCodeInput.getText() == null ?  "" : oldVerifyCodeInput.getText().toString();
                    newVerifyCode = newVerifyCodeInput.getText() == null ?  "" : newVerifyCodeInput.getText().toString();
                    String oriPhone = newPhoneInput.getText() == null ?  "" : newPhoneInput.getText().toString();
                    // Reset first so that a number accepted on an earlier click does not survive
                    // an emptied field.
                    newPhone = null;
                    if(!StringDateUtils.isBlankOrNull(oriPhone)){//数据格式验证
                        // PhoneNumberFormattingTextWatcher puts spaces into the field while
                        // typing, so they are removed after formatting. For example, "138 0013
                        // 8000" becomes "13800138000". If the input is empty, newPhone stays
                        // null, and the validation below rejects it.
                        String formatted = PhoneNumberUtils.formatNumber(oriPhone, "CN");
                        newPhone = (formatted == null ? oriPhone : formatted).
                                replaceAll(" ", "");
                    }
                    // The checks run in order and return at the first failure, so only one toast
                    // shows per click.
                    if(!StringDateUtils.isPhoneNumber(newPhone)){
                        IntentRouter.toast(getContext(), "请输入正确的新手机号码.");
                        return;
                    }
                    // This check sets only a lower bound, so a code longer than six characters is
                    // sent as typed.
                    if(StringDateUtils.isBlankOrNull(oldVerifyCode) || oldVerifyCode.length() < 6){
                        IntentRouter.toast(getContext(), "请输入6位数的旧手机短信验证码.");
                        return;
                    }
                    if(StringDateUtils.isBlankOrNull(newVerifyCode) || newVerifyCode.length() < 6){
                        IntentRouter.toast(getContext(), "请输入6位数的新手机短信验证码.");
                        return;
                    }


                    // The spinner starts before the request and is stopped only by the
                    // userInfoLiveData observer.
                    submitButton.start();
                    changePhoneViewModel.changePhone(oldVerifyCode, newPhone, newVerifyCode);
                }
            });
        }

        // The get-code buttons are wired here, after the views have been found in initViews.
        bindGetCodeButtons();
    }

    private void initViews(){
        //UI
        oldPhone = appContext.getUserInfo().getPhone();
        titleView.setText("修改绑定的手机号码");
        // The layout's summary text serves as a format template, and the current phone fills its
        // placeholder.
        String tpl = (String)summaryText.getText();
        summaryText.setText(String.format(tpl, oldPhone));

        // The watcher inserts spaces while the user types; both click handlers strip them before
        // validating.
        newPhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.CHINA.getCountry()));

    }
    private void observeSendResult() {
        sendResultObserver = new Observer<String>() {
            @Override
            public void onChanged(String res) {
                // A non-blank value counts as success only when it equals one of the two phones.
                // For example, requesting a code for new phone 13800138000 echoes "13800138000",
                // which matches newPhone and starts the new-phone countdown. Any other text is
                // shown as the error.
                if(!StringDateUtils.isBlankOrNull(res)){
                    if(res.equals(oldPhone)){
                        startOldPhoneCountdown();
                    }else if(res.equals(newPhone)){
                        startNewPhoneCountdown();
                    }else{
                        IntentRouter.toastWithDuration(getContext(), "获取验证码错误: " + res, 1);
                    }
                }else{
                    IntentRouter.toastWithDuration(getContext(), "获取验证码错误.", 1);
                }
            }
        };
        phoneViewModel.getLiveData().observe(this, sendResultObserver);
    }
    protected void sendCode(String phoneNumber) {
        phoneViewModel.sendVerifyCode(phoneNumber);
    }

    //短信验证码获取按钮
    protected void bindGetCodeButtons() {
        if(oldCodeButton != null){
            oldCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The old phone comes from the stored user, so it is sent without format
                    // checks.
                    sendCode(oldPhone);
                }
            });
        }
        if(newCodeButton != null){
            newCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The input is normalized the same way as in submit, so the observer compares
                    // the same string that was sent.
                    String oriPhone = newPhoneInput.getText() == null ?  "" : newPhoneInput.getText().toString();
                    newPhone = null;
                    if(!StringDateUtils.isBlankOrNull(oriPhone)){//数据格式验证
                        String formatted = PhoneNumberUtils.formatNumber(oriPhone, "CN");
                        newPhone = (formatted == null ? oriPhone : formatted).
                                replaceAll(" ", "");
                    }
                    if(!StringDateUtils.isPhoneNumber(newPhone)){
                        IntentRouter.toast(getContext(), "请输入正确的新手机号码.");
                        return;
                    }
                    // Without this check the echoed number would match oldPhone first in the
                    // observer and start the wrong countdown.
                    if(newPhone.equals(oldPhone)){
                        IntentRouter.toast(getContext(), "该号码是您当前绑定的手机号，无需修改.");
                        return;
                    }
                    sendCode(newPhone);
                }
            });
        }
    }

    protected void startOldPhoneCountdown() {
        // A timer is created only when none is running, so a repeat echo during the countdown
        // leaves it counting.
        if(oldCountdownTimer == null){
            // Runs for 60000 ms with a tick every 1000 ms, which gives about sixty label updates.
            oldCountdownTimer = new CountDownTimer(60000, 1000) { // 1分钟倒计时
                @Override
                public void onTick(long millisUntilFinished) {
                    // The button is disabled on every tick, so it stays disabled for the whole
                    // countdown.
                    oldCodeButton.setEnabled(false);
                    // The label is updated only while the fragment is at least STARTED; the ticks
                    // and the disabled state go on regardless.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        // Integer division floors the value: 59400 ms left gives 59, shown as
                        // "59秒".
                        long seconds = millisUntilFinished / 1000;
                        oldCodeButton.setText(seconds + "秒");
                    }
                }

                @Override
                public void onFinish() {
                    // Clearing the field lets the next successful old-phone request create a new
                    // timer.
                    if (oldCountdownTimer != null) {
                        oldCountdownTimer.cancel();
                        oldCountdownTimer = null;
                    }
                    oldCodeButton.setEnabled(true);
                    oldCodeButton.setText("获取验证码");
                }
            }.start();
        }
    }
    protected void startNewPhoneCountdown() {
        // Unlike the old-phone countdown, a new echo cancels the running timer and restarts the
        // count from 60 seconds.
        if (newCountdownTimer != null) newCountdownTimer.cancel();
        newCountdownTimer = new CountDownTimer(60000, 1000) { // 1分钟倒计时
            @Override
            public void onTick(long millisUntilFinished) {
                newCodeButton.setEnabled(false);
                // The new-phone field is locked during the countdown, so it keeps the number the
                // code was sent to.
                newPhoneInput.setEnabled(false);
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    long seconds = millisUntilFinished / 1000;
                    newCodeButton.setText(seconds + "秒");
                }
            }

            @Override
            public void onFinish() {
                if (newCountdownTimer != null) {
                    newCountdownTimer.cancel();
                    newCountdownTimer = null;
                }
                newCodeButton.setEnabled(true);
                // The field is unlocked again when the countdown ends, so the user can change the
                // number.
                newPhoneInput.setEnabled(true);
                newCodeButton.setText("获取验证码");
            }
        }.start();
    }

}
