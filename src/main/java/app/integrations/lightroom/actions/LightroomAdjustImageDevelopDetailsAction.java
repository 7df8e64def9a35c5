/*
 * Sends one Lightroom detail setting chosen from Lightroom.attributesDetails, either once from
 * typed text or from a slider connector. Unlike the other develop actions, the allowed bounds
 * depend on the attribute: Sharpness allows 0..150, SharpenRadius allows 0.5..3.0, and every other
 * attribute allows 0..100. doAction expands and parses the text, clamps it to those bounds and
 * sends "IA<attribute>|<value>". processConnectorValue first maps a percentage into the configured
 * range and then applies the same per-attribute clamp. The range controls come from
 * addRangeControls and are needed before updateRangeIfRequired can fill in defaults.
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

public class LightroomAdjustImageDevelopDetailsAction extends BaseAction {

	private static final long serialVersionUID = 1496509066472244450L;

	public static final String TYPE = "LR_IMAGE_ADJUSTMENT_DEVELOP_DETAILS_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	private static final String KEY_VALUE = "kV";
	private static final String KEY_TYPE = "kT";
	
	/**
	 * These are set only when addRangeControls returns at least two controls, and they stay null
	 * otherwise.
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

	public LightroomAdjustImageDevelopDetailsAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.adjust_develop_details"));
		setInfo("kMN", Messages.getString("Lightroom.adjust_develop_details"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("link_ref", "lightroom-develop-set-detail");
		addData(KEY_TYPE, 0);
		// An empty default value makes doAction log a parse error and send nothing.
		addData(KEY_VALUE, "");
		
		updateData("kRangeScale", 1.0);
	}

	/**
	 * Looks up the attribute again from KEY_TYPE to choose its bounds, and uses the type argument
	 * only for logging. Example: for SharpenRadius, 0.2 becomes 0.5 and 4 becomes 3.0; for
	 * Sharpness, 140 is kept.
	 */
	private double correctValueIfRequired(String type, double current) {
		double upperBound = 100.0;
		double lowerBound = 0.0;
		
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
				Lightroom.attributesDetails);
		
		// The match ignores case, so a stored "sharpness" also gets 0..150.
		if(pair.getStringValue().equalsIgnoreCase("Sharpness")) {
			upperBound = 150.0;
			lowerBound = 0.0;
		}else if(pair.getStringValue().equalsIgnoreCase("SharpenRadius")) {
			upperBound = 3.0;
			lowerBound = 0.5;
		}
		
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
		String result = StateStore.formatWithStateReplacement((String) getData(KEY_VALUE), localStates);
		// Placeholders are expanded and the text is normalized before parsing, so values that come
		// from states go through the same checks.
		result = Tools.enforcePeriodNumber(result);

		double value = 0.0;
		try {
			// Text that cannot be parsed is logged and ends the method, so no message is sent.
			value = Double.parseDouble(result);
		}
		catch (Exception e) {
			Logger.get().logError("Lightroom", "The value for the Tone Color is not a number: " + result);
			return;
		}
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
				Lightroom.attributesDetails);
		// The bounds come from the current KEY_TYPE attribute, not from fixed limits.
		if (pair != null && !pair.getStringValue().isBlank()) {
			value = correctValueIfRequired(pair.getStringValue(), value);
			// The double is appended as is, so a SharpenRadius of 1.5 is sent as "1.5" and 40 is
			// sent as "40.0".
			Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + value);
		}
		else {
			Logger.get().logError("Lightroom",
					"Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
		}
	}

	/**
	 * Builds the inline editor: a dropdown over attributesDetails preselected from KEY_TYPE and a
	 * value text field, each saved through updateData as soon as it changes.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("LightroomAdjustImageDevelopDetailsAction.prefix_adjustment_type"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class,
				TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE), Lightroom.attributesDetails),
				Lightroom.attributesDetails, newValue -> {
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
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("LightroomAdjustImageDevelopDetailsAction.connector_prefix_adjustment_type"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class,
				TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE), Lightroom.attributesDetails),
				Lightroom.attributesDetails, newValue -> {
					// After a type change the defaults for blank range fields are refreshed,
					// because the bounds differ from one attribute to another.
					updateData(KEY_TYPE, ((TranslatableIntStringPair) newValue).getIntValue());
					updateRangeIfRequired();
				});
		
		// addRangeControls receives this action and returns the range controls. Only the first two
		// are kept, and the check guards against a shorter array.
		HBox [] texts = container.addRangeControls(this);
		if(texts.length > 1) {
			startValueControl = texts[0];
			endValueControl = texts[1];
		}
		
		return container;
	}

	/**
	 * Works out the attribute's bounds and writes them into blank range fields only. For
	 * SharpenRadius, a blank start becomes "0.5" and a blank end becomes "3.0", while fields that
	 * already hold text keep it.
	 */
	private void updateRangeIfRequired() {
		if(startValueControl != null && endValueControl != null) {
			double highest = 100.0;
			double lowest = 0.0;
			
			TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
					Lightroom.attributesDetails);
			
			if(pair.getStringValue().equalsIgnoreCase("Sharpness")) {
				highest = 150.0;
				lowest = 0.0;
			}else if(pair.getStringValue().equalsIgnoreCase("SharpenRadius")) {
				highest = 3.0;
				lowest = 0.5;
			}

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
				// The cast depends on the current tag preference and must match the control class
				// that was built under it.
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
	 * Starts from 0..150 and uses kRangeStart and kRangeEnd when they parse. A range with high at
	 * or below low falls back to 0..150. The value is scaled as a percentage, clamped to the
	 * range, then clamped again to the attribute's own bounds.
	 */
	@Override
	public void processConnectorValue(double value) {
		double low = 0.0;
		double high = 150.0;
		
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
		
		if(high <= low) {
			low = 0.0;
			high = 150.0;
		}
		
		// With the default range and value 40 this gives 0 + 150 * 0.4 = 60.
		double resultValue = low + (high - low) * 0.01 * value;

		resultValue = Math.max(low, resultValue);
		resultValue = Math.min(high, resultValue);
		
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
				Lightroom.attributesDetails);
		
		// The second clamp uses the per-attribute limits. Example: for SharpenRadius with the
		// default range, value 50 gives 75, which becomes 3.0.
		resultValue = correctValueIfRequired(pair.getStringValue(), resultValue);

		// The result is rounded HALF_UP to a whole number, except SharpenRadius, which keeps its
		// fraction. For SharpenRadius with a 0.5..3 range and value 50, 1.75 is sent as "1.75".
		String valueString = pair.getStringValue().equalsIgnoreCase("SharpenRadius") ? String.valueOf(resultValue)
				: new BigDecimal(resultValue).setScale(0, RoundingMode.HALF_UP).toPlainString();

		Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + valueString);
	}
	
	
}
