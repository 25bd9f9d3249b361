package com.dormerio.edifierdances.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count-down run on the main looper, so it can be started and cancelled from any thread.
 * isCountDown() is true from start() until the time has run out or cancel(); onTick gets the time
 * left every countDownInterval ms (first right after start), onFinish is called at the end.
 */
public class MyCountDownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long millisInFuture;
    private final long countDownInterval;
    private volatile boolean countDown;
    private long stopTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left;
            synchronized (MyCountDownTimer.this) {
                left = stopTime - SystemClock.elapsedRealtime();
                if (left <= 0) countDown = false;
                else handler.postDelayed(this, Math.min(left, countDownInterval));
            }
            if (left <= 0) onFinish();
            else onTick(left);
        }
    };

    public MyCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /** Starts again from the full time, also while counting. */
    public synchronized void start() {
        handler.removeCallbacks(tick);
        stopTime = SystemClock.elapsedRealtime() + millisInFuture;
        countDown = true;
        handler.post(tick);
    }

    /** Stops without calling onFinish. */
    public synchronized void cancel() {
        handler.removeCallbacks(tick);
        countDown = false;
    }

    public boolean isCountDown() {
        return countDown;
    }

    public void onTick(long millisUntilFinished) {
    }

    public void onFinish() {
    }
}
