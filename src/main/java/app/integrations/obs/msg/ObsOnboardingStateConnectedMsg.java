/*
 * An empty class whose only meaning is its type; no fields.
 */
package app.integrations.obs.msg;

public class ObsOnboardingStateConnectedMsg {
}
