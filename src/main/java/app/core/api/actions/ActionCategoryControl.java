/*
 * A resizable side panel that shows a searchable tree of actions grouped into categories and
 * reports the user's picks to an ActionCategoryListListener. The constructor adds a title, a
 * search bar and the tree, in that order. Every change to the search text rebuilds the tree
 * through updateCategoryList, which asks ActionManagerV2 to fill a fresh root. Expanded or
 * collapsed categories are stored in Pref, keyed by the list type and the category name, and the
 * panel width is stored per screen id. For the WebView list type the panel shows only fixed
 * message labels, with no search bar, tree or resizing, so searchField and treeView stay null.
 */
package app.core.api.actions;

import app.core.objects.CategoryVisibilityState;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SelectingCategoriesStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * The panel's children run top to bottom in the order they are added: title, then search bar, then
 * tree (or the WebView message block).
 */
public class ActionCategoryControl extends VBox {

	/**
	 * List-type codes. They choose the title, the actions ActionManagerV2 puts in the tree, the
	 * stored hidden-category set and the key for stored expansion state.
	 */
	public static final int ACTION_LIST_FOR_BUTTON_ON_PRESS = 0;
	public static final int ACTION_LIST_FOR_BUTTON_EVENTS = 1;
	public static final int ACTION_LIST_FOR_BUTTON_ONHOLD = 2;
	public static final int ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING = 3;
	public static final int ACTION_LIST_FOR_FLOWS = 4;
	public static final int ACTION_LIST_FOR_GLOBAL_EVENTS = 5;
	public static final int ACTION_LIST_FOR_RANGE_CONNECTORS = 6;
	public static final int ACTION_LIST_FOR_WEBVIEW = 7;
	public static final int ACTION_LIST_FOR_DIAL_CONNECTORS = 8;
	public static final int ACTION_LIST_FOR_DIAL_EVENTS = 9;
	public static final int ACTION_LIST_FOR_DIAL_ON_VALUE_CHANGED = 10;
	/**
	 * The limits apply only to drag resizing; the WebView panel is fixed at MIN_WIDTH.
	 */
	private static final int MIN_WIDTH = 250;
	private static final int MAX_WIDTH = 600;
	private static final int BORDER = 5;

	/**
	 * Can change after construction through reloadWithNewActionListType, which switches the
	 * expansion keys and the tree contents.
	 */
	private int actionListType = 0;
	private ActionCategoryListListener listener = null;
	private int screenId = 0;
	private Stage parent = null;
	/**
	 * Single clicks on the tree within 400 ms of this time are ignored; it is set again at the end
	 * of the constructor, once the panel is built.
	 */
	private long timeOpened = System.currentTimeMillis();

	private TextField searchField;
	private TreeView<ActionInfo> treeView;
	/**
	 * Replaced with a new TreeItem on every rebuild, so outside code must not keep a reference to
	 * it.
	 */
	private TreeItem<ActionInfo> rootNode;
	private ImageView iconSearch = new ImageView(ImagePool.get().getImage("bckup_view.png"));

	/**
	 * Callbacks to the panel's owner: an action leaf was picked, the search text changed, or a
	 * drag resize ended with the new width.
	 */
	public interface ActionCategoryListListener {
		void onItemSelected(ActionInfo item);
		void onSearchChanged(String text);
		void onResized(int newWidth);
	}

