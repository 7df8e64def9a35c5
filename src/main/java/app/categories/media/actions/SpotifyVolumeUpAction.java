/*
 * Raises the system media volume through WindowsFuncJNI: one step per normal run, and repeated
 * steps while the button is held. doButtonDown sets the shared isPressing flag and keeps stepping
 * every 100 ms until doButtonUp, called from another thread, clears it. JSON carries only the type
 * tag and the enabled flag. getHoldLayout draws a coloured rounded label for the held state.
 */
package app.categories.media.actions;

import app.WindowsFuncJNI;
import app.core.api.ActionTextOnlyBuilder;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class SpotifyVolumeUpAction extends BaseAction {
    private static final long serialVersionUID = 5128298360634884382L;

    /**
     * Integer codes added at class load. Like the volume-down action, and unlike play, stop and
     * mute, this set includes 2.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "SPOTIFY_VOLUME_UP";
    private static final String PRETTY_TYPE = "Windows Media";

    public static final int THEME_COLOR_INDEX = 11;

    /**
     * The loop in doButtonDown reads this flag and doButtonUp writes it. The atomic type keeps the
     * write visible across the two threads.
     */
    private AtomicBoolean isPressing = new AtomicBoolean(false);

    public SpotifyVolumeUpAction() {
        setInfo("link_ref", "media_volume_up");
    }

    @Override
    public void doAction(LocalStates localStates) {
        WindowsFuncJNI winMedia = new WindowsFuncJNI();
        // One volume-up step, the same call the hold loop repeats.
        winMedia.doMediaVolumeUp();
    }

    @Override
    public void doButtonUp() {
        this.isPressing.set(false);
        super.doButtonUp();
    }

    @Override
    public void doButtonDown() {

        // Setting the flag first guarantees the loop sends at least one step.
        this.isPressing.set(true);

        // One step, then a 100 ms sleep per pass: holding for about half a second gives roughly
        // five steps. The caller is blocked here until the flag is cleared.
        while (this.isPressing.get()) {
            WindowsFuncJNI winMedia = new WindowsFuncJNI();
            winMedia.doMediaVolumeUp();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // This is reached only after release ends the loop.
        super.doButtonDown();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("KEY_TYPE", TYPE);
        jsonObj.put("kIEn", this.isEnabled());
        return jsonObj;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObj = new JSONObject(jsonString);
        // An absent kIEn keeps the current enabled state. A non-boolean value gives true.
        if (jsonObj.has("kIEn")) {
            this.setEnabled(jsonObj.optBoolean("kIEn", true));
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
        return "Volume up";
    }

    @Override
    public Color getColorPrimary() {
        // Read fresh from ThemeUtil.currentTheme on each call. The hold label below takes its
        // background from this value.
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
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // The layout arguments are ignored. The row is the bold type name and the plain
        // description.
        HBox line = new HBox(0);

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();

        builder.addBold(getTypeString());
        builder.addNormal(getUserDataString());

        line.getChildren().add(builder.build());

        return line;
    }

    @Override
    public HBox getHoldLayout() {
        HBox line = new HBox(0);

        // The primary theme colour as a hex string, used as the CSS background of the hold label.
        String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());

        // The label reads "Windows Media Volume up", with white text on a rounded pill 44px high.
        Label ifPrefix = new Label(this.getTypeString() + " " + this.getUserDataString());
        ifPrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 10 10 10 10; -fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);

        return line;
    }

}
