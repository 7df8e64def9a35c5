/*
 * Presents one list of actions as an editable table, with drag-and-drop reordering, drops from
 * outside, copy and paste, a context menu and rendering of the whole list into an image. Every
 * edit changes the private backing list actionsShadowCopy, and redraw() then rebuilds the visible
 * items from it, recomputes per-row nesting levels through ActionListManager and may append a
 * closing EndEventAction row. New actions arrive as ActionInfo records and go to
 * addActionFromInfo. That method either opens a creation dialog or holds the action until
 * integration onboarding finishes. Otherwise it applies the variant rules and builds the action by
 * reflection, adding any matching closing actions after it. Each row's look comes from the current
 * ActionRendererInfo, and the snapshot methods reuse that same row builder.
 */
package app.core.api.actions;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.run.StartApplicationAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.alert.MessageUtil;
import app.core.api.ActionTools;
import app.core.api.Api;
import app.core.api.actions.renderer.ActionRendererInfo;
import app.core.enums.ActionListVariant;
import app.core.logging.Logger;
import app.core.objects.ActionListItemInfo;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.views.TextAreaWithTag;
import app.frames.EditActionFactory;
import app.frames.Messages;
import app.frames.TPStage;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.lightroom.Lightroom;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.photoshop.Photoshop;
import app.integrations.twitch.TwitchApi;
import app.onboarding.firstuse.IntegrationOnboarder;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.transform.Transform;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

/**
 * The visible items can hold one more row than the backing list: a trailing EndEventAction that
 * redraw appends. Item indices can therefore run one past the end of actionsShadowCopy, which
 * several methods below guard against.
 */
public class ActionsTableView extends TableView<BaseAction> {

	/**
	 * Height in pixels of the insertion bar shown on a row while a drag hovers over it. Drag-enter
	 * adds it to the row's min height and padding, and drag-exit takes it off again.
	 */
	private final int SIZE_DRAG_INSERT_BAR = 4;

	/**
	 * Taken from the saved action theme preference when the table is built. setCurrentRenderer
	 * replaces it for rows built afterwards.
	 */
	private ActionRendererInfo currentRenderer = ThemeUtil.getActionRendererFromId(Pref.get().getActionTheme());

	/**
	 * Per-row nesting information, index-aligned with getItems(). It includes a blank entry for
	 * the appended end-of-event row and stays null until redraw runs with a backing list.
	 */
	ArrayList<ActionListItemInfo> levels = null;

	/**
	 * The list every edit works on; table items are only a copy rebuilt by redraw. It is null
	 * until setActions, and getActions hands out this same list rather than a copy.
	 */
	private ArrayList<BaseAction> actionsShadowCopy = null;

	/**
	 * An action held back while an integration onboarding runs, replayed by processDelayedAction
	 * at delayedAddActionIndex. A later held action overwrites an earlier one.
	 */
	protected ActionInfo delayedAddActionInfo;

	private int delayedAddActionIndex = 0;

	/**
	 * Row index where a drag inside this table began. -1 means no internal drag is running, so a
	 * drag entering a row comes from outside.
	 */
	private int dragStartIndex = -1;

	/**
	 * Time in milliseconds of the last auto-scroll step during a drag, used to allow at most one
	 * step per 250 ms.
	 */
	private long scrollMomentum = System.currentTimeMillis();

	/**
	 * Row index the drag auto-scroll last scrolled to. -1 means the pointer is not in an edge
	 * zone, and the next step reads the start from getVisibleRange.
	 */
	private int scrollPreviousStart = -1;

	/**
	 * Passed to level calculation and rendering, and checked by addActionFromInfo and
	 * initiatePaste to decide which kinds of action this list accepts.
	 */
	private ActionListVariant currentListVariant = ActionListVariant.FOR_BUTTON_PRESSED;

	public ActionsTableView(ActionListVariant variant) {
		this.currentListVariant = variant;
		// Wires handlers, the single column and the placeholder. Items stay empty until setActions
		// and redraw are called.
		init();

	}

	@Override
	public void resize(double width, double height) {
		super.resize(width, height);

		// Runs after the superclass sizing on every resize, so the header row is collapsed to zero
		// height and hidden each time.
		Pane header = (Pane) lookup("TableHeaderRow");
		header.setMinHeight(0);
		header.setPrefHeight(0);
		header.setMaxHeight(0);
		header.setVisible(false);
	}

	private void init() {
		setPadding(new Insets(10, 10, 10, 10));
		getStyleClass().add("ActionsTableView");

		setStyle(AppThemeManager.get().getCurrentColorScheme());

		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// At table level only plain text is accepted; addActionFromInfo later parses it as
		// ActionInfo JSON. Moves inside the table are handled by the row handlers.
		this.setOnDragOver(event -> {
			Dragboard db = event.getDragboard();

			if (db.hasContent(DataFormat.PLAIN_TEXT)) {

				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				event.consume();
			}
		});

		this.setOnDragDropped(event -> {

			Dragboard db = event.getDragboard();

			if (db.hasContent(DataFormat.PLAIN_TEXT)) {

				String data = db.getString();

				ActionInfo actionInfo = ActionInfo.fromJsonString(data);

				// Row drop handlers consume the events they handle, so this runs only for drops
				// outside any row, and such drops insert at the top (index 0).
				addActionFromInfo(actionInfo, 0);

				event.setDropCompleted(true);
				event.consume();

				redraw();
			}
		});

		initColumns();
		initRows();
		initKeyPressListener();

		this.setOnMouseClicked(event -> {
			// Rows open their own menu on right-click, so this table-level menu is offered only
			// while there are no actions.
			if (actionsShadowCopy == null || actionsShadowCopy.size() == 0) {
				if (event.getButton() == MouseButton.SECONDARY) {

					ContextMenu menu = createActionContextMenu(null, -1);

					// there are no actions, so the menu is built without one
					if (menu.getItems().size() > 0) {
						menu.show(getScene().getWindow(), event.getScreenX(), event.getScreenY());
					}
				}
			}
		});
	}

