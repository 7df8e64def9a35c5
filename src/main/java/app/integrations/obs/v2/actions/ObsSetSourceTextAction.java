/*
 * Sends text to a named OBS source and gives the editor a text area that grows with its content.
 * The constructor seeds empty source and text values. doAction resolves state placeholders in the
 * text against the current local states before sending it. getActionLayout builds the container
 * once and reuses it on later calls. The text area reports each new height through a callback into
 * adjustHeights, which resizes both labels to match and records the height in currentHeight so a
 * rebuilt view can restore it.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.JavaFXUtils;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class ObsSetSourceTextAction extends BaseAction {

    public static final String TYPE = "OBS_SET_SOURCE_TEXT";
    public static final HashSet<Integer> IS_ALLOWED_IN;
    private static final String KEY_SOURCE = "kS";
    private static final String KEY_TEXT = "kT";

    /**
     * These views are set only inside getActionLayout, so adjustHeights null-checks each one
     * before use.
     */
    private Label prefixSource;
    private Label prefixText;
    private TextAreaWithTag textarea;

    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsSetSourceTextAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_set_source_text"));
        setInfo("kMN", Messages.getString("ObsAction.title_set_source_text"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 23);
        setInfo("link_ref", "set-source-text");

        addData(KEY_SOURCE, "");
        addData(KEY_TEXT, "");
    }

    @Override
    public void doAction(LocalStates localState) {
        // Replacement runs per execution, so the same stored text can produce different output as
        // local states change.
        String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localState);
        Obs.get().getSourceByName((String) getData(KEY_SOURCE)).doSetText(text);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // On a repeat call the cached container is returned, but the saved height is applied again
        // first so the labels and text area stay in step.
        if (container != null) {
            adjustHeights(currentHeight);
            return container;
        }
        container = new InlineActionContainer(this);

        prefixSource = container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetSourceTextAction.source_prefix"));
        // Unlike the image and video actions, every source is listed here, not a filtered subset.
        DropDownMultiLevel sourceList = container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SOURCE), Obs.get().getSourcesStrings(), (newValue) -> {
            updateData(KEY_SOURCE, (String) newValue);
        });
        // When the list sits in a StackPane, it is pinned to the top with a 5 px top margin so it
        // lines up with the label instead of centering in a tall row.
        if (sourceList.getParent() != null && sourceList.getParent() instanceof StackPane) {
            StackPane parent = (StackPane) sourceList.getParent();
            parent.setAlignment(Pos.TOP_CENTER);
            StackPane.setMargin(sourceList, new Insets(5, 0, 0, 0));
        }

        prefixText = container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSetSourceTextAction.text_prefix"));
        HBox view = container.addTextArea(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT), (newValue) -> {
            updateData(KEY_TEXT, newValue);
        }, (newHeight) -> adjustHeights(newHeight), true);
        if (view instanceof TextAreaWithTag) {
            textarea = (TextAreaWithTag) view;
        }

        if(prefixText != null){
            // Each label first gets its current height plus 3; adjustHeights later replaces this
            // with the text height plus 13.
            JavaFXUtils.setNodeExactHeight(prefixText, (int) prefixText.getHeight() + 3);
        }
        if(prefixSource != null){
            JavaFXUtils.setNodeExactHeight(prefixSource, (int) prefixSource.getHeight() + 3);
        }

        // Deferred to a later FX pass so the text area exists when its scroll bar is turned off;
        // then currentHeight is applied, which is 27 on a first build.
        Platform.runLater(() -> {
            if(textarea != null) {
                textarea.disableVerticalScrollBar();
                adjustHeights(currentHeight);
            }
        });

        return container;
    }

    //Processing -------------------------------------------------------------------------------------------------------------------------------

    private int currentHeight = 27;

    /**
     * Labels are kept 13 px taller than the text area. For example, a reported height of 27 sets
     * the text area to 27 and both labels to 40, and 60 sets them to 60 and 73.
     */
    private void adjustHeights(int newHeight) {
        if (prefixText != null) {
            JavaFXUtils.setNodeExactHeight(prefixText, newHeight + 13);
        }
        if (prefixSource != null) {
            JavaFXUtils.setNodeExactHeight(prefixSource, newHeight + 13);
        }
        if (textarea != null) {
            JavaFXUtils.setNodeExactHeight(textarea, newHeight);
        }
        currentHeight = newHeight;
    }

}
