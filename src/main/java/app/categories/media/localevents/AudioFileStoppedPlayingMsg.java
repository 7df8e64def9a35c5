/*
 * Posted by AudioManager when an audio file that was started with a user id stops playing, either
 * at its end or because it was stopped. It carries that user id, and its event type is the one of
 * OnMediaFinishedEvent, so page and global events can test it.
 */
package app.categories.media.localevents;

import app.core.api.events.BaseEventMsg;

public class AudioFileStoppedPlayingMsg extends BaseEventMsg {

	public static final String EVENT_TYPE = "ON_MEDIA_FINISHED_EVENT";

	private String id = "";

	public AudioFileStoppedPlayingMsg(String id) {
		this.id = id;
		setEventType(EVENT_TYPE);
	}

	public String getId() {
		return id;
	}

}
