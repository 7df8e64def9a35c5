/*
 * Models one control on a page grid: a plain button by default (controlType 1), or the slider (2),
 * dial (3) and webview (6) layouts, with its style, icon file names and its action, event and
 * connector lists. fromJson and fromJsonString build an instance from saved or imported JSON,
 * toJson writes the same short keys back, and toJsonForMobile sends a per-type subset to a device.
 * handleDifference compares this object with the one last sent and queues one change package per
 * altered property group on a single DeviceUpdateWithPackageThread. triggerEvent walks the events
 * list, groups the actions that follow each matching event, and runs each group on an
 * ExecuteFlowThread. Icon files live in the shared Api.getIconsDir() folder, so deleting them goes
 * through PageManager usage checks; once cleanup has run, the list fields are null and the
 * instance must not be used again.
 */
package app.core.objects;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.categories.visuals.PluginVisualsChangeAction;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.api.images.ButtonImage;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.core.tpcontrols.base.BaseControl;
import app.frames.Messages;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.sdk.PluginAction;
import app.sdk.PluginActionValue;
import app.section.settings.SettingPremadeControlTheme;
import app.section.values.model.Value;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.ColorUtil;
import app.utils.ExportTools;
import app.utils.FileUtil;
import app.utils.ImageUtils;
import app.utils.ProcessingListener;
import app.utils.Tools;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable model: setters store values as given, without range checks, and getters return the live
 * fields, including the live lists. Every type-specific field is always present and serialized,
 * whatever the control type.
 */
public class TouchObject {
	// Defaults
	public static final Color DEFAULT_BACKGROUND_COLOR = ColorUtil.GREY2F2F2F;
	public static final Color DEFAULT_FOREGROUND_COLOR = Color.WHITE;
	public static final boolean DEFAULT_BOOL_STATE = false;
	public static final int DEFAULT_COUNTER_STATE = 0;
	public static final String DEFAULT_STRING_STATE = "";
	/**
	 * Stored and sent unchanged; this class never turns -1 into a real size, so the receiving side
	 * decides what it means.
	 */
	public static final int DEFAULT_TEXT_SIZE = -1;
	
	// Text vertical position
	public static final int TEXT_POSITION_TOP = 1;
	public static final int TEXT_POSITION_MIDDLE = 2;
	public static final int TEXT_POSITION_BOTTOM = 3;
	
	// Text alignment
	public static final int TEXT_ALIGN_LEFT = 4;
	public static final int TEXT_ALIGN_CENTER = 5;
	public static final int TEXT_ALIGN_RIGHT = 6;
	
	// Gradient direction
	public static final int BG_GRADIENT_VERTICAL = 1;
	public static final int BG_GRADIENT_HORIZONTAL = 2;
	public static final int BG_GRADIENT_DIAGONAL = 3;
	
	// JSON Keys
	private static final String KEY_TITLE = "KEY_TITLE";
	private static final String KEY_IMAGE_NAME = "KEY_IMAGE_NAME";
	private static final String KEY_ACTIONS = "KEY_ACTIONS";
	private static final String KEY_BASE64_IMAGE = "KEY_BASE64_IMAGE";
	private static final String KEY_BACKGROUND_COLOR = "KEY_BACKGROUND_COLOR";
	private static final String KEY_TEXT_COLOR = "KEY_TEXT_COLOR";
	private static final String KEY_BACKGROUND_IS_TRANSPARENT = "KEY_BACKGROUND_IS_TRANSPARENT";
	private static final String KEY_IS_ICON_STRETCHED = "KEY_IS_ICON_STRETCHED";
	private static final String KEY_TEXT_POSITION = "KEY_TEXT_POSITION";
	private static final String KEY_BACKGROUND_IS_ROUNDED = "KEY_BACKGROUND_IS_ROUNDED";
	/**
	 * Public so other code can reach the action, event, connector and hold sections of the same
	 * JSON by key.
	 */
	public static final String KEY_PERF_ACTIONS = "A";
	public static final String KEY_PERF_EVENTS = "E";
	public static final String KEY_PERF_CONNECTORS = "C";
	public static final String KEY_PERF_HOLD_ACTIONS = "HA";
	public static final String KEY_PERF_HOLD_VISUAL_CHANGE = "HCV";
	private static final String KEY_PERF_TITLE = "T";
	private static final String KEY_PERF_TEXT_COLOR = "TC";
	private static final String KEY_PERF_TEXT_POSITION = "TP";
	private static final String KEY_PERF_TEXT_ALIGNMENT = "TA";
	private static final String KEY_PERF_TEXT_SIZE = "TS";
	private static final String KEY_PERF_TEXT_OFFSET = "TO";
	private static final String KEY_PERF_TEXT_HORIZONTAL_OFFSET = "THO";
	private static final String KEY_PERF_TEXT_EXTRA_LINE_SPACE = "TELS";
	private static final String KEY_PERF_USE_TEXT_SHADOW = "ITS";
	private static final String KEY_PERF_IMAGE_NAME = "I";
	private static final String KEY_PERF_ALT_IMAGE_NAME = "Ialt";
	private static final String KEY_PERF_BASE64_IMAGE = "B64I";
	private static final String KEY_PERF_EXPORTED_ICONS = "EXP";
	private static final String KEY_PERF_IS_ICON_STRETCHED = "IiS";
	private static final String KEY_PERF_BACKGROUND_COLOR = "BG";
	private static final String KEY_PERF_BACKGROUND_ENDCOLOR = "BE";
	private static final String KEY_PERF_BACKGROUND_DIRECTION = "BD";
	private static final String KEY_PERF_BACKGROUND_IS_TRANSPARENT = "BiT";
	private static final String KEY_PERF_BACKGROUND_IS_ROUNDED = "BiR";
	private static final String KEY_PERF_BUTTON_ID = "id";
	private static final String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID = "GUid";
	private static final String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA = "GUdata";
	private static final String KEY_PERF_BUTTON_COLUMN_SPAN = "COLS";
	private static final String KEY_PERF_BUTTON_ROWS_SPAN = "ROWS";
	private static final String KEY_PERF_BUTTON_INITIAL_STATE_BOOL = "inB";
	private static final String KEY_PERF_BUTTON_INITIAL_STATE_STRING = "inS";
	private static final String KEY_PERF_BUTTON_INITIAL_STATE_COUNTER = "inC";
	private static final String KEY_PERF_FONT_FAMILY = "FF";
	private static final String KEY_NEED_ANIMATION_LAYER = "NAL";
	
	/**
	 * Written by both toJson and toJsonForMobile; fromJson keeps the constructor's 1 when the key
	 * is absent.
	 */
	private static final String KEY_CONTROL_TYPE = "kCT";
	
	// Slider specific keys
	private static final String KEY_SLIDER_TITLE_POSITION = "kSTP";
	private static final String KEY_SLIDER_ICON_POSITION = "kSIP";
	private static final String KEY_SLIDER_VALUE_POSITION = "kSVP";
	private static final String KEY_SLIDER_DIRECTION = "kSD";
	private static final String KEY_SLIDER_VALULE_AREA_COLOR = "kSVAC";
	private static final String KEY_SLIDER_CONTAINER_AREA_COLOR = "kSCAC";
	private static final String KEY_SLIDER_CONTROL_MARGIN = "kSCM";
	private static final String KEY_SLIDER_CONTROL_TOP_MARGIN = "kSCTM";
	private static final String KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS = "kSCHRC";
	private static final String KEY_SLIDER_CONTROL_HAS_SHADOW = "kSCHS";
	private static final String KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA = "kSCIIVA";
	private static final String KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE = "kSCIUFATS";
	private static final String KEY_SLIDER_CONTROL_COLOR = "kSCC";
	private static final String KEY_SLIDER_CONTROL_TYPE = "kSCTY";
	private static final String KEY_SLIDER_CONTROL_IMAGE = "kSCI";
	
	/**
	 * The preview colour is read back with new Color(int) without the alpha flag, so any alpha
	 * stored under this key is lost on load.
	 */
	private static final String KEY_ICON_ADJUSTMENT_PREVIEW_BACKGROUND_COLOR = "kIAPBKC";
	private static final String KEY_ICON_ADJUSTMENTS = "kIAs";
	
	
	/**
	 * isEmpty returns false for anything other than 1. handleDifference, toJsonForMobile and the
	 * connector lookups branch on 2, 3 and 6.
	 */
	private int controlType = BaseControl.TYPE_TOUCHBUTTON;

	/**
	 * Replaced by fromJson when the JSON carries an id, kept or renewed by copy depending on its
	 * flag, and regenerated by recreateId.
	 */
	private String id;
	/**
	 * File name relative to Api.getIconsDir(), with "" meaning no icon. setImage clears it when
	 * the file is missing, unless keepImageName is set.
	 */
	private String imageName;
	/**
	 * When blank, several methods fall back to "ia_" + imageName in the icons folder instead
	 * (getAltFilenameOrEmpty, getAlteredIconFile, getAlteredImage).
	 */
	private String imageNameAlt;
	
	/**
	 * Copied by copy, emptied by resetToDefault and set to null by cleanup.
	 */
	private ArrayList<String> relatedImageFiles = new ArrayList<>();
	
	private ArrayList<BaseAction> actions;
	/**
	 * Holds both events and the actions that follow them; triggerEvent tells them apart with
	 * isEvent() and runs every non-event entry after a matching event.
	 */
	private ArrayList<BaseAction> events;
	/**
	 * For sliders and dials these map the control's value to targets. toJsonForMobile and
	 * resendConnectors send their slider or dial ids, not their full JSON.
	 */
	private ArrayList<BaseAction> connectors;
	private BaseAction holdAction;
	/**
	 * Cast to ChangeButtonVisualsAction in fromJson and safeRemoveImages, so anything stored here
	 * must be of that type.
	 */
	private BaseAction holdChangeVisualAction;
	private String title;
	private Color backgroundColor;
	private Color textColor;
	private Color backgroundEndColor;
	private boolean isBackgroundTransparent;
	private boolean isIconStretched;
	private boolean hasRoundedCorners;
	private boolean useTextShadow;
	private int textPosition;
	private int textAlignment;
	/**
	 * Defaults to DEFAULT_TEXT_SIZE; applyTheme and setButtonStyle overwrite it as well.
	 */
	private int textSize;
	private int textOffset;
	private int textHorizontalOffset;
	private int extraLineSpace;
	private int backgroundDirection;
	private boolean initialBooleanState;
	private String initialStringState;
	private int initialCounterState;
	private int spanColumns;
	private int spanRows;
	/**
	 * -1 means no graphics upgrade chosen; isEmpty and isUndefined treat any other value as
	 * content.
	 */
	private int graphicsUpgradeId = -1;
	private String graphicsUpgradeData = "";
	private String fontFamily = "Default";
	/**
	 * Editor selection only; never serialized or copied.
	 */
	private boolean isSelected;
	/**
	 * Set to true by fromJson and by toJson whenever a PluginVisualsChangeAction is found in
	 * actions or events. Nothing in this class sets it back to false, so removing such an action
	 * leaves the flag on until a new instance is built. Sent to the device under
	 * KEY_NEED_ANIMATION_LAYER.
	 */
	private boolean needAnimationLayer = false;
	
	// Slider attributes
	private int sliderTitlePosition = 0;
	private int sliderIconPosition = 0;
	private int sliderValuePosition = 0;
	private int sliderDirection = 0;
	/**
	 * The slider colours start as null here and are filled in by the constructor; toJson calls
	 * getRGB on them, so they must never be set to null.
	 */
	private Color sliderValueAreaColor;
	private Color sliderContainerAreaColor;
	private int sliderControlMargin = 25;
	private int sliderControlTopMargin = 0;
	private boolean hasSliderControlRoundedCorners = false;
	private boolean hasSliderControlShadow = false;
	private boolean isInlayValueArea = true;
	private boolean useFullAreaToSlide = false;
	private Color sliderControlColor;
	private int sliderControlType = 0;
	private String sliderControlImage;
	
	// Icon adjustments
	private Color iconPreviewBackgroundColor = null;
	private ArrayList<ImageAdjustmentModel> iconAdjustments = new ArrayList<>();
	
	//WebView attributes
	private static final String KEY_WEBVIEW_URL = "kWvU";
	/**
	 * The webview settings are written by toJson and toJsonForMobile, with the two booleans stored
	 * as 1/0 ints that fromJson reads back with optInt(...) == 1.
	 */
	private String webviewUrl = "";
	private static final String KEY_MARGIN_TOP = "kMT";
	private static final String KEY_MARGIN_RIGHT = "kMR";
	private static final String KEY_MARGIN_BOTTOM = "kMB";
	private static final String KEY_MARGIN_LEFT = "kML";
	private static final String KEY_WV_REMOVE_BG = "kWvRB";
	private static final String KEY_WV_KEEPALIVE = "kWvKA";
	private double marginTop = 0;
	private double marginRight = 0;
	private double marginBottom = 0;
	private double marginLeft = 0;
	private static final String KEY_WEBVIEW_ZOOM = "kWvZ";
	private double webviewZoomFactor = 1.0;
	private boolean isWebviewBackgroundRemovalEnabled = false;
	private boolean isWebviewKeepAliveEnabled = false;
	
	//Dial attributes
	private static final String KEY_DIAL_TYPE = "kKnT";
	private int dialType = 0;
	private static final String KEY_DIAL_RANGE_START = "kKnRS";
	private String dialRangeStart = "0";
	private static final String KEY_DIAL_RANGE_END = "kKnRE";
	private String dialRangeEnd = "100";
	private static final String KEY_DIAL_RANGE_PRECISION = "kKnRP";
	/**
	 * Number of decimals for the dial range. setDialRangeStart and setDialRangeEnd recompute it
	 * through updatePrecision, and setDialRangePrecision overrides it directly.
	 */
	private int dialRangePrecision = 0;
	private static final String KEY_DIAL_MAX_ROTATION = "kKnMR";
	private String dialMaxRotation = "360";
	private static final String KEY_DIAL_SENSITIVITY = "kKnS";
	private String dialSensitivity = "5.0";
	private static final String KEY_DIAL_SCALE = "kKnSca";
	private String dialScale = "100";
	private static final String KEY_DIAL_ROTATOR_THICKNESS = "kKnRotTh";
	private String dialRotatorThickness = "10.0";
	private static final String KEY_DIAL_MODE = "kKnM";
	private int dialMode = 2;
	private static final String KEY_DIAL_ROTATOR_IMAGE_SCALE = "kKnRIS";
	private String dialRotatorImageScale = "100.0";
	private static final String KEY_DIAL_STYLE = "kKnSt";
	private int dialStyle = 0;
	private static final String KEY_DIAL_ROTATOR_ANGLE_OFFSET = "kKnRAO";
	private String dialRotatorAngleOffset  = "0";
	private static final String KEY_DIAL_FLAT_COLOR_ONE = "kKnFC1";
	private Color dialFlatColor1;
	private static final String KEY_DIAL_FLAT_COLOR_TWO = "kKnFC2";
	private Color dialFlatColor2;
	private static final String KEY_DIAL_FLAT_COLOR_THREE = "kKnFC3";
	private Color dialFlatColor3;
	private static final String KEY_DIAL_FLAT_THEME = "kKnFT";
	private int dialFlatTheme = 0;
	private static final String KEY_DIAL_ROTATOR_INDICATOR_STYLE = "kKnRotIS";
	private int dialRotatorIndicator = 0;
	private static final String KEY_DIAL_STEP_COUNT = "kKnSC";
	private String dialStepCount = "10";
	private static final String KEY_DIAL_BG_TYPE = "kKnBGT";
	private int backgroundType = 0;
	private static final String KEY_DIAL_INDICATOR_IMAGE = "kKnRotIImg2";
	/**
	 * fromJson replaces this instance with EditableImage.fromJson(...), and copy gives the new
	 * object its own copy().
	 */
	private EditableImage dialIndicatorImage = new EditableImage();
	private static final String KEY_DIAL_BACKGROUND_IMAGE = "kKnBgI";
	private EditableImage dialBackgroundImage = new EditableImage();
	private static final String KEY_DIAL_IS_SNAP_TO_VALLUE = "kKnIStV";
	private boolean isDialSnapToValue = false;
	private static final String KEY_DIAL_ZERO_IS_NO_TICK = "kKnZinT";
	private boolean isZeroNoTick = false;
	
	/**
	 * The title shown at runtime. setTitle resets it to the saved title, setCurrentTitle changes
	 * only this field, and triggerEvent passes it to the flows as the button-text local state.
	 */
	private String currentTitle;

	// Mobile side only 
	// - this is realtime data just before it is send to the mobile.
	// - this is not saved or exported.
	private boolean needsFullReload = false;
	
	/**
	 * Calls cleanUp on every action, event and connector, then drops all lists. After this,
	 * addAction, toJson, copy, usesImage and the other methods that walk the lists would hit null
	 * references, so call it only when the object is being discarded.
	 */
	public void cleanup() {
		clearActionList(this.connectors);
		clearActionList(this.actions);
		clearActionList(this.events);
		
		actions = null;
		events = null;
		connectors = null;
		holdAction = null;
		holdChangeVisualAction = null;
		relatedImageFiles = null;
	}
	
	/**
	 * Runs the same per-action cleanUp but leaves the lists empty rather than null, so the object
	 * stays usable.
	 */
	public void softCleanup() {
		clearActionList(this.connectors);
		clearActionList(this.actions);
		clearActionList(this.events);
	}
	
