/*
 * Drives region grid loading against the stub server. The first test starts the app to its main
 * screen. It checks that startup requested channel lp91 and stored its version, and that the
 * channel's grid shows the server's cells and opens the internal browser. The second test calls
 * RegionConfigLoader directly through a blocking helper. It walks the fallbacks in turn: bundled
 * copy, server copy, cached copy, then an error. Its later steps rely on what earlier steps
 * cached, so they cannot be reordered.
 */
package app.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import callback.Callback2;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.Main;
import stubserver.StubServer;
import xsq.XsqConfig;
import xsq.XsqItem;

/** The region (县市区) grid config: refreshed from the server at start, shown in its channel, cache and bundled copy as fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class RegionConfigLoaderTest {
    @Before
    public void setUp() {
        // The stub server must be running before the app sends any request.
        AppTestSupport.startServer();
    }

    @Test
    public void theStartRefreshesTheRegionGridThatItsChannelShows() {
        Main main = AppTestSupport.startToMain();
        // The full request list is the failure message, so a missing request shows what was
        // actually sent.
        assertTrue(StubServer.requests().toString(), StubServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET /app_config/xsq/android_xsq.php?") && r.contains("channel=lp91")));
        // Startup must store the version from the server's lp91 answer, 3 here.
        assertEquals(3, AppContext.getInstance().getXsqLp91Version());

        View tab = AppTestSupport.find(main.getWindow().getDecorView(), "推荐");
        while (!(tab instanceof TabLayout.TabView)) tab = (View) tab.getParent();
        tab.performClick();
        // The grid row may be off screen, so each pass scrolls 100 px until 高新区 appears. A list
        // that is not there yet keeps the wait going.
        AppTestSupport.waitFor("the channel's grid", () -> {
            RecyclerView list = main.findViewById(R.id.lvList);
            if (list == null || AppTestSupport.find(list, "高新区") != null) return list != null;
            list.scrollBy(0, 100);
            return false;
        });
        List<String> texts = AppTestSupport.texts(main.findViewById(R.id.lvList));
        assertTrue(texts.toString(), texts.contains("城区") && texts.contains("更多区县"));
        // 郊县 comes only from the bundled copy, so its absence shows the server's grid is
        // displayed.
        assertFalse(texts.contains("郊县"));      // the bundled copy's

        View city = AppTestSupport.find(main.findViewById(R.id.lvList), "城区");
        while (!(city.getParent() instanceof RecyclerView)) city = (View) city.getParent();
        // Walking up to the RecyclerView's direct child clicks the whole cell, not only its label.
        city.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), page.getComponent().getClassName());
        // The cell's link is resolved against the stub server's base url.
        assertEquals(StubServer.url() + "/h5/page/region-9001", page.getStringExtra("url"));
    }

    /** The loader's answer: {fromCache, config} or {null, error}. */
    private static Object[] load(RegionConfigLoader loader, int version) {
        // result[0] stays null on error, which tells the two outcomes apart. The wait ends once
        // result[1] is set by either callback.
        Object[] result = new Object[2];
        loader.load(new Callback2<XsqConfig>() {
            @Override
            public void onSuccess(boolean fromCache, XsqConfig config) {
                result[0] = fromCache;
                result[1] = config;
            }

            @Override
            public void onError(String message) {
                result[1] = message;
            }
        }, version);
        AppTestSupport.waitFor("the region config", () -> result[1] != null);
        return result;
    }

    private static List<String> names(Object config) {
        List<String> names = new ArrayList<>();
        for (XsqItem item : ((XsqConfig) config).getItems()) names.add(item.getNameHolder().getText());
        return names;
    }

    @Test
    public void aFailedRefreshFallsBackToTheCacheThenToTheBundledCopy() {
        AppContext app = AppContext.getInstance();
        // the server knows no such channel and nothing is cached: the bundled copy, which is then cached
        Object[] bundled = load(new RegionConfigLoader(app, "lp00", "xsq/", false), 0);
        assertEquals(true, bundled[0]);
        assertTrue(names(bundled[1]).contains("郊县"));
        assertSame(bundled[1], app.getXsqLp91List());

        // the server's copy replaces it; the stored version only moves forward
        app.setXsqLp91Version(5);
        Object[] fresh = load(new RegionConfigLoader(app, "lp91", "xsq/", false), 5);
        assertEquals(false, fresh[0]);
        assertTrue(names(fresh[1]).contains("高新区"));
        assertEquals(5, app.getXsqLp91Version());

        // the server unreachable: the cached copy; with nothing cached and no bundled copy: an error
        System.setProperty("qjm.server", "http://127.0.0.1:1");
        Object[] cached = load(new RegionConfigLoader(app, "lp91", "xsq/", false), 0);
        assertEquals(true, cached[0]);
        assertTrue(names(cached[1]).contains("高新区"));
        // Clearing the cache and passing an empty asset path leaves no source at all, so onError
        // must run.
        app.saveXsqLpAll(null);
        Object[] none = load(new RegionConfigLoader(app, "lp91", "", false), 0);
        assertNull(none[0]);
        assertTrue(none[1] instanceof String);
    }
}
