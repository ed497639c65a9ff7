/*
 * Drives the live video pager against the stub server through one ordered sequence of checks. The
 * served data is first edited so that one post's author changes, and the pager is then opened
 * through IntentRouter with the ids "7,6". The later checks depend on what the earlier ones left
 * on screen. The follow state is checked first, then a quick swipe away and back must not let the
 * second post's late reply overwrite page 0. After that the test unfollows, opens the avatar,
 * likes the stream and shares it, and finally resolves a redirect link into a second pager.
 * likesShown reads the like count by reflection from the badge map kept by the pager's adapter.
 */
package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import cn.melrenia.qjm.AppRedirect;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import stubserver.StubServer;

/** In the live room: liking the stream, following its author, its avatar and share; the room from a one-id link. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomActionsTest {
    @Before
    public void setUp() {
        // Every screen here loads from the stub server, so the server has to be running before any
        // activity is built.
        AppTestSupport.startServer();
    }

    // the stream's like raises the count on its badge; a follower of the author sees 已关注, still after a swipe to the
    // next post (by 陈静, not followed) and back, and can unfollow; the avatar opens the author and the share carries the
    // post's title; a one-id link plays that post too
    @Test
    public void likeTheStreamAndFollowItsAuthor() throws Exception {
        // The literal has to match the served text exactly; if it does not, the replace changes
        // nothing and the author ids stay as served.
        AppTestSupport.serveData(d -> d.replace("视频带你看懂换乘。\", \"author\": 1", "视频带你看懂换乘。\", \"author\": 6"));
        // The follow state is only fetched for a logged-in user, so the test logs in before the
        // pager opens.
        AppTestSupport.logIn(2);
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        IntentRouter.playLiveVideo(feed, "7,6");
        // The pager is built from the intent that IntentRouter started, so it receives the post
        // ids exactly as the app passes them.
        Activity live = Robolectric.buildActivity(LiveVideoPlayActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        View screen = live.getWindow().getDecorView();
        AppTestSupport.waitFor("the author", () -> AppTestSupport.find(screen, "全景小编") != null);
        AppTestSupport.waitFor("the follow state", () -> AppTestSupport.find(screen, "已关注") != null);
        // This shows that the followed label came from a status request for uid 1, the first
        // post's author.
        assertTrue(StubServer.requests().contains("GET /api/v20220409/follow/getFollowStatus/uid/1"));

        // the next post's reply, come after a swipe there and straight back, leaves this page as it is
        ViewPager2 pager = live.findViewById(R.id.viewpager);
        // Switching to page 1 and straight back without animation makes the second post's detail
        // request go out while page 0 is showing.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        AppTestSupport.waitFor("the next post's reply", () -> StubServer.requests().contains("GET /api/v20210312/post/getPostDetailById/id/6"));
        // The wait gives that late reply time to land; if it wrote into the visible page, the
        // second author's name would show.
        AppTestSupport.settle(500);
        assertNull(AppTestSupport.find(screen, "陈静"));

        // This time the swipe animates, so page 1 settles and shows its own author with a plain 关注
        // button.
        pager.setCurrentItem(1);
        AppTestSupport.waitFor("the next author", () -> AppTestSupport.find(screen, "陈静") != null && AppTestSupport.find(screen, "关注") != null);
        pager.setCurrentItem(0);
        // Back on page 0 the label must read 已关注 again, so the follow state has to be kept per
        // page.
        AppTestSupport.waitFor("this author again", () -> AppTestSupport.find(screen, "全景小编") != null && AppTestSupport.find(screen, "已关注") != null);
        assertNotNull(AppTestSupport.find(screen, "3301 观看"));

        // Tapping 已关注 unfollows; the status is then read back from the server, so the change is
        // proven there and not only on the label.
        AppTestSupport.click(screen, "已关注");
        AppTestSupport.waitFor("unfollowed", () -> AppTestSupport.find(screen, "关注") != null);
        assertTrue(AppTestSupport.serverGet("/api/v20220409/follow/getFollowStatus/uid/1").contains("\"followed\":false"));
        assertNotNull(AppTestSupport.find(screen, "全景小编"));

        // The avatar opens the author's H5 profile page for uid 1, passed as the "url" extra.
        live.findViewById(R.id.im_avatar).performClick();
        assertEquals("https://h5.app.example/#/profile/user/1", shadowOf(live).getNextStartedActivity().getStringExtra("url"));

        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        // The page for adapter position 0 holds the first post; its like button view is the key
        // into the adapter's badge map.
        View page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        View like = page.findViewById(R.id.btn_like);
        // The badge has to exist and show 0 first; after one click the count must become 1, and
        // the test waits because the like goes through the server.
        AppTestSupport.waitFor("the like badge", () -> likesShown(adapter, like) == 0);
        like.performClick();
        AppTestSupport.waitFor("the like", () -> likesShown(adapter, like) == 1);
        page.findViewById(R.id.btn_share).performClick();
        // The share starts a chooser from the application context, so the started intent is read
        // from the application, and the real send intent sits inside it as EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("直播：龙舟赛现场", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // The redirect link names the pager class and post_id-7; AppRedirect starts the pager,
        // which must then show that post's view count.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qjm://cn.melrenia.qjm/redirect?cn.melrenia.qjm.ui.LiveVideoPlayActivity#post_id-7"));
        Activity redirect = Robolectric.buildActivity(AppRedirect.class, link.setClass(live, AppRedirect.class)).setup().get();
        Activity linked = Robolectric.buildActivity(LiveVideoPlayActivity.class, shadowOf(redirect).getNextStartedActivity()).setup().get();
        AppTestSupport.waitFor("the linked post", () -> AppTestSupport.find(linked.getWindow().getDecorView(), "3302 观看") != null);
    }

    /**
     * Fetches the private rowBadges map from the adapter and looks up the badge keyed by the like
     * button view. It returns -1 while that button has no badge yet, so waiting for 0 also waits
     * for the badge to be created. Reflection failures are rethrown as AssertionError so that the
     * test fails at this point.
     */
    private static int likesShown(Object adapter, View like) {
        try {
            Field badges = adapter.getClass().getDeclaredField("rowBadges");
            badges.setAccessible(true);
            BadgeDrawable badge = ((Map<View, BadgeDrawable>) badges.get(adapter)).get(like);
            return badge == null ? -1 : badge.getNumber();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
