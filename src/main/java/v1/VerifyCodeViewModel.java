/*
 * Asks an SmsCodeSender for a code and posts its String result to the inherited liveData. The
 * fromCache flag is ignored, and both outcomes share that one LiveData.
 */
package v1;

import app.base.DataViewModel;

import callback.Callback2;

import sms.SmsCodeSender;

/**
 * 发送短信验证码；成功时结果为手机号，失败时为错误信息
 */
public class VerifyCodeViewModel extends DataViewModel<String> {

    public void sendVerifyCode(String phone) {
        new SmsCodeSender(phone).requestCode(new Callback2<String>() {
            @Override
            public void onSuccess(boolean fromCache, String result) {
                liveData.setValue(result);
            }

            @Override
            public void onError(String message) {
                liveData.setValue(message);
            }
        });
    }
}
