/*
 * Defines a trigger that fires on either a Twitch ban or an unban, chosen by an integer option
 * stored under KEY_OPTION. evaluate maps the event id of a TwitchEventMsg to that option.
 * getActionLayout offers the two choices as a list whose selection writes the option back.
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

public class OnTwitchBanUnbanEvent extends BaseAction {
	
	public static String TYPE = "TWITCH_BAN_UNBAN_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public static final String KEY_OPTION = "kO";
	
	public OnTwitchBanUnbanEvent() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "On (Un)Ban Event");
		this.setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_ban_unban_event"));
		this.setInfo("kCI", 11);
		this.setInfo("kColorIndex", 0);
		this.setInfo("kIsEvent", true);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("link_ref", "twitch-ban-unban-event");
		
		// Defaults to 0, which the list in getActionLayout labels as unbanned.
		this.addData(KEY_OPTION, 0);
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
			// Event ids compare case-insensitively. Option 0 matches only ChannelUnbanEvent and
			// option 1 only ChannelBanEvent. Any other option value, event id or message type
			// returns 2.
			if(msg.getEventId().equalsIgnoreCase("ChannelUnbanEvent")) {
				// Is unbanned
				if(((int)this.getData(KEY_OPTION)) == 0) {
					return EVAL_TRIGGERED;
				}else {
					return EVAL_NOT_TRIGGERED;
				}
			}else if(msg.getEventId().equalsIgnoreCase("ChannelBanEvent")) {
				// Is banned
				if(((int)this.getData(KEY_OPTION)) == 1) {
					return EVAL_TRIGGERED;
				}else {
					return EVAL_NOT_TRIGGERED;
				}
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Keys 0 and 1 here must stay in step with the values evaluate tests.
		var options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("Global.unbanned")));
		options.add(new IntStringPair(1, Messages.getString("Global.banned")));
		var container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchBanUnbanEvent.prefix"));
		// The selection callback stores the chosen pair's key under KEY_OPTION, which is the value
		// evaluate compares.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((Integer)this.getData(KEY_OPTION), options), options, (newvalue) -> {
			this.updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
		});
		return container;
	}
}
