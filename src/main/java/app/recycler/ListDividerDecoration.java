/*
 * Reserves a fixed-size gap beside each row and fills it with a solid strip: above every child in
 * HORIZONTAL mode, otherwise to its right. The gap from getItemOffsets and the strip from onDraw
 * use the same dividerSize, and onDraw paints before the children.
 */
package app.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Px;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.qjm.lpm.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private final int dividerSize;
    private final boolean includeEdge;
    private final Paint dividerPaint;

    private int orientation;

    public ListDividerDecoration(Context context, int orientation, @ColorInt int dividerColor, @Px int dividerSpace, boolean includeEdge) {
        this.context = context;
        // -1 selects the list_dividers colour; as an int it is the same value as opaque white,
        // 0xFFFFFFFF.
        if (dividerColor == -1) {
            dividerColor = context.getColor(R.color.list_dividers);
        }
        // A negative space becomes 5 px; zero is kept and gives no visible divider.
        if (dividerSpace < 0) {
            dividerSpace = 5;
        }

        this.dividerSize = dividerSpace;
        this.includeEdge = includeEdge;

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
        // Any orientation other than the two LinearLayoutManager constants makes construction
        // throw.
        setOrientation(orientation);
    }

    private final Context context;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        if (parent.getAdapter() == null) return;
        // Children without an adapter position get no gap.
        if (pos < 0) return;
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.top = dividerSize;
        } else {
            outRect.right = dividerSize;
        }

        // Only HORIZONTAL mode sets a top offset, so this clears the first row's top gap there;
        // the strip above that row is still drawn.
        if (!includeEdge && pos == 0) {
            outRect.top = 0;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawHorizontalDividers(c, parent, state);
        } else {
            drawVerticalDividers(c, parent, state);
        }
    }


    public void drawHorizontalDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Covers the gap reserved by outRect.top, extended over the horizontal margins.
            int left = child.getLeft() - layoutParams.leftMargin;
            int top = child.getTop() - dividerSize;
            int right = child.getRight() + layoutParams.rightMargin;
            int bottom = child.getTop();

            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }

    public void drawVerticalDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The strip starts past the child's right margin and is dividerSize wide.
            int left = child.getRight() + layoutParams.rightMargin;
            int top = child.getTop();
            int right = left + dividerSize;
            int bottom = child.getBottom();

            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }

    /**
     * Rejects any value but HORIZONTAL or VERTICAL before storing it.
     */
    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }
}
