/*
 * Builds a fixed 270px-wide side panel with a tab pane and two tab contents, buttons and sliders,
 * each a tree of premade controls from PremadeControlManager drawn by ButtonsTreeCell or
 * SlidersTreeCell. Dragging a non-folder item that has a template starts a MOVE drag whose
 * plain-text payload is "pmc-" followed by the item's id. The buttons tree stores the names of its
 * collapsed top-level entries in Pref and reapplies them each time it is rebuilt. reloadPmc
 * reloads the manager and rebuilds both trees on the JavaFX thread. connectParentView must run
 * before startUpdateVisuals, which forwards to the connected PageManageView.
 */
package app.section.pages;

import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.premadecontrols.PremadeControlManager;
import app.core.premadecontrols.PremadeControlStructureModel;
import app.core.premadecontrols.PremadeControlTypeEnum;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class PageInfoPlugAndPlayActionsView extends BaseMainScreenView {

	private static int ICON_SIZE = 16;
	private PageManageView refPageManageView;
	private TabPane optionsTabPane;
	private Tab tabButtons;
	private Tab tabSliders;
	/**
	 * Holds 0 after a buttons-tab selection change and 1 after a sliders-tab one; only the tab
	 * handlers below write it.
	 */
	private int currentTabSelection = 0;

	public PageInfoPlugAndPlayActionsView() {
		VBox container = new VBox();
		container.prefHeightProperty().bind(heightProperty());
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Pref, max and min widths are all set so the panel stays exactly 270px wide whatever its
		// parent offers.
		setPrefWidth(270);
		setMaxWidth(270);
		setMinWidth(270);

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		addOptionsTab(container);

		getChildren().addAll(container);
		VBox.setVgrow(container, Priority.SOMETIMES);

		setPadding(new Insets(16, 16, 16, 0));
		// The warning panel is added only when the connection manager reports no past pro use and
		// the inherited freeVersionContainer is still null.
		if (!MultiConnectionManager.get().hasBeenUsingProInThePast() && freeVersionContainer == null) {
			addWarningPanel(true);
		}
	}

	private void addOptionsTab(VBox panelContainer) {
		optionsTabPane = new TabPane();
		optionsTabPane.getStyleClass().add("PlugAndPlayControlsTabPane");
		optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		//Buttons
		tabButtons = new Tab(Messages.getString("PlugAndPlay.lbl_category_buttons"));
		tabButtons.setClosable(false);
		// JavaFX runs this handler both when the tab gains selection and when it loses it, so
		// currentTabSelection records the tab whose state changed last.
		tabButtons.setOnSelectionChanged(e -> {
			currentTabSelection = 0;
			this.switchPageSettings(0);
		});
		optionsTabPane.getTabs().add(tabButtons);
		tabButtons.setContent(addButtonsList());

		//Sliders
		tabSliders = new Tab(Messages.getString("PlugAndPlay.lbl_category_sliders"));
		tabSliders.setClosable(false);
		tabSliders.setOnSelectionChanged(e -> {
			currentTabSelection = 1;
			this.switchPageSettings(1);
		});
		tabSliders.setContent(addSlidersList());

		panelContainer.getChildren().add(optionsTabPane);

	}

	private VBox addSlidersList() {
		final VBox containerSlidersList = new VBox(10);
		containerSlidersList.setPadding(new Insets(10, 0, 6, 0));
		{
			Label title = new Label(Messages.getString("PlugAndPlay.lbl_explain_sliders"));
			title.setStyle("-fx-text-fill: white; -fx-font-size:12px; -fx-min-height: 56px;");
			title.setWrapText(true);
			title.setPadding(new Insets(0, 10, 0, 10));
			containerSlidersList.getChildren().add(title);
			VBox.setVgrow(title, Priority.ALWAYS);
			VBox.setMargin(title, new Insets(0, 0, 0, 0));
		}

		// The root holds a blank model and is hidden by setShowRoot(false), so the manager's
		// top-level entries appear as the first visible rows.
		final TreeItem<PremadeControlStructureModel> rootNode = new TreeItem<PremadeControlStructureModel>(new PremadeControlStructureModel());
		rootNode.setExpanded(true);
		rootNode.getChildren().addAll(PremadeControlManager.get().getTreeStructure(PremadeControlTypeEnum.SLIDERS, ""));
		//EMPTY ALERT
		if (rootNode.getChildren().size() < 1) {
			// This is a placeholder row; the tree cells recognise it only by comparing its name,
			// case-insensitively, with the same localized message.
			PremadeControlStructureModel t = new PremadeControlStructureModel();
			t.setName(Messages.getString("PlugAndPlay.lbl_no_premade_controls_available"));
			rootNode.getChildren().add(new TreeItem<PremadeControlStructureModel>(t));
		}

		TreeView<PremadeControlStructureModel> treeView = new TreeView<PremadeControlStructureModel>(rootNode);
		treeView.getStyleClass().add("ActionCategoryList");
		treeView.setStyle(AppThemeManager.get().getCurrentColorScheme());
		treeView.setShowRoot(false);
		VBox.setVgrow(treeView, Priority.NEVER);
		containerSlidersList.getChildren().add(treeView);

		//Cells with drag n drop
		treeView.setCellFactory(param -> {

			// The factory runs for each cell the TreeView creates, and cells are reused across
			// rows, so the drag handler reads getItem() at drag time rather than at creation.
			TreeCell<PremadeControlStructureModel> streamableTreeCell = new SlidersTreeCell(PageInfoPlugAndPlayActionsView.this);

			streamableTreeCell.setOnDragDetected((event -> {
				// Empty rows and folders return without consuming the event, so no drag starts
				// from them.
				if (streamableTreeCell.isEmpty())
					return;

				if (streamableTreeCell.getItem().isFolder())
					return;

				// Items without a template still consume the event but start no drag.
				if (streamableTreeCell.getItem().getTemplate() != null) {
					Integer index = streamableTreeCell.getIndex();
					Logger.get().forceLogging("DragIssue", "(1) Index: " + index);
					final Dragboard db = streamableTreeCell.startDragAndDrop(TransferMode.MOVE);
					// The drag image is a snapshot of the cell as it is currently drawn.
					db.setDragView(streamableTreeCell.snapshot(null, null));
					ClipboardContent cc = new ClipboardContent();
					// For example, an item whose id is 42 puts "pmc-42" on the dragboard as plain
					// text.
					String content = "pmc-" + streamableTreeCell.getItem().getId();
					cc.put(DataFormat.PLAIN_TEXT, content);
					db.setContent(cc);
				}
				event.consume();
			}));
			return streamableTreeCell;
		});

		treeView.setOnMouseMoved(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Any mouse movement over the tree resets the cursor of the whole view to the
				// default.
				PageInfoPlugAndPlayActionsView.this.setCursor(Cursor.DEFAULT);
			}
		});

		return containerSlidersList;
	}

	private VBox addButtonsList() {
		//Buttons PLUGANDPLAY
		final VBox containerButtonsList = new VBox(10);
		containerButtonsList.setPadding(new Insets(10, 0, 6, 0));
		// Stacks the tree and a fade overlay so the overlay can sit over the tree's bottom edge.
		final StackPane faderContainer = new StackPane();
		{
			Label title = new Label(Messages.getString("PlugAndPlay.lbl_explain_buttons"));
			title.setStyle("-fx-text-fill: white; -fx-font-size:12px; -fx-min-height: 56px;");
			title.setWrapText(true);
			title.setPadding(new Insets(0, 10, 0, 10));
			containerButtonsList.getChildren().add(title);
			VBox.setVgrow(title, Priority.ALWAYS);
			VBox.setMargin(title, new Insets(0, 0, 0, 0));
		}

		final TreeItem<PremadeControlStructureModel> rootNode = new TreeItem<PremadeControlStructureModel>(new PremadeControlStructureModel());
		rootNode.setExpanded(true);
		ArrayList<TreeItem<PremadeControlStructureModel>> data = PremadeControlManager.get().getTreeStructure(PremadeControlTypeEnum.BUTTONS, "");
		// A TreeItem with no value is appended after the manager's data; ButtonsTreeCell draws it
		// as a blank spacer row at least 40px tall at the end of the list.
		TreeItem<PremadeControlStructureModel> bottomEmpty = new TreeItem<PremadeControlStructureModel>();
		data.add(bottomEmpty);
		rootNode.getChildren().addAll(data);
		//EMPTY ALERT
		if (rootNode.getChildren().size() > 1) {
			//LOAD SAVED EXPANDED STATE
			String expanded = Pref.get().getPremadeControlsExpandedState();
			// Only top-level items are checked, and items with null values, such as the spacer,
			// are skipped. The saved string lists collapsed names, each followed by a comma, so
			// with "Media,Lights," a top-level entry named Media is collapsed.
			for (TreeItem<PremadeControlStructureModel> t : rootNode.getChildren()) {
				if (t == null || t.getValue() == null) {
					continue;
				}
				if (expanded.contains(t.getValue().getName() + ",")) {
					t.setExpanded(false);
				}
			}
		} else {
			PremadeControlStructureModel t = new PremadeControlStructureModel();
			t.setName(Messages.getString("PlugAndPlay.lbl_no_premade_controls_available"));
			rootNode.getChildren().add(new TreeItem<PremadeControlStructureModel>(t));
		}

		TreeView<PremadeControlStructureModel> treeView = new TreeView<PremadeControlStructureModel>(rootNode);
		treeView.getStyleClass().add("ActionCategoryList");
		treeView.setStyle(AppThemeManager.get().getCurrentColorScheme());
		treeView.setShowRoot(false);
		// A very large preferred height makes the tree ask for all the vertical space the VBox can
		// give it.
		treeView.setPrefHeight(5000);
		VBox.setVgrow(treeView, Priority.SOMETIMES);
		faderContainer.getChildren().add(treeView);

		//Cells with drag n drop
		treeView.setCellFactory(param -> {
			TreeCell<PremadeControlStructureModel> streamableTreeCell = new ButtonsTreeCell(PageInfoPlugAndPlayActionsView.this);
			streamableTreeCell.setOnDragDetected((event -> {
				// The spacer row is not empty but holds a null item, hence the extra null check
				// before the item is read.
				if (streamableTreeCell.isEmpty() || streamableTreeCell.getItem() == null)
					return;

				if (streamableTreeCell.getItem().isFolder())
					return;

				if (streamableTreeCell.getItem().getTemplate() != null) {
					Integer index = streamableTreeCell.getIndex();
					Logger.get().forceLogging("DragIssue", "(1) Index: " + index);
					final Dragboard db = streamableTreeCell.startDragAndDrop(TransferMode.MOVE);
					db.setDragView(streamableTreeCell.snapshot(null, null));
					ClipboardContent cc = new ClipboardContent();
					String content = "pmc-" + streamableTreeCell.getItem().getId();
					cc.put(DataFormat.PLAIN_TEXT, content);
					db.setContent(cc);
				}
				event.consume();
			}));
			return streamableTreeCell;
		});

		treeView.setOnMouseMoved(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				PageInfoPlugAndPlayActionsView.this.setCursor(Cursor.DEFAULT);
			}
		});

		//Save expand state of folder
		treeView.expandedItemCountProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// The expanded item count changes whenever a folder is expanded or collapsed, so
				// every toggle rewrites the saved state at once.
				saveExpandedState(rootNode);
			}
		});

		// A 238x70 overlay pinned to the bottom left of the stack, fading from #313131 at its
		// bottom edge to transparent at its top.
		final int HEIGHT = 70;
		HBox fader = new HBox();
		JavaFXUtils.setControlSize(fader, 238.0, HEIGHT);
		StackPane.setAlignment(fader, Pos.BOTTOM_LEFT);
		fader.setStyle("-fx-background-color: linear-gradient(from 0px " + HEIGHT + "px to 0px 0px, #313131, transparent);");

		//PREVENT MOUSE EVENTS BY INFO FADE
		fader.setMouseTransparent(true);
		faderContainer.getChildren().add(fader);

		containerButtonsList.getChildren().add(faderContainer);

		return containerButtonsList;
	}

	/**
	 * Walks only the root's direct children and writes the names of those not expanded, each
	 * followed by a comma. For example, collapsed A and expanded B give "A,", and nothing
	 * collapsed gives an empty string. Leaf items are never expanded, so their names are written
	 * too.
	 */
	private void saveExpandedState(TreeItem<PremadeControlStructureModel> rootNode) {
		//Collapsed folders state
		StringBuilder expandedNodes = new StringBuilder();
		for (TreeItem<PremadeControlStructureModel> t : rootNode.getChildren()) {
			if (t == null || t.getValue() == null) {
				continue;
			}
			if (t.isExpanded() == false) {
				//Is collapsed
				expandedNodes.append(t.getValue().getName()).append(",");
			}
		}
		Pref.get().setPremadeControlsExpandedState(expandedNodes.toString());
	}

	/**
	 * refPageManageView stays null until connectParentView runs, so this must not be called before
	 * that.
	 */
	void startUpdateVisuals(boolean waitForSave) {
		refPageManageView.updateVisuals(waitForSave);
	}

	/**
	 * Refreshing here means reloading the premade controls and rebuilding both trees.
	 */
	@Override
	public void updateVisuals() {

		//Buttons/sliders
		reloadPmc();

	}

	/**
	 * PagesView.connectPlugAndPlayView calls this to hand the panel its PageManageView.
	 */
	public void connectParentView(PageManageView pageManageContainer) {
		this.refPageManageView = pageManageContainer;
	}

	protected void switchPageSettings(int i) {
		if (tabButtons != null && tabSliders != null) {
			return;
		}
	}

	@Override
	public void cleanup() {
		// Children are removed before the base cleanup runs.
		getChildren().clear();
		super.cleanup();
	}

	/**
	 * The manager reloads on the calling thread; only the rebuild is deferred to the JavaFX
	 * thread. The rebuild replaces both tab contents with new trees, which reapply the saved
	 * collapsed state.
	 */
	public void reloadPmc() {
		PremadeControlManager.get().load();

		//REBUILD CONTENT
		Platform.runLater(() -> {
			tabButtons.setContent(addButtonsList());
			tabSliders.setContent(addSlidersList());
		});
	}

}
