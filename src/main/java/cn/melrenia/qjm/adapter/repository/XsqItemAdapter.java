/*
 * Binds XsqItem grid cells: an icon of imageSize, a name text, a background and a text colour. The
 * background is tinted from the item's colour, given a border from its BorderStyle, or reset to
 * the default ripple drawable. The text colour comes from the item or a default. Tapping a cell
 * opens the item with its title through IntentRouter.openWindow.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

import binder.BaseRecyclerAdapter;
import app.model.BorderStyle;
import viewholder.GridTextHolder;
import xsq.XsqItem;

public class XsqItemAdapter extends BaseRecyclerAdapter<GridTextHolder, XsqItem> {

    /**
     * Icon width and height in pixels, read once in the constructor.
     */
    private final int imageSize;

    public XsqItemAdapter(Context context) {
        super(context);
        imageSize = this.context.getResources().getDimensionPixelSize(R.dimen.main_list_xsqitem_image_size);
    }

    private void bindClick(View view, XsqItem item) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click opens the item in a window titled with the item's title.
                IntentRouter.openWindow(view.getContext(), item, item.getTitle());
            }
        });
    }

    @Override
    public void bind(GridTextHolder holder, XsqItem dataList) {
        // Items without a name holder are skipped and the cell keeps its earlier content.
        // getIcon() is used without a null check.
        if (dataList == null || dataList.getNameHolder() == null) {
            return;
        }


        String imgpath = dataList.getIcon().getNormalImage();
        // A blank icon path hides the image and clears its load, so the text can take the space.
        if (!StringDateUtils.isBlankOrNull(imgpath)) {
            holder.image.setVisibility(View.VISIBLE);
            String cachePath = urlBuilder.buildUrl(imgpath, imageSize, imageSize);
            imageLoader.load(holder.image, cachePath);

        } else {
            holder.image.setVisibility(View.GONE);
            imageLoader.clear(holder.image);

        }

        // The text is hidden when blank. That visibility later decides whether a text colour is
        // applied.
        if (dataList.getNameHolder() != null && !StringDateUtils.isBlankOrNull(dataList.getNameHolder().getText())) {
            holder.text.setText(dataList.getNameHolder().getText());
            holder.text.setVisibility(View.VISIBLE);
        } else {
            holder.text.setVisibility(View.GONE);
        }

        String backgroudColor = dataList.getNameHolder().getBackgroundColor();
        String textColor = dataList.getNameHolder().getNormal();

        BorderStyle borderStyle = dataList.getNameHolder().getBorder();

        //设置背景色
        if (!StringDateUtils.isBlankOrNull(backgroudColor)) {
            Drawable wrappedDrawable = holder.layout.getBackground();
            wrappedDrawable.mutate().setColorFilter(Color.parseColor(backgroudColor), PorterDuff.Mode.SRC_ATOP);
        } else if (borderStyle == null) {

            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.list_xsq_item_ripple_style);
            holder.layout.setBackground(drawable);
        }

        //设置border
        if (borderStyle != null) {
            // The background must be a RippleDrawable with a GradientDrawable layer whose id is
            // xsq_item_shape. Both are mutated so the border stays local to this cell.
            RippleDrawable wrappedDrawable = (RippleDrawable) holder.layout.getBackground();
            wrappedDrawable = (RippleDrawable) wrappedDrawable.mutate();
            GradientDrawable shape = (GradientDrawable)
                    wrappedDrawable.findDrawableByLayerId(R.id.xsq_item_shape);

            shape = (GradientDrawable) shape.mutate();
            // The stroke is set only when the border has a colour. The corner radius is applied in
            // every case.
            if (!StringDateUtils.isBlankOrNull(borderStyle.getColor())) {
                shape.setStroke(borderStyle.getWidth(),
                        Color.parseColor(borderStyle.getColor()));
            }
            shape.setCornerRadius(borderStyle.getRadius());

            wrappedDrawable.setDrawableByLayerId(R.id.xsq_item_shape, shape);
            holder.layout.setBackground(wrappedDrawable);
        } else if (StringDateUtils.isBlankOrNull(backgroudColor)) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.list_xsq_item_ripple_style);
            holder.layout.setBackground(drawable);
        }

        //设置字体色
        if (holder.text.getVisibility() == View.VISIBLE) {
            if (!StringDateUtils.isBlankOrNull(textColor)) {
                holder.text.setTextColor(Color.parseColor(textColor));
            } else {
                holder.text.setTextColor(ContextCompat.getColor(context, R.color.normal_dark_text_color));
            }
        }

        // The click is rebound on every bind so it opens the item now shown.
        bindClick(holder.layout, dataList);
    }

}
