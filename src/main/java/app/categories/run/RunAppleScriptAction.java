/*
 * Action that runs AppleScript text on macOS after resolving state placeholders. The script lives
 * in the data map under kS. The inline layout pairs a prefix label with a resizable text area, and
 * adjustHeights keeps the two aligned as the area grows. If the script cannot be run, a
 * confirmation dialog is shown.
 */
package app.categories.run;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.os.macos.AppleFunctions;
import app.utils.JavaFXUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import javax.swing.JOptionPane;

public class RunAppleScriptAction extends BaseAction {

    public static String TYPE = "RUN_APPLE_SCRIPT_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private static final String KEY_SCRIPT = "kS";
    private Label prefix;
    private TextAreaWithTag textarea;

    public RunAppleScriptAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "Run Apple Script");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_run_apple_script"));
        setInfo("kCI", 1);
        setInfo("kColorIndex", 2);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "run_apple_script");
        addData(KEY_SCRIPT, "");
    }

    @Override
    public void doAction(LocalStates localStates) {
        String script = StateStore.formatWithStateReplacement((String) getData(KEY_SCRIPT), localStates);
        // The check comes after replacement, so a script that becomes empty once placeholders are
        // resolved is also logged and skipped.
        if (Tools.isNullOrEmpty(script)) {
            Logger.get().logError("Actions", "Cannot run an empty Apple script.");
            return;
        }
        // fix newlines
        script = script.replace(System.lineSeparator(), "\n");
        // The boolean result from runAppleScript decides whether the dialog appears, and the Swing
        // dialog has no owner window.
        if (!AppleFunctions.runAppleScript(script)) {
            JOptionPane.showConfirmDialog(null, "AppleScript can not be run, is Applescript installed on your mac? Please install AppleScript.");
        }
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        // The label and text area are kept in fields so the height callback can resize them later.
        this.prefix = container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("RunAppleScriptAction.run_script_prefix"));
        HBox view = container.addTextArea(InlineActionContainer.SECTION_END,
                (String)getData(KEY_SCRIPT),
                newvalue -> updateData(KEY_SCRIPT, newvalue),
                height -> adjustHeights(height),
                true);
        // The cast is guarded, so if the returned box is not a TextAreaWithTag, only the label is
        // resized.
        if (view instanceof TextAreaWithTag) {
            this.textarea = ((TextAreaWithTag)view);
        }
        return container;
    }

    private void adjustHeights(int newHeight) {
        if (this.prefix != null) {
            // The label is kept 13 pixels taller than the text area, e.g. a 60-pixel area gives a
            // 73-pixel label.
            JavaFXUtils.setNodeExactHeight(this.prefix, newHeight + 13);
        }
        if (this.textarea != null) {
            JavaFXUtils.setNodeExactHeight(this.textarea, newHeight);
        }
    }

}
