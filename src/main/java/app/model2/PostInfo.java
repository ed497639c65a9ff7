/*
 * Builds a PostInfo from a post's JSON: the shared news-item fields come from parseNewsItem, then
 * the same string is parsed again to fill the tag and like lists from the tagInfo and likeData
 * arrays. Any exception, including a failure inside parseNewsItem, is printed and turns into a
 * null return.
 */
package app.model2;

import app.exception.ApiException;
import app.common.extra.ExtraInfo;
import like.LikeItem;
import app.news.model.NewsItem;
import app.term.Term;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostInfo extends NewsItem {


    private List<Term> tagList = new ArrayList<>();
    private List<LikeItem> likeList = new ArrayList<>();


    public static PostInfo fromJson(String content) throws ApiException {
        try {

            PostInfo p = parseNewsItem(content, PostInfo.class);

            // After this, getExtra never returns null for a parsed post.
            if(p.getExtra() == null) {
                p.setExtra(new ExtraInfo());
            }


            JSONObject json = new JSONObject(content);

            JSONArray array = json.optJSONArray("tagInfo");
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    // Each element is handed on as a string; elements that Term.fromJson turns
                    // into null are skipped rather than added.
                    Term t = Term.fromJson(array.getString(i));
                    if(t != null) p.tagList.add(t);
                }
            }


            array = json.optJSONArray("likeData");
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    LikeItem t = LikeItem.parse(array.getString(i));
                    if(t != null) p.likeList.add(t);
                }
            }

            return p;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<LikeItem> getLikeList() {
        return likeList;
    }

    public List<Term> getTagList() {
        return tagList;
    }

}
