/*
 * Parses one JSON message from a plugin and turns it into a call on a CallBackListener. The
 * constructor stores the raw text, the pairing flag and the listener. run() parses the text, reads
 * its "type" field and dispatches to one handler per type. Only "pair" is handled when the
 * instance is unpaired; every other known type is dropped until a new instance is built with
 * isPaired true. Each handler checks the fields it needs and logs an error and returns when one is
 * missing; otherwise it hands the extracted values to a listener method.
 */
package app.sdk;

import app.core.logging.Logger;
import app.core.notifications.NotificationAction;
import app.core.objects.JsonDataStructure;
import app.core.objects.LocalStates;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles exactly one message: run() works only from the fields set by the
 * constructor and keeps nothing after it returns.
 */
public class handleIncomingPluginCommunicationThread extends Thread {

	/**
	 * Raw text as received; it is parsed only inside run(), so malformed input is reported on this
	 * thread and not by the caller.
	 */
	private String dataString; 
	private CallBackListener listener;
	/**
	 * Selects which extra documentation hint log() appends; any other value falls back to the
	 * general hint.
	 */
	private static final int SPECIFIC_ENDPOINT_CONNECTORS = 1001;
	private static final int SPECIFIC_ENDPOINT_NOTIFICATIONS = 1002;
	/**
	 * Fixed at construction and never changed here, so a "pair" message handled by this instance
	 * does not unlock other types in the same instance.
	 */
	private boolean isPaired = false;
	
	
	
	/**
	 * Building the object does nothing by itself; the message is processed only once start() or
	 * run() is called.
	 */
	public handleIncomingPluginCommunicationThread(String message, boolean isPaired, CallBackListener listener)
	{
		dataString = message;
		this.listener = listener;
		this.isPaired = isPaired;
	}
	
	
	
	@Override
	public void run()
	{
		
		JSONObject data = null;
		
		// Malformed text throws JSONException; the raw text is logged and the listener is never
		// called.
		try {
			data = new JSONObject(dataString);
		} catch (JSONException ex) {
			Logger.get().logError("Plugin Instance", "Received incorrect json message. Cannot process message: "+dataString);
			return;
		}
		
		//Prevent null pointers...
		if( data == null )
			return;
		
		
		if( !data.has("type") )
		{
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Plugin messages should have a type. Message not processed.");
			return;
		}
		String type = data.getString("type");
		
		
		// String switch is case-sensitive, so for example "Pair" or "StateUpdate" fall through to
		// the default branch.
		switch (type) {
			case "pair":
				handlePairMessage(data);
				break;
				
			case "createState":
				// When not paired, this and every following case drop the message without any log
				// entry.
				if( isPaired )
					handleStateCreationMessage(data);
				break;
				
			case "removeState":
				if( isPaired )
					handleStateRemoveMessage(data);
				break;
				
			case "stateUpdate":
				if( isPaired )
					handleStateUpdateMessage(data);
				break;

			case "triggerEvent":
				if( isPaired )
					handleEventTrigger(data);
				break;

            case "stateListUpdate":
				if( isPaired )
					handleStateListUpdateMessage(data);
				break;
            	
            case "choiceUpdate":
            	if( isPaired )
            		handleChoiceUpdateMessage(data);
				break;
				
			case "settingUpdate":
				if( isPaired )
					handleUpdateSetting(data);
				break;
				
			case "connectorUpdate":
				if( isPaired )
					handleConnectorUpdate(data);
				break;
				
			case "showNotification":
				if( isPaired )
					handleNotification(data);
				break;
				
			case "updateActionData":

				if (isPaired)
					handleUpdateActionData(data);
				
				break;
				
			case "callbackValue":
				
				if (isPaired)
					handleCallbackValue(data);
				
				break;

			case "requestUserInput":

				if (isPaired)
					handleUserInputRequest(data);

				break;

			// Reached for any unrecognised type, including ones that would be valid but are
			// misspelled.
			default:
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Plugin message has unknown type. Message not processed.");
				break;
		}
		
	}
	
	
	
	
	/**
	 * optString yields an empty string for a missing key, so a missing id is caught by isBlank
	 * while a missing value is forwarded as "".
	 */
	private void handleCallbackValue(JSONObject json) 
	{
		
		try {
			
			String val = json.optString("value");
			String id = json.optString("id");
			
			if (id.isBlank()) {
				Logger.get().logError("Plugin Instance", "Invalid plugin message. Callback id is not present.");
				return;
				
			}
			
			listener.OnCallbackValue( id, val);
				
			
		} catch (Exception e) {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
		}
		
	}
	
	
	
	
	/**
	 * Same pattern as handleCallbackValue: the id is mandatory and blank-only ids such as "  " are
	 * rejected, while a missing message is passed on as "".
	 */
	private void handleUserInputRequest(JSONObject json) 
	{
		
		try {
			
			String message = json.optString("message");
			String id = json.optString("id");
			
			if (id.isBlank()) {
				Logger.get().logError("Plugin Instance", "Invalid plugin message. User Input Request ID is not present.");
				return;
				
			}
			
			listener.OnUserInputRequest( id, message);
				
			
		} catch (Exception e) {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
		}
		
	}
	
	
	
	
	
