/*
 * Enumerates list actions and list states, each bound to a fixed integer code from 0 to 7.
 */
package cn.melrenia.qjm.ui.base;

public enum ListAction {
    ACTION_INIT(0),
    ACTION_REFRESH(1),
    ACTION_LOADMORE(2),
    ACTION_SCROLL_TAB(3),
    MORE(4),
    LOADING(5),
    FULL(6),
    EMPTY(7);

    private int code;

    ListAction(int code) {
        this.code = code;
    }

}
