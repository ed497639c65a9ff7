// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.player.PlayerFactory), not served by the
// registry.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    // The stand-in players always play through the framework's MediaPlayer, so there is no other
    // engine to switch to.
    public static void setPlayManager(Class<?> playManager) {
    }
}
