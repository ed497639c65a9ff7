/*
 * News entity and its JSON parser. parseNewsItem is the common parser for list items and for
 * subclasses such as ArticleDetail and Comment. It creates an instance of the requested class and
 * may hand off to a type-specific parser when plain NewsItem is requested. Otherwise it maps the
 * server keys onto article setters and builds the cover list, the author and a Redirect for
 * navigation. getCategoryId reads back the object that parse stores through setVideo.
 */
package app.news.model;

import androidx.annotation.Nullable;

import app.article.Article;
import app.article.ArticleData;

import app.model2.PostInfo;

import app.exception.ApiException;

import cn.melrenia.qjm.common.JsonTypeChecker;
import cn.melrenia.qjm.common.StringDateUtils;

import user.User;

import link.redirect.Redirect;

import model.video.LiveInfo;
import model.video.VodInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import special.SpecialContent;

/**
 * 新闻实体
 */
public class NewsItem extends Article<NewsItem> {

    /* 获取该资讯所归属的分类ID */
    public int getCategoryId() {
        // Returns the id of whatever object is stored through setVideo, which parseNewsItem fills
        // from the "user" key.
        return getVideo().getId();
    }

    /**
     * 将json字符串转换成 NewsItem 对象
     */
    @Nullable
    public static <RESULT extends Article> RESULT parseNewsItem(String json, Class<RESULT> clazz) throws ApiException {
        // Blank input gives null, so every caller must handle a null result.
        if (StringDateUtils.isBlankOrNull(json)) {
            return null;
        }
        RESULT data = null;
        try {
            JSONObject root = new JSONObject(json);
            // The instance is created before any checks, so clazz needs an accessible no-arg
            // constructor; otherwise the reflection exception is wrapped below.
            data = clazz.newInstance();
            //跳过无效的json节点
            if (root.optString("id", "").equalsIgnoreCase("null")) {
                return null;
            }

            /* 赋值 */
            data.setId(root.optInt("id"));

            String publishMode = root.optString("post_status");//文章发布模式
            data.setPublishMode(ArticleData.PublishMode.fromString(publishMode, ArticleData.PublishMode.Publish));

            String articleTypeName = root.optString("post_model");
            data.setType(ArticleData.ArticleType.fromString(articleTypeName, ArticleData.ArticleType.Article));

            // The type-specific shortcuts apply only when exactly NewsItem is requested. If the
            // specific parser returns null, parsing falls through to the generic path below.
            if (data.getType() == ArticleData.ArticleType.Special && clazz.getName().equalsIgnoreCase(NewsItem.class.getName())) {
                //直接使用专题解析
                SpecialContent sc = SpecialContent.parse(json);
                if (sc != null) {
                    return (RESULT) sc;
                }
            }


            if (data.getType() == ArticleData.ArticleType.Video && clazz.getName().equalsIgnoreCase(NewsItem.class.getName())) {
                //直接使用点播解析
                VodInfo vodInfo = VodInfo.parse(json);
                if (vodInfo != null) {
                    return (RESULT) vodInfo;
                }
            }

            if (data.getType() == ArticleData.ArticleType.Live && clazz.getName().equalsIgnoreCase(NewsItem.class.getName())) {
                //直接使用直播解析
                LiveInfo liveInfo = LiveInfo.parse(json);
                if (liveInfo != null) {
                    return (RESULT) liveInfo;
                }
            }

            // The "now" article type is handed to PostInfo.
            if (data.getType() == ArticleData.ArticleType.Now && clazz.getName().equalsIgnoreCase(NewsItem.class.getName())) {
                PostInfo liveInfo = PostInfo.fromJson(json);
                if (liveInfo != null) {
                    return (RESULT) liveInfo;
                }
            }

            // post_field is numeric; absent or unknown values give Normal.
            int fieldType = root.optInt("post_field", ArticleData.ArticleCategory.Normal.value);
            data.setCategory(ArticleData.ArticleCategory.fromValue(fieldType, ArticleData.ArticleCategory.Normal));

            String postLayout = root.optString("post_cover_type");
            data.setMode(ArticleData.ArticleLayout.fromString(postLayout, ArticleData.ArticleLayout.TYPE_DEFAULT));

            data.setTitle(root.optString("title"));//设置文章标题

            String text = root.optString("inputtime");
            data.setText(text);

            // publish_time is stored through setAuthorId and update_time through setColumnId, both
            // as strings defaulting to "0".
            String authorId = root.optString("publish_time", "0");//发布时间
            data.setAuthorId(authorId);

            String columnId = root.optString("update_time", "0");//设置更新时间
            data.setColumnId(columnId);

            // Server keys map to setters by position, not by name: hit to praise count, likeCount
            // to rank, shareCount to like count, object_order to count, and post_parent to read
            // count.
            data.setCommentCount(root.optInt("commentCount"));//文章评论数
            data.setPraiseCount(root.optInt("hit"));//文章浏览数
            data.setRank(root.optInt("likeCount"));//点赞数
            data.setLikeCount(root.optInt("shareCount"));//转发数
            data.setCount(root.optInt("object_order"));//设置该资讯对应的排序顺序ID
            data.setShareUrl(root.optString("url"));
            data.setContent(root.optString("desc"));
            data.setReadCount(root.optInt("post_parent"));
            data.setLinkUrl(root.optString("post_link"));//设置文章链接

            //hit_action 为 jump 或 yes 时，改用 jump_url
            String jumpAction = root.optString("hit_action", "");
            // Matching is case-insensitive; for "jump" or "yes" the share URL set from "url" above
            // is replaced by jump_url.
            if (jumpAction.equalsIgnoreCase("jump") || jumpAction.equalsIgnoreCase("yes")) {
                data.setShareUrl(root.optString("jump_url"));
            }

            // post_cover may be a JSON object keyed "0", "1", … or a JSON array. The object form
            // is read by keys 0 to length-1, and blank paths are skipped in both forms.
            String images = root.optString("post_cover");//多图 数据:{"0":"image1","1":"image2","2","image3"}
            if (JsonTypeChecker.isJsonObject(images)) {
                JSONObject obj = new JSONObject(images);
                int len = obj.length();
                for (int i = 0; i < len; i++) {
                    String filePath = obj.optString(String.valueOf(i));
                    if (!StringDateUtils.isBlankOrNull(filePath)) {
                        data.getNames().add(filePath);
                    }
                }
            } else if (JsonTypeChecker.isJsonArray(images)) {
                JSONArray arr = new JSONArray(images);
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    String filePath = arr.optString(i);
                    if (!StringDateUtils.isBlankOrNull(filePath)) {
                        data.getNames().add(filePath);
                    }
                }
            }
            //设置封面
            if (data.getNames().size() > 0) {
                // The first collected image becomes the cover URL; with no images the URL is left
                // unset.
                data.setUrl((String) data.getNames().get(0));//取第一个图片作为缩略图
            }

            User author = User.parseUser(root.optString("user"), User.class);
            data.setVideo(author);

            // The Redirect is built from the id and the final share URL. The title, thumb, post id
            // and content model are added only when the redirect does not already carry them, so
            // values parsed from the URL win.
            Redirect redirect = Redirect.parse(data.getId(),data.getShareUrl(),false);
            if (!redirect.toBundle().containsKey("title")) {
                redirect.putParam("title", data.getTitle());
            }
            if (!redirect.toBundle().containsKey("thumb")) {
                redirect.putParam("thumb", data.getSummary());
            }
            if (!redirect.toBundle().containsKey("post_id")) {
                redirect.putParam("post_id", String.valueOf(data.getId()));
            }
            if (!redirect.toBundle().containsKey("contentModel")) {
                redirect.putParam("contentModel", data.getType().getValue());
            }
            data.setMedia(redirect);

            return data;
        } catch (JSONException | IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();
            throw ApiException.wrap(new RuntimeException("解析列表页节点出错了:" + e.getMessage()));
        }
    }
}
