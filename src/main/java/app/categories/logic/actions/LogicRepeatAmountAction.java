/*
 * Defines a repeat block that stores its repeat count as raw text, which may hold state
 * placeholders resolved only when read. The text round-trips through toJson and fromJsonString. It
 * is shown and edited through an IntFieldWithTag built in getActionLayout, and a text listener
 * copies each edit back into amountString. clearVisuals detaches that listener, and getAmount
 * turns the text into a number at run time, falling back to 2 if parsing fails.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.IntFieldWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicRepeatAmountAction extends BaseAction{

	private static final long serialVersionUID = -4257401736726202433L;

	/**
	 * Holds the same six codes as the other logic actions and is filled once by the static block
	 * below.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	public static final String TYPE = "REPEAT_AMOUNT_ACTION";
	private static final String PRETTY_TYPE = "Repeater";

	public static final int THEME_COLOR_INDEX = 0;
	//values
	private static final String KEY_AMOUNT_VALUE = "KEY_AMOUNT_VALUE";
	/**
	 * fromJsonString prefers text under this key and only falls back to an int under
	 * KEY_AMOUNT_VALUE, while toJson only ever writes this key.
	 */
	private static final String KEY_AMOUNT_STRING_VALUE = "kA";
	/**
	 * Kept as a string rather than an int so it can hold state placeholders; a fresh action shows
	 * "0 times" until edited or loaded.
	 */
	private String amountString = "0";
	private IntFieldWithTag idField;
	/**
	 * Held in a field so that clearVisuals can remove the exact listener instance that was added;
	 * a new lambda would not match.
	 */
	private ChangeListener<String> idChangeListener = (observable, oldValue, newValue) ->onIdTextChanged(observable, oldValue, newValue);
	
	
	public LogicRepeatAmountAction(){
		setInfo("link_ref", "repeat_x_times");
	}
	
	@Override
	public void clearVisuals() {
		// idField is null before getActionLayout runs and after this method, so a second call goes
		// straight to super.
		if (idField!=null){
			//remove listeners
			idField.getTextFieldPart().textProperty().removeListener(idChangeListener);
			idField = null;
		}
		super.clearVisuals();
	}
	
	@Override
	public boolean isEditable() {
		//has no inner values
		return false;
	}
	@Override
	public void doAction(LocalStates local) {
		
	}
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonData = new JSONObject();
		jsonData.put("KEY_TYPE", TYPE);
		jsonData.put(KEY_AMOUNT_STRING_VALUE, this.amountString);
		jsonData.put("kIEn", this.isEnabled());
		return jsonData;
	}
	
	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonData = new JSONObject(jsonString);
		// When both keys exist, kA wins; when neither exists, amountString keeps its current
		// value. For example, {KEY_AMOUNT_VALUE: 5} gives "5".
		if (jsonData.has(KEY_AMOUNT_STRING_VALUE)){
			//get the current value
			amountString = jsonData.getString(KEY_AMOUNT_STRING_VALUE);
		}else if (jsonData.has(KEY_AMOUNT_VALUE)){
			//get the current value
			amountString = ""+jsonData.getInt(KEY_AMOUNT_VALUE);
		}
		// A missing key leaves the enabled state untouched; optBoolean falls back to true only
		// when the value cannot be read as a boolean.
		if (jsonData.has("kIEn")){
			setEnabled(jsonData.optBoolean("kIEn", true));
		}
	}
	@Override
	public String toDetailedString() {
		return "["+getTypeString() +"] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		// Passes null for the local states, unlike getAmount, so the shown text is formatted
		// without a running flow's states; "3" gives "3 times".
		String val = StateStore.formatWithStateReplacement(amountString, null);
		return val + " times";
	}
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// Builds a fresh HBox on every call, unlike the end and stop actions, which reuse line;
		// this keeps idField pointing at the field in the newest layout.
		line = new HBox(0);
		
		//has prefix
		Label ifPrefix = new Label(Messages.getString("LogicRepeatAmountAction.prefix"));
		ifPrefix.setStyle("-fx-background-color: "+color+";"
				+ "-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 0; "
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;"
				);
		line.getChildren().add(ifPrefix);
		
		//stack pane with button and text field
		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: "+color+";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;"
				);
		
		//box with amount how many times to repeat
		idField = new IntFieldWithTag();
		idField.setColor(colorSecond, color);
		idField.getTextFieldPart().textProperty().addListener(idChangeListener);
		// The listener is attached first, so if this changes the field's text, onIdTextChanged
		// runs and writes the same value back.
		idField.setText(amountString);
		//resize after the window is resized and view is ready
		Platform.runLater(()->
		{
			idField.fit();
		});
		
		//has postfix
		Label timerPostfix = new Label(Messages.getString("LogicRepeatAmountAction.postfix"));
		timerPostfix.setStyle("-fx-background-color: "+color+";"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 20 0 0;"
				+ "-fx-text-fill: #ffffff;"
				);
		//add to container
		idContainer.getChildren().add(idField);
		line.getChildren().add(idContainer);
		line.getChildren().add(timerPostfix);
		
		// All three parts get the same vertical margins so that they line up as one block.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	/**returns the amount of times the loop has to be redone
	 * @param local
	 * @return
	 */
	public int getAmount(LocalStates local) {
		// Placeholders are resolved against this run's local states before parsing. For example,
		// "4" returns 4 and "-1" returns -1 unchanged, while "abc" logs an error and returns 2.
		String replaced = StateStore.formatWithStateReplacement(this.amountString, local);
		
		try {
			return Integer.parseInt(replaced);
		}catch(Exception ex) {
			Logger.get().logError("Actions", "The repeat value is invalid. Using 2 as default value");
		}
		
		//on error return default value
		return 2;
		
	}

	
	@Override
	public Node getToolBoxCore() {
		// Toolbox has a visibility toggle plus the docs link registered by the constructor's
		// link_ref info.
		HBox tools = new ToolboxBuilder(this)
				.addVisibilityToggle()
				.addDocsLinkIfPresent()
				.build();
		
		return tools;
	}
	
	
	private void onIdTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		// The exact compare skips events that change nothing; on a real change the text
		// is stored unparsed and the field is refitted.
		if (!(oldValue.equals(newValue))){
			this.amountString = newValue;
			idField.fit();
		}
	}

}
