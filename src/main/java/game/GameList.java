/*
 * Builds a game list from a JSON response, copying each object of the data array into a GameItem
 * in array order.
 */
package game;

import app.article.ArticleWrapper;
import app.exception.ApiException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏列表
 */
public class GameList extends ArticleWrapper<GameItem> {

    /**
     * Keys: data[] of {id, title, description, picture, url, login_required}.
     */
    public static GameList parse(String json) throws ApiException {
        GameList list = new GameList();
        try {
            // A missing or non-array data key yields an empty list rather than an error.
            JSONArray array = new JSONObject(json).optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    GameItem item = new GameItem();
                    item.setId(object.optInt("id"));
                    item.setTitle(object.optString("title"));
                    item.setContent(object.optString("description"));
                    // The picture key is stored through setUrl, and the url key is stored through
                    // setLinkUrl.
                    item.setUrl(object.optString("picture"));
                    item.setLinkUrl(object.optString("url"));
                    item.loginRequired = object.optBoolean("login_required");
                    list.getItems().add(item);
                }
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON or an array element that is not an object, is
            // rethrown as ApiException, so no partial list is returned.
            throw ApiException.wrap(e);
        }
        return list;
    }
}
