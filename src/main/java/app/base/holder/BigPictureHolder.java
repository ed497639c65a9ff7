package app.base.holder;

import android.view.View;

import viewholder.DefaultHolder;

/**
 * Row with a full-width picture (or a half-width one in the waterfall layout).
 */
public class BigPictureHolder extends DefaultHolder {

    public BigPictureHolder(View itemView) {
        super(itemView);
    }
}
