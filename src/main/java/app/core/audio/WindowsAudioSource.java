/*
 * One Windows audio device (output or input) as reported by the Windows services: the device id
 * used in volume and mute requests, and the device name used in state ids and pickers.
 */
package app.core.audio;

public class WindowsAudioSource {

	private String id;
	private String name;

	public WindowsAudioSource(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
