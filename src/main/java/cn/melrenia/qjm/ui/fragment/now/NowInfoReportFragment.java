/*
 * Composes a short image post: the user picks images, drags them into order and may add topics,
 * then posting uploads the images and submits the text with the chosen topics. On post, non-GIF
 * images are compressed to JPEG on a background task. The resulting paths go to UploadViewModel,
 * and observeUploadResult submits through RequestViewModel only when every upload succeeded.
 * observePublishResult then resets the form. The image list lives in imageAdapter and the topic
 * choice is the selected flag of each item in topicAdapter. Both adapters are read when the post
 * is assembled.
 */
package cn.melrenia.qjm.ui.fragment.now;

import app.recycler.ItemDragCallback;
import app.recycler.ItemMoveUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.exception.ApiException;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.arch.viewmodule.UploadViewModel;
import cn.melrenia.qjm.arch.viewmodule.tag.TagViewModel;
import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseFragment;
import cn.melrenia.qjm.ui.fragment.bottomsheet.ListTagBottomSheetFragment;

import com.flod.loadingbutton.LoadingButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.feed.adapter.PostImageAdapter;
import app.feed.adapter.TopicAdapter2;

import app.model.ApiResult;
import app.model.ErrorResult;

import app.article.ArticleData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.term.RecommendState;
import app.term.TaxonomyType;
import app.term.Term;
import user.User;

