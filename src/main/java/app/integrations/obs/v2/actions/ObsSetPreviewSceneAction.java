/*
 * Defines an action that puts a chosen scene into OBS preview. The scene name lives in a plain
 * field that the class's own toJson and fromJsonString write and read. The layout builds a
 * coloured label and a drop-down once and caches the row. Clicking the drop-down opens a picker
 * filled from the scene list of the shared Obs instance, or shows a message when that list is
 * empty. When run, doAction looks the stored name up on Obs and calls setAsPreview on it.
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

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSetPreviewSceneAction extends BaseAction {

    private static final long serialVersionUID = 2563982239885130466L;

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "OBS_SET_PREVIEW_SCENE_ACTION";
    private static final String PRETTY_TYPE = "OBS Preview Scene";
    public static final int THEME_COLOR_INDEX = 9;

    private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";

    /**
     * The only setting of the action. setSceneName stores whatever it is given, and fromJsonString
     * replaces it only when the key is present.
     */
    private String sceneName = "";

    private ComboBox<String> valueCombobox;
    private DropDownMultiLevel multiSceneSelector;

    public ObsSetPreviewSceneAction() {
        setInfo("link_ref", "set-preview-scene");
    }

    @Override
    public void clearVisuals() {
        // Clears the combo box items and cell factory and drops the reference before the base
        // class clears its visuals.
        if (valueCombobox != null) {
            valueCombobox.getItems().clear();
            valueCombobox.setCellFactory(null);
            valueCombobox = null;
        }
        super.clearVisuals();
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Uses the stored name as is, with no state replacement and no special previous-scene
        // entry.
        Obs.get().getSceneByName(sceneName).setAsPreview();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Writes the same three keys as the scene selection action; only the KEY_TYPE value
        // differs.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_SCENE_VALUE, sceneName);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // Absent keys keep the current values. A kIEn value that cannot be read as a boolean
        // enables the action.
        if (jsonObject.has(KEY_SCENE_VALUE)) {
            sceneName = jsonObject.getString(KEY_SCENE_VALUE);
        }
        if (jsonObject.has("kIEn")) {
            setEnabled(jsonObject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSceneName() {
        return sceneName;
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return sceneName;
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
    public boolean isEditable() {
        return true;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // Built once and cached in the inherited line field. Later calls return the same row and
        // ignore new radius or margin arguments.
        if (line != null)
            return line;

        line = new HBox(0.0);

        Label ifPrefix = new Label(getTypeString());
        // Only the label's left corners are rounded, by the override radii. The value container
        // rounds the right corners by 10.
        ifPrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: "
                + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        // Value
        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color +
                ";\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        // A click on the drop-down opens the scene picker rather than showing a built-in list.
        multiSceneSelector = new DropDownMultiLevel(new DropDownMultiLevel.OnDrowDownClickedListener() {
            @Override
            public void onClick(DropDownMultiLevel view) {
                showScenesMenu();
            }
        });
        multiSceneSelector.setColor(colorSecond, color);
        multiSceneSelector.setText(sceneName);

        valueContainer.getChildren().add(multiSceneSelector);
        line.getChildren().add(valueContainer);

        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    protected void showScenesMenu() {
        // With no scenes known (list size 0), an info message is shown and no picker opens.
        if (Obs.get().getScenesStrings().size() < 1) {
            MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
        } else {
            String colorLight = ColorUtil
                    .getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
            String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

            // Reads the plain scene list. The chosen value is stored and shown in the drop-down at
            // once.
            StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark,
                    Obs.get().getScenesStrings(),
                    value -> {
                        setSceneName(value);
                        multiSceneSelector.setText(value);
                    });
            // Placed relative to the drop-down and owned by the main stage.
            Tools.setLocationStageInScreen(select, 400, 400, multiSceneSelector);
            select.initOwner(MainStage.ref);
            select.show();
        }
    }

    /**
     * Syncs the drop-down with the stored name after outside changes; it does nothing before the
     * row has been built.
     */
    public void updateSceneNameControl() {
        if (multiSceneSelector != null) {
            multiSceneSelector.setText(this.getSceneName());
        }
    }

}
