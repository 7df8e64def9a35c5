/*
 * Sends a mute toggle media command through WindowsFuncJNI on each run. The action is fixed: no
 * user data is kept. Only the type tag and the enabled flag go to JSON. Display strings, theme
 * colours and the single-row layout are built from constants and the current theme.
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

public class SpotifyVolumeMuteAction extends BaseAction {
    private static final long serialVersionUID = -5501958217214061047L;

    /**
     * Integer codes set up once when the class loads. Being a set, it disregards both the order of
     * the adds and any repeats.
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

    public static final String TYPE = "SPOTIFY_VOLUME_MUTE";
    private static final String PRETTY_TYPE = "Windows Media";

    public static final int THEME_COLOR_INDEX = 11;

    public SpotifyVolumeMuteAction() {
        // The link_ref info entry is the only thing set per instance.
        setInfo("link_ref", "media_volume_mute");
    }

    @Override
    public void doAction(LocalStates localStates) {
        WindowsFuncJNI winMedia = new WindowsFuncJNI();
        // A new WindowsFuncJNI is built each time. localStates is not used, since muting takes no
        // input.
        winMedia.doMediaVolumeMute();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("KEY_TYPE", TYPE);
        // Must match the key fromJsonString reads, so the enabled flag survives a save and reload.
        jsonObj.put("kIEn", this.isEnabled());
        return jsonObj;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObj = new JSONObject(jsonString);
        // Without kIEn the enabled flag is left alone. A value that is not boolean-like falls back
        // to true. The stored type tag is not read.
        if (jsonObj.has("kIEn")) {
            this.setEnabled(jsonObj.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        // Gives "[Windows Media] Toggle mute volume".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Toggle mute volume";
    }

    @Override
    public Color getColorPrimary() {
        // The colour is fetched from the current theme on every call, so a theme change needs no
        // rebuild.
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

        // The radius and margin parameters are not used. Only the bold type label and the plain
        // description are shown.
        HBox line = new HBox(0);

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();

        builder.addBold(getTypeString());
        builder.addNormal(getUserDataString());

        line.getChildren().add(builder.build());

        return line;
    }
}
