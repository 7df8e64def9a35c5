/*
 * Action that looks up a Twitch user by login name and writes the URL of their profile image or
 * offline image into a user-chosen value. The target value is kept as serialized JSON under kS,
 * the image choice under kI (0 profile image, 1 offline image) and the login name under kU; a
 * blank login name means the broadcaster's own. doAction resolves placeholders in the login name,
 * calls TwitchApi.getProfileImageUrl and stores the URL either in the run's LocalStates for $local{
 * ids or in StateAwarenessManager for global values. A failed lookup writes an empty string.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchProfilePicUrlToValue extends BaseAction {

	public static String TYPE = "TWITCH_PROFILE_PIC_URL_TO_VALUE_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Holds serialized Value JSON; an empty string means no target has been picked yet.
	 */
	private static final String KEY_STATE = "kS";
	/**
	 * 0 selects the profile image and 1 the offline image, the choice getProfileImageUrl takes.
	 */
	private static final String KEY_IMAGE_TYPE = "kI";
	private static final String KEY_USER = "kU";

	private DropDownMultiLevel stateControl = null;

	public TwitchProfilePicUrlToValue() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Profile Picture URL to Value");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_profile_pic_url_to_value"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-profile-pic-url-to-value");
		setInfo("orderNr", 401);

		addData(KEY_STATE, "");
		addData(KEY_IMAGE_TYPE, 0);
		addData(KEY_USER, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		Value state = getValue();
		if (state == null) {
			Logger.get().logError("State System", "Cannot write the Twitch image URL to a not existing Value");
			return;
		}

		if (localStates == null) {
			localStates = new LocalStates(); // guarantees local values work, even if no trigger created local values before
		}

		String login = StateStore.formatWithStateReplacement((String) getData(KEY_USER), localStates).trim().toLowerCase();
		if (login.isEmpty()) {
			login = TwitchApi.getLoginName();
		}

		int imageChoice = (int) getData(KEY_IMAGE_TYPE);
		String url = TwitchApi.getProfileImageUrl(imageChoice, login);
		if (url.isEmpty()) {
			Logger.get().logError("Twitch", "Could not retrieve the image URL of Twitch user " + login);
		}

		// Ids containing $local{ belong to this run's LocalStates; all others are global.
		if (state.getId().contains("$local{")) {
			localStates.set(state.getId(), url);
		} else {
			StateAwarenessManager.getInstance().updateState(state.getId(), url);
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}

		ArrayList<IntStringPair> imageOptions = new ArrayList<IntStringPair>();
		imageOptions.add(new IntStringPair(0, Messages.getString("TwitchProfilePicUrlToValue.option_profile_image")));
		imageOptions.add(new IntStringPair(1, Messages.getString("TwitchProfilePicUrlToValue.option_offline_image")));

		Value state = getValue();

		container = new InlineActionContainer(this);
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_IMAGE_TYPE), imageOptions), imageOptions,
				newValue -> updateData(KEY_IMAGE_TYPE, ((IntStringPair) newValue).getKey()));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Twitch.option.loginname"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_USER), newValue -> updateData(KEY_USER, newValue));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchGameInfoToValue.value_selector_prefix"));
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, state == null ? "" : state.getPrettyName(), view -> showStateMenu());

		return container;
	}

	private void showStateMenu() {
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
			updateData(KEY_STATE, value.getStateObject().getJson().toString());
			stateControl.setText(value.getStateObject().getPrettyName());
			reEvaluateErrorLabel(errorLabel);
		});

		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Returns null when kS is empty or cannot be parsed.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			return null;
		}
	}

	public void setValue(Value val) {
		updateData(KEY_STATE, val.getJson().toString());
	}

	/**
	 * Copies the name, type and default of the value held by the ValueManager into the stored
	 * target, so a renamed value is saved under its current name.
	 */
	public void fixIntegrityValue() {
		Value v = getValue();
		if (v != null) {
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if (valInMem != null) {
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}
}
