/*
 * Shows an undecorated popup where the user picks whether to create a page or a folder, chooses a
 * parent folder from a tree, and types a name. It then reports the choice through an
 * OnCreateRequestResult callback. The constructor builds the options pane (type buttons, folder
 * tree, name field) at the top and the Cancel/Add bar at the bottom, so nameField exists before
 * any Add click reads it. The button, tree-click and text listeners write the shared fields
 * selectedType, selectedPath and nameField, which the Add handler reads once to choose a callback.
 * The stage closes itself after Cancel, after a successful Add, or when it loses focus.
 */
package app.core.pages.stages;

import app.core.alert.TPAlertInfo;
import app.core.objects.MultiButtonBox;
import app.core.pages.PageListItem;
import app.core.pages.PageManager;
import app.core.pages.PagesFolder;
import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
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

public class PageSelectorAddStage extends Stage {

    /**
     * Top item of the folder tree. It is built with no value, which the tree cell renders as
     * "Root" and the click handler maps to an empty path.
     */
    protected TreeItem<PageListItem> rootNode;
    protected TreeView<PageListItem> treeView;

    /**
     * Gap in pixels on the sides and top of each row. Layouts subtract it twice from width so that
     * rows fit inside the stage.
     */
    private final int DEFAULT_MARGIN = 10;

    /**
     * Stage size defaults. The constructor overwrites them, and every layout width and height is
     * derived from them.
     */
    private int width = 300;
    private int height = 300; 

    private OnCreateRequestResult listener;
    private TextField nameField;

    /**
     * Type chosen with the type buttons. When Add is pressed, 0 means page and any other
     * non-negative value means folder.
     */
    private int selectedType = 0;
    /**
     * Path of the last folder clicked in the tree. Empty means the root, which is also the initial
     * selection.
     */
    private String selectedPath = "";
    private boolean alertShowing = false;

    /**
     * Receives the outcome: Cancel calls onCancel, and a valid Add calls one of the success
     * methods. Nothing is called when the stage closes by losing focus.
     */
    public interface OnCreateRequestResult {
        void onCancel();
        void onRequestPageSuccess(String name, String selectedPath);
        void onRequestFolderSuccess(String name, String selectedPath);
    }

    /**
     * Width, height and listener are stored before the panes are built, because getOptions and
     * getActions size their children from width and height.
     */
    public PageSelectorAddStage(int width, int height, OnCreateRequestResult listener ) {
        super();

        this.width = width;
        this.height = height;
        this.listener = listener;

        initStyle(StageStyle.UNDECORATED);
        
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        BorderPane root = new BorderPane();
        root.setTop( getOptions() );
        root.setBottom( getActions() );

        stageContainer.getChildren().add( root );

        Scene scene = new Scene(stageContainer, (double) width, (double) height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        // Close this stage if it loses focus
        focusedProperty().addListener(new ChangeListener<Boolean>(){
            // The first argument is the previous focus value. A true there means focus was just
            // lost, so the stage closes without calling the listener, unless the empty-name
            // alert is showing.
            public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
                if( wasFocused && !alertShowing ) {
                    close();
                }
            }
        });
    }

