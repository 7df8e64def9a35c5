/*
 * Sends one Lightroom color-tone setting for an attribute chosen from Lightroom.attributesRegion,
 * either once from typed text or from a slider connector. KEY_TYPE holds the attribute as an int
 * and KEY_VALUE holds the value as text that may contain state placeholders. doAction expands,
 * parses and clamps that text to -100..100 before sending "IA<attribute>|<value>".
 * processConnectorValue maps a percentage into the kRangeStart..kRangeEnd range instead. The range
 * text controls are captured in getSliderConnectorLayout, and only after that can
 * updateRangeIfRequired put defaults into blank fields.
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

public class LightroomAdjustImageDevelopColorToneAction extends BaseAction {

	private static final long serialVersionUID = 1496522266472244450L;

	public static final String TYPE = "LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_TONE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	private static final String KEY_VALUE = "kV";
	/**
	 * Stores an Integer that is resolved against Lightroom.attributesRegion, not against a
	 * color-tone specific list.
	 */
	private static final String KEY_TYPE = "kT";
	
	/**
	 * These stay null until getSliderConnectorLayout keeps the controls that addText returns.
	 */
	private HBox startValueControl = null, endValueControl = null;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}

	public LightroomAdjustImageDevelopColorToneAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.adjust_develop_tone_color"));
		setInfo("kMN", Messages.getString("Lightroom.adjust_develop_tone_color"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("link_ref", "lightroom-develop-set-color-tone");
		// The empty default value does not parse, so doAction only logs an error until a number is
		// entered.
		addData(KEY_TYPE, 0);
		addData(KEY_VALUE, "");
		
		updateData("kRangeScale", 1.0);
	}

	/**
	 * Returns the nearer bound when current falls outside [lowerBound, upperBound] and logs the
	 * change. Example: 101 becomes 100.0.
	 */
	private double correctValueIfRequired(String type, double current, double lowerBound, double upperBound) {
		if (current < lowerBound) {
			Logger.get().log("Lightroom", "The value for the " + type
					+ " is too low, reset to " + lowerBound);
			return lowerBound;
		}
		else if (current > upperBound) {
			Logger.get().log("Lightroom", "The value for the " + type
					+ " is too high, reset to " + upperBound);
			return upperBound;
		}
		return current;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Placeholder expansion happens before parsing, so a value that comes from a state is
		// parsed after substitution.
		String result = StateStore.formatWithStateReplacement((String) getData(KEY_VALUE), localStates);
		result = Tools.enforcePeriodNumber(result);

		double value = 0.0;
		// Unparseable text, including blank text, is logged and the method returns without
		// contacting Lightroom.
		try {
			value = Double.parseDouble(result);
		}
		catch (Exception e) {
			Logger.get().logError("Lightroom", "The value for the Tone Color is not a number: " + result);
			return;
		}
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
				Lightroom.attributesRegion);
		// The clamp range here is always -100..100, whichever region attribute is selected.
		if (pair != null && !pair.getStringValue().isBlank()) {
			value = correctValueIfRequired(pair.getStringValue(), value, -100.0, 100.0);
			// Because value is a double, the text after "|" carries a decimal part; for example 40
			// is sent as "40.0".
			Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + value);
		}
		else {
			Logger.get().logError("Lightroom",
					"Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
		}
	}

	/**
	 * Builds the inline editor as a dropdown over attributesRegion preselected from the stored
	 * int, followed by a value field. Both controls write back through updateData on every change.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("LightroomAdjustImageDevelopColorToneAction.prefix_adjustment_type"), true);
		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class,
				TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE), Lightroom.attributesRegion),
				Lightroom.attributesRegion, newValue -> {
					updateData(KEY_TYPE, ((TranslatableIntStringPair) newValue).getIntValue());
				});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE,
				Messages.getString("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_VALUE), newvalue -> {
			updateData(KEY_VALUE, (String) newvalue);
		});
		return container;
	}

	@Override
	public Pane getSliderConnectorLayout() {
		// Builds the slider editor: the attribute dropdown plus two range fields. The returned
		// text controls are kept so that defaults can be written into them later.
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("LightroomAdjustImageDeveloperAction.connector_prefix_adjustment_type"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class,
				TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE), Lightroom.attributesRegion),
				Lightroom.attributesRegion, newValue -> {
					updateData(KEY_TYPE, ((TranslatableIntStringPair) newValue).getIntValue());
					// A change of type triggers a refill of any range field that is still blank.
					updateRangeIfRequired();
				});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE,
				Messages.getString("General.for_range"), true);
		startValueControl = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData("kRangeStart"), newvalue -> {
			updateData("kRangeStart", (String) newvalue);
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE,
				Messages.getString("General.range_to"), true);
		endValueControl = container.addText(InlineActionContainer.SECTION_END, (String) getData("kRangeEnd"), newvalue -> {
			updateData("kRangeEnd", (String) newvalue);
		});
		
		return container;
	}

	/**
	 * Fills only blank range fields, with "-100.0" for the start and "100.0" for the end, because
	 * the doubles are turned into text by string concatenation.
	 */
	private void updateRangeIfRequired() {
		if(startValueControl != null && endValueControl != null) {
			double lowest = -100.0;
			double highest = 100.0;
			double low = lowest;
			double high = highest;
			
			String lowRaw = (String) getData("kRangeStart"); 
			String lowHigh = (String) getData("kRangeEnd"); 
			
			try {
				low = Double.parseDouble((lowRaw));
			} catch (Exception e) {
				//Empty implementation - intentional
			}
			try {
				high = Double.parseDouble((lowHigh));
			} catch (Exception e) {
				//Empty implementation - intentional
			}
			if(lowRaw == null || lowRaw.isBlank()) {
				// The control is cast according to the current tag preference, so it has to be the
				// class addText created under that same preference.
				if(Pref.get().shouldShowCodesAsTags()) {
					TextFieldWithVisualTagsSingleRow control = (TextFieldWithVisualTagsSingleRow)startValueControl;
					control.setValue(lowest + "");
				}else {
					TextFieldWithTag control = (TextFieldWithTag)startValueControl;
					control.setText(lowest + "");

				}
			}
			if(lowHigh == null || lowHigh.isBlank()) {
				if(Pref.get().shouldShowCodesAsTags()) {
					TextFieldWithVisualTagsSingleRow control = (TextFieldWithVisualTagsSingleRow)endValueControl;
					control.setValue(highest + "");
				}else {
					TextFieldWithTag control = (TextFieldWithTag)endValueControl;
					control.setText(highest + "");
				}
			}
		}
	}

	/**
	 * Parses kRangeStart and kRangeEnd, falling back to -100 and 100 for any bound that cannot be
	 * parsed. The value is treated as a percentage: with the defaults, 75 gives -100 + 200 * 0.75
	 * = 50.
	 */
	@Override
	public void processConnectorValue(double value) {
		double low = -100.0;
		double high = 100.0;
		
		try {
			low = Double.parseDouble((String) getData("kRangeStart"));
		} catch (Exception e) {
			//Empty implementation - intentional
		}
		try {
			high = Double.parseDouble((String) getData("kRangeEnd"));
		} catch (Exception e) {
			//Empty implementation - intentional
		}
		
		// A range with high equal to or below low falls back to -100..100, which keeps the span
		// used below positive.
		if(high <= low) {
			low = -100.0;
			high = 100.0;
		}
		
		double resultValue = low + (high - low) * 0.01 * value;

		// Holds the result inside the range even when the incoming value lies outside 0..100.
		resultValue = Math.max(low, resultValue);
		resultValue = Math.min(high, resultValue);

		// The result is rounded HALF_UP to zero decimals, so 49.5 is sent as "50"; unlike
		// doAction, this path sends an integer string.
		String valueString = new BigDecimal(resultValue).setScale(0, RoundingMode.HALF_UP).toPlainString();

		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
				Lightroom.attributesRegion);
		Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + valueString);
	}
}
