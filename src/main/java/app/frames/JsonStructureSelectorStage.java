/*
 * Shows an undecorated popup that turns a JSON description of a data structure into a tree and
 * returns the dotted path of the leaf the user clicks. The constructor stores sizes, colours and
 * the structure, then builds a title box above the tree. createPageTree rebuilds rootNode from
 * dataStructure through the recursive addContent, and the cell factory gives array rows an
 * editable index field. A single click on a leaf walks up the parents to build the path, hands it
 * to the OnJsonSelectedListener and closes the stage, while losing focus only hides it without a
 * callback.
 */
package app.frames;

import app.core.objects.JsonDataStructureListObject;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonStructureSelectorStage extends Stage {
    /**
     * Invisible root that holds the top-level entries; it has no value and is replaced each time
     * createPageTree runs.
     */
    protected TreeItem<JsonDataStructureListObject> rootNode;

    protected TreeView<JsonDataStructureListObject> treeView;


    /**
     * Pixel height shared by the title box and subtracted from the stage height to size the tree
     * container, so the two fill the stage together.
     */
    private final int TITLE_HEIGHT = 72;


    private int width = 300;
    private int height = 300;
    private OnJsonSelectedListener listener;

    /**
     * Used for the title box background and border, and passed to the tree as the lightColor and
     * darkColor style variables.
     */
    private String colorLight = "#444444";
    private String colorDark = "#2a2a2a";

    private boolean includeLocalStates = false;

    /**
     * JSON read by addContent; its own node is processed too, so the top level must have type arr
     * or leaf for anything to appear.
     */
    private JSONObject dataStructure = null;

    public JsonStructureSelectorStage(int width, int height, String lightColorHex, String darkColorHex, JSONObject structure, OnJsonSelectedListener listener) {

        this.width = width;
        this.height = height;
        this.listener = listener;
        this.colorLight = lightColorHex;
        this.colorDark = darkColorHex;
        this.dataStructure = structure;

        // With no window decorations there is no native close button, so the stage goes away
        // through focus loss or a selection.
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


        // Close the stage as soon as it loses focus
        focusedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> ov,
                                Boolean wasFocused, Boolean isFocused) {
                // The first parameter holds the previous focus value, so true here means focus has
                // just been lost.
                if(wasFocused) {
                    tryClose();
                }
            }
        });
    }

    /**
     * Defers hide to a later run on the FX thread, so the stage is not hidden while the focus
     * change is still being delivered.
     */
    protected void tryClose() {
        Platform.runLater(() -> {
            hide();
        });
    }

    private Node getPageTree() {
        VBox container = new VBox();

        // Example: a 300 by 300 stage gives the tree container 300 by 228.
        JavaFXUtils.setControlSize(container, width, height - TITLE_HEIGHT);

        createPageTree();

        if(treeView == null) {
            treeView = new TreeView<>(rootNode);
        }

        treeView.setShowRoot(false);
        // A large preferred height lets the tree grow to fill the container's height.
        treeView.setPrefHeight(5000);

        // Cells are reused, so each update rebuilds the graphic from scratch: array rows get an
        // icon, a label, an index field and the title, object rows get a folder icon, and leaf
        // rows get plain text.
        treeView.setCellFactory(param -> new TreeCell<JsonDataStructureListObject>() {
            @Override
            public void updateItem(JsonDataStructureListObject item, boolean empty) {
                super.updateItem(item, empty);

                // Empty cells must clear both text and graphic, or a reused cell would keep
                // showing an earlier row.
                if (empty) {
                    setText("");
                    setGraphic(null);
                } else {

                    if(item.isArray()) {
                        HBox container = new HBox();

                        container.getChildren().add(new ImageView(ImagePool.get().getImage("ic_array_20.png", 20,20)));
                        Label lbl = new Label(Messages.getString("General.object"));
                        lbl.setStyle("-fx-text-fill: #ffffff;  ");
                        container.getChildren().add(lbl);
                        HBox.setMargin(lbl, new Insets(3,0,0,4));

                        TextField indexField = new TextField();
                        indexField.setMinWidth(40);
                        indexField.setPrefWidth(40);
                        // Consuming the request suppresses the text field's default context menu.
                        indexField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, (event) -> {
                            event.consume();
                        });
                        // Writes the typed index straight into the row object, which the click
                        // handler reads later; "3" stores 3, while text that does not parse, such
                        // as "abc", stores 0.
                        indexField.textProperty().addListener((observable, oldValue, newValue) -> {
                            if(oldValue.equalsIgnoreCase(newValue) == false) {

                                int indx = 0;
                                try {
                                    indx = Integer.parseInt(newValue.trim());
                                }catch(Exception e) {
                                    // invalid input falls back to index 0
                                }
                                item.setUserValueArrayIndex(indx);
                            }
                        });

                        // This runs after the listener is attached, so showing the current index
                        // also passes through the listener and writes the same value back.
                        indexField.setText("" + item.getUserValueArrayIndex());
                        container.getChildren().add(indexField);
                        HBox.setMargin(indexField, new Insets(0,0,0,4));

                        Label lbl2 = new Label(Messages.getString("General.from") + " " + item.getTitle());
                        lbl2.setStyle("-fx-text-fill: #ffffff;  ");
                        container.getChildren().add(lbl2);
                        HBox.setMargin(lbl2, new Insets(3,0,0,4));
                        setGraphic(container);
                        setText("");
                    }else if(item.isObject()) {
                        setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20,20)));
                        setText(item.getTitle());
                    }else {
                        setGraphic(null);
                        setText(item.getTitle());
                    }



                }
            }
        });

        // Only single clicks build a path; when nothing is selected or the selected row is not a
        // leaf, the event is consumed and ignored.
        treeView.setOnMouseClicked((Event event) -> {
            if(((MouseEvent)event).getClickCount() == 1) {
                boolean isComplete = true;
                StringBuilder fullPath = new StringBuilder();

                TreeItem<JsonDataStructureListObject> selectedItem = treeView.getSelectionModel().getSelectedItem();
                if(selectedItem == null) {
                    event.consume();
                    return;
                }

                if(selectedItem.getValue() != null  && selectedItem.getValue().isLeaf() == false) {
                    event.consume();
                    return;
                }

                // Build the path from the selected leaf up to the root
                while(selectedItem != null) {
                    if(selectedItem instanceof TreeItem) {
                        if(selectedItem.getValue() != null) {
                            JsonDataStructureListObject item = selectedItem.getValue();
                            if(item.isArray()) {
                                int indx = 0;
                                // Only positive indexes are used; zero or a negative value becomes
                                // [0].
                                if(item.getUserValueArrayIndex() > 0) {
                                    indx = item.getUserValueArrayIndex();
                                }

                                fullPath.insert(0, item.getKey() + "[" + indx + "].");
                            }else if(item.isObject()) {
                                fullPath.insert(0, item.getKey() + ".");
                            }else if(item.isLeaf()) {
                                fullPath.insert(0, item.getKey());
                            }

                        }
                    }
                    selectedItem = selectedItem.getParent();
                }

                if(listener != null) {
                    listener.onSelected(fullPath.toString());
                }

                treeView.getSelectionModel().clearSelection();

                // Closes directly, unlike the deferred hide in tryClose.
                this.close();
            }

        });

        container.getChildren().add(treeView);
        return container;
    }



    private Node getTitleBox(int width) {
        HBox container = new HBox();
        JavaFXUtils.setNodeExactHeight(container, TITLE_HEIGHT);
        // The light colour fills the title area and the dark colour draws a one-pixel bottom
        // border that separates it from the tree.
        container.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
            "-fx-background-insets: 0, 1, 2;" +

            "-fx-background-color: " + colorLight + ";"
            + "-fx-border-color: " + colorDark + ";"
            + "-fx-border-width: 0px 0px 1px 0px;"
            + "-fx-border-style: hidden hidden solid hidden;"
        );

        Label lbl = new Label(Messages.getString("JsonSelector.tree_structure_explanation"));
        // Mnemonic parsing is off, so underscores in the translated text show literally.
        lbl.setMnemonicParsing(false);
        lbl.setWrapText(true);
        lbl.setStyle("-fx-text-fill:white;");
        HBox.setMargin(lbl, new Insets(10,10,10,10));
        container.getChildren().add(lbl);

        return container;
    }


    private void createPageTree() {
        // Clears the old root's children before it is replaced, so rebuilding leaves none of the
        // old items attached to it.
        if(rootNode != null) {
            rootNode.getChildren().clear();
        }

        rootNode = new TreeItem<>();

        if(treeView == null) {
            treeView = new TreeView<>(rootNode);
        }

        treeView.getStyleClass().add("ColorizedTreeView");
        // Passes the two colours as looked-up CSS variables for the ColorizedTreeView style class.
        treeView.setStyle("lightColor: " + colorLight + "; darkColor: " + colorDark + ";");
        rootNode.setExpanded(true);

        addContent(rootNode, dataStructure);

        if(treeView != null) {
            treeView.setRoot(rootNode);
        }

    }

    /**
     * Adds one tree item for json under parent and recurses into the children of arrays. Only the
     * types arr and leaf produce items; any other or missing type adds nothing, and its children
     * are skipped.
     */
    private void addContent(TreeItem<JsonDataStructureListObject> parent, JSONObject json) {
        String type = json.optString("type");
        String title = json.optString("title");
        String key = json.optString("key");

        JSONArray children = json.optJSONArray("children");

        switch(type) {
            case "arr":
                // An array with no children is dropped entirely, so empty arrays never appear in
                // the tree.
                if(children == null || children.length() <= 0) {
                    break;
                }
                JsonDataStructureListObject obj = new JsonDataStructureListObject(JsonDataStructureListObject.TYPE_ARRAY, key, title);
                TreeItem<JsonDataStructureListObject> treeItem = new TreeItem<>(obj);
                treeItem.setExpanded(true);
                parent.getChildren().add(treeItem);

                // Children are added beneath the new array item in the JSON array's order.
                for(int i=0;i<children.length();i++) {
                    addContent(treeItem, children.optJSONObject(i));
                }
                break;

            case "leaf":
                obj = new JsonDataStructureListObject(JsonDataStructureListObject.TYPE_LEAF, key, title);
                treeItem = new TreeItem<>(obj);
                treeItem.setExpanded(true);
                parent.getChildren().add(treeItem);
                break;
        }

    }



    /**
     * Receives the dotted path, such as items[2].name, built on a leaf click; it is not called
     * when the stage only loses focus.
     */
    public interface OnJsonSelectedListener {
        void onSelected(String path);
    }
}
