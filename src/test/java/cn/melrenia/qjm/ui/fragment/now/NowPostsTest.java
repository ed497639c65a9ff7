/*
 * Robolectric tests open the main screen's 此刻 tab against a stub HTTP server, then follow a reader
 * from the feed into a post's detail and on to a tag page. Assertions check three things: the
 * items the list adapters hold, the requests the stub server logged, and the texts on screen.
 * setUp starts the server and pauses Robolectric's choreographer. Activities that open() builds
 * are kept in `opened` and closed in tearDown, before AppTestSupport closes the ones it started.
 * The helpers find the feed fragment through nested fragment managers, turn adapter items into
 * Article ids, and count logged requests by prefix.
 */
package cn.melrenia.qjm.ui.fragment.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.article.Article;
import app.base.adapter.BaseListAdapter;
import app.common.PreferenceStore;
import app.term.TermList;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.Main;
import me.dkzwm.widget.srl.SmoothRefreshLayout;
import stubserver.StubServer;

/** The 此刻 feed, a 此刻 post's detail, a tag page: as a reader goes from one to the next. */
@RunWith(RobolectricTestRunner.class)
public class NowPostsTest {
    /**
     * Prefix for count(): it is matched with startsWith, so any query string after the "?" still
     * counts as a feed request.
     */
    private static final String NOW_LIST = "GET /api/v20210312/post/getNowPostList/page/1/pageSize/20?";
    /**
     * Filled only by open(); tearDown closes each one so the detail and tag screens do not outlive
     * their test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // These controllers were built here rather than through AppTestSupport, so they are closed
        // here first.
        for (ActivityController<?> controller : opened) controller.close();
        AppTestSupport.closeActivities();
    }

    // The 此刻 tab shows the topic row, then the newest posts; the now_curd broadcast removes a deleted post
    // (now_delete) and refreshes the list for a new one (now_insert)
    @Test
    public void nowFeedShowsTopicsAndPostsAndFollowsTheBroadcasts() {
        Main main = AppTestSupport.startToMain();
        NowInfoListFragment feed = openNowTab(main);
        List<Object> items = items(feed.getView());
        // The adapter holds the topic row (a TermList) at position 0 and the posts after it, which
        // is why the id checks start at subList(1, ...).
        assertTrue(items.get(0) instanceof TermList);
        assertEquals(Arrays.asList(21, 22, 23, 24, 25), ids(items.subList(1, items.size())));
        List<String> texts = AppTestSupport.texts(feed.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("城市漫步", "美食", "傍晚的河边，风很舒服。", "李明")));
        // Exactly one page-1 request: the first display loaded the feed once, not once per tab
        // visit or layout pass.
        assertEquals(StubServer.requests().toString(), 1, count(NOW_LIST));
        assertTrue(StubServer.requests().contains("GET /api/v20220409/tag/getTagTaxonomyRecommendList/taxonomy/topic/recommend/open/includeIds/0/page/1/pageSize/20"));
        // Both pages are cached under keys built from the page size (20) and the topic page number
        // (1).
        assertTrue(PreferenceStore.getInstance().hasCache("index_now_info_list_pageIndex_20"));
        assertTrue(PreferenceStore.getInstance().hasCache("now_topic_list_page_1"));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // A now_delete broadcast carrying post_id 22 takes the post out locally with no request,
        // so 21..25 becomes 21, 23, 24, 25 and subList(1, 5) covers exactly the four left.
        broadcasts.sendBroadcast(new Intent("now_curd").addCategory("now_delete").putExtra("post_id", 22));
        AppTestSupport.settle(300);
        assertEquals(Arrays.asList(21, 23, 24, 25), ids(items(feed.getView()).subList(1, 5)));

        // The count is taken before the broadcast so the wait below sees the new request that
        // now_insert triggers.
        int lists = count(NOW_LIST);
        broadcasts.sendBroadcast(new Intent("now_curd").addCategory("now_insert"));
        AppTestSupport.waitFor("the list to load again", () -> count(NOW_LIST) > lists);
        // Post 22 returns because the reload brings back the server's full list, which never lost
        // it.
        AppTestSupport.waitFor("post 22 back in the list", () -> ids(items(feed.getView())).contains(22));

        // 美食 gets two more posts: each refresh in place shows the server's new order, also in the topic row's older
        // holder that the list takes back from its pool
        AppTestSupport.serveData(d -> d.replace("\"tags\": [4],", "\"tags\": [2, 4],").replace("\"tags\": [5], \"cover\": [\"{base}/media/img/now-23", "\"tags\": [2, 5], \"cover\": [\"{base}/media/img/now-23"));
        // The refresh layout is driven directly, so each round below makes exactly one new feed
        // request.
        SmoothRefreshLayout refresh = feed.getView().findViewById(R.id.lvRefLayer);
        // Two rounds, each starting from a list at rest and three idle seconds, so that a refresh
        // also lands on a list that has already been refreshed once.
        for (int i = 0; i < 2; i++) {
            AppTestSupport.waitFor("the list at rest", () -> !refresh.isRefreshing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            int before = count(NOW_LIST);
            refresh.autoRefresh();
            AppTestSupport.waitFor("the refresh", () -> count(NOW_LIST) > before);
            AppTestSupport.settle(1000);
            // Position 0 is the topic row's holder; its texts come back in display order, and
            // after the tag change that order must be 城市漫步, 美食, 摄影.
            List<String> topics = AppTestSupport.texts(((RecyclerView) feed.getView().findViewById(R.id.lvList)).findViewHolderForAdapterPosition(0).itemView);
            assertEquals(Arrays.asList("城市漫步", "美食", "摄影"), topics);
        }

        // back from 首页, then a login through the SMS sheet that 发布 opens (onInfoChanged clears and refreshes): one
        // login notice, one set of user-info requests, and the feed lists its topic row and posts again
        AppTestSupport.tab(main, "首页");
        // find() returns only a feed fragment that has a view, so the instance from the first
        // visit is not picked up again.
        NowInfoListFragment again = openNowTab(main);
        assertNotNull(AppTestSupport.find(again.getView(), "城市漫步"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.settle(300);
        again.getView().findViewById(R.id.btn_post).performClick();
        AppTestSupport.logInWithTheSmsSheet(main, "13800000001");
        // Both conditions are needed: isLogin() turns true before the follow-total request for sid
        // 2 has been sent.
        AppTestSupport.waitFor("the login and the counts", () -> AppContext.getInstance().isLogin() && count("GET /api/User/getFollowTotalBySid/sid/2") > 0);
        AppTestSupport.settle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.settle(300);
        // A single fans-total request shows the login notice was handled once; a second would mean
        // the user info was fetched twice.
        assertEquals(1, count("GET /api/User/getFansTotalBySid/sid/2"));
        // After the clear-and-refresh caused by the login, the same five posts follow the topic
        // row again.
        assertEquals(Arrays.asList(21, 22, 23, 24, 25), ids(items(again.getView()).subList(1, 6)));
        assertNotNull(AppTestSupport.find(again.getView(), "城市漫步"));
    }

    // A tap on a post opens its detail (pictures, text with its #tags, author, views, likes, the author's other
    // posts, related posts, comments, the footer bar); a tap on a #tag opens the tag page with the posts of that tag
    @Test
    public void postDetailThenItsTagPage() {
        Main main = AppTestSupport.startToMain();
        NowInfoListFragment feed = openNowTab(main);
        RecyclerView list = feed.getView().findViewById(R.id.lvList);
        // Scrolling again on every poll lets the row bind once layout has run; position 2 is post
        // 22, after the topic row and post 21.
        AppTestSupport.waitFor("post 22 on screen", () -> {
            list.scrollToPosition(2);
            return AppTestSupport.find(list, "巷子里的葱油饼，排了二十分钟。") != null;
        });
        View row = AppTestSupport.find(list, "巷子里的葱油饼，排了二十分钟。");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        // open() asserts the intent targets DefaultFragmentActivity before building it, so a tap
        // that started some other screen fails here.
        DefaultFragmentActivity detail = open(shadowOf(main).getNextStartedActivity());
        AppTestSupport.waitFor("the comments", () -> AppTestSupport.find(detail.getWindow().getDecorView(), "明天也去排！") != null);
        AppTestSupport.waitFor("the related posts", () -> AppTestSupport.find(detail.getWindow().getDecorView(), "相关推荐") != null);
        View screen = detail.getWindow().getDecorView();
        List<String> texts = AppTestSupport.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("王芳", "观看:121次", "作者的其他作品", "相关推荐", "写评论…")));
        TextView content = detail.findViewById(R.id.tv_content);
        assertTrue(content.getText().toString(), content.getText().toString().startsWith("巷子里的葱油饼，排了二十分钟，值得。\n\n#美食"));
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.rv_like)).getAdapter().getItemCount());
        // The author's other posts are 3 and 8; post 22 itself is left out by exclude_object_id/22
        // in the request checked below.
        assertEquals(Arrays.asList(3, 8), ids(items(detail.findViewById(R.id.rv_author_info))));
        assertTrue(ids(items(detail.findViewById(R.id.rv_recommend))).contains(8));
        assertEquals(1, ((ViewPager2) detail.findViewById(R.id.vp_image)).getAdapter().getItemCount());
        assertTrue(StubServer.requests().contains("GET /api/v20210312/post/getPostDetailById/id/22"));
        assertTrue(StubServer.requests().contains("GET /api/v20220409/post/fetchListBySid/sid/3/post_status/releaseOrPublish/post_model/all/exclude_object_id/22/page/1/pageSize/5"));
        // Related posts are fetched by tag 2, the post's #美食 tag.
        assertTrue(StubServer.requests().contains("GET /api/v20220409/tag/fetchPostListByTagIds/tag_id/2/exclude_object_id/0/page/1/pageSize/20"));

        Spanned text = (Spanned) content.getText();
        ClickableSpan[] tags = text.getSpans(0, text.length(), ClickableSpan.class);
        // The content has exactly one clickable span, the #美食 tag, and clicking it starts the tag
        // page from the detail activity.
        assertEquals(1, tags.length);
        tags[0].onClick(content);
        DefaultFragmentActivity tag = open(shadowOf(detail).getNextStartedActivity());
        // The wait is on the item count because the tag page fills its list only once its request
        // returns; the expected list is posts 22 and 8.
        AppTestSupport.waitFor("the tag's posts", () -> items(tag.findViewById(R.id.rv_list)).size() == 2);
        assertEquals(Arrays.asList(22, 8), ids(items(tag.findViewById(R.id.rv_list))));
        assertNotNull(AppTestSupport.find(tag.getWindow().getDecorView(), "#美食#"));
        AppTestSupport.waitFor("the tag's first post on screen", () -> AppTestSupport.texts(tag.getWindow().getDecorView()).contains("巷子里的葱油饼，排了二十分钟。"));
    }

    /**
     * Switches the tab, polls until a feed fragment with a view holds more than the topic row,
     * then settles 300 ms; the one-element array lets the lambda hand the fragment back.
     */
    private NowInfoListFragment openNowTab(Main main) {
        AppTestSupport.tab(main, "此刻");
        NowInfoListFragment[] feed = new NowInfoListFragment[1];
        AppTestSupport.waitFor("the 此刻 feed", () -> {
            feed[0] = find(main.getSupportFragmentManager());
            return feed[0] != null && items(feed[0].getView()).size() > 1;
        });
        AppTestSupport.settle(300);
        return feed[0];
    }

