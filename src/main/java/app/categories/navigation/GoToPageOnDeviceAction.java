/*
 * Defines an editor action that holds a page path under KEY_PAGE_PATH and a device id under
 * KEY_DEVICE_ID, and both are edited in one inline row; doAction does no work. The page comes from
 * a PageSelectorStage that writes back through setPage, and the device id comes from a free text
 * field. There is no onDataLoaded step, so the path is kept exactly as it was picked or loaded.
 * getDeviceId fills state values into the stored id at run time, and the toolbox button posts a
 * DeepLink for the page after it closes the editing stage.
 */
package app.categories.navigation;

import app.core.alert.MessageUtil;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.objects.DeepLink;
import app.core.objects.LocalStates;
import app.core.pages.PagesListTypeEnum;
import app.core.pages.stages.PageSelectorStage;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Change page on remote device.
 */
public class GoToPageOnDeviceAction extends BaseAction {

	private static final long serialVersionUID = -4806037937177598622L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		// device types this action is allowed in
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final String TYPE = "GOTO_PAGE_ON_DEVICE_ACTION";
	public static final String PREVIOUS_PAGE_SPECIAL = "(Previous Page)";
	private static final String KEY_PAGE_PATH = "kPP";
	private static final String KEY_DEVICE_ID = "kDI";
	
	private DropDownMultiLevel pageChooser;

	public GoToPageOnDeviceAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Go To Page on Device");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_on_device_go_to_page"));
		setInfo("kColorIndex", 3);
		setInfo("kCI", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		setInfo("link_ref", "on_device_go_to_page");
		
		addData(KEY_PAGE_PATH, Messages.getString("GoToPageAction.select_page_option"));
		addData(KEY_DEVICE_ID, "");
	}

	@Override
	public String writeLogLine() {
		String pagepath = (String) getData(KEY_PAGE_PATH);
		String deviceid = (String) getData(KEY_DEVICE_ID);
		return "Go to page [ " + pagepath + " ] on device [ " + deviceid + " ]";
	}

	@Override
	public void doAction(LocalStates localStates) {
		// do nothing (local)
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin,
			int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// The row is built once, and later calls return the cached container together with its
		// selector and text field.
		if (container != null)
			return container;

		String rawPagePath = (String) getData(KEY_PAGE_PATH);
		// The display name is the text after the last separator with every ".tml" removed, so
		// "/pages/Home.tml" becomes "Home"; the placeholder has no separator and shows in full.
		int lastIndex = rawPagePath.lastIndexOf(File.separator);
		String prettyName = rawPagePath.substring(lastIndex + 1).replace(".tml", "");

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GoToPageAction.prefix"));
		
		pageChooser = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, prettyName, (e) -> {
			showPagesList();
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("GoToPageOnDeviceAction.prefix_device_id"));
		// Every edit is stored as raw text; state references in it are only resolved when
		// getDeviceId is called.
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_DEVICE_ID), (newvalue) -> {
			updateData(KEY_DEVICE_ID, (String)newvalue);
		});
		
		return container;
	}
	
	private void showPagesList(){
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.
				getPrimaryColor((int)getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.
				getDarkColor((int)getInfo("kColorIndex")));
		
		// The dialog is owned by the selector's window when that window is a Stage, and by
		// MainStage.ref otherwise; getScene() is only non-null once the selector is shown.
		Window w = pageChooser.getScene().getWindow();
		Stage parent = MainStage.ref;
		if(w instanceof Stage) {
			parent = (Stage) w;
		}
		
		PageSelectorStage select = new PageSelectorStage(400, 400, colorLight, colorDark, 
				PagesListTypeEnum.VIEW_FOR_PAGES_AND_SPECIALS, (pagePath) -> {
					this.pageChooser.getTextFieldPart().setText(Tools.PagePathToPageTitle(pagePath));
					this.pageChooser.fit();
					this.setPage(pagePath);
				}, null); 
		
		Tools.setLocationStageInScreen(select, 400, 400, pageChooser);
		select.initOwner(parent);
		select.show();
	}

	public void setPage(String selectedPage) {
		updateData(KEY_PAGE_PATH, selectedPage);
	}

	public String getPage() {
		return (String) getData(KEY_PAGE_PATH);
	}


	@Override
	public Node getToolBoxCore() {
		HBox toolbox = new ToolboxBuilder(this)
				.addVisibilityToggle()
				.addDocsLinkIfPresent()
				.addRun()
				.addCustomButton("Show in Desktop", "toolbox_icon_leave.png", (iv, t) -> {
					// Nothing happens outside a TouchButtonStage; if the stage has unsaved
					// changes, the stage is closed and the link posted only after the user
					// confirms with Yes.
					Window w = iv.getScene().getWindow();
					if(w instanceof TouchButtonStage) {
						TouchButtonStage stage = (TouchButtonStage) w;
						if(stage.isNotSaved()) {
							if(MessageUtil.showYesNoMessage(Messages.getString("Toolbox.message_you_have_not_saved_changes"))) {
								stage.discardAndClose();
								PubSub.get().post(new DeepLink(1001, getPage()));
							}
						} else {
							stage.discardAndClose();
							PubSub.get().post(new DeepLink(1001, getPage()));
						}
					}
				})
				.build();
		return toolbox;
	}
	
	public String getDeviceId(LocalStates ls) {
		// The stored text is passed through StateStore.formatWithStateReplacement with the given
		// LocalStates, and the raw text in the data map is left unchanged.
		return StateStore.formatWithStateReplacement((String)getData(KEY_DEVICE_ID), ls);
	}
	
}