	/**
	 * Every new instance gets a fresh id from Api.getUniqueId(), which fromJson and copy(false)
	 * may then replace. resetToDefault repeats this default list and also sets controlType and
	 * needsFullReload, so a new default has to be added in both places.
	 */
	public TouchObject() {
		this.id = Api.getUniqueId();
		actions = new ArrayList<BaseAction>();
		events = new ArrayList<BaseAction>();
		connectors = new ArrayList<BaseAction>();
		holdAction = null;
		holdChangeVisualAction = null;
		title = "";
		imageName = "";
		imageNameAlt = "";
		sliderControlImage = "";
		backgroundColor = DEFAULT_BACKGROUND_COLOR;
		backgroundEndColor =  DEFAULT_BACKGROUND_COLOR;
		backgroundDirection = BG_GRADIENT_VERTICAL;
		textColor = DEFAULT_FOREGROUND_COLOR;
		isBackgroundTransparent = true;
		isIconStretched = false;
		hasRoundedCorners = true;
		textPosition = TEXT_POSITION_MIDDLE;
		initialBooleanState = DEFAULT_BOOL_STATE;
		initialStringState = DEFAULT_STRING_STATE;
		initialCounterState = DEFAULT_COUNTER_STATE;
		spanColumns = 1;
		spanRows = 1;
		textAlignment = TEXT_ALIGN_CENTER;
		textSize = DEFAULT_TEXT_SIZE;
		textOffset = 4;
		textHorizontalOffset = 4;
		extraLineSpace = 5;
		useTextShadow = true;
		isSelected = false;
		graphicsUpgradeId = -1;
		graphicsUpgradeData = "";
		fontFamily = "Default";
		
		sliderTitlePosition = 0;
		sliderIconPosition=0;
		sliderValuePosition = 0;
		sliderDirection = 0;
		// The slider colours get real defaults here, because toJson and handleDifference call
		// getRGB() on them unconditionally.
		sliderValueAreaColor = ColorUtil.BACKGROUND_BUTTON_BLUE;
		sliderContainerAreaColor = ColorUtil.GREY282828;
		sliderControlMargin = 25;
		sliderControlTopMargin = 0;
		hasSliderControlRoundedCorners = false;
		hasSliderControlShadow = false;
		isInlayValueArea = true;
		useFullAreaToSlide = false;
		sliderControlColor = ColorUtil.BACKGROUND_BUTTON_PURPLE;
		sliderControlType = 0;
		
		iconPreviewBackgroundColor = null;
		iconAdjustments = new ArrayList<>();
		relatedImageFiles = new ArrayList<>();
		marginTop = 0;
		marginRight = 0;
		marginBottom = 0;
		marginLeft = 0;
		
		webviewZoomFactor = 1.0;
		isWebviewKeepAliveEnabled = false;
		isWebviewBackgroundRemovalEnabled = false;
		
		currentTitle = "";
		dialFlatColor1 = ColorUtil.DEFAULT_DIAL_COLOR01;
		dialFlatColor2 = ColorUtil.DEFAULT_DIAL_COLOR02;
		dialFlatColor3 = ColorUtil.DEFAULT_DIAL_COLOR03;
		dialMode = 2;
		dialType = 0;
		dialStyle = 0;
		dialFlatTheme = 2;
		dialRotatorIndicator = 5;
		dialRangeStart = "0";
		dialRangeEnd = "100";
		dialMaxRotation = "360";
		dialSensitivity= "18.0";
		dialRotatorThickness = "10.0";
		dialScale = "100";
		dialRotatorAngleOffset = "0";
		dialRotatorImageScale = "100";
		// reset() only resets the two images in memory, whereas resetToDefault calls
		// deleteAndClear() on them.
		dialIndicatorImage.reset();
		dialBackgroundImage.reset();
		dialStepCount = "10";
		backgroundType = 0;
		isDialSnapToValue = false;
		isZeroNoTick = false;
	}

	/**
	 * Load a TouchObject from a JSONObject
	 * @param jsonObject
	 * 		Query jsonObject from a JSONArray containing objects and actions for a page.
	 * @return
	 * 		The TouchObject
	 */
	public static TouchObject fromJson(JSONObject jsonObject) {
		// Passes keepImageName = false, so an icon name whose file is not in the icons folder is
		// cleared while loading.
		return fromJson(jsonObject, false);
	}
	
	/**
	 * The JSON must hold a title under "T" or KEY_TITLE and an action array under "A" or
	 * KEY_ACTIONS, otherwise the org.json getters throw JSONException. Every other key is optional
	 * and falls back to the constructor defaults. keepImageName keeps a missing icon's name
	 * instead of clearing it. Embedded icons are written to disk as a side effect, under new
	 * unique names.
	 */
	public static TouchObject fromJson(JSONObject jsonObject, boolean keepImageName) {
		TouchObject touch = new TouchObject();
		if(jsonObject.has(KEY_PERF_TITLE)) {
			touch.setTitle(jsonObject.getString(KEY_PERF_TITLE));
		} else {
			touch.setTitle(jsonObject.getString(KEY_TITLE));
		}
		
		// Base64 source order: KEY_BASE64_IMAGE, then "B64I" when that is blank, and finally
		// "I_b64", which overrides both whenever it is present (toJson writes only "I_b64"). When
		// both the name and the base64 data are non-blank, a new uniquely named file is created
		// and its name replaces the stored one. Otherwise the stored name is used as is.
		if (jsonObject.has(KEY_PERF_IMAGE_NAME)) {
			String base64Image = "";
			if (jsonObject.has(KEY_BASE64_IMAGE))
				base64Image = jsonObject.getString(KEY_BASE64_IMAGE);
			if(base64Image.isBlank()) {
				if(jsonObject.has(KEY_PERF_BASE64_IMAGE))
					base64Image = jsonObject.getString(KEY_PERF_BASE64_IMAGE);
			}
			
			if(jsonObject.has("I_b64")) {
				base64Image = jsonObject.getString("I_b64");
			}
			
			String imageName = jsonObject.getString(KEY_PERF_IMAGE_NAME);
			if(!imageName.isBlank() && !base64Image.isBlank()) {
				touch.setImageFromBase64(imageName, base64Image);
			} else
				touch.setImage(jsonObject.getString(KEY_PERF_IMAGE_NAME), keepImageName);
		} else if (jsonObject.has(KEY_IMAGE_NAME)) {
			touch.setImage(jsonObject.getString(KEY_IMAGE_NAME));
		} else {
			touch.setImage("");
		}
		
		if(jsonObject.has(KEY_PERF_ALT_IMAGE_NAME)) {
			touch.setAltIcon(jsonObject.getString(KEY_PERF_ALT_IMAGE_NAME));
		}
		
		// When no alternative icon was stored but an "ia_" variant of the main icon exists, that
		// variant is adopted. For example, image "a.png" with icons/ia_a.png present gives an alt
		// name of "ia_a.png".
		if(touch.getAltIconname().isBlank()) {
			File f = new File(Api.getIconsDir() + File.separator + "ia_" + touch.getImageName());
			if(f.exists()) {
				touch.setAltIcon("ia_" + touch.getImageName());
			}
		}
		
		if (jsonObject.has(KEY_BACKGROUND_COLOR)) {
			// new Color(int, true) keeps the alpha byte that getRGB() wrote, so semi-transparent
			// colours survive the round trip.
			touch.setBackgroundColor(new Color(jsonObject.getInt(KEY_BACKGROUND_COLOR), true));
		}
		if (jsonObject.has(KEY_TEXT_COLOR)) {
			touch.setTextColor(new Color(jsonObject.getInt(KEY_TEXT_COLOR), true));
		}
		if (jsonObject.has(KEY_BACKGROUND_IS_TRANSPARENT)) {
			touch.setBackgroundTransparency(jsonObject.getBoolean(KEY_BACKGROUND_IS_TRANSPARENT));
		}
		
		if (jsonObject.has(KEY_PERF_BACKGROUND_DIRECTION)) {
			touch.setBackgroundDirection(jsonObject.getInt(KEY_PERF_BACKGROUND_DIRECTION));
		}
		
		if (jsonObject.has(KEY_IS_ICON_STRETCHED)) {
			touch.setIsIconStretched(jsonObject.getBoolean(KEY_IS_ICON_STRETCHED));
		}
		if (jsonObject.has(KEY_TEXT_POSITION)) {
			touch.setTextPosition(jsonObject.getInt(KEY_TEXT_POSITION));
		}
		if (jsonObject.has(KEY_BACKGROUND_IS_ROUNDED)) {
			touch.setRoundedCorners(jsonObject.getBoolean(KEY_BACKGROUND_IS_ROUNDED));
		}
		if (jsonObject.has(KEY_PERF_TEXT_ALIGNMENT)) {
			touch.setTextAlignment(jsonObject.getInt(KEY_PERF_TEXT_ALIGNMENT));
		}
		if (jsonObject.has(KEY_PERF_USE_TEXT_SHADOW)) {
			touch.setUseTextShadow(jsonObject.getBoolean(KEY_PERF_USE_TEXT_SHADOW));
		}
		
		if (jsonObject.has(KEY_PERF_FONT_FAMILY)) {
			touch.setFontFamily(jsonObject.getString(KEY_PERF_FONT_FAMILY));
		}
		
		// Read after the legacy keys so that the short keys override them when a JSON carries
		// both.
		if (jsonObject.has(KEY_PERF_BACKGROUND_COLOR)) {
			touch.setBackgroundColor(new Color(jsonObject.getInt(KEY_PERF_BACKGROUND_COLOR), true));
		}
		
		if (jsonObject.has(KEY_PERF_TEXT_COLOR)) {
			touch.setTextColor(new Color(jsonObject.getInt(KEY_PERF_TEXT_COLOR), true));
		}
		
		if (jsonObject.has(KEY_PERF_BACKGROUND_IS_TRANSPARENT)) {
			touch.setBackgroundTransparency(jsonObject.getBoolean(KEY_PERF_BACKGROUND_IS_TRANSPARENT));
		}
		
		if (jsonObject.has(KEY_PERF_IS_ICON_STRETCHED)) {
			touch.setIsIconStretched(jsonObject.getBoolean(KEY_PERF_IS_ICON_STRETCHED));
		}
		
		if (jsonObject.has(KEY_PERF_TEXT_POSITION)) {
			touch.setTextPosition(jsonObject.getInt(KEY_PERF_TEXT_POSITION));
		}
		
		if (jsonObject.has(KEY_PERF_BACKGROUND_IS_ROUNDED)) {
			touch.setRoundedCorners(jsonObject.getBoolean(KEY_PERF_BACKGROUND_IS_ROUNDED));
		}
		
		// Without an explicit end colour, the end falls back to the start colour (the legacy key
		// first, then the short key overriding it), so an object saved with one colour loads as a
		// flat, non-gradient background.
		if (jsonObject.has(KEY_PERF_BACKGROUND_ENDCOLOR)) {
			touch.setBackgroundEndColor(new Color(jsonObject.getInt(KEY_PERF_BACKGROUND_ENDCOLOR), true));
		} else {
			if (jsonObject.has(KEY_BACKGROUND_COLOR)) {
				touch.setBackgroundEndColor(new Color(jsonObject.getInt(KEY_BACKGROUND_COLOR), true));
			}
			if(jsonObject.has(KEY_PERF_BACKGROUND_COLOR))
				touch.setBackgroundEndColor(new Color(jsonObject.getInt(KEY_PERF_BACKGROUND_COLOR), true));
		}
		
		// When absent, the constructor's freshly generated id stays, so two loads of the same
		// id-less JSON give different ids.
		if(jsonObject.has(KEY_PERF_BUTTON_ID)) 
			touch.setId(jsonObject.getString(KEY_PERF_BUTTON_ID));
		
		if(jsonObject.has(KEY_CONTROL_TYPE))
			touch.setControlType(jsonObject.getInt(KEY_CONTROL_TYPE));
		
		// Initial states
		if(jsonObject.has(KEY_PERF_BUTTON_INITIAL_STATE_BOOL))
			touch.setInitialBooleanState(jsonObject.getBoolean(KEY_PERF_BUTTON_INITIAL_STATE_BOOL));
		
		if(jsonObject.has(KEY_PERF_BUTTON_INITIAL_STATE_STRING))
			touch.setInitialStringState(jsonObject.getString(KEY_PERF_BUTTON_INITIAL_STATE_STRING));
		
		if(jsonObject.has(KEY_PERF_BUTTON_INITIAL_STATE_COUNTER))
			touch.setInitialCounterState(jsonObject.getInt(KEY_PERF_BUTTON_INITIAL_STATE_COUNTER));
		
		if(jsonObject.has(KEY_PERF_BUTTON_COLUMN_SPAN))
			touch.setSpanColumns(jsonObject.getInt(KEY_PERF_BUTTON_COLUMN_SPAN));
		
		if(jsonObject.has(KEY_PERF_BUTTON_ROWS_SPAN))
			touch.setSpanRows(jsonObject.getInt(KEY_PERF_BUTTON_ROWS_SPAN));
		
		if(jsonObject.has(KEY_PERF_TEXT_SIZE))
			touch.setTextSize(jsonObject.getInt(KEY_PERF_TEXT_SIZE));
		
		if(jsonObject.has(KEY_PERF_TEXT_OFFSET))
			touch.setTextOffset(jsonObject.getInt(KEY_PERF_TEXT_OFFSET));
		
		if(jsonObject.has(KEY_PERF_TEXT_HORIZONTAL_OFFSET))
			touch.setTextHorizontalOffset(jsonObject.getInt(KEY_PERF_TEXT_HORIZONTAL_OFFSET));
		
		if(jsonObject.has(KEY_PERF_TEXT_EXTRA_LINE_SPACE))
			touch.setExtraLineSpace(jsonObject.getInt(KEY_PERF_TEXT_EXTRA_LINE_SPACE));
		
		if(jsonObject.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID))
			touch.setGraphicsUpgradeId(jsonObject.getInt(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID));
		
