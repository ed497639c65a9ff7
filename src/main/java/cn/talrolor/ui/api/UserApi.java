/*
 * Wraps the user account endpoints (login, profile, per-user counts, search, logout, profile
 * update and account cancellation) behind typed callbacks. Most methods build RequestParams with
 * HttpHelper.buildParams and send them asynchronously with get2 or post2, returning the
 * Cancelable. An anonymous ResponseCallback<String> adapts each raw response: it parses the body
 * into a model and forwards it to the caller's callback, or passes errors straight through.
 * loginByDypns chains two requests: it stores the login token in appContext, then calls
 * getUserInfo and reports once both have finished. searchUsers instead blocks for its response and
 * skips the network entirely when appContext reports no login.
 */
package cn.talrolor.ui.api;

import app.article.ArticleWrapper;
import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ErrorResult;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import member.JsonParser;
import app.net.UrlBuilder;
import user.CountInfo;
import login.LoginResult;
import x1.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.request.UriRequest;

/**
 * Subclasses UrlBuilder and uses its buildUrl and nested ParamsBuilder by qualified name;
 * appContext, used in searchUsers and loginByDypns, is not declared in this class.
 */
public class UserApi extends UrlBuilder {

    /**
     * 验证码登陆
     */
    public Callback.Cancelable loginByCode(String mobile, String code, ResponseCallback<LoginResult> callback) throws ApiException {
        try {
            // The account and code go in the third argument of buildParams, which is the POST
            // payload here; the middle argument is null in every call in this class.
            RequestParams params = HttpHelper.buildParams("https://portal.example/api/User/codeLogin", null
                    , new UrlBuilder.ParamsBuilder<>()
                            .add("account", mobile)
                            .add("verification_code", code)
            );
            // post2 delivers the raw response text, and this adapter parses it into a LoginResult
            // before the caller sees it.
            return HttpHelper.post2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        LoginResult loginResult = LoginResult.parse(result);
                        callback.onSucc(loginResult, request);
                    } catch (Exception e) {
                        // A parse failure is not routed to callback.onErr; it leaves onSucc as an
                        // unchecked exception that keeps only the message, on whichever thread
                        // runs onSucc.
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            // Only failures thrown while building or dispatching the request arrive here; anything
            // thrown later inside the async callbacks does not pass through this catch.
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 获取用户信息
     */
    public Callback.Cancelable getUserInfo(ResponseCallback<UserInfo> callback) throws ApiException {
        try {
            // A plain GET with neither URL placeholders nor body, so the server decides which
            // user's info is returned.
            return HttpHelper.get2(HttpHelper.buildParams("https://portal.example/api/User/info", null, null), new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        UserInfo userInfo = UserInfo.parse(result);
                        callback.onSucc(userInfo, request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 获取关注数量
     */
    public Callback.Cancelable getFollowTotal(int user_id, ResponseCallback<CountInfo> callback) throws ApiException {
        try {
            // The ${user_id} placeholder shares its name with the key added to the builder, so
            // renaming either one requires renaming the other.
            RequestParams params = HttpHelper.buildParams(UrlBuilder.buildUrl("https://portal.example/api/User/getFollowTotalBySid/sid/${user_id}",
                    new UrlBuilder.ParamsBuilder<>()
                            .add("user_id", user_id)
            ), null, null);
            return HttpHelper.get2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        // user_id is captured from the method parameter and passed to
                        // CountInfo.parse, so each result carries the id it was requested for; for
                        // example, a call for 42 yields a CountInfo built with 42.
                        callback.onSucc(CountInfo.parse(user_id, result), request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 获取粉丝数量
     */
    public Callback.Cancelable getFansTotal(int user_id, ResponseCallback<CountInfo> callback) throws ApiException {
        try {
            // Same flow as getFollowTotal; only the endpoint path differs.
            RequestParams params = HttpHelper.buildParams(UrlBuilder.buildUrl("https://portal.example/api/User/getFansTotalBySid/sid/${user_id}",
                    new UrlBuilder.ParamsBuilder<>()
                            .add("user_id", user_id)
            ), null, null);
            return HttpHelper.get2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        callback.onSucc(CountInfo.parse(user_id, result), request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 获取点赞数量
     */
    public Callback.Cancelable getLikeTotal(int user_id, ResponseCallback<CountInfo> callback) throws ApiException {
        try {
            // Same flow as getFollowTotal, but this path is under Post rather than User.
            RequestParams params = HttpHelper.buildParams(UrlBuilder.buildUrl("https://portal.example/api/Post/getLikeTotalBySid/sid/${user_id}",
                    new UrlBuilder.ParamsBuilder<>()
                            .add("user_id", user_id)
            ), null, null);
            return HttpHelper.get2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        callback.onSucc(CountInfo.parse(user_id, result), request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 获取文章数量
     */
    public Callback.Cancelable getPostTotal(int user_id, ResponseCallback<CountInfo> callback) throws ApiException {
        try {
            // Same flow as getLikeTotal with a different endpoint segment.
            RequestParams params = HttpHelper.buildParams(UrlBuilder.buildUrl("https://portal.example/api/Post/getPostTotalBySid/sid/${user_id}",
                    new UrlBuilder.ParamsBuilder<>()
                            .add("user_id", user_id)
            ), null, null);
            return HttpHelper.get2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        callback.onSucc(CountInfo.parse(user_id, result), request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 获取分享数量
     */
    public Callback.Cancelable getShareTotal(int user_id, ResponseCallback<CountInfo> callback) throws ApiException {
        try {
            // Same flow as getLikeTotal with a different endpoint segment.
            RequestParams params = HttpHelper.buildParams(UrlBuilder.buildUrl("https://portal.example/api/Post/getShareTotalBySid/sid/${user_id}",
                    new UrlBuilder.ParamsBuilder<>()
                            .add("user_id", user_id)
            ), null, null);
            return HttpHelper.get2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        callback.onSucc(CountInfo.parse(user_id, result), request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 获取查看数量
     */
    public Callback.Cancelable getViewTotal(int user_id, ResponseCallback<CountInfo> callback) throws ApiException {
        try {
            // Same flow as getLikeTotal with a different endpoint segment.
            RequestParams params = HttpHelper.buildParams(UrlBuilder.buildUrl("https://portal.example/api/Post/getViewTotalBySid/sid/${user_id}",
                    new UrlBuilder.ParamsBuilder<>()
                            .add("user_id", user_id)
            ), null, null);
            return HttpHelper.get2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        callback.onSucc(CountInfo.parse(user_id, result), request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 退出登陆
     */
    public Callback.Cancelable logout() throws ApiException {
        try {
            RequestParams params = HttpHelper.buildParams("https://portal.example/api/User/logout", null, null);
            // The caller gets only the Cancelable with no callback, so the outcome is visible just
            // in the log, and both branches log at error level.
            return HttpHelper.get2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    LogUtil.e("注销出错了:" + res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    LogUtil.e("注销正常:" + result);
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 搜索用户
     */
    public ArticleWrapper searchUsers(int page, int pageSize, String text) throws ApiException {
        // When not logged in, no request is made and an empty item list is returned, so callers
        // can iterate the result without a null check.
        if (!appContext.isLoggedIn()) {
            // The static type is ArticleWrapper while the instance is a JsonParser, the same type
            // whose parse builds the logged-in result.
            ArticleWrapper data = new JsonParser();
            data.setItems(new ArrayList<>());
            return data;
        }
        try {
            // Three placeholders are filled from the builder: text goes under keywords, and page
            // and pageSize go under their own names, which must match the ${...} tokens in the
            // template.
            RequestParams params = HttpHelper.buildParams(UrlBuilder.buildUrl("https://portal.example/api/v20220409/user/search/text/${keywords}/page/${page}/pageSize/${pageSize}",
                    new UrlBuilder.ParamsBuilder<>()
                            .add("keywords", text)
                            .add("page", page)
                            .add("pageSize", pageSize)
            ), null, null);
            // The response string is returned directly to this method, so the calling thread waits
            // for the whole round trip.
            String res = HttpHelper.getSync(params, String.class);

            // Parse failures here are caught below and rethrown as ApiException, unlike the async
            // methods, where they escape onSucc.
            return JsonParser.parse(res);
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 通过号码认证登陆的api
     */
    public Callback.Cancelable loginByDypns(String token, ResponseCallback<LoginResult> callback) throws ApiException {
        try {
            // The phone-number authentication token is sent as the single form field
            // dypnsAccessToken.
            RequestParams params = HttpHelper.buildParams("https://portal.example/api/v20220409/user/dypnsLogin", null
                    , new UrlBuilder.ParamsBuilder<>()
                            .add("dypnsAccessToken", token)
            );
            return HttpHelper.post2(params, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    try {
                        LoginResult loginResult = LoginResult.parse(result);
                        // The token is stored before getUserInfo is started, so it is already in
                        // appContext when that request is built; it stays stored even if the
                        // user-info request later fails.
                        appContext.setToken(loginResult.getToken());
                        //登录后获取用户信息，再一并回调
                        getUserInfo(new ResponseCallback<UserInfo>() {
                            @Override
                            public void onErr(String res) {
                                callback.onErr(res);
                            }

                            @Override
                            public void onSucc(UserInfo result, UriRequest request) {
                                // The caller's onSucc fires only after both requests succeed, with
                                // the fetched UserInfo attached to the same LoginResult; a
                                // user-info failure reaches callback.onErr even though the login
                                // itself succeeded.
                                loginResult.setUserInfo(result);
                                callback.onSucc(loginResult, request);
                            }
                        });
                    } catch (Exception e) {
                        // This catch also covers an ApiException thrown while getUserInfo builds
                        // or sends its request, turning it into an unchecked exception.
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 修改用户信息
     */
    public Callback.Cancelable updateUserInfo(Map<String, Object> params, ResponseCallback<String> callback) throws ApiException {
        try {
            // The caller's map becomes the request payload as given, so the caller chooses the
            // field names.
            RequestParams request = HttpHelper.buildParams("https://portal.example/api/v20210312/user/updateCurrentUserInfo", null, params);
            // With the xUtils RequestParams flag set, the parameters are sent as a JSON body
            // instead of form fields.
            request.setAsJsonContent(true);

            return HttpHelper.post2(request, new ResponseCallback<String>() {
                @Override
                public void onErr(String res) {
                    callback.onErr(res);
                }

                @Override
                public void onSucc(String result, UriRequest request) {
                    // The response text is forwarded unparsed, so interpreting it is left to the
                    // caller.
                    callback.onSucc(result, request);
                }
            });
        } catch (Exception ex) {
            throw ApiException.wrap(ex);
        }
    }

    /**
     * 用户注销账号
     */
    public Callback.Cancelable cancelAccount(String account, String code, ResponseCallback<ApiResult> callback) {
        // The double-brace initializer creates an anonymous HashMap subclass, which holds a
        // reference to this UserApi instance.
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("account", account);
                put("verification_code", code);
            }
        };
        // This method has no try/catch and declares no ApiException, so any exception from
        // building or posting the request reaches the caller unwrapped.
        RequestParams request = HttpHelper.buildParams("https://portal.example/api/User/cancelAccount", null, params);

        return HttpHelper.post2(request, new ResponseCallback<String>() {
            @Override
            public void onErr(String res) {
                LogUtil.e("销毁出错了:" + res);
                // The failure is logged and also forwarded, unlike logout, which only logs.
                callback.onErr(res);
            }

            @Override
            public void onSucc(String result, UriRequest request) {
                // Every body that reaches onSucc is converted by ErrorResult.fromJson and
                // delivered as an ApiResult, rather than being parsed into a success-specific
                // model.
                ApiResult apiResult = ErrorResult.fromJson(result);
                callback.onSucc(apiResult, request);
            }
        });
    }
}
