/*
 * Requests an SMS verification code for one phone number. requestCode builds a GET request whose
 * URL carries the number, and the outcome reaches a Callback2 through HttpHelper's response
 * callbacks.
 */
package sms;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

import app.net.HttpHelper;
import app.net.ResponseCallback;

import callback.Callback2;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

import app.net.UrlBuilder;

public class SmsCodeSender {

    private final String phoneNumber;

    public SmsCodeSender(@NonNull String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    private RequestParams buildRequest() {
        final String apiCbUrl = "https://api.sms-service.example/api/Sms/sendVerificationCode/phoneNumber/${phoneNumber}";
        Map<String, Object> map = new HashMap<>();
        // The map key matches the ${phoneNumber} placeholder in the URL template passed to
        // UrlBuilder.
        map.put("phoneNumber", this.phoneNumber);
        final String url = UrlBuilder.build(apiCbUrl, map);
        LogUtil.e("正在获取短信验证码：" + url);
        return HttpHelper.buildParams(url, null, null);
    }

    private void sendCode(final Callback2<String> callback) {
        try {
            final RequestParams params = buildRequest();

            HttpHelper.get2(params, new ResponseCallback<String>() {

                @Override
                public void onErr(String msg) {
                    callback.onError(msg);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    // The response body is ignored; success reports false together with the phone
                    // number.
                    callback.onSuccess(false, phoneNumber);
                }


            });


        } catch (Throwable e) {
            // Any failure while building or dispatching the request is logged, reported to Bugly
            // as a caught exception, and passed to the callback as an error whose message may be
            // null.
            LogUtil.e("获取短信验证码出错:" + e.getMessage());
            CrashReport.postCatchedException(new RuntimeException("获取短信验证码出错:" + e.getMessage()));
            callback.onError(e.getMessage());
        }
    }

    public void requestCode(final Callback2<String> callback) {
        sendCode(callback);
    }
}
