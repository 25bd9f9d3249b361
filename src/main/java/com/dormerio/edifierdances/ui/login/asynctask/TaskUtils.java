/*
 * Helpers that tolerate null, for stopping tasks and timers, closing streams and recycling
 * bitmaps, plus the main-thread check used by ProgressAsyncTask.exec. Each helper that takes an
 * object ignores null, and the close and recycle helpers swallow exceptions.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TaskUtils {
	private static final String TAG = "TaskUtils";

	public static void stop(AsyncTask task, String taskname) {
		// Tasks that are already cancelled or finished are left alone; cancel(true) interrupts a
		// running worker, and a false return is only logged.
		if (task != null && !task.isCancelled()
				&& !AsyncTask.Status.FINISHED.equals(task.getStatus())) {
			if (task.cancel(true))
                Log.w(TAG, taskname + " stop task success " + task.getClass().getName());
            else
                Log.e(TAG, taskname + " stop task failure " + task.getStatus().name() + " " + task.getClass().getName());
		}
	}

	public static void stop(List<? extends AsyncTask> tasks, String taskname) {
		if (tasks == null)
			return;
		for (AsyncTask task : tasks) {
			stop(task, taskname);
		}
		// The list is cleared after every task has been asked to stop, so the caller's list ends
		// up empty even if some cancels failed.
		tasks.clear();
	}

    public static boolean isMainThread() {
        // Compares threads rather than loopers, so the check holds even on threads that have their
        // own Looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void onDestroy(IDestroy destroy) {
        if (destroy != null) {
            destroy.onDestroy();
            Log.w(TAG, "ondestroy " + destroy.getClass().getName());
        }
    }

    public static void stop(Timer timer) {
        if (timer != null)
            timer.cancel();
    }

    public static void stop(TimerTask task) {
        if (task != null)
            task.cancel();
    }

    public static void stop(CountDownTimer timer) {
        if (timer != null)
            timer.cancel();
    }

    public static void closeSafe(InputStream in){
		if(in != null){
			try{
				in.close();
			}
			catch(Exception e){}
		}
	}

    public static void closeSafe(OutputStream out){
        if(out != null){
            try{
                out.close();
            }
            catch(Exception e){}
        }
    }

    public static void recycle(Bitmap bmp){
        if(bmp != null && !bmp.isRecycled()){
            try {
                bmp.recycle();
            } catch (Exception e){}
        }
    }
}