	public ActionCategoryControl(int actionListType, int screenId, Stage parent, ActionCategoryListListener listener) {
		this.actionListType = actionListType;
		this.listener = listener;
		this.screenId = screenId;
		this.parent = parent;
		getStyleClass().add("panel");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		setPadding(new Insets(1, BORDER, 1, BORDER));
		
		createTitle();
		createSearchBar();
		createCategoryList();
		// For WebView no actions are listed, so a column of wrapped explanation labels takes the
		// tree's place and grows to fill the height.
		if (actionListType == ACTION_LIST_FOR_WEBVIEW) {
			VBox container = new VBox();
			container.setPrefHeight(5000);
			Label noActionsLabel = new Label(Messages.getString("WebView.editor.label_no_actions_available"));
			noActionsLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins';");
			noActionsLabel.setWrapText(true);
			VBox.setMargin(noActionsLabel, new Insets(50, 20, 0, 20));
			container.getChildren().add(noActionsLabel);
			Label importantLabel = new Label(Messages.getString("Generic.important"));
			importantLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins'; -fx-font-weight: bold;");
			importantLabel.setWrapText(true);
			importantLabel.setUnderline(true);
			VBox.setMargin(importantLabel, new Insets(25, 20, 0, 20));
			container.getChildren().add(importantLabel);
			Label android56Label = new Label(Messages.getString("WebView.editor.warning_android_5_6_updating_webview"));
			android56Label.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins';");
			android56Label.setWrapText(true);
			VBox.setMargin(android56Label, new Insets(25, 20, 0, 20));
			container.getChildren().add(android56Label);
			Label android4Label = new Label(Messages.getString("WebView.editor.warning_android_4"));
			android4Label.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins';");
			android4Label.setWrapText(true);
			VBox.setMargin(android4Label, new Insets(25, 20, 0, 20));
			container.getChildren().add(android4Label);
			this.getChildren().add(container);
			VBox.setVgrow(container, Priority.ALWAYS);
			// Fixed width with no resize handlers, so a stored category width is neither read nor
			// written for this type.
			JavaFXUtils.setNodeExactWidth(this,  MIN_WIDTH);
		} else {
			addResizeAbility(screenId);
		}
		// Restarted here so the 400 ms click guard counts from the end of the build, not from
		// field initialization.
		timeOpened = System.currentTimeMillis();
	}

	private void createCategoryList() {
		if (actionListType == ACTION_LIST_FOR_WEBVIEW) {
			return;
		}
		// updateCategoryList creates treeView on first use through ensureListViewIsLoaded, so it
		// is non-null by the time it is added below.
		updateCategoryList("");
		getChildren().add(treeView);
	}

