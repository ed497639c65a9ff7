/*
 * Receives the string returned by the page's share script and parses it as JSON. It then builds a
 * NewsItem from the url, description, image, title and id fields and passes it to
 * IntentRouter.shareItem. A blank string does nothing, and malformed JSON is only logged.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet;

import android.webkit.ValueCallback;

import app.news.model.NewsItem;

import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

class ShareCallback implements ValueCallback<String> {
    final WebHeaderMoreMenuFragment fragment;

    ShareCallback( WebHeaderMoreMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceiveValue(String value) {
        if (!StringDateUtils.isBlankOrNull(value)) {
            JSONObject  shareObj = null;
            try {
                shareObj = new JSONObject(value);
                NewsItem data = new NewsItem();
                data.setShareUrl(shareObj.optString("url"));
                data.setContent(shareObj.optString("description"));
                // The image address is stored with setUrl, while the page link goes to
                // setShareUrl.
                data.setUrl(shareObj.optString("image"));
                data.setTitle(shareObj.optString("title"));
                // A missing or non-numeric id becomes 0, and missing string fields become empty
                // strings through optString.
                data.setId(shareObj.optInt("id",0));
                IntentRouter.shareItem(data, null);
            } catch (JSONException e) {
                LogUtil.e("获取web类型的分享出错了：" + e.getMessage());
            }
        }
    }
}
