/*
 * A callback told when a CountdownTimer expires.
 */
package at.cisc.gatewaycommunicationlibrary.utils;

public interface TimerCallback {
    void onExpired(CountdownTimer timer);
}
