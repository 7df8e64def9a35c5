/*
 * Holds a fixed registry of bundled fonts, keyed by a short name, and answers lookups against it.
 * The static block fills the map once when the class loads, and nothing here adds or removes
 * entries later. Both lookups match names without regard to case, and the list method puts the
 * DEFAULT marker ahead of the sorted names.
 */
package app.core.fonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FontApi {

    /**
     * Marker offered first in the font list but never a map key, so both lookups miss it:
     * translating it yields "Roboto" and getFontByFamilyName yields null.
     */
    public static final String DEFAULT = "Default";
    /**
     * Each key equals the simple name given to its TPFont, and no two keys differ only by case, so
     * a case-insensitive scan finds at most one entry.
     */
    private static HashMap<String, TPFont> fonts = new HashMap<>();

    static {
        // The second argument is the family name used for CSS and for building a JavaFX Font; the
        // third is the font file name. Both may differ from the key.
        fonts.put("Abril", new TPFont("Abril", "Abril Fatface", "AbrilFatfaceRegular.ttf"));
        fonts.put("Crimson", new TPFont("Crimson", "Crimson Text", "CrimsonTextRegular.ttf"));
        fonts.put("Dancing", new TPFont("Dancing", "Dancing Script", "DancingScriptBold.ttf"));
        fonts.put("Indie Flower", new TPFont("Indie Flower", "Indie Flower", "IndieFlowerRegular.ttf"));
        fonts.put("Open Sans", new TPFont("Open Sans", "Open Sans Condensed Light", "OpenSansCondensedLight.ttf"));
        fonts.put("Quicksand", new TPFont("Quicksand", "Quicksand", "QuicksandRegular.ttf"));
        fonts.put("Roboto Slab", new TPFont("Roboto Slab", "Roboto Slab", "RobotoSlabRegular.ttf"));
        fonts.put("Saira", new TPFont("Saira", "Saira ExtraCondensed SemiBold", "SairaExtraCondensedSemiBold.ttf"));
        fonts.put("Shadows Into Light", new TPFont("Shadows Into Light", "Shadows Into Light", "ShadowsIntoLightRegular.ttf"));
        fonts.put("Syne Mono", new TPFont("Syne Mono", "Syne Mono", "SyneMonoRegular.ttf"));


        fonts.put("Exeter", new TPFont("Exeter",  "EBH Alternates", "ebh_alt_regular.ttf"));
        fonts.put("Segment 7", new TPFont("Segment 7", "Segment7", "segment7.otf"));

        fonts.put("VT 323", new TPFont("VT 323", "VT323", "vt323_regular.ttf"));
        fonts.put("Rajdhani", new TPFont("Rajdhani", "Rajdhani", "rajdhani_regular.ttf"));
        fonts.put("D-DIN Pro", new TPFont("D-DIN Pro", "D-DIN-PRO", "ddin_pro_regular.otf"));
        fonts.put("Source Code Pro", new TPFont("Source Code Pro", "Source Code Pro", "sourcecodepro_regular.ttf"));
        fonts.put("Montserrat Alt", new TPFont("Montserrat Alt", "Montserrat Alternates", "montserrat_alt_regular.ttf"));
        fonts.put("Unbounded", new TPFont("Unbounded", "Unbounded", "unbounded_regular.ttf"));
        fonts.put("Fredoka One", new TPFont("Fredoka One", "Fredoka One", "fredoka_one_regular.ttf"));
        fonts.put("Dosis", new TPFont("Dosis", "Dosis", "dosis_regular.ttf"));
        fonts.put("Poiret", new TPFont("Poiret", "Poiret One", "poiret_one_regular.ttf"));
        fonts.put("Khand", new TPFont("Khand", "Khand", "khand_regular.ttf"));
        fonts.put("Noto Sans", new TPFont("Noto Sans", "Noto Sans", "noto_sans_regular.ttf"));
        fonts.put("Electrolize", new TPFont("Electrolize", "Electrolize", "electrolize_regular.ttf"));
        fonts.put("Heebo", new TPFont("Heebo", "Heebo", "heebo_regular.ttf"));
        fonts.put("David Libre", new TPFont("David Libre", "David Libre", "david_libre_regular.ttf"));
        fonts.put("Suez One", new TPFont("Suez One", "Suez One", "suez_one_regular.ttf"));

    }

    /**
     * Scans every entry instead of calling get, so "open sans" still matches "Open Sans". It
     * returns the family name, e.g. "Saira" gives "Saira ExtraCondensed SemiBold".
     */
    public static String translateFontSimpleNameToCssName(String simpleFontFamily) {
        for(Map.Entry<String, TPFont> pair : fonts.entrySet()) {
            if (pair.getKey().equalsIgnoreCase(simpleFontFamily)) {
                return pair.getValue().getFullName();
            }
        }
        // Unknown names, null and DEFAULT all end here, since equalsIgnoreCase returns false for
        // null.
        return "Roboto";
    }

    /**
     * Builds a fresh list on each call, so callers can change it without touching the registry.
     */
    public static ArrayList<String> getAvailableFontsInSimpleNames() {
        ArrayList<String> listOfFonts = new ArrayList<>();
        for (String simplename : fonts.keySet()) {
            listOfFonts.add(simplename);
        }

        // Add a special name as the first entry in the list, which
        // a normal font will never be called.
        // Such "fonts" do not need to correspond to a TPFont class.
        Collections.sort(listOfFonts);
        // Inserted after sorting so the marker stays at index 0 rather than being sorted in among
        // the real names.
        listOfFonts.add(0, DEFAULT);
        return listOfFonts;
    }

    /**
     * Uses the same scan as the CSS translation but returns the stored TPFont itself, so its
     * setters change the registry entry for every caller; callers must handle null.
     */
    public static TPFont getFontByFamilyName(String fontFamily) {
        for(Map.Entry<String, TPFont> pair : fonts.entrySet()) {
            if (pair.getKey().equalsIgnoreCase(fontFamily)) {
                return pair.getValue();
            }
        }
        return null;
    }
}
