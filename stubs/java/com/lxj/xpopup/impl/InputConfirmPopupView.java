// Stand-in for XPopup (com.lxj.xpopup.impl.InputConfirmPopupView), not served by the registry. The
// app only keeps one in a field and dismisses/destroys it, so it adds nothing to BasePopupView.
package com.lxj.xpopup.impl;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class InputConfirmPopupView extends BasePopupView {

    public InputConfirmPopupView(Context context) {
        super(context);
    }
}
