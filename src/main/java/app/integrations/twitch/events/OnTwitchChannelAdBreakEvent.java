/*
 * Defines a trigger with no settings that fires when a TwitchEventMsg carries the event id
 * AdBreakEvent. The constructor records its display name, menu text, link reference and event
 * flags via setInfo. The layout shows a single localized label.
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

public class OnTwitchChannelAdBreakEvent extends BaseAction {
	
	public static String TYPE = "TWITCH_AD_BREAK_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	
	public OnTwitchChannelAdBreakEvent() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "On Ad Break Event");
		this.setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_ad_break_event"));
		this.setInfo("kCI", 11);
		this.setInfo("kColorIndex", 0);
		this.setInfo("kIsEvent", true);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("link_ref", "twitch-ad-break-event");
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
			// The id is compared ignoring case. Other ids and other message types return 2.
			if(msg.getEventId().equalsIgnoreCase("AdBreakEvent")) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		var container = new InlineActionContainer(this);
		// No input is added, so the user has nothing to configure.
		container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("OnTwitchChannelAdBreakEvent.event_label"));
		return container;
	}
}
