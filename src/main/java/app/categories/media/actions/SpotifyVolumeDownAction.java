/*
 * Lowers the system media volume through WindowsFuncJNI: once on a normal run, and repeatedly
 * while the button is held. doButtonDown sets the shared isPressing flag and loops, stepping the
 * volume every 100 ms until doButtonUp clears the flag. Because of this, the two calls must come
 * from different threads. Serialization stores only the type tag and the enabled flag. The hold
 * layout shows a coloured rounded label.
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

public class SpotifyVolumeDownAction extends BaseAction {
    private static final long serialVersionUID = -8062928634817631243L;

    /**
     * Integer codes filled at class load. Unlike the play, stop and mute actions in this package,
     * the set also includes 2.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "SPOTIFY_VOLUME_DOWN";
    private static final String PRETTY_TYPE = "Windows Media";

    public static final int THEME_COLOR_INDEX = 11;

    /**
     * Shared between the loop in doButtonDown and doButtonUp. AtomicBoolean makes the clear done
     * on one thread visible to the loop running on another.
     */
    private AtomicBoolean isPressing = new AtomicBoolean(false);

    public SpotifyVolumeDownAction() {
    }

    @Override
    public void doAction(LocalStates localStates) {
        WindowsFuncJNI winMedia = new WindowsFuncJNI();
        // A single volume-down step. This is the same native call the hold loop repeats.
        winMedia.doMediaVolumeDown();
    }

    @Override
    public void doButtonUp() {
        this.isPressing.set(false);
        super.doButtonUp();
    }

    @Override
    public void doButtonDown() {

        // The flag is set before the loop, so at least one volume step is always sent.
        this.isPressing.set(true);

        // Each pass sends one step and then sleeps 100 ms, so a hold of about one second gives
        // roughly ten steps. The calling thread stays blocked here until isPressing turns false.
        while (this.isPressing.get()) {
            System.out.println("Pressing keys...");
            WindowsFuncJNI winMedia = new WindowsFuncJNI();
            winMedia.doMediaVolumeDown();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The superclass handler runs only after release, once the loop has exited.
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
        // A missing kIEn leaves enabled unchanged. A value that cannot be read as a boolean gives
        // true.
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
        return "Volume down";
    }

    @Override
    public Color getColorPrimary() {
        // The colour is re-read from the current theme on each call. getHoldLayout also relies on
        // it for its background.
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
        // The radius and margin arguments are not used. The row is the bold type name followed by
        // the plain description.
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

        // The theme's primary colour, converted to a hex string, is spliced into the inline CSS
        // below as the background.
        String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());

        // The label shows "Windows Media Volume down" as white text on a 44px-high pill with 10px
        // corner radius and 20px side padding.
        Label ifPrefix = new Label(this.getTypeString() + " " + this.getUserDataString());
        ifPrefix.setStyle("-fx-background-color: " + color
                + ";-fx-background-radius: 10 10 10 10; -fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);

        return line;
    }
}
