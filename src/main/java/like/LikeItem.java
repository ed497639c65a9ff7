/*
 * Parses one like record from JSON into an id and the user who liked, whose nested object is
 * handed to User.parseUser.
 */
package like;

import app.model.BaseModel;

import org.json.JSONObject;

import user.User;

/**
 * 一条点赞记录：点赞的用户
 */
public class LikeItem extends BaseModel {
    private User user;

    /**
     * Keys: id, user (a user object, see User.parseUser). Bad json gives null.
     */
    public static LikeItem parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            LikeItem item = new LikeItem();
            item.id = object.optInt("id");
            item.user = User.parseUser(object.optString("user"), User.class);
            return item;
        } catch (Exception e) {
            // Any parse failure is printed and turned into null, so callers must check the result.
            e.printStackTrace();
            return null;
        }
    }

    public User getUser() {
        return user;
    }
}
