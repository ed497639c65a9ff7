/*
 * Tests the 关注 feed inside Main for a reader who starts logged out and then logs in. While logged
 * out, the feed must show a login prompt, keep pull-to-refresh disabled and never request the
 * follow list. The prompt's button opens the login sheet. After logIn, the feed loads the followed
 * authors' posts, hides the prompt and caches page 1 under a key that holds the user id. Helpers
 * find the feed fragment anywhere in the fragment tree and read post titles from its adapter. The
 * main thread's frames are paused, so frames run only when the test advances the looper.
 */
package cn.melrenia.qjm.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.basics.ui.widget.statusview.HintLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.article.Article;
import app.base.adapter.BaseListAdapter;
import app.common.PreferenceStore;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.Main;
import me.dkzwm.widget.srl.SmoothRefreshLayout;
import stubserver.StubServer;

/** The 关注 tab lists the posts of the authors one follows, for logged-in readers only. */
@RunWith(RobolectricTestRunner.class)
public class FollowFeedTest {
    /**
     * The stub server logs each request as its method and path, so this exact string marks the
     * first page of the follow list.
     */
    private static final String FOLLOW_LIST = "GET /api/v20220409/post/getFollowPostList/page/1/pageSize/20?logicId=30";

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        // With frames paused, frame callbacks run only when the test settles or advances the
        // clock.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        AppTestSupport.closeActivities();
    }

    // logged out: the prompt, no request, no pull; its button asks for login; after login the followed authors' posts
    @Test
    public void loggedOutSeesTheLoginPromptLoggedInTheFollowedPosts() {
        Main main = AppTestSupport.startToMain();
        View tab = AppTestSupport.find(main.getWindow().getDecorView(), "关注");
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        AppTestSupport.waitFor("the 关注 feed", () -> feed(main.getSupportFragmentManager()) != null);
        AppTestSupport.settle(500);
        IndexFollowInfoListFragment feed = feed(main.getSupportFragmentManager());
        HintLayout prompt = feed.getView().findViewById(R.id.statusView);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertTrue(AppTestSupport.texts(prompt).contains("请登录后查看"));
        // While logged out, pull-to-refresh is disabled along with showing the prompt.
        assertTrue(((SmoothRefreshLayout) feed.getView().findViewById(R.id.lvRefLayer)).isDisabledRefresh());
        assertFalse(StubServer.requests().toString(), StubServer.requests().contains(FOLLOW_LIST));

        View action = AppTestSupport.find(prompt, "请登录后查看");
        while (!action.isClickable()) action = (View) action.getParent();
        action.performClick();
        // The login sheet lives in the feed's child fragment manager, not the activity's.
        AppTestSupport.waitFor("the login sheet", () -> feed.getChildFragmentManager().findFragmentByTag("userlogin_dialog_fragment") != null);
        ((androidx.fragment.app.DialogFragment) feed.getChildFragmentManager().findFragmentByTag("userlogin_dialog_fragment")).dismiss();

        // No tap follows the login: the feed must react to it by itself and load the list.
        AppTestSupport.logIn(2);
        AppTestSupport.waitFor("the followed authors' posts", () -> !titles(feed).isEmpty());
        assertEquals(View.GONE, prompt.getVisibility());
        assertTrue(StubServer.requests().toString(), StubServer.requests().contains(FOLLOW_LIST));
        // user 2 follows authors 1 and 3: their posts, not 2's own (航拍) nor 6's (徒步)
        assertTrue(titles(feed).toString(), titles(feed).containsAll(Arrays.asList("直播：龙舟赛现场", "城市绿道二期全线贯通", "社区食堂开到家门口")));
        assertFalse(titles(feed).contains("航拍：晨雾中的江心岛"));
        assertFalse(titles(feed).contains("周末去哪儿：五条近郊徒步线路"));
        AppTestSupport.waitFor("the first post on screen", () -> AppTestSupport.texts(feed.getView()).contains("直播：龙舟赛现场"));
        // The cache key holds the logged-in user id, 2, and the page index, 1.
        assertTrue(PreferenceStore.getInstance().hasCache("index_follow_info_2_list_pageIndex_1"));
    }

    /**
     * Titles come from the adapter's items rather than from views, so posts not yet on screen
     * count too. Every item must be an Article, or the cast fails.
     */
    private static List<String> titles(IndexFollowInfoListFragment feed) {
        List<String> out = new ArrayList<>();
        RecyclerView list = feed.getView().findViewById(R.id.lvList);
        for (Object item : ((BaseListAdapter<?>) list.getAdapter()).getItems()) out.add(((Article) item).getTitle());
        return out;
    }

    /**
     * Searches the fragment tree depth-first and returns the first follow feed that has a view. A
     * fragment without a view is skipped, but its children are still searched.
     */
    private static IndexFollowInfoListFragment feed(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof IndexFollowInfoListFragment && f.getView() != null) return (IndexFollowInfoListFragment) f;
            IndexFollowInfoListFragment child = feed(f.getChildFragmentManager());
            if (child != null) return child;
        }
        return null;
    }
}
