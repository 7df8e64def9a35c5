/*
 * A stored automation action that sets the colour and brightness of a single light, a room or a
 * zone on a networked lighting bridge, and builds the editor row used to configure it. The
 * editor's combo boxes and colour picker write into the action's fields. toJson and fromJsonString
 * persist those fields. When the action runs, doAction resolves the bridge from the saved IP
 * address, converts the stored RGB integer to xy chromaticity plus a brightness percentage, and
 * sends a single PUT to the bridge's resource API. fillBridges, refillSource and saveSource use
 * the combo box fields, so they only work after getActionLayout has created them.
 */
package app.integrations.hue.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.StateStore;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * The fields below are the whole persisted state; the combo boxes declared near the end are
 * rebuilt each time getActionLayout runs.
 */
public class HueLightSetColorAction extends BaseAction {

	private static final long serialVersionUID = 2519083539885130466L;
	/**
	 * Shared by every instance and filled once by the static block below; the HashSet drops a
	 * value that is added twice.
	 */
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	public static final String TYPE = "HUE_LIGHT_COLOR_ACTION";
	private static final String PRETTY_TYPE = "Set Source Color";
	/**
	 * Index into the current theme's palettes, read by getColorPrimary and getColorPrimaryDark,
	 * which colour the whole editor row.
	 */
	public static final int THEME_COLOR_INDEX = 12;
	
	/**
	 * JSON keys; they must stay unchanged or previously saved actions will no longer load their
	 * values.
	 */
	private static final String KEY_LIGHT_NAME_VALUE 	= "KEY_LIGHT_NAME_VALUE";
	private static final String KEY_LIGHT_COLOR_VALUE 	= "KEY_LIGHT_COLOR_VALUE";
	private static final String KEY_LIGHT_ID_VALUE 		= "KEY_LIGHT_ID_VALUE";
	private static final String KEY_LIGHT_SOURCE_TYPE_VALUE		= "KEY_LIGHT_SOURCE_TYPE_VALUE";
	private static final String KEY_BRIDGE				= "kB";
	private static final String KEY_TRANSITION_TIME		= "kTT";
	
	private String lightName 	= "";
	private String lightId = "";
	/**
	 * Holds an AWT packed ARGB integer; the default of -1 is 0xFFFFFFFF, which decodes to opaque
	 * white.
	 */
	private int lightColor		= -1;
	/**
	 * 1 means a single light, 2 a room and 3 a zone, matching the values saveSource assigns; for
	 * any other value doAction sends nothing.
	 */
	private int sourceType 		= HueSource.SOURCE_TYPE_LIGHT;
	private String bridge = "";
	/**
	 * Saved, loaded and edited as text; doAction sends it, with its placeholders replaced, as the
	 * transition duration in milliseconds when it is a whole number.
	 */
	private String transitionTime = "400";
	
