/*
 * Defines a macro action that looks for a PNG image inside a configured screen rectangle and
 * clicks relative to the first place it is found. Settings live in the action's data map under
 * short keys. The editor rows built by getActionLayout write into that map through change
 * callbacks, and a screen-selection popup can fill the file and region in one step. At run time
 * doAction resolves state placeholders, validates every value and passes the numbers to
 * searchAndClickMatchingRegion, which captures the region, slides the image over it pixel by pixel
 * and clicks at the first match. writeLogLine renders the same settings as indented text for the
 * log.
 */
package app.categories.input.actions;

import app.categories.utility.localmsg.RequestRegionLogicalToPhysicalMsg;
import app.core.InputController;
import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.GetImageFromScreenRegionStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.os.windows.WindowsApi;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Each instance holds one configured action. The HBox fields below stay null until the editor
 * layout has been built.
 */
public class ClickRegionImageMatchAction extends BaseAction {

	private static final long serialVersionUID = -2324572936283495312L;
	/**
	 * Stored under kActionType by the constructor.
	 */
	public static final String TYPE = "PLAY_CLICK_REGION_IMAGE_ACTION";
	public static final String AUDIO_SOURCE_OPTION = "Default";

	/**
	 * Keys into the settings map. All values are stored as strings, so they can hold state
	 * placeholders, except click kind and compare method, which are ints and are cast as ints on
	 * every read.
	 */
	private static final String KEY_REGION_START_X = "kRSX";
	private static final String KEY_REGION_START_Y = "kRSY";
	private static final String KEY_REGION_END_X = "kREX";
	private static final String KEY_REGION_END_Y = "kREY";
	private static final String KEY_FILE = "kF";
	private static final String KEY_CLICK_OFFSET_X = "kCOX";
	private static final String KEY_CLICK_OFFSET_Y = "kCOY";
	private static final String KEY_CLICK_KIND = "kCK";
	private static final String KEY_COMPARE_METHOD = "kCM";
	private static final String KEY_COMPARE_TOLERANCE = "kCT";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Option lists for the two drop-downs. Each pair's int key is what gets stored and later used:
	 * the click kind goes to MouseUtils.click and the compare method to the matching loop. Lookups
	 * go through IntStringPair.getFromIntValue by key, so the order in which pairs are added
	 * changes no stored value.
	 */
	public static final ArrayList<IntStringPair> clickTypes = new ArrayList<>();
	public static final ArrayList<IntStringPair> comparisonTypes = new ArrayList<>();

	static {
		// The keys are added in the order 0, 3, 2, 1, and doAction accepts any key from 0 to 3.
		clickTypes.add(new IntStringPair(0, Messages.getString("General.MouseClickTypes.left_button_single")));
		clickTypes.add(new IntStringPair(3, Messages.getString("General.MouseClickTypes.left_button_double")));
		clickTypes.add(new IntStringPair(2, Messages.getString("General.MouseClickTypes.right_button_single")));
		clickTypes.add(new IntStringPair(1, Messages.getString("General.MouseClickTypes.center_button_single")));
		
		// Keys 0, 1 and 2 select blue-channel, grayscale and full RGB comparison in
		// searchAndClickMatchingRegion.
		comparisonTypes.add(new IntStringPair(0, Messages.getString("ClickRegionImageMatchAction.compare_method_fast")));
		comparisonTypes.add(new IntStringPair(1, Messages.getString("ClickRegionImageMatchAction.compare_method_balanced")));
		comparisonTypes.add(new IntStringPair(2, Messages.getString("ClickRegionImageMatchAction.compare_method_precise")));
	}

	/**
	 * Row references kept so the screen-selection callback can write new values into their visible
	 * text fields.
	 */
	HBox regionX1 = null;
	HBox regionX2 = null;
	HBox regionY1 = null;
	HBox regionY2 = null;
	HBox filelocation = null;