import upload.UploadResult;
import message.MessageUtils;
import net.rentarex.RequestViewModel;
import androidx.recyclerview.widget.DefaultItemAnimator;
import login.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class NowInfoReportFragment extends BaseFragment {
    private ImageLoader imageLoader;
    // 视图成员变量 -----------
    private ViewGroup mainLayout;
    private RecyclerView imageRecycler, topicRecycler;
    private LoadingButton postButton;
    private Button clearAllButton;
    private TextInputEditText contentEdit;
    private ImageView addImageButton, addTopicButton, avatarView;
    private TextView nicknameView;
    private TextInputLayout contentLayout;

    // 数据层 ----------------
    private UploadViewModel uploadViewModel;
    private RequestViewModel postViewModel;
    private TagViewModel topicViewModel;

    // Adapter ----------------------
    private PostImageAdapter imageAdapter;
    private TopicAdapter2 topicAdapter;

    // Activity Result Launcher -----
    private ActivityResultLauncher<Intent> pickImageLauncher;
    /**
     * Created once and registered on imageAdapter to keep the clear-all button in step with the
     * image count; onDestroyView unregisters this same instance.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;

    /**
     * White doubles as "no override": initViews repaints the main layout only when a parsed colour
     * differs from it.
     */
    private int windowBgColor = Color.WHITE;

    // 临时数据
    private Observer<Term> tagObserver;
    /**
     * Handle of the compression task started by uploadImages, cancelled in onDestroyView.
     */
    private Callback.Cancelable uploadTask;
    /**
     * Page for the next topic request, advanced by observeTopicList after each non-empty result.
     */
    private int page = 1;
    /**
     * "0" means no preselected topic; otherwise one topic id or a comma-separated list of ids,
     * also used in the topic request and its key.
     */
    private String postId = "0";

    @Override
    protected boolean needsListObserver() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_post_now_info;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        mainLayout = rootView.findViewById(R.id.layout_main);
        // Skipped when the colour is still white, either because none was given or because parsing
        // failed.
        if (windowBgColor != Color.WHITE) {
            mainLayout.setBackgroundColor(windowBgColor);
        }

        imageLoader = new ImageLoader(requireContext());

        // 注册 image picker
        registerImagePicker();

        // Init ViewModels
        uploadViewModel = getDefaultViewModelProviderFactory().create(UploadViewModel.class);
        topicViewModel = new ViewModelProvider(this).get(TagViewModel.class);
        postViewModel = getDefaultViewModelProviderFactory().create(RequestViewModel.class);

        // Views
        imageRecycler = rootView.findViewById(R.id.rv_image);
        topicRecycler = rootView.findViewById(R.id.rv_topic);
        postButton = rootView.findViewById(R.id.btn_post);
        clearAllButton = rootView.findViewById(R.id.btn_clear_all);
        View btnArticle = rootView.findViewById(R.id.btn_article);
        contentEdit = rootView.findViewById(R.id.edit_content);
        addImageButton = rootView.findViewById(R.id.im_add_image);
        addTopicButton = rootView.findViewById(R.id.im_add_topic);
        avatarView = rootView.findViewById(R.id.im_avatar);
        nicknameView = rootView.findViewById(R.id.tv_author_nickname);
        contentLayout = rootView.findViewById(R.id.edit_content_layout);

        // Setup Topic Recycler
        topicAdapter = new TopicAdapter2();
        topicRecycler.setAdapter(topicAdapter);
        topicRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        // Setup Image Recycler
        imageAdapter = new PostImageAdapter();
        imageRecycler.setAdapter(imageAdapter);
        // Four-column grid of picked images.
        imageRecycler.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300);
        imageRecycler.setItemAnimator(itemAnimator);
        imageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {});

        // Listeners ---------------

        // 添加图片
        addImageButton.setOnClickListener(v ->
            IntentRouter.pickImages(requireActivity(), pickImageLauncher, 10)
        );

        // 发布按钮
        postButton.setOnClickListener(v -> {
            // Checks run in order (login, content field error, at least one image), and each
            // failure returns before the button enters its loading state.
            if (!appContext.isLogin()) {
                IntentRouter.showLoginRequired(requireContext(), getParentFragmentManager());
                return;
            }
            if (contentLayout.getError() != null) {
                IntentRouter.toast(appContext, (String) contentLayout.getError());
                return;
            }
            if (StringDateUtils.isEmpty(imageAdapter.getItems())) {
                IntentRouter.toast(appContext, "请添加图片.");
                return;
            }
            // Loading state ends through postButton.cancel on upload or publish failure, on
            // publish result, or in resetForm.
            postButton.start();

            MessageUtils.showInfo(requireActivity(), "正在上传附件...");
            // Starts the chain uploadImages → uploadViewModel.uploadFiles → observeUploadResult →
            // submitPost → observePublishResult.
            uploadImages(imageAdapter.getItems());
        });

        // 清空所有图片
        clearAllButton.setOnClickListener(v -> {
            imageAdapter.clearItems();
            // Hidden here directly as well, since the adapter observer only reacts to change and
            // removal notifications.
            clearAllButton.setVisibility(View.GONE);
        });

        // 跳转发布完整文章
        btnArticle.setOnClickListener(v ->
            IntentRouter.openPublish(requireContext(), ArticleData.ArticleType.Article, true, null)
        );

        // 添加话题
        addTopicButton.setOnClickListener(v ->
            IntentRouter.showDialogFragment(requireContext(),
                    getChildFragmentManager(),
                    ListTagBottomSheetFragment.class,
                    null,
                    "list_tag_bottom_sheet_fragment")
                    .getSelectedTagLiveData()
                    .observe(getViewLifecycleOwner(), tagObserver));

        // 初始化 --------------------

        setupImageReorder();
        // Observers are attached before loadTopics runs, so the first topic result is delivered to
        // observeTopicList.
        observeTopicList();   // 话题列表从 Topic 接口加载
        observeUploadResult();
        observePublishResult();
        registerAdapterObserver();
        createTagObserver();
        loadTopics();
    }

    @Override
    protected void onInfoChanged(LoginResult result) {
        // Fills the author header only for a logged-in result that carries user info; a blank
        // avatar hides the avatar view instead of loading it.
        if (result != null && result.isLoggedIn() && result.getUserInfo() != null) {
            String avatar = result.getUserInfo().getAvatar();
            if (!StringDateUtils.isBlankOrNull(avatar)) {
                avatarView.setOnClickListener(v -> {
                    IntentRouter.openWebPage(requireContext(), User.getHomePageUrl(result.getUserId()));
                });
                imageLoader.load(avatarView, avatar);
            } else {
                avatarView.setVisibility(View.GONE);
            }
            nicknameView.setText(result.getUserInfo().getNickname());
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments win over saved state; savedInstanceState is read only when the fragment has no
        // arguments.
        if (args != null) {
            postId = args.getString("post_id", "0");
            parseWindowColor(args.getString("window_bgcolor"));
        } else if (savedInstanceState != null) {
            postId = savedInstanceState.getString("post_id", "0");
            parseWindowColor(savedInstanceState.getString("window_bgcolor"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the background compression when the view goes away.
        if (uploadTask != null) uploadTask.cancel();
        if (uploadViewModel != null) {
            uploadViewModel.getLiveData().removeObservers(getViewLifecycleOwner());
            uploadViewModel.getUploadResult().removeObservers(getViewLifecycleOwner());
        }
        if (topicViewModel != null) {
            topicViewModel.getLiveData().removeObservers(getViewLifecycleOwner());
        }
        if (pickImageLauncher != null) {
            pickImageLauncher.unregister();
        }
        if (imageAdapter != null && adapterDataObserver != null) {
            imageAdapter.unregisterAdapterDataObserver(adapterDataObserver);
            imageAdapter.onInit();
        }
        if (topicAdapter != null) topicAdapter.onInit();
        // Clears picked images and text and ends the button's loading state.
        resetForm();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored under the same keys that onCreate reads back when there are no arguments.
        outState.putString("post_id", postId);
        outState.putString("window_bgcolor", String.valueOf(windowBgColor));
        super.onSaveInstanceState(outState);
    }

    // 图片选择器 ----------------------------
    private void registerImagePicker() {
        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only an OK result with data is used; picked paths arrive as a string
                        // list under "select_result".
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (result.getData() != null) {
                                List<String> selectedPaths = result.getData().getStringArrayListExtra("select_result");
                                if (!StringDateUtils.isEmpty(selectedPaths)) {
                                    List<UploadResult> uploads = new ArrayList<>();
                                    // Each path is compared only with images already in the
                                    // adapter, so a path already shown is skipped; paths within
                                    // this batch are not compared with each other.
                                    for (String path : selectedPaths) {
                                        boolean isExists = false;
                                        for (UploadResult uploadResult : imageAdapter.getItems()) {
                                            isExists = uploadResult.getPath().equals(path);
                                            if (isExists) break;
                                        }
                                        if (!isExists) {
                                            UploadResult uploadResult = new UploadResult();
                                            uploadResult.setPath(path);
                                            // Id derived from the path's hash code, so the same
                                            // path always yields the same id.
                                            uploadResult.setId(Math.abs(Objects.hashCode(path)));
                                            uploads.add(uploadResult);
                                        }
                                    }
                                    imageAdapter.addItems(uploads);
                                }
                            }
                        }
                    }
                });
    }

    // 初始化图片重新排序功能 ----------------------------
    private void setupImageReorder() {
        // Only onMove does work: it reorders adapter items, so the upload order follows the order
        // shown on screen; swipe and release are ignored.
        ItemDragCallback itemDragCallback = new ItemDragCallback(new ItemDragCallback.ItemDragListener() {
            @Override
            public void onItemSwiped(int position) {
            }

            @Override
            public void onItemSelected(RecyclerView.ViewHolder viewHolder, int position) {
                ItemMoveUtils.notifySwiped(this, viewHolder, position);
            }

            @Override
            public void onItemReleased(RecyclerView.ViewHolder viewHolder) {
            }

            @Override
            public void onMove(int fromPosition, int toPosition) {
                imageAdapter.moveItem(fromPosition, toPosition);
            }
        });
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragCallback);
        itemTouchHelper.attachToRecyclerView(imageRecycler);
    }

    private void resetForm() {
        imageAdapter.clearItems();
        contentEdit.setText("");
        postButton.cancel();
    }

    private String getContentText() {
        // An absent Editable yields an empty string, so submitPost never receives null text.
        return contentEdit.getText() == null ? "" : contentEdit.getText().toString();
    }

    // 上传图片 ----------------------------------
    private void uploadImages(List<UploadResult> files) {
        // A null list returns without starting any task.
        if (files == null) return;
        uploadTask = x.task().start(new AbsTask<String[]>() {
            @Override protected void onError(Throwable ex, boolean isCallbackError) {
                postButton.cancel();
                IntentRouter.toast(appContext, "附件上传出错:" + ex.getMessage());
                LogUtil.e("文件上传出错:" + ex.getMessage());
            }

            // Builds one path per input in the same order. A path containing ".gif" in any case,
            // such as "/a/B.GIF", is sent unchanged. Any other path is decoded scaled and saved at
            // quality 85 as the FileUtils.getFileName result plus "_compress_<i>.jpg". For
            // example, index 2 gives "..._compress_2.jpg", so two files with the same base name do
            // not overwrite each other. If decoding returns null, the original path stays in
            // place.
            @Override protected String[] doBackground() throws Throwable {
                String[] zipObject = new String[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    UploadResult upf = files.get(i);
                    String dp = upf.getPath();
                    zipObject[i] = dp;

                    // 非 GIF 图片先压缩成 jpg 再上传
                    if (!dp.toLowerCase().contains(".gif")) {
                        String tempName = FileUtils.getFileName(dp) + "_compress_" + i + ".jpg";
                        String tempFilePath = ImageUtils.getProcessTempDir();
                        android.graphics.Bitmap compressedBmp = ImageUtils.decodeScaledBitmap(dp, 30000, false);
                        if (compressedBmp != null) {
                            dp = ImageUtils.saveBitmap(tempFilePath, tempName, compressedBmp, 85);
                            compressedBmp.recycle();
                            zipObject[i] = dp;
                        }
                    }
                }
                return zipObject;
            }

            // Marks the button complete once the upload request starts; an ApiException from it is
            // sent to onError, which cancels the button and shows a toast.
            @Override protected void onSuccess(String[] pathList) {
                try {
                    uploadViewModel.uploadFiles(true, pathList);
                    postButton.complete(true);
                } catch (ApiException e) {
                    onError(e, false);
                }
            }
        });
    }

    // 提交 ----------------------------------
    private void submitPost(List<UploadResult> uploads, List<Term> postTags) {
        // The same content text is passed for both text arguments, along with the uploaded files
        // and selected topics.
        postViewModel.submit(ArticleData.ArticleType.Now, getContentText(), getContentText(), postTags, uploads);
    }

    // 解析窗口背景色 ----------------------------------
    private void parseWindowColor(@Nullable String color) {
        // Any parse failure, including a null colour string, leaves windowBgColor at its previous
        // value.
        try {
            windowBgColor = Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTopics() {
        // Requests 20 topics per page, keyed by postId and page. For example, postId "12" and page
        // 1 give the key "post_now_info_get_topic_12page_1".
        topicViewModel.loadTagPosts(
                TaxonomyType.Topic,
                RecommendState.Open,
                postId,
                page,
                20,
                "post_now_info_get_topic_" + postId + "page_" + page,
                true);
    }

    private void createTagObserver() {
        // An unselected term already in the list is moved to the front and keeps its own flag; for
        // example, [A,B,C] with B picked becomes [B,A,C] via notifyItemMoved(1,0). An unselected
        // new term is marked selected and inserted at the front. An already-selected term is
        // inserted at the front without looking for an existing copy. The list then scrolls to the
        // first position so the new head is visible.
        tagObserver = t -> {
            if (t != null) {
                boolean isNewItem = true;
                if (!t.isSelected()) {
                    for (int i = 0; i < topicAdapter.getItemCount(); i++) {
                        Term temp = topicAdapter.getItems().get(i);
                        if (temp.getId() == t.getId()) {
                            topicAdapter.getItems().add(0, topicAdapter.getItems().remove(i));
                            topicAdapter.notifyItemMoved(i, 0);
                            isNewItem = false;
                            break;
                        }
                    }
                    if (isNewItem) {
                        t.setSelected(true);
                        topicAdapter.getItems().add(0, t);
                        topicAdapter.notifyItemInserted(0);
                    }
                } else {
                    t.setSelected(true);
                    topicAdapter.getItems().add(0, t);
                    topicAdapter.notifyItemInserted(0);
                }
                if (topicRecycler.getLayoutManager() != null) {
                    topicRecycler.getLayoutManager().scrollToPosition(0);
                }
            }
        };
    }

    private void registerAdapterObserver() {
        // Reused if it already exists, so the instance registered is the one onDestroyView later
        // unregisters.
        if (adapterDataObserver == null) {
            adapterDataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // Shown whenever at least one image remains, hidden at zero.
                    clearAllButton.setVisibility(imageAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    clearAllButton.setVisibility(imageAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                }
            };
        }
        imageAdapter.registerAdapterDataObserver(adapterDataObserver);
    }

    private void observePublishResult() {
        // 发布结果
        postViewModel.getLiveData().observe(getViewLifecycleOwner(), data -> {
            if (postButton != null) {
                postButton.cancel();
            }
            ApiResult apiResult = ErrorResult.fromJson(data);
            if (apiResult.isSuccess()) {
                MessageUtils.showSuccess(requireActivity(), "发布成功,请等待审核.");
                resetForm();
                // On success, local receivers listening for action "now_curd" get category
                // "now_insert".
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("now_curd").addCategory("now_insert"));
            } else {
                MessageUtils.showError(requireActivity(), "提交失败:" + apiResult.getMessage());
            }
        });
    }

    // 观察话题列表（从 Topic 接口加载，绑定到 TopicAdapter）
    private void observeTopicList() {
        topicViewModel.getLiveData().observe(getViewLifecycleOwner(), result -> {
            // A null or empty result is ignored and does not advance page.
            if (result != null && result.getItemCount() > 0) {
                try {
                    // Preselects topics named in postId: "7" marks term 7, and "3,9" marks 3 and
                    // 9, stopping at the first matching term for each id. A non-numeric piece
                    // throws, which ends the marking early, but the list is still shown.
                    if (!postId.equalsIgnoreCase("0")) {
                        if (!postId.contains(",")) {
                            int termId = Integer.parseInt(postId);
                            for (Term term : result.getPictures()) {
                                if (term.getId() == termId) {
                                    term.setSelected(true);
                                    break;
                                }
                            }
                        } else {
                            String[] array = postId.split(",");
                            for (int i = 0; i < array.length; i++) {
                                int termId = Integer.parseInt(array[i]);
                                for (Term term : result.getPictures()) {
                                    if (term.getId() == termId) {
                                        term.setSelected(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Replaces the adapter's list rather than appending to it.
                topicAdapter.setItems(result.getPictures());
                page++;
            }
        });
    }

    // 观察上传结果 -> 上传成功后提交帖子
    private void observeUploadResult() {
        uploadViewModel.getUploadResult().observe(getViewLifecycleOwner(), results -> {
            // A null result counts as a failed upload and ends the loading state.
            if (results == null) {
                postButton.cancel();
                MessageUtils.showError(requireActivity(), "图片上传失败，请重试.");
                return;
            }

            // Succeeds only if the list is non-empty and every item succeeded; for example, three
            // results with one failure give false and show the error.
            boolean uploaded = !results.isEmpty();
            for (UploadResult result : results) {
                uploaded = uploaded && result.isSuccess();
            }

            if (uploaded) {
                // Collects topics whose selected flag is set, in the order they appear in the
                // adapter.
                List<Term> selTerms = new ArrayList<>(topicAdapter.getItemCount());
                for (Term term : topicAdapter.getItems()) {
                    if (term.isSelected()) {
                        selTerms.add(term);
                    }
                }
                submitPost(results, selTerms);
            } else {
                postButton.cancel();
                MessageUtils.showError(requireActivity(), "图片上传失败，请重试.");
            }
        });
    }
}
