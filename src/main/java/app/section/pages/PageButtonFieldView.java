/*
 * Renders the editor preview of one page as a device mockup and turns mouse, drag, drop and
 * context-menu input on its grid of controls into edits of the TemplatePage. updateVisuals
 * rebuilds everything: it sizes the device frame from the main window, computes cell sizes and
 * offsets, then places one view per grid cell, and it runs again after nearly every edit so the
 * field always mirrors currentPage. The press, drag and release handlers share drag state through
 * fields that startDragging sets, and only the release handler commits a move or shift to the
 * page. Copy and paste go through in-memory clipboard fields held by this instance, while saving
 * and pushing changes to connected devices go through TemplatePage and MultiConnectionManager.
 */
package app.section.pages;

import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.models.IfActionLineModel;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.categories.run.OpenFileAction;
import app.categories.run.RunWindowsAppsAction;
import app.categories.run.StartApplicationAction;
import app.categories.utility.actions.ActivateWindowAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupDetailedButtonObject;
import app.core.alert.TpPopupMultiDetailedButtons;
import app.core.alert.TpPopupSeverity;
import app.core.alert.TpPopupYesNo;
import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.HandleButtonUpThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.dynamictext.msg.RemoveTrackersEvent;
import app.core.dynamicvar.DynamicVar;
import app.core.logging.Logger;
import app.core.objects.ButtonStyle;
import app.core.objects.FileTypeUrlInfo;
import app.core.objects.GridLocation;
import app.core.objects.MultiSelectItem;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.objects.WindowsAppModel;
import app.core.pages.PageManager;
import app.core.premadecontrols.PremadeControlItemReplacement;
import app.core.premadecontrols.PremadeControlManager;
import app.core.premadecontrols.PremadeControlStructureModel;
import app.core.premadecontrols.stages.AddPremadeButtonWizardStage;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.base.BaseControl;
import app.core.tpcontrols.dial.DialView;
import app.core.tpcontrols.slider.SliderView;
import app.core.tpcontrols.webview.TpWebView;
import app.core.utilities.Pref;
import app.core.views.BaseControlView;
import app.core.views.TouchButton;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.obs.msg.RemoveObsVideoListeners;
import app.mainscreen.MainStage;
import app.os.windows.RequestFileDataMsg;
import app.os.windows.WindowsApi;
import app.section.pages.msg.RequestChangePageMsg;
import app.upgrades.UpgradePopup;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.ProcessingListener;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.Tools;

import com.google.common.io.Files;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one page at a time; updateVisuals(double, TemplatePage) must set currentPage before any
 * other method is used, because nearly every method reads currentPage and previewDevice without
 * null checks.
 */
public class PageButtonFieldView extends javafx.scene.layout.Pane {	

	
	/**
	 * Inner pane that draws the page background and holds one control view per grid cell; it is
	 * replaced on every updateVisuals, so any reference to its children goes stale after a
	 * rebuild.
	 */
	private javafx.scene.layout.Pane previewDeviceScreen;
	/**
	 * Geometry of the device mockup (field, border, ridge, offsets and the one-percent unit)
	 * derived from the window size; all of the layout math below reads from it.
	 */
	private PreviewDeviceData previewDevice;

	/**
	 * Side of a square cell, the smaller of buttonSizeWidth and buttonSizeHeight; used when
	 * buttons are not maximized and for hit testing on grouped pages.
	 */
	private int buttonSizeSquared;

	/**
	 * Width of one column once both field margins and all inter-button margins are removed from
	 * the field width.
	 */
	private int buttonSizeWidth;

	/**
	 * Height of one row, computed the same way as the width but from the field height and the row
	 * count.
	 */
	private int buttonSizeHeight;
	
	/**
	 * Size of a single cell as actually drawn: the square size unless the page maximizes buttons,
	 * in which case the full width and height are used. Set in addControlToView and reused by the
	 * drag handler and by every setVisualsFrom call.
	 */
	private int buttonSizeSingleColumnWidth;
	private int buttonSizeSingleRowHeight;
	
	/**
	 * Extra gap added between cells when buttons are neither maximized nor grouped, so that
	 * leftover field space is spread evenly across the gaps.
	 */
	private int buttonHorizontalExtraSpace;
	private int buttonVerticalExtraSpace;
	
	/**
	 * Pixel shift of the whole grid inside the field that centers the leftover space; the same
	 * values are copied into previewDevice.
	 */
	private int groupOffsetX = 0;
	private int groupOffsetY = 0;
	
	//touch buttons grid and base location
	private boolean[][] gridOccupation = new boolean[15][15];
    /**
     * Both grids are indexed [x][y] with a fixed 15 by 15 size, so cells beyond index 14 are not
     * tracked; base maps every cell covered by a spanning control to that control's top-left cell,
     * and (-1,-1) marks a cell that no control covers.
     */
    private GridLocation[][] base = new GridLocation[15][15];

    // Mouse position and drag location
	private java.awt.Point mouseLocation = new java.awt.Point();
	/**
	 * Screen position of the last press; isMouseEventClicked compares the release against it to
	 * tell a click from a drag.
	 */
	private java.awt.Point originalMouseClickLocation = new java.awt.Point();
    /**
     * Set when a primary-button drag starts and cleared by a click or a committed drop; the
     * release handler commits a move only while it is true.
     */
    private AtomicBoolean isSwappingButtons = new AtomicBoolean(false);
    
    //multi select
    private ArrayList<MultiSelectItem> multiCopiedButtons = new ArrayList<>();

    // Touch button index and drag location
	private GridLocation originTouchButtonLocation = new GridLocation(-1, -1);
	/**
	 * Cell the dragged control was over on the previous drag event; (-1,-1) means unset, and it is
	 * reset on every release.
	 */
	private GridLocation previousDragLocation = new GridLocation(-1, -1);
	/**
	 * Offset from the pressed cell to the top-left cell of the control under it, so grabbing any
	 * cell of a spanning control drags the control by its origin.
	 */
	private GridLocation dragCorrection = new GridLocation(0, 0);
	/**
	 * Lowest and highest linear cell index (y * columns + x) the current drag has passed over;
	 * both are seeded with the source index in startDragging and only widen during the drag.
	 */
	private int  minDraggedButton;
	private int  maxDraggedButton;
    private BaseControlView sourceDragTouchControl;
	/**
	 * View and snapshot copy of the control being dragged; the copy supplies the span used to keep
	 * the drop target inside the grid even while page objects are shuffled.
	 */
	private TouchObject sourceDragTouchObject;
	
	// clipboard vars
	private ArrayList<String> clipboardActions = null;
	/**
	 * Copied actions, events and connectors are stored as one JSON string per action, so each
	 * paste rebuilds new action objects through ActionFactory; null means nothing of that kind has
	 * been copied yet.
	 */
	private ArrayList<String> clipboardEvents = null;
	private ArrayList<String> clipboardConnectors = null;
	private ButtonStyle clipboardButtonStyle = null;
	/**
	 * Single copied control; pasting always places a copy(true) of it, never this object itself,
	 * so it can be pasted repeatedly.
	 */
	private TouchObject clipboardButton = null;
	private String clipboardOnHoldAction = null;
	private String clipboardOnHoldVisualChange = null;
	
	/**
	 * Page being edited; package visible and assigned only through updateVisuals(double,
	 * TemplatePage).
	 */
	TemplatePage currentPage;
    private int pageOrientation;
	private int currentButtonMargin;
	
	/**
	 * Preview height divided by width; a negative value means no device resolution is known yet,
	 * and the window-derived size is kept as is.
	 */
	private double currentRatio = -1.0;

	
	/**
	 * Only restores the saved preview ratio; the view has no page and draws nothing until
	 * updateVisuals(double, TemplatePage) is called.
	 */
	public PageButtonFieldView() {
		currentRatio = Pref.get().getPreviewRatio();
	}

	/**
	 * This method needs to be first called before using the PageButtonFieldView from another class!
	 * @param ratio
	 * @param currentPage
	 */
	public void updateVisuals(double ratio, TemplatePage currentPage) {
		// Stored before the rebuild because updateVisuals() reads it to fit the device shape.
		currentRatio  = ratio;
		
		this.currentPage = currentPage;
		updateVisuals();
	}
	
	/**
	 * Rebuilds the whole preview from currentPage: children are discarded and recreated rather
	 * than updated. Order matters here: previewDevice must exist before resetButtonField sizes the
	 * new screen, the grid math runs before the graphics upgrade reads previewDevice, and the
	 * controls are placed last.
	 */
	public void updateVisuals() {

		// Clear old visuals
		getChildren().clear();
		
		// Calculate basic values
		if (OSUtils.isLinuxOs()) {
			// On Linux the scene size is used instead of the stage size; in both cases the side
			// panels (286 pixels) and the bars above and below (192 or 222 pixels) are subtracted
			// to get the space left for the device.
			previewDevice = new PreviewDeviceData(
				MainStage.ref.getScene().getWidth() - getWidthNonButtonField(), 
				MainStage.ref.getScene().getHeight() - getHeightNonButtonField(), 
				currentPage.getFieldMargin()
			);
		}
		else {
			previewDevice = new PreviewDeviceData(
				MainStage.ref.getWidth() - getWidthNonButtonField(), 
				MainStage.ref.getHeight() - getHeightNonButtonField(), 
				currentPage.getFieldMargin()
			);
		}
		// The view itself takes the full available area; the device is positioned inside it
		// through the offsets used below.
		JavaFXUtils.setControlSize(this, previewDevice.getAreaWidth(), previewDevice.getAreaHeight());
				
		double maxFieldWidth = (MainStage.ref.getWidth() - getWidthNonButtonField());
		double maxFieldHeight = (MainStage.ref.getHeight() - getHeightNonButtonField());
		if (OSUtils.isLinuxOs()) {
			maxFieldWidth = (MainStage.ref.getScene().getWidth() - getWidthNonButtonField());
			maxFieldHeight = (MainStage.ref.getScene().getHeight() - getHeightNonButtonField());
		}		
		// A positive ratio is height over width. Ratios up to 1 fill the available width and
		// larger ones the available height: with 1000 by 700 available, 0.5625 gives a 1000 by 562
		// device and 2.0 gives 350 by 700. A non-positive ratio keeps the size from the
		// constructor call above.
		if (currentRatio > 0) {
			double w = maxFieldWidth;
			double h = maxFieldWidth * currentRatio;
			if (currentRatio > 1) {
				h = maxFieldHeight;
				w = maxFieldHeight / currentRatio;
			}			
			previewDevice.updateAspectRatioByDeviceResolution((int) w, (int) h, currentPage.getFieldMargin());
		}
		
		// The pane for the device border
		Pane previewDeviceBorderPane = new Pane();
		JavaFXUtils.setControlSize(previewDeviceBorderPane, previewDevice.getDeviceWidth(), previewDevice.getDeviceHeight());	
		// The outer rounded pane draws the bezel; its radius and border width come from
		// previewDevice so they scale with the preview size.
		previewDeviceBorderPane.setStyle(
			"-fx-background-radius: " + previewDevice.getDeviceRadius() + "px;"
			+ "-fx-background-color: linear-gradient(to bottom, #323232, #1a1a1a);"
			+ "-fx-border-color: #cecbd2;"
			+ "-fx-border-width: " + previewDevice.getDeviceRidge() + "px;"
			+ "-fx-border-radius: " + previewDevice.getDeviceRadius() + "px;"
		);
		// The bezel sits at the device offset; the screen pane is later placed further in by
		// border plus ridge so it lands inside the bezel.
		Pane.positionInArea(
			previewDeviceBorderPane, 
			previewDevice.getOffsetHorizontal() + previewDevice.getOffset(), 
			previewDevice.getOffsetVertical() + previewDevice.getOffset(), 
			previewDevice.getDeviceWidth(), 
			previewDevice.getDeviceHeight(), 
			0, null, HPos.LEFT, VPos.TOP, true
		); 
		getChildren().add(previewDeviceBorderPane);
				
		// The Pane for the preview viewing area
		resetButtonField();		
		// The background color only becomes CSS when no background image is set; image and CSS are
		// applied through separate properties of the same pane.
		String backgroundColor = ColorUtil.getHexStringFromColor(currentPage.getBackgroundColor());
		String cssPreviewScreen = "";

		// An image is used only when the page names a non-blank background; it is loaded at
		// exactly the field size without keeping its aspect ratio, with smoothing on.
		boolean hasBackgroundImage = currentPage.getBackgroundName() != null && !currentPage.getBackgroundName().trim().isEmpty();
		if (hasBackgroundImage) {
			File bgFile = new File(currentPage.getImagePath());
			BackgroundImage bgImage = new BackgroundImage(
			        new Image(bgFile.toURI().toString(),						 
			        	previewDevice.getFieldWidth(), 
			        	previewDevice.getFieldHeight(),
			        	false, 
			        	true 
			        ), 
		        	BackgroundRepeat.NO_REPEAT, 
		        	BackgroundRepeat.NO_REPEAT, 
		        	null, 
		        	null
		    );			 
			previewDeviceScreen.setBackground(new Background(bgImage));
		}
		else {
			cssPreviewScreen += "-fx-background-color: " + backgroundColor + ";";
		}
		
		// Page Branding / RGB
		calculateGridLayout();
		// calculateGridLayout has just stored the grouped offsets in previewDevice, which is then handed to
		// the upgrade models. Upgrade 101 appends edge CSS from EdgeGraphicsUpgradeModel; 201
		// starts an RGB animation on the screen pane and appends any CSS it returns. Blank upgrade
		// data is skipped so no JSON parse is attempted on it.
		switch (currentPage.getGraphicsUpgradeId()) {
			case 101: 
				if (!currentPage.getGraphicsUpgradeData().trim().isEmpty()) {
					JSONObject data = new JSONObject(currentPage.getGraphicsUpgradeData());
					cssPreviewScreen += EdgeGraphicsUpgradeModel.getPageBackgroundCss(data, currentPage, previewDevice);
				}
			break;
			case 201: 
				if (!currentPage.getGraphicsUpgradeData().trim().isEmpty()) {
					JSONObject data = new JSONObject(currentPage.getGraphicsUpgradeData());
					String retVal = RgbGraphicsUpgradeModel.createAndStartRgbAnimation(data, null, previewDevice.getFieldWidth(), previewDevice.getFieldHeight(), previewDeviceScreen, cssPreviewScreen);
					if (!retVal.trim().isEmpty()) {
						cssPreviewScreen += retVal;
					}
				}
			break;
		}
		
		// Settings
		previewDeviceScreen.setStyle(cssPreviewScreen);
		
		// Sized again after styling so the screen matches the field even if the upgrade code
		// changed the pane.
		JavaFXUtils.setControlSize(previewDeviceScreen, previewDevice.getFieldWidth(), previewDevice.getFieldHeight());
		Pane.positionInArea(previewDeviceScreen, 
			previewDevice.getOffsetHorizontal() + previewDevice.getOffset() + previewDevice.getDeviceBorder() + previewDevice.getDeviceRidge(), 
			previewDevice.getOffsetVertical() + previewDevice.getOffset() + previewDevice.getDeviceBorder() + previewDevice.getDeviceRidge(), 
			previewDevice.getFieldWidth(), 
			previewDevice.getFieldHeight(), 
			0, null, HPos.LEFT, VPos.TOP, true
		); 
		getChildren().add(previewDeviceScreen);
		
		// Placing controls last means they see the cell sizes and offsets computed for this exact
		// field size.
		updateButtons(false);
	}



