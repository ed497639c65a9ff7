package app.base.holder;

import android.view.View;

import viewholder.DefaultHolder;

/**
 * Text-only row: the title and the date, no picture.
 */
public class CompactTextHolder extends DefaultHolder {

    public CompactTextHolder(View itemView) {
        super(itemView);
    }
}
