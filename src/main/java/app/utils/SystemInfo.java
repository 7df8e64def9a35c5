/*
 * Shared record of facts about the machine that start-up checks gather and the settings info page,
 * the firewall dialog and the restart code read: the Java version and location, the executable
 * that the firewall entry names (also the path used to restart the program), the active network
 * profile, and the size of the last connected device's button field. It also tells whether a
 * system Java is missing for plug-ins that start with a plain "java" command.
 */
package app.utils;

import app.core.logging.Logger;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class SystemInfo {

	private static volatile SystemInfo instance = null;

	private static Boolean isSystemJavaMissing = null;

	private String java_version = System.getProperty("java.version", "");
	private String java_location = System.getProperty("java.home", "");
	private String java_firewall_entry = "";
	private String networkProfile = "";
	private int connectedDeviceWidth = 0;
	private int connectedDeviceHeight = 0;

	public static SystemInfo getInstance() {
		if (instance == null) {
			synchronized (SystemInfo.class) {
				if (instance == null) {
					instance = new SystemInfo();
				}
			}
		}
		return instance;
	}

	private SystemInfo() {
	}

	/**
	 * True when no Java can be started from the system path, so a plug-in started with "java
	 * -jar" would fail. The check runs "java -version" once (at most 10 s) and is remembered.
	 */
	public static synchronized boolean isWrongJavaForPLuginsMessageRequired() {
		if (isSystemJavaMissing == null) {
			boolean missing;
			try {
				ProcessBuilder pb = new ProcessBuilder("java", "-version");
				pb.redirectErrorStream(true);
				Process process = pb.start();
				try (InputStream in = process.getInputStream()) {
					in.readAllBytes();
				}
				if (process.waitFor(10, TimeUnit.SECONDS)) {
					missing = process.exitValue() != 0;
				} else {
					process.destroy();
					missing = true;
				}
			} catch (Exception e) {
				missing = true;
			}
			Logger.get().log("System", "System Java for plugins " + (missing ? "not found" : "found"));
			isSystemJavaMissing = missing;
		}
		return isSystemJavaMissing;
	}

	public String getJava_version() {
		return java_version;
	}

	public void setJava_version(String java_version) {
		this.java_version = java_version;
	}

	public String getJava_location() {
		return java_location;
	}

	public void setJava_location(String java_location) {
		this.java_location = java_location;
	}

	public String getJava_firewall_entry() {
		return java_firewall_entry;
	}

	public void setJava_firewall_entry(String java_firewall_entry) {
		this.java_firewall_entry = java_firewall_entry == null ? "" : java_firewall_entry;
	}

	public String getNetworkProfile() {
		return networkProfile;
	}

	public void setNetworkProfile(String networkProfile) {
		this.networkProfile = networkProfile;
	}

	public int getConnectedDeviceWidth() {
		return connectedDeviceWidth;
	}

	public void setConnectedDeviceWidth(int connectedDeviceWidth) {
		this.connectedDeviceWidth = connectedDeviceWidth;
	}

	public int getConnectedDeviceHeight() {
		return connectedDeviceHeight;
	}

	public void setConnectedDeviceHeight(int connectedDeviceHeight) {
		this.connectedDeviceHeight = connectedDeviceHeight;
	}
}
