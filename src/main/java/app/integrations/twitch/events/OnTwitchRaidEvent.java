/*
 * Matches raid messages against a direction chosen by the user. Option 0 fires when the raid's
 * user id differs from the connected channel id (someone raided you), and option 1 fires when it
 * equals it (you raided someone). Unlike the other event classes here, the choice lives in the
 * currentOption field rather than the data map. So toJson and fromJsonString write and read it
 * under "kO" themselves, together with the enabled flag. The combo box built in getActionLayout
 * writes the field directly whenever the selection changes, and evaluate returns 1 to trigger and
 * 2 to skip.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchStates;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnTwitchRaidEvent extends BaseAction {
	
	private static final long serialVersionUID = -423333986400131508L;

	/* METADATA */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	public static final String TYPE = "ON_TWITCH_NEW_RAID_EVENT";
	private static final String PRETTY_TYPE = "On Twitch Raid event";
	public static final int THEME_COLOR_INDEX = 0;
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	private static final String KEY_OPTION = "kO";
	/**
	 * Shared by every instance; keys 0 and 1 are the only values currentOption is set to from the
	 * UI, and the layout looks up the current entry by key.
	 */
	public static ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
	static {
		options.add(new IntStringPair(0, Messages.getString("Twitch.RaidEvent.option_when_you_get_raid")));
		options.add(new IntStringPair(1, Messages.getString("Twitch.RaidEvent.option_when_you_raid_someone")));
	};
	
	/**
	 * Defaults to 0, so a new rule fires on incoming raids; it is replaced only by fromJsonString
	 * or the combo box handler.
	 */
	private int currentOption = 0;
	
	/* CONSTRUCTOR */
	public OnTwitchRaidEvent() {
		
		// Only the doc link goes into the info map; type, names, colours, the event flag and
		// editability come from the overridden getters below.
		setInfo("link_ref", "twitch-event-raid");
	}
	
	/*
	 * DO
	 */
	@Override
	public void doAction(LocalStates localStates) {}

	/*
	 * EVALUATE
	 */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int layerIndex, int triggerListenerState,
		LocalStates localStatesLayer, MobileConnection currentMobileConnection) {
		
		if(trigger instanceof TwitchNewRaidMessage) {
			
			// The raid user id is read from the layer's local states passed in, not from the
			// trigger message itself.
			String idFrom = localStatesLayer.get(TwitchStates.LOCAL_STATE_RAID_USER_ID.code);
			
			if(idFrom == null || idFrom.isBlank()) {
				return EVAL_TRIGGERED;
			}
			
			/* ON RAID EVENT TO YOU */
			if(currentOption == 0 && !idFrom.equalsIgnoreCase(TwitchApi.getChannelId())) {
				
				// Compared ignoring case against TwitchApi.getChannelId(); e.g. with option 0 and
				// a raider id different from the channel id, the rule triggers.
				return EVAL_TRIGGERED;
			}
			/* ON RAID EVENT FROM YOU */
			else if(currentOption == 1 && idFrom.equalsIgnoreCase(TwitchApi.getChannelId())) {
				
				// Option 1 needs the raider id to equal the channel id; any other combination, or
				// a message that is not a raid, falls through to 2.
				return EVAL_TRIGGERED;
			}
		}
		
		return EVAL_NOT_TRIGGERED;
	}

	/*
	 * SERIALISE
	 */
	@Override
	public String getActionType() { return TYPE; }

	@Override
	public String toJsonString() { return this.toJson().toString(); }

	@Override
	public JSONObject toJson() {
		// Only type, enabled flag and option are written, matching the keys fromJsonString reads
		// back.
		JSONObject j = new JSONObject();
		j.put("KEY_TYPE", TYPE);
		j.put("kIEn", isEnabled());	
		
		j.put(KEY_OPTION, currentOption);
		
		return j;
	}

	@Override
	public void fromJsonString(String j) {
			
		JSONObject o = new JSONObject(j);
		
		// Absent keys leave the current values untouched; a present kIEn that is not a boolean
		// falls back to true.
		if(o.has(KEY_OPTION)) currentOption = o.getInt(KEY_OPTION);
		if(o.has("kIEn")) setEnabled(o.optBoolean("kIEn", true));
	}

	@Override
	public String toDetailedString() { return getUserDataString(); }
	@Override
	public String getTypeString() { return PRETTY_TYPE; }
	@Override
	public String getUserDataString() { return "On Twitch Raid Event"; }
	
	/* THEME */
	@Override
	public Color getColorPrimary() { return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX); }
	@Override
	public Color getColorPrimaryDark() { return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX); }
	@Override
	public boolean isEditable() { return false; }
	
	
	/* LAYOUT */
	@Override
	public boolean isEvent() { return true; }
	
	@Override
	public HBox getActionLayout(
		int criteriaWidth,
		int actionWidth,
		int headerHeight,
		int cornerADD, int margin) {
	
		// The primary and dark theme colours for THEME_COLOR_INDEX become hex strings spliced into
		// the inline CSS below.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
	
		HBox line = new HBox(0.0);
		StackPane valueContainer = new StackPane();
		
		valueContainer.setStyle("-fx-background-color: " + color	+ "; -fx-pref-height: 36px; "
				+ "-fx-min-height: 36px; "
				+ "-fx-max-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 10 10 0 0;"
				+ "-fx-text-fill: #ffffff;");

		ComboBox<IntStringPair> valueCombobox =  new ComboBox<IntStringPair>();
		valueCombobox.setStyle("-fx-background-color: "	+ colorSecond + 
				";-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
	
		// Each entry shows its label on the dark colour; the empty branch clears text and style
		// because JavaFX reuses cells for different items.
		valueCombobox.setCellFactory(listView -> new ListCell<IntStringPair>() {
			
			@Override
			protected void updateItem(IntStringPair item, boolean empty) {
				
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(item.getValue());
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
				else {
					setText(null);
					setStyle(null);
				}
			}
		});
		
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
		
		    @Override
		    public void handle(ActionEvent event) {	
		   
		    	// Writes the chosen key straight into currentOption, which evaluate and toJson
		    	// read from then on.
		    	currentOption = valueCombobox.getValue().getKey();
		    }
		});
		
		// Selects the entry whose key matches currentOption, then fills the list from the shared
		// options.
		valueCombobox.setValue(IntStringPair.getFromIntValue(currentOption, options));	
		valueCombobox.getItems().addAll(options);	
		
		valueContainer.getChildren().add(valueCombobox);	
		line.getChildren().add(valueContainer);
		
		return line;
	}
}
