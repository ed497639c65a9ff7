/*
 * Contract for data items that expose an integer id.
 */
package app.model;

/**
 * 带有id的数据项
 */
public interface Identifiable {
    int getId();
}
