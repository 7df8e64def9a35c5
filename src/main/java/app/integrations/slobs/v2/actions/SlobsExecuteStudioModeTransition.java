/*
 * Defines a fixed automation action that, when run, asks the shared StreamlabsOBS instance to
 * execute its Studio mode transition. It holds no data of its own beyond the enabled flag
 * inherited from BaseAction. Its JSON form is therefore just the type tag plus "kIEn", and it
 * reports itself as not editable. Its layout is a single rounded label coloured from theme slot
 * THEME_COLOR_INDEX.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class SlobsExecuteStudioModeTransition extends BaseAction {

    private static final long serialVersionUID = -8611046612987560312L;
	
	/**
	 * Integer codes filled once by the static block below. The same six values appear in every
	 * action of this package. Because this is a HashSet, the order in which they are added carries
	 * no meaning.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(10);
    	IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
    	IS_ALLOWED_IN.add(5);
    	IS_ALLOWED_IN.add(4);
	}
	
	
	public static final String TYPE = "SLOBS_EXECUTE_STUDIO_MODE_TRANSITION";
	private static final String PRETTY_TYPE = "Execute Streamlabs Desktop Studio mode transition";
	/**
	 * One-based theme slot: both colour getters subtract 1, so 20 reads index 19 from the current
	 * theme.
	 */
	public static final int THEME_COLOR_INDEX = 20;
	
	
	public SlobsExecuteStudioModeTransition() {
		
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		// No per-action data is passed, so every run triggers the same transition whatever
		// localStates holds.
		StreamlabsOBS.get().executeStudioModeTransition();
	}
	
	@Override
    public String toJsonString() {
        return this.toJson().toString();
    }
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		// KEY_TYPE carries TYPE so the saved entry can be matched back to this class. Only the
		// enabled flag follows, since nothing else is stored.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", this.isEnabled());
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// A missing "kIEn" leaves the enabled state untouched. A present but non-boolean value
		// falls back to true through optBoolean.
		if(jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}
	
	@Override
	public String toDetailedString() {
		return "[" + this.getTypeString() + "]";
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX -1);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX -1);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		HBox line = new HBox(0);

		// The text comes from the message bundle, not PRETTY_TYPE, so what is shown can differ
		// from getTypeString. All four corners use a fixed radius of 10, because there is no value
		// part to join on the right.
		Label ifPrefix = new Label(Messages.getString("SlobsExecuteStudioModeTransition.action_description"));
		ifPrefix.setStyle("-fx-background-color: "+ color + ";"
				+ "-fx-background-radius: 10 10 10 10; "
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		line.getChildren().add(ifPrefix);
		// Only top and bottom margins are set. Horizontal spacing is left to the HBox, whose gap
		// is zero.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
	
		return line;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}
}
