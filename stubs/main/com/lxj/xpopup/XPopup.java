// Stand-in for the outside popup SDK (no package registry serves it): a small working popup library.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.PopupInfo;

public class XPopup {
    private static long animationDuration = 360;

    public static void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public static long getAnimationDuration() {
        return animationDuration;
    }

    /** Collects the flags; asCustom hands them to the popup. */
    public static class Builder {
        private final PopupInfo info = new PopupInfo();

        public Builder(Context context) {
        }

        public Builder dismissOnBackPressed(boolean value) {
            info.dismissOnBackPressed = value;
            return this;
        }

        public Builder dismissOnTouchOutside(boolean value) {
            info.dismissOnTouchOutside = value;
            return this;
        }

        public Builder hasShadowBg(boolean value) {
            info.hasShadowBg = value;
            return this;
        }

        /** Stored only: the stand-in has no drag gesture. */
        public Builder enableDrag(boolean value) {
            info.enableDrag = value;
            return this;
        }

        public <T extends BasePopupView> T asCustom(T popup) {
            popup.popupInfo = info;
            return popup;
        }
    }
}
