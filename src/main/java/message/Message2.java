/*
 * Builds one message from a JSON object and exposes its fields through getters. fromJson first
 * reads the status through ApiResult and fills a new instance only when that status reports
 * success. It returns null when the status fails and also when any exception is thrown while
 * parsing, because the catch swallows it. Callers such as MessageList must therefore check for
 * null before using the result.
 */
package message;

import app.article.Article;
import app.article.ArticleData.ArticleType;
import app.model.ApiResult;

import app.exception.ApiException;

import org.json.JSONObject;

import user.User;

/**
 * 消息实体类
 */
public class Message2 extends Article {

    private boolean system;//是否是系统操作的消息
    private int recipientId;//接收消息的用户
    private ArticleType relationModel;//被操作资源的模型 (post或comment)
    private MessageType model;//消息类型(addPost-post新增;removePost-post被系统移除;publishPost-post被系统发布;comment-comment评论；like-like点赞)
    private String content;//消息内容
    private int relationId;//被操作资源的id
    private String relationText;//被操作资源的标题
    private String relationImage;//被操作资源的封面

    public static Message2 fromJson(String json) throws ApiException {

        Message2 result = null;

        try {

            JSONObject object = new JSONObject(json);

            ApiResult apiResult = ApiResult.fromStatusJson(object);
            if (apiResult.isSuccess()) {

                result = new Message2();
                // getInt makes id required: a missing or non-numeric id throws, the catch below
                // swallows the exception and the method returns null.
                result.id = object.getInt("id");
                // Only the value 1 counts as a system message, so an absent field or any other
                // number gives false.
                result.system = object.optInt("is_system", 0) == 1;
                result.recipientId = object.optInt("recipient_id");
                // An unknown or missing relation_model falls back to ArticleType.Article, and the
                // model below likewise falls back to MessageType.None.
                result.relationModel = ArticleType.fromString(object.optString("relation_model"), ArticleType.Article);
                result.setType(ArticleType.Message);
                result.model = MessageType.fromName(object.optString("model"), MessageType.None);
                result.model.modelText = object.optString("model_text", "");
                result.content = object.optString("content");
                result.relationId = object.optInt("relation_id");
                result.relationText = object.optString("relation_text");
                result.relationImage = object.optString("relation_image");
                result.setText(object.optString("create_time"));
                result.setColumnId(object.optString("update_time"));
                result.setAuthorId(object.optString("update_time"));
                result.setVideo(User.parseUser(object.optString("writer"), User.class));
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getContent3() {
        return content;
    }

    public MessageType getModel() {
        return model;
    }

    public int getRelationId() {
        return relationId;
    }

    public String getRelationImage() {
        return relationImage;
    }


    public ArticleType getRelationModel() {
        return relationModel;
    }

    public String getRelationText() {
        return relationText;
    }

    public boolean isSystem() {
        return system;
    }
}
