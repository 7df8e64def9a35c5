/*
 * Posted by a PubSub socket that has just opened, carrying its own id. Every other PubSub socket
 * that receives it shuts down, so only the newest connection stays alive.
 */
package app.integrations.twitch.msg;

public class TwitchKillPubSubGhostClients {

	private String id;

	public TwitchKillPubSubGhostClients(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
