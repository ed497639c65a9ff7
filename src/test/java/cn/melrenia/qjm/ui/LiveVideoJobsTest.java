/*
 * Tests the video players: the floating small video on Main and the vertical pager of live and
 * short videos. setUp pauses the choreographer, so frames run only as the tests move the clock.
 * tearDown closes the pager controller kept in live and any other activities, so a player left
 * over from one test is shut before the next. The helpers look inside each player: started finds a
 * page's player once it has begun preparing, videoView and uri reach the VideoView child and the
 * stream it was handed, touch sends a tap, and count tallies identical requests in the stub
 * server's log.
 */
package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.compotent.gsyvideoplayer.FloatingVideoView;
import stubserver.StubServer;

/** The live/short videos in the vertical pager, the floating small video on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoJobsTest {
    /**
     * The controller is kept in a field so that tearDown can close the pager even when an
     * assertion fails partway through a test.
     */
    private ActivityController<LiveVideoPlayActivity> live;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        // With the choreographer paused, frame callbacks do not run on their own, so player state
        // changes only as the test drives the clock.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // This stays null in tests that never build the pager.
        if (live != null) live.close();
        AppTestSupport.closeActivities();
    }

    // Main plays the server's float video muted in its small window; a tap opens that post in the live pager;
    // the close box closes it for the session: back on the first tab it stays closed
    @Test
    public void floatingVideoPlaysOpensItsPostAndCloses() {
        Main main = AppTestSupport.startToMain();
        FloatingVideoView floating = main.findViewById(R.id.float_video);
        // Robolectric's VideoView never reports prepared on its own, so the preparing state is the
        // furthest the player gets by itself.
        AppTestSupport.waitFor("the floating video to start", () -> floating.getVisibility() == View.VISIBLE
                && floating.getVideoPlayer().getCurrentState() == StandardGSYVideoPlayer.CURRENT_STATE_PREPAREING);
        assertTrue(StubServer.requests().contains("GET /api/v20220409/post/getFloatVideo"));
        // The stream address is read from the VideoView itself, which shows that the server's
        // float video was the one handed to the player.
        assertEquals(StubServer.url() + "/media/video/metro.mp4", uri(floating.getVideoPlayer()));
        // once the stream is ready (Robolectric's VideoView never gets there by itself) it plays muted
        shadowOf(videoView(floating.getVideoPlayer())).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, floating.getVideoPlayer().getCurrentState());
        assertTrue(GSYVideoManager.instance().isNeedMute());

        floating.draw(new Canvas(Bitmap.createBitmap(floating.getWidth(), floating.getHeight(), Bitmap.Config.ARGB_8888)));
        // A tap in the centre opens the post: the intent targets the pager with post_id "6",
        // passed as a string.
        touch(floating, floating.getWidth() / 2f, floating.getHeight() / 2f);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveVideoPlayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("6", opened.getStringExtra("post_id"));

        // A tap 2 px in from the top-right corner lands on the close box and hides the view.
        touch(floating, floating.getWidth() - 2f, 2f);
        assertEquals(View.GONE, floating.getVisibility());
        // The lookup count is taken after closing; it must not grow when the user leaves the home
        // tab and comes back. This shows that the closed state lasts for the session and the float
        // video is not fetched again.
        int lookups = count("GET /api/v20220409/post/getFloatVideo");
        AppTestSupport.tab(main, "此刻");
        AppTestSupport.tab(main, "首页");
        assertEquals(View.GONE, floating.getVisibility());
        assertEquals(lookups, count("GET /api/v20220409/post/getFloatVideo"));
    }

    // The pager gets a comma list of post ids; each page loads its post (author, views) and starts its stream;
    // swiping to the next page loads and starts that one
    @Test
    public void verticalPagerPlaysEachPost() {
        // A plain Activity launches the pager through IntentRouter, and the intent it starts is
        // used to build the pager.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        IntentRouter.playLiveVideo(feed, "7,6");
        live = Robolectric.buildActivity(LiveVideoPlayActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
        LiveVideoPlayActivity screen = live.get();
        // Page 0 holds post 7, the first id in the list, so its stream is the live one.
        AppTestSupport.waitFor("the live stream to start", () -> started(screen, 0) != null);
        assertEquals(StubServer.url() + "/media/video/boat-live.mp4", uri(started(screen, 0)));
        assertNotNull(AppTestSupport.find(screen.getWindow().getDecorView(), "全景小编"));
        assertNotNull(AppTestSupport.find(screen.getWindow().getDecorView(), "3301 观看"));

        ((ViewPager2) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 holds post 6; the wait ends once that page's player starts preparing.
        AppTestSupport.waitFor("the second video to start", () -> started(screen, 1) != null);
        assertEquals(StubServer.url() + "/media/video/metro.mp4", uri(started(screen, 1)));
        // Both detail requests must have been sent, one for each page's id.
        assertTrue(StubServer.requests().containsAll(java.util.Arrays.asList(
                "GET /api/v20210312/post/getPostDetailById/id/7", "GET /api/v20210312/post/getPostDetailById/id/6")));
    }

    /** The player of the page at this position once it has started its stream, else null. */
    private static StandardGSYVideoPlayer started(LiveVideoPlayActivity screen, int position) {
        ViewPager2 pager = screen.findViewById(R.id.viewpager);
        // This returns null until the page at that position is laid out, which means it is not
        // bound yet rather than that something failed.
        RecyclerView.ViewHolder page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        if (page == null) return null;
        StandardGSYVideoPlayer player = page.itemView.findViewById(R.id.live_video_player);
        // Only a player in the preparing state counts, which is the state a player reaches once it
        // is handed a stream; an idle or playing player also gives null.
        return player.getCurrentState() == StandardGSYVideoPlayer.CURRENT_STATE_PREPAREING ? player : null;
    }

    private static void touch(View view, float x, float y) {
        // A down and an up at the same point 50 ms apart make a tap; the 100 ms settle then lets
        // the app react before the caller checks anything.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.settle(100);
    }

    /** The stream the player handed to its VideoView. */
    private static String uri(ViewGroup player) {
        // mUri is VideoView's private field that holds the address it was given.
        return ReflectionHelpers.getField(videoView(player), "mUri").toString();
    }

    private static VideoView videoView(ViewGroup player) {
        // Only direct children are searched, and the first VideoView found is returned.
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof VideoView) return (VideoView) player.getChildAt(i);
        }
        throw new AssertionError("no VideoView in the player");
    }

    private static int count(String request) {
        int n = 0;
        // Only exact matches count, so the same path with another query string is not counted.
        for (String r : StubServer.requests()) if (r.equals(request)) n++;
        return n;
    }
}
