/*
 * Progress UI that a ProgressAsyncTask drives: shown before the background work, fed progress
 * values, then closed on completion or switched to an error state.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

import android.content.DialogInterface;

public interface IProgressable <Progress> {
    void setCancelable(boolean flag);
    void setCanceledOnTouchOutside(boolean cancel);
    void show();
    void dismiss();
    void error(ProgressErrorException e);
    boolean isShowing();
    void setOnDismissListener(DialogInterface.OnDismissListener listener);
    void update(Progress progress);
    void setMax(int max);
    boolean isDismissAuto();
}
