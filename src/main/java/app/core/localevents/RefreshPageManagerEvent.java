/*
 * Has no fields, so any instance is interchangeable; its type alone is the signal that the page
 * manager should refresh.
 */
package app.core.localevents;

public class RefreshPageManagerEvent {

    public RefreshPageManagerEvent() {}

}