    private DefaultFragmentActivity open(Intent intent) {
        assertEquals(DefaultFragmentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DefaultFragmentActivity> controller = Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Depth-first over each fragment and then its child manager, returning the first
     * NowInfoListFragment that has a view, or null if none does.
     */
    private static NowInfoListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof NowInfoListFragment && f.getView() != null) return (NowInfoListFragment) f;
            NowInfoListFragment child = find(f.getChildFragmentManager());
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Takes either a RecyclerView or a screen containing lvList, and copies the adapter's items so
     * a later change does not alter the snapshot.
     */
    private static List<Object> items(View listOrScreen) {
        RecyclerView list = listOrScreen instanceof RecyclerView ? (RecyclerView) listOrScreen : listOrScreen.findViewById(R.id.lvList);
        return new ArrayList<>(((BaseListAdapter<?>) list.getAdapter()).getItems());
    }

    /**
     * Casts each item to Article, so a TermList throws ClassCastException; that is why feed
     * callers pass subList(1, ...).
     */
    private static List<Integer> ids(List<Object> items) {
        List<Integer> out = new ArrayList<>();
        for (Object item : items) out.add(((Article) item).getId());
        return out;
    }

    /**
     * Counts logged requests that start with the given text, so one prefix covers every
     * query-string variant.
     */
    private static int count(String request) {
        int n = 0;
        for (String r : StubServer.requests()) if (r.startsWith(request)) n++;
        return n;
    }
}
