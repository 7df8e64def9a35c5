/*
 * Defines a trigger with no user settings that fires when a TwitchEventMsg carries the event id
 * ChannelUpdateEvent. Its metadata goes through setInfo in the constructor, evaluate returns 1 on
 * a match and 2 otherwise, and the layout holds one localized label.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchChannelUpdateEvent extends BaseAction {
	
	public static String TYPE = "TWITCH_CHANNEL_UPDATE_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public static final String KEY_OPTION = "kO";
	
	public OnTwitchChannelUpdateEvent() {
		// The kActionType stored here and the value getActionType returns both come from TYPE.
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "On Twitch Channel Update Event");
		this.setInfo("kMN", Messages.getString("Twitch.MenuItem_when_channel_info_updates_event"));
		this.setInfo("kCI", 11);
		this.setInfo("kColorIndex", 0);
		this.setInfo("kIsEvent", true);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("link_ref", "twitch-channel-update-event");
	}
	
	@Override
	public void doAction(LocalStates localState) {}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public int evaluate(BaseEventMsg ex, TemplatePage tp, int x, int y, LocalStates localStates, MobileConnection conn) {
		if(ex instanceof TwitchEventMsg) {
			var msg = (TwitchEventMsg)ex;
			// The id is matched ignoring case, and the rest of the message is not inspected. Any
			// other id or message type returns 2.
			if(msg.getEventId().equalsIgnoreCase("ChannelUpdateEvent")) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		var container = new InlineActionContainer(this);
		// Only a label is added, so there is nothing to edit in this row.
		container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("OnTwitchChannelUpdateEvent.event_label"));
		return container;
	}
}
