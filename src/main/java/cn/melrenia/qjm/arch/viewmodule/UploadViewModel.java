/*
 * Uploads files through a TaskLoader and reports the outcome through LiveData. uploadByUrl sends
 * one file and always posts an UploadResult to liveData, building an error result when something
 * fails. uploadFiles sends several files and posts the result list to uploadResult, or null on
 * error.
 */
package cn.melrenia.qjm.arch.viewmodule;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import app.base.DataViewModel;
import app.exception.ApiException;
import app.net.ResponseCallback;
import app.model.ApiResult;
import upload.UploadResult;

import cn.melrenia.qjm.common.StringDateUtils;
import cn.talrolor.ui.api.TaskLoader;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.request.UriRequest;

/**
 * 上传
 */
public class UploadViewModel extends DataViewModel<UploadResult> {

    private Callback.Cancelable uploadRequest;
    /**
     * A single loader is shared by both upload methods for the life of this view model.
     */
    private TaskLoader uploadApi = new TaskLoader();
    /**
     * Batch results go here, separate from the inherited liveData that carries single uploads.
     */
    private MutableLiveData<List<UploadResult>> uploadResult = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
        if (uploadRequest != null && !uploadRequest.isCancelled()) {
            uploadRequest.cancel();
        }
    }

    public MutableLiveData<List<UploadResult>> getUploadResult() {
        return uploadResult;
    }

    /**
     * A blank url posts an ERR_Base result without calling the loader. An ApiException thrown
     * synchronously by loadSingle becomes an ERR_UnKnow result, so observers always receive a
     * non-null UploadResult.
     */
    public void uploadByUrl(@NonNull String url) {
        if (!StringDateUtils.isBlankOrNull(url)) {
            try {
                uploadApi.loadSingle(url, new ResponseCallback<UploadResult>() {
                    @Override
                    public void onErr(String message) {
                        liveData.setValue((UploadResult) new UploadResult().setError(ApiResult.ResultCode.ERR_Base, "错误：" + message));
                    }

                    @Override
                    public void onSucc(UploadResult result, @Nullable UriRequest request) {
                        // A reply whose isSuccess is false goes to onErr, so its message is posted
                        // as an ERR_Base error with the same prefix as transport errors.
                        if (result.isSuccess()) {
                            liveData.setValue(result);
                        } else {
                            onErr(result.getMessage());
                        }
                    }
                });
            } catch (ApiException e) {
                e.printStackTrace();
                liveData.setValue((UploadResult) new UploadResult().setError(ApiResult.ResultCode.ERR_UnKnow, "未知错误：" + e.getMessage()));
            }
        } else {
            liveData.setValue((UploadResult) new UploadResult().setError(ApiResult.ResultCode.ERR_Base, "错误：参数数据不完整"));
        }
    }

    /**
     * 上传多个文件
     *
     * @param needCompress
     *            是否进行压缩
     * @param files
     *            待上传的文件
     */
    public void uploadFiles(boolean needCompress, @NonNull final String... files) throws ApiException {
        try {
            uploadApi.loadMany(new ResponseCallback<List<UploadResult>>() {
                @Override
                public void onErr(String message) {
                    LogUtil.e("出错了:" + message);
                    uploadResult.setValue(null);
                }

                @Override
                public void onSucc(List<UploadResult> result, @Nullable UriRequest request) {
                    if (result != null && result.size() == files.length) {
                        uploadResult.setValue(result);
                    } else {
                        throw new RuntimeException("文件上传失败,请重试.");
                    }
                }
            }, needCompress, files);
        } catch (ApiException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
