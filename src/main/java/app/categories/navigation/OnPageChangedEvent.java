/*
 * Defines an event entry (kIsEvent is true) whose only setting is a page path under KEY_PAGE_NAME,
 * and it is allowed only in device type code 3. getActionLayout shows a selector that opens a
 * PageSelectorStage listing pages plus a wildcard entry. The chosen path is stored through setPage
 * and read back through getPage, and doAction does nothing.
 */
package app.categories.navigation;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.pages.PagesListTypeEnum;
import app.core.pages.stages.PageSelectorStage;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.HBox;

/**
 * Event fired when the current page is changed.
 */
public class OnPageChangedEvent extends BaseAction {

	private static final long serialVersionUID = 1495643261274488450L;
	public static final String TYPE = "ON_PAGE_CHANGED_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(3);
	}

	private static final String KEY_PAGE_NAME = "kP";
	
	private DropDownMultiLevel pageChooser;

	public OnPageChangedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When current Page is changed");
		setInfo("kMN", Messages.getString("Action.utility_when_page_is_changed"));
		setInfo("kCI", 2);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		
		setInfo("link_ref", "when_page_changed");
		
		addData(KEY_PAGE_NAME, Messages.getString("GoToPageAction.select_page_option"));
	}

	@Override
	public String writeLogLine() {
		String pagepath = (String) getData(KEY_PAGE_NAME);
		return "When Page is changed to [ " + pagepath + " ]";
	}

	@Override
	public String getDescription(int type) {
		return "When Page is changed";
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public HBox getActionLayout(int radius, int primarypadding,
			int secondarypadding, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// Nothing is cached here: each call builds a new container and replaces pageChooser, so a
		// pick always updates the newest row.
		String rawPagePath = (String) getData(KEY_PAGE_NAME);
		int lastIndex = rawPagePath.lastIndexOf(File.separator);
		// "/pages/Home.tml" gives "Home"; text with no separator, such as the placeholder, is
		// shown whole.
		String prettyName = rawPagePath.substring(lastIndex + 1).replace(".tml", "");

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnPageChangedEvent.action_label_prefix"), true);
		
		pageChooser = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, prettyName, (e) -> {
			showPagesList();
		});
		
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// do nothing
	}

	private void showPagesList(){
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.
				getPrimaryColor((int)getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.
				getDarkColor((int)getInfo("kColorIndex")));
		PageSelectorStage select = new PageSelectorStage(400, 400, colorLight, colorDark, 
				PagesListTypeEnum.VIEW_FOR_PAGES_AND_WILDCARD, (pagePath) -> {
					this.pageChooser.getTextFieldPart().setText(Tools.PagePathToPageTitle(pagePath));
					this.pageChooser.fit();
					this.setPage(pagePath);
				}, null); 
		
		Tools.setLocationStageInScreen(select, 400, 400, pageChooser);
		// The dialog is always owned by MainStage.ref, whatever window shows the selector.
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	public void setPage(String selectedPage) {
		updateData(KEY_PAGE_NAME, selectedPage);
	}

	public String getPage() {
		return (String) getData(KEY_PAGE_NAME);
	}
	
}
