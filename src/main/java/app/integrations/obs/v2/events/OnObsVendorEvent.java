/*
 * Defines an event trigger that fires on an event-registry vendor message whose vendor name and
 * vendor type both match what the user entered. Two text fields in getActionLayout store the name
 * and type, and both are empty by default. evaluate reads vendorName and vendorType from the
 * trigger message and returns 1 only when both compare equal ignoring case, otherwise 2.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsVendorEvent extends BaseAction {
	
	public static String TYPE = "OBS_VENDOR_EVENT_CHANGE_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static 
	{ 
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	/**
	 * KEY_ constants name the stored user settings; DATA_KEY_ constants name the fields read from
	 * the trigger message.
	 */
	public final static String KEY_VENDOR_NAME = "kVN";
	public final static String KEY_VENDOR_TYPE = "kVT";
	
	public final static String DATA_KEY_VENDOR_NAME = "vendorName";
	public final static String DATA_KEY_VENDOR_TYPE = "vendorType";
	
	public OnObsVendorEvent() {
		
		setInfo("kActionType",TYPE);
		setInfo("kName","When OBS Vendor Event");
		setInfo("kMN", Messages.getString("OBS.MenuItem_when_vendor_event"));
        setInfo("kCI",6);
        setInfo("kColorIndex",0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("kUsesER", true);
        setInfo("link_ref", "obs-when-vendor-event-received");
        
        // Both start empty, so a new trigger matches only a message whose name and type are both
        // empty strings.
        addData(KEY_VENDOR_NAME,"");
        addData(KEY_VENDOR_TYPE,"");
		
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public int evaluate(BaseEventMsg msg, TemplatePage currentPage, int row, int column, LocalStates localStates, MobileConnection mobileConnection) {
		
		if(msg instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg triggerEvent = (EventRegistryTriggerMsg)msg;
			if(triggerEvent.getId() == TYPE) {
			
				String eventVendorName = (String)getData(KEY_VENDOR_NAME);
				String eventVendorType = (String)getData(KEY_VENDOR_TYPE);
				
				String name = (String)triggerEvent.getData(DATA_KEY_VENDOR_NAME);
				String type = (String)triggerEvent.getData(DATA_KEY_VENDOR_TYPE);
				
				// Both parts must match. A null message value makes equalsIgnoreCase return false,
				// so the trigger does not fire. Example: a stored "plugin"/"done" matches
				// "PLUGIN"/"Done" but not "plugin"/"start".
				if(eventVendorName.equalsIgnoreCase(name) && eventVendorType.equalsIgnoreCase(type)) {
					return EVAL_TRIGGERED;
				}
				
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
	
	//
	//Layout Methods ------------------------------------------
	//
	
	@Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsVendorEvent.prefix_vendor_name"));
		// The name and type fields are edited independently, and each edit writes only its own
		// key.
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_VENDOR_NAME), (newvalue)->{
			updateData(KEY_VENDOR_NAME, (String)newvalue);
		});
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsVendorEvent.prefix_vendor_type"));
		container.addText(InlineActionContainer.SECTION_END, (String)getData(KEY_VENDOR_TYPE), (newvalue)->{
			updateData(KEY_VENDOR_TYPE, (String)newvalue);
		});
		
		return container;
	}
}
