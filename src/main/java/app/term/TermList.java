/*
 * Parses a paged API response into a list of Terms. Success is first checked through ErrorResult,
 * and the payload sits under "data", with "total" and a nested "data" array. Each element goes
 * through Term.fromJson, and the collected list is then sorted in ascending order of getCount.
 */
package app.term;

import androidx.annotation.Nullable;

import app.article.Article;

import app.model.ApiResult;
import app.model.ErrorResult;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class TermList extends Article<Term> {
    /**
     * Total item count reported by the server, not the size of the parsed list; 0 when absent.
     */
    private int total;

    @Nullable
    public static TermList parseList(String json) throws ApiException {
        TermList info = new TermList();
        try {
            ApiResult result = ErrorResult.fromJson(json);
            if (result.isSuccess()) {
                JSONObject object = new JSONObject(json).getJSONObject("data");
                info.total = object.optInt("total", 0);
                // A missing array leaves the list empty without an error.
                JSONArray arr = object.optJSONArray("data");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Each element's text is parsed again by Term.fromJson, whose ApiException
                        // propagates out of this method.
                        String itemString = arr.getString(i);
                        Term item = Term.fromJson(itemString);
                        if (item != null) {
                            info.getPictures().add(item);
                        }
                    }
                }
            } else {
                // A non-success result is only logged, and the method still returns an empty list
                // with total 0.
                LogUtil.e("服务器端接口返回错误,code:" + result.getCode().code + ",message: " + result.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw ApiException.wrap(new RuntimeException("解析新闻列表页出现错误：" + e.getMessage()));
        }
        if (!StringDateUtils.isEmpty(info.getPictures())){
            Collections.sort(info.getPictures(), new Comparator<Term>() {
                @Override
                public int compare(Term o1, Term o2) {
                    // Ascending order, so counts 5 and 2 give the term with 2 first.
                    int count = o1.getCount() - o2.getCount();
                    return count;
                }
            });
        }
        return info;
    }
}
