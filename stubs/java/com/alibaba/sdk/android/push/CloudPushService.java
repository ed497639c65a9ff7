// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push.CloudPushService), not served by
// the registry. Push is not rebuilt: registering reports a failure (there is no push server and no
// device id), and the service only keeps whether the push channel is on ("on" / "off") for this
// process, and reports it.
package com.alibaba.sdk.android.push;

import android.content.Context;

public class CloudPushService {
    private boolean channelOn = true;

    public void register(Context context, CommonCallback callback) {
        callback.onFailed("NOT_AVAILABLE", "Aliyun push is not part of this build");
    }

    public String getDeviceId() {
        return null;
    }

    public void checkPushChannelStatus(CommonCallback callback) {
        callback.onSuccess(channelOn ? "on" : "off");
    }

    public void turnOnPushChannel(CommonCallback callback) {
        channelOn = true;
        callback.onSuccess("on");
    }

    public void turnOffPushChannel(CommonCallback callback) {
        channelOn = false;
        callback.onSuccess("off");
    }
}
