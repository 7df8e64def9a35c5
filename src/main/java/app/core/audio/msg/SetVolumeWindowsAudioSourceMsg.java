/*
 * Asks the Windows services to set one audio device to a volume: the device id, the source type
 * (output or input) and the volume in percent.
 */
package app.core.audio.msg;

public class SetVolumeWindowsAudioSourceMsg {

	private String sourceId;
	private int sourceType;
	private int volume;

	public SetVolumeWindowsAudioSourceMsg(String sourceId, int sourceType, int volume) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.volume = volume;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getVolume() {
		return volume;
	}
}
