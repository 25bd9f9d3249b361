// Stand-in for the outside popup SDK (no package registry serves it): the popup itself. show() lays a
// full-size, dimmed container over the activity's content view with the inflated getImplLayoutId()
// layout inside; dismiss() takes it away.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.impl.FullScreenPopupView;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private FrameLayout contentView;
    private boolean created;
    private boolean showing;
    private OnBackPressedCallback backCallback;

    public BasePopupView(Context context) {
        super(context);
    }

    protected abstract int getImplLayoutId();

    /** Called once, on the first show, after the layout is inflated. */
    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    /** Animator for the content view; none by default. */
    protected PopupAnimator getPopupAnimator() {
        return null;
    }

    /** Cap on the content width in pixels; 0 means none. */
    protected int getMaxWidth() {
        return 0;
    }

    /** The view holding the inflated layout. */
    public FrameLayout getPopupContentView() {
        return contentView;
    }

    public boolean isShow() {
        return showing;
    }

    public BasePopupView show() {
        if (showing) return this;
        Activity activity = activityOf(getContext());
        if (activity == null) return this;
        if (contentView == null) {
            contentView = new FrameLayout(getContext()) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    int max = getMaxWidth();
                    if (max > 0 && (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                            || MeasureSpec.getSize(widthSpec) > max)) {
                        int mode = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                                ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
                        widthSpec = MeasureSpec.makeMeasureSpec(max, mode);
                    }
                    super.onMeasure(widthSpec, heightSpec);
                }
            };
            // Touches on the content stay there and never reach the dim area's handler.
            contentView.setClickable(true);
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), contentView, true);
            LayoutParams lp;
            if (this instanceof FullScreenPopupView) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else if (this instanceof BottomPopupView) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            } else {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            }
            addView(contentView, lp);
        }
        setBackgroundColor(popupInfo.hasShadowBg ? 0x80000000 : 0);
        ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        root.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showing = true;
        // Focus inside the popup lets dispatchKeyEvent see the back key before the activity does.
        setFocusableInTouchMode(true);
        requestFocus();
        if (activity instanceof ComponentActivity) {
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    backPressed();
                }
            };
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
        }
        if (!created) {
            created = true;
            onCreate();
            if (!showing) return this; // onCreate dismissed it
        }
        PopupAnimator animator = getPopupAnimator();
        if (animator != null) {
            animator.initAnimator();
            animator.animateShow();
        }
        onShow();
        return this;
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        onDismiss();
    }

    private void backPressed() {
        if (popupInfo.dismissOnBackPressed) dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (showing && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) backPressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** A tap on the dim area, outside the content. The popup is modal, so it always takes the touch. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && popupInfo.dismissOnTouchOutside) dismiss();
        return true;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
