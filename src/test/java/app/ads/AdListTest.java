package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.melrenia.qjm.common.StringDateUtils;

/** Which ads a feed shows: the pull-to-refresh header ad and the ranked in-feed ads. */
@RunWith(RobolectricTestRunner.class)
public class AdListTest {
    private static final long HOUR = 3600_000L;

    // published ads of category 0 or the feed's, already started, in the asked spaces, earliest start first;
    // the header takes the first one without a list position, the feed inserts those with one
    @Test
    public void refreshAdsByCategoryStartAndSpaceSplitByRank() throws Exception {
        AdList list = AdList.parseList(envelope(
                ad(1, "refresh", 0, 0, -2, 24),
                ad(2, "refresh", 11, 3, -5, 24),
                ad(3, "refresh", 12, 2, -1, 24),
                ad(4, "refresh", 0, 0, 1, 24),
                ad(5, "boot", 0, 0, -3, 24),
                ad(6, "refresh", 0, 0, -6, 24)));
        List<Ad> items = list.getItems();
        assertEquals(List.of(6, 2, 1), ids(AdList.filterAndSortBySpace(items, 11, Ad.AdSpace.Refresh)));
        assertEquals(List.of(6, 2, 5, 1), ids(AdList.filterAndSortBySpace(items, 11, Ad.AdSpace.Refresh, Ad.AdSpace.BOOT)));
        assertEquals(6, AdList.findFirstUnranked(items, 11).getId());
        assertEquals(List.of(2), ids(AdList.filterRanked(items, 11)));
        assertEquals(List.of(3), ids(AdList.filterRanked(items, 12)));
        // the list's own filter leaves the category out
        assertEquals(List.of(6, 2, 1, 3), ids(list.filterBySpace(Ad.AdSpace.Refresh)));
        assertNull(AdList.findFirstUnranked(List.of(items.get(1)), 11));
    }

    // parsing drops ads that are offline, used up, or past their end (unless billed by duration); a failed answer gives null
    @Test
    public void parsingDropsOfflineUsedUpAndEndedAds() throws Exception {
        String offline = ad(7, "refresh", 0, 0, -2, 24).replace("\"publish\"", "\"draft\"");
        String usedUp = ad(8, "refresh", 0, 0, -2, 24).replace("\"remaining_times\":5", "\"remaining_times\":0");
        String ended = ad(9, "refresh", 0, 0, -48, -1);
        String endedByDuration = ad(10, "refresh", 0, 0, -48, -1).replace("show_times", "duration");
        AdList list = AdList.parseList(envelope(offline, usedUp, ended, endedByDuration, ad(11, "refresh", 0, 0, -1, 1)));
        assertEquals(List.of(10, 11), ids(list.getItems()));
        assertNull(AdList.parseList("{\"code\":1,\"message\":\"error\"}"));
    }

    // ads active at any time within the next days, earliest start first
    @Test
    public void adsWithinDays() throws Exception {
        AdList list = AdList.parseList(envelope(
                ad(1, "boot", 0, 0, 24 * 3, 24 * 4),
                ad(2, "boot", 0, 0, 24 * 10, 24 * 12),
                ad(3, "boot", 0, 0, -24, 24 * 30).replace("show_times", "duration"),
                ad(4, "boot", 0, 0, -24 * 9, -24 * 8).replace("show_times", "duration")));
        assertEquals(List.of(3, 1), ids(list.filterWithinDays(7)));
    }

    private static List<Integer> ids(List<Ad> ads) {
        List<Integer> out = new ArrayList<>();
        for (Ad ad : ads) out.add(ad.getId());
        return out;
    }

    private static String envelope(String... ads) {
        return "{\"code\":0,\"data\":[" + String.join(",", ads) + "]}";
    }

    private static String ad(int id, String space, int category, int pos, int startHours, int endHours) {
        long now = System.currentTimeMillis();
        return "{\"id\":" + id + ",\"status\":\"publish\",\"space\":\"" + space + "\",\"type\":\"image\",\"title\":\"ad " + id + "\","
                + "\"resource_url\":\"http://ads/" + id + ".png\",\"billing_mode\":\"show_times\",\"remaining_times\":5,"
                + "\"category_id\":" + category + ",\"category_list_pos\":" + pos + ","
                + "\"start_time\":\"" + StringDateUtils.dateTimeFormat.format(new Date(now + startHours * HOUR)) + "\","
                + "\"end_time\":\"" + StringDateUtils.dateTimeFormat.format(new Date(now + endHours * HOUR)) + "\"}";
    }
}
