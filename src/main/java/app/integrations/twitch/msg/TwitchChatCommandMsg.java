/*
 * Carries one raw IRC line (for example "PRIVMSG #channel :text") that the open chat socket writes
 * to the chat server as it is.
 */
package app.integrations.twitch.msg;

public class TwitchChatCommandMsg {

	private String cmd;

	public TwitchChatCommandMsg(String cmd) {
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}
}
