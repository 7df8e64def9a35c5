/*
 * Sends a media play/pause toggle through WindowsFuncJNI each time the action runs, and cannot be
 * edited. It has no user data. Its JSON holds only the type tag and the enabled flag. Its text,
 * colours and layout come from constant strings and the current theme.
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

public class SpotifyPlayPauseAction extends BaseAction {
    private static final long serialVersionUID = -408595446400166508L;

    /**
     * Integer codes filled once when the class loads. Because it is a set, the order of the adds
     * carries no meaning and a repeated add would be ignored.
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

    public static final String TYPE = "SPOTIFY_PLAYPAUSE";
    private static final String PRETTY_TYPE = "Windows Media";

    public static final int THEME_COLOR_INDEX = 11;

    public SpotifyPlayPauseAction() {
        // The link_ref info entry is the only per-instance setup this action does.
        setInfo("link_ref", "media_play_pause");
    }

    @Override
    public void doAction(LocalStates localStates) {
        WindowsFuncJNI winMedia = new WindowsFuncJNI();
        // A fresh WindowsFuncJNI is created on every run, so no instance is kept between presses.
        // localStates is ignored because the command takes no parameters.
        winMedia.doMediaPlayPause();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("KEY_TYPE", TYPE);
        // fromJsonString reads this same kIEn key back, so the two spellings must stay identical.
        jsonObj.put("kIEn", this.isEnabled());
        return jsonObj;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObj = new JSONObject(jsonString);
        // If kIEn is missing, the current enabled state is left as it is. If kIEn is present but
        // not convertible to a boolean, optBoolean falls back to true. KEY_TYPE is written but
        // never read back here.
        if (jsonObj.has("kIEn")) {
            this.setEnabled(jsonObj.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        // Produces "[Windows Media] Toggle Play / Pause".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Toggle Play / Pause";
    }

    @Override
    public Color getColorPrimary() {
        // The colour is looked up on every call, so a theme switch takes effect without rebuilding
        // the action.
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

        // The radius and margin arguments are ignored. The row is only the bold type name followed
        // by the description.
        HBox line = new HBox(0);

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();

        builder.addBold(getTypeString());
        builder.addNormal(getUserDataString());

        line.getChildren().add(builder.build());

        return line;
    }
}
