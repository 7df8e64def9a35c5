/*
 * Defines a diagnostic action that publishes an XSplitTestEvent with no payload when run. It holds
 * no settings: toJson writes only the type key, and fromJsonString ignores its input, so nothing
 * else survives a save. Its editor row is a read-only label with a fixed description.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.msg.XSplitTestEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitTestAction extends BaseAction {
	private static final long serialVersionUID = -1807813485195716844L;
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Written under "KEY_TYPE" by toJson. Saved data gives no other way to tell this action apart.
	 */
	public static final String TYPE = "XSPLIT_TEST_ACTION";
	private static final String PRETTY_TYPE = "XSPLIT Test";
	public static final int THEME_COLOR_INDEX = 18;
	
	@Override
	public void doAction(final LocalStates localStates) {
		// The event carries no data. Whatever subscribes to XSplitTestEvent decides what the test
		// does.
		PubSub.get().post(new XSplitTestEvent());
	}
	
	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", XSplitTestAction.TYPE);
		// Unlike the source toggle, the enabled flag is not written here, so it is not restored
		// from saved JSON.
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(final String jsonString) {
	}
	
	@Override
	public String toDetailedString() {
		return "[" + this.getTypeString() + "] " + this.getUserDataString();
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		return "Testing Xsplit functionality";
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
	public HBox getActionLayout(final int radius, final int topMargin, final int bottomMargin, final int overrideRadiusLeftTop, final int overrideRadiusLeftBottom) {
		
		final String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		final HBox line = new HBox(0D);
		final Label ifPrefix = new Label(this.getTypeString());
		// The left corners take the caller's override radii so this label lines up with
		// neighbouring rows. The right side stays square and meets the value segment.
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; "
				+ "-fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		final StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: "
				+ color + ";"
				+ "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		
		final Label appPath = new Label(this.getUserDataString());
		appPath.setStyle("-fx-background-color: "
				+ colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;-fx-padding: 4 20 4 20;-fx-text-fill: #ffffff;");
		// JavaFX lets a node have only one parent. Adding appPath to valueContainer two lines down
		// moves it out of line, so in the end it shows only inside the rounded container.
		line.getChildren().add(appPath);
		
		valueContainer.getChildren().add(appPath);
		line.getChildren().add(valueContainer);
		
		// The same top and bottom margins go on both segments so they line up vertically within
		// the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
		
	}
	
}
