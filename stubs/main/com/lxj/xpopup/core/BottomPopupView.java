// Stand-in for the outside popup SDK (no package registry serves it): a full-width popup at the bottom of the screen.
package com.lxj.xpopup.core;

import android.content.Context;

public abstract class BottomPopupView extends BasePopupView {
    public BottomPopupView(Context context) {
        super(context);
    }
}
