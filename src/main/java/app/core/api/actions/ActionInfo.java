/*
 * Describes one entry in an action catalogue. An entry is either a runnable action, identified by
 * a type string or a window class plus positional arguments and key/value params, or a category or
 * collection node for the catalogue tree. toJsonString and fromJsonString carry an entry through
 * JSON: Colors become packed ints, and lists of PluginActionData or PluginActionValue become
 * arrays of JSON strings that are rebuilt by their position, 11 and 12. isAllowedForContext checks
 * a public IS_ALLOWED_IN set on the window class, or builds a plugin action or event and asks it.
 * Entries sort by orderNr, then by name.
 */
package app.core.api.actions;

import app.frames.Messages;
import app.sdk.PluginAction;
import app.sdk.PluginActionData;
import app.sdk.PluginActionValue;
import app.sdk.PluginEvent;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javafx.scene.image.ImageView;
import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionInfo implements Comparable<ActionInfo> {

	/**
	 * Codes in the thousands are the parent code times 1000 plus a sub index, so 3001 sits under
	 * CAT_INPUT (3) and 5002 under CAT_UTILITY (5).
	 */
	public static final int CAT_TP_DEFAULT = 0;
	public static final int CAT_RUN = 1;
	public static final int CAT_NAV = 2;
	public static final int CAT_INPUT = 3;
	public static final int CAT_INPUT_KEYBOARD = 3001;
	public static final int CAT_INPUT_MOUSE = 3002;
	public static final int CAT_MEDIA = 4;
	public static final int CAT_UTILITY = 5;
	public static final int CAT_UTILITY_TP = 5001;
	public static final int CAT_UTILITY_CLIPBOARD = 5002;
	public static final int CAT_UTILITY_SYSTEM_AND_APPLICATION = 5003;
	public static final int CAT_OBS = 6;
	public static final int CAT_SLOBS = 7;
	public static final int CAT_XSPLIT = 8;
	public static final int CAT_SPOTIFY = 9;
	public static final int CAT_TWITTER = 10;
	public static final int CAT_TWITCH = 11;

	public static final int CAT_LOGIC = 12;
	public static final int CAT_VISUALS = 13;
	public static final int CAT_HTTP = 14;
	public static final int CAT_PHILIPS_HUE = 15;
	public static final int CAT_FILE = 16;
	public static final int CAT_STATES = 17;
	public static final int CAT_STATES_BUTTON_STATES = 17001;
	public static final int CAT_STATES_GENERIC_VALUES = 17002;
	public static final int CAT_STATES_STRING_MANIPULATION = 17003;
	public static final int CAT_STATES_NUMBER_MANIPULATION = 17004;

	public static final int CAT_STREAMELEMENTS = 18;
	public static final int CAT_PHOTOSHOP = 19;
	public static final int CAT_LIGHTROOM = 20;
	public static final int CAT_TIMERS = 21;
	public static final int CAT_FAVORITES = 999;
	
	
	public static final String PARAM_ID = "id";
	public static final String PARAM_PLUGIN_ID = "pluginid";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_CMD = "cmd";
	public static final String PARAM_COLOR_LIGHT = "colorLight";
	public static final String PARAM_COLOR_DARK = "colorDark";
	
	public static final String PARAM_EXECUTION_TYPE = "executionType";
	public static final String PARAM_ONHOLD_READY = "onholdActive";
	public static final String PARAM_ONHOLD_FORMAT = "onholdFormat";
	
	public static final String PARAM_FORMAT = "format";
	public static final String PARAM_DATA = "data";
	public static final String PARAM_VALUES = "values";
	public static final String PARAM_DESCRIPTION = "description";
	public static final String PARAM_MULTILINE_FORMAT = "formatMultiline";
	public static final String PARAM_SUGGESTION_LINE_INDENTATION = "suggestionLineIndentation";
	public static final String PARAM_SUGGESTION_FIRST_LABEL_WIDTH = "suggestionFirstLabelWidth";
	
	// List of json objects 
	public static final String PARAM_ACTION_LINES = "linesActionJsonArray";
	
	public static final String PARAM_ONHOLD_LINES = "linesOnholdJsonArray";

	/**
	 * The constructors set either type or actionWindowClass, never both; the other stays null
	 * until a setter fills it.
	 */
	private String type;
	private int cat;
	private String catName;
	private String name;
	private BaseAction action;
	private Class<?> actionWindowClass;
	/**
	 * Only the constructors without a class or type set these; the four-argument ImageView
	 * constructor makes them mutually exclusive.
	 */
	private boolean isCatNode, isCollectionNode;
	private ImageView catIcon;
	/**
	 * Positional: fromJsonString expects index 11 to hold PluginActionData and index 12 to hold
	 * PluginActionValue when they are lists.
	 */
	private Object[] arguments;
	private boolean isEvent = false;
	/**
	 * setParam keeps keys unique ignoring case, but setParams and the live list from getParams can
	 * bypass that.
	 */
	private ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
	
	/**
	 * Lower values sort first in compareTo; entries built without an order all share 100.0 and
	 * fall back to name order.
	 */
	private double orderNr = 100.0;
	
	/**
	 * actionWindowClass must be set before this runs, because its getName() is read
	 * unconditionally; orderNr, action, catIcon and the node flags are not written.
	 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		
		json.put("type", type);
		json.put("cat", cat);
		json.put("catName", catName);
		json.put("name", name);
		json.put("class", actionWindowClass.getName());
		json.put("isEvent", isEvent);
		
		JSONArray array = new JSONArray();
		if(arguments != null) {
			for(Object o : arguments) {
				// A null argument is written as an empty string, so it reloads as "" rather than
				// null.
				if(o == null) {
					array.put("");
				}else if(o instanceof Color) {
					// Stored as the packed ARGB int, for example opaque red gives -65536;
					// fromJsonString leaves it as that int.
					array.put(((Color)o).getRGB());
				}else if(o instanceof ArrayList) {
					ArrayList<?> l = (ArrayList<?>)o;
					// An empty list is stored as an empty array, so every later argument keeps its
					// index when the JSON is read back.
					if(l.size() > 0) {
						// we have data inside
						Object firstObject = l.get(0);
						// Only the first element decides the element type; each element is stored
						// as a JSON string, not a nested object, and fromJsonString expects that
						// form.
						if(firstObject instanceof PluginActionData) {
							@SuppressWarnings("unchecked")
							ArrayList<PluginActionData> l2 = (ArrayList<PluginActionData>) o;
							JSONArray padArray = new JSONArray();
							for(PluginActionData d : l2) {
								padArray.put(d.toJson().toString());
							}
							array.put(padArray);
						}else if(firstObject instanceof PluginActionValue) {
							@SuppressWarnings("unchecked")
							ArrayList<PluginActionValue> l2 = (ArrayList<PluginActionValue>) o;
							JSONArray pavArray = new JSONArray();
							for(PluginActionValue d : l2) {
								pavArray.put(d.toJson().toString());
							}
							array.put(pavArray);
						}else {
							array.put(o);
						}
					}else {
						array.put(new JSONArray());
					}
				}else {				
					array.put(o);
				}
			}
		}
		json.put("args", array);
		
		// Each pair becomes a one-key object inside an array, which keeps the insertion order; the
		// key is omitted when there are no params.
		if(params.size() > 0) {
			JSONArray paramsArray = new JSONArray();
			for(Pair<String, Object> pair : params) {
				JSONObject item = new JSONObject();
				item.put(pair.getKey(), pair.getValue());
				paramsArray.put(item);
			}
			json.put("params", paramsArray);
		}
		
		return json.toString();
	}
	
	/**
	 * Missing fields fall back to org.json defaults: "" for strings, 0 for cat, false for isEvent.
	 */
	public static ActionInfo fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		
		Class<?> act = null;
		try {
			// An unknown or empty class name only prints a stack trace and leaves the entry with a
			// null window class.
			act = Class.forName(json.optString("class"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// The catName constructor leaves both node flags false and orderNr at 100.0.
		ActionInfo ai = new ActionInfo(json.optString("name"), json.optInt("cat"), json.optString("catName"), act, json.optBoolean("isEvent"));
		ai.setType(json.optString("type"));
		
		JSONArray arrayArgs = json.optJSONArray("args");
		if(arrayArgs != null) {
			ArrayList<Object> args = new ArrayList<>();
			// Positions 11 and 12 are rebuilt as typed lists when they hold arrays; every other
			// value is kept as read, so Colors stay ints and other lists stay JSONArray.
			for(int i = 0; i < arrayArgs.length(); i++) {				
				// check for collection in index 11
				if((i == 11) && (arrayArgs.get(11) instanceof JSONArray)) {
					// check arrayArgs for json object
					JSONArray data = (JSONArray)arrayArgs.get(11);
					// An empty stored array still yields an empty list, which keeps the argument
					// count and positions unchanged.
					if(data.length() > 0) {
						// check what type?
						ArrayList<PluginActionData> convertedList = new ArrayList<>();
						
						// the first object tells how the list is stored
						Object firstUnknownObject = data.get(0);
						// If the elements are not strings, the list stays empty but is still
						// added, so later positions do not shift.
						if(firstUnknownObject instanceof String) {
							for(int j = 0; j < data.length(); j++) {
								// add to list
								JSONObject jsonObj = new JSONObject((String)data.get(j));
								convertedList.add(PluginActionData.createDataObject(jsonObj));
							}
						}
						args.add(convertedList);
					}else {
						args.add(new ArrayList<>());
					}
				}else if((i == 12) && (arrayArgs.get(12) instanceof JSONArray)) {
					// add data collection
					JSONArray data = (JSONArray)arrayArgs.get(12);
					if(data.length() > 0) {
						// check for type...
						ArrayList<PluginActionValue> convertedList = new ArrayList<>();
						Object firstUnknownObject = data.get(0);
						// Same string-per-element form as position 11, parsed into
						// PluginActionValue instead.
						if(firstUnknownObject instanceof String) {
							for(int j = 0; j < data.length(); j++) {
								// add to list
								convertedList.add(PluginActionValue.createFromJson(new JSONObject((String)data.get(j))));
							}
						}
						args.add(convertedList);
					}else {
						args.add(new ArrayList<>());
					}
				}else {
					args.add(arrayArgs.get(i));	
				}
			}
			// The resulting array has exactly as many slots as the stored "args" array.
			ai.setArguments(args.toArray());
		}
		
		// Each object contributes only its first key; setParam drops earlier matches ignoring
		// case, so a repeated key keeps its last value.
		JSONArray arrayParams = json.optJSONArray("params");
		if(arrayParams != null) {
			for(int i = 0; i < arrayParams.length(); i++) {
				JSONObject obj = arrayParams.getJSONObject(i);
				if(obj != null) {
					if(obj.keys().hasNext()) {
						// get first key and then its value...
						String key = obj.keys().next();
						ai.setParam(key, obj.get(key));
					}
				}
			}
		}
		
		return ai;
	}
	

	/**
	 * Constructor for type only.
	 * @param name
	 * @param cat
	 * @param type
	 */
	public ActionInfo(String name, int cat, String type) {
		// No window class is set here, so toJsonString cannot be used on this entry until
		// setActionWindowClass is called.
		this.type = type;	
		this.name = name;
		this.cat = cat;
	}
		
	/**
	 * Constructor for type only and if it is an event.
	 * @param name
	 * @param cat
	 * @param type
	 */
	public ActionInfo(String name, int cat, String type, boolean isEvent) {
		this.type = type;	
		this.name = name;
		this.cat = cat;
		this.isEvent = isEvent;
	}
	
	public ActionInfo(String name, int cat, Class<?> classOfWindowToShow) {
		this.actionWindowClass = classOfWindowToShow;		
		this.name = name;
		this.cat = cat;
	}
	
	/**
	 * The int order is widened to double, so 5 compares as 5.0 against other entries.
	 */
	public ActionInfo(String name, int cat, Class<?> classOfWindowToShow, int orderNr) {
		this.actionWindowClass = classOfWindowToShow;		
		this.name = name;
		this.cat = cat;
		this.orderNr = orderNr;
	}
	
	/**
	 * constructor for FROM JSON.
	 * @param name
	 * @param cat
	 * @param catName
	 * @param classOfWindowToShow
	 */
	public ActionInfo(String name, int cat, String catName, Class<?> classOfWindowToShow, boolean isEvent) {
		this.actionWindowClass = classOfWindowToShow;		
		this.name = name;
		this.cat = cat;
		this.catName = catName;
		this.isEvent = isEvent;
	}
	
	public ActionInfo(String name, int cat, Class<?> classOfWindowToShow, boolean isEvent) {
		this.actionWindowClass = classOfWindowToShow;		
		this.name = name;
		this.cat = cat;
		this.isEvent = isEvent;
	}
	
	/**
	 * Builds a category node with no icon and no class, which isAllowedForContext always accepts.
	 */
	public ActionInfo(String name, int cat) {
		this.isCatNode = true;
		this.isCollectionNode = false;
		this.name = name;
		this.cat = cat;
	}
	
	public ActionInfo(String name, int cat, ImageView catIcon) {
		this.isCatNode = true;
		this.isCollectionNode = false;
		this.name = name;
		this.cat = cat;
		this.catIcon = catIcon;
	}
	
	/**
	 * true makes a collection node and false a plain category node; never both.
	 */
	public ActionInfo(String name, int cat, ImageView catIcon, boolean isCollectionOfCategories) {
		this.isCollectionNode = isCollectionOfCategories;
		this.isCatNode = !isCollectionOfCategories;
		this.name = name;
		this.cat = cat;
		this.catIcon = catIcon;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCat() {
		return cat;
	}

	public void setCat(int cat) {
		this.cat = cat;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	

	public BaseAction getAction() {
		return action;
	}

	public void setAction(BaseAction action) {
		this.action = action;
	}

	public boolean isCatNode() {
		return isCatNode;
	}

	public void setCatNode(boolean isCatNode) {
		this.isCatNode = isCatNode;
	}

	public ImageView getCatIcon() {
		return catIcon;
	}

	public void setCatIcon(ImageView catIcon) {
		this.catIcon = catIcon;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public Class<?> getActionWindowClass() {
		return actionWindowClass;
	}

	public void setActionWindowClass(Class<?> actionWindowClass) {
		this.actionWindowClass = actionWindowClass;
	}

	public Object[] getArgs() {
		return arguments;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	public boolean isEvent() {
		return isEvent;
	}

	public void setEvent(boolean isEvent) {
		this.isEvent = isEvent;
	}

	/**
	 * Known codes map to localised labels, and the three utility sub codes share the utility
	 * label. Everything else is shown as a plug-in, for example cat 42 with a blank catName gives
	 * "Plug-in (42)".
	 */
	public String getCategoryName() {

		switch(this.cat){
			case CAT_NAV :
				return Messages.getString("ActionCat.nav");
			case CAT_MEDIA:
				return Messages.getString("ActionCat.media");
			case CAT_UTILITY:
			case CAT_UTILITY_TP:
			case CAT_UTILITY_CLIPBOARD:
			case CAT_UTILITY_SYSTEM_AND_APPLICATION:
				return Messages.getString("ActionCat.utility");
			case CAT_OBS:
				return Messages.getString("ActionCat.obs");
			case CAT_SLOBS:
				return Messages.getString("ActionCat.slobs");
			case CAT_XSPLIT:
				return Messages.getString("ActionCat.xsplit");
			case CAT_TWITCH:
				return Messages.getString("ActionCat.twitch");
			case CAT_LOGIC:
				return Messages.getString("ActionCat.logic");
			case CAT_FILE:
				return Messages.getString("ActionCat.file");
			case CAT_STATES:
				return Messages.getString("ActionCat.states");
			case CAT_STREAMELEMENTS:
				return Messages.getString("ActionCat.streamelements");
			case CAT_PHOTOSHOP:
				return Messages.getString("ActionCat.photoshop");
			case CAT_LIGHTROOM:
				return Messages.getString("ActionCat.lightroom");
			case CAT_TIMERS:
				return Messages.getString("ActionCat.timers");
			default:
				if(catName == null || catName.trim().isEmpty()) {
					// Return the number in the name
					return "Plug-in (" + this.cat + ")";
				}
				return "Plug-in (" + catName + ")";
		}
	}


	@Override
	public String toString() {
		return this.getCategoryName() + " - " + this.name;
	}

	/**
	 * Needs setAction to have been called first; the answer comes entirely from the action.
	 */
	public boolean isConnector() {
		return action.hasSliderConnector();
	}

	/**
	 * Maps a colour index to a category code; both 14 and 19 give CAT_STREAMELEMENTS, and indices
	 * without a case, such as 13 or 22, come back unchanged.
	 */
	public static int getCategoryFromColorIndex(int i){
		int actionCat = i; // Set default to same number;
		switch (i){
			case 0:
				actionCat = CAT_LOGIC;		
				break;
				case 1:
				actionCat = CAT_STATES;		
				break;
			case 2:
				actionCat = CAT_UTILITY;
				break;
			case 3:
				actionCat = CAT_NAV;		
				break;
			case 4:
				actionCat = CAT_INPUT;		
				break;
			case 5:
				actionCat = CAT_RUN;		
				break;
			case 6:
				actionCat = CAT_FILE;		
				break;
			case 7:
				actionCat = CAT_PHOTOSHOP;		
				break;
			case 8:
				actionCat = CAT_TWITTER;
				break;
			case 9:
				actionCat = CAT_OBS;
				break;
			case 10:
				actionCat = CAT_TWITCH;		
				break;
			case 11:
				actionCat = CAT_MEDIA;	
				break;
				case 12:
					actionCat = CAT_PHILIPS_HUE;	
					break;
				case 14:
					actionCat = CAT_STREAMELEMENTS;	
					break;
				case 15:
					actionCat = CAT_LIGHTROOM;	
					break;
				case 16:
					actionCat = CAT_HTTP;	
					break;
				case 17:
					actionCat = CAT_VISUALS;	
					break;
				case 18:
					actionCat = CAT_XSPLIT;	
					break;
					case 19:
					actionCat = CAT_STREAMELEMENTS;	
					break;
				case 20:
					actionCat = CAT_SLOBS;	
					break;
				case 21:
					actionCat = CAT_TIMERS;	
					break;
		}
		return actionCat;
	}

	public boolean isCollectionNode() {
		return isCollectionNode;
	}
	
	/**
	 * Entries without a window class are allowed everywhere, and so are classes whose checks throw
	 * reflection errors.
	 */
	public boolean isAllowedForContext(int contextType) {
		if(actionWindowClass != null) {
			try {
				// getField finds only public fields, inherited ones included; get on a static
				// field ignores the object passed in.
				Field allowed = actionWindowClass.getField("IS_ALLOWED_IN");
				HashSet<Integer> value = (HashSet<Integer>) allowed.get(new HashSet<Integer>());
				if(value != null) {
					if(value.contains(contextType)) {
						return true;
					}
				}
				// A field that exists but is null, or that lacks the context, means not allowed.
				return false;
			}catch (NoSuchFieldException e) {
				// The two plugin classes have no such field by design and fall through to the
				// instance checks below.
				if(actionWindowClass != PluginAction.class && actionWindowClass != PluginEvent.class) {
					System.err.println("Still an action that has no information about where it is allowed = " + name);
				}
			}catch (SecurityException e) {
				e.printStackTrace();
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			// very special case - plug-in actions.
			if(actionWindowClass == PluginAction.class) {
				// A fresh plugin action is built and loaded with this entry's arguments and
				// params, so its capability answers match this entry's settings.
				try {
					Constructor<?> constructor = actionWindowClass.getConstructor();
					PluginAction a = (PluginAction)constructor.newInstance(new Object[] {});
					// setup arguments for the object
					ActionApi.setupPluginActionWithArguments(a, this.arguments, this.params);					
					// Context 2 is answered by isOnHoldReady, 6 by slider support, 8 by dial
					// support (events excluded from both), and any other context by isButtonReady.
					switch (contextType) {
					case ActionManager.ACTION_LIST_FOR_BUTTON_ONHOLD:
						return a.isOnHoldReady()? true : false;
					case ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS:
						return (a.isSliderSupported() && !a.isEvent())? true : false;
					case ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS:
						return (a.isDialSupported() && !a.isEvent())? true : false;
					default:
						return a.isButtonReady()? true : false;
					}
				}catch(NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}else if(actionWindowClass == PluginEvent.class) {
				try {
					Constructor<?> constructor = actionWindowClass.getConstructor();
					PluginEvent a = (PluginEvent)constructor.newInstance(new Object[] {});
					// setup arguments for the object
					ActionApi.setupPluginEventWithArguments(a, this.arguments);			
					
					// Plugin events are accepted only in contexts 0, 1 and 3, whatever their
					// arguments.
					if(contextType == ActionManager.ACTION_LIST_FOR_BUTTON_ON_PRESS || contextType == ActionManager.ACTION_LIST_FOR_BUTTON_EVENTS || contextType == ActionManager.ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING) {
						return true;	// only in these places
					}else {
						return false;	// no others
					}
				}catch(NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}else {
				// All other objects as of currently go everywhere...
			}
			
			// Reached by other classes with no IS_ALLOWED_IN field and by plugin construction
			// failures, both of which count as allowed.
			return true;
		}else {
			// no class as a start?
			return true;
		}
	}
	
	/**
	 * Every pair whose key matches ignoring case is removed before the append, so a replaced key
	 * moves to the end. Example: [("Foo",1),("bar",2)] with setParam("foo",3) gives
	 * [("bar",2),("foo",3)].
	 */
	public void setParam(String key, Object val) {
		// Check for existing - then remove.
		Iterator<Pair<String, Object>> it = this.params.iterator();
		while(it.hasNext()) {
			Pair<String, Object> pair = it.next();
			if(pair.getKey().equalsIgnoreCase(key)) {
				// this is the object		
				it.remove();
			}
		}
		// then add
		this.params.add(new Pair<String, Object>(key, val));
	}
	
	/**
	 * Returns the live list, so changes by callers affect this entry and its JSON.
	 */
	public ArrayList<Pair<String, Object>> getParams(){
		return this.params;
	}
	
	/**
	 * Replaces the list as given, with no case-insensitive de-duplication.
	 */
	public void setParams(ArrayList<Pair<String, Object>> newParams) {
		this.params = newParams;
	}

	public double getOrderNr() {
		return orderNr;
	}
	
	public void setOrderNr(double orderNr) {
		this.orderNr = orderNr;
	}
	
	/**
	 * Orders by orderNr, so 50 comes before 100. On a tie, String.compareTo is case-sensitive, so
	 * "Zeta" sorts before "alpha"; both names must be non-null.
	 */
	@Override
	public int compareTo(ActionInfo o) {
		int result = Double.compare(this.orderNr, o.getOrderNr());
		if(result != 0) {
			return result;
		}
		
		// else do as normal
		return this.name.compareTo(o.getName());
	}

	
}
