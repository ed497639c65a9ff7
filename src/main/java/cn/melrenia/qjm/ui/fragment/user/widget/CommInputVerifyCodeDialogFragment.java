/*
 * Asks for a phone number and an SMS code in a bottom sheet and hands a valid code to the host
 * through the public verifyCodeEvent LiveData. Arguments can preset the title, phone and confirm
 * label; a blank title or label falls back to a default. The get-code button normalizes and checks
 * the phone and asks VerifyCodeViewModel to send a code. The send-result observer starts a
 * 60-second countdown when the echoed value equals phone. Submitting only publishes the code; it
 * does not dismiss the sheet.
 */
package cn.melrenia.qjm.ui.fragment.user.widget;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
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

import v1.VerifyCodeViewModel;

//通用手机号 + 输入短信验证码 Dialog
public class CommInputVerifyCodeDialogFragment extends BaseBottomSheetDialogFragment {

    private EditText phoneInput;

    private LoadingButton submitButton;
    private MaterialButton getCodeButton;

    private FixInputVerifyCode verifyCodeInput;
    /**
     * Hosts observe this to receive each code that passes the length check; it is set with
     * setValue from the click handler.
     */
    public MutableLiveData<String> verifyCodeEvent = new MutableLiveData<>();

    private String verifyCode;

    /**
     * phone is filled from the "phoneNumber" argument and then overwritten by readPhoneInput
     * whenever the field is non-blank.
     */
    private String phone; //可以外面传进来
    private String title;
    private String buttonLabel;
    private Class<?> jumpTarget;

    private VerifyCodeViewModel verifyViewModel; //send verify code.
    private Observer<String> sendResultObserver;

    private CountDownTimer countdownTimer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            title = args.getString("title");
            phone = args.getString("phoneNumber");
            buttonLabel = args.getString("button_confirm_label");
            // The "jump_target" value must be a Class, or this cast throws.
            jumpTarget = (Class<?>)args.get("jump_target");
        }

        // Scoped to this fragment, so the send-result LiveData belongs to this sheet alone.
        verifyViewModel = new ViewModelProvider(this).get(VerifyCodeViewModel.class);
        observeSendResult();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if(sendResultObserver != null && verifyViewModel != null) verifyViewModel.getLiveData().removeObserver(sendResultObserver);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.user_comm_input_verifycode;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        this.setCancelable(false);

        phoneInput = rootView.findViewById(R.id.tv_phonenumber);
        setHintWithSize(phoneInput, "请输入手机号码", 20);

        getCodeButton = rootView.findViewById(R.id.btn_getVerifyCode);

        verifyCodeInput = rootView.findViewById(R.id.tv_verifyCode);

        submitButton = rootView.findViewById(R.id.btn_ok);

        // The watcher is added before fillViews, so a preset phone set into the field also passes
        // through it.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.CHINA.getCountry()));

        fillViews();
        bindGetCodeButton();
        bindNextButton();
    }

    private void readPhoneInput(){
        String oriPhone = phoneInput.getText() == null ?  "" : phoneInput.getText().toString();
        // When the field is blank, phone keeps its previous value, such as the argument-supplied
        // number, and that value is what gets validated.
        if(!StringDateUtils.isBlankOrNull(oriPhone)){//数据格式验证
            String formatted = PhoneNumberUtils.formatNumber(oriPhone, "CN");
            phone = (formatted == null ? oriPhone : formatted).
                    replaceAll(" ", "");
        }
    }

    private void fillViews(){
        //UI

        phoneInput.setText(phone);

        // A blank or null label from the arguments falls back to the default caption.
        if(StringDateUtils.isBlankOrNull(buttonLabel)){
            buttonLabel = "下一步";
        }
        submitButton.setText(buttonLabel);


        if(StringDateUtils.isBlankOrNull(title)){
            title = "手机短信验证码核验";
        }
        titleView.setText(title);

    }


    private void bindNextButton(){

        if(submitButton != null){
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verifyCode = verifyCodeInput.getText() == null ?  "" : verifyCodeInput.getText().toString();

                    // Only a lower bound is checked, so codes longer than six characters are
                    // published unchanged.
                    if(StringDateUtils.isBlankOrNull(verifyCode) || verifyCode.length() < 6){
                        IntentRouter.toast(getContext(), "请输入6位数的短信验证码.");
                        return;
                    }

                    // The code is published on every valid click, even if it equals the previous
                    // one.
                    verifyCodeEvent.setValue(verifyCode);
                }
            });
        }

    }

    //验证码发送结果
    private void observeSendResult() {
        sendResultObserver = new Observer<String>() {
            @Override
            public void onChanged(String res) {
                if(!StringDateUtils.isBlankOrNull(res)){
                    // phone holds the number from the most recent request, so only the echo for
                    // that number starts the countdown.
                    if(res.equals(phone)){
                        startCountdown();
                    } else{
                        IntentRouter.toastWithDuration(getContext(), "获取验证码错误: " + res, 1);
                    }
                }else{
                    IntentRouter.toastWithDuration(getContext(), "获取验证码错误.", 1);
                }
            }
        };
        verifyViewModel.getLiveData().observe(this, sendResultObserver);
    }
    protected void sendVerifyCode(String phoneNumber) {
        verifyViewModel.sendVerifyCode(phoneNumber);
    }

    //短信验证码获取按钮
    protected void bindGetCodeButton() {
        if(getCodeButton != null){
            getCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readPhoneInput();
                    // phone may still hold an argument value if the field is blank, and it is
                    // validated as it stands.
                    if(!StringDateUtils.isPhoneNumber(phone)){
                        IntentRouter.toast(getContext(), "请输入正确的手机号码.");
                        return;
                    }
                    sendVerifyCode(phone);
                }
            });
        }
    }

    protected void startCountdown() {
        // The current caption is captured so that onFinish can restore it rather than a fixed
        // label.
        final CharSequence caption = getCodeButton.getText();
        // A new successful request cancels any running countdown and restarts it from 60 seconds.
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new CountDownTimer(60000, 1000) { // 1分钟倒计时
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setEnabled(false);
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    long seconds = millisUntilFinished / 1000;
                    getCodeButton.setText(seconds + "秒");
                }
            }

            @Override
            public void onFinish() {
                // Clearing the field means onDestroy will not try to cancel a finished timer.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                getCodeButton.setEnabled(true);
                getCodeButton.setText(caption);
            }
        }.start();
    }

}
