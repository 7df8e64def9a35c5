/*
 * Has no fields, so any meaning it carries lies in its type alone.
 */
package app.core.connection.localevents;

public class ConnectedDeviceDataHasChangedEvent {
}
