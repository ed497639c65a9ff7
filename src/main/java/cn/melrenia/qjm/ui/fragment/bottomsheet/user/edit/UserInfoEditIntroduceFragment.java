/*
 * Bottom sheet that edits the user's introduction. initViews prefills the field from the current
 * login result and flags text longer than the counter limit. btn_ok sends the text through
 * UserInfoViewModel, and the observer registered in onCreate copies the saved introduction into
 * the session and closes the sheet. The loading button starts on submit and is cancelled when a
 * response arrives.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet.user.edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.textfield.TextInputLayout;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import v1.UserInfoViewModel;

import login.LoginResult;
import x1.UserInfo;

public class UserInfoEditIntroduceFragment extends BaseBottomSheetDialogFragment {

    @ViewInject(R.id.introduceLayout)
    private TextInputLayout introduceLayout;

    @ViewInject(R.id.btn_ok)
    private LoadingButton confirmButton;

    @ViewInject(R.id.tv_introduce)
    private EditText introduceInput;

    private UserInfoViewModel userViewModel;

    /**
     * Every response stops the loading button and toasts its message. Only on success is the
     * introduction merged into the session user info, a refresh triggered and the sheet closed by
     * clicking the base class's close button.
     */
    private void observeUserInfo() {
        userViewModel.userInfoLiveData.observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                if(null != confirmButton) {
                    confirmButton.cancel();
                }
                IntentRouter.toast(appContext,userInfo.getMessage());
                if (userInfo.isSuccess()) {
                    UserInfo newUserInfo = appContext.getUserInfo();
                    newUserInfo.setIntroduce(userInfo.getIntroduce());
                    appContext.setUserInfo(newUserInfo);
                    appContext.refreshUserInfo();
                    if(null != closeButton) {
                        closeButton.performClick();
                    }
                }
            }
        });
    }

    /**
     * An error currently shown on the layout blocks the request and is repeated as a toast. A null
     * text is sent as an empty string.
     */
    @Event(R.id.btn_ok)
    private void btn_ok(View v) {
        if (introduceLayout.getError() != null) {
            IntentRouter.toast(appContext, (String) introduceLayout.getError());
            return;
        }
        String introduce = introduceInput.getText() == null ? "" : introduceInput.getText().toString();
        confirmButton.start();
        userViewModel.updateIntroduce(introduce);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained from this fragment's own ViewModelStore, so it is a separate instance from the
        // one held by the parent edit screen.
        userViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        observeUserInfo();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.user_info_edit_introduce;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != userViewModel) {
            userViewModel.userInfoLiveData.removeObservers(this);
        }
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        titleView.setText("个人简介");
        LoginResult loginResult = (LoginResult) appContext.getLoginResultLiveData().getValue();
        if (null != loginResult && null != loginResult.getUserInfo()) {
            introduceInput.setText(loginResult.getUserInfo().getIntroduce());
        }
        introduceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (introduceInput.getText().length() > introduceLayout.getCounterMaxLength()) {
                    introduceLayout.setErrorEnabled(true);
                    introduceLayout.setError("您输入的内容过多,请按规定修改.");
                } else {
                    introduceLayout.setErrorEnabled(false);
                }
            }
        });
    }
}
