package autoplay;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Auto-play in a list. After each scroll comes to rest, and on refreshPlayback(), the item whose
 * video view is most in sight (more than half of it) is handed with its adapter position to the
 * callbacks, which decide whether to play it.
 */
public class ListPresenter {
    private final Configurator configurator = new Configurator();
    private RecyclerView recyclerView;
    private int videoViewId;

    /**
     * @param videoViewId      id of the video view inside each item
     * @param releaseOffScreen whether a player that scrolls out of sight (less than half shown) is
     *                         released while the list scrolls
     * @param configure        adds the callbacks
     */
    public void bindVideoItems(RecyclerView recyclerView, int videoViewId, boolean releaseOffScreen,
                               Function<Configurator, Void> configure) {
        this.recyclerView = recyclerView;
        this.videoViewId = videoViewId;
        configure.apply(configurator);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshPlayback();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (releaseOffScreen) {
                    releaseOffScreenPlayers();
                }
            }
        });
    }

    public void refreshPlayback() {
        if (recyclerView == null) {
            return;
        }
        View target = null;
        float best = 0.5f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            View videoView = child.findViewById(videoViewId);
            if (videoView != null) {
                float shown = shownFraction(videoView);
                if (shown > best) {
                    best = shown;
                    target = child;
                }
            }
        }
        if (target != null) {
            int position = recyclerView.getChildAdapterPosition(target);
            if (position != RecyclerView.NO_POSITION) {
                for (BiFunction<View, Integer, Void> callback : configurator.callbacks) {
                    callback.apply(target, position);
                }
            }
        }
    }

    private void releaseOffScreenPlayers() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View videoView = recyclerView.getChildAt(i).findViewById(videoViewId);
            if (videoView instanceof StandardGSYVideoPlayer && shownFraction(videoView) <= 0.5f) {
                ((StandardGSYVideoPlayer) videoView).release();
            }
        }
    }

    private static float shownFraction(View view) {
        Rect rect = new Rect();
        if (view.getHeight() == 0 || !view.getGlobalVisibleRect(rect)) {
            return 0f;
        }
        return rect.height() / (float) view.getHeight();
    }

    public static class Configurator {
        private final List<BiFunction<View, Integer, Void>> callbacks = new ArrayList<>();

        /** The callback gets the item view and its adapter position. */
        public void addCallback(BiFunction<View, Integer, Void> callback) {
            callbacks.add(callback);
        }
    }
}
