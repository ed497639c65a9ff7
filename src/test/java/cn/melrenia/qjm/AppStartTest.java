package cn.melrenia.qjm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ShortcutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import cn.melrenia.qjm.ui.Main;
import stubserver.StubServer;

/** The splash asks for consent, then Main shows the tabs of the server's menu config. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @Test
    public void agreeingToThePolicyLeadsToMainWithTheServerTabs() {
        // startToMain clicks "同意并继续" only while a policy dialog is showing, then builds Main from
        // the intent the splash queued.
        Main main = AppTestSupport.startToMain();
        // Gives the looper and worker threads 500 ms so the menu config and first channel's news
        // can reach the views before their texts are collected.
        AppTestSupport.settle(500);
        List<String> texts = AppTestSupport.texts(main.getWindow().getDecorView());
        assertTrue(AppContext.getInstance().isPolicyAgreed());
        // bottom tabs and channel tabs from the server's menu config, and the first channel's news
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("首页", "此刻", "关注", "我的", "要闻", "推荐")));
        assertTrue(texts.toString(), texts.contains("城市绿道二期全线贯通"));
    }

    @Test
    public void refusingThePolicyOpensMainWithoutTheConsentGatedSetupAndAsksAgainNextTime() {
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // The splash shows its policy dialog during setup, so the latest dialog is that one; it is
        // kept to compare with the dialog of the next start.
        Dialog policy = ShadowDialog.getLatestDialog();
        AppTestSupport.click(policy.getWindow().getDecorView(), "拒绝");
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still finds it.
        AppTestSupport.waitFor("AppStart to open Main", () -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        AppContext app = AppContext.getInstance();
        assertFalse(app.isPolicyAgreed());
        // the menu, ads and hot words load; the update check, push id and shortcuts wait for consent
        List<String> requests = StubServer.requests();
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /app_config/menu/android_menu.php")));
        assertFalse(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /app_config/version/")));
        assertTrue(app.getPushId().isEmpty());
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());

        // A fresh splash with consent still refused must build a new dialog and show it, which
        // assertNotSame and isShowing check together.
        Robolectric.buildActivity(AppStart.class).setup();
        assertNotSame(policy, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
