/*
 * Turns a source image URL into a sized variant for whichever of three host families it belongs
 * to, and normalizeUrl undoes such variants to recover the plain source. build stores the URL and
 * size in instance fields and buildUrl reads them, so each build call overwrites the previous
 * call's inputs on that instance. URLs from other hosts come back unchanged.
 */
package cn.melrenia.qjm.common;

import androidx.annotation.Nullable;

public class ImageUrlBuilder {
    private int width = 0;
    private int height = 0;
    private String url = "";

    /**
     * 返回原始的url数据.
     *
     * @param url
     * @return
     */
    public static String normalizeUrl(String url) {
        if (!StringDateUtils.isBlankOrNull(url)) {
            if (isImgHost(url)) {
                // Image host: everything from the '?' on is dropped, but only when the processing
                // query is present.
                if (url.contains("?x-oss-process=image")) {
                    url = url.substring(0, url.indexOf("?"));
                }
            } else if (isThumbHost(url)) {
                try {
                    // Thumb host: the value between "url=" and the next '&' is the source, so
                    // "...show.do?url=A&width=..." gives "A". With no '&' after it, substring
                    // throws, the exception is printed and url stays as given.
                    final int startIndex = url.indexOf("url=");
                    final String restStr = url.substring(startIndex + 4);
                    url = restStr.substring(0, restStr.indexOf("&"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (isThinkpressHost(url)) {
                try {
                    // isThinkpressHost host: keeps the prefix through "com/" plus the first path
                    // segment, so "...com/abc/300/0/remove_watermark" becomes "...com/abc". A
                    // remainder without '/' is left whole.
                    final int startIndex = url.indexOf("com/");
                    final String restStr = url.substring(startIndex + 4);
                    final String prefixStr = url.substring(0, startIndex + 4);
                    if (restStr.contains("/")) {
                        final String imgName = restStr.substring(0, restStr.indexOf("/"));
                        url = prefixStr + imgName;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return url;
    }

    private String buildUrl(@Nullable String fileNameOverride) {
        final String baseUrl = normalizeUrl(url);
        // With a null override this is just the last path segment of baseUrl, and only the
        // thumb-host branch uses it.
        final String fileName = FileUtils.replaceExtension(baseUrl, fileNameOverride);
        if (isImgHost(this.url)) {
            // m_fixed needs both sides positive; otherwise m_lfit is used with whatever sizes were
            // given.
            final String sizeFlag = this.width > 0 && this.height > 0 ? "m_fixed" : "m_lfit";
            final int MAX_SIZE = 16384;
            // Sides are capped at 16384 and the capped values stay in the fields. The thinkpress
            // and thumb branches get no cap.
            this.width = Math.min(this.width, MAX_SIZE);
            this.height = Math.min(this.height, MAX_SIZE);
            // For width 300 and height 0, this appends
            // "?x-oss-process=image/resize,m_lfit,w_300,h_0,limit_0,color_FFFFFF/quality,Q_90" to
            // the normalized URL.
            final String finalUrl = baseUrl + "?x-oss-process=image"
                + "/resize," + sizeFlag + ",w_" + this.width + ",h_" + this.height + ",limit_0,color_FFFFFF"
                + "/quality,Q_90";
            return finalUrl;
        } else if (isThinkpressHost(url)) {
            // Only the width goes into the path; height is not used.
            final String finalUrl = baseUrl + "/" + this.width + "/0/remove_watermark";
            return finalUrl;
        } else if (isThumbHost(url)) {
            // The normalized source, the sizes and the file name are joined into the query without
            // URL encoding, and the quality is fixed at 90.
            String thumbUrl = "https://thumb.media-site.example/show.do?url=" + baseUrl
                    + "&width=" + width
                    + "&height=" + height
                    + "&fn=" + fileName
                    + "&v=0&r=0&q=";
            thumbUrl += 90;
            return thumbUrl;
        }
        return this.url;
    }

    public static boolean isImgHost(String url) {
        // A case-insensitive prefix match on the http or https form of two hosts; a blank URL
        // never matches. The other two host checks follow the same pattern.
        final boolean InvalidImgHost = StringDateUtils.isBlankOrNull(url) ||
                (!url.toLowerCase().startsWith("http://img.media-site.example")
                    && !url.toLowerCase().startsWith("https://img.media-site.example")
                    && !url.toLowerCase().startsWith("http://alivod.media-site.example")
                    && !url.toLowerCase().startsWith("https://alivod.media-site.example"));
        return !InvalidImgHost;
    }

    public static boolean isThinkpressHost(String url) {
        final boolean InvalidImgHost = StringDateUtils.isBlankOrNull(url) ||
                (!url.toLowerCase().startsWith("http://thinkpress.media-site.example")
                        && !url.toLowerCase().startsWith("https://thinkpress.media-site.example"));
        return !InvalidImgHost;
    }

    public static boolean isThumbHost(String url) {
        final boolean InvalidImgHost = StringDateUtils.isBlankOrNull(url)
                || (!url.toLowerCase().startsWith("http://thumb.media-site.example")
                    && !url.toLowerCase().startsWith("https://thumb.media-site.example"));
        return !InvalidImgHost;
    }

    /**
     * 构建从指定图片url生成的真实url.
     *
     * @param url
     * @param width
     * @param height
     * @return
     */
    public String build(String url, int width, int height) {
        return build(url, width, height, null);
    }

    /**
     * Another public name for the three-argument build.
     */
    public String buildUrl(String url, int width, int height) {
        return build(url, width, height);
    }

    /**
     *
     * @param url
     * @param width
     * @param height
     * @param fileNameOverride
     * @return
     */
    public String build(String url, int width, int height, String fileNameOverride) {
        // The fields must be set before buildUrl runs, because it reads them instead of taking
        // parameters.
        this.url = url;
        this.width = width;
        this.height = height;

        return buildUrl(fileNameOverride);
    }
}
