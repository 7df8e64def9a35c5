/*
 * Builds a horizontal toolbar that shows the current page name, with buttons to open a page
 * picker, add, delete and manage pages, a preview aspect-ratio menu and, in expert mode only, a
 * page-settings window. Add, delete, manage and ratio changes go to the PageManagerListener passed
 * in by the owner, while a page chosen in the picker goes straight to MainStage.ref.setPageByPath.
 * The view's shared state is currentRatio (height divided by width) and currentPagePath. Every
 * ratio menu item updates currentRatio, calls onRatioChanged and then refreshes the orientation
 * icon. setCurrentPage must be called before the settings button is used, or the settings window
 * receives a null page.
 */
package app.core.pages;

import app.core.alert.TpPopupRatio;
import app.core.alert.TpPopupUserMessageOk;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.objects.TemplatePage;
import app.core.pages.stages.PageSelectorStage;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.pages.PageManageView;
import app.section.pages.stages.PageSettingsStage;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.Tools;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

public class PageManagerSelectorView extends HBox
{
	/**
	 * Callbacks for the toolbar buttons and the ratio menu; the view only forwards clicks and
	 * holds no page list of its own.
	 */
	public interface PageManagerListener
	{
		public void onAddClicked();
		public void onDeleteClicked();
		public void onPageSelected(String folder, String page);
		public void onManageClicked();
		
		/**
		 * Receives the new preview ratio as height divided by width, so values above 1 mean a
		 * portrait preview.
		 */
		public void onRatioChanged(double newRatio);
	}
	
	private PageManagerListener listener;
	private PageSettingsView.PageSettingsListener pageSettingsListener;
	private PageManageView pageManageView;
	
	private Button text = new Button();
	private Button btnDropDown = new Button("");
	private Button btnDelete = new Button("");
	private Button btnAdd = new Button("");
	private Button btnManage = new Button("");
	private Button btnEditPage = new Button(Messages.getString("PageManager.lbl_page_settings"));
	
	private Button btnChangeOrientation = new Button("");
	
	/**
	 * Shown as-is until setPagePath is called, because updateText only trims paths that contain a
	 * file separator.
	 */
	private String currentPagePath = "(main)";
	private final int WIDTH_SELECTOR = 300;
	private final int SIZE_BUTTON = 42;
	
	/**
	 * Shared style for the orientation button, kept so updateOrientation can swap only the
	 * background image.
	 */
	private String basePreviewToggleCss = "";
	
	/**
	 * Starts at -1 but is overwritten in the constructor from the saved preference;
	 * setDevicePreviewResolutionIfUnset treats a value still near -1 as unset.
	 */
	private double currentRatio = -1;
	
	private TemplatePage pageRef = null;
	/**
	 * Holds the last settings window opened, so updateHeightSettingsStage can resize it; it stays
	 * null until the settings button is first used.
	 */
	private PageSettingsStage pageSettingsStage = null;
	
	public PageManagerSelectorView(PageManagerListener listener, int height, PageSettingsView.PageSettingsListener pageSettingsListener, PageManageView pageManageView)
	{
		this.listener = listener;
		this.pageSettingsListener = pageSettingsListener;
		// The ratio is loaded here; the orientation icon is refreshed from it once the button
		// style has been built.
		currentRatio = Pref.get().getPreviewRatio();
		this.pageManageView = pageManageView;
		
		// Fixes every icon button at SIZE_BUTTON pixels square, with the icon centred and no focus
		// ring; each button then appends its own borders and image.
		String baseButtonCss = "-fx-pref-height: " + SIZE_BUTTON + "px;" + 
				"-fx-min-height: " + SIZE_BUTTON + "px;" + 
				"-fx-max-height: " + SIZE_BUTTON + "px;" +
				"-fx-pref-width: " + SIZE_BUTTON + "px;" + 
				"-fx-font-size: 16;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-background-radius: 0 0 0 0;" + 
				"-fx-text-fill: #ffffff;" + 
				"-fx-background-repeat: no-repeat;" + 
				"-fx-background-position: center;" + 
				"-fx-focus-color: transparent;" +
				"-fx-faint-focus-color: transparent; ";
		
		// Consumes context-menu requests so a right click on the page name opens nothing.
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> e.consume());
		text.setStyle("-fx-background-color: #2a2a2a;" + 
				"-fx-text-fill: #ffffff;" + 
				"-fx-font-size: 13;" + 
				"-fx-font-family: 'Poppins';" +
				"-fx-padding: 0 0 0 16;" + 
				"-fx-background-radius: 10 0 0 10;" +
				"-fx-border-radius: 10 0 0 10;" +
				"-fx-border-color: #666666;" +
				"-fx-border-width: 1px 0px 1px 1px;" + 
				"-fx-border-style: solid hidden solid solid;");
		
