/*
 * Builds a fixed-width page-settings panel for one TemplatePage with four icon-only tabs: grid,
 * background, auto-navigation and graphic upgrades. The constructor builds every tab and then
 * copies the page's stored values into the controls with updateVisuals. During that step
 * isLoadingView is raised, so the forwarding handlers stay silent. After that, every user edit
 * goes to the PageSettingsListener as a callback, and the shown code only reads from pageRef.
 * Switching tabs swaps the tab icons and resizes the panel, and the new size is reported through
 * onResize.
 */
package app.core.pages;

import app.core.objects.IntStringPair;
import app.core.objects.TemplatePage;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.ControlUtil;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.pages.PageManageView;
import app.section.pages.autonav.processlist.ProcInfoListStage;
import app.section.pages.msg.PageSettingsDissmisableStateChangeMsg;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ColorUtil;
import app.utils.DebugTools;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * VBox whose width is fixed to the constructor's preferred width, while its height changes with
 * the selected tab; the nested PageSettingsListener interface is the only way its edits leave the
 * view.
 */
public class PageSettingsView extends VBox {
	/**
	 * Panel heights in pixels for each tab on non-Linux systems; switchPageSettings applies the
	 * one for the selected tab to both the tab pane and this view.
	 */
	private static final int PANEL_HEIGHT_GRIDSETTINGS = 350;
	private static final int PANEL_HEIGHT_BACKGROUNDSETTINGS = 220;
	private static final int PANEL_HEIGHT_AUTOPAGENAVSETTINGS = 420;
	private static final int PANEL_HEIGHT_GUSETTINGS = 310;
	/**
	 * On Linux this one height is used for every tab. Elsewhere it is also used for the
	 * graphic-upgrade tab when it is reselected while a real upgrade is chosen.
	 */
	public static final int PANEL_HEIGHT_LINUX = 520;
	private TabPane optionsTabPane;
	private VBox containerBackgroundSettings;
	private ScrollPane graphicUpgradeScrollContainer;
	private VBox containerPageNavigations;
	private VBox containerPageGraphicUpgrades;
	private VBox containerGridSettings;
	private VBox upgradeOptionsContainer;
	private Tab tabGrid;
	private Tab tabBg;
	private Tab tabNav;
	private Tab tabGu;
	private ComboBox<String> guPack;
	private ColorPicker colorPickerBackground;
	private ValueSpinner gridFirst;
	private ValueSpinner gridSecond;
	private ValueSpinner pageBorderMargin;
	private ValueSpinner buttonsMargin;
	private Switch growButtons;
	private Switch groupButtons;
	private Switch cbHoldPageNavigation;
	private ComboBox<String> cbAutoPageActivationOption;
	private TextField tfPageActivationToken;
	private ComboBox<IntStringPair> pageTypeSelector;
	/**
	 * Each tab has two icons: switchPageSettings puts the "Normal" one on the selected tab and the
	 * "Dark" one on the others. The grid tab starts with its Normal icon because it is the first
	 * tab and is selected initially.
	 */
	private ImageView iconGridNormal = new ImageView(ImagePool.get().getImage("ic_option_grid.png", 16, 16));
	private ImageView iconGridDark = new ImageView(ImagePool.get().getImage("ic_option_grid_dark.png", 16, 16));
	private ImageView iconBgNormal = new ImageView(ImagePool.get().getImage("ic_option_bg.png", 16, 16));
	private ImageView iconBgDark = new ImageView(ImagePool.get().getImage("ic_option_bg_dark.png", 16, 16));
	private ImageView iconNavNormal = new ImageView(ImagePool.get().getImage("ic_option_nav.png", 16, 16));
	private ImageView iconNavDark = new ImageView(ImagePool.get().getImage("ic_option_nav_dark.png", 16, 16));
	private ImageView iconGuNormal = new ImageView(ImagePool.get().getImage("ic_option_gu.png", 16, 16));
	private ImageView iconGuDark = new ImageView(ImagePool.get().getImage("ic_option_gu_dark.png", 16, 16));
	
