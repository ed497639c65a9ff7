/*
 * A view model that loads an article by id or publishes a new post through `PostService`. It
 * pushes the returned string into the inherited `liveData`, or null on error. Only the most
 * recently started request is kept in `task`. That one request is cancelled when the view model is
 * cleared.
 */
package net.rentarex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.article.ArticleData;
import app.base.DataViewModel;
import app.news.model.ArticleDetail;
import app.post.PostService;
import app.term.Term;
import upload.UploadResult;
import callback.Callback2;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

public class RequestViewModel extends DataViewModel<String> {
    private MutableLiveData<int[]> result;
    private Callback.Cancelable task;
    public RequestViewModel() {
        super();
        result = new MutableLiveData<>();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (task!=null) {
            task.cancel();
            task=null;
        }
    }

    /**
     * 加载文章
     */
    public void load(int id) {
        PostService service = new PostService();
        task = service.loadDetail(id,new Callback2<String>() {
            @Override
            public void onSuccess(boolean fromCache, String data) {
                liveData.setValue(data);
            }

            @Override
            public void onError(String message) {
                LogUtil.e(message);
                // A null value is the signal observers get for a failed load.
                liveData.setValue(null);
            }
        });
    }

    public void submit(@NonNull ArticleData.ArticleType type,
                       String title, String contnet,
                       @Nullable List<Term> terms, List<UploadResult> uploadResultList) {
        ArticleDetail articleDetail = new ArticleDetail();
        articleDetail.setType(type);
        articleDetail.setContent2(contnet);
        articleDetail.setTitle(title);
        // The names list is cleared first, so it ends up holding only the URLs of the uploads
        // passed in, in the order given.
        articleDetail.getNames().clear();

        if (uploadResultList!=null) {
            for (UploadResult item:uploadResultList) {
                articleDetail.getNames().add(item.getUrl());
            }
        }

        // `ids` stays null when `terms` is null or empty. For example, terms with ids 4 and 9 give
        // [4, 9].
        int []ids = null;
        if (terms!=null &&
                terms.size()>0) {
            ids = new int[terms.size()];
            for (int i = 0; i < terms.size(); i++) {
                ids[i] = terms.get(i).getId();
            }
        }

        PostService service = new PostService();
        task = service.publish(articleDetail,ids,new Callback2<String>() {
            @Override
            public void onSuccess(boolean fromCache, String data) {
                liveData.setValue(data);
            }

            @Override
            public void onError(String message) {
                LogUtil.e("发生错误:" + message);
                // Failed publishes are reported to observers the same way failed loads are, as
                // null.
                liveData.setValue(null);
            }
        });
    }
}
