// Stand-in for cxmax FloatingView (com.cxmax.library), not served by the registry: the listener of
// a floating view, told about a tap on the view and about a tap on its close mark.
package com.cxmax.library;

import android.view.View;

public interface FloatClickListener {

    void onClick(View view);

    void onClose();
}
