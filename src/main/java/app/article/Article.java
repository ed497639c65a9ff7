/*
 * Client-side article model. It keeps scalar fields in a private ArticleData and child items in a
 * private ArticleWrapper, and exposes both through getters and setters. Several accessors write a
 * field other than the one their name suggests: setCount writes position, setText writes the
 * timestamp that getFormattedTime parses, setUrl writes the summary that getSummary and getPicture
 * return, and the reply count is the wrapper's page size. The three link builders switch on the
 * type and treat a null type as Article. getShareUrl caches its built address back into the data
 * object.
 */
package app.article;

import app.common.extra.ExtraInfo;
import app.model.BaseModel;
import app.model.ConfigNode;
import user.User;
import cn.qjm.lpm.R;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.StringDateUtils;
import link.redirect.Redirect;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

/**
 * 面向客户端的文章对象
 */
public class Article<T extends Article> extends BaseModel implements ArticleCollection<T> {
    /**
     * Holds every scalar field. It is created with the object and never reassigned here, so
     * getters never see a null holder.
     */
    private ArticleData data = new ArticleData();
    /**
     * Supplies the child list for getPictures, getItems and getItemCount, and stores the reply
     * count as its page size.
     */
    private ArticleWrapper<T> wrapper = new ArticleWrapper<>();

    /**
     * 按类型生成H5页面地址，链接类型优先使用传入的地址
     */
    public static String buildWebUrl(int id, ArticleData.ArticleType type, String url) {
        // A null type falls to the default case, which is the post-detail page for the id. Only
        // Link reads the url argument; every other type overwrites it. For example, (5, Article,
        // "x") ignores "x" and returns the detail page for id 5.
        switch (type == null ? ArticleData.ArticleType.Article : type) {
            case Tag:
                url = "https://h5.media.example/#/tag/" + id;
                break;
            case Special:
                url = "https://h5.media.example/#/special/" + id;
                break;
            case Forward:
                url = "https://h5.media.example/#/post/detail/" + id;
                break;
            case Link:
                // For a Link, a non-blank url is returned unchanged. A blank or null url falls
                // back to the detail page.
                if (StringDateUtils.isBlankOrNull(url)) {
                    url = "https://h5.media.example/#/post/detail/" + id;
                }
                break;
            default:
                url = "https://h5.media.example/#/post/detail/" + id;
        }

        return url;
    }

    public int getRank() {
        return this.data.rank;
    }


    public int getReplyCount() {
        return this.wrapper.getPageSize();
    }


    public String getLinkUrl() {
        return this.data.linkUrl;
    }

    public int getReadCount() {
        return this.data.readCount;
    }

    public String getAuthorId() {
        // A blank or null author id is reported as "0", so callers never receive an empty id.
        return (!StringDateUtils.isBlankOrNull(this.data.authorId) ? data.authorId : "0");
    }

    public void setVideo(User video) {
        this.data.video = video;
    }

    public void setCommentCount(int commentCount) {
        this.data.commentCount = commentCount;
    }

    public Redirect getMedia() {
        return this.data.media;
    }

    public int getLikeCount() {
        return this.data.likeCount;
    }

    public String getTitle() {
        return this.data.title;
    }

    public void setCategory(ArticleData.ArticleCategory ArticleCategory) {
        this.data.category = ArticleCategory;
    }

    public void setType(ArticleData.ArticleType type) {
        this.data.type = type;
    }

    public void setContent(String content) {
        this.data.content = content;
    }

    public void setPraiseCount(int praiseCount) {
        this.data.praiseCount = praiseCount;
    }

    public void setRank(int rank) {
        this.data.rank = rank;
    }

    public void setCount(int count) {
        // Stored as position, which getCount returns.
        this.data.position = count;
    }

    public void setReplyCount(int replyCount) {
        // Kept as the wrapper's page size; getReplyCount reads it back from there.
        this.wrapper.setPageSize(replyCount);
    }

    public String getColumnId() {
        return (!StringDateUtils.isBlankOrNull(this.data.columnId) ? this.data.columnId : "0");
    }

    public String getShareUrl() {
        // The first call with no stored share url builds one and stores it, so later calls return
        // the same string. A non-blank value set through setShareUrl takes priority over the built
        // one.
        if (StringDateUtils.isBlankOrNull(this.data.shareUrl)) {
            this.data.shareUrl = buildShareUrl();
        }

        return this.data.shareUrl;
    }

    /**
     * 生成分享单元的关联网址
     */
    public String buildShareUrl() {
        String shareUrl = this.data.shareUrl;
        // An explicit or cached share url is returned untouched, so this only computes a value
        // when none is stored.
        if (!StringDateUtils.isBlankOrNull(shareUrl)) {
            return shareUrl;
        }

        ArticleData.ArticleType type = getType();
        int readCount = getReadCount();
        int id = getId();
        switch (type == null ? ArticleData.ArticleType.Article : type) {
            case Tag:
                shareUrl = "https://h5.media.example/#/tag/" + (readCount <= 0 ? id : readCount);
                break;
            case Special:
                shareUrl = "https://h5.media.example/#/special/" + id;
                break;
            case Forward:
                shareUrl = "https://h5.media.example/#/post/detail/" + readCount;
                break;
            case Link:
                // A Link shares its stored external link. When that link is blank, it falls back
                // to the detail page for the id.
                shareUrl = getLinkUrl();
                if (StringDateUtils.isBlankOrNull(shareUrl)) {
                    shareUrl = "https://h5.media.example/#/post/detail/" + id;
                }
                break;
            default:
                shareUrl = "https://h5.media.example/#/post/detail/" + id;
        }

        return shareUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.data.linkUrl = (linkUrl);
    }