		if(jsonObject.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA))
			touch.setGraphicsUpgradeData(jsonObject.getString(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA));
		
		JSONArray array;
		if(jsonObject.has(KEY_PERF_ACTIONS)) { // Fast load via performance fields
			array = jsonObject.getJSONArray(KEY_PERF_ACTIONS);
		} else { // Slow settings file style
			array = jsonObject.getJSONArray(KEY_ACTIONS);
		}
		// Each entry may be JSON text or an embedded object. The (String) cast throws
		// ClassCastException for an object, and the catch then retries with the object's text. An
		// entry that fails both ways is printed and skipped. The finally block adds only
		// successfully built actions, so one bad entry never stops the rest from loading.
		for (int i = 0; i < array.length(); i++) {
			BaseAction action = null;
			try {
				action = ActionFactory.getActionFromJsonString((String) array.get(i));
			} catch (Exception e) {
				try {
					action = ActionFactory.getActionFromJsonString(array.getJSONObject(i).toString());
					
				} catch (Exception err) {
					System.out.println("ERROR LOADING ACTIONS: " + err.getLocalizedMessage());
				}
	        } finally {
	        	if(action != null) {
		        	touch.addAction(action);
		        	// Same side effect as in toJson: any plugin visuals-change action switches on
		        	// the animation layer flag for the device.
		        	if(action instanceof PluginVisualsChangeAction)
		        		touch.setNeedAnimationLayer(true);
	        	}
				
	        }
		}
		// Unlike actions, events and connectors are optional keys and are parsed with the same
		// string-or-object fallback.
		if(jsonObject.has(KEY_PERF_EVENTS)) {
			JSONArray eventsArray = jsonObject.getJSONArray(KEY_PERF_EVENTS);
			for (int i = 0; i < eventsArray.length(); i++) {
				BaseAction event = null;
				try {
					event = ActionFactory.getActionFromJsonString((String) eventsArray.get(i));
				} catch (Exception e) {
					try {
						event = ActionFactory.getActionFromJsonString(eventsArray.getJSONObject(i).toString());
					} catch (Exception err) {
						System.out.println("ERROR LOADING EVENTS: " + err.getLocalizedMessage());
					}
		        } finally {
		        	if(event != null) {
			        	touch.addEvent(event);
			        	if(event instanceof PluginVisualsChangeAction)
			        		touch.setNeedAnimationLayer(true);
		        	}
		        }
			}
		}
		
		if(jsonObject.has(KEY_PERF_CONNECTORS)) {
			JSONArray connectorsArray = jsonObject.getJSONArray(KEY_PERF_CONNECTORS);
			for (int i = 0; i < connectorsArray.length(); i++) {
				BaseAction connector = null;
				try {
					connector = ActionFactory.getActionFromJsonString((String) connectorsArray.get(i));
				} catch (Exception e) {
					try {
						connector = ActionFactory.getActionFromJsonString(connectorsArray.getJSONObject(i).toString());
					} catch (Exception err) {
						System.out.println("ERROR LOADING CONNECTORS: " + err.getLocalizedMessage());
					}
		        } finally {
		        	if(connector != null) {
			        	touch.addConnector(connector);
		        	}
		        }
			}
		}
		
		// The hold actions are stored as single JSON objects, not arrays. A parse failure is
		// logged, and the field stays null.
		if(jsonObject.has(KEY_PERF_HOLD_ACTIONS)) {
			String actionString = jsonObject.getJSONObject(KEY_PERF_HOLD_ACTIONS).toString();
			try {
				touch.setHoldAction(ActionFactory.getActionFromJsonString(actionString));
			} catch (Exception e) {
				Logger.get().logError("Actions", "Could not load the hold");
			}
		}
		
		if(jsonObject.has(KEY_PERF_HOLD_VISUAL_CHANGE)) {
			String actionString = jsonObject.getJSONObject(KEY_PERF_HOLD_VISUAL_CHANGE).toString();
			try {
				touch.setHoldChangeVisualAction(ActionFactory.getActionFromJsonString(actionString));
			} catch (Exception e) {
				Logger.get().logError("Actions", "Could not load the hold");
			}
		}
		
		// Written by toJson when addAllIcons is true: each entry pairs an original "imageName"
		// with its base64 data, and entries with blank data are skipped. Every stored file gets a
		// new name, so the references in actions, events and the hold visual are rewritten below
		// from the old name to the new one.
		if(jsonObject.has(KEY_PERF_EXPORTED_ICONS)) {
			JSONArray icons = jsonObject.getJSONArray(KEY_PERF_EXPORTED_ICONS);
			for(int i=0; i < icons.length(); i++) {
				JSONObject ico = icons.getJSONObject(i);
				String filename = ico.getString("imageName");
				String extension = ImageUtils.getExtensionFromFileName(filename);
				String base64 = ico.getString("base64");
				
				if(!base64.isBlank()) {
					String filename_new = "";
					
					// Names containing a backslash are treated as full paths
					// (processActionForIcons exports CopyImageToClipboardAction paths that way).
					// Those files go to the misc-files folder under a millisecond-timestamp name
					// with the original extension, and only .gif, .png, .jpg and .jpeg data is
					// written there. Other names become unique icons in the icons folder through
					// ImageUtils.createUniqueIconFromBase64.
					if(filename.contains("\\")) { // Its an absolute path
						filename_new = Api.getMiscFilesDir() + File.separator + (new Date()).getTime() + extension;
						File newImageFile = new File(filename_new);
						try {
							byte[] imageBytes = Base64.getDecoder().decode(base64.getBytes());
							InputStream in = new ByteArrayInputStream(imageBytes);
							if(extension.equalsIgnoreCase(".gif")) {
								try (FileOutputStream out = new FileOutputStream(newImageFile)) {
									IOUtils.copy(in, out);
								}
								System.out.println("Import button - Stored " + filename + " as new " + filename_new);
							} else if(extension.equalsIgnoreCase(".png")) {
								byte[] png = Base64.getDecoder().decode(base64.getBytes());
								FileUtils.writeByteArrayToFile(newImageFile, png);
								png = new byte[0];
								System.out.println("Import button - Stored " + filename + " as new " + filename_new);
							} else if(extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg")) {
								FileUtils.writeByteArrayToFile(newImageFile, imageBytes);
								System.out.println("Import button - Stored " + filename + " as new " + filename_new);
							}
							imageBytes = new byte[0];
						} catch (IOException e) {
							System.err.println("Could not write image...");
						}
					} else {
						filename_new = ImageUtils.createUniqueIconFromBase64(base64, extension);
					}
					
					// Fix potentially existing references to images within the ACTION list.
					handleImages(touch.actions, filename, filename_new);
					handleImages(touch.events, filename, filename_new);
					if(touch.getHoldChangeVisualAction() != null) {
						ChangeButtonVisualsAction a =  (ChangeButtonVisualsAction)touch.getHoldChangeVisualAction();
						
						// Only the hold visual's main filename is compared here; handleImages also
						// checks the alt filename of visuals in the lists.
						if(a.hasChange(2) && a.getFilename().equalsIgnoreCase(filename)) {
							a.setFilename(filename_new);
						}
					}
				}
			}
		}
		
		// Slider style
		if(jsonObject.has(KEY_SLIDER_DIRECTION)) {
			touch.setSliderDirection(jsonObject.getInt(KEY_SLIDER_DIRECTION));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTAINER_AREA_COLOR)) {
			touch.setSliderContainerAreaColor(new Color(jsonObject.getInt(KEY_SLIDER_CONTAINER_AREA_COLOR), true));
		}
		
		if(jsonObject.has(KEY_SLIDER_VALULE_AREA_COLOR)) {
			touch.setSliderValueAreaColor(new Color(jsonObject.getInt(KEY_SLIDER_VALULE_AREA_COLOR), true));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_COLOR)) {
			touch.setSliderControlColor(new Color(jsonObject.getInt(KEY_SLIDER_CONTROL_COLOR), true));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_MARGIN)) {
			touch.setSliderControlMargin(jsonObject.getInt(KEY_SLIDER_CONTROL_MARGIN));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_TOP_MARGIN)) {
			touch.setSliderControlTopMargin(jsonObject.getInt(KEY_SLIDER_CONTROL_TOP_MARGIN));
		}
		
		if(jsonObject.has(KEY_SLIDER_TITLE_POSITION)) {
			touch.setSliderTitlePosition(jsonObject.getInt(KEY_SLIDER_TITLE_POSITION));
		}
		
		if(jsonObject.has(KEY_SLIDER_ICON_POSITION)) {
			touch.setSliderIconPosition(jsonObject.getInt(KEY_SLIDER_ICON_POSITION));
		}
		
		if(jsonObject.has(KEY_SLIDER_VALUE_POSITION)) {
			touch.setSliderValuePosition(jsonObject.getInt(KEY_SLIDER_VALUE_POSITION));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS)) {
			touch.setSliderControlRoundedCorners(jsonObject.getBoolean(KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_HAS_SHADOW)) {
			touch.setSliderControlShadow(jsonObject.getBoolean(KEY_SLIDER_CONTROL_HAS_SHADOW));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA)) {
			touch.setInlayValueArea(jsonObject.getBoolean(KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE)) {
			touch.setUseFullControlArea(jsonObject.getBoolean(KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_TYPE)) {
			touch.setSliderControlType(jsonObject.getInt(KEY_SLIDER_CONTROL_TYPE));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_IMAGE)) {
			touch.setSliderControlImage(jsonObject.getString(KEY_SLIDER_CONTROL_IMAGE));
		}
		
		// A value that cannot be read as an int is ignored, leaving the preview colour null.
		if(jsonObject.has(KEY_ICON_ADJUSTMENT_PREVIEW_BACKGROUND_COLOR)) {
			try {
				int c = jsonObject.getInt(KEY_ICON_ADJUSTMENT_PREVIEW_BACKGROUND_COLOR);
				touch.setIconAdjustmentsPreviewBackgroundColor(new Color(c));
			} catch(Exception e) {
				//color could not be loaded
			}
		}
		
		// Entries whose model cannot be built (ImageAdjustmentModel.fromJson returning null) are
		// dropped. The survivors are copied into the object's own list.
		if(jsonObject.has(KEY_ICON_ADJUSTMENTS)) {
			ArrayList<ImageAdjustmentModel> tmpAdjustments = new ArrayList<>();
			JSONArray iconAdjustmentsArray = jsonObject.getJSONArray(KEY_ICON_ADJUSTMENTS);
			for (int i = 0; i < iconAdjustmentsArray.length(); i++) {
				JSONObject ia = iconAdjustmentsArray.getJSONObject(i);
				if(ia != null) {
					ImageAdjustmentModel iam = ImageAdjustmentModel.fromJson(ia);
					if(iam != null)
						tmpAdjustments.add(iam);
				}
			}
			touch.setIconAdjustments(tmpAdjustments);
		}
		
		// Extract webview settings
		touch.setWebViewUrl(jsonObject.optString(KEY_WEBVIEW_URL));
		touch.setMarginTop(jsonObject.optDouble(KEY_MARGIN_TOP, 0));
		touch.setMarginRight(jsonObject.optDouble(KEY_MARGIN_RIGHT, 0));
		touch.setMarginBottom(jsonObject.optDouble(KEY_MARGIN_BOTTOM, 0));
		touch.setMarginLeft(jsonObject.optDouble(KEY_MARGIN_LEFT, 0));
		touch.setWebViewZoomFactor(jsonObject.optDouble(KEY_WEBVIEW_ZOOM, 1));
		touch.setWebviewBackgroundRemovalEnabled(jsonObject.optInt(KEY_WV_REMOVE_BG) == 1);
		touch.setWebviewKeepAliveEnabled(jsonObject.optInt(KEY_WV_KEEPALIVE) == 1);
		
		
		// Extract knob settings
		touch.setDialMode(jsonObject.optInt(KEY_DIAL_MODE, 2));
		touch.setDialType(jsonObject.optInt(KEY_DIAL_TYPE, 0));
		touch.setDialBackgroundType(jsonObject.optInt(KEY_DIAL_BG_TYPE, 0));
		touch.setDialStyle(jsonObject.optInt(KEY_DIAL_STYLE, 0));
		touch.setDialFlatTheme(jsonObject.optInt(KEY_DIAL_FLAT_THEME, 2));
		touch.setDialRotatorIndicatorStyle(jsonObject.optInt(KEY_DIAL_ROTATOR_INDICATOR_STYLE, 5));
		// setDialRangeStart and setDialRangeEnd trim their input and recompute the precision from
		// the text. setDialRangePrecision then overwrites it with the stored value (0 if absent),
		// so the stored precision wins only because it is set after them.
		touch.setDialRangeStart(jsonObject.optString(KEY_DIAL_RANGE_START, "0"));
		touch.setDialRangeEnd(jsonObject.optString(KEY_DIAL_RANGE_END, "100"));
		touch.setDialRangePrecision(jsonObject.optInt(KEY_DIAL_RANGE_PRECISION, 0));
		touch.setDialMaxRotation(jsonObject.optString(KEY_DIAL_MAX_ROTATION, "360"));
		touch.setDialSensitivity(jsonObject.optString(KEY_DIAL_SENSITIVITY, "18.0"));
		touch.setDialRotatorThickness(jsonObject.optString(KEY_DIAL_ROTATOR_THICKNESS, "10.0"));
		touch.setDialScale(jsonObject.optString(KEY_DIAL_SCALE, "100"));
		// optInt gives 0 for a missing colour key, and new Color(0, true) is fully transparent
		// black rather than the constructor's default dial colour.
		touch.setDialFlatColor1(new Color(jsonObject.optInt(KEY_DIAL_FLAT_COLOR_ONE), true));
		touch.setDialFlatColor2(new Color(jsonObject.optInt(KEY_DIAL_FLAT_COLOR_TWO), true));
		touch.setDialFlatColor3(new Color(jsonObject.optInt(KEY_DIAL_FLAT_COLOR_THREE), true));
		touch.setDialRotatorAngleOffset(jsonObject.optString(KEY_DIAL_ROTATOR_ANGLE_OFFSET, "0"));
		touch.setDialRotatorScale(jsonObject.optString(KEY_DIAL_ROTATOR_IMAGE_SCALE, "100"));
		touch.setDialIndicatorImage(EditableImage.fromJson(jsonObject.optJSONObject(KEY_DIAL_INDICATOR_IMAGE)));
		touch.setDialBackgroundImage(EditableImage.fromJson(jsonObject.optJSONObject(KEY_DIAL_BACKGROUND_IMAGE)));
		touch.setDialStepCount(jsonObject.optString(KEY_DIAL_STEP_COUNT, "10"));
		touch.setSnapToValue(jsonObject.optBoolean(KEY_DIAL_IS_SNAP_TO_VALLUE, false));
		touch.setDialZeroIsNoTick(jsonObject.optBoolean(KEY_DIAL_ZERO_IS_NO_TICK, false));
		
		return touch;
	}
	
	private void setIconAdjustmentsPreviewBackgroundColor(Color color) {
		iconPreviewBackgroundColor = color;
	}
	
	private Color getIconAdjustmentsPreviewBackgroundColor() {
		return iconPreviewBackgroundColor;
	}
	
	private void setNeedAnimationLayer(boolean needAnimationLayer) {
		this.needAnimationLayer = needAnimationLayer;
	}
	
	/**
	 * Rewrites image references after an import renamed a file; comparisons ignore case. Visuals
	 * actions with hasChange(2) have both their main and alt filenames checked, and clipboard
	 * actions have their image path checked, with a null or empty path skipped.
	 */
	private static void handleImages(ArrayList<BaseAction> actions, String filename, String filename_new) {
		for(BaseAction action: actions) {
			if(action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction a =  (ChangeButtonVisualsAction)action;
				if(a.hasChange(2)) {
					if(a.getFilename().equalsIgnoreCase(filename)) {
						a.setFilename(filename_new);
					} 
					if(a.getFilenameAlt().equalsIgnoreCase(filename)) {
						a.setFilenameAlt(filename_new);
					}
				}
			} if(action instanceof CopyImageToClipboardAction) {
				CopyImageToClipboardAction a =  (CopyImageToClipboardAction)action;
				if(a.getImagePath() != null && !a.getImagePath().isEmpty()) {
					if(a.getImagePath().equalsIgnoreCase(filename)) {
						a.setImagePath(filename_new);
					} 
				}
			}
		}
	}

	public BaseAction getHoldChangeVisualAction() {
		return holdChangeVisualAction;
	}

	public void setHoldChangeVisualAction(BaseAction holdChangeVisualAction) {
		this.holdChangeVisualAction = holdChangeVisualAction;
	}

	/**
	 * Uses keepImageName = true, so icon names are kept even when the files are not yet on disk.
	 * Any failure, such as malformed JSON or a missing title or action array, returns null rather
	 * than throwing.
	 */
	public static TouchObject fromJsonString(String jsonString) {
		TouchObject to = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			to = TouchObject.fromJson(jsonObject, true);
			return to;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * A minified stringdump of the TouchObject
	 */
	public String toJsonString(boolean addAllIcons) {
		return toJson(true, addAllIcons).toString();
	}
	
	/**
	 * No embedded image data at all, so the result only works where the icon files already exist.
	 */
	public String toJsonStringLite() {
		return toJson(false, false).toString();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Also resets the runtime title, so a title changed while running is lost on the next
	 * setTitle.
	 */
	public void setTitle(String newTitle) {
		this.title = newTitle;
		this.currentTitle = newTitle;
	}

	public String getImageName() {
		return imageName;
	}

	/**
	 * Built from the name alone without checking the file; an empty name yields the icons folder
	 * path followed by a separator.
	 */
	public String getImagePath() {
		return Api.getIconsDir() + File.separator + imageName;
	}
	
	/**
	 * Prefers the "ia_" edited variant when it exists. For "a.png" this returns icons/ia_a.png if
	 * present, otherwise icons/a.png.
	 */
	public String getBestAvailableImagePath() {
		if(new File(Api.getIconsDir() + File.separator + "ia_" + imageName).exists()) {
			return Api.getIconsDir() + File.separator + "ia_" + imageName;
		} else {
			return Api.getIconsDir() + File.separator + imageName;
		}
	}
	
	public String getSliderControlImageName() {
		return sliderControlImage;
	}
	
	public String getSliderControlImagePath() {
		return Api.getIconsDir() + File.separator + sliderControlImage;
	}
	
	/**
	 * Unlike setImage, there is no keep flag: a name whose file is not in the icons folder is
	 * always cleared.
	 */
	public void setSliderControlImage(String fileName) {
		sliderControlImage = fileName;
		if (sliderControlImage != null && !sliderControlImage.isEmpty()) {
			File imageFile = new File(getSliderControlImagePath());
			if (!imageFile.exists()) {
				sliderControlImage = "";
			}
		}
	}
	
	public int getBackgroundDirection() {
		return backgroundDirection;
	}
	
	public void setBackgroundDirection(int bgDirection) {
		backgroundDirection = bgDirection;
	}
	
	public void setImage(String fileName) {
		setImage(fileName, false);
	}
	
	/**
	 * A null name is stored as null and skips the file check. An empty name stays empty.
	 */
	public void setImage(String fileName, boolean keepImageName) {
		imageName = fileName;
		if (imageName != null && !imageName.isEmpty()) {
			File imageFile = new File(getImagePath());
			if (!imageFile.exists() && !keepImageName) {
				imageName = "";
			}
		}
	}
	
	/**
	 * The given name supplies only the file extension. The data is written as a new unique icon
	 * whose name replaces imageName. If the file does not appear, the failure is only printed to
	 * stderr and the new name is kept.
	 */
	public void setImageFromBase64(String imageName, String base64Image) {
		String extension = ImageUtils.getExtensionFromFileName(imageName);
		String newImageName = ImageUtils.createUniqueIconFromBase64(base64Image, extension);
		this.imageName = newImageName;
		if(!(new File(getImagePath()).exists())) {
			System.err.println("Tried to create image from base64 string, but failed: ( " + imageName + " )" + base64Image);
		}
	}

	public void addAction(BaseAction newAction) {
		this.actions.add(newAction);
	}

	/**
	 * Returns the live list, so changes made by callers act directly on this object.
	 */
	public ArrayList<BaseAction> getActions() {
		return this.actions;
	}
	
	public void setActions(ArrayList<BaseAction> actions) {
		this.actions = actions;
	}
	
	public void addConnector(BaseAction newConnector) {
		this.connectors.add(newConnector);
	}

	public ArrayList<BaseAction> getConnectors() {
		return this.connectors;
	}
	
	public void setConnectors(ArrayList<BaseAction> connectors) {
		this.connectors = connectors;
	}
	
	public void addEvent(BaseAction newEvent) {
		this.events.add(newEvent);
	}

	public ArrayList<BaseAction> getEvents() {
		return this.events;
	}
	
	public void setEvents(ArrayList<BaseAction> events) {
		this.events = events;
	}
	
	public BaseAction getHoldAction() {
		return this.holdAction;
	}

	public void setHoldAction(BaseAction action) {
		this.holdAction = action;
	}

	/**
	 * Lets every entry release its resources through cleanUp() before the list is emptied; a null
	 * list is ignored.
	 */
	private void clearActionList(ArrayList<BaseAction> actions) {
		if (actions != null) {
			for (BaseAction action : actions) {
				action.cleanUp();
			}
			actions.clear();
		}
	}

	/**
	 * Same as clearActionList for the actions list alone; events, connectors and the hold actions
	 * are left alone.
	 */
	public void clearActions() {
		if (actions != null) {
			for (BaseAction action : actions) {
				action.cleanUp();
			}
			actions.clear();
		}
	}
	
	/**
	 * Only drops the reference: cleanUp() is not called and the hold visual-change action is kept.
	 */
	public void clearHoldAction() {
		this.holdAction = null;

	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color newColor) {
		this.backgroundColor = newColor;
	}
	
	public Color getBackgroundEndColor() {
		return backgroundEndColor;
	}

	public void setBackgroundEndColor(Color newColor) {
		this.backgroundEndColor = newColor;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color newTextColor) {
		this.textColor = newTextColor;
	}

	public void setBackgroundTransparency(boolean isTransparent) {
		isBackgroundTransparent = isTransparent;
	}

	public boolean isBackgroundTransparent() {
		return isBackgroundTransparent;
	}

	public void setIsIconStretched(boolean isStretched) {
		isIconStretched = isStretched;
	}

	public boolean isIconStretched() {
		return isIconStretched;
	}

	/**
	 * Out-of-range indexes are silently ignored, and the removed action's cleanUp() is not called.
	 */
	public void removeAction(int selectedIndex) {
		if (selectedIndex > -1 && selectedIndex < this.actions.size()) {
			this.actions.remove(selectedIndex);
		}
	}
	
	public void removeConnector(int selectedIndex) {
		if (selectedIndex > -1 && selectedIndex < this.connectors.size()) {
			this.connectors.remove(selectedIndex);
		}
	}
	
	public void removeEvent(int selectedIndex) {
		if (selectedIndex > -1 && selectedIndex < this.events.size()) {
			this.events.remove(selectedIndex);
		}
	}
	
	public void setTextPosition(int position) {
		textPosition = position;
	}

	public int getTextPosition() {
		return this.textPosition;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	
	/**
	 * Get the last set initial boolean state
	 * @return
	 * 		The last set initial boolean state
	 */
	public boolean isInitialBooleanState() {
		return initialBooleanState;
	}
	
	public void setInitialBooleanState(boolean initialBooleanState) {
		this.initialBooleanState = initialBooleanState;
	}

	/**
	 * Get the last set initial string state 
	 * @return
	 * 		Last set initial string
	 */
	public String getInitialStringState() {
		return initialStringState;
	}

	public void setInitialStringState(String initialStringState) {
		this.initialStringState = initialStringState;
	}
	
	/**
	 * Get the last set initial counter state
	 * @return
	 * 		The last set initial starting number for the counter
	 */
	public int getInitialCounterState() {
		return initialCounterState;
	}

	public void setInitialCounterState(int initialCounterState) {
		this.initialCounterState = initialCounterState;
	}

	public int getSpanColumns() {
		return spanColumns;
	}

	public void setSpanColumns(int spanColumns) {
		this.spanColumns = spanColumns;
	}

	public int getSpanRows() {
		return spanRows;
	}

	public void setSpanRows(int spanRows) {
		this.spanRows = spanRows;
	}
	
	public int getGraphicsUpgradeId() {
		return graphicsUpgradeId;
	}

	public void setGraphicsUpgradeId(int graphicsUpgradeId) {
		this.graphicsUpgradeId = graphicsUpgradeId;
	}

	public String getGraphicsUpgradeData() {
		return graphicsUpgradeData;
	}

	public void setGraphicsUpgradeData(String graphicsUpradeJsonData) {
		this.graphicsUpgradeData = graphicsUpradeJsonData;
	}

	/**
	 * Deep copy. Every action, event, connector and hold action is rebuilt from its own JSON
	 * through ActionFactory, so the copy shares no action objects with the original. With
	 * createNewId false the id is kept; otherwise the constructor's fresh id stays. Image names go
	 * through setImage and setSliderControlImage, so names whose files are missing come back empty
	 * in the copy. Colours are shared, since java.awt.Color is immutable.
	 */
	public TouchObject copy(boolean createNewId) {
		TouchObject resultObject = new TouchObject();
		if(!createNewId)
			resultObject.setId(this.id);
		resultObject.setControlType(this.controlType);
		resultObject.setBackgroundColor(this.backgroundColor);
		resultObject.setBackgroundTransparency(this.isBackgroundTransparent);
		resultObject.setBackgroundDirection(this.backgroundDirection);
		resultObject.setImage(this.imageName);
		resultObject.setAltIcon(this.imageNameAlt);
		resultObject.setSliderControlImage(this.sliderControlImage);
		resultObject.setIsIconStretched(this.isIconStretched);
		resultObject.setTextColor(this.textColor);
		resultObject.setTitle(this.title);

		ArrayList<BaseAction> copiedActions = new ArrayList<>();
		for (BaseAction baseAction : actions) {
			copiedActions.add(ActionFactory.getActionFromJsonString(baseAction.toJsonString()));
		}
		resultObject.setActions(copiedActions);
		
		ArrayList<BaseAction> copiedEvents = new ArrayList<>();
		for (BaseAction baseAction : events) {
			copiedEvents.add(ActionFactory.getActionFromJsonString(baseAction.toJsonString()));
		}
		resultObject.setEvents(copiedEvents);
		
		ArrayList<BaseAction> copiedConnectors = new ArrayList<>();
		for (BaseAction connector : connectors) {
			copiedConnectors.add(ActionFactory.getActionFromJsonString(connector.toJsonString()));
		}
		resultObject.setConnectors(copiedConnectors);
		
		if (holdAction != null) {
			resultObject.setHoldAction(ActionFactory.getActionFromJsonString(holdAction.toJsonString()));
		} 
		if(holdChangeVisualAction != null)
			resultObject.setHoldChangeVisualAction(ActionFactory.getActionFromJsonString(holdChangeVisualAction.toJsonString()));
		
		resultObject.setTextPosition(textPosition);
		resultObject.setRoundedCorners(hasRoundedCorners);
		resultObject.setBackgroundEndColor(backgroundEndColor);
		resultObject.setInitialBooleanState(initialBooleanState);
		resultObject.setInitialCounterState(initialCounterState);
		resultObject.setInitialStringState(initialStringState);
		resultObject.setSpanColumns(spanColumns);
		resultObject.setSpanRows(spanRows);
		resultObject.setTextAlignment(textAlignment);
		resultObject.setTextSize(textSize);
		resultObject.setTextOffset(textOffset);
		resultObject.setTextHorizontalOffset(textHorizontalOffset);
		resultObject.setExtraLineSpace(extraLineSpace);
		resultObject.setUseTextShadow(useTextShadow);
		resultObject.setGraphicsUpgradeId(graphicsUpgradeId);
		resultObject.setGraphicsUpgradeData(graphicsUpgradeData);
		resultObject.setFontFamily(fontFamily);
		resultObject.setSliderTitlePosition(sliderTitlePosition);
		resultObject.setSliderIconPosition(sliderIconPosition);
		resultObject.setSliderValuePosition(sliderValuePosition);
		resultObject.setSliderDirection(sliderDirection);
		resultObject.setSliderValueAreaColor(sliderValueAreaColor);
		resultObject.setSliderContainerAreaColor(sliderContainerAreaColor);
		resultObject.setSliderControlMargin(sliderControlMargin);
		resultObject.setSliderControlTopMargin(sliderControlTopMargin);
		resultObject.setSliderControlRoundedCorners(hasSliderControlRoundedCorners);
		resultObject.setSliderControlShadow(hasSliderControlShadow);
		resultObject.setSliderControlColor(sliderControlColor);
		resultObject.setSliderControlType(sliderControlType);
		resultObject.setInlayValueArea(isInlayValueArea);
		resultObject.setUseFullControlArea(useFullAreaToSlide);

		// The adjustment models are also copied through a JSON round trip, so editing them in the
		// copy leaves the original unchanged.
		resultObject.setIconAdjustmentsPreviewBackgroundColor(iconPreviewBackgroundColor);
		ArrayList<ImageAdjustmentModel> copiedAdjustments = new ArrayList<>();
		for (ImageAdjustmentModel baseAction : iconAdjustments) {
			copiedAdjustments.add(ImageAdjustmentModel.fromJson(baseAction.toJson()));
		}
		resultObject.setIconAdjustments(copiedAdjustments);
		
		// Copies the names into the copy's own list rather than sharing the original's list.
		resultObject.copyRelatedImages(relatedImageFiles);
		resultObject.setWebViewUrl(webviewUrl);
		resultObject.setMarginTop(marginTop);
		resultObject.setMarginRight(marginRight);
		resultObject.setMarginBottom(marginBottom);
		resultObject.setMarginLeft(marginLeft);
		
		resultObject.setWebViewZoomFactor(webviewZoomFactor);
		resultObject.setWebviewBackgroundRemovalEnabled(isWebviewBackgroundRemovalEnabled);
		resultObject.setWebviewKeepAliveEnabled(isWebviewKeepAliveEnabled);
		
		// Dial
		resultObject.setDialFlatColor1(dialFlatColor1);
		resultObject.setDialFlatColor2(dialFlatColor2);
		resultObject.setDialFlatColor3(dialFlatColor3);
		resultObject.setDialFlatTheme(dialFlatTheme);
		resultObject.setDialRotatorIndicatorStyle(dialRotatorIndicator);
		resultObject.setDialMaxRotation(dialMaxRotation);
		resultObject.setDialMode(dialMode);
		resultObject.setDialRangeEnd(dialRangeEnd);
		resultObject.setDialRangeStart(dialRangeStart);
		resultObject.setDialRangePrecision(dialRangePrecision);
		resultObject.setDialRotatorAngleOffset(dialRotatorAngleOffset);
		resultObject.setDialRotatorScale(dialRotatorImageScale);
		resultObject.setDialIndicatorImage(dialIndicatorImage.copy());
		resultObject.setDialBackgroundImage(dialBackgroundImage.copy());
		resultObject.setDialSensitivity(dialSensitivity);
		resultObject.setDialRotatorThickness(dialRotatorThickness);
		resultObject.setDialScale(dialScale);
		resultObject.setDialStyle(dialStyle);
		resultObject.setDialType(dialType);
		resultObject.setDialBackgroundType(backgroundType);
		resultObject.setDialStepCount(dialStepCount);
		resultObject.setSnapToValue(isDialSnapToValue);
		resultObject.setDialZeroIsNoTick(isZeroNoTick);
		
		return resultObject;
	}

	/**
	 * Replaces the contents of the existing list, so the caller's list is never stored.
	 */
	private void copyRelatedImages(ArrayList<String> relatedImages) {
		relatedImageFiles.clear();
		relatedImageFiles.addAll(relatedImages);
		
	}

	/**
	 * Copies the elements into the object's own list, so the caller can reuse or change the list
	 * it passed in.
	 */
	private void setIconAdjustments(ArrayList<ImageAdjustmentModel> iconAdjustmentsCopy) {
		iconAdjustments.clear();
		iconAdjustments.addAll(iconAdjustmentsCopy);
	}

	public boolean hasRoundedCorners() {
		return hasRoundedCorners;
	}

	public void setRoundedCorners(boolean hasRoundedCorners) {
		this.hasRoundedCorners = hasRoundedCorners;
	}
	
	/**
	 * Returns this object to a blank plain button and marks it for a full reload on the device.
	 * safeRemoveImages must run first, because it reads the image names and the visuals actions'
	 * filenames that the following lines clear. Passing null means no page is excluded from the
	 * usage check. The lists are cleared without calling cleanUp on their entries, and the dial
	 * images go through deleteAndClear().
	 */
	public void resetToDefault(int x, int y, TemplatePage page) {
		safeRemoveImages(null);
		actions.clear();
		events.clear();
		connectors.clear();
		holdAction = null;
		holdChangeVisualAction = null;
		title = "";
		currentTitle = "";
		backgroundColor = DEFAULT_BACKGROUND_COLOR;
		backgroundEndColor = DEFAULT_BACKGROUND_COLOR;
		backgroundDirection =  BG_GRADIENT_VERTICAL;
		textColor = DEFAULT_FOREGROUND_COLOR;
		imageName = "";
		imageNameAlt = "";
		sliderControlImage = "";
		isBackgroundTransparent = true;
		isIconStretched = false;
		hasRoundedCorners = true;
		textPosition = TEXT_POSITION_MIDDLE;
		textAlignment = TEXT_ALIGN_CENTER;
		initialBooleanState = DEFAULT_BOOL_STATE;
		initialCounterState = DEFAULT_COUNTER_STATE;
		initialStringState = DEFAULT_STRING_STATE;
		spanColumns = 1;
		spanRows = 1;
		textSize = DEFAULT_TEXT_SIZE;
		textOffset = 4;
		textHorizontalOffset = 4;
		extraLineSpace = 5;
		useTextShadow = true;
		isIconStretched = false;
		graphicsUpgradeId = -1;
		graphicsUpgradeData = "";
		fontFamily = "Default";
		controlType = BaseControl.TYPE_TOUCHBUTTON;
		sliderTitlePosition = 0;
		sliderIconPosition = 0;
		sliderValuePosition = 0;
		sliderDirection = 0;
		sliderValueAreaColor = ColorUtil.BACKGROUND_BUTTON_BLUE;
		sliderContainerAreaColor = ColorUtil.GREY282828;
		sliderControlMargin = 25;
		sliderControlTopMargin = 0;
		hasSliderControlRoundedCorners = false;
		hasSliderControlShadow = false;
		isInlayValueArea = true;
		useFullAreaToSlide = false;
		sliderControlColor = ColorUtil.BACKGROUND_BUTTON_PURPLE;
		sliderControlType = 0;
		iconAdjustments.clear();
		iconPreviewBackgroundColor = null;
		// The only place in this class that sets the flag, so toJsonForMobile tells the device to
		// rebuild this button.
		needsFullReload = true;
		relatedImageFiles.clear();
		webviewUrl = "";
		marginTop = 0; 
		marginLeft = 0; 
		marginBottom = 0; 
		marginRight = 0;
		webviewZoomFactor = 1.0;
		isWebviewKeepAliveEnabled = false;
		isWebviewBackgroundRemovalEnabled = false;
		dialFlatColor1 = ColorUtil.DEFAULT_DIAL_COLOR01;
		dialFlatColor2 = ColorUtil.DEFAULT_DIAL_COLOR02;
		dialFlatColor3 = ColorUtil.DEFAULT_DIAL_COLOR03;
		dialMode = 2;
		dialType = 0;
		backgroundType = 0;
		dialStyle = 0;
		dialFlatTheme = 2;
		dialRotatorIndicator = 5;
		dialRangeStart = "0";
		dialRangeEnd = "100";
		dialMaxRotation = "360";
		dialSensitivity= "18.0";
		dialRotatorThickness = "10.0";
		dialScale = "100";
		dialRotatorAngleOffset = "0";
		dialRotatorImageScale = "100";
		dialIndicatorImage.deleteAndClear();
		dialBackgroundImage.deleteAndClear();
		dialStepCount = "10";
		isDialSnapToValue = false;
		isZeroNoTick = false;
	}
	

	/**
	 * Removes images if there are no other references to it 
	 */
	public void safeRemoveImages(String exludePageName) {
		if(exludePageName == null)
			exludePageName = "";
		if (!imageName.trim().isEmpty()) {
			if (PageManager.get().isImageInUse(imageName, exludePageName)) {
				// do not delete
			} else {
				File imageFile = new File(Api.getIconsDir() + File.separator + imageName);
				if (imageFile.exists() && isInsideIconsDir(imageFile)) {
					imageFile.delete();
					imageName = "";
				}
			}
		}
		if (!imageNameAlt.trim().isEmpty()) {
			if (PageManager.get().isImageInUse(imageNameAlt, exludePageName)) {
				// do not delete
			} else {
				File imageFile = new File(Api.getIconsDir() + File.separator + imageNameAlt);
				if (imageFile.exists() && isInsideIconsDir(imageFile)) {
					imageFile.delete();
					imageNameAlt = "";
				}
			}
		}
		
		if (!sliderControlImage.trim().isEmpty()) {
			if (PageManager.get().isImageInUse(sliderControlImage, exludePageName)) {
				// do not delete
			} else {
				File imageFile = new File(Api.getIconsDir() + File.separator + sliderControlImage);
				if (imageFile.exists() && isInsideIconsDir(imageFile)) {
					imageFile.delete();
					sliderControlImage = "";
				}
			}
		}
		
		// Dials
		dialIndicatorImage.safeRemoveImages(exludePageName);
		dialBackgroundImage.safeRemoveImages(exludePageName);

		for (BaseAction action : actions) {
			if (action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction a = (ChangeButtonVisualsAction) action;
				if (a.hasChange(2)) {
					if (a.getFilename() != null && !a.getFilename().trim().isEmpty()) {
						if (PageManager.get().isImageInUse(a.getFilename(), exludePageName)) {
							// do not delete
						} else {
							File imageFile = new File(Api.getIconsDir() + File.separator + a.getFilename());
							if (imageFile.exists() && isInsideIconsDir(imageFile)) {
								imageFile.delete();
							}
						}
					}
				}
			}
		}
		for (BaseAction action : events) {
			if (action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction a = (ChangeButtonVisualsAction) action;
				if (a.hasChange(2)) {
					if (a.getFilename() != null && !a.getFilename().trim().isEmpty()) {
						if (PageManager.get().isImageInUse(a.getFilename(), exludePageName)) {
							// do not delete
						} else {
							File imageFile = new File(Api.getIconsDir() + File.separator + a.getFilename());
							if (imageFile.exists() && isInsideIconsDir(imageFile)) {
								imageFile.delete();
							}
						}
					}
				}
			}
		}

		// The cast requires the hold visual action to be a ChangeButtonVisualsAction; only image
		// changes (hasChange(2)) with a non-blank filename are considered.
		ChangeButtonVisualsAction holdChangeAction = (ChangeButtonVisualsAction) holdChangeVisualAction;
		if (holdChangeAction != null && holdChangeAction.hasChange(2)) {
			if (holdChangeAction.getFilename() != null && !holdChangeAction.getFilename().trim().isEmpty()) {
				if (PageManager.get().isImageInUse(holdChangeAction.getFilename(), exludePageName)) {
					// do not delete
				} else {
					File imageFile = new File(Api.getIconsDir() + File.separator + holdChangeAction.getFilename());
					if (imageFile.exists() && isInsideIconsDir(imageFile)) {
						imageFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. For example, with
	 * icons at /d/icons, the name "../a.png" resolves to /d/a.png, which does not start with
	 * /d/icons, so false is returned and nothing is deleted. Any IOException also gives false.
	 */
	private static boolean isInsideIconsDir(File file) {
		try {
			File base = new File(Api.getIconsDir() + File.separator).getCanonicalFile();
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Case-insensitive check across the main, alt and slider-control images, the dial images in
	 * both original and edited form, and the visuals actions in actions, events and the hold slot.
	 * Connectors and clipboard-image actions are not consulted. PageManager.isImageInUse relies on
	 * this before files are deleted.
	 */
	public boolean usesImage(String imageName) {
		if (imageName.equalsIgnoreCase(this.imageName)) {
			return true;
		}
		
		if (imageName.equalsIgnoreCase(this.imageNameAlt)) {
			return true;
		}
		
		if(imageName.equalsIgnoreCase(sliderControlImage)) {
			return true;
		}
		
		if(imageName.equalsIgnoreCase(dialBackgroundImage.getFilename())) {
			return true;
		}
		
		if(imageName.equalsIgnoreCase(dialIndicatorImage.getFilename())) {
			return true;
		}
		
		if(imageName.equalsIgnoreCase(dialBackgroundImage.getEdittedFilename())) {
			return true;
		}
		
		if(imageName.equalsIgnoreCase(dialIndicatorImage.getEdittedFilename())) {
			return true;
		}
		
		for (BaseAction action : actions) {
			if (action instanceof ChangeButtonVisualsAction) {
				String img = ((ChangeButtonVisualsAction) action).getFilename();
				if (img.equalsIgnoreCase(imageName)) {
					return true;
				}
				
				String imgAlt = ((ChangeButtonVisualsAction) action).getFilenameAlt();
				if (imgAlt.equalsIgnoreCase(imageName)) {
					return true;
				}
			}
		}
		for (BaseAction action : events) {
			if (action instanceof ChangeButtonVisualsAction) {
				String img = ((ChangeButtonVisualsAction) action).getFilename();
				if (img.equalsIgnoreCase(imageName)) {
					return true;
				}
				
				String imgAlt = ((ChangeButtonVisualsAction) action).getFilenameAlt();
				if (imgAlt.equalsIgnoreCase(imageName)) {
					return true;
				}
			}
		}
		
		if (holdChangeVisualAction instanceof ChangeButtonVisualsAction) {
			String img = ((ChangeButtonVisualsAction) holdChangeVisualAction).getFilename();
			if (img.equalsIgnoreCase(imageName)) {
				return true;
			}
			
			String imgAlt = ((ChangeButtonVisualsAction) holdChangeVisualAction).getFilenameAlt();
			if (imgAlt.equalsIgnoreCase(imageName)) {
				return true;
			}
		}
		 
		return false;
	}

	/**
	 * Only plain buttons (type 1) can be empty. Transparency, text colour, connectors and hold
	 * actions do not count, so a button that differs only in text colour still reports empty.
	 */
	public boolean isEmpty() {
		if(this.getControlType() != BaseControl.TYPE_TOUCHBUTTON)
			return false;
		if ((title != null && !title.isEmpty()) || 
				(imageName != null && !imageName.isEmpty()) || 
				backgroundColor.getRGB() != ColorUtil.GREY2F2F2F.getRGB() || 
				backgroundEndColor.getRGB() != ColorUtil.GREY2F2F2F.getRGB() || 
				actions.size() >= 1 || 
				events.size() >= 1 || 
				graphicsUpgradeId != -1 || 
				spanColumns != 1 || 
				spanRows != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Get the current style for this button instance.
	 * @return
	 * 		The style for this instance
	 */
	public ButtonStyle getButtonStyle() {
		ButtonStyle buttonStyle = new ButtonStyle();
		buttonStyle.setTextColor(textColor);
		buttonStyle.setTextPosition(textPosition);
		buttonStyle.setBackgroundColorStart(backgroundColor);
		buttonStyle.setBackgroundColorEnd(backgroundEndColor);
		buttonStyle.setBackgroundIsTransparent(isBackgroundTransparent);
		buttonStyle.setBackgroundRoundedCorners(hasRoundedCorners);
		buttonStyle.setBackgroundDirection(backgroundDirection);
		buttonStyle.setIsIconStretched(isIconStretched);
		buttonStyle.setColumnSpan(spanColumns);
		buttonStyle.setRowSpan(spanRows);
		buttonStyle.setTextAlignment(textAlignment);
		buttonStyle.setTextSize(textSize);
		buttonStyle.setTextOffset(textOffset);
		buttonStyle.setTextHorizontalOffset(textHorizontalOffset);
		buttonStyle.setTextExtraLineSpace(extraLineSpace);
		buttonStyle.setUseTextShadow(useTextShadow);
		buttonStyle.setGraphicsUpgradeId(graphicsUpgradeId);
		buttonStyle.setGraphicsUpgradeData(graphicsUpgradeData);
		buttonStyle.setFontFamily(fontFamily);
		
		buttonStyle.setSliderTitlePosition(sliderTitlePosition);
		buttonStyle.setSliderIconPosition(sliderIconPosition);
		buttonStyle.setSliderValuePosition(sliderValuePosition);
		buttonStyle.setSliderDirection(sliderDirection);
		buttonStyle.setSliderValueAreaColor(sliderValueAreaColor);
		buttonStyle.setSliderControlColor(sliderControlColor);
		buttonStyle.setSliderContainerAreaColor(sliderContainerAreaColor);
		buttonStyle.setSliderControlMargin(sliderControlMargin);
		buttonStyle.setSliderControlTopMargin(sliderControlTopMargin);
		buttonStyle.setSliderControlHasRoundedCorners(hasSliderControlRoundedCorners);
		buttonStyle.setSliderControlHasShadow(hasSliderControlShadow);
		buttonStyle.setSliderInlayValueArea(isInlayValueArea);
		buttonStyle.setSliderControlType(sliderControlType);
		
		return buttonStyle;
	}
	
	/**
	 * The reverse of getButtonStyle, field for field. inStyle must not be null, and the colours it
	 * returns are stored without copying.
	 */
	public void setButtonStyle(ButtonStyle inStyle) {
		textColor = inStyle.getTextColor();
		textPosition = inStyle.getTextPosition();
		backgroundColor = inStyle.getBackgroundColorStart();
		backgroundEndColor = inStyle.getBackgroundColorEnd();
		isBackgroundTransparent = inStyle.isBackgroundIsTransparent();
		backgroundDirection = inStyle.getBackgroundDirection();
		
		hasRoundedCorners = inStyle.isBackgroundRoundedCorners();
		isIconStretched = inStyle.isIconStretched();

		spanColumns = inStyle.getColumnSpan();
		spanRows = inStyle.getRowSpan();

		textAlignment = inStyle.getTextAlignment();
		textSize = inStyle.getTextSize();
		textOffset = inStyle.getTextOffset();
		textHorizontalOffset = inStyle.getTextHorizontalOffset();
		extraLineSpace = inStyle.getTextExtraLineSpace();
		useTextShadow = inStyle.useTextShadow();
		graphicsUpgradeId = inStyle.getGraphicsUpgradeId();
		graphicsUpgradeData = inStyle.getGraphicsUpgradeData();
		fontFamily = inStyle.getFontFamily();
		
		sliderContainerAreaColor = inStyle.getSliderContainerAreaColor();
		sliderControlMargin = inStyle.getSliderControlMargin();
		sliderDirection = inStyle.getSliderDirection();
		sliderValueAreaColor = inStyle.getSliderValueAreaColor();
		sliderValuePosition = inStyle.getSliderValuePosition();
		sliderTitlePosition = inStyle.getSliderTitlePosition();
		sliderIconPosition = inStyle.getSliderIconPosition();
		sliderControlTopMargin = inStyle.getSliderControlTopMargin();
		hasSliderControlRoundedCorners = inStyle.hasSliderControlRoundedCorners();
		hasSliderControlShadow = inStyle.hasSliderControlShadow();
		isInlayValueArea = inStyle.isSliderInlayValueArea();
		sliderControlColor = inStyle.getSliderControlColor();
		sliderControlType = inStyle.getSliderControlType();
	}

	/**
	 * Each stored name is replaced by whatever ImageUtils.recreateEditableImage returns, so later
	 * lookups use the recreated files. A 10 ms pause separates each step, and each dial image
	 * recreates its original before its edited images.
	 */
	public void recreateImage() {
		imageName = ImageUtils.recreateEditableImage(imageName);
		Tools.sleep(10);
		imageNameAlt = ImageUtils.recreateEditableImage(imageNameAlt);
		Tools.sleep(10);
		sliderControlImage = ImageUtils.recreateEditableImage(sliderControlImage);
		Tools.sleep(10);
		dialBackgroundImage.recreateOriginalImage();
		dialBackgroundImage.recreateImages();
		Tools.sleep(10);
		dialIndicatorImage.recreateOriginalImage();
		dialIndicatorImage.recreateImages();
		Tools.sleep(10);
	}

	
	/**
	 * The hold slot is checked with instanceof here, so a hold action of another type is skipped
	 * rather than cast.
	 */
	public void recreateActionImages() {
		for(BaseAction action: actions) {
			if(action instanceof ChangeButtonVisualsAction) {
				((ChangeButtonVisualsAction)action).recreateImages();
				Tools.sleep(10);
			}
		}
		for(BaseAction action: events) {
			if(action instanceof ChangeButtonVisualsAction) {
				((ChangeButtonVisualsAction)action).recreateImages();
				Tools.sleep(10);
			}
		}
		if(holdChangeVisualAction != null && holdChangeVisualAction instanceof ChangeButtonVisualsAction) {
			((ChangeButtonVisualsAction)holdChangeVisualAction).recreateImages();
		}
	}

	/**
	 * Handle the difference in this object by sending any detected changes as update packages to the connected device
	 * @param x
	 * 		X position of the button
	 * @param y
	 * 		Y position of the button
	 * @param currentObject
	 * 		Currently set object in model
	 * @param page
	 * 		Page the button is on
	 * @param connection
	 * 		Device connection; nothing is sent when it is null or showing another page
	 */
	public void handleDifference(int x, int y, TouchObject currentObject, TemplatePage page, MobileConnection connection) {
		if(connection == null)
			return;
		
		// The comparison ignores case. When the device shows another page, nothing is queued and
		// no thread is started.
		if(!connection.getCurrentPagePath().equalsIgnoreCase(page.getPath()))
			return;
		
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		if(this.controlType == BaseControl.TYPE_SLIDER) {
			// Sliders resend their spans here because the generic span package further down
			// belongs to the non-slider branch.
			if(currentObject == null || currentObject.getSpanColumns() != getSpanColumns() || currentObject.getSpanRows() != getSpanRows()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonSpans");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnCols", getSpanColumns());
				changeObject.put("btnRows", getSpanRows());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || 
				currentObject.isBackgroundTransparent() != isBackgroundTransparent() || 
				currentObject.getBackgroundColor().getRGB() != getBackgroundColor().getRGB() || 
				currentObject.getBackgroundEndColor().getRGB() != getBackgroundEndColor().getRGB() || 
				currentObject.getBackgroundDirection() != getBackgroundDirection() ||
				currentObject.hasRoundedCorners() != hasRoundedCorners()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderBackground");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("sIsTrans", isBackgroundTransparent());
				changeObject.put("sCS", getBackgroundColor().getRGB());
				changeObject.put("sCE", getBackgroundEndColor().getRGB());
				changeObject.put("sCD", getBackgroundDirection());
				changeObject.put("sHasC", hasRoundedCorners());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || 
				currentObject.getSliderDirection() != getSliderDirection() ||
				currentObject.getSliderControlMargin() != getSliderControlMargin() ||
				currentObject.getSliderControlTopMargin() != getSliderControlTopMargin() ||
				currentObject.getSliderContainerAreaColor().getRGB() != getSliderContainerAreaColor().getRGB() ||
				currentObject.getSliderValueAreaColor().getRGB() != getSliderValueAreaColor().getRGB() ||
				currentObject.isInlayValueArea() != isInlayValueArea() ||
				currentObject.isUseFullControlArea() != isUseFullControlArea() ||
				currentObject.hasSliderControlRoundedCorners() != hasSliderControlRoundedCorners()
				) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderBar");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("kSD", getSliderDirection());
				changeObject.put("kSCM", getSliderControlMargin());
				changeObject.put("kSCTM", getSliderControlTopMargin());
				changeObject.put("kSCAC", getSliderContainerAreaColor().getRGB());
				changeObject.put("kSVAC", getSliderValueAreaColor().getRGB());
				changeObject.put("kSCIIVA", isInlayValueArea());
				changeObject.put("kSCIUFATS", isUseFullControlArea());
				changeObject.put("kSCHRC", hasSliderControlRoundedCorners());
				
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || 
				currentObject.getSliderControlType() != getSliderControlType() ||
				currentObject.getSliderControlColor().getRGB() != getSliderControlColor().getRGB() ||
				currentObject.getSliderControlImageName() != getSliderControlImageName()
			) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderControl");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("kSCTY", getSliderControlType());
				changeObject.put("kSCC", getSliderControlColor().getRGB());
				changeObject.put("kSCI", getSliderControlImageName());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
			
			// One text package covers all text settings, so a change to any one of them resends
			// all of them.
			if(currentObject == null || 
					currentObject.getSliderTitlePosition() != getSliderTitlePosition() || 
					!currentObject.getTitle().equals(getTitle()) || 
					!currentObject.getFontFamily().equalsIgnoreCase(getFontFamily()) || 
					currentObject.getTextAlignment() != getTextAlignment() || 
					currentObject.getTextSize() != getTextSize() || 
					currentObject.getTextOffset() != getTextOffset() || 
					currentObject.getTextHorizontalOffset() != getTextHorizontalOffset() || 
					currentObject.getExtraLineSpace() != getExtraLineSpace() || 
					currentObject.useTextShadow() != useTextShadow() || 
					currentObject.getTextColor().getRGB() != getTextColor().getRGB() 
				) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderText");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("pageTitle", page.getTitle());
				changeObject.put("ITS", useTextShadow());
				changeObject.put("TS", getTextSize());
				changeObject.put("TC", getTextColor().getRGB());
				changeObject.put("FF", getFontFamily());
				changeObject.put("T", getTitle());
				changeObject.put("kSTP", getSliderTitlePosition());
				changeObject.put("TA", getTextAlignment());
				changeObject.put("TO", getTextOffset());
				changeObject.put("THO", getTextHorizontalOffset());
				changeObject.put("TELS", getExtraLineSpace());
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || 
					currentObject.getSliderIconPosition() != getSliderIconPosition() || 
					currentObject.getImageName() != getImageName()
				) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderIcon");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("pageTitle", page.getTitle());
				changeObject.put("kSIP", getSliderIconPosition());
				if (getImageName() != null && !getImageName().trim().isEmpty()) {
					changeObject.put("I", getImageName());
				} else {
					changeObject.put("I", " "); // Hack to force space.
				}
				
				updateThread.addPackage(changeObject);
			}
		} else {
			if(this.controlType == BaseControl.TYPE_WEBVIEW) {
				if(currentObject == null || 
						!Objects.equals(currentObject.getWebViewUrl(), getWebViewUrl()) || 
						currentObject.getWebViewZoomFactor() != getWebViewZoomFactor() || 
						currentObject.getMarginTop() != getMarginTop() || 
						currentObject.getMarginLeft() != getMarginLeft() || 
						currentObject.getMarginRight() != getMarginRight() || 
						currentObject.getMarginBottom() != getMarginBottom() || 
						currentObject.isWebviewBackgroundRemovalEnabled() != isWebviewBackgroundRemovalEnabled() || 
						currentObject.isWebviewKeepAliveEnabled() != isWebviewKeepAliveEnabled()) {
					JSONObject changeObject = new JSONObject();
					changeObject.put("type", "updateWebview");
					changeObject.put("btnX", x);
					changeObject.put("btnY", y);
					changeObject.put("wvUrl", getWebViewUrl());
					changeObject.put("wvZoomFactor", getWebViewZoomFactor());
					changeObject.put("wvMarginTop", getMarginTop());
					changeObject.put("wvMarginLeft", getMarginLeft());
					changeObject.put("wvMarginRight", getMarginRight());
					changeObject.put("wvMarginBottom", getMarginBottom());
					changeObject.put("wvRemoveBackground", isWebviewBackgroundRemovalEnabled());
					changeObject.put("wvKeepAlive", isWebviewKeepAliveEnabled());
					changeObject.put("pageTitle", page.getTitle());
					updateThread.addPackage(changeObject);
				}
			} else if(this.controlType == BaseControl.TYPE_DIAL) {
				// Any single dial difference resends the whole dial configuration, including both
				// EditableImage JSON blocks. Images are compared with isEqualTo rather than by
				// reference.
				if(currentObject == null ||
				currentObject.getDialFlatTheme() != getDialFlatTheme() || 
				currentObject.getDialMode() != getDialMode() ||
				currentObject.getDialRotatorIndicatorStyle() != getDialRotatorIndicatorStyle() ||
				currentObject.getDialStyle() != getDialStyle() ||
				currentObject.getDialType() != getDialType() ||
				currentObject.getDialBackgroundType() != getDialBackgroundType() ||
				currentObject.getDialFlatColor1().getRGB() != getDialFlatColor1().getRGB() ||
				currentObject.getDialFlatColor2().getRGB() != getDialFlatColor2().getRGB() ||
				currentObject.getDialFlatColor3().getRGB() != getDialFlatColor3().getRGB() ||
				!currentObject.getDialSensitivity().equalsIgnoreCase(getDialSensitivity()) ||
				!currentObject.getDialRotatorThickness().equalsIgnoreCase(getDialRotatorThickness()) ||
				!currentObject.getDialScale().equalsIgnoreCase(getDialScale()) ||
				!currentObject.getDialStepCount().equalsIgnoreCase(getDialStepCount()) ||
				!currentObject.getDialMaxRotation().equalsIgnoreCase(getDialMaxRotation()) || 
				!currentObject.getDialRangeStart().equalsIgnoreCase(getDialRangeStart()) ||
				!currentObject.getDialRangeEnd().equalsIgnoreCase(getDialRangeEnd()) ||
				!currentObject.getDialRotatorAngleOffset().equalsIgnoreCase(getDialRotatorAngleOffset()) ||
				!currentObject.getDialRotatorImageScale().equalsIgnoreCase(getDialRotatorImageScale()) ||
				!currentObject.getDialIndicatorImage().isEqualTo(getDialIndicatorImage()) ||
				currentObject.isSnapToValue() != isSnapToValue() ||
				currentObject.isDialZeroNoTick() != isDialZeroNoTick() ||
				!currentObject.getDialBackgroundImage().isEqualTo(getDialBackgroundImage())) {
					JSONObject changeObject = new JSONObject();
					changeObject.put("type", "updateKnob");
					changeObject.put("btnX", x);
					changeObject.put("btnY", y);
					changeObject.put("knobMode", getDialMode());
					changeObject.put("knobType", getDialType());
					changeObject.put("backgroundType", getDialBackgroundType()); 
					changeObject.put("knobStyle", getDialStyle());
					changeObject.put("knobFlatTheme", getDialFlatTheme());
					changeObject.put("knobRotatorIndicatorStyle", getDialRotatorIndicatorStyle());
					changeObject.put("knobFlatColor1", getDialFlatColor1().getRGB());
					changeObject.put("knobFlatColor2", getDialFlatColor2().getRGB());
					changeObject.put("knobFlatColor3", getDialFlatColor3().getRGB());
					changeObject.put("knobSensitivity", getDialSensitivity());
					changeObject.put("knobRotatorThickness", getDialRotatorThickness());
					changeObject.put("knobScale", getDialScale());
					changeObject.put("knobMaxRotation", getDialMaxRotation());
					changeObject.put("knobRangeStart", getDialRangeStart());
					changeObject.put("knobRangeEnd", getDialRangeEnd());
					changeObject.put("knobRangePrecision", getDialRangePrecision());
					changeObject.put("knobRotatorAngleOffsett", getDialRotatorAngleOffset());
					changeObject.put("knobRotatorScale", getDialRotatorImageScale());
					
					changeObject.put("knobRotatorImage", getDialIndicatorImage().toJson());
					changeObject.put("knobBackgroundImage", getDialBackgroundImage().toJson());
					changeObject.put("knobStepCount", getDialStepCount());
					changeObject.put("knobSnapToValue", isSnapToValue());
					changeObject.put("knobZeroIsNoTick", isDialZeroNoTick());
					
					changeObject.put("pageTitle", page.getTitle());
					updateThread.addPackage(changeObject);
				}
			}

			if(currentObject == null || !currentObject.getTitle().equals(getTitle())) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTitle");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTitle", getTitle());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || !currentObject.getFontFamily().equalsIgnoreCase(getFontFamily())) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonFont");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnFont", getFontFamily());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || 
					currentObject.getBackgroundColor().getRGB() != getBackgroundColor().getRGB() || 
					currentObject.getBackgroundEndColor().getRGB() != getBackgroundEndColor().getRGB() || 
					currentObject.getBackgroundDirection() != getBackgroundDirection()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonBackground");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnBgStart", getBackgroundColor().getRGB());
				changeObject.put("btnBgEnd", getBackgroundEndColor().getRGB());
				// Transparency travels with the background too, although it also has its own
				// package below, which is triggered only by a change in transparency.
				changeObject.put("btnTransparency", isBackgroundTransparent());
				changeObject.put("btnBgDir", getBackgroundDirection());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			
			// Both alt names are normalized to "" so that a null on one side and an empty string
			// on the other do not count as a change.
			String altCurrent = currentObject != null && currentObject.getAltIconname()!=null?currentObject.getAltIconname():"";
			String altThis = getAltIconname()!=null?getAltIconname():"";
			
			if(	currentObject == null || 
				!currentObject.getImageName().equalsIgnoreCase(getImageName())  ||
				!altCurrent.equalsIgnoreCase(altThis)
				) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonIcon");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				if (getImageName() != null && !getImageName().trim().isEmpty()) {
					changeObject.put("btnIcon", getImageName());
				} else {
					changeObject.put("btnIcon", " "); // Hack to force space.
				}
				// The sent alt can be the "ia_" fallback even when imageNameAlt is blank; see
				// getAltFilenameOrEmpty.
				String newAlt = getAltFilenameOrEmpty();
				changeObject.put("btnIconAlt", newAlt);
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || currentObject.getTextPosition() != getTextPosition()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextPosition");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextPosition", getTextPosition());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.isBackgroundTransparent() != isBackgroundTransparent()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTransparency");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTransparency", isBackgroundTransparent());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.isIconStretched() != isIconStretched()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonBgStretched");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnBgStretched", isIconStretched());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.hasRoundedCorners() != hasRoundedCorners()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonCorners");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnHasRoundedCorners", hasRoundedCorners());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.getTextColor().getRGB() != getTextColor().getRGB()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateTextColor");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextColor", getTextColor().getRGB());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.getSpanColumns() != getSpanColumns() || currentObject.getSpanRows() != getSpanRows()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonSpans");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnCols", getSpanColumns());
				changeObject.put("btnRows", getSpanRows());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.getTextAlignment() != getTextAlignment()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextAlignment");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextAlignment", getTextAlignment());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.getTextSize() != getTextSize()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextSize");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextSize", getTextSize());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.getTextOffset() != getTextOffset()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextOffset");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextOffset", getTextOffset());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.getTextHorizontalOffset() != getTextHorizontalOffset()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonHorizontalTextOffset");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextHorizontalOffset", getTextHorizontalOffset());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			if(currentObject == null || currentObject.useTextShadow() != useTextShadow()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateTextShadow");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("useTextShadow", useTextShadow());
				changeObject.put("pageTitle", page.getTitle());
				updateThread.addPackage(changeObject);
			}
	
			// The upgrade data is compared ignoring case, so a change only in letter case sends
			// nothing.
			if(currentObject == null || currentObject.getGraphicsUpgradeId() != getGraphicsUpgradeId() || !currentObject.getGraphicsUpgradeData().equalsIgnoreCase(getGraphicsUpgradeData())) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateGU");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("pageTitle", page.getTitle());
				changeObject.put("guid", getGraphicsUpgradeId());
				changeObject.put("gudata", getGraphicsUpgradeData());
				updateThread.addPackage(changeObject);
			}
		}
		
		
		updateThread.setPagePath(page.getPath());
		
		updateThread.start();
	}

	/**
	 * Example: with imageNameAlt blank, imageName "a.png" and icons/ia_a.png present, this returns
	 * "ia_a.png". Without that file, it returns "".
	 */
	private String getAltFilenameOrEmpty() {
		if(imageNameAlt != null && !imageNameAlt.isBlank()) {
			return imageNameAlt;
		} else {
			File f = new File(Api.getIconsDir() + File.separator + "ia_" + imageName);
			if(f.exists()) {
				return f.getAbsoluteFile().getName();
			}
		}
		return "";
	}

	/**
	 * Writes only the short keys, which fromJson reads back. addBase64Image embeds the main icon's
	 * export file under "I_b64". addAllIcons serializes visuals actions with toJson(true) and
	 * appends the "EXP" array of exported icons. Side effect: finding a PluginVisualsChangeAction
	 * sets needAnimationLayer, as fromJson does. Every colour field must be non-null, because
	 * getRGB() is called on each one.
	 */
	public JSONObject toJson(boolean addBase64Image, boolean addAllIcons) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_PERF_BUTTON_ID, id);
		jsonObject.put(KEY_CONTROL_TYPE, controlType);
		jsonObject.put(KEY_PERF_TITLE, title);
		jsonObject.put(KEY_PERF_IMAGE_NAME, imageName);
		
		
		if (addBase64Image) {
			if(imageName != null && !imageName.isBlank()) {
				// The file comes from ImageUtils.getEditableImagePathForExport rather than from
				// imageName directly, and a null or blank path skips the embedding.
				String path = ImageUtils.getEditableImagePathForExport(imageName);
				if (path != null && !path.isBlank()) {
					String base64Image = FileUtil.fileToBase64String(new File(path));
					jsonObject.put("I_b64", base64Image);
				}
			}
		}
		
		jsonObject.put(KEY_PERF_ALT_IMAGE_NAME, imageNameAlt);
		jsonObject.put(KEY_PERF_BACKGROUND_COLOR, backgroundColor.getRGB());
		jsonObject.put(KEY_PERF_TEXT_COLOR, textColor.getRGB());

		JSONArray jsonArrayActions = new JSONArray();
		for (BaseAction action : actions) {
			if(action instanceof PluginVisualsChangeAction) {
				needAnimationLayer = true;
			}
			
			if(addAllIcons && action instanceof ChangeButtonVisualsAction) {
				jsonArrayActions.put(((ChangeButtonVisualsAction)action).toJson(true));
			} else {
				jsonArrayActions.put(action.toJson());
			}
		}
		jsonObject.put(KEY_PERF_ACTIONS, jsonArrayActions);
		
		JSONArray jsonArrayEvents = new JSONArray();
		for (BaseAction event : events) {
			if(event instanceof PluginVisualsChangeAction) {
				needAnimationLayer = true;
			}
			if(addAllIcons && event instanceof ChangeButtonVisualsAction) {
				jsonArrayEvents.put(((ChangeButtonVisualsAction)event).toJson(true));
			} else {
				jsonArrayEvents.put(event.toJson());
			}
		}
		jsonObject.put(KEY_PERF_EVENTS, jsonArrayEvents);
		
		JSONArray jsonArrayConnectors = new JSONArray();
		for (BaseAction connector : connectors) {
			jsonArrayConnectors.put(connector.toJson());
		}
		jsonObject.put(KEY_PERF_CONNECTORS, jsonArrayConnectors);
		
		// Absent hold slots simply leave out their keys, which fromJson treats as optional.
		if(holdAction != null) {
			jsonObject.put(KEY_PERF_HOLD_ACTIONS, holdAction.toJson());
		}
		
		if(holdChangeVisualAction != null)
			jsonObject.put(KEY_PERF_HOLD_VISUAL_CHANGE, holdChangeVisualAction.toJson());

		jsonObject.put(KEY_PERF_BACKGROUND_IS_TRANSPARENT, isBackgroundTransparent);
		jsonObject.put(KEY_PERF_IS_ICON_STRETCHED, isIconStretched);
		jsonObject.put(KEY_PERF_TEXT_POSITION, textPosition);
		jsonObject.put(KEY_PERF_TEXT_ALIGNMENT, textAlignment);
		jsonObject.put(KEY_PERF_TEXT_SIZE, textSize);
		jsonObject.put(KEY_PERF_TEXT_OFFSET, textOffset);
		jsonObject.put(KEY_PERF_TEXT_HORIZONTAL_OFFSET, textHorizontalOffset);
		jsonObject.put(KEY_PERF_TEXT_EXTRA_LINE_SPACE, extraLineSpace);
		jsonObject.put(KEY_PERF_BACKGROUND_IS_ROUNDED, hasRoundedCorners);
		jsonObject.put(KEY_PERF_BACKGROUND_ENDCOLOR, backgroundEndColor.getRGB());
		jsonObject.put(KEY_PERF_BACKGROUND_DIRECTION, backgroundDirection);
		jsonObject.put(KEY_PERF_USE_TEXT_SHADOW, useTextShadow);
		jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID, graphicsUpgradeId);
		jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA, graphicsUpgradeData);
		
		jsonObject.put(KEY_PERF_BUTTON_INITIAL_STATE_BOOL, initialBooleanState);
		jsonObject.put(KEY_PERF_BUTTON_INITIAL_STATE_STRING, initialStringState);
		jsonObject.put(KEY_PERF_BUTTON_INITIAL_STATE_COUNTER, initialCounterState);
		jsonObject.put(KEY_PERF_BUTTON_COLUMN_SPAN, spanColumns);
		jsonObject.put(KEY_PERF_BUTTON_ROWS_SPAN, spanRows);
		jsonObject.put(KEY_PERF_FONT_FAMILY, fontFamily);
		
		// Icons are collected from actions, events and the hold visual; connectors and the hold
		// action are not scanned. processActionForIcons tolerates a null hold visual.
		if(addAllIcons) {
			JSONArray icons = new JSONArray();
			
			for (BaseAction action : actions) {
				processActionForIcons(action, icons);
			}
			for (BaseAction action : events) {
				processActionForIcons(action, icons);
			}
			processActionForIcons(holdChangeVisualAction, icons);
			
			jsonObject.put(KEY_PERF_EXPORTED_ICONS, icons);
		}
		
		// Slider style
		jsonObject.put(KEY_SLIDER_DIRECTION, sliderDirection);
		
		jsonObject.put(KEY_SLIDER_CONTROL_MARGIN, sliderControlMargin);
		jsonObject.put(KEY_SLIDER_CONTROL_TOP_MARGIN, sliderControlTopMargin);
		jsonObject.put(KEY_SLIDER_TITLE_POSITION, sliderTitlePosition);
		jsonObject.put(KEY_SLIDER_ICON_POSITION, sliderIconPosition);
		jsonObject.put(KEY_SLIDER_VALUE_POSITION, sliderValuePosition);

		jsonObject.put(KEY_SLIDER_VALULE_AREA_COLOR, sliderValueAreaColor.getRGB());
		jsonObject.put(KEY_SLIDER_CONTAINER_AREA_COLOR, sliderContainerAreaColor.getRGB());
		jsonObject.put(KEY_SLIDER_CONTROL_COLOR, sliderControlColor.getRGB());
		
		jsonObject.put(KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS, hasSliderControlRoundedCorners);
		jsonObject.put(KEY_SLIDER_CONTROL_HAS_SHADOW, hasSliderControlShadow);
		jsonObject.put(KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA, isInlayValueArea);
		jsonObject.put(KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE, useFullAreaToSlide);
		jsonObject.put(KEY_SLIDER_CONTROL_TYPE, sliderControlType);
		jsonObject.put(KEY_SLIDER_CONTROL_IMAGE, sliderControlImage);
		
		// A null preview colour is written as a fixed fallback colour, so the key is always
		// present.
		if(iconPreviewBackgroundColor == null) {
			jsonObject.put(KEY_ICON_ADJUSTMENT_PREVIEW_BACKGROUND_COLOR, ColorUtil.converHexToAwtColor("#1e1e1e").getRGB());
		} else {
			jsonObject.put(KEY_ICON_ADJUSTMENT_PREVIEW_BACKGROUND_COLOR, iconPreviewBackgroundColor.getRGB());
		}
		JSONArray jsonArrayIconAdjustments = new JSONArray();
		for (ImageAdjustmentModel model : iconAdjustments) {
			jsonArrayIconAdjustments.put(model.toJson());
		}
		jsonObject.put(KEY_ICON_ADJUSTMENTS, jsonArrayIconAdjustments);
		
		// Webview settings
		jsonObject.put(KEY_WEBVIEW_URL, webviewUrl);
		jsonObject.put(KEY_MARGIN_TOP, marginTop);
		jsonObject.put(KEY_MARGIN_RIGHT, marginRight);
		jsonObject.put(KEY_MARGIN_BOTTOM, marginBottom);
		jsonObject.put(KEY_MARGIN_LEFT, marginLeft);
		jsonObject.put(KEY_WEBVIEW_ZOOM, webviewZoomFactor);
		// Booleans are written as 1/0 to match fromJson's optInt(...) == 1 test.
		jsonObject.put(KEY_WV_REMOVE_BG, (isWebviewBackgroundRemovalEnabled ? 1: 0));
		jsonObject.put(KEY_WV_KEEPALIVE, (isWebviewKeepAliveEnabled ? 1 : 0));
		
		// Knob settings
		jsonObject.put(KEY_DIAL_FLAT_COLOR_ONE, dialFlatColor1.getRGB());
		jsonObject.put(KEY_DIAL_FLAT_COLOR_TWO, dialFlatColor2.getRGB());
		jsonObject.put(KEY_DIAL_FLAT_COLOR_THREE, dialFlatColor3.getRGB());
		jsonObject.put(KEY_DIAL_FLAT_THEME, dialFlatTheme);
		jsonObject.put(KEY_DIAL_ROTATOR_INDICATOR_STYLE, dialRotatorIndicator);
		jsonObject.put(KEY_DIAL_MAX_ROTATION, dialMaxRotation);
		jsonObject.put(KEY_DIAL_MODE, dialMode);
		jsonObject.put(KEY_DIAL_RANGE_START, dialRangeStart);
		jsonObject.put(KEY_DIAL_RANGE_END, dialRangeEnd);
		jsonObject.put(KEY_DIAL_RANGE_PRECISION, dialRangePrecision);
		jsonObject.put(KEY_DIAL_ROTATOR_ANGLE_OFFSET, dialRotatorAngleOffset);
		jsonObject.put(KEY_DIAL_ROTATOR_IMAGE_SCALE, dialRotatorImageScale);
		jsonObject.put(KEY_DIAL_INDICATOR_IMAGE, dialIndicatorImage.toJson());
		jsonObject.put(KEY_DIAL_BACKGROUND_IMAGE, dialBackgroundImage.toJson());
		jsonObject.put(KEY_DIAL_SENSITIVITY, dialSensitivity);
		jsonObject.put(KEY_DIAL_ROTATOR_THICKNESS, dialRotatorThickness);
		jsonObject.put(KEY_DIAL_SCALE, dialScale);
		jsonObject.put(KEY_DIAL_STYLE, dialStyle);
		jsonObject.put(KEY_DIAL_TYPE, dialType);
		jsonObject.put(KEY_DIAL_BG_TYPE, backgroundType);
		jsonObject.put(KEY_DIAL_STEP_COUNT, dialStepCount);
		jsonObject.put(KEY_DIAL_IS_SNAP_TO_VALLUE, isDialSnapToValue);
		jsonObject.put(KEY_DIAL_ZERO_IS_NO_TICK, isZeroNoTick);
		
		return jsonObject;
	}

	/**
	 * Visuals actions with an image change export their icons-folder name, with "" as the data
	 * when the file is missing (fromJson then skips them). Clipboard actions export their full
	 * path, and only when the file exists. Such paths contain backslashes on Windows-style file
	 * systems, which is what sends them through fromJson's full-path branch on import.
	 */
	private void processActionForIcons(BaseAction action, JSONArray icons) {
		if(action == null)
			return;
		
		if(action instanceof ChangeButtonVisualsAction) {
			ChangeButtonVisualsAction a = (ChangeButtonVisualsAction)action;
			if(a.hasChange(2)) {
				JSONObject imgObj = new JSONObject();
				imgObj.put("imageName", a.getFilename());
				File imageFile = new File(Api.getIconsDir() + File.separator + a.getFilename());
				String image64 = "";
				if(imageFile.exists()) {
					image64 = FileUtil.fileToBase64String(imageFile);
				}
				
				imgObj.put("base64", image64);
				icons.put(imgObj);
			}
		} else if(action instanceof CopyImageToClipboardAction) {
			CopyImageToClipboardAction a = (CopyImageToClipboardAction)action;
			if(a.getImagePath() != null && !a.getImagePath().isEmpty()) {
				File imageFile = new File(a.getImagePath());
				if(imageFile.exists()) {
					JSONObject imgObj = new JSONObject();
					imgObj.put("imageName", "" + a.getImagePath());
					String image64 = "";
					image64 = FileUtil.fileToBase64String(imageFile);
					imgObj.put("base64", image64);
					icons.put(imgObj);
				}
			}
		}
	}
	
	/**
	 * Device payload: the common look and state fields are always sent, and the slider, webview or
	 * dial sections are added for types 2, 6 and 3. Actions, events and hold actions are never
	 * included; sliders and dials get only connector ids and ranges. The literal keys equal the
	 * KEY_PERF_ constants' values and must stay in step with them.
	 */
	public JSONObject toJsonForMobile() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("kNFR", needsFullReload);
		jsonObject.put("id", this.id);
		jsonObject.put(KEY_CONTROL_TYPE, controlType);
		jsonObject.put("T", this.title);
		jsonObject.put("I", this.imageName);
		jsonObject.put("Ialt", this.imageNameAlt);
		jsonObject.put("BG", this.backgroundColor.getRGB());
		jsonObject.put("TC", this.textColor.getRGB());
		jsonObject.put("BiT", this.isBackgroundTransparent);
		jsonObject.put("IiS", this.isIconStretched);
		jsonObject.put("TP", this.textPosition);
		jsonObject.put("TA", this.textAlignment);
		jsonObject.put("TS", this.textSize);
		jsonObject.put("TO", this.textOffset);
		jsonObject.put("THO", this.textHorizontalOffset);
		jsonObject.put("TELS", this.extraLineSpace);
		jsonObject.put("BiR", this.hasRoundedCorners);
		jsonObject.put("BE", this.backgroundEndColor.getRGB());
		jsonObject.put("BD", this.backgroundDirection);
		jsonObject.put("ITS", this.useTextShadow);
		jsonObject.put("inB", this.initialBooleanState);
		jsonObject.put("inS", this.initialStringState);
		jsonObject.put("inC", this.initialCounterState);
		jsonObject.put("COLS", this.spanColumns);
		jsonObject.put("ROWS", this.spanRows);
		jsonObject.put("GUid", this.graphicsUpgradeId);
		jsonObject.put("GUdata", this.graphicsUpgradeData);
		jsonObject.put("FF", this.fontFamily);
		jsonObject.put(KEY_NEED_ANIMATION_LAYER, needAnimationLayer);
		
		if(this.controlType == BaseControl.TYPE_SLIDER) {
			// Slider settings
			jsonObject.put("kSD", this.sliderDirection);
			jsonObject.put("kSCM", this.sliderControlMargin);
			jsonObject.put("kSCTM", this.sliderControlTopMargin);
			jsonObject.put("kSTP", this.sliderTitlePosition);
			jsonObject.put("kSIP", this.sliderIconPosition);
			jsonObject.put("kSVP", this.sliderValuePosition);
	
			jsonObject.put("kSVAC", this.sliderValueAreaColor.getRGB());
			jsonObject.put("kSCAC", this.sliderContainerAreaColor.getRGB());
			jsonObject.put("kSCC", this.sliderControlColor.getRGB());
			
			jsonObject.put("kSCHRC", this.hasSliderControlRoundedCorners);
			jsonObject.put("kSCHS", this.hasSliderControlShadow);
			jsonObject.put("kSCIIVA", this.isInlayValueArea);
			jsonObject.put("kSCIUFATS", this.useFullAreaToSlide);
			jsonObject.put("kSCTY", this.sliderControlType);
			jsonObject.put("kSCI", this.sliderControlImage);
			
			// Two parallel lists: plain ids ("connectorIds") and ids with range data
			// ("connectorIdsV2"). Connectors with a null or empty slider id are left out of both,
			// and each list is sent only when non-empty.
			JSONArray connectorIds = new JSONArray();
			JSONArray connectorIdsWithRange = new JSONArray();
			for(BaseAction connector: this.connectors) {
				String id = connector.getSliderConnectorId();
				if(id != null && !id.isEmpty())
					connectorIds.put(id);
				 
				if(id != null && !id.isEmpty()) {
					JSONObject connectorWithRangeJson = new JSONObject();
					connectorWithRangeJson.put("connectorId", id);
					// For plugin actions, values typed "lowerbound" or "upperbound"
					// (case-insensitive) override the connector's range. Text that fails to parse,
					// or a value that is not a String, keeps the earlier number. Example:
					// lowerbound "10" and upperbound "abc" give rangeStart 10.0 and the
					// connector's own getRangeEnd().
					if(connector instanceof PluginAction) {
						Double rangeStart = connector.getRangeStart();
						Double rangeEnd =  connector.getRangeEnd();
						for(PluginActionValue v : ((PluginAction)connector).getValues()) {
							if(v.getType().equalsIgnoreCase("lowerbound")) {
								try {
									rangeStart = Double.parseDouble((String) v.getValue()) ;
								} catch(Exception  e) {
									// ignore
								}
							}
							if(v.getType().equalsIgnoreCase("upperbound")) {
								try {
									rangeEnd = Double.parseDouble((String) v.getValue()) ;
								} catch(Exception  e) {
									// ignore
								}
							}
						}
						connectorWithRangeJson.put("rangeStart", rangeStart);
						connectorWithRangeJson.put("rangeEnd", rangeEnd);
						connectorWithRangeJson.put("rangeScale", connector.getRangeScale());
					} else {
						connectorWithRangeJson.put("rangeStart", connector.getRangeStart());
						connectorWithRangeJson.put("rangeEnd", connector.getRangeEnd());
						connectorWithRangeJson.put("rangeScale", connector.getRangeScale());
					}
					// Only connectors handled on the device side add their type and data.
					if(connector.isMobileSideSystem()) {
						connectorWithRangeJson.put("mobileSideType", connector.getMobileSideType());
						connectorWithRangeJson.put("mobileSideData", connector.getMobileSideData());
					}
					connectorIdsWithRange.put(connectorWithRangeJson);
				}
			}
			if(connectorIds.length() > 0)
				jsonObject.put("connectorIds", connectorIds);
			if(connectorIdsWithRange.length() > 0)
				jsonObject.put("connectorIdsV2", connectorIdsWithRange);
		}
		 
		if(this.controlType == BaseControl.TYPE_WEBVIEW) {
			jsonObject.put(KEY_WEBVIEW_URL, webviewUrl);
			jsonObject.put(KEY_MARGIN_TOP, marginTop);
			jsonObject.put(KEY_MARGIN_RIGHT, marginRight);
			jsonObject.put(KEY_MARGIN_BOTTOM, marginBottom);
			jsonObject.put(KEY_MARGIN_LEFT, marginLeft);
			jsonObject.put(KEY_WEBVIEW_ZOOM, webviewZoomFactor);
			jsonObject.put(KEY_WV_REMOVE_BG, (isWebviewBackgroundRemovalEnabled ? 1: 0));
			jsonObject.put(KEY_WV_KEEPALIVE, (isWebviewKeepAliveEnabled ? 1 : 0));
		}
		
		if(this.controlType == BaseControl.TYPE_DIAL) {
			jsonObject.put(KEY_DIAL_FLAT_COLOR_ONE, this.dialFlatColor1.getRGB());
			jsonObject.put(KEY_DIAL_FLAT_COLOR_TWO, this.dialFlatColor2.getRGB());
			jsonObject.put(KEY_DIAL_FLAT_COLOR_THREE, this.dialFlatColor3.getRGB());
			jsonObject.put(KEY_DIAL_FLAT_THEME, this.dialFlatTheme);
			jsonObject.put(KEY_DIAL_ROTATOR_INDICATOR_STYLE, this.dialRotatorIndicator);
			jsonObject.put(KEY_DIAL_MAX_ROTATION, this.dialMaxRotation);
			jsonObject.put(KEY_DIAL_MODE, this.dialMode);
			jsonObject.put(KEY_DIAL_RANGE_START, this.dialRangeStart);
			jsonObject.put(KEY_DIAL_RANGE_END, this.dialRangeEnd);
			jsonObject.put(KEY_DIAL_RANGE_PRECISION, this.dialRangePrecision);
			jsonObject.put(KEY_DIAL_ROTATOR_ANGLE_OFFSET, this.dialRotatorAngleOffset);
			jsonObject.put(KEY_DIAL_ROTATOR_IMAGE_SCALE, this.dialRotatorImageScale);
			jsonObject.put(KEY_DIAL_INDICATOR_IMAGE, this.dialIndicatorImage.toJson());
			jsonObject.put(KEY_DIAL_BACKGROUND_IMAGE, this.dialBackgroundImage.toJson());
			jsonObject.put(KEY_DIAL_SENSITIVITY, this.dialSensitivity);
			jsonObject.put(KEY_DIAL_ROTATOR_THICKNESS, this.dialRotatorThickness);
			jsonObject.put(KEY_DIAL_SCALE, this.dialScale);
			jsonObject.put(KEY_DIAL_STYLE, this.dialStyle);
			jsonObject.put(KEY_DIAL_TYPE, this.dialType);
			jsonObject.put(KEY_DIAL_BG_TYPE, this.backgroundType);
			jsonObject.put(KEY_DIAL_STEP_COUNT, this.dialStepCount);
			jsonObject.put(KEY_DIAL_IS_SNAP_TO_VALLUE, isDialSnapToValue);
			jsonObject.put(KEY_DIAL_ZERO_IS_NO_TICK, isZeroNoTick);
			
			
			// Unlike sliders, every dial connector is listed, with no filtering on empty ids. The
			// entry format matches resendConnectors.
			JSONArray connectorObjects = new JSONArray();
			for(BaseAction connector: this.connectors) {
				JSONObject connectorInfo = new JSONObject();
				connectorInfo.put("id", connector.getDialConnectorId());
				if(connector.isMobileSideSystem()) {
					connectorInfo.put("mobileSideType", connector.getMobileSideType());
					connectorInfo.put("mobileSideData", connector.getMobileSideData());
				}
				connectorObjects.put(connectorInfo);
			}
			jsonObject.put("connectors", connectorObjects);
		}
		
		return jsonObject;
	}

	public void setTextAlignment(int textAlign) {
		this.textAlignment = textAlign;
		
	}
	
	public int getTextAlignment() {
		return this.textAlignment;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public boolean useTextShadow() {
		return useTextShadow;
	}

	public void setUseTextShadow(boolean useTextShadow) {
		this.useTextShadow = useTextShadow;
	}

	/**
	 * Pasted actions are rebuilt from their JSON, so they share no objects with the clipboard
	 * list. A null result from ActionFactory would be appended as is.
	 */
	public void addActionsFromArray(ArrayList<BaseAction> clipboardActions) {
		for(BaseAction a: clipboardActions)
			this.actions.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
	}
	
	public void addEventsFromArray(ArrayList<BaseAction> clipboardEvents) {
		for(BaseAction a: clipboardEvents)
			this.events.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
	}
	
	public void addConnectorsFromArray(ArrayList<BaseAction> clipboardConnectors) {
		for(BaseAction a: clipboardConnectors)
			this.connectors.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
	}

	public void recreateId() {
		this.id = Api.getUniqueId();
	}

	/**
	 * Swaps the two spans, so a 2-column by 1-row control becomes 1 column by 2 rows.
	 */
	public void swapColumnsAndRows() {
		int cols = this.spanColumns;
		this.spanColumns = this.spanRows;
		this.spanRows = cols;
	}

	/**
	 * Looser than isEmpty: the control type and actions are ignored, while a visible
	 * (non-transparent) background alone counts as defined.
	 */
	public boolean isUndefined() {
		if ((title != null && !title.isEmpty()) || (imageName != null && !imageName.isEmpty()) || graphicsUpgradeId != -1 || isBackgroundTransparent == false) {
			return false;
		}
		return true;
	}

	public void toggleSelected() {
		isSelected = !isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public int getControlType() {
		return controlType;
	}
	
	public void setControlType(int type) {
		this.controlType = type;
	}

	public void setSliderIconPosition(int val) {
		sliderIconPosition = val;
	}
	
	public int getSliderIconPosition() {
		return sliderIconPosition;
	}
	
	/**
	 * Maps the stored position to an entry for a selection list. Any value outside 0–3 shows as
	 * the hidden entry (0), but the field itself is left unchanged.
	 */
	public IntStringPair getSliderIconPositionListObject() {
		switch(sliderIconPosition) {
		case 0:
			return new IntStringPair(0, Messages.getString("General_hidden"));
		case 1:
			return new IntStringPair(1, Messages.getString("General.begin"));
		case 2:
			return new IntStringPair(2, Messages.getString("General.end"));
		case 3:
			return new IntStringPair(3, Messages.getString("TextAlignment.center"));
		}
		return new IntStringPair(0, Messages.getString("General_hidden"));
	}
	
	public int getSliderTitlePosition() {
		return sliderTitlePosition;
	}
	
	public void setSliderTitlePosition(int val) {
		sliderTitlePosition = val;
	}
	
	/**
	 * Same fallback as the icon list: values outside 0–3 show as hidden.
	 */
	public IntStringPair getSliderTitlePositionListObject() {
		switch(sliderTitlePosition) {
		case 0:
			return new IntStringPair(0, Messages.getString("General_hidden"));
		case 1:
			return new IntStringPair(1, Messages.getString("TextAlignment.top"));
		case 2:
			return new IntStringPair(2, Messages.getString("TextAlignment.bottom"));
		case 3:
			return new IntStringPair(3, Messages.getString("TextAlignment.center"));
		}
		return new IntStringPair(0, Messages.getString("General_hidden"));
	}
	
	public int getSliderValuePosition() {
		return sliderValuePosition;
	}
	
	public void setSliderValuePosition(int val) {
		sliderValuePosition = val;
	}
	
	/**
	 * Only 0–2 exist for the value position, and anything else shows as hidden.
	 */
	public IntStringPair getSliderValuePositionListObject() {
		switch(sliderValuePosition) {
		case 0:
			return new IntStringPair(0, Messages.getString("General_hidden"));
		case 1:
			return new IntStringPair(1, Messages.getString("TextAlignment.top"));
		case 2:
			return new IntStringPair(2, Messages.getString("TextAlignment.bottom"));
		}
		return new IntStringPair(0, Messages.getString("General_hidden"));
	}

	public int getSliderDirection() {
		return sliderDirection;
	}

	public void setSliderDirection(int val) {
		sliderDirection = val;
	}
	
	/**
	 * Only 0 and 1 are mapped, and any other value shows as vertical.
	 */
	public IntStringPair getSliderDirectionListObject() {
		switch(sliderDirection) {
		case 0:
			return new IntStringPair(0, Messages.getString("General.vertical"));
		case 1:
			return new IntStringPair(1, Messages.getString("General.horizontal"));
		}
		return new IntStringPair(0, Messages.getString("General.vertical"));
	}
	
	public void setSliderValueAreaColor(Color color) {
		sliderValueAreaColor = color;
	}
	
	public Color getSliderValueAreaColor() {
		return sliderValueAreaColor;
	}
	
	public void setSliderContainerAreaColor(Color color) {
		sliderContainerAreaColor = color;
	}
	public Color getSliderContainerAreaColor() {
		return sliderContainerAreaColor;
	}
	
	public void setSliderControlMargin(int value) {
		this.sliderControlMargin = value;
	}
	
	public int getSliderControlMargin() {
		return this.sliderControlMargin;
	}
	
	public void setSliderControlTopMargin(int value) {
		this.sliderControlTopMargin = value;
	}
	
	public int getSliderControlTopMargin() {
		return this.sliderControlTopMargin;
	}
	
	public void setSliderControlRoundedCorners(boolean isOn) {
		hasSliderControlRoundedCorners = isOn;
	}
	
	public boolean hasSliderControlRoundedCorners() {
		return hasSliderControlRoundedCorners;
	}
	
	public IntStringPair getBackgroundDirectionListObject() {
		switch(backgroundDirection) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.vertical"));
		case 2:
			return new IntStringPair(2, Messages.getString("General.horizontal"));
		case 3:
			return new IntStringPair(3, Messages.getString("General.diagonal"));
		}
		return new IntStringPair(1, Messages.getString("General.vertical"));
	}
	
	public void setSliderControlShadow(boolean isOn) {
		hasSliderControlShadow = isOn;
	}
	
	public boolean hasSliderControlShadow() {
		return hasSliderControlShadow;
	}
	
	public void setInlayValueArea(boolean isOn) {
		isInlayValueArea = isOn;
	}
	
	public boolean isInlayValueArea() {
		return isInlayValueArea;
	}
	
	public void setUseFullControlArea(boolean isOn) {
		useFullAreaToSlide = isOn;
	}
	
	public boolean isUseFullControlArea() {
		return useFullAreaToSlide;
	}
	
	public void setSliderControlColor(Color color) {
		sliderControlColor = color;
	}
	
	public Color getSliderControlColor() {
		return sliderControlColor;
	}
	
	public void setSliderControlType(int value) {
		sliderControlType = value;
	}
	
	public int getSliderControlType() {
		return sliderControlType;
	}
	
	/**
	 * Values outside 0–3 show as the "none" entry.
	 */
	public IntStringPair getSliderControlTypeListObject() {
		switch(sliderControlType) {
		case 0:
			return new IntStringPair(0, Messages.getString("General.none"));
		case 1:
			return new IntStringPair(1, Messages.getString("General.circle"));
		case 2:
			return new IntStringPair(2, Messages.getString("General.rectangle"));
		case 3:
			return new IntStringPair(3, Messages.getString("General.image"));
		}
		return new IntStringPair(0, Messages.getString("General.none"));
	}
	
	public IntStringPair getControlTextAlignmentListObject() {
		switch (textAlignment) {
		case TouchObject.TEXT_ALIGN_LEFT:
			return new IntStringPair(TouchObject.TEXT_ALIGN_LEFT, Messages.getString("TextAlignment.left"));
		case TouchObject.TEXT_ALIGN_CENTER:
			return new IntStringPair(TouchObject.TEXT_ALIGN_CENTER, Messages.getString("TextAlignment.center"));
		case TouchObject.TEXT_ALIGN_RIGHT:
			return new IntStringPair(TouchObject.TEXT_ALIGN_RIGHT, Messages.getString("TextAlignment.right"));
		default:
			return new IntStringPair(TouchObject.TEXT_ALIGN_CENTER, Messages.getString("TextAlignment.center"));
		}
	}

	public int getTextOffset() {
		return textOffset;
	}

	public void setTextOffset(int textOffset) {
		this.textOffset = textOffset;
	}
	
	public int getTextHorizontalOffset() {
		return textHorizontalOffset;
	}

	public void setTextHorizontalOffset(int textOffset) {
		this.textHorizontalOffset = textOffset;
	}

	public void setExtraLineSpace(int value) {
		extraLineSpace = value;
	}

	public double getExtraLineSpace() {
		return extraLineSpace;
	}

	/**
	 * Only the events list is scanned, for the four listed event types that run without a button
	 * press.
	 */
	public boolean hasAutomatedSystemsComponents() {
		for(BaseAction event : events) {
			if(event instanceof AutoUpdaterEvent
				|| event instanceof OnSourceOutputToIconEvent
				|| event instanceof KeepButtonImageLinkedToExternalFileEvent
				|| event instanceof OnFileChangesEvent)
				return true;
		}
		return false;
	}

	/**
	 * Always false for controls that are not sliders; ids are compared ignoring case.
	 */
	public boolean hasSliderConnectorWithId(String id) {
		if(this.controlType != BaseControl.TYPE_SLIDER)
			return false;
		
		for(BaseAction connector: connectors) {
			if(connector.getSliderConnectorId().equalsIgnoreCase(id))
				return true;
		}
		return false;
	}
	
	/**
	 * Dial counterpart of hasSliderConnectorWithId, using the dial connector id and type 3.
	 */
	public boolean hasDialConnectorWithId(String id) {
		if(this.controlType != BaseControl.TYPE_DIAL)
			return false;
		
		for(BaseAction connector: connectors) {
			if(connector.getDialConnectorId().equalsIgnoreCase(id))
				return true;
		}
		return false;
	}

	/**
	 * ONLY FOR MOBILE SIDE. This button should cause a full reload of the button network.
	 */
	public boolean isNeedsFullReload() {
		return needsFullReload;
	}

	/**
	 * ONLY FOR MOBILE SIDE. This button should cause a full reload of the button network.
	 */
	public void setNeedsFullReload(boolean needsFullReload) {
		this.needsFullReload = needsFullReload;
	}

	/**
	 * Clear the visuals for all actions/events
	 */
	public void clearActionRenderingVisuals() {
		for(BaseAction action : actions)
			action.clearVisuals();
		for(BaseAction action : events)
			action.clearVisuals();
	}
	
	/**
	 * Does any action or event use the value
	 */
	public boolean usesValue(Value value) {
		// Both lists are checked through Tools.hasValueConnection; connectors and hold actions are
		// not.
		if(Tools.hasValueConnection(actions, value))
			return true;
		if(Tools.hasValueConnection(events, value))
			return true;
		return false;
	}

	/**
	 * Appoints the given color and adjustments to this icon. 
	 */
	public void setImageAdjustmentInfo(javafx.scene.paint.Color color, 
									ArrayList<ImageAdjustmentModel> adjustments) {

		
		// Converts the JavaFX colour to AWT before storing it, and replaces the contents of the
		// adjustment list instead of keeping the caller's list.
		iconPreviewBackgroundColor = ColorUtil.convertFromJavaFXColor(color);
		iconAdjustments.clear();
		iconAdjustments.addAll(adjustments);
	}
	
	/**
	 * Get the list of applied icon adjustment models
	 */
	public ArrayList<ImageAdjustmentModel> getIconAdjustments() {
		return iconAdjustments;
	}
	
	/**
	 * Add a new icon adjustment to this object
	 */
	public void addImageAdjustment(ImageAdjustmentModel model) {
		iconAdjustments.add(model);
	}

	/**
	 * Besides emptying the list, deletes the "ia_" variant of the main icon and the file named by
	 * imageNameAlt when they lie inside the icons folder. imageNameAlt itself is not cleared.
	 */
	public void clearIconAdjustments() {
		iconAdjustments.clear();
		
		//Remove the edit thumbnail/image
		
		File edittedImage = new File(Api.getIconsDir() + File.separator + "ia_" + imageName);
		if(edittedImage.exists() && isInsideIconsDir(edittedImage)) {
			edittedImage.delete();
		}
		
		File edittedImag2 = new File(Api.getIconsDir() + File.separator + imageNameAlt);
		if(edittedImag2.exists() && isInsideIconsDir(edittedImag2)) {
			edittedImag2.delete();
		}
	}

	/**
	 * Get the file where the altered icon is saved.
	 */
	public File getAlteredIconFile() {
		// Example: imageName "a.png" with a blank alt gives icons/ia_a.png, while alt "b.png"
		// gives icons/b.png. The file may not exist yet, since
		// reApplyIconAdjustmentsToUpdateImageFile writes it.
		String alteredImageName = "ia_" + imageName;
		if(imageNameAlt != null && !imageNameAlt.isBlank()) {
			alteredImageName = imageNameAlt;
		}
		
		String alteredImagePath = Api.getIconsDir() + File.separator + alteredImageName;
		return new File(alteredImagePath);
	}

	/**
	 * Re-applies the stored icon adjustments for this button to the image.
	 */
	public void reApplyIconAdjustmentsToUpdateImageFile(ProcessingListener listener) {
		//Load the image
		Image image = new Image(new File(getImagePath()).toURI().toString());
		
		int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        WritableImage out = new WritableImage(w, h);
        out = ImageUtils.imageCopyToWritableImage(image);
        
		for(ImageAdjustmentModel adjustment: iconAdjustments) {
			adjustment.apply(out, image);
		}
		
		WritableImage result = out; // result of the adjustments
		Platform.runLater(() -> {
			ImageView ivPreview = new ImageView();
			ivPreview.setImage(result);

			SnapshotParameters sp2 = new SnapshotParameters();
	        sp2.setFill(javafx.scene.paint.Color.web("transparent"));

			Image imagePreview = ivPreview.snapshot(sp2, null);
			try {
				ImageIO.write(SwingFXUtils.fromFXImage(imagePreview, null), "png", getAlteredIconFile());
			} catch (IOException e) {
				Logger.get().logError("Icon Editor", "Could not save the edits on the image. Please restart Gridmark fully and try again.");
			}
			
			if (listener != null) {
				listener.onFinished();
			}
		});
	}

	/**
	 * Send the altered image to the device where the button with given x and y resides. This only applies to this particular button instance.
	 */
	public void sendAlteredImage(int x, int y, String pagePath) {
		// Always sends the "ia_" variant, never the name stored in imageNameAlt, and sends nothing
		// when that file does not exist.
		String alteredImageName = "ia_" + imageName;
		String path = Api.getIconsDir() + File.separator + alteredImageName;
		
		File imageFile = new File(path);
		if(imageFile.exists()) {
			MultiConnectionManager.get().sendImage(ButtonImage.TYPE_ALTERED, alteredImageName, imageFile, x, y, pagePath);
		}
	}

	/**
	 * Applies the stored theme values to the button instance
	 */
	public void applyTheme(SettingPremadeControlTheme theme) {

		// new Color(int) without the alpha flag makes theme colours fully opaque. Transparency is
		// set from the inverse of the theme's background visibility, and the offsets are cast to
		// int, which truncates fractions.
		setBackgroundColor(new Color(theme.getButtonDefault().getBackgroundColor1()));
		setBackgroundEndColor(new Color(theme.getButtonDefault().getBackgroundColor2()));
		setBackgroundTransparency(!theme.getButtonDefault().isBackgroundVisible());
		setRoundedCorners(theme.getButtonDefault().getRoundedCorners());
		
		setTextAlignment(theme.getButtonDefault().getTextAlignment());
		setTextPosition(theme.getButtonDefault().getTextPosition());
		setFontFamily(theme.getButtonDefault().getTextFontFamily());
		setTextOffset((int)theme.getButtonDefault().getTextVerticalOffset());
		setTextHorizontalOffset((int)theme.getButtonDefault().getTextHorizontalOffset());
		setTextColor(new Color(theme.getButtonDefault().getTextColor()));
		setTextSize(theme.getButtonDefault().getTextSize());
		
	}

	/**
	 * Execute the action list for this button if its within a trigger
	 * @param trigger
	 *            Trigger command
	 * @param page
	 *            Page to apply rule to
	 * @param x
	 *            X coordinate of this cell
	 * @param y
	 *            Y coordinate of this cell
	 * @param localStates 
	 *            States connected to this button
	 * @param connection 
	 *            Connection the trigger came from
	 */
	public void triggerEvent(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection connection) {
		
		// The events list is read as events, each followed by its actions. Each event closes the
		// previous group, and if that group collected actions, it is started as its own
		// ExecuteFlowThread. An enabled event that evaluates to 1 opens collection for the
		// non-event entries after it. Example: [E1 matches, A1, A2, E2 no match, A3, E3 matches,
		// A4] starts flows [A1, A2] and [A4] and skips A3. A matching event with no actions after
		// it starts nothing.
		ArrayList<BaseAction> flowToExecute = new ArrayList<>();
		boolean isExecutingFlow = false;
		boolean isAddingActionsToExecuteFlow = false;
		
		// Button id, runtime title, column and row are added as local states before any event is
		// evaluated. All flows started by this call share the same LocalStates object.
		if (localStates == null) {
			localStates = new LocalStates();
		}
		localStates.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_ID.code, getId());
		localStates.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_TEXT.code, getCurrentTitle());
		localStates.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_POSITION_COLUMN.code, "" + x);
		localStates.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_POSITION_ROW.code, "" + y);
		
		for (int i = 0; i < this.getEvents().size(); i++) {
			BaseAction testEvent = this.getEvents().get(i);
			// Actually test the event
			if (testEvent.isEvent()) {
				
				isAddingActionsToExecuteFlow = false; // wait for the next event
				
				// Handle previous event set
				if (isExecutingFlow) { // We encountered two events in a row
					Logger.get().log("Action Flow", "Button Event Executed at (" + x + "," + y + ") on Page: " + page.getTitle());
					ExecuteFlowThread flow = new ExecuteFlowThread(flowToExecute, page.getId(), new GridLocation(x,y), isInitialBooleanState(), page.getTitle(), localStates, connection, page.getPath());
					flow.start();
					flowToExecute = new ArrayList<>();
				}
				isExecutingFlow = false;

				if (testEvent.isEnabled()) {
					int result = testEvent.evaluate(trigger, page, x, y, localStates, connection);
					if (result == BaseAction.EVAL_TRIGGERED) {
						isAddingActionsToExecuteFlow = true;
						Logger.get().log("Action Flow", "Button Event Triggered at (" + x + "," + y + ") on Page: " + page.getTitle()+" on event: "+testEvent.getTypeString());
					}
				}
			}

			if (isAddingActionsToExecuteFlow) {
				if (!testEvent.isEvent()) {
					isExecutingFlow = true;
					flowToExecute.add(testEvent);// Prepare for later use
				}
			}
		}
		// Handle last action set
		if (isExecutingFlow) { 
			Logger.get().log("Action Flow", "Button Event Executed at (" + x + "," + y + ") on Page: " + page.getTitle());
			ExecuteFlowThread flow = new ExecuteFlowThread(flowToExecute, page.getId(), new GridLocation(x,y), isInitialBooleanState(), page.getTitle(), localStates, connection, page.getPath());
			flow.start();
			flowToExecute = new ArrayList<>();// Don't really have to do this
			isExecutingFlow = false;
		}
	}

	/**
	 * Get a list of images used by this button and all its actions
	 * @return
	 * 		A list with the image files for this button.
	 */
	public ArrayList<File> getImageFiles() {
		ArrayList<File> result = new ArrayList<File>();
		File normalImage = getImageNormal();
		if(normalImage != null && !normalImage.isDirectory() && normalImage.exists())
			result.add(normalImage);
		File alteredImage = getAlteredImage();
		if(alteredImage != null && !alteredImage.isDirectory() && alteredImage.exists())
			result.add(alteredImage);
		
		ExportTools.addActionInternalImages(result, this.getActions());
		ExportTools.addActionInternalImages(result, this.getEvents());
		result.addAll(dialBackgroundImage.getExistingFiles());
		result.addAll(dialIndicatorImage.getExistingFiles());
		return result;
	}

	/**
	 * Same rule as getAlteredIconFile: the stored alt name if set, otherwise "ia_" + imageName.
	 */
	private File getAlteredImage() {
		if(imageNameAlt != null && !imageNameAlt.isBlank()) {
			return new File(Api.getIconsDir() + File.separator + imageNameAlt);
		}
		
		return new File(Api.getIconsDir() + File.separator + "ia_" + imageName);
	}

	private File getImageNormal() {
		return new File(Api.getIconsDir() + File.separator + imageName);
	}

	public void setAltIcon(String name) {
		imageNameAlt = name;
	}
	
	public String getAltIconname() {
		return imageNameAlt;
	}


	public String getWebViewUrl() {
		return webviewUrl;
	}

	public void setWebViewUrl(String url) {
		this.webviewUrl = url;
	}

	public double getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(double marginTop) {
		this.marginTop = marginTop;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(double marginRight) {
		this.marginRight = marginRight;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(double marginBottom) {
		this.marginBottom = marginBottom;
	}

	public double getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(double marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void setWebViewZoomFactor(double val) {
		this.webviewZoomFactor = val;
	}
	
	public double getWebViewZoomFactor() {
		return this.webviewZoomFactor;
	}

	public String getCurrentTitle() {
		return currentTitle;
	}

	public void setCurrentTitle(String newTitle) {
		this.currentTitle = newTitle;
	}

	public boolean isWebviewBackgroundRemovalEnabled() {
		return isWebviewBackgroundRemovalEnabled;
	}

	public void setWebviewBackgroundRemovalEnabled(boolean isWebviewBackgroundRemovalEnabled) {
		this.isWebviewBackgroundRemovalEnabled = isWebviewBackgroundRemovalEnabled;
	}

	public boolean isWebviewKeepAliveEnabled() {
		return isWebviewKeepAliveEnabled;
	}

	public void setWebviewKeepAliveEnabled(boolean isWebviewKeepAliveEnabled) {
		this.isWebviewKeepAliveEnabled = isWebviewKeepAliveEnabled;
	}

	// Dial setters
	
	public void setDialType(int type) {
		this.dialType = type;
	}
	
	/**
	 * Trims the input, so a null value throws. Changing either range end recomputes
	 * dialRangePrecision.
	 */
	public void setDialRangeStart(String newValue) {
		this.dialRangeStart = newValue.trim();
		updatePrecision();
	}
	
	public void setDialRangeEnd(String newValue) {
		this.dialRangeEnd = newValue.trim();
		updatePrecision();
	}
	
	/**
	 * Takes the larger decimal count of the two ends. Example: start "0" and end "2.50" give 0 and
	 * 2, so the precision is 2.
	 */
	private void updatePrecision() {
		int precisionStart = getPrecision(dialRangeStart);
		int precisionEnd = getPrecision(dialRangeEnd);
		
		this.dialRangePrecision = Math.max(precisionStart, precisionEnd);
	}
	
	/**
	 * Counts the characters after the first dot, and only for text BigDecimal accepts. Example:
	 * "12.345" gives 3, "7" gives 0, and "abc" throws inside the try and gives 0.
	 */
	private int getPrecision(String value) {
		try {
			value = value.trim();
			BigDecimal num = new BigDecimal(value);
			if(num == null)
				return 0;
			
			int dotIndex = value.indexOf('.');
			return (dotIndex >= 0 ? value.length()-dotIndex-1 : 0);
			
		} catch(Exception e) {
			return 0;
		}
		
	}
	
	public void setDialRangePrecision(int newValue) {
		this.dialRangePrecision = newValue;
	}
	
	public void setDialRotationMax(String newValue) {
		this.dialMaxRotation = newValue;
	}
	
	public void setDialSensitivity(String newValue) {
		this.dialSensitivity = newValue;
	}
	
	public void setDialScale(String newValue) {
		this.dialScale = newValue;
	}
	
	public void setDialMode(int mode) {
		this.dialMode = mode;
	}

	public void setDialRotatorScale(String newValue) {
		this.dialRotatorImageScale = newValue;
	}

	public void setDialStyle(int style) {
		this.dialStyle = style;
	}
	
	public void setDialRotatorAngleOffset(String newValue) {
		this.dialRotatorAngleOffset = newValue;
	}
	
	public void setDialFlatColor1(Color newColor) {
		this.dialFlatColor1 = newColor;
	}
	
	public void setDialFlatColor2(Color newColor) {
		this.dialFlatColor2 = newColor;
	}
	
	public void setDialFlatColor3(Color newColor) {
		this.dialFlatColor3 = newColor;
	}
	
	
	/**
	 * 
	 * Knob getters
	 * 
	 */
	
	public String getDialMaxRotation() {
		return dialMaxRotation;
	}

	public void setDialMaxRotation(String dialMaxRotation) {
		this.dialMaxRotation = dialMaxRotation;
	}

	public String getDialRotatorImageScale() {
		return dialRotatorImageScale;
	}
	
	/**
	 * Parses an integer scale and returns 100 when that fails. Example: "75" gives 75, while
	 * "80.5" or "100.0" give 100, since Integer.parseInt rejects decimals.
	 */
	public int getDialRotatorImageScaleValue() {
		int result = 100;
		try {
			result = Integer.parseInt(dialRotatorImageScale.trim());
		} catch(Exception e) {}
		return result;
	}

	public int getDialType() {
		return dialType;
	}

	public String getDialRangeStart() {
		return dialRangeStart;
	}

	/**
	 * Returns 0 when the start text is not a valid number.
	 */
	public double getDialRangeStartDouble() {
		try {
			return Double.parseDouble(this.dialRangeStart);
		} catch(Exception e) {
			return 0;
		}
	}

	public String getDialRangeEnd() {
		return dialRangeEnd;
	}

	public int getDialRangePrecision() {
		return dialRangePrecision;
	}

	public String getDialSensitivity() {
		return dialSensitivity;
	}

	public String getDialScale() {
		return dialScale;
	}

	public int getDialMode() {
		return dialMode;
	}

	public int getDialStyle() {
		return dialStyle;
	}

	public String getDialRotatorAngleOffset() {
		return dialRotatorAngleOffset;
	}

	public Color getDialFlatColor1() {
		return dialFlatColor1;
	}

	public Color getDialFlatColor2() {
		return dialFlatColor2;
	}

	public Color getDialFlatColor3() {
		return dialFlatColor3;
	}

	public void setDialFlatTheme(int newValue) {
		this.dialFlatTheme = newValue;
		
	}
	
	public int getDialFlatTheme() {
		return this.dialFlatTheme;
	}

	public void setDialRotatorIndicatorStyle(int newValue) {
		this.dialRotatorIndicator = newValue;
	}
	
	public int getDialRotatorIndicatorStyle() {
		return this.dialRotatorIndicator;
	}

	public void setDialStepCount(String newValue) {
		this.dialStepCount = newValue;
	}
	
	public String getDialStepCount() {
		return this.dialStepCount;
	}

	public void setDialBackgroundType(int newValue) {
		this.backgroundType = newValue;
	}
	
	public int getDialBackgroundType() {
		return this.backgroundType;
	}

	public void setDialIndicatorImage(EditableImage newImage) {
		this.dialIndicatorImage = newImage;
	}
	
	public EditableImage getDialIndicatorImage() {
		return this.dialIndicatorImage;
	}

	public void setDialBackgroundImage(EditableImage newImage) {
		this.dialBackgroundImage = newImage;
	}
	
	public EditableImage getDialBackgroundImage() {
		return this.dialBackgroundImage;
	}

	/**
	 * Dial style 1 is the only style this method reports as true.
	 */
	public boolean isSingleImageIndicatorMode() {
		if(this.getDialStyle() == 1)
			return true;
		return false;
	}


	/**
	 * Resends the dial's connector list (the same format as toJsonForMobile's "connectors") as one
	 * "updateConnectors" package. Only dials (type 3) send anything. Unlike handleDifference, it
	 * does not check which page the device is showing.
	 */
	public void resendConnectors(int x, int y, TemplatePage currentPage, MobileConnection connection) {
		
		if(this.controlType == BaseControl.TYPE_DIAL) {
			DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
	 
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateConnectors");
			changeObject.put("btnX", x);
			changeObject.put("btnY", y);
			changeObject.put("pageTitle", currentPage.getTitle());
			
			JSONArray connectorObjects = new JSONArray();
			for(BaseAction connector: this.connectors) {
				JSONObject connectorInfo = new JSONObject();
				connectorInfo.put("id", connector.getDialConnectorId());
				if(connector.isMobileSideSystem()) {
					connectorInfo.put("mobileSideType", connector.getMobileSideType());
					connectorInfo.put("mobileSideData", connector.getMobileSideData());
				}
				connectorObjects.put(connectorInfo);
			}
			changeObject.put("connectors", connectorObjects);
			updateThread.addPackage(changeObject);
			updateThread.setPagePath(currentPage.getPath());
			updateThread.start();
		}
	}

	public boolean isSnapToValue() {
		return isDialSnapToValue;
	}

	public void setSnapToValue(boolean isOn) {
		isDialSnapToValue = isOn;
	}
	
	public boolean isDialZeroNoTick() {
		return this.isZeroNoTick;
	}
	
	public void setDialZeroIsNoTick(boolean isOn) {
		this.isZeroNoTick = isOn;
	}
	
	public String getDialRotatorThickness() {
		return this.dialRotatorThickness;
	}
	
	public void setDialRotatorThickness(String newValue) {
		this.dialRotatorThickness = newValue;
	}

}
