// Stand-in for dkzwm EasySwipeLayout (me.dkzwm.widget.esl.EasySwipeManager), not served by the
// registry: puts an EasySwipeLayout around an activity's content, and takes it away again.
package me.dkzwm.widget.esl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class EasySwipeManager {

    public static EasySwipeLayout attach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        EasySwipeLayout layout = new EasySwipeLayout(activity);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            layout.addView(child);
        }
        content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public static void detach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() == 1 && content.getChildAt(0) instanceof EasySwipeLayout) {
            EasySwipeLayout layout = (EasySwipeLayout) content.getChildAt(0);
            content.removeView(layout);
            while (layout.getChildCount() > 0) {
                View child = layout.getChildAt(0);
                layout.removeViewAt(0);
                content.addView(child);
            }
        }
    }
}
