/*
 * Keeps a source name and an increase amount for a deprecated XSplit action, round-trips them
 * through JSON under the keys declared below, and builds a non-interactive row for the action
 * list. toJson and fromJsonString share their keys, so whatever one writes the other reads back.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

@Deprecated
public class XSplitIncreaseVolumeAction extends BaseAction {

    private static final long serialVersionUID = 706747982820818730L;
    /**
     * Integer codes added once at class load and shared across all instances of this action.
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
    public static final String TYPE = "XSPLIT_INCREASE_SOURCE_VOLUME_ACTION";
    private static final String PRETTY_TYPE = "XSplit Source Volume";
    /**
     * The amount lives under this key, not the decrease class's key, so JSON saved by one class
     * leaves the other's amount at its default.
     */
    private static final String KEY_VOLUME_INCREASE = "KEY_VOLUME_INCREASE";
    private static final String KEY_SOURCE = "KEY_SOURCE";
    public static final int THEME_COLOR_INDEX = 18;

    /**
     * Holds a fraction: 0.1 displays as 10.0%.
     */
    private float volumeDelta = 0.0f;

    private String source = "";

    public XSplitIncreaseVolumeAction() {
        super();
    }

    @Override
    public void doAction(LocalStates localStates) {
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        // TYPE is written with the data, but fromJsonString never reads it back.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_VOLUME_INCREASE, volumeDelta);
        jsonObject.put(KEY_SOURCE, source);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        // Missing keys leave earlier values in place; a key whose value is not a number makes
        // getFloat throw.
        if(jsonObject.has(KEY_VOLUME_INCREASE)){
            volumeDelta = jsonObject.getFloat(KEY_VOLUME_INCREASE);
        }
        if(jsonObject.has(KEY_SOURCE)){
            source = jsonObject.getString(KEY_SOURCE);
        }
        // With the key absent the enabled state is untouched; present but not boolean, it becomes
        // true.
        if(jsonObject.has("kIEn")) setEnabled(jsonObject.optBoolean("kIEn", true));
    }

    @Override
    public String toDetailedString() {
        return "["+ getTypeString() +"] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // For example, source "Music" with a delta of 0.5 gives "Increase Volume Music with
        // 50.0%".
        return "Increase Volume " + source + " with " + (volumeDelta * 100) + "%";
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public float getVolume() {
        return this.volumeDelta;
    }

    public void setVolume(float volumeDelta) {
        this.volumeDelta = volumeDelta;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        Label ifPrefix = new Label(getTypeString());

        // Left corner radii come from the caller; the right ones are 0 so the label butts against
        // the value box.
        ifPrefix.setStyle(
                "-fx-background-color: "+color+";-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+"; -fx-pref-height: 36px;" +
                        "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;"
        );

        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: "+color+";"+
                        "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;"
        );

        Label appPath = new Label(getUserDataString());
        appPath.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;" +
                "-fx-padding: 4 20 4 20;-fx-text-fill: #ffffff;");


        // The next add re-parents appPath into valueContainer and removes it from line, so only
        // the container remains as the row's second child.
        line.getChildren().add(appPath);

        valueContainer.getChildren().add(appPath);

        line.getChildren().add(valueContainer);

        // Margins are set on the two direct children of line only.
        HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));
        HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));

        return line;
    }

}
