/*
 * Drives the user-center screen, which shows the signed-in user's nickname, type, avatar, profile
 * background and work, fan and follow counts, and links to account, content and settings pages.
 * onCreate builds the image loader and view model and then sets the logged-out or logged-in
 * layout. Each onResume, while logged in, the view model reloads user info; valid results are
 * saved to appContext and a login change is announced. onInfoChanged turns a LoginResult into the
 * visible profile. Click handlers bound with xUtils @Event send logged-out users to the login
 * sheet before any account-only page opens.
 */
package cn.melrenia.qjm.ui;

import user.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ConfirmDialogUtils;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.ui.fragment.MessageListFragment;
import cn.melrenia.qjm.ui.fragment.base.DayNightSwitchDialogFragment;
import cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit.UserInfoDelAccountFragment;
import cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit.UserInfoEditFragment;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.request.RequestOptions;

import login.LoginResult;
import x1.UserInfo;

import np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import settings.AppearanceSettings;

import jp.wasabeef.glide.transformations.BlurTransformation;

import v1.UserInfoViewModel;

public class UserCenter extends BaseActivity {

    @ViewInject(R.id.tv_nickname)
    private TextView nickname;
    @ViewInject(R.id.tv_user_type)
    private TextView userType;
    @ViewInject(R.id.im_avatar)
    private ImageView avatar;
    @ViewInject(R.id.user_profile_background)
    private ImageView profileBackground;
    @ViewInject(R.id.btn_register_login)
    private Button registerLoginButton;
    @ViewInject(R.id.btn_logout)
    private Button logoutButton;
    @ViewInject(R.id.btn_delAccount)
    private Button deleteAccountButton;
    @ViewInject(R.id.tv_darkmodel_desc)
    private TextView darkModeDesc;

    @ViewInject(R.id.btn_toggle_push)
    private SwitchMaterial pushSwitch;

    @ViewInject(R.id.works_count)
    private TextView worksCount;
    @ViewInject(R.id.works_view_count)
    private TextView worksViewCount;
    @ViewInject(R.id.works_like_count)
    private TextView worksLikeCount;
    @ViewInject(R.id.fans_count)
    private TextView fansCount;
    @ViewInject(R.id.follow_count)
    private TextView followCount;

    /**
     * Created in onCreate before initView, because updateLoginState(false) already calls
     * imageLoader.clear on first layout.
     */
    private ImageLoader imageLoader;
    /**
     * Scoped to this activity through ViewModelProvider, so the same instance survives across
     * onResume calls and configuration changes.
     */
    private UserInfoViewModel viewModel;
    /**
     * Set once so onResume attaches the user-info observer only on the first logged-in resume;
     * without it every resume would add another observer and save the same info several times.
     */
    private boolean userInfoObserved;

    @Override
    protected boolean shouldObserveInfo() {
        return true;
    }

    @Override
    public boolean isThemeEnabled() {
        return false;
    }

    /**
     * The image loader and view model must exist before initView runs, since initView reads login
     * state and may reset the avatar and background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader(this);
        viewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        initView();
    }

    /**
     * Runs on every return to the screen, so user info is refreshed after the user logs in
     * elsewhere or edits the profile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (appContext.isLogin()) {
            if (!userInfoObserved) {
                userInfoObserved = true;
                // distinctUntilChanged passes on a value only when it differs from the previous
                // one by equals, so an unchanged reload does not save and notify again; the
                // observer is bound to this activity's lifecycle.
                Transformations.distinctUntilChanged(viewModel.userInfoLiveData).observe(this, new Observer<UserInfo>() {
                    @Override
                    public void onChanged(UserInfo userInfo) {
                        // Only info that reports itself valid is stored, so a failed or partial
                        // load leaves the saved user untouched.
                        if (userInfo.isValid()) {
                            appContext.saveUserInfo(userInfo);
                            appContext.notifyLoginChanged();
                        }
                    }
                });
            }
            viewModel.loadUserInfo(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_center_main;
    }


    /**
     * A null result is handled like a logged-out result: buttons switch and every profile field is
     * cleared through updateLoginState(false).
     */
    @Override
    protected void onInfoChanged(LoginResult result) {
        if (result == null || !result.isLoggedIn()) {
            updateLoginState(false);
        } else {
            updateLoginState(true);
            UserInfo ui = result.getUserInfo();
            // Falls back to the account name when the nickname is blank or null, so the label is
            // never left empty for a logged-in user with no nickname.
            nickname.setText(StringDateUtils.isBlankOrNull(ui.getNickname()) ? ui.getAccount() : ui.getNickname());
            userType.setText(User.getUserTypeName(ui.getUserType()));
            loadAvatar(ui.getAvatar());
            loadBackground(ui);
            updateStats(ui);
        }
    }

