/*
 * Builds a fixed-width side panel with tabbed settings for the page being edited: grid size and
 * button layout, background colour and image, automatic page navigation, and a graphics upgrade
 * choice. Every edit is written straight into the TemplatePage held in currentPage, which is then
 * saved, and connections, the page manager or the parent view are told about it. connectParentView
 * and setCurrentPage must both run before any control fires, because the listeners use
 * refPageManageView and currentPage without null checks. Each listener first returns if the parent
 * reports a page swap, so values set into the controls during a swap are not written back.
 * Selecting a tab records its index and resizes the tab pane to fit that tab's content.
 */
package app.section.pages;

import app.core.api.Api;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.ControlUtil;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.section.pages.autonav.processlist.ProcInfoListStage;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.io.Files;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.beans.value.ObservableValue;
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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import net.coobird.thumbnailator.Thumbnails;

public class PageInfoView extends BaseMainScreenView {

    /**
     * Width and height passed to ImagePool for every tab icon. It is static, so it is set before
     * the icon fields below are initialised.
     */
    private static int ICON_SIZE = 16;

    /**
     * Holds the background tab's controls. It is built once, from the constructor, through
     * addPagePropertyBackgroundSettings.
     */
    private VBox containerBackgroundSettings;
    /**
     * Scrolls the graphics upgrade controls. The upgrade listener shows its warning popup only
     * while this pane is visible.
     */
    private ScrollPane graphicUpgradeScrollContainer;
    private VBox containerPageNavigations;
    private VBox containerPageGraphicUpgrades;
    private VBox containerGridSettings;
    /**
     * Receives the settings controls drawn by the chosen upgrade model, and is cleared when no
     * model is chosen. It is created after guPack's listener is registered, which works because
     * the listener reads the field only when it fires.
     */
    private VBox upgradeOptionsContainer;

    /**
     * Grid and background controls. The listeners write from them into the page, and updateVisuals
     * writes the page's values back into them.
     */
    private ColorPicker colorPickerBackground;
    private ValueSpinner gridFirst;
    private ValueSpinner gridSecond;
    private ValueSpinner pageBorderMargin;
    private ValueSpinner buttonsMargin;
    private Switch growButtons;
    private Switch groupButtons;



    /**
     * Navigation controls that are only created on Windows and macOS, where the navigation tab is
     * built. Elsewhere they stay null, so every use sits behind the same OS test.
     */
    private Switch cbHoldPageNavigation;
    private ComboBox<String> cbAutoPageActivationOption;
    private TextField tfPageActivationToken;

    /**
     * Lists upgrade titles. Both the literal "No Upgrade" and a blank value count as no upgrade
     * when the tab pane height is chosen.
     */
    private ComboBox<String> guPack;

    private TabPane optionsTabPane;

    /**
     * Parent view that supplies the swapping flag, the redraw through updateVisuals and the active
     * graphics upgrade. It is set by connectParentView.
     */
    private PageManageView refPageManageView;

    /**
     * Page that every control edits. It is replaced by setCurrentPage, and also by the navigation
     * listener after it reloads the page.
     */
    private TemplatePage currentPage;

    /**
     * Each tab has a normal icon for its selected state and a dark icon for its unselected state,
     * and switchPageSettings swaps between them. The grid tab is selected first, so it alone
     * starts with its normal icon.
     */
    private ImageView iconGridNormal = new ImageView(
            ImagePool.get().getImage("ic_option_grid.png",
                    ICON_SIZE, ICON_SIZE));
    private ImageView iconGridDark = new ImageView(
            ImagePool.get().getImage("ic_option_grid_dark.png",
                    ICON_SIZE, ICON_SIZE));

    private ImageView iconBgNormal = new ImageView(
            ImagePool.get().getImage("ic_option_bg.png",
                    ICON_SIZE, ICON_SIZE));
    private ImageView iconBgDark = new ImageView(
            ImagePool.get().getImage("ic_option_bg_dark.png",
                    ICON_SIZE, ICON_SIZE));

    private ImageView iconNavNormal = new ImageView(
            ImagePool.get().getImage("ic_option_nav.png",
                    ICON_SIZE, ICON_SIZE));
    private ImageView iconNavDark = new ImageView(
            ImagePool.get().getImage("ic_option_nav_dark.png",
                    ICON_SIZE, ICON_SIZE));

    private ImageView iconGuNormal = new ImageView(
            ImagePool.get().getImage("ic_option_gu.png",
                    ICON_SIZE, ICON_SIZE));
    private ImageView iconGuDark = new ImageView(
            ImagePool.get().getImage("ic_option_gu_dark.png",
                    ICON_SIZE, ICON_SIZE));

    /**
     * tabNav stays null on systems other than Windows and macOS.
     */
    private Tab tabGrid;
    private Tab tabBg;
    private Tab tabNav;
    private Tab tabGu;

