/*
 * Covers two screens reached from the user center: the game list and my messages. The game list
 * loads from the server and opens a tapped game in the in-app browser, unless the game needs a
 * login and nobody is logged in. The message list is gated on a login, also when a push opens it,
 * and fills once the user logs in. The last test calls the list and content loaders directly to
 * check paging, the cache, the game list's login flags and how an error code in a reply is
 * reported. Helpers read a screen's texts, tap a row by its text, check for the login sheet and
 * count server requests by prefix.
 */
package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import app.exception.ApiException;
import cn.melrenia.qjm.AppRedirect;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.talrolor.ui.api.ContentApi;
import cn.talrolor.ui.api.ListApi;
import game.GameList;
import message.MessageList;
import stubserver.StubServer;

/** The H5 game list, my messages (both reached from the user center). */
@RunWith(RobolectricTestRunner.class)
public class GameAndMessageTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    private static List<String> texts(Activity activity) {
        return AppTestSupport.texts(activity.getWindow().getDecorView());
    }

    /** Taps a list row by one of its texts. */
    private static void tapRow(Activity activity, String text) {
        // Finds the view that shows the text, which is often a child of the row; the loop below
        // climbs the parents until it reaches the one with a click listener.
        View v = AppTestSupport.find(activity.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Clicks the row itself, so the row's own click handling is what gets tested.
        v.performClick();
    }

    private static boolean loginSheetShown(FragmentActivity activity) {
        // Lets the sheet's fragment transaction finish before looking for its tag.
        AppTestSupport.settle(50);
        return activity.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment") != null;
    }

    private static long requests(String prefix) {
        // Matches by prefix because some request lines end in parts that change, such as a
        // timestamp.
        return StubServer.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void theGameCenterListsTheServersGamesAndATapPlaysOneUnlessItNeedsALogin() {
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_game));
        Intent intent = shadowOf(center).getNextStartedActivity();
        GameActivity games = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // The list fills after the server answers, so the test polls until every expected title is
        // shown.
        AppTestSupport.waitFor("the games", () -> texts(games).containsAll(List.of("消消乐", "三消休闲小游戏", "答题闯关", "拼图")));
        assertTrue(texts(games).contains("游游乐"));
        // The game list request carries a timestamp query, so only its start is matched.
        assertTrue(requests("GET /app_config/game/list.json?timestamp=") > 0);

        tapRow(games, "消消乐");
        Intent play = shadowOf(games).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), play.getComponent().getClassName());
        // The game's page is served by the stub server, and the row's title becomes the browser's
        // window title.
        assertEquals(StubServer.url() + "/h5/game/1", play.getStringExtra("url"));
        assertEquals("消消乐", play.getStringExtra("windowtitle"));
        // The default given here is true, so a false proves that the intent turns the top-right
        // menu off explicitly.
        assertFalse(play.getBooleanExtra("showTopRightMenu", true));
        // The controller is kept so the same browser can be recreated below.
        ActivityController<InternalBrowser> screen = Robolectric.buildActivity(InternalBrowser.class, play).setup();
        assertEquals(View.GONE, screen.get().findViewById(R.id.head_more_menu).getVisibility());
        // a recreate, such as a rotation, keeps the title, the hidden menu and the one page
        screen.recreate();
        InternalBrowser browser = screen.get();
        assertEquals("消消乐", ((TextView) browser.findViewById(R.id.windowTitle)).getText().toString());
        assertEquals(View.GONE, browser.findViewById(R.id.head_more_menu).getVisibility());
        // After a recreate the browser still holds a single page fragment.
        assertEquals(1, browser.getSupportFragmentManager().getFragments().size());

        // 答题闯关 needs a login: logged out it asks for one and opens nothing
        tapRow(games, "答题闯关");
        // A game that needs a login shows the login sheet and starts no screen.
        assertTrue(loginSheetShown(games));
        assertNull(shadowOf(games).getNextStartedActivity());
    }

    @Test
    public void myMessagesNeedALoginAndListTheServersMessages() {
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_message));
        // The message button checks for a login before it opens anything.
        assertTrue(loginSheetShown(center));
        assertNull(shadowOf(center).getNextStartedActivity());

        AppTestSupport.logIn(2);
        AppTestSupport.tap(center.findViewById(R.id.btn_message));
        Intent intent = shadowOf(center).getNextStartedActivity();
        DefaultFragmentActivity messages = Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup().get();
        AppTestSupport.waitFor("the messages", () -> texts(messages).containsAll(List.of("评论 这是哪段河？", "发布 你的此刻已通过审核并发布。")));
        assertTrue(texts(messages).contains("我的消息"));
        // The first page of messages is fetched with a page size of 20.
        assertTrue(requests("POST /api/v20220409/message/fetchList/page/1/pageSize/20") > 0);
    }

    @Test
    public void aMessagePushOpensTheListWhichAsksForALoginAndFillsOnceLoggedIn() {
        // The same kind of extra a push notification carries, naming the message list as its
        // target.
        Intent push = new Intent().putExtra("extraMap", "{\"dataType\":\"message\"}");
        Robolectric.buildActivity(AppRedirect.class, push).setup();
        // AppRedirect starts the next screen from the application, so the intent is read there and
        // not from the redirect activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DefaultFragmentActivity messages = Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup().get();
        // Gives the list time to try loading; logged out it shows a prompt and sends no fetch.
        AppTestSupport.settle(300);
        assertTrue(texts(messages).contains("请登录后查看"));
        assertEquals(0, requests("POST /api/v20220409/message/fetchList"));

        AppTestSupport.logIn(3);
        // The pull-to-refresh animation runs on the looper's clock, so the clock is advanced one
        // second before polling for the messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the pull-to-refresh animation runs on the clock
        AppTestSupport.waitFor("the messages", () -> texts(messages).contains("赞 赞了你的此刻"));
        assertFalse(texts(messages).contains("请登录后查看"));
    }

    @Test
    public void messagePagesGameCacheAndErrorAnswers() throws Exception {
        AppTestSupport.logIn(2);
        ListApi messages = new ListApi();
        // pages as the list asks for them (the cache key names the page)
        MessageList first = messages.loadPage(1, 1, "message_page_1", true);
        MessageList second = messages.loadPage(2, 1, "message_page_2", true);
        assertEquals("这是哪段河？", first.getItems().get(0).getContent3());
        assertEquals("你的此刻已通过审核并发布。", second.getItems().get(0).getContent3());
        // Page 3 of size 1 is past the two served messages, so it comes back empty.
        assertEquals(0, messages.loadPage(3, 1, "message_page_3", true).getItems().size());
        // a load that does not force the network reads the cached page
        assertEquals("这是哪段河？", messages.loadPage(1, 1, "message_page_1", false).getItems().get(0).getContent3());
        // Exactly one request for page 1, so the unforced load was answered from the cache.
        assertEquals(1, requests("POST /api/v20220409/message/fetchList/page/1/pageSize/1"));
        try {
            // A reply with code 50014 makes fromJson throw, and the exception carries the server's
            // message unchanged.
            MessageList.fromJson("{\"code\":50014,\"message\":\"登录已失效，请重新登录\"}");
            fail();
        } catch (ApiException e) {
            assertEquals("登录已失效，请重新登录", e.getMessage());
        }

        ContentApi content = new ContentApi();
        // Three games come back; the second needs a login and the first does not.
        GameList games = content.loadGameList("game_test", true);
        assertEquals(3, games.getItems().size());
        assertTrue(games.getItems().get(1).isLoginRequired());
        assertFalse(games.getItems().get(0).isLoginRequired());
        assertEquals(3, content.loadGameList("game_test", false).getItems().size());
        // One request in all for the game list, though it was loaded twice.
        assertEquals(1, requests("GET /app_config/game/list.json"));   // the second list came from the cache
    }
}
