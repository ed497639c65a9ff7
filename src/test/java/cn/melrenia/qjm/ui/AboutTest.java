/*
 * Walks from the main screen to the user center and on to About, then checks the texts About shows
 * and that a long press on the version line reveals the push id. A second test removes the theme
 * from the server's config and checks that the app keeps its own colors. Every test runs against
 * the stub server started before it.
 */
package cn.melrenia.qjm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;

/** About (from the user center), the colors when the server sends no theme. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @Test
    public void aboutShowsTheVersionAndContactsAndTheVersionsLongPressThePushId() {
        // Reaches the main screen as the app does at start; its left title button opens the user
        // center.
        Main main = AppTestSupport.startToMain();
        AppTestSupport.tap(main.findViewById(R.id.title_btn_left));
        // The user center is built from the intent the main screen started, so it opens the same
        // way a tap would open it.
        UserCenter center = Robolectric.buildActivity(UserCenter.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_about));
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());

        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        List<String> texts = AppTestSupport.texts(about.getWindow().getDecorView());
        // The version label ends in debug or release according to the app's debugMode flag.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("版本:4.9.6_" + (AppContext.getInstance().debugMode ? "debug" : "release"),
                "客服电话：400-000-0000", "技术支持：support@portal.example", "备案号：京ICP备00000000号")));

        TextView pushId = about.findViewById(R.id.about_push_channelid);
        // The push id field becomes visible only after a long press on the version line.
        about.findViewById(R.id.about_version).performLongClick();
        assertEquals(View.VISIBLE, pushId.getVisibility());
        // Checked as non-empty so that the match on the next line could not pass with both sides
        // empty.
        assertFalse(AppContext.getInstance().getPushId().isEmpty());
        assertEquals(AppContext.getInstance().getPushId(), pushId.getText().toString());
    }

    @Test
    public void withoutAThemeFromTheServerScreensKeepTheAppsColors() {
        // Renames the theme key in the served config, so the app finds no theme at all.
        AppTestSupport.serveData(data -> data.replace("\"theme\": {\"enabled\"", "\"unused\": {\"enabled\""));
        Main main = AppTestSupport.startToMain();
        assertFalse(AppContext.getInstance().getThemeConfig().isEnabled());
        assertFalse(AppContext.getInstance().getThemeConfig().isGrayMode());
        // With no theme, the status bar keeps the app's primary color.
        assertEquals(main.getColor(R.color.colorPrimary), main.getWindow().getStatusBarColor());
    }
}
