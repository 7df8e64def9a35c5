/*
 * Represents one global event: a trigger action, an action flow run when it fires, a second flow
 * for the cooldown case, plus enabled state, cooldown time and a queue index. createFromJson and
 * toJson convert it to and from the JSON object that EventStructureModel nests under
 * "eventObject". The triggered-in-session count and last execution time are runtime state only,
 * never written to JSON, and isCoolingDown compares the last execution time with the cooldown. New
 * ids and copy names are found by probing the whole tree held by GlobalEventManager.
 */
package app.section.events;

import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.frames.Messages;
import app.section.flows.FlowTemplate;
import app.section.values.model.Value;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalEventModel { 
	
	/**
	 * JSON keys; changing any of them would stop previously saved events from loading those
	 * fields.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_FLOW_FOR_EVENT = "flow";
	private static final String KEY_FLOW_FOR_COOLDOWN = "cooldownflow";
	private static final String KEY_EVENT = "event";
	private static final String KEY_ENABLED = "isEnabled";
	private static final String KEY_EVENT_COMBOBOX_ENTRY = "cbe";
	private static final String KEY_COOLDOWN_TIME = "cooldown";
	private static final String KEY_QUEUE = "kQ";

	private int id;
	private String name;
	private ArrayList<BaseAction> flowForEvent = new ArrayList<BaseAction>();
	private ArrayList<BaseAction> flowForCooldown = new ArrayList<BaseAction>();
	private BaseAction event;
	private boolean isEnabled = true;
	private String eventActionInfoString = "";
	/**
	 * Stored and serialized as-is; -1 is the value for a new event.
	 */
	private int queueIndex = -1;
	private int triggeredInSession = 0;
	private long cooldownTime = 0;
	/**
	 * Epoch milliseconds of the last run; isCoolingDown compares it with the current time. The
	 * default of 0 leaves any ordinary cooldown expired.
	 */
	private long lastTimeExecuted = 0;
	
	public GlobalEventModel() {}
	
	public GlobalEventModel(int id, String name, BaseAction event, ArrayList<BaseAction> flow, ArrayList<BaseAction> flowForCooldown) {
		this.id = id;
		this.name = name;
		this.event = event;
		this.flowForEvent = flow;
		this.flowForCooldown = flowForCooldown;
	}
	
	/**
	 * Absent keys keep the field defaults. Null entries in either flow array are logged and
	 * skipped, so later actions move up one index. Each action is rebuilt by ActionFactory from
	 * its JSON text.
	 */
	public static GlobalEventModel createFromJson(JSONObject json) {
		GlobalEventModel model = new GlobalEventModel();
		
		if (json.has(KEY_ID))
			model.setId(json.getInt(KEY_ID));
		if (json.has(KEY_NAME))
			model.setName(json.getString(KEY_NAME));
		if (json.has(KEY_FLOW_FOR_EVENT)) {
			JSONArray array = json.getJSONArray(KEY_FLOW_FOR_EVENT);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					if (array.isNull(i)) {
						Logger.get().logError("Events", "Event '" + json.optString("name") + "' has a NULL action on index " + i);
					} else {
						BaseAction action = ActionFactory.getActionFromJsonString(array.getJSONObject(i).toString());
						model.addActionToFlow(action);
					}
				}
			}
		}
		if (json.has(KEY_EVENT)) {
			BaseAction event = ActionFactory.getActionFromJsonString(json.getJSONObject(KEY_EVENT).toString());
			model.setEvent(event);
		}
		if (json.has(KEY_ENABLED))
			model.setEnabled(json.getBoolean(KEY_ENABLED));
		if (json.has(KEY_EVENT_COMBOBOX_ENTRY))
			model.setEventInfoString(json.getString(KEY_EVENT_COMBOBOX_ENTRY));
		if (json.has(KEY_COOLDOWN_TIME))
			model.setCooldownTime(json.getLong(KEY_COOLDOWN_TIME));
		if (json.has(KEY_QUEUE))
			model.setQueueIndex(json.getInt(KEY_QUEUE));
		
		if (json.has(KEY_FLOW_FOR_COOLDOWN)) {
			JSONArray array = json.getJSONArray(KEY_FLOW_FOR_COOLDOWN);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					if (array.isNull(i)) {
						Logger.get().logError("Events", "Event '" + json.optString("name") + "' has a NULL action (on cooldown flow) on index " + i);
					} else {
						BaseAction action = ActionFactory.getActionFromJsonString(array.getJSONObject(i).toString());
						model.addActionToCooldownFlow(action);
					}
				}
			}
		}
		
		
		return model;
		
	}
	
	private void addActionToFlow(BaseAction action) {
		this.flowForEvent.add(action);
	}
	
	private void addActionToCooldownFlow(BaseAction action) {
		this.flowForCooldown.add(action);
	}

	/**
	 * The trigger is omitted when null. A null cooldown flow is written as an empty array, so
	 * loading it again gives an empty list.
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put(KEY_ID, id);
		result.put(KEY_NAME, name);
		if (event != null) {
			result.put(KEY_EVENT, event.toJson());
		}
		result.put(KEY_ENABLED, this.isEnabled);
		JSONArray array = new JSONArray();
		for (BaseAction action : flowForEvent) {
			array.put(action.toJson());
		}
		result.put(KEY_FLOW_FOR_EVENT, array);
		result.put(KEY_EVENT_COMBOBOX_ENTRY, eventActionInfoString);
		result.put(KEY_COOLDOWN_TIME, cooldownTime);
		result.put(KEY_QUEUE, queueIndex);
		
		JSONArray arrayCooldown = new JSONArray();
		if (flowForCooldown != null) {
			for (BaseAction action : this.flowForCooldown) {
				arrayCooldown.put(action.toJson());
			}
		}
		result.put(KEY_FLOW_FOR_COOLDOWN, arrayCooldown);
		
		return result;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<BaseAction> getFlow() {
		return flowForEvent;
	}
	
	public void setFlow(ArrayList<BaseAction> flow) {
		this.flowForEvent = flow;
	}
	
	public ArrayList<BaseAction> getCooldownFlow() {
		return flowForCooldown;
	}
	
	public void setCooldownFlow(ArrayList<BaseAction> flow) {
		this.flowForCooldown = flow;
	}
	
	public BaseAction getEvent() {
		return event;
	}

	public void setEvent(BaseAction event) {
		this.event = event;
	}
	
	public int getQueueIndex() {
		return queueIndex;
	}

	public void setQueueIndex(int queueIndex) {
		this.queueIndex = queueIndex;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public int getTriggeredInSession() {
		return triggeredInSession;
	}

	public void setTriggeredInSession(int triggeredInSession) {
		this.triggeredInSession = triggeredInSession;
	}
	
	public void incrementTriggeredInSession() {
		this.triggeredInSession++;
	}
	
	public void setEventInfoString(String actionInfo) {
		this.eventActionInfoString = actionInfo;
	}
	
	public String getEventInfoString() {
		return this.eventActionInfoString;
	}

	public long getCooldownTime() {
		return cooldownTime;
	}

	public void setCooldownTime(long cooldownTime) {
		this.cooldownTime = cooldownTime;
	}
	
	public long getLastTimeExecuted() {
		return lastTimeExecuted;
	}

	public void setLastTimeExecuted(long lastTimeExecuted) {
		this.lastTimeExecuted = lastTimeExecuted;
	}

	/**
	 * Splits milliseconds into parts and skips zero parts; hours wrap at 24. Example: 3723500
	 * gives 1 hour, 2 minutes, 3 seconds and 500 milliseconds, each followed by its localized
	 * label and a trailing space.
	 */
	public String getPrettyCooldownTime() {
		if (cooldownTime == 0) {
			return Messages.getString("Time.lable_no_cooldown"); //$NON-NLS-1$
		}
		String msg = ""; //$NON-NLS-1$
		int millis = (int) (cooldownTime % 1000);
        int seconds = (int) (cooldownTime / 1000) % 60 ;
        int minutes = (int) ((cooldownTime / (1000*60)) % 60);
        int hours   = (int) ((cooldownTime / (1000*60*60)) % 24);
        
        if (hours > 0) {
        	msg += hours + " " + Messages.getString("Time.hours") + " ";  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
        }
        
        if (minutes > 0) {
        	msg += minutes + " " + Messages.getString("Time.minutes") + " ";  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
        }
        
        if (seconds > 0) {
        	msg += seconds + " " + Messages.getString("Time.seconds") + " ";  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
        }

        if (millis > 0) {
        	msg += millis + " " + Messages.getString("Time.milliseconds") + " ";   //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
        }
		return msg;
	}
	
	/**
	 * True while the current time is before lastTimeExecuted plus cooldownTime; with a cooldown of
	 * 0 it is false from the moment of execution.
	 */
	public boolean isCoolingDown() {
		if (System.currentTimeMillis() < lastTimeExecuted + cooldownTime) {
			return true;
		} else {
			return false;
		}
	}

	
	
	
	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Searches both flows and the trigger action. Every match is then stamped with this event's
	 * id, so results point at the event rather than at the single action.
	 */
	public ArrayList<FindResult> findValueReferences(Value value) {
		ArrayList<FindResult> result = new ArrayList<>();
		
		result.addAll(Tools.findValueReferences(value, this.flowForEvent, 3, this.name, -1, -1));
		result.addAll(Tools.findValueReferences(value, this.flowForCooldown, 3, this.name, -1, -1));
		
		ArrayList<BaseAction> tmpList = new ArrayList<>();
		tmpList.add(this.event);
		result.addAll(Tools.findValueReferences(value, tmpList, 3, this.name, -1, -1));
		
		//Fix ids
		for (FindResult r : result) {
			r.setEntityId(id);
			r.setEntityIdString(id+"");
		}
		
		return result;
	}

	public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
		ArrayList<FindResult> result = new ArrayList<>();
		
		result.addAll(Tools.findFlowReferences(value, this.flowForEvent, 3, this.name, -1, -1));
		result.addAll(Tools.findFlowReferences(value, this.flowForCooldown, 3, this.name, -1, -1));
		
		ArrayList<BaseAction> tmpList = new ArrayList<>();
		tmpList.add(this.event);
		result.addAll(Tools.findFlowReferences(value, tmpList, 3, this.name, -1, -1));
		
		//Fix ids
		for (FindResult r : result) {
			r.setEntityId(id);
			r.setEntityIdString(id+"");
		}
		
		return result;
	}

	/**
	 * Applies each old-to-new id mapping in turn to both flows and the trigger action.
	 */
	public void remapValueIds(HashMap<String, String> map) {
		if (map.size() > 0) {
			ArrayList<BaseAction> tmpList = new ArrayList<>();
			if (this.event != null) {
				tmpList.add(this.event);
			}
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				Tools.changeValueReference(flowForEvent, pair.getKey(), pair.getValue());
				Tools.changeValueReference(flowForCooldown, pair.getKey(), pair.getValue());
				Tools.changeValueReference(tmpList, pair.getKey(), pair.getValue());
			}
		}
	}

	/**
	 * Picks the lowest id from 0 upward that no event in the managed tree uses, so gaps left by
	 * removed events get reused. Each probe walks the whole tree.
	 */
	public void generateNewId() {
		int newId = 0;
		while (GlobalEventManager.get().getRoot().hasEventWithId(newId)) {
			newId++;
		}
		setId(newId);
	}

	/**
	 * Strips "- copy" and tries the base name first. If it is taken, it tries "<base> - copy 1",
	 * "<base> - copy 2" and so on until no event in the managed tree has that name, ignoring case.
	 */
	public void generateNewName() {
		String newName = getName().replace("- copy", "");
		
		int counter = 1;
		while (GlobalEventManager.get().getRoot().hasEventWithName(newName)) {
			newName = getName().replace("- copy", "") + " - copy " + counter;
			counter++;
		}
		
		setName(newName);
	}
	
}