	/**
	 * Calls destroy on the TouchButton children of the old screen before dropping it; sliders,
	 * dials and web views are removed without destroy. A fresh empty pane is then sized from
	 * previewDevice, which must already be recomputed.
	 */
	private void resetButtonField() {
		if (previewDeviceScreen != null) {
			for (Node node : previewDeviceScreen.getChildren()) {
				if (node instanceof TouchButton) {
					TouchButton btn = (TouchButton) node;
					btn.destroy();
				}
			}
			previewDeviceScreen.getChildren().clear();
			previewDeviceScreen.setBackground(null);
			previewDeviceScreen = null;
		}
		previewDeviceScreen = new Pane();
		JavaFXUtils.setControlSize(previewDeviceScreen, previewDevice.getFieldWidth(), previewDevice.getFieldHeight());
	}
	
	
	
	
	
	/**
	 * Computes cell sizes, extra gaps and grid offsets into the fields and previewDevice without
	 * touching any view. Example: field 1000 by 600, calculated field margin 20, 4 columns, 3
	 * rows, button margin 10: width (1000 - 40 - 30) / 4 = 232, height (600 - 40 - 20) / 3 = 180,
	 * square size 180.
	 */
	private void calculateGridLayout() {
		int columns = currentPage.getColumns();
		int rows = currentPage.getRows();
		
		if (currentPage.getButtonMargin() > 0) {
			// The button margin is a percentage of the preview; any positive setting gives at
			// least 1 pixel so a small preview cannot round it away to nothing.
			currentButtonMargin = Math.max(1, (int) (currentPage.getButtonMargin() * previewDevice.getOnePercent()));
		}
		else {
			currentButtonMargin = 0;
		}

		groupOffsetX = 0;
		groupOffsetY = 0;
		
		// Calculate button sizes
		double fieldMarginDoubled = previewDevice.getFieldMarginCalculated() * 2;

		buttonSizeHeight = (int) (((double) previewDevice.getFieldHeight() - fieldMarginDoubled - (currentButtonMargin * (rows - 1))) / rows);
		buttonSizeWidth = (int) (((double) previewDevice.getFieldWidth() - fieldMarginDoubled - (currentButtonMargin * (columns - 1))) / columns);
		buttonSizeSquared  = (buttonSizeHeight < buttonSizeWidth) ? buttonSizeHeight : buttonSizeWidth;
		
		buttonHorizontalExtraSpace = 0;
		buttonVerticalExtraSpace = 0;
		
		
		// cut buttons
		if (!currentPage.shouldMaximizeButtons()) {
			
			// Grouped: square cells packed together and the leftover space split on both sides.
			// With the example the grid is 180 * 4 + 30 + 40 = 790 wide, so 210 pixels are left
			// and the horizontal offset is 105; vertically 600 is used exactly and the offset is
			// 0.
			if (currentPage.shouldGroupButtons()) {
				int totalSize = (int) (buttonSizeSquared * columns + (currentButtonMargin * (columns - 1)) + fieldMarginDoubled);
				int rest =  previewDevice.getFieldWidth() - totalSize;
				groupOffsetX = rest / 2;
				
				totalSize = (int) (buttonSizeSquared * rows + (currentButtonMargin * (rows - 1)) + fieldMarginDoubled);
				rest =  previewDevice.getFieldHeight() - totalSize;
				groupOffsetY = rest / 2;
			}
			else {
				// Spread: leftover space goes into the gaps instead. With the example 210 over 3
				// gaps gives 70 extra per gap and an offset of 0, since only the integer-division
				// remainder is centered. A single column or row has no gaps, so all of its
				// leftover space is centered.
				int totalSize = (int) (buttonSizeSquared * columns + (currentButtonMargin * (columns - 1)) + fieldMarginDoubled);
				int rest =  previewDevice.getFieldWidth() - totalSize;
				if (columns > 1) buttonHorizontalExtraSpace = rest / (columns - 1);
				groupOffsetX = (int) ((rest - (buttonHorizontalExtraSpace * (columns - 1))) * 0.5);
				
				totalSize = (int) (buttonSizeSquared * rows + (currentButtonMargin * (rows - 1)) + fieldMarginDoubled);
				rest =  previewDevice.getFieldHeight() - totalSize;
				if (rows > 1) buttonVerticalExtraSpace = rest / (rows - 1);
				groupOffsetY = (int) ((rest - (buttonVerticalExtraSpace * (rows - 1))) * 0.5);
			}
		}
		else {
			// Maximized and not grouped: cells use the full width and height and only the rounding
			// loss is centered, for example 1000 - (40 + 4 * 232 + 30) = 2 gives an offset of 1.
			// Maximized and grouped keeps both offsets at 0.
			if (!currentPage.shouldGroupButtons()) {
				double leftOverX = Math.ceil((double) previewDevice.getFieldWidth()) - (fieldMarginDoubled + (buttonSizeWidth * columns) + (currentButtonMargin * (columns-1)));
				groupOffsetX += (int) (leftOverX * 0.5);
				
				double leftOverY = Math.ceil((double) previewDevice.getFieldHeight()) - (fieldMarginDoubled + (buttonSizeHeight * rows) + (currentButtonMargin * (rows-1)));
				groupOffsetY += (int) (leftOverY * 0.5);
			}
		}
		
		
		// apply localOffsets
		previewDevice.setHorizontalOffsetGrouped(groupOffsetX);
		previewDevice.setVerticalOffsetGrouped(groupOffsetY);
	}

	
	
	
	/**
	 * Recomputes the same layout as calculateGridLayout, then walks the grid row by row and adds exactly one
	 * view per cell; the result depends on gridOccupation being cleared first.
	 */
	private void updateButtons(boolean keepButtons) {
		int columns = currentPage.getColumns();
		int rows = currentPage.getRows();
		
		// Reset grid / base array
        for(int i = 0; i < 15; i++) {
            // Clearing both grids is required for every rebuild, otherwise a span from the
            // previous layout would still mark cells as covered and hide their controls.
            for(int j = 0; j < 15; j++) {
                gridOccupation[i][j] = false;
                base[i][j] = null;
                base[i][j] = new GridLocation(-1, -1);
            }
        }

		if (currentPage.getButtonMargin() > 0) {
			currentButtonMargin = Math.max(1, (int) (currentPage.getButtonMargin() * previewDevice.getOnePercent()));
		}
		else {
			currentButtonMargin = 0;
		}

		groupOffsetX = 0;
		groupOffsetY = 0;
		
		// Calculate button sizes
		double fieldMarginDoubled = previewDevice.getFieldMarginCalculated() * 2;

		buttonSizeHeight = (int) (((double) previewDevice.getFieldHeight() - fieldMarginDoubled - (currentButtonMargin * (rows - 1))) / rows);
		buttonSizeWidth = (int) (((double) previewDevice.getFieldWidth() - fieldMarginDoubled - (currentButtonMargin * (columns - 1))) / columns);
		buttonSizeSquared  = (buttonSizeHeight < buttonSizeWidth) ? buttonSizeHeight : buttonSizeWidth;
		
		buttonHorizontalExtraSpace = 0;
		buttonVerticalExtraSpace = 0;
		
		
		// cut buttons
		if (!currentPage.shouldMaximizeButtons()) {
			
			if (currentPage.shouldGroupButtons()) {
				int totalSize = (int) (buttonSizeSquared * columns + (currentButtonMargin * (columns - 1)) + fieldMarginDoubled);
				int rest =  previewDevice.getFieldWidth() - totalSize;
				groupOffsetX = rest / 2;
				
				totalSize = (int) (buttonSizeSquared * rows + (currentButtonMargin * (rows - 1)) + fieldMarginDoubled);
				rest =  previewDevice.getFieldHeight() - totalSize;
				groupOffsetY = rest / 2;
			}
			else {
				int totalSize = (int) (buttonSizeSquared * columns + (currentButtonMargin * (columns - 1)) + fieldMarginDoubled);
				int rest =  previewDevice.getFieldWidth() - totalSize;
				if (columns > 1) buttonHorizontalExtraSpace = rest / (columns - 1);
				groupOffsetX = (int) ((rest - (buttonHorizontalExtraSpace * (columns - 1))) * 0.5);
				
				totalSize = (int) (buttonSizeSquared * rows + (currentButtonMargin * (rows - 1)) + fieldMarginDoubled);
				rest =  previewDevice.getFieldHeight() - totalSize;
				if (rows > 1) buttonVerticalExtraSpace = rest / (rows - 1);
				groupOffsetY = (int) ((rest - (buttonVerticalExtraSpace * (rows - 1))) * 0.5);
			}
		}
		else {
			if (!currentPage.shouldGroupButtons()) {
				double leftOverX = Math.ceil((double) previewDevice.getFieldWidth()) - (fieldMarginDoubled + (buttonSizeWidth * columns) + (currentButtonMargin * (columns-1)));
				groupOffsetX += (int) (leftOverX * 0.5);
				
				double leftOverY = Math.ceil((double) previewDevice.getFieldHeight()) - (fieldMarginDoubled + (buttonSizeHeight * rows) + (currentButtonMargin * (rows-1)));
				groupOffsetY += (int) (leftOverY * 0.5);
			}
		}
		previewDevice.setHorizontalOffsetGrouped(groupOffsetX);
		previewDevice.setVerticalOffsetGrouped(groupOffsetY);
		
		
		
		// Loop through objects
		int x = 0;
		int y = 0;
		// Each uncovered cell holding an object gets a real control; every other cell, whether
		// empty or covered by a span, gets a blank TouchButton carrying its grid coordinates, so
		// every cell position has a child that getTouchButton can find.
		for (y = 0; y < rows; y++) {
			for (x = 0; x < columns; x++) {
				// Skip cells that are covered by the span of another button
				if (!gridOccupation[x][y] && currentPage.getTouchObject(x,y) != null) {
					
					int indx = Tools.gridLocationToIndex(new GridLocation(x, y), columns);
					addControlToView(currentPage.getTouchObject(x, y), x, y, currentButtonMargin, indx, currentPage);
					
					// Marks every cell the control spans as covered and points it at the control's
					// origin; cells past index 14 are skipped to stay inside the fixed arrays.
					// Example: a 2 by 2 control at (1,1) marks (1,1), (2,1), (1,2) and (2,2), all
					// with base (1,1).
					for (int i = 0; i < currentPage.getTouchObject(x, y).getSpanColumns(); i++) {
						for (int j = 0; j < currentPage.getTouchObject(x, y).getSpanRows(); j++) {
							if (x + i <= 14 && y + j <= 14) {
	                            gridOccupation[x + i][y + j] = true;
	                            base[x + i][y + j].x = x;
	                            base[x + i][y + j].y = y;
							}
						}
					}
				}
				else {
					TouchButton newButton = new TouchButton();
					newButton.setGrid(x, y);
					previewDeviceScreen.getChildren().add(newButton);
				}
			}
		}
		
	}	
	


	/**
	 * Subtracted from the window width in updateVisuals both for the device area and for the
	 * aspect-ratio fit.
	 */
	private int getWidthNonButtonField() {
		// Width taken by the areas beside the button field
		return 286;
	}
	
