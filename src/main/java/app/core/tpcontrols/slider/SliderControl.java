/*
 * Builds the editor page for a slider touch object: a live preview with snapshot buttons and a
 * connector table in the main section, and a five-tab options panel in the right section. Each
 * control's listener writes its value into the inherited currentTemporaryTouchObject and then
 * calls updatePreview, which resizes the SliderView to the object's grid span. updateVisuals works
 * the other way, copying the object's values back into every control, so both sections must be
 * built before it runs. switchPageSettings and the selection listeners keep the tab heights and
 * the visibility of dependent setting boxes in step. prepareForSaving copies the connector table
 * back into the object.
 */
package app.core.tpcontrols.slider;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.fonts.FontApi;
import app.core.objects.IntStringPair;
import app.core.objects.TouchObject;
import app.core.snapshot.SnapshotProgressStage;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.ControlUtil;
import app.core.tpcontrols.base.BaseControl;
import app.core.tpcontrols.msg.ContinueAddActionMsg;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.sdk.PluginAction;
import app.sdk.Sdk;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.IconEditorGraphicsUpgradeModel;
import app.upgrades.stages.IconEditStage;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.coobird.thumbnailator.Thumbnails;

public class SliderControl extends BaseControl {

    public static final String NAME = Messages.getString("controls.name_slider");

    /**
     * Base height for the tall right-section widgets: the title text area gets CONTROL_SIZE + 40 =
     * 143 and the icon action collection gets CONTROL_SIZE + 50 = 153.
     */
    private int CONTROL_SIZE = 103;

    /**
     * Created in getMainSection. updatePreview resizes it and pushes the object's visuals into it
     * after every edit, so getMainSection must run before any listener fires.
     */
    private SliderView preview;

    /**
     * Holds only the connectors tab of the main section. The right-hand options use optionsTabPane
     * instead.
     */
    private TabPane tabPane;
    /**
     * The graphics upgrade panel built by getButtonGraphicsUpgradeSettins. Its managed flag is
     * bound to its visibility, and the guPack listener checks that visibility before showing a
     * warning.
     */
    private VBox buttonGraphicsUpgradeContainer;
    /**
     * Receives the settings widgets of the selected upgrade model. addGraphicsUpgradeOptions
     * creates it only when it is still null, so it is reused if the panel is built again.
     */
    private VBox graphicsUpgradeOptionsContainer;
    private TextArea editTitle;
    private ComboBox<String> guPack;

    private ComboBox<String> fontSelectionComboBox;
    private ComboBox<IntStringPair> sliderDirectionSelectionCombobox;
    private ComboBox<IntStringPair> titleTypeSelectionCombobox;
    private ComboBox<IntStringPair> iconTypeSelectionCombobox;
    private ComboBox<IntStringPair> backgroundDirectionSelection;
    private ComboBox<IntStringPair> controlVisualizationSelection;
    private ComboBox<IntStringPair> textAlignmentSelectionCombobox;
    /**
     * Set only when guPack picks a model whose id differs from the object's current upgrade id. It
     * goes back to null when the chosen name has no model.
     */
    private BaseUpgradeModel currentUpgrade;
    private ValueSpinner sliderSpanColumnControl;
    private ValueSpinner sliderSpanRowControl;
    private ValueSpinner sliderSideMargins;
    /**
     * Unlike the side margin spinner, this spinner is read back through its scaling value in
     * updateVisuals, so the displayed number and the number stored on the object differ by that
     * factor.
     */
    private ValueSpinner sliderTopMargins;
    private ComboBox<String> comboTextSize;
    private ColorPicker colorPickerBackground;
    private ColorPicker colorPickerBackgroundGradient;
    private ColorPicker colorPickerText;
    private ColorPicker colorPickerSliderValueArea;
    private ColorPicker colorPickerSliderContainerArea;
    private ColorPicker colorPickerControl;
    private ColorPicker colorPickerControl2;
    private Button changeSliderIconButton;
    private Switch roundnessSwitch;
    private Switch roundnessControlPartSwitch;
    private Switch valueAreaInlaySwitch;
    private Switch useFullControlAreaSwitch;
    private Switch bgTransparentSwitch;
    private Switch controlShadowSwitch;
    private Switch titleShadowSwitch;
    private ValueSpinner textOffsetSpinner;
    private ValueSpinner lineHeightSpinner;
    /**
     * Shown and managed only while the title position key is not 0. Both the title combo listener
     * and updateVisuals keep this in step.
     */
    private VBox titleSettingsBox;
    /**
     * Shown and managed only while the icon position key is not 0, mirroring titleSettingsBox.
     */
    private VBox iconSettingsBox;
    /**
     * Shown and managed only while the background visibility switch is on, which means the object
     * is not background transparent.
     */
    private VBox bgSettingsBox;

    /**
     * At most one of these three boxes is visible at a time, chosen by the control visualization
     * key (1 circle, 2 rectangle, 3 image). Key 0 hides all three.
     */
    private VBox controlCircleSettings;
    private VBox controlRectangleSettings;
    private VBox controlImageSettings;

    private Label cross;
    /**
     * Connector table for the main section. It receives the object's connectors in
     * onTouchObjectSet, collects additions through onSelectedActionInfo, and is copied back into
     * the object by prepareForSaving.
     */
    private ActionsTableView connectorsView;

    private static int ICON_SIZE = 16;


    /**
     * Its height is forced to a fixed value per page by switchPageSettings and by the listeners
     * that show or hide optional setting boxes. The values used are 155, 270, 280, 480 and 530.
     */
    private TabPane optionsTabPane;
    private Tab tabSliderGeneral;
    private Tab tabSliderTitle;
    private Tab tabSliderBg;
    private Tab tabSliderIcon;
    private Tab tabSliderBar;
    /**
     * The background switch listener and the title and icon combo listeners return early unless
     * this matches their own page. Edits that arrive while another page is current therefore leave
     * the object and the pane height untouched.
     */
    private int currentTabSelection = 0; // 0 = bar, 1 = title, 2 = background, 3 = icon, 4 = general


