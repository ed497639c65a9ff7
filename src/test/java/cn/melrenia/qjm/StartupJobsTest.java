package cn.melrenia.qjm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.startup.AppInitializer;
import androidx.window.embedding.EmbeddingRule;
import androidx.window.embedding.RuleController;
import androidx.window.embedding.SplitPairFilter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.embedding.SplitRule;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.Main;
import cn.melrenia.qjm.ui.SearchActivity;
import stubserver.StubServer;

/** What the splash sets up: boot ad and prefetch, shortcuts, notification channels, split rules. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Without this, the AppInitializer and WorkManager instances from this test's app would be
        // reused by the next test in the shared sandbox.
        AppTestSupport.forgetStartupState();
    }

    /**
     * Expects setup to show the policy dialog as the latest dialog; if no dialog is up,
     * getLatestDialog returns null and the call chain fails.
     */
    private static AppStart agreeOnTheSplash() {
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        AppTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意并继续");
        return start;
    }

    @Test
    public void theBootAdIsShownItsTapOpensItsPageAndTheAdMediaIsPrefetched() throws Exception {
        // Runs the manifest initializers first, as a process start would, so WorkManager is
        // initialized before the splash enqueues its prefetch work.
        AppTestSupport.runStartupInitializers();
        AppStart start = agreeOnTheSplash();
        ImageView ad = start.findViewById(R.id.ad_pic);
        // The ad picture loads from the server asynchronously, so the test waits for both its
        // visibility and a decoded BitmapDrawable.
        AppTestSupport.waitFor("the boot ad", () -> ad.getVisibility() == View.VISIBLE && ad.getDrawable() instanceof BitmapDrawable);
        assertTrue(StubServer.requests().contains("GET /media/img/splash.png"));

        ad.performClick();
        // The tap opens the ad's page in InternalBrowser with "ex" set, the same flag AppRedirect
        // sets for a screen opened from outside, and finishes the splash.
        Intent page = shadowOf(start).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals(StubServer.url() + "/h5/post/1", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("ex", false));
        assertTrue(start.isFinishing());

        // the ads on now or within two days: one unique work, a download per ad, tagged <update time>_<id>
        WorkManager works = WorkManager.getInstance(start);
        // Counting three infos is not enough on its own; all must have SUCCEEDED before their
        // output files can be read.
        AppTestSupport.waitFor("the prefetch works", () -> {
            List<WorkInfo> infos = get(works);
            return infos.size() == 3 && infos.stream().allMatch(i -> i.getState() == WorkInfo.State.SUCCEEDED);
        });
        Set<String> ids = new TreeSet<>();
        for (WorkInfo info : get(works)) {
            // The regex skips the other tags WorkManager gives a work, and the part after the
            // first '_' is the ad id: "50_2" gives "2". The TreeSet sorts the ids, so the string
            // compared below does not depend on the order of the works.
            for (String tag : info.getTags()) if (tag.matches("\\d+_\\d+")) ids.add(tag.substring(tag.indexOf('_') + 1));
            // "prefetch_ok" in a work's output names the downloaded file; a non-zero length proves
            // the download wrote bytes.
            assertTrue(new File(info.getOutputData().getString("prefetch_ok")).length() > 0);
        }
        assertEquals("[1, 2, 3]", ids.toString());
    }

    private static List<WorkInfo> get(WorkManager works) {
        try {
            // The future is read with a blocking get; its checked exceptions become an
            // AssertionError so the call can sit inside the waitFor lambda.
            return works.getWorkInfosForUniqueWork("prefetch_ads_works").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void consentAddsTheShortcutsWhichCloseIntoMain() {
        AppStart start = agreeOnTheSplash();
        List<ShortcutInfo> shortcuts = start.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Exactly two dynamic shortcuts are expected after consent, picked out below by their
        // short labels.
        assertEquals(2, shortcuts.size());
        ShortcutInfo search = shortcuts.stream().filter(s -> "快捷搜索".contentEquals(s.getShortLabel())).findFirst().get();
        assertTrue(shortcuts.stream().anyMatch(s -> "用户中心".contentEquals(s.getShortLabel())));

        // Builds SearchActivity from the shortcut's own intent, as a launcher would; destroying it
        // must then start Main.
        ActivityController<SearchActivity> opened = Robolectric.buildActivity(SearchActivity.class, search.getIntent()).setup();
        opened.pause().stop().destroy();
        assertEquals(Main.class.getName(), shadowOf(opened.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentCreatesTheNotificationChannelsAndDropsTheOldUpdateChannel() {
        NotificationManager notifications = AppContext.getInstance().getSystemService(NotificationManager.class);
        // Creates the old update channel first, so the last assertion can show that consent
        // deletes it.
        notifications.createNotificationChannel(new NotificationChannel("AppUpdateChannelID", "升级", NotificationManager.IMPORTANCE_LOW));
        agreeOnTheSplash();
        NotificationChannel news = notifications.getNotificationChannel("xg-channle-id");
        assertEquals("要闻推送", news.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, news.getImportance());
        NotificationChannel media = notifications.getNotificationChannel("qjm_app_media_play");
        assertEquals("媒体播放", media.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, media.getImportance());
        assertNull(notifications.getNotificationChannel("AppUpdateChannelID"));
    }

    @Test
    public void theProcessStartInstallsTheSplitRules() {
        AppContext app = AppContext.getInstance();
        // Clearing first means the one rule counted below can only come from the startup
        // initializers.
        RuleController.getInstance(app).clearRules();
        AppTestSupport.runStartupInitializers();
        // isEagerlyInitialized is true only for initializers run at startup from the manifest, not
        // for ones pulled in on demand.
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(AppSplitInitializer.class));
        Set<EmbeddingRule> rules = RuleController.getInstance(app).getRules();
        assertEquals(1, rules.size());
        SplitPairRule rule = (SplitPairRule) rules.iterator().next();
        SplitPairFilter filter = rule.getFilters().iterator().next();
        assertEquals(Main.class.getName(), filter.getPrimaryActivityName().getClassName());
        // The "*" secondary filter pairs Main with any activity; the split applies at 600 dp or
        // more, and ALWAYS finishes the secondary side together with Main.
        assertEquals("*", filter.getSecondaryActivityName().getClassName());
        assertEquals(600, rule.getMinWidthDp());
        assertEquals(SplitRule.FinishBehavior.ALWAYS, rule.getFinishSecondaryWithPrimary());
    }
}
