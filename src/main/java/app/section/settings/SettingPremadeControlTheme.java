/*
 * Describes a named control theme as three button styles: default, disabled and on hold. A static
 * list is filled once, when the class loads, with three preset themes built through
 * SettingPremadeControlThemeButton.Builder. fromJson and toJson map a theme to and from a
 * JSON object keyed name, buttonDefault, buttonDisabled and buttonOnHold, so both must use the
 * same keys for a round trip to work. generateUniqueName renames a theme so that its name clashes
 * with none in a given list.
 */
package app.section.settings;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stores settings for a single control theme.
 *
 */
public class SettingPremadeControlTheme {

    /**
     * This list is public and mutable, so any caller can add or remove entries. It holds the three
     * presets in the order the static block adds them. Within each preset, the on-hold style uses
     * one color for both background stops, and all three styles share the same text offsets,
     * alignment and font.
     */
    public static ArrayList<SettingPremadeControlTheme> presetThemes = new ArrayList<>();

    static {
        /* TP Original */
        presetThemes.add(new SettingPremadeControlTheme("Touch Portal Original",
                // Default
                new SettingPremadeControlThemeButton.Builder()
                        .backgroundColor1(0xff1a3399)
                        .backgroundColor2(0xff4d66cc)
                        .backgroundRoundedCorners(true)
                        .textVerticalOffset(8.0)
                        .textHorizontalOffset(0.0)
                        .build(),
                /* Disabled */
                new SettingPremadeControlThemeButton.Builder()
                        .backgroundColor1(0xff666666)
                        .backgroundColor2(0xff999999)
                        .backgroundRoundedCorners(true)
                        .textVerticalOffset(8.0)
                        .textHorizontalOffset(0.0)
                        .build(),
                /* On hold */
                new SettingPremadeControlThemeButton.Builder()
                        .backgroundColor1(0xff6680e6)
                        .backgroundColor2(0xff6680e6)
                        .backgroundRoundedCorners(true)
                        .textVerticalOffset(8.0)
                        .textHorizontalOffset(0.0)
                        .build()
                )
        );

        /* Sunset*/
        presetThemes.add(new SettingPremadeControlTheme("Digital Sunset",
                        // Default
                        new SettingPremadeControlThemeButton.Builder()
                                .backgroundColor1(0xffcc6633)
                                .backgroundColor2(0xff8066cc)
                                .backgroundRoundedCorners(true)
                                .textVerticalOffset(6.0)
                                .textHorizontalOffset(0.0)
                                .textAlignment(5)
                                .textPosition(3)
                                .textFontFamily("Unbounded")
                                .build(),
                        /* Disabled */
                        new SettingPremadeControlThemeButton.Builder()
                                .backgroundColor1(0xff808080)
                                .backgroundColor2(0xff666666)
                                .backgroundRoundedCorners(true)
                                .textVerticalOffset(6.0)
                                .textHorizontalOffset(0.0)
                                .textAlignment(5)
                                .textPosition(3)
                                .textFontFamily("Unbounded")
                                .build(),
                        /* On hold */
                        new SettingPremadeControlThemeButton.Builder()
                                .backgroundColor1(0xff8066cc)
                                .backgroundColor2(0xff8066cc)
                                .backgroundRoundedCorners(true)
                                .textVerticalOffset(6.0)
                                .textHorizontalOffset(0.0)
                                .textAlignment(5)
                                .textPosition(3)
                                .textFontFamily("Unbounded")
                                .build()
                )
        );

        /* Green */
        presetThemes.add(new SettingPremadeControlTheme("Green World",
                // Default
                new SettingPremadeControlThemeButton.Builder()
                        .backgroundColor1(0xff336633)
                        .backgroundColor2(0xff669966)
                        .backgroundRoundedCorners(true)
                        .textVerticalOffset(8.0)
                        .textHorizontalOffset(8.0)
                        .textAlignment(4)
                        .textPosition(3)
                        .textFontFamily("Fredoka One")
                        .textColor(0xffffe6cc)
                        .build(),
                /* Disabled */
                new SettingPremadeControlThemeButton.Builder()
                        .backgroundColor1(0xff4d4d4d)
                        .backgroundColor2(0xffb3b3b3)
                        .backgroundRoundedCorners(true)
                        .textVerticalOffset(8.0)
                        .textHorizontalOffset(8.0)
                        .textAlignment(4)
                        .textPosition(3)
                        .textFontFamily("Fredoka One")
                        .textColor(0xffe6e6e6)
                        .build(),
                /* On hold */
                new SettingPremadeControlThemeButton.Builder()
                        .backgroundColor1(0xff669966)
                        .backgroundColor2(0xff669966)
                        .backgroundRoundedCorners(true)
                        .textVerticalOffset(8.0)
                        .textHorizontalOffset(8.0)
                        .textAlignment(4)
                        .textPosition(3)
                        .textFontFamily("Fredoka One")
                        .textColor(0xffffe6cc)
                        .build()

        ));

    }

