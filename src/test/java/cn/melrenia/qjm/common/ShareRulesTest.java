package cn.melrenia.qjm.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.article.ArticleData.ArticleType;
import app.news.model.NewsItem;

/** The share rules: the title and link IntentRouter.shareItem hands to the share sheet, by kind of content. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    @Test
    public void shareLinkAndTitleByKindOfContent() {
        // untyped content keeps its own share URL without the #newactivity marker; the text loses its HTML breaks
        NewsItem page = item(5, null, "城市绿道", "https://h5.media.example/#/post/detail/5#newactivity");
        page.setContent("全长<br>四十二&nbsp;公里");
        assertShared(page, "城市绿道", "全长四十二公里\nhttps://h5.media.example/#/post/detail/5");
        // untyped without a URL: the H5 detail page; without text, the title is the text
        assertShared(item(8, null, "社区食堂", ""), "社区食堂", "社区食堂\nhttps://h5.media.example/#/post/detail/8");
        // typed content: the mini-program paths on the share domain, whatever URL it carries
        assertShared(item(3, ArticleType.Tag, "摄影", "https://h5.media.example/#/tag/3"), "摄影",
                "摄影\nhttps://h5.newsapp.example/pages/tag/tag?tag_id=3&title=%E6%91%84%E5%BD%B1");
        assertShared(item(30, ArticleType.Special, "城市更新", ""), "城市更新", "城市更新\nhttps://h5.newsapp.example/pages/special/special?id=30");
        assertShared(item(9, ArticleType.Luck_Draw, "抽奖", ""), "抽奖", "抽奖\nhttps://h5.newsapp.example/pages/post/detail/luck-draw?id=9");
        // 此刻 titles get the "此刻 | " prefix
        assertShared(item(21, ArticleType.Now, "河边", ""), "此刻 | 河边", "河边\nhttps://h5.newsapp.example/pages/post/detail/detail?id=21");
    }

    private static NewsItem item(int id, ArticleType type, String title, String shareUrl) {
        NewsItem item = new NewsItem();
        item.setId(id);
        item.setType(type);
        item.setTitle(title);
        item.setShareUrl(shareUrl);
        return item;
    }

    private static void assertShared(NewsItem item, String subject, String text) {
        IntentRouter.shareItem(item, null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
