/*
 * An empty marker class with no fields; it is identified by type alone.
 */
package app.integrations.obs.msg;

public class ObsOnboardingStateRetrievingDataMsg {
}
