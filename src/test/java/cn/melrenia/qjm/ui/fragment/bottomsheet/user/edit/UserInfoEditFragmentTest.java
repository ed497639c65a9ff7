/*
 * Tests the profile edit page for logged-in user 2, opened from UserCenter into
 * DefaultFragmentActivity, and each sheet it opens: avatar, nickname, introduction, email,
 * password, phone and account deletion. Every sheet is a DialogFragment in the edit fragment's
 * child manager, found by tag through sheet. Changes that need a code get it through requestCode,
 * which reads the code the stub server kept for the number. Successful changes are checked in the
 * page's text, in AppContext's user info and in the server's own copy, which serverProfile reads
 * over HTTP with the app's token. Rejection tests check the toast or field error, and that no code
 * was sent or the stored value is unchanged.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.UserCenter;
import org.quatano.imagepicker.ImageSelectorActivity;
import stubserver.StubServer;

/** The profile edit page (UserCenter 编辑资料) and its sheets, with their input checks. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoEditFragmentTest {
    private static final String PHONE = "13800000001";   // user 2, 李明

    /**
     * Set after logIn in setUp, so every test works with the logged-in AppContext.
     */
    private AppContext app;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        // Each test starts logged in as user 2, whose account number is PHONE.
        AppTestSupport.logIn(2);
        app = AppContext.getInstance();
    }

    @Test
    public void aPickedAvatarIsCroppedUploadedAndSavedToTheProfileAndTheAlbum() throws Exception {
        UserInfoEditFragment edit = openEditPage();
        Activity page = edit.requireActivity();
        // The avatar button opens a menu dialog; its change entry starts the image picker for a
        // result.
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_avatar));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_change).performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        // Robolectric only records the picker intent, so the test supplies the picker's result
        // below.
        assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());

        // Writes a 400×300 blue PNG to the cache dir and returns its path in the select_result
        // list of the result intent.
        File photo = new File(page.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(photo.getPath()))));
        // The picked file leads to a uCrop intent; the crop activity is built from it, 完成 is
        // clicked, and its result code and intent are handed back to the page.
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        AppTestSupport.click(cropper.getWindow().getDecorView(), "完成");
        shadowOf(page).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The upload is done when the user info's avatar URL ends in crop_avatar.jpg; the server
        // must then hold the same URL.
        AppTestSupport.waitFor("the new avatar", () -> app.getUserInfo().getAvatar().endsWith("/crop_avatar.jpg"));
        assertEquals("头像更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getUserInfo().getAvatar(), serverProfile().getString("avatar"));

        // save to the album: Pictures/<app name>/lp_<date>.<ext>
        AppTestSupport.waitFor("the avatar image", () -> ((ImageView) edit.requireView().findViewById(R.id.im_avatar)).getDrawable() != null);
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_avatar));
        // The save entry of the same menu copies the image into MediaStore.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_save).performClick();
        // the copy ends with a media scan (Robolectric records it and does not call back)
        AppTestSupport.waitFor("the album copy", () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // Keeps the last insert into the external images table; if there was none, saved stays
        // null and the asserts below throw.
        ContentValues saved = null;
        for (ShadowContentResolver.InsertStatement s : shadowOf(page.getContentResolver()).getInsertStatements()) {
            if (s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) saved = s.getContentValues();
        }
        // The relative path is Pictures/ plus the app name, here 全景.
        assertEquals("Pictures/全景", saved.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        // The name is lp_, eight digits, an underscore and six digits; the extension is jpg even
        // though the picked file was a PNG.
        assertTrue(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("lp_\\d{8}_\\d{6}\\.jpg"));
    }

    @Test
    public void theNicknameIsChangedOnTheServerAndShown() throws Exception {
        UserInfoEditFragment edit = openEditPage();
        // The nickname sheet is tagged user_info_edit_nickname_fragment in the edit fragment's
        // child manager.
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_nickname));
        View sheet = sheet(edit, "user_info_edit_nickname_fragment");
        ((TextView) sheet.findViewById(R.id.tv_nickname)).setText("小李飞刀");
        AppTestSupport.tap(sheet.findViewById(R.id.btn_ok));

        TextView shown = edit.requireView().findViewById(R.id.tv_nickname_desc);
        // The page's description line changes once the server answers; after that, the local and
        // server copies must match.
        AppTestSupport.waitFor("the new nickname", () -> "小李飞刀".contentEquals(shown.getText()));
        assertEquals("小李飞刀", app.getUserInfo().getNickname());
        assertEquals("小李飞刀", serverProfile().getString("nickname"));
    }

    @Test
    public void theNicknameSheetRejectsEmptyAndTooLongNamesWithoutSending() throws Exception {
        UserInfoEditFragment edit = openEditPage();
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_nickname));
        View sheet = sheet(edit, "user_info_edit_nickname_fragment");
        TextInputLayout layout = sheet.findViewById(R.id.introduceLayout);
        TextView input = sheet.findViewById(R.id.tv_nickname);
        // The hint shows the current nickname, 李明.
        assertEquals("李明", layout.getHint().toString());

        // An empty name is reported as an error on the input layout, not as a toast.
        AppTestSupport.tap(sheet.findViewById(R.id.btn_ok));
        assertEquals("昵称不能为空", layout.getError().toString());
        input.setText("一二三四五六七八九十一二三四五");   // 15: allowed
        // Typing again clears the earlier empty-name error.
        assertNull(layout.getError());
        input.setText("一二三四五六七八九十一二三四五六");  // 16
        AppTestSupport.tap(sheet.findViewById(R.id.btn_ok));
        // The over-long name is refused with a toast instead of a field error.
        assertEquals("您输入的内容过多,请按规定修改.", ShadowToast.getTextOfLatestToast());
        // After pending work has run, the server still has the old nickname.
        AppTestSupport.settle(300);
        assertEquals("李明", serverProfile().getString("nickname"));
    }

    @Test
    public void theIntroductionIsPrefilledAndChanged() throws Exception {
        UserInfoEditFragment edit = openEditPage();
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_introduce));
        View sheet = sheet(edit, "user_info_edit_introduce_fragment");
        TextView input = sheet.findViewById(R.id.tv_introduce);
        // The field opens filled with the current introduction.
        assertEquals("喜欢拍照和走路。", input.getText().toString());
        input.setText("周末骑车。");
        AppTestSupport.tap(sheet.findViewById(R.id.btn_ok));

        // Only the user info and the server copy are checked here, not the page text.
        AppTestSupport.waitFor("the new introduction", () -> "周末骑车。".equals(app.getUserInfo().getIntroduce()));
        assertEquals("周末骑车。", serverProfile().getString("introduce"));
    }

    @Test
    public void theEmailIsChangedWithTheCodeSentToTheAccount() throws Exception {
        UserInfoEditFragment edit = openEditPage();
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_email));
        View sheet = sheet(edit, "user_info_edit_email_fragment");
        // The summary names the account, PHONE, which is where the code goes.
        assertEquals("当前账号：" + PHONE, ((TextView) sheet.findViewById(R.id.tv_summer)).getText().toString());
        // The code goes to the account's phone number, not to the new email.
        String code = requestCode(sheet, R.id.btn_getVerifyCode, PHONE);
        ((TextView) sheet.findViewById(R.id.tv_email)).setText("liming@qjm.example");
        ((TextView) sheet.findViewById(R.id.tv_verifyCode)).setText(code);
        sheet.findViewById(R.id.btn_ok).performClick();

        TextView shown = edit.requireView().findViewById(R.id.tv_email_desc);
        AppTestSupport.waitFor("the new email", () -> "liming@qjm.example".contentEquals(shown.getText()));
        assertEquals("liming@qjm.example", app.getUserInfo().getEmail());
        assertEquals("liming@qjm.example", serverProfile().getString("email"));
    }

    @Test
    public void thePasswordIsSetWithTheCodeWhenBothEntriesMatch() {
        UserInfoEditFragment edit = openEditPage();
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_password));
        View sheet = sheet(edit, "user_info_edit_password_fragment");
        // Held before sending so the test can check afterwards that the sheet closes on success.
        DialogFragment fragment = (DialogFragment) edit.getChildFragmentManager().findFragmentByTag("user_info_edit_password_fragment");
        String code = requestCode(sheet, R.id.btn_getVerifyCode, PHONE);
        ((TextView) sheet.findViewById(R.id.tv_password)).setText("secret88");
        ((TextView) sheet.findViewById(R.id.tv_confirmPassword)).setText("secret88");
        ((TextView) sheet.findViewById(R.id.tv_verifyCode)).setText(code);
        sheet.findViewById(R.id.btn_ok).performClick();

        // Success shows only as the 修改成功 toast; no profile field changes.
        AppTestSupport.waitFor("the answer", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(StubServer.smsCode(PHONE));   // the server took the code
        // The sheet counts as closed when its dialog is gone or hidden.
        AppTestSupport.waitFor("the sheet to close", () -> fragment.getDialog() == null || !fragment.getDialog().isShowing());
    }

    @Test
    public void theCodeSheetsCheckTheirInputsBeforeSending() {
        UserInfoEditFragment edit = openEditPage();
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_password));
        View password = sheet(edit, "user_info_edit_password_fragment");
        TextView code = password.findViewById(R.id.tv_verifyCode);
        TextView pw = password.findViewById(R.id.tv_password);
        TextView confirm = password.findViewById(R.id.tv_confirmPassword);
        View ok = password.findViewById(R.id.btn_ok);
        // Each click fixes the field that failed before and breaks the next one, showing the check
        // order: code length, then password length, then whether the two entries match.
        code.setText("12345");
        pw.setText("secret88");
        confirm.setText("secret88");
        ok.performClick();
        assertEquals("请输入6位短信验证码.", ShadowToast.getTextOfLatestToast());
        code.setText("123456");
        pw.setText("abc12");
        confirm.setText("abc12");
        ok.performClick();
        assertEquals("请设置最少6位数密码.", ShadowToast.getTextOfLatestToast());
        pw.setText("secret88");
        confirm.setText("secret89");
        ok.performClick();
        assertEquals("两次输入的密码不一致，请检查.", ShadowToast.getTextOfLatestToast());
        // Closes this sheet so the page can open the next one.
        password.findViewById(R.id.btn_close).performClick();

        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_email));
        View email = sheet(edit, "user_info_edit_email_fragment");
        ((TextView) email.findViewById(R.id.tv_verifyCode)).setText("123456");
        ((TextView) email.findViewById(R.id.tv_email)).setText("liming@qjm");
        // liming@qjm is refused with the email toast.
        email.findViewById(R.id.btn_ok).performClick();
        assertEquals("请正确输入您新的电子邮件地址.", ShadowToast.getTextOfLatestToast());
        email.findViewById(R.id.btn_close).performClick();

        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_phone));
        View phone = sheet(edit, "user_info_edit_phone_fragment");
        ((TextView) phone.findViewById(R.id.tv_newPhone)).setText(PHONE);
        // Asking for a code to the number already bound is refused before any code is sent.
        phone.findViewById(R.id.btn_getNewVerifyCode).performClick();
        assertEquals("该号码是您当前绑定的手机号，无需修改.", ShadowToast.getTextOfLatestToast());
        ((TextView) phone.findViewById(R.id.tv_newPhone)).setText("1390000008");
        // A ten-digit new number is refused at 确定 with the new-number toast.
        phone.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入正确的新手机号码.", ShadowToast.getTextOfLatestToast());

        // No code went to either number.
        AppTestSupport.settle(300);
        assertNull(StubServer.smsCode(PHONE));
        assertNull(StubServer.smsCode("1390000008"));
    }

    @Test
    public void thePhoneIsChangedWithCodesToTheOldAndTheNewNumber() throws Exception {
        UserInfoEditFragment edit = openEditPage();
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_phone));
        View sheet = sheet(edit, "user_info_edit_phone_fragment");
        assertEquals("当前绑定的手机号码：" + PHONE, ((TextView) sheet.findViewById(R.id.tv_summer)).getText().toString());
        // The old number's code comes first, then the new number's; asking for the new code locks
        // the new-number field.
        String oldCode = requestCode(sheet, R.id.btn_getVerifyCode, PHONE);
        ((TextView) sheet.findViewById(R.id.tv_newPhone)).setText("13900000088");
        String newCode = requestCode(sheet, R.id.btn_getNewVerifyCode, "13900000088");
        assertFalse(sheet.findViewById(R.id.tv_newPhone).isEnabled());
        ((TextView) sheet.findViewById(R.id.tv_verifyCode)).setText(oldCode);
        ((TextView) sheet.findViewById(R.id.tv_newPhoneVerifyCode)).setText(newCode);
        sheet.findViewById(R.id.btn_ok).performClick();

        // The user info's phone and the server's account both become the new number.
        AppTestSupport.waitFor("the new phone", () -> "13900000088".equals(app.getUserInfo().getPhone()));
        assertEquals("13900000088", serverProfile().getString("account"));
        // the page shows the new number, and the next code sheet sends its code to it
        assertEquals("13900000088", ((TextView) edit.requireView().findViewById(R.id.tv_phone_desc)).getText().toString());
        // A later email sheet names the new number, and its code request reaches that number.
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_change_email));
        View mail = sheet(edit, "user_info_edit_email_fragment");
        assertEquals("当前账号：13900000088", ((TextView) mail.findViewById(R.id.tv_summer)).getText().toString());
        assertNotNull(requestCode(mail, R.id.btn_getVerifyCode, "13900000088"));
    }

    // 注销账号 on the edit page: after 确定 the deletion sheet takes the account's code; the page shows the result
    @Test
    public void theAccountIsDeletedFromTheEditPageWithTheCodeSentToTheAccount() {
        UserInfoEditFragment edit = openEditPage();
        AppTestSupport.tap(edit.requireView().findViewById(R.id.btn_account_destory));
        // 确定 in the confirmation dialog opens the deletion sheet.
        AppTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        View sheet = sheet(edit, "user_info_del_acount_fragment");
        ((TextView) sheet.findViewById(R.id.tv_verifyCode)).setText(requestCode(sheet, R.id.btn_getVerifyCode, PHONE));
        // Counts toasts before confirming so that exactly one new toast, 账号已注销, can be asserted.
        int toasts = ShadowToast.shownToastCount();
        AppTestSupport.click(sheet, "确认注销");

        AppTestSupport.waitFor("the logout", () -> !app.isLogin());
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The page itself switches to its logged-out text and clears the phone line.
        AppTestSupport.waitFor("the page logged out", () -> "未登录".equals(((TextView) edit.requireView().findViewById(R.id.tv_nickname_desc)).getText().toString()));
        assertEquals("", ((TextView) edit.requireView().findViewById(R.id.tv_phone_desc)).getText().toString());
    }

    /** UserCenter's 编辑资料 opens the edit page in DefaultFragmentActivity. */
    private UserInfoEditFragment openEditPage() {
        // UserCenter is built directly with the user already logged in; its edit button starts
        // DefaultFragmentActivity, which is built here from the recorded intent.
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_account_edit));
        DefaultFragmentActivity page = Robolectric.buildActivity(DefaultFragmentActivity.class, shadowOf(center).getNextStartedActivity()).setup().get();
        // The edit fragment is looked up by the tag user_edit_info_fragment and may appear only
        // after setup returns, hence the wait.
        AppTestSupport.waitFor("the edit page", () -> page.getSupportFragmentManager().findFragmentByTag("user_edit_info_fragment") != null);
        return (UserInfoEditFragment) page.getSupportFragmentManager().findFragmentByTag("user_edit_info_fragment");
    }

    /**
     * These sheets live in the edit fragment's child manager rather than the activity's; the wait
     * requires a showing dialog, and requireView then returns its view.
     */
    private static View sheet(Fragment edit, String tag) {
        AppTestSupport.waitFor(tag, () -> {
            DialogFragment f = (DialogFragment) edit.getChildFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return edit.getChildFragmentManager().findFragmentByTag(tag).requireView();
    }

    /** Taps a 获取验证码 button, waits for its countdown and returns the code the server sent. */
    private static String requestCode(View sheet, int buttonId, String phone) {
        TextView button = sheet.findViewById(buttonId);
        button.performClick();
        // Both the 秒 suffix and the disabled state are required; the returned code is null if the
        // server holds none for the number.
        AppTestSupport.waitFor("the countdown", () -> button.getText().toString().endsWith("秒") && !button.isEnabled());
        return StubServer.smsCode(phone);
    }

    /** The profile the server keeps for the logged-in user. */
    private JSONObject serverProfile() throws Exception {
        // Asks the stub server directly with the app's current token, so the check sees what the
        // server stored rather than the app's copy.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.url() + "/api/User/info").openConnection();
        c.setRequestProperty("token", app.getRequestHeaders().get("token"));
        try (InputStream in = c.getInputStream()) {
            // The body is read as UTF-8 JSON and only its data object is returned; getInputStream
            // throws for an HTTP error status.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }
}
