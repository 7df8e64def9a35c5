/*
 * Shows the global events of one folder as a table, with a breadcrumb bar for moving between
 * folders and context menus to add, edit, move, duplicate, export and delete events and folders.
 * The shared state is currentFolderPath. Every navigation step changes it, and reloadEventViews
 * then refetches that folder's rows from GlobalEventManager, resizes the table and rebuilds the
 * breadcrumb. The multi-selection lives in selectedItems and lastIndex; it survives reloads and
 * the row factory paints it. Each change to the model goes through GlobalEventManager and is
 * followed by a reload. The constructor registers the screen with PubSub, so cleanup must
 * unregister it; subscriber methods hand their UI work to the JavaFX thread with
 * Platform.runLater.
 */
package app.section.events;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.AddFileWatcherMsg;
import app.core.alert.TPAlertYesNo;
import app.core.alert.TpPopup;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.section.events.msg.GlobalEventExecutedMsg;
import app.section.events.msg.GlobalEventRemovedMsg;
import app.section.events.msg.GlobalEventToggledMsg;
import app.section.events.msg.GlobalEventTriggeredButStillCoolingDownMsg;
import app.section.values.stages.MoveElementInTreeStructureStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * A main-screen view that owns the table, the add button with its breadcrumb, and the selection.
 * It answers escape, delete and select-all keys as well as bus messages about events that were
 * removed, executed, toggled or are cooling down.
 */
public class GlobalEventsScreen extends BaseMainScreenView {

	/**
	 * Right-hand gap after each breadcrumb button and each ">" separator.
	 */
	private static final int MARGIN_PATH_CONTROLLER_ITEMS = 10;
	/**
	 * The base table width that reloadEventViews starts from before it widens the table into spare
	 * window space.
	 */
	public static final int MIN_LIST_WIDTH = (int) MainStage.DEFAULT_WIDTH - 250;

	/**
	 * Compared with the manager's total event count after an add or remove, to choose between
	 * reloading the whole tab and only the list.
	 */
	private int currentEventCount = 1;
	/**
	 * Horizontal margin on each side of the table and the bar: half of the window width the table
	 * does not use. It is recomputed on every reload.
	 */
	private int leftOver = 0;
	/**
	 * Empty for the root; otherwise a slash-joined path with a leading slash, such as "/a/b",
	 * because entering a folder appends "/" plus its name.
	 */
	private String currentFolderPath = "";
	private TableView<EventStructureModel> list;
	private HBox pathController = null;
	/**
	 * The last context menu shown. It is hidden before a new one opens, so at most one menu from
	 * this screen stays open.
	 */
	private ContextMenu oldOpenMenu = null;
	/**
	 * Rows chosen with ctrl/cmd-click or select-all; the ".." row is never added. It is cleared on
	 * every folder change, because its entries belong to the folder that was shown.
	 */
	ArrayList<EventStructureModel> selectedItems = new ArrayList<>();
	/**
	 * Row index of the most recently added selection, or -1 when there is none or that row was
	 * deselected again.
	 */
	private int lastIndex = -1;
	/**
	 * Kept as a field so reloadEventViews can update the bar's margins together with the table's.
	 */
	private HBox folderManagementBar = null;
	/**
	 * Kept as a field because reloadEventViews gives this column whatever width the other columns
	 * leave over.
	 */
	private TableColumn<EventStructureModel, String> eventColumn;

	public GlobalEventsScreen() {
		// Registration comes first so that bus messages posted while the screen is being built
		// already reach it.
		PubSub.get().register(this);
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Initial side margin: half of the window width beyond the default width minus 44. For
		// example, a window 200 px wider than fixedWidth gives 100 px on each side.
		double fixedWidth = MainStage.DEFAULT_WIDTH - 40 - 4;
		leftOver = (int) ((MainStage.ref.getWidth() - fixedWidth) * 0.5);
		// The bar is built before the table. reloadEventViews, called last, needs the bar, the
		// list and eventColumn to exist, so it cannot run earlier.
		getChildren().add(getFolderManagerBar());

		list = createTableView();
		VBox.setVgrow(list, Priority.ALWAYS);
		VBox.setMargin(list, new Insets(20, leftOver, 20, leftOver)); // top, right, bottom, left
		getChildren().add(list);

		reloadEventViews();
	}

	/**
	 * Escape drops the selection and reloads so that highlighted rows go back to normal; with
	 * nothing selected only the base handling runs.
	 */
	@Override
	public void handleKeyEscape() {
		super.handleKeyEscape();
		if (selectedItems.size() > 0) {
			clearSelection();
			reloadEventViews();
		}
	}

	private void clearSelection() {
		selectedItems.clear();
		lastIndex = -1;
	}

	/**
	 * Delete only does something when items are selected, and even then deleteSelectedEvents asks
	 * for confirmation first.
	 */
	@Override
	public void handleKeyDelete() {
		super.handleKeyDelete();
		if (selectedItems.size() > 0) {
			deleteSelectedEvents();
		}
	}

	@Override
	public void handleSelectAll() {
		super.handleSelectAll();
		selectAllInCurrentFolder();
	}

