/*
 * Defines a configurable action that sets one develop adjustment in Lightroom, either to a fixed
 * value or from a slider connector. The chosen adjustment is an id from 0 to 13 kept under
 * KEY_TYPE. getOptions and getPairFromId turn that id into picker entries for the editor, and
 * getLrCodeFromTypeId turns it into the name placed in the outgoing message. doAction parses the
 * stored text, clamps it to ±5 for Exposure or ±100 for every other type, and sends it.
 * processConnectorValue instead maps a 0–100 input onto the kRangeStart/kRangeEnd range.
 * updateScale and updateRangeIfRequired keep kRangeScale and the range fields in step with the
 * chosen type.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.utils.StateStore;
import app.utils.Tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class LightroomAdjustImageDeveloperAction extends BaseAction {

	private static final long serialVersionUID = 1496522266472244450L;
	public static final String TYPE = "LR_IMAGE_ADJUSTMENT_DEVELOP_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);

		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);

		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}

	/**
	 * Data key for the raw value text, which may contain state references that doAction resolves
	 * before parsing.
	 */
	private static final String KEY_VALUE = "kV";
	/**
	 * Data key for the adjustment id, 0 to 13, matching the ids in getLrCodeFromTypeId, getOptions
	 * and getPairFromId.
	 */
	private static final String KEY_TYPE = "kT";

	/**
	 * Range text controls, assigned only in getSliderConnectorLayout; until then they stay null
	 * and updateRangeIfRequired returns at once.
	 */
	private HBox startValueControl = null;
	private HBox endValueControl = null;
	
	public LightroomAdjustImageDeveloperAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.adjust_image_developer"));
		setInfo("kMN", Messages.getString("Lightroom.adjust_image_developer"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		setInfo("kISC", true);
		setInfo("link_ref", "lightroom-develop-set-image-adjustment");

		// Defaults are id 0 and an empty value string until the user enters a value.
		addData(KEY_TYPE, 0);
		addData(KEY_VALUE, "");
	}

	@Override
	public void onDataLoaded() {
		// Recomputes kRangeScale from the loaded type, since the stored type may differ from the
		// constructor default.
		updateScale();
	}

	/**
	 * Clamps current into [low, high] and logs whenever it changes the value; for example 7 with
	 * bounds -5 and 5 returns 5. The type argument appears only in the log text.
	 */
	private double correctValueIfRequired(String type, double current, double low, double high) {
		if (current < low) {
			Logger.get().log("Lightroom", "The value for the " + type + " is too low, reset to " + low);
			return low;
		} else if (current > high) {
			Logger.get().log("Lightroom", "The value for the " + type + " is too high, reset to " + high);
			return high;
		} else {
			return current;
		}
	}

	/**
	 * Maps an id to the adjustment name sent in messages; any id outside 0 to 13 gives an empty
	 * string, which doAction treats as an unknown type.
	 */
	private String getLrCodeFromTypeId(int type) {
		switch (type) {
		case 0:
			return "Temperature";
		case 1:
			return "Tint";
		case 2:
			return "Exposure";
		case 3:
			return "Highlights";
		case 4:
			return "Shadows";
		case 5:
			return "Brightness";
		case 6:
			return "Contrast";
		case 7:
			return "Whites";
		case 8:
			return "Blacks";
		case 9:
			return "Texture";
		case 10:
			return "Clarity";
		case 11:
			return "Dehaze";
		case 12:
			return "Vibrance";
		case 13:
			return "Saturation";
		default:
			return "";
		}
	}

	/**
	 * Builds the entries for the type picker; the keys must stay in step with the ids in
	 * getLrCodeFromTypeId and getPairFromId.
	 */
	private ArrayList<IntStringPair> getOptions() {
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("Lightroom.developer_adjustment_option.temp")));
		options.add(new IntStringPair(1, Messages.getString("Lightroom.developer_adjustment_option.tint")));
		options.add(new IntStringPair(2, Messages.getString("Lightroom.developer_adjustment_option.exposure")));
		options.add(new IntStringPair(3, Messages.getString("Lightroom.developer_adjustment_option.highlights")));
		options.add(new IntStringPair(4, Messages.getString("Lightroom.developer_adjustment_option.shadows")));
		options.add(new IntStringPair(5, Messages.getString("Lightroom.developer_adjustment_option.brightness")));
		options.add(new IntStringPair(6, Messages.getString("Lightroom.developer_adjustment_option.contrast")));
		options.add(new IntStringPair(7, Messages.getString("Lightroom.developer_adjustment_option.whites")));
		options.add(new IntStringPair(8, Messages.getString("Lightroom.developer_adjustment_option.blacks")));
		options.add(new IntStringPair(9, Messages.getString("Lightroom.developer_adjustment_option.texture")));
		options.add(new IntStringPair(10, Messages.getString("Lightroom.developer_adjustment_option.clarify")));
		options.add(new IntStringPair(11, Messages.getString("Lightroom.developer_adjustment_option.dehaze")));
		options.add(new IntStringPair(12, Messages.getString("Lightroom.developer_adjustment_option.vibrance")));
		options.add(new IntStringPair(13, Messages.getString("Lightroom.developer_adjustment_option.saturation")));
		return options;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Resolves state references in the stored value against the current local states, then
		// passes the text through Tools.enforcePeriodNumber before parsing.
		String result = StateStore.formatWithStateReplacement((String) getData(KEY_VALUE), localStates);
		result = Tools.enforcePeriodNumber(result);

		double value = 0.0;
		// Any parse failure ends the action without sending a message.
		try {
			value = Double.parseDouble(result);
		} catch (Exception e) {
			Logger.get().logError("Lightroom", "The value for the Temperature is not a number: " + result);
			return;
		}

		int type = (int) getData(KEY_TYPE);
		String typeName = getLrCodeFromTypeId(type);

		// Exposure is limited to -5..5 and every other type to -100..100; for example a Contrast
		// value of 150 is sent as 100.0.
		if (typeName.equalsIgnoreCase("Exposure")) {
			value = correctValueIfRequired(typeName, value, -5, 5);
		} else {
			value = correctValueIfRequired(typeName, value, -100, 100);
		}

		// An unknown id yields an empty name, so the action stops here without sending.
		if (typeName.isBlank()) {
			Logger.get().logError("Lightroom", "Could not set Developer adjustment as the chosen type could not be determined.");
			return;
		}

		// The message is IA, the adjustment name, a bar and the double as Java prints it, e.g.
		// IAExposure|1.5 or IAContrast|100.0.
		Lightroom.get().sendMessage("IA" + typeName + "|" + value);
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// The editor row holds a type picker whose choice is stored at once and a free text field
		// for the value. The value stays text so state references survive until doAction.
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomAdjustImageDeveloperAction.prefix_adjustment_type"), true);
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_TYPE)), getOptions(), newValue -> {
			updateData(KEY_TYPE, ((IntStringPair) newValue).getKey());
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_VALUE), newvalue -> {
			updateData(KEY_VALUE, (String) newvalue);
		});

		return container;

	}

	/**
	 * Returns the picker entry for an id so the list shows the current choice; unknown ids fall
	 * back to entry 0.
	 */
	private IntStringPair getPairFromId(int id) {
		switch (id) {
		case 0:
			return new IntStringPair(0, Messages.getString("Lightroom.developer_adjustment_option.temp"));
		case 1:
			return new IntStringPair(1, Messages.getString("Lightroom.developer_adjustment_option.tint"));
		case 2:
			return new IntStringPair(2, Messages.getString("Lightroom.developer_adjustment_option.exposure"));
		case 3:
			return new IntStringPair(3, Messages.getString("Lightroom.developer_adjustment_option.highlights"));
		case 4:
			return new IntStringPair(4, Messages.getString("Lightroom.developer_adjustment_option.shadows"));
		case 5:
			return new IntStringPair(5, Messages.getString("Lightroom.developer_adjustment_option.brightness"));
		case 6:
			return new IntStringPair(6, Messages.getString("Lightroom.developer_adjustment_option.contrast"));
		case 7:
			return new IntStringPair(7, Messages.getString("Lightroom.developer_adjustment_option.whites"));
		case 8:
			return new IntStringPair(8, Messages.getString("Lightroom.developer_adjustment_option.blacks"));
		case 9:
			return new IntStringPair(9, Messages.getString("Lightroom.developer_adjustment_option.texture"));
		case 10:
			return new IntStringPair(10, Messages.getString("Lightroom.developer_adjustment_option.clarify"));
		case 11:
			return new IntStringPair(11, Messages.getString("Lightroom.developer_adjustment_option.dehaze"));
		case 12:
			return new IntStringPair(12, Messages.getString("Lightroom.developer_adjustment_option.vibrance"));
		case 13:
			return new IntStringPair(13, Messages.getString("Lightroom.developer_adjustment_option.saturation"));
		default:
			return new IntStringPair(0, Messages.getString("Lightroom.developer_adjustment_option.temp"));
		}
	}

	/**
	 * Maps a connector value onto the user's range and sends it. Each bound falls back to -100 or
	 * 100 when it is missing or unparsable, and the whole range reverts to -100..100 when high is
	 * not above low.
	 */
	@Override
	public void processConnectorValue(double value) {
		double low = -100;
		double high = 100;

		try {
			low = Double.parseDouble((String) getData("kRangeStart"));
		} catch (Exception e) {
		}

		try {
			high = Double.parseDouble((String) getData("kRangeEnd"));
		} catch (Exception e) {
		}

		if (high <= low) {
			low = -100;
			high = 100;
		}

		// map the 0-100 connector value onto the configured range
		double resultValue = low + (high - low) * 0.01 * value;
		// Clamping keeps the result inside the range even if the input lies outside 0..100. For
		// example, a range of -5..5 with an input of 30 gives -5 + 10*0.3 = -2.
		resultValue = Math.max(low, resultValue);
		resultValue = Math.min(high, resultValue);

		int type = (int) getData(KEY_TYPE);
		String valueString = "";
		// Exposure (id 2) keeps two decimals, rounded half up, so -2 becomes -2.00. Every other
		// type is rounded to a whole number, so 49.5 becomes 50.
		if (type == 2) {
			valueString = new BigDecimal(resultValue).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} else {
			valueString = new BigDecimal(resultValue).setScale(0, RoundingMode.HALF_UP).toPlainString();
		}

		// Uses the same IA name|value format as doAction, but with the rounded plain string.
		String typeName = getLrCodeFromTypeId(type);
		Lightroom.get().sendMessage("IA" + typeName + "|" + valueString);

	}

	@Override
	public String getSliderConnectorId() {
		int type = (int) getData(KEY_TYPE);
		String typeName = getLrCodeFromTypeId(type);
		return "LR_DEVELOP_STANDARD_" + typeName + "_";
	}
	
	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomAdjustImageDeveloperAction.connector_prefix_adjustment_type"), true);
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_TYPE)), getOptions(), newValue -> {
			updateData(KEY_TYPE, ((IntStringPair) newValue).getKey());
			updateScale();
			updateRangeIfRequired();
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.for_range"), true);
		// Keeps references to both range controls so updateRangeIfRequired can write default text
		// into them.
		startValueControl = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData("kRangeStart"), newvalue -> {
			updateData("kRangeStart", (String) newvalue);
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.range_to"), true);
		endValueControl = container.addText(InlineActionContainer.SECTION_END, (String) getData("kRangeEnd"), newvalue -> {
			updateData("kRangeEnd", (String) newvalue);
		});
		
		// Runs only after both controls exist, so an empty range shows its defaults as soon as the
		// layout is built.
		updateRangeIfRequired();
		return container;
	}
	
	/**
	 * Fills blank range fields in the view with the type's limits, ±5 for Exposure or ±100
	 * otherwise, written as a double string such as -5.0. This method writes only to the controls
	 * and never calls updateData itself.
	 */
	private void updateRangeIfRequired() {
		if (startValueControl == null || endValueControl == null) {return;}
		
		int type = (int) getData(KEY_TYPE);
		String typeName = getLrCodeFromTypeId(type);

		double lowest = typeName.equalsIgnoreCase("Exposure") ? -5 : -100;
		double highest = typeName.equalsIgnoreCase("Exposure") ? 5 : 100;

		double low = lowest;
		double high = highest;

		String lowRaw = (String) getData("kRangeStart");
		String lowHigh = (String) getData("kRangeEnd");

		try {
			low = Double.parseDouble(lowRaw);
		} catch (Exception e) {
		}

		try {
			high = Double.parseDouble(lowHigh);
		} catch (Exception e) {
		}

		if (lowRaw == null || lowRaw.isBlank()) {
			// The cast follows the shouldShowCodesAsTags preference: the tag-view control is set
			// through setValue and the plain control through setText.
			if (Pref.get().shouldShowCodesAsTags()) {
				TextFieldWithVisualTagsSingleRow control = (TextFieldWithVisualTagsSingleRow) startValueControl;
				control.setValue("" + lowest);
			} else {
				TextFieldWithTag control = (TextFieldWithTag) startValueControl;
				control.setText("" + lowest);
			}
			
		}

		if (lowHigh == null || lowHigh.isBlank()) {
			if (Pref.get().shouldShowCodesAsTags()) {
				TextFieldWithVisualTagsSingleRow control = (TextFieldWithVisualTagsSingleRow) endValueControl;
				control.setValue("" + highest);
			} else {
				TextFieldWithTag control = (TextFieldWithTag) endValueControl;
				control.setText("" + highest);
			}
		}
	}

	/**
	 * Stores kRangeScale as 0.01 for Exposure and 1.0 for every other type; it runs on load and
	 * whenever the connector layout changes the type.
	 */
	private void updateScale() {
		int type = (int) getData(KEY_TYPE);
		String typeName = getLrCodeFromTypeId(type);
		if (typeName.equalsIgnoreCase("Exposure")) {
			updateData("kRangeScale", 0.01);
		} else {
			updateData("kRangeScale", 1.0);
		}
	}
}
