/*
 * Carries an action code and a Bundle describing a change to the current tab; only the Bundle has
 * a getter.
 */
package tab;

import android.os.Bundle;

/**
 * 当前Tab的内容改变：事件及新的参数
 */
public class TabChange {
    private final int action;
    private final Bundle content;

    public TabChange(int action, Bundle content) {
        this.action = action;
        this.content = content;
    }

    public Bundle getContent() {
        return content;
    }
}
