// Stand-in for the carrier one-tap login SDK (com.mobile.auth.gatewayauth.PhoneNumberAuthHelper), not
// served by the registry. Carrier number authentication is not available to this build, so every
// token request fails (on the main thread, as the SDK reports), and the app falls back to its
// SMS-code login.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    private static final PhoneNumberAuthHelper INSTANCE = new PhoneNumberAuthHelper();
    private TokenResultListener listener;

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        INSTANCE.listener = listener;
        return INSTANCE;
    }

    public void setAuthSDKInfo(String secretInfo) {
    }

    public void getLoginToken(Context context, int timeout) {
        final TokenResultListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    target.onTokenFailed("{\"code\":\"600024\",\"msg\":\"one-tap login is not available\"}"));
        }
    }

    // No login page is ever shown.
    public void quitLoginPage() {
    }
}
