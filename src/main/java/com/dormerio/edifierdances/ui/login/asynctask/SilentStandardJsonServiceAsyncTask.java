/*
 * Runs an IExecutor on a pool thread with no progress UI and passes its result to the
 * IDataPopulate on the main thread. Failures go to onError or onNetworkError on the worker thread.
 * The populate step still runs in those cases, with a null value.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.dormerio.edifierdances.utils.net.IExecutor;
import com.dormerio.edifierdances.utils.net.NetworkHelper;

public class SilentStandardJsonServiceAsyncTask<T> extends ProgressAsyncTask<Object, Integer, T> {

    protected Context context;
    protected IExecutor<T> executor;
    protected IDataPopulate<T> populate;
    /**
     * Defaults to true; while it is true the connectivity check is skipped and the executor always
     * runs.
     */
    protected boolean filterNetwork = true;
    protected T t;

    public SilentStandardJsonServiceAsyncTask(IExecutor<T> executor, IDataPopulate<T> populate, Context context, String taskname) {
        super(context, taskname);
        this.context = context;
        this.executor = executor;
        this.populate = populate;
    }

    public SilentStandardJsonServiceAsyncTask(IExecutor<T> executor, IDataPopulate<T> populate, Context context, String taskname, boolean filterNetwork) {
        super(context, taskname);
        this.context = context;
        this.executor = executor;
        this.populate = populate;
        this.filterNetwork = filterNetwork;
    }

    @Override
    protected T doInBackgroundHandledCancel(Object[] params) {
        try {
            if (filterNetwork || NetworkHelper.get().isConnected()) {
                return executor.execute();
            } else {
                onNetworkError();
            }
        } catch (Exception e) {
            onError(e);
        }

        return null;
    }

    @Override
    protected IProgressable<Integer> createProgress() {
        // Returning null leaves dlgProgress unset, so an error at completion is only logged.
        return null;
    }

    @Override
    protected void onCancelledProgressDismissed(T t) {

    }

    @Override
    protected void onPostExecuteHandledCancelException(T t) {
        populate.onData(executor, t);
    }

    protected void onError(Exception e) {}

    protected void onNetworkError() {}

    protected static boolean isActivityAlive(Activity activity) {
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        return activity != null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    protected static boolean isAlive(Context context) {
        // A Context that is not an Activity counts as alive whenever it is non-null.
        if (context instanceof Activity) {
            return isActivityAlive((Activity) context);
        } else {
            return context != null;
        }
    }

}
