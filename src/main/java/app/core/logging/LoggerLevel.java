/*
 * Log verbosity levels, each with a localized display name and a numeric key that is stored in
 * preferences and mapped back by fromKey.
 */
package app.core.logging;

import app.frames.Messages;

public enum LoggerLevel { 
	LOG_LEVEL_ALL(Messages.getString("Logs.option_log_all"), 0), 
	LOG_LEVEL_ERRORS_ONLY(Messages.getString("Logs.option_log_errors_only"), 1),
	LOG_LEVEL_NONE(Messages.getString("Logs.option_log_none"), 2), 
	LOG_LEVEL_DEBUGGER_ONLY(Messages.getString("Logs.option_log_debugger"), 3);
	
	private final String name;
	private final int key;

	LoggerLevel(String name, int key) {
		this.name = name;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public int getKey() {
		return key;
	}

	/**
	 * Linear scan; an unknown key such as 7 yields LOG_LEVEL_NONE, which silences all gated
	 * logging.
	 */
	public static LoggerLevel fromKey(int key) {
		for (LoggerLevel level : values()) {
			if (level.getKey() == key) {
				return level;
			}
		}
		return LOG_LEVEL_NONE;
	}
	
	/**
	 * Returns the localized name, so lists and choosers display the translated label.
	 */
	public String toString() {
		return name;
	}
}
