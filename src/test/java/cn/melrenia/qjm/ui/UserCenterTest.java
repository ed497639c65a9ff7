/*
 * Robolectric tests drive the user center screen against the stub server: the profile and its
 * entries when logged in or out, logout, account deletion by SMS code, the night-mode choice, the
 * push switch and clearing the cache. Each test builds the screen and taps views through
 * AppTestSupport. It then checks views, stored preferences, started intents, or the "code" the
 * stub server answers to a direct HTTP request. The night-mode test first trims AppCompat's
 * registry of live delegates, so that the mode change recreates only its own two screens, and it
 * destroys them before it ends.
 */
package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.fragment.DefaultViewPagerTabFragment;
import cn.melrenia.qjm.ui.fragment.MessageListFragment;
import stubserver.StubServer;

/** Log out, delete the account, the user center, dark mode, push switch, clear cache. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    @Before
    public void setUp() {
        // Every test needs the stub server: it serves the profiles and counts, records SMS codes
        // and answers the direct requests that serverCode makes.
        AppTestSupport.startServer();
    }

    @Test
    public void theUserCenterShowsTheProfileWithTheServerCountsAndOpensTheEntries() {
        // User 3's profile, type and counts are what the asserts below expect.
        AppTestSupport.logIn(3);
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        // The counts arrive asynchronously from the server. The test waits until the view count
        // shows the server's value, then asserts the other fields without waiting for each one.
        AppTestSupport.waitFor("the counts", () -> "1190".contentEquals(text(center, R.id.works_view_count)));
        assertEquals("王芳", text(center, R.id.tv_nickname));
        assertEquals("认证用户", text(center, R.id.tv_user_type));
        assertEquals("3", text(center, R.id.works_count));
        assertEquals("1", text(center, R.id.works_like_count));
        assertEquals("2", text(center, R.id.fans_count));
        assertEquals("1", text(center, R.id.follow_count));

        AppTestSupport.tap(center.findViewById(R.id.btn_data_assistant));
        // getNextStartedActivity takes started intents one at a time, so each tap's intent is read
        // right after that tap.
        assertEquals("https://h5.app.example/#/my/dataV", shadowOf(center).getNextStartedActivity().getStringExtra("url"));
        AppTestSupport.tap(center.findViewById(R.id.fans_count));
        // The fans page URL ends with the id of the logged-in user, 3.
        assertEquals("https://h5.app.example/#/profile/user/fans/3", shadowOf(center).getNextStartedActivity().getStringExtra("url"));
        AppTestSupport.tap(center.findViewById(R.id.btn_message));
        Intent messages = shadowOf(center).getNextStartedActivity();
        assertEquals(DefaultFragmentActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals(MessageListFragment.class.getName(), messages.getStringExtra("fragment_class_name"));
    }

    @Test
    public void loggedOutTheGatedEntriesOpenTheLoginSheetInstead() {
        // Without logIn the screen starts logged out, which the two visibility checks below
        // confirm.
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        assertEquals(View.VISIBLE, center.findViewById(R.id.btn_register_login).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.btn_logout).getVisibility());
        // Each gated entry must start no activity and must show the login sheet under the tag
        // "userlogin_dialog_fragment".
        for (int id : new int[]{R.id.btn_data_assistant, R.id.btn_history, R.id.follow_count, R.id.btn_message, R.id.btn_account_edit}) {
            AppTestSupport.tap(center.findViewById(id));
            // Lets the fragment transaction that shows the sheet run before it is looked up.
            AppTestSupport.settle(100);
            assertNull(shadowOf(center).getNextStartedActivity());
            DialogFragment sheet = (DialogFragment) center.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment");
            assertTrue(sheet != null && sheet.getDialog().isShowing());
            // dismissNow removes the sheet at once, so the next entry's lookup can only find a
            // sheet opened by that entry's tap.
            sheet.dismissNow();
        }
    }

    @Test
    public void logoutEndsTheSessionHereAndOnTheServer() throws Exception {
        AppTestSupport.logIn(2);
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.waitFor("the nickname", () -> "李明".contentEquals(text(center, R.id.tv_nickname)));
        // The token is read before logout so that the server can later be asked with the old
        // token.
        String token = AppContext.getInstance().getRequestHeaders().get("token");

        AppTestSupport.tap(center.findViewById(R.id.btn_logout));
        assertFalse(AppContext.getInstance().isLogin());
        assertEquals("", text(center, R.id.tv_nickname));
        assertEquals(View.VISIBLE, center.findViewById(R.id.btn_register_login).getVisibility());
        assertFalse(AppContext.getInstance().getSharedPreferences("app_context", Context.MODE_PRIVATE).contains("token"));
        // Logout reaches the server asynchronously, so this polls with the old token until the
        // server answers code 50014.
        AppTestSupport.waitFor("the server to drop the token", () -> serverCode("/api/User/info", token) == 50014);
    }

    @Test
    public void deletingTheAccountWithTheSmsCodeLogsOutAndTheServerForgetsTheAccount() throws Exception {
        AppTestSupport.logIn(2);
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_delAccount));
        // The tap opens a confirm dialog. It is the latest dialog, and its 确定 button leads on to
        // the deletion sheet.
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppTestSupport.click(confirm.getWindow().getDecorView(), "确定");
        AppTestSupport.waitFor("the sheet", () -> sheetView(center, "user_info_del_acount_fragment") != null);
        View sheet = sheetView(center, "user_info_del_acount_fragment");
        assertEquals("注销账号", ((TextView) sheet.findViewById(R.id.bottom_title)).getText().toString());
        // The shown number may be split by spaces, so spaces are stripped before comparing.
        assertEquals("13800000001", ((TextView) sheet.findViewById(R.id.tv_phonenumber)).getText().toString().replace(" ", ""));

        sheet.findViewById(R.id.btn_getVerifyCode).performClick();
        // The stub server keeps the code it would have texted to this number. The test waits for
        // it, then types it into the sheet.
        AppTestSupport.waitFor("the code", () -> StubServer.smsCode("13800000001") != null);
        ((TextView) sheet.findViewById(R.id.tv_verifyCode)).setText(StubServer.smsCode("13800000001"));
        AppTestSupport.click(sheet, "确认注销");

        AppTestSupport.waitFor("the logout", () -> !AppContext.getInstance().isLogin());
        assertEquals(View.VISIBLE, center.findViewById(R.id.btn_register_login).getVisibility());
        // The check is made without a token: code 1 for the deleted user's fans total is what the
        // test expects once the account is gone.
        assertEquals(1, serverCode("/api/User/getFansTotalBySid/sid/2", null));
    }

    // from Main's head button; Main behind the user center is recreated too, and keeps one set of tabs and its listed 要闻
    @Test
    public void darkModeChoiceIsAppliedAndStored() throws Exception {
        // Main must have listed its 要闻 post before the user center opens, so that
        // assertMainRebuilt has a state to compare against.
        Main main = AppTestSupport.startToMain();
        AppTestSupport.waitFor("要闻", () -> AppTestSupport.find(main.getWindow().getDecorView(), "城市绿道二期全线贯通") != null);
        AppTestSupport.tap(main.findViewById(R.id.title_btn_left));
        // The user center is built from the intent that Main's head button started, so it sits on
        // top of that Main.
        ActivityController<UserCenter> controller = Robolectric.buildActivity(UserCenter.class, shadowOf(main).getNextStartedActivity()).setup();
        UserCenter center = controller.get();
        // This runs before the night mode changes, with both this screen and the Main behind it
        // kept.
        keepOnlyTheseScreensForTheNightMode(center, main);
        assertEquals("跟随系统", text(center, R.id.tv_darkmodel_desc));
        AppTestSupport.tap(center.findViewById(R.id.btn_darkmodel_choice));
        AppTestSupport.waitFor("the sheet", () -> sheetView(center, "dark_light_dialog_fragment") != null);
        sheetView(center, "dark_light_dialog_fragment").findViewById(R.id.btn_night).performClick();
        // the new night mode recreates the screens; let their frames run (fake clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The screen is read through controller.get() from here on, because the night mode has
        // recreated it and the first instance is stale.
        assertEquals("深色模式", text(controller.get(), R.id.tv_darkmodel_desc));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(AppContext.getInstance().isDarkMode());
        assertEquals("DARK", AppContext.getInstance().getSharedPreferences("app_context", Context.MODE_PRIVATE).getString("dark_mode", null));
        // In night mode the layout's own background must take this dark colour.
        assertEquals(0xFF121212, background(controller.get()));
        assertMainRebuilt(main);
        // 浅色 turns the screen white again
        AppTestSupport.tap(controller.get().findViewById(R.id.btn_darkmodel_choice));
        AppTestSupport.waitFor("the sheet", () -> sheetView(controller.get(), "dark_light_dialog_fragment") != null);
        sheetView(controller.get(), "dark_light_dialog_fragment").findViewById(R.id.btn_daylight).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Color.WHITE, background(controller.get()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertMainRebuilt(main);
        // the next test's AppContext sets the mode back; no screen of this test may be left to recreate
        controller.pause().stop().destroy();
        AppTestSupport.closeActivities();
    }

    /** The Main that replaced this one: the server's 要闻 posts listed again, under one set of bottom tabs, one page per opened tab. */
    private static void assertMainRebuilt(Main old) {
        // The one-element array lets the polling lambda hand back the Main it finds.
        Main[] main = new Main[1];
        AppTestSupport.waitFor("要闻 in the new Main", () -> {
            // The rebuilt Main is the resumed Main that is not the old instance.
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (a instanceof Main && a != old) main[0] = (Main) a;
            }
            return main[0] != null && AppTestSupport.find(main[0].getWindow().getDecorView(), "城市绿道二期全线贯通") != null;
        });
        // Gives the rebuilt Main time to add its tabs and pages before they are counted.
        AppTestSupport.settle(500);
        // Exactly four bottom tabs: recreation must not add a second set.
        assertEquals(4, ((TabLayout) main[0].findViewById(R.id.tabhost)).getTabCount());
        // one page per opened tab: 此刻 alone shows on 此刻, and 首页 holds a single 要闻 page
        ViewGroup content = main[0].findViewById(R.id.realcontent);
        AppTestSupport.tab(main[0], "此刻");
        AppTestSupport.waitFor("the 此刻 feed", () -> AppTestSupport.find(content, "傍晚的河边，风很舒服。") != null);
        assertEquals(1, shownPages(content));
        assertNull(AppTestSupport.find(content, "城市绿道二期全线贯通"));
        AppTestSupport.tab(main[0], "首页");
        assertEquals(1, shownPages(content));
        assertNotNull(AppTestSupport.find(content, "城市绿道二期全线贯通"));
        // A second DefaultViewPagerTabFragment here would mean that recreation duplicated the home
        // page.
        assertEquals(1, main[0].getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DefaultViewPagerTabFragment).count());
    }

    /**
     * Counts only the visible children of the content container. The pages of other opened tabs
     * stay attached but hidden, so one visible page means one page per shown tab.
     */
    private static int shownPages(ViewGroup content) {
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        return shown;
    }

    @Test
    public void turningPushOffAsksFirstAndTurningItOnDoesNot() {
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        // The switch starts checked, with the push channel on.
        SwitchMaterial push = center.findViewById(R.id.btn_toggle_push);
        assertTrue(push.isChecked());

        // Turning push off first asks through a dialog. Cancelling it leaves both the switch and
        // the channel on.
        push.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(AppTestSupport.find(confirm.getWindow().getDecorView(), "关闭推送"));
        AppTestSupport.click(confirm.getWindow().getDecorView(), "取消");
        assertTrue(push.isChecked());
        assertEquals("on", pushChannel());

        push.performClick();
        confirm = ShadowDialog.getLatestDialog();
        AppTestSupport.click(confirm.getWindow().getDecorView(), "确定");
        assertFalse(push.isChecked());
        assertEquals("off", pushChannel());

        // Turning push back on asks nothing: the switch and the channel are on right after the
        // click.
        push.performClick();
        assertTrue(push.isChecked());
        assertEquals("on", pushChannel());
    }

    @Test
    public void clearCacheEmptiesTheCacheDirs() throws Exception {
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        // A file inside a subfolder checks that clearing reaches nested entries, not just
        // top-level files.
        File cached = new File(center.getCacheDir(), "user/crop_avatar.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        File external = new File(center.getExternalCacheDir(), "page.html");
        assertTrue(external.createNewFile());

        AppTestSupport.tap(center.findViewById(R.id.btn_clear_cache));
        // The dialog confirming the clear must show before the files are checked.
        assertNotNull(AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "已清除缓存，请重新启动app."));
        assertFalse(cached.exists());
        assertFalse(external.exists());
    }

    private static String text(UserCenter center, int id) {
        return ((TextView) center.findViewById(id)).getText().toString();
    }

    /**
     * Returns null until the sheet under this tag exists and its dialog is showing. Callers can
     * therefore poll it in waitFor and then read views from it.
     */
    private static View sheetView(UserCenter center, String tag) {
        DialogFragment f = (DialogFragment) center.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getView();
    }

    /**
     * A new night mode recreates every started AppCompat screen, also those earlier tests left open
     * (whose looper Robolectric has reset since, so recreating them fails): only these are kept.
     */
    @SuppressWarnings("unchecked")
    private static void keepOnlyTheseScreensForTheNightMode(AppCompatActivity... screens) throws Exception {
        // AppCompat keeps weak references to every live delegate in this static field, and a new
        // default night mode is applied to each of them. Only the given screens' delegates are
        // kept. Entries whose referent is already cleared also go, because null is not in the kept
        // list.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        java.util.List<AppCompatDelegate> kept = new java.util.ArrayList<>();
        for (AppCompatActivity screen : screens) kept.add(screen.getDelegate());
        ((Collection<WeakReference<AppCompatDelegate>>) delegates.get(null)).removeIf(d -> !kept.contains(d.get()));
    }

    /** The colour the screen's own layout fills its background with. */
    private static int background(UserCenter center) {
        // This assumes the first child of the content view has a ColorDrawable background. Any
        // other drawable fails the cast.
        return ((android.graphics.drawable.ColorDrawable) ((ViewGroup) center.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    /**
     * The result is read right after the call, so it holds only what onSuccess has set by then. If
     * the callback has not run yet, or has failed, the result is null.
     */
    private static String pushChannel() {
        String[] status = new String[1];
        PushServiceFactory.getCloudPushService().checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                status[0] = response;
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
            }
        });
        return status[0];
    }

    /** The "code" the server answers to a GET, sent with this token (or none). */
    private static int serverCode(String path, String token) {
        // Any failure, including a non-success HTTP status that makes getInputStream throw,
        // becomes an AssertionError and fails the test. Inside a waitFor it ends the polling.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.url() + path).openConnection();
            if (token != null) c.setRequestProperty("token", token);
            try (InputStream in = c.getInputStream()) {
                // The body is parsed as a JSON object and only its integer "code" field is
                // returned.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("code");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
