/*
 * Parses post-detail JSON into a PostModel through the shared ArticleDetail parser.
 */
package app.model2;

import app.exception.ApiException;
import app.news.model.ArticleDetail;

public class PostModel extends ArticleDetail {


    public static PostModel fromJson(String content) throws ApiException {
        return parseDetail(content, PostModel.class);
    }
}
