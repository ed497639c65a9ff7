/*
 * Offers a static hook taking a drag listener, view holder and index.
 */
package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemMoveUtils {

    public static void notifySwiped(ItemDragCallback.ItemDragListener adapter, RecyclerView.ViewHolder vh, int idx) {
    }
}
