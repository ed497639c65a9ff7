package cn.melrenia.qjm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import cn.melrenia.qjm.ui.Main;
import login.LoginResult;
import stubserver.StubServer;
import v1.UserInfoViewModel;

/** Starts the stand-in server, points the app at it, and drives the main looper while the app works. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * A device's WebView.restoreState(null) returns null; Robolectric's shadow throws, and WebViewFragment calls it on every
     * start of InternalBrowser/ShopInternalBrowser. Registered for all tests in robolectric.properties.
     */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class RestorableWebView extends org.robolectric.shadows.ShadowWebView {
        @org.robolectric.annotation.Implementation
        @Override
        protected android.webkit.WebBackForwardList restoreState(android.os.Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /**
     * A device's ActivityThread.currentApplication() is null while no app runs; Robolectric's shadow throws. A callback of an
     * earlier test's request that reaches the main looper while Robolectric sets up the next test runs in that gap.
     * Registered for all tests in robolectric.properties.
     */
    @org.robolectric.annotation.Implements(value = android.app.ActivityThread.class, isInAndroidSdk = false)
    public static class AppLessActivityThread extends org.robolectric.shadows.ShadowActivityThread {
        @org.robolectric.annotation.Implementation
        protected static android.app.Application currentApplication() {
            return currentActivityThread() == null ? null : ((android.app.ActivityThread) currentActivityThread()).getApplication();
        }
    }

    /**
     * Starts (once) the stand-in server with fresh data and sends the app's requests to it. The app's
     * response cache, Room database and local broadcasts (singletons that outlive each test's app in the shared sandbox)
     * start empty too.
     */
    public static void startServer() {
        StubServer.start(0);
        System.clearProperty("qjm.server.data");
        StubServer.reset();
        System.setProperty("qjm.server", StubServer.url());
        OPENED.clear();   // an earlier test's activities: their environment is gone, they cannot be closed any more
        try {
            java.lang.reflect.Field cache = app.common.PreferenceStore.class.getDeclaredField("instance");
            cache.setAccessible(true);
            cache.set(null, null);
            java.lang.reflect.Field db = cn.melrenia.qjm.database.AppDataBase.class.getDeclaredField("instance");   // Room: the search history, play URLs
            db.setAccessible(true);
            db.set(null, null);
            // local broadcasts: an earlier test's Main still listens there (its floating video would start on this test's broadcasts)
            java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (xUtils answers on its own threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            settle(20);
        }
    }

    /**
     * Lets the main looper and the worker threads run for a while. A test that pauses Robolectric's
     * Choreographer (ShadowChoreographer.setPaused(true)) gets frames only as the app's clock moves:
     * here the clock then moves on with real time, so an animation that never ends (a player's
     * loading spinner, a pull-to-refresh header) cannot hold the looper.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            if (org.robolectric.shadows.ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            else shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts AppStart, agrees to the policy on the first start, waits until it opens Main, and starts Main as Android would. */
    public static Main startToMain() {
        org.robolectric.android.controller.ActivityController<AppStart> splash = Robolectric.buildActivity(AppStart.class).setup();
        AppStart start = splash.get();
        Dialog policy = ShadowDialog.getLatestDialog();
        if (policy != null && policy.isShowing()) click(policy.getWindow().getDecorView(), "同意并继续");   // a later start asks no more
        waitFor("AppStart to open Main", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<Main> main = Robolectric.buildActivity(Main.class, next).setup();
        OPENED.add(splash);
        OPENED.add(main);
        return main.get();
    }

    private static final List<org.robolectric.android.controller.ActivityController<?>> OPENED = new ArrayList<>();

    /**
     * Closes (pause, stop, destroy) the activities startToMain opened. Left open, they live on into the
     * later tests of the shared sandbox: their players share GSYVideoManager, their layout listeners run.
     */
    public static void closeActivities() {
        for (org.robolectric.android.controller.ActivityController<?> controller : OPENED) controller.close();
        OPENED.clear();
    }

    /** Clicks the visible view that shows this text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
    }

    /** Taps Main's bottom tab with this title. */
    public static void tab(Main main, String title) {
        View tab = find(main.getWindow().getDecorView(), title);
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        settle(300);
    }

    /** Logs a user in as the SMS-code sheet does with the server's answer: the token, then the login result with the user info. */
    public static void logIn(int userId) {
        AppContext app = AppContext.getInstance();
        String token = StubServer.issueToken(userId);
        try {
            LoginResult login = LoginResult.parse("{\"code\":0,\"data\":{\"token\":\"" + token + "\",\"user_id\":" + userId + "}}");
            app.saveToken(token);
            UserInfoViewModel users = new UserInfoViewModel();
            users.loadUserInfo(false);
            waitFor("the user info", () -> users.userInfoLiveData.getValue() != null);
            login.setUserInfo(users.userInfoLiveData.getValue());
            app.saveLoginResult(login);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in through the SMS-code sheet that this screen shows: the phone, the code the server sent, the agreement. */
    public static void logInWithTheSmsSheet(androidx.fragment.app.FragmentActivity activity, String phone) {
        waitFor("the login sheet", () -> {
            androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment");
            return f != null && f.getView() != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment").requireView();
        ((TextView) sheet.findViewById(cn.melrenia.qjm.R.id.tv_phonenumber)).setText(phone);
        sheet.findViewById(cn.melrenia.qjm.R.id.btn_getVerifyCode).performClick();
        waitFor("the code", () -> StubServer.smsCode(phone) != null);
        ((TextView) sheet.findViewById(cn.melrenia.qjm.R.id.tv_verifyCode)).setText(StubServer.smsCode(phone));
        ((android.widget.CheckBox) sheet.findViewById(cn.melrenia.qjm.R.id.chk_agreement)).setChecked(true);
        sheet.findViewById(cn.melrenia.qjm.R.id.btn_login).performClick();
    }

    /** Asks the stand-in server directly (as the logged-in user, if any): what the app's requests left there. */
    public static String serverGet(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StubServer.url() + path).openConnection();
            LoginResult login = AppContext.getInstance().getLoginInfo();
            if (login != null) c.setRequestProperty("token", login.getToken());
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a view bound by xUtils' @Event, which drops a click within 300 ms (real time) of the previous one. */
    public static void tap(View v) {
        settle(320);
        v.performClick();
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Seeds the stand-in server again from its data.json changed by edit (startServer goes back to the plain file). */
    public static void serveData(UnaryOperator<String> edit) {
        try {
            Path data = Files.createTempFile("data", ".json");
            data.toFile().deleteOnExit();
            Files.write(data, edit.apply(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
            System.setProperty("qjm.server.data", data.toString());
            StubServer.reset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the manifest's androidx.startup initializers (split rules, WorkManager) as Android does when
     * the process starts; Robolectric creates no content providers.
     */
    public static void runStartupInitializers() {
        forgetStartupState();
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /** androidx.startup and WorkManager keep their state in statics that outlive a test's app; a new process starts without it. */
    public static void forgetStartupState() {
        try {
            for (Field field : new Field[]{AppInitializer.class.getDeclaredField("sInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
