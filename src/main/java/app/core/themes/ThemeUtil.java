/*
 * Maps saved integer preferences and display names to color themes and action renderers. Seven
 * prebuilt Theme instances are created once when the class initializes. loadCurrentTheme reads the
 * saved scheme code from Pref and points the shared static currentTheme at the matching theme. The
 * name and code helpers convert in both directions between display strings and the codes 1001 to
 * 1007, falling back to the multi-colored scheme for anything they don't recognize. A separate
 * numbering from 0 to 4 identifies action renderer styles, and three methods return a label, a
 * renderer instance or the full option list for those ids.
 */
package app.core.themes;

import app.core.api.actions.renderer.ActionRendererClassic;
import app.core.api.actions.renderer.ActionRendererClassicNew;
import app.core.api.actions.renderer.ActionRendererDarkElegant;
import app.core.api.actions.renderer.ActionRendererDarkPlug;
import app.core.api.actions.renderer.ActionRendererInfo;
import app.core.api.actions.renderer.ActionRendererLightPlug;
import app.core.objects.IntStringPair;
import app.core.utilities.Pref;

import java.awt.Color;
import java.util.ArrayList;

import static app.utils.ColorUtil.*;

/**
 * Every member is static, so the theme fields and currentTheme are global and shared by every
 * caller in the process.
 */
public class ThemeUtil {

    /**
     * getColorSchemeCodeFromName matches these display names ignoring case, so their spelling is
     * part of the name-to-code mapping.
     */
    public static final String COLOR_SCHEME_MULTI_COLOR_NAME = "Multi-Colored";
    public static final String COLOR_SCHEME_GREY_NAME = "Grey";
    public static final String COLOR_SCHEME_BLUE_NAME = "Blue";
    public static final String COLOR_SCHEME_PURPLE_NAME = "Purple";
    public static final String COLOR_SCHEME_GREEN_NAME = "Green";
    public static final String COLOR_SCHEME_PASTELS_NAME = "Pastels";
    public static final String COLOR_SCHEME_DEV_NAME = "DevMode";
    /**
     * loadCurrentTheme and getColorSchemeNameById switch on these codes, so a new scheme needs a
     * case in both methods plus a branch in getColorSchemeCodeFromName.
     */
    public static final int COLOR_SCHEME_MULTI_COLOR_CODE = 1001;
    public static final int COLOR_SCHEME_GREY_CODE = 1002;
    public static final int COLOR_SCHEME_BLUE_CODE = 1003;
    public static final int COLOR_SCHEME_PURPLE_CODE = 1004;
    public static final int COLOR_SCHEME_GREEN_CODE = 1005;
    public static final int COLOR_SCHEME_PASTELS_CODE = 1006;
    public static final int COLOR_SCHEME_DEV_CODE = 1007;

    /**
     * Both arrays hold 21 colors and line up by position, with each light entry beside the
     * matching dark or light variant for the same category. For example, CAT_IF_STATEMENTS and
     * CAT_IF_STATEMENTS_DARK both sit at index 0, so reordering one array without the other breaks
     * the pairing.
     */
    public static Theme MULTI_COLOR_THEME = new Theme(new Color[]{CAT_IF_STATEMENTS, CAT_LOGIC, CAT_RUN, CAT_NAV, ACTION_BLUE_BACKGROUND,
            ACTION_OS_BACKGROUND, ACTION_OPEN_URL_BACKGROUND, ACTION_PHOTOSHOP, CAT_TWITTER, ACTION_SPEECH_BACKGROUND,
            ACTION_OBS_BACKGROUND, ACTION_AUDIO_FILE_BACKGROUND, ACTION_HUE, ACTION_PLUGIN, ACTION_STREAM_ELEMENTS,
            ACTION_LIGHTROOM, ACTION_WRITE_TEXT_BACKGROUND, ACTION_GOTO_PAGE_BACKGROUND, ACTION_XSPLIT,
            ACTION_STREAMLABS_DESKTOP, CAT_TIMERS}, new Color[]{CAT_IF_STATEMENTS_DARK, CAT_LOGIC_DARK, CAT_RUN_DARK,
            CAT_NAV_DARK, ACTION_BLUE_BACKGROUND_DARK, ACTION_OS_BACKGROUND_LIGHT, ACTION_OPEN_URL_BACKGROUND_LIGHT,
            ACTION_PHOTOSHOP_DARK, CAT_TWITTER_DARK, ACTION_SPEECH_BACKGROUND_LIGHT, ACTION_OBS_BACKGROUND_LIGHT,
            ACTION_AUDIO_FILE_BACKGROUND_LIGHT, ACTION_HUE_DARK, ACTION_PLUGIN_DARK, ACTION_STREAM_ELEMENTS_DARK,
            ACTION_LIGHTROOM_DARK, ACTION_WRITE_TEXT_BACKGROUND_LIGHT, ACTION_GOTO_PAGE_BACKGROUND_LIGHT, ACTION_XSPLIT_DARK,
            ACTION_STREAMLABS_DESKTOP_DARK, CAT_TIMERS_DARK});

