/*
 * Maps a message's model string to a constant, matching case-insensitively and falling back to a
 * default given by the caller.
 */
package message;

import cn.melrenia.qjm.common.StringDateUtils;

import java.io.Serializable;

public enum MessageType implements Serializable {

    None(""), Comment("comment"), Like("like"), AddPost("addPost"), DelPost("removePost"), PubPost("publishPost");


    public String modelText;

    public final String key;

    MessageType(final String key) {
        this.key = key;
    }

    public static MessageType fromName(String key, MessageType def) {

        // Blank or null keys return def at once, so None, whose key is empty, is reached only as a
        // default.
        if (StringDateUtils.isBlankOrNull(key)) {
            return def;
        }

        for (MessageType r : MessageType.values()) {
            if (r.key.equalsIgnoreCase(key)) {
                return r;
            }
        }

        return def;
    }
}
