// Stand-in for MobSDK (com.mob.MobSDK), not served by the registry. Sharing goes through the system
// share sheet and nothing is sent to MobTech, so there is nothing to set up and the privacy grant
// has nothing to unlock.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
    }

    public static void submitPolicyGrantResult(boolean granted) {
    }
}
