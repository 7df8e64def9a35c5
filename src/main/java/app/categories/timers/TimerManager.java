/*
 * Process-wide registry that creates, starts and stops named timers on one shared scheduler.
 * startTimer builds a timer, files it under its name and starts it. Several timers may share a
 * name, and stopTimer removes and stops all of them together. shutdown stops every timer and then
 * shuts down the scheduler.
 */
package app.categories.timers;

import app.core.logging.Logger;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class TimerManager {

    private static final TimerManager INSTANCE = new TimerManager();
    public static TimerManager get(){
        return INSTANCE;
    }

    private final ScheduledThreadPoolExecutor scheduler;
    /**
     * Maps each name to every timer started under it. Entries leave the map only through
     * stopTimer, so timers that ran out their cycles stay listed until then.
     */
    private final Map<String, CopyOnWriteArrayList<ManagedTimer>> timers = new ConcurrentHashMap<>();

    private TimerManager() {
        // One core thread per available processor; the threads are daemons, so pending timers do
        // not keep the JVM running.
        scheduler = new ScheduledThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                r -> {
                    Thread t = new Thread(r, "TimerManager");
                    t.setDaemon(true);
                    return t;
                }
        );
        // Cancelled timers leave the work queue at once instead of waiting for their next
        // scheduled time.
        scheduler.setRemoveOnCancelPolicy(true);
    }

    public void startTimer(String name, Duration interval, long cycles) {
        startTimer(name, interval, cycles, null);
    }

    public void startTimer(String name, Duration interval, long cycles, Duration delayTime) {
        ManagedTimer timer = new ManagedTimer(name, interval, cycles, delayTime, scheduler);
        // Adds rather than replaces, so starting a second timer with the same name leaves the
        // first one running.
        timers.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(timer);

        long ms = (delayTime != null) ? delayTime.toMillis() : 0;
        Logger.get().log("Timers", "Timer started with name '" + name + "' on interval of " + interval.getSeconds() + " seconds for " + cycles + " times with a start delay of " + ms + "ms");
        // Start the timer
        timer.start();
    }

    public void stopTimer(String name) {
        List<ManagedTimer> list = timers.remove(name);
        if (list == null){
            return;
        }

        for (ManagedTimer timer : list) {
            timer.stop(true);
        }
    }

    public void stopAllTimers() {
        // The key view of a ConcurrentHashMap tolerates the removals that stopTimer makes while
        // the loop walks it.
        for (String name : timers.keySet()) {
            stopTimer(name);
        }
    }

    public void shutdown() {
        stopAllTimers();
        scheduler.shutdown();
    }
}
