/*
 * Parses a video-address response. The envelope is checked first through ErrorResult, and then
 * videoSource and postId are read from data. isValid needs both a non-blank source and a positive
 * id, so a response without postId, which defaults to 0, counts as invalid.
 */
package model.video;

import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ErrorResult;
import app.model.BaseModel;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;

public class VideoInfo extends BaseModel {
    /**
     * 视频地址
     */
    private String videoSource;


    public static VideoInfo parse(String json) throws ApiException {
        try {

            ApiResult result = ErrorResult.fromJson(json);
            // A server-reported failure surfaces as an ApiException carrying the server message.
            // The catch below rethrows it unchanged instead of turning it into null.
            if (!result.isSuccess()) {
                throw ApiException.wrapError(new RuntimeException(result.getMessage()));
            }
            JSONObject jsonObject = new JSONObject(json);
            // getJSONObject throws when "data" is missing. That, and every other exception here,
            // apart from an ApiException, makes parse return null.
            JSONObject data = jsonObject.getJSONObject("data");
            VideoInfo item = new VideoInfo();
            item.videoSource = data.optString("videoSource");
            item.id = data.optInt("postId", 0);
            return item;

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public boolean hasVideoSource() {
        return !StringDateUtils.isBlankOrNull(this.videoSource);
    }


    public String getVideoSource() {
        return videoSource;
    }


    public boolean isValid() {
        return hasVideoSource() && this.id > 0;
    }

}
