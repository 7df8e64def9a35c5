/*
 * Implements an action that sends one Lightroom colour-grading adjustment, chosen from
 * Lightroom.attributesColorGrading, as a message of the form IA<attribute>|<number>. The chosen
 * attribute's int value is stored under kT and the raw value text under kV. doAction resolves
 * state tokens in that text, then parses and clamps it. processConnectorValue instead maps a
 * slider reading into the kRangeStart..kRangeEnd range. Both paths clamp through
 * correctValueIfRequired, and updateRangeIfRequired does nothing until getSliderConnectorLayout
 * has created the two range controls.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.TranslatableIntStringPair;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.utils.StateStore;
import app.utils.Tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Configured entirely through the inherited info and data maps. Its only instance fields are the
 * two connector text controls.
 */
public class LightroomAdjustImageDevelopColorGradeAction extends BaseAction {

	private static final long serialVersionUID = 1496522266472216450L;

	public static final String TYPE = "LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_GRADE_ACTION";

	/**
	 * Filled once by the static block below.
	 */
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
	 * kV holds the value text exactly as typed, which may contain state tokens. kT holds the int
	 * value of the selected entry in Lightroom.attributesColorGrading.
	 */
	private static final String KEY_VALUE = "kV";
	private static final String KEY_TYPE = "kT";

	/**
	 * Set only by getSliderConnectorLayout and null until then, which makes updateRangeIfRequired
	 * return early.
	 */
	private HBox startValueControl = null;
	private HBox endValueControl = null;

