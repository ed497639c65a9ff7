// Stand-in for the carrier one-tap login SDK (com.mobile.auth.gatewayauth.TokenResultListener), not
// served by the registry: receives the result of a login-token request as a JSON string.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
