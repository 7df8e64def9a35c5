/*
 * Fires on custom channel-point reward redemptions whose title matches a stored value. The stored
 * value lives under "kID", starts empty, and is set through an editable list that offers default
 * reward names but accepts free text. evaluate accepts only a TwitchEventMsg with id
 * CustomRewardRedeemedV2Event. An empty or blank stored value never triggers, "*" triggers on any
 * redemption, and otherwise the trimmed reward title from the trigger's local states must equal
 * the stored value ignoring case. It returns 1 to trigger and 2 to skip.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.TwitchStates;
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchRewardEvent extends BaseAction {
	
	/* METADATA */
	public static String TYPE = "TWITCH_CUSTOM_REWARD_REDEMPTION_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnTwitchRewardEvent() {
		
		setInfo("kActionType", TYPE);
		
		setInfo("kName", "On Reward Redemption Event");
		setInfo("kMN", Messages.getString("Twitch.Events.Rewards.menu_title"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-reward-redemption-event");
		
		// Starts blank, which evaluate treats as never matching until the user picks or types a
		// reward.
		addData("kID", "");
	}
	
	public void doAction(LocalStates localStates) { }

	public String getActionType() { return TYPE; }
	
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int layerIndex, int triggerListenerState,
		LocalStates localStatesLayer, MobileConnection currentMobileConnection) {
	
		if(trigger instanceof TwitchEventMsg) {
			
			TwitchEventMsg triggerEvent = (TwitchEventMsg)trigger;
			
			/* CustomRewardRedeemedV2Event 
			 * Occurs when a custom channel point reward is redeemed
			 */
			if(triggerEvent.getEventId().equalsIgnoreCase("CustomRewardRedeemedV2Event")) {
		
				String rewardIdStored = (String) getData("kID");
				
				if(rewardIdStored == null || rewardIdStored.isBlank()) {
					return EVAL_NOT_TRIGGERED;
				}
				
				/* SELECTED ANY */
				if(rewardIdStored.equalsIgnoreCase("*")) {
					
					return EVAL_TRIGGERED;
				}
				
				/* SELECT BY VALUE */
				String rewardTitleFromTwitch = trigger.getLocalStates().get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE.code);
				
				// The title comes from the trigger's own local states, not the layer states passed
				// in; a missing or blank title cannot match.
				if(rewardTitleFromTwitch == null || rewardTitleFromTwitch.isBlank()) {
					return EVAL_NOT_TRIGGERED;
				}
				
				// Only the incoming title is trimmed: " Highlight My Message " matches a stored
				// "highlight my message", but a stored value with outer spaces would not match.
				rewardTitleFromTwitch = rewardTitleFromTwitch.trim();
								
				/* CLOSE ENOUGH */
				if(rewardTitleFromTwitch.equalsIgnoreCase(rewardIdStored)) {
					
					return EVAL_TRIGGERED;
				}
				
				return EVAL_NOT_TRIGGERED;
			}
		}
		
		return EVAL_NOT_TRIGGERED;
	}
	
	@Override
	public Pane getActionLayout(int criteriaWidth, int actionWidth, int headerHeight, int cornerADD, int margin) {
		
		// These are suggestions only; addEditableList also accepts typed text, including "*" for
		// any reward.
		ArrayList<String> rewards = new ArrayList<String>();
		rewards.add("-= DEFAULT REWARDS =-");
		rewards.add("Unlock Random Sub Emote");
		rewards.add("Choose an Emote to Unlock");
		rewards.add("Highlight My Message");
		rewards.add("Send a Message in Sub Only Mode");
		rewards.add("Modify a Single Emote");
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchRewardEvent.reward_selector_prefix"));
		// Each edit becomes the new kID and is compared as plain text in evaluate.
		container.addEditableList(InlineActionContainer.SECTION_MIDDLE, (String)getData("kID"), rewards, (newvalue)->{
			updateData("kID", (String)newvalue);
		});
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("OnTwitchRewardEvent.reward_selector_postfix"));
		
		return container;
	}
}
