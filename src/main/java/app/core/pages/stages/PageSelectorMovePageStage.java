/*
 * Lets the user pick a destination folder for a page move and reports its path to a listener. The
 * constructor builds a folder tree from PageManager's root folder, above Cancel and Move buttons.
 * Clicking a folder row stores its path in selectedPath, clicking the root row resets it to empty,
 * and Move passes whatever is stored. Losing focus closes the stage without calling either
 * callback.
 */
package app.core.pages.stages;

import app.core.pages.PageListItem;
import app.core.pages.PageManager;
import app.core.pages.PagesFolder;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PageSelectorMovePageStage extends Stage {
		
		/**
		 * Its value is null; FolderTreeCell shows such an item as Root, and the click handler
		 * treats it as the root choice.
		 */
		protected TreeItem<PageListItem> rootNode;
		protected TreeView<PageListItem> treeView;
		
		private final int DEFAULT_MARGIN = 10;
		
		private int width = 300;
		private int height = 300;
		
		private OnMoveRequestResult listener;
		
		/**
		 * Empty means the root folder; it is also the value sent if the user presses Move without
		 * clicking anything.
		 */
		private String selectedPath = "";
		
		public PageSelectorMovePageStage(int width, int height, OnMoveRequestResult listener) {
			this.width = width;
			this.height = height;
			
			this.listener = listener;
			
			initStyle(StageStyle.UNDECORATED);
			
			// Main container
			StackPane stageContainer = new StackPane();
			JavaFXUtils.applyBaseStyling(stageContainer, this);
			
			// Root
			BorderPane root = new BorderPane();
			
			root.setTop(getOptions());
			root.setBottom(getActions());
			
			stageContainer.getChildren().add(root);
			
			Scene scene = new Scene(stageContainer, width, height);
			scene.setFill(Color.valueOf("#1e1e1e")); //$NON-NLS-1$
			setScene(scene);
			
			focusedProperty().addListener(new ChangeListener<Boolean>() {
		        @Override
		        public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
		            if (wasFocused) {
		                close();
		            }
		        }
		    });
		}

		private VBox getOptions() {
			VBox container = new VBox();
			// Example: height 300 leaves 250 pixels for the label and tree, and the rest holds the
			// action row.
			JavaFXUtils.setNodeExactHeight(container, height - 50);
			
			addLabel(container, Messages.getString("PageSelector.select_move_folder"));
			
			addFolderTree(container);
			
			return container;
		}
		
		private Label addLabel(VBox parent, String lblText) {
			Label lbl = new Label(lblText);
			lbl.setStyle("-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
			VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
			parent.getChildren().add(lbl);
			return lbl;
		}
		
		private void addFolderTree(VBox container) {
			
			// Clearing the old root's children and building a new root makes a repeated call show
			// a fresh tree; the TreeView itself is created only once and is given the new root.
			if (rootNode != null) {
				rootNode.getChildren().clear();
			}
			
			rootNode = new TreeItem<PageListItem>();
			rootNode.setExpanded(true);
			
			if (treeView == null) {
				treeView = new TreeView<PageListItem>(rootNode);
				treeView.getStyleClass().add("SelectableTreeView");
			}
			
			if (treeView != null) {
				PagesFolder root = PageManager.get().getRootFolder();
				
				rootNode.getChildren().addAll(root.getFolderListTreeNodes());	
				treeView.setRoot(rootNode);
				
			}
			
			treeView.setShowRoot(true);
			VBox.setVgrow(treeView, Priority.ALWAYS);
			VBox.setMargin(treeView, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
			
			// Set cell factory
					treeView.setCellFactory((TreeView<PageListItem> param) -> {
			            // Every cell gets a reference back to this stage.
			            return new FolderTreeCell(PageSelectorMovePageStage.this);
			        });
					
					treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
					    @Override public void handle(MouseEvent mouseEvent) { 
					        Node node = mouseEvent.getPickResult().getIntersectedNode(); 
					        if (mouseEvent.getClickCount() == 1) {
					          
					          // Only clicks on a row's text, or on a cell with non-blank text,
					          // count, so clicks on empty space below the items keep the previous
					          // path.
					          if (node instanceof Text || 
					        		  (node instanceof TreeCell && ((TreeCell) node).getText() != null && !((TreeCell) node).getText().trim().isEmpty())) {
					        	  
					        	  TreeItem<PageListItem> item = treeView.getSelectionModel().getSelectedItem();
					        	  
					        	  if (item != null) {
					        		  // The else branch is reached for the root item, whose value
					        		  // is null.
					        		  if (item != null && item.getValue() != null) {
					        			  System.out.println("Clicked on: " + (item.getValue().getName()) + " | is folder? : " + item.getValue().isFolder());
					        			  
					        			  // Clicking a page row leaves selectedPath unchanged, so
					        			  // the last folder clicked stays the target.
					        			  if(item.getValue().isFolder()) {
					        				  selectedPath = item.getValue().getPath();
					        				  
					        				  treeView.getSelectionModel().select(item);
											}
					        		  } else {
					        			  // Root
					        			  System.out.println("Clicked on: ROOT");
					        			  
					        			  selectedPath = "";
					        		  }
					        	  }
					          }
					      }
					    }
					});
			
			container.getChildren().add(treeView);
		}
		
		private HBox getActions() {
			final int BUTTON_WIDTH = (int)(width * 0.35);
			// Same layout as the import stage: with width 300 and a 10-pixel margin, the buttons
			// are 105 pixels wide and the offset is 90 - 20 = 70.
			final int OFFSET = (int)(width * 0.3) - DEFAULT_MARGIN - DEFAULT_MARGIN;
			HBox container = new HBox();
			JavaFXUtils.setNodeExactWidth(container, width);
			
			// Cancel button
			Button btnCancel = new Button(Messages.getString("General_cancel")); //$NON-NLS-1$
			btnCancel.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			btnCancel.setOnAction(event -> {
				
				if (listener != null) {
					listener.onCancel();
				}
				
				close();
			});
			container.getChildren().add(btnCancel);
			JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
			HBox.setMargin(btnCancel, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, OFFSET));
			
			// Move button
			Button btnCreate = new Button(Messages.getString("General_move")); //$NON-NLS-1$
			btnCreate.setStyle("-fx-background-color: #708090;-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			btnCreate.setOnAction(event -> {
				System.out.println("***Moving***"); //$NON-NLS-1$
				System.out.println("Parent: " + selectedPath); //$NON-NLS-1$
				
				if (listener != null) {
					listener.onMoveFolderSelected(selectedPath);
				}
				
				// Finished
				close();
			});
			container.getChildren().add(btnCreate);
			JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
			HBox.setMargin(btnCreate, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, 0));
			

			return container;
		}
		
		/**
		 * onMoveFolderSelected receives the chosen folder path, or an empty string for the root.
		 */
		public interface OnMoveRequestResult {
			void onMoveFolderSelected(String path);
			void onCancel();
		}
	}
