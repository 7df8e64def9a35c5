/*
 * Defines an event that fires when a Hue sensor reports a temperature inside a configured range.
 * The constructor seeds the stored data with an empty bridge, source and source id plus default
 * bounds. getActionLayout builds the editor, whose callbacks write the user's choices back into
 * that data, and reloadControllers fills the sensor list from the chosen bridge. At run time
 * evaluate matches an incoming registry trigger against the stored source id and bounds, while
 * shouldTrigger applies the same bounds check to a bare temperature.
 */
package app.integrations.hue.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.hue.HueBaseObject;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class HueSensorTemperatureEvent extends BaseAction {

	public static String TYPE = "HUE_EVENT_SENSOR_TEMPERATURE";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		// contexts in which this event may be used
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	/*
	 * Properties
	 */
	private static final String KEY_BRIDGE = "kB";
	/**
	 * KEY_SOURCE holds the sensor's display name for the editor, while KEY_SOURCE_ID holds its v2
	 * id, which is the only one evaluate compares.
	 */
	private static final String KEY_SOURCE = "kSOn";
	private static final String KEY_SOURCE_ID = "kSOi";
	private static final String KEY_BOUNDS_LOWER = "kBl";
	private static final String KEY_BOUNDS_UPPER = "kBu";

	/*
	 * Misc - current discovered Sensors
	 */
	private ArrayList<HueBaseObject> currentSensors = new ArrayList<HueBaseObject>();
	
	/*
	 * Controllers
	 */
	private ComboBox<HueBaseObject> sensorCombobox = null;

	/*
	 * Constructor
	 */
	public HueSensorTemperatureEvent() {
		setInfo("kActionType", HueSensorTemperatureEvent.TYPE);
		setInfo("kName", "When Philips Hue Sensor Temperature changes");
		setInfo("kMN", Messages.getString("Hue.MenuItem_when_sensor_temperature_changes"));
		setInfo("kCI", 15); 
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);
		setInfo("link_ref", "hue-when-sensor-temperature-changes");
		
		// initial values
		this.addData(KEY_BRIDGE, "");
		this.addData(KEY_SOURCE, "");
		this.addData(KEY_SOURCE_ID, "");
		// Bounds are kept as strings and parsed only when checked; these defaults give an
		// inclusive range from 19 to 25.
		this.addData(KEY_BOUNDS_LOWER, "19.00");
		this.addData(KEY_BOUNDS_UPPER, "25.00");
	}
	

	
	/*
	 * Nothing to execute for an event
	 */
	@Override
	public void doAction(LocalStates localStates) {
		
	}

	/*
	 * Action Type
	 */
	@Override
	public String getActionType() {
		return TYPE;
	}

	/*
	 * Checks whether a triggered sensor temperature lies within the configured bounds
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int stateIndex, int actionIndex, LocalStates currentLocalStates, MobileConnection mobileConnection) {
		// Only registry triggers whose id is this event's TYPE are considered; any other trigger
		// falls through to the final return of 2.
		if (trigger instanceof EventRegistryTriggerMsg && ((EventRegistryTriggerMsg) trigger).getId() == HueSensorTemperatureEvent.TYPE) {
			// check if ok
			EventRegistryTriggerMsg triggerEvent = (EventRegistryTriggerMsg) trigger;
			
			// get the listener rule
			String listenerSourceId = (String) this.getData(HueSensorTemperatureEvent.KEY_SOURCE_ID);
			// Both bounds go through StateStore.formatWithStateReplacement with the current local
			// states before parsing, so each evaluation may see different numbers.
			String listenerLowerBound = StateStore.formatWithStateReplacement((String) this.getData(HueSensorTemperatureEvent.KEY_BOUNDS_LOWER), currentLocalStates);
			String listenerUpperBound = StateStore.formatWithStateReplacement((String) this.getData(HueSensorTemperatureEvent.KEY_BOUNDS_UPPER), currentLocalStates);
			
			// ensure boundaries are of the correct value
			double listenerLow = 0;
			double listenerUp = 0;
			// If either bound fails to parse as a double, an error is logged on every such trigger
			// and the event returns 2.
			try {
				listenerLow = Double.parseDouble(listenerLowerBound);
				listenerUp = Double.parseDouble(listenerUpperBound);
			} catch (Exception e) {
				Logger.get().logError("Philips Hue", "One of the boundaries is not a proper whole number. Can't react to Sensor Temperature with this event.");
				return EVAL_NOT_TRIGGERED;
			} 
			
			// extract data
			String id = (String) triggerEvent.getData("id");
			// The trigger data must carry a String under id and a boxed Double under temp; the
			// cast unboxes it.
			double temp = (double) triggerEvent.getData("temp");
			
			//  compare
			if (id.equalsIgnoreCase(listenerSourceId) && temp >= listenerLow && temp <= listenerUp) {
				return EVAL_TRIGGERED;
			}
	   }
		
		return EVAL_NOT_TRIGGERED;
	}
	
	/*
	 * Layout properties
	 */
	@Override
	public Pane getActionLayout(int radius_left_top, int radius_right_top, int radius_right_bottom, int radius_left_top_rt_override, int radius_left_bottom_rt_override) {
		// container
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HueSensorTemperatureEvent.prefix"));
		
		// bridges
		ArrayList<String> bridges = new ArrayList<String> ();
		// Bridges are offered by IP, in the order PhilipsHueApi.bridges holds them.
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridges.add(bridge.getIp());
		}
		String currentBridgeName = (String) this.getData(HueSensorTemperatureEvent.KEY_BRIDGE);
		// A blank stored bridge only shows the first IP as selected; nothing is written to data
		// until the user picks one, and reloadControllers then falls back to getFirstBridge.
		if ((currentBridgeName == null || currentBridgeName.isBlank()) && bridges.size() > 0) {
			currentBridgeName = bridges.get(0);
		}
		PhilipsHueBridge currentBridge = PhilipsHueApi.getBridgeForIp(currentBridgeName);
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridgeName, bridges, newValue -> {
			this.updateData(HueSensorTemperatureEvent.KEY_BRIDGE, (String) newValue);
			reloadControllers();
		});
		
		// source
		String currentSourceId = (String) this.getData(HueSensorTemperatureEvent.KEY_SOURCE_ID);
		HueBaseObject currentSensor = null;
		// With no resolvable bridge the sensor list starts with no selection.
		if (currentBridge != null) {
			currentSensor = currentBridge.getSensorById(currentSourceId);
		}
		// The combobox is kept in a field so reloadControllers can replace its items once a bridge
		// is known.
		this.sensorCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueBaseObject.class, currentSensor, this.currentSensors, newValue -> {
			HueBaseObject selectedSource = (HueBaseObject) newValue;
			// A null selection leaves the stored name and id untouched.
			if (selectedSource != null) {
				this.updateData(HueSensorTemperatureEvent.KEY_SOURCE, selectedSource.getName());
				this.updateData(HueSensorTemperatureEvent.KEY_SOURCE_ID, selectedSource.getIdv2());
			} 
		});
		
		// bounds
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueSensorTemperatureEvent.range_prefix"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(HueSensorTemperatureEvent.KEY_BOUNDS_LOWER), newValue -> {
			this.updateData(HueSensorTemperatureEvent.KEY_BOUNDS_LOWER, (String) newValue);
		});
		container.addText(InlineActionContainer.SECTION_END, (String) this.getData(HueSensorTemperatureEvent.KEY_BOUNDS_UPPER), newValue -> {
			this.updateData(HueSensorTemperatureEvent.KEY_BOUNDS_UPPER, (String) newValue);
		});

		// reload
		Platform.runLater(() -> reloadControllers());
				
		// return
		return container;
	}

	/*
	 * Helper method to reload the sensor controller based on the selected bridge
	 */
	private void reloadControllers() {
		String currentBridge = (String) this.getData(HueSensorTemperatureEvent.KEY_BRIDGE);
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
		// Falls back to the first known bridge when the stored IP is blank or unknown; with no
		// bridges at all the list is left unchanged.
		if (savedBridge == null) {
			savedBridge = PhilipsHueApi.getFirstBridge();
		}
		
		// can not proceed
		if (savedBridge == null) {
			return;
		}
		
		// create model
		sensorCombobox.getItems().clear();
		for (HueBaseObject tempSensor : savedBridge.getSensorsWithTemperatureDetection()) {
			sensorCombobox.getItems().add(tempSensor);
		}
	}
	
	
	/*
	 * ------------------------------------------------------
	 * 
	 *    Helper methods
	 *    
	 * ------------------------------------------------------
	 */

	public String getSourceId() {
		return (String) this.getData(HueSensorTemperatureEvent.KEY_SOURCE_ID);
	}
	
	/**
	 * Applies the same inclusive bounds check as evaluate but without the id test; bounds that
	 * fail to parse give false without logging.
	 */
	public boolean shouldTrigger(double temp, LocalStates ls) {
		String listenerLowerBound = StateStore.formatWithStateReplacement((String) this.getData(HueSensorTemperatureEvent.KEY_BOUNDS_LOWER), ls);
		String listenerUpperBound = StateStore.formatWithStateReplacement((String) this.getData(HueSensorTemperatureEvent.KEY_BOUNDS_UPPER), ls);
		
		try {
			double listenerLow = Double.parseDouble(listenerLowerBound);
			double listenerUp = Double.parseDouble(listenerUpperBound);
			
			if (temp >= listenerLow && temp <= listenerUp) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}

}
