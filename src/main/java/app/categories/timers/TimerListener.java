/*
 * Declares callbacks for a timer's interval ticks and for its stop.
 */
package app.categories.timers;

public interface TimerListener {
    void onInterval(String name, int intervalCount);
    void onStopped(String name, boolean manual);
}
