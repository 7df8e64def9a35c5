/*
 * An empty marker class with no data; only its type carries meaning.
 */
package app.integrations.obs.msg;

public class ObsConnectionNotAvailableEvent {
}
