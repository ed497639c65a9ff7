/*
 * Field holder for article data, plus the enums that translate server wire values to Java
 * constants. Each enum stores its wire value, returns it from toString, and offers a lookup that
 * falls back to a default supplied by the caller for unknown input. The string lookups also return
 * that default for blank or null input. Fields are protected so that Article and ArticleWrapper,
 * which share this package, read and write them directly.
 */
package app.article;

import androidx.annotation.NonNull;

import app.common.extra.ExtraInfo;
import app.model.BaseModel;
import app.model.ConfigNode;
import user.User;
import cn.melrenia.qjm.common.StringDateUtils;
import link.redirect.Redirect;

import java.util.ArrayList;
import java.util.List;

public class ArticleData extends BaseModel {

    public enum ArticleLayout {
        TYPE_COMPACT_TEXT("compactText"),  //紧凑文本
        TYPE_TEXT("text"),
        TYPE_PICTURES("multiplePicture"),
        TYPE_BIG_PICTURE("bigPicture"),
        TYPE_DEFAULT("singlePicture"),
        TYPE_XSQ("xsq"),
        TYPE_RECOMMEND_AUTHORS("recommendAuthors"),
        TYPE_INDEX_LIST_SPECIAL("index_special"),
        TYPE_VOD("vod"),
        ;

        /**
         * The wire value. toString returns it and fromString matches against it.
         */
        public final String value;

        ArticleLayout(String name) {
            this.value = name;
        }

        @Override
        @NonNull
        public String toString() {
            return value;
        }

        public static ArticleLayout fromString(String value, ArticleLayout defaultValue) {
            if (StringDateUtils.isBlankOrNull(value)) {
                return defaultValue;
            }
            // Because "compactText" is parsed as TYPE_TEXT, fromString never returns
            // TYPE_COMPACT_TEXT. That layout can only be set directly, for example through
            // setMode.
            if (value.equals(ArticleLayout.TYPE_COMPACT_TEXT.value)) {
                // 紧凑文本按文本模式解析
                return ArticleLayout.TYPE_TEXT;
            }
            ArticleLayout[] values = ArticleLayout.values();
            for (ArticleLayout item : values) {
                // The comparison is exact and case-sensitive, so "Text" does not match "text" and
                // yields the default.
                if (item.value.equals(value)) {
                    return item;
                }
            }

            return defaultValue;
        }
    }

    public enum PublishMode {
        Publish("publish"),
        trial("trial"),
        ;

        public final String value;

        PublishMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static PublishMode fromString(String value, PublishMode defaultValue) {
            if (StringDateUtils.isBlankOrNull(value)) {
                return defaultValue;
            }

            PublishMode[] values = PublishMode.values();
            for (PublishMode item : values) {
                // Case-sensitive as well: "Publish" does not match "publish" and returns the
                // default.
                if (item.getValue().equals(value)) {
                    return item;
                }
            }

            return defaultValue;
        }

        @Override
        @NonNull
        public String toString() {
            return value;
        }
    }

    public enum ArticleCategory {
        /**
         * The integer codes are not contiguous, so lookups go through fromValue, not ordinal().
         */
        Normal(1),
        Politics(2),
        Arts(6),
        Other(0);

        public final int value;

        ArticleCategory(int value) {
            this.value = value;
        }

        @Override
        @NonNull
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * There is no blank case for an int. For example, 6 gives Arts, 0 gives Other, and 3 gives
         * the default.
         */
        public static ArticleCategory fromValue(int value, ArticleCategory defaultValue) {
            ArticleCategory[] values = ArticleCategory.values();
            for (ArticleCategory v : values) {
                if (v.value == value) {
                    return v;
                }
            }

            return defaultValue;
        }
    }

    public enum ArticleType {
        Article("article"),
        Tag("tag"),
        Forward("forward"),
        Video("video"),
        Live("live"),
        Now("now"),
        // 幸运抽奖
        Luck_Draw("luck_draw"),
        Link("link"),
        // 问答
        Question("question"),
        Advertisement("advertisement"),
        Special("special"),
        // 报名模式
        Enroll("enroll"),
        // 消息模式
        Message("message");
        public final String value;

        ArticleType(String str) {
            this.value = str;
        }

        @Override
        @NonNull
        public String toString() {
            return this.value;
        }

        public String getValue() {
            return value;
        }

        /**
         * For example, "luck_draw" gives Luck_Draw, while "Tag" matches nothing and gives the
         * default.
         */
        public static ArticleType fromString(String value, ArticleType defaultValue) {
            if (StringDateUtils.isBlankOrNull(value)) {
                return defaultValue;
            }

            ArticleType[] values = ArticleType.values();
            for (ArticleType item : values) {
                if (item.value.equals(value)) {
                    return item;
                }
            }

            return defaultValue;
        }
    }

    /**
     * Returned by getCount and written by Article.setCount.
     */
    protected int position;
    protected int rank;

    protected ArticleTag style;
    protected PublishMode publishMode;

    // 主标题
    protected String title;
    // 发布时间（秒级时间戳）
    protected String timestamp;
    /**
     * Written through setUrl and served as the thumbnail via getPicture.
     */
    protected String summary;
    protected String content;

    protected ArticleType type;
    protected ArticleLayout layout;

    protected String authorId;
    protected String columnId;

    protected int readCount;
    protected int likeCount;
    protected int praiseCount;
    protected int commentCount;

    // 分享时的主体的连接
    protected String shareUrl;
    // 关联的外部连接
    protected String linkUrl;
    protected Redirect media;

    protected ArticleCategory category;
    /**
     * Related user object. hasExpandableContent checks whether it has an attachment.
     */
    protected User video;

    /**
     * Starts as an empty list, so getNames returns a list object unless a caller replaces it.
     */
    protected List<String> tags = new ArrayList<>();
    protected ConfigNode<?> payload;
    protected ExtraInfo extra;
    protected int page;
}
