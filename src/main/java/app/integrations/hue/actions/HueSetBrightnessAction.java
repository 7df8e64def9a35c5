/*
 * Sets the brightness of one Philips Hue light, room or zone by sending a PUT with a JSON body of
 * the form {"dimming":{"brightness":n}} to the bridge's CLIP v2 resource path. The chosen bridge
 * IP, source type, source name, source id and brightness all live in the base action's data map.
 * doAction, the two connector handlers and the dial handler read that map, and the two layout
 * builders write into it through their combo boxes and spinner. Each layout creates
 * bridgeCombobox, typeCombobox and sourceCombobox before it calls fillBridges and refillSource,
 * and those helpers and saveSource use whichever boxes were built last. A source picked by name in
 * the UI only turns into a usable id once saveSource finds it on the stored bridge.
 */
package app.integrations.hue.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;
import app.utils.ColorUtil;

import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * One serializable action instance holds both the settings and the UI that edits them, so every
 * layout call replaces the combo box fields that the private helpers work on.
 */
public class HueSetBrightnessAction extends BaseAction {
	
	private static final long serialVersionUID = 2523933532885120116L;
	
	public static final String TYPE = "HUE_LIGHT_SET_BRIGHTNESS_ACTION";
	/**
	 * Public and mutable, and filled once by the static block below when the class loads; the
	 * integer codes are kept exactly as the static block lists them.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
		IS_ALLOWED_IN.add(8);
	}
	
	/**
	 * Stores the display name shown in the source combo box; requests never use it, because they
	 * are addressed by the id under KEY_SOURCE_ID.
	 */
	private static final String KEY_SOURCE_NAME = "KEY_LIGHT_NAME_VALUE";
	private static final String KEY_BRIGHTNESS_VALUE = "KEY_BRIGHTNESS_CHANGE_VALUE";
	/**
	 * Holds the source id that saveSource resolves from the name; doAction and the connector ids
	 * look the source up by this value.
	 */
	private static final String KEY_SOURCE_ID = "KEY_LIGHT_ID_VALUE";
	/**
	 * Source kind as an Integer: 1 = light, 2 = room, 3 = zone, matching the branches in doAction
	 * and refillSource.
	 */
	private static final String KEY_SOURCE_TYPE = "KEY_LIGHT_SOURCE_TYPE_VALUE";
	/**
	 * Bridge IP string; an empty value means no bridge has been chosen yet, and refillSource
	 * treats it that way.
	 */
	private static final String KEY_BRIDGE = "kB";
	
	private ComboBox<String> bridgeCombobox;
	private ComboBox<String> typeCombobox;
	private ComboBox<String> sourceCombobox;
	private ValueSpinner brightnessControl;
	private int brightnessValueBeforeHold = 100;
	
