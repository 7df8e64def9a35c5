/*
 * Defines an automation action that switches Streamlabs Desktop to a chosen scene collection. The
 * StreamlabsObsSceneCollection is kept in sceneCollectionObject, which is set either by
 * fromJsonString when a saved action is read or by the combo box built in getActionLayout.
 * doAction forwards it to the shared StreamlabsOBS instance. toJson stores it under the "kSC" key,
 * so a selection made in the layout is kept across save and load. While nothing is selected, the
 * text getters return an error marker in place of a name.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsSceneCollection;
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

public class SlobsSetSceneCollectionAction extends BaseAction {

    private static final long serialVersionUID = 4467971449868482902L;
    
/**
 * Integer codes added once in the static block. They are identical to the sets in the other
 * actions here, and as a HashSet their order does not matter.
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
	
	
	public static final String TYPE = "SLOBS_SCENE_COLLECTION_ACTION";
	private static final String PRETTY_TYPE = "Streamlabs Desktop Set Scene Collection";
	public static final int THEME_COLOR_INDEX = 20;
	
	/**
	 * Unlike the scene action, this value is always read back as a nested JSON object, with no
	 * string-format branch.
	 */
	private static final String KEY_SCENE_COLLECTION_VALUE = "kSC";
	
	/**
	 * Null until loaded or picked. doAction forwards it unchanged even when it is null.
	 */
	private StreamlabsObsSceneCollection sceneCollectionObject = null;

	/**
	 * Reassigned each time getActionLayout runs, so it points to the latest row only.
	 */
	private ComboBox<StreamlabsObsSceneCollection> valueCombobox;
	
	
	public SlobsSetSceneCollectionAction() {
		// Stores the "link_ref" info entry for this action kind through setInfo, once, when the
		// action is created.
		this.setInfo("link_ref", "sldesktop-set-scene-collection");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		StreamlabsOBS.get().changeSceneCollection(this.sceneCollectionObject);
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
		// No "kSC" entry is written when no collection is chosen, so reading the JSON back leaves
		// the field null.
		if(this.sceneCollectionObject != null) {
			jsonObject.put(KEY_SCENE_COLLECTION_VALUE, this.sceneCollectionObject.toJson());
		}
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		if(jsonObject.has(KEY_SCENE_COLLECTION_VALUE)) {
			// getJSONObject throws a JSONException if "kSC" holds anything other than an object,
			// including a plain string.
			this.sceneCollectionObject = StreamlabsObsSceneCollection.fromJson(jsonObject.getJSONObject(KEY_SCENE_COLLECTION_VALUE));
		}
		
		
		// Without "kIEn" the enabled state is left as it was. A non-boolean value falls back to
		// true through optBoolean.
		if(jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}
	
	@Override
	public String toDetailedString() {
		// Built from getUserDataString, so an unset value reads "Change Streamlabs Desktop Scene
		// Collection to <ERROR scene collection not set>".
		return "Change Streamlabs Desktop Scene Collection to " + this.getUserDataString();
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		if(this.sceneCollectionObject == null) {
			return "<ERROR scene collection not set>";
		}
		
		return this.sceneCollectionObject.getName();
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX -1);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX -1);
	}
	
	public void setSceneCollection(StreamlabsObsSceneCollection slobsSceneCollection) {
		this.sceneCollectionObject = slobsSceneCollection;
	}
	
	public StreamlabsObsSceneCollection getSceneCollection() {
		return this.sceneCollectionObject;
	}
	
	

	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom,
			Hyperlink errorLabel, int level) {
			// Records the given level through setLevel before any controls are created.
			this.setLevel(level);

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		HBox line = new HBox(0);

		Label ifPrefix = new Label(this.getTypeString());
		// Only the left corners use the override radii; the right side is square so the label
		// meets the value container flush. For example, overrideRadiusLeftTop 0 and
		// overrideRadiusLeftBottom 10 give "0 0 0 10".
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
		
		
		this.valueCombobox = new ComboBox<StreamlabsObsSceneCollection>();
		this.valueCombobox.setStyle("-fx-background-color: "+colorSecond+";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		// Shows each collection by name instead of its toString. Empty cells reset text and style,
		// since JavaFX recycles cells between items.
		this.valueCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsSceneCollection>() {
            @Override
            protected void updateItem(StreamlabsObsSceneCollection item, boolean empty) {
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
		// Selecting an entry immediately replaces sceneCollectionObject and re-evaluates
		// errorLabel, with no separate confirm step.
		this.valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				setSceneCollection(valueCombobox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
			
		});
		// The list is whatever StreamlabsOBS reports when the row is built. Collections that
		// appear later show only after the layout is rebuilt.
		this.valueCombobox.getItems().addAll(StreamlabsOBS.get().getSceneCollections());
		// Preselection happens after the items are filled. Setting the value fires the action
		// handler too, which stores the same collection again and refreshes errorLabel.
		if(this.getSceneCollection() != null) {
			this.valueCombobox.setValue(this.getSceneCollection());
		}
		
		valueContainer.getChildren().add(this.valueCombobox);
		line.getChildren().add(valueContainer);
		// The label and the combo container share the same vertical margins so the row stays
		// level.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
	
		return line;
	}
}