	private void createSearchBar() {
		if (actionListType == ACTION_LIST_FOR_WEBVIEW) {
			return;
		}
		HBox listActionsContainer = new HBox();
		listActionsContainer.setPadding(new Insets(0, 10, 0, 10));
		VBox.setMargin(listActionsContainer, new Insets(16, 0, 8, 0));

		{
			StackPane searchController = new StackPane();
			
			searchField = new TextField();
			searchField.setPromptText(Messages.getString("TouchButtonStage.search_prompt"));
			searchField.getStyleClass().add("panelTextFieldWithSearchIcon");
			
			searchField.setStyle(AppThemeManager.get().getCurrentColorScheme());
			
			
			// Each change to the text rebuilds the whole tree before the listener is told, so the
			// listener sees the already filtered tree.
			searchField.textProperty().addListener((observable, oldValue, newValue) -> {
				updateCategoryList(newValue);
				if (listener != null) {
					listener.onSearchChanged(newValue);
				}
			});
			
			HBox.setHgrow(searchController, Priority.SOMETIMES );
			searchController.getChildren().add(searchField);
			listActionsContainer.getChildren().add(searchController);
			
			HBox.setMargin(searchController,  new Insets(0, 10, 0, 0));
			
			Button btnClearSearch = new Button("x");
			btnClearSearch.setStyle("-fx-background-color:transparent;-fx-text-fill: #dddddd;-fx-font-size: 14px;");
			// Clearing changes the text, which fires the listener above and rebuilds the
			// unfiltered tree.
			btnClearSearch.setOnAction(event -> {
				searchField.clear();
			});
			searchController.getChildren().add(btnClearSearch);
			StackPane.setAlignment(btnClearSearch, Pos.CENTER_RIGHT);
			
		}

		{
			Button selectCategoriesButton = new Button();
			selectCategoriesButton.setStyle(
					"-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 20px 20px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_settings.png');");
			Tooltip tooltip = new Tooltip(Messages.getString("Tooltip.show_hide_categories"));
			tooltip.setShowDelay(Duration.millis(1));
			selectCategoriesButton.setTooltip(tooltip);
			selectCategoriesButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					showCategorySelectionStage(actionListType);
				}
			});
			listActionsContainer.getChildren().add(selectCategoriesButton);
		}

		{
			Button btnExpandCategories = new Button();
			btnExpandCategories.setStyle(
					"-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_expand.png');");
			Tooltip tooltip = new Tooltip(Messages.getString("Tooltip.expand_categories"));
			tooltip.setShowDelay(Duration.millis(1));
			btnExpandCategories.setTooltip(tooltip);
			// Goes one level deeper than the deepest level now expanded, then stores the new
			// state.
			btnExpandCategories.setOnAction(event -> {
				expandCategories();
				saveCategoryListState();
			});
			listActionsContainer.getChildren().add(btnExpandCategories);
		}

		{
			Button btnCollapseCategories = new Button();
			btnCollapseCategories.setStyle(
					"-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_collapse.png');");

			Tooltip tooltip = new Tooltip(Messages.getString("Tooltip.collapse_categories"));
			tooltip.setShowDelay(Duration.millis(1));
			btnCollapseCategories.setTooltip(tooltip);
			// Goes one level shallower than the deepest level now expanded, then stores the new
			// state.
			btnCollapseCategories.setOnAction(event -> {
				collapseCategories();
				saveCategoryListState();
			});
			listActionsContainer.getChildren().add(btnCollapseCategories);
		}

		getChildren().add(listActionsContainer);
	}

	protected void saveCategoryListState() {
		saveCategoryStateFor(rootNode);
	}

	/**
	 * Recursively stores the expanded flag of every non-leaf node below node, keyed by list type
	 * and display name. Categories with the same name at different depths therefore share one
	 * stored value, and a null node does nothing.
	 */
	private void saveCategoryStateFor(TreeItem<ActionInfo> node) {
		if (node != null) {
			for (TreeItem<ActionInfo> item : node.getChildren()) {
				if (item.isLeaf() == false) {
					Pref.get().setExpandedCategory(actionListType, item.getValue().getName(), item.isExpanded());
					saveCategoryStateFor(item);
				}
			}
		}
	}

	/**
	 * Lets the user choose which categories are shown. The stored setting is a comma-separated
	 * list of hidden category names; range and dial connectors keep their own lists and every
	 * other type shares one. Each stored name marks the matching state invisible, ignoring case,
	 * and an empty setting leaves all states visible. The dialog opens at the mouse pointer and
	 * blocks the application. When it reports back, the new list is stored in the same slot and
	 * the tree is rebuilt with the current search text.
	 */
	protected void showCategorySelectionStage(int controlType) {
		ArrayList<CategoryVisibilityState> list = ActionManager.getCategoriesAvailableForControlType(controlType);
		
		String storedCatSettings = "";
		switch(controlType) {
		case ACTION_LIST_FOR_RANGE_CONNECTORS:
			storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
			break;
		case ACTION_LIST_FOR_DIAL_CONNECTORS:
			storedCatSettings = Pref.get().getCategoryVisibilitiesDials();
			break;
		default:
			storedCatSettings = Pref.get().getCategoryVisibilities();
		}
		
		if (storedCatSettings.isEmpty() == false) {
			String[] ids = storedCatSettings.split(",");
			for (String id : ids) {
				for(CategoryVisibilityState state : list) {
					if (id.equalsIgnoreCase(state.getName())) {
						state.setVisible(false);
					}
				}
			}
		}
		SelectingCategoriesStage stage = new SelectingCategoriesStage(list, categories -> {
			switch(controlType) {
			case ACTION_LIST_FOR_RANGE_CONNECTORS:
				Pref.get().setCategoryVisibilitiesSliders(categories);
				break;
			case ACTION_LIST_FOR_DIAL_CONNECTORS:
				Pref.get().setCategoryVisibilitiesDials(categories);
				break;
			default:
				Pref.get().setCategoryVisibilities(categories);
			}
			updateCategoryList(searchField.getText());
		});
		stage.initOwner(parent);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setX(MouseInfo.getPointerInfo().getLocation().x);
		stage.setY(MouseInfo.getPointerInfo().getLocation().y);
		stage.show();
	}

	/**
	 * Rebuilds the tree for the current list type and search value. The old root's children are
	 * cleared, then a new root holding a blank placeholder value is made and handed to the tree
	 * view before ActionManagerV2 fills it.
	 */
	private void updateCategoryList(String searchValue) {
		if (rootNode != null) {
			rootNode.getChildren().clear();
		}
		rootNode = new TreeItem<ActionInfo>(new ActionInfo("", -1, ""));
		rootNode.setExpanded(true);

		ensureListViewIsLoaded(actionListType);
		ActionManagerV2.get().setTree(rootNode, searchValue, actionListType, treeView);

		// With a non-blank search the first three levels are forced open so that matches are
		// visible; a blank search keeps whatever expansion the nodes have.
		if (searchValue.isBlank() == false) {
			for (TreeItem<ActionInfo> n : rootNode.getChildren()) {
				n.setExpanded(true);				
				for (TreeItem<ActionInfo> n2 : n.getChildren()) {
					n2.setExpanded(true);			
					for (TreeItem<ActionInfo> n3 : n2.getChildren()) {
						n3.setExpanded(true);					
					}
				}
			}
		}

		// An empty result still shows one leaf row carrying a "No actions found..." text and the
		// search icon.
		if (rootNode.getChildren().size() < 1) {
			rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo("No actions found...", 1, iconSearch)));
		}
	}

	/**
	 * Creates the tree view once, with its key filter; later calls only swap in the current root.
	 * The cell factory and the handlers are set again on every call, and contextType is captured
	 * by the cell factory to choose the badges.
	 */
	protected void ensureListViewIsLoaded(int contextType) {
		if (treeView == null) {
			treeView = new TreeView<ActionInfo>(rootNode);

			treeView.getStyleClass().add("ActionCategoryList");	
			
			treeView.setStyle(AppThemeManager.get().getCurrentColorScheme());
			
			VBox.setMargin(treeView, new Insets(0, 0, 16, 0));

			// ESC and SPACE are not handled by the tree. The event is consumed here and fired again
			// at the scene root, so scene-level handlers receive it.
			treeView.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				if (event.getCode() == KeyCode.ESCAPE || event.getCode() == KeyCode.SPACE) {
					event.consume();
					treeView.getScene().getRoot().fireEvent(event);
				}
			});
		} else {
			treeView.setRoot(rootNode);
		}
		treeView.setShowRoot(false);
		treeView.setPrefHeight(5000);
		treeView.setCellFactory(view -> {
			// ActionInfoCell draws categories, collections and the action leaves with their badge.
			TreeCell<ActionInfo> cell = new ActionInfoCell(this, contextType);

			// Only action leaves can be dragged; empty cells, categories and collections start
			// nothing. The payload is the action's JSON string as plain text, with a snapshot of
			// the cell as the drag image.
			cell.setOnDragDetected(event -> {
				if (cell.isEmpty() || cell.getItem().isCatNode() || cell.getItem().isCollectionNode()) {
				} else {
					Integer startIndex = (Integer) cell.getIndex();
	
					Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
					db.setDragView( cell.snapshot(null, null));
					ClipboardContent cc = new ClipboardContent();
					final String content = cell.getItem().toJsonString();
					cc.put(DataFormat.PLAIN_TEXT, content);
					db.setContent(cc);
					event.consume();
				}

			});

			return cell;
		});

		treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(final MouseEvent mouseEvent) {
				// Acts only on single clicks. The click counts only when it lands on a cell's text
				// or on a non-empty cell, not on the expand arrow or on blank space. The item is
				// read from the selection, which the click has already set.
				if (mouseEvent.getClickCount() == 1) {
					if (System.currentTimeMillis() - timeOpened < 400) {
						return;
					}
					
					final Node node = mouseEvent.getPickResult().getIntersectedNode();
					if (node instanceof Text || (node instanceof TreeCell && ((TreeCell<?>) node).getText() != null)) {
						TreeItem<ActionInfo> item = treeView.getSelectionModel().getSelectedItem();
						if (item != null) {
							// Action leaves: a right click opens the favorites menu and any other
							// button reports the pick. Categories and collections: the click
							// toggles expansion instead.
							if (item.getValue().isCatNode() == false && item.getValue().isCollectionNode() == false) {
								if (mouseEvent.getButton() == MouseButton.SECONDARY) {
									showFavoritesMenu(item.getValue());
								}
								else
								{
									if (listener!=null)
										listener.onItemSelected(item.getValue());								
								}						
							} else {
								if (item.getValue().isCollectionNode()) {
									item.setExpanded(!item.isExpanded());
								} else {
									item.setExpanded(!item.isExpanded());
								}
							}
							// Clearing the selection means the next click on the same row, read
							// from the selection again, is still handled.
							treeView.getSelectionModel().clearSelection();
						}
					}
					// Runs after every single click that passes the 400 ms guard, even a missed
					// one, so toggled categories are stored at once.
					saveCategoryListState();
				}
			}
		});

		// The resize handler may leave the east-resize cursor on the panel; moving over the tree
		// puts the default cursor back.
		treeView.setOnMouseMoved(event -> {
			setCursor(Cursor.DEFAULT);
		});

		updateCategoriesExpansion();
	}

	private void scrollToExpandedItem(TreeItem<ActionInfo> item) {
		int index = treeView.getRow(item);
		treeView.scrollTo(index);
	}

	/**
	 * Applies stored expansion flags to the first two levels under the tree's current root, using
	 * the same name keys that saveCategoryStateFor writes.
	 */
	private void updateCategoriesExpansion() {
		for (TreeItem<?> child : treeView.getRoot().getChildren()) {
			boolean expandedFromMemory = Pref.get().isExpandedCategory(actionListType, ((ActionInfo) child.getValue()).getName());
			child.setExpanded(expandedFromMemory);
			for (TreeItem<?> child2 : child.getChildren()) {
				boolean expandedFromMemory2 = Pref.get().isExpandedCategory(actionListType, ((ActionInfo) child2.getValue()).getName());
				child2.setExpanded(expandedFromMemory2);
			}
		}
	}

	// 0 --> no expansion
	// 1 --> level 0 categories are expanded
	// 2 --> level 1 categories are expanded
	// 3 --> level 2 categories are expanded
	private int getCurrentCategoriesExpandedLevel() {
		// Example: top category A is expanded and one of its children B is expanded, but no child
		// of B is; the result is 2. The walk returns 3 as soon as any expanded third-level node is
		// found.
		int level = 0;

		for (TreeItem<?> child : treeView.getRoot().getChildren()) {
			if (child.isExpanded()) {
				if (level < 1) {
					level = 1;
				}
				for (TreeItem<?> child2 : child.getChildren()) {
					if (child2.isExpanded()) {
						if (level < 2) {
							level = 2;
						}
						for (TreeItem<?> child3 : child2.getChildren()) {
							if (child3.isExpanded()) {
								return 3;
							}
						}
					}
				}
			}
		}

		return level;
	}

	/**
	 * Example: at level 1 this calls setExpansionByLevel(2), which opens all first- and
	 * second-level nodes and closes the third level. At level 3 nothing happens.
	 */
	private void expandCategories() {
		int level = getCurrentCategoriesExpandedLevel();
		if (level < 3) {
			level++;
			setExpansionByLevel(level);
		}
	}

	/**
	 * Example: at level 3 this calls collapseByLevel(2), which closes only third-level nodes. At
	 * level 0 nothing happens.
	 */
	private void collapseCategories() {
		int level = getCurrentCategoriesExpandedLevel();
		if (level > 0) {
			level--;
			collapseByLevel(level);
		}
	}

	/**
	 * Closes only the nodes at the given depth (0 = top categories, 1 = their children, 2 =
	 * grandchildren) and leaves the other levels as they are. Values of 3 or more close nothing.
	 */
	private void collapseByLevel(int level) {
		for (TreeItem<?> child : treeView.getRoot().getChildren()) {
			if (level == 0) {
				child.setExpanded(false);
			} else {
				for (TreeItem<?> child2 : child.getChildren()) {
					if (level > 1) {
						for (TreeItem<?> child3 : child2.getChildren()) {
							if (level < 3) {
								child3.setExpanded(false);
							}
						}
					} else {
						child2.setExpanded(false);
					}
				}
			}
		}
	}

	/**
	 * Sets the whole tree to an exact depth: levels up to level are opened and all deeper levels
	 * among the first three are closed. Level 0 closes only the top categories.
	 */
	private void setExpansionByLevel(int level) {
		for (TreeItem<?> child : treeView.getRoot().getChildren()) {
			if (level == 0) {
				child.setExpanded(false);
			} else {
				child.setExpanded(true);
				for (TreeItem<?> child2 : child.getChildren()) {
					if (level > 1) {
						child2.setExpanded(true);
						for (TreeItem<?> child3 : child2.getChildren()) {
							if (level > 2) {
								child3.setExpanded(true);
							} else {
								child3.setExpanded(false);
							}
						}
					} else {
						child2.setExpanded(false);
					}
				}
			}
		}
	}

	private void createTitle() {
		String titleMessage = Messages.getString("TouchButtonStage.add_actions_title");
		// Both connector types share the connector title. WebView returns before any label is
		// added, so that panel has no title.
		if (actionListType == ACTION_LIST_FOR_RANGE_CONNECTORS) {
			titleMessage = Messages.getString("TouchButtonStage.add_connector_title");
		} else if (actionListType == ACTION_LIST_FOR_DIAL_CONNECTORS) {
			titleMessage = Messages.getString("TouchButtonStage.add_connector_title");
		} else if (actionListType == ACTION_LIST_FOR_WEBVIEW) {
			titleMessage = "";
			return;
		}

		Label title = new Label(titleMessage);
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		VBox.setMargin(title, new Insets(4, 0, 0, 0));
		getChildren().add(title);
	}

	/**
	 * The favorites menu keys on the action's display name and offers the opposite of its current
	 * state. Either choice stores the expansion state and then rebuilds with an empty search
	 * value, whatever the search field still holds.
	 */
	protected void showFavoritesMenu(ActionInfo value) {
		final ContextMenu popup = new ContextMenu();
		if (Pref.get().isActionInFavorites(value.getName())) {
			MenuItem itemRemoveFromFavorite = new MenuItem();
			itemRemoveFromFavorite.setText(Messages.getString("Favorites.remove_from_favorites"));

			itemRemoveFromFavorite.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Pref.get().removeActionToFavorite(value.getName());
					saveCategoryListState();
					updateCategoryList("");
				}
			});
			popup.getItems().add(itemRemoveFromFavorite);
		} else {
			MenuItem itemExportPage = new MenuItem();
			itemExportPage.setText(Messages.getString("Favorites.add_to_favorites"));

			itemExportPage.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Pref.get().addActionToFavorite(value.getName());
					saveCategoryListState();
					updateCategoryList("");
				}
			});
			popup.getItems().add(itemExportPage);
		}

		// The menu is shown over the parent stage at the mouse pointer's screen position.
		popup.show(parent, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
	}

	/**
	 * Switches to another list type and rebuilds with the current search text. It reads
	 * searchField, which is null for the WebView type.
	 */
	public void reloadWithNewActionListType(int newType) {
		actionListType = newType;
		updateCategoryList(searchField.getText());
	}

	public void save() {
		// Expansion state is stored only while ActionManagerV2's setting-tree flag is false.
		if (ActionManagerV2.get().getSettingTree().get() == false) {
			saveCategoryListState();
		}
	}
	
	/**
	 * One handler receives all mouse events on the panel and keeps its state across them. Moving
	 * within 4 px of the right edge turns on the resize cursor, and dragging with that cursor
	 * changes the width. Releasing the mouse stores the width for the screen id and reports it to
	 * the listener.
	 */
	private EventHandler<MouseEvent> resizeListener = new EventHandler<MouseEvent>() {
		
		private Cursor cursorEvent = Cursor.DEFAULT;
		private double startWidth = 0;
		private double lastMousePositionX = 0;
		private double mouseDeltaX = 0;
		
		@Override
		public void handle(MouseEvent mouseEvent) {
			EventType<? extends MouseEvent> mouseEventType = mouseEvent.getEventType();
			// Mouse x in the panel's own coordinates; the right-edge test compares it with
			// getWidth().
			double mouseEventX = mouseEvent.getSceneX() - localToScene(getBoundsInLocal()).getMinX();
			double sceneWidth = getWidth();
			
			// The delta is taken from the previous event of any type handled here, so the first
			// drag step measures from the last move or press position.
			mouseDeltaX   = -(lastMousePositionX - mouseEvent.getScreenX());
			lastMousePositionX = mouseEvent.getScreenX();
			
			if (MouseEvent.MOUSE_MOVED.equals(mouseEventType)) {
				if (mouseEventX > (sceneWidth - 4)) {
					cursorEvent = Cursor.E_RESIZE;
				} else {
					cursorEvent = Cursor.DEFAULT;					
				}								
				ActionCategoryControl.this.setCursor(cursorEvent);
			} else if (MouseEvent.MOUSE_EXITED.equals(mouseEventType) || MouseEvent.MOUSE_EXITED_TARGET.equals(mouseEventType)) {
				ActionCategoryControl.this.setCursor(Cursor.DEFAULT);
			} else if (MouseEvent.MOUSE_PRESSED.equals(mouseEventType)) {
				startWidth = getWidth();
			} else if (MouseEvent.MOUSE_DRAGGED.equals(mouseEventType)) {
				// Both tests together only mean the cursor is the east-resize cursor.
				if (!Cursor.DEFAULT.equals(cursorEvent) && Cursor.E_RESIZE.equals(cursorEvent)) {
					resizeEast();
				}				
			} else if (MouseEvent.MOUSE_RELEASED.equals(mouseEventType)) {
				// Runs on every release, even without a drag; the width stored then is the one
				// read at press time.
				Pref.get().setCategoryWidth(screenId, (int)startWidth);
				if (listener!=null)
					listener.onResized((int)startWidth);
			}
		}
		
		private void resizeEast() {
			// Example: with startWidth 300 and a drag step of +20, the width becomes 320. A step
			// that would reach 700 is clamped to 600, and one below 250 is clamped to 250.
			startWidth += mouseDeltaX;
			startWidth = Tools.minmax(MIN_WIDTH,startWidth,MAX_WIDTH);
			ActionCategoryControl.this.setMaxWidth(startWidth);
			ActionCategoryControl.this.setMinWidth(startWidth);
			ActionCategoryControl.this.setPrefWidth(startWidth);
		}
	};
	
	private void addResizeAbility(int screenId) {
		// The stored width for this screen id sets the initial exact width; the handlers below
		// make it changeable by dragging.
		int width = Pref.get().getCategoryWidth(screenId);
		JavaFXUtils.setNodeExactWidth(this,  width);
		addEventHandler(MouseEvent.MOUSE_MOVED, resizeListener);
		addEventHandler(MouseEvent.MOUSE_PRESSED, resizeListener);
		addEventHandler(MouseEvent.MOUSE_DRAGGED, resizeListener);
		addEventHandler(MouseEvent.MOUSE_EXITED, resizeListener);
		addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, resizeListener);
		addEventHandler(MouseEvent.MOUSE_RELEASED, resizeListener);			
	}

	public void setSearch(String currentSearchQuery) {
		// Deferred to the FX thread. The null check covers the WebView panel; setting the text
		// fires the search listener, which rebuilds the tree.
		Platform.runLater(()-> {
			if (searchField != null) {
				searchField.setText(currentSearchQuery);				
			}
		});
	}

	public TextField getSearchField() {
		return searchField;
	}

	/**
	 * Depth-first search for the first leaf under base, skipping top-level children whose name
	 * matches an exclusion (ignoring case). The recursive call passes no exclusions, so they only
	 * apply at the first level. Returns null when no leaf is found.
	 */
	private TreeItem<ActionInfo> getFirstLeaf(TreeItem<ActionInfo> base, String... exclusions) {
		TreeItem<ActionInfo> result = null;
		
		for (TreeItem<ActionInfo> n : base.getChildren()) {
			
			boolean isAllowed = true;
			for (String exclusion : exclusions) {
				if (exclusion.equalsIgnoreCase(n.getValue().getName())) {
					isAllowed = false;
				}
			}
			if (isAllowed) {
				if (n.isLeaf()) {
					result = n;
					break;
				} else {
					result = getFirstLeaf(n);
					if (result != null) 
						return result;
				}
			}			
		}
		return result;
	}
	
	/*
	 * Selects the first action leaf outside the favorites category.
	 */
	public void addTopResult() {
		// The favorites category is skipped by its localized name, so the top result comes from
		// the regular categories. Only a real action leaf is reported.
		TreeItem<ActionInfo> item = getFirstLeaf(rootNode, Messages.getString("ActionCat.favorites"));
		if (item != null && item.getValue().isCatNode() == false && item.getValue().isCollectionNode() == false) {
			if (listener!=null)
				listener.onItemSelected(item.getValue());								
		}						
	}
}
