package app.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.xutils.common.util.LogUtil;

/**
 * previousSpan is recomputed from the current item's span size on each call, so offsets do not
 * depend on the order in which items are measured.
 */
public class GridSpacingDecorationCached extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int previousSpan;
    private int spacing;
    private int edgeSpacing;
    private boolean includeEdge;
    private GridLayoutManager layoutManager;

    /**
     * Constructor takes the GridLayoutManager in order to determine how many columns there are and then evenly distributes the spacing
     */
    public GridSpacingDecorationCached(GridLayoutManager layoutManager, int spacing, int edgeSpacing,
                                       boolean includeEdge) {
        spanCount = layoutManager.getSpanCount();
        previousSpan = spanCount;
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
        this.includeEdge = includeEdge;
        this.layoutManager = layoutManager;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int totalItemCount = parent.getAdapter().getItemCount();
        int position = layoutManager.getPosition(view);
        int column;

        int currentSpan = layoutManager.getSpanSizeLookup()
                .getSpanSize(position);
        if (currentSpan > spanCount) {
            LogUtil.e("条目配置的spansize （" + currentSpan + "），大于了总的预期列数(" + spanCount + "),请检查配置文件.");
            currentSpan = spanCount;
        }
        // With spanCount 3, a span-1 item gives 3, while a full-width item (span 3)
        // gives 3-2 = 1. The divisions below need this to stay non-zero.
        previousSpan = spanCount - (currentSpan - 1);

        // Assumes every item occupies one span.
        column = position % spanCount;

        if (position >= previousSpan) {
            outRect.top = edgeSpacing;
        }
        if (includeEdge) {
            // Example: spacing 12, previousSpan 3. Column 0 gets left 12 and right 4; column 1
            // gets left 8 and right 8.
            outRect.left = spacing - (column * spacing / previousSpan);
            outRect.right = (column + 1) * spacing / previousSpan;

            if (position < previousSpan) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            outRect.left = column * spacing / previousSpan;
            outRect.right = spacing - (column + 1) * spacing / previousSpan;

        }
        position++;
        // Reset after the last adapter position so the next pass starts from spanCount again.
        if (position == totalItemCount) {
            previousSpan = spanCount;
        }
    }
}
