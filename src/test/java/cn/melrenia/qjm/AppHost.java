package cn.melrenia.qjm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * Starts the app for a look at it (not a test: surefire leaves it out; README.md "Start the app" runs it).
 * With the stand-in server started in this JVM it starts AppStart, agrees to the policy and waits for Main;
 * with -Dqjm.link=qjm://... it hands the link to the app as Android does (the activity whose filter takes it,
 * AppRedirect) and starts the screen the app opens. It prints the visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.runStartupInitializers();
        String link = System.getProperty("qjm.link", "");
        Activity screen = link.isEmpty() ? AppTestSupport.startToMain() : open(link);
        if (screen == null) return;
        AppTestSupport.settle(Long.getLong("qjm.wait", 3000));

        View decor = screen.getWindow().getDecorView();
        System.out.println("[qjm] server " + StubServer.url());
        System.out.println("[qjm] screen " + screen.getClass().getName());
        System.out.println("[qjm] texts " + String.join(" | ", AppTestSupport.texts(decor)));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) System.out.println("[qjm] dialog " + String.join(" | ", AppTestSupport.texts(dialog.getWindow().getDecorView())));
        }
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[qjm] screenshot " + png);
        AppTestSupport.forgetStartupState();
    }

    /** Delivers the link as Android does and starts what the app starts for it (null when that is no screen of the app). */
    private static Activity open(String link) throws ClassNotFoundException {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = AppContext.getInstance().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no activity of the app takes " + link, target);
        view.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        Activity redirect = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), view).setup().get();
        AppTestSupport.settle(200);
        Intent next = shadowOf(redirect).getNextStartedActivity();
        System.out.println("[qjm] " + link + " -> " + next);
        if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(redirect.getPackageName())) {
            return null;
        }
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
}
