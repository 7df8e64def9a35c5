/*
 * Keeps one editable line of text as an event block in an action list, saving it as JSON under
 * kTxt and the enabled flag under kIEn. getActionLayout builds a prefix label and a text area once
 * and caches them; typing in the area flows through changeListener into updaterText, re-fits the
 * label height and re-checks the error label. clearVisuals detaches the listener and drops every
 * cached node, so the next getActionLayout call builds a fresh row from updaterText.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class AutoUpdaterEvent extends BaseAction 
{   
	private static final long serialVersionUID = -3815736215307417777L;
	/**
	 * Filled with 0 and 1 by the static block below; the set is public and mutable.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	public static final String TYPE = "AUTO_UPDATE_EVENT"; //$NON-NLS-1$
	public static final String PRETTY_TYPE = "Auto Updater"; //$NON-NLS-1$
	public static final int THEME_COLOR_INDEX = 0;
	private static final int HEIGHT_MARGIN = 6;
	private static final String KEY_TEXT = "kTxt";
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
	}
	private HBox line;
	private TextAreaWithTag updaterTextField;
	private String updaterText = "";
	private Label ifPrefix;
	private StackPane valueContainer;
	/**
	 * Held in a field so clearVisuals can remove this exact instance; passing a new lambda to
	 * removeListener would not match the registered one.
	 */
	private ChangeListener<String> changeListener = (observable, oldValue, newValue) -> onUpdaterTextChanged(observable, oldValue, newValue);
	
	public AutoUpdaterEvent() 
	{
		setInfo("link_ref", "dynamic_text_updater"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Executing this event does nothing itself; its only state is updaterText.
	 */
	@Override
	public void doAction(LocalStates localState) {}

	@Override
	public String toJsonString() 
	{
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() 
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_TEXT, updaterText);		
		return jsonObject;
	}

	/**
	 * Missing keys keep the current values, and a kIEn value that is not a boolean falls back to
	 * true through optBoolean. Call this before getActionLayout builds the text area, because the
	 * area copies updaterText only when it is created.
	 */
	@Override
	public void fromJsonString(String jsonString) 
	{
		JSONObject jsonObject = new JSONObject(jsonString);
		if(jsonObject.has(KEY_TEXT))
			updaterText = jsonObject.getString(KEY_TEXT);
		if(jsonObject.has("kIEn"))
			setEnabled(jsonObject.optBoolean("kIEn", true));
	}

	@Override
	public String toDetailedString() 
	{
		return  "[" + getTypeString() + "] " + getUserDataString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getTypeString() 
	{
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() 
	{
		return updaterText;
	}

	@Override
	public Color getColorPrimary() 
	{
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() 
	{
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() 
	{
		return false;
	}

	@Override
	public boolean isEvent()
	{
		return true;
	}
	
	public String getUpdaterText()
	{
		return updaterText;
	}
	
	public void setUpdaterText(String updaterText)
	{
		this.updaterText = updaterText;
	}

	/**
	 * Builds the row only on the first call after construction or clearVisuals and returns the
	 * cached HBox afterwards, so the radius and margin arguments of later calls have no effect.
	 * The two colours are computed on every call but used only while building.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) 
	{
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		if(line == null)
		{
			line = new HBox(0);
			
			// ifPrefix, valueContainer and updaterTextField are assigned only here and cleared
			// together in clearVisuals, so inside this branch both checks are true.
			if(ifPrefix == null)
			{
				ifPrefix = new Label(Messages.getString("AutoUpdaterEvent.prefix"));
				ifPrefix.setStyle("-fx-background-color: "+ color +";"
								+ "-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+";"
								+ " -fx-pref-height: 36px;"
								+ "-fx-padding: 0 0 0 20;"
								+ "-fx-text-fill: #ffffff;");
				line.getChildren().add(ifPrefix);
			}
			
			if(valueContainer == null)
			{
				valueContainer = new StackPane();
				valueContainer.setStyle("-fx-background-color: "+ color +";"
						+ "	-fx-pref-height: 36px;"
						+ "-fx-padding: 0 10 0 10;"
						+ "-fx-background-radius: 0 10 10 0;"
						+ "-fx-text-fill: #ffffff;");	
				
				updaterTextField = new TextAreaWithTag(false);
				updaterTextField.setColor(colorSecond, color);
				updaterTextField.getTextAreaPart().textProperty().addListener(changeListener);
				// Setting the text fires changeListener with the old empty text; an empty stored
				// text is ignored by onUpdaterTextChanged because old and new compare equal.
				updaterTextField.setText(getUpdaterText());
				// Deferred to a later FX pulse, after this method has returned the row to its
				// caller, before the scroll bar is disabled and the height measured.
				Platform.runLater(()->
				{
					if(updaterTextField == null)
						return;
					updaterTextField.disableVerticalScrollBar();
					resizeHeight();
				});
					
				valueContainer.getChildren().add(updaterTextField);
				StackPane.setMargin(updaterTextField, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));
				
				line.getChildren().add(valueContainer);
			}
			
			// Margins are set each time the row is built, using the arguments of that call.
			HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
			HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
			
			return line;
		}

		return line;
	}
	
	/**
	 * Fits the text area, then gives the prefix label the same total height: calculated height
	 * plus both HEIGHT_MARGIN insets plus 1, e.g. 24 + 12 + 1 = 37.
	 */
	private void resizeHeight() 
	{
		updaterTextField.fit();
		int height = updaterTextField.getCalculatedHeight() + (2 * HEIGHT_MARGIN) + 1;
		JavaFXUtils.setNodeExactHeight(ifPrefix, height);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void clearVisuals() 
	{
		// The listener must be removed before the field is nulled; otherwise the detached text
		// area could still write into updaterText.
		if(updaterTextField != null)
			updaterTextField.getTextAreaPart().textProperty().removeListener(changeListener);
		valueContainer = null;
		ifPrefix = null;
		updaterTextField = null;
		
		if(line != null)
		{
			line.getChildren().clear();
			line = null;
		}	
	}
	
	/**
	 * The comparison is case-sensitive, so an edit that changes only letter case, such as "abc" to
	 * "ABC", updates updaterText and resizes the row.
	 */
	private void onUpdaterTextChanged(ObservableValue observable, String oldValue, String newValue)
	{
		//just ignore listeners from replacing the text area content, or from replacing anything if it's actually the same as before
		if(!oldValue.equals(newValue))
		{
			setUpdaterText(newValue);
			resizeHeight();
			
            // errorLabel is inherited from BaseAction.
            reEvaluateErrorLabel(errorLabel);
		}
	}
}
