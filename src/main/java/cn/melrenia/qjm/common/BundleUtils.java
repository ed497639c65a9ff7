/*
 * Builds single-entry Bundles under the caller's key, one holding an int and one holding a String,
 * with a new Bundle on each call.
 */
package cn.melrenia.qjm.common;

import android.os.Bundle;

public class BundleUtils {
    /**
     * 创建Int Bundle
     * @param key
     * @param value
     * @return
     */
    public static Bundle createIntBundle(String key, int value) {
        final Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }

    public static Bundle createStringBundle(String key, String value) {
        final Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
