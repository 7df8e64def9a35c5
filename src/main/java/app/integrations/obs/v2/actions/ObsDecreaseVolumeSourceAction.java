/*
 * Action that lowers one OBS source's volume by a stored fraction, either once through doAction or
 * repeatedly every 50 ms while a button is held down. The fraction m_volume and the source name
 * m_source are saved and restored through toJson and fromJsonString. Both are edited in a row
 * built by getActionLayout: a percent text field feeds m_volume through a change listener, and a
 * dropdown opens a string selector that sets m_source. clearVisuals detaches that listener and
 * drops the field and combo box references.
 */
package app.integrations.obs.v2.actions;

import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsDecreaseVolumeSourceAction extends BaseAction
{
	private static final long serialVersionUID = 8366530299665478955L;
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	public static final String TYPE = "OBS_DECREASE_SOURCE_VOLUME_ACTION";
	private static final String PRETTY_TYPE;
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

		PRETTY_TYPE = Messages.getString("OBSActions.audio_source");
	}

	private static final String KEY_VOLUME_DECREASE = "KEY_VOLUME_DECREASE";
	private static final String KEY_SOURCE = "KEY_SOURCE";
	public static final int THEME_COLOR_INDEX = 9;

	/**
	 * A fraction, not a percent: 0.05 means 5 percent. Input from the field is clamped to 0..1,
	 * but setVolume and fromJsonString store any value as given.
	 */
	private double m_volume = 0;
	private String m_source = "";
	private TextField volumeField = new TextField();
	/**
	 * Shared by the loop in doButtonDown and by doButtonUp; doButtonDown blocks until the flag
	 * clears, so doButtonUp has to run on another thread.
	 */
	private AtomicBoolean isPressing = new AtomicBoolean(false);

	private ComboBox<String> valueCombobox = new ComboBox<String>();
	private DropDownMultiLevel multiSourceSelector;

	@Override
	public void clearVisuals()
	{
		// Both references are nulled after cleanup, so a repeated call skips the work instead of
		// failing.
		if (valueCombobox != null) {
			valueCombobox.getItems().clear();
			valueCombobox.setCellFactory(null);
			valueCombobox = null;
		}
		if (volumeField != null) {
			volumeField.textProperty().removeListener(volumeFieldChangeListener);
			volumeField = null;
		}
		super.clearVisuals();
	}

	public ObsDecreaseVolumeSourceAction()
	{
		setInfo("link_ref", "obs-source-volume-decrease");
	}

	public void doAction(LocalStates localstate)
	{
		// Converts the fraction to a negative percent; for example, m_volume 0.05 calls
		// incVolumeWithPercentage(-5.0).
		Obs.get().getSourceByName(m_source).incVolumeWithPercentage(-m_volume * 100.0);
	}

	@Override
	public void doButtonUp()
	{
		isPressing.set(false);
		super.doButtonUp();
	}

	@Override
	public void doButtonDown()
	{
		isPressing.set(true);
		// Repeats the decrease every 50 ms until the flag clears; holding for one second at 0.05
		// applies about twenty steps of -5 percent.
		while (isPressing.get()) {
			Obs.get().getSourceByName(m_source).incVolumeWithPercentage(-m_volume * 100.0);
			Tools.sleep(50);
		}
		// Runs only after the button has been released.
		super.doButtonDown();
	}

	public String toJsonString()
	{
		return toJson().toString();
	}

	public JSONObject toJson()
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_VOLUME_DECREASE, m_volume);
		jsonObject.put(KEY_SOURCE, m_source);
		return jsonObject;
	}

	public void fromJsonString(String jsonString)
	{
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_VOLUME_DECREASE)) {
			// Read with getFloat, so the stored fraction is narrowed to float precision.
			m_volume = jsonObject.getFloat(KEY_VOLUME_DECREASE);
		}
		if (jsonObject.has(KEY_SOURCE)) {
			m_source = jsonObject.getString(KEY_SOURCE);
		}
		// Because has() already confirmed the key, the default true applies only when the value
		// cannot be read as a boolean.
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	public String toDetailedString()
	{
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	public String getTypeString()
	{
		return PRETTY_TYPE;
	}

	public String getUserDataString()
	{
		// For example, source Mic with m_volume 0.05 gives "Decrease Volume Mic with 5.0%".
		return "Decrease Volume " + m_source + " with " + getVolumePercentage() + "%";
	}

	public Color getColorPrimary()
	{
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	public Color getColorPrimaryDark()
	{
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public double getVolume()
	{
		return m_volume;
	}

	public void setVolume(double volume)
	{
		m_volume = volume;
	}

	private String getVolumePercentage()
	{
		// Rounds the percent to one decimal: 0.12345 becomes 123.45 after multiplying by 1000,
		// rounds to 123, and divides to 12.3.
		double result = Math.round(m_volume * 100.0 * 10.0) / 10.0;
		return ""+result;
	}

	public String getSource()
	{
		return m_source;
	}

	public void setSource(String source)
	{
		m_source = source;
	}

	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom)
	{
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// The row is built once and reused, so later calls ignore new radius and margin arguments.
		if (line != null) {
			return line;
		}

		line = new HBox(0);

		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		multiSourceSelector = new DropDownMultiLevel(new DropDownMultiLevel.OnDrowDownClickedListener() {
			@Override
			public void onClick(DropDownMultiLevel view) {
				showSourcesMenu();
			}
		});
		multiSourceSelector.setColor(colorSecond, color);
		multiSourceSelector.setText(m_source);
		valueContainer.getChildren().add(multiSourceSelector);
		line.getChildren().add(valueContainer);

		Label volumePrefix = new Label(Messages.getString("OBSActions.decrease_volume"));
		volumePrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(volumePrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
			volumeField = new TextField();
			// Consuming the request suppresses the field's context menu.
			volumeField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());
			volumeField.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-pref-width: 50px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
			// The listener is attached before setText, so the initial text also passes through
			// onVolumeFieldChanged. As a result, m_volume is re-read from the rounded text; for
			// example, 0.12345 becomes 0.123.
			volumeField.textProperty().addListener(volumeFieldChangeListener);
			volumeField.setText(""+getVolumePercentage());
		idContainer.getChildren().add(volumeField);
		line.getChildren().add(idContainer);

		Label timerPostfix = new Label("%");
		timerPostfix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 10 10 0;-fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(timerPostfix);

		HBox.setMargin(ifPrefix,new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(valueContainer,new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(idContainer,new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(volumePrefix,new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(timerPostfix,new Insets(topMargin,0,bottomMargin,0));
		return line;
	}

	protected void showSourcesMenu() {
		// An empty scene list is treated as not connected: an info message is shown and no
		// selector opens.
		if (Obs.get().getScenesStrings().size()<1) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}
		final String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		final String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
		StringSelectorStage select = new StringSelectorStage(400,200, colorLight, colorDark, Obs.get().getSourcesStrings(), (value) ->
		{
			// The chosen name updates both the stored source and the dropdown's label.
			setSource(value);
			multiSourceSelector.setText(value);
		});



		// Positions the selector near the dropdown and makes the main stage its owner.
		Tools.setLocationStageInScreen(select,400,400, multiSourceSelector);
		select.initOwner(MainStage.ref);
		select.show();
	}

	private void onVolumeFieldChanged(ObservableValue observable, String oldValue, String newValue) {

		//check if input value != current value to get rid of endless loops
		if (!oldValue.equalsIgnoreCase(newValue)) {
			// If the text cannot be parsed, this stays 0, so typing "abc" sets m_volume to 0
			// rather than keeping the previous value.
			double volume = 0;
			try {
				// Converts percent to a fraction and clamps it: "150" gives 1.5 and then 1, while
				// "-20" gives 0.
				volume = Double.parseDouble(volumeField.getText()) * 0.01;
				volume = Math.max(0, volume);
				volume = Math.min(1, volume);
			} catch (NumberFormatException ex) {
				//ignore invalid entry
			}
			m_volume = volume;
		}
	}

	/**
	 * Held in a field so clearVisuals can remove this same listener instance.
	 */
	private ChangeListener<String> volumeFieldChangeListener = (observable, oldValue, newValue) ->
	onVolumeFieldChanged(observable, oldValue, newValue);
}
