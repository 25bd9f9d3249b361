// Stand-in for the outside popup SDK (no package registry serves it): the flags a Builder sets.
package com.lxj.xpopup.core;

public class PopupInfo {
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    public boolean hasShadowBg = true;
    public boolean enableDrag = true;
}
