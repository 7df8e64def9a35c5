/*
 * Enables or disables the studio mode of Streamlabs Desktop. The type is an int: 1 enables and
 * 2 disables; the factory builds this class for the enable and the disable key and forces 2 for
 * the latter. The JSON form is the type tag, "kIEn" and the type.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SlobsSetStudioModeAction extends BaseAction {

    private static final long serialVersionUID = -4829904716328860231L;

	/**
	 * Integer codes filled once by the static block, the same six values as the other actions of
	 * this package.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}


	public static final String TYPE = "SLOBS_ENABLE_STUDIOMODE_ACTION";
	private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_slobs_enable_studio_mode");
	public static final int THEME_COLOR_INDEX = 20;

	public static final int TYPE_ENABLE = 1;
	public static final int TYPE_DISABLE = 2;

	private static final String KEY_STUDIO_MODE_TYPE = "kSMT";

	/**
	 * 1 enables and 2 disables the studio mode. The factory forces 2 for the disable key.
	 */
	private int studioModeType = TYPE_ENABLE;

	/**
	 * Replaced on every getActionLayout call, so it always refers to the most recently built row.
	 */
	private ComboBox<IntStringPair> valueCombobox;


	public SlobsSetStudioModeAction() {

	}

	@Override
	public void doAction(LocalStates localStates) {
		if (this.studioModeType == TYPE_ENABLE) {
			StreamlabsOBS.get().enableStudioMode();
		} else {
			StreamlabsOBS.get().disableStudioMode();
		}
	}

	@Override
    public String toJsonString() {
        return this.toJson().toString();
    }

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", this.isEnabled());
		jsonObject.put(KEY_STUDIO_MODE_TYPE, this.studioModeType);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);

		// A missing or unreadable value keeps the current type.
		if(jsonObject.has(KEY_STUDIO_MODE_TYPE)) {
			this.studioModeType = jsonObject.optInt(KEY_STUDIO_MODE_TYPE, this.studioModeType);
		}

		if(jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + this.getTypeString() + "] " + this.getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return IntStringPair.getFromIntValue(this.studioModeType, getOptions()).getValue();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX -1);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX -1);
	}

	/**
	 * 1 enables, any other value disables the studio mode.
	 */
	public void setStudioModeType(int studioModeType) {
		this.studioModeType = studioModeType;
	}

	public int getStudioModeType() {
		return this.studioModeType;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	private ArrayList<IntStringPair> getOptions() {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(TYPE_ENABLE, Messages.getString("General_enable")));
		options.add(new IntStringPair(TYPE_DISABLE, Messages.getString("General_disable")));
		return options;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom,
			Hyperlink errorLabel, int level) {
		this.setLevel(level);

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(this.getTypeString());
		ifPrefix.setStyle("-fx-background-color: "+ color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; "
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		ArrayList<IntStringPair> options = getOptions();
		this.valueCombobox = new ComboBox<IntStringPair>();
		this.valueCombobox.setStyle("-fx-background-color: "+colorSecond+";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		this.valueCombobox.setCellFactory(listView -> new ListCell<IntStringPair>() {
            @Override
            protected void updateItem(IntStringPair item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item.getValue());
                    setStyle("-fx-background-color: "+ colorSecond +";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });
		// A pick writes the option's key straight into the stored type.
		this.valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if(valueCombobox.getValue() != null) {
					setStudioModeType(valueCombobox.getValue().getKey());
				}
				reEvaluateErrorLabel(errorLabel);
			}

		});
		this.valueCombobox.getItems().addAll(options);
		this.valueCombobox.setValue(IntStringPair.getFromIntValue(this.studioModeType, options));

		valueContainer.getChildren().add(this.valueCombobox);
		line.getChildren().add(valueContainer);
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
