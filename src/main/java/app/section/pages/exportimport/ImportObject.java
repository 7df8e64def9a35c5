/*
 * Holds one entry of an import list: a display name, a type code from the TYPE_ constants, the
 * chosen OPTION_ code, and two untyped payloads, obj and rawObj. ImportPagesTreeCell reads type,
 * name and isUnique to draw the row, and writes optionSelected back when the user picks an option.
 * The strip methods rewrite name in place and can be called in any order.
 */
package app.section.pages.exportimport;

public class ImportObject {

    public static final int TYPE_OBJECT_PAGE = 0;
    public static final int TYPE_OBJECT_FLOW = 1;
    public static final int TYPE_OBJECT_VALUE = 2;
    public static final int TYPE_OBJECT_ICON = 3;
    public static final int TYPE_OBJECT_EXT_IMAGE = 10;
    public static final int TYPE_OBJECT_EXT_AUDIO = 11;
    public static final int TYPE_OBJECT_EXT_TEXT = 12;
    public static final int TYPE_OBJECT_EXT_SCRIPT = 13;
    public static final int TYPE_OBJECT_EXT_MISC = 14;

    /**
     * Marks a group header row rather than an importable object; the tree cell then reads obj as
     * an Integer child count.
     */
    public static final int TYPE_COLLECTION_PARENT = 99;

    public static final int OPTION_ADD = 0;
    public static final int OPTION_OVERWRITE = 1;
    public static final int OPTION_DO_NOT_IMPORT = 2;

    private String name = "Import Object";
    /**
     * Defaults of 0 mean TYPE_OBJECT_PAGE and OPTION_ADD.
     */
    private int type = 0;
    private int optionSelected = 0;
    private Object obj = null;
    private Object rawObj = null;
    private boolean isUnique = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOptionSelected() {
        return optionSelected;
    }

    public void setOptionSelected(int optionSelected) {
        this.optionSelected = optionSelected;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public Object getRawObj() {
        return rawObj;
    }

    public void setRawObj(Object rawObj) {
        this.rawObj = rawObj;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setIsUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }


    /**
     * Every occurrence is removed, not only a leading one, and both separator forms are handled.
     * For example, "externalAudio\\beep.wav" and "externalAudio/beep.wav" both become "beep.wav".
     * Matching is case-sensitive.
     */
    public void stripExternalPathsFromName() {
        name = name.replace("externalImages\\", "")
                .replace("externalAudio\\", "")
                .replace("externalTexts\\", "")
                .replace("externalScripts\\", "")

                .replace("externalImages/", "")
                .replace("externalAudio/", "")
                .replace("externalTexts/", "")
                .replace("externalScripts/", "")

                .replace("misc/", "")
                .replace("misc\\", "");
    }

    public void stripIconPathsFromName() {
        name = name.replace("icons\\", "")
                .replace("icons/", "");
    }
}
