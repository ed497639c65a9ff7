/*
 * Shows the logged-in user's nickname, email, phone, avatar and profile background, and lets the
 * user replace or save those two images and open child sheets for email, phone, password,
 * introduction and account deletion. Replacing an image runs as a chain: a pick launcher gets a
 * file path, UCrop crops it into a fixed per-kind file, the shared crop launcher tells the kind
 * apart by that output path, and an upload through UploadViewModel is switch-mapped into an
 * AccountViewModel update whose user result is written back to the stored login user. Saving an
 * image writes the shown bitmap into the user storage directory and then into the gallery, asking
 * for the write permission first below Android 10. The three launchers are registered in onCreate,
 * before the fragment is started, as the Activity Result API requires, and are unregistered in
 * onDestroy.
 */
package cn.melrenia.qjm.ui.fragment.user.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.arch.core.util.Function;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.AppUtils;
import cn.melrenia.qjm.common.DialogHelper;
import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.QrCodeUtils;
import cn.melrenia.qjm.common.StringUtils;
import cn.melrenia.qjm.common.ToastUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.ui.base.BaseFragment;
import cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit.UserInfoDelAccountFragment;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;

import account.AccountViewModel;

import attachment.AttachmentResult;

import exception.ImageSaveException;

import response.SimpleResult;

import upload.UploadViewModel;

import user.UserInfo;
import user.UserState;

/**
 * 用户信息编辑入口Fragment.
 * <p>
 * 用户头像/个人主页背景图片的裁剪、上传以及保存到相册由该Fragment完成。
 * </p>
 */
public class UserInfoEditFragment extends BaseFragment {

    /**
     * 用户昵称展示TextView
     */
    private TextView nicknameText;
    /**
     * 用户邮箱展示TextView
     */
    private TextView emailDesc;
    /**
     * 用户电话展示TextView
     */
    private TextView phoneDesc;
    /**
     * 用户头像展示ImageView
     */
    private ImageView avatarImage;
    /**
     * 用户个人主页背景展示ImageView
     */
    private ImageView profileBackgroundImage;
    /**
     * 用户信息是否已加载的标志
     */
    private volatile boolean loaded = false;
    /**
     * ViewModel用户图片上传实例
     */
    private UploadViewModel uploadViewModel;
    /**
     * 用户编辑页面ViewModel实例
     */
    private AccountViewModel editViewModel;
    /**
     * 用户头像图片获取启动器
     */
    private ActivityResultLauncher<Intent> avatarPickLauncher;
    /**
     * 用户个人主页背景图片获取启动器
     */
    private ActivityResultLauncher<Intent> backgroundPickLauncher;
    /**
     * 用户图片裁剪启动器
     */
    private ActivityResultLauncher<Intent> cropLauncher;
    /**
     * 用户头像裁剪文件真实路径
     */
    private String avatarCropPath;
    /**
     * 用户个人主页背景图片裁剪文件真实路径
     */
    private String backgroundCropPath;
    /**
     * 图片加载器
     */
    private ImageLoader imageLoader;
    /**
     * 当前上传结果映射的LiveData实例
     */
    private LiveData<UserInfo> uploadUserResult;

