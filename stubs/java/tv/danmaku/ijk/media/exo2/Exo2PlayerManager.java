// Stand-in for GSYVideoPlayer's exo2 module (tv.danmaku.ijk.media.exo2.Exo2PlayerManager), which the
// registry does not serve. It only names the engine the app asks for: the stand-in players always
// play through the framework's VideoView/MediaPlayer.
package tv.danmaku.ijk.media.exo2;

public class Exo2PlayerManager {
}
