/*
 * Defines a trigger that fires when a Twitch whisper arrives from a configured sender, or from
 * anyone when the name is "*". The name is kept in the action's data under kName and edited
 * through the text input built by getActionLayout. getName reads it back and passes it, with the
 * given LocalStates, through StateStore.formatWithStateReplacement before any comparison.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnNewTwitchWhisperEvent extends BaseAction {
	
	public static String TYPE = "TWITCH_ON_WHISPER_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnNewTwitchWhisperEvent() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "Twitch On New Whisper");
		this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_on_new_whisper"));
		this.setInfo("kCI", 11);
		this.setInfo("kColorIndex", 0);
		this.setInfo("kIsEvent", true);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("link_ref", "twitch-when-new-whisper");
		
		// Seeds the kName entry that getName casts to String and the layout's text input edits.
		this.addData("kName", "");
	}

	@Override
	public String getDescription(int type) {
		// Passes null for LocalStates, so the description is formatted without any caller's local
		// states.
		return Messages.getString("Twitch.event_label_on_new_whisper_from")+" "+this.getName(null);
	}
	
	@Override
	public void doAction(LocalStates localState) {}

	@Override
	public int evaluate(BaseEventMsg ex, TemplatePage tp, int x, int y, LocalStates localStates, MobileConnection conn) {
		if(ex instanceof TwitchWhisperMsg) {
			var msg = ((TwitchWhisperMsg)ex);
			var sender = msg.getSender();
			// Resolved with the caller's LocalStates, so the name can differ between evaluations.
			var triggerSender = this.getName(localStates);
			// "*" matches whispers from any sender
			if(triggerSender.trim().equalsIgnoreCase("*")) {
				return EVAL_TRIGGERED;
			}else if(sender.equalsIgnoreCase(triggerSender)) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		var container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("Twitch.event_label_on_new_whisper_from"));
		// The callback stores each edit under kName right away, so the next evaluate sees it.
		container.addText(InlineActionContainer.SECTION_END, (String)this.getData("kName"), (newVal) -> {
			this.updateData("kName", (String)newVal);
		});
		return container;
	}
	
	public String getName(LocalStates localStates) {
		var partner = (String)this.getData("kName");
		partner = StateStore.formatWithStateReplacement(partner, localStates);
		return partner;
	}
}
