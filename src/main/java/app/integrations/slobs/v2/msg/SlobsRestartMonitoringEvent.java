/*
 * Field-less marker event; handlers act on its type alone.
 */
package app.integrations.slobs.v2.msg;

public class SlobsRestartMonitoringEvent {
    // Informs listeners of this event that the communication should be restarted
}
