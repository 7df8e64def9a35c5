/*
 * Skips to the next media track through a native Windows call whenever the action fires. It has no
 * settings, so its JSON form holds only the type and the enabled flag. It is shown as a fixed,
 * non-editable text line with theme colors from index 11.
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

public class SpotifyNextAction extends BaseAction {
    private static final long serialVersionUID = 6867472921656532708L;

    /**
     * Public and filled once by the static block; nothing in this class reads it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "SPOTIFY_NEXTSONG";

    private static final String PRETTY_TYPE = "Windows Media";
    public static final int THEME_COLOR_INDEX = 11;

    /**
     * Only link_ref is set here; the type label, text and colors come from the overrides below.
     */
    public SpotifyNextAction() {
        setInfo("link_ref", "media_next_track");
    }

    @Override
    public void doAction(LocalStates localStates) {
        // A new WindowsFuncJNI is created on every trigger; no instance is kept between presses.
        WindowsFuncJNI funcs = new WindowsFuncJNI();

        funcs.doMediaNextTrack();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // Only the type and the enabled flag are written, because there is no other state to keep.
        JSONObject object = new JSONObject();
        object.put("KEY_TYPE", TYPE);
        object.put("kIEn", isEnabled());
        return object;
    }

    @Override
    public void fromJsonString(String value) {
        JSONObject object = new JSONObject(value);
        // When "kIEn" is missing the enabled state is left as it is; when present but not readable
        // as a boolean, optBoolean gives true.
        if (object.has("kIEn")) {
            setEnabled(object.optBoolean("kIEn", true));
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
        return "Next track";
    }

    @Override
    public Color getColorPrimary() {
        // Both colors use THEME_COLOR_INDEX 11 from the current theme.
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
        // Builds a single text row, bold "Windows Media" followed by "Next track".
        HBox line = new HBox(0);

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
        builder.addBold(getTypeString());
        builder.addNormal(getUserDataString());
        line.getChildren().add(builder.build());

        return line;
    }

}