	/**
	 * Sets the defaults that the other methods assume: an empty bridge, light type 1, brightness
	 * 50, and a range of 0 to 100 with scale 1. The Integer and String casts elsewhere rely on
	 * these value types.
	 */
	public HueSetBrightnessAction() {
		super();
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "Set Philips Hue Source Brightness");
		this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_hue_set_brightness"));
		this.setInfo("kCI", 15);
		this.setInfo("kColorIndex", 12);
		this.setInfo("kIsEvent", false);
		this.setInfo("kIsEdit", false);
		this.setInfo("kISC", true);
		this.setInfo("kIKC", true);
		this.setInfo("link_ref", "hue-set-brightness");
		this.setInfo("orderNr", 3);
		// Left empty so that fillBridges, on the first layout build, selects and stores the first
		// known bridge IP.
		this.addData(KEY_BRIDGE, "");
		this.addData(KEY_SOURCE_NAME, "");
		this.addData(KEY_SOURCE_ID, "");
		this.addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_LIGHT);
		this.addData(KEY_BRIGHTNESS_VALUE, 50);
		// Sets the range to 0–100 in steps of 1, which fits the percentage sent as "brightness".
		this.updateData("kRangeScale", 1.0);
		this.updateData("kRangeStart", 0.0);
		this.updateData("kRangeEnd", 100.0);
	}
	/**
	 * Looks up the bridge, builds the dimming payload from the stored brightness, and picks the
	 * endpoint by source type. A light is addressed by its v2 id under /light/, while a room or
	 * zone is addressed by its grouped light id under /grouped_light/. A type other than 1–3 sends
	 * nothing.
	 */
	@Override
	public void doAction(LocalStates state) {
		// do hue cmd
		
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp((String) this.getData(KEY_BRIDGE));
		// If the stored IP matches no known bridge, the first bridge is used instead, so an action
		// keeps working when only one bridge is present.
		if(bridge == null) {
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if(bridge == null) {
			Logger.get().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}
		// Both casts rely on the value types the constructor and the setters store.
		int sourceType = ((Integer)getData(KEY_SOURCE_TYPE));
		String sourceId = (String)getData(KEY_SOURCE_ID);
		
		JSONObject dimming = new JSONObject();
		// The stored int is widened to a float, so a stored 50 goes out as "brightness":50.0.
		float brightnessPercent = ((Integer)getData(KEY_BRIGHTNESS_VALUE)).intValue();
		dimming.put("brightness", brightnessPercent);
		JSONObject payload = new JSONObject();
		payload.put("dimming", dimming);
		
		// 1 = light, 2 = room, 3 = zone
		if(sourceType == HueSource.SOURCE_TYPE_LIGHT) {
			// Lights are looked up by id alone, while rooms and zones also pass the type to
			// getSourceFromIdV2, because their request needs the grouped light id rather than the
			// source's own v2 id.
			HueSource src = PhilipsHueApi.getSourceFromId(sourceId);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/light/"+src.getIdv2(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ROOM) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ZONE) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}
		
	}
	/**
	 * Uses the same bridge lookup and endpoint choice as doAction, but takes the brightness from
	 * the connector argument and leaves the stored brightness unchanged.
	 */
	@Override
	public void processConnectorValue(int value) {
		// do hue cmd
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp((String) this.getData(KEY_BRIDGE));
		if(bridge == null) {
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if(bridge == null) {
			Logger.get().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}
		int sourceType = ((Integer)getData(KEY_SOURCE_TYPE));
		String sourceId = (String)getData(KEY_SOURCE_ID);
		
		JSONObject dimming = new JSONObject();
		// An int argument such as 73 is widened and sent as "brightness":73.0.
		float brightnessPercent = value;
		dimming.put("brightness", brightnessPercent);
		JSONObject payload = new JSONObject();
		payload.put("dimming", dimming);
		
		if(sourceType == HueSource.SOURCE_TYPE_LIGHT) {
			HueSource src = PhilipsHueApi.getSourceFromId(sourceId);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/light/"+src.getIdv2(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ROOM) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ZONE) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}
	}
	/**
	 * Same path as the int overload; the double is narrowed to float, so 42.5 is sent as 42.5.
	 */
	@Override
	public void processConnectorValue(double value) {
		// do hue cmd
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp((String) this.getData(KEY_BRIDGE));
		if(bridge == null) {
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if(bridge == null) {
			Logger.get().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}
		int sourceType = ((Integer)getData(KEY_SOURCE_TYPE));
		String sourceId = (String)getData(KEY_SOURCE_ID);
		
		JSONObject dimming = new JSONObject();
		// Narrowing to float drops precision beyond about seven significant digits, which makes no
		// difference for values from 0 to 100.
		float brightnessPercent = (float) value;
		dimming.put("brightness", brightnessPercent);
		JSONObject payload = new JSONObject();
		payload.put("dimming", dimming);
		
		if(sourceType == HueSource.SOURCE_TYPE_LIGHT) {
			HueSource src = PhilipsHueApi.getSourceFromId(sourceId);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/light/"+src.getIdv2(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ROOM) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ZONE) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}
	}
	/**
	 * Sends the dial value straight through as a float with the same routing as doAction; the
	 * precision argument plays no part in the payload.
	 */
	@Override
	public void processDialValue(double value, int precision) {
		// do hue cmd
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp((String) this.getData(KEY_BRIDGE));
		if(bridge == null) {
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if(bridge == null) {
			Logger.get().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}
		int sourceType = ((Integer)getData(KEY_SOURCE_TYPE));
		String sourceId = (String)getData(KEY_SOURCE_ID);
		
		JSONObject dimming = new JSONObject();
		float brightnessPercent = (float) value;
		dimming.put("brightness", brightnessPercent);
		JSONObject payload = new JSONObject();
		payload.put("dimming", dimming);
		
		if(sourceType == HueSource.SOURCE_TYPE_LIGHT) {
			HueSource src = PhilipsHueApi.getSourceFromId(sourceId);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/light/"+src.getIdv2(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ROOM) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ZONE) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(sourceId, sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridge, "/clip/v2/resource/grouped_light/"+src.getGroupedLightId(), payload.toString());
		}
	}
	/**
	 * Builds "HueBrightness_" plus the v2 id of the source found by the stored id, so any two
	 * actions aimed at the same source produce the same connector id; a source not found gives
	 * the empty id, as BaseAction does.
	 */
	@Override
	public String getSliderConnectorId() {
		int sourceType = ((Integer)getData(KEY_SOURCE_TYPE));
		String sourceId = (String)getData(KEY_SOURCE_ID);
		HueSource src = PhilipsHueApi.getSourceFromId(sourceId);
		return src == null ? "" : "HueBrightness_"+src.getIdv2();
	}
	/**
	 * Gives the same id string as getSliderConnectorId, so a slider and a dial on one source share
	 * an id.
	 */
	@Override
	public String getDialConnectorId() {
		int sourceType = ((Integer)getData(KEY_SOURCE_TYPE));
		String sourceId = (String)getData(KEY_SOURCE_ID);
		HueSource src = PhilipsHueApi.getSourceFromId(sourceId);
		return src == null ? "" : "HueBrightness_"+src.getIdv2();
	}
	private void logMissingSource() {
		Logger.get().logError("Philips Hue", "Could not retrieve the selected source, please select a light, room or zone in the action and try again");
	}
	@Override
	public String getActionType() {
		return TYPE;
	}
	/**
	 * For example "[<prefix> <Light>] Desk with 50%", built from getTypeString and
	 * getUserDataString.
	 */
	@Override
	public String toDetailedString() {
		return "["+this.getTypeString()+"] "+getUserDataString();
	}
	
	public void setBridge(String value) {
		this.updateData(KEY_BRIDGE, value);
	}
	
	public String getBridge() {
		return (String) getData(KEY_BRIDGE);
	}
	
	public String getLightName() {
		return (String) getData(KEY_SOURCE_NAME);
	}
	
	public void setLightName(String lightName) {
		this.updateData(KEY_SOURCE_NAME, lightName);
	}
	
	/**
	 * Unboxes the stored Integer; the ValueSpinner listener in getActionLayout keeps this value
	 * current.
	 */
	public int getChangeValue() {
		return (int) getData(KEY_BRIGHTNESS_VALUE);
	}
	
	public void setChangeValue(int change) {
		this.updateData(KEY_BRIGHTNESS_VALUE, change);
	}
	
	public String getLightId() {
		return (String) getData(KEY_SOURCE_ID);
	}
	
	/**
	 * Sets only the id; the name and the type are written separately, by the source combo handler
	 * and by saveSource.
	 */
	public void setSourceId(String lightId) {
		this.updateData(KEY_SOURCE_ID, lightId);
	}
	
	public int getSourceType() {
		return (int) getData(KEY_SOURCE_TYPE);
	}
	
	public void setSourceType(int sourceType) {
		this.updateData(KEY_SOURCE_TYPE, sourceType);
	}
	/**
	 * Joins the localized prefix and the type label for types 1–3; any other stored type falls
	 * back to the kName info string.
	 */
	@Override
	public String getTypeString() {
		if (((Integer)getData(KEY_SOURCE_TYPE)).intValue() == HueSource.SOURCE_TYPE_LIGHT) {
			return Messages.getString("Action.Hue_set_brightness_prefix")+" "+Messages.getString("Option.Hue_type_light");
		}else if (((Integer)getData(KEY_SOURCE_TYPE)).intValue() == HueSource.SOURCE_TYPE_ROOM) {
			return Messages.getString("Action.Hue_set_brightness_prefix")+" "+Messages.getString("Option.Hue_type_room");
		}else if (((Integer)getData(KEY_SOURCE_TYPE)).intValue() == HueSource.SOURCE_TYPE_ZONE) {
			return Messages.getString("Action.Hue_set_brightness_prefix")+" "+Messages.getString("Option.Hue_type_zone");
		}
		return (String) getInfo("kName");
	}
	/**
	 * For example, name "Desk" with brightness 50 gives "Desk with 50%"; an empty name gives "
	 * with 50%".
	 */
	@Override
	public String getUserDataString() {
		return (String) getData(KEY_SOURCE_NAME)+" with "+getData(KEY_BRIGHTNESS_VALUE)+"%";
	}
	/**
	 * Builds the row for slider and dial use: a label, then bridge, type and source combo boxes,
	 * with no brightness control because the connector supplies the value. The label carries the
	 * left rounded corners and the source container the right ones.
	 */
	@Override
	public Pane getSliderConnectorLayout() {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		//container 1 name
		Label ifPrefix= new Label(Messages.getString("HueSetBrightnessAction.prefix"));
		ifPrefix.setStyle("-fx-background-color: "+color+";-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		//container 2 bridge
		StackPane bridgeContainer = new StackPane();
		bridgeContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		bridgeCombobox = new ComboBox<String>();
		bridgeCombobox.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-padding: 0 0 0 10;-fx-font-size: 13px;");
		bridgeCombobox.setCellFactory(v -> {
			return createSliderBridgeCell(colorSecond, v);
		});
		// The button cell shows the selected bridge IP with the bridge icon, so the closed combo
		// box looks like its list entries.
		bridgeCombobox.setButtonCell(new ListCell<String>() {
	        @Override
	        protected void updateItem(String item, boolean empty) {
	            super.updateItem(item, empty);
	            if (!empty && item != null) {
	                setText(item);
	                setGraphic(new ImageView(PhilipsHueApi.iconBridge));
	            } else {
	            	setText(null);
	            	setStyle(null);
	            }
	        }
	    });
		// Stores the newly selected IP, then rebuilds the source list from that bridge; the stored
		// source name and id are kept as they are.
		bridgeCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setBridge(bridgeCombobox.getValue());
				refillSource();
            }
		});
		// The stored IP is set before the item list exists; fillBridges later keeps it when it is
		// non-empty and falls back to the first bridge only when it is empty.
		bridgeCombobox.setValue((String) getData(KEY_BRIDGE));
		bridgeContainer.getChildren().add(bridgeCombobox);
		line.getChildren().add(bridgeContainer);
		//container 3 type
		StackPane typeContainer = new StackPane();
		typeContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		typeCombobox = new ComboBox<String>();
		typeCombobox.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		typeCombobox.setCellFactory(v -> {
			return createSliderTypeCell(colorSecond, v);
		});
		typeCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Turns the displayed label back into the numeric type through HueSource, then
				// lists the sources of that type.
				setSourceType(HueSource.getSourceTypeByString(typeCombobox.getValue()));
				refillSource();
            }
		});
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_light"));
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_room"));
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_zone"));
		// Turns the stored numeric type into its label; if that gives null or an empty string, the
		// box shows the light label instead.
		typeCombobox.setValue(HueSource.getSourceTypeName(((Integer)getData(KEY_SOURCE_TYPE))));
		if(typeCombobox.getValue() == null || typeCombobox.getValue().isEmpty()) {
			typeCombobox.setValue(Messages.getString("Option.Hue_type_light"));
		}
		typeContainer.getChildren().add(typeCombobox);
		line.getChildren().add(typeContainer);
		//container 4 source
		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		sourceCombobox = new ComboBox<String>();
		sourceCombobox.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sourceCombobox.setCellFactory(v -> {
			return createSliderSourceCell(colorSecond, v);
		});
		sourceCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Saves the picked name first, and saveSource then resolves it to an id and a type
				// on the stored bridge.
				updateData(KEY_SOURCE_NAME, sourceCombobox.getValue());
				saveSource((String) getData(KEY_SOURCE_NAME));
            }
		});
		// Shows the saved name before refillSource at the end has loaded the item list.
		sourceCombobox.setValue((String) getData(KEY_SOURCE_NAME));
		sourceContainer.getChildren().add(sourceCombobox);
		line.getChildren().add(sourceContainer);
		
	    HBox.setMargin(ifPrefix, new Insets(2,0,2,0));
	    HBox.setMargin(bridgeContainer, new Insets(2,0,2,0));
	    HBox.setMargin(typeContainer, new Insets(2,0,2,0));
	    HBox.setMargin(sourceContainer, new Insets(2,0,2,0));
	    // The order matters: fillBridges may store a default bridge IP, and refillSource returns
	    // early while that IP is still empty.
	    fillBridges();
		refillSource();
		return line;
	}
	/**
	 * Dial and slider share one layout, matching their shared connector id.
	 */
	@Override
	public Pane getDialConnectorLayout() {
		return getSliderConnectorLayout();
	}
	/**
	 * Same row as the slider layout plus a brightness spinner and a trailing "%" label. The top
	 * and bottom margins apply to every segment, and the two override values set the rounding of
	 * the left label's corners.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		//container 1 name
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: "+color+";-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+"; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		//container 2 bridge
		StackPane bridgeContainer = new StackPane();
		bridgeContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		bridgeCombobox = new ComboBox<String>();
		bridgeCombobox.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-padding: 0 0 0 10;-fx-font-size: 13px;");
		bridgeCombobox.setCellFactory(v -> {
			return createActionBridgeCell(colorSecond, v);
		});
		bridgeCombobox.setButtonCell(new ListCell<String>() {
	        @Override
	        protected void updateItem(String item, boolean empty) {
	            super.updateItem(item, empty);
	            if (!empty && item != null) {
	                setText(item);
	                setGraphic(new ImageView(PhilipsHueApi.iconBridge));
	            } else {
	            	setText(null);
	            	setStyle(null);
	            }
	        }
	    });
		bridgeCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setBridge(bridgeCombobox.getValue());
				refillSource();
            }
		});
		bridgeCombobox.setValue((String) getData(KEY_BRIDGE));
		bridgeContainer.getChildren().add(bridgeCombobox);
		line.getChildren().add(bridgeContainer);
		//container 3 type
		StackPane typeContainer = new StackPane();
		typeContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		typeCombobox = new ComboBox<String>();
		typeCombobox.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		typeCombobox.setCellFactory(v -> {
			return createActionTypeCell(colorSecond, v);
		});
		typeCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setSourceType(HueSource.getSourceTypeByString(typeCombobox.getValue()));
				refillSource();
            }
		});
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_light"));
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_room"));
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_zone"));
		typeCombobox.setValue(HueSource.getSourceTypeName(((Integer)getData(KEY_SOURCE_TYPE))));
		if(typeCombobox.getValue() == null || typeCombobox.getValue().isEmpty()) {
			typeCombobox.setValue(Messages.getString("Option.Hue_type_light"));
		}
		typeContainer.getChildren().add(typeCombobox);
		line.getChildren().add(typeContainer);
		//container 4 source
		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		sourceCombobox = new ComboBox<String>();
		sourceCombobox.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sourceCombobox.setCellFactory(v -> {
			return createActionSourceCell(colorSecond, v);
		});
		sourceCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				updateData(KEY_SOURCE_NAME, sourceCombobox.getValue());
				saveSource((String) getData(KEY_SOURCE_NAME));
            }
		});
		sourceCombobox.setValue((String) getData(KEY_SOURCE_NAME));
		sourceContainer.getChildren().add(sourceCombobox);
		line.getChildren().add(sourceContainer);
		
		//Brightness section
		StackPane brightnessContainer = new StackPane();
		brightnessContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		brightnessControl = new ValueSpinner();
		// Every spinner change is written back as an int, and doAction sends that stored value.
		brightnessControl.setListener((value, oldValue) -> setChangeValue((int)value));
		brightnessControl.setColor(colorSecond, color);
		// The spinner starts from the stored brightness, 50 by default.
		brightnessControl.setValue(((Integer)getData(KEY_BRIGHTNESS_VALUE)).intValue());
		brightnessContainer.getChildren().add(brightnessControl);
		line.getChildren().add(brightnessContainer);
				
		Label percentage= new Label("%");
		// The right-hand rounded corners are on this label because it is the last segment in the
		// row.
		percentage.setStyle("-fx-background-color: "+color+";-fx-background-radius: 0 10 10 0;-fx-pref-height: 36px;-fx-padding: 0 10 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(percentage);
		
	    HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));
	    HBox.setMargin(percentage, new Insets(topMargin,0,bottomMargin,0));
	    HBox.setMargin(bridgeContainer, new Insets(topMargin,0,bottomMargin,0));
	    HBox.setMargin(typeContainer, new Insets(topMargin,0,bottomMargin,0));
	    HBox.setMargin(sourceContainer, new Insets(topMargin,0,bottomMargin,0));
	    HBox.setMargin(brightnessContainer, new Insets(topMargin,0,bottomMargin,0));
	    fillBridges();
		refillSource();
		return line;
	}

	/**
	 * Rebuilds the bridge list from the IPs of PhilipsHueApi.bridges. When the box has no
	 * selection, the first IP is both selected and stored; with no bridges the list stays empty
	 * and the stored IP is not changed.
	 */
	private void fillBridges() {
		bridgeCombobox.getItems().clear();
		for(PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridgeCombobox.getItems().add(bridge.getIp());
		}
		
		if(bridgeCombobox.getValue() == null || bridgeCombobox.getValue().isEmpty()) {
			if(bridgeCombobox.getItems().size() > 0) {
				bridgeCombobox.setValue(bridgeCombobox.getItems().get(0));
				setBridge(bridgeCombobox.getItems().get(0));
			}
		}
	}

	/**
	 * Fills the source box with the names of the lights, rooms or zones of the stored bridge,
	 * falling back to the first bridge. With an empty stored IP, or no bridge found, the list
	 * stays empty.
	 */
	private void refillSource() {
		sourceCombobox.getItems().clear();
		if(((String) getData(KEY_BRIDGE)).isEmpty()) {
			return;
		}
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp((String) this.getData(KEY_BRIDGE));
		if(savedBridge == null) {
			savedBridge = PhilipsHueApi.getFirstBridge();
		}
		if(savedBridge == null) {
			return;
		}
		// A stored type other than 1–3 matches no case and leaves the list empty.
		switch((Integer)getData(KEY_SOURCE_TYPE)) {
			case HueSource.SOURCE_TYPE_LIGHT:
				for(HueSource light : savedBridge.getLights()) {
					// Only names are listed, so two sources with the same name appear twice, and
					// saveSource resolves both to the first match.
					sourceCombobox.getItems().add(light.name);
				}
				break;
			case HueSource.SOURCE_TYPE_ROOM:
				for(HueSource room : savedBridge.getRooms()) {
					sourceCombobox.getItems().add(room.name);
				}
				break;
			case HueSource.SOURCE_TYPE_ZONE:
				for(HueSource zone : savedBridge.getZones()) {
					sourceCombobox.getItems().add(zone.name);
				}
				break;
		}
	}
	
	/**
	 * Resolves a name to an id by searching the stored bridge's sources of the type shown in
	 * typeCombobox, ignoring case. The first match stores both the id and the numeric type; if
	 * nothing matches, the earlier id and type stay as they were.
	 */
	private void saveSource(String name) {
		// Like refillSource, this lookup falls back to the first bridge when the stored IP
		// matches no known bridge.
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp((String) this.getData(KEY_BRIDGE));
		if(bridge == null) {
			bridge = PhilipsHueApi.getFirstBridge();
		}
		if(bridge == null) {
			return;
		}
		if(typeCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_light"))) {
			for(HueSource light : bridge.getLights()) {
				if(light.name.equalsIgnoreCase(name)) {
					setSourceId(light.id);
					setSourceType(HueSource.SOURCE_TYPE_LIGHT);
					break;
				}
			}
		}else if(typeCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_room"))) {
			for(HueSource room : bridge.getRooms()) {
				if(room.name.equalsIgnoreCase(name)) {
					setSourceId(room.id);
					setSourceType(HueSource.SOURCE_TYPE_ROOM);
					break;
				}
			}
		}else if(typeCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_zone"))) {
			for(HueSource zone : bridge.getZones()) {
				if(zone.name.equalsIgnoreCase(name)) {
					setSourceId(zone.id);
					setSourceType(HueSource.SOURCE_TYPE_ZONE);
					break;
				}
			}
		}
	}
	
	/**
	 * List cells for the slider layout's bridge popup, drawn in the darker color with the bridge
	 * icon. A null item clears the text and the style.
	 */
	private ListCell createSliderBridgeCell(String colorSecond, ListView v) {
		return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item);
                    setGraphic(new ImageView(PhilipsHueApi.iconBridge));
                    setStyle("-fx-background-color: "+colorSecond+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        };
	}

	/**
	 * Type popup cells for the slider layout; the same styling, with no icon.
	 */
	private ListCell createSliderTypeCell(String colorSecond, ListView v) {
		return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item);
                    setStyle("-fx-background-color: "+colorSecond+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        };
	}
	
	/**
	 * Source popup cells for the slider layout, styled the same way as the type cells.
	 */
	private ListCell createSliderSourceCell(String colorSecond, ListView v) {
		return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item);
                    setStyle("-fx-background-color: "+colorSecond+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        };
	}
	
	/**
	 * Bridge popup cells for the action layout, matching the slider version so both rows look
	 * alike.
	 */
	private ListCell createActionBridgeCell(String colorSecond, ListView v) {
		return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item);
                    setGraphic(new ImageView(PhilipsHueApi.iconBridge));
                    setStyle("-fx-background-color: "+colorSecond+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        };
	}

	/**
	 * Type popup cells for the action layout; a null item resets the text and the style so a
	 * reused cell shows no stale label.
	 */
	private ListCell createActionTypeCell(String colorSecond, ListView v) {
		return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item);
                    setStyle("-fx-background-color: "+colorSecond+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        };
	}
	
	/**
	 * Source popup cells for the action layout, styled with the darker color passed in by
	 * getActionLayout.
	 */
	private ListCell createActionSourceCell(String colorSecond, ListView v) {
		return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item);
                    setStyle("-fx-background-color: "+colorSecond+";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        };
	}
	
}
