/*
 * Robolectric tests open a 此刻 post's detail screen the way a feed row does, through
 * IntentRouter.openNowDetail, against a stub server. Each test then taps the screen's controls and
 * checks the results: toasts, dialogs, started intents, local broadcasts, and what the server
 * reports afterwards. AppTestSupport.logIn picks the user before the screen opens; which user it
 * is decides what the author-only controls and the server's refusals look like. In the middle of
 * one test, StubServer.reset drops the server's logins. The helpers find the footer fragment by
 * tag inside the first fragment's child manager, read its like badge by reflection, and walk view
 * trees to reach the popup's list.
 */
package cn.melrenia.qjm.ui.fragment.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.badge.BadgeDrawable;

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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import org.quatano.imagepicker.ImageSelectorActivity;
import stubserver.StubServer;

/** What a reader does on a 此刻 post's detail screen (comments, like, follow, share, delete). */
@RunWith(RobolectricTestRunner.class)
public class PostDetailActionsTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    // The comments show; a comment with a picture is uploaded, posted, and reaches the server with the image URL
    @Test
    public void commentWithPictureReachesTheServer() throws Exception {
        // User 6 is not the author of post 22, so commenting, liking and following are all
        // allowed.
        AppTestSupport.logIn(6);
        Activity detail = openNowDetail(22);
        waitForText(detail, "明天也去排！");

        AppTestSupport.click(detail.getWindow().getDecorView(), "写评论…");
        AppTestSupport.settle(100);
        // The comment sheet is a dialog, so it is looked up as the latest dialog rather than in
        // the activity's views.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) sheet.findViewById(R.id.edit_content)).setText("我也想吃");
        AppTestSupport.click(sheet, "添加图片");
        // 添加图片 starts the image picker for a result; the test checks which activity is targeted
        // and then answers it the way the picker does, with the select_result path list.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(imageFile("cake.png").getPath()))));
        AppTestSupport.tap(AppTestSupport.find(sheet, "发布"));
        waitForToast("评论发表成功，请等待审核.");

        // Read back from the server's comment list; the regex requires an image URL whose path
        // ends in /files/<digits>/cake.png, showing that the upload's URL was posted and not the
        // local path.
        String comments = AppTestSupport.serverGet("/api/v20210312/comment/fetchListByAssociationId/associationId/22/page/1/pageSize/20");
        assertTrue(comments, comments.contains("我也想吃"));
        assertTrue(comments, comments.matches("(?s).*\"image\":\"[^\"]*/files/\\d+/cake\\.png\".*"));
    }

    // The footer's like raises the count shown; a second like answers the server's refusal
    @Test
    public void likingAPostRaisesTheCountOnce() throws Exception {
        AppTestSupport.logIn(6);
        Activity detail = openNowDetail(22);
        waitForText(detail, "写评论…");
        // The fixture starts post 22 at one like, so the badge must show 1 before any tap.
        AppTestSupport.waitFor("the like badge", () -> likesShown(detail) == 1);

        View like = footer(detail).getView().findViewById(R.id.btn_like);
        like.performClick();
        AppTestSupport.waitFor("2 likes", () -> likesShown(detail) == 2);
        // The second tap reaches the server, which refuses it; the count stays at 2 both on the
        // badge and in the server's detail.
        like.performClick();
        waitForToast("点赞失败:已经赞过了");
        assertEquals(2, likesShown(detail));
        assertTrue(AppTestSupport.serverGet("/api/v20210312/post/getPostDetailById/id/22").contains("\"likeCount\":2"));
    }

    // Following the author switches the button and the server's follow state
    @Test
    public void followingTheAuthorTogglesTheButton() throws Exception {
        AppTestSupport.logIn(6);
        Activity detail = openNowDetail(22);
        waitForFollowState(detail);
        AppTestSupport.click(detail.getWindow().getDecorView(), "关注");
        waitForText(detail, "已关注");
        String status = AppTestSupport.serverGet("/api/v20220409/follow/getFollowStatus/uid/3");
        assertTrue(status, status.contains("\"followed\":true"));
    }

    // Share hands the 此刻 title and the mini-program URL to the system share sheet
    @Test
    public void sharingOpensTheSystemShareSheet() throws Exception {
        Activity detail = openNowDetail(22);
        waitForText(detail, "写评论…");
        detail.findViewById(R.id.btn_share).performClick();
        // The chooser is recorded on the application's shadow, not the detail activity's, and it
        // wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("此刻 | 巷子里的葱油饼，排了二十分钟，值得。", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text may start with anything, but it must end with the detail URL for post 22; the
        // subject is "此刻 | " followed by the post text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://h5.newsapp.example/pages/post/detail/detail?id=22"));
    }

    // The author deletes the post from the footer's more menu; the list is told and the server drops it
    @Test
    public void authorDeletesOwnPost() throws Exception {
        // User 2 wrote post 25, and for this user btn_more is visible; loggedOutActionsAskForLogin
        // shows it is gone when no one is logged in.
        AppTestSupport.logIn(2);
        Activity detail = openNowDetail(25);
        waitForText(detail, "写评论…");
        final Intent[] told = new Intent[1];
        // The filter matches the now_curd action with the now_delete category, the same broadcast
        // the feed reacts to, so told[0] holds what the feed would receive.
        LocalBroadcastManager.getInstance(detail).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = intent;
            }
        }, new IntentFilter("now_curd") {{ addCategory("now_delete"); }});

        View more = detail.findViewById(R.id.btn_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        AppTestSupport.settle(100);
        // The more menu is a popup window, so its ListView is found by walking the popup's content
        // view; item 0 is the delete entry.
        ListView menu = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        AppTestSupport.settle(100);
        // Delete asks for confirmation in a dialog first; only 确定 sends the request and closes the
        // screen.
        AppTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        AppTestSupport.waitFor("the detail screen to close", detail::isFinishing);

        // The broadcast carries the deleted post's id as post_id, which the feed uses to remove
        // the row.
        assertEquals(25, told[0].getIntExtra("post_id", 0));
        assertTrue(AppTestSupport.serverGet("/api/v20210312/post/getPostDetailById/id/25").contains("内容不存在或已删除"));
    }

    // Login gates: logged out, writing a comment, liking and following bring up the login sheet and
    // send nothing; the delete menu is not offered
    @Test
    public void loggedOutActionsAskForLogin() {
        // No logIn call here, so every action runs logged out.
        Activity detail = openNowDetail(22);
        waitForFollowState(detail);
        View footer = footer(detail).getView();
        assertEquals(View.GONE, footer.findViewById(R.id.btn_more).getVisibility());
        View[] actions = {footer.findViewById(R.id.btn_write_comment), footer.findViewById(R.id.btn_like),
                AppTestSupport.find(detail.getWindow().getDecorView(), "关注")};
        // Each toast pairs with the action at the same index; following uses a different wording
        // from the other two.
        String[] toasts = {"请登录", "请登录", "您还未登录，请登录后重试."};
        for (int i = 0; i < actions.length; i++) {
            actions[i].performClick();
            AppTestSupport.settle(100);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            Dialog login = ShadowDialog.getLatestDialog();
            assertNotNull(AppTestSupport.find(login.getWindow().getDecorView(), "获取验证码"));
            // Dismissing each login sheet means the next action starts with no sheet open.
            login.dismiss();
        }
        // The like count is still the fixture's 1, so the logged-out like sent nothing.
        assertTrue(AppTestSupport.serverGet("/api/v20210312/post/getPostDetailById/id/22").contains("\"likeCount\":1"));
    }

    // Error paths: the comment sheet's input checks, and the server's refusals as the app words them
    @Test
    public void commentChecksAndServerRefusals() {
        AppTestSupport.logIn(3);   // the author of post 22
        Activity detail = openNowDetail(22);
        waitForText(detail, "明天也去排！");
        AppTestSupport.click(detail.getWindow().getDecorView(), "关注");
        waitForToast("不能关注自己");

        AppTestSupport.click(detail.getWindow().getDecorView(), "写评论…");
        AppTestSupport.settle(100);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppTestSupport.tap(AppTestSupport.find(sheet, "发布"));
        assertEquals("请输入评论内容或者图片.", ShadowToast.getTextOfLatestToast());
        ((EditText) sheet.findViewById(R.id.edit_content)).setText(new String(new char[501]).replace('\0', '好'));
        AppTestSupport.tap(AppTestSupport.find(sheet, "发布"));
        assertEquals("您输入的内容过多,请按规定修改.", ShadowToast.getTextOfLatestToast());
        assertTrue(!AppTestSupport.serverGet("/api/v20210312/comment/fetchListByAssociationId/associationId/22/page/1/pageSize/20").contains("好好"));

        StubServer.reset();   // the server forgets every login: the token the app holds has expired
        // The app still sends its old token, and the server's refusal comes back worded as an
        // expired login.
        footer(detail).getView().findViewById(R.id.btn_like).performClick();
        waitForToast("点赞失败:登录已失效，请重新登录");
    }

    // In the comment list: a comment's like raises its count; "load more" asks for the next page
    // (none here) without repeating the comments shown
    @Test
    public void commentRowLikeAndLoadMore() {
        AppTestSupport.logIn(6);
        // Post 1 carries the comment 一起呀 with zero likes.
        Activity detail = openNowDetail(1);
        waitForText(detail, "一起呀");
        assertEquals("0", commentLikes(detail, "一起呀"));
        ((View) AppTestSupport.find(detail.getWindow().getDecorView(), "一起呀").getParent()).findViewById(R.id.btn_like).performClick();
        AppTestSupport.waitFor("the comment's like", () -> "1".equals(commentLikes(detail, "一起呀")));

        AppTestSupport.click(detail.getWindow().getDecorView(), "查看更多回复");
        waitForToast("暂无更多");
        // Counting 周末就去走走！ ensures the empty next page did not append the already shown comments a
        // second time.
        assertEquals(1, AppTestSupport.texts(detail.getWindow().getDecorView()).stream().filter("周末就去走走！"::equals).count());
    }

    // ---------------------------------------------------------------- helpers

    /** A feed row's tap: the app builds the detail screen's intent, then Android starts it. */
    private static Activity openNowDetail(int postId) {
        // The intent IntentRouter starts is captured from this activity's shadow, so the detail
        // screen is built with exactly the extras the app sets.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        IntentRouter.openNowDetail(feed, postId, "此刻");
        Intent intent = shadowOf(feed).getNextStartedActivity();
        return Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup().get();
    }

    private static void waitForText(Activity activity, String text) {
        AppTestSupport.waitFor(text, () -> AppTestSupport.find(activity.getWindow().getDecorView(), text) != null);
    }

    /** The follow button takes taps once the post and its author's follow state are shown. */
    private static void waitForFollowState(Activity detail) {
        AppTestSupport.waitFor("the follow state", () -> detail.findViewById(R.id.toggle_follow).isClickable());
    }

    private static void waitForToast(String text) {
        // Polls the latest toast's text, so a later toast replacing the expected one makes the
        // wait fail.
        AppTestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Fragment footer(Activity detail) {
        // The footer is a child of the activity's first fragment and is found by the tag exactly
        // as spelled there; a different spelling returns null.
        return ((FragmentActivity) detail).getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("normal_detial_footer_fragment");
    }

    /** The number on the footer's like badge (drawn over the button; not a view of its own). */
    private static int likesShown(Activity detail) {
        try {
            Fragment footer = footer(detail);
            // The field name must match the footer class's field; any reflection failure becomes
            // an AssertionError, and -1 means the badge is not created yet.
            Field badge = footer.getClass().getDeclaredField("likeBadge");
            badge.setAccessible(true);
            return badge.get(footer) == null ? -1 : ((BadgeDrawable) badge.get(footer)).getNumber();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String commentLikes(Activity detail, String comment) {
        // The like count lives in tv_like_count in the same row as the comment's text view.
        View row = (View) AppTestSupport.find(detail.getWindow().getDecorView(), comment).getParent();
        return ((TextView) row.findViewById(R.id.tv_like_count)).getText().toString();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findListView(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = findListView(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static File imageFile(String name) throws Exception {
        // Writes a 64×48 solid-colour PNG to the cache directory, so the picker result points at a
        // real image file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

}
