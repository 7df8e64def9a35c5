/*
 * Defines an event trigger that fires on an event-registry scene transition message at the moment
 * the user picked, either started or stopped. The choice is stored as 1 or 2 under KEY_OPTION and
 * picked from a drop-down built from the shared options list. evaluate compares it with the
 * transitionMoment value in the trigger message and returns 1 when they are equal, 2 otherwise.
 * doAction is empty.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsSceneTransitionStartsStopsEvent extends BaseAction {
	
	
	public static String TYPE = "OBS_SCENE_TRANSITION_EVENT_CHANGE_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static 
	{ 
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	/**
	 * Drop-down entries shared by all instances: key 1 is the started label and key 2 the stopped
	 * label, which are the values evaluate compares.
	 */
	static ArrayList<IntStringPair> options = new ArrayList<>();
	static 
	{
		options.add(new IntStringPair(1,Messages.getString("Generic.started")));
		options.add(new IntStringPair(2,Messages.getString("Generic.stopped")));
	}
	public final static String KEY_OPTION = "kO";
	/**
	 * Key read from the trigger message's data; its integer value is compared directly with the
	 * stored option.
	 */
	public final static String DATA_EVENT = "transitionMoment";
	
	public OnObsSceneTransitionStartsStopsEvent() {
		setInfo("kActionType",TYPE);
		setInfo("kName","When OBS Scene Transition Starts Stops Event");
		setInfo("kMN", Messages.getString("OBS.MenuItem_when_scene_transition_starts_stops"));
        setInfo("kCI",6);
        setInfo("kColorIndex",0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        // In the shown code, kUsesER is set only on the classes whose evaluate reads
        // EventRegistryTriggerMsg.
        setInfo("kUsesER", true);
        setInfo("link_ref", "obs-when-scene-transition-starts-stops");
        
        // Defaults to 1, the started entry, so a new trigger fires when a transition starts.
        addData(KEY_OPTION,1);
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
			
				int option = (int)getData(KEY_OPTION);
				int optionOfTrigger = (int)triggerEvent.getData(DATA_EVENT);
				
				// Example: a stored option of 2 fires only for a trigger whose transitionMoment is
				// 2.
				if(option == optionOfTrigger) {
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
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsSceneTransitionStartsStopsEvent.prefix_option"));
		// getFromIntValue preselects the entry whose key equals the stored option; picking another
		// entry writes that entry's key back.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_OPTION), options), options, (newvalue)->{
			updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
		});
		
		return container;
	}
}