    /**
     * One logic color at index 0 is followed by 21 copies of the same background, giving 22
     * entries per array. The trailing comma before the closing brace is legal Java and adds no
     * element.
     */
    public static Theme BLUE_THEME = new Theme(new Color[]{ACTION_BLUE_BACKGROUND_LOGIC,
            ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND,
            ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND,
            ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND,
            ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND,
            ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND,
            ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND,
            ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND, ACTION_BLUE_BACKGROUND,}
            , new Color[]{ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,
            ACTION_BLUE_BACKGROUND_DARK, ACTION_BLUE_BACKGROUND_DARK,});

    /**
     * Same layout as BLUE_THEME: 22 entries per array, with only the first light entry differing
     * from the rest.
     */
    public static Theme GREY_THEME = new Theme(new Color[]{ACTION_GREY_BACKGROUND_LOGIC,
            ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND,
            ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND,
            ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND,
            ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND,
            ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND,
            ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND,
            ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND, ACTION_GREY_BACKGROUND}
            , new Color[]{ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK,
            ACTION_GREY_BACKGROUND_DARK, ACTION_GREY_BACKGROUND_DARK});

    /**
     * Here the dark array also starts with its own logic color, so index 0 differs in both arrays
     * while the remaining 21 entries repeat one color.
     */
    public static Theme PURPLE_THEME = new Theme(new Color[]{ACTION_PURPLE_BACKGROUND_LOGIC,
            ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND,
            ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND,
            ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND,
            ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND,
            ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND,
            ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND,
            ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND, ACTION_PURPLE_BACKGROUND,}
            , new Color[]{ACTION_PURPLE_BACKGROUND_LOGIC_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,
            ACTION_PURPLE_BACKGROUND_DARK, ACTION_PURPLE_BACKGROUND_DARK,});

    /**
     * Follows PURPLE_THEME's layout with green colors, 22 entries per array.
     */
    public static Theme GREEN_THEME = new Theme(new Color[]{ACTION_GREEN_BACKGROUND_LOGIC,
            ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND,
            ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND,
            ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND,
            ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND,
            ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND,
            ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND,
            ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND, ACTION_GREEN_BACKGROUND,}
            , new Color[]{ACTION_GREEN_BACKGROUND_LOGIC_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,
            ACTION_GREEN_BACKGROUND_DARK, ACTION_GREEN_BACKGROUND_DARK,});


