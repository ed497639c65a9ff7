/*
 * Parses an API response into a list of Ads and picks out which ads to show. parseList checks the
 * response's success flag, then runs each element of the "data" array through Ad.parse and keeps
 * only non-null results. The static filters work on any list the caller passes in; the instance
 * filters work on getItems(). Refresh-space ads are split by categoryListPos: positive values
 * count as ranked, zero or less as unranked. Every filter returns results sorted by parsed start
 * time in ascending order.
 */
package app.ads;

import app.exception.ApiException;

import app.ads.Ad.AdSpace;

import cn.melrenia.qjm.common.StringDateUtils;

import app.article.ArticleWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.ApiResult;
import app.model.ErrorResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdList extends ArticleWrapper<Ad> {
    public static AdList parseList(String jsonText) throws ApiException {
        AdList adList = new AdList();
        try {
            ApiResult errorResult = ErrorResult.fromJson(jsonText);
            // An unsuccessful response returns null rather than throwing, so callers must tell
            // null apart from an empty list.
            if (!errorResult.isSuccess()) return null;

            JSONObject jsonObject = new JSONObject(jsonText);
            JSONArray dataArray = new JSONArray(jsonObject.getString("data"));
            adList.setItems(new ArrayList<>(dataArray.length()));
            for (int i = 0; i < dataArray.length(); i++) {
                // A single malformed element throws out of the loop, so the whole list fails and
                // is wrapped into one ApiException.
                Ad item = Ad.parse(dataArray.getString(i));
                if (item != null) {
                    adList.getItems().add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw ApiException.wrap(e);
        }
        return adList;
    }

    /**
     * An ad is kept when it is published, its category matches, isDateAfter(today, startTime)
     * holds, and its space is one of adSpaces.
     */
    public static List<Ad> filterAndSortBySpace(List<Ad> items, int curCategoryId, AdSpace... adSpaces) {
        List<Ad> result = new ArrayList<>();
        String today = StringDateUtils.formatNow(StringDateUtils.dateTimeFormat);

        for (Ad ad : items) {
            if (!ad.isPublished()) continue;
            // For example, with curCategoryId 5, ads with category 0 or 5 pass and an ad with
            // category 3 is skipped.
            if (ad.getCategoryId() != 0 && ad.getCategoryId() != curCategoryId) continue;
            boolean isValid = StringDateUtils.isDateAfter(today, ad.getStartTime());
            AdSpace adSpace = ad.getSpace();
            for (AdSpace adSpace2 : adSpaces) {
                if (adSpace == adSpace2 && isValid)
                    result.add(ad);
            }
        }
        // 按startTime升序排列
        Collections.sort(result, new Comparator<Ad>() {
            @Override
            public int compare(Ad t1, Ad t2) {
                // Start times are parsed again on every comparison.
                return StringDateUtils.parseDateTime(t1.getStartTime()).compareTo(StringDateUtils.parseDateTime(t2.getStartTime()));
            }
        });
        return result;
    }

    /**
     * Returns the earliest-starting Refresh ad with no list position, or null when there is none.
     */
    public static Ad findFirstUnranked(List<Ad> items, int curCategoryId) {
        List<Ad> adList = filterAndSortBySpace(items, curCategoryId, AdSpace.Refresh);
        for (Ad ad : adList) {
            if (ad.getCategoryListPos() <= 0) return ad;
        }
        return null;
    }

    /**
     * Keeps the start-time order produced by filterAndSortBySpace.
     */
    public static List<Ad> filterRanked(List<Ad> items, int curCategoryId) {
        List<Ad> result = new ArrayList<>();
        List<Ad> adList = filterAndSortBySpace(items, curCategoryId, AdSpace.Refresh);
        for (Ad ad : adList) {
            if (ad.getCategoryListPos() > 0)
                result.add(ad);
        }
        return result;
    }

    /**
     * Overlap test: the ad counts as active unless it ended before startDate or begins after
     * endDate. An ad running from the 1st to the 10th is active for a window from the 5th to the
     * 12th, but not for one from the 11th to the 12th.
     */
    public boolean isActiveOn(Ad ad, String startDate, String endDate) {
        String start = ad.getStartTime();
        String end = ad.getEndTime();
        boolean isPast = StringDateUtils.isDateAfter(startDate, end); //是否在此之前就结束了
        boolean isFuture = StringDateUtils.isDateAfter(start, endDate); // 是否在此之后才开始
        return !isPast && !isFuture;
    }

    /**
     * Same rules as filterAndSortBySpace, but without the category check, and applied to this
     * list's items.
     */
    public List<Ad> filterBySpace(AdSpace... adSpaces) {
        List<Ad> result = new ArrayList<>();
        String today = StringDateUtils.formatNow(StringDateUtils.dateTimeFormat);

        for (Ad ad : getItems()) {
            if (!ad.isPublished()) continue;
            boolean isValid = StringDateUtils.isDateAfter(today, ad.getStartTime());
            AdSpace adSpace = ad.getSpace();
            for (AdSpace adSpace2 : adSpaces) {
                if (adSpace == adSpace2 && isValid)
                    result.add(ad);
            }
        }
        // 按startTime升序排列
        Collections.sort(result, new Comparator<Ad>() {
            @Override
            public int compare(Ad t1, Ad t2) {
                return StringDateUtils.parseDateTime(t1.getStartTime()).compareTo(StringDateUtils.parseDateTime(t2.getStartTime()));
            }
        });
        return result;
    }

    // 取出N天内有效的广告
    public List<Ad> filterWithinDays(int days) {
        // 往后推N天
        List<Ad> result = new ArrayList<>();
        // The window runs from now to now plus days, using the same format as the ads' times. A
        // negative days value moves the far end into the past.
        Date now = new Date();
        String today = StringDateUtils.dateTimeFormat.format(now);
        Calendar calendar = Calendar.getInstance(Locale.CHINESE);
        calendar.setTime(now);
        calendar.add(Calendar.DATE, days);
        String weeksAgo = StringDateUtils.dateTimeFormat.format(calendar.getTime());

        for (Ad ad : getItems()) {
            // The overlap is computed before the published check, but it only matters for
            // published ads.
            boolean awithinDays = isActiveOn(ad, today, weeksAgo);
            if (!ad.isPublished()) continue;
            if (awithinDays)
                result.add(ad);
        }
        // 按startTime升序排列
        if (!StringDateUtils.isEmpty(result)) {
            Collections.sort(result, new Comparator<Ad>() {
                @Override
                public int compare(Ad t1, Ad t2) {
                    Date startTime1 = StringDateUtils.parseDateTime(t1.getStartTime());
                    Date startTime2 = StringDateUtils.parseDateTime(t2.getStartTime());
                    // If either start time cannot be parsed, the two ads are treated as equal.
                    if (startTime1 == null || startTime2 == null) return 0;

                    return Long.compare(startTime1.getTime(), startTime2.getTime());
                }
            });
        }
        return result;
    }
}
