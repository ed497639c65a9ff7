/*
 * Lets a logged-in user view and change their profile: nickname, email and phone come from the
 * login result, the avatar and banner are loaded through ImageLoader, and the remaining fields
 * each open their own dialog fragment. Changing an image runs picker, then crop, then upload, then
 * user info update. The pick callback crops into a fixed cache path. The crop callback stores that
 * path in cropTargetPath and uploads the file. observeUploadResult maps the upload to an avatar or
 * banner update and copies the returned value into the session user info. Launchers and observers
 * are set up in onCreate and released in onDestroyView and onDestroy.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.UploadViewModel;
import cn.melrenia.qjm.common.ConfirmDialogUtils;
import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.ui.base.BaseFragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.yalantis.ucrop.UCrop;

import upload.UploadResult;
import app.model.ApiResult;
import v1.UserInfoViewModel;
import login.LoginResult;
import x1.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;

public class UserInfoEditFragment extends BaseFragment {

    private UserInfoViewModel userViewModel;
    private UploadViewModel uploadViewModel;

    private TextView nicknameText;
    private TextView emailText;
    private TextView phoneText;
    private ImageView avatarView;
    private ImageView profileBgView;

    private InputConfirmPopupView inputPopup;
    private ImageLoader imageLoader;
    /**
     * Set just before each upload to avatarCropPath or profileBgCropPath. Both stages of
     * observeUploadResult compare it, ignoring case, against those two paths to decide which field
     * a result belongs to, so it must be assigned before uploadByUrl is called.
     */
    private String cropTargetPath;

    private ActivityResultLauncher<Intent> avatarPickLauncher;
    private ActivityResultLauncher<Intent> profileBgPickLauncher;
    private ActivityResultLauncher<Intent> cropLauncher;
    /**
     * Fixed crop destinations in the user cache directory, built in onCreate. Each new crop
     * overwrites the previous file. The crop callback tells avatar from banner only by matching
     * UCrop's output path against avatarCropPath.
     */
    private String avatarCropPath;
    private String profileBgCropPath;

    /**
     * Written by onInfoChanged. The avatar save action reads it so that nothing is saved while
     * logged out.
     */
    private volatile boolean loggedIn = false;

    /**
     * Requests a thumbnail sized to the avatar dimension on both sides, circle-cropped, with the
     * account icon as placeholder. A blank or null URL leaves the view untouched, so the default
     * image set by updateLoginState stays in place.
     */
    private void loadAvatar(String avatarUrl) {
        if (!StringDateUtils.isBlankOrNull(avatarUrl)) {
            int avatarSize = getResources().getDimensionPixelSize(R.dimen.user_center_avatar_size);
            String thumbUrl = new ImageUrlBuilder().buildUrl(avatarUrl, avatarSize, avatarSize);
            imageLoader.loadWithOptions(avatarView, com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.ic_account_circle_33).circleCrop(), thumbUrl);
        }
    }

    /**
     * Chooses the banner source. The stored background URL is used if present; otherwise the
     * avatar URL is blurred. Both are requested at screen width by the banner height dimension.
     * Clearing the background removes the primary colour that resetProfileBackground may have set.
     * When both URLs are blank, nothing changes.
     */
    private void loadProfileBackground(UserInfo userInfo) {
        String bgUrl = userInfo.getProfileBackground();
        int screenWidth = StorageUtils.getScreenWidth();
        int bgHeight = getResources().getDimensionPixelSize(R.dimen.usercenter_bg_image_height);
        if (!StringDateUtils.isBlankOrNull(bgUrl)) {
            String url = new ImageUrlBuilder().buildUrl(bgUrl, screenWidth, bgHeight);
            imageLoader.load(profileBgView, url);
            profileBgView.setBackground(null);
        } else {
            String avatarUrl = userInfo.getAvatar();
            if (!StringDateUtils.isBlankOrNull(avatarUrl)) {
                // No background set: use the transformed avatar instead
                com.bumptech.glide.request.RequestOptions highAge = com.bumptech.glide.request.RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(20));
                String url = new ImageUrlBuilder().buildUrl(avatarUrl, screenWidth, bgHeight);
                imageLoader.loadWithOptions(profileBgView, highAge, url);
                profileBgView.setBackground(null);
            }
        }
    }

    /**
     * Both crop handlers record the target before starting the upload, because the upload observer
     * reads cropTargetPath when the result arrives.
     */
    private void onAvatarCropped() {
        cropTargetPath = avatarCropPath;
        uploadViewModel.uploadByUrl(cropTargetPath);
    }

    private void onProfileBgCropped() {
        cropTargetPath = profileBgCropPath;
        uploadViewModel.uploadByUrl(cropTargetPath);
    }

    /**
     * Builds the change/save menu shared by the avatar and banner buttons. Callers look up
     * btn_menu_change and btn_menu_save themselves and attach their own actions. Only the close
     * button is wired here.
     */
    private BottomSheetDialog createPicMenuDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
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
     * Chains two LiveData stages. switchMap turns each upload result into the user info LiveData
     * after asking the view model to store the uploaded URL as the avatar or banner. On failure it
     * toasts the message and returns null, which leaves switchMap with no source, so the observer
     * below receives nothing. The observer copies the returned field into the session user info,
     * stores it and triggers a refresh.
     */
    private void observeUploadResult() {
        LiveData<UserInfo> transform = Transformations.switchMap(uploadViewModel.getLiveData(), new Function<UploadResult, LiveData<UserInfo>>() {
            @Override
            public LiveData<UserInfo> apply(UploadResult uploadResult) {

                LogUtil.e("附件上传状态: " + uploadResult.isSuccess() + ", 访问地址: " + uploadResult.getUrl());
                if (uploadResult.isSuccess()) {
                    // A cropTargetPath that matches neither crop path returns null, so no update
                    // is requested and no user info is observed.
                    if (cropTargetPath.equalsIgnoreCase(avatarCropPath)) {
                        userViewModel.updateAvatar(uploadResult.getUrl());
                    } else if (cropTargetPath.equalsIgnoreCase(profileBgCropPath)) {
                        userViewModel.updateProfileBackground(uploadResult.getUrl());
                    } else {
                        return null;
                    }
                    return userViewModel.userInfoLiveData;
                } else {
                    IntentRouter.toast(appContext, uploadResult.getMessage());
                }
                return null;
            }
        });
        // The fragment itself is the owner here, because this runs from onCreate before any view
        // exists.
        transform.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                if (userInfo.isSuccess()) {
                    UserInfo sessionUserInfo = appContext.getUserInfo();
                    // Checked again because userInfoLiveData can emit after cropTargetPath has
                    // already moved on to a newer crop.
                    if (cropTargetPath.equalsIgnoreCase(avatarCropPath)) {
                        IntentRouter.toast(appContext, "头像更新成功");
                        sessionUserInfo.setAvatar(userInfo.getAvatar());
                    } else if (cropTargetPath.equalsIgnoreCase(profileBgCropPath)) {
                        IntentRouter.toast(appContext, "主页横幅图片更新成功");
                        sessionUserInfo.setProfileBackground(userInfo.getProfileBackground());
                    } else {
                        IntentRouter.toast(appContext, "未知错误");
                        return;
                    }
                    appContext.setUserInfo(sessionUserInfo);
                    appContext.refreshUserInfo();
                } else {
                    IntentRouter.toast(appContext, userInfo.getMessage());
                }
            }
        });
    }


    @Override
    protected boolean needsListObserver() {
        return true;
    }

    @Event({R.id.btn_change_avatar, R.id.im_avatar})
    private void btn_change_avatar(View v) {
        BottomSheetDialog dialog = createPicMenuDialog();
        Button mChange = dialog.findViewById(R.id.btn_menu_change);
        mChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentRouter.pickImages(requireActivity(), avatarPickLauncher, 1);
                dialog.cancel();
            }
        });
        Button mSave = dialog.findViewById(R.id.btn_menu_save);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable defaultAvatar = ContextCompat.getDrawable(requireActivity(), R.drawable.avatar);
                // Saving requires a login, a drawable, and a drawable that differs from the
                // default avatar. Drawables from the same resource share a ConstantState, so
                // matching states mean the placeholder is showing. If the default cannot be
                // loaded, only the first two checks apply.
                if (loggedIn && avatarView.getDrawable() != null && (defaultAvatar == null || avatarView.getDrawable().getConstantState() != defaultAvatar.getConstantState())) {
                    // The file name is taken from the session avatar URL through
                    // FileUtils.getFileName. A blank result falls back to avatar.jpg in the user
                    // cache directory.
                    String fileName = FileUtils.getFileName(appContext.getUserInfo().getAvatar());
                    if (StringDateUtils.isBlankOrNull(fileName)) {
                        fileName = "avatar.jpg";
                    }
                    String target = StorageUtils.getCacheDir2("user") + "/" + fileName;
                    saveImageToAlbum(avatarView.getDrawable(), target);
                } else {
                    IntentRouter.toast(appContext, "还没有设置任何头像图片");
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Event(R.id.btn_change_profile_bg)
    private void btn_change_profile_bg(View v) {
        BottomSheetDialog dialog = createPicMenuDialog();

        Button mChange = dialog.findViewById(R.id.btn_menu_change);
        mChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentRouter.pickImages(requireActivity(), profileBgPickLauncher, 1);
                dialog.cancel();
            }
        });

        Button mSave = dialog.findViewById(R.id.btn_menu_save);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the avatar, only a non-null drawable is required. A blurred avatar shown
                // in place of a missing banner can therefore be saved as well.
                if (profileBgView.getDrawable() != null) {
                    String fileName = FileUtils.getFileName(appContext.getUserInfo().getProfileBackground());
                    if (StringDateUtils.isBlankOrNull(fileName)) {
                        fileName = "profile_background.jpg";
                    }
                    String target = StorageUtils.getCacheDir2("user") + "/" + fileName;
                    saveImageToAlbum(profileBgView.getDrawable(), target);
                } else {
                    IntentRouter.toast(appContext, "还没有设置任何主页背景图片");
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * First writes the drawable as a bitmap at quality 100 to the cache file. Only after that
     * succeeds is the file passed to ImageUtils.saveImage under the app name, whose callback
     * toasts the outcome. A write failure toasts and stops.
     */
    private void saveImageToAlbum(Drawable drawable, String target) {
        try {
            ImageUtils.writeBitmapToFile(target, ImageUtils.drawableToBitmap(drawable), 100);
        } catch (IOException e) {
            e.printStackTrace();
            IntentRouter.toast(appContext, " 保存失败.");
            return;
        }
        ImageUtils.saveImage(((BaseActivity) requireActivity()), getString(R.string.app_name), target, new ImageUtils.ImageCallback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                IntentRouter.toast(appContext, " 图片已经保存到相册.");
            }

            @Override
            public void error(String msg) {
                IntentRouter.toast(appContext, " 保存失败:" + msg);
            }
        });
    }

    @Event(R.id.btn_change_nickname)
    private void btn_change_nickname(View v) {
        instantiateFragment(getChildFragmentManager(), requireContext(), UserInfoEditNickNameFragment.class, null).show(getChildFragmentManager(), "user_info_edit_nickname_fragment");
    }

    @Event(R.id.btn_change_password)
    private void btn_change_password(View v) {
        // Created by class name through the child FragmentFactory and shown on the child fragment
        // manager under its own tag. The cast relies on the factory returning that class.
        UserInfoEditPasswordlFragment fragment = (UserInfoEditPasswordlFragment) getChildFragmentManager().getFragmentFactory().instantiate(requireActivity().getClassLoader(), UserInfoEditPasswordlFragment.class.getName());
        fragment.show(getChildFragmentManager(), "user_info_edit_password_fragment");
    }

    @Event(R.id.btn_change_email)
    private void btn_change_email(View v) {
        UserInfoEditMailFragment fragment = (UserInfoEditMailFragment) getChildFragmentManager().getFragmentFactory().instantiate(requireActivity().getClassLoader(), UserInfoEditMailFragment.class.getName());
        fragment.show(getChildFragmentManager(), "user_info_edit_email_fragment");
    }

    @Event(R.id.btn_change_phone)
    private void btn_change_phone(View v) {
        UserInfoEditPhoneFragment fragment = (UserInfoEditPhoneFragment) getChildFragmentManager().getFragmentFactory().instantiate(requireActivity().getClassLoader(), UserInfoEditPhoneFragment.class.getName());
        fragment.show(getChildFragmentManager(), "user_info_edit_phone_fragment");
    }

    @Event(R.id.btn_change_introduce)
    private void btn_change_introduce(View v) {
        UserInfoEditIntroduceFragment fragment = (UserInfoEditIntroduceFragment) getChildFragmentManager().getFragmentFactory().instantiate(requireActivity().getClassLoader(), UserInfoEditIntroduceFragment.class.getName());
        fragment.show(getChildFragmentManager(), "user_info_edit_introduce_fragment");
    }

    @Event(R.id.btn_account_destory)
    private void btn_account_destory(View v) {
        // Once confirmed, any earlier deleteResult observer is removed before a new one is added,
        // so repeated confirmations do not stack observers. The new observer toasts the first
        // result and removes itself. The deletion sheet is then shown as a child. Cancel only
        // dismisses the dialog.
        ConfirmDialogUtils.showConfirmCancelDialog(requireContext(), "删除账号", "注意：此操作将删除您当前账号的所有信息.", new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog awesomeDialog) {
                userViewModel.deleteResult.removeObservers(UserInfoEditFragment.this);
                userViewModel.deleteResult.observe(UserInfoEditFragment.this, new Observer<ApiResult>() {
                    @Override
                    public void onChanged(ApiResult apiResult) {
                        IntentRouter.toast(appContext, apiResult.getMessage());
                        userViewModel.deleteResult.removeObservers(UserInfoEditFragment.this);
                    }
                });
                awesomeDialog.dismiss();
                UserInfoDelAccountFragment fragment = (UserInfoDelAccountFragment) getChildFragmentManager().getFragmentFactory().instantiate(requireActivity().getClassLoader(), UserInfoDelAccountFragment.class.getName());
                fragment.show(getChildFragmentManager(), "user_info_del_acount_fragment");
            }
        }, new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog awesomeDialog) {
                awesomeDialog.dismiss();
            }
        }).show();
    }

    /**
     * Clears any pending image load first, so a late banner response cannot overwrite the reset.
     * It then shows the primary colour as a plain background.
     */
    private void resetProfileBackground() {
        imageLoader.clear(profileBgView);
        profileBgView.setImageDrawable(null);
        profileBgView.setBackgroundColor(requireActivity().getColor(R.color.colorPrimary));
    }

    /**
     * Only the logged-out state is drawn here. onInfoChanged fills in the logged-in fields.
     */
    private void updateLoginState(boolean loggedIn) {
        if (!loggedIn) {
            nicknameText.setText("未登录");
            emailText.setText("");
            phoneText.setText("");
            imageLoader.clear(avatarView);
            avatarView.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.avatar));
            resetProfileBackground();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_info_edit;
    }

    /**
     * Views are looked up from rootView, which the base class inflates from getLayoutId. The back
     * arrow is optional in the layout, hence the null check.
     */
    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        nicknameText = (TextView) rootView.findViewById(R.id.tv_nickname_desc);
        emailText = (TextView) rootView.findViewById(R.id.tv_email_desc);
        phoneText = (TextView) rootView.findViewById(R.id.tv_phone_desc);
        avatarView = (ImageView) rootView.findViewById(R.id.im_avatar);
        profileBgView = (ImageView) rootView.findViewById(R.id.user_profile_background);
        View headerBackView = rootView.findViewById(R.id.head_back);
        if (headerBackView != null) {
            headerBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requireActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onInfoChanged(LoginResult loginResult) {
        if (null != loginResult && loginResult.isSuccess()) {
            loggedIn = true;
            UserInfo userInfo = loginResult.getUserInfo();
            nicknameText.setText(StringDateUtils.isBlankOrNull(userInfo.getNickname()) ? userInfo.getPhone() : userInfo.getNickname());
            emailText.setText(userInfo.getEmail());
            phoneText.setText(userInfo.getPhone());
            loadAvatar(userInfo.getAvatar());
            loadProfileBackground(userInfo);
        } else {
            loggedIn = false;
        }
        updateLoginState(loggedIn);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers are registered in onCreate, because registerForActivityResult must be called
        // before the fragment reaches the started state.
        imageLoader = new ImageLoader(requireActivity());
        uploadViewModel = new ViewModelProvider(this).get(UploadViewModel.class);
        // Kept in this fragment's ViewModelStore, where the account-deletion sheet finds it.
        userViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        avatarCropPath = StorageUtils.getCacheDir2("user") + "/crop_avatar.jpg";
        profileBgCropPath = StorageUtils.getCacheDir2("user") + "/crop_profile_background.jpg";

        // Handles UCrop results for both images. An OK result whose output path equals
        // avatarCropPath is treated as an avatar; any other output is treated as the banner. A
        // result without data, such as a cancel, is ignored. An error result toasts only when
        // UCrop supplies a throwable.
        cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result != null && result.getData() != null) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        final Uri resultUri = UCrop.getOutput(result.getData());
                        if (resultUri != null) {
                            if (avatarCropPath.equalsIgnoreCase(resultUri.getPath())) {
                                onAvatarCropped();
                            } else {
                                onProfileBgCropped();
                            }

                        } else {
                            IntentRouter.toast(appContext, "无法获取裁剪结果，请稍候重试.");
                        }
                    } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
                        final Throwable cropError = UCrop.getError(result.getData());
                        if (cropError != null) {
                            cropError.printStackTrace();
                            IntentRouter.toast(appContext, "无法执行此操作，请稍候重试.");
                        }
                    }
                }
            }
        });

        avatarPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The picker returns file paths in the select_result extra, and only the first is
                // used. Width and height come from the same dimension, so for a 96 px size the
                // crop is square and at most 96×96.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    LogUtil.e("已经从相册选择好了照片");
                    if (result.getData() != null) {
                        List<String> images = result.getData().getStringArrayListExtra("select_result");
                        if (!StringDateUtils.isEmpty(images)) {

                            Uri sourceUri = Uri.fromFile(new File(images.get(0)));
                            Uri destUri = Uri.fromFile(new File(avatarCropPath));
                            UCrop.Options options = new UCrop.Options();
                            int avatarWidth = getResources().getDimensionPixelSize(R.dimen.user_center_avatar_size);
                            int avatarHeight = getResources().getDimensionPixelSize(R.dimen.user_center_avatar_size);

                            options.withMaxResultSize(avatarWidth, avatarHeight);
                            options.withAspectRatio(avatarWidth, avatarHeight);
                            IntentRouter.startCrop(requireActivity(), sourceUri, destUri, options, cropLauncher);
                        }
                    }

                }
            }
        });

        profileBgPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    LogUtil.e("已经从相册选择好了照片");
                    if (result.getData() != null) {
                        List<String> images = result.getData().getStringArrayListExtra("select_result");
                        if (!StringDateUtils.isEmpty(images)) {
                            Uri sourceUri = Uri.fromFile(new File(images.get(0)));
                            Uri destUri = Uri.fromFile(new File(profileBgCropPath));
                            UCrop.Options options = new UCrop.Options();
                            // The aspect ratio is screen width to banner height. For example, 1080
                            // and 360 give a 3:1 crop no larger than 1080×360, the same size
                            // loadProfileBackground requests.
                            int bgWidth = StorageUtils.getScreenWidth();
                            int bgHeight = getResources().getDimensionPixelSize(R.dimen.usercenter_bg_image_height);
                            options.withMaxResultSize(bgWidth, bgHeight);
                            options.withAspectRatio(bgWidth, bgHeight);
                            IntentRouter.startCrop(requireActivity(), sourceUri, destUri, options, cropLauncher);
                        }
                    }

                }
            }
        });

        observeUploadResult();
    }

    /**
     * Dismisses and destroys the input popup when one exists, and removes the observers that this
     * fragment owns on both view models.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != inputPopup) {
            inputPopup.dismiss();
            inputPopup.destroy();
        }
        if (null != userViewModel) {
            userViewModel.userInfoLiveData.removeObservers(this);
            userViewModel.deleteResult.removeObservers(this);
        }
        if (null != uploadViewModel) {
            uploadViewModel.getUploadResult().removeObservers(this);
        }
    }

    /**
     * The three result launchers are released only when the fragment itself is destroyed, after
     * the view teardown in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != avatarPickLauncher) {
            avatarPickLauncher.unregister();
        }
        if (null != profileBgPickLauncher) {
            profileBgPickLauncher.unregister();
        }
        if (null != cropLauncher) {
            cropLauncher.unregister();
        }
    }
}
