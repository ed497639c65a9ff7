/*
 * Holds a topic chip and styles it at creation with colour lists that switch its background and
 * text between a checked look and an unchecked look.
 */
package viewholder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

import com.google.android.material.chip.Chip;

public class TopicChipHolder extends BaseViewHolder {

    public Chip topicChip;
    public TopicChipHolder(View itemView) {
        super(itemView);
        topicChip =itemView.findViewById(R.id.chk_topic);
        // Colours are resolved through the item view's own context each time a holder is created.
        this.topicChip.setChipBackgroundColor(chipBackgroundColors(itemView.getContext()));
        this.topicChip.setTextColor(chipTextColors(itemView.getContext()));
    }

    private ColorStateList chipBackgroundColors(Context context) {
        int[] csl_colors = {
                context.getColor(R.color.normal_background_deep2_gray_color),
                context.getColor(R.color.normal_background_deep_gray_color),

        };
        // ColorStateList uses the first state set the view matches, and the empty set matches
        // everything. The checked entry must therefore come first; in the reverse order, the
        // checked colour would never show.
        int[][] states=new int[][]{
                new int[]{android.R.attr.state_checked},//checked
                new int[]{}//default
        };
        ColorStateList color = new ColorStateList(states,csl_colors);
        return color;
    }

    private ColorStateList chipTextColors(Context context) {
        int[] csl_colors = {
                context.getColor(R.color.colorPrimary),
                context.getColor(R.color.text_color)

        };
        int[][] states=new int[][]{
                new int[]{android.R.attr.state_checked},//checked
                new int[]{}//default
        };
        ColorStateList color = new ColorStateList(states,csl_colors);
        return color;
    }
}
