/*
 * Pairs a button template JSON object with a grid location in a mutable holder; both fields start
 * null, and the constructor stores whatever it is given, including null.
 */
package app.core.premadecontrols.msg;

import app.core.objects.GridLocation;

import org.json.JSONObject;

public class AddButtonTemplateAtLocationRequestMsg {
	private JSONObject template = null;
	private GridLocation location = null;
	
	public AddButtonTemplateAtLocationRequestMsg(JSONObject template, GridLocation loc) {
		this.template = template;
		this.location = loc;
	}
	public JSONObject getTemplate() {
		return template;
	}
	public void setTemplate(JSONObject template) {
		this.template = template;
	}
	public GridLocation getLocation() {
		return location;
	}
	public void setLocation(GridLocation location) {
		this.location = location;
	}
}
