/*
 * Writes user-entered text to the application log under the "User Log" category after StateStore
 * replaces any state placeholders in it.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogAction extends BaseAction {
	
	public static String TYPE = "LOG_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_LOG_TEXT = "kLT";

	public LogAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Log"); //$NON-NLS-1$
		setInfo("kMN", "Log"); //$NON-NLS-1$
		setInfo("kCI", 5001);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 20);
		addData(KEY_LOG_TEXT, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Placeholders are resolved on every run, so the same action can log different values each
		// time it fires.
		String textToLog = StateStore.formatWithStateReplacement((String)getData(KEY_LOG_TEXT), localStates);
		Logger.get().log("User Log", textToLog);
	}
	
	@Override
	public String writeLogLine() {
		return "Manual Log by User";
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The inherited container is built once and reused on later calls, so the text area is not
		// rebuilt; the layout arguments are ignored.
		if(container!=null) return container;
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, "Log");
		container.addTextArea(InlineActionContainer.SECTION_END, (String)getData(KEY_LOG_TEXT), (newvalue) ->{updateData(KEY_LOG_TEXT, newvalue);}, (val)->{}, true);
		return container;
	}
}
