/*
 * Action that opens a folder with the desktop's default handler. Its path is kept in the base
 * class data map under KEY_PATH rather than in a field. The constructor registers its info entries
 * and an empty path, getDescription shows the path with placeholders resolved without states, and
 * the inline layout binds a folder editor to the same data key.
 */
package app.categories.run;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.awt.Desktop;
import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OpenFolderAction extends BaseAction {

    private static final long serialVersionUID = -6419368557025535879L;

    public static final String TYPE = "OPEN_FOLDER_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private final static String KEY_PATH = "KEY_PATH";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public OpenFolderAction()  {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Open Folder");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_open_folder"));
        setInfo("kCI", 1);
        setInfo("kColorIndex", 5);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "open_folder");
        addData(KEY_PATH, "");
    }

    @Override
    public String getDescription(int type) {
        // Null states are passed, so the description shows the path formatted without any run-time
        // state values.
        String folderPathTagged = StateStore.formatWithStateReplacement((String) getData(KEY_PATH), null);
        return "(" + getInfo("kName") + ") " + folderPathTagged;
    }

    @Override
    public void doAction(LocalStates localStates) {
        try {
            String folderPathTagged = StateStore.formatWithStateReplacement((String) getData(KEY_PATH), localStates);
            // Any failure while resolving or opening the path, such as a missing folder or an
            // unsupported desktop, ends in the catch below and is only logged.
            Desktop.getDesktop().open(new File(folderPathTagged));
        } catch (Exception e) {
            Logger.get().logError("Actions", "Could not open folder. Error: " + e.getMessage());
        }
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_open_folder"));
        // Edits write straight back into the data map, so doAction and getDescription read the new
        // path without further syncing.
        container.addFolderValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_PATH), newValue -> updateData(KEY_PATH, (String)newValue));
        return container;
    }
}
