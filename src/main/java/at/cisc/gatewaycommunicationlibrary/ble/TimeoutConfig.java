/*
 * Holds a timeout and a delay in milliseconds. Both the constructor and init set them to 500 and
 * 200, whatever scanPeriodHours is.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

public final class TimeoutConfig {
	private long timeoutMillis;
	private long delayMillis;

    private int configure(int scanPeriodHours){
        this.timeoutMillis = 500;
        this.delayMillis = 200;
        return 2;

    }

    /**
     * Resets both values and returns 2 for any argument.
     */
    public int init(int scanPeriodHours) {
        return this.configure(scanPeriodHours);
    }

    public long getDelayMillis() {
        return this.delayMillis;
    }

    public long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    public TimeoutConfig(int scanPeriodHours) {
        this.configure(scanPeriodHours);
    }

}
