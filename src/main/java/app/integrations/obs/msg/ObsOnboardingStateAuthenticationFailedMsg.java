/*
 * An empty marker class that carries no data, only its type.
 */
package app.integrations.obs.msg;

public class ObsOnboardingStateAuthenticationFailedMsg {
}