    /**
     * A blank or null URL leaves the current avatar in place; otherwise the URL is sized to the
     * square avatar dimension, e.g. a 72px dimen asks for a 72x72 image, with the circle icon used
     * while loading.
     */
    private void loadAvatar(String url) {
        if (!StringDateUtils.isBlankOrNull(url)) {
            int size = getResources().getDimensionPixelSize(R.dimen.user_center_avatar_size);
            String sizedUrl = new ImageUrlBuilder().buildUrl(url, size, size);
            imageLoader.load(avatar, R.drawable.ic_account_circle_33, sizedUrl);
        }
    }

    /**
     * The image is requested at full screen width by the fixed header height, e.g. 1080 by the
     * usercenter_bg_image_height dimen, so the server returns a header-sized picture.
     */
    private void loadBackground(UserInfo userinfo) {
        String bg = userinfo.getProfileBackground();
        int width = StorageUtils.getScreenWidth();
        int height = getResources().getDimensionPixelSize(R.dimen.usercenter_bg_image_height);
        if (!StringDateUtils.isBlankOrNull(bg)) {
            String sizedUrl = new ImageUrlBuilder().buildUrl(bg, width, height);
            imageLoader.load(profileBackground, sizedUrl);
            // Clears the primary-colour fill set by resetProfileBackground so it does not show
            // around the loaded image.
            profileBackground.setBackground(null);
        } else {
            // 没有背景图时使用模糊处理后的头像作为背景
            String avatarUrl = userinfo.getAvatar();
            if (!StringDateUtils.isBlankOrNull(avatarUrl)) {
                // The blur radius of 20 softens the avatar enough to serve as a backdrop; if both
                // background and avatar are blank, the view keeps whatever it currently shows.
                RequestOptions transformations = RequestOptions.bitmapTransform(new BlurTransformation(20));
                String sizedUrl = new ImageUrlBuilder().buildUrl(avatarUrl, width, height);
                imageLoader.loadWithOptions(profileBackground, transformations, sizedUrl);
                profileBackground.setBackground(null);
            }
        }
    }

    private void initView() {
        updateLoginState(appContext.isLogin());
        updateDarkModeDesc();
        setupPushSwitch();
    }

