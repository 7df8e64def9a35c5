/*
 * Marker object that signals a request to stop audio; it carries no data.
 */
package app.categories.media.localevents;

public class RequestStopAudioEvent {

	public RequestStopAudioEvent() {
	}

}
