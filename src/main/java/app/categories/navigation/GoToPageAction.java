/*
 * Defines an editor action that stores one page path in its data map under KEY_PAGE_NAME and gives
 * the UI to pick it; doAction does no work, so the stored path is what other code reads through
 * getPage. The constructor seeds the path with a localized placeholder, and onDataLoaded turns
 * bare page names into .tml paths. getActionLayout builds an inline row whose selector opens a
 * PageSelectorStage that writes the pick back through setPage. The toolbox button closes the
 * editing stage and posts a DeepLink that carries the path.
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
import app.utils.Tools;

import java.io.File;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Change page.
 */
public class GoToPageAction extends BaseAction {

	private static final long serialVersionUID = -4806037936307598622L;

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

	public static final String TYPE = "GOTO_PAGE_ACTION";
	public static final String PREVIOUS_PAGE_SPECIAL = "(Previous Page)";
	private static final String KEY_PAGE_NAME = "KEY_PAGE_NAME";
	
	private DropDownMultiLevel pageChooser;
	
	public GoToPageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Go To page");
		setInfo("kColorIndex", 3);
		setInfo("kCI", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		setInfo("link_ref", "go_to_page");
		
		addData(KEY_PAGE_NAME, Messages.getString("GoToPageAction.select_page_option"));
	}
	
	@Override
	public void onDataLoaded() {
		String pagepath = (String) getData(KEY_PAGE_NAME); // "Select Page" if the action is not properly filled

		// A bare name becomes a path, so "Home" turns into File.separator + "Home.tml", which is
		// "/Home.tml" where the separator is "/"; a value that already ends in .tml after trimming
		// stays as it is, and so do the placeholder and PREVIOUS_PAGE_SPECIAL, which are compared
		// ignoring case.
		if (!pagepath.trim().endsWith(".tml")) {
			if (!pagepath.equalsIgnoreCase(Messages.getString("GoToPageAction.select_page_option"))
					&& !pagepath.equalsIgnoreCase(PREVIOUS_PAGE_SPECIAL)) {
				pagepath = File.separator + pagepath + ".tml";
				updateData(KEY_PAGE_NAME, pagepath);
			}
		}
	}

	@Override
	public String writeLogLine() {
		String pagepath = (String) getData(KEY_PAGE_NAME);
		return "Go to page [ " + pagepath + " ]";
	}

	@Override
	public void doAction(LocalStates localStates) {
		// nothing to do locally
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin,
			int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// The row is built once, and later calls return the cached container.
		if (container != null)
			return container;

		String rawPagePath = (String) getData(KEY_PAGE_NAME);
		// "/pages/Home.tml" gives "Home"; with no separator, lastIndexOf returns -1 and
		// substring(0) keeps the whole text, as with the placeholder.
		int lastIndex = rawPagePath.lastIndexOf(File.separator);
		String prettyName = rawPagePath.substring(lastIndex + 1).replace(".tml", "");

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GoToPageAction.prefix"));
		
		pageChooser = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, prettyName, (e) -> {
			showPagesList();
		});
		
		return container;
	}

	private void showPagesList(){
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.
				getPrimaryColor((int)getInfo("kColorIndex")));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.
				getDarkColor((int)getInfo("kColorIndex")));
		
		// The selector has to be in a scene here; the dialog is owned by the selector's window if
		// that is a Stage, and by MainStage.ref otherwise.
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
		updateData(KEY_PAGE_NAME, selectedPage);
	}

	public String getPage() {
		return (String) getData(KEY_PAGE_NAME);
	}

	@Override
	public Node getToolBoxCore() {
		HBox toolbox = new ToolboxBuilder(this)
				.addVisibilityToggle()
				.addDocsLinkIfPresent()
				.addRun()
				.addCustomButton("Show in Desktop", "toolbox_icon_leave.png", (iv, t) -> {
					// Only a TouchButtonStage reacts; with unsaved changes the user must answer
					// Yes, and the DeepLink is always posted after the stage is discarded and
					// closed.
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
	
}
