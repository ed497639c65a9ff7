/*
 * Checks how a channel's list config JSON is parsed. An empty string gives null, and an empty
 * object gives all defaults. Each section that is present switches its feature on, and the keys it
 * lacks keep their defaults. A disabled top item ignores its own values, and a tag entry that is
 * not an object makes the whole parse throw ApiException.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.article.ArticleData;
import app.exception.ApiException;

/** A channel's list decorations: compact text, the 置顶 tag, content-model tags and the recommended authors block. */
@RunWith(RobolectricTestRunner.class)
public class ListPageConfigTest {

    // a section being there switches it on, its missing keys keep the defaults; positions are 1-based
    @Test
    public void sectionsSwitchOnWithDefaults() throws Exception {
        // Empty input yields null rather than a default config, unlike "{}" below.
        assertNull(ListPageConfig.parse("", 11));

        ListPageConfig none = ListPageConfig.parse("{}", 11);
        assertFalse(none.hasCompactText());
        assertFalse(none.hasRecommendAuthors());
        assertTrue(none.isTopItemEnabled());
        assertEquals("置顶", none.getTopItemStyle().getLabel());
        assertEquals(9, none.getTopItemOrder());

        // The recommendation block is read under the key recommondAuthors, spelled exactly as
        // here. The second tag has no enable key.
        ListPageConfig config = ListPageConfig.parse("{\"compactText\":{\"count\":2},\"recommondAuthors\":{\"count\":4,\"position\":1},"
                + "\"topItem\":{\"text\":\"顶\",\"lessThanOrder\":3},"
                + "\"contentModelTag\":[{\"enable\":true,\"contentModel\":\"video\",\"text\":\"视频\"},{\"contentModel\":\"live\",\"text\":\"直播\"}]}", 11);
        assertEquals(11, config.getId());
        assertTrue(config.hasCompactText());
        assertEquals(2, config.getCompactCount());
        // lessThanOrder and the line count are not in the JSON, so 5 and 4 are the compact
        // section's defaults.
        assertEquals(5, config.getCompactLessThanOrder());
        assertEquals(4, config.getCompactLineCount());
        assertTrue(config.hasRecommendAuthors());
        assertEquals(4, config.getRecommendCount());
        // The JSON gives position 1. It comes back as start 1 and position 0, so the parser turns
        // the 1-based value into a 0-based one.
        assertEquals(1, config.getRecommendStart());
        assertEquals(0, config.getRecommendPosition());
        assertEquals("顶", config.getTopItemStyle().getLabel());
        assertEquals(3, config.getTopItemOrder());
        assertEquals(2, config.getTags().size());
        // Only the first tag sets enable true, which isTop reports. The tag whose enable is
        // missing reads as false.
        assertTrue(config.getTags().get(0).isTop());
        assertEquals(ArticleData.ArticleType.Video, config.getTags().get(0).getType());
        assertFalse(config.getTags().get(1).isTop());
    }

    // a disabled top item keeps the default order and style; a tag entry that is no object fails the whole config
    @Test
    public void disabledTopItemAndBrokenTags() throws Exception {
        ListPageConfig off = ListPageConfig.parse("{\"topItem\":{\"enable\":false,\"text\":\"顶\",\"lessThanOrder\":3}}", 1);
        assertFalse(off.isTopItemEnabled());
        // With enable false, lessThanOrder 3 and text 顶 are ignored, so order 9 and the label 置顶
        // remain.
        assertEquals(9, off.getTopItemOrder());
        assertEquals("置顶", off.getTopItemStyle().getLabel());
        try {
            ListPageConfig.parse("{\"contentModelTag\":[\"video\"]}", 1);
            fail("a tag that is no object must not parse");
        } catch (ApiException expected) {
        }
    }
}
