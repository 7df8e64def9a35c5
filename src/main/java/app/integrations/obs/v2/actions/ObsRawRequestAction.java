/*
 * Builds an action that sends any OBS request from three strings: a request name, an id and
 * optional JSON data. The constructor seeds all three empty in the base class data map under short
 * keys. The editor layout binds each key to a text field or text area, so edits go straight back
 * through updateData. When run, doAction expands state placeholders in the stored strings,
 * prefixes the id, parses the data into JSON and queues one ObsV5Message on the shared Obs
 * instance. writeLogLine renders the same stored values, unexpanded, for the log.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.pluginv5.ObsV5Message;
import app.integrations.obs.v2.Obs;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class ObsRawRequestAction extends BaseAction {

    private static final long serialVersionUID = -2324572936283495312L;

    public static final String TYPE = "OBS_CUSTOM_REQUEST_ACTION";
    public static final String AUDIO_SOURCE_OPTION = "Default";

    /**
     * Short keys into the base class data map; the constructor registers each with an empty
     * string, so every key has a value before the editor or doAction reads it.
     */
    private static final String KEY_OBS_REQUEST = "kOR";
    private static final String KEY_OBS_ID = "kOI";
    private static final String KEY_OBS_DATA = "kOD";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsRawRequestAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "OBS Custom Request");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_obs_custom_request"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "obs_custom_request_action");
        addData(KEY_OBS_REQUEST, "");
        addData(KEY_OBS_ID, "");
        addData(KEY_OBS_DATA, "");
    }

    @Override
    public String writeLogLine() {
        // Reads the raw stored values, so state placeholders appear unexpanded in the log. A blank
        // request or blank data is replaced by a placeholder text, while the id is shown exactly
        // as stored.
        String req = (String) getData(KEY_OBS_REQUEST);
        if (req == null || req.isBlank()) {
            req = "<No Request Specified>";
        }
        String id = (String) getData(KEY_OBS_ID);

        String data = (String) getData(KEY_OBS_DATA);
        if (data == null || data.isBlank()) {
            data = "<No Data Specified>";
        }

        // Continuation lines are indented to line up with the first line's text
        String result = "Custom OBS Request: -> " + req + "\n";
        for (int i = 0; i < 52; i++) {
            result += " ";
        }
        result += "Id " + id + "\n";
        for (int i = 0; i < 52; i++) {
            result += " ";
        }
        result += "Data: " + data;

        return result;
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Every request id gets the tpc_ prefix after state replacement. An id of 42 is sent as
        // tpc_42, and an id left empty is sent as tpc_ alone.
        String id = StateStore.formatWithStateReplacement((String) getData(KEY_OBS_ID), localStates);
        id = "tpc_" + id;

        String req = StateStore.formatWithStateReplacement((String) getData(KEY_OBS_REQUEST), localStates);
        // A blank request after replacement stops the action before anything is queued; this is
        // the only field whose emptiness aborts the send.
        if (req == null || req.isBlank()) {
            Logger.get().logError("OBS", "Cannot send Custom Request because the request is empty");
            return;
        }

        // Starts as an empty object, so a request without data, or with data that fails to parse,
        // is still sent with an empty JSON payload. A parse failure is only logged and does not
        // stop the request.
        JSONObject dataJson = new JSONObject();
        String data = StateStore.formatWithStateReplacement((String) getData(KEY_OBS_DATA), localStates);
        if (data != null && !data.isBlank()) {
            try {
                // Trimmed so leading or trailing whitespace from the text area does not reach the
                // JSON parser.
                dataJson = new JSONObject(data.trim());
            } catch (Exception e) {
                Logger.get().logError("OBS",
                        "Your Custom Request data is not proper JSON. Error: " + e.getMessage());
            }
        }
        // The request name is trimmed as well. The message is handed to the Obs queue rather than
        // sent from this method.
        ObsV5Message msg = new ObsV5Message(req.trim(), dataJson, id);
        Obs.get().addMessageToQueue(msg);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        // Stacks the three editor lines vertically inside an HBox wrapper, in the order request,
        // id, data.
        HBox mainContainer = new HBox();
        VBox actionContainer = new VBox();
        mainContainer.getChildren().add(actionContainer);

        addRequestTypeLine(actionContainer);
        addRequestIdLine(actionContainer);
        addRequestDataLine(actionContainer);

        return mainContainer;
    }

    private void addRequestTypeLine(VBox actionContainer) {
        // Each line writes its edits back to the data map through updateData, so the next doAction
        // or writeLogLine sees the latest text.
        InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, true);
        line.addLabel(InlineActionContainer.SECTION_MIDDLE,
                Messages.getString("ObsRawRequestAction.prefix_request_type"),
                true);

        line.addText(InlineActionContainer.SECTION_END,
                (String) getData(KEY_OBS_REQUEST),
                newvalue -> updateData(KEY_OBS_REQUEST, (String) newvalue));
        actionContainer.getChildren().add(line);
    }

    private void addRequestIdLine(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, true);
        line.addLabel(InlineActionContainer.SECTION_MIDDLE,
                Messages.getString("ObsRawRequestAction.prefix_request_id"),
                true);

        line.addText(InlineActionContainer.SECTION_END,
                (String) getData(KEY_OBS_ID),
                newvalue -> updateData(KEY_OBS_ID, (String) newvalue));

        actionContainer.getChildren().add(line);
    }

    private void addRequestDataLine(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, false);
        line.addLabel(InlineActionContainer.SECTION_START,
                Messages.getString("ObsRawRequestAction.prefix_data"),
                true);

        // A multi-line text area holds the JSON data; its height callback does nothing, so size
        // changes are not acted on here.
        line.addTextArea(InlineActionContainer.SECTION_END,
                (String) getData(KEY_OBS_DATA),
                newvalue -> updateData(KEY_OBS_DATA, (String) newvalue),
                newheight -> {
                },
                true);
        actionContainer.getChildren().add(line);
    }
}
