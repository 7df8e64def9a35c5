/*
 * Has no fields, so any instance is interchangeable; its type alone is the signal.
 */
package app.core.localevents;

public class CloseAppGracefullyEvent {
}
