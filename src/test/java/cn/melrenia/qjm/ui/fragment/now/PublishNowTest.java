/*
 * Drives the post-publishing form end to end under Robolectric, against the stub server that setUp
 * starts before each test. Robolectric records started activities but does not launch them, so
 * each test takes the recorded intent from the shadow and builds a DefaultFragmentActivity from
 * it. The helpers stand in for the world outside the form: pickImages answers the image picker's
 * result, listenFor captures the local broadcast the form sends, and imageFile and gifFile write
 * real files into the app's cache dir to be uploaded. Outcomes are checked on screen through
 * toasts, texts and checked states, and also through the server's own list and tag APIs.
 */
package cn.melrenia.qjm.ui.fragment.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.Main;
import org.quatano.imagepicker.ImageSelectorActivity;

/** Publishing a 此刻 post with pictures and topics, creating a topic, and the full-article link. */
@RunWith(RobolectricTestRunner.class)
public class PublishNowTest {
    /**
     * The raw bytes that gifFile writes unchanged; the first test expects the server to keep the
     * .gif name for this file, while the PNG is renamed to a compressed JPEG.
     */
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, -1, -1, -1, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    @Before
    public void setUp() {
        // Runs before every test so the stub server is up before any login, page load or serverGet
        // check.
        AppTestSupport.startServer();
    }

    // From Main's publish button: pictures (one dropped again), text and a topic; the PNG goes up as
    // a compressed JPEG, the GIF as it is; the list is told and the server lists the post
    @Test
    public void publishNowPostFromMain() throws Exception {
        // Logs in before Main opens, so the publish button goes straight to the form; the last
        // test shows that logged out it brings up a login sheet instead.
        AppTestSupport.logIn(2);
        Main main = AppTestSupport.startToMain();
        main.findViewById(R.id.index_head_right).performClick();
        // The recorded intent is replayed into a real activity, and setup() takes it through its
        // lifecycle so that its views exist and can be found.
        Activity report = Robolectric.buildActivity(DefaultFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The topic chips arrive asynchronously, so waiting for one known chip makes sure the list
        // is loaded before anything is clicked.
        waitForText(report, "#摄影#");
        // The receiver must be registered before posting, or the broadcast sent on success would
        // be missed; told[0] stays null until that broadcast arrives.
        Intent[] told = listenFor(report, "now_insert");

        ((EditText) report.findViewById(R.id.edit_content)).setText("夜跑路过江边");
        report.findViewById(R.id.im_add_image).performClick();
        // Three files are picked and the third is removed below, so only river.png and wave.gif
        // should be uploaded.
        pickImages(report, imageFile("river.png"), gifFile("wave.gif"), imageFile("extra.png"));
        RecyclerView images = report.findViewById(R.id.rv_image);
        assertEquals(3, images.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, report.findViewById(R.id.btn_clear_all).getVisibility());
        // Position 2 is extra.png, the last one picked; deleting it drops the adapter count from 3
        // to 2.
        images.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_del).performClick();
        assertEquals(2, images.getAdapter().getItemCount());
        // Selects the topic chip by its visible text; the server listing is later expected to
        // contain the topic name.
        AppTestSupport.click(report.getWindow().getDecorView(), "#摄影#");

        report.findViewById(R.id.btn_post).performClick();
        // The success text only appears after the uploads and the post request have both finished,
        // so this one wait covers the whole chain.
        waitForText(report, "发布成功,请等待审核.");
        assertNotNull(told[0]);
        // pageSize 1 returns only the newest post, which has to be this one.
        String list = AppTestSupport.serverGet("/api/v20210312/post/getNowPostList/page/1/pageSize/1");
        assertTrue(list, list.contains("夜跑路过江边"));
        // (?s) lets .* run across line breaks; the pattern needs the PNG's compressed name before
        // the GIF's unchanged one, for example "/files/17/river.png_compress_0.jpg …
        // /files/17/wave.gif".
        assertTrue(list, list.matches("(?s).*/files/\\d+/river\\.png_compress_0\\.jpg.*/files/\\d+/wave\\.gif.*"));
        assertTrue(list, list.contains("摄影"));
    }

