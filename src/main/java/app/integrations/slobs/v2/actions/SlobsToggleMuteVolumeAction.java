/*
 * Defines an automation action that toggles the mute state of one Streamlabs Desktop audio
 * source. The chosen StreamlabsObsAudioSource is kept in audioSourceObject, set either by
 * fromJsonString when a saved action is read or by the combo box built in getActionLayout.
 * doAction looks the source up again in the list StreamlabsOBS holds and sends the inverted mute
 * flag to its resource id. toJson stores the source as nested JSON under KEY_SOURCE_VALUE.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsAudioSource;
import app.utils.ColorUtil;

import java.awt.Color;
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

public class SlobsToggleMuteVolumeAction extends BaseAction {

    private static final long serialVersionUID = -6290774631550398214L;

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


	public static final String TYPE = "SLOBS_TOGGLE_SOURCE_MUTE_ACTION";
	private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_slobs_audio_muting");
	public static final int THEME_COLOR_INDEX = 20;

	private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";

	/**
	 * Null until loaded or picked; doAction then only logs an error.
	 */
	private StreamlabsObsAudioSource audioSourceObject = null;

	/**
	 * Replaced on every getActionLayout call, so it refers to the most recently built row.
	 */
	private ComboBox<StreamlabsObsAudioSource> valueCombobox;


	public SlobsToggleMuteVolumeAction() {

	}

	@Override
	public void doAction(LocalStates localStates) {
		if (this.audioSourceObject == null) {
			Logger.get().logError("Streamlabs Desktop", "Could not toggle the mute state, no audio source has been selected.");
			return;
		}

		StreamlabsObsAudioSource source = getCurrentAudioSource();
		if (source.getResourceId() == null) {
			Logger.get().logError("Streamlabs Desktop", "Could not toggle the mute state, the audio source is not known to Streamlabs Desktop. (Source name: " + source.getName() + ")");
			return;
		}

		boolean mute = !source.isMuted();
		StreamlabsOBS.get().setMuteAudioSource(source.getResourceId(), mute);
		// The connection does not report mute changes, and the list is only read again on a full
		// refresh, so the cached flag follows the request; the next run then toggles back.
		source.setMuted(mute);
	}

	/**
	 * The source with the same source id, or else the same name, from the list StreamlabsOBS
	 * holds; the stored copy while none matches.
	 */
	private StreamlabsObsAudioSource getCurrentAudioSource() {
		for (StreamlabsObsAudioSource source : StreamlabsOBS.get().getAudioSources()) {
			if (source.getSourceId() != null && source.getSourceId().equalsIgnoreCase(this.audioSourceObject.getSourceId())) {
				return source;
			}
		}
		for (StreamlabsObsAudioSource source : StreamlabsOBS.get().getAudioSources()) {
			if (source.getName().equalsIgnoreCase(this.audioSourceObject.getName())) {
				return source;
			}
		}
		return this.audioSourceObject;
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
		if(this.audioSourceObject != null) {
			jsonObject.put(KEY_SOURCE_VALUE, this.audioSourceObject.toJson());
		}
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);

		if(jsonObject.has(KEY_SOURCE_VALUE)) {
			this.audioSourceObject = StreamlabsObsAudioSource.fromJson(jsonObject.getJSONObject(KEY_SOURCE_VALUE));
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
		if(this.audioSourceObject == null) {
			return "<ERROR audio source not set>";
		}

		return this.audioSourceObject.getName();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX -1);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX -1);
	}

	public void setAudioSource(StreamlabsObsAudioSource audioSource) {
		this.audioSourceObject = audioSource;
	}

	public StreamlabsObsAudioSource getAudioSource() {
		return this.audioSourceObject;
	}

	@Override
	public boolean isEditable() {
		return false;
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

		this.valueCombobox = new ComboBox<StreamlabsObsAudioSource>();
		this.valueCombobox.setStyle("-fx-background-color: "+colorSecond+";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		this.valueCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsAudioSource>() {
            @Override
            protected void updateItem(StreamlabsObsAudioSource item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item.getName());
                    setStyle("-fx-background-color: "+ colorSecond +";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });
		this.valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if (valueCombobox.getValue() != null) {
					setAudioSource(valueCombobox.getValue());
				}
				reEvaluateErrorLabel(errorLabel);
			}

		});
		this.valueCombobox.getItems().addAll(StreamlabsOBS.get().getAudioSources());
		if(this.getAudioSource() != null) {
			this.valueCombobox.setValue(getCurrentAudioSource());
		}

		valueContainer.getChildren().add(this.valueCombobox);
		line.getChildren().add(valueContainer);
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
