/*
 * A controller device of a Hue bridge: a device whose services include buttons. from() builds it
 * from the device entry of the v2 resource list and looks each button service up in the full list
 * to read its control id; devices without buttons give null. Button events name the button's v2
 * id and the device as owner, which getControlIdOfButtonWithId turns into the button number that
 * HueButtonPressedEvent compares.
 */
package app.integrations.hue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueController {

	private String idv2 = "";
	private String name = "";
	private ArrayList<HueControllerButton> buttons = new ArrayList<>();

	/**
	 * @param device one "device" entry of GET /clip/v2/resource
	 * @param allResources the whole data array of that reply, holding the button resources by id
	 */
	public static HueController from(JSONObject device, JSONArray allResources) {
		JSONArray services = device.optJSONArray("services");
		if (services == null) {
			return null;
		}

		HueController controller = new HueController();
		controller.idv2 = device.optString("id", "");
		JSONObject metadata = device.optJSONObject("metadata");
		controller.name = metadata != null ? metadata.optString("name", "Unknown name") : "Unknown name";

		for (int i = 0; i < services.length(); i++) {
			JSONObject service = services.optJSONObject(i);
			if (service == null || !"button".equalsIgnoreCase(service.optString("rtype", ""))) {
				continue;
			}

			String buttonId = service.optString("rid", "");
			JSONObject button = HueSensor.findResource(allResources, buttonId);
			// Without the resource, the button's position in the service list stands in for its
			// control id, which starts at 1 on the devices.
			int controlId = controller.buttons.size() + 1;
			if (button != null && button.optJSONObject("metadata") != null) {
				controlId = button.getJSONObject("metadata").optInt("control_id", controlId);
			}
			controller.buttons.add(new HueControllerButton(buttonId, controlId));
		}

		if (controller.buttons.isEmpty() || controller.idv2.isEmpty()) {
			return null;
		}

		return controller;
	}

	public String getIdv2() {
		return idv2;
	}

	public String getName() {
		return name;
	}

	public ArrayList<HueControllerButton> getButtons() {
		return buttons;
	}

	/**
	 * Returns the control id of the button with the given v2 id, or -1 when this device has no
	 * such button.
	 */
	public int getControlIdOfButtonWithId(String buttonIdv2) {
		for (HueControllerButton button : buttons) {
			if (button.getIdv2().equalsIgnoreCase(buttonIdv2)) {
				return button.getControlId();
			}
		}
		return -1;
	}

	/**
	 * Returns the button with the given control id, or null.
	 */
	public HueControllerButton getButtonWithControlId(int controlId) {
		for (HueControllerButton button : buttons) {
			if (button.getControlId() == controlId) {
				return button;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
