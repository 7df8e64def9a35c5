/*
 * Carries a list of Hue bridge IP addresses as an onboarding state message; the list is held by
 * reference, not copied.
 */
package app.integrations.hue.msg;

import java.util.ArrayList;

public class OnboardingStateHueBridgesListMsg {

	private ArrayList<String> bridgesIps = new ArrayList<String>();
	
	public OnboardingStateHueBridgesListMsg(ArrayList<String> bridgesIps) {
		this.bridgesIps = bridgesIps;
	}
	
	public ArrayList<String> getBridgesIps() {
		return bridgesIps;
	}
	
	public void setBridgesIps(ArrayList<String> bridgesIps) {
		this.bridgesIps = bridgesIps;
	}
}
