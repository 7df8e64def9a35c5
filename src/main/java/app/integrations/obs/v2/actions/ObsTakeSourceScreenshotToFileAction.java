/*
 * Defines an action that asks the OBS connection to save a screenshot of a chosen scene or source
 * to a file. The constructor seeds four data entries: source name, file path, format and quality.
 * The inline editor writes the user's choices back into those same entries. At run time doAction
 * reads them, resolves state placeholders in the file path against the local states, and hands
 * everything to Obs.takeScreenShot. getDescription builds a readable summary from the same
 * entries, without local states.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class ObsTakeSourceScreenshotToFileAction extends BaseAction {

    private static final long serialVersionUID = -6823775214147447347L;
    /**
     * Filled once by the static block below and never changed in this class.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    public static final String TYPE = "ON_SOURCE_OUTPUT_TO_FILE";
    /**
     * Each key is the only link between the constructor defaults, the getters and the editor
     * callbacks. All of them read or write the entry by this exact string, so they must stay in
     * step.
     */
    private static final String KEY_SOURCE_NAME = "kS";
    private static final String KEY_FORMAT = "kT";
    private static final String KEY_QUALITY = "kQ";
    private static final String KEY_FILE = "kF";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsTakeSourceScreenshotToFileAction() {
        // General & Typical Properties setup
        setInfo("kActionType", TYPE);
        setInfo("kName", "OBS source screenshot to File");
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // Tutorial Reference
        setInfo("link_ref", "obs-take-screenshot-to-file");

        // Defaults are an empty source and file, PNG and 100. Quality is stored as an int, which
        // the (int) casts further down rely on.
        addData(KEY_SOURCE_NAME, "");
        addData(KEY_FILE, "");
        addData(KEY_FORMAT, "PNG");
        addData(KEY_QUALITY, 100);
    }

    @Override
    public String getDescription(int deviceType) {
        String sourcename = (String) getData(KEY_SOURCE_NAME);
        String format = (String) getData(KEY_FORMAT);
        // Placeholders are resolved with null local states here, unlike doAction, so the summary
        // shows only what can be filled in without a trigger context.
        String file = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), null);
        // The cast holds because both the constructor and the quality callback only ever store
        // ints under this key.
        int quality = (int) getData(KEY_QUALITY);
        return "Screenshot of '" + sourcename + "' in format " + format + " and quality of " + quality + "% to " +
                StateStore.formatWithStateReplacement(file, null);
    }

    @Override
    public void doAction(LocalStates localStates) {
        String sourcename = (String) getData(KEY_SOURCE_NAME);
        // Only the file path is resolved against the local states at run time, so it can vary per
        // trigger. Source name, format and quality are sent exactly as stored.
        String file = StateStore.formatWithStateReplacement((String) getData(KEY_FILE), localStates);
        String format = (String) getData(KEY_FORMAT);
        int quality = (int) getData(KEY_QUALITY);

        Obs.get().takeScreenShot(sourcename, file, format, quality);
    }

    @Override
    public HBox getActionLayout(int boxNumber, int topInset, int bottomInset, int radiusLeftTop, int radiusLeftBottom) {
        // The editor is built once and cached in container. Later calls return it unchanged and
        // ignore their arguments.
        if (container != null) {
            return container;
        }

        // Get Sources
        // Get the Source Names
        ArrayList<String> sources = new ArrayList<>();
        // The list order is scenes, then sources, then three localized special entries. Whichever
        // text the user picks is stored verbatim as the source name.
        sources.addAll(Obs.get().getScenesStrings());
        sources.addAll(Obs.get().getSourcesStrings());
        sources.add(Messages.getString("OnSourceOutputToIconEvent.current_scene"));
        sources.add(Messages.getString("OnSourceOutputToIconEvent.current_preview_scene"));
        sources.add(Messages.getString("OnSourceOutputToIconEvent.previous_scene"));

        // Get Formats
        ArrayList<String> formats = new ArrayList<>();
        // Formats are stored as plain strings. The separate extension list below only filters the
        // file picker and is not tied to the chosen format.
        formats.add("PNG");
        formats.add("BMP");

        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("*.png");
        extensions.add("*.bmp");

        ArrayList<String> qualities = new ArrayList<>();
        // i runs 1 to 10, giving the strings "10" to "100" in steps of 10; for example, i = 7 adds
        // "70".
        for (int i = 1; i < 11; i++) {
            qualities.add("" + (i * 10));
        }

        container = new InlineActionContainer(this);

        // Line 1 - Source Name
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_source"), true);
        container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SOURCE_NAME), sources,
                (newValue) -> updateData(KEY_SOURCE_NAME, (String) newValue));

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_format"), true);
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_FORMAT), formats,
                (newValue) -> updateData(KEY_FORMAT, (String) newValue));

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_quality"), true);
        // The stored int is shown as its string form, so the default 100 selects "100", the last
        // entry.
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, "" + ((int) getData(KEY_QUALITY)), qualities, (newValue) -> {
            // Falls back to 100 if the chosen text is not a number, so the stored quality always
            // stays an int.
            int qual = 100;
            try {
                qual = Integer.parseInt((String) newValue);
            } catch (NumberFormatException e) {}
            updateData(KEY_QUALITY, qual);
        });
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_file"), true);
        // Opens a file chooser filtered by the *.png and *.bmp patterns. Whatever path it returns
        // is stored raw, and placeholders are resolved only when the action runs.
        container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_FILE), extensions,
                (newValue) -> updateData(KEY_FILE, (String) newValue), 0);

        return container;
    }
}
