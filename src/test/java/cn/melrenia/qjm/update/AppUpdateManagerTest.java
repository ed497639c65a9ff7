/*
 * Checks the update flow that Main runs at start against the stub server's version list, where the
 * app's request carries version=309. serveData inserts a version 310 entry at the head of that
 * list, with a min_version_code that decides whether this install may upgrade. Accepting an offer
 * queues a job with the system DownloadManager. The test then plays the downloader: it writes
 * bytes to the requested destination and broadcasts completion, after which the app either starts
 * the package installer or deletes the file.
 */
package cn.melrenia.qjm.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.ui.Main;
import stubserver.StubServer;

/** The update check at start; a newer version on the server is offered, downloaded by the system and installed. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    /**
     * Scans every dialog shown so far, not just the latest, and counts only one that is still
     * showing the 确定更新 button.
     */
    private static boolean offered() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppTestSupport.find(d.getWindow().getDecorView(), "确定更新") != null) return true;
        }
        return false;
    }

    @Test
    public void theCurrentVersionIsNotOffered() {
        AppTestSupport.startToMain();
        // Waits until exactly two matching version requests, with version 309 and channel lp, have
        // reached the server; settle then gives any answer time to show a dialog before the
        // assertion.
        AppTestSupport.waitFor("Main's update check", () -> StubServer.requests().stream()
                .filter(r -> r.startsWith("GET /app_config/version/android_version.php?") && r.contains("version=309") && r.contains("channel=lp")).count() == 2);
        AppTestSupport.settle(300);
        assertFalse(offered());
    }

    private static String version310(String rules) {
        // Builds one version-310 object with the given rules, followed by a comma, so it can be
        // spliced in before the existing entries.
        return "{\"version_code\": 310, \"version_name\": \"4.9.7\", \"description\": \"修复了已知问题。\", \"min_sdk_version\": 21, " + rules + "},";
    }

    /** Starts the app with version 310 on the server, accepts the offer and returns the system downloader's job. */
    private static ShadowDownloadManager.ShadowRequest acceptTheOffer(Main main) {
        AppTestSupport.waitFor("the offer", AppUpdateManagerTest::offered);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer shows the version name with a "v" prefix, together with the server's
        // description.
        assertTrue(AppTestSupport.texts(offer.getWindow().getDecorView()).containsAll(Arrays.asList("发现新版本：v4.9.7", "修复了已知问题。")));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(100);
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        try (Cursor job = downloads.query(new DownloadManager.Query())) {
            assertTrue(job.moveToFirst());
            // Only one job is expected, so the first row's id is used to fetch the matching shadow
            // request.
            return shadowOf(((ShadowDownloadManager) shadowOf(downloads)).getRequest(job.getLong(job.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
        }
    }

    /** What the system downloader does: saves the bytes where it was asked to and says it is done. */
    private static void download(Main main, ShadowDownloadManager.ShadowRequest request, byte[] bytes) throws Exception {
        // Writes to the exact destination the app asked for, since that is where the app reads the
        // package back for checking.
        Files.write(Paths.get(request.getDestination().getPath()), bytes);
        // The status is set first, so the job already reads as successful when the completion
        // broadcast arrives with its id.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        AppTestSupport.settle(200);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        // min_version_code 0 allows any installed version, including 309, to upgrade to 310.
        AppTestSupport.serveData(data -> data.replace("\"versions\": [", "\"versions\": [" + version310("\"min_version_code\": 0")));
        Main main = AppTestSupport.startToMain();
        ShadowDownloadManager.ShadowRequest request = acceptTheOffer(main);
        // Both the download URL and the file name are built from the version code, 310.
        assertEquals(StubServer.url() + "/media/apk/qjm-310.apk", request.getUri().toString());
        assertEquals(main.getExternalFilesDir("update") + "/qjm-310.apk", request.getDestination().getPath());

        // the package matches the server's SHA-1 and is handed to the installer
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            download(main, request, in.readAllBytes());
        }
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's provider, not a file path, together with
        // a read grant checked below.
        assertEquals("content://cn.melrenia.qjm.provider/update/qjm-310.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aPackageThatDoesNotMatchTheServersSha1IsDeletedNotInstalled() throws Exception {
        AppTestSupport.serveData(data -> data.replace("\"versions\": [", "\"versions\": [" + version310("\"min_version_code\": 0")));
        Main main = AppTestSupport.startToMain();
        ShadowDownloadManager.ShadowRequest request = acceptTheOffer(main);
        // Bytes that don't match the hash lead to a toast, the file being deleted and no installer
        // being started.
        download(main, request, "not the package".getBytes(StandardCharsets.UTF_8));
        assertEquals("升级文件校验失败,请重启app再次更新或到手机商店下载最新版.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(request.getDestination().getPath()).exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aVersionThatCannotUpgradeThisInstallOnlySaysSo() {
        // min_version_code 310 is above the installed 309, so the app only shows a notice: no
        // offer and no download job.
        AppTestSupport.serveData(data -> data.replace("\"versions\": [", "\"versions\": [" + version310("\"min_version_code\": 310")));
        Main main = AppTestSupport.startToMain();
        AppTestSupport.waitFor("the notice", () -> AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "您当前安装的App版本无法直接在线升级,请卸载后到各手机App市场安装最新版.") != null);
        assertFalse(offered());
        assertEquals(0, ((ShadowDownloadManager) shadowOf(main.getSystemService(DownloadManager.class))).getRequestCount());
    }
}
