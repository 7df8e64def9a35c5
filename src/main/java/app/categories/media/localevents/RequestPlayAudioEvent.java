/*
 * Immutable carrier for a request to play one audio file at a given volume percentage; both values
 * are set once in the constructor.
 */
package app.categories.media.localevents;

public class RequestPlayAudioEvent {
	
	private String file;
	private int volumePercentage;
	
	public RequestPlayAudioEvent(String audiofile, int volumePercentage) {
		this.file = audiofile;
		this.volumePercentage = volumePercentage;
	}
	
	public String getAudioFile() {
		return file;
	}
	
	public int getVolumePercentage() {
		return volumePercentage;
	}

}
