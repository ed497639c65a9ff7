/*
 * Tests search both through the screen, built the way IntentRouter.openSearch launches it, and
 * directly through ContentApi and JsonParser. Results and history are read back from the screen
 * (its texts and history chips) and from Room through SearchHistoryExecutor. That executor answers
 * through a callback, so storedHistory waits on a flag. requests counts the stub server's logged
 * requests by prefix, which lets the tests check both that a request went out and how many times.
 */
package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import app.article.Article;
import app.article.ArticleData;
import app.article.ArticleWrapper;
import app.exception.ApiException;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.database.executer.SearchHistoryExecutor;
import cn.melrenia.qjm.database.table.SearchHistory;
import cn.talrolor.ui.api.ContentApi;
import me.dkzwm.widget.srl.SmoothRefreshLayout;
import member.JsonParser;
import stubserver.StubServer;

/** Search articles and the search history, search users and follow one from the row. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    /** The search screen as IntentRouter.openSearch opens it (from the hot-word marquee or the shortcut). */
    private static SearchActivity openSearch(String key, boolean autoSearch) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null key and autoSearch false the screen opens without searching, showing only
        // the stored history.
        IntentRouter.openSearch(from, key, autoSearch);
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static List<String> texts(Activity activity) {
        return AppTestSupport.texts(activity.getWindow().getDecorView());
    }

    private static List<String> history(SearchActivity search) {
        ChipGroup chips = search.findViewById(R.id.search_history_group);
        List<String> keys = new ArrayList<>();
        // Each history chip is a TextView whose text is one stored keyword, in the order the chips
        // were added.
        for (int i = 0; i < chips.getChildCount(); i++) keys.add(((android.widget.TextView) chips.getChildAt(i)).getText().toString());
        return keys;
    }

    /** The keywords the app keeps in Room, read through the app's executor. */
    private static List<String> storedHistory() {
        List<String> keys = new ArrayList<>();
        // A one-element array gives the callback a flag it can set, since a lambda can only
        // capture effectively final locals.
        boolean[] done = new boolean[1];
        SearchHistoryExecutor.getInstance().loadSearchHistory(rows -> {
            for (SearchHistory row : rows) keys.add(row.getKeywords());
            done[0] = true;
        }, 20);
        AppTestSupport.waitFor("the stored history", () -> done[0]);
        return keys;
    }

    private static long requests(String prefix) {
        // This is a prefix match, so any query string after the path counts.
        return StubServer.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void searchingShowsTheServersPostsAndKeepsTheKeywordInTheHistoryUntilCleared() {
        SearchActivity search = openSearch("绿道", true);
        AppTestSupport.waitFor("the results", () -> texts(search).contains("城市绿道二期全线贯通"));
        // Page 1 with a page size of 20 and the keyword as text must have been requested at least
        // once.
        assertTrue(StubServer.requests().toString(), requests("GET /api/v20210312/post/search?pageSize=20&text=%E7%BB%BF%E9%81%93&page=1") > 0);
        // The history panel is hidden while results are shown.
        assertEquals(View.GONE, search.findViewById(R.id.search_history_layout).getVisibility());

        // the next visit lists the keyword once, however often it was searched
        openSearch("绿道", true);
        // The same keyword is searched a second time, yet Room must end up holding it exactly
        // once.
        AppTestSupport.waitFor("the stored history", () -> storedHistory().equals(List.of("绿道")));
        SearchActivity again = openSearch(null, false);
        AppTestSupport.waitFor("the history", () -> !history(again).isEmpty());
        assertEquals(List.of("绿道"), history(again));

        // Clearing empties the chips at once, while the Room rows go asynchronously, hence the
        // wait below.
        AppTestSupport.tap(again.findViewById(R.id.btn_clear_history));
        assertTrue(history(again).isEmpty());
        AppTestSupport.waitFor("the cleared history", () -> storedHistory().isEmpty());
    }

    @Test
    public void usersAreSearchedOnlyWhenLoggedInAndCanBeFollowedFromTheRow() {
        ShadowChoreographer.setPaused(true);   // the list's refresh ends as the app's clock moves
        SearchActivity search = openSearch("李", true);
        TabLayout tabs = search.findViewById(R.id.search_tabs);
        // Tab 1 lists users; while logged out it shows the empty text and sends no user search at
        // all.
        tabs.getTabAt(1).select();
        AppTestSupport.waitFor("the empty list", () -> texts(search).contains("暂无数据"));
        assertEquals(0, requests("GET /api/v20220409/user/search"));

        AppTestSupport.logIn(4);
        tabs.getTabAt(0).select();
        // Leaving tab 1 and selecting it again after login is what makes the user search run.
        tabs.getTabAt(1).select();
        AppTestSupport.waitFor("the users", () -> texts(search).contains("李明"));
        // the first page refreshes itself once more, and a tap before that ends can lose its row
        SmoothRefreshLayout refresh = search.findViewById(R.id.lvRefLayer);
        // The wait needs exactly two user searches and a finished refresh, so that the row tapped
        // next is not replaced.
        AppTestSupport.waitFor("the list at rest", () -> requests("GET /api/v20220409/user/search") == 2 && !refresh.isRefreshing());
        assertTrue(texts(search).containsAll(List.of("1 位粉丝", "3 件作品", "关注")));

        // Tapping the row's 关注 sends one doFollow for uid 2, and the row then reads 已关注.
        AppTestSupport.find(search.getWindow().getDecorView(), "关注").performClick();
        AppTestSupport.waitFor("the follow", () -> texts(search).contains("已关注"));
        assertEquals(1, requests("GET /api/v20220409/follow/doFollow/uid/2"));

        // a logout searches again, and the users go with it
        AppContext.getInstance().logout();
        // The wait ends once the user row has left the screen.
        AppTestSupport.waitFor("the list without users", () -> !texts(search).contains("李明"));
    }

    @Test
    public void searchPagesFilterAndParse() throws Exception {
        // ContentApi is called directly against the stub server, with no activity involved.
        ContentApi api = new ContentApi();
        ArticleWrapper<Article> first = api.searchPosts(1, 2, "城市", null);
        ArticleWrapper<Article> second = api.searchPosts(2, 2, "城市", null);
        assertEquals(2, first.getItems().size());
        assertEquals(2, second.getItems().size());
        // With a page size of 2, the first item on page 2 must differ from both items on page 1,
        // which shows that paging moves through the results.
        assertFalse(second.getItems().get(0).getId() == first.getItems().get(0).getId() || second.getItems().get(0).getId() == first.getItems().get(1).getId());
        // with a type only posts of that type stay
        ArticleWrapper<Article> nows = api.searchPosts(1, 20, "城市", ArticleData.ArticleType.Now);
        assertFalse(nows.getItems().isEmpty());
        for (Article a : nows.getItems()) assertEquals(ArticleData.ArticleType.Now, a.getType());

        // a user page: total and rows; an error answer becomes the exception carrying the server's message
        JsonParser users = JsonParser.parse("{\"code\":0,\"data\":{\"total\":9,\"data\":[{\"id\":2,\"nickname\":\"李明\",\"fans_count\":1,\"followed\":true}]}}");
        assertEquals(1, users.getItems().size());
        assertEquals("李明", users.getItems().get(0).getTitle());
        assertTrue(users.getItems().get(0).isFollowed());
        try {
            // A nonzero code makes parse throw ApiException carrying the server's message; if it
            // returned instead, fail() ends the test.
            JsonParser.parse("{\"code\":50014,\"message\":\"登录已失效，请重新登录\"}");
            fail();
        } catch (ApiException e) {
            assertEquals("登录已失效，请重新登录", e.getMessage());
        }
    }
}
