/*
 * Action that turns the channel's Twitch chat followers-only mode on or off, using a minimum
 * follow time in minutes picked from a fixed option list, where -1 means off and 0 means any
 * follower. The chosen minutes live in selectedValue. The combo box built by getActionLayout
 * writes it, toJson and fromJsonString persist it under kV2, and doAction passes it to
 * TwitchApi.setFollowersOnly. Loading also converts the older boolean kV entry into that number.
 * Failed calls are reported only through the logger or the missing-scope notification; nothing is
 * returned to the caller.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchFollowersOnlyModeOn extends BaseAction {
    private static final long serialVersionUID = -3036163070424347648L;

    /**
     * Filled once at class load with six integer codes; this class only fills the set and never
     * reads it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    /**
     * Type key written as KEY_TYPE by toJson.
     */
    public static final String TYPE = "KEY_TWITCH_CHAT_FOLLOWERS_ON";

    private final static String PRETTY_TYPE = "Twitch Chat";
    private final static String PRETTY_ACTION_INFO = "Followers Only";

    /**
     * Older boolean form, read only by fromJsonString when converting saved data; toJson never
     * writes it.
     */
    private final static String KEY_VALUE = "kV";
    /**
     * Current form holding the minute count; it wins over KEY_VALUE when both are present.
     */
    private final static String KEY_VALUE_NEW = "kV2";

    /**
     * Index passed to the current theme to pick both the light and the dark color used by the
     * layout.
     */
    public static final int THEME_COLOR_INDEX = 10;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Only assigned while converting a legacy kV entry; what the action sends is driven by
     * selectedValue alone.
     */
    private boolean isOn = true;

    /**
     * Replaced on every getActionLayout call, so it always points at the combo box of the most
     * recently built layout.
     */
    private ComboBox<IntStringPair> valueCombobox;
    private int selectedValue = 0; // 0 = "Any", -1 = OFF

    /**
     * Shared by all instances; keys are minutes, and labels are resolved through Messages once,
     * when the class loads.
     */
    private static ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();

    static {
        options.add(new IntStringPair(-1, Messages.getString("General_off")));
        options.add(new IntStringPair(0, "Any"));
        options.add(new IntStringPair(10, "10 " + Messages.getString("Time.minutes")));
        options.add(new IntStringPair(30, "30 " + Messages.getString("Time.minutes")));
        options.add(new IntStringPair(60, "1 hour"));
        // The products work out to 1440, 10080, 43200 and 129600 minutes for the day, week, 30-day
        // month and three-month entries.
        options.add(new IntStringPair(60 * 24, "1 day")); // 1 day in minutes
        options.add(new IntStringPair(60 * 24 * 7, "1 week")); // 1 week in minutes
        options.add(new IntStringPair(60 * 24 * 30, "1 month")); // 30 days in minutes
        options.add(new IntStringPair(60 * 24 * 30 * 3, "3 months")); // 3 months in minutes
    }

    public TwitchFollowersOnlyModeOn() {
        // Only the link reference is registered here; the saved minute value arrives later through
        // fromJsonString.
        setInfo("link_ref", "twitch-switch-followers-chat");
    }

    @Override
    public void doAction(LocalStates localStates) {
        // selectedValue goes out unchanged, e.g. 30 for the thirty-minute entry or -1 to switch
        // the mode off. A blank reply skips all checks and logs nothing.
        String result = TwitchApi.setFollowersOnly(selectedValue);

        if (!result.isBlank()) {
            try {
                JSONObject msg = new JSONObject(result);

                // A reply without a status field counts as 200, which falls to the default branch
                // and stays silent.
                int status = msg.optInt("status", 200);
                String message = msg.optString("message", "");

                switch (status) {
                    case 400:
                        Logger.get().logError("Twitch",
                                "Setting Followers Only state failed. Bad Request: " + message);
                        break;
                    case 401:
                        // Unlike optString above, getString throws when message is absent, and
                        // that exception ends in the catch below. A message naming the
                        // chat-settings scope raises the reconnect notification instead of a log
                        // line.
                        if (msg.getString("message").contains("moderator:manage:chat_settings")) {
                            // Missing scope issue
                            TwitchApi.createTwitchAuthMissingScopeNotification();
                        } else {
                            Logger.get().logError("Twitch",
                                    "Setting Followers Only state failed. " + message);
                        }

                        break;
                    case 403:
                        Logger.get().logError("Twitch",
                                "Setting Followers Only state failed. You are not allowed: " + message);
                        break;
                    case 404:
                        Logger.get().logError("Twitch",
                                "Setting Followers Only state failed. Chat (message) not found : " + message);
                        break;
                    case 429:
                        Logger.get().logError("Twitch",
                                "Setting Followers Only state failed. Too Many requests! : " + message);
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                // Covers replies that are not JSON as well as JSON errors raised inside the
                // switch.
                Logger.get().logError("Twitch",
                        "Setting Followers Only state failed. Something went wrong: " + e.getMessage());
            }
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Only type, enabled flag and kV2 are written, so a legacy kV entry is dropped the first
        // time a loaded action is saved again.
        jsonObject.put("KEY_TYPE", TwitchFollowersOnlyModeOn.TYPE);
        jsonObject.put("kIEn", this.isEnabled());

        jsonObject.put(KEY_VALUE_NEW, selectedValue);

        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {

        JSONObject jsonObject = new JSONObject(json);

        // Precedence is kV2 first, then legacy kV, mapping true to 0 (any follower) and false to
        // -1 (off). With neither key, selectedValue keeps its current value, which is 0 for a
        // fresh instance.
        if (jsonObject.has(KEY_VALUE_NEW)) {
            selectedValue = jsonObject.getInt(KEY_VALUE_NEW);
        } else if (jsonObject.has(KEY_VALUE)) {
            // Try the old value if the new one isn't available
            isOn = jsonObject.getBoolean(KEY_VALUE);

            if (isOn) {
                selectedValue = 0;
            } else {
                selectedValue = -1;
            }
        }

        // The enabled flag is only touched when the key exists, so a missing key leaves the
        // current setting as it is.
        if (jsonObject.has("kIEn")) {
            setEnabled(jsonObject.optBoolean("kIEn", true));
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
        return PRETTY_ACTION_INFO;
    }

    @Override
    public Color getColorPrimary() {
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

        // Both colors are read from the current theme each time the layout is built, so a new
        // layout follows a theme change.
        String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

        HBox line = new HBox(0);
        Label ifPrefix = new Label(Messages.getString("TwitchFollowersOnlyModeOn.prefix"));
        // Only the left corners take the caller's override radii; the value container closes the
        // row with a fixed radius of 10 on its right side.
        ifPrefix.setStyle(
                "-fx-background-color: " + color + ";" +
                        "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 0 0 20;" +
                        "-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: " + color + ";" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-background-radius: 0 10 10 0;" +
                        "-fx-text-fill: #ffffff;");

        valueCombobox = new ComboBox<>();
        valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");

        // JavaFX reuses ListCell objects while scrolling, so empty cells must clear their text and
        // style or they would keep an earlier entry's look.
        valueCombobox.setCellFactory(listView -> new ListCell<IntStringPair>() {
            @Override
            protected void updateItem(IntStringPair item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.toString());
                    setStyle("-fx-background-color: " + colorSecond + ";");
                }
            }
        });

        // Writes the choice straight into selectedValue; there is no separate save step, so the
        // next toJson or doAction sees it.
        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (valueCombobox.getValue() != null) {
                    selectedValue = valueCombobox.getValue().getKey();
                }
            }
        });

        // set default value
        valueCombobox.setValue(IntStringPair.getFromIntValue(selectedValue, options));

        // Items come from the shared static list, so every instance shows the same IntStringPair
        // objects.
        valueCombobox.getItems().addAll(options);
        valueContainer.getChildren().add(valueCombobox);

        line.getChildren().add(valueContainer);

        // Both children get the same top and bottom margins so the label and the value box line up
        // vertically.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    /**
     * Changes only the stored minutes; a combo box already on screen keeps showing its old entry
     * until the layout is built again.
     */
    public void setValue(int value) {
        this.selectedValue = value;
    }
}