	/**
	 * Replaced in fromJsonString from the loaded fields.
	 */
	private HueSource hueSource = new HueSource();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public HueLightSetColorAction() {
		setInfo("link_ref", "hue-set-color");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Looks up the saved bridge by IP and falls back to the first known bridge, so an action
		// still runs if its saved IP is empty or no longer present.
		PhilipsHueBridge bridgeObj = PhilipsHueApi.getBridgeForIp(this.bridge);
		if(bridgeObj == null) {
			bridgeObj = PhilipsHueApi.getFirstBridge();
		}
		if(bridgeObj == null) {
			Logger.get().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}
		
		//USE XY Color Space
		java.awt.Color oldColor = new java.awt.Color(lightColor);
		// The Color(int) constructor ignores the alpha byte, so any opacity chosen in the picker
		// is lost here and only the RGB part reaches the light.
		javafx.scene.paint.Color color = ColorUtil.convertAwtColorToJavaFXColor(oldColor);
		
		double r = color.getRed();
		double g = color.getGreen();
		double b = color.getBlue();

		// Channels are in 0..1. This is the sRGB inverse transfer: values up to 0.04045 are scaled
		// linearly and larger values are raised to the 2.4 power, e.g. 0.5 becomes
		// (0.555/1.055)^2.4 ≈ 0.214.
		r = (r > 0.04045) ? Math.pow((r + 0.055) / (1.0 + 0.055), 2.4) : (r / 12.92);
		g = (g > 0.04045) ? Math.pow((g + 0.055) / (1.0 + 0.055), 2.4) : (g / 12.92);
		b = (b > 0.04045) ? Math.pow((b + 0.055) / (1.0 + 0.055), 2.4) : (b / 12.92);

		// A fixed matrix maps the linear RGB to XYZ. For pure red (r=1, g=b=0) the result is
		// X=0.664511, Y=0.283881, Z=0.000088.
		double X = r * 0.664511 + g * 0.154324 + b * 0.162028;
		double Y = r * 0.283881 + g * 0.668433 + b * 0.047685;
		double Z = r * 0.000088 + g * 0.072310 + b * 0.986039;
		
		// The chromaticity is x=X/sum and y=Y/sum. For pure red the sum is 0.94848, giving x ≈
		// 0.7006 and y ≈ 0.2993. Black gives a sum of 0, and the guard returns (0,0) instead of
		// dividing by zero.
		double sum = X + Y + Z;
		double cx = sum == 0d ? 0d : X / sum;
		double cy = sum == 0d ? 0d : Y / sum;
		// Brightness is the largest linear channel as a percentage, so pure red or white gives
		// 100, black gives 0, and mid grey (0.5) gives about 21.4.
		double brightness = Math.max(r, Math.max(g, b)) * 100;
		
		// The body switches the target on, sets its dimming level and sets its colour in one
		// request.
		JSONObject data = new JSONObject();
		data.put("on", new JSONObject().put("on", true));
		data.put("dimming", new JSONObject().put("brightness", brightness));
		data.put("color", new JSONObject().put("xy", new JSONObject().put("x", cx).put("y", cy)));
		try {
			data.put("dynamics", new JSONObject().put("duration", Integer.parseInt(StateStore.formatWithStateReplacement(transitionTime, localStates).trim())));
		} catch (NumberFormatException e) {
			// A value that is not a whole number of milliseconds is not sent.
		}
		
		// A single light is looked up by its stored id and addressed through its v2 light id;
		// rooms and zones are addressed through their grouped-light id.
		if(sourceType == HueSource.SOURCE_TYPE_LIGHT) {
			HueSource src = PhilipsHueApi.getSourceFromId(this.lightId);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridgeObj, "/clip/v2/resource/light/" + src.getIdv2(), data.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ROOM) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(this.lightId, this.sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridgeObj, "/clip/v2/resource/grouped_light/" + src.getGroupedLightId(), data.toString());
		}else if(sourceType == HueSource.SOURCE_TYPE_ZONE) {
			HueSource src = PhilipsHueApi.getSourceFromIdV2(this.lightId, this.sourceType);
			if(src == null) { logMissingSource(); return; }
			PhilipsHueApiV2.doHttpCall("PUT", bridgeObj, "/clip/v2/resource/grouped_light/" + src.getGroupedLightId(), data.toString());
		}
	}
	
	private void logMissingSource() {
		Logger.get().logError("Philips Hue", "Could not retrieve the selected source, please select a light, room or zone in the action and try again");
	}
	
	/**
	 * IN: none
	 * OUT: JSON in String format
	 */
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * IN: none
	 * OUT: JSON Object describing this action
	 */
	@Override
	public JSONObject toJson(){
		// Writes every field, including defaults, so a save followed by fromJsonString restores
		// the same state.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_LIGHT_NAME_VALUE, lightName);
		jsonObject.put(KEY_LIGHT_COLOR_VALUE, lightColor);
		jsonObject.put(KEY_LIGHT_ID_VALUE, lightId);
		jsonObject.put(KEY_LIGHT_SOURCE_TYPE_VALUE, sourceType);
		jsonObject.put(KEY_BRIDGE, bridge);
		jsonObject.put(KEY_TRANSITION_TIME, transitionTime);
		return jsonObject;
	}
	
	/**
	 * IN: JSON in String format
	 * OUT: none
	 */
	@Override
	public void fromJsonString(String asJsonString) {
		// Each key is optional; a missing key leaves the field at its current value, so older
		// saves without the bridge or transition keys load with the defaults.
		JSONObject jsonObject = new JSONObject(asJsonString);
		
		if(jsonObject.has(KEY_LIGHT_NAME_VALUE)) {
			this.lightName = jsonObject.getString(KEY_LIGHT_NAME_VALUE);
		}
		
		if(jsonObject.has(KEY_LIGHT_COLOR_VALUE)) {
			this.lightColor = jsonObject.getInt(KEY_LIGHT_COLOR_VALUE);
		}
		
		if(jsonObject.has(KEY_LIGHT_ID_VALUE)) {
			this.lightId = jsonObject.getString(KEY_LIGHT_ID_VALUE);
		}
		
		if(jsonObject.has(KEY_LIGHT_SOURCE_TYPE_VALUE)) {
			this.sourceType = jsonObject.getInt(KEY_LIGHT_SOURCE_TYPE_VALUE);
		}
		
		if(jsonObject.has(KEY_BRIDGE)) {
			this.bridge = jsonObject.getString(KEY_BRIDGE);
		}
		
		if(jsonObject.has(KEY_TRANSITION_TIME)) {
			this.transitionTime = jsonObject.getString(KEY_TRANSITION_TIME);
		}
		
		if(jsonObject.has("kIEn")) {
			// The key is known to be present here, so the default of true only matters when its
			// value is not a boolean.
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
		
		// The fourth argument is always empty here because no value for it is stored.
		this.hueSource = new HueSource(bridge, lightId, lightName, "", sourceType);
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}
	
	public void setBridge(String value) {
		this.bridge = value;
	}
	public String getBridge() {
		return this.bridge;
	}

	/*************************************************************************************************
	 * GETTERS AND SETTERS
	 *************************************************************************************************/
	
	public String getLightName() {
		return lightName;
	}

	public void setLightName(String lightName) {
		this.lightName = lightName;
	}

	public int getLightColor() {
		return lightColor;
	}

	public void setLightColor(int lightColor) {
		this.lightColor = lightColor;
	}
	
	public String getLightId() {
		return lightId;
	}

	public void setLightId(String lightId) {
		this.lightId = lightId;
	}
	
	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public String getTransitionTime() {
		return transitionTime;
	}

	public void setTransitionTime(String transitionTime) {
		this.transitionTime = transitionTime;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// The colour is printed as the raw signed integer, e.g. "Desk to -65536" for opaque red.
		return lightName + " to " + lightColor;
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
	public boolean isEditable(){
		// Returning false means this action does not report itself as editable; configuration
		// happens through the inline row built below.
		return false;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Both hex strings are captured by the cell factories and style strings below, so a theme
		// change only shows after the row is rebuilt.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		//ITEMS
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: "+color+";" + 
				"-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+"; " +
				"-fx-pref-height: 36px;" + 
				"-fx-padding: 0 0 0 20;" + 
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane bridgeContainer = new StackPane();
		bridgeContainer.setStyle("-fx-background-color: "+color+";" + 
				"	-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;" + 
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		
		// Assigned to the field, replacing the combo from any earlier layout, so the helper
		// methods always act on the row most recently built.
		bridgeCombobox = new ComboBox<>();
		bridgeCombobox.setStyle("-fx-background-color: "+colorSecond+";" + 
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;" +
				"-fx-padding: 0 0 0 10;" + 
				"-fx-font-size: 13px;");
		bridgeCombobox.setCellFactory((lv) -> new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
			        setText(null);
			        setStyle(null);
			    } else {
			    	setText(item);
			    	// Every non-empty cell gets the shared bridge icon, both in the drop-down list
			    	// and in the button cell below.
			    	setGraphic(new ImageView(PhilipsHueApi.iconBridge));
			        setStyle("-fx-text-fill: #ffffff; -fx-font-size: 12px; -fx-background-color: " + colorSecond+ ";");
			        setPadding(new Insets(6, 0, 6, 10));
				}
			}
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
		// Changing the bridge resets the source list to the new bridge's lights, rooms or zones;
		// it does not clear lightId.
		bridgeCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				bridge = bridgeCombobox.getValue();
				refillSource();
			}
		});
		// Set before fillBridges runs, so a saved IP is kept even if that bridge is not in the
		// list; fillBridges only chooses the first bridge when this value is null or empty.
		bridgeCombobox.setValue(this.bridge);
		bridgeContainer.getChildren().add(bridgeCombobox);
		line.getChildren().add(bridgeContainer);
		
		StackPane typeContainer = new StackPane();
		typeContainer.setStyle("-fx-background-color: "+color+";" + 
				"	-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;" + 
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		typeCombobox = new ComboBox<>();
		typeCombobox.setStyle("-fx-background-color: "+colorSecond+";" + 
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;" +
				"-fx-font-size: 13px;");
		typeCombobox.setCellFactory((lv) -> new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
			        setText(null);
			        setStyle(null);
			    } else {
			        setText(item);
			        setStyle("-fx-text-fill: #ffffff; -fx-font-size: 12px; -fx-background-color: " + colorSecond+ ";");
			        setPadding(new Insets(6, 0, 6, 10));
				}
			}
		});
		typeCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The displayed label is converted back to the numeric type and the source list is
				// refilled. lightId keeps its old value until a new source is picked.
				sourceType = HueSource.getSourceTypeByString(typeCombobox.getValue());
				refillSource();
			}
		});
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_light"));
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_room"));
		typeCombobox.getItems().add(Messages.getString("Option.Hue_type_zone"));
		typeCombobox.setValue(HueSource.getSourceTypeName(this.sourceType));
		// Falls back to the light label when the stored type has no name, e.g. if the stored type
		// is not 1, 2 or 3.
		if(typeCombobox.getValue() == null || typeCombobox.getValue().isEmpty()) {
			typeCombobox.setValue(Messages.getString("Option.Hue_type_light"));
		}
		typeContainer.getChildren().add(typeCombobox);
		line.getChildren().add(typeContainer);
		
		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: "+color+";" + 
				"	-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;" + 
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		sourceCombobox = new ComboBox<>();
		sourceCombobox.setStyle("-fx-background-color: "+colorSecond+";" + 
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;" +
				"-fx-font-size: 13px;");
		sourceCombobox.setCellFactory((lv) -> new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
			        setText(null);
			        setStyle(null);
			    } else {
			        setText(item);
			        setStyle("-fx-text-fill: #ffffff; -fx-font-size: 12px; -fx-background-color: " + colorSecond+ ";");
			        setPadding(new Insets(6, 0, 6, 10));
				}
			}
		});
		sourceCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The id and type are resolved from the chosen name in saveSource; the name alone
				// would not be enough to address the target.
				lightName = sourceCombobox.getValue();
				saveSource(lightName);
			}
		});
		// A ComboBox may hold a value that is not among its items, so the saved name shows even
		// before refillSource fills the list.
		sourceCombobox.setValue(this.lightName);
		sourceContainer.getChildren().add(sourceCombobox);
		line.getChildren().add(sourceContainer);
		
		
		StackPane colorContainer = new StackPane();
		colorContainer.setStyle("-fx-background-color: "+color+";" + 
				"	-fx-pref-height: 36px;" + 
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-padding: 0 10 0 10;" + 
				"-fx-text-fill: #ffffff;");
		ColorPicker colorPicker = new ColorPicker();
		// Shows the stored colour. With the default of -1 the picker opens on white.
		java.awt.Color oldColor = new java.awt.Color(lightColor);
		javafx.scene.paint.Color javaFxColor = ColorUtil.convertAwtColorToJavaFXColor(oldColor);
		colorPicker.setValue(javaFxColor);
		
		colorPicker.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// the color is stored as an AWT RGB integer
				java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
				// getRGB packs the picker's alpha into the high byte, so a half-transparent colour
				// is stored with alpha 0x7F or 0x80 even though doAction ignores it.
				lightColor = awtColor.getRGB();
			}
		});
		colorPicker.setStyle("-fx-background-color: "+colorSecond+";" + 
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0;" +
				"-fx-pref-height: 26px;" +
				"-fx-font-size: 13px;");
		// Consuming the press and release keeps these events from reaching the enclosing nodes.
		colorPicker.setOnMousePressed(t -> t.consume());
		colorPicker.setOnMouseReleased(t -> t.consume());
		
		// right click opens a menu to copy the color or paste a recently copied one
		colorPicker.setOnMouseClicked(mouseEvent -> {
			if(mouseEvent.getButton() == MouseButton.SECONDARY) {
				
				ContextMenu menu = new ContextMenu();
		        menu.getStyleClass().add("GenericContextMenu");
		        menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
		        
		        MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");
				menuCopy.setOnAction(e -> {
					ColorUtil.storeColor(colorPicker.getValue());
				});
				menu.getItems().add(menuCopy);
				
				// Each pasted entry is inserted at index 1, directly below Copy, so the colours
				// appear in the reverse of the list's order and the separator ends up last; for
				// copied colours [a, b] the menu reads Copy, b, a, separator.
				int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				if(copiedColorSize > 0) {
					menu.getItems().add(new SeparatorMenuItem());
					for (javafx.scene.paint.Color c : ColorUtil.getLast10CopiedColors()) {
						String hex = ColorUtil.colorWithAlphaToRgbaHex(c);
						MenuItem menuColor = new MenuItem();
						menuColor.setText(Messages.getString("General.paste") + " " + hex);
						
						HBox colorIcon = new HBox();
						JavaFXUtils.setControlSize(colorIcon, 16, 16);
						colorIcon.setStyle("-fx-background-color: " + hex);
						menuColor.setGraphic(colorIcon);
						
						menuColor.setOnAction(e -> {
							colorPicker.setValue(c);
							java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(c);
							// Writes lightColor directly instead of relying on the picker's action
							// handler.
							lightColor = awtColor.getRGB();
						});
						menu.getItems().add(1, menuColor);
					}
				}
				// Positioned at the pointer's screen location, taken from AWT, and owned by the
				// main stage.
				menu.show(MainStage.ref, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
				mouseEvent.consume();
			}
		});
		
		colorContainer.getChildren().add(colorPicker);
		line.getChildren().add(colorContainer);
		
		Label lblTransitionTime = new Label(Messages.getString("Hue.action_label.transition_time"));
		lblTransitionTime.setStyle("-fx-background-color: "+color+";" + 
				"-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+"; " +
				"-fx-pref-height: 36px;" + 
				"-fx-padding: 0 0 0 20;" + 
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(lblTransitionTime);
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: "+color+";" + 
				"	-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;" + 
				"-fx-background-radius: 0 10 10 0;" + 
				"-fx-text-fill: #ffffff;");
		
		// The preference picks the field type: a tag-rendering field, or a plain text field with a
		// tag. Both write every edit straight into transitionTime.
		if(Pref.get().shouldShowCodesAsTags()) {
			TextFieldWithVisualTagsSingleRow chatMessageField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
				@Override
				public void onValueChanged(String newValue) {
					setTransitionTime(newValue);
				}
			});
			chatMessageField.setColor(colorSecond, color);
			chatMessageField.setValue(getTransitionTime());
			valueContainer.getChildren().add(chatMessageField);
		}else {
			final TextFieldWithTag tfOld = new TextFieldWithTag();
			tfOld.setColor(colorSecond, color);
			tfOld.setText(getTransitionTime());
			tfOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				// Every change, one of letter case only included, is stored and refitted.
				if(!oldValue.equals(newValue)) {
					setTransitionTime(newValue);
					tfOld.fit();
				}
			});
			
			// Runs later on the FX thread, after this method has returned the row, so the first
			// fit sees the field with its initial text.
			Platform.runLater(() -> {
		        tfOld.fit();
		    });
			valueContainer.getChildren().add(tfOld);
		}
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(lblTransitionTime, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(bridgeContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(typeContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(colorContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		// Bridges are filled first so that refillSource sees the bridge chosen by the fallback
		// when none was saved.
		fillBridges();
		refillSource();
		return line;
	}
	
	private ComboBox<String> bridgeCombobox;
	private ComboBox<String> typeCombobox;
	private ComboBox<String> sourceCombobox;
	/**
	 * Rebuilds the bridge list from the known bridges' IPs. If no bridge is saved it selects the
	 * first one and saves it; with no bridges known the list stays empty and nothing is chosen.
	 */
	private void fillBridges(){
		bridgeCombobox.getItems().clear();
		
		for(PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridgeCombobox.getItems().add(bridge.getIp());
		}
		
		if((bridgeCombobox.getValue() == null || bridgeCombobox.getValue().isEmpty()) && bridgeCombobox.getItems().size() > 0) {
			bridgeCombobox.setValue(bridgeCombobox.getItems().get(0));
			setBridge(bridgeCombobox.getItems().get(0));
		}
	}
	
	/**
	 * Lists the names of the lights, rooms or zones of the saved bridge (or the first bridge) for
	 * the current sourceType. With no bridge, or a type outside 1..3, the list stays empty.
	 */
	private void refillSource() {
		sourceCombobox.getItems().clear();
		
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(this.bridge);
		if(savedBridge == null) {
			savedBridge = PhilipsHueApi.getFirstBridge();
		}
		if(savedBridge == null) {
			return;
		}
		
		switch(this.sourceType) {
			case HueSource.SOURCE_TYPE_LIGHT:
				for(HueSource light : savedBridge.getLights()) {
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
	 * Maps the chosen name back to an id using the type label shown in the type combo rather than
	 * sourceType. Matching ignores case and the first match wins; if nothing matches, lightId and
	 * sourceType keep their previous values.
	 */
	private void saveSource(String name) {
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(this.bridge);
		if(savedBridge == null) {
			savedBridge = PhilipsHueApi.getFirstBridge();
		}
		if(savedBridge == null) {
			return;
		}
		
		// Compares against the same localized labels the type combo was filled with, so those
		// labels must stay distinct from one another.
		if(typeCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_light"))) {
			for(HueSource light : savedBridge.getLights()) {
				if(light.name.equalsIgnoreCase(name)) {
					this.lightId = light.id;
					this.sourceType = HueSource.SOURCE_TYPE_LIGHT;
					break;
				}
			}
		}else if(typeCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_room"))) {
			for(HueSource room : savedBridge.getRooms()) {
				if(room.name.equalsIgnoreCase(name)) {
					this.lightId = room.id;
					this.sourceType = HueSource.SOURCE_TYPE_ROOM;
					break;
				}
			}
		}else if(typeCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_zone"))) {
			for(HueSource zone : savedBridge.getZones()) {
				if(zone.name.equalsIgnoreCase(name)) {
					this.lightId = zone.id;
					this.sourceType = HueSource.SOURCE_TYPE_ZONE;
					break;
				}
			}
		}
	}
}
