/*
 * An empty final class that declares no fields, constructors or methods.
 */
package cn.melrenia.qjm.arch.viewmodule;

public final class ViewModules {
}
