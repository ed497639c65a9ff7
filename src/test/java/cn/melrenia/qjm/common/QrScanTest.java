/*
 * Drives a scanned QR code from the user center's scan button, through the scanner's result, into
 * IntentRouter, which chooses what to do from what the code says: the in-app browser, a system
 * view intent, a third-party warning page, a copy dialog, a list of several codes, or the
 * web-login confirm page. The helpers build a real QR picture for the scanner to decode and fake
 * the scanner's result extra. They also let queued work run before reading the next started
 * activity, read the texts of the newest dialog, find the login sheet by its fragment tag, and
 * count the web-login posts the stub server saw. The web-login tests follow the token's status on
 * the stub server and check how the app answers an unknown token, a second confirm of the same
 * token and an expired app login.
 */
package cn.melrenia.qjm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.About;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.UserCenter;
import cn.melrenia.qjm.ui.fragment.qrcode.QRCodeLoginFragment;
import cn.melrenia.qjm.ui.fragment.qrcode.QRCodeUnSafeOpenFragment;
import stubserver.StubServer;

/** Scan a QR code and act on it, log in on a web page by scanning its QR code. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Before
    public void setUp() {
        // Every test talks to the stub server, so it is started before each one; the token, status
        // and request-count helpers below all read from it.
        AppTestSupport.startServer();
    }

    /** A picture of a QR code, as the user picks it in the scanner. */
    private static Uri qrPicture(String text) throws Exception {
        // Encodes the text as a 240 by 240 module matrix, matching the bitmap below one module per
        // pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Paints each set module opaque black and each clear one opaque white, so the scanner gets
        // a plain two-tone picture to decode.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        // The picture is written to the app's cache directory under one fixed name, so each call
        // overwrites the picture from the call before.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker result carries this file URI as its data, just as a real pick would.
        return Uri.fromFile(f);
    }

    /** What the scanner hands back for one code (the extra BaseActivity.onActivityResult(10102) reads). */
    private static Intent scanResult(String code) {
        // Wraps the raw code string the way the scanner does, so the activity under test reads the
        // same extra it would read after a real scan.
        return new Intent().putExtra("SCAN_RESULT", new HmsScan(code));
    }

    private static Intent started(Activity from) {
        // Lets posted work run for 50 ms first, since the activity may be started from a callback.
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started.
        AppTestSupport.settle(50);
        return shadowOf(from).getNextStartedActivity();
    }

    private static String latestDialogText() {
        // Gives an empty string when no dialog has been shown, so the callers' contains checks
        // fail plainly instead of throwing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : AppTestSupport.texts(dialog.getWindow().getDecorView()).toString();
    }

    private static boolean loginSheetShown(FragmentActivity activity) {
        // Waits briefly first, because the sheet is a fragment whose transaction runs
        // asynchronously after the tap.
        AppTestSupport.settle(50);
        return activity.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment") != null;
    }

    private static long qrLoginRequests() {
        // Counts exact request lines, method and path together. The tests use the count to tell
        // whether scanning reached the server or stopped before it.
        return StubServer.requests().stream().filter(r -> r.equals("POST /api/v20220409/user/qrCodeLogin")).count();
    }

    @Test
    public void scanningAPictureOfAnAppLinkOpensItInTheBrowser() throws Exception {
        // Grants the camera permission up front so the tap on the scan button goes on to start the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);   // the user allows the camera
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_qr_scan));
        ShadowActivity.IntentForResult scan = shadowOf(center).getNextStartedActivityForResult();
        // The scanner's answer must come back under this request code for the user center to
        // dispatch it.
        assertEquals(10102, scan.requestCode);
        assertEquals(ScanKitActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the scanner (no camera here) decodes a picture the user picks
        ScanKitActivity scanner = Robolectric.buildActivity(ScanKitActivity.class, scan.intent).setup().get();
        // Presses the scanner's button labelled 选择图片 (choose a picture), because there is no
        // camera image to read here.
        AppTestSupport.click(scanner.getWindow().getDecorView(), "选择图片");
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        // Answers the gallery request with the generated picture; the scanner decodes it and
        // finishes, as the next assertion checks.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(qrPicture("https://h5.newsapp.example/h5/post/1")));
        assertTrue(scanner.isFinishing());
        while (shadowOf(center).getNextStartedActivity() != null) ;

        // Hands the user center exactly the result code and intent the scanner set, as the system
        // would on return.
        shadowOf(center).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent page = started(center);
        assertEquals(InternalBrowser.class.getName(), page.getComponent().getClassName());
        // The browser gets the decoded text unchanged as its url extra.
        assertEquals("https://h5.newsapp.example/h5/post/1", page.getStringExtra("url"));
    }

    @Test
    public void scanningAWebLoginCodeAndConfirmingLogsTheWebPageIn() {
        // Logs in first. Logged out, a web-login code only brings up the login sheet, as the
        // dispatch test shows.
        AppTestSupport.logIn(2);
        String code = StubServer.createQrToken();   // the web page shows this code
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_qr_scan));
        Intent scan = shadowOf(center).getNextStartedActivityForResult().intent;
        while (shadowOf(center).getNextStartedActivity() != null) ;
        // Stands in for the scanner by returning the page's token directly in the result extra.
        shadowOf(center).receiveResult(scan, Activity.RESULT_OK, scanResult(code));   // the scanner read the page's code
        // peekNextStartedActivity does not remove the intent, so the call below can still take it
        // once it appears.
        AppTestSupport.waitFor("the confirm page", () -> shadowOf(center).peekNextStartedActivity() != null);
        // The scan alone moves the token to scanned on the server, before the user confirms
        // anything.
        assertEquals("scanned", StubServer.qrStatus(code));

        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(QRCodeLoginFragment.class.getName(), intent.getStringExtra("fragment_class_name"));
        // The started intent names QRCodeLoginFragment, and DefaultFragmentActivity is built from
        // it to host that fragment.
        DefaultFragmentActivity confirm = Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup().get();
        List<String> texts = AppTestSupport.texts(confirm.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("扫码登录授权页", "确认登录")));

        // Pressing the confirm button sends the confirmation; the page finishes once the server
        // accepts it.
        confirm.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.waitFor("the login", confirm::isFinishing);
        assertTrue(AppTestSupport.texts(confirm.getWindow().getDecorView()).contains("登录成功."));
        assertEquals("confirmed", StubServer.qrStatus(code));
        // Two posts in all, matching the two status changes: scanned on the scan, then confirmed
        // on the button.
        assertEquals(2, qrLoginRequests());
    }

    @Test
    public void scanResultsAreDispatchedByWhatTheCodeSays() {
        // A bare activity with nobody logged in is enough for IntentRouter to start screens and
        // show dialogs from.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // the app's own links: its web pages in the browser, qjm:// through the system (to AppRedirect)
        IntentRouter.handleScanResults(activity, "https://www.newsapp.example/h5/page/activity");
        assertEquals(InternalBrowser.class.getName(), started(activity).getComponent().getClassName());
        IntentRouter.handleScanResults(activity, "qjm://cn.melrenia.qjm/redirect?cn.melrenia.qjm.ui.About");
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("qjm://cn.melrenia.qjm/redirect?cn.melrenia.qjm.ui.About", view.getDataString());

        // any other link first shows the safety page; its button hands the link to the system browser
        IntentRouter.handleScanResults(activity, "http://www.other.org/app.apk");
        Intent unsafe = started(activity);
        // A link to an unknown host first opens the warning page, which gets the link to show.
        assertEquals(QRCodeUnSafeOpenFragment.class.getName(), unsafe.getStringExtra("fragment_class_name"));
        DefaultFragmentActivity safety = Robolectric.buildActivity(DefaultFragmentActivity.class, unsafe).setup().get();
        assertTrue(AppTestSupport.texts(safety.getWindow().getDecorView()).containsAll(List.of("打开第三方页面安全提示", "http://www.other.org/app.apk")));
        // The warning page's go button passes the link on unchanged as a view intent.
        safety.findViewById(R.id.btn_go).performClick();
        Intent browser = started(safety);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.other.org/app.apk", browser.getDataString());

        // plain text can be copied
        IntentRouter.handleScanResults(activity, "明天上午九点开会");
        assertTrue(latestDialogText().contains("复制文本"));
        // Clicks the dialog's 复制 (copy) button; the clipboard then holds the scanned text exactly.
        AppTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明天上午九点开会", clipboard.getText().toString());

        // several codes are listed together
        IntentRouter.handleScanResults(activity, "第一个码", "第二个码");
        // Two codes at once give one dialog that lists them both, and no screen is started for
        // either.
        assertTrue(latestDialogText(), latestDialogText().contains("检测识别到多个码"));
        assertNull(started(activity));

        // a web login code asks for a login first and tells the server nothing
        IntentRouter.handleScanResults(activity, StubServer.createQrToken());
        // A web-login token scanned while logged out shows the login sheet and a toast, and no
        // qr-login post is sent.
        assertTrue(loginSheetShown(activity));
        assertEquals("您还未登录,请登录后重试.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, qrLoginRequests());
    }

    @Test
    public void webLoginErrorAnswers() {
        // Both login error cases below depend on an app login made before the first call.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppTestSupport.logIn(2);

        // a code the server does not know (or has expired): its message, no confirm page
        IntentRouter.handleQrLogin(activity, "qjmlg000000000000000000000");
        // The toast appears only after the server answers, so the test polls for its text.
        AppTestSupport.waitFor("the answer", () -> "二维码已失效，请刷新网页后重新扫码".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(activity));

        // confirming a code twice (two confirm pages): the second gets the server's warning and stays open
        String code = StubServer.createQrToken();
        IntentRouter.handleQrLogin(activity, code);
        AppTestSupport.waitFor("the confirm page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Two pages built from the same intent stand for two confirm pages open on one token.
        DefaultFragmentActivity first = Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup().get();
        DefaultFragmentActivity second = Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup().get();
        // The first confirm succeeds and closes its page, so the token can no longer be confirmed.
        first.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.waitFor("the login", first::isFinishing);
        // The second confirm gets the server's expiry message shown on the page itself, and the
        // page stays open.
        second.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.waitFor("the warning", () -> AppTestSupport.texts(second.getWindow().getDecorView()).contains("二维码已失效，请刷新网页后重新扫码"));
        assertFalse(second.isFinishing());

        // 50014: the app's login has expired on the server: it logs out and asks for a login again
        StubServer.reset();   // the server forgets every session
        IntentRouter.handleQrLogin(activity, StubServer.createQrToken());
        // The app clears its own login when it gets 50014, then shows a toast and opens the login
        // sheet.
        AppTestSupport.waitFor("the logout", () -> !AppContext.getInstance().isLogin());
        assertEquals("登录已失效,请重新登录后重试.", ShadowToast.getTextOfLatestToast());
        assertTrue(loginSheetShown(activity));
    }
}