	/**
	 * Index of the last tab whose selection handler ran (0 grid, 1 background, 2 navigation, 3
	 * graphic upgrades); the guPack listener resizes the panel only when this is 3.
	 */
	private int currentTabSelection = 0;
	private PageSettingsListener listener = null;
	private TemplatePage pageRef = null;
	private PageManageView pageManageView;
	private Stage parentStage = null;
	/**
	 * Replaced by the constructor argument and used to size inner controls; for example, with 260
	 * the right-section controls get 235, the navigation dropdown 225 and the upgrade dropdown
	 * 200.
	 */
	private int customWidth = 260;
	/**
	 * True while controls are filled from the page in the constructor; the handlers that forward
	 * to the listener check it, so programmatic setValue and setState calls are not reported as
	 * user edits.
	 */
	private AtomicBoolean isLoadingView = new AtomicBoolean(false);
	/**
	 * Order matters here. The flag is raised before the tabs are built and filled, so neither the
	 * initial control values nor the page's values reach the listener. updateVisuals must run
	 * after addOptionsTab because it writes into controls created there.
	 */
	public PageSettingsView(TemplatePage page, int preferedWidth, PageSettingsListener listener,
			 PageManageView pageManageView, Stage parentStage) {
		this.listener = listener;
		this.pageRef = page;
		this.customWidth = preferedWidth;
		this.pageManageView = pageManageView;
		this.parentStage = parentStage;
		this.getStyleClass().add("panel");
		this.setStyle(AppThemeManager.get().getCurrentColorScheme());
		this.setPrefWidth(preferedWidth);
		this.setMaxWidth(preferedWidth);
		this.setMinWidth(preferedWidth);
		
		
		isLoadingView.set(true);
		addOptionsTab();
		updateVisuals(pageManageView);
		isLoadingView.set(false);
	}

