/*
 * Sends a previous-track media command through WindowsFuncJNI whenever the action runs. The action
 * has no user-editable data. Its JSON keeps only the type tag and the enabled flag. Labels,
 * colours and the text-only layout are derived from constant strings and the active theme.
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

public class SpotifyPreviousAction extends BaseAction {
    private static final long serialVersionUID = 42566220156586421L;

    /**
     * Integer codes added once at class load. As a set it ignores the order of the adds and any
     * repeated values.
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

    public static final String TYPE = "SPOTIFY_PREVIOUSSONG";
    private static final String PRETTY_TYPE = "Windows Media";

    public static final int THEME_COLOR_INDEX = 11;

    public SpotifyPreviousAction() {
        // Only the link_ref info entry is set per instance. No data keys are added, because the
        // command takes nothing from the user.
        setInfo("link_ref", "media_previous_track");
    }

    @Override
    public void doAction(LocalStates localStates) {
        WindowsFuncJNI winMedia = new WindowsFuncJNI();
        // A new WindowsFuncJNI object is made for each run. localStates is unused because the
        // command takes no arguments.
        winMedia.doMediaPreviousTrack();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("KEY_TYPE", TYPE);
        // The key written here must match the one read in fromJsonString, or the enabled flag is
        // lost on reload.
        jsonObj.put("kIEn", this.isEnabled());
        return jsonObj;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObj = new JSONObject(jsonString);
        // An absent kIEn keeps the current enabled value. A present value that is not a boolean
        // falls back to true. The type tag is not checked on load.
        if (jsonObj.has("kIEn")) {
            this.setEnabled(jsonObj.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        // Gives "[Windows Media] Previous track".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Previous track";
    }

    @Override
    public Color getColorPrimary() {
        // The colour is read from ThemeUtil.currentTheme on every call, so changing the theme
        // recolours the action at once.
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

        // None of the radius or margin parameters are used. The row holds just the bold type label
        // and the plain description.
        HBox line = new HBox(0);

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();

        builder.addBold(getTypeString());
        builder.addNormal(getUserDataString());

        line.getChildren().add(builder.build());

        return line;
    }
}
