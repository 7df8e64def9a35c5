/*
 * Defines an action that asks XSplit to toggle the visibility of one source, chosen by a scene and
 * then a source within that scene. Only the source id goes into the posted event. The scene name
 * and source name are kept so the choice can be saved to JSON and shown again in the editor row.
 * getActionLayout builds that row from the scenes XSplitApi reports, and the two combo boxes write
 * the user's choice back into the fields. loadSources refills the source list whenever the scene
 * changes.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.XSplitApi;
import app.integrations.xsplit.XSplitScene;
import app.integrations.xsplit.XSplitSource;
import app.integrations.xsplit.msg.RequestXSplitSourceToggleEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

/**
 * This action toggles the visiblity of a xsplit source
 */
public class XSplitSourceToggleAction extends BaseAction {
    private static final long serialVersionUID = -82964629861201998L;
    /**
     * Filled once, when the class loads. Because it is a HashSet, the order of the add calls does
     * not matter.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "XSPLIT_SOURCE_SELECTION_ACTION";
    private static final String PRETTY_TYPE = "XSplit Source Toggle";
    /**
     * One palette index serves both getColorPrimary and getColorPrimaryDark, so the two shades
     * always come from the same theme entry.
     */
    public static final int THEME_COLOR_INDEX = 18;

    private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
    private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
    private static final String KEY_SOURCE_ID_VALUE = "KEY_SOURCE_ID_VALUE";

    /**
     * These defaults stay in place when fromJsonString gets JSON that lacks the matching key, so a
     * fresh or partly saved action still has non-null names and id.
     */
    private String sceneName = "scene";
    private String sourceName = "source";
    private String sourceId = "id";

    /**
     * Set on each getActionLayout call. The scene handler and loadSources use this field, so the
     * layout must be built before sources can be loaded.
     */
    private ComboBox<XSplitScene> valueCombobox;

    private ComboBox<XSplitSource> sourceCombobox;

    public XSplitSourceToggleAction() {
        setInfo("link_ref", "xsplit-set-source-visibility");
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Only sourceId is sent. Scene and source names are not part of the request, so two
        // sources with the same name stay distinct. If the source selection was cleared, this
        // sends an empty id.
        PubSub.get().post(new RequestXSplitSourceToggleEvent(this.sourceId));
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", XSplitSourceToggleAction.TYPE);
        // "kIEn" holds the enabled flag, which fromJsonString reads back under the same key.
        jsonObject.put("kIEn", this.isEnabled());
        jsonObject.put(KEY_SCENE_VALUE, this.sceneName);
        jsonObject.put(KEY_SOURCE_VALUE, this.sourceName);
        jsonObject.put(KEY_SOURCE_ID_VALUE, this.sourceId);
        return jsonObject;
    }

