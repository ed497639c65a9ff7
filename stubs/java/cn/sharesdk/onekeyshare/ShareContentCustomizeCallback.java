// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare.ShareContentCustomizeCallback), not
// served by the registry: may change what is shared to a platform just before it is shared.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