	/**
	 * Sums the fixed bars above and below the field, 36 + 120 + 36 = 192 pixels, plus 30 while the
	 * main stage shows a free message so the device shrinks instead of overlapping it.
	 */
	private int getHeightNonButtonField() {
		int infobar = 0;
		int titlebar = 36;
		int bottomCon = 36;
		int pageCon = 120;
		int checkbox = 0;
		int safeAreaForMessage = 0;
		if (MainStage.ref.isFreeMessageShowing()) {
			safeAreaForMessage = 30;
		}
		return titlebar + pageCon + bottomCon + infobar + checkbox + safeAreaForMessage;
	}
	
	
	
	
	/**
	 * Creates the view type matching the object's control type (2 slider, 3 dial, 6 web view,
	 * anything else a touch button), sizes it for its span, wires mouse and drop handlers and
	 * positions it. Returns at once for a null object. The handlers capture x, y and margin at
	 * creation, which is why the field is rebuilt after moves rather than patched.
	 */
	private void addControlToView(TouchObject touchObject, final int x, final int y, int margin, int indx, TemplatePage page) {
		if (touchObject == null) return;

		BaseControlView tpControl = null;
		
		// Create button
		if (touchObject.getControlType() == BaseControl.TYPE_SLIDER) {
			tpControl = new SliderView();
		}
		else if (touchObject.getControlType() == BaseControl.TYPE_DIAL) {
			tpControl = new DialView();
		}
		else if (touchObject.getControlType() == BaseControl.TYPE_WEBVIEW) {
			tpControl = new TpWebView();
		}
		else {
			tpControl = new TouchButton();
		}
		tpControl.setGrid(x, y);
		
		// Maximized buttons use the full cell size instead of a square
		buttonSizeSingleColumnWidth = buttonSizeSquared;
		buttonSizeSingleRowHeight = buttonSizeSquared;
		if (currentPage.shouldMaximizeButtons()) {
			buttonSizeSingleColumnWidth = buttonSizeWidth;
			buttonSizeSingleRowHeight = buttonSizeHeight;
		}
				
		// Check column and row span
		int thisButtonsWidth = buttonSizeSingleColumnWidth;
		int thisButtonsHeight = buttonSizeSingleRowHeight;
		// A span adds one cell plus one gap per extra column, capped by the columns left to the
		// right. Example with 4 columns, cell 180, margin 10 and extra 70: span 3 at x = 2 allows
		// only 1 extra column, so the width is 180 + 1 * (180 + 10 + 70) = 440. Rows work the same
		// way.
		if (touchObject.getSpanColumns() > 1) {
			int max = currentPage.getColumns() - (x + 1);
			int factor = Math.min((touchObject.getSpanColumns() - 1), max); 
			thisButtonsWidth += factor * (thisButtonsWidth + margin + buttonHorizontalExtraSpace);
		}
		if (touchObject.getSpanRows() > 1) {
			int max = currentPage.getRows() - (y + 1);
			int factor = Math.min((touchObject.getSpanRows() - 1), max); 
			thisButtonsHeight += factor * (thisButtonsHeight + margin + buttonVerticalExtraSpace);
		}
		
		
		
		// Prepare for visual usage
		tpControl.setVisualsFrom(touchObject, thisButtonsWidth, thisButtonsHeight, x, y, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);
		// Pref, min and max are pinned to the same size so the parent pane can neither stretch nor
		// shrink the control.
		tpControl.setPrefSize(thisButtonsWidth, thisButtonsHeight);
		tpControl.setMinSize(thisButtonsWidth, thisButtonsHeight);
		tpControl.setMaxSize(thisButtonsWidth, thisButtonsHeight);
					
		// Final alias of the view for the anonymous handlers; they read its grid coordinates at
		// event time.
		BaseControlView innerControlView = tpControl;
		// Every press ends here. A release within 4 pixels of the press is a click, dispatched by
		// mouse button and modifier; otherwise, if a drag was armed, the control is dropped into
		// the cell under the cursor and the page is saved. Drag tracking is cleared at the end in
		// all cases.
		tpControl.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {		
				boolean isCtrlDown = event.isControlDown();
				// On macOS the Command key (meta) plays the role of Ctrl for selection and page
				// jumps.
				if (OSUtils.isMacOs()) isCtrlDown = event.isMetaDown();
				
				boolean isClicked = isMouseEventClicked(event);
				
				// Click (no drag)
				if (isClicked) {
					// A click cancels the drag armed on press, so no move is committed for it.
					isSwappingButtons.set(false);
					GridLocation index = new GridLocation(innerControlView.getGridX(), innerControlView.getGridY());
					
					if (event.getButton() == MouseButton.SECONDARY) {
						showActionsOnButtonWithIndex(index.x, index.y, event);
					}
					else if (isCtrlDown) {
						//ctrl-shift is connect and directly go to the page click
						if (event.isShiftDown()) {
							gotoPageIfButtonHasPageReference(index.x, index.y);
						}
						else {
							// select it multiselect mode
							TouchObject selectedObject = currentPage.getTouchObject(index.x, index.y);
							// Ctrl-click toggles multi-selection on the model and redraws only
							// this view; the selected state is read back by the context menu and
							// the multi-select methods.
							selectedObject.toggleSelected();
							innerControlView.setVisualsFrom(selectedObject, (int) innerControlView.getPrefWidth(), (int) innerControlView.getPrefHeight(), x, y, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);
						}
					}
					else if (event.isAltDown()) {
						// leave this for testing mode
						int upgradeResult = UpgradePopup.showWarning(3, ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForTestingButtons()).setDetailedMessage(Messages.getString("ProUpgrade.msg_testing_buttons_needs_pro")), true, true);
						if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
							JSONObject btnData = new JSONObject();
							btnData.put("x", index.x);
							btnData.put("y", index.y);
							HandleButtonUpThread thread = new HandleButtonUpThread(btnData, currentPage.getPath());
							thread.start();
						}
					}
					// default click
					else {
						showTouchObject(innerControlView, index.x, index.y);
					}
				}
				// Finish switching
				else if (isSwappingButtons.get() && !isCtrlDown) {
					// Reached only for a drag armed by startDragging and released without Ctrl;
					// the flag is cleared before the page is changed.
					isSwappingButtons.set(false);
					// The target cell is shifted by dragCorrection so it names the origin of a
					// spanning control, then cropped so the control's span stays inside the grid.
					GridLocation targetLocation = getTouchButtonLocationByScreenLocation((int) event.getScreenX(), (int) event.getScreenY());
					targetLocation.x += dragCorrection.x;
					targetLocation.y += dragCorrection.y;
					// cropping
					targetLocation.cropX(0, currentPage.getColumns() - 1, sourceDragTouchObject.getSpanColumns());
					targetLocation.cropY(0, currentPage.getRows() - 1, sourceDragTouchObject.getSpanRows());
					
					// Linear indices order the cells row by row; the direction is +1 when dropping
					// after the source and -1 when dropping before it.
					int childIndexTarget = targetLocation.y * currentPage.getColumns() + targetLocation.x;
					int childIndexSource = originTouchButtonLocation.y * currentPage.getColumns() + originTouchButtonLocation.x;
					int directionMultiplyer = 1;
					if (childIndexTarget < childIndexSource) directionMultiplyer = -1;
					TouchObject source = currentPage.getTouchObject(originTouchButtonLocation);
					
					// Occupied target: the controls between source and target shift one cell
					// toward the source. The first loop walks from the target back toward the
					// source and stops at the first empty cell; if there is none, the source cell
					// itself serves as the gap.
					if (!getTouchButton(targetLocation).isUndefined()) {
						
						int tmpIndex = childIndexTarget;
						int firstEmptyIndex = childIndexSource;
                        while (tmpIndex != childIndexSource) {
                        	int nextIndex = tmpIndex + directionMultiplyer * -1;
                            final GridLocation nextLocation = getGridLocationByIndex(nextIndex);
                            TouchObject next = currentPage.getTouchObject(nextLocation);
                            if (next.isUndefined()) {
                            	firstEmptyIndex = nextIndex;
                                break;
                            }
                            tmpIndex = nextIndex;
                        }
                        // The second loop fills the gap by pulling each next object one step, then
                        // the source object lands on the target. Example with source 2 and target
                        // 5: if cell 4 is empty, 4 takes 5's object, 5 takes the source and 2 is
                        // emptied; with no empty cell, 2 takes 3, 3 takes 4, 4 takes 5 and 5 takes
                        // the source.
                        tmpIndex = firstEmptyIndex;
                        while (tmpIndex != childIndexTarget) {
                        	int nextIndex = tmpIndex + directionMultiplyer;
                            final GridLocation currentLocation = getGridLocationByIndex(tmpIndex);
                            final GridLocation nextLocation = getGridLocationByIndex(nextIndex);
                            currentPage.updateTouchObject(currentLocation.x, currentLocation.y, currentPage.getTouchObject(nextLocation), true);
                            tmpIndex = nextIndex;
                        }
                        currentPage.updateTouchObject(targetLocation.x, targetLocation.y, source);
                        // When the gap was the source cell the shift has already refilled it;
                        // otherwise the source cell still holds the moved object and must be
                        // emptied.
                        if (firstEmptyIndex != childIndexSource) {
                            currentPage.updateTouchObject(originTouchButtonLocation.x, originTouchButtonLocation.y, new TouchObject(), true);
                        }
						currentPage.save();
						// A shift changes many cells, so connected devices get a full page update
						// instead of per-button updates.
						MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
					}
					else {
						// Target spot is empty, move the control there
						if (originTouchButtonLocation.x != targetLocation.x || originTouchButtonLocation.y != targetLocation.y) {
							// Empty target: a plain move that leaves an empty TouchObject at the
							// origin, each cell pushed to devices; dropping on its own cell
							// changes and saves nothing.
							currentPage.updateTouchObject(targetLocation.x, targetLocation.y, source, true);
							currentPage.updateTouchObject(originTouchButtonLocation.x, originTouchButtonLocation.y, new TouchObject(), true);
							MultiConnectionManager.get().updateButton(currentPage, originTouchButtonLocation.x, originTouchButtonLocation.y);
							MultiConnectionManager.get().updateButton(currentPage, targetLocation.x, targetLocation.y);
							currentPage.save();
							// Restart the page systems after the change
							MultiConnectionManager.get().resetPageSystemsFor(currentPage);
						}
					}
					// reset all button positions
	                updateVisuals();

				}
				
				// Back to unset so the next drag starts from its own press location.
				previousDragLocation = new GridLocation(-1, -1);
				originTouchButtonLocation = new GridLocation(-1, -1);
				
