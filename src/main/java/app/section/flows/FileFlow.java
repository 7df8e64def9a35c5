/*
 * Keeps the list of file flows in preferences as a JSON array of id and title entries, and mirrors
 * that list into the operating system's file context menu. Adding or removing an entry saves the
 * array first. Then, on Windows, the registry is rewritten from the whole saved list, and on macOS
 * a message is posted over PubSub. Every method re-reads the array from preferences, so the stored
 * string is the only shared state.
 */
package app.section.flows;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.section.flows.msg.MacFileFlowEventMsg;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileFlow {
    public static final int FILEFLOW_ERR_EXISTS_ALREADY = 0x0000000A;
    /**
     * Returned by addFlow when the registry rewrite throws, whereas 0 means success.
     */
    public static final int FILEFLOW_ERR_CANT_UPDATE_REGISTRY = 0x0000000B;

    /**
     * The keys hold a shell verb for any file, a shell verb for folders, and the shared submenu
     * whose subkeys are the individual flows.
     */
    private static final String FILE_REG_KEY = "HKEY_CURRENT_USER\\Software\\Classes\\*\\shell\\TouchPortal";
    private static final String FOLDER_REG_KEY = "HKEY_CURRENT_USER\\Software\\Classes\\Directory\\shell\\TouchPortal";
    private static final String SUBMENU_REG_KEY = "HKEY_CURRENT_USER\\Software\\Classes\\TouchPortal\\shell";

    /**
     * Deletes all three keys and then recreates the file and folder verbs, each pointing at the
     * submenu through ExtendedSubCommandsKey. Every reg call is awaited, so the deletes finish
     * before the adds. Exit codes are not checked, so a missing key does not stop the rebuild.
     */
    public static void updateRegistry() throws IOException, InterruptedException {
        new ProcessBuilder("reg", "delete", FILE_REG_KEY, "/f").inheritIO().start().waitFor();
        new ProcessBuilder("reg", "delete", FOLDER_REG_KEY, "/f").inheritIO().start().waitFor();
        new ProcessBuilder("reg", "delete", SUBMENU_REG_KEY, "/f").inheritIO().start().waitFor();

        new ProcessBuilder("reg", "add", FILE_REG_KEY, "/ve", "/t", "REG_SZ", "/d", "Touch Portal", "/f").inheritIO().start().waitFor();
        new ProcessBuilder("reg", "add", FILE_REG_KEY, "/v", "MUIVerb", "/t", "REG_SZ", "/d", "Touch Portal", "/f").inheritIO().start().waitFor();
        new ProcessBuilder("reg", "add", FILE_REG_KEY, "/v", "ExtendedSubCommandsKey", "/t", "REG_SZ", "/d", "TouchPortal", "/f").inheritIO().start().waitFor();

        new ProcessBuilder("reg", "add", FOLDER_REG_KEY, "/ve", "/t", "REG_SZ", "/d", "Touch Portal", "/f").inheritIO().start().waitFor();
        new ProcessBuilder("reg", "add", FOLDER_REG_KEY, "/v", "MUIVerb", "/t", "REG_SZ", "/d", "Touch Portal", "/f").inheritIO().start().waitFor();
        new ProcessBuilder("reg", "add", FOLDER_REG_KEY, "/v", "ExtendedSubCommandsKey", "/t", "REG_SZ", "/d", "TouchPortal", "/f").inheritIO().start().waitFor();

        new ProcessBuilder("reg", "add", SUBMENU_REG_KEY, "/ve", "/t", "REG_SZ", "/d", "Touch Portal", "/f").inheritIO().start().waitFor();

        // Each flow with both a title and an id gets a submenu subkey named by its id and labelled
        // with its title, plus a command subkey.
        JSONArray triggers = getFlows();
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject obj = triggers.getJSONObject(i);
            if (obj != null && obj.has("title") && obj.has("id")) {
                String title = obj.getString("title");
                String id = obj.getString("id");
                String executeCommand = "flow_" + obj.getString("id");
                new ProcessBuilder("reg", "add", SUBMENU_REG_KEY + "\\" + id, "/ve", "/t", "REG_SZ", "/d", title, "/f").inheritIO().start().waitFor();

                // %%1 becomes %1, which the shell replaces with the clicked item's path. The
                // escaped quotes leave each part quoted in the stored value, so for id 7 the value
                // reads "<exe>" "flow_7" "%1".
                String command = String.format("\\\"%s\\\" \\\"" + executeCommand + "\\\" \\\"%%1\\\"", Tools.getValidApplicationExe());
                new ProcessBuilder("reg", "add", SUBMENU_REG_KEY + "\\" + id + "\\" + "command", "/ve", "/t", "REG_SZ", "/d", command, "/f").inheritIO().start().waitFor();
            }
        }


    }

    /**
     * Appends the flow's own id and name without checking for an existing entry, and saves before
     * touching the OS, so the saved list keeps the entry even if the registry update fails. The id
     * argument is only sent in the macOS message.
     */
    public static int addFlow(String id, FlowTemplate flow) {
        JSONArray array = getFlows();

        JSONObject newFileFlow = new JSONObject();
        newFileFlow.put("id", "" + flow.getId());
        newFileFlow.put("title", flow.getName());

        array.put(newFileFlow);
        Pref.get().saveFileFlow(array.toString());
        if (OSUtils.isWindowsOs()) {
            try {
                updateRegistry();
            } catch (Exception e) {
                Logger.get().logError("System", "Could not update the File Flow in windows registry. Changes are not applied: " + e.getMessage());
                return FILEFLOW_ERR_CANT_UPDATE_REGISTRY;
            }
        } else if (OSUtils.isMacOs()) {
            PubSub.get().post(new MacFileFlowEventMsg("addFileFlow", id));
        }

        return 0;
    }

    /**
     * Ids are compared case-insensitively, and if several match, only the last one is removed.
     * When nothing matches, nothing is saved or sent, and a failed registry rewrite is only
     * logged.
     */
    public static void removeFlow(String id) {
        int removeIndex = -1;
        JSONArray array = getFlows();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj != null) {
                String objId = obj.optString("id", "");
                if (objId.equalsIgnoreCase(id)) {
                    removeIndex = i;
                }
            }
        }
        if (removeIndex > -1) {
            array.remove(removeIndex);
            Pref.get().saveFileFlow(array.toString());
            if (OSUtils.isWindowsOs()) {
                try {
                    updateRegistry();
                } catch (Exception e) {
                    Logger.get().logError("System", "Could not update the File Flow in windows registry. Changes are not applied.");
                }
            } else if (OSUtils.isMacOs()) {
                PubSub.get().post(new MacFileFlowEventMsg("removeFileFlow", id));
            }
        }
    }

    /**
     * Null or blank data yields an empty array; any other data is parsed, so malformed JSON throws
     * from the org.json parser.
     */
    private static JSONArray getFlows() {
        String data = Pref.get().getFileFlows();
        if (data != null && !data.isBlank()) {
            return new JSONArray(data);
        } else {
            return new JSONArray();
        }
    }

    public static String sanitizeFlowName(String name) {
        return name;
    }

    /**
     * Entries without an id compare as an empty string.
     */
    public static boolean isFileFlow(String flowId) {
        JSONArray array = getFlows();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj != null) {
                String objId = obj.optString("id", "");
                if (objId.equalsIgnoreCase(flowId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateMacOsQuickActions() {
        Logger.get().log("Services", "Send all file flows to be set up as quick actions.");
        //send entire list at once
        JSONArray array = getFlows();
        PubSub.get().post(new MacFileFlowEventMsg("addAllFileFlows", array));
    }
}
