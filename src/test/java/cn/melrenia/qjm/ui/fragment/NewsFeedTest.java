/*
 * Tests the news channels in Main's first tab against the stub server. Covered are paging and
 * forced refresh requests, the offline cache of page 1, relisting on a second start, the mixed
 * items of the 推荐 channel with its refresh ad, and when the list video auto-plays. Every test
 * finds a channel fragment by its logicID argument, waits until its adapter has items, and then
 * checks requests the stub server logged, adapter items or shown texts. Frames are paused, so
 * animations and delays run only through settle or by advancing the fake clock. Activities are
 * closed after each test.
 */
package cn.melrenia.qjm.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.Ad;
import app.base.adapter.BaseListAdapter;
import app.common.PreferenceStore;
import app.news.model.UserListResponse;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.compotent.gsyvideoplayer.CustomCoverVideoPlayer;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.header.ad.BaseAdHeader;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.Main;
import me.dkzwm.widget.srl.SmoothRefreshLayout;
import stubserver.StubServer;
import xsq.XsqConfig;

/** The news channels in Main's first tab (IndexFragment). */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * The prefix of a channel page request, followed by the category id and the paging path.
     */
    private static final String CHANNEL = "GET /api/v20210312/publishLibrary/fetchListByCategoryId/category_id/";

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        // Frame callbacks run only when the test settles or idles the looper.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        AppTestSupport.closeActivities();
    }

    // The first channel shows page 1; a pull asks for a fresh first page (this single-column channel: 10 items,
    // with the time the cached page was saved), load more for the next pages, a pull starts over; a tap opens the item
    @Test
    public void channelFeedRefreshesPagesAndOpensAnItem() {
        Main main = AppTestSupport.startToMain();
        IndexFragment feed = channel(main, 1);
        assertTrue(texts(feed).toString(), texts(feed).containsAll(Arrays.asList("城市绿道二期全线贯通", "本周末天气晴好，气温回升", "图书馆夜间开放延长至十点")));
        assertTrue(StubServer.requests().contains(CHANNEL + "1/page/1/pageSize/20"));

        // The pull asks for a forced first page of 10 items. Later pages are requested 20 at a
        // time.
        refreshAndWait(feed, forcedFirstPage());
        loadMoreAndWait(feed, CHANNEL + "1/page/2/pageSize/20");
        loadMoreAndWait(feed, CHANNEL + "1/page/3/pageSize/20");
        refreshAndWait(feed, forcedFirstPage());
        loadMoreAndWait(feed, CHANNEL + "1/page/2/pageSize/20");
        // After the second pull, only page 2 has been loaded again, and the stub data then gives
        // three items. The page 3 loaded earlier must be gone.
        assertEquals(3, items(feed).size());

        clickRow(feed.getView(), "本周末天气晴好，气温回升");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(InternalBrowser.class.getName(), opened.getComponent().getClassName());
        assertEquals(StubServer.url() + "/h5/post/2", opened.getStringExtra("url"));
    }

    private static String forcedFirstPage() {
        // The expected request carries the cache time stored for page 1. Because this is evaluated
        // before the pull, it holds the time saved by the previous load, which is what the feed
        // sends.
        return CHANNEL + "1/page/1/pageSize/10/isForceRefresh/yes/lastForceRefreshTime/" + PreferenceStore.getInstance().getCacheTime("newslist_1_pageIndex_1");
    }

    // Page 1 is kept under newslist_<category>_pageIndex_1 and served from there without a network
    @Test
    public void channelPageIsServedFromTheCacheOffline() {
        Main main = AppTestSupport.startToMain();
        IndexFragment feed = channel(main, 1);
        assertTrue(PreferenceStore.getInstance().hasCache("newslist_1_pageIndex_1"));
        // Only page 1 is cached; the page 2 key stays absent.
        assertFalse(PreferenceStore.getInstance().hasCache("newslist_1_pageIndex_2"));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees itself as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        // Only requests made after this point are checked below.
        int before = StubServer.requests().size();
        SmoothRefreshLayout refresh = feed.getView().findViewById(R.id.lvRefLayer);
        refresh.autoRefresh();
        AppTestSupport.settle(500);
        // Advances the fake clock so the pull's header can finish before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.settle(300);
        // No channel request may be sent while offline; the posts must come from the cache.
        for (String request : StubServer.requests().subList(before, StubServer.requests().size())) assertFalse(request, request.startsWith(CHANNEL));
        assertTrue(texts(feed).toString(), texts(feed).containsAll(Arrays.asList("城市绿道二期全线贯通", "图书馆夜间开放延长至十点")));
    }

    // On the next start: page 1 is cached now, so the channel asks the server again by a pull and lists its posts,
    // under one set of bottom tabs
    @Test
    public void aSecondStartListsTheChannelAgain() {
        // The first start loads and caches page 1. Closing its activities makes the next
        // startToMain a fresh start.
        channel(AppTestSupport.startToMain(), 1);
        AppTestSupport.closeActivities();
        int before = StubServer.requests().size();
        Main main = AppTestSupport.startToMain();
        IndexFragment feed = channel(main, 1);
        List<String> asked = StubServer.requests().subList(before, StubServer.requests().size());
        // On a second start, page 1 is already cached, so the channel must ask for a forced first
        // page.
        assertTrue(asked.toString(), asked.stream().anyMatch(r -> r.startsWith(CHANNEL + "1/page/1/pageSize/10/isForceRefresh/yes/")));
        assertTrue(texts(feed).toString(), texts(feed).containsAll(Arrays.asList("城市绿道二期全线贯通", "图书馆夜间开放延长至十点")));
        // Four bottom tabs: the second start must not add a second set.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabhost)).getTabCount());
    }

    // The 推荐 channel gets the ranked ad, the recommended authors and the region grid at their positions,
    // the pinned and the video tags; a pull shows the refresh ad in the header
    @Test
    public void recommendChannelCarriesAdAuthorsRegionAndRefreshAd() {
        Main main = AppTestSupport.startToMain();
        channel(main, 1);
        // Tapping the 推荐 tab brings up the channel with logicID 11.
        clickRow(main.getWindow().getDecorView(), "推荐");
        IndexFragment feed = channel(main, 11);
        // The ranked ad, the authors and the region grid are added to the posts. The test waits
        // for the full count of 10 items.
        AppTestSupport.waitFor("the in-feed ad", () -> items(feed).size() == 10);
        List<Object> items = items(feed);
        assertTrue(StubServer.requests().contains("GET /api/v20220409/user/getRecommendAuthors/offset/1/limit/4"));
        // page: 1 (pinned), 6 (video), 30, 3, 40, 4, 10; region grid at 3, then authors at index 3, then the ad at position 3
        assertEquals("信息流广告：家电以旧换新", ((Ad) items.get(2)).getTitle());
        assertTrue(items.get(4) instanceof UserListResponse);
        assertTrue(items.get(5) instanceof XsqConfig);
        assertEquals(10, items.size());
        assertEquals("置顶", ((app.article.Article) items.get(0)).getStyle().getLabel());
        assertEquals("视频", ((app.article.Article) items.get(1)).getStyle().getLabel());

        RecyclerView list = feed.getView().findViewById(R.id.lvList);
        List<String> shown = Arrays.asList("全景小编", "王芳", "李明", "陈静", "城区", "开发区");
        AppTestSupport.waitFor("the authors row and the region grid", () -> {
            // Scrolls each time it polls so that the rows near position 5 get bound and their
            // texts appear.
            list.scrollToPosition(5);
            return texts(feed).containsAll(shown);
        });

        SmoothRefreshLayout refresh = feed.getView().findViewById(R.id.lvRefLayer);
        refresh.autoRefresh();
        // The refresh ad's image sits in the header and becomes visible during the pull.
        AppTestSupport.waitFor("the refresh ad", () -> adImage(refresh).getVisibility() == View.VISIBLE);
        assertNotNull(adImage(refresh).getDrawable());
        assertTrue(StubServer.requests().contains("GET /media/img/refresh-banner.png"));
        // Advances the clock past the time the header keeps the ad up, after which refreshing must
        // have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.settle(300);
        assertFalse(refresh.isRefreshing());
    }

    // The video row starts by itself once the floating video is closed, with the play URL the VOD API gives; not with auto-play off
    @Test
    public void videoRowAutoPlaysUnlessTheFloatingVideoShowsOrAutoPlayIsOff() {
        Main main = AppTestSupport.startToMain();
        channel(main, 1);
        clickRow(main.getWindow().getDecorView(), "推荐");
        IndexFragment feed = channel(main, 11);
        // The floating video shows first, and while it shows the list video must not start.
        AppTestSupport.waitFor("the floating video", () -> main.floatVideoView != null && main.floatVideoView.getVisibility() == View.VISIBLE);
        CustomCoverVideoPlayer player = feed.getView().findViewById(R.id.main_news_listitem_video);
        AppTestSupport.waitFor("the play info", () -> StubServer.requests().contains("GET /api/v20210312/vod/getPlayInfo/videoId/vod-1001"));
        AppTestSupport.settle(300);
        // The player state stays at 0 while the floating video is up, even after the play info has
        // been fetched.
        assertEquals(0, player.getCurrentState());

        // Auto-play is turned off before the floating video closes, so the next layout pass must
        // still leave the player idle.
        autoPlay(false);
        main.floatVideoView.close();
        relayout(feed);
        assertEquals(0, player.getCurrentState());

        autoPlay(true);
        relayout(feed);
        // With auto-play back on, a layout pass lets the player reach state 1.
        AppTestSupport.waitFor("the list video to start", () -> player.getCurrentState() == 1);
        // The VideoView's private mUri field is read by reflection. It must be the play URL from
        // the VOD API, resolved against the stub server.
        assertEquals(StubServer.url() + "/media/video/metro.mp4", ReflectionHelpers.getField(videoView(player), "mUri").toString());
    }

    private static void autoPlay(boolean on) {
        // commit writes synchronously, so the setting is in place before the next layout pass
        // reads it.
        AppContext.getInstance().getSharedPreferences("app_context", Context.MODE_PRIVATE).edit().putBoolean("auto_play_video", on).commit();
    }

    /** A layout pass of the list, after which the feed decides again what plays. */
    private static void relayout(IndexFragment feed) {
        feed.getView().findViewById(R.id.lvList).requestLayout();
        AppTestSupport.settle(300);
    }

    /**
     * Polls until the channel fragment for this logicID exists and has items, then settles so its
     * rows get laid out.
     */
    private static IndexFragment channel(Main main, int logicId) {
        IndexFragment[] found = new IndexFragment[1];
        AppTestSupport.waitFor("channel " + logicId, () -> {
            found[0] = find(main.getSupportFragmentManager(), logicId);
            return found[0] != null && !items(found[0]).isEmpty();
        });
        AppTestSupport.settle(300);
        return found[0];
    }

    private static IndexFragment find(FragmentManager fm, int logicId) {
        for (Fragment f : fm.getFragments()) {
            // Only fragments with a view count. Children are searched depth-first, because
            // channels sit inside nested pagers.
            if (f instanceof IndexFragment && f.getView() != null && f.requireArguments().getInt("logicID") == logicId) return (IndexFragment) f;
            IndexFragment child = find(f.getChildFragmentManager(), logicId);
            if (child != null) return child;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> items(IndexFragment feed) {
        RecyclerView list = feed.getView().findViewById(R.id.lvList);
        // Copies the adapter's items so that later changes to the adapter do not alter the
        // returned list.
        return new ArrayList<>(((BaseListAdapter<?>) list.getAdapter()).getItems());
    }

    private static List<String> texts(IndexFragment feed) {
        return AppTestSupport.texts(feed.getView());
    }

    /** A pull to refresh, and the time the header keeps the refresh ad up. */
    private static void refreshAndWait(IndexFragment feed, String request) {
        // Counts matching requests before the pull, so that a request identical to an earlier one
        // is still noticed as new.
        int before = count(request);
        ((SmoothRefreshLayout) feed.getView().findViewById(R.id.lvRefLayer)).autoRefresh();
        AppTestSupport.waitFor(request, () -> count(request) > before);
        AppTestSupport.settle(300);
        // The refresh ad header stays up for a while, so the clock is advanced by 3 seconds before
        // the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.settle(100);
    }

    private static void loadMoreAndWait(IndexFragment feed, String request) {
        int before = count(request);
        // autoLoadMore must report that loading started, or the wait below would never end.
        assertTrue(((SmoothRefreshLayout) feed.getView().findViewById(R.id.lvRefLayer)).autoLoadMore());
        AppTestSupport.waitFor(request, () -> count(request) > before);
        AppTestSupport.settle(300);
        // Load more needs a shorter wait than a pull, because it has no ad header.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.settle(100);
    }

    /**
     * Counts exact matches only, so a request with extra parameters is not counted.
     */
    private static int count(String request) {
        int n = 0;
        for (String r : StubServer.requests()) if (r.equals(request)) n++;
        return n;
    }

    /** Clicks the row (or tab) that shows this text: the nearest clickable view around it. */
    private static void clickRow(View root, String text) {
        View v = AppTestSupport.find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        AppTestSupport.settle(100);
    }

    private static ImageView adImage(SmoothRefreshLayout refresh) {
        // The ad header's first child is taken as the image that shows the refresh ad.
        return (ImageView) ((BaseAdHeader<?>) refresh.getHeaderView()).getChildAt(0);
    }

    /**
     * Only direct children of the player are searched.
     */
    private static android.widget.VideoView videoView(ViewGroup player) {
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof android.widget.VideoView) return (android.widget.VideoView) player.getChildAt(i);
        }
        throw new AssertionError("no VideoView in the player");
    }
}
