/*
 * Copies configurable text to the system clipboard. The text lives in the data entry "kT", edited
 * through a text area in the inline layout and written back on every change. When run, state
 * placeholders are replaced using the given local states and the result is placed on the clipboard
 * on the JavaFX application thread. The layout keeps its prefix label and text area in fields so
 * adjustHeights can resize both whenever the text area reports a new height. It also remembers
 * that height for the next rebuild.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Copies the text to the system clipboard.
 *
 */
public class SetClipboardContentAction extends BaseAction {

    /** serialVersionUID. */
    private static final long serialVersionUID = -6747413436726026631L;

    /** The Constant TYPE. */
    public static final String TYPE = "VALUE_TO_CLIPBOARD_ACTION";

    /** The Constant IS_ALLOWED_IN. */
    public static final HashSet<Integer> IS_ALLOWED_IN;

    static {
        IS_ALLOWED_IN = new HashSet<Integer>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /** Constant for the data key kT */
    private static final String KEY_TEXT = "kT";

    /** Prefix before the content */
    private Label prefixText;

    /** textarea holding the content */
    private TextAreaWithTag textarea;

    /** The current height. */
    private int currentHeight = 27;

    /**
     * Instantiates a new set clipboard content action.
     */
    public SetClipboardContentAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_set_clipboard_content"));
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_set_clipboard_content"));
        setInfo("kCI", 5002);
        setInfo("kColorIndex", 2);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "set_clipboard_content");
        // Seeds the text entry with an empty string, so a fresh action copies empty text until the
        // user types something.
        addData(KEY_TEXT, "");
    }

    @Override
    public String getDescription(int model) {
        return "Set Clipboard content";
    }

    @Override
    public void doAction(LocalStates localStates) {

        String valueToWrite = (String) getData(KEY_TEXT);

        // replace state placeholders with their current values
        valueToWrite = StateStore.formatWithStateReplacement(valueToWrite, localStates);

        // The lambda needs an effectively final copy because valueToWrite is reassigned above.
        final String finalValueToWrite = valueToWrite;
        // JavaFX clipboard access must happen on the FX application thread, so the write is
        // queued; doAction returns before the clipboard actually changes.
        Platform.runLater(() -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();

            ClipboardContent content = new ClipboardContent();
            content.putString(finalValueToWrite);

            clipboard.setContent(content);
        });

    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        InlineActionContainer pane = new InlineActionContainer(this);
        prefixText = pane.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetClipboardContentAction.prefix"));

        // The first callback stores each edit into "kT"; the second receives the text area's new
        // height and resizes both rows through adjustHeights.
        HBox textareaRegion = pane.addTextArea(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT), newvalue -> {
            updateData(KEY_TEXT, newvalue);
        }, newheight -> {
            adjustHeights(newheight);
        }, true);

        // The returned box is kept as the text area only when it is a TextAreaWithTag; otherwise
        // the field keeps its previous value and adjustHeights skips a null one.
        if (textareaRegion instanceof TextAreaWithTag) {
            textarea = (TextAreaWithTag) textareaRegion;
        }

        if (prefixText != null) {
            JavaFXUtils.setNodeExactHeight(prefixText, (int) prefixText.getHeight() + 3);
        }

        // Applies the last known height, 27 on a fresh instance, giving a 40 high prefix row and a
        // 27 high text area; after a resize the stored value is reused on rebuild.
        adjustHeights(currentHeight);

        return pane;
    }

    /**
     * Updates the row heights for the items on the ui.
     *
     * @param newheight the newheight
     */
    private void adjustHeights(int newheight) {
        // The prefix row is kept 13 units taller than the text area; for example, a 50 high text
        // area gives a 63 high label.
        if (prefixText != null)
            JavaFXUtils.setNodeExactHeight(prefixText, newheight + 13);
        if (textarea != null)
            JavaFXUtils.setNodeExactHeight(textarea, newheight);

        // Stored so the next getActionLayout call restores the same height.
        this.currentHeight = newheight;
    }

}