    /**
     * Each array holds fifteen colors, paired by position. Three entries are hex literals that
     * Color.decode parses during class initialization rather than named constants.
     */
    public static Theme DEV_THEME = new Theme(
            new Color[]{ACTION_BLUE_BACKGROUND, CAT_LOGIC, CAT_RUN, CAT_NAV, CAT_IF_STATEMENTS, ACTION_OS_BACKGROUND,
                    ACTION_OPEN_URL_BACKGROUND, ACTION_GOTO_PAGE_BACKGROUND, Color.decode("#1DA1F2"), ACTION_SPEECH_BACKGROUND,
                    Color.decode("#6441A4"), ACTION_AUDIO_FILE_BACKGROUND, ACTION_HUE, ACTION_PLUGIN,
                    ACTION_STREAM_ELEMENTS,},
            new Color[]{ACTION_BLUE_BACKGROUND_DARK, CAT_LOGIC_DARK, CAT_RUN_DARK, CAT_NAV_DARK, CAT_IF_STATEMENTS_DARK,
                    ACTION_OS_BACKGROUND_LIGHT, ACTION_OPEN_URL_BACKGROUND_LIGHT, ACTION_GOTO_PAGE_BACKGROUND_LIGHT,
                    Color.decode("#657786"), ACTION_SPEECH_BACKGROUND_LIGHT, Color.decode("#46395c"),
                    ACTION_AUDIO_FILE_BACKGROUND_LIGHT, ACTION_HUE_DARK, ACTION_PLUGIN_DARK, ACTION_STREAM_ELEMENTS_DARK,});


    static {
        // Static initializers run in source order, so this block must stay after DEV_THEME's
        // declaration. Placed earlier, DEV_THEME would still be null here and class initialization
        // would fail with an exception. The same color is passed for both arguments.
        DEV_THEME.addSpecialColors("COMMENT_ACTION", Color.decode("#388f0d"), Color.decode("#388f0d"));
    }

    /**
     * PASTELS and PASTELS_DARK come from the ColorUtil static import, so this theme's colors and
     * array lengths are defined there.
     */
    public static Theme PASTEL_THEME = new Theme(PASTELS, PASTELS_DARK);

    /**
     * Declared after MULTI_COLOR_THEME so that field is already built and this starts non-null. It
     * stays the multi-colored theme until loadCurrentTheme runs.
     */
    public static Theme currentTheme = MULTI_COLOR_THEME;

    /**
     * Reads the preference only when called, so a later change to the saved scheme has no effect
     * on currentTheme until this runs again.
     */
    public static void loadCurrentTheme() {
        int colorScheme = Pref.get().getTheme();
        switch (colorScheme) {
            case COLOR_SCHEME_MULTI_COLOR_CODE:
                currentTheme = MULTI_COLOR_THEME;
                break;
            case COLOR_SCHEME_GREY_CODE:
                currentTheme = GREY_THEME;
                break;
            case COLOR_SCHEME_BLUE_CODE:
                currentTheme = BLUE_THEME;
                break;
            case COLOR_SCHEME_PURPLE_CODE:
                currentTheme = PURPLE_THEME;
                break;
            case COLOR_SCHEME_GREEN_CODE:
                currentTheme = GREEN_THEME;
                break;
            case COLOR_SCHEME_PASTELS_CODE:
                currentTheme = PASTEL_THEME;
                break;
            case COLOR_SCHEME_DEV_CODE:
                currentTheme = DEV_THEME;
                break;
            // Any other code, such as 0 or 999, selects the multi-colored theme, while 1005
            // selects GREEN_THEME.
            default:
                currentTheme = MULTI_COLOR_THEME;
        }

    }

    /**
     * The comparison ignores case, so "green" or "GREEN" both return 1005. The multi-colored name
     * has no branch of its own and, like any unmatched string, reaches the final else and returns
     * 1001. A null name throws NullPointerException because equalsIgnoreCase is called on it.
     */
    public static int getColorSchemeCodeFromName(String name) {
        if (name.equalsIgnoreCase(COLOR_SCHEME_GREY_NAME)) {
            return COLOR_SCHEME_GREY_CODE;
        } else if (name.equalsIgnoreCase(COLOR_SCHEME_BLUE_NAME)) {
            return COLOR_SCHEME_BLUE_CODE;
        } else if (name.equalsIgnoreCase(COLOR_SCHEME_PURPLE_NAME)) {
            return COLOR_SCHEME_PURPLE_CODE;
        } else if (name.equalsIgnoreCase(COLOR_SCHEME_GREEN_NAME)) {
            return COLOR_SCHEME_GREEN_CODE;
        } else if (name.equalsIgnoreCase(COLOR_SCHEME_PASTELS_NAME)) {
            return COLOR_SCHEME_PASTELS_CODE;
        } else if (name.equalsIgnoreCase(COLOR_SCHEME_DEV_NAME)) {
            return COLOR_SCHEME_DEV_CODE;
        } else {
            return COLOR_SCHEME_MULTI_COLOR_CODE;
        }
    }

