/*
 * Exercises Main's home screen against the stub server. Each test starts Main through
 * AppTestSupport.startToMain, and tests that edit the served data call serveData before that. The
 * test then taps through the drawer, the tabs, the marquee, the floating icon or the back key. It
 * checks the intent that was started, the dialog or toast that was shown, or the state of the
 * window that was opened. drawerRow is the shared way into the drawer: it opens it without
 * animation, scrolls until a text shows, and climbs to the view that takes the click. touch and
 * drag build raw MotionEvents for the tab, the floating icon and the pull layers of the H5
 * windows.
 */
package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.sunfusheng.marqueeview.MarqueeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.fragment.SpecialFragment;
import stubserver.StubServer;

/** Main: bottom tabs and drawer (with its sticky items and pulled H5 pages), mail and phone links, hot-word marquee, floating icon, double back to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {
    @Before
    public void setUp() {
        // Every screen reads its catalog, hot words and links from the stub server, so the server
        // is started before each test.
        AppTestSupport.startServer();
    }

    /** Opens the drawer and returns its row (or sticky item) that shows this text (the row, not the text, takes the click). */
    private static View drawerRow(Main main, String text) {
        ((DrawerLayout) main.findViewById(R.id.root)).openDrawer(GravityCompat.START, false);
        // Opening without animation plus a short settle lets the slider bind its first rows before
        // the search below.
        AppTestSupport.settle(200);
        MaterialDrawerSliderView slider = main.findViewById(R.id.slider);
        View v = AppTestSupport.find(slider, text);
        // Rows below the visible area are not bound in the RecyclerView, so the list is scrolled
        // 100 px at a time. After 10 tries (1000 px) the assertion below fails with the missing
        // text.
        for (int i = 0; v == null && i < 10; i++) {
            slider.getRecyclerView().scrollBy(0, 100);
            v = AppTestSupport.find(slider, text);
        }
        assertNotNull("the drawer shows no " + text, v);
        while (!(v.getParent() instanceof RecyclerView) && !v.isClickable()) v = (View) v.getParent();
        return v;
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Only the given action is sent, at the view's centre: the tab needs a down event alone,
        // and the floating icon needs a down followed by an up.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    @Test
    public void theDrawerListsTheServerCatalogAndItsItemsAndTabsOpenTheirTargets() {
        Main main = AppTestSupport.startToMain();
        drawerRow(main, "此刻广场");
        List<String> items = AppTestSupport.texts(main.findViewById(R.id.slider));
        // The texts come from the slider just after drawerRow opened it, so server items and fixed
        // entries are all checked in one list.
        assertTrue(items.toString(), items.containsAll(Arrays.asList("此刻广场", "专题：城市更新", "话题：城市漫步", "游戏", "我的消息", "电子报")));

        // a fragment target opens in NewWindowMain with its node and params
        drawerRow(main, "专题：城市更新").performClick();
        // A fragment target opens NewWindowMain; the window title and post_id 30 come from that
        // item's entry in the served catalog.
        Intent special = shadowOf(main).getNextStartedActivity();
        assertEquals(NewWindowMain.class.getName(), special.getComponent().getClassName());
        assertEquals("专题：城市更新", special.getStringExtra("windowtitle"));
        assertEquals(30, special.getIntExtra("post_id", 0));
        // Building the window from that intent shows that it really mounts SpecialFragment in its
        // content frame.
        NewWindowMain window = Robolectric.buildActivity(NewWindowMain.class, special).setup().get();
        assertTrue(window.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof SpecialFragment);

        // an activity target is started directly
        drawerRow(main, "游戏").performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the sticky item stays below the list and opens its screen
        drawerRow(main, "关于").performClick();
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the "我的" tab names an activity: touching it opens the user center
        View tab = AppTestSupport.find(main.findViewById(R.id.tabhost), "我的");
        while (!(tab instanceof TabLayout.TabView)) tab = (View) tab.getParent();
        touch(tab, MotionEvent.ACTION_DOWN);
        assertEquals(UserCenter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // drawer items that open H5 pages: pulled down, the page reloads; pulled up, its window closes
    @Test
    public void h5PagesReloadWhenPulledDownAndCloseWhenPulledUp() {
        // Two items are inserted at the head of the "left" list with orders 200 and 190. Each
        // redirect names a web-view fragment class with a url parameter, and {base} becomes the
        // stub server's address, as the URL check below shows.
        AppTestSupport.serveData(data -> data.replace("\"left\": [", "\"left\": ["
                + "{\"id\": 111, \"name\": \"下拉页\", \"order\": 200, \"redirect\": \"cn.melrenia.qjm.ui.fragment.PullDownRefreshWebViewFragment#url-{base}/h5/page/down\"},"
                + "{\"id\": 112, \"name\": \"上拉页\", \"order\": 190, \"redirect\": \"cn.melrenia.qjm.ui.fragment.PullUpCloseWebViewFragment#url-{base}/h5/page/up\"},"));
        Main main = AppTestSupport.startToMain();
        drawerRow(main, "下拉页").performClick();
        NewWindowMain down = Robolectric.buildActivity(NewWindowMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppTestSupport.settle(200);
        android.webkit.WebView web = down.findViewById(R.id.browser_webview);
        assertEquals(StubServer.url() + "/h5/page/down", web.getUrl());
        // A 600 px pull down on the refresh layer must reload the web view exactly once.
        drag(down.findViewById(R.id.lvRefLayer), 600);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        drawerRow(main, "上拉页").performClick();
        NewWindowMain up = Robolectric.buildActivity(NewWindowMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppTestSupport.settle(200);
        // In the other window a 600 px pull up finishes the activity rather than reloading it.
        drag(up.findViewById(R.id.lvRefLayer), -600);
        assertTrue(up.isFinishing());
    }

    private static void drag(View v, float dy) {
        // Sends a down at the centre, then 10 moves of dy/10 each 16 ms apart, then an up at the
        // full distance at 200 ms. For dy 600 that means 60 px steps down to y+600. The 500 ms
        // settle lets the reload or close finish.
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        AppTestSupport.settle(500);
    }

    @Test
    public void mailAndPhoneLinksOpenTheMailAppOrTheDialer() {
        Main main = AppTestSupport.startToMain();
        drawerRow(main, "意见反馈").performClick();
        // With no mail app installed, the feedback item starts nothing and shows a dialog saying
        // no mail client was found.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "未找到系统内的邮件客户端"));

        // Registering a resolver for a mailto SENDTO intent makes the package manager report a
        // mail app, so the same tap now goes through a chooser.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        drawerRow(main, "意见反馈").performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SENDTO intent is wrapped inside the chooser, so its recipient, subject and body are
        // read from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"feedback@newsapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[" + main.getString(R.string.app_name) + "-4.9.6(309)]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("反馈", mail.getStringExtra(Intent.EXTRA_TEXT));

        drawerRow(main, "客服热线").performClick();
        // The hotline item starts a dial intent that only fills in the number and does not place
        // the call.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
    }

    @Test
    public void aHotWordTapSearchesForIt() {
        Main main = AppTestSupport.startToMain();
        MarqueeView marquee = main.findViewById(R.id.main_hot_news);
        List<String> words = new ArrayList<>();
        // The marquee's children are its word views, read in the order the server sent them.
        for (int i = 0; i < marquee.getChildCount(); i++) words.add(((TextView) marquee.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("绿道", "地铁三号线", "老街", "社区食堂", "徒步"), words);   // the server's, most searched first

        // Tapping the current word, the first one, starts SearchActivity with it as defaultKey and
        // autoExcute true. Building that activity must then send a post search whose text is that
        // word.
        marquee.getCurrentView().performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("绿道", search.getStringExtra("defaultKey"));
        assertTrue(search.getBooleanExtra("autoExcute", false));
        Robolectric.buildActivity(SearchActivity.class, search).setup();
        AppTestSupport.waitFor("the search for it", () -> StubServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /api/v20210312/post/search?") && r.contains("text=%E7%BB%BF%E9%81%93")));
    }

    @Test
    public void theFloatingIconOpensItsPageOnlyAfterLoginWhenTheServerSaysSo() {
        // The served flag is switched so that the floating icon's page requires login.
        AppTestSupport.serveData(data -> data.replace("\"need_login\": false", "\"need_login\": true"));
        Main main = AppTestSupport.startToMain();
        View icon = main.findViewById(R.id.float_view);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // A down and an up together make the tap; the settle lets the toast and the login dialog
        // appear.
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        AppTestSupport.settle(200);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment"));
        // While logged out the tap starts nothing; it only prompts for login.
        assertNull(shadowOf(main).getNextStartedActivity());

        // After login the same tap opens InternalBrowser with the server's activity page as its
        // url.
        AppTestSupport.logIn(2);
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals(StubServer.url() + "/h5/page/activity", page.getStringExtra("url"));
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        Main main = AppTestSupport.startToMain();
        // The same ACTION_DOWN event is sent twice in a row. The first only shows the exit
        // warning, and the second comes well inside two seconds and finishes Main. Both calls
        // return true, so the key is consumed each time.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出" + main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.isFinishing());
    }
}
