/*
 * Parses the list of suggested search words. It checks the API status first, then turns each entry
 * of data.data into a HotWord, keeping their order.
 */
package search;

import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ErrorResult;
import app.model.ListContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索推荐的热词列表
 */
public class SearchResult extends ListContainer<HotWord> {

    /**
     * 解析{code, message, data:{data:[{id, word}]}}，code不为成功时抛出ApiException
     */
    public static SearchResult parse(String json) throws ApiException {
        ApiResult apiResult = ErrorResult.fromJson(json);
        // A non-success status throws with the server's message before the body is read.
        if (!apiResult.isSuccess()) {
            throw ApiException.fromMessage(apiResult.getMessage());
        }
        SearchResult result = new SearchResult();
        try {
            JSONArray array = new JSONObject(json).getJSONObject("data").getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // word is required, so a missing one aborts the whole parse; a missing id becomes
                // 0.
                result.items.add(new HotWord(item.optInt("id"), item.getString("word")));
            }
        } catch (JSONException e) {
            throw ApiException.wrap(e);
        }
        return result;
    }
}
