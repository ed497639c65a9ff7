// Stand-in for the Heytap push SDK's glue (push.sdk.PushManager), not served by the registry. Vendor
// push is not rebuilt; it only remembers whether the notification channel was set up.
package push.sdk;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private volatile boolean channelInitialized;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public boolean isChannelInitialized() {
        return channelInitialized;
    }

    public void setChannelInitialized(boolean channelInitialized) {
        this.channelInitialized = channelInitialized;
    }
}
