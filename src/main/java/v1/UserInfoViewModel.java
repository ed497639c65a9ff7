/*
 * Drives account actions through one UserApi and reports each outcome through LiveData. Login
 * replies go to the inherited liveData, profile reads and every edit go to userInfoLiveData, and
 * account deletion goes to deleteResult. A server error callback is reported as ERR_Base, and an
 * exception thrown while starting a request as ERR_UnKnow. Loading with counts issues five count
 * requests after the profile arrives, then publishes the profile once all five have finished,
 * whether each succeeded or failed.
 */
package v1;

import androidx.lifecycle.MutableLiveData;

import app.base.DataViewModel;
import app.model.ApiResult;
import app.net.ResponseCallback;

import cn.talrolor.ui.api.UserApi;

import java.util.HashMap;
import java.util.Map;

import login.LoginResult;

import org.xutils.common.util.LogUtil;
import org.xutils.http.request.UriRequest;

import user.CountInfo;

import x1.UserInfo;

/**
 * 账户：验证码登录(结果在getLiveData)、注销、用户信息的读取与修改(结果在userInfoLiveData)、删除账户(结果在deleteResult)
 */
public class UserInfoViewModel extends DataViewModel<LoginResult> {
    /**
     * Shared by loading and every update, so an observer sees the profile or error from whichever
     * request finished last.
     */
    public final MutableLiveData<UserInfo> userInfoLiveData = new MutableLiveData<>();
    public final MutableLiveData<ApiResult> deleteResult = new MutableLiveData<>();

    private final UserApi userApi = new UserApi();

    public void login(String phone, String code) {
        try {
            userApi.loginByCode(phone, code, new ResponseCallback<LoginResult>() {
                @Override
                public void onErr(String message) {
                    // The error text becomes the message of a LoginResult with ERR_Base, so
                    // observers receive a LoginResult in every case.
                    liveData.setValue(new LoginResult(ApiResult.ResultCode.ERR_Base, message));
                }

                @Override
                public void onSucc(LoginResult result, UriRequest request) {
                    liveData.setValue(result);
                }
            });
        } catch (Exception e) {
            liveData.setValue(new LoginResult(ApiResult.ResultCode.ERR_UnKnow, e.getMessage()));
        }
    }

    public void requestLogout() {
        try {
            // Logout posts nothing for observers; a failure is only logged.
            userApi.logout();
        } catch (Exception e) {
            LogUtil.e("注销出错了:" + e.getMessage());
        }
    }

    /**
     * @param withCounts 是否同时读取作品、获赞、浏览、粉丝、关注的数量
     */
    public void loadUserInfo(boolean withCounts) {
        try {
            userApi.getUserInfo(new ResponseCallback<UserInfo>() {
                @Override
                public void onErr(String message) {
                    userInfoLiveData.setValue(new UserInfo(ApiResult.ResultCode.ERR_Base, message));
                }

                @Override
                public void onSucc(UserInfo info, UriRequest request) {
                    // A failed profile, or one loaded without counts, is published at once;
                    // otherwise publishing waits for loadCounts.
                    if (withCounts && info.isSuccess()) {
                        loadCounts(info);
                    } else {
                        userInfoLiveData.setValue(info);
                    }
                }
            });
        } catch (Exception e) {
            userInfoLiveData.setValue(new UserInfo(ApiResult.ResultCode.ERR_UnKnow, e.getMessage()));
        }
    }

    private void loadCounts(UserInfo info) {
        int userId = info.getUserId();
        // A one-element array lets the anonymous callbacks share and decrement one counter while
        // the local itself stays effectively final. It starts at 5, one for each request below;
        // the fifth completion takes it to 0 and publishes.
        int[] pending = {5};
        try {
            // Each anonymous CountCallback only chooses which UserInfo setter receives its count.
            userApi.getPostTotal(userId, new CountCallback(info, pending) {
                void set(CountInfo count) { info.setWorksCount(count); }
            });
            userApi.getLikeTotal(userId, new CountCallback(info, pending) {
                void set(CountInfo count) { info.setWorksLikeCount(count); }
            });
            userApi.getViewTotal(userId, new CountCallback(info, pending) {
                void set(CountInfo count) { info.setWorksViewCount(count); }
            });
            userApi.getFansTotal(userId, new CountCallback(info, pending) {
                void set(CountInfo count) { info.setFansCount(count); }
            });
            userApi.getFollowTotal(userId, new CountCallback(info, pending) {
                void set(CountInfo count) { info.setFollowCount(count); }
            });
        } catch (Exception e) {
            LogUtil.e("获取用户统计数据出错:" + e.getMessage());
            // If starting a request throws, the profile is published at once with whatever counts
            // are set so far.
            userInfoLiveData.setValue(info);
        }
    }

