/*
 * Carries no data; code that receives it can tell it apart only by its class.
 */
package app.integrations.obs.msg;

public class ObsOnboardingStateDoneMsg {
}