    /**
     * Each tab has a Normal and a Dark icon. switchPageSettings gives the selected tab its Normal
     * icon and every other tab its Dark one.
     */
    private ImageView iconBarNormal = new ImageView(ImagePool.get().getImage("ic_bar_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconBarDark = new ImageView(ImagePool.get().getImage("ic_bar_settings_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView iconGridNormal = new ImageView(ImagePool.get().getImage("ic_button_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconGridDark = new ImageView(ImagePool.get().getImage("ic_button_settings_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView iconBgNormal = new ImageView(ImagePool.get().getImage("ic_option_bg.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconBgDark = new ImageView(ImagePool.get().getImage("ic_option_bg_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView iconTextNormal = new ImageView(ImagePool.get().getImage("ic_text_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconTextDark = new ImageView(ImagePool.get().getImage("ic_text_settings_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView iconImageNormal = new ImageView(ImagePool.get().getImage("ic_icon_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconImageDark = new ImageView(ImagePool.get().getImage("ic_icon_settings_dark.png", ICON_SIZE, ICON_SIZE));


    /**
     * Registering with PubSub lets onContinueAddActionMsg receive ContinueAddActionMsg posts.
     * cleanUp unregisters this object again.
     */
    public SliderControl(Stage parent) {
        super(parent);
        PubSub.get().register(this);
    }

    @Override
    public Pane getRightSection() {
        VBox container = new VBox(0);
        container.setStyle("-fx-background-color: transparent;");
        container.setPadding(new Insets(16, 16, 16, 0));

        VBox mainPanel = new VBox(0);
        mainPanel.getStyleClass().add("panel");
        mainPanel.setStyle(AppThemeManager.get().getCurrentColorScheme());
        mainPanel.setPrefWidth(290);
        mainPanel.setFocusTraversable(false);

        addOptionsTab(mainPanel);

        container.getChildren().add(mainPanel);
        return container;
    }

    /**
     * Creates the five option tabs in the order bar, title, background, icon, general, matching
     * the currentTabSelection indices 0 to 4. Each tab's content is built right after it is added.
     * Those builders create the combo boxes and switches that switchPageSettings reads, so all
     * tabs must exist before the final switchPageSettings(0).
     */
    private void addOptionsTab(VBox container) {

        optionsTabPane = new TabPane();
        optionsTabPane.getStyleClass().add("ButtonOptionsTabPane");
        optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

        tabSliderBar = new Tab();
        tabSliderBar.setClosable(false);
        tabSliderBar.setGraphic(iconBarNormal);
        // Tab.setOnSelectionChanged fires both when the tab gains selection and when it loses it.
        // This handler does not check isSelected, so it records the index and resizes the pane on
        // either change.
        tabSliderBar.setOnSelectionChanged(event -> {
            currentTabSelection = 0;
            switchPageSettings(0);
        });


        Tooltip tooltip = new Tooltip(Messages.getString("SliderEditor.Tooltip.value_bar_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        tabSliderBar.setTooltip(tooltip);

        // Adding the first tab to an empty TabPane selects it, which fires the handler above. At
        // that moment the other tabs are still null, so switchPageSettings returns without doing
        // anything.
        optionsTabPane.getTabs().add(tabSliderBar);
        tabSliderBar.setContent(getSliderBarSettings());

        tabSliderTitle = new Tab();
        tabSliderTitle.setClosable(false);
        tabSliderTitle.setGraphic(iconTextDark);
        tabSliderTitle.setOnSelectionChanged(event -> {
            currentTabSelection = 1;
            switchPageSettings(1);
        });

        tooltip = new Tooltip(Messages.getString("SliderEditor.Tooltip.value_title_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        tabSliderTitle.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabSliderTitle);
        tabSliderTitle.setContent(getSliderTitleSettings());

        tabSliderBg = new Tab();
        tabSliderBg.setClosable(false);
        tabSliderBg.setGraphic(iconBgDark);
        tabSliderBg.setOnSelectionChanged(event -> {
            currentTabSelection = 2;
            switchPageSettings(2);
        });

        tooltip = new Tooltip(Messages.getString("SliderEditor.Tooltip.slider_background_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        tabSliderBg.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabSliderBg);
        tabSliderBg.setContent(getSliderBgSettings());

        tabSliderIcon = new Tab();
        tabSliderIcon.setClosable(false);
        tabSliderIcon.setGraphic(iconImageDark);

        tabSliderIcon.setOnSelectionChanged(event -> {
            currentTabSelection = 3;
            switchPageSettings(3);
        });
        tooltip = new Tooltip(Messages.getString("SliderEditor.Tooltip.slider_icon_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        tabSliderIcon.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabSliderIcon);
        tabSliderIcon.setContent(getSliderIconSettings());

        tabSliderGeneral = new Tab();
        tabSliderGeneral.setClosable(false);

        tabSliderGeneral.setGraphic(iconGridDark);
        tabSliderGeneral.setOnSelectionChanged(event -> {
            currentTabSelection = 4;
            switchPageSettings(4);
        });

        tooltip = new Tooltip(Messages.getString("SliderEditor.Tooltip.slider_misc_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        tabSliderGeneral.setTooltip(tooltip);

        optionsTabPane.getTabs().add(tabSliderGeneral);
        tabSliderGeneral.setContent(getSliderSettings());

        container.getChildren().add(optionsTabPane);
        // The selection event fired while building was ignored by the null guard. This call
        // applies the bar page's icons and its 530 height now that all five tabs and their
        // controls exist.
        switchPageSettings(0);


    }

    /**
     * Sets every tab's icon and the options pane height for the page at index. The height depends
     * on whether that page's optional box is shown. For example, index 1 with title position key 2
     * gives 480, and key 0 (hidden) gives 155. Index 3 with an icon position other than 0 gives
     * 270. Only the branch for the matching index sets a height.
     */
    protected void switchPageSettings(int index) {

        // Tab selection handlers can fire while addOptionsTab is still creating the tabs. Until
        // all five exist, nothing here can be resolved.
        if (tabSliderGeneral == null || tabSliderBar == null || tabSliderTitle == null || tabSliderIcon == null || tabSliderBg == null) {
            // not yet initialized!
            return;
        }

        if (index == 4) {
            tabSliderGeneral.setGraphic(iconGridNormal);
            JavaFXUtils.setNodeExactHeight(optionsTabPane, 155);
        } else {
            tabSliderGeneral.setGraphic(iconGridDark);
        }

        if (index == 2) {
            tabSliderBg.setGraphic(iconBgNormal);
            // The switch is on when the background is visible. Its colour, orientation and
            // roundness box is then shown and needs 280. A transparent background leaves only the
            // switch, which fits in 155.
            if (bgTransparentSwitch.getState()) {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 280);
            } else {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 155);
            }
        } else {
            tabSliderBg.setGraphic(iconBgDark);
        }

        if (index == 0) {
            tabSliderBar.setGraphic(iconBarNormal);
            JavaFXUtils.setNodeExactHeight(optionsTabPane, 530);

        } else {
            tabSliderBar.setGraphic(iconBarDark);
        }
        if (index == 1) {
            tabSliderTitle.setGraphic(iconTextNormal);
            // Reads the combo rather than the object, so the height follows what the page
            // currently shows. Key 0 means the title is hidden and its settings box is collapsed.
            if (titleTypeSelectionCombobox.getValue().getKey() != 0) {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
            } else {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 155);
            }
        } else {
            tabSliderTitle.setGraphic(iconTextDark);
        }
        if (index == 3) {
            tabSliderIcon.setGraphic(iconImageNormal);
            if (iconTypeSelectionCombobox.getValue().getKey() != 0) {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 270);
            } else {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 155);
            }

        } else {
            tabSliderIcon.setGraphic(iconImageDark);
        }
    }

    /**
     * Builds the background page: a visibility switch followed by a box holding the start and end
     * colours, the gradient orientation and the rounded corner switch. The whole box is hidden
     * when the background is transparent.
     */
    private VBox getSliderBgSettings() {

        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);

        ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.background_settings"), 270);

        bgTransparentSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280, Messages.getString("Slider.label_background_visibility"),
                isOn -> {
                    // Ignore the switch unless the background page is current. updateVisuals sets
                    // the box visibility itself, so a skipped call still leaves the page
                    // consistent.
                    if (currentTabSelection != 2)
                        return;
                    // The switch means "background visible", so the stored transparency flag is
                    // its inverse: on stores false, off stores true.
                    currentTemporaryTouchObject.setBackgroundTransparency(!isOn);
                    // Visibility and managed state change together, so a hidden box also gives up
                    // its layout space.
                    bgSettingsBox.setVisible(isOn);
                    bgSettingsBox.setManaged(isOn);
                    if (isOn) {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 280);
                    } else {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 155);
                    }
                    updatePreview();
                });

        bgSettingsBox = new VBox(10);
        colorPickerBackground = ControlUtil
                .addLabeledColorPickerForRightSections(bgSettingsBox, 280, Messages.getString("General.begin"),
                        event -> {
                            currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
                            updatePreview();
                        }, parentStage);

        colorPickerBackgroundGradient = ControlUtil
                .addLabeledColorPickerForRightSections(bgSettingsBox, 280, Messages.getString("General.end"),
                        event -> {
                            currentTemporaryTouchObject
                                    .setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()));
                            updatePreview();
                        }, parentStage);

        // The keys, not the list positions, are stored as the background direction: 1 vertical, 2
        // horizontal, 3 diagonal. The first entry (key 1) is the initial selection.
        ArrayList<IntStringPair> bgDirectionSelection = new ArrayList<>();
        bgDirectionSelection.add(new IntStringPair(1, Messages.getString("General.vertical")));
        bgDirectionSelection.add(new IntStringPair(2, Messages.getString("General.horizontal")));
        bgDirectionSelection.add(new IntStringPair(3, Messages.getString("General.diagonal")));

        backgroundDirectionSelection = ControlUtil.addLabeledIntStringComboBoxForRightSections(bgSettingsBox,
                280, true, Messages.getString("General.Orientation"), bgDirectionSelection, bgDirectionSelection.get(0),
                (options, oldValue, newValue) -> {
                    // This compares references. Re-selecting the same IntStringPair instance
                    // causes no write or repaint.
                    if (oldValue == newValue) {
                        return;
                    }
                    int id = backgroundDirectionSelection.getValue().getKey();
                    currentTemporaryTouchObject.setBackgroundDirection(id);
                    updatePreview();
                });

        // This switch lives inside bgSettingsBox, so it disappears together with the colour
        // pickers when the background is transparent.
        roundnessSwitch = ControlUtil.addLabeledSwitchForRightSections(bgSettingsBox, 280, Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"),
                        isOn -> {
                            currentTemporaryTouchObject.setRoundedCorners(isOn);
                            updatePreview();
                        });
        attributeContainer.getChildren().add(bgSettingsBox);
        return attributeContainer;
    }

    /**
     * Builds the value bar page. It holds the orientation, two margins, the container and value
     * area colours and three switches, then a control section where the visualization key decides
     * which of the circle, rectangle or image boxes is shown.
     */
    private VBox getSliderBarSettings() {


        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);

        ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.bar_settings"), 210);


        // The orientation keys 0 (vertical) and 1 (horizontal) are stored directly as the slider
        // direction.
        ArrayList<IntStringPair> sliderDirectionSelection = new ArrayList<>();
        sliderDirectionSelection.add(new IntStringPair(0, Messages.getString("General.vertical")));
        sliderDirectionSelection.add(new IntStringPair(1, Messages.getString("General.horizontal")));

        sliderDirectionSelectionCombobox = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
                280, true, Messages.getString("General.Orientation"), sliderDirectionSelection, sliderDirectionSelection.get(0),
                (options, oldValue, newValue) -> {
                    if (oldValue == newValue) {
                        return;
                    }
                    int id = sliderDirectionSelectionCombobox.getValue().getKey();
                    currentTemporaryTouchObject.setSliderDirection(id);
                    updatePreview();
                });

        // The spinner value arrives as a double and is truncated to int before it is stored.
        // updateVisuals sets this spinner straight from the stored margin, with no scaling.
        sliderSideMargins = ControlUtil.addLabeledNumberPickerForRightSections(
                attributeContainer,
                Messages.getString("Slider.label_side_margin"),
                280,
                0, 49, 1,
                25,
                1,
                (value, oldValue) -> {
                    currentTemporaryTouchObject.setSliderControlMargin((int) value);
                    updatePreview();
                }
        );


        // Apart from the range, this picker differs from the side margin one only in its last
        // numeric argument. updateVisuals divides the stored value by this spinner's scaling value
        // before displaying it, so keep the two sides consistent if either changes.
        sliderTopMargins = ControlUtil.addLabeledNumberPickerForRightSections(
                attributeContainer,
                Messages.getString("Slider.label_endpoint_margin"),
                280,
                0, 400, 1,
                20,
                10,
                (value, oldValue) -> {
                    currentTemporaryTouchObject.setSliderControlTopMargin((int) value);
                    updatePreview();
                }
        );

        colorPickerSliderContainerArea = ControlUtil
                .addLabeledColorPickerForRightSections(attributeContainer, 280, Messages.getString("Slider.small_label_container_area"),
                        event -> {
                            currentTemporaryTouchObject
                                    .setSliderContainerAreaColor(ColorUtil.convertFromJavaFXColor(colorPickerSliderContainerArea.getValue()));
                            updatePreview();
                        }, parentStage);


        colorPickerSliderValueArea = ControlUtil
                .addLabeledColorPickerForRightSections(attributeContainer, 280, Messages.getString("Slider.small_label_value_area"),
                        event -> {
                            currentTemporaryTouchObject.setSliderValueAreaColor(ColorUtil.convertFromJavaFXColor(colorPickerSliderValueArea.getValue()));
                            updatePreview();
                        }, parentStage);

        // Separate from roundnessSwitch on the background page. This one sets rounding on the
        // slider's control part only.
        roundnessControlPartSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280,
                Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"),
                isOn -> {
                    currentTemporaryTouchObject.setSliderControlRoundedCorners(isOn);
                    updatePreview();
                });

        valueAreaInlaySwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280,
                Messages.getString("TouchObjectFrame.Switch_label_inlay_value_area"),
                isOn -> {
                    currentTemporaryTouchObject.setInlayValueArea(isOn);
                    updatePreview();
                });

        useFullControlAreaSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280,
                Messages.getString("TouchObjectFrame.Switch_label_use_full_control_to_slide"),
                isOn -> {
                    currentTemporaryTouchObject.setUseFullControlArea(isOn);
                    updatePreview();
                });


        ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.control_settings"), 210);


        // The keys are the stored slider control type: 0 none, 1 circle, 2 rectangle, 3 image.
        // They must match the visibility tests below and in updateVisuals.
        ArrayList<IntStringPair> controlOptions = new ArrayList<>();

        controlOptions.add(new IntStringPair(0, Messages.getString("General.none")));
        controlOptions.add(new IntStringPair(1, Messages.getString("General.circle")));
        controlOptions.add(new IntStringPair(2, Messages.getString("General.rectangle")));
        controlOptions.add(new IntStringPair(3, Messages.getString("General.image")));

        controlVisualizationSelection = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
                280, true, Messages.getString("Slider.visualization"), controlOptions, controlOptions.get(0),
                (options, oldValue, newValue) -> {
                    if (oldValue == newValue) {
                        return;
                    }
                    int id = controlVisualizationSelection.getValue().getKey();
                    currentTemporaryTouchObject.setSliderControlType(id);
                    // Exactly one box (or none, for key 0) is visible and managed afterwards. For
                    // example, choosing key 2 shows only the rectangle colour picker.
                    controlCircleSettings.setVisible(id == 1);
                    controlRectangleSettings.setVisible(id == 2);
                    controlImageSettings.setVisible(id == 3);
                    controlCircleSettings.setManaged(id == 1);
                    controlRectangleSettings.setManaged(id == 2);
                    controlImageSettings.setManaged(id == 3);
                    updatePreview();
                });


        // All three boxes start visible and managed. The visualization listener or updateVisuals
        // then narrows this to the one that matches the object's control type.
        controlCircleSettings = new VBox(10);
        controlCircleSettings.setManaged(true);
        attributeContainer.getChildren().add(controlCircleSettings);


        // The circle and rectangle pickers both write the same slider control colour. A colour
        // picked in one carries over to the other, and updateVisuals loads both from that single
        // value.
        colorPickerControl = ControlUtil
                .addLabeledColorPickerForRightSections(controlCircleSettings, 280, Messages.getString("General.color"),
                        event -> {
                            currentTemporaryTouchObject.setSliderControlColor(ColorUtil.convertFromJavaFXColor(colorPickerControl.getValue()));
                            updatePreview();
                        }, parentStage);

        controlRectangleSettings = new VBox(10);
        controlRectangleSettings.setManaged(true);
        attributeContainer.getChildren().add(controlRectangleSettings);


        colorPickerControl2 = ControlUtil
                .addLabeledColorPickerForRightSections(controlRectangleSettings, 280, Messages.getString("General.color"),
                        event -> {
                            currentTemporaryTouchObject.setSliderControlColor(ColorUtil.convertFromJavaFXColor(colorPickerControl2.getValue()));
                            updatePreview();
                        }, parentStage);


        controlImageSettings = new VBox(10);
        controlImageSettings.setManaged(true);

        attributeContainer.getChildren().add(controlImageSettings);

        // Lets the user pick a PNG, deletes the previous custom control image, writes a 128 by 128
        // ARGB thumbnail into the icons directory and stores its file name on the object.
        changeSliderIconButton = ControlUtil
                .addLabeledButtonForRightSections(controlImageSettings, Messages.getString("Button.Change_Image"), event -> {
                    String lastPath = Pref.get().getLastPathIcon();
                    File lastpath = new File(lastPath);
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
                    fileChooser.getExtensionFilters()
                            .addAll(new FileChooser.ExtensionFilter("PNGs", "*.png"));
                    // The last used folder is offered as the starting directory only if it still
                    // exists. Otherwise the chooser opens in its own default location.
                    if (lastpath.exists()) {
                        fileChooser.setInitialDirectory(lastpath);
                    }

                    File chosenFile = fileChooser.showOpenDialog(parentStage);
                    // A cancelled dialog returns null, which leaves the object and preview
                    // unchanged.
                    if (chosenFile != null) {
                        Pref.get().setLastPathIcon(chosenFile.getParent());

                        String filepath = chosenFile.getAbsolutePath();
                        String fromFile = filepath;
                        String extension = ".png";
                        // The new name is the current epoch milliseconds plus ".png", so two
                        // images chosen in different milliseconds never share a file.
                        String filename = new Date().getTime() + extension;
                        String destinationPath = Api.getIconsDir() + File.separator + filename;
                        try {
                            // Thumbnailator fits the source within 128 by 128 and writes it with
                            // an alpha channel to the icons directory.
                            Thumbnails
                                    .of(fromFile)
                                    .size(128, 128)
                                    .imageType(BufferedImage.TYPE_INT_ARGB)
                                    .toFile(destinationPath);
                        } catch (IOException error) {
                            MessageUtil.showErrorMessage("Could not create image: " + error.getMessage());
                            return;
                        }

                        // if custom file, delete
                        String iconsDir = Api.getIconsDir();
                        // The old image is deleted only when its path contains the icons directory
                        // and is more than three characters longer than it. For example,
                        // "<iconsDir>/x.png" qualifies, but a path to a file outside that
                        // directory never does.
                        if (currentTemporaryTouchObject.getSliderControlImagePath().contains(iconsDir) &&
                                (currentTemporaryTouchObject.getSliderControlImagePath().length() > iconsDir.length() + 3)) {
                            File iconFile = new File(currentTemporaryTouchObject.getSliderControlImagePath());
                            if (iconFile.exists()) {
                                iconFile.delete();
                            }
                        }

                        // Only the bare file name is stored, not destinationPath. The object
                        // resolves it through the icons directory by its own means.
                        currentTemporaryTouchObject.setSliderControlImage(filename);
                        updatePreview();
                    }
                });

        return attributeContainer;
    }


    /**
     * Builds the title page: a position combo, then a box holding the text, font, colour,
     * alignment, size, line height, vertical offset and shadow settings. The box is collapsed
     * while the position is hidden.
     */
    private VBox getSliderTitleSettings() {
        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);

        ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_slider_title"), 210);

        ArrayList<IntStringPair> titleSelection = new ArrayList<>();
        // The title position keys are 0 hidden, 1 top, 2 bottom and 3 center. Only key 0 collapses
        // the settings box.
        titleSelection.add(new IntStringPair(0, Messages.getString("General_hidden")));
        titleSelection.add(new IntStringPair(1, Messages.getString("TextAlignment.top")));
        titleSelection.add(new IntStringPair(2, Messages.getString("TextAlignment.bottom")));
        titleSelection.add(new IntStringPair(3, Messages.getString("TextAlignment.center")));

        titleTypeSelectionCombobox = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
                280, true, Messages.getString("Global.location"), titleSelection, titleSelection.get(0),
                (options, oldValue, newValue) -> {

                    // Unlike the other combos, this one has no old and new equality check. It
                    // relies on the page guard, so values set while another page is current do not
                    // change the object or the pane height.
                    if (currentTabSelection != 1)
                        return;

                    int id = titleTypeSelectionCombobox.getValue().getKey();
                    currentTemporaryTouchObject.setSliderTitlePosition(id);
                    titleSettingsBox.setVisible(id != 0);
                    titleSettingsBox.setManaged(id != 0);
                    // The height values here match switchPageSettings for index 1, so the page
                    // looks the same whether it was reached by switching tabs or by changing the
                    // position.
                    if (id != 0) {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
                    } else {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 155);
                    }
                    updatePreview();
                });


        titleSettingsBox = new VBox(10);
        editTitle = ControlUtil.addLabeledTextAreaForRightSections(titleSettingsBox,
                Messages.getString("Global.text"),
                280,
                CONTROL_SIZE + 40,
                3,
                (observable, oldValue, newValue) -> {
                    currentTemporaryTouchObject.setTitle(newValue);
                    updatePreview();
                });


        // The font list comes from FontApi, and "Default" is the initial choice. The selected name
        // is stored on the object as the font family.
        fontSelectionComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(titleSettingsBox, Messages.getString("Global.font"),
                FontApi.getAvailableFontsInSimpleNames(),
                "Default",
                280,
                true,
                (options, oldValue, newValue) -> {
                    currentTemporaryTouchObject.setFontFamily(fontSelectionComboBox.getValue());
                    updatePreview();
                },
                null, null);


        colorPickerText = ControlUtil
                .addLabeledColorPickerForRightSections(titleSettingsBox, 280, Messages.getString("Slider.label_text_color"),
                        event -> {
                            currentTemporaryTouchObject.setTextColor(ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()));
                            updatePreview();
                        }, parentStage);

