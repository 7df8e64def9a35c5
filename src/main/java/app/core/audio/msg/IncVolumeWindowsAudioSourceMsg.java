/*
 * Asks the Windows services to change one audio device's volume by a step: the device id, the
 * source type (output or input) and the signed step in percent (negative lowers the volume).
 */
package app.core.audio.msg;

public class IncVolumeWindowsAudioSourceMsg {

	private String sourceId;
	private int sourceType;
	private int volumeInc;

	public IncVolumeWindowsAudioSourceMsg(String sourceId, int sourceType, int volumeInc) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.volumeInc = volumeInc;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getVolumeInc() {
		return volumeInc;
	}
}
