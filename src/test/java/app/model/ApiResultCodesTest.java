/*
 * Checks that the login and user parsers map server codes onto ApiResult codes, and that only code
 * 0 with a token counts as logged in. A refused login keeps the server message but drops the token
 * its data carried, and an expired session leaves UserInfo invalid. ErrorResult maps an unknown
 * JSON code to the unknown result and an answer that is no JSON to the base error.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import login.LoginResult;
import x1.UserInfo;

/** The server codes the account jobs branch on: 50008 login denied, 50012 multi-login, 50014 login expired. */
@RunWith(RobolectricTestRunner.class)
public class ApiResultCodesTest {
    @Test
    public void serverCodesMapToResultCodesAndOnlyZeroLogsIn() throws Exception {
        LoginResult denied = LoginResult.parse("{\"code\":50008,\"message\":\"该账号已被禁止登录\",\"data\":{\"token\":\"tk1\",\"user_id\":5}}");
        assertEquals(ApiResult.ResultCode.ERR_Login_Denied, denied.getCode());
        assertFalse(denied.isLoggedIn());
        // The data carries tk1, yet a non-zero code yields no token.
        assertNull(denied.getToken());
        assertEquals("该账号已被禁止登录", denied.getMessage());

        LoginResult multi = LoginResult.parse("{\"code\":50012,\"message\":\"已在其他设备登录\",\"data\":{\"token\":\"tk2\",\"user_id\":2}}");
        assertEquals(ApiResult.ResultCode.WARING_Login_Mulit, multi.getCode());
        assertFalse(multi.isLoggedIn());

        UserInfo expired = UserInfo.parse("{\"code\":50014,\"message\":\"请先登录\",\"data\":null}");
        assertEquals(ApiResult.ResultCode.ERR_Login_OverDate, expired.getCode());
        assertFalse(expired.isValid());

        // Code 0 without a token still does not count as logged in, although the user id is read.
        LoginResult noToken = LoginResult.parse("{\"code\":0,\"message\":\"\",\"data\":{\"user_id\":2}}");
        assertFalse(noToken.isLoggedIn());
        assertEquals(2, LoginResult.parse("{\"code\":0,\"data\":{\"token\":\"tk3\",\"user_id\":2}}").getUserId());

        assertEquals(ApiResult.ResultCode.ERR_UnKnow, ErrorResult.fromJson("{\"code\":40001}").getCode());
        assertEquals(ApiResult.ResultCode.ERR_Base, ErrorResult.fromJson("<html>502</html>").getCode());
    }
}
