/*
 * Mutable message that pairs a source type with a volume value; both ints are stored as given with
 * no range check, and each can be replaced later.
 */
package app.categories.media.localevents;

public class SetDefaultWindowsVolumeMsg {
	
	private int sourceType;
	private int volume;
	
	public SetDefaultWindowsVolumeMsg(int sourceType, int volume) {
		this.sourceType = sourceType;
		this.volume = volume;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

}
