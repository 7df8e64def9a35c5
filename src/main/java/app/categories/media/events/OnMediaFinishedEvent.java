/*
 * Fires when an audio file stops playing and its id fits the id stored under "kId". evaluate only
 * looks at AudioFileStoppedPlayingMsg triggers. It returns 1 when the stored id is the wildcard
 * "*" or equals the incoming id ignoring case, and 2 in every other case. The editor row shows one
 * text field, and every edit in it is written straight back into "kId".
 */
package app.categories.media.events;

import app.categories.media.localevents.AudioFileStoppedPlayingMsg;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnMediaFinishedEvent extends BaseAction {

	public static String TYPE = "ON_MEDIA_FINISHED_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnMediaFinishedEvent() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Media is Finished Playing");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_media_when_audio_file_is_finished"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "media-when-finished");
		addData("kId", "");
	}

	@Override
	public String getDescription(int type) {
		String id = (String) getData("kId");
		return Messages.getString("TouchObjectFrame.MenuItem_media_when_audio_file_is_finished") + " (id=" + id + ")";
	}

	@Override
	public void doAction(LocalStates localStates) {
		
	}

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page,
			int x, int y, LocalStates localStates,
			MobileConnection mobileConnection) {

		if(trigger instanceof AudioFileStoppedPlayingMsg) {
			String eventId = (String) getData("kId");
			String incomingId = ((AudioFileStoppedPlayingMsg) trigger).getId();
			// "*" matches any finished media
			if(eventId.trim().equalsIgnoreCase("*")) {
				return EVAL_TRIGGERED;
			}
			// Only the wildcard check trims the stored id, so the stored id "intro" matches an
			// incoming "INTRO", but "intro " does not match "intro".
			if(incomingId.equalsIgnoreCase(eventId)) {
				return EVAL_TRIGGERED;
			}
		}
		
		// Reached both for other message types and for a stopped file whose id differs from the
		// stored one.
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin,
			int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		InlineActionContainer lineContainer = new InlineActionContainer(this);

		lineContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnMediaFinishedEvent.event_label_when_audio_finishes"));

		// Each edit is stored at once, so the next evaluate compares against the new id without
		// any save step.
		lineContainer.addText(InlineActionContainer.SECTION_END, (String) getData("kId"),
				newValue -> updateData("kId", (String) newValue));

		return lineContainer;
	}

}
