/*
 * Sends one Lightroom color-mixer setting, either once from a typed value or continuously from a
 * slider connector. The chosen attribute is stored as an int under KEY_TYPE and looked up in
 * Lightroom.attributesColorMixer each time it is needed. The value is stored as text under
 * KEY_VALUE, so it can hold state placeholders that doAction expands before parsing. Both send
 * paths build the same "IA<attribute>|<value>" message. The range text fields exist only after
 * getSliderConnectorLayout has run, so updateRangeIfRequired has an effect only from then on.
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

public class LightroomAdjustImageDevelopColorMixerAction extends BaseAction {

	private static final long serialVersionUID = 1496522266472216450L;

	public static final String TYPE = "LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_MIXER_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	private static final String KEY_VALUE = "kV";
	/**
	 * Holds an Integer that TranslatableIntStringPair.getFromIntValue maps back to an entry of
	 * Lightroom.attributesColorMixer; the pair itself is never stored.
	 */
	private static final String KEY_TYPE = "kT";
	
	/**
	 * Both stay null until getSliderConnectorLayout assigns them from addText, and
	 * updateRangeIfRequired checks that both are non-null before it casts them.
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

	public LightroomAdjustImageDevelopColorMixerAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.adjust_develop_color_mixer"));
		setInfo("kMN", Messages.getString("Lightroom.adjust_develop_color_mixer"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		// Defaults are type 0 and an empty value; an empty value fails to parse in doAction, so
		// nothing is sent until the user types a number.
		addData(KEY_TYPE, 0);
		addData(KEY_VALUE, "");
		setInfo("link_ref", "lightroom-develop-set-color-mixer");
		
		updateData("kRangeScale", 1.0);
		
		updateRangeIfRequired();
	}

	/**
	 * Clamps current into [lowerBound, upperBound] and logs which bound was used; type only feeds
	 * the log text. Example: 130 with -100..100 returns 100.0, and -5 is returned unchanged.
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
		// Placeholders are expanded first and the text is passed through
		// Tools.enforcePeriodNumber, so the parse below sees the final text rather than the raw
		// template.
		String result = StateStore.formatWithStateReplacement((String) getData(KEY_VALUE), localStates);
		result = Tools.enforcePeriodNumber(result);

		double value = 0.0;
		// A parse failure, including the empty default, is logged and ends the action without
		// sending a message.
		try {
			value = Double.parseDouble(result);
		}
		catch (Exception e) {
			Logger.get().logError("Lightroom", "The value for the Tone Color is not a number: " + result);
			return;
		}
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
				Lightroom.attributesColorMixer);
		// Typed values are clamped to -100..100, so "-250" becomes -100.0 before it is sent.
		value = correctValueIfRequired(pair.getStringValue(), value, -100.0, 100.0);
		if (pair != null && !pair.getStringValue().isBlank()) {
			// The value is appended as a double, so a typed "25" goes out as "IA<attribute>|25.0".
			Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + value);
		}
		else {
			Logger.get().logError("Lightroom",
					"Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
		}
	}

	/**
	 * Builds the inline editor: a dropdown of attributesColorMixer preselected from KEY_TYPE and a
	 * text field bound to KEY_VALUE. Every edit is written straight into the action data through
	 * updateData.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("LightroomAdjustImageDevelopColorMixerAction.prefix_adjustment_type"), true);
		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class,
				TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE), Lightroom.attributesColorMixer),
				Lightroom.attributesColorMixer, newValue -> {
					updateData(KEY_TYPE, ((TranslatableIntStringPair) newValue).getIntValue());
				});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE,
				Messages.getString("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_VALUE), newvalue -> {
			updateData(KEY_VALUE, (String) newvalue);
		});
		return container;
	}

	/**
	 * Builds the slider editor: the same attribute dropdown plus start and end fields bound to
	 * kRangeStart and kRangeEnd. The two text controls are kept so that updateRangeIfRequired can
	 * fill blank fields later.
	 */
	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("LightroomAdjustImageDevelopColorMixerAction.connector_prefix_adjustment_type"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, TranslatableIntStringPair.class,
				TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE), Lightroom.attributesColorMixer),
				Lightroom.attributesColorMixer, newValue -> {
					updateData(KEY_TYPE, ((TranslatableIntStringPair) newValue).getIntValue());
					// After a type change, range fields that are still blank are refilled with the
					// defaults.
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
	 * Treats value as a percentage of the configured range. Each bound falls back to -100 or 100
	 * when its text is missing or not a number. Example: range 0..50 and value 30 gives 0 + 50 *
	 * 0.01 * 30 = 15.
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
		
		// An equal or reversed range, for example start 50 and end 20, falls back to the full
		// -100..100.
		if(high <= low) {
			low = -100.0;
			high = 100.0;
		}
		
		double resultValue = low + (high - low) * 0.01 * value;

		// This clamp bounds inputs outside 0..100: value 120 with the defaults gives 140, which is
		// cut to 100.
		resultValue = Math.max(low, resultValue);
		resultValue = Math.min(high, resultValue);

		// new BigDecimal keeps the exact double, and HALF_UP rounds ties away from zero (12.5
		// gives "13", -12.5 gives "-13"). toPlainString avoids exponent notation, so this path
		// sends whole numbers such as "15".
		String valueString = new BigDecimal(resultValue).setScale(0, RoundingMode.HALF_UP).toPlainString();

		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((Integer) getData(KEY_TYPE),
				Lightroom.attributesColorMixer);
		Lightroom.get().sendMessage("IA" + pair.getStringValue() + "|" + valueString);
	}

	/**
	 * Writes the defaults -100.0 and 100.0 into any range field whose stored text is null or
	 * blank. Fields that already hold text are left alone.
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
				// The cast must match the control class that addText built under the same
				// preference: setValue is used for the tag-style field and setText for the plain
				// one.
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
}
