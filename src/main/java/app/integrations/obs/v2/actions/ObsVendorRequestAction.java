/*
 * Sends an OBS WebSocket v5 CallVendorRequest message built from four user-entered entries: vendor
 * name, request type, optional JSON request data and an internal message id. doAction resolves
 * state placeholders in each entry, then checks them. A blank vendor, a blank request or malformed
 * data stops the send. A blank id falls back to a fixed id. The payload is then wrapped in an
 * ObsV5Message and queued on the Obs connection. writeLogLine renders the raw stored entries for
 * logging, and getActionLayout builds one editor line per entry.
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

public class ObsVendorRequestAction extends BaseAction {

	private static final long serialVersionUID = -2324572936283495312L;
	public static final String TYPE = "OBS_VENDOR_REQUEST_ACTION";

	private static final String KEY_OBS_VENDOR = "kOV";
	private static final String KEY_OBS_REQUEST = "kOR";
	private static final String KEY_OBS_REQUEST_MESSAGE_ID = "kORMi";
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

	public ObsVendorRequestAction() {
		// General & Typical Properties setup
		setInfo("kActionType", TYPE);
		setInfo("kName", "OBS Vendor Request");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_obs_vendor_request"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		// Action Default Values
		setInfo("kIsOnHoldReady", false);

		// Tutorial Reference
		setInfo("link_ref", "obs_vendor_request_action");

		// Initialize Action Values
		addData(KEY_OBS_VENDOR, "");
		// All entries start empty, so doAction stops at the vendor check until a vendor and a
		// request are filled in.
		addData(KEY_OBS_REQUEST, "");
		addData(KEY_OBS_DATA, "");
		addData(KEY_OBS_REQUEST_MESSAGE_ID, "");
	}

	@Override
    public String writeLogLine() {
        // Each entry that is null or blank is replaced with bracketed placeholder text, so the log
        // line never shows an empty field.
        String vendorName = (String) getData(KEY_OBS_VENDOR);
        if (vendorName == null || vendorName.isBlank()) {
            vendorName = "<No Vendor Specified>";
        }
        String vendorRequest = (String) getData(KEY_OBS_REQUEST);
        if (vendorRequest == null || vendorRequest.isBlank()) {
            vendorRequest = "<No Request Specified>";
        }
        String internalRef = (String) getData(KEY_OBS_REQUEST_MESSAGE_ID);
        if (internalRef == null || internalRef.isBlank()) {
            internalRef = "<No Internal Reference Set>";
        }
        String requestData = (String) getData(KEY_OBS_DATA);
        if (requestData == null || requestData.isBlank()) {
            requestData = "<No Data Specified>";
        }
        String actionDescription = "Vendor Request: -> " + vendorRequest + " (Internal Reference Id: " + internalRef + ")\n";
        // Pads each continuation line with 52 spaces. The output is therefore three lines: the
        // request and id, then the vendor, then the data, with the last two indented.
        for (int i = 0; i < 52; i++) {
            actionDescription += " ";
        }
        actionDescription += "Vendor Id " + vendorName + "\n";
        for (int i = 0; i < 52; i++) {
            actionDescription += " ";
        }
        actionDescription += "Data: " + requestData;
        return actionDescription;
    }

	@Override
	public void doAction(LocalStates localStates) {
		// Find out a messageId to return to the caller
		String messageId = StateStore.formatWithStateReplacement((String) getData(KEY_OBS_REQUEST_MESSAGE_ID), localStates);
		// A blank id only logs a warning and falls back to "tp_unknow01", so the request is still
		// sent.
		if (messageId == null || messageId.isBlank()) {
			Logger.get().logWarning("OBS", "Cannot send Vendor Request because the vendor id is empty.");
			messageId = "tp_unknow01";
		}

		// Get the Vendor
		String vendor = StateStore.formatWithStateReplacement((String) getData(KEY_OBS_VENDOR), localStates);
		// Without a vendor the message cannot be addressed, so the method returns before anything
		// is queued.
		if (vendor == null || vendor.isBlank()) {
			Logger.get().logError("OBS", "Cannot send Vendor Request because the vendor id is empty.");
			return;
		}

		// Get the Request
		String request = StateStore.formatWithStateReplacement((String) getData(KEY_OBS_REQUEST), localStates);
		if (request == null || request.isBlank()) {
			Logger.get().logError("OBS", "Cannot send Vendor Request because the vendor request is not specified.");
			return;
		}

		// JSONify the Request Data, if any
		JSONObject requestData = new JSONObject();
		// Placeholders are resolved before parsing, so state values can be inserted into the JSON
		// text. The text must form a JSON object; for example, "[1,2]" throws in the JSONObject
		// constructor, and the send is aborted.
		String reqData = StateStore.formatWithStateReplacement((String) getData(KEY_OBS_DATA), localStates);
		if (reqData != null && !reqData.isBlank()) {
			try {
				requestData = new JSONObject(reqData);
			} catch (Exception e) {
				Logger.get().logError("OBS", "Your Custom Request data is not proper JSON. Vendor Request not executed. Error: " +
						e.getMessage());
				return;
			}
		}

		// Build JSON Data object for the request
		JSONObject vendorData = new JSONObject();
		vendorData.put("vendorName", vendor);
		vendorData.put("requestType", request);
		// requestData is added only when data text was given, so an empty field sends just
		// vendorName and requestType.
		if (reqData != null && !reqData.isBlank()) {
			vendorData.put("requestData", requestData);
		}

		// Create and send the V5 Message
		ObsV5Message msg = new ObsV5Message("CallVendorRequest", vendorData, messageId);
		// The message is queued on the connection rather than sent directly, and doAction returns
		// without waiting for a reply.
		Obs.get().addMessageToQueue(msg);
	}

	@Override
	public Pane getActionLayout(int containerNumber, int leftRadius, int rightRadius, int leftGroupRadius, int rightGroupRadius) {
		// Setup containers
		HBox tempContainer = new HBox();
		VBox container = new VBox();
		tempContainer.getChildren().add(container);

		// Build the Action Layout
		addVendorNameLine(container);
		addVendorRequestTypeLine(container);
		addVendorRequestDataLine(container);
		addInternalIdTypeLine(container);

		return tempContainer;
	}

	private void addVendorNameLine(VBox container) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, true);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsVendorRequestAction.prefix_vendor_name"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_OBS_VENDOR), (newvalue) -> updateData(KEY_OBS_VENDOR, (String) newvalue));
		container.getChildren().add(line);
	}

	private void addVendorRequestTypeLine(VBox container) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, true);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsVendorRequestAction.prefix_request_type"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_OBS_REQUEST), (newvalue) -> updateData(KEY_OBS_REQUEST, (String) newvalue));
		container.getChildren().add(line);
	}

	private void addVendorRequestDataLine(VBox container) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsVendorRequestAction.prefix_request_data"), true);
		line.addTextArea(InlineActionContainer.SECTION_END, (String) getData(KEY_OBS_DATA), (newvalue) -> updateData(KEY_OBS_DATA, (String) newvalue),
				(newHeight) -> {}, true);
		container.getChildren().add(line);
	}

	private void addInternalIdTypeLine(VBox container) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, true);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsVendorRequestAction.prefix_internal_id"), true);
		line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_OBS_REQUEST_MESSAGE_ID),
				(newvalue) -> updateData(KEY_OBS_REQUEST_MESSAGE_ID, (String) newvalue));
		container.getChildren().add(line);
	}

}
