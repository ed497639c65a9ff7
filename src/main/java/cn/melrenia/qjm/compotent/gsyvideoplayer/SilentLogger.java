package cn.melrenia.qjm.compotent.gsyvideoplayer;

import e9.PlayerEventCallback;

/**
 * Accepts every PlayerEventCallback call and discards it, with tag and args ignored. Every method
 * must stay a no-op, and any method added to the interface needs a matching empty override here
 * for this class to compile.
 */
public class SilentLogger implements PlayerEventCallback {
    @Override
    public void o(String tag, Object... args) {
    }

    @Override
    public void k(String tag, Object... args) {
    }

    @Override
    public void c(String tag, Object... args) {
    }

    @Override
    public void t(String tag, Object... args) {
    }

    @Override
    public void w(String tag, Object... args) {
    }

    @Override
    public void f(String tag, Object... args) {
    }

    @Override
    public void b(String tag, Object... args) {
    }

    @Override
    public void v(String tag, Object... args) {
    }

    @Override
    public void u(String tag, Object... args) {
    }

    @Override
    public void i(String tag, Object... args) {
    }

    @Override
    public void m(String tag, Object... args) {
    }

    @Override
    public void h(String tag, Object... args) {
    }

    @Override
    public void n(String tag, Object... args) {
    }

    @Override
    public void r(String tag, Object... args) {
    }

    @Override
    public void s(String tag, Object... args) {
    }

    @Override
    public void q(String tag, Object... args) {
    }

    @Override
    public void j(String tag, Object... args) {
    }

    @Override
    public void e(String tag, Object... args) {
    }

    @Override
    public void a(String tag, Object... args) {
    }
}
