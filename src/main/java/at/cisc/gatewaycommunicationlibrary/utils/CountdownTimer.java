/*
 * Each start() removes any pending expiry and posts a fresh one, so the delay counts from the
 * latest start. For example, a 5000 ms timer started at 0 and restarted at 3000 fires at 8000.
 * restart() and cancel() simply run start() and stop().
 */
package at.cisc.gatewaycommunicationlibrary.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Fires its callback once, on the main looper, when the given time has passed since the last start.
 */
public class CountdownTimer {

    private final long millis;
    private TimerCallback callback;
    private Handler handler;
    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            // The callback is read when the timer fires, not when it starts, so a setCallback
            // after start still decides who is told. With no callback set, the expiry passes
            // silently.
            TimerCallback cb = callback;
            if (cb != null) {
                cb.onExpired(CountdownTimer.this);
            }
        }
    };

    public CountdownTimer(long millis) {
        this.millis = millis;
    }

    public synchronized void setCallback(TimerCallback callback) {
        this.callback = callback;
    }

    public synchronized void start(TimerCallback callback) {
        this.callback = callback;
        start();
    }

    public synchronized void start() {
        stop();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(expiry, millis);
    }

    public synchronized void restart() {
        start();
    }

    public synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacks(expiry);
            handler = null;
        }
    }

    public synchronized void cancel() {
        stop();
    }
}
