/*
 * Runs as a daemon thread that sends the latest value of one connector state to every mobile
 * connection, at most once per 100 ms. After a send the value is reset to a sentinel, so nothing
 * more goes out until updateValue sets a new value. Several updates inside one interval collapse
 * into the last. kill ends the loop after the current sleep.
 */
package app.core.connection;

import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.utils.Tools;

public class ThrottlingValueSender extends Thread {

    public static final long DEFAULT_INTERVAL = 100;

    private volatile boolean isRunning = true;

    private String stateId;
    private long interval = DEFAULT_INTERVAL;
    private double value = 0;

    public ThrottlingValueSender (String id, double value) {
        this.stateId = id;
        this.value = value;
        this.setDaemon(true);
    }

    public void run () {
        while (isRunning) {

            double current = takeValue();
            if (current > -99999) {//Posts for negative values could also be send so only really small negative values should be ignored
                for (MobileConnection mc : MultiConnectionManager.get().getConnections()) {
                    mc.sendConnectorValue(this.stateId, current);
                }
            }

            Tools.sleep(DEFAULT_INTERVAL);
        }
    }

    private synchronized double takeValue () {
        double current = this.value;
        // The sentinel -999999 is below the -99999 threshold, so any value of -99999 or
        // lower is never sent.
        this.value = -999999;
        return current;
    }

    public synchronized void updateValue (double value) {
        this.value = value;
    }

    public String getStateId() {
        return this.stateId;
    }


    public void kill () {
        this.isRunning = false;
    }

}
