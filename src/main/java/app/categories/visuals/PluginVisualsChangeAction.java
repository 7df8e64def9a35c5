/*
 * Changes the look of the button that runs it from the current value of a plug-in state. The user
 * picks the plug-in state and what it changes: the button icon, the solid background colour given
 * as a hex colour text, or the background colour given as a raw ARGB number. doAction reads the
 * state's value from StateAwarenessManager and sends one update package for buttonIndex on
 * pageName through a DeviceUpdateWithPackageThread aimed at pagePath. For the icon the value is
 * the path of an image file, which is scaled down to at most 128 pixels, or base64 image data; it
 * is sent inline as base64. buttonIndex, pageName and pagePath must be set through the setters
 * before the action runs, as ExecuteFlowThread does.
 */
package app.categories.visuals;

import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;
import app.sdk.Sdk;
import app.utils.ColorUtil;
import app.utils.FileUtil;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

public class PluginVisualsChangeAction extends BaseAction {

	public static String TYPE = "PLUGIN_VISUALS_CHANGE";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Largest icon side in pixels, as for icons set from a url.
	 */
	private static final int MAX_ICON_SIZE = 128;

	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_STATE_NAME = "kPN";
	/**
	 * One of the ChangeButtonVisualsAction ids ID_ICON_FILE_CHANGE, ID_BG_COLORS and
	 * ID_BG_COLORS_RAW, stored as an Integer.
	 */
	private static final String KEY_CHANGE_TYPE = "kCT";

	private static ArrayList<IntStringPair> changeOptions = new ArrayList<>();
	static {
		changeOptions.add(new IntStringPair(ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE, Messages.getString("PluginVisualsChangeAction.change_type_button_icon")));
		changeOptions.add(new IntStringPair(ChangeButtonVisualsAction.ID_BG_COLORS, Messages.getString("PluginVisualsChangeAction.change_type_button_background_solid_color")));
		changeOptions.add(new IntStringPair(ChangeButtonVisualsAction.ID_BG_COLORS_RAW, Messages.getString("PluginVisualsChangeAction.change_type_button_background_solid_color_raw")));
	}

	private GridLocation buttonIndex = GridLocation.EMPTY;
	private String pageName = "";
	private String pagePath = "";

	/**
	 * Set by getActionLayout; the state menu writes the chosen state's name into it.
	 */
	private DropDownMultiLevel stateSelector;

