/*
 * Shows an undecorated popup window that lists pages as a tree, with a search field that rebuilds
 * the tree on every keystroke and buttons to expand or collapse all folders. The constructor
 * builds the title bar and then the tree. getPageTree calls createPageTree to fill the shared
 * rootNode and treeView, then selects and reveals the entry matching the current page. A left
 * click on a page passes its path to the listener and closes the window. A right click opens a
 * context menu to rename, move or remove a page, or to remove a folder; the window closes itself
 * when it loses focus.
 */
package app.core.pages.stages;

import app.core.alert.TpPopup;
import app.core.alert.TpPopupYesNo;
import app.core.api.Api;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.localevents.HideBusyScreenMsg;
import app.core.localevents.ShowBusyScreenMsg;
import app.core.logging.Logger;
import app.core.objects.TemplatePage;
import app.core.pages.PageListItem;
import app.core.pages.PageManager;
import app.core.pages.PagesFolder;
import app.core.pages.PagesListTypeEnum;
import app.core.utilities.Pref;
import app.core.views.TpContextMenu;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.File;

import javafx.application.Platform;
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
import javafx.scene.input.MouseButton;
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

public class PageSelectorStage extends Stage {
    
	/**
	 * Invisible root of the tree; createPageTree replaces it with a new instance on every rebuild,
	 * so a reference held from an earlier rebuild no longer belongs to the view.
	 */
	protected TreeItem<PageListItem> rootNode;
	/**
	 * Created once, lazily, by whichever of createPageTree or getPageTree first finds it null;
	 * later rebuilds only swap its root.
	 */
	protected TreeView<PageListItem> treeView;
	/**
	 * Height of the title bar; the tree container gets the rest, e.g. 300 - 36 = 264 pixels.
	 */
	private final int TITLE_HEIGHT = 36;
	private int width =  300;
	private int height = 300;
    /**
     * Receives the chosen page path; the left-click handler checks it for null before calling.
     */
    OnPageSelectedListener listener;
	private String colorLight = "#444444";
	private String colorDark = "#2a2a2a";
	/**
	 * Set from pageType in the constructor; at most one of this and includeAnyPageWildCard is
	 * true, since they test different enum values.
	 */
	private boolean includeSpecialPages = false;
	private boolean includeAnyPageWildCard = false;
	/**
	 * Path of the page currently shown, used to preselect its entry and compared
	 * case-insensitively to decide whether a rename, move or remove must send the listener to a
	 * new path.
	 */
	String currentLoadedPagePath = "";
	
    public interface OnPageSelectedListener {
    	void onPagePathSelected(String selectedPagePath);
    }
    
    /**
     * Constructor
     * 
     * @param width               - width of the popup
     * @param height              - height of the popup
     * @param colorLightHex       - light color of the tree
     * @param colorDarkHex        - dark color of the tree
     * @param pageType            - type of pages
     * @param listener            - listener for page selection
     * @param currentPagePath     - path of last loaded page
     */
    public PageSelectorStage(int width, int height, String colorLightHex, String colorDarkHex, PagesListTypeEnum pageType, OnPageSelectedListener listener, String currentPagePath) {                
        // Fields are assigned before any UI is built because getTitleBox and getPageTree read the
        // size, colors, flags and current path.
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.colorLight = colorLightHex;
        this.colorDark = colorDarkHex;
        this.includeSpecialPages = (pageType == PagesListTypeEnum.VIEW_FOR_PAGES_AND_SPECIALS);
        this.includeAnyPageWildCard = (pageType == PagesListTypeEnum.VIEW_FOR_PAGES_AND_WILDCARD);
        this.currentLoadedPagePath = currentPagePath;
        // The stage style has to be set before the stage is first shown.
        initStyle(StageStyle.UNDECORATED);        
        
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        
        final BorderPane root = new BorderPane();                
        root.setTop(getTitleBox(width));
        root.setCenter(getPageTree());
        stageContainer.getChildren().add(root);
        
        Scene scene = new Scene(stageContainer, width, height);
        scene.setFill(Color.valueOf("#2a2a2a"));
        setScene(scene);

        // close when focus is lost
        this.focusedProperty().addListener(new javafx.beans.value.ChangeListener<Boolean>() {
			@Override
			public void changed(
				javafx.beans.value.ObservableValue<? extends Boolean> ov,
				Boolean wasFocused, 
				Boolean isFocused
			) {
				// The first Boolean is the old value, so true means the window had focus and has
				// just lost it.
				if (wasFocused) {
					close();
				}
			}
		});
    }
    
