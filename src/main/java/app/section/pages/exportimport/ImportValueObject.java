/*
 * Records how one imported value was renamed to keep it unique: its old and new code (the
 * ${value:id} text used in page data), old and new id, and old and new name. ImportPagesWizardStage
 * replaces the codes in the raw page text, ImportTools remaps the ids held by actions and events,
 * and TemplatePage skips these ids when looking for plug-in states.
 */
package app.section.pages.exportimport;

public class ImportValueObject {
    private String oldCode;
    private String newCode;
    private String oldId;
    private String newId;
    private String oldName;
    private String newName;

    public ImportValueObject() {
    }

    public void setCodes(String oldCode, String newCode) {
        this.oldCode = oldCode;
        this.newCode = newCode;
    }

    public void setIds(String oldId, String newId) {
        this.oldId = oldId;
        this.newId = newId;
    }

    public void setNames(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    public String getOldCode() {
        return oldCode;
    }

    public String getNewCode() {
        return newCode;
    }

    public String getOldId() {
        return oldId;
    }

    public String getNewId() {
        return newId;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }
}
