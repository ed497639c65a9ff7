package special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.exception.ApiException;
import app.news.model.NewsItem;

/** The special page parsers: the page with its categories, and the grouped first posts of each category. */
@RunWith(RobolectricTestRunner.class)
public class SpecialPageTest {
    private static final String DETAIL = "{\"code\":0,\"data\":{\"id\":30,\"post_model\":\"special\",\"title\":\"专题\",\"desc\":\"老街和绿道\","
            + "\"layout_style\":\"waterfall\",\"special_background_image\":\"bg.png\",\"special_category_info\":["
            + "{\"id\":301,\"special_id\":30,\"category_title\":\"街巷\"},\"not an object\",{\"id\":302,\"special_id\":30,\"category_title\":\"交通\",\"layout_style\":\"waterfall\"},"
            + "{\"id\":303,\"special_id\":30,\"category_title\":\"空的\"}]}}";

    // the page: its categories in order (entries that are no objects skipped), layout and background; an error answer throws
    @Test
    public void specialPageWithCategories() throws Exception {
        SpecialPage page = SpecialPage.parse(DETAIL);
        assertEquals(30, page.getId());
        assertEquals("专题", page.getTitle());
        assertEquals("老街和绿道", page.getContent());
        assertEquals(LayoutStyle.Waterfall, page.getLayoutStyle());
        assertEquals("bg.png", page.getImageUrl());
        assertEquals(3, page.getCategories().size());
        assertEquals("交通", page.findCategory(302).getTitle());

        try {
            SpecialPage.parse("{\"code\":1,\"message\":\"专题不存在\"}");
            fail("an error answer must not give a page");
        } catch (ApiException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("专题不存在"));
        }
    }

    // the groups: per category its node, its posts (id 0 skipped), then a trailer that loads more, or says there is nothing
    @Test
    public void groupsAreCategoryNodePostsAndTrailer() throws Exception {
        SpecialPage page = SpecialPage.parse(DETAIL);
        CategoryPage groups = CategoryPage.parseCategoryPage("{\"code\":0,\"data\":{"
                + "\"301\":[{\"id\":3,\"title\":\"老街\"},{\"id\":0,\"title\":\"no id\"},{\"id\":8,\"title\":\"食堂\"}],"
                + "\"302\":[{\"id\":6,\"title\":\"地铁\"}]}}", page);
        List<String> rows = new ArrayList<>();
        for (Object o : groups.getItems()) rows.add(((NewsItem) o).getTitle());
        assertEquals(List.of("街巷", "老街", "食堂", "点击加载更多", "交通", "地铁", "点击加载更多", "空的", "暂无数据"), rows);
        SpecialCategory more = (SpecialCategory) groups.getItems().get(3);
        assertTrue(more.isHasMore());
        assertEquals(301, more.getId());
        assertEquals(30, more.getId2());
        assertFalse(((SpecialCategory) groups.getItems().get(8)).isHasMore());
        assertEquals(3, groups.getCategories().size());
    }
}
