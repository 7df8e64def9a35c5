/*
 * Defines an automation action that toggles the visibility of one scene item in Streamlabs
 * Desktop. The chosen StreamlabsObsScene and StreamlabsObsNode are kept in sceneObject and
 * nodeObject, set either by fromJsonString when a saved action is read or by the two combo boxes
 * built in getActionLayout. doAction looks the node up again in the scenes StreamlabsOBS holds, so
 * the visibility it inverts is the one last reported, and sends the new visibility to the node's
 * resource id. toJson stores both objects as nested JSON.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsNode;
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

public class SlobsSourceToggleAction extends BaseAction {

    private static final long serialVersionUID = 5187342271650043958L;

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


	public static final String TYPE = "SLOBS_SOURCE_SELECTION_ACTION";
	private static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_slobs_source_toggle");
	public static final int THEME_COLOR_INDEX = 20;

	private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
	private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";

	/**
	 * Null until loaded or picked; doAction then only logs an error.
	 */
	private StreamlabsObsScene sceneObject = null;
	private StreamlabsObsNode nodeObject = null;

	/**
	 * Replaced on every getActionLayout call, so they refer to the most recently built row.
	 */
	private ComboBox<StreamlabsObsScene> sceneCombobox;
	private ComboBox<StreamlabsObsNode> sourceCombobox;


	public SlobsSourceToggleAction() {

	}

	@Override
	public void doAction(LocalStates localStates) {
		if (this.nodeObject == null || this.nodeObject.getId() == null) {
			Logger.get().logError("Streamlabs Desktop", "Could not toggle the source, no source has been selected.");
			return;
		}

		// The cached node carries the visibility last reported; the stored copy is only used while
		// no scene list has arrived.
		StreamlabsObsNode node = StreamlabsOBS.get().getSourceById(this.nodeObject.getId());
		if (node == null) {
			node = this.nodeObject;
		}

		if (node.getResourceId() == null) {
			Logger.get().logError("Streamlabs Desktop", "Could not toggle the source, it is not known to Streamlabs Desktop. (Source name: " + node.getName() + ")");
			return;
		}

		StreamlabsOBS.get().setSourceVisibility(node.getResourceId(), !node.isVisible());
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
		if(this.sceneObject != null) {
			jsonObject.put(KEY_SCENE_VALUE, this.sceneObject.toJson());
		}
		if(this.nodeObject != null) {
			jsonObject.put(KEY_SOURCE_VALUE, this.nodeObject.toJson());
		}
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);

		if(jsonObject.has(KEY_SCENE_VALUE)) {
			// a plain string value is the older scene format and gets migrated
			if(jsonObject.get(KEY_SCENE_VALUE) instanceof String) {
				this.sceneObject = StreamlabsObsScene.migrate(jsonObject.getString(KEY_SCENE_VALUE));
			}else {
				this.sceneObject = StreamlabsObsScene.fromJson(jsonObject.getJSONObject(KEY_SCENE_VALUE));
			}
		}

		if(jsonObject.has(KEY_SOURCE_VALUE)) {
			this.nodeObject = StreamlabsObsNode.fromJson(jsonObject.getJSONObject(KEY_SOURCE_VALUE));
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
		if(this.sceneObject == null || this.nodeObject == null) {
			return "<ERROR source not set>";
		}

		return this.sceneObject.getName() + " - " + this.nodeObject.toString();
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

	public void setSource(StreamlabsObsNode node) {
		this.nodeObject = node;
	}

	public StreamlabsObsNode getSource() {
		return this.nodeObject;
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

		StackPane sceneContainer = new StackPane();
		sceneContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");

		this.sceneCombobox = new ComboBox<StreamlabsObsScene>();
		this.sceneCombobox.setStyle("-fx-background-color: "+colorSecond+";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		this.sceneCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsScene>() {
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

		Label sourcePrefix = new Label(Messages.getString("ObsSourceToggleAction.label_source"));
		sourcePrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		this.sourceCombobox = new ComboBox<StreamlabsObsNode>();
		this.sourceCombobox.setStyle("-fx-background-color: "+colorSecond+";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		this.sourceCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsNode>() {
            @Override
            protected void updateItem(StreamlabsObsNode item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item.toString());
                    setStyle("-fx-background-color: "+ colorSecond +";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });

		// A new scene refills the sources and clears the chosen one, since nodes belong to one
		// scene.
		this.sceneCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				StreamlabsObsScene scene = sceneCombobox.getValue();
				if (scene == null) {
					return;
				}
				boolean isOtherScene = sceneObject == null || sceneObject.getId() == null || !sceneObject.getId().equalsIgnoreCase(scene.getId());
				setScene(scene);
				if (isOtherScene) {
					setSource(null);
				}
				fillSources(scene);
				reEvaluateErrorLabel(errorLabel);
			}

		});
		this.sourceCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if (sourceCombobox.getValue() != null) {
					setSource(sourceCombobox.getValue());
				}
				reEvaluateErrorLabel(errorLabel);
			}

		});

		this.sceneCombobox.getItems().addAll(StreamlabsOBS.get().getScenes());
		// The stored scene is matched by id in the current list, so its nodes come from the
		// connection; without a match the stored objects are only shown.
		if (this.sceneObject != null) {
			StreamlabsObsScene current = null;
			for (StreamlabsObsScene scene : this.sceneCombobox.getItems()) {
				if (scene.getId() != null && scene.getId().equalsIgnoreCase(this.sceneObject.getId())) {
					current = scene;
				}
			}
			StreamlabsObsNode storedNode = this.nodeObject;
			this.sceneCombobox.setValue(current != null ? current : this.sceneObject);
			if (storedNode != null) {
				setSource(storedNode);
				StreamlabsObsNode currentNode = null;
				for (StreamlabsObsNode node : this.sourceCombobox.getItems()) {
					if (node.getId() != null && node.getId().equalsIgnoreCase(storedNode.getId())) {
						currentNode = node;
					}
				}
				this.sourceCombobox.setValue(currentNode != null ? currentNode : storedNode);
			}
		}

		sceneContainer.getChildren().add(this.sceneCombobox);
		line.getChildren().add(sceneContainer);
		line.getChildren().add(sourcePrefix);
		sourceContainer.getChildren().add(this.sourceCombobox);
		line.getChildren().add(sourceContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sceneContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	private void fillSources(StreamlabsObsScene scene) {
		if (this.sourceCombobox == null) {
			return;
		}
		this.sourceCombobox.getItems().clear();
		this.sourceCombobox.getItems().addAll(scene.getNodes());
	}
}
