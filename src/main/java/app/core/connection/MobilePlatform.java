/*
 * Names the operating system of a connected mobile device as it reports it in the handshake. The
 * display names are shown in the connections panel and are used for parsing.
 */
package app.core.connection;

public enum MobilePlatform {

	UNKNOWN {
		@Override
		public String toString() {
			return "Unknown";
		}
	},
	ANDROID {
		@Override
		public String toString() {
			return "Android";
		}
	},
	IOS {
		@Override
		public String toString() {
			return "iOS";
		}
	};

	/**
	 * Compares case-insensitively against the display names, so "android" and "ios" both parse.
	 * Null or any other text gives UNKNOWN rather than an exception.
	 */
	public static MobilePlatform fromString(String platformName) {
		if (platformName == null) {
			return UNKNOWN;
		}
		String name = platformName.trim();
		if (ANDROID.toString().equalsIgnoreCase(name)) {
			return ANDROID;
		} else if (IOS.toString().equalsIgnoreCase(name)) {
			return IOS;
		}
		return UNKNOWN;
	}
}