    /* Main fields */
    private String name = "Custom Theme";
    /**
     * Each field starts with a fresh default button, so a theme made by the no-argument
     * constructor has no null styles until a setter or fromJson replaces them.
     */
    private SettingPremadeControlThemeButton buttonDefault = new SettingPremadeControlThemeButton();
    private SettingPremadeControlThemeButton buttonDisabled = new SettingPremadeControlThemeButton();
    private SettingPremadeControlThemeButton buttonOnHold = new SettingPremadeControlThemeButton();


    /**
     * Leaves the field defaults in place; fromJson starts from this.
     */
    public SettingPremadeControlTheme() {
    }

    /**
     * Stores the given button objects as they are, without copying, so later changes to them show
     * through this theme.
     */
    public SettingPremadeControlTheme(String name,
                                      SettingPremadeControlThemeButton buttonThemeDefault,
                                      SettingPremadeControlThemeButton buttonThemeDisabled,
                                      SettingPremadeControlThemeButton buttonThemeOnHold) {
        this.name = name;
        this.buttonDefault = buttonThemeDefault;
        this.buttonDisabled = buttonThemeDisabled;
        this.buttonOnHold = buttonThemeOnHold;
    }

    /**
     * Every field is set from the JSON, so the "Custom Theme" default name never survives. The opt
     * methods do not throw on missing keys; what SettingPremadeControlThemeButton.fromJson does
     * with a missing button object is decided there.
     */
    public static SettingPremadeControlTheme fromJson(JSONObject json) {
        SettingPremadeControlTheme result = new SettingPremadeControlTheme();
        result.setName(json.optString("name"));
        result.setButtonDefault(SettingPremadeControlThemeButton.fromJson(json.optJSONObject("buttonDefault")));
        result.setButtonDisabled(SettingPremadeControlThemeButton.fromJson(json.optJSONObject("buttonDisabled")));
        result.setButtonOnHold(SettingPremadeControlThemeButton.fromJson(json.optJSONObject("buttonOnHold")));
        return result;
    }

    /**
     * Each button serializes itself through its own toJson.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("buttonDefault", buttonDefault.toJson());
        json.put("buttonDisabled", buttonDisabled.toJson());
        json.put("buttonOnHold", buttonOnHold.toJson());
        return json;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SettingPremadeControlThemeButton getButtonDefault() {
        return buttonDefault;
    }

    public void setButtonDefault(SettingPremadeControlThemeButton buttonDefault) {
        this.buttonDefault = buttonDefault;
    }

    public SettingPremadeControlThemeButton getButtonDisabled() {
        return buttonDisabled;
    }

    public void setButtonDisabled(SettingPremadeControlThemeButton buttonDisabled) {
        this.buttonDisabled = buttonDisabled;
    }

    public SettingPremadeControlThemeButton getButtonOnHold() {
        return buttonOnHold;
    }

    public void setButtonOnHold(SettingPremadeControlThemeButton buttonOnHold) {
        this.buttonOnHold = buttonOnHold;
    }

    /**
     * Generate unique name for theme
     *
     * @param themes
     */
    public void generateUniqueName(ArrayList<SettingPremadeControlTheme> themes) {
        // The first candidate is the current name itself, compared case-insensitively against
        // every theme in the list.
        String tmpname = this.name;
        int counter = 1;

        boolean isDuplicateFound = true;
        // Any match restarts the scan with the base name plus the next counter, so the loop ends
        // only when a candidate matches nothing. For example, "Dark" checked against "dark" and
        // "Dark1": "dark" matches, so "Dark1" is tried and also matches, then "Dark2" matches
        // nothing and is kept.
        while (isDuplicateFound) {
            isDuplicateFound = false;
            // A theme that is itself in the list matches its own name and so always gets a suffix.
            // An empty list leaves the name unchanged.
            for (SettingPremadeControlTheme theme : themes) {
                if (theme.getName().equalsIgnoreCase(tmpname)) {
                    // The counter is appended to the original name with no separator, never to the
                    // previous candidate, so "Dark1" is followed by "Dark2", not "Dark12".
                    tmpname = this.name + counter;
                    counter++;
                    isDuplicateFound = true;
                    break;
                }
            }
        }

        this.name = tmpname;
    }

}