	public LightroomAdjustImageDevelopColorGradeAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.adjust_develop_color_grading"));
		setInfo("kMN", Messages.getString("Lightroom.adjust_develop_color_grading"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("link_ref", "lightroom-adjust-image-develop-grade");

		// The defaults are the attribute whose int value is 0 and an empty value text.
		addData(KEY_TYPE, Integer.valueOf(0));
		addData(KEY_VALUE, "");

		updateData("kRangeScale", Double.valueOf(1));
		
		// Both control fields are still null during construction, so this call returns
		// immediately.
		updateRangeIfRequired();

	}

	/**
	 * Picks 0..360 for hue attributes, 0..100 for saturation attributes and -100..100 otherwise.
	 * The range comes from the stored kT attribute, not from the type argument, which only appears
	 * in log messages, and names are matched case-insensitively. Examples: 400 for
	 * ColorGradeGlobalHue becomes 360, -20 for ColorGradeGlobalSat becomes 0, and 150 for any
	 * other attribute becomes 100. Each clamp is logged.
	 */
	private double correctValueIfRequired(String type, double toParse) {

		double[] limits = getAttributeLimits();
		double min = limits[0];
		double max = limits[1];
		
		if (toParse < min) {
			Logger.get().log("Lightroom", "The value for the " + type + " is too low, reset to " + min);
			toParse = min;
		} else if (toParse > max) {
			Logger.get().log("Lightroom", "The value for the " + type + " is too high, reset to " + max);
			toParse = max;
		}
		
		return toParse;
	}

	/**
	 * The stored kT attribute's limits as {min, max}: 0..360 for hue attributes, 0..100 for
	 * saturation attributes and -100..100 otherwise, names matched case-insensitively.
	 */
	private double[] getAttributeLimits() {
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer)getData(KEY_TYPE), Lightroom.attributesColorGrading);
		if (pair.getStringValue().equalsIgnoreCase("SplitToningShadowHue") || 
				pair.getStringValue().equalsIgnoreCase("SplitToningHighlightHue") || 
				pair.getStringValue().equalsIgnoreCase("ColorGradeGlobalHue") || 
				pair.getStringValue().equalsIgnoreCase("ColorGradeMidtoneHue")
		) {
			return new double[] {0, 360};
		} else if (pair.getStringValue().equalsIgnoreCase("SplitToningShadowSaturation") || 
				pair.getStringValue().equalsIgnoreCase("SplitToningHighlightSaturation") || 
				pair.getStringValue().equalsIgnoreCase("ColorGradeMidtoneSat") || 
				pair.getStringValue().equalsIgnoreCase("ColorGradeGlobalSat")
		) {
			return new double[] {0, 100};
		}
		return new double[] {-100, 100};
	}

	@Override
	public void doAction(LocalStates localStates) {

		// State tokens are replaced before parsing, so the value text can refer to live state
		// values. If parsing fails, nothing is sent.
		String value = StateStore.formatWithStateReplacement((String)getData(KEY_VALUE), localStates);
		value = Tools.enforcePeriodNumber(value);

		double toSend = 0;
		try {
			toSend = Double.parseDouble(value);
		} catch (Exception exception) {
			Logger.get().logError("Lightroom", "The value for the Tone Color is not a number: " + value);
			return;
		}

		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer)getData(KEY_TYPE), Lightroom.attributesColorGrading);
		
		if (pair != null && !pair.getStringValue().isBlank()) {
			toSend = correctValueIfRequired(pair.getStringValue(), toSend);
			// The number is sent as Java's double text, so 50 goes out as
			// IAColorGradeGlobalHue|50.0, unlike the rounded integer text that
			// processConnectorValue sends.
			Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + toSend);
		} else {
			Logger.get().logError("Lightroom", "Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
		}

	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomAdjustImageDevelopColorGradeAction.prefix_adjustment_type"));

		// Selecting an attribute here only updates kT. This layout has no range fields, so there
		// are no defaults to refresh.
		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class, TranslatableIntStringPair.getFromIntValue((Integer)getData(KEY_TYPE), Lightroom.attributesColorGrading), Lightroom.attributesColorGrading, newValue -> {
			updateData(KEY_TYPE, ((TranslatableIntStringPair)newValue).getIntValue());

		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		// The text is stored unparsed; it is only validated when doAction runs.
		container.addText(InlineActionContainer.SECTION_END, (String)getData(KEY_VALUE), newvalue -> {
			updateData(KEY_VALUE, (String)newvalue);
		});

		return container;
	}

	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomAdjustImageDevelopColorGradeAction.connector_prefix_adjustment_type"));

		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class, TranslatableIntStringPair.getFromIntValue((Integer)getData(KEY_TYPE), Lightroom.attributesColorGrading), Lightroom.attributesColorGrading, newValue -> {
			updateData(KEY_TYPE, ((TranslatableIntStringPair)newValue).getIntValue());
			updateRangeIfRequired();
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.for_range"), true);

		// The returned controls are kept so that updateRangeIfRequired can write defaults into
		// them later.
		startValueControl = container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData("kRangeStart"), newvalue -> {
			updateData("kRangeStart", (String)newvalue);
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.range_to"), true);

		endValueControl = container.addText(InlineActionContainer.SECTION_END, (String)getData("kRangeEnd"), newvalue -> {
			updateData("kRangeEnd", (String)newvalue);
		});

		return container;
	}

	/**
	 * Maps a slider reading linearly onto kRangeStart..kRangeEnd, treating 0 as start and 100 as
	 * end. It then clamps to that range and to the attribute's own limits. Example with the
	 * defaults -100..100 of a luminance attribute: a reading of 75 gives -100 + 200*0.01*75 = 50.
	 */
	@Override
	public void processConnectorValue(double toProcess) {
		
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer)getData(KEY_TYPE), Lightroom.attributesColorGrading);

		// The defaults follow the attribute's own limits, as in correctValueIfRequired.
		double[] limits = getAttributeLimits();
		double start = limits[0];
		double end = limits[1];
		// A missing range value makes parseDouble throw on null, and an unparseable one throws
		// NumberFormatException. Both leave the default in place.
		try {
			start = Double.parseDouble((String)getData("kRangeStart"));
		} catch (Exception exception) {
			// Nothing to do, keep defaults.
		}
		try {
			end = Double.parseDouble((String)getData("kRangeEnd"));
		} catch (Exception exception) {
			// Nothing to do, keep defaults.
		}
		
		// An empty or reversed range, such as 20..20, resets both ends to the attribute's defaults
		// rather than keeping the one that parsed.
		if (end <= start) {
			start = limits[0];
			end = limits[1];
		}
		
		double diff = end - start;
		
		double toSend = start + (diff * 0.01 * toProcess); 
		toSend = Math.max(start, toSend);
		toSend = Math.min(end, toSend);
		
		// A range entered beyond the attribute's limits is still clamped here, for example -50
		// for a hue attribute becomes 0.
		toSend = correctValueIfRequired(pair.getStringValue(), toSend);
		
		// Rounds half up to a whole number, so 12.5 is sent as 13 and -12.5 as -13.
		String toSendString = new BigDecimal(toSend).setScale(0, RoundingMode.HALF_UP).toPlainString();
		Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + toSendString);
	}

	/**
	 * Writes the attribute's default min and max into the start and end controls, but only where
	 * the stored kRangeStart or kRangeEnd is null or blank. Values already entered stay, even
	 * after switching to an attribute with a different range.
	 */
	private void updateRangeIfRequired() {
		if (startValueControl == null || endValueControl == null) {
			return;
		}

		// The defaults
		double max = 100;
		double min = -100;
		
		// Get the correct max and min depending on the selected range
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer)getData(KEY_TYPE), Lightroom.attributesColorGrading);
		if (pair.getStringValue().equalsIgnoreCase("SplitToningShadowHue") || 
		pair.getStringValue().equalsIgnoreCase("SplitToningHighlightHue") || 
		pair.getStringValue().equalsIgnoreCase("ColorGradeGlobalHue") || 
		pair.getStringValue().equalsIgnoreCase("ColorGradeMidtoneHue")
		) {
			max = 360;
			min = 0;
		} else if (pair.getStringValue().equalsIgnoreCase("SplitToningShadowSaturation") || 
		 pair.getStringValue().equalsIgnoreCase("SplitToningHighlightSaturation") || 
		 pair.getStringValue().equalsIgnoreCase("ColorGradeMidtoneSat") || 
		 pair.getStringValue().equalsIgnoreCase("ColorGradeGlobalSat")
		) {
			max = 100;
			min = 0;
		}
		
		String startString = (String)getData("kRangeStart");
		String endString = (String)getData("kRangeEnd");

		// The control is cast according to the current code-as-tags preference, so this assumes
		// addText built the matching control type under that preference. The default is written as
		// double text, for example 0.0 or -100.0.
		if (startString == null || startString.isBlank()) {
			if (Pref.get().shouldShowCodesAsTags()) {
				TextFieldWithVisualTagsSingleRow controlValue2 = ((TextFieldWithVisualTagsSingleRow)startValueControl);
				controlValue2.setValue("" + min);
			} else {
				TextFieldWithTag controlValue2 = ((TextFieldWithTag)startValueControl);
				controlValue2.setText("" + min);
			}
		}

		if (endString == null || endString.isBlank()) {
			if (Pref.get().shouldShowCodesAsTags()) {
				TextFieldWithVisualTagsSingleRow controlValue2 = ((TextFieldWithVisualTagsSingleRow)endValueControl);
				controlValue2.setValue("" + max);
			} else {
				TextFieldWithTag controlValue2 = ((TextFieldWithTag)endValueControl);
				controlValue2.setText("" + max);
			}
		}

	}

}
