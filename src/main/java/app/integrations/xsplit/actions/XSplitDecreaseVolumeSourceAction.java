/*
 * Stores a source name and a volume delta for a deprecated XSplit action, saves and restores them
 * as JSON, and draws a read-only row with the type label beside a summary pill. toJson and
 * fromJsonString use the same keys, with "kIEn" carrying the enabled flag, so a saved string
 * reloads into the same state.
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
public class XSplitDecreaseVolumeSourceAction extends BaseAction {

    private static final long serialVersionUID = 1292767563917089741L;
    /**
     * Filled once in the static block with fixed integer codes and shared by every instance;
     * nothing in this class reads it.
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
    public static final String TYPE = "XSPLIT_DECREASE_SOURCE_VOLUME_ACTION";
    private static final String PRETTY_TYPE = "XSplit Source Volume";
    private static final String KEY_VOLUME_DECREASE = "KEY_VOLUME_DECREASE";
    private static final String KEY_SOURCE = "KEY_SOURCE";
    public static final int THEME_COLOR_INDEX = 18;

    /**
     * Stored as a fraction; getUserDataString multiplies it by 100 for display.
     */
    private float volumeDelta = 0.0f;

    private String source = "";

    public XSplitDecreaseVolumeSourceAction() {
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
        // The keys written here must match the ones fromJsonString checks, or saved actions reload
        // with default values.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_VOLUME_DECREASE, volumeDelta);
        jsonObject.put(KEY_SOURCE, source);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        // Each key is optional: a missing one leaves the field's current value, so a fresh
        // instance keeps 0.0 and "". getFloat throws if the key holds a value that is not a
        // number.
        if(jsonObject.has(KEY_VOLUME_DECREASE)){
            volumeDelta = jsonObject.getFloat(KEY_VOLUME_DECREASE);
        }
        if(jsonObject.has(KEY_SOURCE)){
            source = jsonObject.getString(KEY_SOURCE);
        }
        // The enabled flag changes only when the key is present; a non-boolean value there falls
        // back to true.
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
        // Float concatenation always shows a decimal, e.g. source "Mic" with a delta of 0.25 reads
        // "Decrease Volume Mic with 25.0%".
        return "Decrease Volume " + source + " with " + (volumeDelta * 100) + "%";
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

        // Only the left corners take the caller's radii; the right edge stays square so the label
        // meets the value container.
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


        // A JavaFX node has one parent, so adding appPath to valueContainer below takes it out of
        // line again; it ends up only inside the container.
        line.getChildren().add(appPath);

        valueContainer.getChildren().add(appPath);

        line.getChildren().add(valueContainer);

        // Only the two outer boxes get the vertical margins; the pill sits inside the container
        // and follows its padding.
        HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));
        HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));

        return line;
    }


}
