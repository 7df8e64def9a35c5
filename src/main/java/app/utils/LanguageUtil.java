/*
 * Translates between three forms of a supported language: a tag such as nl-NL, a display name such
 * as Nederlands, and a Locale. Every lookup falls back to English for anything it does not
 * recognise, so callers always get a usable value but cannot tell a miss from a real English
 * choice. getTranslatedNameFromJson does the same suffixed-key lookup as Json.getTranslatedString,
 * for plain JSONObject instances, using the language stored in Pref.
 */
package app.utils;

import app.core.utilities.Pref;

import java.util.Locale;

import org.json.JSONObject;

public class LanguageUtil {

    /* Language Codes */
    public static final String LANGUAGE_ENGLISH = "en-EN";
    public static final String LANGUAGE_DUTCH = "nl-NL";
    public static final String LANGUAGE_FRENCH = "fr-FR";
    public static final String LANGUAGE_SPANISH = "es-ES";
    public static final String LANGUAGE_GERMAN = "de-DE";
    public static final String LANGUAGE_PORTUGESE = "pt-PT";
    public static final String LANGUAGE_TURKISH = "tr-TR";
    public static final String LANGUAGE_RUSSIAN = "ru-RU";
    public static final String LANGUAGE_ITALIAN = "it-IT";
    public static final String LANGUAGE_FINNISH = "fi-FI";

    // Display names
    public static final String LANGUAGE_ENGLISH_STRING = "English";
    /**
     * getLocaleFromString matches these display names exactly and getStringFromLocaleString
     * returns them, so changing one changes what both accept and produce. The two methods
     * round-trip: tag nl-NL gives Nederlands, which gives the nl_NL locale.
     */
    public static final String LANGUAGE_DUTCH_STRING = "Nederlands";
    public static final String LANGUAGE_FRENCH_STRING = "Francais";
    public static final String LANGUAGE_SPANISH_STRING = "Espanol";
    public static final String LANGUAGE_GERMAN_STRING = "Deutsch";
    public static final String LANGUAGE_PORTUGESE_STRING = "Portugu\u00eas";
    public static final String LANGUAGE_TURKISH_STRING = "T\u00fcrk\u00e7e";
    public static final String LANGUAGE_RUSSIAN_STRING = "P\u0443\u0441\u0441\u043a\u0438\u0439";
    public static final String LANGUAGE_ITALIAN_STRING = "Italiano";
    public static final String LANGUAGE_FINNISH_STRING = "Suomalainen";

    // Available locales
    public static final Locale LANGUAGE_ENGLISH_LOCALE = new Locale("en","EN");
    /**
     * getLocaleFromString and getLocaleFromLanguageCode return these shared instances rather than
     * creating new locales.
     */
    public static final Locale LANGUAGE_DUTCH_LOCALE = new Locale("nl","NL");
    public static final Locale LANGUAGE_FRENCH_LOCALE = new Locale("fr","FR");
    public static final Locale LANGUAGE_SPANISH_LOCALE = new Locale("es","ES");
    public static final Locale LANGUAGE_GERMAN_LOCALE = new Locale("de","DE");
    public static final Locale LANGUAGE_PORTUGESE_LOCALE = new Locale("pt","PT");
    public static final Locale LANGUAGE_TURKISH_LOCALE = new Locale("tr","TR");
    public static final Locale LANGUAGE_RUSSIAN_LOCALE = new Locale("ru","RU");
    public static final Locale LANGUAGE_ITALIAN_LOCALE = new Locale("it","IT");
    public static final Locale LANGUAGE_FINNISH_LOCALE = new Locale("fi","FI");

