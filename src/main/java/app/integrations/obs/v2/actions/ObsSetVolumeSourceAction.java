/*
 * Holds a scene name, a source name and a volume stored as a 0..1 fraction, saves them to JSON and
 * restores them, and on execution looks the source up by name in the Obs singleton and sets its
 * volume. getActionLayout builds one editing row, which is cached. In that row, two dropdowns open
 * selector windows filled from Obs scenes, and a text field feeds handleVolumeFieldChange, which
 * turns a typed percent into the fraction. Picking a scene clears the source, because source names
 * are listed per scene. clearVisuals detaches the text listener and drops the control references.
 */
package app.integrations.obs.v2.actions;

import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.pluginv5.ObsSceneV5;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsScene;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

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

public class ObsSetVolumeSourceAction extends BaseAction {

    private static final long serialVersionUID = 1195176532951515784L;

    /**
     * Filled once by the static block below; the same values appear in ObsSimulateKeyPressAction.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    // Static
    public static final String TYPE = "OBS_SET_SOURCE_VOLUME_ACTION";
    private static final String PRETTY_TYPE = "OBS";

    // JSON
    private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";
    private static final String KEY_SCENE = "KEY_SCENE";
    private static final String KEY_SOURCE = "KEY_SOURCE";

    /**
     * Theme slot read by getColorPrimary, getColorPrimaryDark and the selector windows.
     */
    public static final int THEME_COLOR_INDEX = 9;

    // VARS
    private float volumePercentage = 0;
    /**
     * Used only to label the scene dropdown and to choose which scene's sources are offered;
     * doAction finds the source by name alone and never reads this.
     */
    private String scene = "";
    private String source = "";

    // REF
    private ComboBox<String> obsSourcesComboBox;
    private ComboBox<String> valueCombobox = new ComboBox<>();
    private TextField volumeField = new TextField();

    /**
     * Created in getActionLayout and null before it runs, which is why updateSceneNameControl and
     * the scene callback check for null.
     */
    private DropDownMultiLevel multiSceneSelector;
    private DropDownMultiLevel multiSourceSelector;

