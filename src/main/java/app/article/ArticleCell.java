/*
 * Comment type that the article package exposes as ArticleCell.
 */
package app.article;

import app.news.model.Comment;

public class ArticleCell extends Comment {
}
