/*
 * Lets the user pick device images from a grid and returns their file paths. onCreate reads the
 * RequestConfig, seeds selectedPaths from any preselected paths, sets up the grid and asks for
 * read permission. Only after permission is granted does loadImages query the media store in a
 * background task and fill images. Clicks go through onImageClick: in single-select mode it
 * returns at once; otherwise it toggles the path, capped at maxCount. finishWithResult puts
 * selectedPaths into the result under select_result.
 */
package org.quatano.imagepicker;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;

import org.quatano.imagepicker.entry.RequestConfig;
import org.xutils.common.task.AbsTask;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permission.PermissionHelper;

/**
 * 图片选择器
 * <p>
 * 从设备的图片中选择，配置由 key_config(RequestConfig) 传入，选中的文件路径以 select_result 返回。
 */
public class ImageSelectorActivity extends BaseActivity {

    @ViewInject(R.id.rv_images)
    private RecyclerView imageListView;
    @ViewInject(R.id.btn_confirm)
    private TextView confirmButton;

    /**
     * Not null after onCreate, because a missing extra falls back to a default RequestConfig.
     */
    private RequestConfig config;
    /**
     * Paths in media-store order, newest first; the whole list is replaced when the query
     * finishes.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Holds the selected paths in click order. The same list object is sent back as the result,
     * and seeding it from the config makes an earlier selection show as checked.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getIntent().getParcelableExtra("key_config");
        if (config == null) {
            config = new RequestConfig();
        }
        if (config.selectedPaths != null) {
            selectedPaths.addAll(config.selectedPaths);
        }
        if (windowTitleView != null) {
            windowTitleView.setText("选择图片");
        }
        // A column count of 0 or less falls back to 3. Each cell is the screen width divided by
        // the span, so 1080 px over 3 columns gives 360 px cells.
        int spanCount = config.columnCount > 0 ? config.columnCount : 3;
        adapter = new ImageAdapter(StorageUtils.getScreenWidth() / spanCount);
        imageListView.setLayoutManager(new GridLayoutManager(this, spanCount));
        imageListView.setAdapter(adapter);
        // 单选时点选即返回，不需要完成按钮
        confirmButton.setVisibility(config.multiSelect ? View.VISIBLE : View.GONE);
        // Runs after the visibility change so the button starts disabled with plain text when
        // nothing is preselected.
        updateConfirmText();

        // API 33 and up use the image-only media permission; older versions need external storage
        // read.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        PermissionHelper.requestPermission(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                loadImages();
            }

            @Override
            public void onDenied() {
                IntentRouter.toastWithDuration(ImageSelectorActivity.this, "由于App无法获取读取相册的权限，所以无法选择图片.", 3000);
                // Denial closes the picker without setting a result, so the caller receives a
                // cancelled result.
                finish();
            }
        }, "获取读取相册权限说明：读取手机中的图片,以提供您选择图片.", true, false, permission);
    }

    /**
     * 查询设备中的图片，最新的在前
     */
    private void loadImages() {
        x.task().start(new AbsTask<List<String>>() {
            @Override
            protected List<String> doBackground() throws Throwable {
                List<String> paths = new ArrayList<>();
                // Only rows with a size above 0 are requested, newest by DATE_ADDED first.
                // Try-with-resources closes the cursor even when an error is thrown.
                try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.SIZE + ">0", null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                    if (cursor != null) {
                        int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(column);
                            // Paths whose file no longer exists are dropped, so the grid lists
                            // only files present at query time.
                            if (path != null && new File(path).exists()) {
                                paths.add(path);
                            }
                        }
                    }
                }
                return paths;
            }

            @Override
            protected void onSuccess(List<String> result) {
                // Clearing first keeps a repeated load from duplicating entries.
                images.clear();
                images.addAll(result);
                adapter.notifyDataSetChanged();
                if (images.isEmpty()) {
                    IntentRouter.toast(ImageSelectorActivity.this, "没有找到图片.");
                }
            }

            @Override
            protected void onError(Throwable ex, boolean isCallbackError) {
                ex.printStackTrace();
                IntentRouter.toast(ImageSelectorActivity.this, "读取图片出错:" + ex.getMessage());
            }
        });
    }

    private void updateConfirmText() {
        // For example, two picks with maxCount 9 show 完成(2/9); with no picks, the button is
        // disabled.
        confirmButton.setText(selectedPaths.isEmpty() ? "完成" : "完成(" + selectedPaths.size() + "/" + config.maxCount + ")");
        confirmButton.setEnabled(!selectedPaths.isEmpty());
    }

    private void onImageClick(int position) {
        String path = images.get(position);
        // In single-select mode any click replaces the selection and returns immediately.
        if (!config.multiSelect) {
            selectedPaths.clear();
            selectedPaths.add(path);
            finishWithResult();
            return;
        }
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (selectedPaths.size() >= config.maxCount) {
            IntentRouter.toast(this, "最多只能选择" + config.maxCount + "张图片");
            return;
        } else {
            selectedPaths.add(path);
        }
        // Only the clicked cell rebinds, which refreshes its checkbox from selectedPaths.
        adapter.notifyItemChanged(position);
        updateConfirmText();
    }

    @Event(R.id.btn_confirm)
    private void onConfirmClick(View view) {
        // Guards against returning an empty result even though the button is disabled in that
        // state.
        if (!selectedPaths.isEmpty()) {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra("select_result", selectedPaths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean isThemeEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.image_selector_main;
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        private final int itemSize;
        private final ImageLoader imageLoader = new ImageLoader(ImageSelectorActivity.this);

        ImageAdapter(int itemSize) {
            this.itemSize = itemSize;
        }

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.image_selector_grid_item, parent, false);
            // Setting the height to the column width makes the cells square.
            view.getLayoutParams().height = itemSize;
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            String path = images.get(position);
            imageLoader.load(holder.imageView, path, itemSize, itemSize);
            holder.checkBox.setVisibility(config.multiSelect ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(selectedPaths.contains(path));
            // The adapter position is read at click time rather than captured at bind time, so it
            // stays correct after items shift.
            holder.itemView.setOnClickListener(v -> onImageClick(holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }

    private static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final CheckBox checkBox;

        ImageHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.im_image);
            checkBox = itemView.findViewById(R.id.cb_select);
        }
    }
}