    // The topic sheet lists the topics; "夜市" is not found, so it offers to create it; the new
    // topic comes back to the form, selected
    @Test
    public void createTopicFromTheTopicSheet() {
        AppTestSupport.logIn(2);
        // Opens the form through the router from a bare activity, without going through Main.
        Activity report = openPublishFromFeed();
        waitForText(report, "#摄影#");
        report.findViewById(R.id.im_add_topic).performClick();
        // settle gives the sheet time to show, so getLatestDialog returns the sheet and not some
        // earlier dialog.
        AppTestSupport.settle(100);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // In the sheet, topics carry only a leading '#', unlike the form's "#…#" chips; this one
        // marks the list as loaded.
        AppTestSupport.waitFor("the topic list", () -> AppTestSupport.find(sheet, "#城市漫步") != null);

        ((EditText) sheet.findViewById(R.id.edt_search)).setText("夜市");
        // Searching for a topic the server lacks makes the sheet offer a create row labelled with
        // the search term.
        AppTestSupport.click(sheet, "搜索");
        AppTestSupport.waitFor("the create button", () -> AppTestSupport.find(sheet, "点击创建 #夜市 话题") != null);
        AppTestSupport.click(sheet, "点击创建 #夜市 话题");
        // Creating the topic closes the sheet and adds it to the form as a "#夜市#" chip that is
        // already checked.
        waitForText(report, "#夜市#");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((CompoundButton) AppTestSupport.find(report.getWindow().getDecorView(), "#夜市#")).isChecked());
        // The title segment is the percent-encoded search term, so this checks that the server's
        // tag search now finds the new topic.
        assertTrue(AppTestSupport.serverGet("/api/v20220409/tag/getList/title/%E5%A4%9C%E5%B8%82/page/1/pageSize/20").contains("夜市"));
    }

    // "发长文" on the publish form opens the in-app browser at the article publishing page
    @Test
    public void fullArticleOpensThePublishPage() {
        AppTestSupport.logIn(2);
        Activity report = openPublishFromFeed();
        AppTestSupport.click(report.getWindow().getDecorView(), "发长文");
        // The click does not show the page inside the form; it only starts InternalBrowser, whose
        // url and windowtitle extras are read from the recorded intent.
        Intent browser = shadowOf(report).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://h5.newsapp.example/#/publish/article", browser.getStringExtra("url"));
        assertEquals("我要投稿", browser.getStringExtra("windowtitle"));
    }

    // Gates and checks: logged out, a tag page's publish button brings up the login sheet; logged in it
    // opens the form with that topic selected; a post without pictures is refused before any upload
    @Test
    public void publishAsksForLoginThenForPictures() {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening the tag page through the router gives it the 摄影 topic, which the form should
        // later open with already selected.
        IntentRouter.openTag(feed, 3, "摄影");
        Activity tag = Robolectric.buildActivity(DefaultFragmentActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        AppTestSupport.settle(200);
        tag.findViewById(R.id.btn_post).performClick();
        AppTestSupport.settle(100);
        // The login sheet is recognised by its send-code button, and no activity was started, so
        // the form stays closed while logged out.
        assertNotNull(AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "获取验证码"));
        assertEquals(null, shadowOf(tag).getNextStartedActivity());

        // Logging in after the tag page is already built shows that the login check happens at
        // click time.
        AppTestSupport.logIn(2);
        tag.findViewById(R.id.btn_post).performClick();
        Activity report = Robolectric.buildActivity(DefaultFragmentActivity.class, shadowOf(tag).getNextStartedActivity()).setup().get();
        waitForText(report, "#摄影#");
        assertTrue(((CompoundButton) AppTestSupport.find(report.getWindow().getDecorView(), "#摄影#")).isChecked());
        ((EditText) report.findViewById(R.id.edit_content)).setText("只有文字");
        report.findViewById(R.id.btn_post).performClick();
        // With text but no pictures, the form refuses with a toast before any upload, and the
        // server listing confirms that nothing was posted.
        assertEquals("请添加图片.", ShadowToast.getTextOfLatestToast());
        assertTrue(!AppTestSupport.serverGet("/api/v20210312/post/getNowPostList/page/1/pageSize/1").contains("只有文字"));
    }

    // ---------------------------------------------------------------- helpers

    /** The 此刻 list's publish button: the app builds the form's intent, then Android starts it. */
    private static Activity openPublishFromFeed() {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // publishNow only records a start on the bare activity; the return line replays that
        // intent the way a real launch would.
        IntentRouter.publishNow(feed, "0", null);
        return Robolectric.buildActivity(DefaultFragmentActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
    }

    private static void pickImages(Activity screen, File... files) {
        // The form must have started the picker for a result; its recorded request is checked here
        // and then used to route the answer back.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) paths.add(f.getPath());
        // Delivers the picker's answer as a "select_result" list of file paths, in the order the
        // files were passed in.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        // Lets the form add the thumbnails before the caller checks the adapter count.
        AppTestSupport.settle(100);
    }

    /**
     * Returns a one-element array so the anonymous receiver can write into it; a captured local
     * could not be reassigned.
     */
    private static Intent[] listenFor(Activity screen, String category) {
        Intent[] told = new Intent[1];
        // Matches only "now_curd" broadcasts that carry the given category, for example
        // "now_insert" for a new post.
        IntentFilter filter = new IntentFilter("now_curd");
        filter.addCategory(category);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = intent;
            }
        }, filter);
        return told;
    }

    private static void waitForText(Activity activity, String text) {
        // Polls the activity's whole view tree by visible text until the text appears; the text
        // also serves as the wait's description.
        AppTestSupport.waitFor(text, () -> AppTestSupport.find(activity.getWindow().getDecorView(), text) != null);
    }

    private static File imageFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A small PNG of a single colour; the pixels themselves don't matter, only that the form
        // turns it into a JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File gifFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the array with no encoding step, so the file on disk equals GIF byte for
            // byte.
            out.write(GIF);
        }
        return file;
    }
}