    public void setReadCount(int readCount) {
        this.data.readCount = (readCount);
    }

    public void setPublishMode(ArticleData.PublishMode publishMode) {
        this.data.publishMode = (publishMode);
    }

    public void setAuthorId(String authorId) {
        this.data.authorId = (authorId);
    }

    public void setMedia(Redirect media) {
        this.data.media = (media);
    }

    public void setLikeCount(int likeCount) {
        this.data.likeCount = (likeCount);
    }

    public void setTitle(String title) {
        this.data.title = (title);
    }

    @Override
    public void setStyle(ArticleTag style) {
        this.data.style = (style);
    }

    public void setColumnId(String columnId) {
        this.data.columnId = (columnId);
    }

    @Override
    public int getCount() {
        return this.data.position;
    }

    public void setShareUrl(String shareUrl) {
        this.data.shareUrl = (shareUrl);
    }

    @Override
    public void setText(String text) {
        // Stored as the timestamp, which getFormattedTime reads as seconds.
        this.data.timestamp = text;
    }

    public boolean isSimpleContent() {
        // True exactly when hasExpandableContent is false.
        return !hasExpandableContent();
    }

    /**
     * @return 非紧凑文本，且为动态类型或关联对象带有附件时为 true
     */
    public boolean hasExpandableContent() {
        // A null layout counts as not compact. For example, layout TYPE_TEXT with type Now gives
        // true, while TYPE_COMPACT_TEXT gives false whatever the type or attachment.
        return getMode() != ArticleData.ArticleLayout.TYPE_COMPACT_TEXT && (getType() == ArticleData.ArticleType.Now || (getVideo() != null && getVideo().hasAttachment()));
    }

    @Override
    public ConfigNode<?> getTarget() {
        return this.data.payload;
    }

    @Override
    public void setTarget(ConfigNode<?> target) {
        this.data.payload = target;
    }

    @Override
    public void setUrl(String url) {
        // Saved as the summary, which getSummary and getPicture return trimmed.
        this.data.summary = url;
    }

    @Override
    public ArticleData.ArticleType getType() {
        return data.type;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the picture list is empty per StringDateUtils.isEmpty, so size() is only
        // called on a list that passed that check.
        if (StringDateUtils.isEmpty(getPictures())) {
            return 0;
        }
        return getPictures().size();
    }

    @Override
    public void setMode(ArticleData.ArticleLayout mode) {
        this.data.layout = mode;
    }

    @Override
    public ArticleData.ArticleLayout getMode() {
        return this.data.layout;
    }

    @Override
    public List<String> getNames() {
        return this.data.tags;
    }

    /**
     * 构造一个小程序对应的路径
     */
    public String buildMiniProgramPath() {

        // The domain prefix comes from the app's string resources, so AppContext must be
        // initialised before this runs.
        String urlPerfix = AppContext.getInstance().getResources().getString(R.string.share_url_domain);

        ArticleData.ArticleType type = getType();
        int id = getId();
        String shareUrl = null;

        // A null type is handled as Article. Link and Forward reach the default detail path, and
        // only Luck_Draw has its own page. For Tag, the title is encoded with URLEncoder's
        // one-argument form, which uses the platform default charset.
        switch (type == null ? ArticleData.ArticleType.Article : type) {
            case Tag:
                shareUrl = urlPerfix + "/pages/tag/tag?tag_id=" + id + "&title=" + URLEncoder.encode(getTitle());
                break;
            case Special:
                shareUrl = urlPerfix + "/pages/special/special?id=" + id;
                break;
            case Luck_Draw:
                shareUrl = urlPerfix + "/pages/post/detail/luck-draw?id=" + id;
                break;
            default:
                shareUrl = urlPerfix + "/pages/post/detail/detail?id=" + id;
        }
        return shareUrl;
    }

    public User getVideo() {
        return data.video;
    }

    public int getCommentCount() {
        return data.commentCount;
    }

    public ArticleData.ArticleCategory getCategory() {
        return data.category;
    }

    public String getContent() {
        return data.content;
    }

    public int getPraiseCount() {
        return data.praiseCount;
    }

    public String getSummary() {
        if (!StringDateUtils.isBlankOrNull(data.summary)) {
            // Blank or null gives null, never an empty string. Any other value is returned
            // trimmed.
            return data.summary.trim();
        }

        return null;
    }

    public String getFormattedTime() {
        // A missing or blank timestamp yields an empty string rather than null.
        if (StringDateUtils.isBlankOrNull(data.timestamp)) {
            return "";
        }

        try {
            // Seconds are converted to milliseconds, so "1500" becomes 1500000 ms before the
            // shared dateTimeFormat formats it.
            long temp = Long.parseLong(data.timestamp);
            temp = temp * 1000;
            Date date = new Date(temp);
            return StringDateUtils.dateTimeFormat.format(date);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        // A timestamp that is not a number is returned raw after its stack trace is printed.
        return data.timestamp;
    }

    public ArticleTag getStyle() {
        return data.style;
    }

    public List<T> getPictures() {
        return wrapper.getItems();
    }

    /**
     * 子项列表，同 getPictures()
     */
    public List<T> getItems() {
        return getPictures();
    }

    /**
     * 缩略图(头像)，即 setUrl 保存的地址
     */
    public String getPicture() {
        return getSummary();
    }

    public ExtraInfo getExtra() {
        return data.extra;
    }

    public void setExtra(ExtraInfo extra) {
        this.data.extra = extra;
    }

    public String getName() {
        return getTitle();
    }

    /**
     * 已加载到的页码(分类、评论等的加载更多)
     */
    public int getPage() {
        return data.page;
    }

    public void setPage(int page) {
        this.data.page = page;
    }
}
