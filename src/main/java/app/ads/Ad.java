/*
 * Parses one ad record from a JSON string into an Article subclass. It returns null for records
 * that should not be shown: those whose status is not "publish", those judged expired that are not
 * billed by duration, and those billed by show count with no shows left. Malformed records raise
 * an ApiException instead. Three enums turn wire strings into constants, ignoring case and using a
 * fallback the caller supplies. The id and the update time in milliseconds together drive equals,
 * hashCode and the cache key, so an edited ad counts as a different ad. parse does not fill the
 * local path or the downloaded flag; only their setters change them.
 */
package app.ads;

import app.article.Article;
import app.article.ArticleData;
import app.exception.ApiException;

import cn.melrenia.qjm.common.FileUtils;
import cn.melrenia.qjm.common.StringDateUtils;

import java.util.Date;
import java.util.Objects;

import link.redirect.Redirect;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class Ad extends Article {
    /**
     * Zero means the ad is not tied to a category; AdList's category filter keeps such ads for
     * every category.
     */
    private int categoryId = 0;
    /**
     * parse replaces this -1 with 0 when the field is absent. AdList treats values above zero as
     * ranked and zero or less as unranked.
     */
    private int categoryListPos = -1;
    private int remainingTimes;
    private boolean published;    // 是否在在线状态

    public enum MediaType {
        IMAGE("image"), VIDEO("video");

        public final String value;

        MediaType(String value) {
            this.value = value;
        }

        /**
         * Blank input gives defaultValue, and matching ignores case. For example, "VIDEO" gives
         * VIDEO, while "gif" gives defaultValue.
         */
        public static MediaType fromString(String text, MediaType defaultValue) {
            if (StringDateUtils.isBlankOrNull(text)) return defaultValue;
            for (MediaType b : MediaType.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return defaultValue;
        }
    }

    public enum AdSpace {
        BOOT("boot"), Refresh("refresh");

        public final String value;

        AdSpace(String value) {
            this.value = value;
        }

        public static AdSpace fromString(String text, AdSpace defaultValue) {
            if (StringDateUtils.isBlankOrNull(text)) return defaultValue;
            for (AdSpace b : AdSpace.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return defaultValue;
        }
    }

    public enum BillingMode {
        DURATION("duration"), SHOW_TIMES("show_times");
        public final String value;

        BillingMode(String value) {
            this.value = value;
        }

        public static BillingMode fromString(String text, BillingMode defaultValue) {
            if (StringDateUtils.isBlankOrNull(text)) return defaultValue;
            for (BillingMode b : BillingMode.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return defaultValue;
        }
    }

    private AdSpace space;
    private MediaType mediaType;
    private String resourceUrl; // 媒体url
    private String startTime;   // 开始显示时间
    private String endTime;     // 结束显示时间
    private BillingMode billingMode;   // 计费方式
    private boolean hitAction;  // 是否统计点击
    private int displayTime; // 屏幕滞留时间
    private long updateTime; // 修改时间(毫秒)，作为广告唯一标识
    private boolean ninePatch;
    private boolean afterEffect;
    private String localPath;
    private boolean downloaded;

    /**
     * The checks run in order (status, then expiry, then remaining shows), and the first failed
     * check returns null before any later field is read. As a result, every Ad that parse returns
     * has published set to true.
     */
    public static Ad parse(String jsonString) throws ApiException {
        Ad ad = new Ad();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing status reads as "", which fails the comparison, so the record is dropped.
            ad.published = jsonObject.optString("status", "").toLowerCase().equals("publish");
            if (!ad.published) return null; // 不在线状态

            ad.endTime = jsonObject.optString("end_time", "");
            String today = StringDateUtils.formatNow(StringDateUtils.dateTimeFormat);
            // A missing billing_mode key throws and surfaces as a parse error. A present but
            // unknown or blank value falls back to SHOW_TIMES.
            String bm = jsonObject.getString("billing_mode");
            ad.billingMode = BillingMode.fromString(bm, BillingMode.SHOW_TIMES);
            boolean isExpired = StringDateUtils.isDateAfter(today, ad.endTime);
            // A DURATION ad is kept here even when isDateAfter(today, endTime) reports it as
            // expired.
            if (isExpired && ad.billingMode != BillingMode.DURATION) return null; //  已经过期

            // Negative values are clamped to 0, and a missing key also gives 0, so a SHOW_TIMES ad
            // without remaining_times is dropped.
            ad.remainingTimes = Math.max(jsonObject.optInt("remaining_times", 0), 0);
            if (ad.billingMode == BillingMode.SHOW_TIMES && ad.remainingTimes <= 0)
                return null; // 已上限

            ad.id = jsonObject.getInt("id");
            ad.setType(ArticleData.ArticleType.Advertisement);
            ad.setCategory(ArticleData.ArticleCategory.Normal);
            String sp = jsonObject.getString("space");
            ad.space = AdSpace.fromString(sp, AdSpace.BOOT);
            // type为video，则排列模式为video，否则为big_picture
            String type = jsonObject.getString("type");
            ad.mediaType = MediaType.fromString(type, MediaType.IMAGE);
            ad.setMode(ad.mediaType == MediaType.VIDEO ? ArticleData.ArticleLayout.TYPE_VOD : ArticleData.ArticleLayout.TYPE_BIG_PICTURE);
            ad.categoryId = jsonObject.optInt("category_id", 0);
            ad.categoryListPos = jsonObject.optInt("category_list_pos", 0);

            ad.setTitle(jsonObject.optString("title", ""));
            // When update_time is absent, the current time is used. The identity of such an ad
            // then differs each time it is parsed. An unparsable value throws and becomes a parse
            // error.
            String updateTime = jsonObject.optString("update_time", StringDateUtils.formatNow(StringDateUtils.dateTimeFormat));
            Date updateDate = StringDateUtils.dateTimeFormat.parse(updateTime);
            ad.updateTime = updateDate.getTime();
            // The raw update-time string also becomes the article text.
            ad.setText(updateTime);
            ad.hitAction = jsonObject.optString("hit_action", "no").equalsIgnoreCase("yes");
            ad.setShareUrl(jsonObject.optString("jump_url", "").trim());
            // The redirect is built from the id and the trimmed jump URL, which may be empty.
            ad.setMedia(Redirect.parse(ad.id, ad.getShareUrl(), false));

            ad.resourceUrl = jsonObject.getString("resource_url");
            // Only image ads get a display URL. A video ad keeps its resource only in resourceUrl.
            if (ad.mediaType == MediaType.IMAGE)
                ad.setUrl(ad.resourceUrl);// 只支持图片，视频无url
            ad.startTime = jsonObject.optString("start_time", "");

            ad.ninePatch = jsonObject.optBoolean("ninepatch", false);
            ad.afterEffect = jsonObject.optBoolean("afterEffect", false);
            // A negative display_time is clamped to 0, the same as when it is missing.
            ad.displayTime = Math.max(jsonObject.optInt("display_time", 0), 0);
        } catch (Exception e) {
            // Every failure in the block, including JSON lookups and date parsing, is logged and
            // rethrown as one parse-error ApiException.
            LogUtil.e("解析json错误：" + e.getMessage());
            e.printStackTrace();
            throw ApiException.parseError(e);
        }
        return ad;
    }

    public String getFileName() {
        String name = FileUtils.getFileName(resourceUrl);
        // When no file name can be taken from the resource URL, the fixed name "ad.tmp" is used.
        return StringDateUtils.isBlankOrNull(name) ? "ad.tmp" : name;
    }

    public String getCacheKey() {
        // The key combines the update time and the id. For example, updateTime 1000 and id 7 give
        // "ads_media/1000_7".
        return "ads_media/" + this.updateTime + "_" + this.id;
    }

    public boolean isAfterEffect() {
        // Any exception yields false rather than propagating.
        try {
            return isPublished() && afterEffect;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isNinePatchPng() {
        try {
            // All four conditions must hold, and ".png" may appear anywhere in the lowercased URL.
            // An exception, such as one from a null resourceUrl, is caught and yields false.
            return isPublished() && ninePatch && mediaType == MediaType.IMAGE && resourceUrl.toLowerCase().contains(".png");
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Ad)) return false;
        Ad ad = (Ad) o;
        // Only id and updateTime decide equality, which matches the fields hashed below.
        return this.id == ad.id && this.updateTime == ad.updateTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, updateTime);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getDisplayTime() {
        return displayTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public boolean isCountedByShowTimes() {
        return isPublished() && billingMode == BillingMode.SHOW_TIMES;
    }

    public AdSpace getSpace() {
        return space;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isHitAction() {
        return hitAction;
    }

    public boolean isPublished() {
        return published;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getCategoryListPos() {
        return categoryListPos;
    }
}
