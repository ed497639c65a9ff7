/*
 * Drives the app from Main to a special page end to end against the stub server: it lets channel 1
 * load, taps the 推荐 tab, waits for channel 11's feed, then finds and clicks the SpecialContent
 * row. Robolectric only records the activity that click starts, so the test builds
 * DefaultFragmentActivity from the captured intent and keeps its controller in a field for
 * tearDown to close. Assertions read the page's list through BaseListAdapter items, the tab bar,
 * the stub server's request log and PreferenceStore's cache. The helpers find a channel's
 * IndexFragment by walking nested fragment managers and read every list item as a NewsItem.
 */
package cn.melrenia.qjm.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.adapter.BaseListAdapter;
import app.common.PreferenceStore;
import app.news.model.NewsItem;
import cn.melrenia.qjm.AppTestSupport;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.Main;
import special.SpecialContent;
import stubserver.StubServer;

/** A special (专题) page, opened from its row in the 推荐 channel. */
@RunWith(RobolectricTestRunner.class)
public class SpecialPageJobTest {
    /**
     * Controller of the special page built from the captured intent; it stays null if a test fails
     * before that point, which is why tearDown checks it.
     */
    private ActivityController<DefaultFragmentActivity> special;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        // Pauses Robolectric's choreographer so frame callbacks wait for the scheduler's clock
        // instead of running at once.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // The special page is built outside Main, so it is closed here on its own before the
        // shared activity cleanup.
        if (special != null) special.close();
        AppTestSupport.closeActivities();
    }

    // the special shows its title, a tab per category and each category's first posts in a grid with a trailer;
    // the trailer loads that category's posts into it
    @Test
    public void specialShowsCategoriesAndLoadsMorePerCategory() {
        // 街巷 gets 9 posts: the group shows the first 6, its trailer asks for page 2 of 6 (posts 7-9)
        AppTestSupport.serveData(data -> data.replace("\"title\": \"街巷\", \"layout_style\": \"Normal\", \"posts\": [3, 8, 10]",
                "\"title\": \"街巷\", \"layout_style\": \"Normal\", \"posts\": [3, 8, 10, 1, 2, 4, 21, 22, 23]"));
        Main main = AppTestSupport.startToMain();
        // Waits for channel 1's feed to have items before switching tabs, so the first channel has
        // loaded before 推荐 is tapped.
        waitForChannel(main, 1);
        // find returns the view holding the text 推荐; the loop below climbs its parents to the
        // nearest clickable view, the tab itself.
        View tab = AppTestSupport.find(main.getWindow().getDecorView(), "推荐");
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        // After the tap, channel 11's feed is the one that must fill, and that is where the
        // special's row is looked for.
        RecyclerView feed = waitForChannel(main, 11);
        // the special's row shows its title picture, no text
        int at = 0;
        while (!(((BaseListAdapter<?>) feed.getAdapter()).getItems().get(at) instanceof SpecialContent)) at++;
        // The scan above stops at the first SpecialContent item and throws if there is none; this
        // copy is effectively final so the lambda can use it.
        int position = at;
        // A view holder exists only for rows that are laid out, so the wait keeps scrolling to the
        // row until one is bound.
        AppTestSupport.waitFor("the special row", () -> {
            feed.scrollToPosition(position);
            return feed.findViewHolderForAdapterPosition(position) != null;
        });
        feed.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The recorded intent carries the special's id, 30, inside the fragment_args bundle.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(30, intent.getBundleExtra("fragment_args").getInt("post_id"));
        special = Robolectric.buildActivity(DefaultFragmentActivity.class, intent).setup();
        DefaultFragmentActivity page = special.get();

        RecyclerView list = page.findViewById(R.id.lvList);
        // 14 rows: the 街巷 header, its first 6 posts and its trailer (8 rows), then the 交通 header,
        // its 4 posts and its trailer (6 rows).
        AppTestSupport.waitFor("the grouped posts", () -> titles(list).size() == 14);
        assertEquals(Arrays.asList("街巷", "老街改造后的第一个春天", "社区食堂开到家门口", "周末去哪儿：五条近郊徒步线路", "城市绿道二期全线贯通",
                "本周末天气晴好，气温回升", "航拍：晨雾中的江心岛", "点击加载更多",
                "交通", "一分钟看懂新地铁线路", "城市绿道二期全线贯通", "图书馆夜间开放延长至十点", "航拍：晨雾中的江心岛", "点击加载更多"), titles(list));
        TabLayout tabs = page.findViewById(R.id.tabBarLayout);
        // One tab per category, with 交通 second.
        assertEquals(2, tabs.getTabCount());
        assertEquals("交通", tabs.getTabAt(1).getText().toString());
        assertNotNull(AppTestSupport.find(page.getWindow().getDecorView(), "专题：城市更新进行时"));
        // The detail and the grouped post list are each fetched by id 30; limit 6 in the second
        // URL is the per-category group size seen above.
        assertTrue(StubServer.requests().contains("GET /api/v20210312/special/getSpecialDetailById/id/30"));
        assertTrue(StubServer.requests().contains("GET /api/v20210312/special/getPostListGroupByCategoryIdsWithSpecialId/special_id/30/limit/6"));
        // Both responses are also cached under these keys, spelled as the code uses them.
        assertTrue(PreferenceStore.getInstance().hasCache("special_id_30_detial"));
        assertTrue(PreferenceStore.getInstance().hasCache("special_30_group_limit_6"));

        // In the list above, 街巷's trailer sits at position 7: the header is at 0 and its posts are
        // at 1 to 6.
        AppTestSupport.waitFor("the 街巷 trailer", () -> {
            list.scrollToPosition(7);
            return list.findViewHolderForAdapterPosition(7) != null;
        });
        AppTestSupport.find(list.findViewHolderForAdapterPosition(7).itemView, "点击加载更多").performClick();
        // 17 is the 14 rows plus 街巷's remaining 3 posts; page 2 of size 6 covers posts 7 to 12,
        // and only 7 to 9 exist.
        AppTestSupport.waitFor("街巷's next posts", () -> titles(list).size() == 17);
        // posts 7-9 of 街巷 (the 此刻 posts 21, 22, 23) go in before its trailer
        List<Integer> ids = new ArrayList<>();
        // Headers and trailers are NewsItems too, so every item has an id.
        for (Object item : ((BaseListAdapter<?>) list.getAdapter()).getItems()) ids.add(((NewsItem) item).getId());
        // Positions 7 to 9 now hold the new posts and the trailer moves to 10; its id, 301, is the
        // category id the request below passes as special_category_id.
        assertEquals(Arrays.asList(21, 22, 23, 301), ids.subList(7, 11));
        assertEquals("点击加载更多", titles(list).get(10));
        // The request log is the failure message, so a mismatched URL shows what was actually
        // sent.
        assertTrue(StubServer.requests().toString(), StubServer.requests().contains(
                "GET /api/v20210312/special/getPostListByCategoryIdWithSpecialId/special_id/30/special_category_id/301/page/2/pageSize/6"));
    }

    /**
     * Looks the fragment up afresh on every check, since it may not exist or have a view yet; the
     * one-element array carries the found list out of the lambda.
     */
    private static RecyclerView waitForChannel(Main main, int logicId) {
        RecyclerView[] list = new RecyclerView[1];
        AppTestSupport.waitFor("channel " + logicId, () -> {
            IndexFragment feed = find(main.getSupportFragmentManager(), logicId);
            list[0] = feed == null ? null : feed.getView().findViewById(R.id.lvList);
            return list[0] != null && list[0].getAdapter().getItemCount() > 0;
        });
        return list[0];
    }

    /**
     * Depth-first search through each fragment's child manager; it returns the first IndexFragment
     * with a view whose logicID argument matches, or null.
     */
    private static IndexFragment find(FragmentManager fm, int logicId) {
        for (Fragment f : fm.getFragments()) {
            // requireArguments throws for an IndexFragment created without arguments.
            if (f instanceof IndexFragment && f.getView() != null && f.requireArguments().getInt("logicID") == logicId) return (IndexFragment) f;
            IndexFragment child = find(f.getChildFragmentManager(), logicId);
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Returns the titles of all adapter items in order, or an empty list while no adapter is set;
     * every item is cast to NewsItem, headers and trailers included.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return out;
        for (Object item : ((BaseListAdapter<?>) list.getAdapter()).getItems()) out.add(((NewsItem) item).getTitle());
        return out;
    }
}
