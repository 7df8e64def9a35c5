/*
 * Carries no data; only its type matters to whoever handles it.
 */
package app.integrations.slobs.v2.msg;

public class RequestSlobsScenesEvent {

    public RequestSlobsScenesEvent() {
        // This is send to request the scenes available
    }
}
