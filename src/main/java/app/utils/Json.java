/*
 * Extends org.json's JSONObject with getters that fall back to a default for absent keys, and a
 * translated-string lookup keyed by the user's language preference.
 */
package app.utils;

import app.core.utilities.Pref;

import java.util.Locale;

import org.json.JSONObject;

public class Json extends JSONObject {

    public Json(String jsonString) {
        super(jsonString);
    }

    // wrappers to provide defaults if key doesn't exist
    public int getInt(String key, int defaultValue) {
        // Only absence triggers the default: a key that exists with a non-numeric value still
        // makes getInt throw JSONException.
        if (has(key)) {
            return getInt(key);
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (has(key)) {
            return getBoolean(key);
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        if (has(key)) {
            return getString(key);
        }
        return defaultValue;
    }

    public Double getDouble(String key, double defaultValue) {
        if (has(key)) {
            return getDouble(key);
        }
        return defaultValue;
    }

    public String getTranslatedString(String key) {
        // get regular name
        String result = optString(key, "");

        // fetch current shortcode
        String currentLanguage = Pref.get().getLanguage();
        Locale locale = Locale.forLanguageTag(currentLanguage);
        // For key "name" and language "de-DE" this checks "name_de"; if that is absent it returns
        // the plain "name" value, or an empty string when that is missing too.
        String languageKey = key + "_" + locale.getLanguage().toLowerCase();

        if (has(languageKey)) {
            result = getString(languageKey);
        }

        return result;
    }

    public static Json fromJsonObject(JSONObject jsonObject) {
        // Copies by serializing and reparsing, so later changes to jsonObject are not seen in the
        // result.
        return new Json(jsonObject.toString());
    }
}
