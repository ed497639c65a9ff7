/*
 * Transition propagation that staggers start delays by each view's distance from the epicenter
 * along the slide edge chosen by gravity. getStartDelay picks the start or end values depending on
 * whether the view appears, and measures the scene root's bounds on screen. computeDistance gives
 * the distance, which is divided by the scene size from getSlideSize and scaled by duration and
 * speed. START and END resolve to LEFT or RIGHT through the layout direction, and appearing views
 * get a positive delay, disappearing ones a negative one.
 */
package app.slide;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;
import androidx.transition.VisibilityPropagation;

/**
 * Propagation that delays each view by its distance from the epicenter
 * towards one edge of the scene.
 */
public class Slide extends VisibilityPropagation {

    /**
     * Speed of the propagation; larger values give shorter start delays.
     */
    private float speed = 3.0f;

    /**
     * The edge the propagation runs toward. One of the {@link Gravity} edge constants;
     * the default is {@link Gravity#BOTTOM}.
     */
    private int gravity = Gravity.BOTTOM;

    /**
     * The distance is the offset from the epicenter across the slide axis plus the span from the
     * scene edge opposite the slide edge to the view. E.g. BOTTOM with epicenterX 500, a view at
     * (300, 400) and top 100 gives 200 + 300 = 500.
     */
    private int computeDistance(View view, int x, int y, int epicenterX,
                                int epicenterY, int left, int top,
                                int right, int bottom) {
        final int direction;
        int gravity = this.gravity;
        if (gravity == Gravity.START) {
            // Calculate the layout direction
            final int layoutDirection = ViewCompat.getLayoutDirection(view);
            if (layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
                direction = Gravity.RIGHT;
            } else {
                direction = Gravity.LEFT;
            }
        } else if (gravity == Gravity.END) {
            final int layoutDirection = ViewCompat.getLayoutDirection(view);
            if (layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
                direction = Gravity.LEFT;
            } else {
                direction = Gravity.RIGHT;
            }
        } else {
            direction = this.gravity;
        }
        final int distance;
        switch (direction) {
            case Gravity.LEFT:
                distance = Math.abs(epicenterY - y) + (right - x);
                break;
            case Gravity.TOP:
                distance = Math.abs(epicenterX - x) + (bottom - y);
                break;
            case Gravity.RIGHT:
                distance = Math.abs(epicenterY - y) + (x - left);
                break;
            case Gravity.BOTTOM:
                distance = Math.abs(epicenterX - x) + (y - top);
                break;
            // A gravity other than the four edges yields distance 0 and therefore no delay.
            default:
                distance = 0;
                break;
        }
        return distance;
    }

    /**
     * Uses the raw gravity, so START and END count as horizontal directly. The width or height
     * found here is the full distance that normalizes the delay.
     */
    private int getSlideSize(ViewGroup sceneRoot) {
        final int size;
        switch (gravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.START:
            case  Gravity.END:
                size = sceneRoot.getWidth();
                break;
            default:
                size = sceneRoot.getHeight();
        }
        return size;
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues) {
        // A view with neither start nor end values gets no delay.
        if ((startValues == null) && (endValues == null)) {
            return 0;
        }
        Rect epicenter = transition.getEpicenter();
        final int sign;
        final TransitionValues values;
        // A view not visible at the start but having end values is appearing: end values with a
        // positive sign. Otherwise start values are used with a negative sign.
        if (endValues != null && getViewVisibility(startValues) != View.VISIBLE) {
            values = endValues;
            sign = 1;
        } else {
            values = startValues;
            sign = -1;
        }
        int endViewX = getViewX(values);
        int endViewY = getViewY(values);
        int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // Scene bounds are taken on screen including translation, matching the screen coordinates
        // of the view position read above.
        int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();

        final int epicenterX;
        final int epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            // Without an epicenter the scene's centre is used.
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }
        float distance = computeDistance(sceneRoot, endViewX, endViewY, epicenterX, epicenterY,
                left, top, right, bottom);
        float maxDistance = getSlideSize(sceneRoot);

        float distanceFraction = distance / maxDistance;
        long duration = transition.getDuration();
        // An unset (negative) duration is treated as 300 ms.
        if (duration < 0) {
            duration = 300;
        }
        // E.g. duration 300, sign +1, speed 3 and fraction 0.5 give 300 / 3 × 0.5 = 50 ms; the
        // same view disappearing gets −50.
        return Math.round(duration * sign / speed * distanceFraction);
    }

    /**
     * Accepts any int; only LEFT, TOP, RIGHT, BOTTOM, START and END produce a non-zero distance.
     */
    public void setGravity(final int gravity) {
        this.gravity = gravity;
    }
}
