/*
 * Callback contract for a custom reward editor: it reports a cancel, or hands back the reward it
 * created or the one it changed.
 */
package app.section.settings.interfaces;

import app.integrations.twitch.TwitchCustomRewardModel;

public interface CustomRewardEditorHandler {
	public void onCancel();

	/**
	 * Called when a new reward has been added
	 * 
	 * @param reward
	 */
	public void onNewCustomReward(TwitchCustomRewardModel reward);

	/**
	 * Called when a reward has been edited
	 * 
	 * @param reward
	 */
	public void onCustomRewardEdited(TwitchCustomRewardModel reward);
}
