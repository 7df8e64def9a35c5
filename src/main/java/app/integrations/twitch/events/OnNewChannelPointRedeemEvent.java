/*
 * Defines a Twitch channel-point redemption event block that keeps the reward id to match in its
 * own field rather than in the base data store. evaluate compares the ids of incoming
 * TwitchChannelPointsRedemptionMsg messages with that field, and a stored "*" matches every
 * redemption. toJson and fromJsonString persist the id and the enabled flag. getActionLayout
 * builds a row whose text field writes edits back into the same field, so layout edits, saved JSON
 * and matching all share channelPointRewardId.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnNewChannelPointRedeemEvent extends BaseAction {
	private static final long serialVersionUID = -421235986409871508L;
	/**
	 * Static, so it is shared by all instances; the block below fills it at class load.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);

		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public static final String TYPE = "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT";
	private static final String PRETTY_TYPE = "On Twitch Channel Points redeem event";
	private static final String KEY_ID = "TwId";
	/**
	 * The current theme uses this index for both the primary and the dark colour of this block.
	 */
	public static final int THEME_COLOR_INDEX = 0;
	/**
	 * Starts empty and is compared after trimming, the same as any other id.
	 */
	private String channelPointRewardId = "";
	/**
	 * Holds the field built by the most recent getActionLayout call; each call replaces it.
	 */
	private TextField idField;

	public OnNewChannelPointRedeemEvent() {
		setInfo("link_ref", "twitch-on-cpr");
	}

	@Override
	public void doAction(LocalStates localStates) {
		/*This should never be called for an event*/
	}



	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int button_type, int button_index, LocalStates localStates, MobileConnection mobileConnection) {

		// Returns 1 on a match and 2 for other message types or a different id. The stored id is
		// trimmed but the message id is not, and case is ignored, so a stored " Abc " matches a
		// message id "abc".
		if(trigger instanceof TwitchChannelPointsRedemptionMsg) {

			if(getChannelPointRewardId().trim().equalsIgnoreCase("*")) {
				return EVAL_TRIGGERED;
			}

			String id = ((TwitchChannelPointsRedemptionMsg) trigger).getId();
			if(getChannelPointRewardId().trim().equalsIgnoreCase(id)) {
				return EVAL_TRIGGERED;
			}
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public String toJsonString() { return  toJson().toString(); }

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The serialised form carries only the type, the enabled flag and the reward id.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_ID, channelPointRewardId);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String dataOfAction) {
		// Missing keys leave the current values in place: without TwId the existing id stays, and
		// without kIEn the enabled state is left alone.
		JSONObject jsonObject = new JSONObject(dataOfAction);
		if (jsonObject.has(KEY_ID)) {
			channelPointRewardId = jsonObject.getString(KEY_ID);
		}
		if(jsonObject.has("kIEn"))
			setEnabled(jsonObject.optBoolean("kIEn", true));
	}

	@Override
	public String toDetailedString() {
		return getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// toDetailedString also returns this text.
		return "On Channel Point Redeem Event for " + getChannelPointRewardId();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public String getChannelPointRewardId() {
		return channelPointRewardId;
	}

	public void setChannelPointRewardId(String i) {
		channelPointRewardId = i;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Hex strings from the theme colours go into the inline CSS of the label, the container
		// and the field.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);
		Label ifPrefix = new Label(Messages.getString("OnNewChannelPointRedeemEvent.event_text"));
		ifPrefix.setStyle(
				"-fx-background-color: " + color
						+ ";-fx-background-radius: 10 0 0 0; "
						+ "-fx-pref-height: 36px;"
						+ "-fx-padding: 0 0 0 20;"
						+ "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);
		StackPane idContainer = new StackPane();
		idContainer.setStyle(
				"-fx-background-color: " + color + ";"
						+ "\t-fx-pref-height: 36px;"
						+ "-fx-background-radius: 0 10 0 0;"
						+ "-fx-padding: 0 20 0 20;"
						+ "-fx-text-fill: #ffffff;");
		idField = new TextField();
		// Consuming the context-menu request stops the text field's default menu from opening.
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
		idField.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;" +
				"-fx-font-size: 13px;");

		// The listener is attached before setText below, so loading the stored id also runs it.
		// The comparison ignores case, so an edit that only changes case is neither stored nor
		// resized.
		idField.textProperty().addListener((ov, t, t1) -> {
			if(!t.equalsIgnoreCase(t1)) {
				setChannelPointRewardId(t1);
				Tools.autoResizeTextField(idField);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		idField.setText(getChannelPointRewardId());
		// runLater defers this resize until after the current pass, once the field has been added
		// to the row.
		Platform.runLater(() -> Tools.autoResizeTextField(idField));
		idContainer.getChildren().add(idField);

		line.getChildren().add(idContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