	/**
	 * Builds a LocalStates from the optional "states" object and always calls the listener, even
	 * with no states and with eventId "" when it is absent.
	 */
	private void handleEventTrigger(JSONObject json)
	{
		String eventId = json.optString("eventId", "");
		LocalStates ls = new LocalStates();
		
		
		// A "states" key whose value is JSON null is treated the same as an absent key.
		if( json.has("states") && json.isNull("states") == false )
		{
			JSONObject statesJson = json.getJSONObject("states");
			
			Iterator<String> keys = statesJson.keys();
			

			while( keys.hasNext() )
			{
				String key = keys.next();
				
				// Only strings and objects are accepted; a number or boolean, for example
				// {"count": 5}, falls to the last branch and is logged and skipped.
				if( statesJson.get(key) instanceof String )
				{
					ls.add(key, statesJson.getString(key));
					
				} else if( statesJson.get(key) instanceof JSONObject )   // array object
				{
					JSONObject arrayObj = statesJson.getJSONObject(key);
					
					// A failure inside one array object is caught here, so only that key is lost
					// and the loop continues with the next key.
					try {
						if (arrayObj.has("data") && arrayObj.has("structure")) {
							
							JSONArray data = arrayObj.getJSONArray("data");
							JSONObject structure = arrayObj.getJSONObject("structure");
							
							JsonDataStructure dataStruct = new JsonDataStructure(data, structure);

							// The state key wraps the plugin key, e.g. key "items" is stored as
							// "$local2{items{}}" with the JsonDataStructure's string form as its
							// value.
							ls.add("$local2{" + key + "{}}", dataStruct.toString());
							
						} else {
							Logger.get().logError("Plugin Instance", "Local States object should only contain strings or valid json API array objects.");
							
						}
					}
					catch (Exception e) {
						Logger.get().logError("Plugin Instance", "Could not parse plugin array object. e: "+e.getMessage());
					}
					
				} else {
					Logger.get().logError("Plugin Instance", "Invalid Trigger Event State. Only Strings are allowed as states. This state (" + key + ") is not added...");
				}
			}
			
		}
		
		listener.OnEventTriggerRequest(eventId, ls);
	}
	
	
	/**
	 * Requires notificationId, title, msg and at least one option; any missing part logs with the
	 * notifications hint and nothing reaches the listener.
	 */
	private void handleNotification(JSONObject data)
	{
		String notificationId = data.optString("notificationId");
		// trim() makes whitespace-only values count as missing, e.g. a title of "   " aborts the
		// notification.
		if( notificationId == null || notificationId.trim().isEmpty() )
		{
			log("Message is missing the notificationId. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
			
			return;
		}
		
		String title = data.optString("title");
		if( title == null || title.trim().isEmpty() )
		{
			log("Message is missing the title of the notification. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
			
			return;
		}
		
		String msg = data.optString("msg");
		if( msg == null || msg.trim().isEmpty() )
		{
			log("Message is missing the body of the notification. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
			
			return;
		}
		
		ArrayList<app.core.notifications.NotificationAction> notificationActions = new ArrayList<>();
		JSONArray options = data.optJSONArray("options");
		// An absent or empty options array aborts the whole notification via the else branch.
		if( options != null && options.length() > 0)
		{
			for( int i = 0; i < options.length(); i++ )
			{
				// optJSONObject returns null for entries that are not objects; those are logged
				// and skipped without aborting, e.g. ["x", {"id":"a","title":"A"}] yields one
				// action.
				JSONObject item = options.optJSONObject(i);
				
				if( item != null )
				{
					String id = item.optString("id");
					// Unlike a non-object entry, one object option with a missing id or title
					// aborts the whole notification, discarding options already built.
					if( id == null || id.trim().isEmpty() )
					{
						log("Message is missing the id of an option. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
						
						return;
					}
					
					String optiontitle = item.optString("title");
					if( optiontitle == null || optiontitle.trim().isEmpty() )
					{
						log("Message is missing the title of an option. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
						
						return;
					}
					
					// Each option becomes an action carrying the option's id as id and its title
					// as name.
					app.core.notifications.NotificationAction na = new app.core.notifications.NotificationAction.Builder().id(id).name(optiontitle).type(99).build();
					notificationActions.add(na);
				} else
				{
					log("Message contains an empty options. This is not allowed.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
					
				}
			}
			
		} else {
			log("Message is missing the options for the notification. This attribute is mandatory. At least one option needs to be specified.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
			
			return;
		}
		
		// Actions reach the listener in the same order as the options array.
		listener.OnNotificationReceived(notificationId, title, msg, notificationActions);
	}

	
	
	
	
	
	
	
	/**
	 * Forwards a connector value through one of two listener overloads, chosen by which value
	 * field is present.
	 */
	private void handleConnectorUpdate(JSONObject data) {
		
		String connectorId = data.optString("connectorId");
		String shortId = data.optString("shortId");
		
		// Logs when both ids are empty but does not return, so the value below is still forwarded
		// with empty ids.
		if( Tools.isNullOrEmpty(shortId) && Tools.isNullOrEmpty(connectorId) ) {
			log("Message is missing an connector id. This message requires at least a connectorId or a shortId", SPECIFIC_ENDPOINT_CONNECTORS);
		}
		
		
		//check for a decimal value first
		if( data.has("valueDecimal") )
		{
			// A non-numeric valueDecimal becomes -1 and is forwarded without any warning.
			double value = data.optDouble("valueDecimal", -1);
			
			listener.OnConnectorChange(connectorId, shortId, value);
			
		} else if( data.has("value") ) 
		{
			// A non-numeric value becomes -1 and then triggers the range warning; out-of-range
			// values are still forwarded, e.g. 150 logs a warning and 150 is passed on.
			int value = data.optInt("value", -1);
			
			if( value < 0 || value > 100 ) {
				Logger.get().logWarning("Plugin Instance", "Sliders only allow a range of 0 - 100, current value ("+value+") is out of bounds.");
			}
			
			listener.OnConnectorChange(connectorId, shortId, value);
			
		} else
		{
			log("Value is missing in the message. This attribute is mandatory", SPECIFIC_ENDPOINT_CONNECTORS);
			
		}
		
	}

	
	
	
	
	/**
	 * Both name and value are required and read with getString; any parse failure is caught by the
	 * broad handler below.
	 */
	private void handleUpdateSetting(JSONObject json) {
		
		try {
			//Make sure all params are present in the plugin message 
			String name = "";
			String value = "";
			if( json.has("name") )
			{
				name = json.getString("name");
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating settings, name not in messsage.");
				return;
			}
			
			if( json.has("value") )
			{
				value = json.getString("value");
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating settings, value not in messsage.");
				return;
			}

			
			listener.OnSettingChange(name, value);
			
			
		} catch (Exception e) {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
		}
	}

	
	
	
	/**
	 * Reads every array element with getString; a failure at any element aborts the whole update
	 * through the catch, so partial lists are never forwarded, while an empty array forwards an
	 * empty list.
	 */
	private void handleStateListUpdateMessage(JSONObject json) {
		
		String stateId = "";
		ArrayList<String> listValues = new ArrayList<>();
		
		try {
			//Make sure all params are present in the plugin message 
			if( json.has("id") )
			{
				stateId = json.getString("id");
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state list failed, no ID found.");
				return;
			}
			if( json.has("value") )
			{
				JSONArray list = json.getJSONArray("value");
				for (int i=0; i < list.length(); i++ )
				{
					listValues.add(list.getString(i));
				}
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state list failed, no VALUE found.");
				return;
			}
			
			
			listener.OnStateListChange(stateId, listValues);
			
			
		} catch (Exception e) {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
		}
		
	}

	
	
	
	
	
	
	
	/**
	 * Same id and value rules as the state list update; instanceId is optional and is passed as ""
	 * when absent.
	 */
	private void handleChoiceUpdateMessage(JSONObject json) {
		
		String stateId = "";
		String controlId = "";
		ArrayList<String> listValues = new ArrayList<>();
		
		try {
			//Make sure all params are present in the plugin message 
			if( json.has("id") )
			{
				stateId = json.getString("id");
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating choice list failed, no ID found.");
				return;
			}
			if( json.has("value") )
			{
				JSONArray list = json.getJSONArray("value");
				for (int i=0; i < list.length(); i++ )
				{
					listValues.add(list.getString(i));
				}
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no VALUE found.");
				return;
			}
			if( json.has("instanceId") ) {
				controlId = json.getString("instanceId");
			}
			
			
			listener.OnChoiceChange(stateId, listValues, controlId);
			
			
		} catch (Exception e) {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
		}
		
	}
	
	








	/**
	 * Accepts only data of type "number" that carries minValue, maxValue and id; a message with no
	 * "data" key returns without logging.
	 */
	private void handleUpdateActionData(JSONObject json)
	{

		if( json.has("data") == false )	return;

		
		String instanceId = json.optString("instanceId", "");

		String type = json.getJSONObject("data").optString("type", "");
		// The comparison ignores case, so "Number" is accepted while "text" or a missing type is
		// rejected.
		if (type == null || type.trim().isEmpty() || type.equalsIgnoreCase("number") == false) 
		{
			Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' can only be used for the type 'number' which is not or it the type attribute is missing. ");
			return;

		} else {


			if (json.getJSONObject("data").has("minValue") == false) {
				Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' is missing the 'minValue' attribute. ");
				return;
			}
			if (json.getJSONObject("data").has("maxValue") == false) {
				Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' is missing the 'maxValue' attribute. ");
				return;
			}
			if (json.getJSONObject("data").has("id") == false) {
				Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' is missing the 'id' attribute. ");
				return;
			}


			// The fields are checked only for presence, not type; the values are read here and
			// passed on without checking that min is not above max.
			double min = json.getJSONObject("data").getDouble("minValue");
			double max = json.getJSONObject("data").getDouble("maxValue");
			String dataId = json.getJSONObject("data").getString("id");

			listener.OnActionDataChange(instanceId, dataId, min, max);

		}


	}











	/**
	 * Both id and value are required; a missing one logs and returns before the listener call.
	 */
	private void handleStateUpdateMessage(JSONObject json) {
		
		String stateId = "";
		String stateValue = "";
		try {
			//Make sure all params are present in the plugin message 
			if( json.has("id") )
			{
				stateId = json.getString("id");
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no ID found.");
				return;
			}
			if( json.has("value") )
			{
				stateValue = json.getString("value");
			} else {
			    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no VALUE found.");
				return;
			}
			
			
		} catch( JSONException e)
		{
		    Logger.get().logError("Plugin Instance", "Invalid State update plugin message. Please read documentation for proper message structure and types. Plugin msg: " + json.toString());
			return;
		}
		
		listener.OnSetState(stateId, stateValue);
		
	}
	
	
	
	
	
	
	
	/**
	 * id, desc and defaultValue are required and checked in that order, so only the first missing
	 * one is reported.
	 */
	private void handleStateCreationMessage(JSONObject json) {
		
		String stateId = "";
		String stateValue = "";
		String prettyName = "";
		// optString makes parentGroup optional, passing "" when absent.
		String parentGroupName = json.optString("parentGroup");
		boolean forceUpdate = false;
		
		//Make sure all params are present in the plugin message 
		if( json.has("id") )
		{
			stateId = json.getString("id");
		} else {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. create state failed, no ID found.");
			return;
		}
		if( json.has("desc") )
		{
			prettyName = json.getString("desc");
		} else {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. create state failed, no DESC found.");
			return;
		}
		if( json.has("defaultValue") )
		{
			stateValue = json.getString("defaultValue");
		} else {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. create state failed, no DEFAULTVALUE found.");
			return;
		}
		if( json.has("forceUpdate") ) {
			// optBoolean yields false for a value that is not a boolean, so forceUpdate stays
			// false unless the plugin sends true.
			forceUpdate = json.optBoolean("forceUpdate");
		}

		
		listener.OnCreateState(stateId, prettyName, stateValue, parentGroupName, forceUpdate);
	}
	
	
	
	
	
	/**
	 * Needs only the id; any other fields in the message are ignored.
	 */
	private void handleStateRemoveMessage(JSONObject json) {
		
		String stateId = "";
		
		//Make sure all params are present in the plugin message 
		if( json.has("id") )
		{
			stateId = json.getString("id");
		} else {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no ID found.");
			return;
		}
		
		
		listener.OnRemoveState(stateId);
	}

	
	
	
	
	
	/**
	 * Handled regardless of isPaired, and the only handler that reports its failure to the
	 * listener as well as to the log.
	 */
	private void handlePairMessage(JSONObject json) {
		
		String id = "";
		
		//Make sure all params are present in the plugin message 
		if( json.has("id") )
		{
			id = json.getString("id");
		} else {
		    Logger.get().logError("Plugin Instance", "Invalid plugin message. Pairing failed, no ID found.");
		    listener.OnPairingFailed();
			return;
		}
		
		
		listener.OnPairSuccess(id);
	}
	
	
	
	
	/**
	 * Callbacks run on whatever thread executes run(), which after start() is this worker thread
	 * and not the one that created it.
	 */
	public static interface CallBackListener {
		public void OnPairSuccess(String id);
		
		public void OnPairingFailed();
		
		public void OnSetState(String stateId, String value);
		
		public void OnCreateState(String stateId, String prettyName, String stateValue, String parentGroupName, boolean forceUpdate);
		
		public void OnRemoveState(String stateId);

		public void OnStateListChange(String id, ArrayList<String> values);

		public void OnChoiceChange(String stateId, ArrayList<String> values, String instanceId);
		
		/**
		 * Receives the raw "value" field, which may lie outside 0 to 100 after the warning above.
		 */
		public void OnConnectorChange(String connectorId, String shortId, int value);
		
		/**
		 * Receives "valueDecimal" with no range check.
		 */
		public void OnConnectorChange(String connectorId, String shortId, double value);

		public void OnActionDataChange(String instanceId, String dataId, double min, double max);
		
		public void OnSettingChange(String name, String value);
		
		public void OnNotificationReceived(String notificationId, String title, String message, ArrayList<app.core.notifications.NotificationAction> actions);
		
		public void OnEventTriggerRequest(String eventId, LocalStates states);

		void OnUserInputRequest(String id, String message);

		void OnCallbackValue(String id, String value);
	}
	
	
	
	
	/**
	 * Prefixes the shared "Invalid plugin message." text and appends a documentation hint picked
	 * by the endpoint id before logging it as an error.
	 */
	private void log(String submessage, int specificApiDocumentationId) {
		String message = "Invalid plugin message. ";
		message += submessage;
		if( specificApiDocumentationId == SPECIFIC_ENDPOINT_CONNECTORS ) {
			message += " More info: https://plugin-docs.example/api/index.php?section=connectors";
		} else if( specificApiDocumentationId == SPECIFIC_ENDPOINT_NOTIFICATIONS ) {
			message += " More info: https://plugin-docs.example/api/index.php?section=notifications";
		} else {
			message += " Online API documentation: https://plugin-docs.example/api/";
		}
		Logger.get().logError("Plugin Instance", message);
	}

	
	
	
}
