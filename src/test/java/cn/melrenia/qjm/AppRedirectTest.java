package cn.melrenia.qjm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.melrenia.qjm.ui.About;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.Main;
import stubserver.StubServer;

/** Push taps and qjm:// links reach the screen they name, through AppRedirect as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class AppRedirectTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    /** What Android does with a tapped qjm:// link: resolve it by the manifest's filters and start that activity. */
    private static Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = AppContext.getInstance().getPackageManager().resolveActivity(view, 0);
        assertEquals(AppRedirect.class.getName(), target.activityInfo.name);
        view.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        return started(Robolectric.buildActivity(AppRedirect.class, view).setup().get());
    }

    /** A vendor-channel push: its extras carry "extraMap". */
    private static Intent push(String extraMap) {
        Intent tap = new Intent(AppContext.getInstance(), AppRedirect.class).putExtra("extraMap", extraMap);
        return started(Robolectric.buildActivity(AppRedirect.class, tap).setup().get());
    }

    private static Intent started(AppRedirect redirect) {
        assertTrue(redirect.isFinishing());
        return shadowOf(redirect).getNextStartedActivity();
    }

    @Test
    public void aLinkOrAPushOpensTheScreenItNames() {
        Intent about = open("qjm://cn.melrenia.qjm/redirect?cn.melrenia.qjm.ui.About");
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getBooleanExtra("ex", false));

        Intent tag = push("{\"dataType\":\"tag\",\"params\":\"{\\\"post_id\\\":\\\"1\\\",\\\"tag_name\\\":\\\"城市漫步\\\"}\"}");
        assertEquals(DefaultFragmentActivity.class.getName(), tag.getComponent().getClassName());
        ActivityController<DefaultFragmentActivity> page = Robolectric.buildActivity(DefaultFragmentActivity.class, tag).setup();
        AppTestSupport.waitFor("the tag page", () -> AppTestSupport.texts(page.get().getWindow().getDecorView()).contains("#城市漫步#"));
        AppTestSupport.waitFor("the tag's posts requested", () -> StubServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /api/v20220409/tag/fetchPostListByTagIds/tag_id/1/")));

        // opened from outside: a recreate stays on it, closing it lands in the app
        page.recreate();
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        page.pause().stop().destroy();
        assertEquals(Main.class.getName(), shadowOf(page.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenBrowsersAndSchemesOrNothingWhenTheyNameNoScreen() {
        Intent browser = open("qjm://cn.melrenia.qjm/redirect?https://h5.newsapp.example/openbrowser/page");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://h5.newsapp.example/openbrowser/page", browser.getDataString());
        assertNull(browser.getComponent());

        Intent scheme = open("qjm://cn.melrenia.qjm/redirect?weixin://dl/scan");
        assertEquals("weixin://dl/scan", scheme.getDataString());

        Intent page = open("qjm://cn.melrenia.qjm/redirect?https://h5.newsapp.example/h5/page/activity");
        assertEquals(InternalBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals("https://h5.newsapp.example/h5/page/activity", page.getStringExtra("url"));
        // "exopen-false" opens it as part of the app: closing it does not go to Main
        assertFalse(open("qjm://cn.melrenia.qjm/redirect?cn.melrenia.qjm.ui.About#exopen-false").getBooleanExtra("ex", true));

        // a push with an unknown type opens its web page
        Intent web = push("{\"dataType\":\"vote\",\"webUrl\":\"https://h5.newsapp.example/h5/page/vote\"}");
        assertEquals(InternalBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals("https://h5.newsapp.example/h5/page/vote", web.getStringExtra("url"));

        // a bare fragment or a mail address is no screen to open from outside
        assertNull(open("qjm://cn.melrenia.qjm/redirect?cn.melrenia.qjm.ui.fragment.IndexFragment"));
        assertNull(open("qjm://cn.melrenia.qjm/redirect?mailto:help@newsapp.example"));
    }
}
