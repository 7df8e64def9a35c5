/*
 * Declares an empty class with no members; unlike the other classes here, it does not extend
 * BaseAction.
 */
package app.integrations.obs.v2.events;

public class OnObsUnhandledEventsEvent {
}
