/*
 * A bottom sheet that edits the user's introduction: it starts from the current user's stored
 * introduction, flags input longer than the layout's counter limit, and on confirm sends the text
 * through its own AccountViewModel. One observer on that view model's user result shows the
 * result's message; on success it copies the saved introduction into the stored login user, saves
 * it and closes the sheet.
 */
package cn.melrenia.qjm.ui.fragment.user.edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ToastUtils;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.textfield.TextInputLayout;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import account.AccountViewModel;

import user.UserInfo;
import user.UserState;

/**
 * 个人简介编辑Fragment.
 */
public class UserInfoEditIntroduceFragment extends BaseBottomSheetDialogFragment {

    /**
     * 个人简介编辑控件
     */
    @ViewInject(R.id.tv_introduce)
    private EditText introduceEdit;
    /**
     * 确认更改个人简介
     */
    @ViewInject(R.id.btn_ok)
    private LoadingButton saveButton;
    /**
     * 个人简介输入布局
     */
    @ViewInject(R.id.introduceLayout)
    private TextInputLayout introduceLayout;
    /**
     * 用户编辑页面ViewModel实例
     */
    private AccountViewModel editViewModel;

    @Override
    protected int getLayoutId() {
        return R.layout.user_info_edit_introduce;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this sheet through ViewModelProvider, so its user result is separate from the
        // parent fragment's view model.
        editViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (editViewModel != null) {
            editViewModel.userResult.removeObservers(this);
        }
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleText.setText("个人简介");
        // A missing state or user leaves the field empty.
        UserState status = (UserState) appContext.getUserState().getValue();
        if (status != null && status.getUser() != null) {
            // 为用户个人简介设置初始值
            introduceEdit.setText(status.getUser().getIntroduce());
        }
        // 个人简介超出计数上限时显示错误提示
        introduceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher is what gates saving, since btn_ok refuses while an error is set:
                // with a counter limit of 200, typing a 201st character sets the error, and
                // deleting back to 200 disables it again.
                if (introduceEdit.getText().length() > introduceLayout.getCounterMaxLength()) {
                    introduceLayout.setErrorEnabled(true);
                    introduceLayout.setError("您输入的内容过多,请按规定修改.");
                } else {
                    introduceLayout.setErrorEnabled(false);
                }
            }
        });
    }

    @Event(R.id.btn_ok)
    private void btn_ok(View view) {
        // While an error is shown, its text is repeated in a toast and nothing is sent.
        if (introduceLayout.getError() != null) {
            ToastUtils.show(appContext, (String) introduceLayout.getError());
        } else {
            String introduce =
                    introduceEdit.getText() == null ? "" :
                            introduceEdit.getText().toString();
            // The hasObservers guard means repeated taps add one observer only; onDestroy removes
            // it.
            if (!editViewModel.userResult.hasObservers()) {
            editViewModel.userResult.observe(this, new Observer<UserInfo>() {
                @Override
                public void onChanged(UserInfo result) {
                    saveButton.Q();
                    ToastUtils.show(appContext, result.getMessage());
                    if (result.isSuccess()) {
                        UserInfo user = appContext.getLoginUser();
                        user.setIntroduce(result.getIntroduce());
                        appContext.setLoginUser(user);
                        appContext.saveLoginUser();
                        // On success the sheet is closed by clicking its own close button.
                        closeButton.performClick();
                    }
                }
            });
            }
            // The request is sent only after the observer is attached.
            saveButton.Y();
            editViewModel.updateIntroduce(introduce);
        }
    }

}
