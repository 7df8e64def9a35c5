/*
 * Carries a raw socket frame to be handled as if it had arrived from Twitch; used to simulate
 * incoming events while dev tools are enabled.
 */
package app.integrations.twitch.msg;

public class TwitchDebugSimulateEventMsg {

	private String rawMessage;

	public TwitchDebugSimulateEventMsg(String rawMessage) {
		this.rawMessage = rawMessage;
	}

	public String getRawMessage() {
		return rawMessage;
	}
}
