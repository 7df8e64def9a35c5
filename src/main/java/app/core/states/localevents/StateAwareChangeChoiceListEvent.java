/*
 * Posted by StateAwarenessManager when a plug-in sends new contents for a choice list: the choice
 * id, the new list and the id of the action instance it is meant for (blank for every instance).
 */
package app.core.states.localevents;

import java.util.ArrayList;

public class StateAwareChangeChoiceListEvent {

	private String id;
	private ArrayList<String> list;
	private String localId;

	public StateAwareChangeChoiceListEvent(String id, ArrayList<String> list, String localId) {
		this.id = id;
		this.list = list != null ? list : new ArrayList<>();
		this.localId = localId != null ? localId : "";
	}

	public String getId() {
		return id;
	}

	public ArrayList<String> getList() {
		return list;
	}

	public String getLocalId() {
		return localId;
	}
}
