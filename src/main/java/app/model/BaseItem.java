package app.model;

import java.io.Serializable;

/**
 * 数据模型的根类型，可放入 Bundle/Intent 传递
 */
public abstract class BaseItem implements Serializable {
}
