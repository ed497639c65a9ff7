package cn.melrenia.qjm.arch.viewmodule.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.SavedStateHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.article.Article;
import app.article.ArticleData;
import app.article.ArticleWrapper;
import app.model.ConfigNode;
import app.news.model.NewsListResponse;
import app.slider.SliderNode;
import cn.melrenia.qjm.AppTestSupport;
import cn.talrolor.ui.api.ContentApi;

/** How a channel page is decorated: compact text, the 置顶 tag and the content-model tags, from the channel's config. */
@RunWith(RobolectricTestRunner.class)
public class NewsViewModelTest {
    /**
     * Ids 1 and 3 have order 1, id 2 is a video with order 2, id 4 has order 10. With
     * lessThanOrder 3 and count 2, ids 1 and 2 turn compact text; id 3 is also under 3 but the
     * count is used up, so it keeps its cover as summary.
     */
    private static final String PAGE = "{\"code\":0,\"data\":{\"data\":["
            + "{\"id\":1,\"post_model\":\"article\",\"object_order\":1,\"post_cover\":[\"a.png\"],\"inputtime\":\"100\"},"
            + "{\"id\":2,\"post_model\":\"video\",\"post_cover_type\":\"bigPicture\",\"object_order\":2,\"vod_id\":\"v\"},"
            + "{\"id\":3,\"post_model\":\"article\",\"object_order\":1,\"post_cover\":[\"c.png\"]},"
            + "{\"id\":4,\"post_model\":\"article\",\"object_order\":10}]}}";
    /**
     * Starts with a comma and ends with the node's closing brace, so it completes a node string
     * that opens with id and name.
     */
    private static final String CONFIG = ",\"dynamicPartConfig\":{\"compactText\":{\"lessThanOrder\":3,\"count\":2},"
            + "\"contentModelTag\":[{\"enable\":true,\"contentModel\":\"video\",\"text\":\"视频\"}]}}";

    // first page: the first `count` items under `lessThanOrder` turn compact text without picture, items under the top order get
    // 置顶, the content-model tag wins over it; later pages keep only the content-model tags
    @Test
    public void firstPageIsDecoratedLaterPagesOnlyTagged() throws Exception {
        List<Article> first = load("{\"id\":12,\"name\":\"本地\"" + CONFIG, true);
        assertEquals(ArticleData.ArticleLayout.TYPE_COMPACT_TEXT, first.get(0).getMode());
        assertNull(first.get(0).getSummary());
        assertEquals(ArticleData.ArticleLayout.TYPE_COMPACT_TEXT, first.get(1).getMode());
        assertEquals(ArticleData.ArticleLayout.TYPE_DEFAULT, first.get(2).getMode());
        assertEquals("c.png", first.get(2).getSummary());
        assertEquals(ArticleData.ArticleLayout.TYPE_DEFAULT, first.get(3).getMode());
        assertEquals("置顶", first.get(0).getStyle().getLabel());
        // Id 2 also sits under the top order, yet shows "视频": the content-model tag replaces 置顶.
        assertEquals("视频", first.get(1).getStyle().getLabel());
        assertEquals("置顶", first.get(2).getStyle().getLabel());
        // Id 4, with order 10, gets neither 置顶 nor a content-model tag.
        assertNull(first.get(3).getStyle());
        // inputtime "100" is read as seconds: it is formatted as the Date of 100 000 ms.
        assertEquals(cn.melrenia.qjm.common.StringDateUtils.dateTimeFormat.format(new java.util.Date(100_000L)), first.get(0).getFormattedTime());

        List<Article> later = load("{\"id\":12,\"name\":\"本地\"" + CONFIG, false);
        assertEquals(ArticleData.ArticleLayout.TYPE_DEFAULT, later.get(0).getMode());
        assertEquals("a.png", later.get(0).getSummary());
        assertNull(later.get(0).getStyle());
        assertEquals("视频", later.get(1).getStyle().getLabel());
    }

    // channel 1 is a single column: its rows show no time text
    @Test
    public void singleColumnChannelDropsTheText() throws Exception {
        // This node carries no dynamicPartConfig; the empty time text comes from channel 1 being a
        // single column.
        assertEquals("", load("{\"id\":1,\"name\":\"要闻\"}", true).get(0).getFormattedTime());
    }

    private static List<Article> load(String node, boolean firstPage) throws Exception {
        // Each call resets the server and singletons, so the two loads in one test do not share a
        // cache or database.
        AppTestSupport.startServer();
        Map<String, Object> state = new HashMap<>();
        state.put("_object", ConfigNode.parse(node, SliderNode.class, app.slider.SliderConfig.class, true));
        NewsViewModel model = new NewsViewModel(new SavedStateHandle(state));
        // The stub ignores all of its arguments and returns the same PAGE each time, so the two
        // loads differ only in the page index passed to load.
        model.setParams(new ContentApi() {
            @Override
            public NewsListResponse loadPosts(String url, String cacheKey, int logic, int pageIndex, int pageSize, boolean fromNetwork, boolean saveCache) {
                try {
                    return NewsListResponse.parseNewsList(PAGE);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        ConfigNode<?> config = (ConfigNode<?>) state.get("_object");
        // The cache key always names page index 1; only the third argument switches between page 1
        // and page 2.
        model.load(config.getId(), "newslist_" + config.getId() + "_pageIndex_1", firstPage ? 1 : 2, 20, firstPage, false);
        AppTestSupport.waitFor("the page", () -> model.getLiveData().getValue() != null);
        ArticleWrapper<?> page = model.getLiveData().getValue();
        return new ArrayList<>((List<Article>) page.getItems());
    }
}