	/**
	 * Sets the descriptive info entries and seeds every data key so that later getData casts find
	 * a value. Coordinates, offsets and file start as empty strings, both selections start at 0,
	 * and tolerance starts as the text "10".
	 */
	public ClickRegionImageMatchAction() {
		
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "Click Region Image Match");
		this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_click_region_image_match"));
		this.setInfo("kCI", 3002);
		this.setInfo("kColorIndex", 4);
		this.setInfo("kIsEvent", false);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		this.setInfo("link_ref", "click_region_image_match");

		this.addData(KEY_REGION_START_X, "");
		this.addData(KEY_REGION_START_Y, "");
		this.addData(KEY_REGION_END_X, "");
		this.addData( KEY_REGION_END_Y, "");
		this.addData( KEY_FILE, "");
		this.addData( KEY_CLICK_OFFSET_X, "");
		this.addData( KEY_CLICK_OFFSET_Y, "");
		this.addData( KEY_CLICK_KIND, 0);
		this.addData( KEY_COMPARE_METHOD, 0);
		this.addData( KEY_COMPARE_TOLERANCE, "10");
	}

	/**
	 * Builds a five-line summary of the settings. Any blank or missing text value is replaced by a
	 * placeholder, so the log never shows an empty slot.
	 */
	@Override
	public String writeLogLine() {

		String file = (String) this.getData(KEY_FILE);
		if (file == null || file.isBlank())
			file = "<no file>";

		String region_start_x = (String) this.getData(KEY_REGION_START_X);
		if (region_start_x == null || region_start_x.isBlank())
			region_start_x = "?";

		String region_start_y = (String) this.getData(KEY_REGION_START_Y);
		if (region_start_y == null || region_start_y.isBlank())
			region_start_y = "?";
		
		String region_offset_x = (String) this.getData(KEY_CLICK_OFFSET_X);
		if (region_offset_x == null || region_offset_x.isBlank())
			region_offset_x = "?";

		String region_offset_y = (String) this.getData(KEY_CLICK_OFFSET_Y);
		if (region_offset_y == null || region_offset_y.isBlank())
			region_offset_y = "?";

		String region_end_x = (String) this.getData(KEY_REGION_END_X);
		if (region_end_x == null || region_end_x.isBlank())
			region_end_x = "?";

		String region_end_y = (String) this.getData(KEY_REGION_END_Y);
		if (region_end_y == null || region_end_y.isBlank())
			region_end_y = "?";

		String mouse_click_type = "<no click method selected>";
		// Click kind is stored as an int, so it is cast rather than read as text.
		int kind = (int) this.getData(KEY_CLICK_KIND);
		if (kind > 0 || kind < 5) {
			mouse_click_type = IntStringPair.getFromIntValue(kind, clickTypes).getValue();
		}

		String compare_type_string = "<no compare method selected>";
		int compare_type = (int) this.getData(KEY_COMPARE_METHOD);
		if (compare_type > 0 || compare_type < 4) {
			compare_type_string = IntStringPair.getFromIntValue(compare_type, comparisonTypes).getValue();
		}

		String tolerance = (String) this.getData(KEY_COMPARE_TOLERANCE);
		if (tolerance == null || tolerance.isBlank())
			tolerance = "<no tolerance>";

		// Every line after the first is prefixed with 63 spaces. The lines are the file, then
		// compare method and tolerance, then the region, then the offset, then the click type.
		String result = "Search for " + file + "\n";
		result += Tools.getSpaces(63) + "with compare method " + compare_type_string + " with tolerance " + tolerance + "\n";
		result += Tools.getSpaces(63) + "in region " + region_start_x + "," + region_start_y + " to " + region_end_x + ","
				+ region_end_y + "\n";
		result += Tools.getSpaces(63) + "and click with an offset of " + region_offset_x + "," + region_offset_y + "\n";
		result += Tools.getSpaces(63) + "using " + mouse_click_type;

		return result;
	}

	/**
	 * Validates and converts every setting, then runs the search. A missing file, or any missing
	 * or non-numeric region coordinate, logs an error and returns without clicking.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		
		// Each text setting is passed through StateStore.formatWithStateReplacement with the run's
		// local states before it is checked, so a field may hold a state reference instead of a
		// literal path or number.
		String file = StateStore.formatWithStateReplacement((String) this.getData(KEY_FILE), localStates);
		if (file == null || file.isBlank()) {
			Logger.get().logError("Actions", "You have not specified an image file. Image Match Click is not executed.");
			return;
		}
		
		File matchFile = new File(file);
		if (!matchFile.exists()) {
			Logger.get().logError("Actions", "The image file you have specified does not exist. Image Match Click is not executed.");
			return;
		}

		// x1, y1 is one corner of the region and x2, y2 the other. The capture rectangle is built
		// from x2 - x1 and y2 - y1, so x2 must exceed x1 and y2 must exceed y1, because
		// java.awt.Robot rejects a capture whose width or height is not positive.
		int x1 = -1;
		String x1s = StateStore.formatWithStateReplacement((String) this.getData(KEY_REGION_START_X), localStates);
		if (x1s == null || x1s.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate x1. Image Match Click is not executed.");
			return;
		}
		try {
			x1 = Integer.parseInt(x1s);
		} catch (Exception e) {
			Logger.get().logError("Actions", "Region x1 is not a valid number. Image Match Click is not executed.");
			return;
		}
		
		int y1 = -1;
		String y1s = StateStore.formatWithStateReplacement((String) this.getData(KEY_REGION_START_Y), localStates);
		if (y1s == null || y1s.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate y1. Image Match Click is not executed.");
			return;
		}
		try {
			y1 = Integer.parseInt(y1s);
		} catch (Exception e) {
			Logger.get().logError("Actions", "Region y1 is not a valid number. Image Match Click is not executed.");
			return;
		}
		
		int x2 = -1;
		String x2s = StateStore.formatWithStateReplacement((String) this.getData(KEY_REGION_END_X), localStates);
		if (x2s == null || x2s.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate x2. Image Match Click is not executed.");
			return;
		}
		try {
			x2 = Integer.parseInt(x2s);
		} catch (Exception e) {
			Logger.get().logError("Actions", "Region x2 is not a valid number. Image Match Click is not executed.");
			return;
		}
		
		int y2 = -1;
		String y2s = StateStore.formatWithStateReplacement((String) this.getData(KEY_REGION_END_Y), localStates);
		if (y2s == null || y2s.isBlank()) {
			Logger.get().logError("Actions", "You have not specified region coordinate y2. Image Match Click is not executed.");
			return;
		}
		try {
			y2 = Integer.parseInt(y2s);
		} catch (Exception e) {
			Logger.get().logError("Actions", "Region y2 is not a valid number. Image Match Click is not executed.");
			return;
		}
		if (x2 <= x1 || y2 <= y1) {
			Logger.get().logError("Actions", "Region x2 must be greater than x1 and y2 greater than y1. Image Match Click is not executed.");
			return;
		}
		
		int offset_x = -1;
		String offset_xs = StateStore.formatWithStateReplacement((String) this.getData(KEY_CLICK_OFFSET_X), localStates);
		// Unlike the region, a blank offset is not fatal and falls back to 0. A non-numeric offset
		// still aborts the action.
		if (offset_xs == null || offset_xs.isBlank()) {
			Logger.get().logError("Actions", "You have not specified offset X. An offset of 0 is used.");
			offset_xs = "0";
		}
		try {
			offset_x = Integer.parseInt(offset_xs);
		} catch (Exception e) {
			Logger.get().logError("Actions", "Offset X is not a valid number. Image Match Click is not executed.");
			return;
		}
		
		int offset_y = -1;
		String offset_ys = StateStore.formatWithStateReplacement((String) this.getData(KEY_CLICK_OFFSET_Y), localStates);
		if (offset_ys == null || offset_ys.isBlank()) {
			Logger.get().logWarning("Actions", "You have not specified offset Y. An offset of 0 is used.");
			offset_ys = "0";
		}
		try {
			offset_y = Integer.parseInt(offset_ys);
		} catch (Exception e) {
			Logger.get().logError("Actions", "Offset Y is not a valid number. Image Match Click is not executed.");
			return;
		}

		// Click kind and compare method are read as raw ints without state replacement. They must
		// lie in 0 to 3 and 0 to 2 respectively.
		int clickType = (int) this.getData(KEY_CLICK_KIND);
		if (clickType < 0 || clickType > 3) {
			Logger.get().logError("Actions", "You have not selected a valid click type. Image Match Click is not executed.");
			return;
		}
		
		int compType = (int) this.getData(KEY_COMPARE_METHOD);
		if (compType < 0 || compType > 2) {
			Logger.get().logError("Actions", "You have not selected a valid compare method. Image Match Click is not executed.");
			return;
		}
		
		// Tolerance is the largest allowed difference in each compared channel value, which ranges
		// from 0 to 255. Blank or unparsable input falls back to 10 with only a warning. A
		// negative tolerance makes every opaque pixel fail.
		int tolerance = -1;
		String toleranceString = StateStore.formatWithStateReplacement((String) this.getData(KEY_COMPARE_TOLERANCE), localStates);
		if (toleranceString == null || toleranceString.isBlank()) {
			Logger.get().logWarning("Actions", "Tolerance is not specified. Using 10 as the tolerance.");
			toleranceString = "10";
		}
		try {
			tolerance = Integer.parseInt(toleranceString);
		} catch (Exception e) {
			Logger.get().logWarning("Actions", "Tolerance is not a valid number. Using 10 as the tolerance.");
			tolerance = 10;
		}
		
		// The search returns false when no position matches, and also when the robot or the image
		// could not be loaded. Those cases log their own error first, so two errors appear.
		if (!searchAndClickMatchingRegion(matchFile, x1, y1, x2, y2, offset_x, offset_y, clickType, compType, tolerance)) {
			Logger.get().logError("Actions", "Could not find the match Image in the selected screen region. Image Match Click is not executed.");
		}
		else {
			Logger.get().log("Actions", "Found image in region and executed click action with given offset.");
		}
	}

	/**
	 * Stacks five editor rows in a VBox inside an HBox. Building the rows also assigns
	 * filelocation and the four region fields, which the screen-selection popup needs in order to
	 * refresh the visible text.
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);
		
		this.addLineClickAndFile(actionContainer);
		this.addLineOrSelectImageFromScreen(actionContainer);
		this.addLineOffset(actionContainer);
		this.addLineRegion(actionContainer);
		this.addMatchingDetails(actionContainer);
		
		return mainContainer;
	}

	private void addMatchingDetails(VBox actionContainer) {
		// The compare drop-down preselects the stored key and saves the key of the chosen pair.
		// Tolerance is saved as free text and is only parsed in doAction.
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, true);
		
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_compare_method"), true);
		line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, 
				IntStringPair.getFromIntValue((int) this.getData(KEY_COMPARE_METHOD), comparisonTypes), 
				comparisonTypes, 
				(newValue) -> {
					this.updateData(KEY_COMPARE_METHOD, ((IntStringPair)newValue).getKey());
				});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_tolerance"), true);
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_COMPARE_TOLERANCE),
				(newvalue) -> {
					this.updateData(KEY_COMPARE_TOLERANCE, (String)newvalue);
				});
		
		actionContainer.getChildren().add(line);
	}

	private void addLineRegion(VBox actionContainer) {
		
		// Each text field writes straight back to its data key on change. The returned rows are
		// kept so the popup callback can overwrite their text.
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, true);
		
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_region") + " - x1:", true);
		regionX1 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_REGION_START_X),
				(newvalue) -> {
					this.updateData(KEY_REGION_START_X, (String)newvalue);
				});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " y1:", true);
		regionY1 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_REGION_START_Y),
				(newvalue) -> {
					this.updateData(KEY_REGION_START_Y, (String)newvalue);
				});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " x2:", true);
		regionX2 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_REGION_END_X),
				(newvalue) -> {
					this.updateData(KEY_REGION_END_X, (String)newvalue);
				});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " y2:", true);
		regionY2 = line.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_REGION_END_Y),
				(newvalue) -> {
					this.updateData(KEY_REGION_END_Y, (String)newvalue);
				});
		
		actionContainer.getChildren().add(line);
	}

	private void addLineOffset(VBox actionContainer) {
		
		// The offset is added to the top-left corner of the match when clicking, so 0,0 clicks the
		// match's top-left pixel.
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_offset") + " - x:", true);
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_CLICK_OFFSET_X),
				(newvalue) -> {
					this.updateData(KEY_CLICK_OFFSET_X, (String)newvalue);
				});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, " y:", true);
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_CLICK_OFFSET_Y),
				(newvalue) -> {
					this.updateData(KEY_CLICK_OFFSET_Y, (String)newvalue);
				});
		
		actionContainer.getChildren().add(line);
	}
	
	private void addLineOrSelectImageFromScreen(VBox actionContainer) {

		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);

		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GetLocationRegionImageMatchAction.prefix_file_from_screen_selector"), true);

		// Opens a popup seeded with the current region and uses 0,0 to 300,300 for any blank
		// corner value. For example, with only x1=50 set, the popup starts at 50,0 to 300,300.
		line.addButton(InlineActionContainer.SECTION_MIDDLE, Messages.getString("GetLocationRegionImageMatchAction.button_select_image"), () -> {
			String startX = (String) this.getData(KEY_REGION_START_X);
			if (startX == null || startX.isBlank()) {
				startX = "0";
			}
			String startY = (String) this.getData(KEY_REGION_START_Y);
			if (startY == null || startY.isBlank()) {
				startY = "0";
			}
			String endX = (String) this.getData(KEY_REGION_END_X);
			if (endX == null || endX.isBlank()) {
				endX = "300";
			}
			String endY = (String) this.getData(KEY_REGION_END_Y);
			if (endY == null || endY.isBlank()) {
				endY = "300";
			}
			// On save the four edges and the image file are written into the data first, then
			// copied into whichever of the editor fields exist, so the data and the visible fields
			// agree. Cancelling leaves both unchanged.
			GetImageFromScreenRegionStage popup = new GetImageFromScreenRegionStage(MainStage.ref, "Select Image in Area on Screen", startX, startY, endX, endY, new GetImageFromScreenRegionStage.OnResultListener() {

				@Override
				public void onCancel() {}

				@Override
				public void onSave(int regionTop, int regionRight, int regionBottom, int regionLeft, String imagefile) {
					// The edges arrive as top, right, bottom, left but are stored as left in kRSX,
					// top in kRSY, right in kREX and bottom in kREY. For example, left 10, top 20,
					// right 110, bottom 220 stores "10", "20", "110", "220" in that key order.
					updateData(KEY_REGION_START_X, regionLeft + "");
					updateData(KEY_REGION_START_Y, regionTop + "");
					updateData(KEY_REGION_END_X, regionRight + "");
					updateData(KEY_REGION_END_Y, regionBottom + "");
					updateData(KEY_FILE, imagefile);
					// A null field is skipped, and a field of any type other than the two handled
					// here is left unchanged. The data above is written either way.
					if (regionX1 != null)
						if (regionX1 instanceof TextFieldWithVisualTagsSingleRow) {
							((TextFieldWithVisualTagsSingleRow) regionX1).setValue("" + regionLeft);
						} else if (regionX1 instanceof TextFieldWithTag) {
							((TextFieldWithTag) regionX1).setText("" + regionLeft);
						}
					if (regionX2 != null)
						if (regionX2 instanceof TextFieldWithVisualTagsSingleRow) {
							((TextFieldWithVisualTagsSingleRow) regionX2).setValue("" + regionRight);
						} else if (regionX2 instanceof TextFieldWithTag) {
							((TextFieldWithTag) regionX2).setText("" + regionRight);
						}
					if (regionY1 != null)
						if (regionY1 instanceof TextFieldWithVisualTagsSingleRow) {
							((TextFieldWithVisualTagsSingleRow) regionY1).setValue("" + regionTop);
						} else if (regionY1 instanceof TextFieldWithTag) {
							((TextFieldWithTag) regionY1).setText("" + regionTop);
						}
					if (regionY2 != null)
						if (regionY2 instanceof TextFieldWithVisualTagsSingleRow) {
							((TextFieldWithVisualTagsSingleRow) regionY2).setValue("" + regionBottom);
						} else if (regionY2 instanceof TextFieldWithTag) {
							((TextFieldWithTag) regionY2).setText("" + regionBottom);
						}
					// The file field is matched against the button-bearing field types, unlike the
					// four region fields.
					if (filelocation != null)
						if (filelocation instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
							((TextFieldWithVisualTagsAndButtonSingleRow) filelocation).setValue(imagefile);
						} else if (filelocation instanceof TextFieldWithButtonAndTag) {
							((TextFieldWithButtonAndTag) filelocation).setText(imagefile);
						}
				}
			});
			popup.show();
		});

		actionContainer.getChildren().add(line);
	}

	private void addLineClickAndFile(VBox actionContainer) {

		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);

		// The list preselects the pair whose key equals the stored click kind and saves the key of
		// any new choice.
		line.addList(InlineActionContainer.SECTION_START, IntStringPair.class, 
				IntStringPair.getFromIntValue((int) this.getData(KEY_CLICK_KIND), clickTypes), 
				clickTypes, 
				(newValue) -> {
					this.updateData(KEY_CLICK_KIND, ((IntStringPair)newValue).getKey());
				});
		
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ClickRegionImageMatchAction.prefix_image"), true);

		// Only *.png is passed as the allowed extension for the file selection.
		ArrayList<String> extension = new ArrayList<>();
		extension.add("*.png");
		this.filelocation = line.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_FILE), extension, (newvalue) -> {
			this.updateData(KEY_FILE, (String) newvalue);
		}, 1);

		actionContainer.getChildren().add(line);
	}

	/**
	 * Loads the image, captures the region and scans it for the first position where every fully
	 * opaque image pixel lies within tolerance. On success it clicks at that position plus the
	 * offset, restores the pointer and returns true.
	 */
	private boolean searchAndClickMatchingRegion(File file, int x1, int y1, int x2, int y2, int offsetX, int offsetY, int clickType, int compType, int tolerance) {

		java.awt.MouseInfo.getPointerInfo().getLocation();
		
		Robot robot = null;
		try {
			// If a Robot cannot be created, the search ends with false before any capture happens.
			robot = new Robot();
		} catch (AWTException e1) {
			Logger.get().logError("Actions", "Can't load the click emulator. Image Match Click is not executed.");
			return false;
		}
		
		BufferedImage targetImage = null;
		try {
			targetImage = ImageIO.read(file);
		} catch (IOException e) {
			Logger.get().logError("Actions", "Can't load the target image. Image Match Click is not executed.");
			return false;
		}
		if (targetImage == null) {
			Logger.get().logError("Actions", "Can't load the target image. Image Match Click is not executed.");
			return false;
		}
		Logger.get().log("Actions", Tools.getSpaces(7) + "Preparing Image Match Click pixel data...");

		// Both rectangles start as the same logical region. physicalRegion is replaced only when
		// the Windows conversion below fully succeeds, so every failure path there leaves it equal
		// to the logical region.
		java.awt.Rectangle logicalRegion = new java.awt.Rectangle(x1, y1, x2 - x1, y2 - y1);
		java.awt.Rectangle physicalRegion = new java.awt.Rectangle(x1, y1, x2 - x1, y2 - y1);

		String logicalRegionString = logicalRegion.x + ","
				   + logicalRegion.y + ","
				   + logicalRegion.width + ","
				   + logicalRegion.height;
		// On Windows the region is posted as "x,y,w,h" under a random request id, and the reply
		// for that id is awaited with a limit of 5000. The reply must be JSON whose "result" holds
		// four comma-separated integers, for example {"result":"150,300,450,450"}. Fewer parts or
		// a non-number throw, and the handler below catches them.
		if(OSUtils.isWindowsOs()) {
		    String uuid = java.util.UUID.randomUUID().toString();
		    PubSub.get().post(new RequestRegionLogicalToPhysicalMsg(uuid, "getPhysicalRegionFromLogical", logicalRegionString));
		    String response = WindowsApi.getAndWaitFor(uuid, 5000);
		    if(response != null && !response.isBlank()) {
		    	try {
			    	JSONObject responseObject = new JSONObject(response);
		    		if(responseObject != null && responseObject.has("result")) {
		    			String[] parts = responseObject.getString("result").trim().split(",");
		    			
		    			int x = Integer.parseInt(parts[0]);
		    		    int y = Integer.parseInt(parts[1]);
		    		    int w = Integer.parseInt(parts[2]);
		    		    int h = Integer.parseInt(parts[3]);
		    		    
		    			physicalRegion = new java.awt.Rectangle(x, y, w, h);
		    			Logger.get().log("System", "Coords Convert Result: " + logicalRegion + " -> " + physicalRegion);
		    		}
		    		else {
		    			Logger.get().logError("Actions", "Can't process the physical coordinates because the result is unexpected. Logical coordinates are used but this means the area might not represent the correct place. Either calculate it your self in physical space or increase your region to cover both.");
		    		}
		    	}
		    	catch (Exception e) {
		    		Logger.get().logError("Actions", "Can't parse the physical coordinates. Logical coordinates are used but this means the area might not represent the correct place. Either calculate it your self in physical space or increase your region to cover both.");
				}
		    }
		    else {
	    		Logger.get().logError("Actions", "Can't translate the logical coordinates to physical coordinates to take a screenshot. Logical coordinates are used but this means the area might not represent the correct place. Either calculate it your self in physical space or increase your region to cover both.");
		    }
		}
		
		BufferedImage screen = null;
		// On macOS a multi-resolution capture is taken, and the second variant is used when more
		// than one exists, so the screenshot can have more pixels than the region's logical size.
		// Other systems capture the logical region directly.
		if(OSUtils.isMacOs()) {
			java.awt.image.MultiResolutionImage mrImage = robot.createMultiResolutionScreenCapture(physicalRegion);
			java.util.List<java.awt.Image> variants = mrImage.getResolutionVariants();
		    screen = (java.awt.image.BufferedImage) variants.get((variants.size() > 1) ? 1 : 0);
		}
		else {
			screen = robot.createScreenCapture(logicalRegion);
		}

		// Every run overwrites the same file in the misc files directory with the captured region.
		// A failed write is only logged or printed, and the search continues.
		File output = new File(Api.getMiscFilesDir() + File.separator + "match_region_screenshot.png");
		Logger.get().logError("Actions", "Saving to file: " + output.getAbsolutePath());
		try {
			if (!ImageIO.write(screen, "png", output)) {
				Logger.get().logError("Actions", "Failed to save screen to image file: " + output.getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		int targetWidth = targetImage.getWidth();
		int targetHeight = targetImage.getHeight();

		// Candidate top-left positions run column by column, with x outer and y inner. The first
		// match reported therefore has the smallest x, and among those the smallest y. If the
		// image is wider or taller than the capture, no position is tried and the method returns
		// false.
		Logger.get().log("Actions", Tools.getSpaces(7) + "Searching Image Match in selected region...");

		// Now we slide over the screen and compare pixel by pixel (with transparency ignored)
		for (int x = 0; x <= screen.getWidth() - targetWidth; x++) {
			for (int y = 0; y <= screen.getHeight() - targetHeight; y++) {
				// We count how many pixels were compared this round
				// to detect if this image has anything compared or is just transparent
				boolean match = true;
				int comparedPixels = 0;
				// The && match test in both loop conditions stops comparing at the first pixel
				// outside tolerance.
				for (int tx = 0; tx < targetWidth && match; tx++) {
					for (int ty = 0; ty < targetHeight && match; ty++) {
						int screenRGB = screen.getRGB(x + tx, y + ty);
						int targetRGB = targetImage.getRGB(tx, ty);

						// Check alpha channel
						int targetAlpha = (targetRGB >>> 24) & 0xFF;

						// Only pixels with alpha 255 are compared. For example, 0x80FF0000 has
						// alpha 0x80 and is skipped, so transparent areas in the PNG act as
						// wildcards.
						if (targetAlpha < 255) {
							// Skip this pixel because it's not fully opaque
							continue;
						}

						comparedPixels++;

						// Fast mode looks only at the low byte, which is blue. For example, screen
						// 0xFF102030 and image 0xFF000028 differ by 8 in blue and pass with
						// tolerance 10, even though red and green differ.
						if (compType == 0) {
							// only compare blue channel
							int screenBlue = screenRGB & 0xFF;
							int targetBlue = targetRGB & 0xFF;

							if (Math.abs(screenBlue - targetBlue) > tolerance) {
								match = false;
							}
							continue;
						} 
						else if (compType == 1) {
							// compare grayscale values
							int screenGray = ((screenRGB >> 16 & 0xFF) + (screenRGB >> 8 & 0xFF) + (screenRGB & 0xFF)) / 3;
							// Balanced mode compares the integer mean of the three channels. For
							// example, red 200, green 100 and blue 50 give 350 / 3 = 116.
							int targetGray = ((targetRGB >> 16 & 0xFF) + (targetRGB >> 8 & 0xFF) + (targetRGB & 0xFF)) / 3;

							if (Math.abs(screenGray - targetGray) > tolerance) {
								match = false;
							}
							continue;
						} 
						else if (compType == 2) {
							// Precise mode requires red, green and blue each to be within
							// tolerance on their own.
							int screenR = (screenRGB >> 16) & 0xFF;
							int screenG = (screenRGB >> 8) & 0xFF;
							int screenB = screenRGB & 0xFF;

							int targetR = (targetRGB >> 16) & 0xFF;
							int targetG = (targetRGB >> 8) & 0xFF;
							int targetB = targetRGB & 0xFF;

							// Compare each channel
							if (Math.abs(screenR - targetR) > tolerance || Math.abs(screenG - targetG) > tolerance || Math.abs(screenB - targetB) > tolerance) {
								{
									match = false;
								}
							}
							continue;
						} 
						else {
							// Invalid compType
							throw new IllegalArgumentException("Invalid compType: " + compType);
						}
					}
				}

				// A match counts only if at least one opaque pixel was compared. An
				// all-transparent image logs an error at every position, and the scan continues
				// until it ends in false.
				if (match && comparedPixels > 0) {
					Logger.get().log("Actions", Tools.getSpaces(7) + "Found match at (" + (x1 + x) + "," + (y1 + y) + ") - Clicking at (" + (x1 + x + offsetX) + "," + (y1 + y + offsetY) + ")");
					
					java.awt.Point oldPos = java.awt.MouseInfo.getPointerInfo().getLocation();
					if(OSUtils.isMacOs()) {
						// On macOS, x and y are in screenshot pixels, so they are scaled by region
						// width over screenshot width before x1 is added. The division is done in
						// double because Rectangle.getWidth returns double. For example, a
						// 300-wide region captured as 600 pixels maps x=100 to 50.
						int locationXInScreenshot = (int)(x * (physicalRegion.getWidth() / screen.getWidth()));
						int locationYInScreenshot = (int)(y * (physicalRegion.getHeight() / screen.getHeight()));
						// On this branch, InputController's modifier press and release calls wrap
						// the click. The other branch clicks without them.
						MouseUtils.setPos(x1 + locationXInScreenshot + offsetX, y1 + locationYInScreenshot + offsetY, 2);
						InputController.doPressModifiersIfRequiredAwt(robot);
						MouseUtils.click(clickType, 50, 2);
						InputController.doReleaseModifiersIfRequiredAwt(robot);
					}
					else {
						// Here the capture was taken at logical size, so the position inside it
						// adds directly. For example, a region at 100,200, a match at 30,40 and an
						// offset of 5,5 give a click at 135,245.
						MouseUtils.setPos(x1 + x + offsetX, y1 + y + offsetY, 2);
						MouseUtils.click(clickType, 50, 2);
					}
					// The pointer is moved back to where it was before the click, and the first
					// match ends the search.
					MouseUtils.setPos(oldPos.x, oldPos.y, 2);
					return true;
				}
				else if (match) {
					Logger.get().logError("Actions", "It seems that the image to search for does not have a single fully opaque pixel. Matching failed because of this.");
				}
			}
		}

		return false;
	}
}