	/**
	 * Creates a non-closable tab that shows only an icon, with its title as a tooltip, appends it
	 * to the parent and returns it for later icon swaps.
	 */
	private Tab createTabAndAdd(TabPane parent, ImageView icon, String title, 
	        EventHandler<Event> event) {
        Tab tab = new Tab();
        tab.setClosable(false);
        tab.setGraphic(icon);
        // The handler runs whenever this tab's selected state changes, which in JavaFX includes
        // the tab losing selection as well as gaining it.
        tab.setOnSelectionChanged(event);
        Tooltip tooltip = new Tooltip(title);
        // Near-immediate tooltip, because the icon is the tab's only visible label.
        tooltip.setShowDelay(Duration.millis(1));
        tab.setTooltip(tooltip);
        parent.getTabs().add(tab);
        return tab;
	}
	/**
	 * Tabs are added in index order 0 to 3, matching the numbers each handler stores in
	 * currentTabSelection and passes to switchPageSettings; each tab's content is built once here.
	 */
	private void addOptionsTab() {
		optionsTabPane = new TabPane();
		optionsTabPane.getStyleClass().add("OptionsTabPane");
		optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
        tabGrid = createTabAndAdd(optionsTabPane, iconGridNormal,
                     Messages.getString("TouchObjectFrame.Label_grid_settings"),
                     (event) -> {
            currentTabSelection = 0;
            switchPageSettings(0);
        });
        tabGrid.setContent(addPagePropertyGridSettings());
       
        tabBg = createTabAndAdd(optionsTabPane, iconBgDark, 
                     Messages.getString("TouchObjectFrame.Label_background_settings"),
                     (event)-> {
            currentTabSelection = 1;
            switchPageSettings(1);
        });
        tabBg.setContent(addPagePropertyBackgroundSettings());
        
        tabNav = createTabAndAdd(optionsTabPane, iconNavDark, 
                     Messages.getString("TouchObjectFrame.Label_navigation_settings"),
                     (event) -> {
            currentTabSelection = 2;
            switchPageSettings(2);
       });
       tabNav.setContent(addPagePropertyNavigations());
       
       tabGu = createTabAndAdd(optionsTabPane, iconGuDark,
                     Messages.getString("TouchObjectFrame.Label_page_graphic_upgrades"),
                     (event) -> {
               currentTabSelection = 3;
               switchPageSettings(3);
       });
       tabGu.setContent(addPagePropertyGraphicUpgrades());
	        
		this.getChildren().add(optionsTabPane);
		
		// The starting height matches the grid tab, which is selected first: 520 on Linux,
		// otherwise 350, without the extra 50 that switchPageSettings adds for the layout
		// selector.
		if(OSUtils.isLinuxOs()) {
			JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_LINUX);
			JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_LINUX);		}
		else {
		JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_GRIDSETTINGS);
		JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_GRIDSETTINGS);
		}
		
	}

	/**
	 * Runs one block per tab index. The matching tab gets its Normal icon, sets the exact height
	 * of both the tab pane and this view, and reports it through onResize; every other tab gets
	 * its Dark icon. An index outside 0 to 3 only darkens all icons. Nothing happens while
	 * tabGrid, tabBg or tabGu is still unassigned, such as for a selection event that arrives
	 * while addOptionsTab is still adding tabs.
	 */
	protected void switchPageSettings(int index) {
		if (tabGrid != null && tabBg != null && tabGu != null) {
			if (index == 0) {
				tabGrid.setGraphic(iconGridNormal);
				// On Linux every tab uses the single 520 height instead of its own.
				if(OSUtils.isLinuxOs()) {
					JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_LINUX);
					JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_LINUX);	
					if(listener != null) {
						listener.onResize(customWidth, PANEL_HEIGHT_LINUX);
					}
				}
				else {
					// extra room for the page layout type selector
					if(DebugTools.isEnabledFreeformPageLayout()) {
						JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_GRIDSETTINGS + 50);
						JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_GRIDSETTINGS + 50);
					} else {
						JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_GRIDSETTINGS);
						JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_GRIDSETTINGS);
					}
					if(listener != null) {
						listener.onResize(customWidth, DebugTools.isEnabledFreeformPageLayout()
								? PANEL_HEIGHT_GRIDSETTINGS + 50 : PANEL_HEIGHT_GRIDSETTINGS);
					}
				}
			} else {
				tabGrid.setGraphic(iconGridDark);
			}
			if (index == 1) {
				tabBg.setGraphic(iconBgNormal);
				if(OSUtils.isLinuxOs()) {
					JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_LINUX);
					JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_LINUX);	
					if(listener != null) {
						listener.onResize(customWidth, PANEL_HEIGHT_LINUX);
					}
				}
				else {
					// Background tab on other systems: 220 for both nodes and in the onResize
					// report.
					JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_BACKGROUNDSETTINGS);
					JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_BACKGROUNDSETTINGS);
					if(listener != null) {
						listener.onResize(customWidth, PANEL_HEIGHT_BACKGROUNDSETTINGS);
					}
				}
			} else {
				tabBg.setGraphic(iconBgDark);
			}
			if (index == 2) {
				tabNav.setGraphic(iconNavNormal);
				if(OSUtils.isLinuxOs()) {
					JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_LINUX);
					JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_LINUX);	
					if(listener != null) {
						listener.onResize(customWidth, PANEL_HEIGHT_LINUX);
					}
				}
				else {
					// Navigation tab on other systems: 420, the tallest of the per-tab heights.
					JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_AUTOPAGENAVSETTINGS);
					JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_AUTOPAGENAVSETTINGS);
					if(listener != null) {
						listener.onResize(customWidth, PANEL_HEIGHT_AUTOPAGENAVSETTINGS);
					}
				}
			} else {
				tabNav.setGraphic(iconNavDark);
			}
			if (index == 3) {
				tabGu.setGraphic(iconGuNormal);
				if(OSUtils.isLinuxOs()) {
					JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_LINUX);
					JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_LINUX);				
					if(listener != null) {
						listener.onResize(customWidth, PANEL_HEIGHT_LINUX);
					}
				}
				else {
					// The height depends on the chosen upgrade. A non-blank value other than "No
					// Upgrade" (case-insensitive) gets 520 to fit the upgrade's options, and
					// anything else gets 310. guPack must hold a non-null value here; with a page
					// given, updateVisuals sets it to an upgrade title or an empty string.
					if(!guPack.getValue().equalsIgnoreCase("No Upgrade") && 
						!guPack.getValue().isBlank()) {
						JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_LINUX);
						JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_LINUX);				
						if(listener!=null) {
							listener.onResize(customWidth, PANEL_HEIGHT_LINUX);
						}
					}
					else {
						JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_GUSETTINGS);
						JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_GUSETTINGS);
						if(listener != null) {
							listener.onResize(customWidth, PANEL_HEIGHT_GUSETTINGS);
						}
					}
				}
			} else {
				tabGu.setGraphic(iconGuDark);
			}
		}
	}

	/**
	 * Builds the grid tab: an optional layout selector, a columns-by-rows spinner pair, grow and
	 * group switches and two margin pickers. Each control forwards its change only when a listener
	 * is set and isLoadingView is false.
	 */
	private VBox addPagePropertyGridSettings() {
		containerGridSettings = new VBox(10);
		containerGridSettings.setPadding(new Insets(10, 0, 20, 0));
		
		Label title = new Label(Messages.getString("TouchObjectFrame.Label_grid_settings"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		containerGridSettings.getChildren().add(title);
		
		if(DebugTools.isEnabledFreeformPageLayout()) {
			// Starts the selector on the option whose int value is 0; updateVisuals then replaces
			// it with the page's own layout type.
			IntStringPair pageData = IntStringPair.getFromIntValue(0, TemplatePage.pageLayoutOptions);
			// Width is customWidth less 25, the same inset used by the other right-section
			// controls in this tab.
			pageTypeSelector = ControlUtil.addLabeledIntStringComboBoxForRightSections(containerGridSettings, 
					customWidth-25, true, 
					Messages.getString("PageSettings.page_layout_type_title"), 
					TemplatePage.pageLayoutOptions, 
					pageData, 
					(observable, oldValue, newValue) -> {
				if(listener != null) {
					if(!isLoadingView.get()) {
						listener.onPageLayoutChange(oldValue, newValue);
					}
				}
			});
		}
		
		// Row made of the column spinner, an "x" label and the row spinner, led by a zero-width
		// label that only adds one 10 px spacing gap before the first spinner.
		final HBox gridBox = new HBox();

		gridBox.setSpacing(10);
		final Label empty = new Label("");
		JavaFXUtils.setNodeExactWidth(empty,0);
		final Label cross = new Label("x");
		cross.getStyleClass().add("whiteLabel");
		cross.setAlignment(Pos.CENTER);
		cross.setPrefWidth(51);
		HBox.setMargin(cross, new Insets(4,0,0,0));
		
		// spanCols and spanRows are only starting arguments for the spinners; updateVisuals
		// overwrites the shown values with the page's columns and rows.
		final int spanCols = 4;
		gridFirst = new ValueSpinner(1, 15, 1, spanCols);
		// The lambda's second argument is passed as the listener's old value and its first as the
		// new one. Both spinners go along, so the receiver sees columns and rows together.
		gridFirst.setListener((newValue, oldValue)->{
			if(listener != null) {
				if(!isLoadingView.get()) {
					listener.onGridColumnsChanged((int) oldValue, (int) newValue, gridFirst, gridSecond);
				}
			}
		});
		gridFirst.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), 
				AppThemeManager.get().getCurrentTheme().getAccentColor());

		
		final int spanRows = 2;
		gridSecond = new ValueSpinner(1, 15, 1, spanRows);
		gridSecond.setListener((newValue, oldValue)->{
			if(listener != null) {
				if(!isLoadingView.get()) {
					listener.onGridRowsChanged((int) oldValue, (int) newValue, gridFirst, gridSecond);
				}
			}
		});
		gridSecond.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), 
				AppThemeManager.get().getCurrentTheme().getAccentColor());
		
		gridBox.getChildren().addAll(empty,gridFirst,cross,gridSecond);
		
		
		// The 30 px bottom margin separates the spinner row from the switches below.
		VBox.setMargin(gridBox, new Insets(10, 0, 30, 0));
		containerGridSettings.getChildren().add(gridBox);
		
		//switch grow buttons
		growButtons = ControlUtil.addLabeledSwitchForRightSections(containerGridSettings, 
				customWidth-25, Messages.getString("MainStage.page_settings_grow_buttons"),
				(isOn)->{
			
			// Reports the switch's new state, but only after construction has finished.
			if(listener != null) {
				if(!isLoadingView.get()) {
					listener.onSwitchGrowButtons(isOn);
				}
			}
		});
		
		// switch group buttons
		groupButtons = ControlUtil.addLabeledSwitchForRightSections(containerGridSettings, 
				customWidth-25, Messages.getString("MainStage.page_settings_group_buttons"),
				(isOn)->{
			if(listener != null) {
				if(!isLoadingView.get()) {
					listener.onSwitchGroupButtons(isOn);
				}
			}
		});
		
		// page border 	
		pageBorderMargin = ControlUtil.addLabeledNumberPickerForRightSections(
				containerGridSettings, Messages.getString("MainStage.Label_field_margin"), 
				customWidth-25, 
				0, 20, 
				1,
				0, 1,
				(value, oldValue) ->{
			// Same reordering as the grid spinners: the picker's callback gives (value, oldValue)
			// and the listener receives (oldValue, value).
			if(listener != null) {
				if(!isLoadingView.get()) {
					listener.onBorderMarginsChanged((int) oldValue, (int) value);
				}
			}
		});
		// The same theme pair of panel-control and accent colors is applied to all four numeric
		// controls after they are created.
		pageBorderMargin.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), 
				AppThemeManager.get().getCurrentTheme().getAccentColor());
		
		//button spacing
		buttonsMargin = ControlUtil.addLabeledNumberPickerForRightSections(
				containerGridSettings, Messages.getString("MainStage.Label_button_space"), 
				customWidth-25, 
				0, 120, 
				1,
				1, 4, 
				(value, oldValue)->{
					if(listener != null) {
						if(!isLoadingView.get()) {
							// The picker itself is also passed, so the receiver has the control
							// along with the old and new spacing.
							listener.onButtonMarginsChanged((int) oldValue, (int) value, buttonsMargin);
						}						
					}		
				});		
		buttonsMargin.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), 
				AppThemeManager.get().getCurrentTheme().getAccentColor());
		
		return containerGridSettings;		
	}

	/**
	 * Wraps the background controls in their own container, kept in containerBackgroundSettings.
	 */
	private VBox addPagePropertyBackgroundSettings() {
		containerBackgroundSettings = new VBox();
		containerBackgroundSettings.getChildren().add(getVboxBackgroundSettings());				
		return containerBackgroundSettings;
	}

	/**
	 * Builds the background tab content: a color picker and a row of two action buttons. Both
	 * report to the listener only when one is set and no loading is in progress.
	 */
	private VBox getVboxBackgroundSettings() {
		final VBox box = new VBox(10);
		box.setPadding(new Insets(10, 0, 20, 0));

		Label title = new Label(Messages.getString("TouchObjectFrame.Label_background_settings"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		box.getChildren().add(title);

		// Color picker
		colorPickerBackground= ControlUtil.addLabeledColorPickerForRightSections(box, 
				customWidth - 30, Messages.getString("General.color"), (event) -> {
			// Before the color is reported, a PageSettingsDissmisableStateChangeMsg(true) is
			// posted on the PubSub bus. The onHidden handler below posts the same message with no
			// listener or loading check.
			if (listener != null) {
				if(!isLoadingView.get()) {
					PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true));
					listener.onBackgroundColorChanged(colorPickerBackground.getValue());
				}
			}
		},parentStage);		

		colorPickerBackground.setOnHidden((event)->{
			PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true));
		});
		
		// background image actions

		final ArrayList<String> imageActions = new ArrayList<>();
		imageActions.add(Messages.getString("Button.Change_background"));
		imageActions.add(Messages.getString("Button.Remove_Background"));
		ControlUtil.addTextButtonCollection(box, 10, Messages.getString("General.actions"),
				240, 165, imageActions, 1, (selectedIndex, btn) -> {
					// Button indexes follow the order of imageActions: 0 is change, 1 is remove,
					// and any other index is ignored.
					switch (selectedIndex) {
					case 0:
						// check if pro upgrade is purchased or trial is active
						int upgradeResult = UpgradePopup.showWarning(
								2,
								ProUpgradeModel.getProUpgradeWarningInfo(
										ProUpgradeModel.getOptionIdForChangeBackgroundWallpaper())
										.setDetailedMessage(Messages.getString("ProUpgrade.msg_page_wallpaper_needs_pro")),
										false, false);
						// The file chooser opens only when the upgrade popup returns
						// RESULT_CONTINUE; any other result ends the action and nothing is
						// reported.
						if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
							// The chooser starts in the last background folder when that path
							// still exists, otherwise in its default folder. This method does not
							// store the chosen file's folder back into the preference.
							String lastPath = Pref.get().getLastPathBackground();
							final FileChooser fileChooser = new FileChooser();
							fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
							// The only filter offered is jpg and png.
							fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
									Messages.getString("General_open_file_jpg_png"), "*.jpg", "*.png"));

							final File lastpath = new File(lastPath);
							if (lastpath.exists())
								fileChooser.setInitialDirectory(lastpath);
							// The dialog is owned by MainStage.ref, not by parentStage. A
							// cancelled dialog returns null, and nothing is reported.
							final File chosenFile = fileChooser.showOpenDialog(MainStage.ref);
							if (chosenFile != null) {
								if(listener != null) {
									if(!isLoadingView.get()) {
										listener.onBackgroundImageFileChanged(chosenFile);
									}
								}
							}
						}
						break;
					// Removal is reported straight away, with no confirmation and no upgrade
					// check.
					case 1:
						if(listener != null) {
							if(!isLoadingView.get()) {
								listener.onBackgroundImageFileRemoved();
							}
						}
						break;
					default:
						break;

					}
				});

		return box;		
	}

	/**
	 * Builds the auto-navigation tab: an explanation, the activation type dropdown, an activation
	 * token field, a switch that blocks navigation on this page, and a button that opens the
	 * process list.
	 */
	private VBox addPagePropertyNavigations() {
		containerPageNavigations = new VBox();
		final Label title = new Label(Messages.getString("TouchObjectFrame.Label_navigation_settings"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		containerPageNavigations.getChildren().add(title);
		VBox.setMargin(title, new Insets(10,0,0,0));
		
		final Label lbl = new Label(
				Messages.getString("MainStage.Label_explanation_page_navigation_when_process_is_active"));
		lbl.getStyleClass().add("whiteLabel");
		lbl.setWrapText(true);
		lbl.setStyle("-fx-padding: 10 10 10 10;");
		containerPageNavigations.getChildren().add(lbl);
		
		cbAutoPageActivationOption = new ComboBox<String>();
		cbAutoPageActivationOption.getStyleClass().add("panelDropDown");
		cbAutoPageActivationOption.setStyle(AppThemeManager.get().getCurrentColorScheme());
		cbAutoPageActivationOption.setPrefWidth(customWidth-35);
		cbAutoPageActivationOption.setMaxWidth(customWidth-35);
		cbAutoPageActivationOption.setMinWidth(customWidth-35);
		// Items are added in a fixed order: none, default, by filename, and then by window title
		// only on Windows or Linux. The page's type is selected by its text, so it must match one
		// of these localized strings.
		cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_none"));
		cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_default_to_go_to"));
		cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_by_filename"));
		if(OSUtils.isWindowsOs() || OSUtils.isLinuxOs()) {
			cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_by_window_title"));
		}
		// The value is set before the selection listener is attached, so this first value is never
		// reported, even without the loading flag.
		if (pageRef != null) {
			cbAutoPageActivationOption.setValue(pageRef.getActivationTypeString());
		}
		// The listener watches the selection model's selected item. The combo box is passed along
		// with the old and new texts.
		cbAutoPageActivationOption.getSelectionModel().selectedItemProperty().addListener(
				(options, oldValue, newValue) -> {
					if(listener != null) {
						if(!isLoadingView.get()) {
							listener.onAutoNavTypeChanged(oldValue, newValue, cbAutoPageActivationOption);
						}
					}
				});
		containerPageNavigations.getChildren().add(cbAutoPageActivationOption);
		VBox.setMargin(cbAutoPageActivationOption, new Insets(0, 0, 0, 10));


		// Overrides paste so that, after super.paste() inserts the text, the whole resulting field
		// text is also reported as a paste. The text property listener below fires first for the
		// same change, so one paste produces a change callback followed by a paste callback.
		tfPageActivationToken = new TextField() {
			@Override
			public void paste() {
				super.paste();
				if(listener != null) {
					if(!isLoadingView.get()) {
						listener.onAutoNavPageActivationTokenPasted(tfPageActivationToken.getText());					
					}
				}
			}
		};
		tfPageActivationToken.getStyleClass().add("StandardTextfield");
		tfPageActivationToken.setMaxWidth(customWidth-35);
		containerPageNavigations.getChildren().add(tfPageActivationToken);
		VBox.setMargin(tfPageActivationToken, new Insets(10, 0, 0, 10));
		// As with the dropdown, the stored token is set before the text listener exists, so it is
		// not reported.
		if (pageRef != null) 
			tfPageActivationToken.setText(pageRef.getActivationToken());		
		tfPageActivationToken.textProperty()
				.addListener((observable, oldValue, newValue) -> {
					if(listener != null) {
						if(!isLoadingView.get()) {
							listener.onAutoNavPageActivationTokenChanged(oldValue, newValue);
						}
					}
				});

		// hold page navigations on this page
		final HBox textSizeBox = new HBox();
		final Label lblTextSize = new Label(Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page"));
		lblTextSize.getStyleClass().add("StandardLabel");
		lblTextSize.setWrapText(true);
		// The label width leaves 60 px of the row for the switch; with a panel width of 260 the
		// label gets 175 px and wraps inside that.
		JavaFXUtils.setNodeExactWidth(lblTextSize, customWidth -25 - 60);
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(4,10,0,10));
		// The handler reads the switch's current state instead of the event, and passes it as the
		// page's block-navigation flag.
		cbHoldPageNavigation = new Switch((event) -> {
			if(listener != null) {
				if(!isLoadingView.get()) {
					listener.onAutoNavPageDisablePageNavForPage(cbHoldPageNavigation.getState());
				}
			}				
		});
		
		HBox.setMargin(cbHoldPageNavigation, new Insets(8,0,0,0));
		textSizeBox.getChildren().add(cbHoldPageNavigation);
		
		containerPageNavigations.getChildren().add(textSizeBox);
		VBox.setMargin(textSizeBox, new Insets(24,0,0,0));

		// show list of processes
		final Button showProcesses = new Button(Messages.getString("AutoNavigation.show_processes_button_label"));
		showProcesses.getStyleClass().add("panelButton");
		showProcesses.setStyle(AppThemeManager.get().getCurrentColorScheme());
		showProcesses.setOnAction((eventc) -> {
			// A new process list stage is opened only while ProcInfoListStage.isShown is false, so
			// clicking again while a list is showing does nothing.
			if (!ProcInfoListStage.isShown.get()) {
				final ProcInfoListStage stage = new ProcInfoListStage();
				stage.initOwner(MainStage.ref);
				// Position comes from Tools.getStartLocation, using a 700 by 400 size and the main
				// window's position and size.
				final Point p = Tools.getStartLocation(700, 400, MainStage.ref.getX(), MainStage.ref.getY(),
						MainStage.ref.getWidth(), MainStage.ref.getHeight());
				stage.setX(p.x);
				stage.setY(p.y);
				stage.show();
			}
		});
		showProcesses.setPadding(new Insets(8, 20, 8, 20));
		VBox.setMargin(showProcesses, new Insets(24,0,20,10));
		containerPageNavigations.getChildren().add(showProcesses);

		return containerPageNavigations;		
	}

	/**
	 * Builds the graphic-upgrade tab: a title above a scroll pane that holds an explanation, the
	 * guPack dropdown and upgradeOptionsContainer, into which the selected upgrade builds its own
	 * settings controls.
	 */
	private VBox addPagePropertyGraphicUpgrades() {		
        VBox container = new VBox();
        container.setPadding(new Insets(0, 0, 20, 0));
        containerPageGraphicUpgrades = new VBox();
        graphicUpgradeScrollContainer = new ScrollPane();
        graphicUpgradeScrollContainer.getStyleClass().add("OptionsGuScrollPane");
        graphicUpgradeScrollContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
        graphicUpgradeScrollContainer.setContent(containerPageGraphicUpgrades);
        graphicUpgradeScrollContainer.setPadding(new Insets(0, 0, 30, 0));
        VBox.setVgrow(graphicUpgradeScrollContainer, Priority.SOMETIMES);
        // Binding managed to visible means that hiding the scroll pane also removes it from
        // layout, so it takes up no space.
        graphicUpgradeScrollContainer.managedProperty().bind(graphicUpgradeScrollContainer.visibleProperty());
        
        //title
		final Label title = new Label(Messages.getString("TouchObjectFrame.Label_page_graphic_upgrades"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		VBox.setMargin(title, new Insets(10,0,0,0));
		
//		explain text
        final Label explain = new Label(Messages.getString("SettingsFrame.Label_page_graphics_upgrade_explain"));
        explain.getStyleClass().add("StandardLabel");
        explain.setWrapText(true);
        explain.setPrefWidth(customWidth-60);
        containerPageGraphicUpgrades.getChildren().add(explain);
        VBox.setMargin(explain, new Insets( 10, 0, 10, 10));
        
        //the combobox for choosing the package
        guPack = new ComboBox<String>();
        guPack.getStyleClass().add("StandardComboBox");
        guPack.setPrefWidth(customWidth-60);
        guPack.setMaxWidth(customWidth-60);
        guPack.setMinWidth(customWidth-60);
        
        // init GraphicUpgrade list
        UpgradeApi.fillGraphicsUpdateList(guPack, 2);
        // Preselects the literal "No Upgrade". The resize logic treats that text, or a blank
        // value, as having no upgrade.
        guPack.setValue("No Upgrade");
        guPack.getSelectionModel()
                .selectedItemProperty()
                .addListener((options, oldValue, newValue) -> {
                	// Ignores changes while loading. This includes the guPack.setValue inside the
                	// constructor's updateVisuals call, so onGuChange is not called for the page's
                	// stored upgrade.
                	if(isLoadingView.get()) {
                		return;
                	}
                	// resize the panel to fit the upgrade options
    				if (currentTabSelection == 3) {
						if (newValue != null && (newValue.isBlank() || newValue.equalsIgnoreCase("No Upgrade"))) {
							JavaFXUtils.setNodeExactHeight( optionsTabPane, PANEL_HEIGHT_GUSETTINGS);
							JavaFXUtils.setNodeExactHeight( this, PANEL_HEIGHT_GUSETTINGS);
							if(listener != null) {
								listener.onResize(customWidth, PANEL_HEIGHT_GUSETTINGS);
							}
						}
						else {
						JavaFXUtils.setNodeExactHeight( optionsTabPane, 500);
						JavaFXUtils.setNodeExactHeight( this, 500);
						if(listener != null) {
							listener.onResize(customWidth, 500);
						}
						}
					} 
                	// Called for every non-loading selection change on any tab, with the old and
                	// new titles plus the options container and scroll pane.
                	if(listener != null) {
                		listener.onGuChange(oldValue, newValue, 
                				upgradeOptionsContainer,graphicUpgradeScrollContainer);
                	}
                	// Afterwards every control is reloaded from the page, including guPack, and
                	// the stored upgrade's settings are built again into upgradeOptionsContainer.
                	isLoadingView.set(true);
                	updateVisuals(pageManageView);
                	isLoadingView.set(false);
        });
        containerPageGraphicUpgrades.getChildren().add(guPack);
        VBox.setMargin(guPack, new Insets(0, 0, 10, 10));
        // An id of -1 skips the lookup. Otherwise the page's stored data is loaded into the
        // upgrade model here, before upgradeOptionsContainer exists; that model's settings visuals
        // are only built later, in updateVisuals.
        if(pageRef != null) {
	        final int id = pageRef.getGraphicsUpgradeId();
	        if(id != -1) {
	        	BaseUpgradeModel model = UpgradeApi.getUpgradeModel(id);
	        	model.loadData(pageRef.getGraphicsUpgradeData());
	        }     
        }
        
        // Assigned after the guPack listener is attached. The listener reads the field only when
        // it runs, which happens after construction, so by then the field is set.
        upgradeOptionsContainer = new VBox(5);
        containerPageGraphicUpgrades.getChildren().add(upgradeOptionsContainer);
        container.getChildren().add(title);
        container.getChildren().add(graphicUpgradeScrollContainer);
        return container;
	}
	
	/**
	 * Copies every page property into its control and does nothing without a page. It must run
	 * after all tabs are built, because it touches controls from each one. It does not raise
	 * isLoadingView itself, so callers that need silent updates set the flag, as the constructor
	 * does.
	 */
	public void updateVisuals(PageManageView pageManageView) {
		if(pageRef != null) {
			// The page stores an AWT color, which is converted for the JavaFX picker.
			Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(pageRef.getBackgroundColor());
			colorPickerBackground.setValue(bgcolor);
			growButtons.setState(pageRef.shouldMaximizeButtons());
			groupButtons.setState(pageRef.shouldGroupButtons());
			pageBorderMargin.setValue(pageRef.getFieldMargin());
			buttonsMargin.setValue(pageRef.getButtonMargin());
			gridFirst.setValue(pageRef.getColumns());
			gridSecond.setValue(pageRef.getRows());
			
			if(pageTypeSelector != null) // only created with freeform page layout
				pageTypeSelector.setValue(IntStringPair
						.getFromIntValue(pageRef.getPageLayoutType(), TemplatePage.pageLayoutOptions));
			
			cbAutoPageActivationOption.setValue(pageRef.getActivationTypeString());
			tfPageActivationToken.setText(pageRef.getActivationToken());
			cbHoldPageNavigation.setState(pageRef.isShouldBlockPageNavigation());
			
			final int id = pageRef.getGraphicsUpgradeId();
	        // For a stored upgrade, this loads its data, gives the model to pageManageView when
	        // one is given, shows its title in guPack, builds its settings into
	        // upgradeOptionsContainer and then refreshes them. With no upgrade, guPack gets an
	        // empty string, which switchPageSettings treats like "No Upgrade".
	        if(id != -1) {
	        	BaseUpgradeModel currentUpgrade = UpgradeApi.getUpgradeModel(id);
	        	currentUpgrade.loadData(pageRef.getGraphicsUpgradeData());
	        	if(pageManageView != null)
	        		pageManageView.setGraphicsUpgrade(currentUpgrade);
	        	guPack.setValue(currentUpgrade.getTitle());
	        	currentUpgrade.createSettingsVisuals(
	        			upgradeOptionsContainer, 2, MainStage.ref);
	        	currentUpgrade.updateVisuals();
	        } else { 	        	
	        	guPack.setValue("");
	        }
		}
	}

	/**
	 * Listener for settings change callback.
	 */
	public interface PageSettingsListener {
		/**
		 * Receives the width and the height this panel has just applied to itself after a tab
		 * switch, or after an upgrade change while tab 3 is current.
		 */
		void onResize(int newWidth, int newHeight);
		/**
		 * Called only from the layout selector, which exists only when freeform page layout is
		 * enabled in DebugTools.
		 */
		void onPageLayoutChange(IntStringPair oldValue, 
				IntStringPair newValue);
		void onGuChange(String oldValue, String newValue, 
				VBox upgradeOptionsContainer, ScrollPane graphicUpgradeScrollContainer);
		
		void onAutoNavPageDisablePageNavForPage(boolean state);
		void onAutoNavPageActivationTokenChanged(String oldValue, 
				String newValue);
		/**
		 * Receives the whole field text after a paste, in addition to the
		 * onAutoNavPageActivationTokenChanged call made for the same edit.
		 */
		void onAutoNavPageActivationTokenPasted(String string);
		
		void onBackgroundImageFileRemoved();
		void onBackgroundImageFileChanged(File chosenFile);
		void onBackgroundColorChanged(Color value);
		
		/**
		 * Value pairs throughout this interface arrive as (old, new), whatever order the source
		 * control's callback uses.
		 */
		void onBorderMarginsChanged(int oldValue, int newValue);
		void onSwitchGroupButtons(boolean isOn);
		void onSwitchGrowButtons(boolean isOn);
		void onGridColumnsChanged(int oldValue,int newValue,
				ValueSpinner first, ValueSpinner second);
		void onGridRowsChanged(int oldValue,int newValue,
				ValueSpinner first, ValueSpinner second);
		void onButtonMarginsChanged(int oldValue, int newValue, ValueSpinner btn);
		void onAutoNavTypeChanged(String oldValue,
	            String newValue, ComboBox<String> optionsRef);
		
	}
}