    /**
     * Index of the shown tab: 0 grid, 1 background, 2 navigation, 3 upgrades. The upgrade combo
     * listener resizes the pane only while this is 3.
     */
    private int currentTabSelection = 0;

    /**
     * Pins the panel at 270 wide, builds all tabs, and adds the warning panel for users who have
     * never used pro. Because addOptionsTab runs here, before setCurrentPage can be called, every
     * tab is built while currentPage is still null.
     */
    public PageInfoView() {

        VBox container = new VBox();

        container.getStyleClass().add("panel");
        container.setStyle(AppThemeManager.get().getCurrentColorScheme());

        // Pref, min and max widths are all set to the same value so the parent layout can neither
        // stretch nor shrink the panel.
        setPrefWidth(270);
        setMaxWidth(270);
        setMinWidth(270);

        getStyleClass().add("generalTabBackground");
        setStyle(AppThemeManager.get().getCurrentColorScheme());

        addOptionsTab(container);

        getChildren().add(container);

        setPadding(new Insets(16, 16, 16, 0));

        // The warning panel is added only when pro has never been used and the inherited
        // freeVersionContainer has not been created yet.
        if (MultiConnectionManager.get().hasBeenUsingProInThePast() == false &&
                this.freeVersionContainer == null) {
            addWarningPanel(true);
        }

    }

    /**
     * Creates a tab pane with icon-only tabs, each carrying a tooltip, a selection handler and
     * content built by one addPageProperty method, then adds the pane to the given container.
     * Every handler passes a fixed index to switchPageSettings. On systems without the navigation
     * tab, the upgrade tab sits third in the pane but still reports index 3.
     */
    private void addOptionsTab(VBox container) {

        optionsTabPane = new TabPane();

        if (OSUtils.isLinuxOs()) {
            optionsTabPane.getStyleClass().add("OptionsTabPaneMac");
        } else {
            optionsTabPane.getStyleClass().add("OptionsTabPane");
        }
        optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

        tabGrid = new Tab();
        tabGrid.setClosable(false);
        tabGrid.setGraphic(iconGridNormal);
        // The index is recorded before switchPageSettings runs, so the upgrade combo listener can
        // tell whether the upgrade tab is the one showing.
        tabGrid.setOnSelectionChanged(event -> {
            currentTabSelection = 0;
            switchPageSettings(0);
        });

        Tooltip tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_grid_settings"));
        // A one-millisecond delay makes the tooltip appear almost at once, which matters because
        // the tab shows only an icon and no text.
        tooltip.setShowDelay(Duration.millis(1));
        tabGrid.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabGrid);

        // Building the content creates the spinners and switches whose values updateVisuals fills
        // in later.
        tabGrid.setContent(addPagePropertyGridSettings());

        tabBg = new Tab();
        tabBg.setClosable(false);
        tabBg.setGraphic(iconBgDark);
        tabBg.setOnSelectionChanged(event -> {
            currentTabSelection = 1;
            switchPageSettings(1);
        });

        tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_background_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        tabBg.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabBg);

        tabBg.setContent(addPagePropertyBackgroundSettings());

        // Process-based navigation is offered only on Windows and macOS. On any other system,
        // tabNav and its controls are never created.
        if (OSUtils.isWindowsOs() || OSUtils.isMacOs()) {


        tabNav = new Tab();
        tabNav.setClosable(false);
        tabNav.setGraphic(iconNavDark);
        tabNav.setOnSelectionChanged(event -> {
            currentTabSelection = 2;
            switchPageSettings(2);
        });

        tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_navigation_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        tabNav.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabNav);

        tabNav.setContent(addPagePropertyNavigations());

        }

        tabGu = new Tab();
        tabGu.setClosable(false);
        tabGu.setGraphic(iconGuDark);
        tabGu.setOnSelectionChanged(event -> {
            currentTabSelection = 3;
            switchPageSettings(3);
        });

        tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_page_graphic_upgrades"));
        tooltip.setShowDelay(Duration.millis(1));
        tabGu.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabGu);

        tabGu.setContent(addPagePropertyGraphicUpgrades());

        container.getChildren().add(optionsTabPane);

    }

    /**
     * Wraps the controls from getVboxBackgroundSettings in the field container.
     */
    private VBox addPagePropertyBackgroundSettings() {

        containerBackgroundSettings = new VBox();
        containerBackgroundSettings.getChildren().add(getVboxBackgroundSettings());

        return containerBackgroundSettings;

    }

    /**
     * Builds the navigation tab. It holds a combo box choosing how the page is activated
     * automatically, a field for the matching token, a switch that blocks navigation while this
     * page is shown, and a button that opens the process list. On other systems it holds only an
     * explanatory label, although addOptionsTab calls it only on Windows and macOS.
     */
    private VBox addPagePropertyNavigations() {

        containerPageNavigations = new VBox();

        if (OSUtils.isWindowsOs() == false &&
            OSUtils.isMacOs() == false) {

            // auto page navigation is not supported on other os
            Label lbl = new Label(Messages.getString("MainStage.mac_os_no_navigation_options"));
            lbl.getStyleClass().add("whiteLabel");
            lbl.setWrapText(true);
            lbl.setStyle("-fx-padding: 10 10 10 10;");
            containerPageNavigations.getChildren().add(lbl);

        } else {


        Label title = new Label(Messages.getString("TouchObjectFrame.Label_navigation_settings"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(AppThemeManager.get().getCurrentColorScheme());
        containerPageNavigations.getChildren().add(title);
        VBox.setMargin(title, new Insets(10, 0, 0, 0));

        Label lbl = new Label(Messages.getString("MainStage.Label_explanation_page_navigation_when_process_is_active"));
        lbl.getStyleClass().add("whiteLabel");
        lbl.setWrapText(true);
        lbl.setStyle("-fx-padding: 10 10 10 10;");
        containerPageNavigations.getChildren().add(lbl);

        cbAutoPageActivationOption = new ComboBox<String>();
        cbAutoPageActivationOption.getStyleClass().add("panelDropDown");
        cbAutoPageActivationOption.setStyle(AppThemeManager.get().getCurrentColorScheme());
        cbAutoPageActivationOption.setPrefWidth(235);
        cbAutoPageActivationOption.setMaxWidth(235);
        cbAutoPageActivationOption.setMinWidth(235);
        // The localized display text of the selected item is passed to setActivationByName, so the
        // page maps these names back to activation types.
        cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_none"));
        cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_default_to_go_to"));
        cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_by_filename"));
        if (OSUtils.isWindowsOs()) {
            // window names only appear on windows
            cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_by_window_title"));
        }

        // This runs from the constructor, before any page is set, so the guard skips the initial
        // value here. The real value arrives through updateVisuals.
        if (currentPage != null) {
            cbAutoPageActivationOption.setValue(currentPage.getActivationTypeString());
        }
        cbAutoPageActivationOption.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    if (refPageManageView.isSwappingPage()) {
                        return;
                    }

                    // only act when the page's activation type actually changed
                    if (currentPage.setActivationByName(newValue)) {
                        // The page is saved first, then reloaded by its path. currentPage is
                        // replaced with the reloaded object, so later edits reach the instance
                        // PageManager now holds.
                        currentPage.save();

                        // re-load page so the navigation uses the current settings
                        PageManager.get().reloadPage(currentPage.getPath());
                        currentPage = PageManager.get().getPage(currentPage.getPath());

                        boolean success = PageManager.get().updateNavigationSettingsFromPage(currentPage);
                        if (success == false) {
                            // Selecting the none entry when navigation settings cannot be applied
                            // fires this listener again, this time with the none text.
                            cbAutoPageActivationOption.setValue(Messages.getString("MainStage.page_navigation_none"));
                        }
                    }
                });
        containerPageNavigations.getChildren().add(cbAutoPageActivationOption);
        VBox.setMargin(cbAutoPageActivationOption, new Insets(0, 0, 0, 10));

        // paste is overridden because pasting into an empty field is not saved by the text
        // listener below, which requires a non-empty old value.
        tfPageActivationToken = new TextField()  {
                @Override
                public void paste()  {
                    super.paste();

                    if (!refPageManageView.isSwappingPage()) {
                        currentPage.setActivationToken(tfPageActivationToken.getText());
                        PageManager.get().updateNavigationSettingsFromPage(currentPage);
                        currentPage.save();
                    }
                } };
        tfPageActivationToken.getStyleClass().add("StandardTextfield");
        tfPageActivationToken.setMaxWidth(235);
        containerPageNavigations.getChildren().add(tfPageActivationToken);
        VBox.setMargin(tfPageActivationToken, new Insets(10, 0, 0, 10));
        if (currentPage != null) {
            tfPageActivationToken.setText(currentPage.getActivationToken());
        }
        // A change is saved only when the text differs ignoring case, the old text was not empty,
        // and the old text equals the stored token or the stored token is empty. Example: with no
        // stored token, typing "ab" into an empty field skips "a", because the old text is empty,
        // and saves "ab" on the next keystroke, because the stored token is still empty. Text that
        // belongs to a different page does not match the stored token, so it is not saved over it.
        tfPageActivationToken.textProperty().addListener((observable, oldValue, newValue) -> {

            // do not save the token while switching pages
            // dont change token outside here (unless pasting)
            if (!oldValue.equalsIgnoreCase(newValue) &&
                    Tools.isNullOrEmpty(oldValue) == false &&
                    (oldValue.equalsIgnoreCase(currentPage.getActivationToken()) ||
                            currentPage.getActivationToken().isEmpty())) {

                if (refPageManageView.isSwappingPage()) {
                    return;
                }

                currentPage.setActivationToken(newValue);
                PageManager.get().updateNavigationSettingsFromPage(currentPage);
                currentPage.save();
            }
        });

        // -- auto navigator
        HBox textSizeBox = new HBox();
        Label lblTextSize = new Label(Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page"));
        lblTextSize.getStyleClass().add("StandardLabel");
        lblTextSize.setWrapText(true);
        JavaFXUtils.setNodeExactWidth(lblTextSize, 185);
        textSizeBox.getChildren().add(lblTextSize);
        HBox.setMargin(lblTextSize, new Insets(4, 10, 0, 10));
        // Keeps PageManager's set of blocking pages and the page's own flag in step, adding or
        // removing the page's path as the switch turns on or off. updateVisuals reads the flag
        // back into the switch.
        cbHoldPageNavigation = new Switch(event -> {
                boolean isSelected = cbHoldPageNavigation.getState();
                if (isSelected) {
                    PageManager.get().addPageToBlockingPages(currentPage.getPath());
                } else {
                    PageManager.get().removePageFromBlockingPages(currentPage.getPath());
                }

                currentPage.setShouldBlockPageNavigation(isSelected);
                currentPage.save();
            });
        HBox.setMargin(cbHoldPageNavigation, new Insets(8, 0, 0, 0));
        textSizeBox.getChildren().add(cbHoldPageNavigation);
        containerPageNavigations.getChildren().add(textSizeBox);
        VBox.setMargin(textSizeBox, new Insets(24, 0, 0, 0));

        Button showProcesses = new Button(Messages.getString("AutoNavigation.show_processes_button_label"));
        showProcesses.getStyleClass().add("panelButton");

        showProcesses.setStyle(AppThemeManager.get().getCurrentColorScheme());
        showProcesses.setOnAction((event) -> {
            // The shared isShown flag means a click while the process list is already open does
            // nothing, so only one list window exists at a time.
            if (ProcInfoListStage.isShown.get() == false) {
                ProcInfoListStage stage = new ProcInfoListStage();
                stage.initOwner(MainStage.ref);

                // set popup location / size
                Point p = Tools.getStartLocation(700, 400, MainStage.ref.getX(), MainStage.ref.getY(), MainStage.ref.getWidth(), MainStage.ref.getHeight());
                // The popup's 700 by 400 size and the main window's bounds are passed to
                // Tools.getStartLocation, and the returned point places the stage.
                stage.setX(p.x);
                stage.setY(p.y);

                stage.show();
            }
        });
        showProcesses.setPadding(new Insets(8, 20, 8, 20));
        VBox.setMargin(showProcesses, new Insets(24, 0, 20, 10));
        containerPageNavigations.getChildren().add(showProcesses);

        }

        return containerPageNavigations;

    }

    /**
     * Builds the upgrade tab: a title above a scroll pane holding an explanation, the upgrade
     * combo box and upgradeOptionsContainer. Choosing an upgrade resizes the pane and tells the
     * parent which model is now active. It then stores the model id on the page, or resets the id
     * and data when there is no model. Finally it posts SaveGraphicsUpgradeSettingsMessage,
     * redraws and saves.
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
        // Binding managed to visible means a hidden scroll pane takes no layout space.
        graphicUpgradeScrollContainer.managedProperty().bind(graphicUpgradeScrollContainer.visibleProperty());

        Label title = new Label(Messages.getString("TouchObjectFrame.Label_page_graphic_upgrades"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(AppThemeManager.get().getCurrentColorScheme());
        VBox.setMargin(title, new Insets(10, 0, 0, 0));

        Label explain = new Label(Messages.getString("SettingsFrame.Label_page_graphics_upgrade_explain"));
        explain.getStyleClass().add("StandardLabel");
        explain.setWrapText(true);
        explain.setPrefWidth(210);
        containerPageGraphicUpgrades.getChildren().add(explain);
        VBox.setMargin(explain, new Insets(10, 0, 10, 10));

        guPack = new ComboBox<String>();
        guPack.getStyleClass().add("StandardComboBox");
        guPack.setPrefWidth(210);
        guPack.setMaxWidth(210);
        guPack.setMinWidth(210);
        UpgradeApi.fillGraphicsUpdateList(guPack, 2);
        // "No Upgrade" is the default entry, and the sizing checks below and in switchPageSettings
        // compare against this same title.
        guPack.setValue("No Upgrade");
        guPack.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

                    // update the tab height to fit the selected upgrade
                    if (currentTabSelection == 3) {
                        // Heights are 310 with no upgrade and 500 when an upgrade's settings
                        // appear below the combo. switchPageSettings uses the same figures.
                        if (guPack.getValue().equalsIgnoreCase("No Upgrade") ||
                                guPack.getValue().isBlank()) {
                            JavaFXUtils.setNodeExactHeight(optionsTabPane, 310);
                        } else {
                            JavaFXUtils.setNodeExactHeight(optionsTabPane, 500);
                        }
                    }

                    // The pane is resized before the swap check, so a value set during a page swap
                    // still gets the right tab height.
                    if (refPageManageView.isSwappingPage()) {
                        return;
                    }

                    // A null model takes the else branch, which clears the options container, sets
                    // the id to -1 and sets the data to an empty string.
                    BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
                    refPageManageView.setGraphicsUpgrade(model);

                    if (model != null) {

                        // clearSettings runs before createSettingsVisuals, so the controls are
                        // drawn from the cleared state.
                        model.clearSettings();
                        model.createSettingsVisuals(upgradeOptionsContainer, 2, MainStage.ref);
                        currentPage.setGraphicsUpgradeId(model.getId());

                        if (graphicUpgradeScrollContainer.isVisible()) {
                            UpgradePopup.showWarning(2,
                                model.getUpgradeWarningInfo(),
                                false,
                                false);
                        }

                    } else {
                        upgradeOptionsContainer.getChildren().clear();
                        currentPage.setGraphicsUpgradeId(-1);
                        currentPage.setGraphicsUpgradeData("");
                    }

                    // The message is posted on both paths, after the page's upgrade id has been
                    // updated.
                    PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(2));
                    updateVisuals();

                    if (!refPageManageView.isSwappingPage()) {
                        currentPage.save();
                    }
                });
        containerPageGraphicUpgrades.getChildren().add(guPack);
        VBox.setMargin(guPack, new Insets(0, 0, 10, 10));
        // The same constructor-time null guard. When a page is present, its stored upgrade data is
        // loaded into the matching model.
        if (currentPage != null) {
            int id = currentPage.getGraphicsUpgradeId();
            if (id != -1) {
                BaseUpgradeModel model = UpgradeApi.getUpgradeModel(id);
                model.loadData(currentPage.getGraphicsUpgradeData());
            }
        }

        upgradeOptionsContainer = new VBox(5);
        containerPageGraphicUpgrades.getChildren().add(upgradeOptionsContainer);

        container.getChildren().add(title);
        container.getChildren().add(graphicUpgradeScrollContainer);

        return container;
    }

    /**
     * Builds the grid tab: column and row spinners joined by an "x" label, switches for growing or
     * grouping buttons, and pickers for the page border margin and the space between buttons. Each
     * control writes the page, saves it, asks connections for a full update of that page and
     * redraws through the parent. The switches and pickers also navigate to the edited page when
     * that option is on.
     */
    private VBox addPagePropertyGridSettings() {

        containerGridSettings = new VBox(10);
        containerGridSettings.setPadding(new Insets(10, 0, 20, 0));

        Label title = new Label(Messages.getString("TouchObjectFrame.Label_grid_settings"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(AppThemeManager.get().getCurrentColorScheme());
        containerGridSettings.getChildren().add(title);

        HBox gridBox = new HBox();
        gridBox.setSpacing(10);
        Label empty = new Label("");
        JavaFXUtils.setNodeExactWidth(empty, 0);
        Label cross = new Label("x");
        cross.getStyleClass().add("whiteLabel");
        cross.setAlignment(Pos.CENTER);
        cross.setPrefWidth(51);
        HBox.setMargin(cross, new Insets(4, 0, 0, 0));

        // spanCols and spanRows, 4 and 2, match the 4 by 2 grid that changeGridWidth and
        // changeGridHeight accept without a pro warning.
        int spanCols = 4;
        gridFirst = new ValueSpinner(1, 15, 1, spanCols);
        // The listener's parameters are named new then old, while changeGridWidth takes old then
        // new, so they are passed in swapped order.
        gridFirst.setListener((newValue, oldValue) -> {

            if (refPageManageView.isSwappingPage()) {
                return;
            }

            changeGridWidth((int)oldValue, (int)newValue);
        });
        gridFirst.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

        int spanRows = 2;
        gridSecond = new ValueSpinner(1, 15, 1, spanRows);
        gridSecond.setListener((newValue, oldValue) -> {
            if (refPageManageView.isSwappingPage()) {
                return;
            }

            changeGridHeight((int) oldValue, (int) newValue);
        });
        gridSecond.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

        gridBox.getChildren().addAll(empty, gridFirst, cross, gridSecond);
        VBox.setMargin(gridBox, new Insets(10, 0, 30, 0));

        containerGridSettings.getChildren().add(gridBox);

        // Growing and grouping exclude each other on the page. Turning one on clears the other's
        // flag, and the other switch only shows this once updateVisuals runs.
        growButtons = ControlUtil.addLabeledSwitchForRightSections(containerGridSettings, 245, Messages.getString("MainStage.page_settings_grow_buttons"),
                (isOn) -> {

                    if (refPageManageView.isSwappingPage()) {
                        return;
                    }

                    currentPage.setMaximizeButtons(growButtons.getState());
                    // can not have both options on
                    if (growButtons.getState()) {
                        currentPage.setShouldGroupButtons(false);
                    }
                    currentPage.save();

                    MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
                    startUpdateVisuals(false);
                    PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();

                });

        groupButtons = ControlUtil.addLabeledSwitchForRightSections(containerGridSettings, 245, Messages.getString("MainStage.page_settings_group_buttons"),
                (isOn) -> {

                    if (refPageManageView.isSwappingPage()) {
                        return;
                    }

                    currentPage.setShouldGroupButtons(groupButtons.getState());
                    // can not have both options on
                    if (groupButtons.getState()) {
                        currentPage.setMaximizeButtons(false);
                    }
                    currentPage.save();

                    MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
                    startUpdateVisuals(false);
                    PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();

                });

        // The picker's value is cast to int before it is stored as the field margin.
        pageBorderMargin = ControlUtil.addLabeledNumberPickerForRightSections(containerGridSettings,
                Messages.getString("MainStage.Label_field_margin"),
                245,
                0, 20,
                1,
                0,
                1,
                (value, oldValue) -> {
                    if (refPageManageView.isSwappingPage()) {
                        return;
                    }

                    currentPage.setFieldMargin((int)value);
                    currentPage.save();

                    MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
                    startUpdateVisuals(false);
                    PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();

                });
        pageBorderMargin.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

        // The picker works with a scaled value, so dividing by getScalingValue stores the unscaled
        // margin. For example, if the scaling value is 4, a shown value of 40 is stored as 10.
        buttonsMargin = ControlUtil.addLabeledNumberPickerForRightSections(containerGridSettings,
                Messages.getString("MainStage.Label_button_space"),
                245,
                0, 120,
                1,
                1,
                4,
                (value, oldValue) -> {
                    if (refPageManageView.isSwappingPage()) {
                        return;
                    }

                    // correct scaling
                    double unscaledValue = value / buttonsMargin.getScalingValue();
                    currentPage.setButtonMargin(unscaledValue);
                    currentPage.save();

                    MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
                    startUpdateVisuals(false);
                    PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();

                });
        buttonsMargin.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

        return containerGridSettings;
    }

    /**
     * Redraws through the parent view. keepButtons is passed through unchanged, and every caller
     * in this class passes false.
     */
    void startUpdateVisuals(boolean keepButtons) {
        refPageManageView.updateVisuals(keepButtons);
    }

    /**
     * Pushes every stored page value into the controls: background colour, layout switches,
     * margins, grid size, the navigation options on Windows and macOS, and the upgrade selection
     * with its settings panel.
     */
    public void updateVisuals(boolean keepButtons) {
        Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(currentPage.getBackgroundColor());
        colorPickerBackground.setValue(bgcolor);

        growButtons.setState(currentPage.shouldMaximizeButtons());
        groupButtons.setState(currentPage.shouldGroupButtons());
        pageBorderMargin.setValue(currentPage.getFieldMargin());
        buttonsMargin.setValue(currentPage.getButtonMargin());

        gridFirst.setValue(currentPage.getColumns());
        gridSecond.setValue(currentPage.getRows());

        // The navigation controls exist only on these systems, so the same OS test guards them
        // here.
        if (OSUtils.isWindowsOs() ||
            OSUtils.isMacOs()) {
            cbAutoPageActivationOption.setValue(currentPage.getActivationTypeString());
            tfPageActivationToken.setText(currentPage.getActivationToken());
            cbHoldPageNavigation.setState(currentPage.isShouldBlockPageNavigation());
        }

        if (currentPage != null) {
            int id = currentPage.getGraphicsUpgradeId();
            // An id of -1 means no upgrade, and guPack is then set to an empty value. Otherwise
            // the model loads the page's stored data, becomes the parent's active upgrade, is
            // selected by title and draws and refreshes its settings.
            if (id != -1) {
                // only show current plugin
                BaseUpgradeModel currentUpgrade = UpgradeApi.getUpgradeModel(id);
                currentUpgrade.loadData(currentPage.getGraphicsUpgradeData());
                refPageManageView.setGraphicsUpgrade(currentUpgrade);

                guPack.setValue(currentUpgrade.getTitle());
                currentUpgrade.createSettingsVisuals(upgradeOptionsContainer, 2, MainStage.ref);
                currentUpgrade.updateVisuals();

            } else {
                // no plugin selected
                guPack.setValue("");
            }
        }
    }

    /**
     * Builds the background tab: a colour picker plus two action buttons, one to change and one to
     * remove the background image. Colour and image changes first show a pro upgrade prompt and
     * apply only when it returns RESULT_CONTINUE. Removal shows no prompt.
     */
    private VBox getVboxBackgroundSettings() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10, 0, 20, 0));

        Label title = new Label(Messages.getString("TouchObjectFrame.Label_background_settings"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(AppThemeManager.get().getCurrentColorScheme());
        box.getChildren().add(title);

        colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(
                box,
                240,
                Messages.getString("General.color"),
                (event) -> {

                    if (refPageManageView.isSwappingPage()) {
                        return;
                    }

                    // The page colour is stored only if the prompt returns RESULT_CONTINUE. Any
                    // other result leaves the page as it was.
                    int upgradeResult = UpgradePopup.showWarning(2,
                            ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForChangeBackgroundColor())
                            .setDetailedMessage(Messages.getString("ProUpgrade.msg_page_background_color_needs_pro")),
                            false,
                            false);
                    if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
                        // Converted from the JavaFX colour for storage, and updateVisuals converts
                        // it back with convertAwtColorToJavaFXColor.
                        currentPage.setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
                        currentPage.save();

                        startUpdateVisuals(false);
                        MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
                    }

                },
                null);

        ArrayList<String> imageActions = new ArrayList<>();
        imageActions.add(Messages.getString("Button.Change_background"));
        imageActions.add(Messages.getString("Button.Remove_Background"));
        ControlUtil.addTextButtonCollection(box,
                10,
                Messages.getString("General.actions"),
                240,
                165,
                imageActions,
                1,
                (selectedIndex, btn) -> {
                    // The indexes follow the order of imageActions: 0 changes the image and 1
                    // removes it.
                    switch(selectedIndex) {
                        case 0: { // open
                                int upgradeResult = UpgradePopup.showWarning(2,
                                        ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForChangeBackgroundWallpaper())
                                        .setDetailedMessage(Messages.getString("ProUpgrade.msg_page_wallpaper_needs_pro")),
                                        false,
                                        false);
                                if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
                                    String lastPath = Pref.get().getLastPathBackground();
                                    FileChooser fileChooser = new FileChooser();
                                    fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
                                    fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("General_open_file_jpg_png"), "*.jpg", "*.png"));

                                    // The remembered folder is used only if it still exists.
                                    // Otherwise the chooser opens at its own default.
                                    File lastpath = new File(lastPath);
                                    if (lastpath.exists()) {
                                        fileChooser.setInitialDirectory(lastpath);
                                    }

                                    File chosenFile = fileChooser.showOpenDialog(MainStage.ref);
                                    if (chosenFile != null) {
                                        // The chosen file's folder is remembered so the next
                                        // dialog starts there.
                                        Pref.get().setLastPathBackground(chosenFile.getParent());

                                        setBackgroundImage(chosenFile.getAbsolutePath());

                                        // setBackgroundImage has already saved the page, so
                                        // connections receive the updated background.
                                        MultiConnectionManager.get().updatePageBackground(currentPage);
                                        startUpdateVisuals(false);
                                    }

                                }
                            }
                            break;

                        case 1: { // remove

                                // remove file
                                String test = Api.getIconsDir();
                                // A file is deleted only if its path contains the icons directory
                                // and is more than three characters longer than it. Example: with
                                // a directory path 8 characters long, only paths of 12 characters
                                // or more qualify, so the directory path itself never does. Images
                                // outside the directory stay on disk, and only the page's
                                // reference is cleared.
                                if (currentPage.getImagePath().contains(test) &&
                                    currentPage.getImagePath().length() > test.length() + 3) {
                                    File backgroundFile = new File(currentPage.getImagePath());
                                    if (backgroundFile.exists()) {
                                        backgroundFile.delete();
                                    }
                                }
                                currentPage.setBackgroundImage("");
                                currentPage.save();

                                MultiConnectionManager.get().updatePageBackground(currentPage);
                                startUpdateVisuals(false);
                            }
                            break;
                    }
                });

        return box;
    }

    /**
     * Only stores the page. The controls show its values once updateVisuals runs.
     */
    public void setCurrentPage(TemplatePage currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Handles a column change. Any size other than 4 columns by 2 rows shows the pro warning,
     * whose result is not used. The product with the current row count then decides the outcome: a
     * new total above 110 cells sets the spinner back to the old value, an old total already above
     * 110 stores nothing, and otherwise the columns are saved, the view is redrawn and connections
     * get a full update. Example: with 8 rows, going from 13 to 14 columns gives 112 cells, so the
     * spinner returns to 13 (104 cells).
     */
    protected void changeGridWidth(int oldValue, int newValue) {

        // a 4x2 grid is allowed without pro
        if ((int)gridSecond.getValue() != 2 || newValue != 4) {

            UpgradePopup.showWarning(3,
                    ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForBiggerGridSizes())
                    .setDetailedMessage(Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")),
                    false,
                    false);

        }

        int total = newValue * (int)gridSecond.getValue();
        int oldTotal = oldValue * (int)gridSecond.getValue();
        if (total > 110) {
            // Restores the previous column count without storing anything on the page.
            gridFirst.setValue(oldValue);

        } else if (oldTotal > 110) {
            return;

        } else {
            currentPage.setColumns(newValue);
            currentPage.save();

            startUpdateVisuals(false);
            MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
        }
    }

    /**
     * Works like changeGridWidth but for rows, checked against the column spinner. It also
     * navigates to the edited page when that option is on. Example: with 10 columns, going from 11
     * to 12 rows gives 120 cells, so the spinner goes back to 11, which gives exactly 110 and is
     * allowed.
     */
    protected void changeGridHeight(int oldValue, int newValue) {

        // a 4x2 grid is allowed without pro
        if ((int)gridFirst.getValue() != 4 || newValue != 2) {

            // size is bigger than normal
            UpgradePopup.showWarning(3,
                    ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForBiggerGridSizes())
                    .setDetailedMessage(Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")),
                    false,
                    false);

        }

        int total = newValue * (int)gridFirst.getValue();
        int oldTotal = oldValue * (int)gridFirst.getValue();
        if (total > 110) {
            gridSecond.setValue(oldValue);

        } else if (oldTotal > 110) {
            return;

        } else {
            currentPage.setRows(newValue);
            currentPage.save();

            startUpdateVisuals(false);
            MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
            PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
        }
    }

    /**
     * A path that already contains the icons directory is stored by its file name. Any other file
     * is copied into the icons directory under a name built from "BG_", the current time in
     * milliseconds and an extension, and only that name is stored on the page. The previous
     * background file is then deleted using the same icons directory rule as removal, unless it is
     * the chosen file, and the page is saved.
     */
    protected void setBackgroundImage(String filePath) {

        String fromFile = filePath;
        String filename = new File(fromFile).getName();
        if(fromFile.contains(Api.getIconsDir()) == false) {
            String extension = ".png";
            // The test ignores case, so "photo.JPG" also gets ".jpg". Every other path is given
            // ".png".
            if (fromFile.toLowerCase().contains(".jpg")) {
                extension = ".jpg";
            }

            filename = "BG_" + (new Date()).getTime() + extension;
            String destinationPath = Api.getIconsDir() + File.separator + filename;
            try {
                // check that size is not too big / otherwise rescale the size
                File bgImageFile = new File(fromFile);
                // The image is loaded with JavaFX only to read its width and height.
                Image bgImage = new Image(bgImageFile.toURI().toString());

                if (bgImage.getHeight() > 2000 ||
                    bgImage.getWidth() > 2000) {
                    // Thumbnailator's size keeps the aspect ratio and fits the image within 2000
                    // by 2000. Smaller images are copied unchanged.
                    Thumbnails.of(fromFile)
                        .size(2000, 2000)
                        .toFile(destinationPath);
                } else {
                    Files.copy(new File(fromFile), new File(destinationPath));
                }
                bgImage = null;

            } catch (IOException ex) {
                return;
            }
        }

        // remove old background image
        String test = Api.getIconsDir();
        if (currentPage.getImagePath().contains(test) &&
            currentPage.getImagePath().length() > test.length() + 3) {
            File backgroundFile = new File(currentPage.getImagePath());
            if (backgroundFile.exists() && backgroundFile.equals(new File(fromFile)) == false) {
                backgroundFile.delete();
            }
        }

        // Only the file name is stored on the page, not the full destination path.
        currentPage.setBackgroundImage(filename);
        currentPage.save();
    }

    /**
     * Must be called before any control changes, because every listener reads refPageManageView.
     */
    public void connectParentView(PageManageView pageManageContainer) {
        refPageManageView = pageManageContainer;
    }

    /**
     * Gives only the selected tab its normal icon and sets the tab pane height for that tab's
     * content: 350 for grid, 220 for background, 400 for navigation, and 310 or 500 for upgrades
     * depending on whether an upgrade is chosen. It returns early while the tabs are still being
     * built, since selection handlers can fire as tabs are added to the pane.
     */
    protected void switchPageSettings(int index) {
        if (tabGrid == null ||
            tabBg == null ||
            tabGu == null) {
            // nodes not loaded yet
            return;
        }

        if (index == 0) {
            tabGrid.setGraphic(iconGridNormal);

            JavaFXUtils.setNodeExactHeight(optionsTabPane, 350);

        } else {
            tabGrid.setGraphic(iconGridDark);
        }

        if (index == 1) {
            tabBg.setGraphic(iconBgNormal);

            JavaFXUtils.setNodeExactHeight(optionsTabPane, 220);

        } else {
            tabBg.setGraphic(iconBgDark);
        }

        // tabNav is null on other systems, so it is only touched behind this test.
        if (OSUtils.isWindowsOs() ||
            OSUtils.isMacOs()) {

            if (index == 2) {
                tabNav.setGraphic(iconNavNormal);

                JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);

            } else {
                tabNav.setGraphic(iconNavDark);
            }
        }

        if (index == 3) {
            tabGu.setGraphic(iconGuNormal);

            if (guPack.getValue().equalsIgnoreCase("No Upgrade") ||
                    guPack.getValue().isBlank()) {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 310);
            } else {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 500);
            }
        } else {
            tabGu.setGraphic(iconGuDark);
        }

    }

    /**
     * Removes the panel's children before the base class cleanup runs.
     */
    @Override
    public void cleanup() {
        this.getChildren().clear();
        super.cleanup();
    }


}
