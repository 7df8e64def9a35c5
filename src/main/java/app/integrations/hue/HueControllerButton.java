/*
 * One button of a Hue controller device (a dimmer switch, smart button or tap switch). It keeps
 * the button's v2 id, which button events carry, and its control id, the button's number on the
 * device as the bridge reports it in metadata.control_id.
 */
package app.integrations.hue;

import app.frames.Messages;

public class HueControllerButton {

	private String idv2;
	private int controlId;

	public HueControllerButton(String idv2, int controlId) {
		this.idv2 = idv2;
		this.controlId = controlId;
	}

	public String getIdv2() {
		return idv2;
	}

	public int getControlId() {
		return controlId;
	}

	@Override
	public String toString() {
		return Messages.getString("Option.Hue_type_button") + " " + controlId;
	}
}