				event.consume();
			}
	    });
		
		
		// Records the press for click detection and arms a drag for plain presses; Ctrl or
		// right-button presses only record the location, so their release is always treated as a
		// click.
		tpControl.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				originalMouseClickLocation.x = (int) event.getScreenX();
				originalMouseClickLocation.y = (int) event.getScreenY();
				
				boolean isCtrlDown = event.isControlDown();
				if (OSUtils.isMacOs()) isCtrlDown = event.isMetaDown();			
				if (!isCtrlDown && !event.isSecondaryButtonDown()) {
					startDragging(event);
				}
				
				event.consume();
			}
	    });
		
		
        // Drag - Move the button location
		tpControl.setOnMouseDragged(new EventHandler<MouseEvent>() {
			// Snaps the grabbed view to the cell under the cursor and slides the controls between
			// source and target one cell toward the source as a live preview; the page itself is
			// only changed by the release handler.
			@Override
			public void handle(MouseEvent event) {
				
				boolean isCtrlDown = event.isControlDown();
				if (OSUtils.isMacOs()) isCtrlDown = event.isMetaDown();				
				if (isCtrlDown || event.isSecondaryButtonDown()) {
					event.consume();
					return; 
				}
				
				// Same correction and cropping as on release, so the preview and the committed
				// move agree on the target cell.
				GridLocation index = getTouchButtonLocationByScreenLocation((int) event.getScreenX(), (int) event.getScreenY());
				index.x += dragCorrection.x;
				index.y += dragCorrection.y;
				
				// No source view means no drag was armed on this control, for example after a Ctrl
				// or right-button press.
				if (sourceDragTouchControl == null) return;
				
				// cropping
				index.cropX(0, currentPage.getColumns() - 1, sourceDragTouchObject.getSpanColumns());
				index.cropY(0, currentPage.getRows() - 1, sourceDragTouchObject.getSpanRows());

				// Calculate offset
				int moveX = buttonSizeSingleColumnWidth + (margin + buttonHorizontalExtraSpace);
				int moveY = buttonSizeSingleRowHeight + (margin + buttonVerticalExtraSpace);
				
				// A cell's pixel origin is index times pitch plus field margin plus group offset,
				// the same formula as in addControlToView. Example: pitch 180 + 10 + 70 = 260,
				// field margin 20 and offset 0 put column 2 at 540.
				int fieldMargin = (int) (currentPage.getFieldMargin() * previewDevice.getOnePercent());
				int offsetx = index.x * moveX + fieldMargin;
				int offsety = index.y * moveY + fieldMargin;
				
				offsetx += groupOffsetX;
				offsety += groupOffsetY;

				// Only move when the location is set
				if (!index.isNotSet()) { 
					sourceDragTouchControl.setLayoutX(offsetx);
					sourceDragTouchControl.setLayoutY(offsety);

					// Check if mouse is in another button now (If yes start Swapping)
					if (!index.isSame(previousDragLocation) && !previousDragLocation.isNotSet()) {
						// Runs only when the cursor enters a new cell, so the shift preview is
						// recomputed once per cell change rather than on every mouse event.
						int childIndexTarget = index.y * currentPage.getColumns() + index.x;
						int childIndexSource = originTouchButtonLocation.y * currentPage.getColumns() + originTouchButtonLocation.x;

						// Track the range of indexes the drag has covered
						if (childIndexTarget < minDraggedButton) {
							minDraggedButton = childIndexTarget;
						}
						if (childIndexTarget > maxDraggedButton) {
							maxDraggedButton = childIndexTarget;
						}
						
						// Remember the walking space between source button, target button and first empty button
						int lastSmallest = minDraggedButton;
						// The preview should stop at the first empty cell, as the commit does.
						// Dragging forward scans from the target back toward the source and raises
						// the range start to the empty cell found; dragging backward scans from
						// the target toward the source and lowers the range end to it.
						int lastHighest = maxDraggedButton;						
						if (childIndexTarget > childIndexSource) {
							for (int i = childIndexTarget; i > childIndexSource; i--) {
	                            final GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView button = getTouchButton(btnLocation);
	                            if (button.isUndefined()) {
	                                lastSmallest = i;
	                                break;
	                            }
	                        }
						}
						else if (childIndexTarget < childIndexSource) {
							for (int i = childIndexTarget; i < childIndexSource; i++) {
	                            final GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView button = getTouchButton(btnLocation);
	                            if (button.isUndefined()) {
	                                lastHighest = i;
	                                break;
	                            }
	                        }
						}
						
						// Is target button a undefined/empty button?
						if (getTouchButton(index).isUndefined()) {							
							// Reset positions off all buttons and done.
							for (int i = 0; i < 226; i++) {
	                            // Over an empty cell nothing needs to shift, so every view's
	                            // translation is cleared; indices 0 to 225 are visited and
	                            // positions without a view are skipped.
	                            final GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView control = getTouchButton(btnLocation);	
								if (control != null) control.resetTranslation();
	                        }
						}
						// No, check all buttons to move up and down
						else {
							// Each view in the range either stays where it is, snaps back if it
							// left the source-target span, or moves one cell toward the source: to
							// i + 1 when dragging backward and to i - 1 when dragging forward.
							for (int i = lastSmallest; i < lastHighest + 1; i++) {
	                            final GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView button = getTouchButton(btnLocation);
								
								// outside current mouse location buttons
								if ((i < minDraggedButton || i > maxDraggedButton)) {
									// Keep as we are
								}
								// outside the space between source button and current mouse location
								else if (i < childIndexSource && i < childIndexTarget || i > childIndexSource && i > childIndexTarget) {
									button.resetTranslation(); 
								}
								// in front of source button (move forward)
								else if (childIndexSource > childIndexTarget) {
									if (i < childIndexSource) {
		                                final GridLocation btnLocationForward = getGridLocationByIndex(i + 1);
										int newX = btnLocationForward.x * moveX + fieldMargin;
										int newY = btnLocationForward.y * moveY + fieldMargin;
										newX += groupOffsetX;
										newY += groupOffsetY;
		                                button.moveTo(newX, newY);
									}
								}
								// after source button (move back)
								else if (childIndexSource < childIndexTarget) {
									if (i > childIndexSource) {
		                                final GridLocation btnLocationBack = getGridLocationByIndex(i - 1);
										int newX = btnLocationBack.x * moveX + fieldMargin;
										int newY = btnLocationBack.y * moveY + fieldMargin;
										newX += groupOffsetX;
										newY += groupOffsetY;
		                                button.moveTo(newX, newY);
									}
								}
							}	
						}
						
					}
					
					// Remember the cell so the shift is recomputed only on the next cell change.
					previousDragLocation.copyFrom(index);
				}
				else {
					System.out.println("Target location is EMPTY");
				}
				
				
				event.consume();
			}
		});
		
		
		// Enables file and premade-control drops on this view; the listener keeps the x and y of
		// the cell it was created for.
		tpControl.enableDrop();
		tpControl.setListener(new BaseControlView.DropListener() {
			@Override
			public void onFileDrop(String filepath) {
				
				Logger.get().log("System", "Dropped file " + filepath + " on button " + x + ", " + y);
				
				// Dispatches on the dropped path by substring: executables offer icon only, run,
				// or run and activate; shortcuts offer icon or run; .url files take icon and
				// target from FileTypeUrlInfo; images offer to become the icon. Other files are
				// only logged.
				if (filepath.contains(".exe")) {
					new TpPopupMultiDetailedButtons(
						MainStage.ref, 
						Messages.getString("DropFilePopup.exe.title"), 
						Messages.getString("DropFilePopup.exe.msg"), 
						true, 
						new TpPopupDetailedButtonObject(
							Messages.getString("DropFilePopup.exe.option_icononly_title"), 
							Messages.getString("DropFilePopup.exe.option_icononly_description"), 
							() -> { updateButtonIconFromFile(filepath, x, y); }
						),
						new TpPopupDetailedButtonObject(
							Messages.getString("DropFilePopup.exe.option_runonly_title"), 
							Messages.getString("DropFilePopup.exe.option_runonly_description"), 
							() -> { createButtonRunOnly(filepath, x, y); }
						),
						new TpPopupDetailedButtonObject(
							Messages.getString("DropFilePopup.exe.option_run_and_activate_title"), 
							Messages.getString("DropFilePopup.exe.option_run_and_activate_description"), 
							() -> { createButtonRunAndActivate(filepath, x, y); }
						)
					).showAndWait();
				}
				else if (filepath.contains(".lnk")) {
					new TpPopupMultiDetailedButtons(
						MainStage.ref, 
						Messages.getString("DropFilePopup.exe.title"), 
						Messages.getString("DropFilePopup.exe.msg"), 
						true, 
						new TpPopupDetailedButtonObject(
							Messages.getString("DropFilePopup.exe.option_icononly_title"), 
							Messages.getString("DropFilePopup.exe.option_icononly_description"), 
							() -> { updateButtonIconFromFile(filepath, x, y); }
						),
						new TpPopupDetailedButtonObject(
							Messages.getString("DropFilePopup.exe.option_runonly_title"), 
							Messages.getString("DropFilePopup.exe.option_runonly_description"), 
							() -> { createButtonRunOnly(filepath, x, y); }
						)
					).showAndWait();
				}
				else if (filepath.contains(".url")) {
					FileTypeUrlInfo info = FileTypeUrlInfo.from(filepath);
					new TpPopupMultiDetailedButtons(
						MainStage.ref, 
						Messages.getString("DropFilePopup.exe.title"), 
						Messages.getString("DropFilePopup.exe.msg"), 
						true, 
						new TpPopupDetailedButtonObject(
							Messages.getString("DropFilePopup.exe.option_icononly_title"), 
							Messages.getString("DropFilePopup.exe.option_icononly_description"), 
							() -> { updateButtonIconFromFile(info.getIconFile(), x, y); }
						),
						new TpPopupDetailedButtonObject(
							Messages.getString("DropFilePopup.exe.option_runonly_title"), 
							Messages.getString("DropFilePopup.exe.option_runonly_description"), 
							() -> { createButtonRunOnlyFromUrl(filepath, x, y, info); }
						)
					).showAndWait();
				}
				else if ((filepath.contains(".png") || filepath.contains(".jpg") || filepath.contains(".gif"))) {
					// Images outside the icons directory are stored there under a millisecond
					// timestamp name: gif files are copied unchanged, png and jpg are resized to
					// 128 by 128 ARGB. A path already inside the icons directory leaves the
					// control unchanged. The modified copy replaces the object through
					// setAndSaveTouchObject.
					if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_would_you_use_dropped_file_as_new_icon_image_for_button"))) {
						TouchObject copyOfOrigin = currentPage.getTouchObject(x, y).copy(false);
						// if icon not from icondir.. copy it!
						if (!filepath.contains(Api.getIconsDir())) {
							boolean resizeIcon = true;
							String extension = ".png";
						    if (filepath.toLowerCase().contains(".jpg")) {
						    	extension = ".jpg";
						    }
							if (filepath.toLowerCase().contains(".gif")) {
								extension = ".gif";
								resizeIcon = false;
							}
							String filename = (new Date().getTime()) + extension;
							String destinationPath = Api.getIconsDir() + File.separator + filename;  
							try {
								if (resizeIcon) {
									Thumbnails.of(filepath).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
								}
								else {
									Files.copy(new File(filepath), new File(destinationPath));
								}
							} catch (IOException error) {
								Logger.get().logError("System", "Could not store dropped icon file. " + error.getMessage());
								return;
							}
							copyOfOrigin.setImage(filename);
							setAndSaveTouchObject(x, y, copyOfOrigin);
						} 															
					}
				}
			}
			@Override
			public void onPmcDrop(String pmcIdRaw) {
				// The premade-control id arrives as text; a non-integer id or an unknown model is
				// only logged and nothing is added.
				int pmcId = -1;
				try {
					pmcId = Integer.parseInt(pmcIdRaw.trim());
				}
				catch (Exception ex) {
					Logger.get().logError("Premade Controls", "Could not drop premade control. Id is corrupt.");
					return;
				}
				
				// Find right stage model
				PremadeControlStructureModel model = PremadeControlManager.get().getById(pmcId);
				if (model == null) {
					Logger.get().logError("Premade Controls", "Could not drop premade control. No matching ID found.");
				}
				else {
					GridLocation loc = new GridLocation(x, y);
					// The wizard collects user values and a theme, then calls back here. Each
					// replacement code in the template's JSON text is replaced by its user value;
					// for INT_STRING_LIST the surrounding quotes are replaced too, so the value
					// ends up as raw JSON rather than a quoted string.
					AddPremadeButtonWizardStage stage = new AddPremadeButtonWizardStage(model, loc, (theme) -> {
						String tmp = model.getTemplate().toString();
						for (PremadeControlItemReplacement replacement : model.getReplacements()) {
							if (replacement.getType().equalsIgnoreCase("INT_STRING_LIST")) {
								tmp = tmp.replace("\"" +  replacement.getCode() + "\"", replacement.getUserValue());
							}
							else {
								tmp = tmp.replace(replacement.getCode(), replacement.getUserValue());	
							}
						}
						// Parse template to json
						try {
							JSONObject correctedTemplate = new JSONObject(tmp);
							// Parsing happens only after all replacements; any failure in parsing,
							// theming or adding is caught below and reported once as a popup.
							TouchObject obj = TouchObject.fromJson(correctedTemplate);
							obj.applyTheme(theme);
							// Apply theme to all visual action items
							for (BaseAction action : obj.getActions()) {
								if (action instanceof ChangeButtonVisualsAction) {
									((ChangeButtonVisualsAction) action).applyTheme(theme);
								}
							}
							for (BaseAction action : obj.getEvents()) {
								if (action instanceof ChangeButtonVisualsAction) {
									((ChangeButtonVisualsAction) action).applyTheme(theme);
								}
							}
							// Add onhold change visuals if required
							if (obj.getHoldChangeVisualAction() != null) {
								// Hold visuals keep the theme's hold styling only when the theme
								// asks for it; otherwise the hold visual and the hold action are
								// both dropped.
								if (theme.getButtonOnHold().isShouldApply()) {
									((ChangeButtonVisualsAction) obj.getHoldChangeVisualAction()).applyTheme(theme);
									((ChangeButtonVisualsAction) obj.getHoldChangeVisualAction()).removeChangeById(1);									
								}
								else {
									// remove if no theme usage
									obj.setHoldChangeVisualAction(null);
									obj.setHoldAction(null);
								}
							}
							// Add button							
							if (addButtonFromTemplate(obj.toJson(false, false), loc)) {
								// Reached only when addButtonFromTemplate accepted the template,
								// which also saved the page; the completion message is shown only
								// if the model has a non-blank one.
								MainStage.ref.updateVisuals(false);
								
								// Show result message
								if (model.getMsgDone() != null && !model.getMsgDone().isBlank()) {
									TpPopup.createAndShow(
										MainStage.ref, Messages.getString("PremadeControls.title_premade_button_added"),
										model.getMsgDone(), TpPopupSeverity.NORMAL
									);
								}
							}
						}
						catch (Exception ex) {
							Logger.get().logError("Premade Controls", "Could not create new button data with uservalues. " + ex.getMessage());
							TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("PremadeControls.error_msg.button_failed_parsing_user_values"));
						}
						
					});
					stage.show();
				}
			}
		});
				
		// Placed with the same pitch formula as the drag handler. Example: cell 180, margin 10,
		// vertical extra 0 and field margin 20 put row 1 at 1 * 190 + 20 = 210 pixels.
		previewDeviceScreen.getChildren().add(tpControl);
		
		int offsetx = x * (buttonSizeSingleColumnWidth + (margin + buttonHorizontalExtraSpace));
		int offsety = y * (buttonSizeSingleRowHeight + (margin + buttonVerticalExtraSpace));
		
		int fieldMargin = (int) (currentPage.getFieldMargin() * previewDevice.getOnePercent());
		offsetx += fieldMargin;
		offsety += fieldMargin;
		
		offsetx += groupOffsetX;
		offsety += groupOffsetY;
		
		Pane.positionInArea(tpControl, 
			offsetx, 
			offsety, 
			thisButtonsWidth, 
			thisButtonsHeight, 
			0, 
			new Insets(0, 0, 0, 0), 
			HPos.LEFT, VPos.TOP, true
		); 
	}
	
	
	
	
	
	
	
	

		
	/**
	 * Fills the button with the icon and name of the dropped url file and adds a run action for it
	 * @param fileInfoObject
	 * @param currentObj
	 * @param x
	 * @param y
	 * @param info
	 */
	public void createButtonRunOnlyFromUrlWithPermission(JSONObject fileInfoObject, TouchObject currentObj, int x, int y, FileTypeUrlInfo info) {			

		// Extract icon and application name.
		boolean fileInfoFound = fileInfoObject.length() > 2;
		// length > 2 means the reply added keys beyond the filename and filepath that
		// requestFileInfoFor always sets, so icon data is available. The title defaults to the
		// original file name without its extension and is replaced below by a reported app name.
		File originalFile = new File(info.getOriginalFile());
		currentObj.setTitle(originalFile.getName().substring(0, originalFile.getName().lastIndexOf(".")).trim());
		
		if (fileInfoFound) {
			// Icons get a unique name from the current milliseconds and are sent only to devices
			// currently showing this page.
			String newImageName = "ff_" + System.currentTimeMillis() + ".png";
			currentObj.setImageFromBase64(newImageName, fileInfoObject.getString("icon"));
			currentObj.setIsIconStretched(false);
			
			currentObj.setTextPosition(3);
			
			for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
				if (connection.getCurrentPagePath().equalsIgnoreCase(currentPage.getPath())) {
					connection.sendImage(currentPage.getPath(), x, y, new File(currentObj.getImagePath()), currentObj.getImageName(), true);							
				}
			}
			
			if (fileInfoObject.has("name")) {
				String appName = fileInfoObject.getString("name");
				if (appName != null && !appName.isBlank()) {
					currentObj.setTitle(appName.trim());
				}
			}
		}
		
		// Add Actions
		currentObj.getActions().clear();
		
		// Existing actions are cleared first, so the button ends up with exactly one run action.
		boolean addedRunAction = false;
		
		// store found app that matches the epic / steam id
		search: {
			// The labeled block lets a match leave both the launcher check and the app loop at
			// once. Epic links are reduced to the id between the launcher prefix and the first
			// '?', Steam links to the text after the rungameid prefix; each is compared
			// case-insensitively with the installed apps' ids.
			if (info.getType() == FileTypeUrlInfo.URL_FILE_TYPE_EPIC) {
				String id = info.getURL().replace("com.epicgames.launcher://apps/", "");
				if (id.indexOf("?") > -1) {
					id = id.substring(0, id.indexOf("?"));
				}
				
				for (WindowsAppModel model : WindowsApi.getAppsListEpic()) {
					Logger.get().log("System", id+" = "+model.getEpicCompareId());
					if (model.getEpicCompareId().equalsIgnoreCase(id)) {
						RunWindowsAppsAction rwaAction = new RunWindowsAppsAction();
						rwaAction.setWindowsApp(3, model.getStorageString());
						currentObj.getActions().add(rwaAction);
						addedRunAction = true;
						break search;
					}
				}
			}
			else if (info.getType() == FileTypeUrlInfo.URL_FILE_TYPE_STEAM) {
				String id = info.getURL().replace("steam://rungameid/", "");
				
				for (WindowsAppModel model : WindowsApi.getAppsListSteam()) {
					Logger.get().log("System", id+" = "+model.getAppId());
					if (model.getAppId().replace("acf=", "").equalsIgnoreCase(id)) {
						RunWindowsAppsAction rwaAction = new RunWindowsAppsAction();
						rwaAction.setWindowsApp(1, model.getStorageString());
						currentObj.getActions().add(rwaAction);
						addedRunAction = true;
						break search;
					}
				}
			}
		}
		// fallback to basic file-url opening
		if (!addedRunAction) {
			// Without a matching installed app, the button opens the original .url file instead.
			OpenFileAction openFileAction = new OpenFileAction();
			openFileAction.setFilePath(info.getOriginalFile());
			currentObj.getActions().add(openFileAction);
		}
		
		// Save and update
		currentPage.save();
        // Saving comes before the rebuild and the device update so both read the stored object.
        updateVisuals();
        
		// Update smart connectors
		MultiConnectionManager.get().updateButton(currentPage, x, y);		
	}
	
	
	
	/**
	 * Creates a run button from a dropped url file, asking first if the button is already in use
	 * @param filepath
	 * @param x
	 * @param y
	 * @param info
	 */
	protected void createButtonRunOnlyFromUrl(String filepath, int x, int y, FileTypeUrlInfo info) {
		
		// Asks for info on the icon file named by the .url, not on the .url itself; a missing file
		// aborts. Confirmation is skipped only when the cell is both undefined and empty, and
		// declining does nothing.
		JSONObject fileInfoObject = requestFileInfoFor(info.getIconFile());
		if (fileInfoObject == null) return;
		TouchObject currentObj = currentPage.getTouchObject(x, y);
		if (!currentObj.isUndefined() || !currentObj.isEmpty()) {
			new TpPopupYesNo(MainStage.ref, 
				Messages.getString("DropFilePopup.exe.button_already_used_title"), 
				Messages.getString("DropFilePopup.exe.button_already_used_body"), 
				() -> createButtonRunOnlyFromUrlWithPermission(fileInfoObject, currentObj, x, y, info), 
				() -> {}
			).showAndWait();
		}
		else {
			createButtonRunOnlyFromUrlWithPermission(fileInfoObject, currentObj, x, y, info);
		}
		
	}




	/**
	 * Asks the OS side for a file's icon and name via PubSub, then polls the main stage's reply
	 * text every 100 ms for up to 3 seconds, blocking the calling thread. Returns null only for a
	 * missing file; otherwise the result always holds filename and filepath, plus the reply's keys
	 * when one parsed.
	 */
	private JSONObject requestFileInfoFor(String filepath) {
		// Request the file icon and filename and wait for the answer
		File f = new File(filepath);
		if (!f.exists()) {
			Logger.get().logError("System", "Something went wrong, the dropped file does not seem to exist.");
			return null;
		}
		else {
			String filename = f.getName();
			PubSub.get().post(new RequestFileDataMsg(f.getAbsolutePath()));
			
			JSONObject fileInfoObject = new JSONObject();
			boolean fileInfoFound = false;
			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis() < startTime + 3000L && !fileInfoFound) {
				Tools.sleep(100);
				// All requests share this one reply slot on MainStage, so it is cleared after a
				// hit and again after the wait to keep a late answer from being read by the next
				// request.
				if (!MainStage.ref.getLastRequestedFileInfoText().isBlank()) {
					try {
						fileInfoObject = new JSONObject(MainStage.ref.getLastRequestedFileInfoText().trim());
						fileInfoFound = true;
						MainStage.ref.setLastRequestedFileInfoText();
					} catch (Exception e) {
						Logger.get().logError("Services", "Could not parse the received file info to JSON: " + e.getMessage());
						Logger.get().logError("Services", "Raw text: " + MainStage.ref.getLastRequestedFileInfoText());
					}
					// Any non-blank reply ends the wait, even one that failed to parse; the caller
					// then gets only filename and filepath.
					break;
				}
			}
			MainStage.ref.setLastRequestedFileInfoText();
			if (!fileInfoFound) {
				Logger.get().logError("Services", "Could not retrieve icon, button is created without icon. See error above for more information.");
			}
			
			// add filename / filepath
			fileInfoObject.put("filename", filename);
			fileInfoObject.put("filepath", f.getAbsolutePath());
			return fileInfoObject;
		}
	}
	
	
	
	
	/**
	 * Sets only the icon and leaves title and actions untouched; without icon data it still saves
	 * and rebuilds.
	 */
	private void createButtonIconWithPermission(JSONObject fileInfoObject, TouchObject currentObj, int x, int y) {
		// Extract icon
		boolean fileInfoFound = fileInfoObject.length() > 2;
		String filename = fileInfoObject.optString("filename");
		String filepath = fileInfoObject.optString("filepath");
		if (fileInfoFound) {
			String newImageName = "ff_" + System.currentTimeMillis() + ".png";
			currentObj.setImageFromBase64(newImageName, fileInfoObject.getString("icon"));
			currentObj.setIsIconStretched(false);
			
			for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
				if (connection.getCurrentPagePath().equalsIgnoreCase(currentPage.getPath())) {
					connection.sendImage(currentPage.getPath(), x, y, new File(currentObj.getImagePath()), currentObj.getImageName(), true);							
				}
			}
		}
		
		// Save and update
		currentPage.save();
        updateVisuals();
        
		// Update smart connectors
		MultiConnectionManager.get().updateButton(currentPage, x, y);		
	}
	
	/**
	 * Unlike the run variants, confirmation is asked only when the control already has an image; a
	 * cell that is undefined and empty, or has no image, is updated directly.
	 */
	protected void updateButtonIconFromFile(String filepath, int x, int y) {
		JSONObject fileInfoObject = requestFileInfoFor(filepath);
		if (fileInfoObject == null) return;		
		
		// Set the icon, ask first if the button already has one
		TouchObject currentObj = currentPage.getTouchObject(x, y);
		if (currentObj.isUndefined() && currentObj.isEmpty()) {
			createButtonIconWithPermission(fileInfoObject, currentObj, x, y);
		}
		else if (currentObj.getImageName() != null && !currentObj.getImageName().isBlank()) {
			new TpPopupYesNo(MainStage.ref, 
				Messages.getString("DropFilePopup.exe.button_already_used_title"), 
				Messages.getString("DropFilePopup.exe.icon_already_used_body"), 
				() -> createButtonIconWithPermission(fileInfoObject, currentObj, x, y), 
				() -> {}
			).showAndWait();
		}
		else {
			createButtonIconWithPermission(fileInfoObject, currentObj, x, y);
		}
		
	}
	
	
	
	
	/**
	 * The title defaults to the file name without extension. Actions are replaced by a conditional
	 * sequence: if the process check on the file name succeeds, ActivateWindowAction brings it
	 * forward, else StartApplicationAction runs the path, closed by LogicEndIfAction. If, else and
	 * end-if must stay in that order.
	 */
	private void createButtonRunAndActivateWithPermission(JSONObject fileInfoObject, TouchObject currentObj, int x, int y) {
		// Extract icon and application name.
		boolean fileInfoFound = fileInfoObject.length() > 2;
		String filename = fileInfoObject.optString("filename");
		String filepath = fileInfoObject.optString("filepath");
		currentObj.setTitle(filename.substring(0, filename.lastIndexOf(".")));
		
		if (fileInfoFound) {
			String newImageName = "ff_" + System.currentTimeMillis() + ".png";
			currentObj.setImageFromBase64(newImageName, fileInfoObject.getString("icon"));
			currentObj.setIsIconStretched(false);
			
			currentObj.setTextPosition(3);
			
			for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
				if (connection.getCurrentPagePath().equalsIgnoreCase(currentPage.getPath())) {
					connection.sendImage(currentPage.getPath(), x, y, new File(currentObj.getImagePath()), currentObj.getImageName(), true);							
				}
			}
			
			if (fileInfoObject.has("name")) {
				String appName = fileInfoObject.getString("name");
				if (appName != null && !appName.isBlank()) {
					currentObj.setTitle(appName.trim());
				}
			}
		}
		
		// Add Actions
		currentObj.getActions().clear();
		
		LogicExtendedIfAction ifAction = new LogicExtendedIfAction();
		IfActionLineModel line = new IfActionLineModel();
		line.setValue(filename);
		line.setCompareId(4);
		// The variable's formatter replaces the variable code in a text with the os.name system
		// property and returns the text unchanged if that throws.
		DynamicVar var = new DynamicVar.Builder()
				.id("isProcessActive")
				.name(Messages.getString("System.is_process_running"))
				.code("$isProcessActive")
				.type(6)
				.setFormatter((varObject, text) -> {
					 try {
						 return text.replace(varObject.getCode(), System.getProperty("os.name"));
					 }
					 catch (Exception ex) {
						 return text;
					 }
				})
				.build();
		line.setDynamicVar(var);				
		ifAction.getLineModels().add(line);
		currentObj.getActions().add(ifAction);
		
		ActivateWindowAction actAction = new ActivateWindowAction();
		actAction.setProcessToken(filename);
		currentObj.getActions().add(actAction);
		
		LogicElseAction elseAction = new LogicElseAction();
		currentObj.getActions().add(elseAction);
		
		StartApplicationAction action = new StartApplicationAction();
		action.setApplicationPath(filepath);
		action.setRunType(1);
		currentObj.getActions().add(action);
		
		LogicEndIfAction endIfAction = new LogicEndIfAction();
		currentObj.getActions().add(endIfAction);
		
		// Save and update
		currentPage.save();
        updateVisuals();
        
		// Update smart connectors
		MultiConnectionManager.get().updateButton(currentPage, x, y);		
	}
	
	
	/**
	 * Same confirmation rule as the other run variants: only an undefined and empty cell skips the
	 * question.
	 */
	protected void createButtonRunAndActivate(String filepath, int x, int y) {
		JSONObject fileInfoObject = requestFileInfoFor(filepath);
		if (fileInfoObject == null) return;
		
		// Create an action that runs app or activates. Then add icontext.
		TouchObject currentObj = currentPage.getTouchObject(x, y);
		if (!currentObj.isUndefined() || !currentObj.isEmpty()) {
			new TpPopupYesNo(MainStage.ref, 
				Messages.getString("DropFilePopup.exe.button_already_used_title"), 
				Messages.getString("DropFilePopup.exe.button_already_used_body"), 
				() -> createButtonRunAndActivateWithPermission(fileInfoObject, currentObj, x, y), 
				() -> {}
			).showAndWait();
		}
		else {
			createButtonRunAndActivateWithPermission(fileInfoObject, currentObj, x, y);
		}
	}
	
	
	/**
	 * Like the run-and-activate variant, but the title is trimmed and the actions become a single
	 * run or open step.
	 */
	private void createButtonRunOnlyWithPermission(JSONObject fileInfoObject, TouchObject currentObj, int x, int y) {		
		// Extract icon and application name.
		boolean fileInfoFound = fileInfoObject.length() > 2;
		String filename = fileInfoObject.optString("filename");
		String filepath = fileInfoObject.optString("filepath");
		currentObj.setTitle(filename.substring(0, filename.lastIndexOf(".")).trim());
		
		if (fileInfoFound) {
			String newImageName = "ff_" + System.currentTimeMillis() + ".png";
			currentObj.setImageFromBase64(newImageName, fileInfoObject.getString("icon"));
			currentObj.setIsIconStretched(false);
			
			currentObj.setTextPosition(3);
			
			for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
				if (connection.getCurrentPagePath().equalsIgnoreCase(currentPage.getPath())) {
					connection.sendImage(currentPage.getPath(), x, y, new File(currentObj.getImagePath()), currentObj.getImageName(), true);							
				}
			}
			
			if (fileInfoObject.has("name")) {
				String appName = fileInfoObject.getString("name");
				if (appName != null && !appName.isBlank()) {
					currentObj.setTitle(appName.trim());
				}
			}
		}
		
		// Add Actions
		currentObj.getActions().clear();
		
		// Url or real executable?
		if (filename.endsWith(".url")) {
			// A .url file is opened as a file; anything else is started as an application.
			OpenFileAction openFileAction = new OpenFileAction();
			openFileAction.setFilePath(filepath);
			currentObj.getActions().add(openFileAction);			
		}
		else {
			StartApplicationAction action = new StartApplicationAction();
			action.setApplicationPath(filepath);
			action.setRunType(1);
			currentObj.getActions().add(action);
		}
		
		// Save and update
		currentPage.save();
        updateVisuals();
		

		// Update smart connectors
		MultiConnectionManager.get().updateButton(currentPage, x, y);		
	}
	
	
	/**
	 * Aborts when the file does not exist; otherwise asks before overwriting a cell that is in
	 * use.
	 */
	protected void createButtonRunOnly(String filepath, int x, int y) {
		// Create an action that runs app only
		JSONObject fileInfoObject = requestFileInfoFor(filepath);
		if (fileInfoObject == null) return;

		// Ask first if the button is already in use
		TouchObject currentObj = currentPage.getTouchObject(x, y);
		if (!currentObj.isUndefined() || !currentObj.isEmpty()) {
			new TpPopupYesNo(MainStage.ref, 
				Messages.getString("DropFilePopup.exe.button_already_used_title"), 
				Messages.getString("DropFilePopup.exe.button_already_used_body"), 
				() -> createButtonRunOnlyWithPermission(fileInfoObject, currentObj, x, y), 
				() -> {}
			).showAndWait();
		}
		else {
			createButtonRunOnlyWithPermission(fileInfoObject, currentObj, x, y);
		}
	}
	
	
	
	/**
	 * Builds the right-click menu fresh each time. sizeSelectedItems and sizeCopiedItems are
	 * captured at build time, so each action acts on the selection as it was when the menu opened;
	 * with a selection, most items act on all selected controls instead of the clicked one. Items
	 * with nothing to copy or paste are shown disabled, not hidden.
	 */
	protected void showActionsOnButtonWithIndex(int x, int y, MouseEvent mouseEvent) {
		TouchObject currentObj = currentPage.getTouchObject(x, y);

        int sizeSelectedItems = currentPage.getSelectedTouchObjects().size();
        int sizeCopiedItems = multiCopiedButtons.size();
		
		// Configure the menu
		final ContextMenu menu = new ContextMenu();
	    menu.getStyleClass().add("GenericContextMenuNonFixedWidth");
	    menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
	    
	    
	    /* Copy menu */
	    Menu copyMenu = new Menu(Messages.getString("General_copy"));
	    menu.getItems().add(copyMenu);
	    
		/* copy selected */
		if (sizeSelectedItems > 0) {
			MenuItem copyAllButton = new MenuItem();
			copyAllButton.setText("Copy " + sizeSelectedItems + " selected controls");
				
			// Multi-copy clears the selection and leaves the single-control clipboard alone;
			// copying one control, below, empties the multi-copy list instead.
			copyAllButton.setOnAction(e -> {
				multiCopiedButtons = currentPage.getSelectedTouchObjects();
				currentPage.deselectAll();
				updateVisuals();
			});			
			copyMenu.getItems().addAll(copyAllButton);
		}
		/* copy button */
		else {
			String label = Messages.getString("General.button"); 
			if (currentObj.getControlType() == BaseControl.TYPE_SLIDER) {
				label = Messages.getString("controls.name_slider");
			}
			else if (currentObj.getControlType() == BaseControl.TYPE_DIAL) {
				label = Messages.getString("controls.name_dial");
			}
			MenuItem copyButton = new MenuItem();
			copyButton.setText(label);

			copyButton.setOnAction(e -> {
				this.clipboardButton = currentObj.copy(false);
				this.multiCopiedButtons.clear(); 
			});
			copyMenu.getItems().addAll(copyButton);
		}
		copyMenu.getItems().add(new SeparatorMenuItem()); 

		/* copy style */
		MenuItem copyStyle = new MenuItem();
		copyStyle.setText(Messages.getString("General.style"));
		// if its more than 1 in size we cant copy style
		if (sizeSelectedItems < 2) {
			// Style is copied from the one selected control when exactly one is selected and from
			// the clicked control otherwise; two or more selected controls disable the item.
			copyStyle.setOnAction(e -> {
				
				if (sizeSelectedItems == 1) {
					MultiSelectItem obj = currentPage.getSelectedTouchObjects().get(0);
					if (obj != null) {
						clipboardButtonStyle = currentPage.getTouchObject(obj.getLocation().x, obj.getLocation().y).getButtonStyle();
					}
					else {
						clipboardButtonStyle = currentObj.getButtonStyle();
					}
				}
				else {
					clipboardButtonStyle = currentObj.getButtonStyle();	
				}
			});
		}
		else {
			copyStyle.setDisable(true);
		}
		copyMenu.getItems().addAll(copyStyle); 

		/* copy icon edit*/
		MenuItem copyIconAdjustments = new MenuItem();
		copyIconAdjustments.setText(Messages.getString("Button.option_icon_edits"));
		
		// icon edits can only be copied from a single control
		if (sizeSelectedItems > 0) {
			copyIconAdjustments.setDisable(true);
		}
		else if (currentPage.getTouchObject(x, y).getIconAdjustments().size() > 0) {
			copyIconAdjustments.setOnAction(e -> {								
				MainStage.ref.setClipboardIconEdits(currentObj.getIconAdjustments());
			});
		}
		else {
			copyIconAdjustments.setDisable(true);
		}
		copyMenu.getItems().addAll(copyIconAdjustments); 
		copyMenu.getItems().add(new SeparatorMenuItem()); 

		// (Skip copy actions for Sliders)
		int actionSize = currentObj.getActions().size();
		// With a selection, the action and event counts are totals over all selected controls and
		// decide whether the copy items are enabled.
		int eventSize = currentObj.getEvents().size();
		if (sizeSelectedItems > 0) {
			actionSize = 0;
			eventSize = 0;
			for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
				TouchObject obj = currentPage.getTouchObject(item.getLocation().x, item.getLocation().y);
				actionSize += obj.getActions().size();
				eventSize += obj.getEvents().size();
			}
		}
		
		
		// Sliders copy connectors instead of actions; dials (type 3) get neither kind of copy
		// item. Connector copy is enabled by the clicked slider's own connectors, even when it
		// then copies from the selected controls.
		if (currentObj.getControlType() == BaseControl.TYPE_SLIDER) {
			MenuItem copyConnectorsOnly = new MenuItem();
			copyConnectorsOnly.setText(Messages.getString("General.connectors"));

			if (currentObj.getConnectors().size() > 0) {
				copyConnectorsOnly.setOnAction(e -> {
					clipboardConnectors = new ArrayList<>();
					if (sizeSelectedItems > 0) {
						for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
							TouchObject obj = currentPage.getTouchObject(item.getLocation().x, item.getLocation().y); 
							if (obj.getConnectors().size() > 0) {
								for (BaseAction action : obj.getConnectors()) {
									clipboardConnectors.add(action.toJsonString());
								}
							}
						}
					}
					else {					
						if (currentObj.getConnectors().size() > 0) {
							for (BaseAction action : currentObj.getConnectors()) {
								clipboardConnectors.add(action.toJsonString());
							}
						}
					}
				});
			}
			else {
				copyConnectorsOnly.setDisable(true);
			}
			copyMenu.getItems().addAll(copyConnectorsOnly);
		}
		else if (currentObj.getControlType() != BaseControl.TYPE_DIAL) {
		
			MenuItem copyActions = new MenuItem();
			copyActions.setText(Messages.getString("Button.copy_actions_events"));
			// The combined item needs both actions and events present; the separate items below
			// need only their own kind.
			if (actionSize > 0 && eventSize > 0) {
				copyActions.setOnAction(e -> {
					clipboardActions = new ArrayList<>();
					clipboardEvents = new ArrayList<>();
					if (sizeSelectedItems > 0) {
						for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
							TouchObject obj = currentPage.getTouchObject(item.getLocation().x, item.getLocation().y); 
							if (obj.getActions().size() > 0) {
								for (BaseAction action : obj.getActions()) {
									clipboardActions.add(action.toJsonString());
								}
							}
							if (obj.getEvents().size() > 0) {
								for (BaseAction action : obj.getEvents()) {
									clipboardEvents.add(action.toJsonString());
								}
							}
						}
					}
					else {
						if (currentObj.getActions().size() > 0) {
							for (BaseAction action : currentObj.getActions()) {
								clipboardActions.add(action.toJsonString());
							}
						}
						
						if (currentObj.getEvents().size() > 0) {
							for (BaseAction action : currentObj.getEvents()) {
								clipboardEvents.add(action.toJsonString());
							}
						}					
					}
				});				
			}
			else {
				copyActions.setDisable(true);
			}
			copyMenu.getItems().addAll(copyActions); 
	
			
			// Copy only actions 
			MenuItem copyActionsOnly = new MenuItem();
			copyActionsOnly.setText(Messages.getString("General.actions"));
			if (actionSize > 0) {
				copyActionsOnly.setOnAction(e -> {
					clipboardActions = new ArrayList<>();
					if (sizeSelectedItems > 0) {
						for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
							TouchObject obj = currentPage.getTouchObject(item.getLocation().x, item.getLocation().y); 
							if (obj.getActions().size() > 0) {
								for (BaseAction action : obj.getActions()) {
									clipboardActions.add(action.toJsonString());
								}
							}
						}							
					}
					else {
						if (currentObj.getActions().size() > 0) {
							for (BaseAction action : currentObj.getActions()) {
								clipboardActions.add(action.toJsonString());
							}
						}
					}
				});				
			}
			else {
				copyActionsOnly.setDisable(true);
			}
			copyMenu.getItems().addAll(copyActionsOnly);

			// Copy only events 
			MenuItem copyEventsOnly = new MenuItem();
			copyEventsOnly.setText(Messages.getString("MainStage.title_global_events"));
			if (eventSize > 0) {
				copyEventsOnly.setOnAction(e -> {
					clipboardEvents = new ArrayList<>();
					if (sizeSelectedItems > 0) {
						for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
							TouchObject obj = currentPage.getTouchObject(item.getLocation().x, item.getLocation().y); 
							if (obj.getEvents().size() > 0) {
								for (BaseAction action : obj.getEvents()) {
									clipboardEvents.add(action.toJsonString());
								}
							}
						}							
					}
					else {
						if (currentObj.getEvents().size() > 0) {
							for (BaseAction action : currentObj.getEvents()) {
								clipboardEvents.add(action.toJsonString());
							}
						}
					}
				});				
			}
			else {
				copyEventsOnly.setDisable(true);
			}
			copyMenu.getItems().addAll(copyEventsOnly);

			// Copy only onhold
			MenuItem copyOnholdOnly = new MenuItem();
			copyOnholdOnly.setText(Messages.getString("TouchButtons.on_hold"));
			// On-hold copy needs no selection and at least one of the hold action or hold visual
			// change; each part is copied only if present, so a missing part keeps its previous
			// clipboard value.
			boolean hasOnHold = currentObj.getHoldAction() != null || currentObj.getHoldChangeVisualAction() != null;
			if (sizeSelectedItems < 1 && hasOnHold) {				
				copyOnholdOnly.setOnAction(e -> {
					if (sizeSelectedItems <=0 && currentObj != null) {						
						if (currentObj.getHoldAction() != null) {
							clipboardOnHoldAction = currentObj.getHoldAction().toJsonString();
						}
						if (currentObj.getHoldChangeVisualAction() != null) {
							clipboardOnHoldVisualChange = currentObj.getHoldChangeVisualAction().toJsonString();
						}
					}
				});				
			}
			else {
				copyOnholdOnly.setDisable(true);
			}
			copyMenu.getItems().addAll(copyOnholdOnly);		

		}
		copyMenu.getItems().add(new SeparatorMenuItem()); 

		
	
		// Copy ID
		MenuItem copyButtonId = new MenuItem();
		copyButtonId.setText(Messages.getString("General.id"));
		if (sizeSelectedItems > 0) {
			copyButtonId.setDisable(true);
		}
		else {
			copyButtonId.setOnAction(e -> {
			    // The id goes to the system clipboard through AWT, not into the in-memory
			    // clipboard fields.
			    StringSelection stringSelection = new StringSelection(currentObj.getId());
			    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			    clipboard.setContents(stringSelection, stringSelection);	    
			});
		}
		copyMenu.getItems().addAll(copyButtonId);
		
		// Copy Json for devs
		if (Pref.get().isDevTools()) {
			copyMenu.getItems().add(new SeparatorMenuItem());
			// Developer tools add a copy of the full control JSON to the system clipboard.
			MenuItem copyJson = new MenuItem();
			copyJson.setText("Button JSON");
			if (sizeSelectedItems > 0) {
				copyJson.setDisable(true);
			}
			else {
				copyJson.setOnAction(e -> {
				    StringSelection stringSelection = new StringSelection(currentObj.toJsonString(true));
				    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				    clipboard.setContents(stringSelection, stringSelection);	    
				});
			}
			copyMenu.getItems().addAll(copyJson);
		}
		
		
		/* Paste menu */
	    Menu pasteMenu = new Menu(Messages.getString("General.paste"));
	    menu.getItems().add(pasteMenu);

		// Paste button
		MenuItem pasteButton = new MenuItem();
		pasteButton.setText(Messages.getString("Button.paste_control"));
		if (clipboardButton != null) {
			// The pasted copy gets a new image, new action images and a new id before it is
			// placed; handleDifference runs for every connection against the object still in the
			// cell, so it must run before the cell is overwritten.
			pasteButton.setOnAction(e -> {
				if (clipboardButton != null) {
					TouchObject copy = clipboardButton.copy(true);
					copy.recreateImage();
					copy.recreateActionImages();
					copy.recreateId();
					for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
						copy.handleDifference(x, y, currentObj, currentPage, connection);	
					}		

					currentPage.updateTouchObject(x, y, copy);
		            MultiConnectionManager.get().updateButton(currentPage, x, y);
		            currentPage.save();
		            
		            BaseControlView btn = getTouchButton(new GridLocation(x, y));
		            btn.setVisualsFrom(currentPage.getTouchObject(x, y), (int) btn.getButtonWidth(), (int) btn.getButtonHeight(), x, y, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);
		            
		            if (btn.getButtonWidth() > 1 || btn.getButtonHeight() > 1) {
						updateVisuals();
					}
		            
				}
			});
		}
		else {
			pasteButton.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteButton);

		/* paste all buttons */
		MenuItem pasteAllButton = new MenuItem();
		pasteAllButton.setText("Paste " + sizeCopiedItems + " copied buttons");
		if (sizeCopiedItems > 0) {
			pasteAllButton.setOnAction(e -> {
				// Multi-paste hands the copied list to the page, clears the selection, rebuilds
				// and then saves.
				currentPage.pasteMultiObjects(multiCopiedButtons);
				currentPage.deselectAll();
				updateVisuals();
				currentPage.save();
			});
		}
		else {
			pasteAllButton.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteAllButton);
		pasteMenu.getItems().add(new SeparatorMenuItem());		
		
		MenuItem pasteStyle = new MenuItem();
		pasteStyle.setText(Messages.getString("General.style"));
		if (clipboardButtonStyle != null) {
			pasteStyle.setOnAction(e -> {				
				if (clipboardButtonStyle != null) {
					boolean needsPageRefresh = false;
					if (sizeSelectedItems > 0) {
						for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
							int btnX = item.getLocation().x;
							int btnY = item.getLocation().y;
							// The style is applied to a copy so handleDifference can compare it
							// with the object still on the page; the call with a null connection
							// runs once before the per-connection calls. A style span that differs
							// from the control's span marks the page for a full rebuild
							// afterwards.
							TouchObject touchObject = currentPage.getTouchObject(btnX, btnY).copy(false);
							if (touchObject.getSpanRows() != clipboardButtonStyle.getRowSpan() || touchObject.getSpanColumns() != clipboardButtonStyle.getColumnSpan()) {
								needsPageRefresh = true;
							}
							touchObject.setButtonStyle(clipboardButtonStyle);
							touchObject.handleDifference(btnX, btnY, currentPage.getTouchObject(btnX, btnY), currentPage, null);	
							for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
								touchObject.handleDifference(btnX, btnY, currentPage.getTouchObject(btnX, btnY), currentPage, connection);	
							}						
							currentPage.updateTouchObject(btnX, btnY, touchObject);
							currentPage.save();
							
				            BaseControlView btn = getTouchButton(new GridLocation(btnX, btnY));
				            btn.setVisualsFrom(currentPage.getTouchObject(btnX, btnY), (int) btn.getButtonWidth(), (int) btn.getButtonHeight(), btnX, btnY, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);						
						}						
					}
					// Paste the style on the clicked control only
					else {
						TouchObject touchObject = currentObj.copy(false);
						if (touchObject.getSpanRows() != clipboardButtonStyle.getRowSpan() || touchObject.getSpanColumns() != clipboardButtonStyle.getColumnSpan()) {
							needsPageRefresh = true;
						}
						
						touchObject.setButtonStyle(clipboardButtonStyle);
						touchObject.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage, null);	
						for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
							touchObject.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage, connection);	
						}
						currentPage.updateTouchObject(x, y, touchObject);
						currentPage.save();
						
			            BaseControlView btn = getTouchButton(new GridLocation(x, y));
			            btn.setVisualsFrom(currentPage.getTouchObject(x, y), (int) btn.getButtonWidth(), (int) btn.getButtonHeight(), x, y, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);			            						
					}
					if (needsPageRefresh) {
						updateVisuals();
					}
				}				
			});
		}
		else {
			pasteStyle.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteStyle);
		
		MenuItem pasteIconAdjustments = new MenuItem();
		pasteIconAdjustments.setText(Messages.getString("Button.option_icon_edits"));
		// Icon edits live on the main stage clipboard and are shared across views. Each target's
		// edits are replaced by copies rebuilt from JSON, and the device update runs in the
		// callback once the image file has been regenerated.
		if (MainStage.ref.getClipboardIconEdits().size() > 0) {
			pasteIconAdjustments.setOnAction(e -> {				
				if (sizeSelectedItems > 0) {
					for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
						TouchObject obj = currentPage.getTouchObject(item.getLocation().x, item.getLocation().y);
						obj.clearIconAdjustments();
						for (ImageAdjustmentModel iconedit : MainStage.ref.getClipboardIconEdits()) {
							obj.addImageAdjustment(ImageAdjustmentModel.fromJson(iconedit.toJson()));
						}
						obj.reApplyIconAdjustmentsToUpdateImageFile(new ProcessingListener() {
							@Override
							public void onFinished() {
								MultiConnectionManager.get().updateButton(currentPage, item.getLocation().x, item.getLocation().y);
							}

							@Override
							public void onFailed() {
							}
						});
					}
				}
				else {
					currentPage.getTouchObject(x, y).clearIconAdjustments();
					for (ImageAdjustmentModel iconedit : MainStage.ref.getClipboardIconEdits()) {
						currentPage.getTouchObject(x, y).addImageAdjustment(ImageAdjustmentModel.fromJson(iconedit.toJson()));
					}
					currentPage.getTouchObject(x, y).reApplyIconAdjustmentsToUpdateImageFile(new ProcessingListener() {
						@Override
						public void onFinished() {
							MultiConnectionManager.get().updateButton(currentPage, x, y);
						}

						@Override
						public void onFailed() {
						}
					});
				}
				currentPage.save();                        
				updateVisuals();
			});
		}
		else {
			pasteIconAdjustments.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteIconAdjustments);
		pasteMenu.getItems().add(new SeparatorMenuItem());		

		// Paste action/events only
		MenuItem pasteActions = new MenuItem();
		pasteActions.setText(Messages.getString("Button.paste_actions_events"));
		// Pasted actions and events are appended to the existing ones rather than replacing them,
		// and action images are recreated afterwards.
		if (clipboardActions != null && clipboardEvents != null && clipboardActions.size() > 0 && clipboardEvents.size() > 0) {
			
			pasteActions.setOnAction(e -> {				
				if (sizeSelectedItems > 0) {
					for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
						int btnX = item.getLocation().x;
						int btnY = item.getLocation().y;
						TouchObject btn = currentPage.getTouchObject(btnX, btnY);
						if (clipboardActions != null) {
							for (String actionString : clipboardActions) {
								btn.addAction(ActionFactory.getActionFromJsonString(actionString));
							}
						}
						if (clipboardEvents != null) {
							for (String actionString : clipboardEvents) {
								btn.addEvent(ActionFactory.getActionFromJsonString(actionString));
							}
						}
						btn.recreateActionImages();
					}
				}
				else {
					TouchObject btn = currentPage.getTouchObject(x, y);
					if (clipboardActions != null) {
						for (String actionString : clipboardActions) {
							btn.addAction(ActionFactory.getActionFromJsonString(actionString));
						}
					}
					if (clipboardEvents != null) {
						for (String actionString : clipboardEvents) {
							btn.addEvent(ActionFactory.getActionFromJsonString(actionString));
						}
					}
					btn.recreateActionImages();					
				}			
	            currentPage.save();                        
				updateVisuals();
			});			
		}
		else {
			pasteActions.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteActions);

		
		// Paste only actions 
		MenuItem pasteActionsOnly = new MenuItem();
		pasteActionsOnly.setText(Messages.getString("General.actions"));
		if (clipboardActions != null && clipboardActions.size() > 0) {
			pasteActionsOnly.setOnAction(e -> {				
				if (sizeSelectedItems > 0) {
					for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
						int btnX = item.getLocation().x;
						int btnY = item.getLocation().y;
						TouchObject btn = currentPage.getTouchObject(btnX, btnY);
						if (clipboardActions != null) {
							for (String actionString : clipboardActions) {
								btn.addAction(ActionFactory.getActionFromJsonString(actionString));
							}
						}
						btn.recreateActionImages();
					}
				}
				else {
					TouchObject btn = currentPage.getTouchObject(x, y);
					if (clipboardActions != null) {
						for (String actionString : clipboardActions) {
							btn.addAction(ActionFactory.getActionFromJsonString(actionString));
						}
					}
					btn.recreateActionImages();
				}			
	            currentPage.save();                        
				updateVisuals();
			});				
		}
		else {
			pasteActionsOnly.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteActionsOnly);
		
		
		// Paste only events 
		MenuItem pasteEventsOnly = new MenuItem();
		pasteEventsOnly.setText(Messages.getString("MainStage.title_global_events"));
		if (clipboardEvents != null && clipboardEvents.size() > 0) {
			pasteEventsOnly.setOnAction(e -> {
				if (sizeSelectedItems > 0) {
					for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
						int btnX = item.getLocation().x;
						int btnY = item.getLocation().y;
						TouchObject btn = currentPage.getTouchObject(btnX, btnY);
						if (clipboardEvents != null) {
							for (String actionString : clipboardEvents) {
								btn.addEvent(ActionFactory.getActionFromJsonString(actionString));
							}
						}
						btn.recreateActionImages();
					}
				}
				else {
					TouchObject btn = currentPage.getTouchObject(x, y);
					if (clipboardEvents != null) {
						for (String actionString : clipboardEvents) {
							btn.addEvent(ActionFactory.getActionFromJsonString(actionString));
						}
					}
					btn.recreateActionImages();
				}				
	            currentPage.save();
				updateVisuals();
			});				
		}
		else {
			pasteEventsOnly.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteEventsOnly);
		
		
		// Connector paste is offered only when the clicked control or any selected control is a
		// slider; it still adds connectors to every target, and unlike the other pastes it saves
		// without rebuilding the field.
		boolean hasSlidersSelected = currentObj.getControlType() == BaseControl.TYPE_SLIDER;
		if (sizeSelectedItems > 0) {
			for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
				TouchObject btn = currentPage.getTouchObject(item.getLocation().x, item.getLocation().y);
				if (btn.getControlType() == BaseControl.TYPE_SLIDER) {
					hasSlidersSelected = true;
				}
			}
		}
		// Paste only connectors
		MenuItem pasteConnectorsOnly = new MenuItem();
		pasteConnectorsOnly.setText(Messages.getString("General.connectors"));
		if (clipboardConnectors != null && clipboardConnectors.size() > 0 && hasSlidersSelected) {

			pasteConnectorsOnly.setOnAction(e -> {				
				if (sizeSelectedItems > 0) {
					for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
						int btnX = item.getLocation().x;
						int btnY = item.getLocation().y;
						TouchObject btn = currentPage.getTouchObject(btnX, btnY);
						if (clipboardConnectors != null) {
							for (String actionString : clipboardConnectors) {
								btn.addConnector(ActionFactory.getActionFromJsonString(actionString));
							}
						}
						btn.recreateActionImages();
					}
				}
				else {
					TouchObject btn = currentPage.getTouchObject(x, y);
					if (clipboardConnectors != null) {
						for (String actionString : clipboardConnectors) {
							btn.addConnector(ActionFactory.getActionFromJsonString(actionString));
						}
					}
					btn.recreateActionImages();
				}			
	            currentPage.save();
				
			});				
		}
		else {
			pasteConnectorsOnly.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteConnectorsOnly);

		// Paste only Onhold
		MenuItem pasteOnHoldOnly = new MenuItem();
		pasteOnHoldOnly.setText(Messages.getString("TouchButtons.on_hold"));
		// Hold paste sets whichever of the two hold parts was copied and leaves the other part of
		// each target unchanged.
		if ((clipboardOnHoldAction != null && !clipboardOnHoldAction.isBlank()) || (clipboardOnHoldVisualChange != null && !clipboardOnHoldVisualChange.isBlank())) {

			pasteOnHoldOnly.setOnAction(e -> {				
				if (sizeSelectedItems > 0) {
					for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
						int btnX = item.getLocation().x;
						int btnY = item.getLocation().y;
						TouchObject btn = currentPage.getTouchObject(btnX, btnY);
						if (clipboardOnHoldAction != null && !clipboardOnHoldAction.isBlank()) {
							btn.setHoldAction(ActionFactory.getActionFromJsonString(clipboardOnHoldAction));
						}
						if (clipboardOnHoldVisualChange != null && !clipboardOnHoldVisualChange.isBlank()) {
							btn.setHoldChangeVisualAction(ActionFactory.getActionFromJsonString(clipboardOnHoldVisualChange));
						}
						btn.recreateActionImages();
					}
				}
				else {
					TouchObject btn = currentPage.getTouchObject(x, y);
					if (clipboardOnHoldAction != null && !clipboardOnHoldAction.isBlank()) {
						btn.setHoldAction(ActionFactory.getActionFromJsonString(clipboardOnHoldAction));
					}
					if (clipboardOnHoldVisualChange != null && !clipboardOnHoldVisualChange.isBlank()) {
						btn.setHoldChangeVisualAction(ActionFactory.getActionFromJsonString(clipboardOnHoldVisualChange));
					}
					btn.recreateActionImages();					
				}		
	            currentPage.save();
				updateVisuals();
			});				
		}
		else {
			pasteOnHoldOnly.setDisable(true);
		}
		pasteMenu.getItems().addAll(pasteOnHoldOnly);
		
		
		
		
		/* import/export */
		menu.getItems().add(new SeparatorMenuItem());

		MenuItem importButton = new MenuItem();
		importButton.setText(Messages.getString("Button.import_button"));
		importButton.setOnAction(e -> {
			showImportButtonDialog(x, y);
		});
		menu.getItems().addAll(importButton);
		// Import and export act on one control: with a selection they stay enabled only when the
		// single selected control is the clicked one.
		if (currentPage.getSelectedTouchObjects().size() > 0) {
			if (currentPage.getSelectedTouchObjects().size() == 1) {
				if (!currentPage.getSelectedTouchObjects().get(0).getLocation().isSame(new GridLocation(x, y))) {
					importButton.setDisable(true);
				}
			}
			else {
				importButton.setDisable(true);
			}
		}
		
		MenuItem exportButton = new MenuItem();
		String labelExport = Messages.getString("Button.export_button");
		if (currentObj.getControlType() == BaseControl.TYPE_SLIDER) {
			labelExport = Messages.getString("Slider.export_slider");
		}
		else if (currentObj.getControlType() == BaseControl.TYPE_DIAL) {
			labelExport = Messages.getString("Slider.export_slider");
		}
		exportButton.setText(labelExport);
		exportButton.setOnAction(e -> {
			showExportButtonDialog(x, y);
		});
		menu.getItems().addAll(exportButton);

		if (currentPage.getSelectedTouchObjects().size() > 0) {
			if (currentPage.getSelectedTouchObjects().size() == 1) {
				if (!currentPage.getSelectedTouchObjects().get(0).getLocation().isSame(new GridLocation(x, y))) {
					exportButton.setDisable(true);
				}
			}
			else {
				exportButton.setDisable(true);
			}
		}
		
		
		// Premade-control export appears only with the enableAssetsTools setting and is disabled
		// while anything is selected.
		if (SettingsUtil.getInstance().getSetting("enableAssetsTools", false)) {
			MenuItem exportControl = new MenuItem("Export Control for Premade object");
			exportControl.setOnAction(e -> {
				showExportPremadeControlDialog(x, y);
			});
			menu.getItems().addAll(exportControl);
			
			if (currentPage.getSelectedTouchObjects().size() > 0) {
				exportControl.setDisable(true);
			}
		}		
		
		/*  Delete */
		menu.getItems().add(new SeparatorMenuItem());
				
		MenuItem delButton = new MenuItem();
		delButton.setText(Messages.getString("ActionsMenu_delete_action"));
		delButton.getStyleClass().add("menuItemRedHover"); //$NON-NLS-1$
		// Resets the model after confirmation. A spanning control or any control whose type is not
		// 1 changes the layout, so it triggers a full rebuild and a restart of automatic systems;
		// otherwise only this view is redrawn. Tracker and video listeners for the cell are
		// removed through PubSub in both cases.
		delButton.setOnAction(e -> {
			GridLocation index = new GridLocation(x, y);
			
			// yes no message
			if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_reset_button"))) {

				// Reset general location? If we had a 2x2 button and we delete it also reset the location
				boolean shouldUpdateFullPage = currentPage.getTouchObject(index).getSpanColumns() > 1 || currentPage.getTouchObject(index).getSpanRows() > 1;
				if (currentPage.getTouchObject(index).getControlType() != BaseControl.TYPE_TOUCHBUTTON) {
					shouldUpdateFullPage = true;
				}
				currentPage.getTouchObject(index).resetToDefault(index.x, index.y, currentPage);
				MultiConnectionManager.get().updateButton(currentPage, index.x, index.y);
				
				// update page if the span or types changed
	            BaseControlView btn = getTouchButton(index);
				btn.toDefault();
				btn.setScaleX(1.0);
				btn.setScaleY(1.0);
				PubSub.get().post(new RemoveTrackersEvent(index.x, index.y, currentPage.getPath()));
				PubSub.get().post(new RemoveObsVideoListeners(currentPage.getPath(), index.x, index.y));		
				
				// Page save and visuals
	            currentPage.save();
	            currentPage.deselectAll();			
				if (!shouldUpdateFullPage) {
					btn.setVisualsFrom(currentPage.getTouchObject(index), (int) btn.getButtonWidth(), (int) btn.getButtonHeight(), index.x, index.y, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);
				}
				else {
					updateVisuals();
					currentPage.reInitAutomaticSystems();
				}
			}
		});	
		menu.getItems().addAll(delButton);

	    // button delete selected
	    int size = currentPage.getSelectedTouchObjects().size();
		if (size > 0) {
			MenuItem delSelectedButton = new MenuItem();
			delSelectedButton.setText("Delete " + size + " selected controls");
			delSelectedButton.getStyleClass().add("menuItemRedHover"); //$NON-NLS-1$
			// Bulk delete always rebuilds and restarts automatic systems after the loop, so the
			// per-item redraw only matters until that rebuild.
			delSelectedButton.setOnAction(e -> {
				
				// yes no message
				if (MessageUtil.showYesNoMessage(Messages.getString("MultiSelect.are_you_sure_to_delete_all_selected_buttons"))) {
									
					for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
						
						GridLocation index = item.getLocation();
						// Reset general location? If we had a 2x2 button and we delete it also reset the location
						boolean shouldUpdateFullPage = currentPage.getTouchObject(index).getSpanColumns() > 1 || currentPage.getTouchObject(index).getSpanRows() > 1;
						currentPage.getTouchObject(index).resetToDefault(index.x, index.y, currentPage);
						MultiConnectionManager.get().updateButton(currentPage, index.x, index.y);
						
						BaseControlView btn = getTouchButton(index);
						btn.toDefault();
						btn.setScaleX(1.0);
						btn.setScaleY(1.0);
						if (!shouldUpdateFullPage) {
							btn.setVisualsFrom(currentPage.getTouchObject(index), (int) btn.getButtonWidth(), (int) btn.getButtonHeight(), index.x, index.y, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);
						}

						PubSub.get().post(new RemoveTrackersEvent(index.x, index.y, currentPage.getPath()));
						PubSub.get().post(new RemoveObsVideoListeners(currentPage.getPath(), index.x, index.y));
					}
					
					// Page save and visuals
		            currentPage.save();
		            currentPage.deselectAll();
					updateVisuals();
					currentPage.reInitAutomaticSystems();
				}
			});
			menu.getItems().addAll(delSelectedButton);
		}
		
		
		
		// The menu opens at the mouse position, owned by the main stage.
		menu.setX(mouseEvent.getScreenX());
		menu.setY(mouseEvent.getScreenY());
		menu.show(MainStage.ref);
	}
	
	
	/**
	 * Resets the control at the given location to its default.
	 * @param index
	 */
	public void removeButton(GridLocation index) {
		// Same reset as the single delete item but without confirmation, save, deselect or
		// rebuild; a spanning control is not redrawn here, so callers must save and call
		// updateVisuals themselves when needed.
		boolean shouldUpdateFullPage = currentPage.getTouchObject(index).getSpanColumns() > 1 || currentPage.getTouchObject(index).getSpanRows() > 1;
		currentPage.getTouchObject(index).resetToDefault(index.x, index.y, currentPage);
		
		MultiConnectionManager.get().updateButton(currentPage, index.x, index.y);
		
		BaseControlView btn = getTouchButton(index);
		btn.toDefault();
		btn.setScaleX(1.0);
		btn.setScaleY(1.0);
		if (!shouldUpdateFullPage) {
			btn.setVisualsFrom(currentPage.getTouchObject(index), (int) btn.getButtonWidth(), (int) btn.getButtonHeight(), index.x, index.y, true, 1, buttonSizeSingleColumnWidth, currentButtonMargin);
		}
		PubSub.get().post(new RemoveTrackersEvent(index.x, index.y, currentPage.getPath()));
		PubSub.get().post(new RemoveObsVideoListeners(currentPage.getPath(), index.x, index.y));		
	}
	
	

	
	/**
	 * Detect if the mouseEvent is a click or a drag
	 * @param MouseEvent e
	 * @return true = a click, false = neither
	 */
	protected boolean isMouseEventClicked(MouseEvent e) {
		// A release counts as a click when it is less than 4 pixels from the press on both axes:
		// press at (100,100) and release at (103,98) is a click, release at (105,100) is a drag.
		int THRESHOLD = 4;
		if (Math.abs(originalMouseClickLocation.x - e.getScreenX()) < THRESHOLD && Math.abs(originalMouseClickLocation.y - e.getScreenY()) < THRESHOLD) {
			return true;
		}
		return false;
	}
		

	/**
	 * Requests a page change to the page of the first page-navigation action of the button
	 * @param x
	 * @param y
	 */
	protected void gotoPageIfButtonHasPageReference(int x, int y) {
		// Uses the first page-navigation action whose target is not "(Previous Page)";
		// GoToPageAction targets first pass through Tools.migratePagePathV23ToV24. When no such
		// action exists, nothing happens.
		for (BaseAction action : currentPage.getTouchObject(x, y).getActions()) {
			if (action instanceof GoToPageAction) {
				String pagename = Tools.migratePagePathV23ToV24(((GoToPageAction) action).getPage());
				if (pagename.equals("(Previous Page)")) {
					continue;
				}
				PubSub.get().post(new RequestChangePageMsg(pagename));
				break;
			}
			else if (action instanceof GoToPageOnDeviceAction) {
				
				if (((GoToPageOnDeviceAction) action).getPage().equals("(Previous Page)")) {
					continue;
				}
				PubSub.get().post(new RequestChangePageMsg(((GoToPageOnDeviceAction) action).getPage()));
				break;
			}
		}
	}

	/**
	 * Show the TouchObject it's settings.
	 * @param btn
	 * @param x
	 * @param y
	 */
	protected void showTouchObject(BaseControlView btn, int x, int y) {		
		// Opens the control editor as an application-modal stage sized from the view; show()
		// returns without waiting, so the preview navigation below runs while the editor is open.
		final TouchButtonStage touchObjectFrame = new TouchButtonStage(MainStage.ref, x, y, currentPage.getTouchObject(x, y), btn.getWidth(), btn.getHeight());
        touchObjectFrame.initOwner(MainStage.ref);
        touchObjectFrame.initModality(Modality.APPLICATION_MODAL);
        touchObjectFrame.show();
        
        // if page is running in any preview mode, navigate to the page we are editing!
        PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
	}



	/**
	 * Replacing location of mouse with a location in the grid / list
	 * @param x 
	 * @param y
	 * @return GridLocation of the button
	 */
	protected GridLocation getTouchButtonLocationByScreenLocation(int x, int y) {
		// Converts screen coordinates to a cell by removing the window position, screen offset,
		// field margin and group offset, then integer-dividing by the cell pitch: pitch 232 + 10
		// with a corrected X of 500 gives column 2. Results are not clamped, and values past 15
		// are logged.
		int fieldMargin = (int) (currentPage.getFieldMargin() * previewDevice.getOnePercent());
        
        int correctedX = (int)(x - MainStage.ref.getX() - previewDeviceScreen.getLayoutX() - fieldMargin - groupOffsetX);
        
        // Subtract the fixed areas above the button field
        double locationY = (y - MainStage.ref.getY());
    	// The vertical path subtracts fixed heights above the field and the device offsets instead
    	// of using the screen pane's layout Y as the horizontal path does.
    	locationY -= 39.0;
    	locationY -= 100.0;
        
        int correctedY = (int)(locationY - previewDevice.getOffsetVertical() - previewDevice.getDeviceBorder() - previewDevice.getOffset() - fieldMargin - groupOffsetY);
        
        GridLocation retVal =  new GridLocation(-1, -1);
        if (currentPage.shouldGroupButtons()) {
	        retVal.x = correctedX / (buttonSizeSquared + currentButtonMargin);
	        retVal.y = correctedY / (buttonSizeSquared + currentButtonMargin);
        }
        else {
	        retVal.x = correctedX / (buttonSizeWidth + currentButtonMargin);
	        retVal.y = correctedY / (buttonSizeHeight + currentButtonMargin);
        }
        
        Logger.DebugError(retVal.x > 15 || retVal.y > 15, retVal, x, y, correctedX, correctedY, locationY);
        return retVal;
	}

	
	
	/**
	 * Linear search over the screen's children by grid coordinates; every child is cast to
	 * BaseControlView, which holds because updateButtons adds only control views. Returns null
	 * when no view has those coordinates, for example for indices beyond the grid.
	 */
	private BaseControlView getTouchButton(GridLocation loc) {
		for (int i = 0; i < previewDeviceScreen.getChildren().size(); i++) {
			BaseControlView btn = (BaseControlView) previewDeviceScreen.getChildren().get(i);
			if (btn.getGridX() == loc.x && btn.getGridY() == loc.y) {
				return btn;
			}
		}
		return null;
	}

	/**
	 * Inverse of y * columns + x: index 7 with 5 columns gives (2, 1).
	 */
	protected GridLocation getGridLocationByIndex(int indx) {
		int y = indx / currentPage.getColumns();
		int x = indx - (y * currentPage.getColumns());
		return new GridLocation(x, y);
	}

	
	/**
	 * Starts dragging a button
	 * @param e MouseEvent
	 */
	protected void startDragging(MouseEvent e) {
		// Captures the press, resolves the pressed cell and, for primary presses, records the
		// dragged object and view and seeds the dragged index range.
		mouseLocation.x = (int)e.getScreenX();
        mouseLocation.y = (int)e.getScreenY();
        originalMouseClickLocation.x = mouseLocation.x;
        originalMouseClickLocation.y = mouseLocation.y;
        
        originTouchButtonLocation = getTouchButtonLocationByScreenLocation((int)e.getScreenX(), (int)e.getScreenY());
        
        // Secondary presses leave isSwappingButtons false, so their release never commits a move.
        if (e.getButton() == MouseButton.SECONDARY) {
        	return;
        }
        isSwappingButtons.set(true);

        // Moves the drag to the origin of a spanning control: pressing (2,2) of a 2 by 2 control
        // at (1,1) gives correction (-1,-1) and origin (1,1); an uncovered cell gets no
        // correction.
        if (base[originTouchButtonLocation.x][originTouchButtonLocation.y].x > -1 && base[originTouchButtonLocation.x][originTouchButtonLocation.y].y > -1) {
            dragCorrection.x = base[originTouchButtonLocation.x][originTouchButtonLocation.y].x - originTouchButtonLocation.x;
            dragCorrection.y = base[originTouchButtonLocation.x][originTouchButtonLocation.y].y - originTouchButtonLocation.y;
        } else {
            dragCorrection.x = 0;
            dragCorrection.y = 0;
        }
        originTouchButtonLocation.add(dragCorrection);
        previousDragLocation.copyFrom(originTouchButtonLocation);
 
        // Index of the dragged control
        int childIndex = originTouchButtonLocation.y * currentPage.getColumns() + originTouchButtonLocation.x;
        // A copy is kept because the release handler moves page objects around, while this
        // snapshot keeps supplying the span.
        sourceDragTouchObject = currentPage.getTouchObject(originTouchButtonLocation).copy(false);
        sourceDragTouchControl = getButtonByGridPosition(originTouchButtonLocation);
        if (sourceDragTouchControl != null) {
        	// Brought to the front so the dragged view renders over the cells it passes.
        	sourceDragTouchControl.toFront();
        }
        
        // From and to
        minDraggedButton = childIndex;
        maxDraggedButton = childIndex;
        
	}
	

	/**
	 * Like getTouchButton, but skips children that are not control views instead of casting them.
	 */
	private BaseControlView getButtonByGridPosition(GridLocation loc) {
		BaseControlView result = null;
		for (Node child : previewDeviceScreen.getChildren()) {
			if (child instanceof BaseControlView) {
				result = (BaseControlView) child;
				if (result.getGridX() == loc.x && result.getGridY() == loc.y) {
					return result;
				}
			}
		}
		return null;
	}



	
	/**
	 * Set a new touchobject for page and update system.
	 * @param x
	 * @param y
	 * @param updatedTouchObject
	 */
	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		
		// Compares with the main connection's page before anything changes. Differences are
		// computed per connection showing this page against the old object, then the object is
		// stored, saved and redrawn; automatic systems restart only for a change on the active
		// page whose object uses them.
		boolean isChangeOnActivePage = MultiConnectionManager.get().getCurrentPagePathOfMainConnection().equalsIgnoreCase(currentPage.getPath());
		
		for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
			if (connection.getCurrentPagePath().equalsIgnoreCase(currentPage.getPath())) {
				updatedTouchObject.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage, connection);										
			}
		}			
		currentPage.updateTouchObject(x, y, updatedTouchObject);
		currentPage.save();
		updateVisuals();
		
		if (isChangeOnActivePage) {
			// make sure button tasks get updated
			if (updatedTouchObject.hasAutomatedSystemsComponents()) {
				currentPage.reInitAutomaticSystems();
			}
		}	
	}
	
			
	
	/**
	 * Save dialog for one control, starting in the exported-buttons folder when it exists;
	 * cancelling does nothing.
	 */
	private void showExportButtonDialog(int x, int y) {		
		// Open file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_touch_portal_button_file"));
        fileChooser.getExtensionFilters().addAll(
        	new FileChooser.ExtensionFilter(
        		Messages.getString("TouchObjectFrame.open_file_touch_portal_button_file"), 
        		"*.tpb"
        	)
        );

        // Start in the exported buttons directory
        File exportPath = new File(Api.getExportedButtonsDir());
        if (exportPath.exists()) {
        	fileChooser.setInitialDirectory(exportPath);
        }        
        File chosenFile = fileChooser.showSaveDialog(MainStage.ref);
        if (chosenFile != null) {
            exportButton(chosenFile, x, y);
        }
	}
	
	
	/**
	 * Same flow as the button export, with the template extension and exportTemplateButton.
	 */
	private void showExportPremadeControlDialog(int x, int y) {
			
		// Open file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export file of the Template Button");
        fileChooser.getExtensionFilters().addAll(
        	new FileChooser.ExtensionFilter(
        		Messages.getString("TouchObjectFrame.open_file_touch_portal_button_file"), 
        		"*.tpt"
        	)
        );
        
        // Start in the exported buttons directory
        File exportPath = new File(Api.getExportedButtonsDir());
        if (exportPath.exists()) {
        	fileChooser.setInitialDirectory(exportPath);
        }
        
        File chosenFile = fileChooser.showSaveDialog(MainStage.ref);
        if (chosenFile != null) {
            exportTemplateButton(chosenFile, x, y);
        }
	}


	/**
	 * Open dialog for a button file, starting in the exported-buttons folder when it exists;
	 * cancelling does nothing.
	 */
	private void showImportButtonDialog(int x, int y) {
	    FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_touch_portal_button"));
        fileChooser.getExtensionFilters().addAll(
    		new FileChooser.ExtensionFilter(
    			Messages.getString("TouchObjectFrame.open_file_touch_portal_button"), 
    			"*.tpb"
    		)
    	);
        
        // Start in the exported buttons directory
        File lastPath = new File(Api.getExportedButtonsDir());
        if (lastPath.exists()) {
        	fileChooser.setInitialDirectory(lastPath);
        }
        File chosenFile = fileChooser.showOpenDialog(MainStage.ref);
        if (chosenFile != null) {
            importButton(chosenFile, x, y);
        }
    }
	
	
	/**
	 * Forces a .tpb extension, writes the control JSON as UTF-8 after an overwrite prompt when the
	 * file exists, and offers to open the folder; a write failure shows an error and stops, and
	 * failing to open the folder is ignored.
	 */
	private void exportButton(File file, int x, int y) {
		String extension = "";
		if (!FilenameUtils.getExtension(file.getName()).equals("tpb")) {
			file = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + ".tpb");
		}
		String output = currentPage.getTouchObject(x, y).toJsonString(true);		
		
		boolean overwrite = false;
        if (file.exists()) {
        	if (MessageUtil.showYesNoMessage(Messages.getString("TouchObjectFrame.Message_file_already_exists_overwrite"))) {
        		overwrite = true;
        	}
        }
        else {
        	overwrite = true;
        }
        if (overwrite) {
			try {
				FileUtils.writeStringToFile(
					file, output, "UTF-8"
				);
			} catch (IOException e) {
				TpPopup.createErrorMessageAndShow(
					MainStage.ref, 
					Messages.getString("TouchObjectFrame.Message_export_failed")
				);
				return;
			}
			if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_export_done_want_to_open_directory"))) {
				try {
					Desktop.getDesktop().open(file.getParentFile());
				} catch (IOException e) {
					// ignore file might be or not found 
				}
			}
        }
        
	}

	
	/**
	 * Wraps the control JSON as a string under "page" in a template object with version 1, blank
	 * name and description, and one example replacement with id 1 to be filled in by hand; writing
	 * follows the same overwrite and error rules as exportButton.
	 */
	private void exportTemplateButton(File file, int x, int y) {
		String extension = "";
		if (!FilenameUtils.getExtension(file.getName()).equals("tpt")) {
			file = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + ".tpt");
		}
		
		// get button json
		String output = currentPage.getTouchObject(x, y).toJsonString(true);
		
		JSONObject template = new JSONObject();
		template.put("version", 1);
		template.put("name", "");
		template.put("description", "");
		template.put("page", output);
		
		// example entry
		JSONObject replacementExample = new JSONObject(); 
		replacementExample.put("id", 1);
		replacementExample.put("name", "");
		replacementExample.put("description", "");

		JSONArray replacements = new JSONArray();
		replacements.put(replacementExample);
		template.put("replacements", replacements);
		
		
		boolean overwrite = false;
        if (file.exists()) {
        	if (MessageUtil.showYesNoMessage(Messages.getString("TouchObjectFrame.Message_file_already_exists_overwrite"))) {
        		overwrite = true;
        	}
        }
        else {
        	overwrite = true;
        }
        if (overwrite) {
			try {
				FileUtils.writeStringToFile(
					file, template.toString(), "UTF-8"
				);
			} catch (IOException e) {
				TpPopup.createErrorMessageAndShow(
					MainStage.ref, 
					Messages.getString("TouchObjectFrame.Message_export_failed")
				);
				return;
			}
			if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_export_done_want_to_open_directory"))) {
				try {
					Desktop.getDesktop().open(file.getParentFile());
				} catch (IOException e) {
					// ignore file might be or not found 
				}
			}
        }
        
	}
	
	
	/**
	 * Replaces the cell with the parsed control and regenerates its image before saving; an
	 * unparseable file shows an error, and a read failure is only printed.
	 */
	private void importButton(File selectedFile, int x, int y) {
        try {
            String buttonJsonString = FileUtil.readFile(selectedFile.getAbsolutePath(), Charset.forName("UTF-8"));

    		TouchObject importedButton = TouchObject.fromJsonString(buttonJsonString);
    		
    		if (importedButton != null) {
                currentPage.updateTouchObject(x, y, importedButton);
                currentPage.getTouchObject(x, y).recreateImage();
    			currentPage.save();
    			updateVisuals();
    		}
    		else {
    			TpPopup.createErrorMessageAndShow(
					MainStage.ref, 
					Messages.getString("TouchObjectFrame.Message_selected_file_can_not_be_imported_use_tpb_file")
				);
    		}
            
        } catch (IOException e1) {
            e1.printStackTrace();
        }
		
	}

	
	
	// Multi select controls
	public void copySelectedButtons() {
		// Keeps the selected items for pasteSelectedButtons and clears the selection, redrawing so
		// the highlights disappear.
		multiCopiedButtons = currentPage.getSelectedTouchObjects();
		currentPage.deselectAll();
		updateVisuals();
	}
	
	/**
	 * Pastes the list kept by copySelectedButtons or the menu, then saves before rebuilding.
	 */
	public void pasteSelectedButtons() {
		currentPage.pasteMultiObjects(multiCopiedButtons);
		currentPage.deselectAll();
		currentPage.save();
		updateVisuals();
	}

	/**
	 * Every selection change is followed by a rebuild because selection is drawn from the model.
	 */
	public void selectAllButtons() {
		currentPage.selectAll();
		updateVisuals();		
	}
	
	public void deselectAll() {
		currentPage.deselectAll();
		updateVisuals();
	}
	
	
	/**
	 * Opens the editor for a cell using the size of its current view.
	 */
	public void openButton(int x, int y) {
		BaseControlView btn = getTouchButton(new GridLocation(x, y));
		showTouchObject(btn, x, y);
	}
	
	/**
	 * Saves only when the page accepted the template; returns false otherwise without changing
	 * anything here.
	 */
	public boolean addButtonFromTemplate(JSONObject template, GridLocation location) {
		if (currentPage.addButtonFromTemplate(template, location)) {
			currentPage.save();
			return true;
		}
		return false;
	}

	/**
	 * Applies only while the ratio is still unset (below -0.995); the ratio is height over width,
	 * so 1920 by 1080 gives 0.5625, and the rebuild is deferred to the FX thread.
	 */
	public void setDevicePreviewResolutionIfUnset(int width, int height) {
		if (currentRatio < -0.995) {
			Platform.runLater(()-> {
				currentRatio = (double) height / (double) width;
				updateVisuals();				
			});
		}
	}

	
	
}
