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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.melrenia.qjm.ui.Main;
import stubserver.StubServer;

/** Starts the stand-in server, points the app at it, and drives the main looper while the app works. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts (once) the stand-in server with fresh data and sends the app's requests to it. */
    public static void startServer() {
        StubServer.start(0);
        StubServer.reset();
        System.setProperty("qjm.server", StubServer.url());
    }

    /** Runs the main looper until the condition holds (xUtils answers on its own threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            settle(20);
        }
    }

    /** Lets the main looper and the worker threads run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts AppStart, agrees to the policy, waits until it opens Main, and starts Main as Android would. */
    public static Main startToMain() {
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        click(policy.getWindow().getDecorView(), "同意并继续");
        waitFor("AppStart to open Main", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(Main.class, next).setup().get();
    }

    /** Clicks the visible view that shows this text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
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
