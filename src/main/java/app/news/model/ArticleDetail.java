/*
 * Detail-page article model. parseDetail takes the response's "data" object and has
 * NewsItem.parseNewsItem fill the common article fields into an instance of the requested class.
 * It then adds body content, tags, likes and the numeric ids, and attaches an author User. Any
 * failure, including a missing "data" object, leaves as ApiException.
 */
package app.news.model;

import androidx.annotation.Nullable;

import app.article.Article;

import app.term.Term;

import app.exception.ApiException;

import like.LikeItem;

import user.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 详情页的新闻项
 */
public class ArticleDetail extends Article<ArticleDetail> {

    /**
     * 文章源id
     */
    protected int sourceId;

    /**
     * 内容
     */
    protected String content;

    /**
     * Read from the "rid" key.
     */
    protected int resourceId;

    /**
     * 标签
     */
    protected List<Term> tags = new ArrayList<>();

    /**
     * 点赞信息
     */
    protected List<LikeItem> likes = new ArrayList<>();

    /**
     * Read from the "uid" key.
     */
    protected int userId;

    @Nullable
    public static <T extends ArticleDetail> T parseDetail(String json, Class<T> clazz) throws ApiException {
        try {
            JSONObject root = new JSONObject(json).optJSONObject("data");
            // Because clazz is not NewsItem itself, the special, video, live and "now" shortcuts
            // in parseNewsItem are skipped and the generic path fills this bean. A null result
            // (blank JSON or an id of "null") makes the next line throw, which the catch turns
            // into ApiException.
            T bean = NewsItem.parseNewsItem(root.toString(), clazz);

            bean.content = root.optString("post_content");
            String author_name = root.optString("author_nickname");
            String avatar = root.optString("author_avatar");
            JSONArray arr = root.optJSONArray("tag");
            // Tag and like arrays are optional; each entry is parsed from its string form and
            // entries that parse to null are skipped.
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String obj = arr.getString(i);
                    Term term = Term.fromJson(obj);
                    if (term != null) {
                        bean.tags.add(term);
                    }
                }
            }

            arr = root.optJSONArray("likeData");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String obj = arr.getString(i);
                    LikeItem like = LikeItem.parse(obj);
                    if (like != null) {
                        bean.likes.add(like);
                    }
                }
            }

            bean.sourceId = root.optInt("sid");
            bean.userId = root.optInt("uid");
            bean.resourceId = root.optInt("rid");

            User user = new User();
            // The author user's id is set from "sid", the source id, while the name and avatar
            // come from the author_* keys.
            user.setId(bean.sourceId);
            user.setTitle(author_name);
            user.setUrl(avatar);
            // The author goes through setVideo, the same slot parseNewsItem fills from "user", so
            // this replaces that value.
            bean.setVideo(user);
            return bean;
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
    }


    public String getContent2() {
        return content;
    }

    public void setContent2(String content) {
        this.content = content;
    }

    public List<LikeItem> getLikes() {
        return likes;
    }

    public int getSourceId() {
        return sourceId;
    }

    public List<Term> getTags() {
        return tags;
    }
}
