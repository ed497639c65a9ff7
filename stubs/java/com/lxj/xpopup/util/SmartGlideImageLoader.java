// Stand-in for XPopup (com.lxj.xpopup.util.SmartGlideImageLoader), not served by the registry:
// loads the image viewer's images with Glide, showing errorImg when one fails. Glide scales each
// image to the screen, so big images need no special path here.
package com.lxj.xpopup.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SmartGlideImageLoader {
    private final int errorImg;

    public SmartGlideImageLoader(boolean bigImage, int errorImg) {
        this.errorImg = errorImg;
    }

    /** The view's current drawable stays as placeholder until the image arrives. */
    public void loadImage(int position, Object uri, ImageView imageView) {
        Glide.with(imageView).load(uri).placeholder(imageView.getDrawable()).error(errorImg).into(imageView);
    }
}
