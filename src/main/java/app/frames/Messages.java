/*
 * Looks up translated UI strings in the app.frames.messages resource bundle for the shared
 * currentLocale, and reports how complete the translation file for a language is. Both getString
 * forms return the key wrapped in exclamation marks when the lookup fails. The percentage methods
 * compare the line count of a language file with that of the base file, and cache the base count
 * in a static field on first success.
 */
package app.frames;

import app.core.logging.Logger;
import app.utils.FileUtil;
import app.utils.Tools;

import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "app.frames.messages"; //$NON-NLS-1$

    /**
     * Read on every lookup, so changing it affects all later getString calls.
     */
    public static Locale currentLocale = Locale.ENGLISH;

    /**
     * Base-file count, filled lazily; it stays below 1 until a read succeeds, so each call retries
     * until then.
     */
    private static int englishTranslationsCount = 0;

    private Messages() {

    }

    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME, currentLocale).getString(key);
        } catch (MissingResourceException e) {
            // Also catches a missing bundle, because getBundle throws the same exception; for
            // example, key Foo.bar yields !Foo.bar!.
            return '!' + key + '!';
        }
    }


    /**
     * Replaces $1, $2 and so on with the arguments in order; "Copied $1 of $2" with 3 and 5 gives
     * "Copied 3 of 5". Placeholders without a matching argument stay as they are.
     */
    public static String getString(String key, String... val) {
        try {
            String result = ResourceBundle.getBundle(BUNDLE_NAME, currentLocale).getString(key);
            int count = 1;
            for(String value : val) {
                result = result.replace("$" + count, value);
                count++;
            }
            return result;
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static int getTranslationPercentage(Locale locale) {

        if(englishTranslationsCount < 1) {
            //Retrieve base-language information
            InputStream inputStream = Tools.getJarTextFileInputStream("/app/frames/messages.properties");
            if(inputStream != null) {
                englishTranslationsCount = FileUtil.countLinesFromInputStream(inputStream);
            }else {
                Logger.get().logError("System", "Could not retrieve base-language information...");
            }
        }


        //Fetch current language information if available, else return -1
        InputStream inputStream = Tools.getJarTextFileInputStream("/app/frames/messages_" + locale.getLanguage().toLowerCase() + ".properties");
        if(inputStream != null) {
            int count = FileUtil.countLinesFromInputStream(inputStream);

            // Rounds up: 150 lines against 200 gives 75, and 151 gives 76.
            return (int)(Math.ceil(((double)count / (double)englishTranslationsCount) * 100));
        }else {
            return -1;
        }

    }

    /**
     * Same calculation as getTranslationPercentage, returned as text, with ???% when the language
     * has no file.
     */
    public static String getTranslationPercentageString(Locale locale) {

        if(englishTranslationsCount < 1) {
            //Retrieve base-language information
            InputStream inputStream = Tools.getJarTextFileInputStream("/app/frames/messages.properties");
            if(inputStream != null) {
                englishTranslationsCount = FileUtil.countLinesFromInputStream(inputStream);
            }else {
                Logger.get().logError("System", "Could not retrieve base-language information...");
            }
        }


        //Fetch current language information if available, else return "???%"
        InputStream inputStream = Tools.getJarTextFileInputStream("/app/frames/messages_" + locale.getLanguage().toLowerCase() + ".properties");
        if(inputStream != null) {
            int count = FileUtil.countLinesFromInputStream(inputStream);

            int percentage = (int)(Math.ceil(((double)count / (double)englishTranslationsCount) * 100));
            return percentage + "%";
        }else {
            return "???%";
        }

    }

}
