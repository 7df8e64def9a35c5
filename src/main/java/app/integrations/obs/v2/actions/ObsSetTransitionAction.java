/*
 * Makes the transition whose name is stored under KEY_TRANSITION the current scene transition in
 * OBS. The name is picked from the transitions the connection reported, and doAction hands it to
 * Obs.setTransition, which sends it in the form of the negotiated protocol.
 */
package app.integrations.obs.v2.actions;

import app.core.alert.MessageUtil;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetTransitionAction extends BaseAction {

	private static final long serialVersionUID = 5538916740212394480L;

	public static final String TYPE = "OBS_SET_TRANSITION_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final int THEME_COLOR_INDEX = 9;

	private static final String KEY_TRANSITION = "kT";

	/**
	 * Assigned when the row is built; the picker callback writes the chosen name into it.
	 */
	private DropDownMultiLevel transitionSelector;

	public ObsSetTransitionAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_set_current_transition"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_TRANSITION, "");
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void clearVisuals() {
		transitionSelector = null;
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
		String transitionName = getTransitionName();
		if (transitionName.isBlank()) {
			Logger.get().logError("OBS", "Could not set the current transition. No transition has been selected.");
			return;
		}
		Obs.get().setTransition(transitionName);
	}

	public String getTransitionName() {
		Object value = getData(KEY_TRANSITION);
		return value == null ? "" : value.toString();
	}

	public void setTransitionName(String name) {
		updateData(KEY_TRANSITION, name == null ? "" : name);
	}

	@Override
	public String getDescription(int type) {
		return getInfo("kName") + ": " + getTransitionName();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if (this.container != null) {
			return this.container;
		}

		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_obs_set_current_transition"));
		transitionSelector = this.container.addMultiLevelSelector(InlineActionContainer.SECTION_END, getTransitionName(), (view) -> showTransitionsMenu());

		return this.container;
	}

	/**
	 * The names are read when the picker opens, so a list that arrived after the row was built is
	 * offered too. Without a connection the list is empty and only an info message is shown.
	 */
	private void showTransitionsMenu() {
		ArrayList<String> names = new ArrayList<>(Obs.get().getTransitions());
		if (names.isEmpty()) {
			MessageUtil.showInfoMessage(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}

		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

		StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, names, value -> {
			setTransitionName(value);
			if (transitionSelector != null) {
				transitionSelector.setText(value);
			}
		});
		Tools.setLocationStageInScreen(select, 400, 400, transitionSelector);
		select.initOwner(MainStage.ref);
		select.show();
	}

}
