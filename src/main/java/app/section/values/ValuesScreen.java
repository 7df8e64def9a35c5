/*
 * Presents the values kept by ValueManager as a folder-browsable table with a breadcrumb bar, an
 * add menu and per-row context menus. Every edit (create, rename, move, duplicate, recolour, set
 * value, delete) is handed to ValueManager or StateAwarenessManager. reloadGlobalStatesViews then
 * refills the table for currentFolderPath, resizes it from the main window width and redraws the
 * breadcrumbs, and nearly every action ends by calling it. The selection lives in selectedItems
 * rather than in the TableView selection model, so the cell factories read it to paint highlights
 * and only a reload repaints them. Event-bus messages also trigger reloads on the JavaFX thread,
 * and cleanup must unregister from the bus.
 */
package app.section.values;

import app.core.alert.TPAlertYesNo;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupYesNo;
import app.core.objects.IntStringPair;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwarenessManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;
import app.section.values.msg.GlobalStateRemovedMsg;
import app.section.values.stages.AddCustomStateStage;
import app.section.values.stages.MoveElementInTreeStructureStage;
import app.section.values.stages.ShowValueUsageStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class ValuesScreen extends BaseMainScreenView {

	private static final int MARGIN_PATH_CONTROLLER_ITEMS = 0;

	/**
	 * Derived from the main window's default width minus 250; reloadGlobalStatesViews starts its
	 * width calculation from this value less 4.
	 */
	public static final int MIN_LIST_WIDTH = (int) MainStage.DEFAULT_WIDTH - 250;

	private TableView<ValueStructureModel> list;
	private HBox pathController = null;
	private HBox folderManagementBar = null;
	private TableColumn<ValueStructureModel, String> valueColumn;

	public static final int LIST_TYPE_TILES = 1;
	public static final int LIST_TYPE_LIST = 2;

	/**
	 * Horizontal margin applied on both sides of the table and the folder bar; seeded in the
	 * constructor and recomputed on every reload as half of the width left over beside the table.
	 */
	private int leftOver = 0;

	/**
	 * Folder being shown: empty at the root, otherwise slash-prefixed segments such as "/a/b",
	 * because descending appends "/" plus the folder name and going up cuts at the last slash.
	 */
	private String currentFolderPath = "";

	/**
	 * Items picked with Ctrl or Meta clicks or select-all; this list drives the highlight in every
	 * cell and the choice of the multi-selection menu, and membership is tested with contains.
	 */
	ArrayList<ValueStructureModel> selectedItems = new ArrayList<>();
	/**
	 * Row index of the most recently added selection entry, or -1 when none; reset when that row
	 * is deselected or the selection is cleared.
	 */
	private int lastIndex = -1;

	/**
	 * The context menu currently shown; it is hidden before a new one opens so only one menu is
	 * visible at a time.
	 */
	private ContextMenu oldOpenMenu = null;

	/**
	 * Order matters: the folder bar, the table and valueColumn must all exist before
	 * reloadGlobalStatesViews runs, since it sets margins on folderManagementBar and widths on
	 * list and valueColumn.
	 */
	public ValuesScreen() {
		// Registers the @Subscribe methods below with the event bus; cleanup unregisters them.
		PubSub.get().register(this);

		getStyleClass().add("generalTabBackground");
		this.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Initial margin is half the window width beyond DEFAULT_WIDTH minus 44; the first reload
		// replaces it.
		double fixedWidth = MainStage.DEFAULT_WIDTH - 40 - 4;
		leftOver = (int) ((MainStage.ref.getWidth() - fixedWidth) * 0.5);

		getChildren().add(getFolderManagerBar());

		list = createTableView();
		VBox.setVgrow(list, Priority.ALWAYS);
		VBox.setMargin(list, new Insets(20, leftOver, 20, leftOver));
		getChildren().add(list);

		reloadGlobalStatesViews();
	}


	/**
	 * Escape drops the selection and reloads only when something was selected, because cell
	 * highlights are repainted only by refilling the table.
	 */
	@Override
	public void handleKeyEscape() {
		super.handleKeyEscape();
		if (selectedItems.size() > 0) {
			clearSelection();
			reloadGlobalStatesViews();
		}
	}
	/**
	 * With an empty selection Delete does nothing; otherwise deleteSelectedValues asks for
	 * confirmation before removing anything.
	 */
	@Override
	public void handleKeyDelete() {
		super.handleKeyDelete();
		if (selectedItems.size() > 0) {
			deleteSelectedValues();
		}
	}

	@Override
	public void handleSelectAll() {
		super.handleSelectAll();
		selectAllInCurrentFolder();
	}

	/**
	 * Adds every row of the shown folder except the ".." back entry, skipping rows already
	 * selected so the list never holds duplicates, then reloads to repaint the highlights.
	 */
	private void selectAllInCurrentFolder() {
		for (ValueStructureModel model : list.getItems()) {
			if (!selectedItems.contains(model) && !model.getName().equalsIgnoreCase("..")) {
				selectedItems.add(model);
			}
		}
		reloadGlobalStatesViews();
	}



	/**
	 * Builds the bar with the add button and the breadcrumb path, keeping the bar in
	 * folderManagementBar so reloads can change its margins.
	 */
	private HBox getFolderManagerBar() {
		folderManagementBar = new HBox(10);

		Button btnAddEvent = new Button("");
		btnAddEvent.setGraphic(new ImageView(ImagePool.get().getImage("ic_plus.png", 32, 32)));
		btnAddEvent.getStyleClass().add("workspaceButton");
		JavaFXUtils.setNodeExactHeight(btnAddEvent, 42);

		Tooltip tooltip = new Tooltip(Messages.getString("ValueScreen.tooltip.add_value_or_folder"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnAddEvent.setTooltip(tooltip);

		btnAddEvent.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// Closes a menu left open from an earlier click so menus do not stack.
				if (oldOpenMenu != null) {
					oldOpenMenu.hide();
					oldOpenMenu = null;
				}

				ContextMenu addMenu = new ContextMenu();
				addMenu.getStyleClass().add("GenericContextMenu");
				addMenu.setStyle(AppThemeManager.get().getCurrentColorScheme());
				MenuItem menuItemAddValue = new MenuItem();
				menuItemAddValue.setText(Messages.getString("Values.label_add_value"));
				menuItemAddValue.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {

						// Both add actions are gated: any result other than RESULT_CONTINUE from
						// the upgrade warning returns without opening a dialog.
						int result = UpgradePopup.showWarning(2,
								ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalStates())
										.setDetailedMessage(Messages.getString("ProUpgrade.msg_global_states_needs_pro")),
								true, false);
						if (result != UpgradePopup.RESULT_CONTINUE) {
							return;
						}

						// The editor is given the current folder path, so a new value lands where
						// the user is browsing; only onSuccess reloads the table.
						AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {
							@Override
							public void onSuccess(Value state) {
								reloadGlobalStatesViews();
							}
							@Override
							public void onCanceled() {
							}
						}, currentFolderPath);
						wnd.initOwner(MainStage.ref);
						wnd.initModality(Modality.APPLICATION_MODAL);
						wnd.show();
					}
				});
				addMenu.getItems().add(menuItemAddValue);

				MenuItem menuItemAddFolder = new MenuItem();
				menuItemAddFolder.setText(Messages.getString("Generic.label_add_folder"));
				menuItemAddFolder.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {

						int result = UpgradePopup.showWarning(2,
								ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalStates())
										.setDetailedMessage(Messages.getString("ProUpgrade.msg_global_states_needs_pro")),
								true, false);
						if (result != UpgradePopup.RESULT_CONTINUE) {
							return;
						}

						TextInputDialog nameQuestion = new TextInputDialog("");
						nameQuestion.initStyle(StageStyle.UNDECORATED);
						nameQuestion.setContentText(Messages.getString("Generic_create_folder_content"));
						nameQuestion.setHeaderText(Messages.getString("Generic_create_folder_title"));
						nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
						nameQuestion.getDialogPane().setPrefWidth(500);
						nameQuestion.getDialogPane().setMinWidth(500);
						nameQuestion.getDialogPane().setMaxWidth(500);
						// The dialog window is given the app icon and placed by
						// Tools.getStartLocation with 500 by 200, matching the fixed 500 width,
						// before showAndWait blocks.
						Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
						stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
						java.awt.Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
						stage.setX(pos.x);
						stage.setY(pos.y);
						Optional<String> result1 = nameQuestion.showAndWait();
						// Runs only when the user confirms; the name is cleaned by
						// makeFolderNameSafe first, so the duplicate check and the stored folder
						// use the same name.
						result1.ifPresent(name -> {
							name = Tools.makeFolderNameSafe(name);

							// A folder with that name already in the current path shows an error
							// and changes nothing; otherwise the folder is added, saved and the
							// view reloaded.
							if (ValueManager.get().doesFolderExist(currentFolderPath, name)) {
								TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("general.msg_folder_already_exists"));
							} else {
								ValueManager.get().addFolder(currentFolderPath, name);
								ValueManager.get().save();
								reloadGlobalStatesViews();
							}
						});

					}
				});
				addMenu.getItems().add(menuItemAddFolder);

				// The menu opens at the position reported by MouseUtils rather than anchored under
				// the button.
				addMenu.show(btnAddEvent, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());

				oldOpenMenu = addMenu;
			}
		});

		folderManagementBar.getChildren().add(btnAddEvent);
		// updatePathContoller creates pathController on first use, so it must run before the
		// controller is added to the bar.
		updatePathContoller();
		folderManagementBar.getChildren().add(pathController);

		VBox.setMargin(folderManagementBar, new Insets(30, leftOver, 0, leftOver));

		return folderManagementBar;
	}


	/**
	 * Rebuilds the breadcrumb from currentFolderPath. For "/a/b", split gives "", "a", "b" (length
	 * 3): the blank part is skipped, "a" gets path "/a" and stays clickable, and "b" (cnt 3 equals
	 * length) becomes the last, inactive button.
	 */
	private void updatePathContoller() {
		// The same HBox is reused after the first call because it already sits inside the folder
		// bar.
		if (pathController == null) {
			pathController = new HBox();
		}
		pathController.getChildren().clear();

		HBox.setMargin(pathController, new Insets(5, 0, 0, 30));
		// The root button is the inactive last one only when the path is shorter than 2, which is
		// the empty root path.
		pathController.getChildren().add(createFolderButton("root", "", currentFolderPath.length() < 2));

		String fullPath = "";
		// At the root only the root button is shown.
		if (currentFolderPath.isBlank()) {
			return;
		}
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


	/**
	 * Makes one breadcrumb entry; every non-root entry whose path is longer than one character
	 * gets a ">" separator in front. Non-last buttons clear the selection, since selected items
	 * belong to the folder being left, and navigate to their own path.
	 */
	private HBox createFolderButton(String folderName, String folderPath, boolean isLast) {
		HBox folderContainer = new HBox();

		if (!(folderName.equalsIgnoreCase("root"))) {
			if (folderPath.length() > 1) {
				Label lbl = new Label(">");
				lbl.setStyle("	-fx-text-fill: #ffffff; -fx-font-weight: bold; -fx-font-family: 'Poppins'; -fx-font-size: 12pt;");
				folderContainer.getChildren().add(lbl);
				HBox.setMargin(lbl, new Insets(6, MARGIN_PATH_CONTROLLER_ITEMS, 0, 0));
			}
		}

		Button btn = new Button(folderName);
		// The last button marks the current folder and has no action.
		if (isLast) {
			btn.getStyleClass().add("GeneralFolderPathButtonLast");
		} else {
			btn.setOnAction((event)-> {
				clearSelection();
				currentFolderPath = folderPath;
				reloadGlobalStatesViews();
			});

			btn.getStyleClass().add("GeneralFolderPathButton");
		}
		folderContainer.getChildren().add(btn);
		HBox.setMargin(btn, new Insets(0, MARGIN_PATH_CONTROLLER_ITEMS, 0, 0));

		return folderContainer;
	}

	/**
	 * Builds the three columns; the count and value columns are drawn by ValuesScreenCountCell and
	 * ValuesScreenStateCell. No column has a cell value factory, so each cell reads its
	 * ValueStructureModel from getTableRow() and ignores the item argument; the name cells and the
	 * rows paint the selection highlight from selectedItems.
	 */
	private TableView<ValueStructureModel> createTableView() {
		TableView<ValueStructureModel> list = new TableView<>();

		TableColumn<ValueStructureModel, String> nameColumn = new TableColumn<>("Name");
		nameColumn.setCellFactory(column -> {
			TableCell<ValueStructureModel, String> tableCell = new TableCell<ValueStructureModel, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// Empty cells are reset because JavaFX reuses cell instances across rows, and
					// a stale style or text would otherwise remain.
					if (empty || getTableRow() == null || getTableRow().getItem() == null) {
						setText(null);
						setStyle("");
					} else {
						ValueStructureModel model = getTableRow().getItem();
						if (selectedItems.contains(model)) {
							setStyle("-fx-background-color: #ffffff44;");
						} else {
							setStyle("");
						}

						if (model.isFolder()) {
							setText(model.getName());
							HBox hBox = new HBox();
							hBox.setAlignment(Pos.CENTER_LEFT);
							Image img =
									ImagePool.get().getImage("ic_folder_64.png", 32, 32);

							// The ".." entry, which leads to the parent folder, shows a back icon
							// and no cell text, while its label still shows the name.
							if (model.getName().equalsIgnoreCase("..")) {
								img = ImagePool.get().getImage("back_step.png", 32, 32);
								setText("");
							}

							ImageView imgView = new ImageView(img);
							// 32 * -0.25 gives a bottom inset of -8.
							HBox.setMargin(imgView, new Insets(0, 10, 32 * -0.25, 10));
							hBox.getChildren().add(imgView);

							Label lblName = new Label(model.getName());
							lblName.getStyleClass().add("GenericFolderElementTitle");
							HBox.setMargin(lblName, new Insets(0, 10, 0, 0));
							hBox.getChildren().add(lblName);

							setGraphic(hBox);
						} else {
							// Values show their pretty name as text and drop any folder graphic
							// left from a reused cell.
							setGraphic(null);
							setText(model.getStateObject().getPrettyName());
						}
					}
				}

			};
			return tableCell;
		});
		nameColumn.setMinWidth(400);

		list.getColumns().add(nameColumn);


		TableColumn<ValueStructureModel, String> itemsColumn = new TableColumn<>("Count");
		itemsColumn.setCellFactory(column -> new ValuesScreenCountCell(this));
		itemsColumn.setMinWidth(100);
		list.getColumns().add(itemsColumn);

		valueColumn = new TableColumn<>("Value");
		valueColumn.setCellFactory(column -> new ValuesScreenStateCell(this));
		valueColumn.setMinWidth(530);
		list.getColumns().add(valueColumn);

		list.setPlaceholder(new Label(Messages.getString("general.label_no_x_created_list_is_empty", Messages.getString("MainStage.title_global_states"))));

		list.getStyleClass().add("GenericFolderTableView");
		list.setStyle(AppThemeManager.get().getCurrentColorScheme());



		// Ctrl+A or Cmd+A on the table goes to selectAllInCurrentFolder so the custom selection
		// stays in step.
		list.setOnKeyPressed((event) -> {
			if (event.isControlDown() || event.isMetaDown()) {
				if (event.getCode() == KeyCode.A) {
					selectAllInCurrentFolder();
				}
			}
		});

		list.setRowFactory(tableview -> {
			TableRow<ValueStructureModel> row = new TableRow<ValueStructureModel>() {
				@Override
				protected void updateItem(ValueStructureModel item, boolean empty) {
					// Rows are recycled, so the selection highlight follows the item shown.
					super.updateItem(item, empty);
					setStyle(item != null && !empty && selectedItems.contains(item) ? "-fx-background-color: #ffffff44;" : "");
				}
			};

			row.setOnMouseClicked((event) -> {


				// A double click with any button but secondary on a filled row enters or leaves a
				// folder, or opens a value in the editor.
				if (event.getClickCount() == 2 && (!row.isEmpty()) && event.getButton() != MouseButton.SECONDARY) {

					if (row.getItem() == null) {
						return;
					}

					ValueStructureModel item = row.getItem();
					if (item.isFolder()) {
						if (item.getName().equalsIgnoreCase("..")) {
							clearSelection();
							// Going up cuts at the last slash: "/a/b" becomes "/a", and "/a"
							// becomes the empty root path.
							int pos = currentFolderPath.lastIndexOf("/");
							currentFolderPath = currentFolderPath.substring(0, pos);
							reloadGlobalStatesViews();
						} else {
							clearSelection();
							// Entering appends "/" plus the folder name, keeping the path in the
							// form updatePathContoller splits.
							currentFolderPath += "/" + item.getName();
							reloadGlobalStatesViews();
						}
					} else {
						// Opens the editor on the clicked value; this listener does not reload on
						// success.
						AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {
							@Override
							public void onSuccess(Value state) {
							}
							@Override
							public void onCanceled() {
							}
						}, currentFolderPath);
						wnd.initOwner(MainStage.ref);
						wnd.initModality(Modality.APPLICATION_MODAL);
						wnd.setData(item.getStateObject());
						wnd.show();
					}
				} else if (event.getButton() == MouseButton.SECONDARY) {
					ValueStructureModel item = row.getItem();

					if (row.getItem() == null) {
						return;
					}


					if (oldOpenMenu != null) {
						oldOpenMenu.hide();
						oldOpenMenu = null;
					}

					if (item.isFolder() && item.getName().equalsIgnoreCase("..")) {
						return;
					}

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
				} else if ((event.getButton() == MouseButton.PRIMARY) && (event.isControlDown() || event.isMetaDown())) {

					ValueStructureModel item = row.getItem();
					if (item == null) {
						return;
					}
					if (item.getName() != null) {
						if (item.getName().equalsIgnoreCase("..")) {
							return;
						}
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
					reloadGlobalStatesViews();
				}


			});
			return row;
		});


		return list;
	}

	@Override
	public void updateVisuals() {
		reloadGlobalStatesViews();
	}


	/**
	 * Clears the selection and lastIndex together; callers still reload to remove the highlights.
	 */
	private void clearSelection() {
		selectedItems.clear();
		lastIndex = -1;
	}

	/**
	 * Refills the table for currentFolderPath and sizes it from the window width. Example with
	 * DEFAULT_WIDTH 1200 and a 1400 window: fixedWidth starts at 946, availableSpace is
	 * 1400-946-242 = 212, above 40, so fixedWidth becomes min(1158, 1196) - 40 = 1118 and
	 * availableSpace 40; the margin is 20 and the value column 548.
	 */
	final void reloadGlobalStatesViews() {
		list.getItems().clear();

		list.getItems().addAll(ValueManager.get().getFolderedStateList(currentFolderPath));

		double fixedWidth = MIN_LIST_WIDTH - 4;

		int availableSpace = (int) (MainStage.ref.getWidth() - fixedWidth - 242);
		// At 40 or less the table keeps its minimum width; with a 1200 window in the same example
		// availableSpace is 12, giving a margin of 6 and a value column of 376.
		if (availableSpace > 40) {
			fixedWidth = Math.min(fixedWidth + availableSpace, MainStage.DEFAULT_WIDTH - 4) - 40;
			availableSpace = (int) (MainStage.ref.getWidth() - fixedWidth - 242);
		}

		leftOver = (int) (availableSpace * 0.5);
		VBox.setMargin(list, new Insets(20, leftOver, 20, leftOver));
		// Pref, max and min are set to one width so the VBox cannot stretch or shrink the table.
		list.setPrefWidth(fixedWidth);
		list.setMaxWidth(fixedWidth);
		list.setMinWidth(fixedWidth);
		// The folder bar gets 20 more on its left than the table.
		VBox.setMargin(folderManagementBar, new Insets(30, leftOver, 0, leftOver+20));

		// The value column is the table width minus 570, so it alone grows and shrinks with the
		// window while the name and count columns keep their minimums.
		valueColumn.setMinWidth(fixedWidth - 570);
		valueColumn.setPrefWidth(fixedWidth - 570);

		System.err.println("Value Column width: " + (fixedWidth - 570));

		// Breadcrumbs are rebuilt last so they match the folder just loaded.
		updatePathContoller();
	}

	@Subscribe
	public void onGlobalEventRemovedMsg(GlobalStateRemovedMsg msg) {
		// Posted with Platform.runLater so the reload runs on the JavaFX application thread
		// whatever thread posted the message.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				reloadGlobalStatesViews();
			}
		});
	}

	@Subscribe
	public void onStateAwareChangeEvent(StateAwareChangeEvent msg) {
		// Reloads only when the changed state's id is in the folder being shown, so changes
		// elsewhere leave the table alone.
		if (ValueManager.get().doesCurrentFolderContainsId(currentFolderPath, msg.getId())) {
			Platform.runLater(()-> reloadGlobalStatesViews());
		}
	}

	@Override
	public void cleanup() {
		// Unregistering first means later bus messages no longer reach this view once its children
		// are cleared.
		PubSub.get().unregister(this);

		getChildren().clear();

		super.cleanup();
	}

	/**
	 * Menu shown when a selection exists; the item labels embed selectedItems.size() as read when
	 * the menu is built.
	 */
	private ContextMenu createMultiSelectionOptionsMenuFor() {
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		Menu colorMenu = new Menu();
		colorMenu.setText(Messages.getString("Values.options_label_set_color"));
		menu.getItems().add(colorMenu);

		// colorNames and colorValues are read with the same index, so both arrays must line up;
		// the loop index is copied into a local the handler can capture.
		for (int i = 0; i < ValueManager.colorNames.length; i++) {
			int index = i;
			MenuItem item = new MenuItem(ValueManager.colorNames[index]);
			item.setOnAction(new EventHandler<javafx.event.ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Each selected value's colour is set and saved by id; then the selection is
					// cleared and the reload deferred.
					for (ValueStructureModel model : selectedItems) {
						if (model.isFolder()) {
							continue;
						}
						model.getStateObject().setColor(ValueManager.colorValues[index]);
						ValueManager.get().updateColorAndSave(model.getStateObject().getId(), model.getStateObject().getColor());
					}
					clearSelection();
					Platform.runLater(()->reloadGlobalStatesViews());
				}
			});
			colorMenu.getItems().add(item);
		}


		menu.getItems().add(new SeparatorMenuItem());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General_move") + " " + selectedItems.size() + " " + Messages.getString("General.postfix_items"));
		menuItem.setOnAction((event) -> {
			// Passing null tells showMoveToFolderScreen to move the whole selection.
			showMoveToFolderScreen(null);
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.duplicate") + " " + selectedItems.size() + " " + Messages.getString("General.postfix_items"));
		menuItem.setOnAction((event) -> {
			for (ValueStructureModel model : selectedItems) {
				if (model.isFolder()) {
					continue;
				}
				String newName = model.getStateObject().getPrettyName();
				String newDefault = model.getStateObject().getDefaultValue();
				String newColor = model.getStateObject().getColor();
				// Copy ids come from the original: "speed" becomes "speed-copy", and if that
				// exists "speed-copy0", "speed-copy1" and so on, until getRoot() reports the id
				// unused.
				String copyName = model.getStateObject().getId() + "-copy";
				String newId = copyName;
				int count = 0;
				while (ValueManager.get().getRoot().doesValueExistsWithId(newId)) {
					newId = copyName + "" + count;
					count++;
				}

				// Each copy is added to the folder being shown through addAndSave with name,
				// default, colour and type; the selection is then cleared and the table reloaded.
				int newType = model.getStateObject().getType();
				ValueManager.get().addAndSave(newId, newName, newDefault, newColor, new IntStringPair(newType, ""), currentFolderPath);
			}
			clearSelection();
			reloadGlobalStatesViews();
		});
		menu.getItems().add(menuItem);


		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("ActionsMenu_delete_action") + " " + selectedItems.size() + " " + Messages.getString("General.postfix_items"));
		menuItem.setOnAction((event) -> {
			deleteSelectedValues();
		});
		menu.getItems().add(menuItem);

		return menu;
	}


	/**
	 * Lists every selected folder and value in one confirmation, and only the yes callback removes
	 * anything: folders by their full path built from currentFolderPath, values by state id, then
	 * the selection is cleared.
	 */
	private void deleteSelectedValues() {
		String deleteMsg = Messages.getString("AddCustomStateStage.delete_are_you_sure") + "\n\n";
		for (ValueStructureModel model : selectedItems) {
			if (model.isFolder()) {
				deleteMsg = deleteMsg + Messages.getString("General.folder") + ": " + model.getName() + "\n";
			} else {
				deleteMsg = deleteMsg + Messages.getString("General.value")  + ": " + model.getStateObject().getPrettyName() + "\n";
			}
		}
		new TpPopupYesNo(MainStage.ref,
				Messages.getString("General_msg_question_title"),
				deleteMsg,
				() -> {
					for (ValueStructureModel model : selectedItems) {
						if (model.isFolder()) {
							ValueManager.get().removeFolder(currentFolderPath +"/" + model.getName());
						} else {
							ValueManager.get().removeStateById(model.getStateObject().getId());
						}
					}
					clearSelection();
					reloadGlobalStatesViews();
				}, null).show();
	}

	/**
	 * Menu for a single folder row offering rename, move and delete, each acting on the row's
	 * model captured when the menu is built.
	 */
	private ContextMenu createFolderOptionsMenuFor(TableRow<ValueStructureModel> row) {
		ValueStructureModel valueModel = row.getItem();
		if (valueModel == null) {
			return null;
		}

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_rename_folder"));
		menuItem.setOnAction((event) -> {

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
			java.awt.Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
			stage.setX(pos.x);
			stage.setY(pos.y);
			Optional<String> result1 = nameQuestion.showAndWait();
			// The new name is cleaned and checked against folders in the current path; on success
			// it is set directly on the model and saved.
			result1.ifPresent(name -> {
				name = Tools.makeFolderNameSafe(name);

				if (ValueManager.get().doesFolderExist(currentFolderPath, name)) {
					TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("general.msg_folder_already_exists"));
				} else {

					valueModel.setName(name);
					ValueManager.get().save();

					reloadGlobalStatesViews();
				}
			});
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General_move") + "...");
		menuItem.setOnAction((event) -> {
			showMoveToFolderScreen(valueModel);
		});
		menu.getItems().add(menuItem);

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_delete"));
		menuItem.setOnAction((event) -> {
			// Deleting removes the folder with its contents, as the confirmation says; the folder
			// is addressed by currentFolderPath plus "/" plus its name.
			TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("Values.are_you_sure_delete_folder_plus_contents") + "\n\n" + Messages.getString("General.folder") + ": " +  valueModel.getName());
			boolean shouldDelete = alert.showAndWaitForResult();

			if (shouldDelete) {
				ValueManager.get().removeFolder(currentFolderPath + "/" + valueModel.getName());
				ValueManager.get().save();
				reloadGlobalStatesViews();
			}
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	/**
	 * Menu for a single value row: set value, colour, edit, move, duplicate, usage and delete.
	 */
	private ContextMenu createValueOptionsMenuFor(TableRow<ValueStructureModel> row) {
		ValueStructureModel valueModel = row.getItem();
		if (valueModel == null) {
			return null;
		}

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("Values.option_set_value"));
		menuItem.setOnAction((event)->{
			// The dialog is prefilled with the current state when StateAwarenessManager has one
			// for this id, otherwise empty.
			String stateValue = "";
			if (valueModel != null && !valueModel.isFolder()) {
				if (StateAwarenessManager.getInstance().getStateById(valueModel.getStateObject().getId()) != null) {
					stateValue = (String) StateAwarenessManager.getInstance().getStateById(valueModel.getStateObject().getId()).get();
				}
			}
			TextInputDialog nameQuestion = new TextInputDialog(stateValue);
			nameQuestion.setContentText(Messages.getString("Values.msg_title_set_Value"));
			nameQuestion.initStyle(StageStyle.UNDECORATED);
			nameQuestion.setHeaderText(Messages.getString("Values.msg_body_set_Value"));
			nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
			nameQuestion.getDialogPane().setPrefWidth(500);
			nameQuestion.getDialogPane().setMinWidth(500);
			nameQuestion.getDialogPane().setMaxWidth(500);
			Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
			stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
			java.awt.Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
			stage.setX(pos.x);
			stage.setY(pos.y);
			Optional<String> result = nameQuestion.showAndWait();
			// Confirming sends the text as the new state through updateState; the reload below
			// runs whether or not the dialog was confirmed.
			result.ifPresent(name -> {
				StateAwarenessManager.getInstance().updateState(valueModel.getStateObject().getId(), name);
			});
			reloadGlobalStatesViews();
		});
		menu.getItems().add(menuItem);

		Menu colorMenu = new Menu();
		colorMenu.setText(Messages.getString("Values.options_label_set_color"));
		menu.getItems().add(colorMenu);

		for (int i = 0; i < ValueManager.colorNames.length; i++) {
			int index = i;
			MenuItem item = new MenuItem(ValueManager.colorNames[index]);
			item.setOnAction(new EventHandler<javafx.event.ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// setColor reads the row's item at click time.
					setColor(row, ValueManager.colorValues[index]);
				}
			});
			colorMenu.getItems().add(item);
		}


		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_edit"));
		menuItem.setOnAction((event) -> {
			showEditValueScreen(valueModel.getStateObject());
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General_move") + "...");
		menuItem.setOnAction((event) -> {
			showMoveToFolderScreen(valueModel);
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.duplicate"));
		menuItem.setOnAction((event) -> {

			String newName = valueModel.getStateObject().getPrettyName();
			String newDefault = valueModel.getStateObject().getDefaultValue();
			String newColor = valueModel.getStateObject().getColor();
			// Same id scheme as the multi-selection duplicate ("x-copy", "x-copy0", ...); the copy
			// keeps the type and is added to the folder being shown through addAndSave.
			String copyName = valueModel.getStateObject().getId() + "-copy";
			int newType = valueModel.getStateObject().getType();
			String newId = copyName;
			int count = 0;
			while (ValueManager.get().getRoot().doesValueExistsWithId(newId)) {
				newId = copyName + "" + count;
				count++;
			}

			ValueManager.get().addAndSave(newId, newName, newDefault, newColor, new IntStringPair(newType, ""), currentFolderPath);
			clearSelection();
			reloadGlobalStatesViews();
		});
		menu.getItems().add(menuItem);

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("Values.options_label_see_usage"));
		menuItem.setOnAction((event) -> {
			// Opens a usage window for this value, with no owner or modality set.
			ShowValueUsageStage usageStage = new ShowValueUsageStage(valueModel.getStateObject());
			usageStage.show();
		});
		menu.getItems().add(menuItem);

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_delete"));
		menuItem.getStyleClass().add("menuItemRedHover");
		menuItem.setOnAction((event) -> {
			// The value is removed by id only after the yes/no alert returns true.
			TPAlertYesNo alert = new TPAlertYesNo(
					Messages.getString("AddCustomStateStage.delete_are_you_sure") + "\n\n" + Messages.getString("General.value") + ": " + valueModel.getStateObject().getPrettyName());
			boolean shouldDelete = alert.showAndWaitForResult();

			if (shouldDelete) {
				ValueManager.get().removeStateById(valueModel.getStateObject().getId());
				reloadGlobalStatesViews();
			}
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	/**
	 * A null model moves every selected item and then clears the selection; otherwise only that
	 * model moves. Each move goes from currentFolderPath to the parent path chosen in the window.
	 */
	private void showMoveToFolderScreen(ValueStructureModel valueModel) {

		MoveElementInTreeStructureStage stage = new MoveElementInTreeStructureStage(1,
				new MoveElementInTreeStructureStage.OnMoveRequestResult() {
					@Override
					public void onMoveFolderSelected(String parentPath) {
						if (valueModel == null) {
							for (ValueStructureModel model : selectedItems) {
								ValueManager.get().moveToFolder(model, currentFolderPath, parentPath);
							}
							clearSelection();
						} else {
							ValueManager.get().moveToFolder(valueModel, currentFolderPath, parentPath);
						}
						reloadGlobalStatesViews();
					}

					@Override
					public void onCancel() {

					}
				});

		// Centres the window on the MouseUtils position, then hands that point and the window size
		// to Tools.placeStageWithinScreenBoundariesAt.
		double x = MouseUtils.getPosXIncorrect() - (stage.width * 0.5);
		double y = MouseUtils.getPosYIncorrect() - (stage.height * 0.5);
		Tools.placeStageWithinScreenBoundariesAt(stage, x, y, stage.width, stage.height);

		stage.show();
	}


	/**
	 * Opens the modal editor for the current folder, filled with the value when one is given;
	 * success reloads the table.
	 */
	private void showEditValueScreen(Value stateObject) {
		AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {
			@Override
			public void onSuccess(Value state) {
				reloadGlobalStatesViews();
			}
			@Override
			public void onCanceled() {
			}
		}, currentFolderPath);
		wnd.initOwner(MainStage.ref);
		wnd.initModality(Modality.APPLICATION_MODAL);
		if (stateObject != null) {
			wnd.setData(stateObject);
		}
		wnd.show();
	}

	/**
	 * Sets the colour on the row's current model and saves it by id, doing nothing for an empty
	 * row; the reload is deferred with runLater until the menu action has returned.
	 */
	private void setColor(TableRow<ValueStructureModel> row, String color) {
		ValueStructureModel valueModel = row.getItem();
		if (valueModel == null) {
			return;
		}

		valueModel.getStateObject().setColor(color);
		ValueManager.get().updateColorAndSave(valueModel.getStateObject().getId(), valueModel.getStateObject().getColor());
		Platform.runLater(()-> reloadGlobalStatesViews());
	}


	/**
	 * Toggles the row's item in selectedItems with the same lastIndex rules as a Ctrl-click, then
	 * styles the whole row in a runLater task instead of reloading the table.
	 */
	final void handleSelection(TableRow<ValueStructureModel> row) {
			System.err.println("Select item by dragging");
			ValueStructureModel item = row.getItem();

			if (selectedItems.contains(item)) {
				selectedItems.remove(item);
				if (row.getIndex() == lastIndex) {
					lastIndex = -1;
				}
			} else {
				selectedItems.add(item);
				lastIndex = row.getIndex();
			}

			Platform.runLater(()->{
				if (item != null) {
					if (selectedItems.contains(item)) {
						row.setStyle("-fx-background-color: #ffffff44;");
					} else {
						row.setStyle("");
					}
				} else {
					System.err.println("Item is null?");
					row.setStyle("");
				}
			});
	}

}
