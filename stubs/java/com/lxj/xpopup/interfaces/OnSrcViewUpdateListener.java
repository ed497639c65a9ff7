// Stand-in for XPopup (com.lxj.xpopup.interfaces.OnSrcViewUpdateListener), not served by the
// registry: told the position each time the image viewer moves to another image.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.ImageViewerPopupView;

public interface OnSrcViewUpdateListener {

    void onSrcViewUpdate(ImageViewerPopupView popupView, int position);
}