    /**
     * The switch starts from its layout state and is updated once the push service reports the
     * channel status; a failed check leaves it unchanged.
     */
    private void setupPushSwitch() {
        PushServiceFactory
            .getCloudPushService()
            .checkPushChannelStatus(
                new CommonCallback() {
                    @Override
                    public void onFailed(String errorCode, String errorDesc) {}

                    @Override
                    public void onSuccess(String openStatus) {
                        // Any status other than "on", compared without regard to case, unchecks
                        // the switch.
                        pushSwitch.setChecked(openStatus.equalsIgnoreCase("on"));
                    }
                }
            );

        // A click listener runs after the switch has toggled, so isChecked here is the state the
        // user just asked for.
        pushSwitch.setOnClickListener(
            (view) -> {
                if (pushSwitch.isChecked()) {
                    PushServiceFactory
                        .getCloudPushService()
                        .turnOnPushChannel(
                            new CommonCallback() {
                                @Override
                                public void onSuccess(String value) {
                                    // Turning push on reverts the switch and shows a toast when it
                                    // fails.
                                    pushSwitch.setChecked(true);
                                }

                                @Override
                                public void onFailed(String errorCode, String errorMsg) {
                                    IntentRouter.toast(UserCenter.this, "打开推送失败，请稍候重试.");
                                    pushSwitch.setChecked(false);
                                }
                            }
                        );
                } else {
                    // Turning push off is confirmed first; the switch already shows off while the
                    // dialog is open.
                    AwesomeAlertDialog confirmDialog = ConfirmDialogUtils.showConfirmCancelDialog(
                        UserCenter.this,
                        "关闭推送",
                        "您将无法及时收到重要资讯推送.",
                        (AwesomeAlertDialog dialog) -> {
                            // The confirm callback keeps push on and puts the switch back to
                            // checked.
                            pushSwitch.setChecked(true);
                            dialog.dismissWithAnimation();
                        },
                        (AwesomeAlertDialog dialog) -> {
                            // The cancel callback is the one that actually turns push off; on
                            // failure the switch goes back to checked with a toast.
                            PushServiceFactory
                                .getCloudPushService()
                                .turnOffPushChannel(
                                    new CommonCallback() {
                                        @Override
                                        public void onSuccess(String value) {}

                                        @Override
                                        public void onFailed(String errorCode, String errorMsg) {
                                            IntentRouter.toast(UserCenter.this, "关闭推送失败，请稍候重试.");
                                            pushSwitch.setChecked(true);
                                        }
                                    }
                                );
                            dialog.dismissWithAnimation();
                        }
                    );
                    // The labels are swapped on purpose so that the button labelled cancel runs
                    // the confirm callback that keeps push on, and the button labelled OK runs the
                    // cancel callback that disables it.
                    confirmDialog.setConfirmText("取消");
                    confirmDialog.setCancelText("确定");
                    confirmDialog.show();
                }
            }
        );
    }

    /**
     * Shows the text for the day/night mode currently held by appContext; called at start-up and
     * again when the mode sheet closes.
     */
    private void updateDarkModeDesc() {
        darkModeDesc.setText(AppearanceSettings.getDayNightModeDesc(appContext.getDayNightMode()));
    }

    /**
     * A null user clears all five counters, which is how updateLoginState(false) wipes them; each
     * view is null-checked so a layout without one of them still works.
     */
    private void updateStats(UserInfo userInfo) {
        if (userInfo == null) {
            if (worksCount != null) {
                worksCount.setText("");
            }
            if (worksLikeCount != null) {
                worksLikeCount.setText("");
            }
            if (fansCount != null) {
                fansCount.setText("");
            }
            if (followCount != null) {
                followCount.setText("");
            }
            if (worksViewCount != null) {
                worksViewCount.setText("");
            }
            return;
        }
        // A count whose holder is empty is skipped, so that counter keeps its previous text
        // instead of being blanked.
        if (worksCount != null && !userInfo.getWorksCount().isEmpty()) {
            worksCount.setText(String.valueOf(userInfo.getWorksCount().getValue()));
        }
        if (worksLikeCount != null && !userInfo.getWorksLikeCount().isEmpty()) {
            worksLikeCount.setText(String.valueOf(userInfo.getWorksLikeCount().getValue()));
        }
        if (worksViewCount != null && !userInfo.getWorksViewCount().isEmpty()) {
            worksViewCount.setText(String.valueOf(userInfo.getWorksViewCount().getValue()));
        }
        if (fansCount != null && !userInfo.getFansCount().isEmpty()) {
            fansCount.setText(String.valueOf(userInfo.getFansCount().getValue()));
        }
        if (followCount != null && !userInfo.getFollowCount().isEmpty()) {
            followCount.setText(String.valueOf(userInfo.getFollowCount().getValue()));
        }
    }

