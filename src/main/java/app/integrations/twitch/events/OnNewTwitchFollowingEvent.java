/*
 * Defines a trigger with no settings that fires on every TwitchFollowingMsg. Its menu name, color
 * index, link reference and event flags are stored through setInfo in the constructor. Its layout
 * is an InlineActionContainer showing one fixed localized label.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchFollowingMsg;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnNewTwitchFollowingEvent extends BaseAction {
	
	/**
	 * Read by the constructor's setInfo and by getActionType; they agree as long as this static is
	 * not reassigned.
	 */
	public static String TYPE = "TWITCH_ON_FOLLOWING_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnNewTwitchFollowingEvent() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "Twitch On New Following");
		this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_on_following"));
		this.setInfo("kCI", 11);
		this.setInfo("kColorIndex", 0);
		this.setInfo("kIsEvent", true);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("link_ref", "twitch-when-new-follower");
	}

	@Override
	public String getDescription(int type) {
		return Messages.getString("Twitch.event_label_on_new_following");
	}
	
	@Override
	public void doAction(LocalStates localState) {}

	@Override
	public int evaluate(BaseEventMsg ex, TemplatePage tp, int x, int y, LocalStates localStates, MobileConnection conn) {
		if(ex instanceof TwitchFollowingMsg) {
			return EVAL_TRIGGERED;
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
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("Twitch.event_label_on_new_following"));
		container.addLabel(InlineActionContainer.SECTION_END, ""); 
		return container;
	}
}
