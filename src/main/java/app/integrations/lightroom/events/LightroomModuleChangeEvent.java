/*
 * Defines an event trigger that fires when Lightroom reports a module change and the new module
 * is, or is not, the one the user picked. Two stored values drive it: "module", an id into
 * Lightroom.modules, and "comp", the comparison chosen from the static options list.
 * getActionLayout writes both through its two dropdowns. evaluate turns the id back into a module
 * string and compares it with the string carried by LightroomMsgModuleChanged.
 */
package app.integrations.lightroom.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TranslatableIntStringPair;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.integrations.lightroom.msg.LightroomMsgModuleChanged;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomModuleChangeEvent extends BaseAction {
	private static final long serialVersionUID = 1535643261271988770L;

	public static final String TYPE = "LIGHTROOM_MODULE_CHANGED";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {	
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	/**
	 * Shared by every instance. Keys 0 and 1 are the only comp values evaluate acts on: 0 for
	 * equal and 1 for not equal.
	 */
	private static final ArrayList<IntStringPair> options = new ArrayList<>();
	
	static {		
		options.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
		options.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));
	}
		
	public LightroomModuleChangeEvent() {
		super();
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Lightroom active module changes"); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("Lightroom.event.when_module_changed")); //$NON-NLS-1$
		setInfo("kCI", 20);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "lightroom-event-when-module-changes");
		
		// -1 marks that no module has been picked yet, and getDescription shows it as <Not
		// Selected>.
		addData("module", -1);
		addData("comp", 0);
	}
	
	@Override
	public String getDescription(int type) {
		int rawData = (int)getData("module");
		String output = "";
		
		if(rawData == -1) {
			output = "<Not Selected>";
		} else {
			output = TranslatableIntStringPair.getStringValueFromIntValue(rawData, Lightroom.modules);
		}
		
		return "When Lightroom module changes to " + output;
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);	
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("LightroomModuleChangeEvent.prefix"), true);
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int)getData("comp"), options), options, newValue -> {
            updateData("comp", ((IntStringPair)newValue).getKey());
        });
		// The dropdown stores the pair's int value, the same id that evaluate and getDescription
		// look up in Lightroom.modules.
		container.addList(InlineActionContainer.SECTION_END, TranslatableIntStringPair.class, TranslatableIntStringPair.getFromIntValue((int)getData("module"), Lightroom.modules), Lightroom.modules, newValue -> {
            updateData("module", ((TranslatableIntStringPair)newValue).getIntValue());
        });

		return container;
	}
	
	@Override
	public void doAction(LocalStates localStates) {}

	
	// 1 = matched, 2 = not matched
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if(trigger instanceof LightroomMsgModuleChanged) {
			LightroomMsgModuleChanged msg = (LightroomMsgModuleChanged)trigger;
			
			// * 0 comp is EQUAL
			// * 1 comp is NOT EQUAL
			
			int comp = (int)getData("comp");
			int modId = (int)getData("module");
			
			// The comparison runs on strings, not ids: the stored id is turned back into its
			// module string and compared with the message's string, ignoring case.
			String modValue = TranslatableIntStringPair.getStringValueFromIntValue(modId, Lightroom.modules);			
					
			// If the two strings are equal ignoring case, comp 0 returns 1 and comp 1 falls
			// through to 2. If they differ, only comp 1 returns 1. Any other comp value never
			// matches.
			if(msg.getModuleStringValue().equalsIgnoreCase(modValue) && comp == 0) {
				return EVAL_TRIGGERED;
			} else if(!msg.getModuleStringValue().equalsIgnoreCase(modValue) && comp == 1) {
				return EVAL_TRIGGERED;
			}
		}
		
		return EVAL_NOT_TRIGGERED;
	}
}
