/*
 * Lets the user write a comment, optionally with one picked image, and submit it from a bottom
 * sheet. Pressing OK first checks the text against the input layout's counter limit and requires
 * text or an image. With no image the comment is posted at once; otherwise uploadViewModel uploads
 * the file and the upload observer posts the comment with the upload result attached. The string
 * reply from commentViewModel is parsed as an ApiResult, and success clears the form and closes
 * the sheet. imagePath links the picker callback, the delete button and the submit choice.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import androidx.activity.result.contract.ActivityResultContracts;
import app.model.ApiResult;
import app.model.ErrorResult;
import app.news.model.Comment;
import upload.UploadResult;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.DetailViewModel;
import cn.melrenia.qjm.arch.viewmodule.UploadViewModel;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class CommentPostBottomSheetFragment extends BaseBottomSheetDialogFragment {

    @ViewInject(R.id.btn_del)
    private ImageView btnDel;
    @ViewInject(R.id.btn_ok)
    private LoadingButton btnOk;
    @ViewInject(R.id.iv_thumb)
    private ImageView thumbImage;
    @ViewInject(R.id.introduceLayout)
    private TextInputLayout introduceLayout;
    @ViewInject(R.id.edit_content)
    private EditText editContent;
    private UploadViewModel uploadViewModel;
    private DetailViewModel commentViewModel;
    private ImageLoader imageLoader;
    /**
     * Id the comment is attached to, read from the "targetId" argument; 0 when the key is absent.
     */
    private int targetId;
    /**
     * Parent comment id from the "reCommendId" argument, 0 when absent; it becomes the comment's
     * parent.
     */
    private int reCommendId;
    /**
     * Local file path of the chosen image; blank or null means no image, and btn_ok then sends a
     * text-only post.
     */
    private String imagePath;
    private ActivityResultLauncher<Intent> photoPicker;

    /**
     * Hides the thumbnail and delete button and empties imagePath; while thumbImage is null
     * nothing runs, so imagePath keeps its value.
     */
    private void clearImage() {
        if (thumbImage != null) {
            imageLoader.clear(thumbImage);
            thumbImage.setVisibility(View.INVISIBLE);
            btnDel.setVisibility(View.INVISIBLE);
            imagePath = "";
        }
    }

    /**
     * Loads uri into the thumbnail and shows the delete button; imagePath is not touched here, the
     * picker callback sets it first.
     */
    private void showImage(String uri) {
        if (thumbImage != null) {
            imageLoader.load(thumbImage, uri);
            thumbImage.setVisibility(View.VISIBLE);
            btnDel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Both ids are read once at creation; a missing key yields 0.
        targetId = arguments.getInt("targetId", 0);
        reCommendId = arguments.getInt("reCommendId", 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (uploadViewModel != null) {
            uploadViewModel.getLiveData().removeObservers(this);
        }
        clearImage();
        if (photoPicker != null) {
            // Unregisters the picker launcher that initViews registered, so it is registered again
            // when the view is rebuilt.
            photoPicker.unregister();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_edit_comment_sheet;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Built directly by the default factory's create, so each initViews call gets new
        // instances rather than ones kept by a ViewModelProvider.
        uploadViewModel = getDefaultViewModelProviderFactory().create(UploadViewModel.class);
        commentViewModel = getDefaultViewModelProviderFactory().create(DetailViewModel.class);

        imageLoader = new ImageLoader(requireContext());
        // Observers are attached before any submit can happen, so every upload or comment result
        // that reaches LiveData is handled.
        observeUploadResult();
        observeCommentResult();
        // Only RESULT_OK with a non-empty "select_result" list is used, and only its first path,
        // which is turned into a file Uri whose path becomes imagePath. For example, a list
        // holding a single file path sets imagePath to that path and shows it.
        photoPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        List<String> images = result.getData().getStringArrayListExtra("select_result");

                        if (!StringDateUtils.isEmpty(images)) {
                            Uri uri = Uri.fromFile(new File(images.get(0)));
                            if (uri != null) {
                                if (uri.getPath() != null) {
                                    imagePath = uri.getPath();
                                    showImage(uri.getPath());
                                }
                            }
                        }
                    }
                }
            }
        });
        titleView.setText("评论");
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sets the field error once the length passes the counter maximum, and btn_ok
                // refuses to submit while it is set. If the maximum were 200, 201 characters would
                // set the error and deleting one would clear it.
                if (editContent.getText().length() > introduceLayout.getCounterMaxLength()) {
                    introduceLayout.setErrorEnabled(true);
                    introduceLayout.setError("您输入的内容过多,请按规定修改.");
                } else {
                    introduceLayout.setErrorEnabled(false);
                }
            }
        });
        // The sheet starts with no image, so the thumbnail and delete button are hidden.
        clearImage();
    }

    /**
     * Builds the Comment from targetId, reCommendId and the current text; result is the upload
     * result, or null for a text-only post, and is stored as the image.
     */
    private void postComment(@Nullable UploadResult result) {
        Comment comment = new Comment();
        comment.setAssociationId(targetId);
        comment.setCommentParent(reCommendId);
        comment.setContent3(getCommentText());
        comment.setImage(result);
        commentViewModel.requestDetail(comment);
    }

    private String getCommentText() {
        // Returns an empty string instead of null, so blank checks and setContent3 always get a
        // string.
        return editContent.getText() == null ? "" : editContent.getText().toString();
    }

    private void observeCommentResult() {
        commentViewModel.getLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String result) {
                // Ends the OK button's loading state whatever the outcome; btnOk may be null once
                // the views are gone.
                if (btnOk != null) {
                    btnOk.cancel();
                }

                // A blank reply counts as failure. Otherwise the parsed success flag chooses
                // between resetting the form and closing the sheet, or showing the server message.
                if (!StringDateUtils.isBlankOrNull(result)) {
                    ApiResult commentResult = ErrorResult.fromJson(result);
                    if (commentResult.isSuccess()) {
                        IntentRouter.toast(appContext, "评论发表成功，请等待审核.");
                        clearImage();
                        editContent.setText("");
                        // Closes the sheet by clicking the base class's close button.
                        closeButton.performClick();
                    } else {
                        IntentRouter.toast(appContext, "提交评论失败:" + commentResult.getMessage() );
                    }
                } else {
                    IntentRouter.toast(appContext, "提交评论失败:接口未返回确认信息." );
                }
            }
        });
    }

    private void observeUploadResult() {
        uploadViewModel.getLiveData().observe(getViewLifecycleOwner(), new Observer<UploadResult>() {
            @Override
            public void onChanged(UploadResult result) {
                // Any upload result ends the loading state. On success the comment is posted with
                // the result attached; on failure nothing is posted and the message is shown.
                if (btnOk != null) {
                    btnOk.cancel();
                }
                if (result.isSuccess()) {
                    postComment(result);
                } else {
                    IntentRouter.toast(appContext, "文件上传失败:" + result.getMessage());
                }
            }
        });
    }

    @Event(R.id.btn_add_photo)
    private void btn_add_photo(View v) {
        // Opens the picker through photoPicker with a limit of 1, so the callback receives a
        // single path.
        IntentRouter.pickImages(requireActivity(), photoPicker, 1);
    }

    @Event(R.id.btn_del)
    private void btn_del(View v) {
        clearImage();
    }

    @Event(R.id.btn_ok)
    private void btn_ok(View v) {
        // Checks run in order: a pending length error blocks first, then a post with neither text
        // nor image. Only after both does the button start loading and a path get chosen.
        if (introduceLayout.getError() != null) {
            IntentRouter.toast(appContext, (String) introduceLayout.getError());
            return;
        }

        if (StringDateUtils.isBlankOrNull(getCommentText()) && StringDateUtils.isBlankOrNull(imagePath)) {
            IntentRouter.toast(appContext, "请输入评论内容或者图片." );
            return;
        }

        btnOk.start();
        // With no image the comment goes straight to commentViewModel. With one, the file is
        // uploaded first and observeUploadResult posts the comment when the upload succeeds.
        if (StringDateUtils.isBlankOrNull(imagePath)) {
            postComment(null);
        } else {
            uploadViewModel.uploadByUrl(imagePath);
        }
    }
}