	private void initRows() {
		setRowFactory(tableView -> {
			final TableRow<BaseAction> row = new TableRow<BaseAction>() {

				@Override
				protected void updateItem(BaseAction action, boolean empty) {
					// Rows are recycled, so an empty row clears text and graphic to avoid showing
					// an earlier action.
					super.updateItem(action, empty);

					if (empty) {
						setText(null);
						setGraphic(null);
					}
				}

			};

			row.setOnDragDetected(event -> {
				if (!row.isEmpty()) {

					// Kept so drag-enter can tell the drag direction and skip the source row;
					// every drop resets it to -1.
					dragStartIndex = row.getIndex();

					Dragboard db = row.startDragAndDrop(TransferMode.MOVE);

					ArrayList<Integer> idsToDrag = new ArrayList<Integer>();

					// The whole selection is dragged, or only the pressed row when nothing is
					// selected. The drop loop's index correction works through the list in
					// ascending order, hence the sort.
					idsToDrag.addAll(getSelectionModel().getSelectedIndices());

					if (idsToDrag.size() == 0) {
						idsToDrag.add(dragStartIndex);
					}

					Collections.sort(idsToDrag);

					WritableImage snap = row.snapshot(null, null);

					int extraHeight = 0;

					// With several rows the drag image gets a 36 px strip below the row snapshot.
					// For example, 3 dragged rows read "+ 2 other actions".
					if (idsToDrag.size() > 1) {
						extraHeight = 36;
					}

					Canvas canvas = new Canvas(snap.getWidth(), snap.getHeight() + extraHeight);
					GraphicsContext gc = canvas.getGraphicsContext2D();

					gc.drawImage(snap, 0, 0);

					if (idsToDrag.size() > 1) {
						gc.fillText("+ " + (idsToDrag.size() - 1) + " other actions", 5, snap.getHeight() + 18);
					}

					db.setDragView(canvas.snapshot(null, null));

					ClipboardContent cc = new ClipboardContent();
					// Only indices travel in the dragboard. The drop handler resolves them against
					// actionsShadowCopy, so the backing list must not change between drag start
					// and drop.
					cc.put(Api.SERIALIZED_MIME_TYPE, idsToDrag);

					db.setContent(cc);

					event.consume();
				}
			});

			row.setOnDragOver(event -> {
				Dragboard db = event.getDragboard();

				// Accepts both internal moves (the index list) and outside drops (plain text).
				if (db.hasContent(Api.SERIALIZED_MIME_TYPE)) {

					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					event.consume();
				} else if (db.hasContent(DataFormat.PLAIN_TEXT)) {

					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					event.consume();
				}

				Bounds boundsInScene = localToScene(getBoundsInLocal());
				// The pointer is measured from 20 px below the table top, and the usable height is
				// the table height less 40. For a table 400 px tall, correctHeight is 360, and a
				// pointer 30 px below the top gives correctedY 10 < 36, so the view scrolls up.
				double correctedY = event.getSceneY() - boundsInScene.getMinY() - 20;

				double correctHeight = getHeight() - 40;

				if (correctedY > correctHeight - 36 || correctedY < 36) {

					// scroll at most once every 250 ms
					if (scrollMomentum < System.currentTimeMillis() - 250) {
						scrollMomentum = System.currentTimeMillis();

						// The start row is read from the visible range only on the first step.
						// After that it is tracked here, so each step moves exactly one row from
						// the previous target.
						if (scrollPreviousStart == -1) {
							int[] range = getVisibleRange();
							scrollPreviousStart = range[0];
						}

						if (correctedY < 36) {
							// going up
							scrollTo(scrollPreviousStart - 1);
							scrollPreviousStart--;
						} else {
							// scroll down
							scrollTo(scrollPreviousStart + 1);

							scrollPreviousStart++;
						}

						redraw();
					}
				} else {
					// Leaving the edge zones ends auto-scroll, and the next entry reads the
					// visible range afresh.
					scrollPreviousStart = -1;
				}

			});

			row.setOnDragEntered(event -> {

				// The source row gets no bar. Drags from outside and upward drags show the bar on
				// top; downward drags show it at the bottom, matching where the drop loop puts the
				// moved actions.
				if (row.getIndex() != dragStartIndex) {
					if (dragStartIndex == -1) {

						row.setMinHeight(row.getHeight() + SIZE_DRAG_INSERT_BAR);

						row.setPadding(new Insets(SIZE_DRAG_INSERT_BAR, 0, 0, 0));
						row.setStyle(
								"-fx-border-color: #ffffff88 transparent transparent transparent;-fx-border-width: "
										+ SIZE_DRAG_INSERT_BAR
										+ "px 0px 0px 0px;-fx-border-style: solid, none, none, none;");
					} else {

						if (dragStartIndex < row.getIndex()) {

							row.setMinHeight(row.getHeight() + SIZE_DRAG_INSERT_BAR);

							row.setPadding(new Insets(0, 0, SIZE_DRAG_INSERT_BAR, 0));
							row.setStyle(
									"-fx-border-color: transparent transparent #ffffff88 transparent;-fx-border-width: 0px 0px "
											+ SIZE_DRAG_INSERT_BAR
											+ "px 0px;-fx-border-style: none, none, solid, none;");
						} else {

							row.setMinHeight(row.getHeight() + SIZE_DRAG_INSERT_BAR);

							row.setPadding(new Insets(SIZE_DRAG_INSERT_BAR, 0, 0, 0));
							row.setStyle(
									"-fx-border-color: #ffffff88 transparent transparent transparent;-fx-border-width: "
											+ SIZE_DRAG_INSERT_BAR
											+ "px 0px 0px 0px;-fx-border-style: solid, none, none, none;");
						}

					}
				}

			});

			row.setOnDragExited(event -> {

				// Undoes what drag-enter added and clears the inline style. The source row is
				// skipped here as on enter, so its height stays balanced.
				if (row.getIndex() != dragStartIndex) {
					row.setPadding(new Insets(0, 0, 0, 0));
					row.setMinHeight(row.getHeight() - SIZE_DRAG_INSERT_BAR);
					row.setStyle("");
				}

			});

			row.setOnDragDropped(event -> {
				Dragboard db = event.getDragboard();

				if (db.hasContent(Api.SERIALIZED_MIME_TYPE)) {

					int dropIndex;

					boolean isAtTheEnd = false;

					// A drop on an empty filler row moves the dragged actions to the end.
					// dropIndex is then only used to select the last item afterwards.
					if (row.isEmpty()) {
						dropIndex = this.getItems().size() - 1;
						isAtTheEnd = true;
					} else {
						dropIndex = row.getIndex();
					}

					@SuppressWarnings("unchecked")
					ArrayList<Integer> idsToDrag = (ArrayList<Integer>) db.getContent(Api.SERIALIZED_MIME_TYPE);
					int correction = 0;

					if (idsToDrag != null) {

						// The appended end-of-event row has no action in the backing list.
						idsToDrag.removeIf(id -> id >= actionsShadowCopy.size());

						// we must consider that each time we insert or take out one action
						// the indexes change. so we correct this by adding each time we do this
						for (int i = 0; i < idsToDrag.size(); i++) {
							if (isAtTheEnd) {
								// Worked example at the end: [A,B,C,D,E] with [1,3] dropped on an
								// empty row. B is removed and appended, then index 3-1=2 (D) is
								// removed and appended, giving [A,C,E,B,D].
								BaseAction draggedAction = actionsShadowCopy.remove(idsToDrag.get(i) - correction);
								actionsShadowCopy.add(actionsShadowCopy.size(), draggedAction);
								correction++;
							} else {

								if (dropIndex > idsToDrag.get(i)) {
									// Downward move worked example: [A,B,C,D,E] with [0,1] dropped
									// on row 3 (D). A goes to index (3+1)-1=3, then B is removed
									// from 0 and goes to (3+2)-2=3, giving [C,D,A,B,E], so the
									// moved actions land after D.
									BaseAction draggedAction = actionsShadowCopy.remove(idsToDrag.get(i) - correction);
									correction++;
									actionsShadowCopy.add(Math.min((dropIndex + (i + 1)) - correction, actionsShadowCopy.size()), draggedAction);
								} else {
									// Upward move worked example: [A,B,C,D,E] with [3,4] dropped
									// on row 1 (B). D is removed and inserted at 1, then E at 2,
									// giving [A,D,E,B,C], so the moved actions land before B.
									BaseAction draggedAction = actionsShadowCopy.remove(idsToDrag.get(i).intValue());
									actionsShadowCopy.add((dropIndex + i) - correction, draggedAction);
								}
							}
						}
					}

					event.setDropCompleted(true);
					getSelectionModel().select(dropIndex);
					event.consume();

					redraw();

				} else if (db.hasContent(DataFormat.PLAIN_TEXT)) {

					String data = db.getString();

					ActionInfo actionInfo = ActionInfo.fromJsonString(data);

					int dropIndex;

					if (row.isEmpty()) {
						// Dropped on an empty row, the new action is appended. items.size() may
						// exceed the backing list by the end row, but insertAction clamps the
						// index.
						dropIndex = this.getItems().size();
					} else {
						dropIndex = row.getIndex();
					}

					addActionFromInfo(actionInfo, dropIndex);

					event.setDropCompleted(true);
					getSelectionModel().select(dropIndex);
					event.consume();

					redraw();
				}

				// Reset after every drop so a later outside drag is not taken for an internal one.
				dragStartIndex = -1;
			});

			// controls to display toolbox per row
			row.setOnMouseEntered(event -> {
				// Empty filler rows have a null item, so only real action rows show or hide the
				// toolbox.
				if (row.getItem() != null) {
					row.getItem().showToolboxWrapper();
				}
			});
			row.setOnMouseExited(event -> {
				if (row.getItem() != null) {
					row.getItem().hideToolboxWrapper();
				}
			});

			row.setOnMouseReleased(event -> {
				if (event.getButton() == MouseButton.SECONDARY) {
					// An empty row passes a null action with its own index, so the menu leaves out
					// the per-action entries.
					ContextMenu menu = createActionContextMenu(row.getItem(), row.getIndex());

					menu.show(getScene().getWindow(), event.getScreenX(), event.getScreenY());

				} else if (event.getButton() == MouseButton.PRIMARY && !event.isControlDown() && !event.isMetaDown()) {

					// A plain left click clears a single-row selection. A selection of two or more
					// rows is kept.
					if (getSelectionModel().getSelectedIndices().size() < 2) {
						getSelectionModel().clearSelection();

						requestFocus();
					}

				} else if (event.getButton() == MouseButton.PRIMARY && !event.isControlDown()
						&& event.isMetaDown() == false) {

				}

				// A double left click opens the editor for the row's action, but only when the
				// table sits in a Stage.
				if (event.getClickCount() > 1) { // open edit area

					if (event.getButton() == MouseButton.PRIMARY) {

						Window w = getScene().getWindow();

						if (w instanceof Stage) {
							if (row.getItem() != null) {
								EditActionFactory.show(row.getItem(), (Stage) getScene().getWindow());
							}
						}
					}

				}
			});
			row.setOnMousePressed(event -> {
				if (event.getButton() == MouseButton.PRIMARY && !event.isControlDown() && !event.isMetaDown()) {
					// Consuming a plain left press stops the row's default press handling. Presses
					// with Ctrl or Cmd held pass through, so multi-selection still works.
					event.consume();

					if (getSelectionModel().getSelectedIndices().size() < 2) {
						getSelectionModel().clearSelection();
					}
				}
			});

			// An event filter runs before the row's own handlers, so a right press never reaches
			// selection handling. The selection stays as it was for the context menu to act on.
			row.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
				if (e.getButton() == MouseButton.SECONDARY) {
					e.consume();
				} else if (e.getButton() == MouseButton.PRIMARY) {

					if (!e.isControlDown()) {

					}
				}
			});

			return row;
		});
	}

	/**
	 * Used to redraw table when something has changed in the data ( like after
	 * adding event as the next action )
	 */
	public void redraw() {

		// Items are rebuilt in backing-list order each time, so changes to actionsShadowCopy
		// appear only after this call.
		getItems().clear();

		if (actionsShadowCopy != null) {
			getItems().addAll(actionsShadowCopy);

			// Levels are computed from the backing list alone, which keeps them aligned with items
			// until the end row is added below.
			levels = ActionListManager.calculateActionsInformation(actionsShadowCopy, currentListVariant.getKey());
		}

		boolean isLastEventClosable = false;
		boolean isLastEventDisabled = false;

		// Both flags are overwritten at each event, so only the last event in the list counts. For
		// example, an ordinary event followed by an AutoUpdaterEvent gives no end row.
		for (int i = 0; i < getItems().size(); i++) {
			BaseAction action = getItems().get(i);
			if (action.isEvent()) {

				// list of events that should not be closeable
				if (action instanceof AutoUpdaterEvent || action instanceof OnSourceOutputToIconEvent
						|| action instanceof OnObsCPUToTextEvent || action instanceof KeepButtonImageLinkedToExternalFileEvent) {
					isLastEventClosable = false;
				} else {
					isLastEventClosable = true;
				}

				if (action.isDisabled()) {
					isLastEventDisabled = true;
				} else {
					isLastEventDisabled = false;
				}
			}

		}

		if (isLastEventClosable) {
			// The end row carries the last event's disabled state so its ender renders the same
			// way. It lives only in items, never in the backing list or getActions.
			getItems().add(new EndEventAction(isLastEventDisabled));

			// A blank level entry keeps levels the same length as items, so index lookups for the
			// end row stay in range.
			levels.add(new ActionListItemInfo());
		}

		refresh();

		// toggling the column visibility forces the cells to be rendered again
		getColumns().get(0).setVisible(false);
		getColumns().get(0).setVisible(true);
	}

	public void initiatePaste(int index) {

		int cnt = 0;

		if (index == -1) {
			// -1 comes from the empty-table menu and pastes at the top.
			index = 0;
		}

		for (String copy : MultiActionSelectManager.getInstance().getCopies()) {

			// we need control of order so we parse it before inserting it
			BaseAction copiedAction = ActionFactory.getActionFromJsonString(copy);

			// Copies not allowed in this variant are skipped without advancing cnt, so the allowed
			// ones stay together. With index 2 and the second of three copies refused, the first
			// goes to 2 and the third to 3.
			if (Tools.isActionAllowed(copiedAction, currentListVariant)) {

				if (copiedAction instanceof ChangeButtonVisualsAction) {
					((ChangeButtonVisualsAction) copiedAction).recreateImages();
				}

				// Clamping turns oversized indices into an append, which is how Ctrl+V's 99999
				// adds to the end. No redraw happens here; callers redraw afterwards.
				actionsShadowCopy.add(Math.min(actionsShadowCopy.size(), index + cnt), copiedAction);
				cnt++;

			}

		}
	}

	public void copySelected(BaseAction action) {
		// clear out existing copies
		MultiActionSelectManager.getInstance().clearCopied();

		// add new copies
		if (getSelectionModel().getSelectedIndices().size() > 0) {

			for (Integer i : getSelectionModel().getSelectedIndices()) {

				// A selected index past the backing list (the appended end-of-event row) has no
				// stored action and is skipped.
				if (this.actionsShadowCopy.size() > i) {
					MultiActionSelectManager.getInstance().addCopiedButton(actionsShadowCopy.get(i).toJsonString());
				}

			}

			// The selection is cleared once the copies are stored.
			getSelectionModel().clearSelection();

		} else if (action != null) {
			MultiActionSelectManager.getInstance().addCopiedButton(action.toJsonString());

		}
	}

	private void initKeyPressListener() {

		setOnKeyPressed(event -> {

			// Ctrl or Cmd plus V pastes at the end through the clamped index. An event already
			// consumed elsewhere is not pasted again.
			if ((event.isControlDown() || event.isMetaDown()) && event.getCode() == KeyCode.V) {

				if (!event.isConsumed()) {
					event.consume();

					initiatePaste(99999);
					redraw();

				}

			} else if (event.getCode() == KeyCode.SPACE) {

				event.consume();

				// Space is consumed here and fired again at the scene root, so the root's handlers
				// deal with it rather than the table.
				getScene().getRoot().fireEvent(event);

			}

		});

	}

	public void doSelectAll() {
		// runLater defers selection until after the current event has been processed.
		Platform.runLater(() -> {
			getSelectionModel().selectAll();
		});
	}

	public boolean doClearSelection() {
		// Returns true as soon as there is a selection to clear, even though the clearing itself
		// runs later on the FX thread.
		if (getSelectionModel().getSelectedItems().size() > 0) {
			Platform.runLater(() -> {
				getSelectionModel().clearSelection();
			});

			return true;
		}

		return false;
	}

	private void initColumns() {
		TableColumn<BaseAction, String> nameColumn = new TableColumn<BaseAction, String>("Action");
		nameColumn.setCellFactory(column -> {
			TableCell<BaseAction, String> tableCell = new TableCell<BaseAction, String>() {

				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					if (empty) {
						setGraphic(null);
					} else {
						// Cells can be asked to render an index outside the current items while
						// items are being rebuilt, so such indices render nothing.
						if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {

							int index = getIndex();

							// The neighbours let the renderer draw level connectors and event
							// enders, and they are null at the list ends.
							BaseAction previousAction = index > 0 ? getTableView().getItems().get(index - 1) : null;
							BaseAction nextAction = index + 1 < getTableView().getItems().size()
									? getTableView().getItems().get(index + 1)
									: null;

							HBox c = createActionLine(getTableView().getItems().get(index), index, previousAction,
									nextAction, null, false);
							// Clicks on the line graphic are handed to the table, so the
							// table-level click handler still sees them.
							c.setOnMouseClicked(event -> {
								getTableView().fireEvent(event);
							});

							setGraphic(c);

						}
					}

				}

			};

			return tableCell;
		});

		// this will trigger horizontal scroll bar
		nameColumn.setMinWidth(8000);

		getColumns().add(nameColumn);

		// The placeholder shows whenever items is empty.
		addPlaceHolder();
	}

	public HBox createActionLine(BaseAction value, int index, BaseAction previousAction, BaseAction nextAction,
			ArrayList<ActionListItemInfo> levelsCustom, boolean isPreviousEventDisabled) {
		HBox cell = new HBox();

		cell.setStyle(
				"-fx-background-color: transparent;-fx-background-insets: 0 0 0 0;-fx-border-style: none, none, none, none;-fx-table-cell-border-color: #0000FF;-fx-background-insets: 0;-fx-padding: 0;");

		// The action supplies its line views for this variant. Null means the action draws its own
		// whole layout, skipping theme colours, levels and enders.
		ArrayList<Node> blocks = value.getActionLineViews(currentListVariant);

		if (blocks == null) {
			Pane pane = null;
			pane = value.getActionLayout(0, 0, 0, 0, 0, null, 0);

			cell.getChildren().add(pane);

		} else {

			String colorDark = "";
			String colorLight = "";

			// kColorIndex selects a slot in the current theme's palette; without it the action's
			// own primary colours are used.
			if (value.hasInfo("kColorIndex")) {
				colorLight = ColorUtil.getHexStringFromColor(
						ThemeUtil.currentTheme.getPrimaryColor((int) value.getInfo("kColorIndex")));

				colorDark = ColorUtil.getHexStringFromColor(
						ThemeUtil.currentTheme.getDarkColor((int) value.getInfo("kColorIndex")));
			} else {
				// standard fallbacks
				colorLight = ColorUtil.getHexStringFromColor(value.getColorPrimary());
				colorDark = ColorUtil.getHexStringFromColor(value.getColorPrimaryDark());
			}

			HBox parentIndicator;

			// index -1 comes from callers that render a line outside the table, so no levels are
			// drawn. levelsCustom, when given, replaces this table's levels.
			if (index != -1) {
				parentIndicator = currentRenderer.renderLevels(levelsCustom == null ? levels : levelsCustom, index, cell,
						previousAction, value, nextAction);
			} else {
				// empty render, we are not going to render levels in this case
				parentIndicator = new HBox();
			}

			HBox container = currentRenderer.renderAction(value, colorLight, colorDark, this, currentListVariant);

			// An event that follows another action starts a new section, so an ender closing the
			// earlier section is drawn above it. After the events listed below, which get no end
			// row, only a blank spacer with a 40 px bottom margin is drawn.
			if (value.isEvent() && previousAction != null) {

				// list of events that should not be closeable
				if (previousAction instanceof OnObsCPUToTextEvent || previousAction instanceof AutoUpdaterEvent
						|| previousAction instanceof KeepButtonImageLinkedToExternalFileEvent
						|| previousAction instanceof OnSourceOutputToIconEvent) {

					VBox eventContainer = new VBox();
					HBox ender = new HBox();

					eventContainer.getChildren().add(ender);

					VBox.setMargin(ender, new Insets(0, 0, 40, 0));

					HBox line = new HBox();
					line.getChildren().addAll(parentIndicator, container);
					eventContainer.getChildren().add(line);

					cell.getChildren().addAll(eventContainer);

				} else {
					VBox eventContainer = new VBox();
					HBox ender = currentRenderer.renderEventEnder(colorLight, colorDark, isPreviousEventDisabled);

					eventContainer.getChildren().add(ender);

					HBox line = new HBox();
					line.getChildren().addAll(parentIndicator, container);
					eventContainer.getChildren().add(line);

					cell.getChildren().addAll(eventContainer);
				}

			} else if (value instanceof EndEventAction) {
				VBox eventContainer = new VBox();
				HBox ender = currentRenderer.renderEventEnder(colorLight, colorDark, value.isDisabled());

				eventContainer.getChildren().add(ender);

				cell.getChildren().addAll(eventContainer);

			} else {
				cell.getChildren().addAll(parentIndicator, container);
			}
		}

		return cell;
	}

	private void addPlaceHolder() {
		Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_actions_added"));
		noActionLbl.setStyle(
				"-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;");
		noActionLbl.setPadding(new Insets(20, 40, 20, 40));
		noActionLbl.setWrapText(true);
		setPlaceholder(noActionLbl);
	}

	public ActionRendererInfo getCurrentRenderer() {
		return currentRenderer;
	}

	public void setCurrentRenderer(ActionRendererInfo currentRenderer) {
		this.currentRenderer = currentRenderer;
	}

	public ArrayList<ActionListItemInfo> getLevels() {
		return levels;
	}

	/**
	 * A value set here is replaced the next time redraw runs with a backing list.
	 */
	public void setLevels(ArrayList<ActionListItemInfo> levels) {
		this.levels = levels;
	}

	public void setActions(ArrayList<BaseAction> actions) {

		if (actionsShadowCopy == null) {
			// The list is created on first use and then reused. Elements are copied in by
			// reference, so later changes to the caller's list itself are not seen, and nothing is
			// redrawn here.
			actionsShadowCopy = new ArrayList<BaseAction>();
		}

		actionsShadowCopy.clear();

		if (actions != null && actions.size() > 0) {
			actionsShadowCopy.addAll(actions);
		}
	}

	private void addActionFromInfo(ActionInfo actionInfo, int dropIndex) {
		// An ActionInfo without a window class adds nothing.
		if (actionInfo.getActionWindowClass() != null) {

			// Only the direct superclass is checked, so a class two levels below Stage or TPStage
			// takes the normal creation path. The dialog receives the drop index through its
			// arguments.
			if (actionInfo.getActionWindowClass().getSuperclass() == Stage.class
					|| actionInfo.getActionWindowClass().getSuperclass() == TPStage.class) {

				// this is how we tell if an action requires a dialog to be confirmed after
				// creation
				showCreationPopupForAction(actionInfo.getActionWindowClass(), actionInfo.getArgs(), actionInfo.getParams(),
						dropIndex);
			} else {

				// Each listed category checks whether its integration has been set up. If not, the
				// add is parked in the delayed fields, onboarding starts for that same category,
				// and the method returns. Other categories go straight on.
				switch (actionInfo.getCat()) {

				case ActionInfo.CAT_OBS:
					if (!Obs.get().isSetupByUser()) {
						// onboard first, the action is added once setup is done

						delayedAddActionInfo = actionInfo;
						delayedAddActionIndex = dropIndex;

						IntegrationOnboarder.start(IntegrationOnboarder.INTEGRATION_OBS);

						return;
					}
					break;

				case ActionInfo.CAT_TWITCH:
					if (TwitchApi.isSetupByUser() == false) {
						// onboard first, the action is added once setup is done

						delayedAddActionInfo = actionInfo;
						delayedAddActionIndex = dropIndex;

						IntegrationOnboarder.start(IntegrationOnboarder.INTEGRATION_TWITCH);

						return;
					}
					break;

				case ActionInfo.CAT_PHILIPS_HUE:
					if (PhilipsHueApi.isSetupByUser() == false) {
						// onboard first, the action is added once setup is done

						delayedAddActionInfo = actionInfo;
						delayedAddActionIndex = dropIndex;

						IntegrationOnboarder.start(IntegrationOnboarder.INTEGRATION_PHILIPS_HUE);

						return;
					}
					break;

				case ActionInfo.CAT_PHOTOSHOP:
					if (Photoshop.get().isSetupByUser() == false) {
						// onboard first, the action is added once setup is done

						delayedAddActionInfo = actionInfo;
						delayedAddActionIndex = dropIndex;

						IntegrationOnboarder.start(IntegrationOnboarder.INTEGRATION_PHOTOSHOP);

						return;
					}
					break;

				case ActionInfo.CAT_LIGHTROOM:
					if (Lightroom.get().isSetupByUser() == false) {
						// onboard first, the action is added once setup is done

						delayedAddActionInfo = actionInfo;
						delayedAddActionIndex = dropIndex;

						IntegrationOnboarder.start(IntegrationOnboarder.INTEGRATION_LIGHTROOM);

						return;
					}
					break;
				}

				// Events cannot go into a button-press list. Non-events are refused in an event
				// list only while that list is empty. Both error dialogs are posted with runLater.
				if (currentListVariant == ActionListVariant.FOR_BUTTON_PRESSED && actionInfo.isEvent()) {

					Platform.runLater(() -> {
						MessageUtil.showErrorMessage(
								Messages.getString("Actions.error_msg.cannot_add_this_type_of_action_title"),
								Messages.getString("Actions.error_msg.cannot_add_this_type_of_action_body"));
					});

					return;
				} else if (currentListVariant == ActionListVariant.FOR_BUTTON_EVENT && actionInfo.isEvent() == false) {

					if (actionsShadowCopy.size() == 0) {
						Platform.runLater(() -> {
							MessageUtil.showErrorMessage(
									Messages.getString("Actions.error_msg.cannot_add_action_without_event_title"),
									Messages.getString("Actions.error_msg.cannot_add_action_without_event_body"));
						});

						return;
					}

				}

				// The opener goes in at dropIndex and its closers at the following indices. For
				// example, LogicIfAndElseAction dropped at 4 gives the extended if at 4, the else
				// at 5 and the end-if at 6. Each insert redraws.
				createAndAddAction(actionInfo.getActionWindowClass(), actionInfo.getArgs(), actionInfo.getParams(), dropIndex);

				// add the matching closing actions
				if (actionInfo.getActionWindowClass() == LogicIfAction.class) {
					createAndAddAction(LogicEndIfAction.class, actionInfo.getArgs(), actionInfo.getParams(),
							dropIndex + 1);
				} else if (actionInfo.getActionWindowClass() == LogicExtendedIfAction.class) {
					createAndAddAction(LogicEndIfAction.class, actionInfo.getArgs(), actionInfo.getParams(),
							dropIndex + 1);
				} else if (actionInfo.getActionWindowClass() == LogicIfAndElseAction.class) {

					createAndAddAction(LogicElseAction.class, actionInfo.getArgs(), actionInfo.getParams(), dropIndex + 1);
					createAndAddAction(LogicEndIfAction.class, actionInfo.getArgs(), actionInfo.getParams(), dropIndex + 2);

				} else if (actionInfo.getActionWindowClass() == IfFileAction.class) {
					createAndAddAction(EndIfFileAction.class, actionInfo.getArgs(), actionInfo.getParams(), dropIndex + 1);
				} else if (actionInfo.getActionWindowClass() == LogicRepeatAmountAction.class) {
					createAndAddAction(LogicRepeatAmountEndAction.class, actionInfo.getArgs(), actionInfo.getParams(),
							dropIndex + 1);
				} else if (actionInfo.getActionWindowClass() == IterateFilesFromFolderAction.class) {
					createAndAddAction(IterateFilesFromFolderEndAction.class, actionInfo.getArgs(), actionInfo.getParams(),
							dropIndex + 1);
				}
			}
		}
	}

	private void showCreationPopupForAction(Class<?> window, Object[] args, ArrayList<Pair<String, Object>> params,
			int index) {

		try {

			if (args == null) {
				// A null args becomes empty so the index can still be appended as the last
				// argument. For example, ["x"] with index 3 becomes ["x", 3].
				args = new Object[] {};
			}

			args = Arrays.copyOf(args, args.length + 1);
			args[args.length - 1] = index;

			Window w = getParentStage();

			// The dialog class must have a public (Stage, Object[]) constructor. The parent window
			// is passed to it and also set as owner, and window modality blocks input to that
			// window while the dialog is open.
			Constructor<?> cons = window.getConstructor(new Class<?>[] { Stage.class, Object[].class });
			Object object = cons.newInstance(new Object[] { w, args });

			((Stage) object).initOwner(w);
			((Stage) object).initModality(Modality.WINDOW_MODAL);

			((Stage) object).show();

		} catch (Exception e) {

			// On any failure no dialog appears. The message and the method names of the stack
			// frames are logged instead, stopping one frame short of the last.
			Logger.get().log("Edit Control", "Failed to create action edit window: " + e.getLocalizedMessage());
			Logger.get().log("Edit Control", "Failed to create action edit window: " + e.toString());

			StackTraceElement[] stacktrace = e.getStackTrace();

			Logger.get().log("Edit Control", "Method history:");

			for (int i = 0; i < stacktrace.length - 1; i++) {
				Logger.get().log("Edit Control", "[" + i + "] " + stacktrace[i].getMethodName());
			}
		}
	}

	private Window getParentStage() {
		return getScene().getWindow();
	}

	public void addAction(ActionInfo actionInfo) {
		// Appends by passing items.size(), which insertAction clamps to the backing list size.
		addActionFromInfo(actionInfo, getItems().size());
	}

	private void createAndAddAction(Class<?> actionClass, Object[] args, ArrayList<Pair<String, Object>> params,
			int index) {
		try {

			if (actionClass == LogicIfAndElseAction.class) {
				// the ifandelse action is just a fancy Extended IF action
				actionClass = LogicExtendedIfAction.class;
			}

			// Every action class needs a public no-argument constructor. Any failure, including a
			// wrong argument type in the casts below, is caught and logged, and nothing is
			// inserted.
			Constructor<?> cons = actionClass.getConstructor();
			BaseAction action = (BaseAction) cons.newInstance();

			// pass the arguments on to the action, if any
			if (args != null && args.length > 0) {
				// Most types read only args[0]. It is cast to String, except for
				// StartApplicationAction, which expects an Integer.
				if (action instanceof OnStateChangeEvent) {
					((OnStateChangeEvent) action).setStateId((String) args[0]);
				} else if (action instanceof OnStateAwarenessChangedEvent) {

					// can be the custom state id, or -1 for the custom mode or -2 for the plugin
					// mode
					if (((String) args[0]).equalsIgnoreCase("-1")) {
						((OnStateAwarenessChangedEvent) action).setIsCustomStateMode();
					} else if (((String) args[0]).equalsIgnoreCase("-2")) {
						((OnStateAwarenessChangedEvent) action).setIsPluginStateMode();
					} else {
						((OnStateAwarenessChangedEvent) action).setStateId((String) args[0]);
					}
				} else if (action instanceof PluginAction) {
					// dedicated setup for plugin actions
					ActionApi.setupPluginActionWithArguments((PluginAction) action, args, params);
				} else if (action instanceof PluginEvent) {
					// dedicated setup for plugin events
					ActionApi.setupPluginEventWithArguments((PluginEvent) action, args);
				} else if (action instanceof StartApplicationAction) {
					((StartApplicationAction) action).setRunType((Integer) args[0]);
				}
			}

			insertAction(action, index);

		} catch (Exception e) {

			Logger.get().logError("Actions", "Could not add action: " + e.getLocalizedMessage());

		}
	}

	public void insertAction(BaseAction action, int index) {
		// -1 appends, and larger indices are clamped. With 3 actions, index 7 inserts at 3. Every
		// insert triggers a full redraw.
		if (index == -1) {
			actionsShadowCopy.add(action);
		} else {
			actionsShadowCopy.add(Math.min(index, actionsShadowCopy.size()), action);
		}

		redraw();
	}

	/**
	 * action is null and index -1 for the empty-table menu. Which entries appear depends on the
	 * selection when the menu is built, while the handlers read the selection again when clicked.
	 */
	private ContextMenu createActionContextMenu(BaseAction action, int index) {

		final ContextMenu contextMenu = new ContextMenu();
		contextMenu.getStyleClass().add("GenericContextMenu");

		contextMenu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		if (action != null) {

			MenuItem moveToTopItem = new MenuItem();
			moveToTopItem.setText(Messages.getString("ActionsMenu_move_to_top"));
			moveToTopItem.setOnAction(event -> {
				if (getSelectionModel().getSelectedIndices().size() > 0) {

					int cnt = 0;

					// No index correction is needed: taking an action from a later position and
					// inserting it earlier leaves the positions of later actions unchanged. For
					// example, [2,4] in [A,B,C,D,E] gives [C,E,A,B,D].
					for (Integer selectedIndex : getSelectionModel().getSelectedIndices()) {
						if (selectedIndex >= actionsShadowCopy.size()) {
							continue;
						}
						BaseAction draggedAction = actionsShadowCopy.remove(selectedIndex.intValue());
						actionsShadowCopy.add(cnt, draggedAction);
						cnt++;
					}

				} else if (index < actionsShadowCopy.size()) {
					// With no selection only the clicked row's action moves.
					BaseAction draggedAction = actionsShadowCopy.remove(index);
					actionsShadowCopy.add(0, draggedAction);
				}

				redraw();
			});

			contextMenu.getItems().add(moveToTopItem);

			MenuItem moveToBottomItem = new MenuItem();
			moveToBottomItem.setText(Messages.getString("ActionsMenu_move_to_bottom"));
			moveToBottomItem.setOnAction(event -> {
				if (getSelectionModel().getSelectedIndices().size() > 0) {

					int cnt = 0;

					// every moved action shifts the following ones up by one
					for (Integer selectedIndex : getSelectionModel().getSelectedIndices()) {
						if (selectedIndex >= actionsShadowCopy.size()) {
							continue;
						}
						// Worked example: [1,3] in [A,B,C,D,E] moves B to the end, then index
						// 3-1=2 (D), giving [A,C,E,B,D].
						BaseAction draggedAction = actionsShadowCopy.remove(selectedIndex - cnt);
						actionsShadowCopy.add(actionsShadowCopy.size(), draggedAction);
						cnt++;
					}

				} else if (index < actionsShadowCopy.size()) {
					BaseAction draggedAction = actionsShadowCopy.remove(index);
					actionsShadowCopy.add(actionsShadowCopy.size(), draggedAction);
				}

				redraw();
			});

			contextMenu.getItems().add(moveToBottomItem);

			// add separator
			contextMenu.getItems().add(new SeparatorMenuItem());

			MenuItem copyItem = new MenuItem();
			copyItem.setText(Messages.getString("General_copy"));
			copyItem.setOnAction(event -> {
				copySelected(action);
			});
			contextMenu.getItems().add(copyItem);

		}

		// we need paste item added only if there are copied elements

		if (MultiActionSelectManager.getInstance().getCopies().size() > 0) {
			MenuItem pasteItem = new MenuItem();
			pasteItem.setText(Messages.getString("ActionsMenu_paste_all_actions"));
			pasteItem.setOnAction(event -> {

				// index is the clicked row, or -1 from the empty-table menu, which initiatePaste
				// turns into the top.
				initiatePaste(index);
				redraw();

			});
			contextMenu.getItems().add(pasteItem);
		}

		if (action != null) {
			MenuItem editItem = new MenuItem();
			editItem.setText(Messages.getString("ActionsMenu_duplicate_all_actions"));
			editItem.setOnAction(event -> {

				int cnt = 0;

				if (getSelectionModel().getSelectedIndices().size() > 0) {

					for (Integer selectedIndex : getSelectionModel().getSelectedIndices()) {

						// Each copy goes in before its original and shifts later actions down by
						// one, hence +cnt. For example, [1,3] in [A..E] duplicates B at 1, then
						// reads index 4 (D) and inserts its copy at 4.
						if (selectedIndex + cnt >= actionsShadowCopy.size()) {
							continue;
						}
						duplicateAction(actionsShadowCopy.get(selectedIndex + cnt), selectedIndex + cnt);
						cnt++;
					}

				} else if (index < actionsShadowCopy.size()) {
					duplicateAction(action, index);
				}

				redraw();
			});

			contextMenu.getItems().add(editItem);

		}

		// Enable, disable and delete appear for a clicked action or whenever a selection exists.
		if (action != null || getSelectionModel().getSelectedIndices().size() > 0) {

			contextMenu.getItems().add(new SeparatorMenuItem());

			// enable all selected items
			MenuItem enableAllItem = new MenuItem();
			enableAllItem.setText(Messages.getString("ActionsMenu_enable_all_selected_actions"));
			enableAllItem.setOnAction(event -> {

				if (getSelectionModel().getSelectedIndices().size() > 0) {

					for (Integer selectedIndex : getSelectionModel().getSelectedIndices()) {
						// Selected item indices are applied straight to the backing list, which
						// matches item order before the optional end row.
						if (selectedIndex < actionsShadowCopy.size()) {
							actionsShadowCopy.get(selectedIndex).setEnabled(true);
						}
					}
				} else if (index < actionsShadowCopy.size()) {
					actionsShadowCopy.get(index).setEnabled(true);
				}

				redraw();
			});

			contextMenu.getItems().add(enableAllItem);

			MenuItem disableAllItem = new MenuItem();
			disableAllItem.setText(Messages.getString("ActionsMenu_disable_all_selected_actions"));
			disableAllItem.setOnAction(event -> {

				if (getSelectionModel().getSelectedIndices().size() > 0) {

					for (Integer selectedIndex : getSelectionModel().getSelectedIndices()) {
						if (selectedIndex < actionsShadowCopy.size()) {
							actionsShadowCopy.get(selectedIndex).setEnabled(false);
						}
					}
				} else if (index < actionsShadowCopy.size()) {
					actionsShadowCopy.get(index).setEnabled(false);
				}

				redraw();
			});

			contextMenu.getItems().add(disableAllItem);

		}

		// add separator if there is anything above
		if (contextMenu.getItems().size() > 0) {
			contextMenu.getItems().add(new SeparatorMenuItem());
		}

		if (action != null || getSelectionModel().getSelectedIndices().size() > 0) {
			MenuItem delItem = new MenuItem();
			// The label reflects whether a selection or only the clicked action will be removed.
			if (getSelectionModel().getSelectedIndices().size() > 0) {
				delItem.setText(Messages.getString("ActionsMenu_remove_all_actions"));
			} else {
				delItem.setText(Messages.getString("ActionsMenu_delete_action"));
			}

			delItem.getStyleClass().add("menuItemRedHover");

			delItem.setOnAction(event -> {

				// Nothing is removed unless the user confirms.
				if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_all_selected_actions"))) {

					int cnt = 0;

					if (getSelectionModel().getSelectedIndices().size() > 0) {

						for (Integer selectedIndex : getSelectionModel().getSelectedIndices()) {

							// Each removal shifts later actions down, so cnt is subtracted. For
							// example, [1,3] removes index 1 and then index 2.
							if (selectedIndex - cnt >= actionsShadowCopy.size()) {
								continue;
							}
							actionsShadowCopy.remove(selectedIndex - cnt);
							cnt++;
						}

					} else if (index < actionsShadowCopy.size()) {
						actionsShadowCopy.remove(index);
					}

					redraw();
				}

			});

			contextMenu.getItems().add(delItem);

		}

		// Delete-all is offered only when the list has actions and nothing is selected.
		if (actionsShadowCopy.size() > 0 && getSelectionModel().getSelectedIndices().size() < 1) {

			// delete all actions
			MenuItem deleteAllActions = new MenuItem();
			deleteAllActions.setText(Messages.getString("ActionsMenu_delete_all_action"));
			deleteAllActions.getStyleClass().add("menuItemRedHover");
			deleteAllActions.setOnAction(event -> {

				if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_all_actions"))) {

					actionsShadowCopy.clear();
					redraw();
				}

			});
			contextMenu.getItems().add(deleteAllActions);

		}

		return contextMenu;

	}

	private void duplicateAction(BaseAction action, int index) {

		// A JSON round trip gives an independent copy. It is inserted at index, just before the
		// original, and nothing is redrawn here.
		String origin = action.toJsonString();
		BaseAction copiedAction = ActionFactory.getActionFromJsonString(origin);

		if (copiedAction instanceof ChangeButtonVisualsAction) {
			((ChangeButtonVisualsAction) copiedAction).recreateImages();
		}

		actionsShadowCopy.add(index, copiedAction);

	}

	/**
	 * Returns the current actions in this actions table.
	 */
	public ArrayList<BaseAction> getActions() {

		if (actionsShadowCopy == null) {
			// Before setActions an empty new list is returned, so edits made to that list are not
			// kept.
			return new ArrayList<BaseAction>();
		}

		return actionsShadowCopy;
	}

	public int[] getVisibleRange() {
		TableViewSkin<?> skin = (TableViewSkin<?>) getSkin();

		if (skin == null) {
			// Before the skin exists the range is {0, 0}.
			return new int[2];
		}

		// Relies on the skin keeping its VirtualFlow as the second child.
		VirtualFlow<?> flow = (VirtualFlow<?>) skin.getChildren().get(1);

		int indexFirst;
		int indexLast;

		if (flow != null && flow.getFirstVisibleCell() != null && flow.getLastVisibleCell() != null) {

			indexFirst = flow.getFirstVisibleCell().getIndex();

			// The flow can hold filler cells with indices past the items. With 3 items and a last
			// visible cell at 9, the result is 2; with no items it is -1.
			if (indexFirst >= getItems().size()) {
				indexFirst = getItems().size() - 1;
			}

			indexLast = flow.getLastVisibleCell().getIndex();

			if (indexLast >= getItems().size()) {
				indexLast = getItems().size() - 1;
			}

		} else {
			indexFirst = 0;
			indexLast = 0;
		}

		return new int[] { indexFirst, indexLast };
	}

	/**
	 * Recursively applies CSS and layout to the node and all of its children.
	 */
	public void forceLayout(Node node) {
		// Children are laid out before their parent, so the parent measures children that already
		// have their final sizes.
		if (node instanceof Pane) {
			for (Node n : ((Pane) node).getChildren()) {
				forceLayout(n);
			}

			if (node instanceof TextAreaWithTag) {
				((TextAreaWithTag) node).fit();
			}

			((Pane) node).applyCss();
			((Pane) node).layout();

		} else if (node instanceof Control) {

			// force re-enable controls so they can be re-layouted
			if (node instanceof TextArea) {
				((TextArea) node).setDisable(false);
			} else if (node instanceof ComboBox<?>) {
				((ComboBox<?>) node).setDisable(false);
			}

			if (node instanceof TextArea) {
				Tools.autoResizeTextArea((TextArea) node);
			}

			((Control) node).applyCss();
			((Control) node).layout();

		} else if (node instanceof ImageView) {

			((ImageView) node).applyCss();

		} else {
			// Nodes that are neither Pane, Control nor ImageView only get CSS applied, without a
			// layout pass.
			node.applyCss();
		}
	}

	private void resizeChildrenThatNeedIt(Node node) {
		// Works like forceLayout but only acts on text areas: TextAreaWithTag nodes are fitted and
		// plain TextArea nodes auto-resized.
		if (node instanceof Pane) {
			for (Node n : ((Pane) node).getChildren()) {
				resizeChildrenThatNeedIt(n);
			}

			if (node instanceof TextAreaWithTag) {
				((TextAreaWithTag) node).fit();

				((TextAreaWithTag) node).applyCss();
				((TextAreaWithTag) node).layout();
			}

		} else if (node instanceof TextArea) {
			Tools.autoResizeTextArea((TextArea) node);

			((TextArea) node).applyCss();
			((TextArea) node).layout();

		}
	}

	/**
	 * Renders a single action line into an image. The line is laid out once in a
	 * large scene to determine the total width of its children, then laid out
	 * again in a scene of that size before the snapshot is taken.
	 */
	public WritableImage createSnapshot(BaseAction value, int i, BaseAction previousAction, BaseAction nextAction,
			ArrayList<ActionListItemInfo> levels) {
		VBox c = new VBox();

		// The detached scene has no styles from the main window, so the sheets are added here to
		// get the same look.
		c.getStylesheets().add("frames.css");
		c.getStylesheets().add("/resources/colorpicker.css");

		HBox cell = createActionLine(value, i, previousAction, nextAction, levels, false);

		c.getChildren().add(cell);

		// A 2000 by 2000 scene leaves room for the line to take its natural width before it is
		// measured.
		Scene scene = new Scene(c, 2000, 2000);

		forceLayout(c);

		double calcW = 0;

		// Only Pane children count towards the width, and their widths are summed because they sit
		// side by side in the HBox.
		for (Node n : cell.getChildren()) {
			if (n instanceof Pane) {
				calcW = calcW + ((Pane) n).getWidth();
			}
		}

		// detach the cell from its first parent before adding it to the second one
		c.getChildren().clear();

		VBox c2 = new VBox();
		c2.getStylesheets().add("frames.css");
		c2.getStylesheets().add("/resources/colorpicker.css");
		c2.getChildren().add(cell);

		// The second scene is exactly as large as the measured line, so the snapshot has no empty
		// margin.
		scene = new Scene(c2, calcW, cell.getHeight());

		forceLayout(c2);

		SnapshotParameters spTrans = new SnapshotParameters();
		spTrans.setFill(Color.web("#2a2a2a"));
		// Scaling by 4 makes the image four times the layout size. A 300 by 50 line gives 1200 by
		// 200 pixels.
		spTrans.setTransform(Transform.scale(4, 4));

		return cell.snapshot(spTrans, null);
	}

	public WritableImage createSnapshot(boolean enforceHighRes) {
		ArrayList<WritableImage> snapshots = new ArrayList<WritableImage>();

		// Every item is rendered, including the end-of-event row, with the same neighbours the
		// table cells get.
		for (int i = 0; i < getItems().size(); i++) {
			BaseAction value = getItems().get(i);

			BaseAction nextAction = null;
			BaseAction previousAction = null;

			if (getItems().size() > i + 1) {
				nextAction = getItems().get(i + 1);
			}

			if (i > 0) {
				previousAction = getItems().get(i - 1);
			}

			snapshots.add(createSnapshot(value, i, previousAction, nextAction, levels));
		}

		double h = 0;
		double w = 0;

		for (WritableImage img : snapshots) {
			h += img.getHeight();
			w = Math.max(w, img.getWidth());
		}

		w += 40;

		SnapshotParameters sp = new SnapshotParameters();
		sp.setFill(Color.web("#2a2a2a"));

		Canvas canvas;

		int currentHeight = 0;

		canvas = new Canvas(w, h);

		GraphicsContext gc = canvas.getGraphicsContext2D();

		gc.setFill(Color.web("#2a2a2a"));
		gc.fillRect(0, 0, w, h);

		gc.setFill(Color.web("#ffffff"));
		gc.setFont(new Font("Roboto", 32));

		int ch = 0;
		for (WritableImage line : snapshots) {
			gc.drawImage(line, 0, ch);

			ch += line.getHeight();
		}

		try {

			if (enforceHighRes) {
				return createSnapshotByPixelsWriting(snapshots, w, h);
			} else {

				// Scaling by 0.25 undoes the 4x per-line scale, so the image comes out near layout
				// size.
				sp.setTransform(Transform.scale(0.25, 0.25));
				WritableImage endImage = canvas.snapshot(sp, null);

				return endImage;
			}
		} catch (Exception e) {

			// the snapshot can fail
			if (e.getMessage().contains("Unrecognized image loader")) {
				// ok so we can fix it by writing pixel per pixel
				return createSnapshotByPixelsWriting(snapshots, w, h);
			} else {
				Logger.get().logError("Image SnapShot", "Failed to create snapshot from tableview: " + e.getMessage());

				e.printStackTrace();

				return null;
			}

		}
	}

	private WritableImage createSnapshotByPixelsWriting(ArrayList<WritableImage> snapshots, double w, double h) {

		WritableImage resultImage = new WritableImage((int) w, (int) h);
		PixelWriter pw = resultImage.getPixelWriter();

		int alpha = 255;
		int r = 42;
		int g = 42;
		int b = 42;

		// this is the color
		int pixel = (alpha << 24) | (r << 16) | (g << 8) | b;
		int[] pixels = new int[((int) w) * ((int) h)];
		Arrays.fill(pixels, pixel);

		pw.setPixels(0, 0, (int) w, (int) h, PixelFormat.getIntArgbInstance(), pixels, 0, (int) w);

		int ch = 0;
		for (WritableImage line : snapshots) {

			// Lines are copied at full 4x resolution, stacked top to bottom and shifted right by
			// 40 pixels, inside the canvas grown by that 40.
			resultImage.getPixelWriter().setPixels(40, ch, (int) line.getWidth(), (int) line.getHeight(),
					line.getPixelReader(), 0, 0);

			ch += line.getHeight();
		}

		return resultImage;
	}

	public void ensureProperDisabledActionStructure() {
		// Works in place on the backing list; call redraw afterwards to show any changes.
		ActionListManager.fixEnablednessOfConnectedActions(actionsShadowCopy);
	}

	public void setBackgroundHexColor(String val) {
		// Replaces the whole inline style, including the colour scheme set in init.
		this.setStyle("-fx-background-color: " + val + ";");
	}

	public boolean cancelSelection() {
		// Clears at once and reports whether there was anything to clear, unlike doClearSelection,
		// which defers the clearing.
		if (getSelectionModel().getSelectedItems().size() > 0) {
			getSelectionModel().clearSelection();

			return true;
		}

		return false;

	}

	public boolean hasSelectedItems() {
		if (getSelectionModel().getSelectedItems().size() > 0) {
			return true;
		}

		return false;
	}

	public void deleteSelectedItems() {
		int cnt = 0;

		if (getSelectionModel().getSelectedIndices().size() > 0) {

			for (Integer i : getSelectionModel().getSelectedIndices()) {
				try {
					// Each removal shifts later actions down, so cnt is subtracted. For example,
					// [0,2] removes index 0 and then index 1.
					actionsShadowCopy.remove(i - cnt);
				} catch (Exception e) {
				}
				cnt++;
			}
		}

		redraw();
	}

	public void processDelayedAction() {
		if (delayedAddActionInfo != null) {
			// The held add is replayed through addActionFromInfo, so the dialog check, variant
			// rules and closing actions apply as for a fresh drop.
			addActionFromInfo(delayedAddActionInfo, delayedAddActionIndex);

			delayedAddActionInfo = null;
			delayedAddActionIndex = 0;
		}
	}

	public void updateShadowObsSceneName(String oldName, String newName) {
		// Redraws only when the helper reports that a scene name in the list changed.
		if (ActionTools.updateObsSceneNamesInActionList(actionsShadowCopy, oldName, newName)) {
			redraw();
		}
	}
}