    @Override
    protected int getLayoutId() {
        return R.layout.user_info_edit;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        nicknameText = rootView.findViewById(R.id.tv_nickname);
        emailDesc = rootView.findViewById(R.id.tv_email_desc);
        phoneDesc = rootView.findViewById(R.id.tv_phone_desc);
        avatarImage = rootView.findViewById(R.id.im_avatar);
        profileBackgroundImage = rootView.findViewById(R.id.user_profile_background);
        // The back arrow is optional in the layout; when it is present it forwards to the host
        // activity's back handling.
        View backImage = rootView.findViewById(R.id.head_back);
        if (backImage != null) {
            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hostActivity.onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onUserStateChanged(UserState status) {
        // Only a logged-in state fills the views; any other state, including null, marks the page
        // as not loaded so that resetUserViews puts the texts and images back to their defaults.
        if (status != null && status.isLogin()) {
            loaded = true;
            UserInfo user = status.getUser();
            // An empty nickname falls back to the phone number, so the title line is not left
            // blank for a user who never set a nickname.
            nicknameText.setText(StringUtils.isEmpty(user.getNickname()) ? user.getPhone() : user.getNickname());
            emailDesc.setText(user.getEmail());
            phoneDesc.setText(user.getPhone());
            loadAvatar(user.getAvatar());
            loadProfileBackground(user);
        } else {
            loaded = false;
        }
        // Called on both branches, but resetUserViews only acts when loaded is false, so a
        // logged-in state keeps the values just set.
        resetUserViews(loaded);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything here is set up once per fragment instance, before any click or activity
        // result can arrive, because the pick and crop callbacks below read the crop paths and the
        // view models.
        imageLoader = new ImageLoader(hostActivity);
        uploadViewModel = new ViewModelProvider(this).get(UploadViewModel.class);
        // Built directly by the default factory rather than fetched through a ViewModelProvider,
        // so each onCreate gets a new AccountViewModel; onDestroy detaches the observers left on
        // it.
        editViewModel = getDefaultViewModelProviderFactory().create(AccountViewModel.class);
        // Each kind of image has one fixed crop file, so a new crop overwrites the previous one,
        // and the path doubles as the tag that the crop callback uses to tell avatar from
        // background.
        avatarCropPath = AppUtils.getStorageDir("user") + "/crop_avatar.jpg";
        backgroundCropPath =
                AppUtils.getStorageDir("user") + "/crop_profile_background.jpg";
        // A null result or missing data intent is ignored; RESULT_OK starts an upload,
        // RESULT_ERROR shows a toast, and any other code, such as a cancelled crop, does nothing.
        cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result != null && result.getData() != null) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        final Uri resultUri = UCrop.getOutput(result.getData());
                        if (resultUri != null) {
                            // A case-insensitive match with the avatar crop path selects the
                            // avatar upload; any other output path, normally backgroundCropPath,
                            // is uploaded as the profile background.
                            if (avatarCropPath.equalsIgnoreCase(resultUri.getPath())) {
                                uploadAvatar();
                            } else {
                                uploadProfileBackground();
                            }
                        } else {
                            ToastUtils.show(hostActivity, "无法获取裁剪结果，请稍候重试.");
                        }
                    } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
                        // The error toast only shows when UCrop supplies a Throwable; with no
                        // error attached the failure passes silently.
                        final Throwable cropError = UCrop.getError(result.getData());
                        if (cropError != null) {
                            cropError.printStackTrace();
                            ToastUtils.show(hostActivity, "无法执行此操作，请稍候重试.");
                        }
                    }
                }
            }
        });
        // The picker returns the chosen file paths in the "select_result" string list; only the
        // first entry is cropped and an empty or missing list ends the flow without feedback.
        avatarPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    LogUtil.e("已经从相册选择好了照片");
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        List<String> selects = resultIntent.getStringArrayListExtra("select_result");
                        if (!StringUtils.isEmptyList(selects)) {
                            Uri sourceUri = Uri.fromFile(new File(selects.get(0)));
                            Uri destinationUri = Uri.fromFile(new File(avatarCropPath));
                            UCrop.Options options = new UCrop.Options();
                            // Width and height come from the same dimension, so the crop is
                            // square: for an avatar size of 160 px the ratio is 160:160, that is
                            // 1:1, and the result is capped at 160 x 160.
                            int width = getResources().getDimensionPixelSize(R.dimen.user_center_avatar_size);
                            int height = getResources().getDimensionPixelSize(R.dimen.user_center_avatar_size);
                            options.withMaxResultSize(width, height);
                            options.withAspectRatio(width, height);
                            // Cropping goes through the shared cropLauncher, which is why its
                            // callback has to tell the two kinds apart by output path.
                            ToastUtils.startCrop(hostActivity, sourceUri, destinationUri,
                                    options, cropLauncher);
                        }
                    }
                }
            }
        });
        // Same flow as the avatar picker, but the crop targets backgroundCropPath.
        backgroundPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    LogUtil.e("已经从相册选择好了照片");
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        List<String> selects = resultIntent.getStringArrayListExtra("select_result");
                        if (!StringUtils.isEmptyList(selects)) {
                            Uri sourceUri = Uri.fromFile(new File(selects.get(0)));
                            Uri destinationUri = Uri.fromFile(new File(backgroundCropPath));
                            UCrop.Options options = new UCrop.Options();
                            // The crop matches the header band: with a 1080 px wide screen and a
                            // 540 px background height the ratio is 2:1 and the result is capped
                            // at 1080 x 540.
                            options.withMaxResultSize(AppUtils.getScreenWidth(),
                                    getResources().getDimensionPixelSize(R.dimen.usercenter_bg_image_height));
                            options.withAspectRatio(AppUtils.getScreenWidth(),
                                    getResources()
                                            .getDimensionPixelSize(R.dimen.usercenter_bg_image_height));
                            ToastUtils.startCrop(hostActivity, sourceUri, destinationUri,
                                    options, cropLauncher);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each launcher is null-checked because onDestroy can be reached without onCreate having
        // set it.
        if (avatarPickLauncher != null) {
            avatarPickLauncher.unregister();
        }
        if (backgroundPickLauncher != null) {
            backgroundPickLauncher.unregister();
        }
        if (cropLauncher != null) {
            cropLauncher.unregister();
        }
        if (editViewModel != null) {
            // Both observer kinds on the view model use this fragment as owner; they are removed
            // here so no callback reaches a destroyed fragment.
            editViewModel.userResult.removeObservers(this);
            editViewModel.destroyAccountResult.removeObservers(this);
        }
    }

    /**
     * 加载用户头像图片
     *
     * @param url 加载地址
     */
    private void loadAvatar(final String url) {
        // An empty URL leaves the current image untouched; otherwise a thumbnail URL sized to the
        // avatar dimension is loaded, with the account icon shown while it loads.
        if (!StringUtils.isEmpty(url)) {
            final int avatarSize = getResources().getDimensionPixelSize(R.dimen.user_center_avatar_size);
            final String thumbUrl = new ImageUrlBuilder().buildThumbUrl(url, avatarSize, avatarSize);
            imageLoader.loadWithPlaceholder(avatarImage, R.drawable.ic_account_circle_33, thumbUrl);
        }
    }

    /**
     * 加载用户个人主页背景图片，没有背景图片时使用头像图片
     *
     * @param user 用户实例
     */
    private void loadProfileBackground(final UserInfo user) {
        // The thumbnail is requested at screen width by the background height, the same size the
        // crop produces.
        final String profileBackground = user.getProfileBackground();
        int width = AppUtils.getScreenWidth();
        int height = getResources().getDimensionPixelSize(R.dimen.usercenter_bg_image_height);

        if (!StringUtils.isEmpty(profileBackground)) {
            final String thumbUrl = new ImageUrlBuilder().buildThumbUrl(profileBackground, width,
                    height);
            imageLoader.load(profileBackgroundImage, thumbUrl);
            // Clearing the background removes the primary colour fill that resetProfileBackground
            // sets, so it does not show around the loaded image.
            profileBackgroundImage.setBackground(null);
        } else {
            // With no background set, the avatar URL at the same size is loaded with extra request
            // options instead; when both URLs are empty the view keeps whatever it showed before.
            String avatarUrl = user.getAvatar();
            if (!StringUtils.isEmpty(avatarUrl)) {
                RequestOptions options = RequestOptions.bitmapTransform(new e8.b_2(20));
                final String thumbUrl = new ImageUrlBuilder().buildThumbUrl(avatarUrl, width, height);
                imageLoader.loadWithOptions(profileBackgroundImage, options, thumbUrl);
                profileBackgroundImage.setBackground(null);
            }
        }
    }

    /**
     * 更改用户头像
     *
     * @param view 控件View实例
     */
    @Event({R.id.btn_change_avatar, R.id.im_avatar})
    private void btn_change_avatar(View view) {
        // The menu offers two actions: change opens the avatar picker and save writes the shown
        // avatar into the gallery; both close the sheet afterwards.
        final BottomSheetDialog dialog = createPicMenuDialog();
        Button btn_change = dialog.findViewById(R.id.btn_menu_change);
        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.pickImage(hostActivity, avatarPickLauncher,
                        1);
                dialog.cancel();
            }
        });
        Button btn_save = dialog.findViewById(R.id.btn_menu_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comparing ConstantState with the default avatar drawable detects the placeholder
                // that resetUserViews sets, so neither that placeholder nor an empty view is saved
                // as if it were a real avatar.
                if (avatarImage.getDrawable() == null || avatarImage.getDrawable().getConstantState()
                        == AppCompatResources.getDrawable(hostActivity, R.drawable.avatar).getConstantState()) {
                    ToastUtils.show(appContext, "还没有设置任何头像图片");
                } else {
                    // The file name is taken from the stored avatar URL, falling back to
                    // "avatar.jpg" when none can be derived, and the file goes into the user
                    // storage directory.
                    String fileName = FileUtils.getFileName(appContext.getLoginUser().getAvatar());
                    if (StringUtils.isEmpty(fileName)) {
                        fileName =
                                "avatar.jpg";
                    }
                    String fileDestination = AppUtils.getStorageDir("user") + "/" + fileName;
                    saveDrawable(avatarImage.getDrawable(), fileDestination);
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 更改用户邮箱.
     *
     * @param view 控件View实例
     */
    @Event(R.id.btn_change_email)
    private void btn_change_email(View view) {
        // Child sheets are built through the child FragmentManager's FragmentFactory and handed to
        // the child FragmentManager under a fixed tag; the phone, password and introduction
        // handlers below follow the same pattern.
        final UserInfoEditMailFragment fragment =
                (UserInfoEditMailFragment)
                        getChildFragmentManager().getFragmentFactory()
                                .instantiate(hostActivity.getClassLoader(),
                                        UserInfoEditMailFragment.class.getName());
        fragment.p(getChildFragmentManager(),
                "user_info_edit_email_fragment");
    }

    /**
     * 更改用户手机号码.
     *
     * @param view 控件View实例
     */
    @Event(R.id.btn_change_phone)
    private void btn_change_phone(View view) {
        final UserInfoEditPhoneFragment fragment =
                (UserInfoEditPhoneFragment)
                        getChildFragmentManager().getFragmentFactory()
                                .instantiate(hostActivity.getClassLoader(),
                                        UserInfoEditPhoneFragment.class.getName());
        fragment.p(getChildFragmentManager(),
                "user_info_edit_phone_fragment");
    }

    /**
     * 更改用户密码.
     *
     * @param view 控件View实例
     */
    @Event(R.id.btn_change_password)
    private void btn_change_password(View view) {
        final UserInfoEditPasswordlFragment fragment =
                (UserInfoEditPasswordlFragment)
                        getChildFragmentManager().getFragmentFactory()
                                .instantiate(hostActivity.getClassLoader(),
                                        UserInfoEditPasswordlFragment.class.getName());
        fragment.p(getChildFragmentManager(),
                "user_info_edit_password_fragment");
    }

    /**
     * 更改用户个人介绍信息.
     *
     * @param view 控件View实例
     */
    @Event(R.id.btn_change_introduce)
    private void btn_change_introduce(View view) {
        final UserInfoEditIntroduceFragment fragment =
                (UserInfoEditIntroduceFragment)
                        getChildFragmentManager().getFragmentFactory()
                                .instantiate(hostActivity.getClassLoader(),
                                        UserInfoEditIntroduceFragment.class.getName());
        fragment.p(getChildFragmentManager(),
                "user_info_edit_introduce_fragment");
    }

    /**
     * 更改用户个人主页背景图片
     *
     * @param view 控件View实例
     */
    @Event(R.id.btn_change_profile_bg)
    private void btn_change_profile_bg(View view) {
        // Same menu as the avatar, wired to the background picker and to saving the background
        // image.
        final BottomSheetDialog dialog = createPicMenuDialog();
        Button btn_change = dialog.findViewById(R.id.btn_menu_change);
        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.pickImage(hostActivity, backgroundPickLauncher,
                        1);
                dialog.cancel();
            }
        });
        Button btn_save = dialog.findViewById(R.id.btn_menu_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty image counts as unset here, since resetProfileBackground clears
                // the drawable to null instead of showing a placeholder.
                if (profileBackgroundImage.getDrawable() == null) {
                    ToastUtils.show(appContext, "还没有设置任何主页背景图片");
                } else {
                    // The file name comes from the stored background URL, falling back to
                    // "profile_background.jpg".
                    String fileName =
                            FileUtils.getFileName(appContext.getLoginUser().getProfileBackground());
                    if (StringUtils.isEmpty(fileName)) {
                        fileName =
                                "profile_background.jpg";
                    }
                    String fileDestination = AppUtils.getStorageDir("user") + "/" + fileName;
                    saveDrawable(profileBackgroundImage.getDrawable(), fileDestination);
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 注销账号
     */
    @Event(R.id.btn_account_destory)
    private void btn_account_destory(View view) {
        // The first callback handles confirmation and the second only closes the dialog.
        DialogHelper.showConfirmDialog(
                requireContext(),
                "删除账号",
                "注意：此操作将删除您当前账号的所有信息.",
                new np.com.bsubash.awesomedialoglibrary.a_2.c_2() {
                    @Override
                    public void a(np.com.bsubash.awesomedialoglibrary.a_2 dialog) {
                        // Old observers are removed before a new one is added so that repeated
                        // confirmations do not stack toasts; the new observer removes itself after
                        // its first result, making it one-shot.
                        editViewModel.destroyAccountResult.removeObservers(UserInfoEditFragment.this);
                        editViewModel.destroyAccountResult.observe(UserInfoEditFragment.this,
                                new Observer<SimpleResult>() {
                                    @Override
                                    public void onChanged(SimpleResult result) {
                                        ToastUtils.show(appContext, result.getResultMessage());
                                        editViewModel.destroyAccountResult.removeObservers(UserInfoEditFragment.this);
                                    }
                                });
                        dialog.dismiss();
                        // The account deletion sheet opens only after the result observer is in
                        // place.
                        UserInfoDelAccountFragment fragment = (UserInfoDelAccountFragment) getChildFragmentManager().getFragmentFactory().instantiate(requireActivity().getClassLoader(), UserInfoDelAccountFragment.class.getName());
                        fragment.show(getChildFragmentManager(), "user_info_del_acount_fragment");
                    }
                },
                new np.com.bsubash.awesomedialoglibrary.a_2.c_2() {
                    @Override
                    public void a(np.com.bsubash.awesomedialoglibrary.a_2 dialog) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 上传主页背景图片
     */
    private void uploadProfileBackground() {
        // The current upload result is captured so it can be told apart from new ones: observing
        // the mapped LiveData delivers the source's existing value at once, and returning null
        // from the switch function emits nothing, so only a result that arrives after this call,
        // compared by identity, updates the profile.
        final AttachmentResult staleResult = uploadViewModel.getUploadResult().getValue();
        final LiveData<UserInfo> liveData = Transformations.switchMap(uploadViewModel.getUploadResult(),
                new Function<AttachmentResult,
                        LiveData<UserInfo>>() {
                    @Override
                    public LiveData<UserInfo> apply(AttachmentResult input) {
                        if (input == staleResult) {
                            return null;
                        }
                        LogUtil.e("主页背景图附件地址: " + input.isSuccess()
                                + ", fileUrl: " + input.getFileUrl());
                        // A successful upload passes the file URL to the account update and
                        // switches to its user result; a failed one shows the upload message and
                        // emits nothing.
                        if (input.isSuccess()) {
                            editViewModel.updateProfileBackground(input.getFileUrl());
                            return editViewModel.userResult;
                        }
                        ToastUtils.show(hostActivity, input.getMessage());
                        return null;
                    }
                });
        // Only one mapped chain is observed at a time; without this, an earlier avatar chain would
        // also react to a later background upload result, because both map the same upload
        // LiveData.
        if (uploadUserResult != null) {
            uploadUserResult.removeObservers(this);
        }
        uploadUserResult = liveData;
        liveData.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo result) {
                // On success only the background field of the stored login user is replaced, and
                // the user is saved so the change persists.
                if (result.isSuccess()) {
                    ToastUtils.show(hostActivity, "主页背景图更新成功.");
                    UserInfo user = appContext.getLoginUser();
                    user.setProfileBackground(result.getProfileBackground());
                    appContext.setLoginUser(user);
                    appContext.saveLoginUser();
                } else {
                    ToastUtils.show(hostActivity, result.getMessage());
                }
            }
        });
        // The upload starts last, after the observer is attached, so its result cannot be missed;
        // it is tagged "profileBackground".
        uploadViewModel.upload(backgroundCropPath, "profileBackground");
    }

    /**
     * 上传用户头像
     */
    private void uploadAvatar() {
        // Mirrors uploadProfileBackground for the avatar: the same stale-result guard, a single
        // active chain, and updateAvatar in place of updateProfileBackground.
        final AttachmentResult staleResult = uploadViewModel.getUploadResult().getValue();
        final LiveData<UserInfo> liveData = Transformations.switchMap(uploadViewModel.getUploadResult(),
                new Function<AttachmentResult, LiveData<UserInfo>>() {
                    @Override
                    public LiveData<UserInfo> apply(AttachmentResult input) {
                        if (input == staleResult) {
                            return null;
                        }
                        LogUtil.e("头像附件地址: " + input.isSuccess() + ", fileUrl: " + input.getFileUrl());
                        if (input.isSuccess()) {
                            editViewModel.updateAvatar(input.getFileUrl());
                            return editViewModel.userResult;
                        }
                        ToastUtils.show(hostActivity, input.getMessage());
                        return null;
                    }
                });
        if (uploadUserResult != null) {
            uploadUserResult.removeObservers(this);
        }
        uploadUserResult = liveData;
        liveData.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo result) {
                // On success only the avatar field of the stored login user is replaced and then
                // saved.
                if (result.isSuccess()) {
                    ToastUtils.show(hostActivity, "头像更新成功");
                    UserInfo user = appContext.getLoginUser();
                    user.setAvatar(result.getAvatar());
                    appContext.setLoginUser(user);
                    appContext.saveLoginUser();
                } else {
                    ToastUtils.show(hostActivity, result.getMessage());
                }
            }
        });
        // Started after the observer is attached, with the "avatar" tag.
        uploadViewModel.upload(avatarCropPath, "avatar");
    }

    /**
     * 初始化创建个人信息编辑操作的图片选择对话框。
     *
     * @return 图片选择对话框实例
     */
    private BottomSheetDialog createPicMenuDialog() {
        // The close button is optional and null-checked, but the callers look up the change and
        // save buttons without a null check, so this layout must contain them.
        final BottomSheetDialog dialog =
                new BottomSheetDialog(requireContext());
        dialog.setContentView(R.layout.user_edit_pic_bottom_dialog_menu);
        Button closeBtn = dialog.findViewById(R.id.btn_menu_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }
        return dialog;
    }

    /**
     * 重置主页背景图片
     */
    private void resetProfileBackground() {
        // Pending loads are cleared first so a late image does not reappear, then the view shows
        // only the primary colour until loadProfileBackground removes it.
        imageLoader.clear(profileBackgroundImage);
        profileBackgroundImage.setImageDrawable(null);
        profileBackgroundImage.setBackgroundColor(hostActivity.getColor(R.color.colorPrimary));
    }

    /**
     * 将图片文件保存到相册
     *
     * @param path 图片文件路径
     */
    private void saveImageToAlbum(final String path) {
        // A one-shot result channel: the gallery save reports its Uri here, and the observer shows
        // the success toast once and then detaches itself.
        final MutableLiveData<Uri> resultCallBack = new MutableLiveData<>();
        resultCallBack.observe(UserInfoEditFragment.this, new Observer<Uri>() {
            @Override
            public void onChanged(Uri uri) {
                ToastUtils.show(appContext,
                        " 图片已经保存到相册.");
                resultCallBack.removeObservers(UserInfoEditFragment.this);
            }
        });
        try {
            QrCodeUtils.saveToGallery(requireContext(),
                    getResources().getString(R.string.app_name), path, resultCallBack);
        } catch (ImageSaveException e) {
            e.printStackTrace();
            ToastUtils.show(appContext, " 保存失败.");
        }
    }

    /**
     * 将图片保存到文件，再保存到相册
     *
     * @param drawable     图片实例
     * @param fileFullPath 保存到的文件路径
     */
    private void saveDrawable(final Drawable drawable, final String fileFullPath) {
        // The drawable must be a BitmapDrawable; its bitmap is written at quality 100 to
        // fileFullPath first, and only that file is then copied into the gallery.
        try {
            QrCodeUtils.saveBitmap(fileFullPath,
                    ((BitmapDrawable) drawable).getBitmap(),
                    100);
            // Android 10 以下需要外部存储写入权限
            if (sdkInt < Build.VERSION_CODES.Q) {
                // If the WRITE_EXTERNAL_STORAGE check returns false, the host, which must be a
                // BaseActivity, requests the permission; the gallery save runs only from
                // onGranted, and a denial just shows a toast.
                if (!com.gun0912.tedpermission.b_2.j("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    ((BaseActivity) hostActivity).applyPermissions(new BaseActivity.PermissionCallback() {
                        @Override
                        public void onDenied() {
                            LogUtil.e("申请写入外置图片库权限错误。");
                            ToastUtils.show(appContext,
                                    "由于App无法获取此功能的必要权限，所以无法保存图片到相册.");
                        }

                        @Override
                        public void onGranted() {
                            saveImageToAlbum(fileFullPath);
                        }
                    }, "", true, "android.permission.WRITE_EXTERNAL_STORAGE");
                } else {
                    saveImageToAlbum(fileFullPath);
                }
            } else {
                saveImageToAlbum(fileFullPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(appContext, " 保存失败.");
        }
    }

    /**
     * 重置用户信息展示
     *
     * @param isLoaded 页面已经加载完毕标志
     */
    private void resetUserViews(boolean isLoaded) {
        // Only a not-loaded page is reset: texts are emptied, avatar loads are cleared and the
        // default avatar shown, which the avatar save check recognises as unset.
        if (!isLoaded) {
            nicknameText.setText("");
            emailDesc.setText("");
            phoneDesc.setText("");
            imageLoader.clear(avatarImage);
            avatarImage.setImageDrawable(AppCompatResources.getDrawable(hostActivity, R.drawable.avatar));
            resetProfileBackground();
        }
    }

}