		text.setAlignment(Pos.CENTER_LEFT);
		// Clicking the page name and clicking the arrow both open the same page picker.
		text.setOnAction((arg) -> { showPageSelectorStage(); });
		text.setMnemonicParsing(false);
		
		btnDropDown.setStyle(baseButtonCss + 
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"-fx-background-insets: 0, 1, 2;" + 
				"-fx-background-color: #2a2a2a;" + 
				"-fx-background-size: 16px 16px;" +
				"-fx-border-color: #666666;" +
				"-fx-border-width: 1px 0px 1px 0px;" + 
				"-fx-border-style: solid hidden solid hidden;" +
				"-fx-background-image: url('resources/dropdownarrow.png');");
		btnDropDown.setOnAction((arg) -> { showPageSelectorStage(); });
		
		btnAdd.setStyle(baseButtonCss + 
				"-fx-border-color: #666666;" +
				"-fx-border-width: 1px;" + 
				"-fx-background-size: 18px 18px;" + 
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"-fx-background-insets: 0, 1, 2;" + 
				"-fx-background-color: #666666;" +
				"-fx-background-image: url('resources/ic_plus.png');");
		btnAdd.setOnAction((arg) -> { listener.onAddClicked(); }); 
		Tooltip tooltip = new Tooltip(Messages.getString("PageSelectorControl.tooltip.new_page_folder"));
		// A one-millisecond delay makes the tooltip appear almost at once on hover.
		tooltip.setShowDelay(new Duration(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnAdd.setTooltip(tooltip);
		
		btnDelete.setStyle(baseButtonCss + 
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"-fx-background-insets: 0, 1, 2;" + 
				"-fx-background-color: #666666;" +
				"-fx-border-color: #2a2a2a;" +
				"-fx-border-width: 0px 0px 0px 1px;" + 
				"-fx-border-style: hidden hidden hidden solid;" +
				"-fx-background-image: url('resources/bckup_delete.png');");
		btnDelete.setOnAction((arg) -> { listener.onDeleteClicked(); }); 
		tooltip = new Tooltip(Messages.getString("PageSelectorControl.tooltip.delete_current_page"));
		tooltip.setShowDelay(new Duration(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnDelete.setTooltip(tooltip);
		
		btnManage.setStyle(baseButtonCss + 
				"-fx-border-color: #2a2a2a;" + 
				"-fx-border-width: 0px 0px 0px 1px;" + 
				"-fx-border-style: hidden hidden hidden solid;" +
				"-fx-background-size: 22px 22px;" + 
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"-fx-background-insets: 0, 1, 2;" + 
				"-fx-background-color: #666666;" +
				"-fx-background-image: url('resources/icon_settings.png');" + 
				"-fx-background-radius: 0 10 10 0;");
		btnManage.setOnAction((arg) -> { listener.onManageClicked(); }); 
		tooltip = new Tooltip(Messages.getString("PageSelectorControl.tooltip.manage_pages_folder"));
		tooltip.setShowDelay(new Duration(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnManage.setTooltip(tooltip);
		
		// Pins the name button to exactly 300 by 42 pixels, so long page names do not shift the
		// other buttons.
		JavaFXUtils.setNodeExactWidth(text, WIDTH_SELECTOR);
		JavaFXUtils.setNodeExactHeight(text, SIZE_BUTTON);
		
		// The order of insertion is the left-to-right order; the rounded left edge of the name and
		// the rounded right edge of the manage button only join up in this order.
		getChildren().add(text);
		getChildren().add(btnDropDown);
		getChildren().add(btnAdd);
		getChildren().add(btnDelete);
		getChildren().add(btnManage);

		basePreviewToggleCss = baseButtonCss + 
				"-fx-border-color: #666666;" +
				"-fx-border-width: 1px 1px 1px 1px;" + 
				"-fx-border-style: solid solid solid solid;" +
				"-fx-border-radius: 10 10 10 10;" +
				"-fx-background-size: 24px 24px;" + 
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"-fx-background-insets: 0, 1, 2;" + 
				"-fx-background-color: #666666;" + 
				"-fx-background-radius: 10 10 10 10;";
		btnChangeOrientation.setStyle(basePreviewToggleCss + 
				"-fx-background-image: url('resources/phone_landscape.png');");
		updateOrientation();
		// The orientation button opens a ratio menu rather than toggling orientation directly.
		btnChangeOrientation.setOnAction((arg) -> { showMenuForAspectRatios(); });
		tooltip = new Tooltip(Messages.getString("PageSelectorControl.tooltip.change_preview_aspect_ratio"));
		tooltip.setShowDelay(new Duration(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnChangeOrientation.setTooltip(tooltip);
		
		getChildren().add(btnChangeOrientation);
		HBox.setMargin(btnChangeOrientation, new Insets(0, 0, 0, 30));
		
		// The page-settings button is created for every instance but is only added to the layout
		// in expert mode.
		if (Pref.get().isExpertMode())
		{
			btnEditPage.setStyle("-fx-pref-height: " + SIZE_BUTTON + "px;" + 
					"-fx-min-height: " + SIZE_BUTTON + "px;" + 
					"-fx-max-height: " + SIZE_BUTTON + "px;" +
					"-fx-font-size: 13;" +
					"-fx-font-family: 'Poppins';" +
					"-fx-text-fill: #ffffff;" + 
					"-fx-background-repeat: no-repeat;" + 
					"-fx-background-position: center;" + 
					"-fx-focus-color: transparent;" +
					"-fx-faint-focus-color: transparent; " + 
					"-fx-border-color: #666666;" +
					"-fx-border-width: 1px 1px 1px 1px;" + 
					"-fx-border-style: solid solid solid solid;" +
					"-fx-border-radius: 10 10 10 10;" +
					"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
					"-fx-background-insets: 0, 1, 2;" + 
					"-fx-background-color: #666666;" + 
					"-fx-background-radius: 10 10 10 10;");
			btnEditPage.setPadding(new Insets(0, 10, 0, 10));
			btnEditPage.setOnAction((arg) -> { showPageEditOptions(); });
			HBox.setMargin(btnEditPage, new Insets(0, 0, 0, 30));
			
			getChildren().add(btnEditPage);
		}
	}
	
	private void showPageEditOptions()
	{
		double startWinX = MainStage.ref.getX();
		double startWinY = MainStage.ref.getY();
		
		// A new settings window is made on each click for the page last passed to setCurrentPage,
		// and replaces the reference used for resizing.
		pageSettingsStage = new PageSettingsStage(pageRef, pageSettingsListener, pageManageView);
		// Places the window at fixed offsets from the main window's top-left corner, so it follows
		// the main window when the main window is moved.
		pageSettingsStage.setX(startWinX + 519);
		pageSettingsStage.setY(startWinY + 138);
		pageSettingsStage.initOwner(MainStage.ref);
		pageSettingsStage.show();		
	}
	
	/**
	 * Builds a new menu each time, so newly connected devices and the current ratio are always
	 * shown.
	 */
	private void showMenuForAspectRatios()
	{
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenuNonFixedWidth");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		{
			// A checked item that only displays the ratio to two decimals and has no action.
			CheckMenuItem menuCurrent = new CheckMenuItem();
			menuCurrent.setText("Current ratio: " + Tools.decimalFormatTwo.format(currentRatio));
			menuCurrent.setSelected(true);
			menu.getItems().add(menuCurrent);
			
			menu.getItems().add(new SeparatorMenuItem());
		}
		
		{
			MenuItem menuDefaultLandscape = new MenuItem();		
			menuDefaultLandscape.setText("Default Landscape (Max)");
			menuDefaultLandscape.setOnAction((e) -> { 
				// Uses the main window size minus fixed margins; for a 1366 x 768 window the ratio
				// is (768-192)/(1366-286) = 576/1080, about 0.53.
				double ratioWidth = MainStage.ref.getWidth() - 286;
				double ratioHeight = MainStage.ref.getHeight() - 192;
				currentRatio = ratioHeight / ratioWidth;						
				listener.onRatioChanged(currentRatio);
				updateOrientation(); 
			});
			menu.getItems().add(menuDefaultLandscape);
		}

		{
			MenuItem menuDefaultPortrait = new MenuItem();
			menuDefaultPortrait.setText("Default Portrait (Max)");
			menuDefaultPortrait.setOnAction((e) -> {
				// A fixed ratio of 1.5, which is height 1.5 times the width.
				currentRatio = 1.5;
				listener.onRatioChanged(1.5);
				updateOrientation();
			});
			menu.getItems().add(menuDefaultPortrait);
		}
		
		// Adds two items per connected device, one with the device's size as reported and one with
		// width and height swapped.
		for (MobileConnection m : MultiConnectionManager.get().getConnections())
		{
			double x = m.getDeviceWidth();
			double y = m.getDeviceHeight();
			
			// Labels depend on which reported side is longer; a square device gets "Portrait" on
			// both items.
			String landscapeText = (x > y ? "Landscape" : "Portrait");
			String portraitText = (y > x ? "Landscape" : "Portrait");
			
			{
				MenuItem menuLandscape = new MenuItem();		
				menuLandscape.setText(m.getDeviceName() + " " + landscapeText + " (" + x + " x " + y + ")");
				menuLandscape.setOnAction((e) -> { 				
					// For a device reporting 1080 x 1920 this gives 1920/1080, about 1.78, so
					// updateOrientation shows the portrait icon.
					currentRatio = y / x;			
					listener.onRatioChanged(currentRatio); 
					updateOrientation(); 
				});
				menu.getItems().add(menuLandscape);
			}
			
			{
				MenuItem menuPortrait = new MenuItem();		
				menuPortrait.setText(m.getDeviceName() + " " + portraitText + " (" + y + " x " + x + ")");
				menuPortrait.setOnAction((e) -> { 
					// The swapped ratio; with the same 1080 x 1920 device this is 0.5625, which is
					// below 1 and shows the landscape icon.
					currentRatio = x / y;
					listener.onRatioChanged(currentRatio);
					updateOrientation(); 
				});
				menu.getItems().add(menuPortrait);
			}		
		}
		
		menu.getItems().add(new SeparatorMenuItem());
		
		{
			MenuItem menuItemCustomRatio = new MenuItem();
			menuItemCustomRatio.setText(Messages.getString("DeviceRatio.option.custom_ratio"));
			menuItemCustomRatio.setOnAction((e) -> {			
				
				// The popup returns width and height; the ratio is stored as height over width, in
				// the same form as the menu items. Cancelling changes nothing, and an error is
				// shown in an OK-only message.
				TpPopupRatio.createAndShow(MainStage.ref, (x, y) -> {
					currentRatio = (double)y / (double)x;
					listener.onRatioChanged(currentRatio);
					updateOrientation();
				}, 
				() -> {
				}, 
				(err) -> {			
					TpPopupUserMessageOk.createAndShow(MainStage.ref, err, () -> {
					});					
				});	
			});
			menu.getItems().add(menuItemCustomRatio);
		}
		
		// Opens the menu at the current mouse position as given by MouseUtils.
		menu.show(MainStage.ref, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
	}
	
	
	/**
	 * Updates only the displayed name; it does not load or switch pages.
	 */
	public void setPagePath(String page)
	{
		currentPagePath = page;
		updateText();
	}
	
	private void updateText()
	{
		// Uses the platform separator, so a path written with a different separator is shown
		// whole.
		int last = currentPagePath.lastIndexOf(File.separator);
		String prettyName = currentPagePath;
		
		if (last > -1)
		{
			// For "folder" + separator + "home.tml" the label becomes "home"; every ".tml" in the
			// remaining name is removed.
			prettyName = currentPagePath.substring(last + 1).replace(".tml", "");
		}
		
		text.setText(prettyName);
	}
	
	/**
	 * Reads from the PageManager singleton, not from this view.
	 */
	public int getPageCount()
	{
		return PageManager.get().getPageCount();
	}
	
	public String getCurrentPagePath()
	{
		return currentPagePath;
	}
	
	public boolean pageExist(String pagePath)
	{
		if (PageManager.get().getPage(pagePath) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The picker lists pages only and opens at fixed offsets from the main window, with the
	 * current page passed in so it can be marked.
	 */
	private void showPageSelectorStage()
	{
		double startWinX = MainStage.ref.getX();
		double startWinY = MainStage.ref.getY();

		PageSelectorStage stage = new PageSelectorStage(332, 400, 
				AppThemeManager.get().getCurrentTheme().getPanelColor(),
				AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
				PagesListTypeEnum.VIEW_FOR_PAGES_ONLY,				
				(action) -> {
					// The picked path goes straight to the main stage; no listener method is
					// called and the label is not updated here.
					MainStage.ref.setPageByPath(action);
				}, currentPagePath);
		stage.setX(startWinX + 42);
		stage.setY(startWinY + 138);
		stage.initOwner(MainStage.ref);
		stage.show();
	}
	
	/**
	 * A ratio above 1 (taller than wide) shows the portrait icon; exactly 1 counts as landscape.
	 */
	private void updateOrientation()
	{
		if (currentRatio > 1)
		{
			btnChangeOrientation.setStyle(basePreviewToggleCss + "-fx-background-image: url('resources/phone_portrait.png');");
			btnChangeOrientation.setTooltip(new Tooltip(Messages.getString("Page.portrait_preview")));
		}
		else
		{
			btnChangeOrientation.setStyle(basePreviewToggleCss + "-fx-background-image: url('resources/phone_landscape.png');");
			btnChangeOrientation.setTooltip(new Tooltip(Messages.getString("Page.Landscape_preview")));			
		}
	}

	public double getPreviewRatio() 
	{
		return currentRatio;
	}

	/**
	 * Only applies the device size when no ratio has been set; a saved or chosen ratio is never
	 * overwritten.
	 */
	public void setDevicePreviewResolutionIfUnset(int width, int height) 
	{
		// A check for values below -0.995 catches the -1 start value without relying on exact
		// floating-point equality.
		if (currentRatio < -0.995)
		{
			// Runs on the JavaFX thread, because it may be called from elsewhere and it changes
			// the button's style; unlike the menu items, it does not notify the listener.
			Platform.runLater(() -> {	
				currentRatio = (double)height / (double)width;
				updateOrientation();
			});
		}		
	}

	public void setCurrentPage(TemplatePage currentPage) 
	{
		pageRef = currentPage;
	}

	/**
	 * Does nothing until a settings window has been opened at least once.
	 */
	public void updateHeightSettingsStage(int height) 
	{
		if (pageSettingsStage != null)
		{
			pageSettingsStage.setHeight(height);
		}
	}
}
