/*
 * Has no fields; code can tell it apart from other events only by its type.
 */
package app.core.connection.localevents;

public class SendUpdatePageToDeviceEvent {
}
