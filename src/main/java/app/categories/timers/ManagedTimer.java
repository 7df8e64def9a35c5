/*
 * Runs one named repeating timer on a shared scheduler and publishes each tick to the event
 * registry. start schedules this object at a fixed rate. Each run increments the tick count,
 * builds local states with the count, the name and the elapsed time, and triggers an interval
 * event; once the count reaches the requested number of cycles, the timer stops itself. stop
 * cancels the scheduled task and triggers one stopped event, and the volatile stopped flag makes
 * any tick still queued return without firing. Nothing happens until start is called once after
 * construction.
 */
package app.categories.timers;

import app.categories.timers.events.OnNamedTimerIntervalEvent;
import app.categories.timers.events.OnNamedTimerStoppedEvent;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.section.events.EventRegistry;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ManagedTimer implements Runnable {

    private final String name;
    private final Duration interval;
    /**
     * Holds the cycle count passed to the constructor. run compares the tick count against it, so
     * a value of 0 or less stops the timer right after its first tick.
     */
    private final long totalDuration;
    private final Duration delay;
    private final ScheduledExecutorService scheduler;

    private final AtomicInteger intervalCount = new AtomicInteger();
    private volatile boolean stopped;
    /**
     * Set by start and read by stop; if stop runs before start has set it, start cancels the
     * task itself once it sees the stopped flag.
     */
    private volatile ScheduledFuture<?> future;

    /**
     * Taken on the first tick rather than in start, so elapsed time is measured from the first
     * interval event and the start delay is not counted; 0 means not yet set.
     */
    private volatile long startNanos;

    public ManagedTimer(String name, Duration interval, long cycles, Duration delay, ScheduledExecutorService scheduler) {
        this.name = name;
        this.interval = interval;
        this.totalDuration = cycles;
        this.delay = delay;
        this.scheduler = scheduler;
    }

    public void start(){
        long initialDelay = -1;
        // A null delay means the first tick runs at once; otherwise the delay is truncated to
        // whole milliseconds.
        if(delay == null){
            initialDelay = 0;
        }else{
            initialDelay = delay.toMillis();
        }

        // The period is the interval in milliseconds, and scheduleAtFixedRate throws
        // IllegalArgumentException when it is zero or less, so an interval under one millisecond
        // cannot be started. At a fixed rate, a slow tick makes later ticks start late rather than
        // overlap.
        future = scheduler.scheduleAtFixedRate(
                this,
                initialDelay,
                interval.toMillis(),
                TimeUnit.MILLISECONDS);
        if (stopped){
            future.cancel(false);
        }
    }

    @Override
    public void run() {
        // Checked first so that a tick still queued when stop ran emits no further event.
        if (stopped){
            return;
        }

        if (startNanos <= 0){
            startNanos = System.nanoTime();
        }

        // The first tick yields 1. With cycles 3, the ticks emit counts 1, 2 and 3, and the third
        // also calls stop.
        int count = intervalCount.incrementAndGet();

        if (count < 1){
            return;
        }

        Logger.get().log("Timers", "Interval timer '" + name + "': " + count);

        // All values are stored as strings; the elapsed-time entries are added last and fall back
        // to "0" on any failure.
        LocalStates ls = new LocalStates();
            ls.add(LocalStatesManager.LOCAL_STATE_TIMER_INTERVAL_EVENT_COUNTER.code, "" + count);
            ls.add(LocalStatesManager.LOCAL_STATE_TIMER_INTERVAL_EVENT_ID.code, name);
            addElapsedTimeLocalStates(ls);

        EventRegistryTriggerMsg msgTimerIntervalEvent = new EventRegistryTriggerMsg(OnNamedTimerIntervalEvent.TYPE);
        msgTimerIntervalEvent.addData("id", name);
        msgTimerIntervalEvent.setLocalStates(ls);
        EventRegistry.get().triggerEvents(msgTimerIntervalEvent);

        // Stop runs after the interval event is triggered, so the last tick's interval event comes
        // before the stopped event; false is passed as the manual flag.
        if (count >= totalDuration) {
            stop(false);
        }
    }

    /**
     * Later calls that see the flag return at once, so a timer normally sends a single stopped
     * event. cancel(false) does not interrupt a tick that is already running, which is why run
     * checks the flag itself.
     */
    public void stop(boolean manual) {
        synchronized (this) {
            if (stopped){
                return;
            }

            stopped = true;
        }
        if (future != null){
            future.cancel(false);
        }

        Logger.get().log("Timers", "Interval timer '" + name + "' stopped ");

        EventRegistryTriggerMsg msgTimerStoppedEvent = new EventRegistryTriggerMsg(OnNamedTimerStoppedEvent.TYPE);
        msgTimerStoppedEvent.addData("id", name);
        // The stopped event carries only the id and an empty local-state set, unlike the interval
        // events.
        msgTimerStoppedEvent.setLocalStates(new LocalStates());
        EventRegistry.get().triggerEvents(msgTimerStoppedEvent);
    }

    public String getName() {
        return name;
    }

    /**
     * Each entry is added in its own try block, so a failure adding one entry leaves the others in
     * place.
     */
    private void addElapsedTimeLocalStates(LocalStates ls) {
        String elapsedSecondsValue = "0";
        String elapsedFormattedValue = "0";
        String elapsedFormattedMinimalValue = "0";

        try {
            long elapsedSeconds = getElapsedSecondsSafe();

            elapsedSecondsValue = String.valueOf(elapsedSeconds);
            elapsedFormattedValue = formatElapsedFullSafe(elapsedSeconds);
            elapsedFormattedMinimalValue = formatElapsedMinimalSafe(elapsedSeconds);
        } catch (Exception ignored) {
            // Final fallback: plain "0" values
            elapsedSecondsValue = "0";
            elapsedFormattedValue = "0";
            elapsedFormattedMinimalValue = "0";
        }

        try {
            ls.add(LocalStatesManager.LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_SECONDS.code, elapsedSecondsValue);
        } catch (Exception ignored) {}

        try {
            ls.add(LocalStatesManager.LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED.code, elapsedFormattedValue);
        } catch (Exception ignored) {}

        try {
            ls.add(LocalStatesManager.LOCAL_STATE_TIMER_INTERVAL_EVENT_ELAPSED_FORMATTED_MINIMAL.code, elapsedFormattedMinimalValue);
        } catch (Exception ignored) {}
    }

    private long getElapsedSecondsSafe() {
        try {

            // Returns 0 before the first tick has set the start time; a non-positive difference
            // also gives 0.
            if (startNanos <= 0){
                return 0;
            }

            long elapsedNanos = System.nanoTime() - startNanos;
            if (elapsedNanos <= 0){
                return 0;
            }

            // toSeconds truncates, so 9.9 seconds of elapsed time reports 9.
            return Duration.ofNanos(elapsedNanos).toSeconds();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Gives zero-padded hours, minutes and seconds: 3725 seconds splits into 1 h, 2 min and 5 s,
     * giving "01:02:05". Hours are not wrapped at 24, and zero or less returns a bare "0" rather
     * than "00:00:00".
     */
    private String formatElapsedFullSafe(long totalSeconds) {
        try {
            if (totalSeconds <= 0){
                return "0";
            }

            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long seconds = totalSeconds % 60;

            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } catch (Exception ignored) {
            return "0";
        }
    }

    /**
     * Drops the hours field when it is zero and leaves the leading field unpadded: 3725 seconds
     * gives "1:02:05" and 125 seconds gives "2:05".
     */
    private String formatElapsedMinimalSafe(long totalSeconds) {
        try {
            if (totalSeconds <= 0){
                return "0";
            }

            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long seconds = totalSeconds % 60;

            if (hours > 0){
                return String.format("%d:%02d:%02d", hours, minutes, seconds);
            }else{
                return String.format("%d:%02d", minutes, seconds);
            }
        } catch (Exception ignored) {
            return "0";
        }
    }
}