	public PluginVisualsChangeAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Button Visuals by Plug-in State");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state"));
		setInfo("kCI", 13);
		setInfo("kColorIndex", 17);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "plugin_visuals_change");
		addData(KEY_STATE_ID, "");
		addData(KEY_STATE_NAME, "");
		addData(KEY_CHANGE_TYPE, ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE);
	}

	@Override
	public String writeLogLine() {
		return "[Change Button Visuals by Plug-in State] " + getStateName() + " -> "
				+ IntStringPair.getFromIntValue(getChangeType(), changeOptions).getValue();
	}

	@Override
	public void doAction(LocalStates localStates) {
		String stateId = (String) getData(KEY_STATE_ID);
		if (stateId == null || stateId.isBlank()) {
			Logger.get().logError("Visuals", "Cannot change the button visuals when no plug-in state has been chosen, skipping action");
			return;
		}

		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);
		if (state == null || state.get() == null) {
			Logger.get().logError("Visuals", "The plug-in state " + stateId + " has no value, skipping action");
			return;
		}
		String value = state.get().toString().trim();

		JSONObject changeObject = new JSONObject();
		changeObject.put("btnX", this.buttonIndex.x);
		changeObject.put("btnY", this.buttonIndex.y);
		changeObject.put("pageTitle", pageName);

		switch (getChangeType()) {
			case ChangeButtonVisualsAction.ID_BG_COLORS:
			case ChangeButtonVisualsAction.ID_BG_COLORS_RAW:
				int color;
				try {
					color = getColor(value, getChangeType() == ChangeButtonVisualsAction.ID_BG_COLORS_RAW);
				} catch (Exception e) {
					Logger.get().logError("Visuals", "The plug-in state value '" + value + "' is not a colour, skipping action");
					return;
				}
				changeObject.put("type", "updateButtonBackground");
				changeObject.put("btnBgStart", color);
				changeObject.put("btnBgEnd", color);
				changeObject.put("btnTransparency", false);
				break;
			case ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE:
			default:
				String base64Image = getBase64Icon(value);
				if (base64Image == null || base64Image.isBlank()) {
					Logger.get().logError("Visuals", "The plug-in state value is no image file or image data, skipping action");
					return;
				}
				changeObject.put("type", "updateButtonIconPermanent");
				changeObject.put("btnIcon64", base64Image);
				// The same image always gets the same name, so devices can reuse it.
				changeObject.put("imagename", "plugin_" + Integer.toHexString(base64Image.hashCode()) + ".png");
				break;
		}

		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		updateThread.setPagePath(pagePath);
		updateThread.addPackage(changeObject);
		updateThread.start();
	}

	/**
	 * A raw value is an ARGB number such as "-16711936"; any other value, or a raw value that is no
	 * number, is read as a hex colour such as "#FF00FF00".
	 */
	private int getColor(String value, boolean isRaw) {
		if (isRaw) {
			try {
				return (int) Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}
		return ColorUtil.convertAllHexFormatsToAwtColor(value);
	}

	/**
	 * An existing image file is scaled to at most MAX_ICON_SIZE on a copy in the cache folder and
	 * encoded; any other value is taken as base64 image data, with a data-url prefix removed.
	 */
	private String getBase64Icon(String value) {
		File file = new File(value);
		if (!value.isEmpty() && file.isFile()) {
			File scaled = new File(Api.getCacheFolder() + File.separator + "plugin_visual_" + System.nanoTime() + ".png");
			try {
				Thumbnails.of(file).size(MAX_ICON_SIZE, MAX_ICON_SIZE).imageType(BufferedImage.TYPE_INT_ARGB).outputFormat("png").toFile(scaled);
				return FileUtil.fileToBase64String(scaled);
			} catch (IOException e) {
				Logger.get().logError("Visuals", "Could not read the image file " + value + ": " + e.getMessage());
				return null;
			} finally {
				scaled.delete();
			}
		}
		if (value.startsWith("data:") && value.contains(",")) {
			return value.substring(value.indexOf(",") + 1);
		}
		return value;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue(getChangeType(), changeOptions), changeOptions, (newvalue) -> {
			updateData(KEY_CHANGE_TYPE, ((IntStringPair) newvalue).getKey());
		});
		stateSelector = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, getStateName(), (view) -> showPluginStatesMenu());
		return container;
	}

	private void showPluginStatesMenu() {
		MaxSizedContextMenu popup = new MaxSizedContextMenu();
		popup.setMaxHeight(500);

		// The chosen state's id is stored and its name cached, so the name still shows while its
		// plug-in is not loaded.
		popup.getItems().addAll(Sdk.get().getMenusForStatesPerPlugin(new Sdk.OnPluginMenuItemSelectionListener() {

			@Override
			public void onSelected(String id) {
				updateData(KEY_STATE_ID, id);
				String name = Sdk.get().getPrettyNameFromStateId(id);
				updateData(KEY_STATE_NAME, name != null ? name : id);
				stateSelector.setText(getStateName());
				reEvaluateErrorLabel(errorLabel);
			}
		}));

		popup.show(stateSelector.getScene().getWindow(),
				MouseInfo.getPointerInfo().getLocation().x - stateSelector.getTextFieldPart().getWidth(),
				MouseInfo.getPointerInfo().getLocation().y);
	}

	/**
	 * The plug-in's current name for the state, or the cached name when the plug-in does not know
	 * it.
	 */
	private String getStateName() {
		String result = Sdk.get().getPrettyNameFromStateId((String) getData(KEY_STATE_ID));
		if (result != null && !result.isBlank()) {
			return result;
		}
		return (String) getData(KEY_STATE_NAME);
	}

	private int getChangeType() {
		Object type = getData(KEY_CHANGE_TYPE);
		if (type instanceof Integer) {
			return (Integer) type;
		}
		return ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE;
	}

	@Override
	public boolean isValid() {
		String stateId = (String) getData(KEY_STATE_ID);
		if (stateId == null || stateId.isBlank()) {
			return false;
		}
		return super.isValid();
	}

	public GridLocation getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

}
