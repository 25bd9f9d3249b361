/*
 * Base AsyncTask that pairs background work with an optional progress UI and logs each lifecycle
 * step under the task name. exec starts it on the main thread. onPreExecute builds the UI through
 * createProgress and links closing that UI to cancelling the task. The final doInBackground and
 * onPostExecute delegate to subclass hooks, and onCancelled closes the UI before handing any
 * non-null result on.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> implements IPublishProgress<Progress> {
    private static final String TAG = "ProgressAsyncTask";
    private String taskName;
	protected IProgressable<Progress> dlgProgress;
	protected ProgressErrorException errormsg;
	protected Resources res;
	/**
	 * When true, onPreExecute creates no progress UI, so dlgProgress stays null and any error at
	 * completion is only logged.
	 */
	private boolean isHideDialog = false;

	public ProgressAsyncTask(String taskName) {
		// Without a Context, res stays null.
		this((Context) null, taskName);
	}

	public ProgressAsyncTask(Context context, String taskName) {
        this.taskName = taskName;
        Log.w(TAG, taskName + " instanced");
        if (context != null)
			this.res = context.getResources();
	}

    public ProgressAsyncTask(Context context, String taskName, boolean isHideDialog) {
        this.taskName = taskName;
        this.isHideDialog = isHideDialog;
        Log.w(TAG, taskName + " instanced");
        if (context != null)
            this.res = context.getResources();
    }

    protected abstract IProgressable<Progress> createProgress();

	public void exec(Params... params) {
        // AsyncTask must be started from the main thread, so a call from any other thread fails at
        // once.
        if (!TaskUtils.isMainThread())
            throw new IllegalStateException("must execute task in main thread.");
		// From API 11 onward, plain execute runs tasks one at a time, so the shared thread pool is
		// chosen to let tasks run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		else
			execute(params);
	}

	@Override
	protected void onPreExecute() {
        Log.w(TAG, taskName + " start execute");
		if (!isCancelled() && !isHideDialog) {
			dlgProgress = createProgress();
			if (dlgProgress != null){
                dlgProgress.setOnDismissListener(onProgressCancelListener);
                dlgProgress.show();
            }
		}
	}

	// Dismissing the progress dialog before the task has finished stops the task.
	private DialogInterface.OnDismissListener onProgressCancelListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// TaskUtils.stop skips tasks that are already cancelled, so in that case this branch
			// only runs onProgressDismiss.
			if (!AsyncTask.Status.FINISHED.equals(ProgressAsyncTask.this
					.getStatus()) || isCancelled()) {
                onProgressDismiss();
				TaskUtils.stop(ProgressAsyncTask.this, taskName);
			}
		}
	};

    protected void onProgressDismiss() {}

	@Override
	public void progress(Progress... progresses) {
		publishProgress(progresses);
	}

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			// A task cancelled before its worker starts returns null without calling the subclass.
			if (this.isCancelled()) {
                Log.w(TAG, taskName + " background isCancelled");
			    return null;
			} else {
				return doInBackgroundHandledCancel(params);
			}
		} finally {
            Log.w(TAG, taskName + " background done");
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		// An error set during the run takes over: the UI shows it and the subclass result hook is
		// skipped.
		if (errormsg != null) {
			if (dlgProgress != null) {
                dlgProgress.error(errormsg);
            } else {
				Log.e(TAG,
						"async execute failure, but no dlg progress was set:"
								+ errormsg.getMessage());
			}
            return;
		}

        // Failures while closing the UI are swallowed so the result still reaches the subclass.
        if (dlgProgress != null && dlgProgress.isShowing() && dlgProgress.isDismissAuto()) {
			try {
				dlgProgress.dismiss();
			} catch (Exception e) {
			}
		}

        onPostExecuteHandledCancelException(result);
	}

    protected abstract void onPostExecuteHandledCancelException(Result result);

	@Override
	protected void onCancelled(Result result) {
		super.onCancelled(result);
        Log.w(TAG, taskName + " canceld");


        if (dlgProgress != null && dlgProgress.isShowing()) {
            dlgProgress.dismiss();
        }

		// A null result, such as the one returned when cancelled before the work began, skips the
		// subclass hook.
		if (result != null)
            onCancelledProgressDismissed(result);
	}

    protected abstract void onCancelledProgressDismissed(Result result);

    @Override
	protected void onProgressUpdate(Progress... values) {
		// Only the first value of each batch reaches the UI; later values in the same publish are
		// dropped.
		if (values != null && values.length > 0 && dlgProgress != null) {
			dlgProgress.update(values[0]);
		}
	}

	protected abstract Result doInBackgroundHandledCancel(Params[] params);
}
