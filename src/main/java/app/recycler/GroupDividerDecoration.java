/*
 * Spaces list rows by view type and paints coloured bands around grouped rows. Two sparse maps
 * give spacing and colour, keyed either by layout id or by an article type's hash code.
 * getItemOffsets reserves the spacing above and below each row, and onDraw paints bands into that
 * reserved gap before the rows draw. Rows whose article type is Now or Tag are looked up by that
 * type instead of their layout id. Enum hash codes are only stable within one process run, and the
 * maps are rebuilt per instance.
 */
package app.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.base.adapter.BaseListAdapter;
import app.article.ArticleData;
import cn.qjm.lpm.R;
import cn.melrenia.qjm.common.ImageUtils;

public class GroupDividerDecoration extends RecyclerView.ItemDecoration {

    // 自定义间隔
    SparseIntArray spacingByType = new SparseIntArray();
    /**
     * Only types present here get bands; drawDividers also checks this map to tell whether the
     * previous row was banded.
     */
    SparseIntArray colorByType = new SparseIntArray();

    private final int defaultSpacing;

    private final int defaultColor;
    private final Paint dividerPaint;


    public GroupDividerDecoration(Context context) {
        defaultSpacing = ImageUtils.dpToPx(context, 8.0F);
        int smallSpacing = ImageUtils.dpToPx(context, 4.0F);
        int mediumSpacing = ImageUtils.dpToPx(context, 6.0F);
        defaultColor = context.getResources().getColor(R.color.normal_background);
        int dividerColor = context.getResources().getColor(R.color.list_dividers);

        // SparseIntArray.get returns 0 for a missing key, and both lookups treat 0 as unset and
        // fall back to the defaults.
        spacingByType.put(R.layout.main_listitem_compact_text, smallSpacing);
        spacingByType.put(R.layout.xsq_recyview_grid_layout, mediumSpacing);
        spacingByType.put(R.layout.main_listitem_recommend_authors, mediumSpacing);
        spacingByType.put(R.layout.main_listitem_special, defaultSpacing);
        spacingByType.put(ArticleData.ArticleType.Now.hashCode(), defaultSpacing);
        spacingByType.put(ArticleData.ArticleType.Tag.hashCode(), defaultSpacing);

        colorByType.put(R.layout.xsq_recyview_grid_layout, dividerColor);
        colorByType.put(R.layout.main_listitem_special, dividerColor);
        colorByType.put(R.layout.main_listitem_recommend_authors, dividerColor);
        colorByType.put(ArticleData.ArticleType.Now.hashCode(), dividerColor);
        colorByType.put(ArticleData.ArticleType.Tag.hashCode(), dividerColor);

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(defaultColor);
        dividerPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Returns null for any adapter that is not a BaseListAdapter, leaving callers with the view
     * type alone.
     */
    @Nullable
    private ArticleData.ArticleType getItemType(int pos, @NonNull RecyclerView.Adapter adapter) {
        ArticleData.ArticleType type = null;
        if (adapter instanceof BaseListAdapter)
            type = ((BaseListAdapter) adapter).getArticleType(pos);
        return type;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // A missing adapter, or a child with no position (NO_POSITION, -1, e.g. while being
        // removed), keeps zero offsets.
        if (parent.getAdapter() == null) return;
        if (pos < 0) return;

        ArticleData.ArticleType cate = getItemType(pos, parent.getAdapter());
        int curtyp = parent.getAdapter().getItemViewType(pos);
        // Tag rows use Now's key here, so the two always get the same spacing.
        if (cate == ArticleData.ArticleType.Now || cate == ArticleData.ArticleType.Tag) {
            curtyp = ArticleData.ArticleType.Now.hashCode();
        }

        int spacing = spacingByType.get(curtyp) != 0 ? spacingByType.get(curtyp) : defaultSpacing;

        // Both edges get the spacing, so two adjacent compact-text rows sit 4dp + 4dp apart.
        outRect.top = spacing;
        outRect.bottom = spacing;

        // The first row's top is fixed at 8dp whatever its type.
        if (pos == 0) {
            outRect.top = ImageUtils.dpToPx(parent.getContext(), 8.0F);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        drawDividers(canvas, parent);
    }


    public void drawDividers(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        // Seed values for position 0, which has no previous row; every later position replaces
        // them from the adapter.
        int lastType = ArticleData.ArticleType.Now.hashCode();
        ArticleData.ArticleType lastCate = ArticleData.ArticleType.Now;
        int typHeight = defaultSpacing, typColor = defaultColor;
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = parent.getChildAdapterPosition(child);
            // An unbound child is skipped; the remaining children are still drawn.
            if (position < 0) continue;
            int curtyp = parent.getAdapter().getItemViewType(position);

            ArticleData.ArticleType cate = getItemType(position, parent.getAdapter());
            // The previous row is read from the adapter, not from the previous child, so this
            // works even when that row is off screen.
            if (position > 0) {
                lastCate = getItemType(position - 1, parent.getAdapter());
                lastType = parent.getAdapter().getItemViewType(position - 1);
            }
            // Values for the current row's view type; a Now or Tag row is overridden with its
            // category's entry just below.
            int spacing = typHeight = spacingByType.get(curtyp);
            int color = typColor = colorByType.get(curtyp);
            if (cate == ArticleData.ArticleType.Now || cate == ArticleData.ArticleType.Tag) {
                spacing = typHeight = spacingByType.get(cate.hashCode());
                color = typColor = colorByType.get(cate.hashCode());
            }
            // A type with no spacing entry draws with the 8dp default, as in getItemOffsets.
            if (spacing == 0) {
                spacing = typHeight != 0 ? typHeight : defaultSpacing;
            }
            if (color == 0) {
                color = typColor != 0 ? typColor : defaultColor;
            }

            dividerPaint.setColor(color);
            int left = child.getLeft() - layoutParams.leftMargin;
            // The top band fills the gap above the child reserved by outRect.top, widened to
            // include the horizontal margins.
            int top = child.getTop() - spacing;
            int right = child.getRight() + layoutParams.rightMargin;
            int bottom = child.getTop();


            // Only the grid, recommend-authors and special layouts and Now/Tag rows are banded;
            // other rows show only the plain spacing.
            if (curtyp == R.layout.xsq_recyview_grid_layout
                    || curtyp == R.layout.main_listitem_recommend_authors
                    || curtyp == R.layout.main_listitem_special || cate == ArticleData.ArticleType.Now
                    || cate == ArticleData.ArticleType.Tag) {
                // 第一个项目不需要画顶部分割线
                if (position != 0 && colorByType.indexOfKey(lastType) < 0
                        && (lastCate == null || colorByType.indexOfKey(lastCate.hashCode()) < 0)) {
                    // Reached past position 0 only when neither the previous row's view type nor
                    // its category has a colour entry, so a banded row right after another banded
                    // row adds no top band.
                    c.drawRect(left, top, right, bottom, dividerPaint);
                }
                // Draw bottom
                c.drawRect(left, child.getBottom(), right, child.getBottom() + spacing, dividerPaint);
            }
        }
    }
}
