/*
 * Replaces the text of a text layer with a string the user types, stored under KEY_CONTENT_VALUE.
 * At run time doAction first expands state placeholders in that string against the given
 * LocalStates via StateStore. It then passes the result to PhotoshopScriptBank to build the script
 * sent through Photoshop.get().
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopSetTextLayerContentAction extends BaseAction {
	private static final long serialVersionUID = 1497791756472244498L;
	public static final String TYPE = "PS_SET_TEXT_LAYER_CONTENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_CONTENT_VALUE = "kTC";

	public PhotoShopSetTextLayerContentAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Set Text Content");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_text"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		setInfo("link_ref", "photoshop-set-text-layer");

		// Starts empty. An empty string is still passed on, because doAction has no empty check.
		addData(KEY_CONTENT_VALUE, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String newText = (String) getData(KEY_CONTENT_VALUE);
		// Replacement happens on every run, so the same saved text can produce different content
		// as states change.
		Photoshop.get().doAction(1003, PhotoshopScriptBank.getScriptSetTextLayerContent(StateStore.formatWithStateReplacement(newText, localStates)));

	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer actionContainer = new InlineActionContainer(this);
		actionContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetTextLayerContentAction.prefix"), true);
		// Each edit writes back the raw, unexpanded text; expansion is left to doAction.
		actionContainer.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_CONTENT_VALUE), (newValue) -> {
			updateData(KEY_CONTENT_VALUE, newValue);
		});

		return actionContainer;

	}

}
