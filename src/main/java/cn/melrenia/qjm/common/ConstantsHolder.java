/*
 * Declares an empty final class in the common package; it has no members.
 */
package cn.melrenia.qjm.common;

public final class ConstantsHolder {
}
