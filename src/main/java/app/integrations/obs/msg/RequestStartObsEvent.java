/*
 * A data-free class; it carries meaning through its type alone.
 */
package app.integrations.obs.msg;

public class RequestStartObsEvent {
}
