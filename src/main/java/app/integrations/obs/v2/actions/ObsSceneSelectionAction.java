/*
 * Defines an action that switches OBS to a chosen scene. The scene name is kept in a plain field
 * rather than the base data map, and the class writes and reads it through its own toJson and
 * fromJsonString. The layout builds a two-part row: a coloured label plus a drop-down that opens a
 * scene picker, and choosing a scene updates both the field and the drop-down text. When run,
 * doAction looks the name up on the shared Obs instance and activates that scene. One special
 * entry instead activates the scene named in a string state.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.StringSelectorStage;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSceneSelectionAction extends BaseAction {

    private static final long serialVersionUID = 2563983539885130466L;

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "OBS_SCENE_SELECTION_ACTION";
    private static final String PRETTY_TYPE = "OBS Set Scene";
    public static final int THEME_COLOR_INDEX = 9;

    private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";

    /**
     * The only setting of this action. setSceneName turns null into an empty string, so an action
     * with no scene chosen stores empty text.
     */
    private String sceneName = "";

    @Deprecated
    private ComboBox<String> valueCombobox;

    private DropDownMultiLevel multiSceneSelector;

    public ObsSceneSelectionAction() {
        setInfo("link_ref", "obs-activate-scene");
    }

    @Override
    public void clearVisuals() {
        // Clears the combo box items and cell factory, then drops the reference, before the base
        // class clears its own visuals.
        if (valueCombobox != null) {
            valueCombobox.getItems().clear();
            valueCombobox.setCellFactory(null);
            valueCombobox = null;
        }
        super.clearVisuals();
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Matches the special previous-scene entry ignoring case. In that case the target name is
        // read from a string state at run time rather than stored, so whatever name that state
        // holds when the action fires is activated.
        if (sceneName.equalsIgnoreCase(Obs.SELECTABLE_SCENE_PREVIOUS)) {
            String previous = StateStore.getInstance()
                    .getStringState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED");
            Obs.get().getSceneByName(previous).setActive();
        } else {
            Obs.get().getSceneByName(sceneName).setActive();
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Serialised by hand with the type, the enabled flag and the scene name; fromJsonString
        // reads back the last two.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_SCENE_VALUE, sceneName);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // Absent keys leave the current values in place, so JSON without KEY_SCENE_VALUE keeps the
        // empty default. A kIEn value that cannot be read as a boolean enables the action.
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
        if (sceneName == null) {
            this.sceneName = "";
            return;
        }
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
        return false;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom,
            Hyperlink errorLabel, int level) {
        // The level is recorded on every call, even when the cached row is returned below.
        setLevel(level);

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // The row is built once and cached in the inherited line field. Later calls return it
        // unchanged, so new radius or margin arguments have no effect while it is held.
        if (line != null)
            return line;

        line = new HBox(0.0);

        Label ifPrefix = new Label(getTypeString());
        // Only the label's left corners are rounded, using the override radii for top and bottom.
        // The value container rounds the right corners by 10, so together they form one rounded
        // row.
        ifPrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: "
                + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom
                + "; -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        // Value
        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color +
                ";\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        // The drop-down does not list scenes itself; a click opens a separate picker stage.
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

    private void showScenesMenu() {
        // Colours are read from the current theme at click time, so the picker reflects a theme
        // change made after the row was built.
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

        // Offers the list from getScenesStringsDynamic. The callback stores the picked value
        // through setSceneName and mirrors it in the drop-down text.
        StringSelectorStage select = new StringSelectorStage(400, 200,
                colorLight, colorDark,
                Obs.get().getScenesStringsDynamic(),
                value -> {
                    setSceneName(value);
                    multiSceneSelector.setText(value);
                });
        // Positioned relative to the drop-down and owned by the main stage, so it stays above the
        // main window.
        Tools.setLocationStageInScreen(select, 400, 400, multiSceneSelector);
        select.initOwner(MainStage.ref);
        select.show();
    }

    /**
     * Pushes the stored scene name into the visible control after outside changes; it does nothing
     * before the row has been built.
     */
    public void updateSceneNameControl() {
        if (multiSceneSelector != null) {
            multiSceneSelector.setText(this.getSceneName());
        }
    }
}
