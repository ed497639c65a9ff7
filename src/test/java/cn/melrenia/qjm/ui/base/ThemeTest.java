/*
 * Tests that the theme in the stub server's home config styles Main: the status bar colour and
 * light status-bar icons, and a toolbar icon that opens its page in InternalBrowser. A second test
 * has the config serve an image background instead, and checks that the bitmap covers both the app
 * bar and the status bar. Activities are closed after each test.
 */
package cn.melrenia.qjm.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.Main;
import stubserver.StubServer;

/** The theme the server sends in the home config's appConfig. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.closeActivities();
    }

    @Test
    public void theServersThemeColorsTheBarsAndPutsItsIconInTheToolbar() {
        Main main = AppTestSupport.startToMain();
        assertEquals(main.getColor(R.color.statusbar_background_color), main.getWindow().getStatusBarColor());
        // The light-status-bar flag must be set in the decor view's system UI flags.
        assertNotEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ImageView icon = main.findViewById(R.id.toolbar_right_image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon's image loads asynchronously, so the test waits for a drawable before clicking.
        AppTestSupport.waitFor("the icon's image", () -> icon.getDrawable() != null);
        icon.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), page.getComponent().getClassName());
        // The page URL is resolved against the stub server's base URL.
        assertEquals(StubServer.url() + "/h5/page/theme", page.getStringExtra("url"));
    }

    // an image background cut from its top covers the laid-out app bar and the status bar under it
    @Test
    public void anImageBackgroundCoversTheAppBarAndTheStatusBar() {
        // serveData rewrites the served config before Main starts, turning the COLOR background
        // into an IMAGE one with a crop position and an image source.
        AppTestSupport.serveData(d -> d.replace("\"backgroundType\": \"COLOR\"", "\"backgroundType\": \"IMAGE\", \"positionType\": \"CROP_BOTTOM\", "
                + "\"backgroundStyle\": {\"image\": \"{base}/media/img/theme-bg.png?w=640&h=400\", \"size\": 400}"));
        Main main = AppTestSupport.startToMain();
        View appBar = main.findViewById(R.id.appbar);
        AppTestSupport.waitFor("the bar's image", () -> appBar.getBackground() instanceof BitmapDrawable);
        int toolbar = main.findViewById(R.id.toolbar).getHeight();
        assertTrue(toolbar > 0);
        // The cut bitmap must be exactly as tall as the toolbar plus the status bar. For example,
        // a 56 px toolbar and a 24 px status bar need an 80 px bitmap.
        assertEquals(toolbar + AppContext.getInstance().getStatusBarHeight(), ((BitmapDrawable) appBar.getBackground()).getBitmap().getHeight());
    }
}
