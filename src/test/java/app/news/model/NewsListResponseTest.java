package app.news.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.article.ArticleData;
import app.exception.ApiException;
import app.model2.PostInfo;
import model.video.LiveInfo;
import model.video.VodInfo;
import special.SpecialContent;

/** The list parser the feeds rest on: envelope, item kinds, and the item fields the rows and taps read. */
@RunWith(RobolectricTestRunner.class)
public class NewsListResponseTest {

    // every post_model gets its own class; ids "null" are skipped; the items may come under data.list
    @Test
    public void itemsAreParsedIntoTheirKinds() throws Exception {
        NewsListResponse<?> page = NewsListResponse.parseNewsList("{\"code\":0,\"data\":{\"total\":42,\"list\":["
                + "{\"id\":1,\"post_model\":\"article\",\"post_cover_type\":\"singlePicture\",\"title\":\"A\"},"
                + "{\"id\":\"null\",\"title\":\"skipped\"},"
                + "{\"id\":30,\"post_model\":\"special\",\"title\":\"S\",\"special_title_image\":\"t.png\",\"special_content_list\":[{\"id\":3,\"title\":\"S1\"},{\"id\":4,\"title\":\"S2\"}]},"
                + "{\"id\":31,\"post_model\":\"special\",\"post_cover_type\":\"bigPicture\",\"title\":\"empty special\"},"
                + "{\"id\":6,\"post_model\":\"video\",\"post_cover_type\":\"bigPicture\",\"vod_id\":\"vod-1\"},"
                + "{\"id\":7,\"post_model\":\"live\",\"live_time\":\"今天 15:00\"},"
                + "{\"id\":21,\"post_model\":\"now\",\"tagInfo\":[{\"id\":1,\"title\":\"城市漫步\"}],\"likeData\":[{\"id\":9,\"user\":{\"id\":3,\"nickname\":\"王芳\"}}]}"
                + "]}}");
        List<?> items = page.getItems();
        assertEquals(6, items.size());
        assertEquals(NewsItem.class, items.get(0).getClass());

        SpecialContent special = (SpecialContent) items.get(1);
        assertEquals(ArticleData.ArticleLayout.TYPE_INDEX_LIST_SPECIAL, special.getMode());
        assertEquals("t.png", special.getTitleImage());
        assertEquals(Arrays.asList("S1", "S2"), Arrays.asList(((NewsItem) special.getItems().get(0)).getTitle(), ((NewsItem) special.getItems().get(1)).getTitle()));
        // a special without contents stays a plain row
        assertEquals(NewsItem.class, items.get(2).getClass());
        assertEquals(ArticleData.ArticleLayout.TYPE_BIG_PICTURE, ((NewsItem) items.get(2)).getMode());

        VodInfo video = (VodInfo) items.get(3);
        assertEquals("vod-1", video.getVodId());
        assertEquals(ArticleData.ArticleLayout.TYPE_VOD, video.getMode());
        assertEquals("今天 15:00", ((LiveInfo) items.get(4)).getLiveTime());
        PostInfo now = (PostInfo) items.get(5);
        assertEquals("城市漫步", now.getTagList().get(0).getName());
        assertEquals("王芳", now.getLikeList().get(0).getUser().getName());
    }

    // the row fields: covers (array or {"0":..} object read in key order), jump_url when hit_action says so, the link a tap follows
    @Test
    public void itemFieldsFeedTheRowAndItsLink() throws Exception {
        NewsItem item = NewsItem.parseNewsItem("{\"id\":5,\"post_model\":\"article\",\"title\":\"T\",\"desc\":\"D\",\"url\":\"http://h5/post/5\","
                + "\"hit_action\":\"yes\",\"jump_url\":\"http://h5/jump\",\"post_cover\":{\"0\":\"a.png\",\"1\":\"\",\"3\":\"c.png\"},"
                + "\"object_order\":2,\"likeCount\":7,\"shareCount\":3,\"user\":{\"id\":4,\"nickname\":\"张伟\"}}", NewsItem.class);
        assertEquals("http://h5/jump", item.getShareUrl());
        assertEquals(Arrays.asList("a.png"), item.getNames());
        assertEquals("a.png", item.getSummary());
        assertEquals(2, item.getCount());
        assertEquals(7, item.getRank());
        assertEquals(4, item.getVideo().getId());
        assertEquals("5", item.getMedia().getParam("post_id"));
        assertEquals("T", item.getMedia().getParam("title"));
        assertEquals("article", item.getMedia().getParam("contentModel"));

        NewsItem covers = NewsItem.parseNewsItem("{\"id\":6,\"post_cover\":[\"x.png\",\"\",\"y.png\"],\"hit_action\":\"no\",\"url\":\"u\",\"jump_url\":\"j\"}", NewsItem.class);
        assertEquals(Arrays.asList("x.png", "y.png"), covers.getNames());
        assertEquals("u", covers.getShareUrl());
    }

    // a failed envelope or an answer that is no JSON gives an empty page (the feed shows its empty view);
    // a success without its data object is an ApiException (the feed shows its error view)
    @Test
    public void failedOrMalformedPages() throws Exception {
        assertTrue(NewsListResponse.parseNewsList("{\"code\":50014,\"message\":\"请先登录\"}").getItems().isEmpty());
        assertTrue(NewsListResponse.parseNewsList("<html>502</html>").getItems().isEmpty());
        try {
            NewsListResponse.parseNewsList("{\"code\":0,\"data\":\"oops\"}");
            fail("a page without its data object must not parse");
        } catch (ApiException expected) {
        }
    }
}