    // CALLBACKS
    private ChangeListener<String> volumefieldChangeListener = (ChangeListener<String>) (observable, oldValue,
            newValue) -> handleVolumeFieldChange(observable, oldValue, newValue);

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);

    }

    public ObsSetVolumeSourceAction() {

        setInfo("link_ref", "obs-set-volume-scene-source");
    }

    @Override
    public void clearVisuals() {

        // The listener is removed before the reference is dropped, so a detached TextField can no
        // longer write into volumePercentage.
        if (volumeField != null) {
            volumeField.textProperty().removeListener(volumefieldChangeListener);
            volumeField = null;
        }
        if (obsSourcesComboBox != null) {
            obsSourcesComboBox.getItems().clear();
            obsSourcesComboBox.setCellFactory(null);
            obsSourcesComboBox = null;
        }
        if (valueCombobox != null) {
            valueCombobox.getItems().clear();
            valueCombobox.setCellFactory(null);
            valueCombobox = null;
        }

        // Runs after the local controls are released.
        super.clearVisuals();
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Passes the stored fraction (for example 0.5 for 50%) straight to the looked-up source.
        Obs.get().getSourceByName(source).setVolumeWithDBPercentage(volumePercentage);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonTab = new JSONObject();

        jsonTab.put("KEY_TYPE", TYPE);
        // The enabled flag is saved beside the action data so fromJsonString can restore it.
        jsonTab.put("kIEn", isEnabled());
        // VARS
        jsonTab.put(KEY_VOLUME_PERCENTAGE, volumePercentage);
        jsonTab.put(KEY_SCENE, scene);
        jsonTab.put(KEY_SOURCE, source);

        return jsonTab;
    }

    @Override
    public void fromJsonString(String jsonStr) {
        // Keys that are missing leave the current values untouched, so a fresh action keeps volume
        // 0 and empty names; a key that is present but has the wrong type makes the org.json
        // getter throw.
        JSONObject json = new JSONObject(jsonStr);

        if (json.has(KEY_VOLUME_PERCENTAGE))
            volumePercentage = json.getFloat(KEY_VOLUME_PERCENTAGE);
        if (json.has(KEY_SCENE))
            scene = json.getString(KEY_SCENE);
        if (json.has(KEY_SOURCE))
            source = json.getString(KEY_SOURCE);

        if (json.has("kIEn")) {
            // optBoolean falls back to true if the stored value is not a boolean.
            setEnabled(json.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // Not rounded, unlike getVolumePercentage: a stored 0.5 reads "Set Volume Mic to 50.0%",
        // and 0.333 shows a long float.
        return "Set Volume " + source + " to " + (volumePercentage * 100) + "%";
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    /**
     * The value is a fraction, not a percent; the text field stores 0.25 when the user types 25.
     */
    public float getVolume() {
        return volumePercentage;
    }

    public void setVolume(float volume) {
        this.volumePercentage = volume;
    }

    /**
     * Rounds to a whole percent for the text field: 0.333 gives "33", and 0.004 gives "0".
     */
    private String getVolumePercentage() {
        return "" + Math.round(volumePercentage * 100);
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // The row is built only once; the colours above are computed but unused on this path, and
        // later calls to setScene or setSource do not change a cached row unless
        // updateSceneNameControl or the selector callbacks update it.
        if (line != null) {
            return line;
        }
        line = new HBox(0);
        Label ifPrefix = new Label(Messages.getString("ObsSetVolumeSourceAction.scene_prefix")); //$NON-NLS-1$
        // Only the first label takes the caller's left corner radii, and the closing "%" label
        // rounds the right end, so the row reads as one pill.
        ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop
                + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 " + 20 + ";-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";"
                + "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

        // Clicks open a selector window instead of an inline list; see showScenesMenu.
        multiSceneSelector = new DropDownMultiLevel(new DropDownMultiLevel.OnDrowDownClickedListener() {
            @Override
            public void onClick(DropDownMultiLevel view) {
                showScenesMenu();
            }
        });

        multiSceneSelector.setColor(colorSecond, color);
        multiSceneSelector.setText(scene);
        valueContainer.getChildren().add(multiSceneSelector);
        line.getChildren().add(valueContainer);

        Label sourcePrefix = new Label(Messages.getString("ObsSourceToggleAction.label_source")); //$NON-NLS-1$
        sourcePrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);

        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";"
                + "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

        multiSourceSelector = new DropDownMultiLevel(new DropDownMultiLevel.OnDrowDownClickedListener() {
            @Override
            public void onClick(DropDownMultiLevel view) {
                showSourcesMenu();
            }
        });
        multiSourceSelector.setColor(colorSecond, color);
        multiSourceSelector.setText(source);
        sourceContainer.getChildren().add(multiSourceSelector);
        line.getChildren().add(sourceContainer);

        Label volumePrefix = new Label(Messages.getString("OBSActions.set_volume")); //$NON-NLS-1$
        volumePrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        line.getChildren().add(volumePrefix);

        StackPane idContainer = new StackPane();
        idContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

        volumeField = new TextField();
        // Consuming the request suppresses the field's default context menu.
        volumeField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, (event) -> {
            event.consume();
        });
        volumeField.setStyle("-fx-background-color: " + colorSecond + ";"
                + "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-pref-width: 50px;"
                + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
        // The listener is attached before the initial text is set, so the rounded percent is
        // parsed back: a stored 0.004 shows "0" and the handler then sets the volume to 0.
        volumeField.textProperty().addListener(volumefieldChangeListener);
        volumeField.setText("" + getVolumePercentage());
        idContainer.getChildren().add(volumeField);
        line.getChildren().add(idContainer);

        Label timerPostfix = new Label("%");
        timerPostfix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 0 10 10 0;-fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
        line.getChildren().add(timerPostfix);

        // Every block gets the same vertical margins so the row's pieces line up.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(volumePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }

    /**
     * Fills obsSourcesComboBox with the sources of the scene chosen in valueCombobox, compared
     * without case. Under V5, sources come from scene items, and only when the scene is an
     * ObsSceneV5. Both combo boxes must be non-null when this is called.
     */
    protected void reloadSources() {
        obsSourcesComboBox.getItems().clear();
        String scene = valueCombobox.getValue();
        for (ObsScene obsScene : Obs.get().getScenes()) {
            if (obsScene.getName().equalsIgnoreCase(scene)) {
                if (Obs.get().isUsingV5()) {
                    if (obsScene instanceof ObsSceneV5) {
                        for (ObsSceneItem item : ((ObsSceneV5) obsScene).getSceneItems()) {
                            obsSourcesComboBox.getItems().add(item.getName());
                        }
                    }
                } else {
                    for (String source : obsScene.getSources()) {
                        obsSourcesComboBox.getItems().add(source);
                    }
                }
            }
        }
    }

    private void showScenesMenu() {
        // With no scenes known, only an info message is shown and no window opens.
        if (Obs.get().getScenesStrings().size() < 1) {
            MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected")); //$NON-NLS-1$
        } else {
            String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
            String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

            // The chosen scene is stored and shown, then the source is blanked in the field and in
            // any control, because the old source may not exist in the new scene.
            StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark,
                    Obs.get().getScenesStrings(), value -> {
                        setScene(value);
                        multiSceneSelector.setText(value);

                        setSource("");
                        if (obsSourcesComboBox != null) {
                            obsSourcesComboBox.setValue("");
                        }
                        if (multiSourceSelector != null) {
                            multiSourceSelector.setText("");
                        }
                    });
            // Positions the window relative to the scene dropdown before it is shown.
            Tools.setLocationStageInScreen(select, 400, 400, multiSceneSelector);
            select.initOwner(MainStage.ref);
            select.show();
        }
    }

    protected void showSourcesMenu() {
        if (Obs.get().getScenesStrings().size() < 1) {
            MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected")); //$NON-NLS-1$
        } else {
            ArrayList<String> sources = new ArrayList<>();
            // Same scene match and V5/older split as reloadSources. If no scene name matches the
            // stored scene, for example when scene is empty, the window still opens with an empty
            // list.
            for (ObsScene obsScene : Obs.get().getScenes()) {
                if (obsScene.getName().equalsIgnoreCase(scene)) {
                    if (Obs.get().isUsingV5()) {
                        if (obsScene instanceof ObsSceneV5) {
                            for (ObsSceneItem item : ((ObsSceneV5) obsScene).getSceneItems()) {
                                sources.add(item.getName());
                            }
                        }
                    } else {
                        for (String source : obsScene.getSources()) {
                            sources.add(source);
                        }
                    }
                }
            }

            String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
            String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

            StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, sources,
                    value -> {
                        // Stores the name exactly as listed; doAction later resolves it by this
                        // name.
                        setSource(value);
                        multiSourceSelector.setText(value);
                    });
            Tools.setLocationStageInScreen(select, 400, 400, multiSourceSelector);
            select.initOwner(MainStage.ref);
            select.show();
        }
    }

    /**
     * Lets outside code refresh the label after setScene; it does nothing until the row exists.
     */
    public void updateSceneNameControl() {
        if (multiSceneSelector != null)
            multiSceneSelector.setText(getScene());
    }

    /**
     * Callback receiving text value changes from UI control.
     */
    private void handleVolumeFieldChange(ObservableValue observable, String oldValue, String newValue) {

        // Skip when the text did not change.
        if (!oldValue.equalsIgnoreCase(newValue)) {
            // Starts at 0, so text that does not parse, including an empty field, sets the volume
            // to 0.
            float volume = 0;
            try {
                // Reads the field rather than newValue; inside this listener they hold the same
                // text.
                volume = Float.parseFloat(volumeField.getText());
                // Convert the percent to a 0..1 fraction and clamp it.
                volume = volume * 0.01f;
                // Clamps the result: "150" becomes 1.5 and then 1, and "-5" becomes 0.
                volume = Math.max(0, volume);
                volume = Math.min(1, volume);
            } catch (NumberFormatException e) {
                // Swallow.
            }
            // Written only when the text changed, so a change in letter case alone is ignored.
            this.volumePercentage = volume;
        }
    }
}
