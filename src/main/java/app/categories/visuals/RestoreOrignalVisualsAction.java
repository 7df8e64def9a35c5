/*
 * Re-sends a button's stored visual settings to devices, for the groups the user ticks: 0 for
 * icon, 1 for text, 2 for background. The choices are kept as a string under KEY_SELECTED_OPTIONS.
 * doAction finds the page by pagePath and the button by buttonIndex, builds one JSON package per
 * property, and sends them all with a single DeviceUpdateWithPackageThread. setPagePath and
 * setButtonIndex must be called before doAction; until then the defaults are an empty path and
 * GridLocation.EMPTY.
 */
package app.categories.visuals;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class RestoreOrignalVisualsAction
extends 
BaseAction
{
	private static final long serialVersionUID = 1497797266472291150L;
	public static final String TYPE = "VISUALS_RESTORE_ORIGINAL";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(4);

	}
	
	/**
	 * Shares the key name used by other actions in this package, but here it holds the checklist
	 * selection string.
	 */
	private static final String KEY_SELECTED_OPTIONS = "kF";

	private GridLocation buttonIndex = GridLocation.EMPTY;
	private String pagePath = "";
	
	
	public RestoreOrignalVisualsAction()
	{
		setInfo("kActionType", 		TYPE);
		setInfo("kName", 				"Restore Button Visuals");
		setInfo("kMN", 			Messages.getString("Action.visuals_restore_original_button_settings"));
		setInfo("kCI", 	13);
		setInfo("kColorIndex",		17);
		setInfo("kIsEvent", 			false);
		setInfo("kIsEdit", 	false);
		setInfo("kISC", false);
		setInfo("link_ref", "");

		setInfo("orderNr", 8);
		addData(KEY_SELECTED_OPTIONS, "");
		
	}
	
	/**
	 * Every package carries its type, the button's grid coordinates and the page title, so each
	 * one can be applied to the right button on its own.
	 */
	private JSONObject createObj(String name, TemplatePage page) {
		JSONObject changeObject = new JSONObject();
		changeObject.put("type", name);
		changeObject.put("btnX", this.buttonIndex.x);
		changeObject.put("btnY", this.buttonIndex.y);
		changeObject.put("pageTitle", page.getTitle());
		return changeObject;
	}

	@Override
	public void doAction(LocalStates localStates) 
	{
		// The thread is created before validation. If any check below fails, it is never started
		// and nothing is sent.
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		updateThread.setPagePath(this.pagePath);
		
		String val = (String) getData(KEY_SELECTED_OPTIONS);
		// Rejects null, blank or comma-only selections. For example, ",," counts as nothing
		// selected.
		if(val == null || val.isBlank() || val.replace(",", "").isBlank()) {
			Logger.get().logError("Visuals", "Cannot restore the button to its original settings as no settings are selected.");
			return;
		}
		TemplatePage page = PageManager.get().getPage(this.pagePath);
		if(page == null) {
			Logger.get().logError("Visuals", "Cannot restore the button to its original settings as no Page information is present.");
			return;
		}
		// Reads the button's stored definition, which is the source of every restored value below.
		TouchObject button = page.getTouchObject(this.buttonIndex);
		if(button == null) {
			Logger.get().logError("Visuals", "Cannot restore the button to its original settings as no Button information is present.");
			return;
		}
		JSONObject obj;
		
		// A substring test is enough because the checklist only offers 0 to 2. For example, "0,2"
		// restores icon and background but not text.
		if(val.contains("0")) {
			// Icon
			obj = createObj("updateButtonIcon", page);
			// A missing or blank image name is sent as a single space, not an empty string.
			if(button.getImageName() != null && !button.getImageName().trim().isEmpty()) {
				obj.put("btnIcon", button.getImageName());
			}
			else {
				obj.put("btnIcon", " ");
			}
			updateThread.addPackage(obj);
			
			// The stretch flag goes with the icon so the restored image is laid out as it was
			// stored.
			obj = createObj("updateButtonBgStretched", page);
			obj.put("btnBgStretched", button.isIconStretched());
			updateThread.addPackage(obj);
		}
		if(val.contains("1")) {
			// Text
			obj = createObj("updateButtonTitle", page);
			obj.put("btnTitle", button.getTitle());
			// Besides telling devices, restoring text also resets the button's current title and
			// the button-text local state. Anything later in this run that reads them sees the
			// restored title.
			button.setCurrentTitle(button.getTitle());
			localStates.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_TEXT.code, button.getTitle());
			updateThread.addPackage(obj);
			
			obj = createObj("updateButtonFont", page);
			obj.put("btnFont", button.getFontFamily());
			updateThread.addPackage(obj);
			
			obj = createObj("updateButtonTextPosition", page);
			obj.put("btnTextPosition", button.getTextPosition());
			updateThread.addPackage(obj);
			
			obj = createObj("updateTextColor", page);
			// Colours are sent as packed RGB integers from getRGB.
			obj.put("btnTextColor", button.getTextColor().getRGB());
			updateThread.addPackage(obj);
			
			obj = createObj("updateButtonTextAlignment", page);
			obj.put("btnTextAlignment", button.getTextAlignment());
			updateThread.addPackage(obj);
			
			obj = createObj("updateButtonTextSize", page);
			obj.put("btnTextSize", button.getTextSize());
			updateThread.addPackage(obj);
			
			obj = createObj("updateButtonTextOffset", page);
			obj.put("btnTextOffset", button.getTextOffset());
			updateThread.addPackage(obj);
			
			obj = createObj("updateButtonHorizontalTextOffset", page);
			obj.put("btnTextHorizontalOffset", button.getTextHorizontalOffset());
			updateThread.addPackage(obj);
			
			obj = createObj("updateTextShadow", page);
			obj.put("useTextShadow", button.useTextShadow());
			updateThread.addPackage(obj);
		}
		if(val.contains("2")) {
			// Background
			obj = createObj("updateButtonBackground", page);
			// Both gradient ends, transparency and direction travel in one package so the
			// background is restored as a whole.
			obj.put("btnBgStart", button.getBackgroundColor().getRGB());
			obj.put("btnBgEnd", button.getBackgroundEndColor().getRGB());
			obj.put("btnTransparency", button.isBackgroundTransparent());
			obj.put("btnBgDir", button.getBackgroundDirection());
			updateThread.addPackage(obj);
			
			obj = createObj("updateButtonCorners", page);
			obj.put("btnHasRoundedCorners", button.hasRoundedCorners());
			updateThread.addPackage(obj);
		}
		// Started only after all selected groups are queued, so one thread carries every package.
		updateThread.start();
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) 
	{
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("RestoreOrignalVisualsAction.prefix"), false);
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("RestoreOrignalVisualsAction.option.icon")));
		options.add(new IntStringPair(1, Messages.getString("RestoreOrignalVisualsAction.option.text")));
		options.add(new IntStringPair(2, Messages.getString("RestoreOrignalVisualsAction.option.background")));
		// The checklist ids 0 to 2 are the digits doAction looks for. The callback writes the
		// selection string straight into data.
		container.addCheckList(InlineActionContainer.SECTION_END, options, (String) getData(KEY_SELECTED_OPTIONS), (val)->{updateData(KEY_SELECTED_OPTIONS, val);});
		return container;
	}


	/**
	 * Set the page path that this action is located on
	 * @param pagePath
	 */
	public void setPagePath(String pagePath)
	{
		this.pagePath = pagePath;
	}
	
	
	/**
	 * Set the index of the button that this action is located on
	 * @param buttonOriginLocation
	 */
	public void setButtonIndex(GridLocation buttonOriginLocation)
	{
		this.buttonIndex = buttonOriginLocation;
	}
}
