/*
 * Checks that AppContext keeps a single login state, which every accessor and live data reports,
 * and that this state persists in stored preferences. The test logs in user 3, records the token
 * header, then simulates a new process. The new process must show the same user, nickname and
 * token. After logout, a further restart must show no user, user id 0 and no token header.
 */
package cn.melrenia.qjm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login state: one state under all the names callers use, kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class AppContextLoginStateTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @Test
    public void everySpellingReadsTheOneLoginStateAndItSurvivesARestart() {
        AppContext app = AppContext.getInstance();
        // Both spellings must agree that nobody is logged in before the test logs in.
        assertFalse(app.isLogin() || app.isLoggedIn());
        assertEquals(0, app.getUserId());
        assertNull(app.getUserInfo());

        AppTestSupport.logIn(3);
        assertTrue(app.isLogin() && app.isLoggedIn());
        // Each live data accessor must hold the very same login object, not a copy.
        assertSame(app.getLoginInfo(), app.getLoginUserLiveData().getValue());
        assertSame(app.getLoginInfo(), app.getLoginResultLiveData().getValue());
        assertSame(app.getLoginInfo(), app.getLoginViewModel().getValue());
        assertSame(app.getUserInfo(), app.getLoginUser());
        assertEquals(3, app.getUserId());
        // The token is saved here so it can be compared with what the restarted process reads
        // back.
        String token = app.getRequestHeaders().get("token");

        AppContext restarted = restart();
        assertTrue(restarted.isLoggedIn());
        assertEquals(3, restarted.getUserId());
        assertEquals("王芳", restarted.getUserInfo().getNickname());
        assertEquals(token, restarted.getRequestHeaders().get("token"));

        restarted.logout();
        assertFalse(restarted.isLogin());
        // Logout clears the live data at once, not only the stored state.
        assertNull(restarted.getLoginUserLiveData().getValue());
        AppContext again = restart();
        assertFalse(again.isLoggedIn());
        assertEquals(0, again.getUserId());
        assertNull(again.getRequestHeaders().get("token"));
    }

    /** A new process: a new AppContext that reads the stored preferences. */
    private static AppContext restart() {
        // A fresh instance is attached to the application's base context, so it reads the same
        // stored preferences. Its onCreate must make it the new singleton, which the assertSame
        // checks.
        AppContext app = new AppContext();
        shadowOf(app).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
        assertSame(app, AppContext.getInstance());
        return app;
    }
}
