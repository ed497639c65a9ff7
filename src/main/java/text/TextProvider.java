package text;

/**
 * 用于获取文本
 */
public interface TextProvider {

    /**
     * 获取文本
     */
    CharSequence getText();
}
