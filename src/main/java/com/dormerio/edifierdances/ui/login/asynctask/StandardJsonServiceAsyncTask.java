/*
 * Runs an IExecutor on a pool thread behind a ProgressGifDialog and passes the result to the
 * IDataPopulate on the main thread. Without a connection it skips the executor, closes the dialog
 * and calls onNetworkError. An exception from the executor goes to onError. Both cases leave a
 * null result, which still reaches populate. ProgressDialogWrapper adapts the dialog to
 * IProgressable and guards show and dismiss with the liveness checks at the end of the class.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.dormerio.edifierdances.utils.net.IExecutor;
import com.dormerio.edifierdances.utils.net.NetworkHelper;
import com.dormerio.edifierdances.view.ProgressGifDialog;

public class StandardJsonServiceAsyncTask<T> extends
		ProgressAsyncTask<Object, Integer, T> {

	protected IExecutor<T> executor;
    protected IDataPopulate<T> populate;
	protected Context context;
    protected T t;
    protected boolean filterNetwork = false;
    /**
     * Mirrors the value passed to the superclass; the superclass's own field is what suppresses
     * the dialog.
     */
    protected boolean isHideDialog=false;

	public StandardJsonServiceAsyncTask(IExecutor<T> executor, IDataPopulate<T> populate, Context context, String taskName) {
        super(context, taskName);
		this.context = context;
		this.executor = executor;
        this.populate = populate;
	}

    public StandardJsonServiceAsyncTask(IExecutor<T> executor, IDataPopulate<T> populate, Context context, String taskName,boolean isHideDialog) {
        super(context, taskName,isHideDialog);
        this.context = context;
        this.executor = executor;
        this.populate = populate;
        this.isHideDialog=isHideDialog;
    }

	@Override
	protected T doInBackgroundHandledCancel(Object[] paramArrayOfParams) {
		try {
			// Unlike the silent variant, this class always checks connectivity.
			if (NetworkHelper.get().isConnected()) {
				return executor.execute();
			} else {
                // dlgProgress is null when the dialog was hidden.
                if (dlgProgress != null){
                    dlgProgress.dismiss();
                }
				onNetworkError();
			}
		} catch (Exception e) {
			onError(e);
		}
		return null;
	}

    @Override
	protected IProgressable<Integer> createProgress() {
	    return new ProgressDialogWrapper(context);
    }

	/**
	 * Adapter whose only real progress state is shown or not shown; update, setMax and
	 * setCanceledOnTouchOutside do nothing.
	 */
	static class ProgressDialogWrapper implements IProgressable<Integer> {
		private ProgressGifDialog progressdlg;
        private Context context;

		public ProgressDialogWrapper(Context context) {
			progressdlg = new ProgressGifDialog(context);
			// Touches outside the dialog cannot close it, so they cannot cancel the task through
			// the dismiss listener.
			progressdlg.setCanceledOnTouchOutside(false);
            this.context = context;
		}

		/**
		 * This constructor keeps the dialog's default outside-touch behaviour.
		 */
		public ProgressDialogWrapper(Context context, int theme) {
			progressdlg = new ProgressGifDialog(context, theme);
            this.context = context;
		}

		@Override
		public void setCancelable(boolean flag) {
			progressdlg.setCancelable(flag);
		}

		@Override
		public void show() {
            // Showing or dismissing a dialog whose Activity is finishing or destroyed throws a
            // window error, so both calls are skipped then; a dialog shows only over an Activity.
            if (context instanceof Activity && isAlive(context)){
                progressdlg.show();
            }
		}

		@Override
		public void dismiss() {
            if (isAlive(context)){
                progressdlg.dismiss();
            }
		}

		@Override
		public void error(ProgressErrorException errormsg) {
            // On error the dialog only closes; dlgMessage is not displayed.
            if (progressdlg.isShowing()) {
                progressdlg.dismiss();
            }
		}

		@Override
		public boolean isShowing() {
			return progressdlg.isShowing();
		}

		@Override
		public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
			progressdlg.setOnDismissListener(listener);
		}

		@Override
		public void update(Integer progress) {
		}

        @Override
        public void setCanceledOnTouchOutside(boolean canceled) {

        }

        @Override
        public void setMax(int max) {
        }

        @Override
        public boolean isDismissAuto() {
            // Always true, so a successful run closes the dialog before populate sees the result.
            return true;
        }
    }

    protected void onError(Exception e) {}

    protected void onNetworkError() {}

    @Override
    protected void onPostExecuteHandledCancelException(T t) {
        populate.onData(executor, t);
    }

    @Override
    protected void onCancelledProgressDismissed(T t) {

    }

    protected static boolean isActivityAlive(Activity activity) {
        // Example: a finishing Activity returns false here on every API level.
        return activity != null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    protected static boolean isAlive(Context context) {
        if (context instanceof Activity) {
            return isActivityAlive((Activity) context);
        } else {
            // An Application Context passes this check, but show still refuses to display the
            // dialog over it.
            return context != null;
        }
    }
}
