/*
 * Abstract activity base that adds shared screen helpers on top of BaseAc. It locks portrait
 * orientation at creation, shows and dismisses a centred waiting popup, hides or shows the soft
 * keyboard, tints text with a gradient, opens URLs, restarts the app and toggles component enabled
 * states. The package manager used by the component toggles is fetched in initViewOnCreate, so
 * they rely on that hook having run first. The popupWindow field is the state shared by the show
 * and dismiss methods.
 */
package com.dormerio.edifierdances.ui.login;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormerio.edifierdances.R;
import com.dormerio.edifierdances.ui.login.asynctask.StandardJsonServiceAsyncTask;

import java.util.List;

public abstract class DefaultBaseActivity extends BaseAc {
    private static final String TAG = "DefaultBaseActivity";
    private PopupWindow popupWindow;

    protected StandardJsonServiceAsyncTask refreshTokenTask;

    protected StandardJsonServiceAsyncTask checkActivityTask;
    protected DownloadManager downloadManager;
    protected long downloadId;
    protected boolean isMarvel = false;
    protected String deviceMac = "";

    protected WindowManager mManager;

    private PackageManager packageManager;
    private ComponentName marvelComponent;
    private ComponentName defaultComponent;
    protected View mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested on every API level except 26; on 26 the activity keeps whatever
        // orientation it otherwise gets.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            /** 设置Activity的显示方向 */
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void initViewOnCreate(Bundle savedInstanceState) {

        packageManager = this.getPackageManager();
    }

    @Override
    protected void initOnCreate() {
    }

    /**
     * Walks the running processes and returns true only when one named exactly like the package is
     * at foreground importance; a null list yields false, and processes with other names, such as
     * suffixed ones, never count.
     */
    public boolean isAppOnForeground() {
        //Returns a list of application processes that are running on the device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    protected void onTitleBarLeftClick() {
        hideSoftKeyboard();
        this.finish();
    }

    protected void onTitleBarRightClick() {

    }

    /**
     * 隐藏键盘
     */
    protected void hideSoftKeyboard() {
        // hide keyboard if some EditText has focus.
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to hide against, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    /**
     * 文本变色
     * @param textView
     */
    protected void setTextViewStyles(TextView textView) {
        // Vertical gradient from y = 0 to the text size in pixels; for 48px text the colour shifts
        // over the first 48px and CLAMP holds the end colour below that.
        Shader shader = new LinearGradient(0, 0, 0, textView.getPaint().getTextSize(), Color.parseColor("#4FACFE"), Color.parseColor("#00F2FE"), Shader.TileMode.CLAMP);
        textView.getPaint().setShader(shader);

        // Changing the paint's shader does not redraw by itself, so the view is invalidated.
        textView.invalidate();

    }


    /**
     * Sends a bare broadcast with only the action string and no extras.
     */
    private void sendDisconnectSppBroadCast(){
        Intent intent = new Intent("com.dormerio.disconnectSpp");
        sendBroadcast(intent);
    }

    /**
     * 显示等待框
     */
    @Override
    public void showWaitingPOP() {
        // Returns early while a popup is showing so repeated calls do not stack popups.
        if (null != popupWindow && popupWindow.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.pop_waiting, null);
        // The popup is a square a quarter of the decor view's width, e.g. 1080px gives 270x270;
        // before layout the width is 0, so the popup would be 0x0.
        int screenW = this.getWindow().getDecorView().getWidth();
        popupWindow = new PopupWindow(view, screenW/4, screenW/4 , true);
        popupWindow.setOutsideTouchable(false);

        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);


    }

    @Override
    public void disMissWaitingPOP() {
        if (null != popupWindow && popupWindow.isShowing()) {
            // Dismissal is posted to the UI thread so this may be called from a background thread;
            // showWaitingPOP has no such wrapping and creates its window directly.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupWindow.dismiss();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        // Unchecked cast: a mismatched view type fails with ClassCastException where the caller
        // assigns it, and an unknown id returns null.
        return (T) this.findViewById(id);
    }

    protected void jumpToBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Throws ActivityNotFoundException when no installed app handles ACTION_VIEW for the
        // parsed URI.
        this.startActivity(intent);
    }


    protected void hideInput() {

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the decor view exists, hence the check.
        View v = getWindow().peekDecorView();//既有的view就可以
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void restartApp()
    {

        // restart the APP
        Intent intent = getPackageManager()
                .getLaunchIntentForPackage(getApplication().getPackageName());

        // CLEAR_TOP removes activities above an existing instance of the launch activity; this one
        // is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    private void enableComponent(ComponentName componentName) {
        // Skips the write when the state already matches; DONT_KILL_APP keeps the process running
        // while the component state changes.
        if (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void disableComponent(ComponentName componentName) {
        if (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns the activity itself as the Context.
     */
    public Context getContext() {
        return this;
    }
}
