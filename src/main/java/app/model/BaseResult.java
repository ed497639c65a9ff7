package app.model;

import java.io.Serializable;

/**
 * 接口结果的根类型
 */
public abstract class BaseResult implements Serializable {
}
