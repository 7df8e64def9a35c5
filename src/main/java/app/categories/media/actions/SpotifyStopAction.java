/*
 * Sends a media stop command through WindowsFuncJNI whenever the action runs. There is nothing for
 * the user to configure. The JSON form carries only the type tag and the enabled flag. The
 * displayed text, theme colours and one-line layout are all fixed or taken from the current theme.
 */
package app.categories.media.actions;

import app.WindowsFuncJNI;
import app.core.api.ActionTextOnlyBuilder;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class SpotifyStopAction extends BaseAction {
    private static final long serialVersionUID = 3673860477389382372L;

    /**
     * Integer codes filled in the static block at class load. Membership is all a set records, so
     * the order of the adds has no effect.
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

    public static final String TYPE = "SPOTIFY_STOP";
    private static final String PRETTY_TYPE = "Windows Media";

    public static final int THEME_COLOR_INDEX = 11;

    public SpotifyStopAction() {
        // Setting link_ref is the only per-instance setup this action needs.
        setInfo("link_ref", "media_stop_track");
    }

    @Override
    public void doAction(LocalStates localStates) {
        WindowsFuncJNI winMedia = new WindowsFuncJNI();
        // A fresh WindowsFuncJNI is created per run and then dropped. localStates plays no part
        // because stop has no parameters.
        winMedia.doMediaStop();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("KEY_TYPE", TYPE);
        // Keep this key in step with fromJsonString, which restores the enabled flag from kIEn.
        jsonObj.put("kIEn", this.isEnabled());
        return jsonObj;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObj = new JSONObject(jsonString);
        // With kIEn absent, the enabled state stays as it was. A non-boolean value yields true.
        // KEY_TYPE is ignored when reading.
        if (jsonObj.has("kIEn")) {
            this.setEnabled(jsonObj.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        // Gives "[Windows Media] Stop".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Stop";
    }

    @Override
    public Color getColorPrimary() {
        // The theme colour is resolved on each call rather than cached, so theme changes show up
        // immediately.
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
                                int overrideRadiusLeftBottom) {

        // The layout parameters go unused. The row is simply the bold type name and the plain
        // description.
        HBox line = new HBox(0);

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();

        builder.addBold(getTypeString());
        builder.addNormal(getUserDataString());

        line.getChildren().add(builder.build());

        return line;
    }
}