    // get correct locale from language string
    public static Locale getLocaleFromString(String languageName) {
        // The comparison is exact and case-sensitive, so "english" or a name with a trailing space
        // falls through to English, and a null name throws NullPointerException.
        if (languageName.equals(LANGUAGE_ENGLISH_STRING)) {
            return LANGUAGE_ENGLISH_LOCALE;
        } else if (languageName.equals(LANGUAGE_DUTCH_STRING)) {
            return LANGUAGE_DUTCH_LOCALE;
        } else if (languageName.equals(LANGUAGE_FRENCH_STRING)) {
            return LANGUAGE_FRENCH_LOCALE;
        } else if (languageName.equals(LANGUAGE_SPANISH_STRING)) {
            return LANGUAGE_SPANISH_LOCALE;
        } else if (languageName.equals(LANGUAGE_GERMAN_STRING)) {
            return LANGUAGE_GERMAN_LOCALE;
        } else if (languageName.equals(LANGUAGE_PORTUGESE_STRING)) {
            return LANGUAGE_PORTUGESE_LOCALE;
        } else if (languageName.equals(LANGUAGE_TURKISH_STRING)) {
            return LANGUAGE_TURKISH_LOCALE;
        } else if (languageName.equals(LANGUAGE_RUSSIAN_STRING)) {
            return LANGUAGE_RUSSIAN_LOCALE;
        } else if (languageName.equals(LANGUAGE_ITALIAN_STRING)) {
            return LANGUAGE_ITALIAN_LOCALE;
        } else if (languageName.equals(LANGUAGE_FINNISH_STRING)) {
            return LANGUAGE_FINNISH_LOCALE;
        }
        else{
            return LANGUAGE_ENGLISH_LOCALE;
        }
    }

    // get correct string from language locale
    public static String getStringFromLocaleString(String langObjectString) {
        // Only the language subtag is compared, so de-AT and de-DE both give Deutsch. A tag whose
        // language is not listed, such as en or ja-JP, ends in the English default.
        Locale output = Locale.forLanguageTag(langObjectString);
        if (output.getLanguage().equals("nl")) {
            return LANGUAGE_DUTCH_STRING;
        }else if (output.getLanguage().equals("fr")) {
            return LANGUAGE_FRENCH_STRING;
        }else if (output.getLanguage().equals("es")) {
            return LANGUAGE_SPANISH_STRING;
        }else if (output.getLanguage().equals("de")) {
            return LANGUAGE_GERMAN_STRING;
        }else if (output.getLanguage().equals("pt")) {
            return LANGUAGE_PORTUGESE_STRING;
        }else if (output.getLanguage().equals("tr")) {
            return LANGUAGE_TURKISH_STRING;
        }else if (output.getLanguage().equals("ru")) {
            return LANGUAGE_RUSSIAN_STRING;
        }else if (output.getLanguage().equals("it")) {
            return LANGUAGE_ITALIAN_STRING;
        }else if (output.getLanguage().equals("fi")) {
            return LANGUAGE_FINNISH_STRING;
        }else{
            return LANGUAGE_ENGLISH_STRING;
        }

    }

    /**
     * Expects a bare lowercase language code: "de" returns the German locale, but "DE" or "de-DE"
     * match nothing and fall back to English.
     */
    public static Locale getLocaleFromLanguageCode(String code) {
        if (code.equals("nl")) {
            return LANGUAGE_DUTCH_LOCALE;
        }else if (code.equals("fr")) {
            return LANGUAGE_FRENCH_LOCALE;
        }else if (code.equals("es")) {
            return LANGUAGE_SPANISH_LOCALE;
        }else if (code.equals("de")) {
            return LANGUAGE_GERMAN_LOCALE;
        }else if (code.equals("pt")) {
            return LANGUAGE_PORTUGESE_LOCALE;
        }else if (code.equals("tr")) {
            return LANGUAGE_TURKISH_LOCALE;
        }else if (code.equals("ru")) {
            return LANGUAGE_RUSSIAN_LOCALE;
        }else if (code.equals("it")) {
            return LANGUAGE_ITALIAN_LOCALE;
        }else if (code.equals("fi")) {
            return LANGUAGE_FINNISH_LOCALE;
        }else {
            return LANGUAGE_ENGLISH_LOCALE;
        }
    }


    public static String getTranslatedNameFromJson(JSONObject json, String key) {
        // get regular name
        String result = json.optString(key, "");

        // fetch current shortcode
        String currentLanguage = Pref.get().getLanguage();
        Locale locale = Locale.forLanguageTag(currentLanguage);
        // With the preference de-DE and key "title", a value under "title_de" wins; otherwise the
        // plain "title" value is returned, or an empty string if neither key exists.
        String languageKey = key + "_" + locale.getLanguage().toLowerCase();

        if (json.has(languageKey)) {
            result = json.getString(languageKey);
        }

        return result;
    }

}
