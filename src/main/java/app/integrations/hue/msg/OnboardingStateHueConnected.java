/*
 * Empty marker message standing for the Hue onboarding connected state.
 */
package app.integrations.hue.msg;

public class OnboardingStateHueConnected {

	public OnboardingStateHueConnected() {}
}
