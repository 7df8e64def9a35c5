/*
 * Defines an event trigger that fires whenever Lightroom reports that the selected image has
 * changed. It holds no settings of its own, so its layout is only a label and evaluate matches on
 * the message type alone.
 */
package app.integrations.lightroom.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.lightroom.msg.LightroomMsgImageChanged;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomImageChangedEvent extends BaseAction {	
	private static final long serialVersionUID = 1535643261571978770L;

	public static final String TYPE = "LIGHTROOM_ACTIVE_IMAGE_CHANGED";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {		
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public LightroomImageChangedEvent() {
		super();
		
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.event.when_current_selected_image_changes")); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("Lightroom.event.when_current_selected_image_changes")); //$NON-NLS-1$
		setInfo("kCI", 20);
		setInfo("kColorIndex", 0);
		// Flagged as an event, so doAction does nothing and all matching happens in evaluate.
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "lightroom-event-when-image-changes");
	}
	
	@Override
	public String getDescription(int type) {
		// The type argument is ignored, and the description is a fixed English string rather than
		// a Messages lookup.
		return "When Lightroom Image changes";
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);	
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("LightroomImageChangedEvent.label_for_event"), true);
		return container;
	}
	
	@Override
	public void doAction(LocalStates localStates) {}
	
	// 1 = matched, 2 = not matched
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		// Any LightroomMsgImageChanged matches, whatever page, position or connection is passed,
		// because the message has no fields to compare.
		if(trigger instanceof LightroomMsgImageChanged) {
			return EVAL_TRIGGERED;
		}
		
		return EVAL_NOT_TRIGGERED;
	}
}