        ArrayList<IntStringPair> textAlignmentSelection = new ArrayList<>();
        // The alignment keys 4 left, 5 center and 6 right are stored unchanged as the text
        // alignment.
        textAlignmentSelection.add(new IntStringPair(4, Messages.getString("TextAlignment.left")));
        textAlignmentSelection.add(new IntStringPair(5, Messages.getString("TextAlignment.center")));
        textAlignmentSelection.add(new IntStringPair(6, Messages.getString("TextAlignment.right")));


        textAlignmentSelectionCombobox = ControlUtil
                .addLabeledIntStringComboBoxForRightSections(titleSettingsBox, 280,
                        true, Messages.getString("Slider.label_text_alignment"), textAlignmentSelection, textAlignmentSelection.get(0),
                        (options, oldValue, newValue) -> {
                            if (oldValue == newValue) {
                                return;
                            }
                            int id = textAlignmentSelectionCombobox.getValue().getKey();
                            currentTemporaryTouchObject.setTextAlignment(id);
                            updatePreview();
                        });


        // The list holds "Auto" followed by the sizes 6 to 100, 96 entries in all.
        ArrayList<String> textSizeOptions = new ArrayList<>();
        textSizeOptions.add("Auto");
        for (int i = 6; i < 101; i++) {
            textSizeOptions.add("" + i);
        }
        comboTextSize = ControlUtil.addLabeledStringComboBoxForRightSections(
                titleSettingsBox,
                Messages.getString("SettingsFrame.Label_text_size"),
                textSizeOptions,
                "Auto",
                280,
                false,
                (options, oldValue, newValue) -> {
                    String newVal = newValue;
                    // "Auto" is stored as -1 and any other entry is parsed as an int, so "12"
                    // stores 12. updateVisuals maps -1 back to "Auto".
                    int val = (newVal.contains("Auto")) ? -1 : Integer.parseInt(newVal);
                    currentTemporaryTouchObject.setTextSize(val);
                    updatePreview();
                },
                null, null);

