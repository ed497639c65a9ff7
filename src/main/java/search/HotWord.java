/*
 * A search hot word holding an id and its text, both set by the constructor.
 */
package search;

import app.model.BaseModel;

/**
 * 搜索热词
 */
public class HotWord extends BaseModel {
    private String word;

    public HotWord(int id, String word) {
        this.id = id;
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
