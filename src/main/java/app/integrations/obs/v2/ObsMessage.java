/*
 * Builds one outgoing request as JSON from a command, a random message id and optional key-value
 * data, which toJson writes into one flat object. The constructors set the command and a numeric
 * type tag that defaults to TYPE_REQUEST_GENERIC; toJson never writes this tag, so it is kept only
 * for callers. The addData overloads fill a map created on first use, which toJson and
 * getDataString then read.
 */
package app.integrations.obs.v2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class ObsMessage {
	public static final int TYPE_REQUEST_VERSION = 99;
	public static final int TYPE_REQUEST_GENERIC = 100;
	public static final int TYPE_REQUEST_SCENES = 101;
	public static final int TYPE_REQUEST_SOURCES = 102;
	public static final int TYPE_REQUEST_SOURCE_INFO = 1020;
	public static final int TYPE_REQUEST_SPECIAL_SOURCES = 1021;
	public static final int TYPE_REQUEST_PROFILES = 103;
	public static final int TYPE_REQUEST_SCENE_COLLECTIONS = 104;
	public static final int TYPE_REQUEST_TRANSITIONS = 105;
	public static final int TYPE_REQUEST_TRANSITION_TO_LIVE = 106;
	public static final int TYPE_REQUEST_CURRENT_TRANSITION = 107;
	public static final int TYPE_REQUEST_SOURCE_FILTERS = 108;
	public static final int TYPE_REQUEST_SCENE_FILTERS = 109;
	public static final int TYPE_REQUEST_SOURCE_PROPERTIES_TOGGLE_VISBILITY = 110;
	public static final int TYPE_VIDEO_UPDATE = 111;
	public static final int TYPE_REQUEST_CURRENT_STREAMING_STATE = 112;
	public static final int TYPE_REQUEST_CURRENT_SCENE = 113;
	public static final int TYPE_REQUEST_CURRENT_STUDIO_MODE = 114;
	public static final int TYPE_REQUEST_SCENEITEM_PROPERTIES = 115;
	public static final int TYPE_REQUEST_SOURCE_MUTE_STATE = 116;
	public static final int TYPE_REQUEST_SOURCE_VOLUME = 117;
	public static final int TYPE_REQUEST_HEART_BEAT = 118;
	public static final int TYPE_REQUEST_RECORD_START = 119;
	public static final int TYPE_REQUEST_RECORD_STOP = 120;
	public static final int TYPE_REQUEST_RECORD_PAUSE = 121;
	public static final int TYPE_REQUEST_RECORD_RESUME = 122;
	public static final int TYPE_REQUEST_RECORD_TOGGLE = 123;
	public static final int TYPE_REQUEST_SET_SCENE = 124;
	public static final int TYPE_BATCH = 999;


	private String command;
	private String id;
	/**
	 * Null until the first addData or addDate call; values may be String, Boolean, Float or any
	 * object.
	 */
	protected HashMap<String, Object> data;
	private int type = TYPE_REQUEST_GENERIC;

	public ObsMessage(String command) {
		this(command, TYPE_REQUEST_GENERIC);
	}
	
	public ObsMessage(String command, int type) {
		this.command = command;
		
		Random rnd = new Random();
		// A fresh Random is made for each message; the id is "tp" followed by a signed long, so a
		// minus sign can follow "tp", and nothing checks that ids are unique.
		id = "tp"+rnd.nextLong();
		this.type = type;
	}
	
	public String getCommand() {
		return command;
	}
	
	public void setCommand(String command) {
		this.command = command;
	}
	
	public void addData(String key, String val) {
		if(this.data==null) this.data = new HashMap<String, Object>();
		this.data.put(key, val);
	}
	
	public void addData(String key, boolean val) {
		if(this.data==null) this.data = new HashMap<String, Object>();
		this.data.put(key, val);
	}
	
	public void addData(String key, float val) {
		if(this.data==null) this.data = new HashMap<String, Object>();
		this.data.put(key, val);
	}
	
	/**
	 * Stores a boolean exactly as addData(String, boolean) does.
	 */
	public void addDate(String key, boolean val) {
		if(this.data==null) this.data = new HashMap<String, Object>();
		this.data.put(key, val);
	}
	
	public void addData(String key, Object val) {
		if(this.data==null) this.data = new HashMap<String, Object>();
		this.data.put(key, val);
	}


	public String toJsonString() {
		return toJson().toString();
	}

	public JSONObject toJson() {
		JSONObject retVal = new JSONObject();
		// The two fixed fields are written first, so a data key named request-type or message-id
		// replaces them in the output.
		retVal.put("request-type", command);
		retVal.put("message-id", id);

		// Entries are copied flat to the top level: after addData("a", "x") the result is
		// request-type, message-id and "a":"x" side by side.
		if(data!=null && data.size()>0) {
			Iterator it = data.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				retVal.put((String)pair.getKey(), pair.getValue());
			}
		}
		return retVal;
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}


	/**
	 * Scans the map comparing keys without regard to case and returns the first match's toString.
	 * It returns an empty string when the map is null or empty or lacks the key. If two keys
	 * differ only in case, HashMap iteration order decides which one wins.
	 */
	public String getDataString(String key) {
		String retVal = "";

		if(data!=null && data.size()>0) {
			Iterator it = data.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				String tmpKey = (String)pair.getKey();
				if(tmpKey.equalsIgnoreCase(key)) {
					retVal = pair.getValue().toString();
					break;
				}
			}
		}

		return retVal;
	}
}