        lineHeightSpinner = ControlUtil.addLabeledNumberPickerForRightSections(
                titleSettingsBox,
                Messages.getString("Global.text_extra_line_height"),
                280,
                0, 20, 1,
                0,
                1,
                (value, oldValue) -> {
                    currentTemporaryTouchObject.setExtraLineSpace((int) value);
                    updatePreview();
                }
        );

        textOffsetSpinner = ControlUtil
                .addLabeledNumberPickerForRightSections(titleSettingsBox, Messages.getString("Global.text_vertical_offset"),
                        280, 0, 50, 1,
                        0,
                        1,
                        (value, oldValue) -> {
                            currentTemporaryTouchObject.setTextOffset((int) value);
                            updatePreview();
                        });


        titleShadowSwitch = ControlUtil.addLabeledSwitchForRightSections(titleSettingsBox, 280,
                Messages.getString("Slider.shadow_switch"),
                isOn -> {
                    currentTemporaryTouchObject.setUseTextShadow(isOn);
                    updatePreview();
                });


        attributeContainer.getChildren().add(titleSettingsBox);
        return attributeContainer;
    }

    /**
     * Builds the icon page: a position combo and a box of four action buttons (from file, from
     * icon pack, edit, remove) that is collapsed while the icon is hidden.
     */
    private VBox getSliderIconSettings() {

        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);

        // The list is ordered begin, center, end, but the keys are 1, 3, 2. The key stored on the
        // object is the position code, not the list index.
        ArrayList<IntStringPair> iconSelection = new ArrayList<>();
        iconSelection.add(new IntStringPair(0, Messages.getString("General_hidden")));
        iconSelection.add(new IntStringPair(1, Messages.getString("General.begin")));
        iconSelection.add(new IntStringPair(3, Messages.getString("TextAlignment.center")));
        iconSelection.add(new IntStringPair(2, Messages.getString("General.end")));

        ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_slider_icon"),
               210);

        iconTypeSelectionCombobox = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
                280, true, Messages.getString("Global.location"), iconSelection, iconSelection.get(0),
                (options, oldValue, newValue) -> {
                    // The same page guard as the title combo. With an icon shown the page needs
                    // 270, otherwise 155.
                    if (currentTabSelection != 3)
                        return;

                    int id = iconTypeSelectionCombobox.getValue().getKey();
                    currentTemporaryTouchObject.setSliderIconPosition(id);
                    iconSettingsBox.setVisible(id != 0);
                    iconSettingsBox.setManaged(id != 0);
                    if (id != 0) {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 270);
                    } else {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 155);
                    }
                    updatePreview();
                });


        iconSettingsBox = new VBox(10);
        ArrayList<String> imageActions = new ArrayList<>();
        imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
        imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
        imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "...");
        imageActions.add(Messages.getString("Button.Remove"));

        ControlUtil.addTextButtonCollection(iconSettingsBox, 10, Messages.getString("General.actions"),
                280, CONTROL_SIZE + 50, imageActions, 1, (selectedIndex, btn) -> {

                    // selectedIndex follows the order of imageActions: 0 from file, 1 from icon
                    // pack, 2 edit, 3 remove.
                    switch (selectedIndex) {
                        case 0:
                            // The preview is refreshed only when actionAddIconFile reports true.
                            if (actionAddIconFile()) {
                                updatePreview();
                            }
                            break;
                        case 1:
                            actionOpenIconPackFile();
                            break;
                        case 2:
                            // Editing is offered only when the image name contains ".png" or
                            // ".jpg" anywhere in it. The name must already be set, since contains
                            // is called on it directly.
                            if (
                                    currentTemporaryTouchObject.getImageName().contains(".png") ||
                                            currentTemporaryTouchObject.getImageName().contains(".jpg")
                            ) {
                                // The icon editor opens only when the upgrade warning returns
                                // RESULT_CONTINUE. It is owned by the parent stage and edits the
                                // temporary object directly.
                                int hasUpgradeResult = UpgradePopup.showWarning(2,
                                        IconEditorGraphicsUpgradeModel.getUpgradeWarningInfo(), true, true);
                                if (hasUpgradeResult == UpgradePopup.RESULT_CONTINUE) {
                                    IconEditStage stage = new IconEditStage(currentTemporaryTouchObject.getImagePath(), parentStage, currentTemporaryTouchObject, null);
                                    stage.initOwner(parentStage);
                                    stage.show();
                                }
                            }
                            break;
                        case 3:
                            // The image name and currentIconPath are both cleared so they stay in
                            // agreement until the next updateVisuals.
                            currentTemporaryTouchObject.setImage("");
                            currentIconPath = "";
                            updatePreview();
                            break;
                        default:

                            break;
                    }
                });

        attributeContainer.getChildren().add(iconSettingsBox);
        return attributeContainer;
    }


    @Override
    public Pane getMainSection() {

        BorderPane box = new BorderPane();
        StackPane previewButtonContainer = new StackPane();
        JavaFXUtils.setNodeExactHeight(previewButtonContainer, 250);
        JavaFXUtils.setNodeExactWidth(previewButtonContainer, 250);


        preview = new SliderView();
        preview.setPrefSize(150, 150);
        JavaFXUtils.setNodeExactHeight(preview, 150);
        JavaFXUtils.setNodeExactWidth(preview, 150);

        previewButtonContainer.getChildren().add(preview);


        // The two snapshot buttons sit in a 64 by 32 strip pinned to the top right of the preview
        // stack.
        HBox buttonActions = new HBox();
        JavaFXUtils.setNodeExactWidth(buttonActions, 64);
        JavaFXUtils.setNodeExactHeight(buttonActions, 32);

        Button btnSnapShotClipboard = new Button("");
        btnSnapShotClipboard.getStyleClass().add("btnSnapshotToClipboard");
        btnSnapShotClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard")));
        btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The snapshot runs under a wait cursor. SnapshotProgressStage reports success or
                // failure through the listener, and each callback restores the default pointer.
                Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {
                    @Override
                    public void run() {
                        SnapshotProgressStage stage = new SnapshotProgressStage(parentStage, new SnapshotProgressStage.ProgressListener() {
                            @Override
                            public void onFailed(SnapshotProgressStage stage, int code) {
                                // Both callbacks post their UI work with Platform.runLater, so the
                                // clipboard and the controls are touched on the JavaFX application
                                // thread whichever thread reports. Each then calls updateVisuals
                                // to refresh the controls.
                                Platform.runLater(() -> {
                                    updateVisuals();
                                    MessageUtil.showErrorMessage("Could not create SnapShot. Ref = " + code);
                                });
                                MouseUtils.showDefaultPointer(stage);
                            }

                            @Override
                            public void onDone(SnapshotProgressStage stage, WritableImage img) {
                                Platform.runLater(() -> {
                                    ClipboardContent cc = new ClipboardContent();
                                    cc.putImage(img);
                                    Clipboard.getSystemClipboard().setContent(cc);
                                    updateVisuals();
                                });
                                MouseUtils.showDefaultPointer(stage);
                            }
                        }, SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_SLIDER);
                        MouseUtils.showWaitingPointer(stage);
                        // The progress stage appears 250 pixels left of and 16 below the position
                        // that MouseUtils reports.
                        stage.setX(MouseUtils.getPosXIncorrect() - 250);
                        stage.setY(MouseUtils.getPosYIncorrect() + 16);
                        stage.show();
                    }
                });
            }
        });


        buttonActions.getChildren().add(btnSnapShotClipboard);


        Button btnSnapShot = new Button("");
        btnSnapShot.getStyleClass().add("btnSnapshotToFile");
        btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
        btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), "*.png"));
                // The file chooser suggests an epoch milliseconds file name and starts in the
                // exported buttons directory when it exists.
                fileChooser.setInitialFileName(new Date().getTime() + ".png");
                File exportPath = new File(Api.getExportedButtonsDir());
                if (exportPath.exists()) {
                    fileChooser.setInitialDirectory(exportPath);
                }
                File chosenFile = fileChooser.showSaveDialog(parentStage);
                // Cancelling the save dialog ends the handler with nothing written.
                if (chosenFile == null) {
                    return;
                }


                Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }

        });

        buttonActions.getChildren().add(btnSnapShot);
        StackPane.setAlignment(buttonActions, Pos.TOP_RIGHT);

        previewButtonContainer.getChildren().add(buttonActions);

        box.setTop(previewButtonContainer);
        BorderPane.setAlignment(previewButtonContainer, Pos.CENTER);

        VBox bottom = new VBox(10);
        tabPane = new TabPane();

        Tab tabConnectors = new Tab(Messages.getString("Sliders.tab_label"));
        tabConnectors.setClosable(false);
        tabPane.getTabs().add(tabConnectors);

        tabPane.setPrefHeight(8000);
        tabPane.getStyleClass().add("ButtonEditTabPane");
        tabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

        // The FOR_RANGE_CONNECTORS variant is passed to the table that prepareForSaving reads the
        // connectors back from.
        connectorsView = new ActionsTableView(ActionListVariant.FOR_RANGE_CONNECTORS);
        tabConnectors.setContent(connectorsView);

        bottom.getChildren().add(tabPane);


        VBox.setMargin(tabPane, new Insets(26, 20, 20, 20));


        box.setCenter(bottom);
        return box;
    }

    @Override
    public int getCurrentWidthLeftSection() {
        return currentLeftSectionWidth;
    }

    @Override
    public void updateVisuals() {

        // Before an object is assigned there is nothing to show, and every getter below would
        // dereference null.
        if (currentTemporaryTouchObject == null) return;


        // Refreshed from the object so that icon actions reading currentIconPath see the object's
        // current image.
        currentIconPath = currentTemporaryTouchObject.getImagePath();

        sliderSpanColumnControl.setValue(currentTemporaryTouchObject.getSpanColumns());
        sliderSpanRowControl.setValue(currentTemporaryTouchObject.getSpanRows());
        sliderDirectionSelectionCombobox.setValue(currentTemporaryTouchObject.getSliderDirectionListObject());

        // Background settings
        bgTransparentSwitch.setState(!currentTemporaryTouchObject.isBackgroundTransparent());
        // This is set here as well as in the switch listener, because that listener ignores
        // changes unless the background page is current.
        bgSettingsBox.setVisible(!currentTemporaryTouchObject.isBackgroundTransparent());
        bgSettingsBox.setManaged(!currentTemporaryTouchObject.isBackgroundTransparent());

        if (colorPickerBackground != null) {
            colorPickerBackground.setValue(
                    ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor()));
        }

        // Colours that may be absent on the object are skipped, so such a picker keeps its
        // previous value. The background colour above is converted without a null check on the
        // object's value.
        if (colorPickerBackgroundGradient != null && currentTemporaryTouchObject.getBackgroundEndColor() != null) {
            colorPickerBackgroundGradient.setValue(
                    ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor()));
        }


        roundnessSwitch.setState(currentTemporaryTouchObject.hasRoundedCorners());

        if (colorPickerSliderContainerArea != null && currentTemporaryTouchObject.getSliderContainerAreaColor() != null) {
            colorPickerSliderContainerArea.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderContainerAreaColor()));
        }


        if (colorPickerSliderValueArea != null && currentTemporaryTouchObject.getSliderValueAreaColor() != null) {
            colorPickerSliderValueArea.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderValueAreaColor()));
        }

        sliderSideMargins.setValue(currentTemporaryTouchObject.getSliderControlMargin());
        // Reverses the spinner's scaling. The stored top margin is divided by getScalingValue so
        // that the spinner displays it in its own units.
        double unscaledValue = currentTemporaryTouchObject.getSliderControlTopMargin() / sliderTopMargins.getScalingValue();
        sliderTopMargins.setValue(unscaledValue);


        backgroundDirectionSelection.setValue(currentTemporaryTouchObject.getBackgroundDirectionListObject());

        roundnessControlPartSwitch.setState(currentTemporaryTouchObject.hasSliderControlRoundedCorners());

        titleShadowSwitch.setState(currentTemporaryTouchObject.useTextShadow());
        valueAreaInlaySwitch.setState(currentTemporaryTouchObject.isInlayValueArea());
        useFullControlAreaSwitch.setState(currentTemporaryTouchObject.isUseFullControlArea());

        if (colorPickerControl != null && currentTemporaryTouchObject.getSliderControlColor() != null) {
            colorPickerControl.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderControlColor()));
        }

        if (colorPickerControl2 != null && currentTemporaryTouchObject.getSliderControlColor() != null) {
            colorPickerControl2.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderControlColor()));
        }


        // Uses the same key to box mapping as the visualization combo listener: 1 circle, 2
        // rectangle, 3 image, anything else hides all three.
        int controlType = currentTemporaryTouchObject.getSliderControlType();
        controlCircleSettings.setVisible(controlType == 1);
        controlRectangleSettings.setVisible(controlType == 2);
        controlImageSettings.setVisible(controlType == 3);

        controlCircleSettings.setManaged(controlType == 1);
        controlRectangleSettings.setManaged(controlType == 2);
        controlImageSettings.setManaged(controlType == 3);


        controlVisualizationSelection.setValue(currentTemporaryTouchObject.getSliderControlTypeListObject());
        textAlignmentSelectionCombobox.setValue(currentTemporaryTouchObject.getControlTextAlignmentListObject());

        titleTypeSelectionCombobox.setValue(currentTemporaryTouchObject.getSliderTitlePositionListObject());
        // The raw title position decides the box visibility, independent of whether the combo's
        // listener acted on the setValue just before.
        int currentTitleSetting = currentTemporaryTouchObject.getSliderTitlePosition();
        titleSettingsBox.setVisible(currentTitleSetting != 0);
        titleSettingsBox.setManaged(currentTitleSetting != 0);

        editTitle.setText(currentTemporaryTouchObject.getTitle());

        fontSelectionComboBox.setValue(currentTemporaryTouchObject.getFontFamily());

        // -1 is the "Auto" marker written by the text size combo. Any other value is shown as its
        // decimal string, for example 14 becomes "14".
        int txtSize = currentTemporaryTouchObject.getTextSize();
        if (txtSize == -1) {
            comboTextSize.setValue("Auto");
        } else {
            comboTextSize.setValue("" + txtSize);
        }

        textOffsetSpinner.setValue(currentTemporaryTouchObject.getTextOffset());
        lineHeightSpinner.setValue(currentTemporaryTouchObject.getExtraLineSpace());


        if (colorPickerText != null && currentTemporaryTouchObject.getTextColor() != null) {

            Color textColor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getTextColor());
            colorPickerText.setValue(textColor);
        }

        iconTypeSelectionCombobox.setValue(currentTemporaryTouchObject.getSliderIconPositionListObject());
        int currentIconSetting = currentTemporaryTouchObject.getSliderIconPosition();
        iconSettingsBox.setVisible(currentIconSetting != 0);
        iconSettingsBox.setManaged(currentIconSetting != 0);


        // Redraws the connector table so selection flags changed elsewhere, for example by
        // clearSelection, become visible.
        connectorsView.redraw();

    }

    @Override
    protected void clearAltIcon() {

    }


    @Override
    public void handleKeyDelete() {

    }

    @Override
    public void handleKeyCtrlC() {

    }

    @Override
    public void handleKeyCtrlV() {

    }

    @Override
    public boolean handleKeyEsc() {
        return false;
    }

    @Override
    public void handleKeyCtrlA() {

    }

    @Override
    public boolean handleEnter() {
        return false;
    }

    @Override
    public void cleanUp() {

        PubSub.get().unregister(this);
    }

    @Override
    public void prepareForSaving() {

        // PluginAction unique shortId
        for (BaseAction action : currentTemporaryTouchObject.getConnectors()) {
            if (action instanceof PluginAction) {
                PluginAction pluginAction = (PluginAction) action;

                String pluginId = pluginAction.getPluginId();
                String shortId = Sdk.get().getShortId(pluginId, pluginAction.getSliderConnectorId());
                pluginAction.setConnectorShortId(shortId);
            }
        }

        // From here on the table's action list, with any additions or removals made in the UI, is
        // the object's connector list.
        currentTemporaryTouchObject.setConnectors(connectorsView.getActions());
    }

    protected void AddRangeConnector(ActionInfo value) {

    }


    /**
     * Delivered through the PubSub registration made in the constructor.
     */
    @Subscribe
    public void onContinueAddActionMsg(ContinueAddActionMsg msg)

    {
        // The pending action info is consumed once and then cleared, so a repeated message cannot
        // add the same action twice.
        if (delayedAddActionInfo != null) {
            onSelectedActionInfo(delayedAddActionInfo);
            delayedAddActionInfo = null;
        }
    }

    @Override
    public void onSelectedActionInfo(ActionInfo actionInfo) {
        connectorsView.addAction(actionInfo);

    }


    /**
     * Unlike onSelectedActionInfo, this appends to the object's own list and refreshes both the
     * controls and the preview.
     */
    public void addConnector(BaseAction connector) {
        currentTemporaryTouchObject.getConnectors().add(connector);
        updateVisuals();
        updatePreview();
    }

    @Override
    public int getActionListType() {
        return 6;
    }

    /**
     * Clears the shared multi-selection and the selected flag of every connector, then redraws
     * through updateVisuals. The connector loop is skipped when no object is set.
     */
    protected void clearSelection() {
        MultiActionSelectManager.getInstance().clearSelected();
        if (currentTemporaryTouchObject != null) {
            for (BaseAction action : currentTemporaryTouchObject.getConnectors()) {
                action.setSelected(false);
            }
        }
        updateVisuals();
    }


    /**
     * Builds the general page: a pair of spinners for the slider's span in columns and rows,
     * separated by an "x" label. Each spinner writes its span and repaints the preview.
     */
    private VBox getSliderSettings() {
        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color: transparent;-fx-focus-color: transparent;");
        attributeContainer.setPrefWidth(280);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));

        ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_size_on_grid"), 210);

        HBox gridBox = new HBox();
        gridBox.setSpacing(10);

        // A zero-width label placed first in the HBox adds one spacing gap of 10 before the column
        // spinner.
        Label empty = new Label("");
        JavaFXUtils.setNodeExactWidth(empty, 0);

        cross = new Label("x");
        cross.getStyleClass().add("whiteLabel");
        cross.setAlignment(Pos.CENTER);
        cross.setPrefWidth(80);

        HBox.setMargin(cross, new Insets(4, 0, 0, 0));

        // Spans default to 1 when no object is set yet, which is the case while addOptionsTab
        // builds this page during getRightSection.
        int spanCols = 1;
        if (currentTemporaryTouchObject != null) {
            spanCols = currentTemporaryTouchObject.getSpanColumns();
        }

        // Spans are limited to 1 through 15 in steps of 1. updatePreview multiplies the per-cell
        // size by these values.
        sliderSpanColumnControl = new ValueSpinner(1, 15, 1, spanCols);
        sliderSpanColumnControl.setListener((value, oldValue) -> {

            currentTemporaryTouchObject.setSpanColumns((int) value);
            updatePreview();

        });
        sliderSpanColumnControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

        int spanRows = 1;
        if (currentTemporaryTouchObject != null) {
            spanRows = currentTemporaryTouchObject.getSpanRows();
        }

        sliderSpanRowControl = new ValueSpinner(1, 15, 1, spanRows);

        sliderSpanRowControl.setListener((value, oldValue) -> {
            currentTemporaryTouchObject.setSpanRows((int) value);
            updatePreview();

        });
        sliderSpanRowControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());


        gridBox.getChildren().addAll(empty, sliderSpanColumnControl, cross, sliderSpanRowControl);
        attributeContainer.getChildren().add(gridBox);


        return attributeContainer;
    }

    private Node getButtonGraphicsUpgradeSettins() {
        // Builds the graphics upgrade panel, hidden by default. Binding managed to visible means
        // showing or hiding it also adds or removes its layout space, with no separate setManaged
        // calls.
        buttonGraphicsUpgradeContainer = new VBox(10);
        buttonGraphicsUpgradeContainer.managedProperty().bind(buttonGraphicsUpgradeContainer.visibleProperty());
        VBox.setVgrow(buttonGraphicsUpgradeContainer, Priority.ALWAYS);
        buttonGraphicsUpgradeContainer.setStyle("-fx-background-color: #444444;");
        buttonGraphicsUpgradeContainer.setPrefWidth(226);
        buttonGraphicsUpgradeContainer.setPadding(new Insets(0, 0, 30, 0));
        buttonGraphicsUpgradeContainer.setVisible(false); // default
        addGraphicsUpgradeOptions(buttonGraphicsUpgradeContainer);
        return buttonGraphicsUpgradeContainer;
    }


    private void addGraphicsUpgradeOptions(VBox root) {

        ScrollPane guScrollPane = new ScrollPane();
        guScrollPane.setPrefHeight(5000);
        guScrollPane.setStyle("-fx-background: #444444; " +
                "-fx-background-color: #444444;" +
                "-fx-border-color: #444444;");
        guScrollPane.setBorder(null);

        root.getChildren().add(guScrollPane);


        VBox box = new VBox(10);
        VBox.setVgrow(box, Priority.ALWAYS);
        box.setStyle("-fx-background-color: #444444;");
        box.setPrefWidth(226);
        box.setPadding(new Insets(0, 0, 30, 0));

        guScrollPane.setContent(box);


        Label upgradeWarning = new Label(Messages.getString("TouchObjectFrame.graphic_upgrades_no_full_representation"));
        upgradeWarning.setStyle("-fx-text-fill: #000000;" +
                "-fx-pref-width:250;" +
                "-fx-background-color: #ffea00;" +
                "-fx-padding: 15;");
        upgradeWarning.setWrapText(true);
        box.getChildren().add(upgradeWarning);


        Label title = new Label(Messages.getString("TouchObjectFrame.Label_graphic_upgrades"));
        title.getStyleClass().add("EditButtonLabel");
        box.getChildren().add(title);

        VBox.setMargin(title, new Insets(0, 0, 0, 10));


        Label explain = new Label(Messages.getString("SettingsFrame.Label_graphics_upgrade_explain"));
        explain.getStyleClass().add("StandardLabel");
        explain.setWrapText(true);

        box.getChildren().add(explain);
        VBox.setMargin(explain, new Insets(0, 10, 10, 10));

        // Created only once, so the settings the current upgrade wrote into it survive when the
        // panel is rebuilt.
        if (graphicsUpgradeOptionsContainer == null) {
            graphicsUpgradeOptionsContainer = new VBox(5);
        }

        guPack = new ComboBox<>();
        guPack.getStyleClass().add("StandardComboBox");
        guPack.setPrefWidth(180);
        guPack.setMaxWidth(180);
        guPack.setMinWidth(180);

        UpgradeApi.fillGraphicsUpdateList(guPack, 5);
        // "No Upgrade" is the initial choice. Any name without a matching model takes the else
        // branch below, which clears the upgrade.
        guPack.setValue("No Upgrade");
        guPack.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends String> options, String oldValue, String newValue) -> {

                    BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
                    if (model != null) {
                        // Re-selecting the upgrade the object already uses does nothing, so its
                        // settings are not cleared and rebuilt. A different model clears its
                        // settings and creates fresh widgets in graphicsUpgradeOptionsContainer.
                        if (model.getId() != currentTemporaryTouchObject.getGraphicsUpgradeId()) {
                            currentUpgrade = model;
                            currentUpgrade.clearSettings();
                            currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 5, parentStage);
                            currentTemporaryTouchObject.setGraphicsUpgradeId(model.getId());
                            // The warning popup appears only while the upgrade panel is on screen.
                            if (buttonGraphicsUpgradeContainer.isVisible()) {
                                UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);
                            }
                        }
                    } else {
                        // no upgrade selected: clear options
                        graphicsUpgradeOptionsContainer.getChildren().clear();
                        // An id of -1 with empty data is what this page writes when no upgrade is
                        // chosen.
                        currentTemporaryTouchObject.setGraphicsUpgradeId(-1);
                        currentTemporaryTouchObject.setGraphicsUpgradeData("");
                        currentUpgrade = null;
                    }
                }
        );
        box.getChildren().add(guPack);
        VBox.setMargin(guPack, new Insets(0, 0, 0, 10));

        box.getChildren().add(graphicsUpgradeOptionsContainer);
    }


    /**
     * Computes the size of one grid cell from the current button size divided by the starting
     * span, truncated to whole pixels, and multiplies it by the object's span. The result is then
     * scaled by the larger of its width/450 and height/150 ratios, so it fits that box with at
     * least one side touching. For example, cells of 100 with 3 columns and 2 rows give 300 by
     * 200, a ratio of 1.333, and a preview of 225 by 150.
     */
    public void updatePreview() {
        double MAX_HEIGHT = 150;
        double MAX_WIDTH = 450.0;
        double width;
        double height;
        double oneSizeX = currentRealButtonWidth / startSpanX;
        double oneSizeY = currentRealButtonHeight / startSpanY;
        width = ((int) oneSizeX) * currentTemporaryTouchObject.getSpanColumns();
        height = ((int) oneSizeY) * currentTemporaryTouchObject.getSpanRows();
        double maxedWidth = width / MAX_WIDTH;
        double maxedHeight = height / MAX_HEIGHT;
        // The larger ratio is used, so a preview smaller than the box is scaled up as well. A
        // ratio of 0.5 doubles both sides.
        double lowest = Math.max(maxedWidth, maxedHeight);
        height = height / lowest;
        width = width / lowest;
        JavaFXUtils.setControlSize(preview, width, height);
        // The scale factor and the truncated cell width are passed on, so the view can scale its
        // margins and text in proportion to the preview size.
        preview.setVisualsFrom(currentTemporaryTouchObject, (int) width, (int) height, -1, -1, false, lowest, (int) oneSizeX, 0);
    }

    @Override
    protected void onTouchObjectSet(TouchObject tempObject) {
        connectorsView.setActions(tempObject.getConnectors());
    }

    public Node getPreview() {
        return preview;
    }


    public ActionsTableView getConnectorsListView() {
        return connectorsView;
    }

    @Override
    public void onFinishedLoading() {
    }

    @Override
    public ActionsTableView getCurrentActionsListView() {
        return connectorsView;
    }
}