	/**
	 * Adds every row of the current folder except "..". Rows already selected are skipped so the
	 * list never holds duplicates, and the reload repaints the highlights.
	 */
	private void selectAllInCurrentFolder() {
		for (EventStructureModel model : list.getItems()) {
			if (!selectedItems.contains(model) && !model.getName().equalsIgnoreCase("..")) {
				selectedItems.add(model);
			}
		}
		reloadEventViews();
	}

	/**
	 * Builds the bar: a "+" button that opens a menu with add event, add folder and import,
	 * followed by the breadcrumb. Each menu entry only continues when UpgradePopup.showWarning
	 * returns RESULT_CONTINUE.
	 */
	private HBox getFolderManagerBar() {
		folderManagementBar = new HBox(10);
		Button btnAddEvent = new Button("");
		btnAddEvent.setGraphic(new ImageView(ImagePool.get().getImage("ic_plus.png", 32, 32)));
		btnAddEvent.getStyleClass().add("workspaceButton");

		Tooltip tooltip = new Tooltip(Messages.getString("ValueScreen.tooltip.add_event_or_folder"));
		// A 1 ms delay makes the tooltip appear almost at once on hover.
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnAddEvent.setTooltip(tooltip);
		JavaFXUtils.setNodeExactHeight(btnAddEvent, 42);

		btnAddEvent.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Hides a menu that may still be open from an earlier click before the new one is
				// built.
				if (oldOpenMenu != null) {
					oldOpenMenu.hide();
					oldOpenMenu = null;
				}
				ContextMenu addMenu = new ContextMenu();
				addMenu.getStyleClass().add("GenericContextMenu");
				addMenu.setStyle(AppThemeManager.get().getCurrentColorScheme());

				MenuItem menuItemAddValue = new MenuItem();
				menuItemAddValue.setText(Messages.getString("GlobalEvent.btn_add_event"));
				menuItemAddValue.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (UpgradePopup.showWarning(2, ProUpgradeModel
								.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalEvents())
								.setDetailedMessage(Messages.getString("ProUpgrade.msg_global_events_needs_pro")), true,
								false) == UpgradePopup.RESULT_CONTINUE) {

							// A null model opens the editor for a new event; the listener builds
							// the model only when the user saves.
							FlowEditorStage flowEditor = new FlowEditorStage(null, ActionListVariant.FOR_GLOBAL_EVENT_RUNS,
									new FlowEditorStage.OnFlowEditListener() {
										@Override
										public void onFlowSaved(int id, String name, BaseAction event, ArrayList<BaseAction> flow,
												ArrayList<BaseAction> cooldownFlow, ActionInfo actionInfo, long cooldownTime,
												int queueIndex) {
											GlobalEventModel model = new GlobalEventModel();
											model.setFlow(flow);
											model.setCooldownFlow(cooldownFlow);
											model.setEvent(event);
											model.setEnabled(true);
											model.setId(id);
											model.setName(name);
											// The event info string is only stored when the editor
											// supplied an ActionInfo; otherwise the model keeps
											// its default.
											if(actionInfo != null) {
												model.setEventInfoString(actionInfo.toString());
											}
											model.setCooldownTime(cooldownTime);
											model.setQueueIndex(queueIndex);
											// The new event is stored in the folder shown at the
											// time of saving.
											GlobalEventManager.get().addAndSave(model, currentFolderPath);
											int newCount = GlobalEventManager.get().getRoot().getTotalEventCount();
											// When the total rises from 4 to 5, the whole tab is
											// reloaded on the JavaFX thread instead of only the
											// list.
											if (newCount == 5 && currentEventCount == 4) {
												Platform.runLater(() -> MainStage.ref.reloadTab());
											}else {
												updateVisuals();
											}
										}

										@Override
										public void onCanceled() {}
									});
							flowEditor.initOwner(MainStage.ref);
							flowEditor.initModality(Modality.APPLICATION_MODAL);
							flowEditor.show();
						}

					}
				});
				addMenu.getItems().add(menuItemAddValue);

				MenuItem menuItemAddFolder = new MenuItem();
				menuItemAddFolder.setText(Messages.getString("Generic.label_add_folder"));
				menuItemAddFolder.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (UpgradePopup.showWarning(2, ProUpgradeModel
								.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalEvents())
								.setDetailedMessage(Messages.getString("ProUpgrade.msg_global_events_needs_pro")), true,
								false) == UpgradePopup.RESULT_CONTINUE) {

							// Asks for a folder name in an undecorated dialog that is fixed at 500
							// px wide and placed with Tools.getStartLocation.
							TextInputDialog nameQuestion = new TextInputDialog("");
							nameQuestion.initStyle(StageStyle.UNDECORATED);
							nameQuestion.setContentText(Messages.getString("Generic_create_folder_content"));
							nameQuestion.setHeaderText(Messages.getString("Generic_create_folder_title"));
							nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
							nameQuestion.getDialogPane().setPrefWidth(500);
							nameQuestion.getDialogPane().setMinWidth(500);
							nameQuestion.getDialogPane().setMaxWidth(500);

							Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
							stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
							Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
							stage.setX(pos.x);
							stage.setY(pos.y);

							Optional<String> result = nameQuestion.showAndWait();
							result.ifPresent(name -> {
								// The name is made folder-safe before the existence check, so the
								// check compares the same form that is stored.
								name = Tools.makeFolderNameSafe(name);
								// A name already used in the current folder only shows an error;
								// nothing is created or saved.
								if (GlobalEventManager.get().doesFolderExist(currentFolderPath, name)) {
									TpPopup.createErrorMessageAndShow(MainStage.ref,
											Messages.getString("general.msg_folder_already_exists"));
								} else {
									GlobalEventManager.get().addFolder(currentFolderPath, name);
									GlobalEventManager.get().save();
									reloadEventViews();
								}
							});
						}
					}
				});
				addMenu.getItems().add(menuItemAddFolder);

				MenuItem menuItemImportEvent = new MenuItem();
				menuItemImportEvent.setText(Messages.getString("Generic.label_import_event"));
				menuItemImportEvent.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (UpgradePopup.showWarning(2, ProUpgradeModel
								.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalEvents())
								.setDetailedMessage(Messages.getString("ProUpgrade.msg_global_events_needs_pro")), true,
								false) == UpgradePopup.RESULT_CONTINUE) {

							// Only files ending in .tpe are offered for import.
							FileChooser fileChooser = new FileChooser();
							fileChooser.getExtensionFilters()
									.add(new FileChooser.ExtensionFilter("Touch Portal Event files (*.tpe)", "*.tpe"));
							File selectedFile = fileChooser.showOpenDialog(MainStage.ref);
							// The chooser returns null when it is closed without a choice; that
							// case is only logged.
							if (selectedFile != null) {
								GlobalEventManager.get().importEvent(selectedFile, currentFolderPath);
								reloadEventViews();
							} else {
								Logger.get().logError("Events",
										"Import of global Event canceled by user because no file was selected.");
							}

						}
					}
				});
				addMenu.getItems().add(menuItemImportEvent);
				// The menu opens at the MouseUtils position and is remembered so the next click
				// can hide it.
				addMenu.show(btnAddEvent, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
				oldOpenMenu = addMenu;
			}
		});
		folderManagementBar.getChildren().add(btnAddEvent);

		// Fills pathController, creating it on first use, so it exists before it is added to the
		// bar.
		updatePathContoller();
		folderManagementBar.getChildren().add(pathController);
		// Starting margins; every reload replaces them with a left margin 20 px larger.
		VBox.setMargin(folderManagementBar, new Insets(30, leftOver, 0, leftOver));
		return folderManagementBar;
	}

	@Override
	public void updateVisuals() {
		reloadEventViews();
	}

	/**
	 * Rebuilds the breadcrumb from currentFolderPath. For "/a/b", split gives ["", "a", "b"]. The
	 * blank first part is skipped but still counted, so cnt equals 3, the array length, exactly at
	 * "b", which is marked last. The buttons get the paths "/a" and "/a/b". The root button counts
	 * as last only when the path is shorter than 2 characters, which is the case for the empty
	 * root.
	 */
	private void updatePathContoller() {
		if (pathController == null) {
			pathController = new HBox();
		}
		pathController.getChildren().clear();
		HBox.setMargin(pathController, new Insets(5, 0, 0, 30));
		pathController.getChildren().add(createFolderButton("root", "", currentFolderPath.length() < 2));

		String fullPath = "";
		if (!currentFolderPath.isBlank()) {
			String[] folders = currentFolderPath.split("/");
			int cnt = 0;
			for (String folder : folders) {
				cnt++;
				if (!folder.isBlank()) {
					fullPath += "/" + folder;
					pathController.getChildren().add(createFolderButton(folder, fullPath, cnt == folders.length));
				}
			}
		}
	}

	/**
	 * Builds one breadcrumb entry. Every entry except root is preceded by a ">" label. The last
	 * entry only gets a different style and has no action; the others clear the selection and
	 * switch to their own path.
	 */
	private HBox createFolderButton(String folderName, String folderPath, boolean isLast) {
		HBox folderContainer = new HBox();
		if (!folderName.equalsIgnoreCase("root") && folderPath.length() > 1) {
			Label lbl = new Label(">");
			lbl.setStyle(
					"\t-fx-text-fill: #ffffff; -fx-font-weight: bold; -fx-font-family: 'Poppins'; -fx-font-size: 12pt;");
			folderContainer.getChildren().add(lbl);
			HBox.setMargin(lbl, new Insets(6, MARGIN_PATH_CONTROLLER_ITEMS, 0, 0));
		}

		Button btn = new Button(folderName);
		if (isLast) {
			btn.getStyleClass().add("GeneralFolderPathButtonLast");
		} else {
			btn.setOnAction(event -> {
				clearSelection();
				this.currentFolderPath = folderPath;
				reloadEventViews();
			});
			btn.getStyleClass().add("GeneralFolderPathButton");
		}
		folderContainer.getChildren().add(btn);
		HBox.setMargin(btn, new Insets(0, MARGIN_PATH_CONTROLLER_ITEMS, 0, 0));
		return folderContainer;
	}

	/**
	 * Toggles the row's item in the selection, ignoring "..". It repaints only this row, on the
	 * JavaFX thread, instead of reloading the whole table.
	 */
	final void handleSelection(TableRow<EventStructureModel> row) {
		EventStructureModel item = row.getItem();
		if (item.getName().equalsIgnoreCase("..")) {
			return;
		}
		if (selectedItems.contains(item)) {
			selectedItems.remove(item);
			// lastIndex is reset only when the deselected row is the one that was selected last.
			if (row.getIndex() == lastIndex) {
				lastIndex = -1;
			}
		} else {
			selectedItems.add(item);
			lastIndex = row.getIndex();
		}

		Platform.runLater(() -> {
			if (item != null) {
				if (selectedItems.contains(item)) {
					row.setStyle("-fx-background-color: #ffffff44;");
				} else {
					row.setStyle("");
				}
			} else {
				row.setStyle("");
			}
		});
	}

	/**
	 * Creates four columns drawn by EventNameCell, EventTriggerCountCell, EventActionCountCell and
	 * EventDetailCell, which read the row's EventStructureModel. The row factory paints the
	 * selection and handles double, right and ctrl/cmd clicks.
	 */
	private TableView<EventStructureModel> createTableView() {
		TableView<EventStructureModel> list = new TableView<>();

		TableColumn<EventStructureModel, String> nameColumn = new TableColumn<>(
				Messages.getString("AddCustomStateStage.label_custom_state_pretty_name"));
		nameColumn.setCellFactory(column -> new EventNameCell(this));
		nameColumn.setMinWidth(300);
		list.getColumns().add(nameColumn);

		TableColumn<EventStructureModel, String> itemsColumn = new TableColumn<>(
				Messages.getString("GlobalEventView.summary_desc_executed_this_session"));
		itemsColumn.setCellFactory(column -> new EventTriggerCountCell(this));
		itemsColumn.setMinWidth(100);
		list.getColumns().add(itemsColumn);

		TableColumn<EventStructureModel, String> valueColumn = new TableColumn<>(
				Messages.getString("General.actions").replace(":", ""));
		valueColumn.setCellFactory(column -> new EventActionCountCell(this));
		valueColumn.setMinWidth(120);
		list.getColumns().add(valueColumn);

		eventColumn = new TableColumn<>(Messages.getString("GlobalEventView.summary_desc_event").replace(":", ""));
		eventColumn.setCellFactory(column -> new EventDetailCell(this));
		// The starting width; reloadEventViews replaces it with the width the other columns leave
		// free.
		eventColumn.setMinWidth(440);
		list.getColumns().add(eventColumn);

		list.setPlaceholder(new Label(Messages.getString("general.label_no_x_created_list_is_empty",
				Messages.getString("MainStage.title_global_events"))));

		list.getStyleClass().add("GenericFolderTableView");
		list.setStyle(AppThemeManager.get().getCurrentColorScheme());
		// Ctrl/Cmd+A inside the table selects all rows of the current folder as well.
		list.setOnKeyPressed(event -> {
				if ((event.isControlDown() || event.isMetaDown()) && event.getCode() == KeyCode.A) {
					selectAllInCurrentFolder();
				}
		});

		// Rows are recycled while scrolling, so updateItem resets the style on every call.
		// Otherwise a selection highlight would stay on a row that now shows a different item;
		// empty and header rows are always cleared.
		list.setRowFactory(tableView -> {
			TableRow<EventStructureModel> row = new TableRow<EventStructureModel>() {
				@Override
				protected void updateItem(EventStructureModel item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || item.isHeader()) {
						setStyle("");
						if (getGraphic() != null) {
							((Label) getGraphic()).getStyleClass().removeAll("selectedListRow");
						}
						return;
					}

					if (selectedItems.contains(item)) {
						setStyle("-fx-background-color: #ffffff44;");
					} else {
						setStyle("");
					}
				}
			};
			row.setOnMouseClicked(event -> {
				// A double click with any button except the right one either moves between folders
				// or opens the editor for an event.
				if (event.getClickCount() == 2 && (!row.isEmpty()) && event.getButton() != MouseButton.SECONDARY) {
					EventStructureModel item = row.getItem();
					if (item != null) {
						if (item.isFolder()) {
							if (item.getName().equalsIgnoreCase("..")) {
								clearSelection();
								// ".." goes up one level by cutting at the last slash: "/a/b"
								// becomes "/a", and "/a" becomes "", the root.
								int pos = currentFolderPath.lastIndexOf("/");
								currentFolderPath = currentFolderPath.substring(0, pos);
								reloadEventViews();
							} else {
								clearSelection();
								currentFolderPath += "/" + item.getName();
								reloadEventViews();
							}
						} else {
							openFlowEditor(item.getEvent());
						}
					}
				} else if (event.getButton() == MouseButton.SECONDARY) {
					EventStructureModel item = row.getItem();
					if (row.getItem() != null) {
						if (oldOpenMenu != null) {
							oldOpenMenu.hide();
							oldOpenMenu = null;
						}
						if (!item.isFolder() || !item.getName().equalsIgnoreCase("..")) {
							// With anything selected, the multi-selection menu opens whichever row
							// was right-clicked; otherwise the clicked row's own folder or event
							// menu opens.
							if (selectedItems.size() > 0) {
								ContextMenu optionsMenu = createMultiSelectionOptionsMenuFor();
								optionsMenu.show(row, event.getScreenX(), event.getScreenY());
								oldOpenMenu = optionsMenu;
							} else {
								if (item.isFolder()) {
									ContextMenu optionsMenu = createFolderOptionsMenuFor(row);
									optionsMenu.show(row, event.getScreenX(), event.getScreenY());
									oldOpenMenu = optionsMenu;
								} else {
									ContextMenu optionsMenu = createValueOptionsMenuFor(row);
									optionsMenu.show(row, event.getScreenX(), event.getScreenY());
									oldOpenMenu = optionsMenu;
								}
							}
						}
					}
				} else if (event.getButton() == MouseButton.PRIMARY && (event.isControlDown() || event.isMetaDown())) {
					// Ctrl/Cmd plus a left click toggles the clicked item, never the ".." row or
					// an empty row, and then reloads to repaint the highlights.
					EventStructureModel item = row.getItem();
					if (item == null || (item.getName() != null && item.getName().equalsIgnoreCase(".."))) {
						return;
					}
					if (selectedItems.contains(item)) {
						selectedItems.remove(item);
						if (row.getIndex() == lastIndex) {
							lastIndex = -1;
						}
					} else {
						selectedItems.add(item);
						lastIndex = row.getIndex();
					}
					reloadEventViews();
				}
			});
			return row;
		});
		return list;
	}

	/**
	 * Sets the enabled flag, saves and reloads. If the event is now enabled and its trigger is an
	 * OnFileChangesEvent, it posts an AddFileWatcherMsg with the file path after state
	 * replacement, so the watch starts without a restart.
	 */
	final void switchEnabledEvent(EventStructureModel value, boolean isEnabled) {
		value.getEvent().setEnabled(isEnabled);
		GlobalEventManager.get().save();
		reloadEventViews();
		
		GlobalEventModel model = value.getEvent();
		if(model != null && model.getEvent() != null && value.getEvent().isEnabled()) {
			if (model.getEvent() instanceof OnFileChangesEvent) {
				// Event is of type on file change -> start watching the file
				OnFileChangesEvent fileEvent = ((OnFileChangesEvent) model.getEvent());
				PubSub.get().post(new AddFileWatcherMsg("", 
						StateStore.formatWithStateReplacement(fileEvent.getFilePath(), null), 
					false, model
				));
			}
		}
	}
	
	/**
	 * Refetches the current folder's rows and sizes the table. With D as the default width and W
	 * as the window width: fixedWidth = D - 254 and availableSpace = W - D + 12. For W = D + 100,
	 * availableSpace is 112, which is over 40, so the table becomes D - 142, is capped at D - 4,
	 * and then loses 40 to D - 182. The new availableSpace is 40, giving a 20 px margin on each
	 * side. For W = D, availableSpace is 12, so the table stays at D - 254 with 6 px margins.
	 */
	private void reloadEventViews() {
		list.getItems().clear();
		list.getItems().addAll(GlobalEventManager.get().getFolderedStateList(currentFolderPath));

		double fixedWidth = MIN_LIST_WIDTH - 4;

		int availableSpace = (int) (MainStage.ref.getWidth() - fixedWidth - 242);
		if (availableSpace > 40) {
			fixedWidth = MIN_LIST_WIDTH - 4 + availableSpace;
			fixedWidth = Math.min(fixedWidth, MainStage.DEFAULT_WIDTH - 4) - 40;
			availableSpace = (int) (MainStage.ref.getWidth() - fixedWidth - 242);
		}
		leftOver = (int) (availableSpace * 0.5);
		VBox.setMargin(list, new Insets(20, leftOver, 20, leftOver)); // top, right, bottom, left
		list.setPrefWidth(fixedWidth);
		list.setMaxWidth(fixedWidth);
		list.setMinWidth(fixedWidth);
		VBox.setMargin(folderManagementBar, new Insets(30, leftOver, 0, leftOver + 20));

		// The event column gets the table width minus the 300, 100 and 120 px minimum widths of
		// the other columns and another 70 px; a 1000 px table leaves it 410 px.
		eventColumn.setMinWidth(fixedWidth - 300 - 100 - 120 - 70);
		eventColumn.setPrefWidth(fixedWidth - 300 - 100 - 120 - 70);
		updatePathContoller();
	}

	/**
	 * On the JavaFX thread: when the total falls from 5 to 4 the whole tab is reloaded, otherwise
	 * only the list.
	 */
	@Subscribe
	public void onGlobalEventRemovedMsg(GlobalEventRemovedMsg msg) {
		Platform.runLater(() -> {
			int newCount = GlobalEventManager.get().getRoot().getTotalEventCount();
			if (newCount == 4 && currentEventCount == 5) {
				MainStage.ref.reloadTab();
			}else {
				reloadEventViews();
			}
		});
	}

	/**
	 * Unregistering stops the bus from delivering messages to a screen that is no longer shown.
	 */
	@Override
	public void cleanup() {
		PubSub.get().unregister(this);
		getChildren().clear();
		super.cleanup();
	}

	/**
	 * Edits the given model in place. Saving copies the editor's values onto it, enables it, saves
	 * and reloads; cancelling leaves the model untouched. The editor is modal over the main stage.
	 */
	private void openFlowEditor(GlobalEventModel model) {
		// @formatter:off
		FlowEditorStage flowEditor = new FlowEditorStage(model, ActionListVariant.FOR_GLOBAL_EVENT_RUNS,
				new FlowEditorStage.OnFlowEditListener() {
					@Override
					public void onFlowSaved(int id, String name, BaseAction chosenEvent, ArrayList<BaseAction> flow,
							ArrayList<BaseAction> cooldownFlow, ActionInfo actionInfo, long cooldownTime, int queueIndex) {
						model.setFlow(flow);
						model.setCooldownFlow(cooldownFlow);
						model.setEvent(chosenEvent);
						model.setEnabled(true);
						model.setId(id);
						model.setName(name);
						if(actionInfo != null) {
							model.setEventInfoString(actionInfo.toString()); 
						}
						model.setCooldownTime(cooldownTime);
						model.setQueueIndex(queueIndex);
						GlobalEventManager.get().save();
						reloadEventViews();
					}

					@Override
					public void onCanceled() {}
				});
		// @formatter:on
		flowEditor.initOwner(MainStage.ref);
		flowEditor.initModality(Modality.APPLICATION_MODAL);
		flowEditor.show();
	}

	/**
	 * Every label shows the current number of selected items, and every action works on
	 * selectedItems as it is when the entry is clicked.
	 */
	private ContextMenu createMultiSelectionOptionsMenuFor() {
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.turn_on") + " " + selectedItems.size() + " "
				+ Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {
			// Enables every selected event, then clears the selection, saves once and reloads;
			// turning them off below works the same way.
			for (EventStructureModel model : selectedItems) {
				if (!model.isFolder()) {
					model.getEvent().setEnabled(true);
				}
			}
			clearSelection();
			GlobalEventManager.get().save();
			reloadEventViews();
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.turn_off") + " " + selectedItems.size() + " "
				+ Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {
			for (EventStructureModel model : selectedItems) {
				if (!model.isFolder()) {
					model.getEvent().setEnabled(false);
				}
			}
			clearSelection();
			GlobalEventManager.get().save();
			reloadEventViews();
		});
		menu.getItems().add(menuItem);
		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General_move") + " " + selectedItems.size() + " "
				+ Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {
			moveToFolder(null);
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.duplicate") + " " + selectedItems.size() + " "
				+ Messages.getString("General.postfix_items"));
		// Each copy keeps its name but gets the first free id at or above the original's: if ids 3
		// and 4 are taken, the copy of 3 gets 5. The flows and the trigger are rebuilt through a
		// JSON round trip in ActionFactory, so the copy shares no action objects with the
		// original. Copies are added to the current folder.
		menuItem.setOnAction(event -> {
			for (EventStructureModel model : selectedItems) {
				if (model.isFolder()) {
					continue;
				}
				String newName = model.getEvent().getName();

				int newId = model.getEvent().getId();
				while (GlobalEventManager.get().getRoot().hasEventWithId(newId)) {
					newId += 1;
				}

				ArrayList<BaseAction> copiedFlow = new ArrayList<>();
				for (BaseAction action : model.getEvent().getFlow()) {
					copiedFlow.add(ActionFactory.getActionFromJsonString(action.toJson().toString()));
				}

				ArrayList<BaseAction> copiedCooldownFlow = new ArrayList<>();
				for (BaseAction action : model.getEvent().getCooldownFlow()) {
					copiedCooldownFlow.add(ActionFactory.getActionFromJsonString(action.toJson().toString()));
				}

				GlobalEventModel copy = new GlobalEventModel(newId, newName,
						ActionFactory.getActionFromJsonString(model.getEvent().getEvent().toJson().toString()),
						copiedFlow, copiedCooldownFlow);
				copy.setEventInfoString(model.getEvent().getEventInfoString());
				GlobalEventManager.get().addAndSave(copy, currentFolderPath);
			}

			clearSelection();
			reloadEventViews();
		});
		menu.getItems().add(menuItem);
		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.export") + " " + selectedItems.size() + " "
				+ Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {
			// The whole selection list is handed over in one export call.
			GlobalEventManager.get().exportEvent(selectedItems);
		});
		menu.getItems().add(menuItem);
		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("ActionsMenu_delete_action") + " " + selectedItems.size() + " "
				+ Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {
			deleteSelectedEvents();
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	/**
	 * Returns null for an empty row; otherwise a menu for one event with edit, move, duplicate,
	 * export and delete.
	 */
	private ContextMenu createValueOptionsMenuFor(TableRow<EventStructureModel> row) {
		EventStructureModel valueModel = row.getItem();
		if (valueModel == null)
			return null;

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_edit"));
		menuItem.setOnAction(event -> {
			openFlowEditor(valueModel.getEvent());
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General_move") + "...");
		menuItem.setOnAction(event -> {
			moveToFolder(valueModel);
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.duplicate"));
		menuItem.setOnAction(event -> {
			String newName = valueModel.getEvent().getName();

			// The same free-id search as in the multi-selection duplicate: it counts up from the
			// original id until no event in the tree uses it.
			int newId = valueModel.getEvent().getId();
			while (GlobalEventManager.get().getRoot().hasEventWithId(newId)) {
				newId += 1;
			}

			ArrayList<BaseAction> copiedFlow = new ArrayList<>();
			for (BaseAction action : valueModel.getEvent().getFlow()) {
				copiedFlow.add(ActionFactory.getActionFromJsonString(action.toJson().toString()));
			}

			ArrayList<BaseAction> copiedCooldownFlow = new ArrayList<>();
			// Here a missing cooldown flow is guarded, and the copy then gets an empty list.
			if(valueModel.getEvent() != null && valueModel.getEvent().getCooldownFlow() != null) {
				for (BaseAction action : valueModel.getEvent().getCooldownFlow()) {
					copiedCooldownFlow.add(ActionFactory.getActionFromJsonString(action.toJson().toString()));
				}
			}

			GlobalEventModel copy = new GlobalEventModel(newId, newName,
					ActionFactory.getActionFromJsonString(valueModel.getEvent().getEvent().toJson().toString()),
					copiedFlow, copiedCooldownFlow);
			copy.setEventInfoString(valueModel.getEvent().getEventInfoString());
			
			GlobalEventManager.get().addAndSave(copy, currentFolderPath);
			reloadEventViews();
		});
		menu.getItems().add(menuItem);
		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.export") + "...");
		menuItem.setOnAction(event -> {
			ArrayList<EventStructureModel> items = new ArrayList<>();
			items.add(row.getItem());
			GlobalEventManager.get().exportEvent(items);
		});
		menu.getItems().add(menuItem);

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_delete"));
		menuItem.getStyleClass().add("menuItemRedHover");
		menuItem.setOnAction(event -> {
			// Deleting asks for confirmation and names the event; nothing is removed when the
			// answer is no.
			TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("AddCustomStateStage.delete_are_you_sure") + "\n\n"
					+ Messages.getString("General.global_event") + ": " + valueModel.getEvent().getName());
			boolean shouldDelete = alert.showAndWaitForResult();
			if (shouldDelete) {
				GlobalEventManager.get().deleteEvent(valueModel.getEvent());
				reloadEventViews();
			}
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	/**
	 * A null model means all selected items are moved; otherwise only the given one. An element
	 * whose own path, without the leading slash, equals the chosen target (compared
	 * case-insensitively) is skipped. For example, folder "a" in the root gives "a", so choosing
	 * "a" as target leaves it where it is.
	 */
	private void moveToFolder(EventStructureModel valueModel) {
		MoveElementInTreeStructureStage stage = new MoveElementInTreeStructureStage(
				2, new MoveElementInTreeStructureStage.OnMoveRequestResult() {
					@Override
					public void onMoveFolderSelected(String parentPath) {
						if (valueModel == null) {
							// Move all selected
							for (EventStructureModel model : selectedItems) {
								String selected = currentFolderPath + "/" + model.getName();
								if (selected.startsWith("/")) {
									selected = selected.substring(1);
								}
								if (!selected.equalsIgnoreCase(parentPath)) {
									GlobalEventManager.get().moveToFolder(model, currentFolderPath, parentPath);
								}
							}
							// The selection is cleared only in the multi-move branch, since moved
							// rows no longer belong to this folder.
							clearSelection();
						} else {
							String selected = currentFolderPath + "/" + valueModel.getName();
							if (selected.startsWith("/")) {
								selected = selected.substring(1);
							}
							if (!selected.equalsIgnoreCase(parentPath)) {
								GlobalEventManager.get().moveToFolder(valueModel, currentFolderPath, parentPath);
							}
						}
						reloadEventViews();
					}

					@Override
					public void onCancel() {
					}
				});
		// The move dialog is centered on the MouseUtils position and then kept inside the screen
		// bounds.
		double x = MouseUtils.getPosXIncorrect() - (stage.width * 0.5);
		double y = MouseUtils.getPosYIncorrect() - (stage.height * 0.5);
		Tools.placeStageWithinScreenBoundariesAt(stage, x, y, stage.width, stage.height);
		stage.show();
	}

	/**
	 * Returns null for an empty row; otherwise a menu to rename, move or delete the folder.
	 */
	private ContextMenu createFolderOptionsMenuFor(TableRow<EventStructureModel> row) {
		EventStructureModel valueModel = row.getItem();
		if (valueModel == null)
			return null;

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_rename_folder"));
		menuItem.setOnAction(event -> {
			TextInputDialog nameQuestion = new TextInputDialog(valueModel.getName());
			nameQuestion.initStyle(StageStyle.UNDECORATED);
			nameQuestion.setContentText(Messages.getString("Generic.rename_folder_content"));
			nameQuestion.setHeaderText(Messages.getString("Generic.rename_folder_title"));
			nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
			nameQuestion.getDialogPane().setPrefWidth(500);
			nameQuestion.getDialogPane().setMinWidth(500);
			nameQuestion.getDialogPane().setMaxWidth(500);

			Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
			stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
			Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
			stage.setX(pos.x);
			stage.setY(pos.y);

			Optional<String> result = nameQuestion.showAndWait();
			result.ifPresent(name -> {
				name = Tools.makeFolderNameSafe(name);
				// The new name is made safe and checked against the current folder before the
				// model is renamed and saved.
				if (GlobalEventManager.get().doesFolderExist(currentFolderPath, name)) {
					TpPopup.createErrorMessageAndShow(MainStage.ref,
							Messages.getString("general.msg_folder_already_exists"));
				} else {
					valueModel.setName(name);
					GlobalEventManager.get().save();
					reloadEventViews();
				}
			});
		});
		menu.getItems().add(menuItem);

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General_move") + "...");
		menuItem.setOnAction(event -> {
			moveToFolder(valueModel);
		});
		menu.getItems().add(menuItem);

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_delete"));
		menuItem.setOnAction(event -> {
			// Deleting a folder removes its path built from the current folder, including its
			// contents, and only after confirmation.
			TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("Values.are_you_sure_delete_folder_plus_contents")
					+ "\n\n" + Messages.getString("General.folder") + ": " + valueModel.getName());
			boolean shouldDelete = alert.showAndWaitForResult();
			if (shouldDelete) {
				GlobalEventManager.get().removeFolder(currentFolderPath + "/" + valueModel.getName());
				GlobalEventManager.get().save();
				reloadEventViews();
			}
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	/**
	 * Linear search over the rows shown now; it returns null when the event is not in the current
	 * folder, so messages about events elsewhere change nothing on screen.
	 */
	private EventStructureModel getCurrentShownEventById(int id) {
		for (int indx = 0; indx < list.getItems().size(); indx++) {
			EventStructureModel item = list.getItems().get(indx);
			if (item != null && item.getEvent() != null && item.getEvent().getId() == id) {
				return item;
			}
		}
		return null;
	}

	@Subscribe
	public void onGlobalEventExecutedMsg(GlobalEventExecutedMsg msg) {
		Platform.runLater(() -> {
			EventStructureModel model = getCurrentShownEventById(msg.getId());
			if (model != null) {
				// Flash value 1 is set on the row model before the reload, so the rebuilt row can
				// show it.
				model.setFlashRequiredValue(1);
				reloadEventViews();
			}
		});
	}

	@Subscribe
	public void onGlobalEventTriggeredButStillCoolingDownMsg(GlobalEventTriggeredButStillCoolingDownMsg msg) {
		Platform.runLater(() -> {
			EventStructureModel model = getCurrentShownEventById(msg.getId());
			if (model != null) {
				// Flash value 2 marks a trigger that arrived during the cooldown, as opposed to an
				// execution, which is 1.
				model.setFlashRequiredValue(2);
				reloadEventViews();
			}
		});
	}

	@Subscribe
	public void onGlobalEventToggledMsg(GlobalEventToggledMsg msg) {
		// Reloads only when the toggled event is visible in the current folder.
		Platform.runLater(() -> {
			if (getCurrentShownEventById(msg.getEventId()) != null) {
				reloadEventViews();
			}
		});
	}

	/**
	 * Gives the node a 70 px glow in the given color and shrinks its width and height to 0 over
	 * 1000 ms with easing. The last key frame removes the effect, so the node ends up with none.
	 */
	final void startTriggeredAnimation(Node n, Color color) {
		int depth = 70;
		DropShadow borderGlow = new DropShadow();
		borderGlow.setOffsetY(0f);
		borderGlow.setOffsetX(0f);
		borderGlow.setColor(color);
		borderGlow.setWidth(depth);
		borderGlow.setHeight(depth);

		n.setEffect(borderGlow);

		Timeline timeline = new Timeline();
		KeyValue kv = new KeyValue(borderGlow.heightProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(1000), kv);
		timeline.getKeyFrames().add(kf);
		KeyValue kv2 = new KeyValue(borderGlow.widthProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf2 = new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				n.setEffect(null);
			}
		}, kv2);
		timeline.getKeyFrames().add(kf2);
		timeline.play();
	}

	/**
	 * Builds one confirmation that lists every selected folder and event. On yes, folders are
	 * removed by their path under the current folder and events by their model; then the selection
	 * is cleared and the list reloaded.
	 */
	private void deleteSelectedEvents() {
		String deleteMsg = Messages.getString("AddCustomStateStage.delete_are_you_sure") + "\n\n";
		for (EventStructureModel model : selectedItems) {
			if (model.isFolder()) {
				deleteMsg += Messages.getString("General.folder") + ": " + model.getName() + "\n";
			} else {
				deleteMsg += Messages.getString("General.global_event") + ": " + model.getEvent().getName() + "\n";
			}
		}
		TPAlertYesNo alert = new TPAlertYesNo(deleteMsg);
		boolean shouldDelete = alert.showAndWaitForResult();
		if (shouldDelete) {
			for (EventStructureModel model : selectedItems) {
				if (model.isFolder()) {
					GlobalEventManager.get().removeFolder(currentFolderPath + "/" + model.getName());
				} else {
					GlobalEventManager.get().deleteEvent(model.getEvent());
				}
			}
			GlobalEventManager.get().save();
			clearSelection();
			reloadEventViews();
		}
	}

	/**
	 * Switches straight to the event's folder, reloads so the breadcrumb and rows match, and then
	 * opens the editor on that event.
	 */
	public void navigateToEventPathAndOpen(GlobalEventWithPathInfo model) {
		clearSelection();
		this.currentFolderPath = model.getPath();
		reloadEventViews();
		openFlowEditor(model.getEvent());
	}
}
