package app.model;

import java.io.Serializable;

/**
 * 跳转链接的根类型
 */
public abstract class LinkBase implements Serializable {
}
