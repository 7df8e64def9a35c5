/*
 * Filters Twitch prediction events for an event rule: the user picks one prediction phase in an
 * inline list, and that choice is kept under KEY_OPTION. evaluate then compares each incoming
 * TwitchEventMsg's event id against the chosen phase. The constructor seeds the info map and a
 * default option of 0, so getData(KEY_OPTION) already holds an Integer before evaluate or the
 * layout reads it. evaluate returns 1 only when the event id's phase matches the stored option. It
 * returns 2 for everything else, including non-Twitch messages and unrecognised ids.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchPredictionEvent extends BaseAction {
	
	/* METADATA */
	public static String TYPE = "TWITCH_PREDICTION_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	/* DATA KEYS */
	public static final String KEY_OPTION = "kO";
	
	public OnTwitchPredictionEvent() {
		
		setInfo("kActionType", TYPE);
		
		setInfo("kName", "On Prediction Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_prediction_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-prediction-event");
		
		// Default 0 is the "begins" entry of the layout list, so a fresh rule fires on
		// PredictionBeginEvent.
		addData(KEY_OPTION, 0);
	}
	
	public void doAction(LocalStates localStates) { }

	public String getActionType() { return TYPE; }
	
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int layerIndex, int triggerListenerState,
		LocalStates localStatesLayer, MobileConnection currentMobileConnection) {
	
		if(trigger instanceof TwitchEventMsg) {
			
			TwitchEventMsg triggerEvent = (TwitchEventMsg)trigger;
			
			/* 1 = trigger, 2 = skip */
			if(triggerEvent.getEventId().equalsIgnoreCase("PredictionBeginEvent")){
				
				// Each branch maps one event id to an option key: begin 0, progress 1, end 2, lock
				// 3. For example, with 2 stored, PredictionEndEvent returns 1 while
				// PredictionBeginEvent returns 2. Ids are compared ignoring case.
				return ((Integer) getData(KEY_OPTION)).intValue() == 0 ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			
			if(triggerEvent.getEventId().equalsIgnoreCase("PredictionProgressEvent")){
				
				return ((Integer) getData(KEY_OPTION)).intValue() == 1 ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			
			if(triggerEvent.getEventId().equalsIgnoreCase("PredictionEndEvent")){
				
				return ((Integer) getData(KEY_OPTION)).intValue() == 2 ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			
			if(triggerEvent.getEventId().equalsIgnoreCase("PredictionLockEvent")){
				
				return ((Integer) getData(KEY_OPTION)).intValue() == 3 ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
		}
		
		// Reached for triggers that are not TwitchEventMsg and for any Twitch event id outside the
		// four prediction ids.
		return EVAL_NOT_TRIGGERED;
	}
	
	@Override
	public Pane getActionLayout(int criteriaWidth, int actionWidth, int headerHeight, int cornerADD, int margin) {
		
		// These keys must stay in step with the numbers compared in evaluate; changing a key
		// changes which event fires for rules already saved with it.
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("Global.begins")));
		options.add(new IntStringPair(1, Messages.getString("Global.progresses")));
		options.add(new IntStringPair(2, Messages.getString("Global.ends")));
		options.add(new IntStringPair(3, Messages.getString("Global.locks")));
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchPredictionEvent.prefix"));
		// The entry whose key equals the stored option is preselected, and a new selection writes
		// its key back under KEY_OPTION.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((Integer)getData(KEY_OPTION), options), options, (newvalue)->{
			updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
		});
		
		return container;
	}	
}