    /**
     * Cancels any pending background load before clearing the drawable, so a late image cannot
     * reappear after logout, then fills the header with the primary colour.
     */
    private void resetProfileBackground() {
        imageLoader.clear(profileBackground);
        profileBackground.setImageDrawable(null);
        profileBackground.setBackgroundColor(
            getColor(R.color.colorPrimary)
        );
    }

    /**
     * Login and register show only when logged out; logout and delete-account show only when
     * logged in.
     */
    private void updateLoginState(boolean isLogin) {
        registerLoginButton.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        deleteAccountButton.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        // On logout the profile is reset to the default avatar drawable and blank texts, so no
        // data from the previous user remains on screen.
        if (!isLogin) {
            nickname.setText("");
            userType.setText("");
            imageLoader.clear(avatar);
            avatar.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.avatar));
            resetProfileBackground();
            updateStats(null);
        }
    }

    /**
     * Tapping the avatar behaves exactly like the account-edit button.
     */
    @Event(R.id.im_avatar)
    private void btn_im_avatar(View view) {
        btn_account_edit(view);
    }

    /**
     * Logged-out users get the login sheet; logged-in users get the profile edit fragment in a
     * generic fragment page.
     */
    @Event(value = R.id.btn_account_edit)
    private void btn_account_edit(View view) {
        // 未登录时先登录，否则打开账号资料修改页面
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.launchFragmentPage(
                this,
                UserInfoEditFragment.class.getName(),
                "账号资料修改",
                "user_edit_info_fragment",
                null
            );
        }
    }

    /**
     * Opens the web page in the in-app browser, titled with the button's own text; the other
     * browser handlers below follow the same login gate.
     */
    @Event(value = R.id.btn_data_assistant)
    private void btn_data_assistant(Button view) {
        // 切换到数据助手页面
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.openBrowser(
                this,
                "https://h5.app.example/#/my/dataV",
                view.getText().toString()
            );
        }
    }

    @Event(value = R.id.btn_create_index)
    private void btn_create_index(Button view) {
        // 切换到创作中心页面
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.openBrowser(
                this,
                "https://h5.app.example/#/my/creative",
                view.getText().toString()
            );
        }
    }

    @Event(value = R.id.btn_history)
    private void btn_history(Button view) {
        // 切换到阅读历史页面
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.openBrowser(
                this,
                "https://h5.app.example/#/my/reading-history",
                view.getText().toString()
            );
        }
    }

    @Event(value = R.id.btn_post_news)
    private void btn_post_news(Button view) {
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.openBrowser(
                this,
                "https://publish.h5.app.example/#/publish/article",
                view.getText().toString()
            );
        }
    }

    /**
     * The page address ends with the logged-in user's id, so each user sees their own fan list;
     * the follow handler below builds its address the same way.
     */
    @Event(R.id.fans_count)
    private void btn_fans_list(View view) {
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.openBrowser(
                this,
                "" + "https://h5.app.example/#/profile/user/fans/" + appContext.getLoginUser().getUserId(),
                "我的粉丝"
            );
        }
    }

    @Event(R.id.follow_count)
    private void btn_follow_list(View view) {
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.openBrowser(
                this,
                "" +
                "https://h5.app.example/#/profile/user/follow/" +
                appContext.getLoginUser().getUserId(),
                "我的关注"
            );
        }
    }

    /**
     * The message list page takes its title from the button text.
     */
    @Event(value = R.id.btn_message)
    private void btn_message(Button view) {
        if (!appContext.isLogin()) {
            userLogin(view);
        } else {
            IntentRouter.launchFragmentPage(
                this,
                MessageListFragment.class.getName(),
                (String) view.getText(),
                "message_list_fragment",
                null
            );
        }
    }

    /**
     * Scanning needs no login, so there is no login gate here.
     */
    @Event(value = R.id.btn_qr_scan)
    private void btn_qr_scan(View view) {
        IntentRouter.scanQrCode(this);
    }

    /**
     * The cache is cleared first, then a confirm-only dialog asks the user to restart the app; the
     * dialog only dismisses itself and does not exit.
     */
    @Event(value = R.id.btn_clear_cache)
    private void btn_clear_cache(View view) {
        appContext.clearCache();
        ConfirmDialogUtils
            .showConfirmOnlyDialog(
                this,
                "退出App",
                "已清除缓存，请重新启动app.",
                (AwesomeAlertDialog dialog) -> {
                    dialog.dismissWithAnimation();
                }
            )
            .show();
    }

    /**
     * The sheet is built through the fragment manager's FragmentFactory rather than a constructor,
     * which keeps it restorable after process recreation.
     */
    @Event(value = R.id.btn_darkmodel_choice)
    private void btn_darkmodel_choice(View view) {
        DayNightSwitchDialogFragment dialogFragment = (DayNightSwitchDialogFragment) fragmentManager.getFragmentFactory()
            .instantiate(getClassLoader(), DayNightSwitchDialogFragment.class.getName());
        dialogFragment.setStateCallback(
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {}

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // 5 and 4 are BottomSheetBehavior's STATE_HIDDEN and STATE_COLLAPSED, so the
                    // mode description is refreshed once the sheet is put away after the user
                    // picks a mode.
                    if (newState == 5 || newState == 4) {
                        updateDarkModeDesc();
                    }
                }
            }
        );
        dialogFragment.show(
            fragmentManager,
            "dark_light_dialog_fragment"
        );
    }

    /**
     * Starts the game activity with the window title passed as the "windowtitle" extra.
     */
    @Event(value = R.id.btn_game)
    private void btn_game(View view) {
        IntentRouter.startActivityWithExtras(
            this,
            GameActivity.class,
            new Intent().putExtra("windowtitle", "游游乐")
        );
    }

    @Event(value = R.id.btn_privacy)
    private void btn_privacy(View view) {
        IntentRouter.openUrl(this, "https://www.app.example/app_config/privacy/lp/privacy.html");
    }

    @Event(value = R.id.btn_about)
    private void btn_about(View view) {
        IntentRouter.openAbout(this);
    }

    @Event(R.id.head_back)
    private void backClick(View view) {
        finish();
    }

    /**
     * Also the target of every login gate above, so all of them open the same login sheet.
     */
    @Event(value = R.id.btn_register_login)
    private void userLogin(View view) {
        IntentRouter.showUserLogin(this, fragmentManager);
    }

    /**
     * Sends the server logout request, then clears the local session.
     */
    @Event(value = R.id.btn_logout)
    private void userLogout(View view) {
        viewModel.requestLogout();
        // 用户登出本地
        appContext.logout();
    }

    /**
     * The first dialog only confirms intent; the actual deletion flow happens in the bottom sheet
     * opened from its confirm button.
     */
    @Event(value = R.id.btn_delAccount)
    private void deleteAccount(View view) {
        ConfirmDialogUtils
            .showConfirmCancelDialog(
                this,
                "删除当前账户",
                "注意：本操作将删除您当前的账号并不可恢复!!! 您确定要继续吗?",
                (
                    (AwesomeAlertDialog dialog) -> {
                        dialog.dismiss();
                        // The confirm dialog is dismissed before the sheet is created through the
                        // FragmentFactory and shown, so the two never overlap.
                        UserInfoDelAccountFragment delAccountFragment = (UserInfoDelAccountFragment) fragmentManager
                            .getFragmentFactory()
                            .instantiate(
                                getClassLoader(),
                                UserInfoDelAccountFragment.class.getName()
                            );
                        delAccountFragment.show(
                            fragmentManager,
                            "user_info_del_acount_fragment"
                        );
                    }
                ),
                (
                    (AwesomeAlertDialog dialog) -> {
                        dialog.dismiss();
                    }
                )
            )
            .show();
    }
}
