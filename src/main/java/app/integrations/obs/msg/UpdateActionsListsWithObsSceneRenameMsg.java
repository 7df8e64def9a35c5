/*
 * Tells open action editors that an OBS scene was renamed, with the old and the new name, so the
 * actions they show can follow the new name.
 */
package app.integrations.obs.msg;

public class UpdateActionsListsWithObsSceneRenameMsg {

    private String oldName = "";
    private String newName = "";

    public UpdateActionsListsWithObsSceneRenameMsg(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }
}
