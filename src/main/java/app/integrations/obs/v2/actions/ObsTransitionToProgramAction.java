/*
 * Tells OBS to move the preview scene to the live program when run. The action carries no user
 * data, so serialization writes only its type and enabled flag, and reading restores only the
 * enabled flag. Labels come from message strings and colors come from the current theme using a
 * fixed index.
 */
package app.integrations.obs.v2.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.awt.Color;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ObsTransitionToProgramAction extends BaseAction {

	private static final long serialVersionUID = 2702754462138194746L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final String TYPE = "OBS_TRANSITION_TO_PROGRAM_ACTION";
	private static final String PRETTY_TYPE = "OBS";

	/**
	 * The same index is stored as kColorIndex and passed to the theme for both the primary and
	 * dark colors, keeping them consistent.
	 */
	public static final int THEME_COLOR_INDEX = 9;

	public ObsTransitionToProgramAction() {
		setInfo("kColorIndex", THEME_COLOR_INDEX);
		setInfo("link_ref", "obs-transition-to-live");
	}

	@Override
	public void doAction(LocalStates localStates) {
		Obs.get().setPreviewToLive();
	}

	@Override
	public String toJsonString() {
		// Delegates to toJson so both forms always carry identical content.
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// Only the type and enabled flag are written; there is nothing else to persist.
		JSONObject temp = new JSONObject();
		temp.put("KEY_TYPE", TYPE);
		temp.put("kIEn", isEnabled());
		return temp;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject tempJo = new JSONObject(json);

		// The enabled flag is changed only when the key is present; otherwise the current value is
		// kept.
		if (tempJo.has("kIEn")) {
			this.setEnabled(tempJo.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return Messages.getString("OBSActions.transition_to_live");
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public Pane getActionLayout(int trueColumnCount, int left, int right, int radiusLeftTop, int radiusLeftBottom) {
		// A new container is built on every call: a text-only line with the bold category name
		// followed by the label.
		InlineActionContainer container = new InlineActionContainer(this);

		ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
		builder.addBold(Messages.getString("ActionCat.obs"));
		builder.addNormal(Messages.getString("OBSActions.transition_to_live"));

		container.getChildren().add(builder.build());

		return container;
	}

}
