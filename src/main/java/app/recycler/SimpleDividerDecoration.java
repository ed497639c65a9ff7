/*
 * Draws a 1 dp line in the list_dividers colour after each child: below it when the orientation is
 * VERTICAL, to its right when HORIZONTAL. getItemOffsets reserves exactly that space after every
 * item, the last one included, and onDraw paints before the children.
 */
package app.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.qjm.lpm.R;

public class SimpleDividerDecoration extends RecyclerView.ItemDecoration {
    private int dividerSize = 1;

    private Paint dividerPaint;

    private int orientation;

    public SimpleDividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // The field is set before this check, but a bad value throws, so no instance is returned.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
            throw new IllegalArgumentException("请传入正确的参数");

        // The int cast truncates: at density 2.75 one dp is 2.75 px and becomes 2.
        dividerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(context.getResources().getColor(R.color.list_dividers));
        dividerPaint.setStyle(Paint.Style.FILL);
    }


    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        // Here left and right hold the vertical extent, from the top padding to the measured
        // height minus the bottom padding.
        final int left = parent.getPaddingTop();
        final int right = parent.getMeasuredHeight() - parent.getPaddingBottom();

        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getRight() + layoutParams.rightMargin;
            final int bottom = top + dividerSize;
            // Arguments are x-start, y-start, x-end, y-end, so the line begins at the child's
            // right margin and runs the padded height.
            c.drawRect(top, left, bottom, right, dividerPaint);
        }
    }

    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        // Lines span the padded width of the list, not just the child's width.
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();

        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + dividerSize;
            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A VERTICAL list stacks rows, so its dividers are horizontal lines; a HORIZONTAL list
        // gets vertical ones.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDividers(c, parent);
        } else {
            drawVerticalDividers(c, parent);
        }
    }
}
