/*
 * Asks the Windows services to change the mute state of one audio device: the device id (or one of
 * the main-device aliases), the source type (output or input) and the mute type (mute, unmute or
 * toggle, as the action stores it).
 */
package app.core.audio.msg;

public class ToggleMuteWindowsAudioSourceMsg {

	private String sourceId;
	private int sourceType;
	private int muteType;

	public ToggleMuteWindowsAudioSourceMsg(String sourceId, int sourceType, int muteType) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.muteType = muteType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getMuteType() {
		return muteType;
	}
}
