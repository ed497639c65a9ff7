/*
 * Exercises Redirect.parse, which turns a redirect into a link type, a target class and string
 * params, and IntentRouter.openAction, which turns that into a started Intent. Three input forms
 * are covered: a v1 string "class#key-value-key-value", a URL typed by its scheme, and a JSON
 * object whose redirect_v2 list is tried before its v1 "redirect". Every call here passes 0 as the
 * first argument, and the boolean chooses the pager when the redirect is empty.
 */
package link.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.About;
import cn.melrenia.qjm.ui.GameActivity;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.fragment.DefaultViewPagerTabFragment;
import cn.melrenia.qjm.ui.fragment.IndexFragment;
import cn.melrenia.qjm.ui.fragment.SpecialFragment;

/** The redirect grammar that menu nodes, ads, pushes and deep links are written in. */
@RunWith(RobolectricTestRunner.class)
public class RedirectTest {
    private static final String ABOUT = About.class.getName();

    @Test
    public void v1StringsNameAClassAndDashSeparatedParams() throws Exception {
        // In "offset--2" the first dash is the separator and the second starts the value, which
        // gives "-2".
        Redirect about = Redirect.parse(0, ABOUT + "#windowtitle-关于-offset--2", false);
        assertEquals(LinkType.ACTIVITY, about.getLinkType());
        assertEquals(ABOUT, about.getClassName());
        assertEquals("关于", about.getParam("windowtitle"));
        assertEquals("-2", about.getParam("offset"));        // "--" keeps a leading '-'

        // A fragment class gives the FRAGMENT type, while an activity class gives ACTIVITY.
        Redirect special = Redirect.parse(0, SpecialFragment.class.getName() + "#post_id-30", false);
        assertEquals(LinkType.FRAGMENT, special.getLinkType());
        assertEquals("30", special.getParam("post_id"));

        // a blank redirect is the news list, or the pager for a node with children
        assertEquals(IndexFragment.class.getName(), Redirect.parse(0, "", false).getClassName());
        // null is treated the same as a blank string; only the boolean decides between the news
        // list and the pager.
        assertEquals(DefaultViewPagerTabFragment.class.getName(), Redirect.parse(0, null, true).getClassName());

        // a key without a value gets an empty one
        assertEquals("", Redirect.parse(0, ABOUT + "#windowtitle", false).getParam("windowtitle"));
    }

    @Test
    public void linksAreTypedByTheirScheme() throws Exception {
        Redirect mail = Redirect.parse(0, "mailto:help@newsapp.example", false);
        assertEquals(LinkType.SYS_MAIL, mail.getLinkType());
        assertEquals("mailto:help@newsapp.example", mail.getParam("url"));
        // Surrounding spaces are trimmed before the scheme is read.
        assertEquals(LinkType.SYS_TEL, Redirect.parse(0, " tel:4008001234 ", false).getLinkType());

        // An http(s) page opens in InternalBrowser with the whole URL as its "url" param; a path
        // containing openbrowser goes to the system browser instead.
        Redirect page = Redirect.parse(0, "https://h5.newsapp.example/h5/page/activity", false);
        assertTrue(page.isActivity());
        assertEquals(InternalBrowser.class.getName(), page.getClassName());
        assertEquals("https://h5.newsapp.example/h5/page/activity", page.getParam("url"));
        assertTrue(Redirect.parse(0, "https://h5.newsapp.example/openbrowser/page", false).isSysBrowser());

        // Any other scheme is kept whole under the key "url_scheam", as it stands.
        Redirect scheme = Redirect.parse(0, "weixin://dl/scan", false);
        assertTrue(scheme.isUrlSchema());
        assertEquals("weixin://dl/scan", scheme.getParam("url_scheam"));
        // a "://" after the '#' is a param value, not a scheme
        assertEquals("https://x.example/a", Redirect.parse(0, ABOUT + "#url-https://x.example/a", false).getParam("url"));
    }

    @Test
    public void v2EntriesThatNeedANewerAppOrSystemAreSkipped() throws Exception {
        String game = GameActivity.class.getName();
        // The v2 entries are tried in order: the first asks for version 310 and the second for SDK
        // 99, so both are skipped; the third asks for 309 and is taken, and its "params" override
        // the url's own "from".
        Redirect v2 = Redirect.parse(0, "{\"redirect\":\"" + ABOUT + "\",\"redirect_v2\":["
                + "{\"url\":\"" + ABOUT + "#windowtitle-新版\",\"reqVersion\":310},"
                + "{\"url\":\"" + ABOUT + "#windowtitle-新系统\",\"minSdk\":99},"
                + "{\"url\":\"" + game + "#windowtitle-游戏-from-url\",\"params\":{\"from\":\"params\"},\"reqVersion\":309}]}", false);
        assertEquals(game, v2.getClassName());
        assertTrue(v2.isActivity());
        assertEquals("游戏", v2.getParam("windowtitle"));
        assertEquals("params", v2.getParam("from"));         // "params" override the url's own

        // nothing applies: the v1 "redirect" is used
        Redirect fallback = Redirect.parse(0, "{\"redirect\":\"" + ABOUT + "#windowtitle-关于\","
                + "\"redirect_v2\":[{\"url\":\"" + game + "\",\"reqVersion\":400}]}", false);
        assertEquals(ABOUT, fallback.getClassName());
        assertEquals("关于", fallback.getParam("windowtitle"));

        // a node without any redirect opens the news list
        assertEquals(IndexFragment.class.getName(), Redirect.parse(0, "{\"id\":5,\"name\":\"要闻\"}", false).getClassName());
    }

    @Test
    public void openActionTypesTheParamsAsExtras() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The extras are typed from their text: "true" becomes a boolean and "30" an int, while
        // "!007" stays the string "007" with the '!' dropped. An activity target adds no url
        // extra.
        IntentRouter.openAction(from, Redirect.parse(0, ABOUT + "#ex-true-post_id-30-windowtitle-!007", false), null);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ABOUT, started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ex", false));
        assertEquals(30, started.getIntExtra("post_id", 0));
        assertEquals("007", started.getStringExtra("windowtitle"));   // '!' keeps a number a string
        assertFalse(started.hasExtra("url"));
    }
}
