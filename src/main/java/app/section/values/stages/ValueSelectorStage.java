/*
 * Shows an undecorated popup that lists ValueManager entries as a tree and reports the leaf the
 * user clicks to an OnPageSelectedListener, then closes. The constructor stores sizes, colours and
 * the include flag before building the title bar and the tree, because both builders read those
 * fields. Typing in the search field rebuilds the tree through createPageTree with the lower-cased
 * text. The two title buttons expand or collapse every folder. Losing window focus hides the
 * stage, so a click elsewhere dismisses it like a dropdown.
 */
package app.section.values.stages;

import app.frames.Messages;
import app.section.values.ValueManager;
import app.section.values.model.ValueStructureModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class ValueSelectorStage extends Stage {

	/**
	 * Called with the chosen leaf entry before the stage closes; folders never reach it.
	 */
	public interface OnPageSelectedListener {
		public void onSelected(ValueStructureModel model);
	}
	
	/**
	 * Hidden root of the current tree; it is replaced by a fresh item on every search, so read
	 * treeView.getRoot() instead of keeping a reference to it.
	 */
	protected TreeItem<ValueStructureModel> rootNode;
	protected TreeView<ValueStructureModel> treeView;
	/**
	 * Must match the exact height that getTitleBox gives the title bar, since the tree container
	 * gets the stage height minus this value; with the default 300 that leaves 264.
	 */
	private final int TITLE_HEIGHT = 36;
	private int width = 300;
	private int height = 300;
	private OnPageSelectedListener listener;
	private String colorLight = "#444444";
	private String colorDark = "#2a2a2a";
	/**
	 * Passed on to ValueManager.getTreeStructure on every rebuild; it is set from the
	 * constructor's includeSpecialPages argument.
	 */
	private boolean includeLocalStates = false;
	
	public ValueSelectorStage(int width, int height, String lightColorHex, String darkColorHex, boolean includeSpecialPages, OnPageSelectedListener listener) 
	{
		this.width = width;
		this.height = height;
		this.listener = listener;
		this.colorLight = lightColorHex;
		this.colorDark = darkColorHex;
		this.includeLocalStates = includeSpecialPages;
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		BorderPane root = new BorderPane();
		root.setTop(getTitleBox(width));
		root.setCenter(getPageTree());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#2a2a2a"));
		setScene(scene);
		
		// The listener receives the old and the new focus value; an old value of true means focus
		// was just lost, which triggers tryClose, while gaining focus does nothing.
		this.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
				System.err.println("Stage Focus Changed: " + wasFocused + " | " + isFocused);
				if (wasFocused) {
					tryClose();
				}
			}
		});

		this.onHiddenProperty().addListener((InvalidationListener) event -> 
			System.err.println("Stage hidden event: " + event.toString()));
	}
	
	/**
	 * Hiding is deferred with runLater so it runs after the current event, such as the
	 * focus-change notification, has finished rather than inside it.
	 */
	protected void tryClose() {
		Platform.runLater(() -> {
			this.hide();
		});
	}

	private Node getPageTree() {
		VBox container = new VBox();
		JavaFXUtils.setControlSize(container, width, height - TITLE_HEIGHT);
		createPageTree("");
		
		if(treeView == null)
			treeView = new TreeView<ValueStructureModel>(rootNode);
		treeView.setShowRoot(false);
		// A preferred height far above the container's size makes the tree take all the height the
		// VBox can give instead of sizing itself to its rows.
		treeView.setPrefHeight(5000);
		treeView.setCellFactory((TreeView<ValueStructureModel> tv) -> {
			return new TreeCell<ValueStructureModel>() {
				@Override
				public void updateItem(ValueStructureModel item, boolean empty) {
					// Cells are reused while scrolling, so empty cells must clear their text and
					// graphic or they would keep an earlier item's content.
					super.updateItem(item, empty);
					if(empty) {
						setText("");
						setGraphic(null);
					} else {
						if(item.isFolder()) {
							setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));

							setText(item.getName());
						} else {
							// Leaf rows show a 16 by 12 colour swatch from the state object's
							// colour, followed by its pretty name; without a state object the
							// swatch stays unstyled and the plain name is shown.
							HBox container = new HBox();

							HBox colorBox = new HBox();
							JavaFXUtils.setControlSize(colorBox, 16, 12);
							
							if(item.getStateObject() != null)
								colorBox.setStyle("-fx-background-color: "+ item.getStateObject().getColor() +"; -fx-background-radius: 2px;");
							HBox.setMargin(colorBox, new Insets(0,1,0,3));
							container.getChildren().add(colorBox);
							
							setGraphic(container);
							if(item.getStateObject() != null)
								setText(item.getStateObject().getPrettyName());
							else
								setText(item.getName()); 
						}
					}
					
				}
			};
		});
		
		treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
                // Only single clicks count, and only when they hit a text node or a cell with
                // non-blank text, so clicks on empty rows below the last item are ignored.
                if(mouseEvent.getClickCount() == 1) {
                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    if(node instanceof Text || (node instanceof TreeCell && ((TreeCell<?>) node).getText() != null && !((TreeCell<?>) node).getText().trim().isEmpty())) {
                    	TreeItem<ValueStructureModel> item = treeView.getSelectionModel().getSelectedItem();
                    	if(item != null) {
	                    	// A leaf is reported to the listener and closes the stage; a folder
	                    	// toggles its expanded state instead, so one click opens or shuts a
	                    	// category.
	                    	if(!item.getValue().isFolder()) {
	                    		if(listener != null)
	                    			listener.onSelected(item.getValue());
	                    		close();
	                    	} else {
	                    		if(item.getValue().isFolder()) {
	                    			item.setExpanded(!item.isExpanded());
	                    		}
	                    	}
	                    	// Clearing the selection leaves no highlighted row behind after a
	                    	// folder has been toggled.
	                    	treeView.getSelectionModel().clearSelection();
                    	}
                    }
                }
			}
		});
		
		container.getChildren().add(treeView);
		
		return container;
	}

	/**
	 * Creates and returns the UI of the title bar
	 * @param width the width of the main stage
	 * @return the title bar node
	 */
	private Node getTitleBox(int width) {
		int BUTTONSIZE = 24;
		
		HBox container = new HBox();
		JavaFXUtils.setNodeExactHeight(container, 36);
		
		container.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"+
							"-fx-background-insets: 0, 1, 2;"+
							"-fx-background-color: "+ colorLight +";"+
							"-fx-border-color: "+ colorDark +";"+
							"-fx-border-width: 0px 0px 1px 0px;"+
							"-fx-border-style: hidden hidden solid hidden;");
		
		TextField searchField = new TextField();
		// Leaves room for the two 24 pixel buttons and the 20 pixel margins on each side of the
		// field; for a width of 300 this gives 300 - 48 - 40 = 212.
		JavaFXUtils.setControlSize(searchField, width - (BUTTONSIZE * 2) - 40 ,26);
		// The prompt text receives the current state count from ValueManager as its message
		// argument.
		searchField.setPromptText(Messages.getString("ValueSelector.search_placeholder_label", "" + ValueManager.get().getStateCount()));
		
		searchField.setStyle("-fx-text-fill: #ffffff;"+
				"-fx-background-color: "+ colorDark +";"+
				"-fx-background-image:url('resources/bckup_view.png');"+
				"  -fx-background-repeat: no-repeat;"+
				"  -fx-background-position: 5 5;"+
				"-fx-background-radius: 10;"
			 + "-fx-padding: 0 10 0 30;"
			 + "-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);");
		
		// Every change of the text rebuilds the whole tree from ValueManager with the lower-cased
		// text as the search key.
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			createPageTree(newValue.toLowerCase());
		});
		
		HBox.setMargin(searchField, new Insets(5,20,0,20));
		container.getChildren().add(searchField);

		
		Button btnExpandCategories = new Button();
		btnExpandCategories.setStyle(
								"-fx-pref-height: 30px; "+
								"-fx-border: none;"+
								"-fx-border-width: 0;"+
								"-fx-pref-width: "+ BUTTONSIZE +"px;"+
								"-fx-pref-height: 34px;"+
								"-fx-background-radius: 0;"+
								"-fx-background-color: "+ colorLight +";"+
								"-fx-background-size: 16px 16px;"+

								"-fx-background-repeat: no-repeat;"+
								"-fx-background-position: center;"+
								"-fx-background-image: url('resources/icon_expand.png');");
		
		Tooltip tooltip = new Tooltip(Messages.getString("Tooltip.expand_categories"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnExpandCategories.setTooltip(tooltip);
		btnExpandCategories.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				// Works from the tree's current root, which createPageTree replaces on each
				// search, so the buttons always act on the rows that are shown now.
				setExpandedStateeAll(treeView.getRoot(), true);
			}
		});
		
		container.getChildren().add(btnExpandCategories);
		HBox.setMargin(btnExpandCategories, new Insets(0, 5, 0, 0));
		
		Button btnCollapseCategories = new Button();
		btnCollapseCategories.setStyle(
								"-fx-pref-height: 30px; "+
								"-fx-border: none;"+
								"-fx-border-width: 0;"+
								"-fx-pref-width: "+ BUTTONSIZE +"px;"+
								"-fx-pref-height: 34px;"+
								"-fx-background-radius: 0;"+
								"-fx-background-color: "+ colorLight +";"+
								"-fx-background-size: 16px 16px;"+
								"-fx-background-repeat: no-repeat;"+
								"-fx-background-position: center;"+
								"-fx-background-image: url('resources/icon_collapse.png');");
		
		tooltip = new Tooltip(Messages.getString("Tooltip.collapse_categories"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnCollapseCategories.setTooltip(tooltip);
		btnCollapseCategories.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				setExpandedStateeAll(treeView.getRoot(), false);
			}
		});

		HBox.setMargin(btnCollapseCategories, new Insets(0, 10, 0, 0));
		container.getChildren().add(btnCollapseCategories);
		
		return container;
	}
	
	/**
	 * Walks the tree depth first, setting each child's subtree before the child itself; the root's
	 * own state is left as it is, which has no visible effect because the root is not shown.
	 */
	private void setExpandedStateeAll(TreeItem<?> root, boolean toggle) {
		for (TreeItem<?> child : root.getChildren()) {
			setExpandedStateeAll(child, toggle);
			child.setExpanded(toggle);
		}
	}
	
	private void createPageTree(String searchKey) {
		
		System.err.println("Show Values list: " + searchKey);
		
		// The old root's children are cleared before a new root replaces it, so the previous items
		// are detached from that root.
		if(rootNode != null) // clear previous
			rootNode.getChildren().clear();
		
		rootNode = new TreeItem<ValueStructureModel>();
			
		if(treeView == null)
			treeView = new TreeView<ValueStructureModel>(rootNode);
		// Exposes the two colours as looked-up colours named lightColor and darkColor to styles
		// that target the ColorizedTreeView class.
		treeView.getStyleClass().add("ColorizedTreeView");
		treeView.setStyle("lightColor: "+ colorLight +"; darkColor: "+ colorDark +";");

		if(treeView != null) {
			rootNode.getChildren().addAll(ValueManager.get().getTreeStructure(searchKey, includeLocalStates));
			// Setting the new root swaps all displayed rows in one step.
			treeView.setRoot(rootNode);
		}
	}
}
