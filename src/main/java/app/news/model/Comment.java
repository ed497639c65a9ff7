/*
 * Parses one comment. NewsItem.parseNewsItem fills the shared article fields into a Comment.
 * Comment-specific keys then add the association id, parent id and reply flag, text, status, an
 * optional image and the author. Any failure becomes ApiException.
 */
package app.news.model;

import androidx.annotation.Nullable;

import app.article.Article;
import app.article.ArticleData;

import app.exception.ApiException;

import upload.UploadResult;

import cn.melrenia.qjm.common.StringDateUtils;

import user.User;

import org.json.JSONObject;

/**
 * 评论
 */
public class Comment extends Article {
    /**
     * 评论的内容
     */
    private String content;

    /**
     * Read from the "associationId" key; 0 when absent.
     */
    private int associationId;

    /**
     * 父级评论ID
     */
    private int commentParent;

    /**
     * 是否是回复
     */
    private boolean reply;

    /**
     * 评论图片
     */
    private UploadResult image;

    @Nullable
    public static Comment parse(String json) throws ApiException {
        try {
            JSONObject root = new JSONObject(json);
            // The generic parse runs on the same JSON with clazz Comment, so none of the
            // type-specific shortcuts apply. If it returns null, the field writes below throw and
            // the catch wraps that as ApiException.
            Comment data = NewsItem.parseNewsItem(json, Comment.class);

            data.associationId = root.optInt("associationId");
            data.commentParent = root.optInt("comment_parent");
            // A comment counts as a reply exactly when comment_parent is positive; a missing key
            // gives 0, so not a reply.
            data.reply = data.commentParent > 0;

            data.content = root.optString("content");

            int author_id = root.optInt("author_id");
            String author_name = root.optString("author_name");
            String author_avatar = root.optString("author_avatar");
            String publishMode = root.optString("status");
            // The "status" key replaces the publish mode parseNewsItem took from "post_status"; an
            // unrecognised value falls back to Publish.
            data.setPublishMode(ArticleData.PublishMode.fromString(publishMode, ArticleData.PublishMode.Publish));


            String image = root.optString("image");
            // An image object exists only when "image" is non-blank, so getImage returns null for
            // text-only comments; its id reuses the comment's id.
            if (!StringDateUtils.isBlankOrNull(image)) {
                data.image = new UploadResult();
                data.image.setId(data.getId());
                data.image.setImageUrl(image);
            }

            User user = new User();
            user.setId(author_id);
            user.setTitle(author_name);
            user.setUrl(author_avatar);
            // The author built from the author_* keys replaces the "user" author set by the
            // generic parse.
            data.setVideo(user);
            return data;
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
    }

    public UploadResult getImage() {
        return image;
    }

    public void setImage(UploadResult image) {
        this.image = image;
    }

    public String getContent4() {
        return content;
    }

    public void setContent3(String content) {
        this.content = content;
    }

    public int getCommentParent() {
        return commentParent;
    }

    public void setCommentParent(int commentParent) {
        this.commentParent = commentParent;
    }

    public int getAssociationId() {
        return associationId;
    }

    public void setAssociationId(int associationId) {
        this.associationId = associationId;
    }

    public boolean isReply() {
        return reply;
    }
}
