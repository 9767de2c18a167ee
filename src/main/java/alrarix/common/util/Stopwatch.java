/*
 * Measures wall-clock milliseconds between start() and stop(), with chainable methods that return
 * the same instance.
 */
package alrarix.common.util;

public class Stopwatch {
    /**
     * A value of -1 means not started, and getElapsedTime then returns 0.
     */
    private long startTime = -1;
    private long stopTime = -1;

    private boolean running = false;

    public Stopwatch start() {
        this.startTime = System.currentTimeMillis();
        this.running = true;

        return this;
    }

    public Stopwatch stop() {
        this.stopTime = System.currentTimeMillis();
        this.running = false;

        return this;
    }

    //elaspsed time in milliseconds
    public long getElapsedTime() {
        if (startTime == -1)
            return 0;

        // While running, the elapsed time is live; for example, a start at 1000 read at 1500 gives
        // 500.
        if (running) {
            // current time
            return System.currentTimeMillis() - startTime;
        } else {
            // fnished timing
            return stopTime - startTime;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * While running, this returns the current time rather than a stored stop time.
     */
    public long getStopTime() {
        if (running) {
            return System.currentTimeMillis();
        } else {
            return stopTime;
        }
    }

    public Stopwatch reset() {
        startTime = -1;
        stopTime = -1;
        running = false;

        return this;
    }
}
