/*
 * Sets the active tool through Photoshop.get() using a tool id string kept under KEY_TOOL_VALUE,
 * which the layout's list of PhotoshopTool entries updates. The id defaults to "marqueeRectTool"
 * and is handed unchanged to PhotoshopScriptBank to build the script.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.integrations.photoshop.PhotoshopTool;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopSetCurrentToolAction extends BaseAction {

	private static final long serialVersionUID = 1496443261272244450L;
	public static final String TYPE = "PS_SET_CURRENT_TOOL";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_TOOL_VALUE = "kT";

	public PhotoShopSetCurrentToolAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Set Current Tool");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_tool"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		setInfo("link_ref", "photoshop-set-tool");

		addData(KEY_TOOL_VALUE, "marqueeRectTool");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The stored id goes to the script builder exactly as saved. Unlike the text content
		// action, it is not passed through state replacement.
		String toolId = (String) getData(KEY_TOOL_VALUE);
		Photoshop.get().doAction(1009, PhotoshopScriptBank.getScriptSetCurrentTool(toolId));
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer actionContainer = new InlineActionContainer(this);
		actionContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetCurrentToolAction.prefix"), true);
		// The preselected item is looked up in PhotoshopTool.tools by the stored id. The listener
		// stores only the chosen tool's id, so the saved data stays a plain string.
		actionContainer.addList(InlineActionContainer.SECTION_END, PhotoshopTool.class, PhotoshopTool.tools.get((String) getData(KEY_TOOL_VALUE)), PhotoshopTool.toolsList, (newValue) -> {
			updateData(KEY_TOOL_VALUE, ((PhotoshopTool) newValue).getId());
		});

		return actionContainer;
	}
}