    @Override
    public void fromJsonString(final String jsonString) {
        final JSONObject jsonObject = new JSONObject(jsonString);
        // Each key is read only when present, so older or partial JSON leaves the current values
        // alone instead of failing.
        if (jsonObject.has(KEY_SCENE_VALUE)) {
            this.sceneName = jsonObject.getString(KEY_SCENE_VALUE);
        }
        if (jsonObject.has(KEY_SOURCE_VALUE)) {
            this.sourceName = jsonObject.getString(KEY_SOURCE_VALUE);
        }
        if (jsonObject.has(KEY_SOURCE_ID_VALUE)) {
            this.sourceId = jsonObject.getString(KEY_SOURCE_ID_VALUE);
        }
        if (jsonObject.has("kIEn")) {
            // Since has() already passed, the default of true only applies when the stored value
            // cannot be read as a boolean.
            this.setEnabled(jsonObject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        return "[" + this.getTypeString() + "] " + this.getUserDataString();
    }

    @Override
    public String toString() {
        // Returns only the source name. toDetailedString and getUserDataString give the longer
        // forms with type and scene.
        return this.sourceName;
    }

    public void setSceneName(final String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSceneName() {
        return this.sceneName;
    }

    public void setSourceName(final String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Scene: " + this.sceneName + "     Source: " + this.sourceName;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public void setSourceId(String id) {
        this.sourceId = id;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        final HBox line = new HBox(0D);
        final Label ifPrefix = new Label(this.getTypeString());
        // The left corners use the caller's override radii and the right corners stay square, so
        // this label joins the scene segment without a gap.
        ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        final StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

        this.valueCombobox = new ComboBox<XSplitScene>();
        this.valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        this.valueCombobox.setCellFactory(new Callback<ListView<XSplitScene>, ListCell<XSplitScene>>() {
            @Override
            public ListCell<XSplitScene> call(final ListView<XSplitScene> view) {
                return new ListCell<XSplitScene>() {
                    @Override
                    protected void updateItem(final XSplitScene item, final boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused, so empty or null items must clear both text and style,
                        // or a reused cell would keep an old scene's name and colour.
                        if (!empty && item != null) {
                            setText(item.getName());
                            setStyle("-fx-background-color: " + colorSecond + ";");
                        } else {
                            setText(null);
                            setStyle(null);
                        }
                    }
                };
            }
        });
        this.valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                // Order matters: the scene name is stored first, then the source list is rebuilt
                // for that scene, then the error label is checked against the new state.
                XSplitSourceToggleAction.this.setSceneName(XSplitSourceToggleAction.this.valueCombobox.getValue().getName());
                XSplitSourceToggleAction.this.loadSources(XSplitSourceToggleAction.this.valueCombobox.getValue());
                XSplitSourceToggleAction.this.reEvaluateErrorLabel(XSplitSourceToggleAction.this.errorLabel);
            }

        });

        // initial fill of scene combobox & select current scene
        this.valueCombobox.getItems().addAll(XSplitApi.get().getXsplitScenes());
        XSplitScene scene = null;
        if (this.getSceneName() != null) {
            scene = XSplitApi.get().getXsplitSceneByName(this.getSceneName());
            if (scene == null) {
                scene = new XSplitScene("emptyId", this.getSceneName());
            }
            this.valueCombobox.setValue(scene);
        }

        valueContainer.getChildren().add(this.valueCombobox);
        line.getChildren().add(valueContainer);

        final StackPane sourceContainer = new StackPane();
        // The right corners are rounded (0 10 10 0), which closes the row after the square scene
        // segment.
        sourceContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

        this.sourceCombobox = new ComboBox<XSplitSource>();
        this.sourceCombobox.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        this.sourceCombobox.setCellFactory(new Callback<ListView<XSplitSource>, ListCell<XSplitSource>>() {
            @Override
            public ListCell<XSplitSource> call(final ListView<XSplitSource> view) {
                return new ListCell<XSplitSource>() {
                    @Override
                    protected void updateItem(final XSplitSource item, final boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(item.getName());
                            setStyle("-fx-background-color: " + colorSecond + ";");
                        } else {
                            setText(null);
                            setStyle(null);
                        }
                    }
                };
            }
        });
        this.sourceCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                // A null value means the selection was cleared. Id and name are then set to empty
                // strings instead of null, so toJson and doAction always get a string.
                if (XSplitSourceToggleAction.this.sourceCombobox.getValue() != null) {
                    XSplitSourceToggleAction.this.setSourceId(XSplitSourceToggleAction.this.sourceCombobox.getValue().getId());
                    XSplitSourceToggleAction.this.setSourceName(XSplitSourceToggleAction.this.sourceCombobox.getValue().getName());
                } else {
                    XSplitSourceToggleAction.this.setSourceId("");
                    XSplitSourceToggleAction.this.setSourceName("");
                }

                XSplitSourceToggleAction.this.reEvaluateErrorLabel(XSplitSourceToggleAction.this.errorLabel);
            }
        });
        // initial fill of source combobox & select current source string
        if (scene != null) {
            this.loadSources(scene);
            XSplitSource source = scene.getSourceById(this.getSourceId());
            if (source == null && this.getSourceId() != null && this.getSourceName() != null) {
                source = new XSplitSource(this.getSourceId(), this.getSourceName());
            }
            if (source != null) {
                this.sourceCombobox.setValue(source);
            }
        }

        sourceContainer.getChildren().add(this.sourceCombobox);
        line.getChildren().add(sourceContainer);

        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    /**
     * Always clears first, so sources from an earlier scene never stay behind. A null scene leaves
     * the list empty.
     */
    protected void loadSources(final XSplitScene scene) {
        // remove old sources
        this.sourceCombobox.getItems().clear();

        if (scene != null) {
            this.sourceCombobox.getItems().addAll(scene.getSources());
        }
    }

}
