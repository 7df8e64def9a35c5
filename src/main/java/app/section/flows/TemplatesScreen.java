/*
 * Shows the flow templates of one folder at a time in a table, with a bar of breadcrumb buttons
 * for the folder path and a button for adding flows or folders. All data comes from the
 * TemplateManager singleton: every change (add, edit, rename, duplicate, move, delete) writes
 * through it and then calls reloadFlowViews, which refills the table from currentFolderPath and
 * rebuilds the breadcrumbs. Multi-selection is kept in selectedItems rather than in the table's
 * own selection model, and rows paint themselves from that list whenever they are refreshed. Only
 * one context menu is kept open at a time through oldOpenMenu, and the screen listens on PubSub
 * for removed templates until cleanup unregisters it.
 */
package app.section.flows;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.alert.TPAlertYesNo;
import app.core.alert.TpPopup;
import app.core.api.actions.ActionCategory;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.flows.FlowStructureModel;
import app.core.flows.stages.ShowFlowUsageStage;
import app.core.themes.AppThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.section.flows.msg.FlowTemplateRemovedMsg;
import app.section.values.stages.MoveElementInTreeStructureStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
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
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

/**
 * Main screen listing the flow templates and their folders.
 *
 */
public class TemplatesScreen extends BaseMainScreenView {

	/**
	 * Registers for PubSub messages first so removals are seen from the start. The folder bar must
	 * be built before the table, and both before reloadFlowViews, because that method sets margins
	 * on folderManagementBar and list and rebuilds pathController. currentFolderPath is already ""
	 * from its field initializer, so the first load shows the root folder.
	 */
	public TemplatesScreen() {
		PubSub.get().register(this);
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Starting side margin: half of whatever the window is wider than DEFAULT_WIDTH - 44.
		// reloadFlowViews recomputes it right away with its own formula.
		double baseCalculatedWidth = MainStage.DEFAULT_WIDTH - 40 - 4;
		leftOver = (int)((MainStage.ref.getWidth() - baseCalculatedWidth) * 0.5);

		getChildren().add(getFolderManagerBar());

		list = createTableView();
		VBox.setVgrow(list, Priority.ALWAYS);
		VBox.setMargin(list, new Insets(20, leftOver, 20, leftOver));
		getChildren().add(list);

		reloadFlowViews();
	}

	@Override
	public void handleKeyEscape() {
		super.handleKeyEscape();
		if(selectedItems.size() > 0) {
			clearSelection();
			reloadFlowViews();
		}
	}

	/**
	 * lastIndex goes back to -1 along with the list, so no row index from an earlier folder or
	 * selection survives.
	 */
	private void clearSelection() {
		selectedItems.clear();
		lastIndex = -1;
	}

	@Override
	public void handleKeyDelete(){
		super.handleKeyDelete();
		if(selectedItems.size() > 0) {
			deleteSelectedFlows();
		}
	}

	@Override
	public void handleSelectAll(){
		super.handleSelectAll();
		selectAllInCurrentFolder();
	}

	/**
	 * Adds every row of the shown folder except the ".." entry, skipping ones already selected so
	 * the list holds no duplicates, then reloads so the rows repaint highlighted. It is reached
	 * from the select-all handler and from Ctrl/Cmd+A on the table.
	 */
	private void selectAllInCurrentFolder() {

		for(FlowStructureModel model : list.getItems()) {
			if(!selectedItems.contains(model) && !model.getName().equalsIgnoreCase("..")) {
				selectedItems.add(model);
			}
		}

		reloadFlowViews();
	}

