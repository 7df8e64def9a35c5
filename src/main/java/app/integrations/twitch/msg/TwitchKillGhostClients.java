/*
 * Posted by a chat socket that has just opened, carrying its own id. Every other chat socket that
 * receives it closes its session, so only the newest connection stays alive.
 */
package app.integrations.twitch.msg;

public class TwitchKillGhostClients {

	private String id;

	public TwitchKillGhostClients(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
