/*
 * Lists the importable asset kinds, each with a display name, file extension and numeric key, and
 * looks a kind up by key or by extension. It also tests a path's suffix and checks a preferences
 * entry for an existing association.
 */
package app.core.fileassociation;

import java.util.prefs.Preferences;

public enum FileAssociationType {

    /**
     * NOT_SET is the fallback for both lookups; its empty extension only matches an empty search
     * string.
     */
    NOT_SET("Not Set Association", "", -1),
    TPP("Touch Portal Plugin", "tpp", 0),
    TPZ("Touch Portal Page", "tpz", 1),
    /**
     * Key 11 breaks the otherwise 0 to 5 sequence, so keys cannot be used as ordinals.
     */
    TPZ2("Touch Portal Page v2", "tpz2", 11),
    TPB("Touch Portal Button", "tpb", 2),
    TPI("Touch Portal Iconpack", "tpi", 3),
    TPF("Touch Portal Flow", "tpf", 4),
    TPE("Touch Portal Event", "tpe", 5);
    

    private final String name, extension;
    private final int key;

    private FileAssociationType(String name, String extension, int key) {
        this.name = name;
        this.key = key;
        this.extension = extension;
    }

    public String getName() {
        return this.name;
    }

    public int getKey() {
        return this.key;
    }

    public String getExtension() {
        return this.extension;
    }

    public static FileAssociationType fromKey(int key) {
        for (FileAssociationType a : values()) {
            if (a.getKey() == key) {
                return a;
            }
        }
        return NOT_SET;
    }
    
    /**
     * Matching ignores case, so "TPZ" finds TPZ; a null argument returns NOT_SET, because
     * equalsIgnoreCase(null) is false.
     */
    public static FileAssociationType fromExtension(String extension) {
        for (FileAssociationType a : values()) {
            if (a.getExtension().equalsIgnoreCase(extension)) {
                return a;
            }
        }
        return NOT_SET;
    }

    boolean is(String file) {
        return file.endsWith("." + this.extension);
    }

    // Looks up the associated application for this extension in the user preferences
    boolean isSupported() {
        // Reads the default ("") entry of a user preferences node named after the extension; any
        // non-null value counts as associated.
        Preferences prefs = Preferences.userRoot().node("HKEY_CLASSES_ROOT\\." + this.extension);
        final String value = prefs.get("", null);
        if (value != null) {
            System.out.println("." + this.extension + " files are associated with " + value);
            return true;
        }
        System.out.println("." + this.extension + " files are not associated with any application.");
        return false;
    }

}
