/*
 * Checks the post detail parser on a full answer and on an answer without data. The author is
 * built from sid and the author_* keys, not from uid or the nested user object. The content, hit
 * count, covers, tags and likes are also read, and a like entry that is not an object is dropped.
 * A failure answer with no data must throw ApiException.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.exception.ApiException;

/** The post detail parser (ArticleDetail.parseDetail through PostModel.fromJson). */
@RunWith(RobolectricTestRunner.class)
public class PostModelTest {

    // the author comes from sid with the author_* keys; tags and likes are read, entries that fail are skipped
    @Test
    public void detailCarriesAuthorContentTagsAndLikes() throws Exception {
        PostModel post = PostModel.fromJson("{\"code\":0,\"data\":{\"id\":21,\"post_model\":\"now\",\"hit\":88,\"desc\":\"傍晚的河边\","
                + "\"post_content\":\"傍晚的河边，风很舒服。\",\"post_cover\":[\"a.png\",\"b.png\"],"
                + "\"author_nickname\":\"李明\",\"author_avatar\":\"avatar-2.png\",\"sid\":2,\"uid\":9,"
                + "\"tag\":[{\"id\":1,\"title\":\"城市漫步\"},{\"id\":3,\"title\":\"摄影\"}],"
                + "\"likeData\":[{\"id\":5,\"user\":{\"id\":3,\"nickname\":\"王芳\"}},\"no like\"],"
                + "\"user\":{\"id\":77,\"nickname\":\"list author\"}}}");
        assertEquals(21, post.getId());
        assertEquals("傍晚的河边，风很舒服。", post.getContent2());
        assertEquals(88, post.getPraiseCount());
        // The two post_cover entries become the names list.
        assertEquals(2, post.getNames().size());
        assertEquals(2, post.getSourceId());
        // getVideo carries the author here. Its id is sid 2, not uid 9 or user.id 77.
        assertEquals(2, post.getVideo().getId());
        assertEquals("李明", post.getVideo().getName());
        assertEquals("avatar-2.png", post.getVideo().getPicture());
        assertEquals("摄影", post.getTags().get(1).getName());
        assertEquals(3, post.getTags().get(1).getId());
        // likeData has two entries. The string entry is skipped, which leaves one.
        assertEquals(1, post.getLikes().size());
        assertEquals("王芳", post.getLikes().get(0).getUser().getName());
    }

    // an answer without data (e.g. the post was deleted) is an ApiException
    @Test
    public void answerWithoutDataThrows() {
        try {
            PostModel.fromJson("{\"code\":1,\"message\":\"内容不存在或已删除\"}");
            fail("no detail without data");
        } catch (ApiException expected) {
        }
    }
}
