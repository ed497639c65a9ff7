/*
 * An article entry with one extra flag, filled by GameList.parse from login_required.
 */
package game;

import app.article.Article;

/**
 * 游戏列表的一项：标题、简介(content)、图标(picture)、链接(linkUrl)
 */
public class GameItem extends Article<GameItem> {
    boolean loginRequired;

    public boolean isLoginRequired() {
        return loginRequired;
    }
}