    // draw the page tree UI
    @SuppressWarnings("unchecked")
    private Node getPageTree() {
    	VBox container = new VBox();
    	JavaFXUtils.setControlSize(container, width, height - TITLE_HEIGHT);
		// At this point treeView is still null, so createPageTree creates it with the unfiltered
		// list and the check below only covers the case where it was not created.
		createPageTree("");
    	if (treeView == null) {
    		treeView = new TreeView<PageListItem>(rootNode);
        }
    	treeView.setShowRoot(false);
    	// A large preferred height lets the tree take all the vertical space the fixed-size
    	// container gives it.
    	treeView.setPrefHeight(5000);
		treeView.setCellFactory(param -> new TreeCell<PageListItem>() {
		    @Override
		    public void updateItem(PageListItem item, boolean empty) {
		        super.updateItem(item, empty);
		        // Cells are reused between rows, so an empty cell must drop the text and graphic
		        // left from its last item.
		        if (empty) {
		            setText("");
		            setGraphic(null);
		        } else {          
		        	if (item.isFolder()) {
		        		setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
		        	} else {
		        		// Pages get an icon only when shouldRenderIcon is true; folders always get
		        		// the folder icon.
		        		if (item.shouldRenderIcon()) {
		        			setGraphic(new ImageView(ImagePool.get().getImage("ic_page_light.png", 20, 20)));
		        		} else {
		        			setGraphic(null);
		        		}
		        	}
		        	setText(item.getName());
		        }
		    }
		});
		treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Only a click count of 1 is handled, so the second click of a double click is
				// ignored.
				if (mouseEvent.getClickCount() == 1) {
					Node node = mouseEvent.getPickResult().getIntersectedNode();
					// Acts only when the pick hits label text or a cell with non-blank text, so
					// clicks on empty rows, the disclosure arrow or the icon do nothing.
					if (node instanceof Text || (node instanceof TreeCell && (((TreeCell) node).getText() != null && !((TreeCell) node).getText().trim().isEmpty()))) {
						// Relies on the selection model having already selected the row under the
						// mouse by the time the click event arrives.
						TreeItem<PageListItem> item = treeView.getSelectionModel().getSelectedItem();
						if (item != null) {
							if (mouseEvent.getButton() == MouseButton.SECONDARY) {
								if (item.getValue().isFolder()) {
									showFolderPopupActions(item.getValue());
								} else {
					        		showPagePopupActions(item.getValue());
					        	}
							} else {
								// Any non-secondary button: a page is reported and the window
								// closes; a folder just toggles its expansion.
								if (!item.getValue().isFolder()) {
					        		if (listener != null) {
					        			listener.onPagePathSelected(item.getValue().getPath());
					        		}
					        		close();
					        	} else {
					        		item.setExpanded(!item.isExpanded());
					        	}
							}
							// Clearing the selection leaves no row highlighted after the action.
							treeView.getSelectionModel().clearSelection();
				        }
			        }
		        }
			}
		});

		container.getChildren().add(treeView);
		
		if (currentLoadedPagePath != null && !currentLoadedPagePath.isBlank()) {
			TreeItem<PageListItem> selectedItem = findItemByPath(rootNode, currentLoadedPagePath);
			if (selectedItem != null) {
				expandParents(selectedItem);
				treeView.getSelectionModel().select(selectedItem);
				// getRow gives a usable index only for an item whose ancestors are expanded, which
				// is why expandParents runs first.
				treeView.scrollTo(treeView.getRow(selectedItem));
			}
		}
		
		return container;
	}
    
    // find item by path, recursive
    private TreeItem<PageListItem> findItemByPath(TreeItem<PageListItem> rootItem, String path) {
	    // Depth-first search where the first match wins and the root's null value is skipped; the
	    // comparison is case-sensitive. The default-page entry sits first among the root's
	    // children, so when the current page is the default page, that entry is the one found.
	    if (rootItem.getValue() != null && rootItem.getValue().getPath().equals(path)) {
	        return rootItem;
	    }
	    for (TreeItem<PageListItem> child : rootItem.getChildren()) {
	        TreeItem<PageListItem> found = findItemByPath(child, path);
	        if (found != null) {
	            return found;
	        }
	    }
	    return null;
	}
	
	// expand parent nodes of the given item
    private void expandParents(TreeItem<?> item) {
	    // Walks up to the invisible root, expanding every ancestor so the item becomes visible.
	    TreeItem<?> parent = item.getParent();
	    while (parent != null) {
	        parent.setExpanded(true);
	        parent = parent.getParent();
	    }
	}

    // show context menu for page item
	protected void showPagePopupActions(PageListItem pageListItem) {
		// CREATE THE MENU
		new TpContextMenu()
		// RENAME PAGE
		.addItem(Messages.getString("MainFrame.MenuItem_rename_page"), (e) -> {
			// The base template page is recognised by its path suffix and cannot be renamed.
			if (!pageListItem.getPath().endsWith(Api.BASE_TEMPLATE_PATH)) {
				String oldPath = pageListItem.getPath();
				// Whether this is the current page is captured before renaming, since the path
				// changes afterwards.
				boolean isCurrent = currentLoadedPagePath != null && currentLoadedPagePath.equalsIgnoreCase(oldPath); 
				TemplatePage selectedPage = PageManager.get().getPage(oldPath);
				if (selectedPage != null) {
					// After a rename of the current page, the listener is called later on the FX
					// thread so the main view switches to the new path.
					selectedPage.askToRename(oldPath, (newPath) -> {
						if (isCurrent) {
							// select the renamed current page
				        	Platform.runLater(() -> listener.onPagePathSelected(newPath));
						}
					});
				} else {
					// old page name does not exist
					TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Pages.msg.page_cannot_be_renamed_because_it_does_not_exist"));
				}
			} else {
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_cannot_rename_default_page"));
			}
		})
		// MOVE PAGE
		.addItem(Messages.getString("MainFrame.MenuItem_move_page"), (e) -> {
			PageSelectorMovePageStage stage = new PageSelectorMovePageStage(300, 400, new PageSelectorMovePageStage.OnMoveRequestResult() {
				@Override
				public void onMoveFolderSelected(String toFolder) {
					String oldPath = pageListItem.getPath();
					boolean isCurrent = currentLoadedPagePath != null && currentLoadedPagePath.equalsIgnoreCase(oldPath); 
					// Builds the path the page would have in the target folder: toFolder, a
					// separator, the title derived from the old path, then ".tml". For example,
					// folder Sub and title Home give Sub + separator + Home.tml; if that equals
					// the old path the move is dropped.
					if (oldPath.equalsIgnoreCase(toFolder + File.separator + Tools.PagePathToPageTitle(oldPath) + ".tml")) {
						Logger.get().logError("Pages", "Moving a page to same location does not make sense. Action aborted.");
						return;
					}

					TemplatePage selectedPage = PageManager.get().getPage(oldPath);
					selectedPage.moveToFolder(toFolder);
					String newPath = selectedPage.getPath();
					// References are updated and the page list is reloaded only when the path
					// actually changed. The listener is redirected if this was the current page;
					// otherwise an info message is shown.
					if (!oldPath.equalsIgnoreCase(newPath)) {
						PageManager.get().changePagePathReference(oldPath, newPath);
						PageManager.get().load();	
						if (newPath != null && !newPath.isEmpty() && isCurrent) {
							Platform.runLater(() -> PageSelectorStage.this.listener.onPagePathSelected(newPath));
						} else {
							TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("Pages.msg.folder_has_been_moved"));
						}
					}
				}
				@Override
				public void onCancel() {}
			});
			// Places the move dialog near the mouse, offset 100 pixels left and 50 up.
			stage.setX(MouseUtils.getPosXIncorrect() - 100);
			stage.setY(MouseUtils.getPosYIncorrect() - 50);
			stage.initOwner(MainStage.ref);
			stage.show();
		}) 
		.addSeparator()
		// REMOVE PAGE
		.addItem(Messages.getString("General.remove"), (e) -> {
			new TpPopupYesNo(
				MainStage.ref, 
				Messages.getString("Pages.msg.remove_page_title"), 
				Messages.getString("Pages.msg.remove_page_body", pageListItem.getName()), 
				() -> {
					if (!pageListItem.getPath().endsWith(Api.BASE_TEMPLATE_PATH)) {
						// The item path is appended directly to the pages directory without adding
						// a separator.
						File newPage = new File(Api.getPagesDir() + pageListItem.getPath());
						if (newPage.exists()) {
							// The busy screen is shown here and hidden only on the FX thread after
							// the background work finishes.
							PubSub.get().post(new ShowBusyScreenMsg("Deleting Page..."));
							// Work runs off the FX thread in this order: remove the icons, drop
							// the path references, clear the page name on connections, delete the
							// file, then reload the list, all before the UI callback.
							final Thread t = new Thread(() -> {
								
								TemplatePage pageToRemove = PageManager.get().getPage(pageListItem.getPath());
								if (pageToRemove != null) {
									// remove all icons of this page
									pageToRemove.removeAllIcons();
								}
								// remove page path references
								PageManager.get().removePagePathReference(pageListItem.getPath());
								// clear the page name on the connections
								MultiConnectionManager.get().renameFreePage(pageListItem.getPath(), "");
								// remove the page from disk
								newPage.delete();								
								// reload the page list
								PageManager.get().load();
								// pre-get default page
								String defPage = Pref.get().getDefaultPage();
								// A null or blank preference falls back to the base template path.
								if (defPage == null || defPage.trim().isEmpty()) {
									defPage = Api.BASE_TEMPLATE_PATH;
								}
								// An effectively final copy is needed so the lambda below can
								// capture it.
								final String defaultPage = defPage;
								// listener to jump to default page, if current loaded page is the same as the one removed								
								Platform.runLater(()-> {
									// The listener is sent to the default page only when the
									// removed page is the one currently shown.
									if (currentLoadedPagePath != null && currentLoadedPagePath.equalsIgnoreCase(pageListItem.getPath())) {
						    			listener.onPagePathSelected(defaultPage);
									}
									// notify connections that the page is deleted
									MultiConnectionManager.get().notifyPageIsDeleted(pageListItem.getPath());
					    			PubSub.get().post(new HideBusyScreenMsg());
								});
							});
							t.start();
						} else {
							// The file is already gone from disk, so reloading the list is enough
							// to drop the stale entry.
							PageManager.get().load();
						}
					} else {
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_cannot_remove_default_page"));
					}
				},
				null
			).show();
		})
		.show(this);
	}

    // SHOW FOLDER CONTEXT MENU
	protected void showFolderPopupActions(PageListItem pageListItem) {
		// CREATE THE MENU
		new TpContextMenu()
		// REMOVE FOLDER
		.addItem(Messages.getString("General.remove"), (e) -> {
			new TpPopupYesNo(
				MainStage.ref, 
				Messages.getString("Pages.msg.remove_folder_title"), 
				Messages.getString("Pages.msg.remove_folder_body", pageListItem.getName()), 
				()-> {
					// A false result is shown with the error message for a folder that is not
					// empty.
					boolean isDelete = PageManager.get().tryRemoveFolder(pageListItem.getPath());
					if (isDelete) {
						TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("msg.folder_is_removed"));
					} else {
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("msg.folder_isnot_removed_is_not_empty"));
					}
				},
				null
			).show();
		})
		.show(this);
	}
    
    // draw the title with input search
    private Node getTitleBox(int width) {
    	final int BUTTONSIZE = 24;
		HBox container = new HBox();
		JavaFXUtils.setNodeExactHeight(container, TITLE_HEIGHT);
		container.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;-fx-background-insets: 0, 1, 2;-fx-background-color: "+colorLight+";-fx-border-color: "+colorDark+";-fx-border-width: 0px 0px 1px 0px;-fx-border-style: hidden hidden solid hidden;");
		
		TextField searchField = new TextField();
		// The search field fills the width left after both buttons and 40 pixels of margin, e.g.
		// 300 - 24 - 24 - 40 = 212.
		JavaFXUtils.setControlSize(searchField, width - BUTTONSIZE  - BUTTONSIZE - 40, 26);
		// The prompt text includes the total page count.
		searchField.setPromptText(Messages.getString("PageSelector.search_placeholder_label", "" + PageManager.get().getPageCount()));
		searchField.setStyle("-fx-text-fill: #ffffff;"+ 
			"-fx-background-color: "+colorDark+";"+
			"-fx-background-image:url('resources/bckup_view.png');  -fx-background-repeat: no-repeat;  -fx-background-position: 5 5;"+
			"-fx-background-radius: 10;-fx-padding: 0 10 0 30;-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);"
		);
		// Every text change rebuilds the whole tree, passing the filter in lower case.
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			this.createPageTree(newValue.toLowerCase());
		});
		
		HBox.setMargin(searchField, new Insets(5, 20, 0, 20));
		container.getChildren().add(searchField);
    	
    	// buttons
		Button btnExpandCategories = new Button();
    	btnExpandCategories.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: "+BUTTONSIZE+"px;-fx-pref-height: 34px;-fx-background-radius: 0;-fx-background-color: "+colorLight+";-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;"
    	+"-fx-background-image: url('resources/icon_expand.png');");
    	Tooltip tooltip = new Tooltip(Messages.getString("Tooltip.expand_categories"));
    	tooltip.setShowDelay(Duration.millis(1));
    	tooltip.setStyle("-fx-font-size: 12px;");
    	btnExpandCategories.setTooltip(tooltip);
    	btnExpandCategories.setOnAction(new EventHandler<ActionEvent>() {
    		@Override public void handle(ActionEvent e) {
    			// Expands every folder below the hidden root.
    			setExpandedStateeAll(treeView.getRoot(), true);
    		}
    	});
    	container.getChildren().add(btnExpandCategories);
    	HBox.setMargin(btnExpandCategories, new Insets(0, 5, 0, 0));

		Button btnCollapseCategories = new Button();
    	btnCollapseCategories.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: "+BUTTONSIZE+"px;-fx-pref-height: 34px;-fx-background-radius: 0;-fx-background-color: "+colorLight+";-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;"
    	+"-fx-background-image: url('resources/icon_collapse.png');");
    	tooltip = new Tooltip(Messages.getString("Tooltip.collapse_categories"));
    	tooltip.setShowDelay(Duration.millis(1));
    	tooltip.setStyle("-fx-font-size: 12px;");
    	btnCollapseCategories.setTooltip(tooltip);
    	btnCollapseCategories.setOnAction(new EventHandler<ActionEvent>() {
    		@Override public void handle(ActionEvent e) {
    			setExpandedStateeAll(treeView.getRoot(), false);
    		}
    	});

    	HBox.setMargin(btnCollapseCategories, new Insets(0, 10, 0, 0));
    	container.getChildren().add(btnCollapseCategories);
		
		return container;
	}
    
    // set expanded state of all tree nodes
    @SuppressWarnings("unchecked")
	private void setExpandedStateeAll(TreeItem<?> root, boolean toggle) {
    	// Depth-first: children are set before their parent; the root itself is left unchanged
    	// because it is hidden.
    	for (TreeItem<?> child : root.getChildren()) {
    		setExpandedStateeAll((TreeItem<?>) child, toggle);
    		child.setExpanded(toggle);
    	}
    }
    
    // reload pages in tree controlled by string filter in search bar
    @SuppressWarnings("unchecked")
    private void createPageTree(String searchStr) {
    	// The old root's children are cleared before the root is replaced, so they no longer hang
    	// off a root that is being discarded.
    	if (rootNode != null) {
    		rootNode.getChildren().clear();
        }
    	rootNode = new TreeItem<>();

    	if (treeView == null) {
    		treeView = new TreeView<PageListItem>(rootNode);
    	}
    	treeView.getStyleClass().add("ColorizedTreeView");
        // Colors are handed to the view as inline style values named lightColor and darkColor.
        treeView.setStyle("lightColor: "+colorLight+"; darkColor: "+colorDark+";");    	
        if (treeView != null) {
        	// default page on top
        	if (!Pref.get().getDefaultPage().contains("(main)") && !includeAnyPageWildCard) {
        		PageListItem pageListItem = new PageListItem();
        		pageListItem.setName(Messages.getString("General.label_page_set_as_default"));
        		pageListItem.setPath(Pref.get().getDefaultPage());
        		rootNode.getChildren().add(new TreeItem<>(pageListItem));
        	}
        	// if a list that allows the special page (Previous Page)
        	if (this.includeSpecialPages) {
        		PageListItem pageListItem = new PageListItem();
        		pageListItem.setName("(Previous Page)");
        		pageListItem.setPath("(Previous Page)");
        		// Kept when the search is empty or matches "(previous page)", e.g. "prev" keeps it
        		// and "home" hides it.
        		if ("(Previous Page)".toLowerCase().contains(searchStr) || searchStr.isEmpty()) {
    		    	rootNode.getChildren().add(new TreeItem<>(pageListItem));
        		}			        			
        	}
        	// if a list that allows any page (*)
        	if (this.includeAnyPageWildCard) {
        		PageListItem pageListItem = new PageListItem();
        		pageListItem.setName(Messages.getString("General.label_any_page"));
        		// The "*" entry is always added, whatever the search text.
        		pageListItem.setPath("*");
		    	rootNode.getChildren().add(new TreeItem<>(pageListItem));
        	}
        	// add user pages
        	PagesFolder root = PageManager.get().getRootFolder();
			// User pages and folders come from the root folder, filtered by the search text.
			rootNode.getChildren().addAll(root.getPageListTreeNodes(searchStr));
			// The root is set last, so the view shows the finished list.
			treeView.setRoot(rootNode);
        }            
    }
    
}