    private VBox getOptions() {

        VBox container = new VBox();
        // Leaves 50 pixels of the stage height for the action bar that the constructor places
        // below.
        JavaFXUtils.setNodeExactHeight(container, height - 50);

        // What to create
        addLabel(container, Messages.getString("PageSelector.create"));

        MultiButtonBox buttonBox = new MultiButtonBox(1, 0, Tools.createArrayList(Messages.getString("General.page"), Messages.getString("General.folder")), 
            width - DEFAULT_MARGIN - DEFAULT_MARGIN,
            new MultiButtonBox.MultiButtonChangeListener(){

                @Override
                public void onNewInt(int value, Button btn) {
                    // Stores the index for the Add handler, then highlights the pressed button
                    // through the MultiButtonBox that contains it.
                    selectedType = value;
                    
                    // Switch the selection.
                    Node parent = btn.getParent();
                    if( parent instanceof MultiButtonBox ) {
                        ((MultiButtonBox) parent).switchToIndex(value);
                    }
                }
            });
        buttonBox.switchToIndex(0); // Page
        container.getChildren().add(buttonBox);
        VBox.setMargin(buttonBox, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        // Location
        addLabel(container, Messages.getString("PageSelector.select_root_location"));
        // The tree sits between the location label and the name label, and its Vgrow of ALWAYS
        // lets it take the remaining height of the options pane.
        addFolderTree(container);

        // Name
        addLabel(container, Messages.getString("PageSelector.lbl_name"));
        nameField = new TextField();
        nameField.getStyleClass().add("StandardTextfield");

        // Input over 100 characters is rejected by restoring the previous text, and one kind of
        // forbidden character at a time is replaced with "_". Each setText fires this listener
        // again, so the remaining kinds are handled on later passes: text "a/b.c" becomes "a_b.c",
        // then "a_b_c".
        nameField.textProperty().addListener((observable, oldValue, newValue) -> {

            if( newValue.length() > 100 ) {
                nameField.setText( oldValue );
            }
            // create something new if what is given is not allowed
            else if( newValue.contains("\\") ) {
                nameField.setText( newValue.replace("\\", "_") );
            }
            else if( newValue.contains("/") ) {
                nameField.setText( newValue.replace("/", "_") );
            }
            else if( newValue.contains("<") ) {
                nameField.setText( newValue.replace("<", "_") );
            }
            else if( newValue.contains(">") ) {
                nameField.setText( newValue.replace(">", "_") );
            }
            else if( newValue.contains(".") ) {
                nameField.setText( newValue.replace(".", "_") );
            }
            else if( newValue.contains(",") ) {
                 nameField.setText( newValue.replace(",", "_") );   
            }
            else if( newValue.contains(";") ) {
                nameField.setText( newValue.replace(";", "_") );
            }
            else if( newValue.contains("'") ) {
                nameField.setText( newValue.replace("'", "_") );
                 
            }
            else if( newValue.contains("`") ) {
                nameField.setText( newValue.replace("`", "_") );
                
            }
            else if( newValue.contains("|") ) {
                nameField.setText( newValue.replace("|", "_") );
            }
        });
        JavaFXUtils.setNodeExactWidth(nameField, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
        container.getChildren().add(nameField);
        VBox.setMargin(nameField, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        return container;
    }

    private Label addLabel( VBox parent, String lblText ) {

        Label lbl = new Label(lblText);
        lbl.setStyle("-fx-text-fill: #ffffff;");
        JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
        VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
        parent.getChildren().add(lbl);
        return lbl;
    }

    private void addFolderTree( VBox container ) {

        // Dropping the old children lets this method run again without duplicating folders.
        if( rootNode != null ) {
            rootNode.getChildren().clear();
        }

        rootNode = new TreeItem<PageListItem>();
        rootNode.setExpanded(true);

        // The TreeView is created once and reused; a repeat call only replaces its root item.
        if( treeView == null ) {
            treeView = new TreeView(rootNode);
            treeView.getStyleClass().add("SelectableTreeView");
        }

        if( treeView != null ) {

            // Fills the tree with the nodes supplied by the page manager's root folder, under the
            // valueless root item.
            PagesFolder root = PageManager.get().getRootFolder();
            rootNode.getChildren().addAll(root.getFolderListTreeNodes());

            treeView.setRoot(rootNode);
        }

        // Show the root so user can select root.
        treeView.setShowRoot(true);
        // Index 0 is the shown root, so the initial selection agrees with the empty selectedPath.
        treeView.getSelectionModel().clearAndSelect(0);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        // Cells render the null root value as "Root" and give empty rows blank text, which the
        // click filter below relies on.
        treeView.setCellFactory((TreeView<PageListItem> p) -> new PageSelectorAddStageTreeCell(this));
        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {

                // detect single clicks
                if (mouseEvent.getClickCount() == 1) {

                    // jump through some hoops to try see if we did actually click on a non-empty treeitem.
                    Node node = mouseEvent.getPickResult().getIntersectedNode();

                    // Empty rows carry blank text, so clicks on them are ignored. Clicks on a
                    // label's Text node, or on a cell with visible text, count as item clicks.
                    if( node instanceof Text || ( node instanceof TreeCell && ((TreeCell)node).getText() != null && !((TreeCell)node).getText().trim().isEmpty() ) ) {

                        TreeItem<PageListItem> item = treeView.getSelectionModel().getSelectedItem();

                        if( item != null ) {

                            // A null value means the root item, which resets the path to empty.
                            if( item != null && item.getValue() != null ) {
                                
                                System.out.println("Clicked on: "+item.getValue().getName()+" | is folder? : "+item.getValue().isFolder());

                                // Only folders change selectedPath; clicking a non-folder item
                                // leaves the previous folder path in place.
                                if( item.getValue().isFolder() ) {
                                    selectedPath = item.getValue().getPath();
                                    treeView.getSelectionModel().select(item);
                                }
                            }
                            else {
                                System.out.println("Clicked on: ROOT");
                                selectedPath = ""; // root.
                            }
                        }

                    }
                }
                
            }
        });

        container.getChildren().add(treeView);
    }

    private HBox getActions() {

        // For width 300, each button is 105 wide and the Cancel left offset is 90 - 20 = 70, so 70
        // + 105 + 10 + 105 + 10 spans exactly 300.
        int BUTTON_WIDTH = (int) ( (double) width * 0.35);
        int OFFSET = (int) ( (double) width * 0.30) - DEFAULT_MARGIN - DEFAULT_MARGIN;

        HBox container = new HBox();
        JavaFXUtils.setNodeExactWidth(container, width);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setStyle("-fx-background-color: #333333;"+
                                           "-fx-text-fill: #ffffff;");
        // Notifies the listener before closing, so the caller learns that the dialog was
        // dismissed.
        btnCancel.setOnAction(event -> {

            if( listener != null ) {
                listener.onCancel();
            }
            close();
        });    
        container.getChildren().add(btnCancel);
        JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
        HBox.setMargin(btnCancel, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, OFFSET));

        Button btnCreate = new Button(Messages.getString("General_add"));
        btnCreate.setStyle("-fx-background-color: #708090;"+
                                           "-fx-text-fill: #ffffff;");
        btnCreate.setOnAction(event -> {
            
            String name = nameField.getText();
            // After the alert the stage stays open, so the user can type a name and press Add
            // again.
            if (Tools.isNullOrEmpty(name)) {
                alertShowing = true;
                new TPAlertInfo( Messages.getString("Pages.msg_cannot_add_page_title"),
                                 Messages.getString("Pages.msg_cannot_add_page_because_no_name_given_message")).showAwareAndWait();
                alertShowing = false;
                return;
            }
            else if( selectedType < 0 ) {
                return; // error
            }

            // selectedType 0 routes to the page callback and any other non-negative value to the
            // folder callback. Both receive the current selectedPath.
            if( listener != null ) {
                if( selectedType == 0 ) {
                    listener.onRequestPageSuccess(name, selectedPath);
                }
                else {
                    listener.onRequestFolderSuccess(name, selectedPath);
                }
            }

            close();
        });    
        container.getChildren().add(btnCreate);
        JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
        HBox.setMargin(btnCreate, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, 0));

        return container;
    }
}
