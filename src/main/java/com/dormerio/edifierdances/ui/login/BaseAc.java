package com.dormerio.edifierdances.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the account screens: sets the layout given by getContentViewResId, then runs
 * initViewOnCreate and initOnCreate, and holds the input checks the screens share.
 */
public abstract class BaseAc extends AppCompatActivity {

    /** One of the {@link SkinType} values. */
    protected int skinValue = SkinType.DEFAULT_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResId());
        initViewOnCreate(savedInstanceState);
        initOnCreate();
    }

    protected abstract int getContentViewResId();

    /** Looks up the views of the layout and sets their listeners. */
    protected void initViewOnCreate(Bundle savedInstanceState) {
    }

    protected void initOnCreate() {
    }

    public abstract void showWaitingPOP();

    public abstract void disMissWaitingPOP();

    /** findViewById typed by the caller. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    /**
     * @param setDark true for dark status bar icons (light background), false for light ones
     */
    protected void changStatusIconCollor(Activity activity, boolean setDark) {
        View decorView = activity.getWindow().getDecorView();
        int vis = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(setDark ? vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : vis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Shows the tip under an input; the screens hide it again once the input is valid. */
    protected void setTextViewErrorTip(TextView tipView, String tip) {
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    protected boolean isPhone(String text) {
        return text.matches("1\\d{10}");
    }

    /** True when the text has a character other than a letter or digit. */
    protected boolean isSpecialChar(String text) {
        return !text.matches("[0-9A-Za-z]*");
    }
}
