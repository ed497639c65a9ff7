/*
 * Parses a message list response into a MessageList. A failed status is thrown as an ApiException
 * carrying the server message. Otherwise each element of the array at data.data is parsed by
 * Message2.fromJson, and null results are skipped.
 */
package message;

import app.article.ArticleWrapper;
import app.model.ApiResult;
import app.model.ErrorResult;

import app.exception.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends ArticleWrapper<Message2> {

    public static MessageList fromJson(String json) throws ApiException {

        final MessageList result = new MessageList();

        try {

            final ApiResult err = ErrorResult.fromJson(json);
            if (!err.isSuccess()) {
                throw ApiException.fromMessage(err.getMessage());
            }

            JSONObject object = new JSONObject(json);
            object = object.getJSONObject("data");

            // A missing inner array yields an empty list, while a missing outer data object makes
            // getJSONObject throw and ends in the catch below.
            final JSONArray arr = object.optJSONArray("data");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    final Message2 message = Message2.fromJson(arr.getString(i));
                    if (message != null) {
                        result.getItems().add(message);
                    }
                }
            }

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
            throw ApiException.fromCause(new RuntimeException("解析列表页出现错误：" + e.getMessage()));
        }
    }

}
