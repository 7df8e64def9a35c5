/*
 * Defines an automation action that switches Streamlabs Desktop to one chosen scene. The chosen
 * StreamlabsObsScene lives in sceneObject, which is filled either by fromJsonString when a saved
 * action loads or by the combo box that getActionLayout builds. doAction hands that scene to the
 * shared StreamlabsOBS instance. toJson writes it back under KEY_SCENE_VALUE, so a pick in the
 * layout survives a save and reload. Until a scene is set, the text getters return an error marker
 * instead of a name.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsScene;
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

public class SlobsSceneSelectionAction extends BaseAction {

    private static final long serialVersionUID = 4467988449868482902L;

	
	/**
	 * Integer codes filled once by the static block. They match the sets in the sibling actions,
	 * and their insertion order carries no meaning.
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
	
	
	public static final String TYPE = "SLOBS_SCENE_SELECTION_ACTION";
	private static final String PRETTY_TYPE = "Streamlabs Desktop Scene Selection";
	public static final int THEME_COLOR_INDEX = 20;
	
	/**
	 * The value stored here is either a nested JSON object or, in the older format, a plain
	 * string.
	 */
	private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
	
	/**
	 * Stays null until a scene is loaded or picked. doAction passes it on as it is, even when it
	 * is null.
	 */
	private StreamlabsObsScene sceneObject = null;

	/**
	 * Replaced on every getActionLayout call, so it always refers to the most recently built row.
	 */
	private ComboBox<StreamlabsObsScene> valueCombobox;
	
	
	public SlobsSceneSelectionAction() {
		// Stores the "link_ref" info entry for this action kind through setInfo, once, at
		// construction.
		this.setInfo("link_ref", "sldesktop-set-scene");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		StreamlabsOBS.get().changeScene(this.sceneObject);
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
		// The scene key is left out when nothing is selected, so a later fromJsonString keeps
		// sceneObject null.
		if(this.sceneObject != null) {
			jsonObject.put(KEY_SCENE_VALUE, this.sceneObject.toJson());
		}
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		if(jsonObject.has(KEY_SCENE_VALUE)) {
			// a plain string value is the older format and gets migrated
			if(jsonObject.get(KEY_SCENE_VALUE) instanceof String) {
				this.sceneObject = StreamlabsObsScene.migrate(jsonObject.getString(KEY_SCENE_VALUE));
			}else {
				// Any non-string value must be a JSON object; getJSONObject throws a JSONException
				// for anything else, such as a number.
				this.sceneObject = StreamlabsObsScene.fromJson(jsonObject.getJSONObject(KEY_SCENE_VALUE));
			}
		}
		
		
		// A missing "kIEn" keeps the current enabled state. A non-boolean value becomes true
		// through optBoolean.
		if(jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}
	
	@Override
	public String toDetailedString() {
		// Built from getUserDataString, so an unset scene reads "Change Streamlabs Desktop scene
		// to <ERROR scene not set>".
		return "Change Streamlabs Desktop scene to " + this.getUserDataString();
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		if(this.sceneObject == null) {
			return "<ERROR scene not set>";
		}
		
		return this.sceneObject.getName();
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX -1);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX -1);
	}
	
	public void setScene(StreamlabsObsScene slobsScene) {
		this.sceneObject = slobsScene;
	}
	
	public StreamlabsObsScene getScene() {
		return this.sceneObject;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom,
			Hyperlink errorLabel, int level) {
		// Records the given level through setLevel before the row is built.
		this.setLevel(level);

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		HBox line = new HBox(0);

		Label ifPrefix = new Label(this.getTypeString());
		// Left corners take the override radii and right corners stay square, so the label joins
		// flush with the value container, whose right corners are rounded at 10. For example,
		// overrideRadiusLeftTop 10 and overrideRadiusLeftBottom 0 give "10 0 0 0".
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
		
		
		this.valueCombobox = new ComboBox<StreamlabsObsScene>();
		this.valueCombobox.setStyle("-fx-background-color: "+colorSecond+";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		// Cells show the scene name instead of the object's toString. Empty cells clear both text
		// and style because JavaFX reuses cell instances.
		this.valueCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsScene>() {
            @Override
            protected void updateItem(StreamlabsObsScene item, boolean empty) {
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
		// A pick writes straight into sceneObject and then re-evaluates errorLabel, so the action
		// changes as soon as the user selects.
		this.valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				setScene(valueCombobox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
			
		});
		// The options are whatever scenes StreamlabsOBS reports while this row is built. Later
		// changes appear only when the layout is rebuilt.
		this.valueCombobox.getItems().addAll(StreamlabsOBS.get().getScenes());
		// Items are added first so the stored scene can be preselected. The value change also
		// fires the action handler, which writes the same scene back and refreshes errorLabel.
		if(this.getScene() != null) {
			this.valueCombobox.setValue(this.getScene());
		}
		
		
		valueContainer.getChildren().add(this.valueCombobox);
		line.getChildren().add(valueContainer);
		// Both parts get the same top and bottom margins so the label and the combo container stay
		// aligned.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
	
		return line;
	}
}
