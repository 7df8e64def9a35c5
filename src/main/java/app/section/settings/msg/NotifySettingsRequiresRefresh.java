/*
 * Message asking the settings view to refresh, with a flag for a full reset and an optional plugin
 * name.
 */
package app.section.settings.msg;

public class NotifySettingsRequiresRefresh {

	private boolean requiresFullReset = false;
	/**
	 * Stays empty when the one-argument constructor is used.
	 */
	private String pluginName = "";

	public NotifySettingsRequiresRefresh(boolean requiresFullReset) {
		this.requiresFullReset = requiresFullReset;
	}
	
	public NotifySettingsRequiresRefresh(boolean requiresFullReset, String pluginName) {
		this.requiresFullReset = requiresFullReset;
		this.pluginName = pluginName;
	}

	public boolean requiresFullReset() {
		return requiresFullReset;
	}

	/**
	 * The name of the plugin, empty if none was given
	 * 
	 * @return
	 */
	public String getPluginName() {
		return pluginName;
	}
}
