/*
 * Trigger that matches when OBS reports a new preview scene, either when the scene equals the
 * chosen one or when it differs from it. doAction is empty; matching happens in evaluate, which
 * only inspects ObsPreviewSceneChangedMsg messages and compares their scene with the stored name
 * using the stored compare option. getActionLayout offers the option list and a scene selector
 * that opens a chooser of current OBS scene names. A chosen name is written to the data and shown
 * in multiSceneSelector. updateSceneNameControl copies the stored name back into that selector,
 * for use after setScene.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.msg.ObsPreviewSceneChangedMsg;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnOBSPreviewSceneChangedEvent extends BaseAction {

	public static String TYPE = "OBS_PREVIEW_SCENE_CHANGE_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	/**
	 * Compare option key: 1 means equals and 2 means not equals, as the layout's option list
	 * labels them; it defaults to 1.
	 */
	public static final String KEY_OPTION = "kO";
	public static final String KEY_SCENE = "kS";

	/**
	 * Assigned only in getActionLayout, so it is null until a layout is built; showScenesMenu and
	 * updateSceneNameControl both write to it.
	 */
	private DropDownMultiLevel multiSceneSelector;

	public OnOBSPreviewSceneChangedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "OBS - When OBS Preview Scene changed Event"); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("OBS.MenuItem_when_preview_scene_changed_event"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		addData(KEY_OPTION, 1);
		addData(KEY_SCENE, ""); //$NON-NLS-1$
	}

	public void doAction(LocalStates localStates) {
		// do nothing.. this one only acts on events and evaluates them
	}

	/*
	 * Return the action type as a String
	 */
	public String getActionType() {
		return TYPE;
	}

	/*
	 * Return 1 when it matches, otherwise 2
	 */
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		// Any other message type skips all checks and returns 2.
		if (trigger instanceof ObsPreviewSceneChangedMsg) {
			ObsPreviewSceneChangedMsg triggerEvent = (ObsPreviewSceneChangedMsg) trigger;
			String value = triggerEvent.getScene();
			// A null scene returns 2 under both options, so the not-equals option does not match a
			// null scene.
			if (value != null) {
				String sceneName = (String) getData(KEY_SCENE);
				int option = (Integer) getData(KEY_OPTION);

				// Example: stored name "Main" with option 2 gives 2 for an incoming "main", since
				// case is ignored, and 1 for "Intro"; an option other than 1 or 2 never matches.
				if (option == 1) {
					if (value.equalsIgnoreCase(sceneName)) {
						return EVAL_TRIGGERED;
					}
				} else if (option == 2) {
					if (!value.equalsIgnoreCase(sceneName)) {
						return EVAL_TRIGGERED;
					}
				}
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	/*
	 * Return the layout for the ui builder.
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(1, Messages.getString("LogicEventCustomStateAction.compare_option_equals")));
		options.add(new IntStringPair(2, Messages.getString("LogicEventCustomStateAction.compare_option_not_equals")));

		// A new container is built on every call, and multiSceneSelector is replaced by the newest
		// selector each time.
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnOBSPreviewSceneChangedEvent.prefix"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_OPTION), options), options, (newvalue) -> updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey()));

		multiSceneSelector = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, (String) getData(KEY_SCENE), (v) -> showScenesMenu());

		return container;
	}

	private void showScenesMenu() {
		// The chooser's colors follow the theme entry picked by this action's kColorIndex info
		// value.
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));
		// Lists the scene names Obs.get().getScenesStrings() returns when the menu opens; the
		// callback stores the choice and mirrors it in the selector.
		StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, Obs.get().getScenesStrings(), (newValue) -> {
			updateData(KEY_SCENE, newValue);
			multiSceneSelector.setText(newValue);
		});
		Tools.setLocationStageInScreen(select, 400, 400, multiSceneSelector);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/*
	 * ######################################################
	 * ########## TOOLBOX / GETTER and SETTER ###############
	 * ######################################################
	 */

	/*
	 * Return the current scene
	 */
	public String getScene() {
		return (String) getData(KEY_SCENE);
	}

	/*
	 * Set the scene new name
	 */
	public void setScene(String newName) {
		updateData(KEY_SCENE, newName);
	}

	/*
	 * Return the current option
	 */
	public int getCompareState() {
		return (Integer) getData(KEY_OPTION);
	}

	/*
	 * Update the ui for the current scene name
	 */
	public void updateSceneNameControl() {
		// Skips the update when no layout has been built yet.
		if (multiSceneSelector != null) {
            multiSceneSelector.setText(getScene());
        }
	}

}
