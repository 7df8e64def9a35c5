/*
 * Defines an automation action that looks for a PNG image inside a given screen rectangle and
 * writes the top-left location of the first match into two user-chosen Values. The constructor
 * seeds the action's data map. The editor rows built by getActionLayout write edits back into that
 * map through updateData, and doAction later reads the same keys, resolves placeholders against
 * the run's LocalStates, validates every field and calls getLocationOfMatchingRegion. That method
 * gets the region image with Robot (after a coordinate conversion request on Windows) or as base64
 * from separate services on Linux, scans it with one of three comparison modes, and returns a
 * Point or null, which doAction stores as -1,-1.
 */
package app.categories.utility.actions;

import app.categories.utility.localmsg.RequestRegionImageFromLinuxServicesMsg;
import app.categories.utility.localmsg.RequestRegionLogicalToPhysicalMsg;
import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.GetImageFromScreenRegionStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.os.linux.LinuxApi;
import app.os.windows.WindowsApi;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.upgrades.UpgradeApi;
import app.utils.ColorUtil;
import app.utils.ImageUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class GetLocationRegionImageMatchAction extends BaseAction {

	private static final long serialVersionUID = -2324572936283495312L;
	public static final String TYPE = "GET_LOCATION_REGION_IMAGE_ACTION";

	public static final String AUDIO_SOURCE_OPTION="Default";
	
	/**
	 * Short keys under which the region corners and image path are kept in the action's data map;
	 * all four corners are stored as strings so they can hold placeholders that are resolved only
	 * when the action runs.
	 */
	private static final String KEY_REGION_START_X="kRSX";
	private static final String KEY_REGION_START_Y="kRSY";
	private static final String KEY_REGION_END_X="kREX";
	private static final String KEY_REGION_END_Y="kREY";
	private static final String KEY_FILE="kF";
	
	/**
	 * Keys for the destination Values; each holds the JSON of a Value, which is parsed back with
	 * Value.fromJsonString wherever it is needed.
	 */
	private static final String KEY_VALUE_FOR_X="kVfX";
	private static final String KEY_VALUE_FOR_Y="kCOY";
	
	/**
	 * The compare method is stored as an Integer key from comparisonTypes, while the tolerance is
	 * stored as a string so it can also carry placeholders.
	 */
	private static final String KEY_COMPARE_METHOD="kCM";
	private static final String KEY_COMPARE_TOLERANCE="kCT";
	
	/**
	 * Integer codes filled once at class load by the static block below.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Keys 0, 1 and 2 are the values kept under KEY_COMPARE_METHOD and the only ones doAction
	 * accepts; the labels are the localized names shown in the editor's dropdown.
	 */
	public static final ArrayList<IntStringPair> comparisonTypes = new ArrayList<IntStringPair>();
	static {
		comparisonTypes.add(new IntStringPair(0, Messages.getString("ClickRegionImageMatchAction.compare_method_fast")));
		comparisonTypes.add(new IntStringPair(1, Messages.getString("ClickRegionImageMatchAction.compare_method_balanced")));
		comparisonTypes.add(new IntStringPair(2, Messages.getString("ClickRegionImageMatchAction.compare_method_precise")));
	}
	
	/**
	 * Registers the descriptive info entries and seeds every data key, so later getData casts
	 * never meet a missing key.
	 */
	public GetLocationRegionImageMatchAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Get Location Region Image Match");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_get_location_region_image_match"));
		setInfo("kCI", 5003);

		setInfo("kColorIndex", 2);
		
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "get_location_region_image_match");
		
		// Region, file and destination fields start as empty strings; writeLogLine shows these as
		// markers and doAction refuses to run while any required one is blank.
		addData(KEY_REGION_START_X, "");
		addData(KEY_REGION_START_Y, "");
		addData(KEY_REGION_END_X, "");
		addData(KEY_REGION_END_Y, "");
		addData(KEY_FILE, "");
		addData(KEY_VALUE_FOR_X, "");
		addData(KEY_VALUE_FOR_Y, "");
		// The compare method is seeded as an Integer (0, the fast mode) and the tolerance as the
		// string "10"; the casts to Integer and String elsewhere depend on these types.
		addData(KEY_COMPARE_METHOD, 0);
		addData(KEY_COMPARE_TOLERANCE, "10");	
	}

	/**
	 * Builds a four-line readable summary in which blank fields become "?" or "<...>" markers and
	 * unparsable destination Values become an empty name, so incomplete configuration never makes
	 * it throw. Continuation lines are indented by 63 spaces to line up under the first.
	 */
	@Override
	public String writeLogLine() {
		
		String valX = "";
		try{
			// Any parse failure, including one on an empty string, is swallowed and leaves the
			// name blank.
			Value stateX = Value.fromJsonString((String)getData(KEY_VALUE_FOR_X));
			valX = stateX.getPrettyName();
		}catch(Exception e){}
		
		String valY = "";
		try{
			Value stateY = Value.fromJsonString((String)getData(KEY_VALUE_FOR_Y));
			valY = stateY.getPrettyName();
		}catch(Exception e){}
		
		String file = (String)getData(KEY_FILE);
		if (file == null || file.isBlank()) {
			file = "<no file>";
		}
		
		String startX = (String)getData(KEY_REGION_START_X);
		if (startX == null || startX.isBlank()) {
			startX = "?";
		}
		
		String startY = (String)getData(KEY_REGION_START_Y);
		if (startY == null || startY.isBlank()) {
			startY = "?";
		}
		
		String endX = (String)getData(KEY_REGION_END_X);
		if (endX == null || endX.isBlank()) {
			endX = "?";
		}
		
		String endY = (String)getData(KEY_REGION_END_Y);
		if (endY == null || endY.isBlank()) {
			endY = "?";
		}
		
		String compareTypeString = "<no compare method selected>";
		// The label is looked up from comparisonTypes by its key.
		int compareType = (Integer)getData(KEY_COMPARE_METHOD);
		if (compareType > 0 || compareType < 4) {
			compareTypeString = IntStringPair.getFromIntValue(compareType, comparisonTypes).getValue();
		}
		
		String tolerance = (String)getData(KEY_COMPARE_TOLERANCE);
		if (tolerance == null || tolerance.isBlank()) {
			tolerance = "<no tolerance>";
		}
		
		String result="Search for "+file+"\n";
		result += Tools.getSpaces(63)+"with compare method "+compareTypeString+" with tolerance "+tolerance+"\n";
		result += Tools.getSpaces(63)+"in region "+startX+","+startY+" to "+endX+","+endY+"\n";
		result += Tools.getSpaces(63)+"and store location in "+valX+","+valY+"\n";
		return result;
	}

	/**
	 * Runs the search with fields resolved against localStates and writes the found x and y into
	 * the two destination Values. Each check logs and returns before any screen work, in this
	 * order: Pro session, both destination Values, image file existence, the four region numbers,
	 * then the compare method. Only the tolerance falls back to a default instead of aborting.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		
		// Without a Pro session the action stops here, and the upgrade notice names this action's
		// menu label.
		if (!MultiConnectionManager.get().hasProThisSession()){
			Logger.get().logError("Actions", "Could not run the Get Location Region Image Match action, Pro Upgrade is required for actions using Values. If Pro upgrade active, press refresh on your mobile device.");
			UpgradeApi.showActionNotExecutedBecauseNoPro(new String[] {(String)getInfo("kMN")});
			return;
		}
		
		// Both destinations must parse to non-null Values before anything else, because the result
		// is always written to them, even when no match is found.
		Value stateX = null;
		try {
			stateX = Value.fromJsonString((String)getData(KEY_VALUE_FOR_X));
		}catch(Exception e) {
			Logger.get().logError("Actions", "Cannot Get Location using Image Match, destination Value X cannot be referenced (01)");
			return;
		}
		if (stateX == null) {
			Logger.get().logError("Actions", "Cannot Get Location using Image Match, destination Value X cannot be referenced (02)");
			return;
		}
		
		Value stateY = null;
		try {
			stateY = Value.fromJsonString((String)getData(KEY_VALUE_FOR_Y));
		}catch(Exception e) {
			Logger.get().logError("Actions", "Cannot Get Location using Image Match, destination Value Y cannot be referenced (01)");
			return;
		}
		
		if (stateY == null) {
			Logger.get().logError("Actions", "Cannot Get Location using Image Match, destination Value Y cannot be referenced (02)");
			return;
		}
		
		// Placeholders in the stored path are replaced using the current run's local states before
		// the existence check.
		String file = StateStore.formatWithStateReplacement(((String)getData(KEY_FILE)), localStates);
		if (file == null || file.isBlank()) {
			Logger.get().logError("Actions", "You have not specified an image file. Image Match Get Location is not executed.");
			return;
		}
		File matchFile = new File(file);
		if (!matchFile.exists()) {
			Logger.get().logError("Actions", "The image file you have specified does not exist. Get Location using Image Match is not executed.");
			return;
		}
		
		// Each corner goes through the same steps: placeholder replacement, a blank check, then
		// Integer.parseInt. For example "120" becomes 120, while "12.5" or "abc" aborts the run.
		int x1 = -1;
		String startX = StateStore.formatWithStateReplacement((String)getData(KEY_REGION_START_X), localStates);
		if (startX == null || startX.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate x1. Get Location using Image Match is not executed.");
			return;
		}
		else {
			try {
				x1 = Integer.parseInt(startX);
			}catch(Exception e) {
				Logger.get().logError("Actions", "Region x1 is not a valid number. Get Location using Image Match is not executed.");
				return;
			}
		}
		
		int y1 = -1;
		String startY = StateStore.formatWithStateReplacement((String)getData(KEY_REGION_START_Y), localStates);
		if (startY == null || startY.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate y1. Get Location using Image Match is not executed.");
			return;
		}
		else {
			try {
				y1 = Integer.parseInt(startY);
			}catch(Exception e) {
				Logger.get().logError("Actions", "Region y1 is not a valid number. Get Location using Image Match is not executed.");
				return;
			}
		}
		
		int x2 = -1;
		String endX = StateStore.formatWithStateReplacement((String)getData(KEY_REGION_END_X), localStates);
		if (endX == null || endX.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate x2. Get Location using Image Match is not executed.");
			return;
		}
		else {
			try {
				x2 = Integer.parseInt(endX);
			}catch(Exception e) {
				Logger.get().logError("Actions", "Region x2 is not a valid number. Get Location using Image Match is not executed.");
				return;
			}
		}
		
		int y2 = -1;
		String endY = StateStore.formatWithStateReplacement((String)getData(KEY_REGION_END_Y), localStates);
		if (endY == null || endY.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate y2. Get Location using Image Match is not executed.");
			return;
		}
		else {
			try {
				y2 = Integer.parseInt(endY);
			}catch(Exception e) {
				Logger.get().logError("Actions", "Region y2 is not a valid number. Get Location using Image Match is not executed.");
				return;
			}
		}
		if (x2 <= x1 || y2 <= y1) {
			Logger.get().logError("Actions", "Region x2,y2 must be right of and below x1,y1. Get Location using Image Match is not executed.");
			return;
		}
		
		// Only keys 0 to 2 reach the scan; the scan itself throws IllegalArgumentException for any
		// other value, so this check keeps that branch from being hit.
		int compType = (Integer)getData(KEY_COMPARE_METHOD);
		if (compType < 0 || compType > 2) {
			Logger.get().logError("Actions", "You have not selected a valid compare method. Image Match Click is not executed.");
			return;
		}
		
		// A blank or non-numeric tolerance degrades to 10 with a warning rather than stopping the
		// action.
		int tolerance=-1;
		String toleranceString = StateStore.formatWithStateReplacement((String)getData(KEY_COMPARE_TOLERANCE), localStates);

		if (toleranceString == null || toleranceString.isBlank()) {
			Logger.get().logWarning("Actions", "Tolerance is not specified. Using 10 as the tolerance.");
			toleranceString = "10";
		}
		try {
			tolerance = Integer.parseInt(toleranceString);
		}catch(Exception e) {
			Logger.get().logWarning("Actions", "Tolerance is not a valid number. Using 10 as the tolerance.");
			tolerance = 10;
		}
		
		// Null means the capture failed, the target could not be read, or no position had every
		// opaque target pixel within tolerance.
		Point p = getLocationOfMatchingRegion(matchFile, x1, y1, x2, y2, compType, tolerance);
		
		// "Not found" is written as -1,-1 so that later actions can detect the failure from the
		// Values themselves.
		if (p == null) {
			p = new Point(-1, -1);
			Logger.get().logError("Actions", "Could not find the match Image in the selected screen region. Location could not be set. Output set to -1,-1");
		}
		
		// An id containing "$local{" is routed to the run-scoped LocalStates, with an empty one
		// created when none was passed in; any other id is updated through the global
		// StateAwarenessManager. The y destination below follows the same rule on its own, so x
		// and y may go to different stores.
		if (stateX.getId().contains("$local{")) {
			if (localStates == null) {
				localStates = new LocalStates();
			}
			localStates.set(stateX.getId(), ""+p.x);
		}
		else {
			StateAwarenessManager.getInstance().updateState(stateX.getId(), ""+p.x);
		}
		if (stateY.getId().contains("$local{")) {
			if (localStates == null) {
				localStates = new LocalStates();
			}
			localStates.set(stateY.getId(), ""+p.y);
		}
		else {
			StateAwarenessManager.getInstance().updateState(stateY.getId(), ""+p.y);
		}
	}

	/**
	 * Stacks the editor rows top to bottom in a fixed order: image file, pick-from-screen button,
	 * destination Values, region corners and comparison settings.
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,	int overrideRadiusLeftBottom) {
		
		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);
		// addLineOffset must run before a selector is clicked, because showStateMenuX and
		// showStateMenuY write into the dropdowns it stores.
		addLineClickAndFile(actionContainer);
		addLineOrSelectImageFromScreen(actionContainer);
		addLineOffset(actionContainer);
		addLineRegion(actionContainer);
		addMatchingDetails(actionContainer);
		return mainContainer;
	}

	/**
	 * Row with the compare method dropdown and the tolerance text; picking an entry stores its
	 * integer key, not its label, and the tolerance text is stored exactly as typed.
	 */
	private void addMatchingDetails(VBox actionContainer) {		
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, true);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_compare_method"), true);
		line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_COMPARE_METHOD), comparisonTypes), comparisonTypes, (newValue)->updateData(KEY_COMPARE_METHOD, ((IntStringPair)newValue).getKey()));
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_tolerance"), true);
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_COMPARE_TOLERANCE), (newvalue)->{
			updateData(KEY_COMPARE_TOLERANCE, (String)newvalue);
		});
		actionContainer.getChildren().add(line);
	}


	/**
	 * Text boxes for the four corners, kept once addLineRegion builds them.
	 */
	HBox regionX1 = null;
	HBox regionX2 = null;
	HBox regionY1 = null;
	HBox regionY2 = null;
	
	/**
	 * Each text box writes its raw text back under its key on change; no number check happens
	 * here, so placeholders and invalid text are only dealt with by doAction.
	 */
	private void addLineRegion(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, true);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_region")+" - x1:", true);
		regionX1 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_REGION_START_X), (newvalue)->{
			updateData(KEY_REGION_START_X, (String)newvalue);
		});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " y1:", true);
		regionY1 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_REGION_START_Y), (newvalue)->{
			updateData(KEY_REGION_START_Y, (String)newvalue);
		});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " x2:", true);
		regionX2 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_REGION_END_X), (newvalue)->{
			updateData(KEY_REGION_END_X, (String)newvalue);
		});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " y2:", true);
		regionY2 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_REGION_END_Y), (newvalue)->{
			updateData(KEY_REGION_END_Y, (String)newvalue);
		});
		actionContainer.getChildren().add(line);
	}

	/**
	 * Destination selector row; a stored Value that fails to parse shows as an empty selector
	 * instead of breaking the layout.
	 */
	private void addLineOffset(VBox actionContainer) {
		
		Value state1 = null;
		try {
			state1 = Value.fromJsonString((String)getData(KEY_VALUE_FOR_X));
		}catch(Exception e) {}
		
		Value state2 = null;
		try {
			state2 = Value.fromJsonString((String)getData(KEY_VALUE_FOR_Y));
		}catch(Exception e) {}
		
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("GetLocationRegionImageMatchAction.prefix_value")+" - x:", true);
		String x = "";
		if (state1 != null) {
			x = state1.getPrettyName();
		}
		stateControlX = line.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, x, (view)->showStateMenuX());
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " y:", true);
		String y = "";
		if (state2 != null) {
			y = state2.getPrettyName();
		}
		stateControlY = line.addMultiLevelSelector(InlineActionContainer.SECTION_END, y, (view)->showStateMenuY());
		actionContainer.getChildren().add(line);
	}

	/**
	 * Dropdown for the x destination; it is assigned in addLineOffset and relabelled by
	 * showStateMenuX.
	 */
	private DropDownMultiLevel stateControlX = null;
	/**
	 * Opens a 400 by 400 Value picker in the action's theme colors, placed next to the x dropdown
	 * and owned by the main window. The chosen Value's JSON is stored under KEY_VALUE_FOR_X, its
	 * pretty name replaces the dropdown text, and the error label is re-evaluated.
	 */
	private void showStateMenuX() {
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int)getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int)getInfo("kColorIndex")));
		ValueSelectorStage select = new ValueSelectorStage(400,400,colorLight,colorDark,true,(value)->{
			updateData(KEY_VALUE_FOR_X, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControlX.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select,400, 400,stateControlX);
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	private DropDownMultiLevel stateControlY = null;
	/**
	 * Same as showStateMenuX but for the y destination: it stores under KEY_VALUE_FOR_Y and
	 * relabels stateControlY.
	 */
	private void showStateMenuY() {
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int)getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int)getInfo("kColorIndex")));
		ValueSelectorStage select = new ValueSelectorStage(400,400,colorLight,colorDark,true,(value)->{
			updateData(KEY_VALUE_FOR_Y, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControlY.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select,400, 400,stateControlY);
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	HBox filelocation=null;
	/**
	 * File row whose chooser is limited to *.png; the chosen path, which may contain placeholders,
	 * is stored under KEY_FILE.
	 */
	private void addLineClickAndFile(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GetLocationRegionImageMatchAction.prefix_file"), true);
		ArrayList<String> extension = new ArrayList<String>();
		extension.add("*.png");
		filelocation = line.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_FILE), extension, (newvalue)->{
			updateData(KEY_FILE, (String)newvalue);
		}, 1);
		actionContainer.getChildren().add(line);
	}
	
	/**
	 * Button row that opens a screen-area picker so the target image can be created straight from
	 * the screen.
	 */
	private void addLineOrSelectImageFromScreen(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GetLocationRegionImageMatchAction.prefix_file_from_screen_selector"), true);
		line.addButton(InlineActionContainer.SECTION_MIDDLE, Messages.getString("GetLocationRegionImageMatchAction.button_select_image"), ()->{ 
			
			// The popup is pre-positioned from the raw stored corner strings, and blank corners
			// fall back to an area from 0,0 to 300,300. Placeholders are not resolved here, so
			// they reach the popup as written.
			String startX = (String)getData(KEY_REGION_START_X);
			if (startX == null || startX.isBlank()) { startX = "0"; }
			String startY = (String)getData(KEY_REGION_START_Y);
			if (startY == null || startY.isBlank()) { startY = "0"; }
			String endX = (String)getData(KEY_REGION_END_X);
			if (endX == null || endX.isBlank()) { endX = "300"; }
			String endY = (String)getData(KEY_REGION_END_Y);
			if (endY == null || endY.isBlank()) { endY = "300"; }

			// RegionImageResultListener stores the saved region and image file in this action's
			// data and its visible fields, then re-checks the error label.
			GetImageFromScreenRegionStage popup = new GetImageFromScreenRegionStage(MainStage.ref, "Select Image in Area on Screen", startX, startY, endX, endY, new RegionImageResultListener(this));
			
			popup.show();
		});
		actionContainer.getChildren().add(line);
	}
	
	/**
	 * Captures the rectangle from x1,y1 to x2,y2, scans it for the target image, and returns the
	 * match's top-left in the coordinates it was given, or null on any failure or when nothing
	 * matches.
	 */
	private Point getLocationOfMatchingRegion(File file, int x1, int y1, int x2, int y2, int compType, int tolerance){		
		Robot robot;
		try {
			robot = new Robot();
		} catch (AWTException e) {
			Logger.get().logError("Actions", "Can't load the screen image section capture engine. Image Match Location retrieval is not executed.");
			return null;
		}
		
		BufferedImage targetImage;
		try {
			targetImage = ImageIO.read(file);
		} catch (IOException e) {
			Logger.get().logError("Actions", "Can't load the target image. Image Match Location retrieval is not executed.");
			return null;
		}
		if (targetImage == null) {
			Logger.get().logError("Actions", "Can't load the target image. Image Match Location retrieval is not executed.");
			return null;
		}
		
		Logger.get().log("Actions", Tools.getSpaces(7)+"Preparing Image Match Get Location pixel data...");
		
		// Width and height are derived from the corners; for example 100,50 to 400,250 gives a 300
		// by 200 rectangle. physicalRegion starts equal to the logical rectangle and is replaced
		// only by a successful Windows conversion.
		Rectangle logicalRegion = new Rectangle(x1, y1, x2-x1, y2-y1);
		Rectangle physicalRegion = new Rectangle(x1, y1, x2-x1, y2-y1);
		String logicalRegionString = ""+logicalRegion.x+","+logicalRegion.y+","+logicalRegion.width+","+logicalRegion.height;
		
		// Stays empty except on Linux, where it receives the captured region encoded as base64.
		String base64 = ""; //for linux only
		
		// On Windows a conversion request is posted with a fresh UUID, and the reply is awaited
		// under that UUID with a timeout argument of 5000. The reply's "result" must read
		// "x,y,w,h"; any failure logs an error and keeps the logical rectangle.
		if (OSUtils.isWindowsOs()) {
			String uuid = UUID.randomUUID().toString();
			PubSub.get().post(new RequestRegionLogicalToPhysicalMsg(uuid, "getPhysicalRegionFromLogical", logicalRegionString));
			String response = WindowsApi.getAndWaitFor(uuid, 5000);
			
			if (response != null && !response.isBlank()) {
				try {
					JSONObject responseObject = new JSONObject(response);
					if (responseObject != null && responseObject.has("result")) {
						String[] parts = responseObject.getString("result").trim().split(",");
						int x = Integer.parseInt(parts[0]);
						int y = Integer.parseInt(parts[1]);
						int w = Integer.parseInt(parts[2]);
						int h = Integer.parseInt(parts[3]);
						physicalRegion = new Rectangle(x, y, w, h);
						Logger.get().log("System", "Coords Convert Result: "+logicalRegion+" -> "+physicalRegion);
					}
					else {
						//result is not in expected format
						Logger.get().logError("Actions", "Can't process the physical coordinates because the result is unexpected. Logical coordinates are used but this means the area might not represent the correct place. Either calculate it your self in physical space or increase your region to cover both.");
					}
				}catch(Exception e) {
					//failed to parse
					Logger.get().logError("Actions", "Can't parse the physical coordinates. Logical coordinates are used but this means the area might not represent the correct place. Either calculate it your self in physical space or increase your region to cover both.");
				}
			}
			else {
				//no response or timed out
				Logger.get().logError("Actions", "Can't translate the logical coordinates to physical coordinates to take a screenshot. Logical coordinates are used but this means the area might not represent the correct place. Either calculate it your self in physical space or increase your region to cover both.");
			}
		}
		else if (OSUtils.isLinuxOs()) {
			// On Linux the screenshot comes from a separate service: the request carries the
			// logical rectangle, and the reply's "base64" field holds the image. A missing or
			// unparsable reply aborts the search.
			String uuid = UUID.randomUUID().toString();
			PubSub.get().post(new RequestRegionImageFromLinuxServicesMsg(uuid, logicalRegion.x, logicalRegion.y, logicalRegion.width, logicalRegion.height));
			String response = LinuxApi.getAndWaitFor(uuid, 5000);
			if (response == null || response.isBlank()) {
				Logger.get().logError("Actions", "Failed to get a proper response from the Linux Services. Action to get Image Location in Region cannot be executed.");
				return null;	
			}
			try {
				JSONObject responseObject = new JSONObject(response);
				// optString gives an empty string when "base64" is absent, and decoding then fails
				// below.
				base64 = responseObject.optString("base64");
			}catch(Exception e) {
				Logger.get().logError("Actions", "Failed to get a proper response from the Linux Services. Action to get Image Location in Region cannot be executed. Failed to parse the data: "+response);
				return null;	
			}
		}
		
		BufferedImage screen = null;
		
		if (OSUtils.isMacOs()) {
			// The macOS capture uses physicalRegion and takes the second resolution variant when
			// there is more than one, otherwise the only one.
			MultiResolutionImage mrImage = robot.createMultiResolutionScreenCapture(physicalRegion);
			List<Image> variants = mrImage.getResolutionVariants();
			screen = (BufferedImage)variants.get(variants.size()>1?1:0);
		}
		else if (OSUtils.isLinuxOs()) {
			screen = ImageUtils.fromBase64StringToBufferedImage(base64);
			if (screen == null) {
				Logger.get().logError("Actions", "Failed to get a proper response from the Linux Services. Action to get Image Location in Region cannot be executed. Image base64 was available but could not be converted to an actual image. Data may be corrupted.");
				return null;
			}
		}
		else {
			// Other systems capture the logical rectangle with Robot.
			screen = robot.createScreenCapture(logicalRegion);
		}
		
		// Writes the captured region to a fixed file in the misc directory, overwritten on every
		// run; a failed write is only logged, and the search still goes ahead.
		File output = new File(Api.getMiscFilesDir()+File.separator+"match_region_screenshot.png");
		Logger.get().logError("Actions", "Saving to file: "+output.getAbsolutePath());
		try {
			if(!ImageIO.write(screen, "png", output)) {
				Logger.get().logError("Actions", "Failed to save screen to image file: "+output.getAbsolutePath());
			}
		} catch (IOException e) {
			Logger.get().logError("Actions", "Failed to save screen to image file: "+e.getMessage());
		}
		
		
		
		int targetWidth = targetImage.getWidth();
		int targetHeight = targetImage.getHeight();
		
		Logger.get().log("System", "Region Image Size: "+screen.getWidth()+","+screen.getHeight());
		
		Logger.get().log("Actions", Tools.getSpaces(7)+"Searching Image Match Get Location in selected region... ");
		
		// Slides the target over every offset where it fully fits, with columns in the outer loop
		// and rows in the inner one. The first match returned is therefore the leftmost, and the
		// topmost within that column. For a 300-wide capture and a 50-wide target, x runs from 0
		// to 250; a target larger than the capture gives no offsets and the method returns null.
		for (int x = 0; x <= screen.getWidth() - targetWidth; x++) {
	        
			for (int y = 0; y <= screen.getHeight() - targetHeight; y++) {
	            
				// match stays true until one opaque pixel fails, and comparedPixels counts the
				// opaque pixels actually tested at this offset.
				boolean match = true;
				int comparedPixels = 0;
                
				for (int tx = 0; tx < targetWidth; tx++) {
	               
					for (int ty = 0; ty < targetHeight; ty++) {
	                    
						// getRGB returns ARGB, so the target's alpha sits in the top byte. Only
						// fully opaque target pixels (alpha 255) are compared, which lets
						// transparent areas match anything.
						int screenRGB = screen.getRGB(x + tx, y + ty);
	                    int targetRGB = targetImage.getRGB(tx, ty);
	                    
	                    // Alpha channel 
	                    int targetAlpha = (targetRGB >>> 24) & 0xFF;

	                    // Skip transparent target pixels
	                    if (targetAlpha < 255) {
	                        continue;
	                    }
	                    
	                    comparedPixels ++;

	                    // fast, comparing a single channel
	                    if (compType == 0) {
	                        // Blue value match within tolerance
	                        if (Math.abs((screenRGB & 0xFF) - (targetRGB & 0xFF)) > tolerance) {
	                            // In fast mode only the low byte, blue, is compared: a screen blue
	                            // of 120 against a target blue of 125 differs by 5 and passes at
	                            // tolerance 10. This break leaves only the ty loop; the !match
	                            // check below then leaves the tx loop.
	                            match = false;
	                            break;
	                        }
	                    }
	                    // balanced, using greyscale conversion
	                    else if (compType == 1) {
	                        // Grey is the plain average of R, G and B with integer division. For
	                        // example 30,60,90 gives 60, so a target grey of 68 fails at tolerance
	                        // 5 but passes at 10.
	                        int screenGray = (((screenRGB >> 16) & 0xFF) + ((screenRGB >> 8) & 0xFF) + (screenRGB & 0xFF)) / 3;
	                        int targetGray = (((targetRGB >> 16) & 0xFF) + ((targetRGB >> 8) & 0xFF) + (targetRGB & 0xFF)) / 3;
	                        if (Math.abs(screenGray - targetGray) > tolerance) {
	                            match = false;
	                            break;
	                        }
	                    }
	                    // precise, comparing each RGB channel within tolerance
	                    else if (compType == 2) {
	                        // Each channel must be within tolerance on its own; at tolerance 10,
	                        // differences of 4,4,11 fail even though two channels are close.
	                        int screenR = (screenRGB >> 16) & 0xFF;
	                        int screenG = (screenRGB >> 8) & 0xFF;
	                        int screenB = screenRGB & 0xFF;

	                        int targetR = (targetRGB >> 16) & 0xFF;
	                        int targetG = (targetRGB >> 8) & 0xFF;
	                        int targetB = targetRGB & 0xFF;
	                        
	                        if (Math.abs(screenR - targetR) > tolerance ||
	                            Math.abs(screenG - targetG) > tolerance ||
	                            Math.abs(screenB - targetB) > tolerance) {
	                            match = false;
	                            break;
	                        }
	                    }
	                    else {
	                    	// Reached only if a compare key outside 0 to 2 gets this far; doAction
	                    	// filters those out first.
	                    	throw new IllegalArgumentException("Invalid compType: " + compType);
	                    }
	                    
	                }
					
					// Ends the column loop as well and moves on to the next offset.
					if (!match) {
	                    break;
	                }
				}

	            // A match needs at least one opaque pixel compared. The offset is in capture
	            // pixels, so it is scaled by the region width over the capture width before being
	            // added to the region origin. A 300-wide region captured as 600 pixels turns offset
	            // 100,40 in a region starting at 500,300 into 550,320, and the cast drops any
	            // fraction.
	            if (match && comparedPixels > 0) {
	            	//we have a match at x,y, that's the top left corner
					int locX = x1 + (int)(x * (logicalRegion.getWidth() / screen.getWidth()));
					int locY = y1 + (int)(y * (logicalRegion.getHeight() / screen.getHeight()));
					return new Point(locX,locY);
	            }
	            
	            // An all-transparent target matches nowhere, and this error is logged once for
	            // each offset tried.
	            if (match) {
	            	//matched without comparing any pixel: the image has no fully opaque pixel
	            	Logger.get().logError("Actions", "It seems that the image to search for does not have a single fully opaque pixel. Matching failed because of this.");
	            }
	           
			}
		}
		
		// Every offset was rejected.
		return null;
	        
	}

}
