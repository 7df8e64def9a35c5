/*
 * Starts a commercial break on the broadcaster's Twitch channel. The length in seconds is kept
 * under kAT, chosen from a fixed list in the inline layout or set by the advertisement dialog
 * through setAdTime, and doAction passes it to TwitchApi.showAdOnChannel.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchStartAdertisementAction extends BaseAction {

	public static final String TYPE = "KEY_TWITCH_START_ADVERTISEMENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_AD_TIME = "kAT";

	/**
	 * The same lengths in seconds that the advertisement dialog offers.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
	static {
		for(int seconds : new int[] {30, 60, 90, 120, 150, 180}) {
			options.add(new IntStringPair(seconds, "" + seconds));
		}
	}

	public TwitchStartAdertisementAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Start Advertisement");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_start_ad"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-start-advertisement");
		addData(KEY_AD_TIME, 30);
	}

	@Override
	public void doAction(LocalStates localStates) {
		int adTime = getAdTime();
		Logger.get().log("Twitch", "Starting a commercial of " + adTime + " seconds");
		TwitchApi.showAdOnChannel(adTime);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("AddTwitchStartAdvertisementStage.Label_advertisement_duration"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue(getAdTime(), options), options,
				newvalue -> updateData(KEY_AD_TIME, ((IntStringPair) newvalue).getKey()));
		return container;
	}

	@Override
	public String getUserDataString() {
		return getAdTime() + " " + Messages.getString("Time.seconds");
	}

	public void setAdTime(int adTime) {
		updateData(KEY_AD_TIME, adTime);
	}

	private int getAdTime() {
		Object value = getData(KEY_AD_TIME);
		if(value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch(Exception e) {
			return 30;
		}
	}
}
