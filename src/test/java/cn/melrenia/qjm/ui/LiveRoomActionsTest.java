package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;

/** J30/J31 in the live room: liking the stream and following its author. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomActionsTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    // the stream's like raises the count on its badge; following the author switches the button and the server's state
    @Test
    public void likeTheStreamAndFollowItsAuthor() throws Exception {
        AppTestSupport.logIn(6);
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        IntentRouter.playLiveVideo(feed, "7");
        Activity live = Robolectric.buildActivity(LiveVideoPlayActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        AppTestSupport.waitFor("the author", () -> AppTestSupport.find(live.getWindow().getDecorView(), "全景小编") != null);
        AppTestSupport.waitFor("the follow state", () -> live.findViewById(R.id.toggle_follow).isClickable());

        AppTestSupport.click(live.getWindow().getDecorView(), "关注");
        AppTestSupport.waitFor("followed", () -> AppTestSupport.find(live.getWindow().getDecorView(), "已关注") != null);
        assertTrue(AppTestSupport.serverGet("/api/v20220409/follow/getFollowStatus/uid/1").contains("\"followed\":true"));

        ViewPager2 pager = live.findViewById(R.id.viewpager);
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        AppTestSupport.waitFor("the like badge", () -> likesShown(adapter) == 0);
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_like).performClick();
        AppTestSupport.waitFor("the like", () -> likesShown(adapter) == 1);
    }

    private static int likesShown(Object adapter) {
        try {
            Field badge = adapter.getClass().getDeclaredField("likeBadge");
            badge.setAccessible(true);
            return badge.get(adapter) == null ? -1 : ((BadgeDrawable) badge.get(adapter)).getNumber();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
