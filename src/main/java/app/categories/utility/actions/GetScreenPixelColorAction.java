/*
 * Reads the color of one screen pixel and stores it as text in a Value the user picked. At run
 * time doAction checks for the Pro upgrade and resolves the x and y text to integers after state
 * substitution. It falls back to the mouse position on any axis given as -1, samples the pixel
 * with an AWT Robot, and writes the formatted string either into the run's local states or through
 * StateAwarenessManager. The editor layout has two rows: the location fields, then a format list
 * and a Value selector whose choice is saved as JSON under the value key. The remaining public
 * methods let other code test, read, replace and refresh that stored Value.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.upgrades.UpgradeApi;
import app.utils.ColorUtil;
import app.utils.MouseUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class GetScreenPixelColorAction extends BaseAction  {
	
	public static String TYPE = "GET_SCREEN_PIXEL_ACTION";
	/**
	 * Integer codes of the places this action may be used; the same set is declared by the other
	 * actions here.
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
	
	/**
	 * Keys into the action's data map; coordinates are stored as strings so they can hold state
	 * placeholders that are only resolved in doAction.
	 */
	private static final String KEY_X = "kX";
	private static final String KEY_Y = "kY";
	private static final String KEY_COLOR_FORMAT = "kM";
	private static final String KEY_VAL = "kVal";
	/**
	 * Shared format choices for the list on line two; each int key is what gets stored under
	 * KEY_COLOR_FORMAT and matched by the switch in doAction.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
	static {
		options.add(new IntStringPair( 0, Messages.getString("GetScreenPixelColorAction.color_format_hex"))); //$NON-NLS-1$
		options.add(new IntStringPair( 1, Messages.getString("GetScreenPixelColorAction.color_format_rgb"))); //$NON-NLS-1$
		options.add(new IntStringPair( 2, Messages.getString("GetScreenPixelColorAction.color_format_decimals"))); //$NON-NLS-1$
		options.add(new IntStringPair( 3, Messages.getString("GetScreenPixelColorAction.color_format_integer_number")));
	}
	
	public GetScreenPixelColorAction() {
		// Required Values for all classes
		setInfo("kActionType", TYPE);
		setInfo("kName", "Get Screen Pixel Color"); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_get_screen_pixel_color")); //$NON-NLS-1$
		setInfo("kCI", 5003);
		// Others
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		// For Docs
		setInfo("link_ref", "get_screen_pixel_color");
		
		// --- ACTION VARS ---
		addData(KEY_X, "0");
		addData(KEY_Y, "0");
		addData(KEY_COLOR_FORMAT, 0);
		addData(KEY_VAL, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// check pro
		if(MultiConnectionManager.get().hasProThisSession()==false) {
			Logger.get().logError("Actions", "Could not run the Get Screen Pixel action, Pro Upgrade is required for actions using Values. If Pro upgrade active, press refresh on your mobile device.");
			UpgradeApi.showActionNotExecutedBecauseNoPro(new String[] {(String)getInfo("kMN")});
			return;
		}
		// get locations
		String xString = (String)getData(KEY_X);
		if(xString==null || xString.isEmpty()) {
			Logger.get().logError("Actions", "Cannot Get Screen Pixel Color of a none existing location (x). ");
			return;
		}
		String yString = (String)getData(KEY_Y);
		if(yString==null || yString.isEmpty()) {
			Logger.get().logError("Actions", "Cannot Get Screen Pixel Color of a none existing location (y). ");
			return;
		}
		// replace states in the locations
		String locX = StateStore.formatWithStateReplacement(xString, localStates);
		String locY = StateStore.formatWithStateReplacement(yString, localStates);
		int iX = -1;
		int iY = -1;
		try {
			iX = Integer.parseInt(locX);
			iY = Integer.parseInt(locY);
		}catch(Exception e) {
			Logger.get().logError("Actions", "Cannot Get Screen Pixel Color of a non-number existing location (x,y). ");
			return;
		}
		// -1 means "use the mouse position" for that axis only, e.g. x "-1", y "200" samples the
		// mouse's column on row 200; the position is read on the JavaFX thread through runLater
		// while this thread blocks in get().
		if(iX==-1) {
			// get mouse x
			FutureTask<Integer> futureTask = new FutureTask<>(() -> (int)MouseUtils.getPosX());
			Platform.runLater(futureTask);
			try {
				iX = futureTask.get();
			} catch (InterruptedException e) {
				Logger.get().logError("Actions", "Cannot Get Screen Pixel Color, failed to get mouse location (1). ");
				return;
			} catch (ExecutionException e) {
				Logger.get().logError("Actions", "Cannot Get Screen Pixel Color, failed to get mouse location (2). ");
				return;
			}
		}
		// Resolved separately from x, so when both are -1 the two axes are read in two separate
		// JavaFX tasks.
		if(iY==-1) {
			// get mouse y
			FutureTask<Integer> futureTask = new FutureTask<>(() -> (int)MouseUtils.getPosY());
			Platform.runLater(futureTask);
			try {
				iY = futureTask.get();
			} catch (InterruptedException e) {
				Logger.get().logError("Actions", "Cannot Get Screen Pixel Color, failed to get mouse location (1). ");
				return;
			} catch (ExecutionException e) {
				Logger.get().logError("Actions", "Cannot Get Screen Pixel Color, failed to get mouse location (2). ");
				return;
			}
		}
		int x=iX;
		int y=iY;
		
		// check variable
		Value stateValue = null;
		// The target Value is parsed before the screen is read, so a missing or unreadable
		// selection ends the run without sampling.
		try {
			stateValue = Value.fromJsonString((String)getData(KEY_VAL));
		}catch(Exception e) {
			Logger.get().logError("State System", "Cannot Get Screen Pixel Color and set to an not existing Value (01)");
			return;
		}
		if(stateValue==null) {
			Logger.get().logError("State System", "Cannot Get Screen Pixel Color and set to an not existing Value (02)");
			return;
		}
		
		// get color format
		int format = (int)getData(KEY_COLOR_FORMAT);
		Color c;
		try {
			// A new Robot is created on each run; an AWTException, thrown when the platform does
			// not allow Robot, ends the run.
			c = new Robot().getPixelColor(x, y);
		} catch (AWTException e) {
			Logger.get().logError("State System", "Cannot Get Screen Pixel Color from screen, error: "+e.getMessage());
			return;
		}
		// format color
		String resultColor = "";
		if(c!=null) {
			switch (format) {
				// HEX
				case 0:
					resultColor = ColorUtil.getHexStringFromColor(c);
					break;
				// RGB
				case 1:
					resultColor = c.getRed()+","+c.getGreen()+","+c.getBlue();
					break;
				// Decimals 0..1, double
				case 2:
					// Each channel is scaled to 0..1 as a double, e.g. red 255, green 128, blue 0
					// gives "1.0,0.5019607843137255,0.0".
					resultColor = c.getRed()/255.0+","+c.getGreen()/255.0+","+c.getBlue()/255.0;
					break;
				// Integer number (ARGB)
				case 3:
					// getRGB packs alpha into the top byte, so an opaque color prints as a
					// negative number, e.g. opaque white gives -1.
					resultColor = c.getRGB()+"";					
					break;
			}
		}
				
		try {
			// Ids containing "$local{" go to the per-run LocalStates and the rest update the
			// shared state manager; a LocalStates created here because none was passed holds the
			// result only inside this call.
			if(stateValue.getId().contains("$local{")) {
				if(localStates==null) localStates = new LocalStates();
				localStates.set(stateValue.getId(), resultColor);
			}else {
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), resultColor);
			}
			Logger.get().log("Utilities", "Found color ("+resultColor+") at "+x + ", "+ y);
		}catch(Exception e) {
			Logger.get().logError("State System", "Failed Get Screen Pixel Color"+ "Could to store in ID : "+stateValue.getId());
			Logger.get().logError("State System", "Issue: "+e.getMessage());
		}
	}
	
	/**
	 * Kept as a field so the selector window's callback can show the newly picked Value's name.
	 */
	private DropDownMultiLevel stateControl = null;
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);
		
		addLineOne(actionContainer);
		addLineTwo(actionContainer);
		
		return mainContainer;
	}

	private void addLineOne(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GetScreenPixelColorAction.label_location_prefix")); //$NON-NLS-1$
		// Edits are stored as raw text with no check here; they are only parsed when the action
		// runs.
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_X), (newvalue) ->{updateData(KEY_X, (String)newvalue);});
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_Y), (newvalue) ->{updateData(KEY_Y, (String)newvalue);});
		line.addLabel(InlineActionContainer.SECTION_END, "(" + Messages.getString("GetScreenPixelColorAction.label_location_postfix") + ")", true); //$NON-NLS-1$
		actionContainer.getChildren().add(line);
	}
	
	private void addLineTwo(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, false);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GetScreenPixelColorAction.label_using_format") //$NON-NLS-1$
				);
		// Preselects the entry whose key equals the stored format and stores the chosen entry's
		// key on change.
		line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_COLOR_FORMAT), options), options, (newvalue)->{updateData(KEY_COLOR_FORMAT, ((IntStringPair)newvalue).getKey());});
		line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("GetScreenPixelColorAction.prefex_value")); //$NON-NLS-1$
		// text
		Value stateValue = null;
		// A missing or unparsable stored value only leaves the selector label blank instead of
		// failing the layout.
		try {
			stateValue = Value.fromJsonString((String)getData(KEY_VAL));
		}catch(Exception e) {
			// no valid value selected, keep the name empty
		}
		String name = "";
		if(stateValue!=null) {
			name = stateValue.getPrettyName();
		}
		stateControl = line.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, (Event) -> showStateMenu());
		actionContainer.getChildren().add(line);
	}
	
	private void showStateMenu() {
		// The selector window is themed with this action's color index, in both its light and dark
		// shades.
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int)getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int)getInfo("kColorIndex")));

		// On a pick, the Value's JSON replaces the stored data, the selector label shows its
		// pretty name, and the error label is re-evaluated.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (stateSelected) -> {
			updateData(KEY_VAL, stateSelected.getStateObject().getJson().toString());
			String prettyName = stateSelected.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		 });
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	/**
	 * Compares ids case-insensitively; blank stored data means no reference.
	 */
	public boolean hasReferenceToValueId(Value value) {
		Value stateValue = null;
		try {
			String stateString = (String)getData(KEY_VAL);
			if(stateString==null || stateString.isBlank()) {
				return false;
			}
			stateValue = Value.fromJsonString(stateString);
			if(stateValue.getId().equalsIgnoreCase(value.getId())==false) {
				// this is not for me!
				return false;
			}
			return true;
		}catch(Exception e) {
			// the json does not transform to a Value,
			// return true so we wont change the value and things go wrong
			return true;
		}
	}
	
	/**
	 * Returns null when the stored text does not parse, so callers must check before use.
	 */
	public Value getValue() {
		try {
			return Value.fromJsonString((String)getData(KEY_VAL));
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * val must not be null because its JSON is read at once.
	 */
	public void setValue(Value val) {
		updateData(KEY_VAL, val.getJson().toString());
	}
	
	/**
	 * Looks the stored Value up by id in ValueManager and copies the registered name, type and
	 * default onto the parsed copy and stores it back with setValue; nothing happens if no Value
	 * is stored or the id is unknown.
	 */
	public void fixIntegrityValue() {
		Value v = getValue();
		if (v != null) {
			Value valInMem = ValueManager.get().getValueById(v.getId());
			if (valInMem != null) {
				// copy config stuff except values that can be runtime set
				v.setPrettyName(valInMem.getPrettyName());
				v.setType(valInMem.getType());
				v.setDefaultValue(valInMem.getDefaultValue());
				setValue(v);
			}
		}
	}
	
}