	/**
	 * Builds the top bar: an add button that opens a two-item menu (new flow, new folder) at the
	 * mouse, followed by the breadcrumb box made by updatePathContoller.
	 */
	private HBox getFolderManagerBar() {
		folderManagementBar = new HBox(10);

		Button btnAddEvent = new Button("");
		btnAddEvent.setGraphic(new ImageView(ImagePool.get().getImage("ic_plus.png", 32, 32)));
		btnAddEvent.getStyleClass().add("workspaceButton");
		Tooltip tooltip = new Tooltip(Messages.getString("ValueScreen.tooltip.add_flows_or_folder"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnAddEvent.setTooltip(tooltip);
		JavaFXUtils.setNodeExactHeight(btnAddEvent, 42);
		btnAddEvent.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// Closes a menu left open by this button or by a right-click on a row, so at most
				// one menu shows.
				if(oldOpenMenu != null) {
					oldOpenMenu.hide();
					oldOpenMenu = null;
				}

				ContextMenu addMenu = new ContextMenu();
				addMenu.getStyleClass().add("GenericContextMenu");
				addMenu.setStyle(AppThemeManager.get().getCurrentColorScheme());

				MenuItem menuItem = new MenuItem();
				menuItem.setText(Messages.getString("Flows.label_add_flow"));
				menuItem.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {

						// A null template opens the editor for a new flow. On save the returned
						// id, name and action list go into a fresh FlowTemplate that is added to
						// the folder being shown and saved in one call; cancel changes nothing.
						FlowEditorStage flowEditor = new FlowEditorStage(null, ActionListVariant.FOR_FLOWS, new FlowEditorStage.OnFlowEditListener() {
							@Override
							public void onFlowSaved(int id, String name, BaseAction chosenEvent, ArrayList<BaseAction> flow, ArrayList<BaseAction> cooldownFlow, ActionInfo actionInfo, long cooldownTime, int queueIndex) {

								FlowTemplate model = new FlowTemplate();
								model.setFlow(flow);
								model.setId(id);
								model.setName(name);

								TemplateManager.get().addAndSave(model, currentFolderPath);
								reloadFlowViews();
							}

							@Override
							public void onCanceled() {

							}
						});

						// Owned by the main window and application-modal, so the rest of the app
						// is blocked while the flow is edited.
						flowEditor.initOwner(MainStage.ref);
						flowEditor.initModality(Modality.APPLICATION_MODAL);
						flowEditor.show();
					}
				});
				addMenu.getItems().add(menuItem);

				menuItem = new MenuItem();
				menuItem.setText(Messages.getString("Generic.label_add_folder"));
				menuItem.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {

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

						// showAndWait blocks until the dialog closes; a cancelled dialog gives an
						// empty Optional and no folder is made.
						Optional<String> result = nameQuestion.showAndWait();
						result.ifPresent(name -> {

							// The entered name is passed through makeFolderNameSafe, and it is
							// that result, not the raw text, that is checked for a clash in the
							// current folder and stored.
							String safeName = Tools.makeFolderNameSafe(name);

							if(TemplateManager.get().doesFolderExist(currentFolderPath, safeName)){
								TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("general.msg_folder_already_exists"));
							} else {
								TemplateManager.get().addFolder(currentFolderPath, safeName);
								TemplateManager.get().save();
								reloadFlowViews();
							}
						});
					}
				});

				addMenu.getItems().add(menuItem);

				addMenu.show(btnAddEvent, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
				// Kept so the next add click or row right-click can hide this menu.
				oldOpenMenu = addMenu;
			}
		});

		folderManagementBar.getChildren().add(btnAddEvent);
		updatePathContoller();
		folderManagementBar.getChildren().add(pathController);

		VBox.setMargin(folderManagementBar, new Insets(30, leftOver, 0, leftOver));
		return folderManagementBar;
	}

	@Override
	public void updateVisuals() {

		reloadFlowViews();
	}

	/**
	 * Refills the table for currentFolderPath, then sizes it. The list starts at MIN_LIST_WIDTH -
	 * 4; if the window leaves more than 40 px beyond that plus 242, the list grows by that amount,
	 * capped at DEFAULT_WIDTH - 4, less 40, and the leftover is measured again. Half the leftover
	 * becomes each side margin. With D = DEFAULT_WIDTH and window width D + 100: leftover = 112,
	 * width = D - 182, leftover again = 40, margins 20. With window width D the leftover is 12, so
	 * the width stays D - 254 and the margins are 6.
	 */
	private void reloadFlowViews() {

		list.getItems().clear();
		list.getItems().addAll(TemplateManager.get().getFolderedStateList(currentFolderPath));

		double baseCalculatedWidth = MIN_LIST_WIDTH - 4;
		int calculatedLeftOver = (int)(MainStage.ref.getWidth() - baseCalculatedWidth - 242);
		if(calculatedLeftOver > 40) {

			baseCalculatedWidth = Math.min(baseCalculatedWidth + calculatedLeftOver, MainStage.DEFAULT_WIDTH - 4) - 40;
			calculatedLeftOver = (int)(MainStage.ref.getWidth() - baseCalculatedWidth - 242);
		}
		leftOver = (int)(calculatedLeftOver * 0.5);
		VBox.setMargin(list, new Insets(20, leftOver, 20, leftOver));
		list.setPrefWidth(baseCalculatedWidth);
		list.setMaxWidth(baseCalculatedWidth);
		list.setMinWidth(baseCalculatedWidth);
		// The bar gets 20 px more on the left than the table.
		VBox.setMargin(folderManagementBar, new Insets(30, leftOver, 0, leftOver + 20));

		updatePathContoller();

	}

	/**
	 * Rebuilds the breadcrumb buttons in the same HBox, creating it only on first use so the
	 * instance already placed in the folder bar is reused. Paths look like "/a/b": splitting gives
	 * "", "a", "b", and cnt counts the blank part too, so "b" at cnt 3 equals the array length and
	 * is the last button. The root button is last only when the path is shorter than two
	 * characters, in practice "".
	 */
	private void updatePathContoller() {

		if(pathController == null) {
			pathController = new HBox();
		} else {
			pathController.getChildren().clear();
		}

		HBox.setMargin(pathController, new Insets(5, 0, 0, 30));

		pathController.getChildren().add(createFolderButton("root", "", currentFolderPath.length() < 2));

		String fullPath = "";
		if(!currentFolderPath.isBlank()) {
			String[] folders = currentFolderPath.split("/");
			int cnt = 0;
			for (String folder : folders) {
				cnt++;
				if(!folder.isBlank()) {
					// fullPath builds each button's target path from the root, so "a" leads to
					// "/a" and "b" to "/a/b".
					fullPath = fullPath + "/" + folder;
					pathController.getChildren().add(createFolderButton(folder, fullPath, cnt == folders.length));
				}
			}
		}
	}

	/**
	 * Every crumb except root gets a ">" label in front. The last crumb is the folder being shown,
	 * so it gets a different style and no click handler; the others clear the selection and jump
	 * to their path.
	 */
	private HBox createFolderButton(String folderName, String folderPath, boolean isLast){

		HBox folderContainer = new HBox();

		if(!folderName.equalsIgnoreCase("root") && folderPath.length() > 1){
			Label lbl = new Label(">");
			lbl.setStyle( "\t-fx-text-fill: #ffffff; -fx-font-weight: bold; -fx-font-family: 'Poppins'; -fx-font-size: 12pt;");
			folderContainer.getChildren().add(lbl);
			HBox.setMargin(lbl, new Insets(6, MARGIN_PATH_CONTROLLER_ITEMS, 0, 0));

		}

		Button btn = new Button(folderName);
		if(isLast){
			btn.getStyleClass().add("GeneralFolderPathButtonLast");
		} else {
			btn.setOnAction(event -> {
				clearSelection();
				currentFolderPath = folderPath;
				reloadFlowViews();
			});
			btn.getStyleClass().add("GeneralFolderPathButton");
		}
		folderContainer.getChildren().add(btn);
		HBox.setMargin(btn, new Insets(0, MARGIN_PATH_CONTROLLER_ITEMS, 0, 0));
		return folderContainer;
	}

	/**
	 * Toggles one row in selectedItems, ignoring the ".." entry. Adding a row records its index in
	 * lastIndex; removing the row at lastIndex resets it to -1. The row style is updated on a
	 * later pulse instead of reloading the whole table.
	 */
	final void handleSelection(TableRow<FlowStructureModel> row) {

		FlowStructureModel item = row.getItem();
		if(item.getName() != null && item.getName().equalsIgnoreCase("..")) {
			return;
		}

		if(selectedItems.contains(item)) {
			selectedItems.remove(item);
			if(row.getIndex() == lastIndex) lastIndex = -1;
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
	 * Builds a three-column table whose cells read the row's FlowStructureModel directly rather
	 * than a cell value, so the String cell type carries no data. The size check against getIndex
	 * keeps a reused cell from reading past the end of a shorter list after a reload.
	 */
	private TableView<FlowStructureModel> createTableView() {

		TableView<FlowStructureModel> list = new TableView<>();

		// -----------------------
		TableColumn<FlowStructureModel, String> nameColumn = new TableColumn<>("Name");
		nameColumn.setCellFactory(column -> {
			TableCell<FlowStructureModel, String> tableCell = new TableCell<FlowStructureModel, String>(){

				@Override
				public void updateItem(String item, boolean empty){
					super.updateItem(item, empty);
					if (!empty && getTableView().getItems().size() > getIndex()) {

						FlowStructureModel model = getTableRow().getItem();

						if(model != null) {
							String value = model.getName();
							setTooltip(new Tooltip(value));
							setAlignment(Pos.CENTER_LEFT);

							// Folder rows show an icon label plus the name as a graphic and clear
							// the text; flow rows clear the graphic and show the name as text, so
							// a reused cell never shows both.
							if(model.isFolder()) {
								HBox hbox = new HBox();
								hbox.setFillHeight(true);
								hbox.setAlignment(Pos.CENTER_LEFT);
								Label lbl = new Label(Messages.getString("Generic.label_table_cell_folder"), new ImageView(ImagePool.get().getImage("ic_fld.png", 20, 20)));
								lbl.getStyleClass().add("labelInTableCell");
								lbl.getStyleClass().add("labelInTableCellFolder");
								hbox.getChildren().add(lbl);

								lbl = new Label(value);
								lbl.getStyleClass().add("labelInTableCell");
								hbox.getChildren().add(lbl);

								HBox.setMargin(lbl, new Insets(0, 0, 0, 10));

								setText(null);
								setGraphic(hbox);
							} else {
								setGraphic(null);
								setText(value);
							}
						}

					} else {
						setText(null);
						setGraphic(null);
					}
				}
			};
			return tableCell;
		});
		nameColumn.setMinWidth(400);
		list.getColumns().add(nameColumn);
		// -----------------------
		TableColumn<FlowStructureModel, String> itemsColumn = new TableColumn<>("Items");
		itemsColumn.setCellFactory(column -> {
			TableCell<FlowStructureModel, String> tableCell = new TableCell<FlowStructureModel, String>(){

				@Override
				public void updateItem(String value, boolean empty){
					super.updateItem(value, empty);
					if(!empty && getTableView().getItems().size() > getIndex()) {
						FlowStructureModel model = getTableRow().getItem();
						if(model != null) {
							if(model.isFolder()){
								setText("-----");
							}else {
								// Flow rows show how many actions the flow holds.
								setText("" + model.getFlow().getFlow().size());
							}
						}
					} else {
						setText(null);
					}
				}
			};
			return tableCell;
		});
		itemsColumn.setMinWidth(100);
		list.getColumns().add(itemsColumn);
		// -----------------------
		TableColumn<FlowStructureModel, String> valueColumn = new TableColumn<>("Actions in Flow "); 
		valueColumn.setCellFactory(column -> {
			TableCell<FlowStructureModel, String> tableCell = new TableCell<FlowStructureModel, String>(){

				@Override
				public void updateItem(String value, boolean empty){
					super.updateItem(value, empty);
					setTooltip(null);
					if(!empty && getTableView().getItems().size() > getIndex()) {
						FlowStructureModel model = getTableRow().getItem();
						if(model != null) {

							if(model.isFolder()){
								setText("-----");
							}else {

								// The action categories are joined with ", " and the last two
								// characters are cut off. An empty result shows "------". Longer
								// than 35 characters, the text is cut to 35 with ".." added and
								// the full text goes in a tooltip: a 40-character list shows 35
								// characters plus "..".
								ArrayList<ActionCategory> result = FlowMetaCategoryFinder.getCategoriesAndMetaCategories(model.getFlow().getFlow());
								StringBuilder txt = new StringBuilder();
								for (ActionCategory actionCategory : result) {
									txt.append(actionCategory.getName() + ", ");
								}
								if(txt.length() > 0) txt = new StringBuilder(txt.substring(0, txt.length() - 2));
								if(txt.length() == 0){
									setText("------");
								} else {
									if(txt.length() > 35) setTooltip(new Tooltip(txt.toString()));
									setText(txt.substring(0, Math.min(35, txt.length())));

									if(txt.length() > 35){
										setText(getText() + "..");
									}
								}
							}

						}

					} else {
						setText(null);
					}
				}
			};
			return tableCell;
		});
		valueColumn.setMinWidth(230);
		list.getColumns().add(valueColumn);

		list.setPlaceholder(new Label(Messages.getString("general.label_no_x_created_list_is_empty", Messages.getString("MainStage.title_flow_templates"))));
		list.getStyleClass().add("GenericFolderTableView");
		list.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Ctrl+A, or Cmd+A, while the table has focus selects the whole folder.
		list.setOnKeyPressed(event -> {
			if ((event.isControlDown() || event.isMetaDown()) && event.getCode() == KeyCode.A) {

				selectAllInCurrentFolder();
			}
		});

		// -----------------------------------------------------------------------------------------------------------
		list.setRowFactory(new Callback<TableView<FlowStructureModel>, TableRow<FlowStructureModel>>() {
			@Override
			public TableRow<FlowStructureModel> call(TableView<FlowStructureModel> tableView) {
				// Rows take their highlight only from selectedItems each time they are updated,
				// which is why selection changes are followed by reloadFlowViews.
				final TableRow<FlowStructureModel> row = new TableRow<FlowStructureModel>() {
					@Override
					protected void updateItem(FlowStructureModel item, boolean empty) {
						super.updateItem(item, empty);
						// Highlight rows that are part of the current selection
						if (item != null && selectedItems.contains(item)) {
							setStyle("-fx-background-color: #ffffff44;");
						} else {
							setStyle("");
						}
					}
				};

				row.setOnMouseClicked(event -> {
					// A double-click is handled first: ".." moves up one level, another folder
					// moves down into it, and a flow opens the editor. Both moves clear the
					// selection.
					if (event.getClickCount() == 2 && (!row.isEmpty())) {

						if (row.getItem() != null) {
							FlowStructureModel item = row.getItem();

							if(item.isFolder()){
								if(item.getName().equalsIgnoreCase("..")) {
									clearSelection();
									// Cuts the path at its last "/": "/a/b" becomes "/a" and "/a"
									// becomes the root "".
									int pos = currentFolderPath.lastIndexOf("/");
									currentFolderPath = currentFolderPath.substring(0, pos);
									reloadFlowViews();

								} else {
									clearSelection();
									currentFolderPath = currentFolderPath + "/" + item.getName();
									reloadFlowViews();
								}
							} else {
								openFlowEditor(item.getFlow());
							}
						}
					} else if (event.getButton() == MouseButton.SECONDARY) {
						FlowStructureModel item = row.getItem();

						if (row.getItem() != null) {
							if (oldOpenMenu != null) {
								oldOpenMenu.hide();
								oldOpenMenu = null;
							}

							// Any existing selection wins: right-clicking even an unselected row
							// shows the menu for the selected items. Only with nothing selected
							// does the row's own folder or flow menu appear.
							if(selectedItems.size() > 0) {
								ContextMenu optionsMenu = createMultiSelectionOptionsMenuFor();
								optionsMenu.show(row, event.getScreenX(), event.getScreenY());
								oldOpenMenu = optionsMenu;
							} else if (item.getName() != null && item.getName().equalsIgnoreCase("..")) {
								// The parent entry has no menu of its own.
							} else if (item.isFolder()) {
								ContextMenu optionsMenu = createFolderOptionsMenuFor(row);
								optionsMenu.show(row, event.getScreenX(), event.getScreenY());
								oldOpenMenu = optionsMenu;
							} else {
								ContextMenu optionsMenu = createValueOptionsMenuFor(row);
								optionsMenu.show(row, event.getScreenX(), event.getScreenY());
								oldOpenMenu = optionsMenu;
							}
						}
					} else if (event.getButton() == MouseButton.PRIMARY && (event.isControlDown() || event.isMetaDown())) {

						// Ctrl/Cmd-click toggles the row in the selection, skipping empty rows and
						// "..", then reloads so every row repaints.
						FlowStructureModel item = row.getItem();
						if(item == null || (item.getName() != null && item.getName().equalsIgnoreCase(".."))) {
							return;
						}

						if(selectedItems.contains(item)) {
							selectedItems.remove(item);
							if(row.getIndex() == lastIndex) lastIndex = -1;
						} else {
							selectedItems.add(item);
							lastIndex = row.getIndex();
						}

						reloadFlowViews();
					}
				});

				return row;
			}
		});

		return list;
	}

	/**
	 * Menu for the whole selection; each label shows the count, taken when the menu is built.
	 */
	private ContextMenu createMultiSelectionOptionsMenuFor() {

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General_move") + " " + selectedItems.size() + " " +  Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {
			moveToFolder(null);
		});
		menu.getItems().add(menuItem);

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("General.duplicate") + " " + selectedItems.size() + " " +  Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {

			// Each copy keeps the source's name. Its id starts at the source id and is raised by
			// one until the root no longer has it: with id 5 and 5, 6 taken, the copy gets 7.
			// Actions are copied by a JSON round trip so the copy shares no action objects with
			// the source.
			for(FlowStructureModel model : selectedItems) {
				if(model.isFolder()) continue;
				String newName = model.getFlow().getName();
				int newId = model.getFlow().getId();
				while(TemplateManager.get().getRoot().findId(newId)) {
					newId++;
				}
				ArrayList<BaseAction> copiedFlow = new ArrayList<>();
				for(BaseAction action : model.getFlow().getFlow()) {
					BaseAction copiedAction = ActionFactory.getActionFromJsonString(action.toJson().toString());
					if(copiedAction instanceof ChangeButtonVisualsAction) {
						((ChangeButtonVisualsAction)copiedAction).recreateImages();
					}
					copiedFlow.add(copiedAction);
				}

				FlowTemplate flowTemplate = new FlowTemplate(newId, newName, copiedFlow);
				// add rather than addAndSave; one save after the loop writes all copies together.
				TemplateManager.get().add(flowTemplate, currentFolderPath);
			}

			clearSelection();
			TemplateManager.get().save();
			reloadFlowViews();
		});
		menu.getItems().add(menuItem);

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("ActionsMenu_delete_action") + " " + selectedItems.size() + " " +  Messages.getString("General.postfix_items"));
		menuItem.setOnAction(event -> {
			deleteSelectedFlows();
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	/**
	 * Menu for one flow row: edit, move, duplicate, usage, the file-flow toggle and delete. It
	 * returns null for an empty row.
	 */
	private ContextMenu createValueOptionsMenuFor(TableRow<FlowStructureModel> row) {

		FlowStructureModel valueModel = row.getItem();
		if (valueModel == null) {
			return null;
		}

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();

		menuItem.setText(Messages.getString("GlobalEventView.btn_edit"));
		menuItem.setOnAction(event -> {
			openFlowEditor(valueModel.getFlow());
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

			String newName = valueModel.getFlow().getName();
			int newId = valueModel.getFlow().getId();
			// Same id search as the multi-item duplicate: raise by one until the root holds no
			// template with that id.
			while(TemplateManager.get().getRoot().findId(newId)) {
				newId++;
			}
			ArrayList<BaseAction> copiedFlow = new ArrayList<>();
			for(BaseAction action : valueModel.getFlow().getFlow()) {
				BaseAction copiedAction = ActionFactory.getActionFromJsonString(action.toJson().toString());
				if(copiedAction instanceof ChangeButtonVisualsAction) {
					((ChangeButtonVisualsAction)copiedAction).recreateImages();
				}
				copiedFlow.add(copiedAction);
			}

			FlowTemplate flowTemplate = new FlowTemplate(newId, newName, copiedFlow);
			TemplateManager.get().add(flowTemplate, currentFolderPath);
			TemplateManager.get().save();
			reloadFlowViews();
		});
		menu.getItems().add(menuItem);

		// ------------------------

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("Values.options_label_see_usage"));
		menuItem.setOnAction(event -> {

			ShowFlowUsageStage usageStage = new ShowFlowUsageStage(valueModel.getFlow());
			usageStage.show();
		});
		menu.getItems().add(menuItem);

		// ------------------------

		menu.getItems().add(new SeparatorMenuItem());

		// The id as a string is the key FileFlow uses; it is captured once so the handler and the
		// check state use the same key.
		final String flowId = "" + valueModel.getFlow().getId();
		CheckMenuItem IsFileFlowmenuItem = new CheckMenuItem();
		IsFileFlowmenuItem.setText(Messages.getString("Values.options_label_is_file_flow"));
		IsFileFlowmenuItem.setOnAction(event -> {

			// Toggles: a flow that is already a file flow is removed. Otherwise it is added, and a
			// positive result picks an error message: 10 shows the name-already-active message and
			// 11 the registry-update one; other values show nothing.
			if(FileFlow.isFileFlow(flowId)) {
				FileFlow.removeFlow(flowId);

			} else {

				int result = FileFlow.addFlow(flowId, valueModel.getFlow());
				if(result > 0) {
					switch(result) {
						case 10:
							TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("FileFlow.err_msg_fileflow_name_already_active"));
							break;
						case 11:
							TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("FileFlow.err_msg_failed_to_update_registry"));
							break;
						default:
							break;
					}
				}
			}
		});
		// The check state is read when the menu is built, so it matches FileFlow at that moment.
		IsFileFlowmenuItem.setSelected(FileFlow.isFileFlow("" + valueModel.getFlow().getId()));

		// The file-flow item is added only on Windows and macOS; elsewhere it is built but never
		// shown.
		if(OSUtils.isWindowsOs() || OSUtils.isMacOs()) {
			menu.getItems().add(IsFileFlowmenuItem);
		}

		menu.getItems().add(new SeparatorMenuItem());

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_delete"));
		menuItem.setOnAction(event -> {

			// Deletes only after the yes/no dialog, which names the flow.
			TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("AddCustomStateStage.delete_are_you_sure") + "\n\n" + Messages.getString("General.flow") + ": " + valueModel.getFlow().getName());
			boolean shouldDelete = alert.showAndWaitForResult();
			if (shouldDelete) {

				TemplateManager.get().deleteFlowModel(valueModel);
				reloadFlowViews();
			}
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	/**
	 * Runs "net session" and reads one line of its output before waiting. Only an exit code of 0
	 * gives true; a non-zero code or any exception, such as the command being absent, gives false.
	 */
	public static boolean isRunningAsAdmin() {

		try {
			// This command requires administrator privileges to run
			final Process p = new ProcessBuilder("net", "session").start();

			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
					InputStream err = p.getErrorStream();
					OutputStream out = p.getOutputStream()) {
				br.readLine(); // Consume the first line of output

				final int exitCode = p.waitFor(); // Wait for the command to complete

				if (exitCode != 0) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A null valueModel moves every selected item and then clears the selection; otherwise only
	 * that item moves. The item's own path is built without the leading slash, so at the root "/b"
	 * becomes "b" and at "/a" it becomes "a/b"; when the chosen target equals that path, ignoring
	 * case, the item is skipped, so a folder is never moved into itself.
	 */
	private void moveToFolder(FlowStructureModel valueModel) {

		MoveElementInTreeStructureStage stage = new MoveElementInTreeStructureStage(3, new MoveElementInTreeStructureStage.OnMoveRequestResult() {

			@Override
			public void onMoveFolderSelected(String parentPath) {

				if(valueModel == null) {

					for(FlowStructureModel model : selectedItems) {

						String selected = currentFolderPath + "/" + model.getName();
						if(selected.startsWith("/")) {
							selected = selected.substring(1);
						}

						if(!selected.equalsIgnoreCase(parentPath)) {
							TemplateManager.get().moveToFolder(model, currentFolderPath, parentPath);
						}
					}

					clearSelection();

				} else {
					// ----------------------------------- Check to see if it moved itself to itself ------------------------------
					String selected = currentFolderPath + "/" + valueModel.getName();
					if(selected.startsWith("/")) {
						selected = selected.substring(1);
					}

					if(!selected.equalsIgnoreCase(parentPath)) {
						TemplateManager.get().moveToFolder(valueModel, currentFolderPath, parentPath);
					}
					// ----------------------------------- End check ------------------------------
				}

				reloadFlowViews();
			}

			@Override
			public void onCancel() {
			}
		});

		// The picker is centred on the mouse position, then shifted to stay inside the screen.
		double x = MouseUtils.getPosXIncorrect() - stage.width * 0.5;
		double y = MouseUtils.getPosYIncorrect() - stage.height * 0.5;
		Tools.placeStageWithinScreenBoundariesAt(stage, x, y, stage.width, stage.height);
		stage.show();

	}

	/**
	 * Menu for one folder row: rename, move and delete. It returns null for an empty row.
	 */
	private ContextMenu createFolderOptionsMenuFor(TableRow<FlowStructureModel> row) {

		FlowStructureModel valueModel = row.getItem();
		if (valueModel == null) {
			return null;
		}

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		MenuItem menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_rename_folder"));
		menuItem.setOnAction(event -> {

			// The dialog starts filled with the current name. The new name is made safe and
			// checked for a clash in the current folder, then set on the model itself before
			// saving.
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

				String safeName = Tools.makeFolderNameSafe(name);

				if(TemplateManager.get().doesFolderExist(currentFolderPath, safeName)){
					TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("general.msg_folder_already_exists"));
				} else {
					valueModel.setName(safeName);
					TemplateManager.get().save();
					reloadFlowViews();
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

		menuItem = new MenuItem();
		menuItem.setText(Messages.getString("GlobalEventView.btn_delete"));
		menuItem.getStyleClass().add("menuItemRedHover");
		menuItem.setOnAction(event -> {

			TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("Values.are_you_sure_delete_folder_plus_contents") + "\n\n" + Messages.getString("General.folder") + ": " + valueModel.getName());
			boolean shouldDelete = alert.showAndWaitForResult();
			if (shouldDelete) {

				// The folder is removed by its full path from the root, built from
				// currentFolderPath and the row's name.
				TemplateManager.get().removeFolder(currentFolderPath + "/" + valueModel.getName());
				TemplateManager.get().save();
				reloadFlowViews();
			}
		});
		menu.getItems().add(menuItem);

		return menu;
	}

	@Subscribe
	public void onFlowTemplateRemovedMsg(FlowTemplateRemovedMsg msg) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {

				reloadFlowViews();
			}
		});
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void cleanup() {
		// Undoes the registration made in the constructor, so a screen that is gone gets no more
		// messages.
		PubSub.get().unregister(this);
		super.cleanup();
	}

	/**
	 * Edits an existing template in place: on save its action list and name are replaced, while
	 * its id is replaced only when it is still -1. The manager is then saved as a whole.
	 */
	private void openFlowEditor(FlowTemplate flowObject) {

		FlowEditorStage flowEditor = new FlowEditorStage(flowObject, ActionListVariant.FOR_FLOWS, new FlowEditorStage.OnFlowEditListener() {
			@Override
			public void onFlowSaved(int id, String name, BaseAction chosenEvent, ArrayList<BaseAction> flow, ArrayList<BaseAction> cooldownFlow, ActionInfo actionInfo, long cooldownTime, int queueIndex) {

				flowObject.setFlow(flow);
				if(flowObject.getId() == -1) {
					flowObject.setId(id);
				}
				flowObject.setName(name);
				TemplateManager.get().save();
				reloadFlowViews();
			}

			@Override
			public void onCanceled() {

			}
		});

		flowEditor.initOwner(MainStage.ref);
		flowEditor.initModality(Modality.APPLICATION_MODAL);
		flowEditor.show();
	}

	/**
	 * Lists every selected item in one confirmation, folders by their own name and flows by the
	 * flow's name. After a yes, each is deleted through the manager, then the selection is cleared
	 * and the table reloaded; a no leaves the selection as it was.
	 */
	private void deleteSelectedFlows() {
		String deleteMsg = Messages.getString("AddCustomStateStage.delete_are_you_sure") + "\n\n";

		for(FlowStructureModel model : selectedItems) {
			if(model.isFolder()) {
				deleteMsg += Messages.getString("General.folder") + ": " + model.getName() + "\n";
			} else {
				deleteMsg += Messages.getString("General.flow") + ": " +  model.getFlow().getName() + "\n";
			}
		}

		TPAlertYesNo alert = new TPAlertYesNo(deleteMsg);
		boolean shouldDelete = alert.showAndWaitForResult();
		if (shouldDelete) {

			for(FlowStructureModel model : selectedItems) {
				TemplateManager.get().deleteFlowModel(model);
			}

			clearSelection();
			reloadFlowViews();
		}
	}

	/**
	 * Switches the shown folder to the given path and reloads before the editor opens, so the list
	 * behind the modal editor shows the flow's folder.
	 */
	public void navigateToFlowPathAndOpen(GlobalFlowWithPathInfo info) {
		clearSelection();
		currentFolderPath = info.getPath();
		reloadFlowViews();
		openFlowEditor(info.getFlow());
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------
	private static final int MARGIN_PATH_CONTROLLER_ITEMS = 10;

	/**
	 * Width the table starts from in reloadFlowViews, 250 less than the main window's default
	 * width.
	 */
	public static final int MIN_LIST_WIDTH = (int)MainStage.DEFAULT_WIDTH - 250;

	private TableView<FlowStructureModel> list;


	/**
	 * Created once by updatePathContoller and refilled afterwards, so the same box stays in the
	 * folder bar.
	 */
	private HBox pathController = null;

	/**
	 * Side margin of the table and folder bar, recomputed on every reload.
	 */
	private int leftOver = 0;
	/**
	 * Folder being shown: "" for the root, otherwise "/" followed by each folder name, such as
	 * "/a/b".
	 */
	private String currentFolderPath = "";

	private double width = 100;

	/**
	 * The context menu last shown, hidden before another opens.
	 */
	private ContextMenu oldOpenMenu = null;

	/**
	 * Models picked with Ctrl/Cmd-click or select-all, in the order picked; cleared whenever the
	 * folder changes.
	 */
	ArrayList<FlowStructureModel> selectedItems = new ArrayList<>();
	/**
	 * Row index of the item most recently added to the selection, or -1.
	 */
	private int lastIndex = -1;
	/**
	 * Set by getFolderManagerBar; reloadFlowViews updates its margins, so it must exist before the
	 * first reload.
	 */
	private HBox folderManagementBar = null;
}
