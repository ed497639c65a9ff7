// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.utils.GSYVideoType), not served by the
// registry. The show type decides how the stand-in player sizes its video.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {

    // Fit the whole video inside the player, keeping its aspect ratio.
    public static final int SCREEN_TYPE_DEFAULT = 0;
    // Fill the player, keeping the aspect ratio and cropping what overflows.
    public static final int SCREEN_TYPE_FULL = 4;

    private static int showType = SCREEN_TYPE_DEFAULT;

    public static int getShowType() {
        return showType;
    }

    public static void setShowType(int type) {
        showType = type;
    }

    // The ratio only applies to GSY's custom show type, which the app never selects.
    public static void setScreenScaleRatio(float screenScaleRatio) {
    }
}
