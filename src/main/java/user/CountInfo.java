/*
 * Turns one count reply into a value plus an empty flag, so a missing count can be told apart from
 * a real zero.
 */
package user;

import app.model.BaseModel;

import org.json.JSONObject;

/**
 * 某个用户的一项统计数量(作品、获赞、浏览、粉丝、关注)，id 为用户id
 */
public class CountInfo extends BaseModel {
    private int value;
    private boolean empty = true;

    /**
     * Keys: code (0 = success), data.total. A failed or unreadable response gives an empty count.
     */
    public static CountInfo parse(int userId, String json) {
        CountInfo info = new CountInfo();
        info.id = userId;
        try {
            JSONObject object = new JSONObject(json);
            // A missing code reads as -1, which is not success. For example
            // {"code":0,"data":{"total":3}} gives value 3 with empty false, while
            // {"code":0,"data":{}} stays empty with value 0.
            if (object.optInt("code", -1) == 0) {
                JSONObject data = object.optJSONObject("data");
                if (data != null && data.has("total")) {
                    info.value = data.optInt("total");
                    info.empty = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public boolean isEmpty() {
        return empty;
    }

    public int getValue() {
        return value;
    }
}
