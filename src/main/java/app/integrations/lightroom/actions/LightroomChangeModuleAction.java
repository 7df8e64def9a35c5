/*
 * Defines an action that switches the Lightroom module. The editor offers the entries of
 * Lightroom.modules and stores the chosen entry's int value. doAction turns that int back into the
 * entry's string code and sends it.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.objects.TranslatableIntStringPair;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomChangeModuleAction extends BaseAction {

	private static final long serialVersionUID = 1496522266472244450L;
	public static final String TYPE = "LR_CHANGE_MODULE";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);

		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);

		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_VALUE = "kV";

	public LightroomChangeModuleAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.switch_module"));
		setInfo("kMN", Messages.getString("Lightroom.switch_module"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		setInfo("kISC", false);
		setInfo("link_ref", "lightroom-switch-module");

		// Stores the int value of an entry in Lightroom.modules, starting at 1; both doAction and
		// the editor look it up in that list.
		addData(KEY_VALUE, 1);

	}

	@Override
	public void doAction(LocalStates localStates) {
		// The message is SM, a bar and the code of the entry whose int matches the stored value.
		String code = TranslatableIntStringPair.getStringValueFromIntValue((int) getData(KEY_VALUE), Lightroom.modules);
		Lightroom.get().sendMessage("SM|" + code);
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomChangeModuleAction.prefix_switch_module"), true);
		// The picker shows the entry for the stored int and writes back only that entry's int
		// value, not its text.
		container.addList(InlineActionContainer.SECTION_END, TranslatableIntStringPair.class, TranslatableIntStringPair.getFromIntValue((int) getData(KEY_VALUE), Lightroom.modules), Lightroom.modules, newValue -> {
			updateData(KEY_VALUE, ((TranslatableIntStringPair) newValue).getIntValue());
		});

		return container;

	}

}
