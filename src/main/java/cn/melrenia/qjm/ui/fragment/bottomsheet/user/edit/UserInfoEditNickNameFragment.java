/*
 * Lets the signed-in user set a new nickname in a bottom sheet. onCreateView creates a
 * fragment-scoped view model and subscribes to its update result before the base class builds the
 * view. initViews shows the current nickname as a hint and flags input that is too long. The
 * submit handler validates the input and sends the update, and a successful result writes the
 * nickname into the cached user info and closes the sheet.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.textfield.TextInputLayout;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import v1.UserInfoViewModel;

import login.LoginResult;
import x1.UserInfo;

/**
 * 用户的昵称设置页面
 */
public class UserInfoEditNickNameFragment extends BaseBottomSheetDialogFragment {
    @ViewInject(R.id.introduceLayout)
    private TextInputLayout introduceLayout;
    @ViewInject(R.id.tv_nickname)
    private EditText nicknameInput;
    @ViewInject(R.id.btn_ok)
    private LoadingButton submitButton;
    private UserInfoViewModel profileViewModel;

    @Override
    protected int getLayoutRes() {
        return R.layout.user_info_edit_nickname;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        titleView.setText("昵称最多15个字符");

        // When not logged in, only a toast is shown and the length watcher is never attached.
        if (appContext.isLoggedIn()) {
            LoginResult info = appContext.getLoginViewModel().getValue();
            if (info != null && info.getUserInfo() != null) {
                introduceLayout.setHint(info.getUserInfo().getNickname());
            }
            nicknameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The limit is the counter maximum set on the layout; if it is 15, a
                    // 16-character nickname sets the error and a 15-character one clears it.
                    if (nicknameInput.getText().length() > introduceLayout.getCounterMaxLength()) {
                        introduceLayout.setErrorEnabled(true);
                        introduceLayout.setError("您输入的内容过多,请按规定修改.");
                    } else {
                        introduceLayout.setErrorEnabled(false);
                    }
                }
            });
        } else {
            IntentRouter.toast(appContext, "未登录，无法使用此功能");
        }
    }

    private void observeUpdateResult() {
        profileViewModel.userInfoLiveData.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                // Null checks here guard against a result arriving when the views have not been
                // injected.
                if (submitButton != null) {
                    submitButton.cancel();
                }
                IntentRouter.toast(appContext, userInfo.getMessage());
                if (userInfo.isSuccess()) {
                    UserInfo info = appContext.getUserInfo();
                    info.setNickname(userInfo.getNickname());
                    appContext.saveUserInfo(info);
                    appContext.notifyUserInfoChanged();
                    if (closeButton != null) {
                        closeButton.performClick();
                    }
                }
            }
        });
    }

    @Event(R.id.btn_ok)
    private void btn_ok(View view) {
        // Any error on display, from the length watcher or the empty-nickname check below, blocks
        // the request and is repeated as a toast.
        if (introduceLayout.getError() != null) {
            IntentRouter.toast(appContext, (String) introduceLayout.getError());
            return;
        }
        String nickname = (nicknameInput.getText() == null) ? "" : nicknameInput.getText().toString();
        if (!StringDateUtils.isBlankOrNull(nickname)) {
            submitButton.start();
            profileViewModel.updateNickname(nickname);
        } else {
            // An empty or blank nickname is shown as a field error instead of being sent.
            introduceLayout.setError("昵称不能为空");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created and observed before super.onCreateView, so the observer is in place before any
        // submit can happen.
        profileViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        observeUpdateResult();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (profileViewModel != null) {
            // Observation is tied to the fragment, not its view, and onCreateView adds a new
            // observer each time a view is created, so removing them here keeps a recreated view
            // from getting a second one.
            profileViewModel.userInfoLiveData.removeObservers(this);
        }
    }
}
