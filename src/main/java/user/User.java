/*
 * Models an author as an Article. parseUser fills a fresh instance of the requested subclass from
 * one JSON object, and the link of the result points at a home page address built from the user's
 * id.
 */
package user;

import app.article.Article;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;

/**
 * 内容作者/列表中的用户。昵称存在 title，头像存在 summary(getPicture)。
 */
public class User extends Article<User> {
    private int sortOrder;
    private int fansCount;
    private int worksCount;
    private boolean followed;

    /**
     * 用户主页地址
     */
    public static String getHomePageUrl(int userId) {
        return "https://h5.app.example/#/profile/user/" + userId;
    }

    /**
     * Only 1 and 2 have their own names; 0 and every other code fall to the default.
     */
    public static String getUserTypeName(int userType) {
        switch (userType) {
            case 1:
                return "认证用户";
            case 2:
                return "机构用户";
            default:
                return "普通用户";
        }
    }

    /**
     * Keys: id, nickname, avatar, sort, fans_count, works_count, followed. Blank or bad json gives
     * an empty user (id 0), never null, so the author of a parsed item is always set.
     */
    public static <T extends User> T parseUser(String json, Class<T> clazz) {
        T result = null;
        try {
            result = clazz.newInstance();
            if (!StringDateUtils.isBlankOrNull(json)) {
                JSONObject object = new JSONObject(json);
                // Assigned to a User variable because private fields such as sortOrder cannot be
                // reached through the type variable T. Note that the avatar is stored with setUrl.
                User user = result;
                user.setId(object.optInt("id"));
                user.setTitle(object.optString("nickname"));
                user.setUrl(object.optString("avatar"));
                user.sortOrder = object.optInt("sort");
                user.fansCount = object.optInt("fans_count");
                user.worksCount = object.optInt("works_count");
                user.followed = object.optBoolean("followed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A user's link is the home page.
     */
    @Override
    public String getLinkUrl() {
        // Id 0, as in an empty parsed user, still yields an address, ending in 0.
        return getHomePageUrl(getId());
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getFansCount() {
        return fansCount;
    }

    public int getWorksCount() {
        return worksCount;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(Boolean followed) {
        // A null Boolean counts as not followed.
        this.followed = followed != null && followed;
    }

    public boolean hasAttachment() {
        return getItemCount() > 0;
    }
}
