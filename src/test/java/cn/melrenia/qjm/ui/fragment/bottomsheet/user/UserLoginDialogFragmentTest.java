/*
 * Exercises the SMS-code login sheet against the stub server from three entry points: UserCenter
 * reached from Main, Main's login gate, and UserCenter built on its own. Each test opens the sheet
 * with a tap, then waits in openSheet until the dialog fragment tagged userlogin_dialog_fragment
 * is showing, and works on its root view. The stub server hands back the code it sent for a
 * number, which lets the happy path log in and lets the other tests check that nothing was sent.
 * Results are read from AppContext, its shared preferences and request headers, toasts and the
 * latest dialog.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.Main;
import cn.melrenia.qjm.ui.UserCenter;
import stubserver.StubServer;

/** SMS-code login, the one-tap login gate falling back to it, and the sheet's checks. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginDialogFragmentTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @Test
    public void smsCodeLoginOfANewNumberFromTheUserCenterStoresTheLoginAndShowsTheNicknameAndCounts() {
        Main main = AppTestSupport.startToMain();
        // The left title button on Main starts UserCenter, which is then built from the recorded
        // intent.
        AppTestSupport.tap(main.findViewById(R.id.title_btn_left));
        UserCenter center = Robolectric.buildActivity(UserCenter.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_register_login));
        View sheet = openSheet(center);

        TextView phone = sheet.findViewById(R.id.tv_phonenumber);
        // As it is typed, the number is grouped 3-4-4 with spaces, which the next assertion
        // checks.
        phone.setText("13900000123");
        assertEquals("139 0000 0123", phone.getText().toString());
        TextView getCode = sheet.findViewById(R.id.btn_getVerifyCode);
        getCode.performClick();
        // While the resend countdown runs, the button text ends in 秒 and the button stays
        // disabled.
        AppTestSupport.waitFor("the countdown", () -> getCode.getText().toString().endsWith("秒"));
        assertFalse(getCode.isEnabled());
        ((TextView) sheet.findViewById(R.id.tv_verifyCode)).setText(StubServer.smsCode("13900000123"));
        ((CheckBox) sheet.findViewById(R.id.chk_agreement)).setChecked(true);
        sheet.findViewById(R.id.btn_login).performClick();

        TextView nickname = center.findViewById(R.id.tv_nickname);
        // A new number gets the nickname 用户 plus its last four digits, here 0123; the wait ends
        // when UserCenter shows it.
        AppTestSupport.waitFor("the nickname", () -> "用户0123".contentEquals(nickname.getText()));
        AppContext app = AppContext.getInstance();
        assertTrue(app.isLogin());
        // A fresh account must get an id above 6.
        assertTrue(app.getUserId() > 6);
        assertEquals("13900000123", app.getUserInfo().getAccount());
        // The token is kept in the app_context preferences, and the same value is sent as the
        // token request header.
        String token = app.getSharedPreferences("app_context", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        assertEquals(token, app.getRequestHeaders().get("token"));
        // The logout button only shows once the login has been stored.
        assertEquals(View.VISIBLE, center.findViewById(R.id.btn_logout).getVisibility());
        // a new number's counts are loaded, all 0, and shown at once
        AppTestSupport.waitFor("the counts", () -> "0".contentEquals(((TextView) center.findViewById(R.id.fans_count)).getText()));
        assertEquals("0", ((TextView) center.findViewById(R.id.works_count)).getText().toString());
        // the code was used up by the login
        assertNull(StubServer.smsCode("13900000123"));
    }

    @Test
    public void aLoginGateOpensTheSmsSheetWhenOneTapLoginIsUnavailable() {
        Main main = AppTestSupport.startToMain();
        // With one-tap login unavailable, the head button's login gate falls back to the SMS
        // sheet.
        main.findViewById(R.id.index_head_right).performClick();
        openSheet(main);
        // Opening the sheet does not log anyone in.
        assertFalse(AppContext.getInstance().isLogin());
    }

    @Test
    public void theSheetChecksAgreementPhoneAndCodeBeforeSending() {
        FragmentActivity activity = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(activity.findViewById(R.id.btn_register_login));
        View sheet = openSheet(activity);
        TextView phone = sheet.findViewById(R.id.tv_phonenumber);
        TextView code = sheet.findViewById(R.id.tv_verifyCode);
        View login = sheet.findViewById(R.id.btn_login);

        // Phone and code are both valid here, so the only failing check is the unticked agreement,
        // which comes before the others.
        phone.setText("13800000001");
        code.setText("123456");
        login.performClick();
        assertEquals("请同意隐私条款后，才能继续.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) sheet.findViewById(R.id.chk_agreement)).setChecked(true);
        // A number starting with 12 is refused; both login and 获取验证码 reject it with the same
        // toast.
        phone.setText("12800000001");
        login.performClick();
        assertEquals("请输入正确的手机号码.", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.btn_getVerifyCode).performClick();
        assertEquals("请输入正确的手机号码.", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000001");
        // With the agreement and phone now valid, the 5-digit code is the failing check.
        code.setText("12345");
        login.performClick();
        assertEquals("请输入6位数的短信验证码.", ShadowToast.getTextOfLatestToast());
        // the code field takes at most 6 digits
        code.setText("1234567");
        assertEquals("123456", code.getText().toString());

        // Lets any pending work run, then confirms that no code went to the refused number and
        // that nobody is logged in.
        AppTestSupport.settle(300);
        assertNull(StubServer.smsCode("12800000001"));
        assertFalse(AppContext.getInstance().isLogin());
    }

    @Test
    public void aBannedAccountGetsTheLoginDeniedDialogAndStaysLoggedOut() {
        FragmentActivity activity = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(activity.findViewById(R.id.btn_register_login));
        // 13800000009 is the account this test expects to be banned; logInWithTheSmsSheet goes
        // through the whole sheet for it.
        AppTestSupport.logInWithTheSmsSheet(activity, "13800000009");

        // The dialog is matched by its 登录异常 text, not just by its presence.
        AppTestSupport.waitFor("the denied dialog", () -> ShadowDialog.getLatestDialog() != null
                && AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "登录异常") != null);
        // All the dialog's texts, joined with |, serve as the failure message.
        String message = String.join("|", AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The message must include the support number from the sysTel string.
        assertTrue(message, message.contains(activity.getString(R.string.sysTel)));
        assertFalse(AppContext.getInstance().isLogin());
        // No token is left in the request headers after the refusal.
        assertNull(AppContext.getInstance().getRequestHeaders().get("token"));
    }

    /**
     * Waits until the fragment tagged userlogin_dialog_fragment in the activity's own manager has
     * a view and a showing dialog, then returns that view; requireView throws if the view has gone
     * again.
     */
    private static View openSheet(FragmentActivity activity) {
        AppTestSupport.waitFor("the login sheet", () -> {
            UserLoginDialogFragment f = (UserLoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment");
            return f != null && f.getView() != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return activity.getSupportFragmentManager().findFragmentByTag("userlogin_dialog_fragment").requireView();
    }
}
