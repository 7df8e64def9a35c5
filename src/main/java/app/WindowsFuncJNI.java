/*
 * Bridge to the native Windows helper library. The media and volume keys, putting the computer to
 * sleep and single low-level key events (SendInput) are carried out by native methods. The library
 * is loaded once, when this class is first used, and only on Windows; on other systems nothing is
 * loaded, isLoaded reports false and callers must not call the native methods. Key events take the
 * Windows key code and the RawKeyInfo key type (normal, extended, virtual key or scan code).
 */
package app;

import app.core.logging.Logger;
import app.utils.OSUtils;

public class WindowsFuncJNI {

	public static final String LIBRARY_NAME = "WindowsFuncJNI";

	/**
	 * True once the native library has been loaded; stays false off Windows or when loading
	 * failed.
	 */
	private static boolean isLoaded = false;

	static {
		if (OSUtils.isWindowsOs()) {
			try {
				System.loadLibrary(LIBRARY_NAME);
				isLoaded = true;
			} catch (UnsatisfiedLinkError | SecurityException e) {
				Logger.get().logError("System", "Could not load the Windows native library " + LIBRARY_NAME + ": " + e.getMessage());
			}
		}
	}

	public WindowsFuncJNI() {

	}

	public static boolean isLoaded() {
		return isLoaded;
	}

	// Media keys
	public native void doMediaPlayPause();

	public native void doMediaStop();

	public native void doMediaNextTrack();

	public native void doMediaPreviousTrack();

	// Master volume
	public native void doMediaVolumeUp();

	public native void doMediaVolumeDown();

	public native void doMediaVolumeMute();

	// System
	public native void doComputerSleep();

	// Low-level keyboard input; keyCode is the Windows key code, keyType a RawKeyInfo.KEY_TYPE_ value
	public native void doKeyDown(byte keyCode, int keyType);

	public native void doKeyUp(byte keyCode, int keyType);

}
