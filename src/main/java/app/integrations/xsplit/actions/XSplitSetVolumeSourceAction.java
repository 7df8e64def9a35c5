/*
 * Holds a scene, a source and a volume fraction for XSplit in plain fields rather than in the
 * inherited data store. Its own JSON methods persist these fields: toJson writes them under fixed
 * keys and fromJsonString reads the same keys back. getUserDataString turns the fields into
 * display text, which toDetailedString and the layout built by getActionLayout both use. The
 * layout takes its colours from the current theme at THEME_COLOR_INDEX.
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
public class XSplitSetVolumeSourceAction extends BaseAction {

    private static final long serialVersionUID = 684458667779286508L;

    /**
     * Filled once by the static block and shared by all instances.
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

    public static final String TYPE = "XSPLIT_SET_SOURCE_VOLUME_ACTION";

    private static final String PRETTY_TYPE = "XSplit Source";

    private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";
    private static final String KEY_SCENE = "KEY_SCENE";
    private static final String KEY_SOURCE = "KEY_SOURCE";

    /**
     * One theme slot supplies both the primary and the dark colour of the layout.
     */
    public static final int THEME_COLOR_INDEX = 18;

    /**
     * Kept as a fraction that getUserDataString multiplies by 100, so 0.5 is shown as 50.0%.
     */
    private float volumePercentage = 0.0f;
    private String scene = "";
    private String source = "";

    @Override
    public void doAction(LocalStates localStates) {
    }

    @Override
    public String toJsonString() {
        // Delegates to toJson, so both forms carry the same keys.
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // KEY_TYPE is written here, but fromJsonString never reads it.
        o.put("KEY_TYPE", TYPE);
        o.put("kIEn", isEnabled());
        o.put(KEY_VOLUME_PERCENTAGE, this.volumePercentage);
        o.put(KEY_SCENE, this.scene);
        o.put(KEY_SOURCE, this.source);

        return o;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject o = new JSONObject(jsonString);

        // Each field is read only when its key is present, so a missing key leaves that field at
        // its current value.
        if (o.has(KEY_VOLUME_PERCENTAGE)) {
            this.volumePercentage = o.getFloat(KEY_VOLUME_PERCENTAGE);
        }

        if (o.has(KEY_SCENE)) {
            this.scene = o.getString(KEY_SCENE);
        }

        if (o.has(KEY_SOURCE)) {
            this.source = o.getString(KEY_SOURCE);
        }

        if (o.has("kIEn")) {
            // optBoolean returns true when the stored value can't be read as a boolean.
            setEnabled(o.optBoolean("kIEn", true));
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
        // Float arithmetic in string concatenation, so source "Mic" at 0.5 gives "Set Volume Mic
        // to 50.0%".
        return "Set Volume " + this.source + " to " + this.volumePercentage * 100 + "%";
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
        return volumePercentage;
    }

    public void setVolume(float volumePercentage) {
        this.volumePercentage = volumePercentage;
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
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        HBox line = new HBox(0);
        Label ifPrefix = new Label(getTypeString());
        // Only the left corners are rounded, using the caller's two override radii, so the label
        // joins the value part on its right.
        ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        // The outer container rounds only its right corners, closing the shape that the prefix
        // label opens.
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

        Label appPath = new Label(getUserDataString());
        // The darker theme colour and fully rounded corners make this label a pill inside the
        // primary-coloured container.
        appPath.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 10 10 10 10;-fx-padding: 4 20 4 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(appPath);
        // A JavaFX node has one parent, so this moves appPath out of line; line ends up holding
        // ifPrefix and then valueContainer.
        valueContainer.getChildren().add(appPath);
        line.getChildren().add(valueContainer);

        // Both direct children get the caller's top and bottom margins, so they line up
        // vertically.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }
}