    /**
     * 每个数量读取完成(成功或失败)后计数，全部完成时发布用户信息
     */
    private abstract class CountCallback extends ResponseCallback<CountInfo> {
        private final UserInfo info;
        private final int[] pending;

        CountCallback(UserInfo info, int[] pending) {
            this.info = info;
            this.pending = pending;
        }

        abstract void set(CountInfo count);

        @Override
        public void onErr(String message) {
            // A failed count leaves the profile's default empty CountInfo in place but still
            // counts as finished, so one failure does not hold back publishing.
            done();
        }

        @Override
        public void onSucc(CountInfo result, UriRequest request) {
            set(result);
            done();
        }

        private void done() {
            // Pre-decrement: with pending at 1 this reaches 0 and publishes; earlier completions
            // only lower the count.
            if (--pending[0] == 0) {
                userInfoLiveData.setValue(info);
            }
        }
    }

    /**
     * Each update method puts the server's field names into a fresh map and sends it through
     * updateUserInfo; only the keys differ.
     */
    public void updateNickname(String nickname) {
        Map<String, Object> params = new HashMap<>();
        params.put("nickname", nickname);
        updateUserInfo(params);
    }

    public void updateIntroduce(String introduce) {
        Map<String, Object> params = new HashMap<>();
        params.put("introduce", introduce);
        updateUserInfo(params);
    }

    public void updateAvatar(String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("avatar", url);
        updateUserInfo(params);
    }

    public void updateProfileBackground(String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("profile_background", url);
        updateUserInfo(params);
    }

    /**
     * Email and password changes carry one verification code; a phone change carries a code for
     * the old number as well as the new one.
     */
    public void updateEmail(String email, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("verification_code", code);
        updateUserInfo(params);
    }

    public void updatePassword(String code, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("password", password);
        params.put("verification_code", code);
        updateUserInfo(params);
    }

    public void changePhone(String oldCode, String phone, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("old_verification_code", oldCode);
        params.put("phone", phone);
        params.put("verification_code", code);
        updateUserInfo(params);
    }

    /**
     * 修改的结果(状态及修改后的用户信息)发布到userInfoLiveData
     */
    private void updateUserInfo(Map<String, Object> params) {
        try {
            userApi.updateUserInfo(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String message) {
                    userInfoLiveData.setValue(new UserInfo(ApiResult.ResultCode.ERR_Base, message));
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    UserInfo info;
                    try {
                        // The reply is read as a full profile. An unreadable reply becomes
                        // ERR_UnKnow with the parser's message, so the exception does not escape
                        // the callback.
                        info = UserInfo.parse(result);
                    } catch (Exception e) {
                        info = new UserInfo(ApiResult.ResultCode.ERR_UnKnow, e.getMessage());
                    }
                    userInfoLiveData.setValue(info);
                }
            });
        } catch (Exception e) {
            userInfoLiveData.setValue(new UserInfo(ApiResult.ResultCode.ERR_UnKnow, e.getMessage()));
        }
    }

    /**
     * Posts only to deleteResult, never to userInfoLiveData. Errors are wrapped with
     * ApiResult.create using the same two codes.
     */
    public void cancelAccount(String account, String code) {
        try {
            userApi.cancelAccount(account, code, new ResponseCallback<ApiResult>() {
                @Override
                public void onErr(String message) {
                    deleteResult.setValue(ApiResult.create(ApiResult.ResultCode.ERR_Base, message));
                }

                @Override
                public void onSucc(ApiResult result, UriRequest request) {
                    deleteResult.setValue(result);
                }
            });
        } catch (Exception e) {
            deleteResult.setValue(ApiResult.create(ApiResult.ResultCode.ERR_UnKnow, e.getMessage()));
        }
    }
}
