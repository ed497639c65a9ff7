/*
 * Bridges ItemTouchHelper to an ItemDragListener, forwarding moves, swipes, selection changes and
 * release, and scales a dragged row up to 1.2 and back to 1.0. getMovementFlags picks the allowed
 * directions from the layout manager each time it is asked and records whether that was a plain
 * linear list.
 */
package app.recycler;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ItemDragCallback extends ItemTouchHelper.Callback {

    public interface ItemDragListener {
        void onMove(int fromPosition, int toPosition);

        /**
         * Fired when the element was swiped.
         */
        void onItemSwiped(int idx);

        void onItemSelected(RecyclerView.ViewHolder viewHolder, int actionState);

        void onItemReleased(RecyclerView.ViewHolder viewHolder);
    }

    private final ItemDragListener listener;

    public ItemDragCallback(ItemDragListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // GridLayoutManager extends LinearLayoutManager, so grids have to be excluded explicitly.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager && !(recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            // Side effect: records the layout kind in linearLayout.
            linearLayout = true;
            // Linear lists drag up or down (3 is UP | DOWN) and swipe right.
            final int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(3, ItemTouchHelper.RIGHT);
            return dragFlags;
        } else {
            linearLayout = false;
            // Grids drag in all four directions (15 is UP | DOWN | LEFT | RIGHT) and get no swipe
            // directions.
            final int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(15, 0);
            return dragFlags;
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        listener.onMove(fromPosition, toPosition);
        // Returning true tells ItemTouchHelper the move is done, so the listener's onMove has to
        // reorder the backing data for the views to stay consistent.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return super.isLongPressDragEnabled();
    }


    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int fromPosition = viewHolder.getAdapterPosition();
        listener.onItemSwiped(fromPosition);
    }

    /**
     * Stays false until getMovementFlags has run once.
     */
    boolean linearLayout;

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Grids return no swipe flags from getMovementFlags, so swiping only starts in linear lists.
        return true;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Only drags enlarge the row; a swipe or the return to idle does not.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            animateScale(viewHolder.itemView, true);
        }
        // On return to idle the view holder is null, so listeners must accept null here.
        listener.onItemSelected(viewHolder, actionState);
    }

    /**
     * Animates from the current scale over 200 ms; a null view is ignored.
     */
    public void animateScale(View v, boolean toLarge) {
        if (v != null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", toLarge ? 1.2f : 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", toLarge ? 1.2f : 1.0f);
            final AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.setDuration(200);
            scaleDown.play(scaleX).with(scaleY);
            scaleDown.start();
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs when the interaction ends, so the row returns to 1.0 even after a swipe that never
        // enlarged it.
        listener.onItemReleased(viewHolder);
        animateScale(viewHolder.itemView, false);
    }
}
