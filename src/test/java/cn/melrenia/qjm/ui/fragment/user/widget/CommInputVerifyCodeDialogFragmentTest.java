/*
 * Opens the account-deletion SMS sheet from UserCenter and checks its local input rules, then how
 * it handles a code the server refuses. StubServer.smsCode exposes the code that was actually
 * sent, so the test can type a different one on purpose.
 */
package cn.melrenia.qjm.ui.fragment.user.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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
import cn.melrenia.qjm.ui.UserCenter;
import stubserver.StubServer;

/** The phone + SMS-code sheet, as the account deletion uses it: its checks and the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class CommInputVerifyCodeDialogFragmentTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @Test
    public void theSheetChecksPhoneAndCodeAndAWrongCodeKeepsTheAccount() {
        AppTestSupport.logIn(2);
        UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
        AppTestSupport.tap(center.findViewById(R.id.btn_delAccount));
        AppTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The sheet is shown asynchronously, so the wait requires the fragment to be added and its
        // dialog to be showing.
        AppTestSupport.waitFor("the sheet", () -> {
            DialogFragment f = (DialogFragment) center.getSupportFragmentManager().findFragmentByTag("user_info_del_acount_fragment");
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        DialogFragment fragment = (DialogFragment) center.getSupportFragmentManager().findFragmentByTag("user_info_del_acount_fragment");
        View sheet = fragment.requireView();
        TextView phone = sheet.findViewById(R.id.tv_phonenumber);
        TextView code = sheet.findViewById(R.id.tv_verifyCode);
        TextView getCode = sheet.findViewById(R.id.btn_getVerifyCode);
        View submit = AppTestSupport.find(sheet, "确认注销");

        // Ten digits fail the phone check before any request is made; the five-digit code below
        // likewise fails the six-digit rule.
        phone.setText("1380000000");
        getCode.performClick();
        assertEquals("请输入正确的手机号码.", ShadowToast.getTextOfLatestToast());
        code.setText("12345");
        submit.performClick();
        assertEquals("请输入6位数的短信验证码.", ShadowToast.getTextOfLatestToast());

        phone.setText("13800000001");
        getCode.performClick();
        // The button turning into a disabled countdown in seconds shows that the code request went
        // through.
        AppTestSupport.waitFor("the countdown", () -> getCode.getText().toString().endsWith("秒") && !getCode.isEnabled());
        String sent = StubServer.smsCode("13800000001");
        // Chooses six digits that always differ from the sent code: 111111 if the sent code is
        // 000000, otherwise 000000.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        submit.performClick();
        AppTestSupport.waitFor("the server's answer", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the account stays logged in and the sheet stays open; the sent code is
        // still the same on the server, and the sheet cannot be cancelled away.
        assertTrue(AppContext.getInstance().isLogin());
        assertTrue(fragment.getDialog().isShowing());
        assertEquals(sent, StubServer.smsCode("13800000001"));
        assertFalse(fragment.isCancelable());
    }
}
