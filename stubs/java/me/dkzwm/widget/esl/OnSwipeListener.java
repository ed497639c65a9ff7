// Stand-in for dkzwm EasySwipeLayout (me.dkzwm.widget.esl.OnSwipeListener), not served by the
// registry: told when a swipe from an edge is completed, with the side it came from.
package me.dkzwm.widget.esl;

public interface OnSwipeListener {

    void onSwipe(int side);
}
