// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), not served by the registry. Sharing goes to
// the system share sheet, which has no debug log to close.
package cn.sharesdk.framework;

public class ShareSDK {

    public static void closeDebug() {
    }
}
