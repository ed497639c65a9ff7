// Stand-in for ShareSDK (cn.sharesdk.framework.PlatformActionListener), not served by the registry:
// told whether the share sheet could be opened.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);
}