    /**
     * Reverses getColorSchemeCodeFromName for the seven codes and returns the canonical
     * capitalization, so "blue" becomes 1003 and then "Blue".
     */
    public static String getColorSchemeNameById(int id) {
        switch (id) {
            case COLOR_SCHEME_MULTI_COLOR_CODE:
                return COLOR_SCHEME_MULTI_COLOR_NAME;
            case COLOR_SCHEME_GREY_CODE:
                return COLOR_SCHEME_GREY_NAME;
            case COLOR_SCHEME_BLUE_CODE:
                return COLOR_SCHEME_BLUE_NAME;
            case COLOR_SCHEME_PURPLE_CODE:
                return COLOR_SCHEME_PURPLE_NAME;
            case COLOR_SCHEME_GREEN_CODE:
                return COLOR_SCHEME_GREEN_NAME;
            case COLOR_SCHEME_PASTELS_CODE:
                return COLOR_SCHEME_PASTELS_NAME;
            case COLOR_SCHEME_DEV_CODE:
                return COLOR_SCHEME_DEV_NAME;
        }

        // Returned for any other id. It matches no scheme name, so passing it back to
        // getColorSchemeCodeFromName yields 1001.
        return "Unknow scheme";
    }

    /**
     * Builds a new list on every call, in the order shown rather than code order. It contains six
     * names and does not include the DevMode name.
     */
    public static ArrayList<String> getColorSchemas() {
        ArrayList<String> schemas = new ArrayList<>();
        schemas.add(COLOR_SCHEME_MULTI_COLOR_NAME);
        schemas.add(COLOR_SCHEME_BLUE_NAME);
        schemas.add(COLOR_SCHEME_GREEN_NAME);
        schemas.add(COLOR_SCHEME_GREY_NAME);
        schemas.add(COLOR_SCHEME_PASTELS_NAME);
        schemas.add(COLOR_SCHEME_PURPLE_NAME);
        return schemas;
    }

    /**
     * Ids 1 to 4 get their own label. Every other value, including 0 and negatives, gets the
     * Classic pair with id 0, so an out-of-range id comes back as 0.
     */
    public static IntStringPair getActionThemeIntStringPairFromId(int actionTheme) {
        switch (actionTheme) {
            case 1:
                return new IntStringPair(1, "Classic New");
            case 2:
                return new IntStringPair(2, "Plugs Light");
            case 3:
                return new IntStringPair(3, "Plugs Dark");
            case 4:
                return new IntStringPair(4, "Dark Elegant");
        }
        return new IntStringPair(0, "Classic");
    }

    /**
     * Uses the same 0 to 4 numbering as getActionThemeIntStringPairFromId and
     * getActionThemeCollection, so the three must change together. A new renderer is created on
     * every call, and any unlisted index yields ActionRendererClassic.
     */
    public static ActionRendererInfo getActionRendererFromId(int index) {
        switch (index) {
            case 1:
                return new ActionRendererClassicNew();
            case 2:
                return new ActionRendererLightPlug();
            case 3:
                return new ActionRendererDarkPlug();
            case 4:
                return new ActionRendererDarkElegant();
        }
        return new ActionRendererClassic();
    }

    /**
     * Lists ids 0 to 4 in ascending order with the same labels the per-id lookup returns. A new
     * list is built per call, so a caller can modify it without affecting later calls.
     */
    public static ArrayList<IntStringPair> getActionThemeCollection() {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(0, "Classic"));
        options.add(new IntStringPair(1, "Classic New"));
        options.add(new IntStringPair(2, "Plugs Light"));
        options.add(new IntStringPair(3, "Plugs Dark"));
        options.add(new IntStringPair(4, "Dark Elegant"));
        return options;
    }
}
