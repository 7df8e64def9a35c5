/*
 * Shows an undecorated window listing the page folder tree so the user can pick a folder to
 * delete, and reports the choice through OnDeleteFolderResult. The constructor builds the top area
 * (a label plus the tree) and the bottom button bar. Both are sized from the width and height it
 * stores first, so those fields must be set before the builders run. Clicking a folder row stores
 * its path in selectedPath, which the delete button later hands to the listener, while cancel
 * calls onCancel. The window closes itself after either button and whenever it loses focus.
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

public class PageSelectorRemoveFolderStage extends Stage {
    /**
     * Callback for the outcome; each button press calls at most one of these, and neither is
     * called when the window closes by losing focus.
     */
    public interface OnDeleteFolderResult {
        void onCancel();

        void onFolderSelected(String path);
    }

    //Common
    private final int DEFAULT_MARGIN = 10;
    /**
     * These defaults are overwritten by the constructor before any layout code reads them.
     */
    private int width = 300;
    private int height = 300;

    /**
     * May be null; both buttons check it before calling.
     */
    private OnDeleteFolderResult listener;

    //Folder tree
    protected TreeItem<PageListItem> rootNode;
    protected TreeView<PageListItem> treeView;

    //General
    private String selectedPath = "";

    public PageSelectorRemoveFolderStage(int width, int height, OnDeleteFolderResult listener) {
        this.width = width;
        this.height = height;
        this.listener = listener;

        initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        BorderPane root = new BorderPane();
        root.setTop(getOptions());
        root.setBottom(getActions());

        stageContainer.getChildren().add(root);

        Scene scene = new Scene(stageContainer, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));

        setScene(scene);

        //Closes when unfocus
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
                // The first Boolean is the previous focus value, so true here means the window has
                // just lost focus; it then closes without telling the listener.
                if (wasFocused) {
                    close();
                }
            }
        });
    }

    /*OPTIONS*/
    private VBox getOptions() {
        VBox container = new VBox();
        // Leaves 50 pixels below for the button bar; with height 300 this area is 250 tall.
        JavaFXUtils.setNodeExactHeight(container, height - 50);

        addLabel(container, Messages.getString("PageSelector.select_folder_to_delete"));

        addFolderTree(container);

        return container;
    }

    private Label addLabel(VBox parent, String lblText) {
        Label lbl = new Label(lblText);
        lbl.setStyle("-fx-text-fill: #ffffff;");
        {
            // Width minus both side margins, e.g. 300 - 10 - 10 = 280, so the label plus its
            // insets spans the window.
            JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
            VBox.setMargin(lbl, new Insets(10, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
        }
        parent.getChildren().add(lbl);

        return lbl;
    }

    //Folder tree
    private void addFolderTree(VBox container) {
        // Empties any earlier root before a fresh root replaces it, so a rebuild does not keep
        // stale entries.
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
            // Children come from the page manager's root folder. The root TreeItem itself has no
            // value, which the cell shows as Root and the click handler treats as clearing the
            // choice.
            rootNode.getChildren().addAll(root.getFolderListTreeNodes());
            treeView.setRoot(rootNode);
        }
        treeView.setShowRoot(true);

        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(10, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        // Each visible row is drawn by a FolderTreeCell, which gives empty rows blank text so the
        // click filter below ignores them.
        treeView.setCellFactory(param -> new FolderTreeCell(this));

        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 1) {
                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    // Accept clicks only on node cells, and not on empty spaces of the TreeView
                    if (node instanceof Text || (node instanceof TreeCell && ((TreeCell) node).getText() != null && !((TreeCell) node).getText().trim().isEmpty())) {
                        // Reads the selection model, which the click has already updated, rather
                        // than the picked node.
                        TreeItem<PageListItem> item = treeView.getSelectionModel().getSelectedItem();
                        if (item != null) {
                            if (item != null && item.getValue() != null) {
                                System.out.println("Clicked on: " + item.getValue().getName() + " | is folder? : " + item.getValue().isFolder());

                                // Clicks on non-folder items leave the previously chosen path in
                                // place.
                                if (item.getValue().isFolder()) {
                                    selectedPath = item.getValue().getPath();
                                    treeView.getSelectionModel().select(item);
                                }
                            } else {
                                // A null value marks the root item, so no folder is chosen.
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

    //Actions
    private HBox getActions() {
        // With width 300, each button is 105 wide and OFFSET is 90 - 20 = 70, so 70 + 105 + 10 +
        // 105 + 10 = 300 fills the bar exactly.
        int BUTTON_WIDTH = (int) (width * 0.35);
        int OFFSET = ((int) (width * 0.3)) - DEFAULT_MARGIN - DEFAULT_MARGIN;

        HBox container = new HBox();
        JavaFXUtils.setNodeExactWidth(container, width);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;");
        btnCancel.setOnAction((event) -> {
            if (listener != null) {
                listener.onCancel();
            }
            close();
        });
        container.getChildren().add(btnCancel);

        JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
        HBox.setMargin(btnCancel, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, OFFSET));


        Button btnCreate = new Button(Messages.getString("ActionsMenu_delete_action"));
        btnCreate.setStyle("-fx-background-color: #708090;-fx-text-fill: #ffffff;");
        btnCreate.setOnAction((event) -> {
            if (listener != null) {
                // Passes an empty string when no folder was clicked or when the root was clicked
                // last.
                listener.onFolderSelected(selectedPath);
            }
            close();
        });
        container.getChildren().add(btnCreate);

        JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
        HBox.setMargin(btnCreate, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, 0));

        return container;
    }

}
