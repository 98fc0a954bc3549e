/*
 * Keeps the total of the finished running spans in elapsedNanos and the tick at which the current
 * span began in startTick. stop folds the current span into the total, so several start and stop
 * rounds add up.
 */
package ch.ergon.android.util;

import java.util.concurrent.TimeUnit;

/**
 * Measures elapsed time on a {@link Ticker}. {@link #create()} returns a stopped stopwatch, {@link #createStarted()} a running one.
 */
public final class Stopwatch {
    private final Ticker ticker;
    private boolean isRunning;
    private long elapsedNanos;
    private long startTick;

    private Stopwatch(Ticker ticker) {
        this.ticker = ticker;
    }

    public static Stopwatch create() {
        return new Stopwatch(Ticker.Companion.getSystemTicker());
    }

    public static Stopwatch createStarted() {
        return new Stopwatch(Ticker.Companion.getSystemTicker()).start();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public Stopwatch start() {
        if (!isRunning) {
            isRunning = true;
            startTick = ticker.nanoTime();
        }
        return this;
    }

    public Stopwatch stop() {
        if (isRunning) {
            elapsedNanos += ticker.nanoTime() - startTick;
            isRunning = false;
        }
        return this;
    }

    /**
     * Stops the watch as well as clearing it; the next start sets startTick again.
     */
    public Stopwatch reset() {
        elapsedNanos = 0;
        isRunning = false;
        return this;
    }

    public long elapsed(TimeUnit unit) {
        // While running, the span since the last start is added to the total. For example, run 2
        // s, stop, then run 1 s more: this reads 3 s.
        long nanos = isRunning ? ticker.nanoTime() - startTick + elapsedNanos : elapsedNanos;
        return unit.convert(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return elapsed(TimeUnit.MILLISECONDS) + " ms";
    }
}
