/*
 * Loads a URL into a webview identified by id, with both values held in the data entries "kU" and
 * "kWI" and edited through two text fields in the inline layout. Running the action first checks
 * that both raw values are non-blank; if either is blank, it logs an error and stops. Otherwise it
 * replaces state placeholders in each value and passes the pair to MultiConnectionManager.
 * writeLogLine reports the stored values as configured.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SetWebViewUrlAction extends BaseAction {

    /** The Constant TYPE. */
    public static String TYPE = "SET_WEBVIEW_URL_ACTION";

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

    /** Constant for the data key kU */
    private static final String KEY_URL = "kU";

    /** Constant kWI */
    private static final String KEY_WEBVIEW_ID = "kWI";

    private DropDownMultiLevel stateControl = null;

    /**
     * Instantiates a new load WebView Url action.
     */
    public SetWebViewUrlAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Set WebView Url");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_set_webview_url"));
        setInfo("kCI", 5001);
        setInfo("kColorIndex", 2);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "tp-set-webview-url");
        // Both entries start empty, so a newly added action refuses to run until the user fills
        // them in.
        addData(KEY_URL, "");
        addData(KEY_WEBVIEW_ID, "");
    }

    @Override
    public String writeLogLine() {
        String url = (String) getData(KEY_URL);
        String webviewId = (String) getData(KEY_WEBVIEW_ID);
        // Uses the stored values without placeholder replacement, so the log shows the templates
        // as configured rather than the resolved id and URL.
        return "Loading WebView with id '" + webviewId + "' url '" + url + "'";
    }

    @Override
    public void doAction(LocalStates localStates) {

        String url = (String) getData(KEY_URL);
        // Blankness is tested on the raw text before placeholder replacement, so a value made only
        // of a placeholder passes this check.
        if (url.isBlank()) {
            Logger.get().logError("Actions", "Cannot load the webview with an empty url.");
            return;
        }

        String webviewId = (String) getData(KEY_WEBVIEW_ID);
        if (webviewId.isBlank()) {
            Logger.get().logError("Actions", "Cannot load the webview because no webview id is set.");
            return;
        }

        // The id comes first and the URL second; both are resolved against the states passed in,
        // so one action can target different webviews or pages depending on state.
        MultiConnectionManager.get().doActionLoadUrlWebview(
            StateStore.formatWithStateReplacement(webviewId, localStates),
            StateStore.formatWithStateReplacement(url, localStates));

    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        InlineActionContainer pane = new InlineActionContainer(this);
        pane.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetWebViewUrlAction.prefix_load_url"), true);

        // Each text field writes every change straight into its data entry; no validation happens
        // until doAction runs.
        pane.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_URL), newValue -> {
            updateData(KEY_URL, newValue);
        });

        pane.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("SetWebViewUrlAction.prefix_webview_id"), true);

        pane.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_WEBVIEW_ID), newValue -> {
            updateData(KEY_WEBVIEW_ID, newValue);
        });

        return pane;

    }
}
