/*
 * Asks the server whether the signed-in user follows a given user: execute puts the id into the
 * URL template's ${uid} slot and sends an asynchronous GET. The response is handled by
 * FollowRequest.FollowStateCallback, which wraps the caller's Boolean callback, and the returned
 * Cancelable lets the caller abort the request.
 */
package follow;

import app.net.HttpHelper;
import app.net.UrlBuilder;

import callback.Callback2;

import org.xutils.common.Callback;

/**
 * 查询当前登录用户是否已关注一个用户。
 */
public class FollowStatusRequest {

    private final int userId;

    public FollowStatusRequest(int userId) {
        this.userId = userId;
    }

    public Callback.Cancelable execute(final Callback2<Boolean> callback) {
        final String url = UrlBuilder.build("https://portal.example/api/v20220409/follow/getFollowStatus/uid/${uid}",
                new UrlBuilder.ParamsBuilder<>().add("uid", userId));

        return HttpHelper.get2(HttpHelper.buildParams(url, null, null), new FollowRequest.FollowStateCallback(callback));
    }
}
