/*
 * Keeps a button's icon showing the live output of an OBS scene or source. The event holds the
 * source name, the refresh interval in milliseconds and a quality id from ObsVideoUpdaterData.
 * It never fires itself: when a page is loaded, the page and the phone connection read these
 * values and post an AddNewObsVideoListener, and ObsVideoUpdaterThread then asks OBS for a
 * screenshot of the source at that interval and sends it to the button. Besides scenes and
 * sources, the picker offers the localized current, preview and previous scene entries, which the
 * updater resolves to the scene OBS reports at the time.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsVideoUpdaterData;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnSourceOutputToIconEvent extends BaseAction {

	private static final long serialVersionUID = -8260945151770839815L;

	public static final String TYPE = "ON_SOURCE_OUTPUT_TO_ICON";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
	}

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_INTERVAL = "kI";
	private static final String KEY_QUALITY = "kQ";

	public static final int DEFAULT_INTERVAL = 1000;
	public static final int MIN_INTERVAL = 100;
	public static final int MAX_INTERVAL = 60000;

	public OnSourceOutputToIconEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_to_icon"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE, "");
		addData(KEY_INTERVAL, DEFAULT_INTERVAL);
		addData(KEY_QUALITY, ObsVideoUpdaterData.QUALITY_LOW);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

	/**
	 * The icon is kept up to date by the video updater, not by triggers, so this event never
	 * matches.
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		return EVAL_NOT_TRIGGERED;
	}

	/**
	 * A quality saved as its name ("high", "medium", anything else for low) is turned into its id,
	 * and an interval saved as text into a number.
	 */
	@Override
	public void onDataLoaded() {
		Object quality = getData(KEY_QUALITY);
		if (quality instanceof String) {
			updateData(KEY_QUALITY, ObsVideoUpdaterData.translateQualityStringToId((String) quality));
		}
		Object interval = getData(KEY_INTERVAL);
		if (interval instanceof String) {
			try {
				updateData(KEY_INTERVAL, Integer.parseInt(((String) interval).trim()));
			} catch (NumberFormatException e) {
				updateData(KEY_INTERVAL, DEFAULT_INTERVAL);
			}
		}
	}

	public String getSourceName() {
		Object value = getData(KEY_SOURCE);
		return value == null ? "" : value.toString();
	}

	public void setSourceName(String sourceName) {
		updateData(KEY_SOURCE, sourceName == null ? "" : sourceName);
	}

	/**
	 * Milliseconds between two screenshots of the source.
	 */
	public long getInterval() {
		Object value = getData(KEY_INTERVAL);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return DEFAULT_INTERVAL;
	}

	public void setInterval(long interval) {
		updateData(KEY_INTERVAL, (int) Math.max(MIN_INTERVAL, Math.min(MAX_INTERVAL, interval)));
	}

	/**
	 * One of the ObsVideoUpdaterData.QUALITY_* ids.
	 */
	public int getQuality() {
		Object value = getData(KEY_QUALITY);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return ObsVideoUpdaterData.QUALITY_LOW;
	}

	public void setQuality(int quality) {
		updateData(KEY_QUALITY, quality);
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getSourceName() + " - " + getQualityPair(getQuality()).getValue() + " - " + getInterval() + " ms";
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<String> sources = new ArrayList<>();
		sources.addAll(Obs.get().getScenesStrings());
		sources.addAll(Obs.get().getSourcesStrings());
		sources.add(Messages.getString("OnSourceOutputToIconEvent.current_scene"));
		sources.add(Messages.getString("OnSourceOutputToIconEvent.current_preview_scene"));
		sources.add(Messages.getString("OnSourceOutputToIconEvent.previous_scene"));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_to_icon"));
		container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, getSourceName(), sources, (newValue) -> setSourceName((String) newValue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_quality"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getQualityPair(getQuality()), ObsVideoUpdaterData.qualityCollection, (newValue) -> {
			setQuality(((IntStringPair) newValue).getKey());
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StartNamedTimerWithIntervalAction.prefix_time_interval"));
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getInterval(), MIN_INTERVAL, MAX_INTERVAL, 100, (newValue) -> setInterval((Integer) newValue));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("FlowEditorStage.label_cooldown_time_postfix_milliseconds"));

		return container;
	}

	/**
	 * An id outside the collection shows as the lowest quality, which is also what the updater
	 * uses for it.
	 */
	private IntStringPair getQualityPair(int quality) {
		for (IntStringPair pair : ObsVideoUpdaterData.qualityCollection) {
			if (pair.getKey() == quality) {
				return pair;
			}
		}
		return ObsVideoUpdaterData.qualityCollection.get(0);
	}

}
