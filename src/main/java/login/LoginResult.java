/*
 * Represents a login response. parse takes the code and message through ErrorResult, then reads
 * the token and user id only when the status is success. User info is attached later through
 * setUserInfo, after which getUserId prefers the id it carries.
 */
package login;

import app.model.ApiResult;
import app.model.ErrorResult;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;

import x1.UserInfo;

/**
 * 登录结果：接口状态、token、用户id，登录后再补上用户资料
 */
public class LoginResult extends ApiResult {
    private String token;
    private int userId;
    private UserInfo userInfo;

    public LoginResult(ResultCode code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Keys: code, message, data.{token, user_id}.
     */
    public static LoginResult parse(String json) throws Exception {
        ApiResult status = ErrorResult.fromJson(json);
        LoginResult result = new LoginResult(status.getCode(), status.getMessage());
        // A failed login keeps a null token and user id 0, so isLoggedIn stays false.
        if (result.isSuccess()) {
            JSONObject data = new JSONObject(json).optJSONObject("data");
            if (data != null) {
                result.token = data.optString("token");
                result.userId = data.optInt("user_id");
            }
        }
        return result;
    }

    public boolean isLoggedIn() {
        // Success alone is not enough: an empty or blank token counts as not logged in.
        return isSuccess() && !StringDateUtils.isBlankOrNull(token);
    }

    public String getToken() {
        return token;
    }

    /**
     * The id from the user info once it is set, else the one from the login response.
     */
    public int getUserId() {
        // For example, a response id of 12 with a user info id of 0 gives 12, and a user info id
        // of 7 gives 7.
        return userInfo != null && userInfo.getUserId() > 0 ? userInfo.getUserId() : userId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
