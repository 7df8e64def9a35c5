/*
 * Describes one local network interface the server can listen on: its IPv4 address, the
 * interface name and the hardware (MAC) address. toString gives the text stored in the
 * "usedNetworkInterface" setting and shown in the main window's interface chooser, and parse reads
 * that text back, also when the chooser has added the " (<port>)" suffix.
 */
package app.core.objects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkObject {

	private static final String SEPARATOR = " - ";
	/**
	 * The port suffix the interface chooser appends to each item, e.g. " (12135)".
	 */
	private static final Pattern PORT_SUFFIX = Pattern.compile("\\s*\\(\\d+\\)\\s*$");

	private String ip;
	private String name;
	private String mac;

	public NetworkObject(String ip, String name, String mac) {
		this.ip = ip;
		this.name = name;
		this.mac = mac;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	/**
	 * "<ip> - <name>", followed by " - <mac>" when the interface has a hardware address. Interface
	 * names and the hyphenated MAC form contain no " - ", so parse can split on it.
	 */
	@Override
	public String toString() {
		String result = (ip == null ? "" : ip) + SEPARATOR + (name == null ? "" : name);
		if (mac != null && !mac.trim().isEmpty()) {
			result += SEPARATOR + mac;
		}
		return result;
	}

	/**
	 * Reads the form written by toString, with or without the chooser's port suffix. Returns null
	 * for null, blank or text that does not have at least an address and an interface name.
	 */
	public static NetworkObject parse(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}

		Matcher m = PORT_SUFFIX.matcher(value);
		String text = m.replaceFirst("").trim();

		String[] parts = text.split(Pattern.quote(SEPARATOR), -1);
		if (parts.length < 2 || parts.length > 3) {
			return null;
		}

		String ip = parts[0].trim();
		String name = parts[1].trim();
		String mac = parts.length == 3 ? parts[2].trim() : "";

		if (ip.isEmpty() || ip.contains(" ") || name.isEmpty()) {
			return null;
		}

		return new NetworkObject(ip, name, mac);
	}
}
