/*
 * Event message carrying the name of the Lightroom module that became active.
 * LightroomModuleChangeEvent compares this name against its chosen module, ignoring case.
 */
package app.integrations.lightroom.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.lightroom.events.LightroomModuleChangeEvent;

public class LightroomMsgModuleChanged extends BaseEventMsg {
	private String moduleStringValue = "";

	public LightroomMsgModuleChanged(String module) {
		moduleStringValue = module;
		setEventType(LightroomModuleChangeEvent.TYPE);
	}

	public String getModuleStringValue() {
		return moduleStringValue;
	}

	public void setModuleStringValue(String moduleStringValue) {
		this.moduleStringValue = moduleStringValue;
	}
}
