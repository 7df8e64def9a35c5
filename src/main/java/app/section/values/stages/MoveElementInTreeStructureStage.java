/*
 * Shows an undecorated popup in which the user picks a destination folder from one of three folder
 * trees: values, events or flows, chosen by the type given to the constructor. It reports the pick
 * through a callback. The constructor builds a top area with a label and the chosen tree, and a
 * bottom row with Cancel and Move buttons. Single clicks on a tree row rebuild the shared
 * selectedPath field by joining the names of the clicked item and its ancestors with slashes. Move
 * hands that field to the listener, Cancel calls onCancel, and both then close the window; losing
 * focus only hides it, with no callback.
 */
package app.section.values.stages;

import app.core.flows.FlowStructureModel;
import app.frames.Messages;
import app.section.events.EventStructureModel;
import app.section.events.GlobalEventManager;
import app.section.flows.TemplateManager;
import app.section.values.ValueManager;
import app.section.values.model.ValueStructureModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.application.Platform;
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
import javafx.scene.image.ImageView;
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

public class MoveElementInTreeStructureStage extends Stage {
    /**
     * Selects which tree addFolderTree builds; a type other than these three matches no case, so
     * the window shows only the label and buttons.
     */
    public static final int TYPE_VALUE = 1;
    public static final int TYPE_EVENT = 2;
    public static final int TYPE_FLOW = 3;

    /**
     * Shared spacing for the label, tree and button insets, and subtracted from widths so children
     * fit inside the window.
     */
    private final int DEFAULT_MARGIN = 10;
    /**
     * Read only while the constructor builds the layout, so assigning width or height afterwards
     * does not resize the scene or the nodes already sized from them.
     */
    public int width = 400;
    public int height = 500;

    /**
     * Always overwritten by the constructor before any layout is built.
     */
    private int type = TYPE_VALUE;

    /**
     * May be null; both button handlers check it before calling.
     */
    private OnMoveRequestResult listener;
    /**
     * Empty until a non-root row is clicked, and reset to empty when the root row is clicked, so
     * pressing Move without a click reports the same empty path as choosing the root.
     */
    private String selectedPath = "";

    /**
     * The listener and type are assigned before getOptions runs, because addFolderTree reads type
     * to decide which tree to build.
     */
    public MoveElementInTreeStructureStage(int type, OnMoveRequestResult listener) {
        this.listener = listener;
        this.type = type;
        initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();

        JavaFXUtils.applyBaseStyling(stageContainer, this);

        BorderPane root = new BorderPane();

        root.setTop(getOptions());
        root.setBottom(getActions());

        stageContainer.getChildren().add(root);

        // The scene takes the window size from the width and height fields, which the child layout
        // also uses for its exact sizes.
        Scene scene = new Scene(stageContainer, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        // The second parameter is the previous focus value; since the listener
        // fires only on a change, true means the window has just lost focus.
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    ObservableValue<? extends Boolean> ov,
                    Boolean wasFocused,
                    Boolean isFocused) {

                if (wasFocused) {
                    tryClose();
                }
            }
        });

    }

    /**
     * Hiding is posted to the FX thread with runLater instead of done directly, so the
     * focus-change notification that triggers it finishes before the window goes away.
     */
    protected void tryClose() {
        Platform.runLater(() -> {
            hide();
        });
    }

    private VBox getOptions() {
        VBox container = new VBox();
        // Leaves 50 pixels below the tree area for the button row, so with the default height of
        // 500 the options area is 450 high.
        JavaFXUtils.setNodeExactHeight(container, height - 50);

        addLabel(container, Messages.getString("MoveToFolder.select_move_generic"));
        addFolderTree(container);

        return container;
    }

    private Label addLabel(VBox parent, String lblText) {
        Label lbl = new Label(lblText);
        lbl.setStyle("-fx-text-fill: #ffffff;");

        // With the default width the label is 400 - 10 - 10 = 380 wide, matching its left and
        // right margins.
        JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
        VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        parent.getChildren().add(lbl);

        return lbl;
    }

    /**
     * Exactly one tree is added for the three known types; the switch has no default branch.
     */
    private void addFolderTree(VBox container) {

        switch (type) {
            case TYPE_VALUE: {
                container.getChildren().add(getTreeForValues());
                break;
            }
            case TYPE_EVENT: {
                container.getChildren().add(getTreeForEvents());
                break;
            }
            case TYPE_FLOW: {
                container.getChildren().add(getTreeForFlows());
                break;
            }
        }
    }

    /**
     * The tree root is a synthetic TreeItem with a null value, shown as "Root" so the top level
     * itself can be chosen as a destination. The folder nodes under it come from the event
     * manager's root model.
     */
    private Node getTreeForEvents() {
        TreeItem<EventStructureModel> rootNode = new TreeItem<>();
        rootNode.setExpanded(true);

        TreeView<EventStructureModel> treeView = new TreeView<EventStructureModel>();
        treeView.getStyleClass().add("SelectableTreeView");

        EventStructureModel root = GlobalEventManager.get().getRoot();

        rootNode.getChildren().addAll(root.getFolderListTreeNodes());
        treeView.setRoot(rootNode);

        treeView.setShowRoot(true);

        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        // Empty cells clear both text and graphic because cells are reused while scrolling. A
        // non-empty cell with a null item can only be the synthetic root.
        treeView.setCellFactory(param -> new TreeCell<EventStructureModel>() {
            @Override
            public void updateItem(EventStructureModel item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setText("");
                    setGraphic(null);
                } else {
                    if (item == null) {
                        setText("Root");
                    } else {
                        if (item.isFolder()) {
                            // Image for folder only.
                            setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
                        }
                        setText(item.getName());
                    }

                }
            }
        });

        // Reacts only to single clicks that land on a row's text or on a cell with non-blank text,
        // so clicks on blank space below the rows leave selectedPath unchanged. The row is read
        // from the selection model, which the click has already updated.
        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 1) {
                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    if ((node instanceof Text)
                            || ((node instanceof TreeCell) && (((TreeCell) node).getText() != null)
                            && !((TreeCell) node).getText().trim().isEmpty())) {

                        TreeItem<EventStructureModel> item = treeView.getSelectionModel().getSelectedItem();
                        if (item != null) {
                            // Only the synthetic root has a null value, so the else branch is the
                            // "move to top level" choice.
                            if (item != null && item.getValue() != null) {
                                System.err.println("CLicked on: " + item.getValue().getName());
                                selectedPath = item.getValue().getName();
                                // check if it has parents.
                                TreeItem<EventStructureModel> parentNode = item.getParent();
                                // Walks up to the tree root, prepending each named ancestor. For
                                // item B inside folder A, the path starts as "B", becomes "A/B" at
                                // A, and stays "A/B" at the synthetic root, whose null value is
                                // skipped; the root's null parent ends the loop.
                                while (parentNode != null) {
                                    EventStructureModel parentValue = parentNode.getValue();
                                    if (parentValue != null) {
                                        System.err.println("p: " + parentValue.getName());
                                        selectedPath = parentValue.getName() + "/" + selectedPath;
                                    }
                                    parentNode = parentNode.getParent();
                                }

                            } else {
                                System.out.println("Clicked on: ROOT");
                                selectedPath = "";
                            }
                        }
                    }
                }
            }
        });

        return treeView;
    }

    /**
     * Same construction and click handling as the event tree, but the folders come from the
     * template manager's root and the path is built from FlowStructureModel names.
     */
    private Node getTreeForFlows() {
        TreeItem<FlowStructureModel> rootNode = new TreeItem<>();
        rootNode.setExpanded(true);

        TreeView<FlowStructureModel> treeView = new TreeView<FlowStructureModel>();
        treeView.getStyleClass().add("SelectableTreeView");

        // The synthetic TreeItem above holds no model, so the root row is labelled by the cell
        // factory and not by this root model.
        FlowStructureModel root = TemplateManager.get().getRoot();

        rootNode.getChildren().addAll(root.getFolderListTreeNodes());
        treeView.setRoot(rootNode);

        treeView.setShowRoot(true);

        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        // Same rendering rules as the event tree: cleared when empty, "Root" for the null-valued
        // root, folder icon and name otherwise.
        treeView.setCellFactory(param -> new TreeCell<FlowStructureModel>() {
            @Override
            public void updateItem(FlowStructureModel item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setText("");
                    setGraphic(null);
                } else {
                    if (item == null) {
                        setText("Root");
                    } else {
                        if (item.isFolder()) {
                            // Image for folder only.
                            setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
                        }
                        setText(item.getName());
                    }

                }
            }
        });

        // Same path building as the event tree: a click on a row under folders A and B yields
        // "A/B/row", and a click on the root yields "".
        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 1) {
                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    if ((node instanceof Text)
                            || ((node instanceof TreeCell) && (((TreeCell) node).getText() != null)
                            && !((TreeCell) node).getText().trim().isEmpty())) {

                        TreeItem<FlowStructureModel> item = treeView.getSelectionModel().getSelectedItem();
                        if (item != null) {
                            if (item != null && item.getValue() != null) {
                                System.err.println("CLicked on: " + item.getValue().getName());
                                selectedPath = item.getValue().getName();
                                // check if it has parents.
                                TreeItem<FlowStructureModel> parentNode = item.getParent();
                                while (parentNode != null) {
                                    FlowStructureModel parentValue = parentNode.getValue();
                                    if (parentValue != null) {
                                        System.err.println("p: " + parentValue.getName());
                                        selectedPath = parentValue.getName() + "/" + selectedPath;
                                    }
                                    parentNode = parentNode.getParent();
                                }

                            } else {
                                System.out.println("Clicked on: ROOT");
                                selectedPath = "";
                            }
                        }
                    }
                }
            }
        });

        return treeView;
    }

    /**
     * Same construction and click handling as the other trees, with folders taken from the value
     * manager's root.
     */
    private Node getTreeForValues() {
        TreeItem<ValueStructureModel> rootNode = new TreeItem<>();
        rootNode.setExpanded(true);

        TreeView<ValueStructureModel> treeView = new TreeView<ValueStructureModel>();
        treeView.getStyleClass().add("SelectableTreeView");

        ValueStructureModel root = ValueManager.get().getRoot();

        rootNode.getChildren().addAll(root.getFolderListTreeNodes());
        treeView.setRoot(rootNode);

        treeView.setShowRoot(true);

        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

        // Rendering matches the other two trees; only the item type differs.
        treeView.setCellFactory(param -> new TreeCell<ValueStructureModel>() {
            @Override
            public void updateItem(ValueStructureModel item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setText("");
                    setGraphic(null);
                } else {
                    if (item == null) {
                        setText("Root");
                    } else {
                        if (item.isFolder()) {
                            // Image for folder only.
                            setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
                        }
                        setText(item.getName());
                    }

                }
            }
        });

        // Builds the slash-joined path of the clicked value folder exactly as the other trees do,
        // and resets it to empty for the root row.
        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 1) {
                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    if ((node instanceof Text)
                            || ((node instanceof TreeCell) && (((TreeCell) node).getText() != null)
                            && !((TreeCell) node).getText().trim().isEmpty())) {

                        TreeItem<ValueStructureModel> item = treeView.getSelectionModel().getSelectedItem();
                        if (item != null) {
                            if (item != null && item.getValue() != null) {
                                System.err.println("CLicked on: " + item.getValue().getName());
                                selectedPath = item.getValue().getName();
                                // check if it has parents.
                                TreeItem<ValueStructureModel> parentNode = item.getParent();
                                while (parentNode != null) {
                                    ValueStructureModel parentValue = parentNode.getValue();
                                    if (parentValue != null) {
                                        System.err.println("p: " + parentValue.getName());
                                        selectedPath = parentValue.getName() + "/" + selectedPath;
                                    }
                                    parentNode = parentNode.getParent();
                                }

                            } else {
                                System.out.println("Clicked on: ROOT");
                                selectedPath = "";
                            }
                        }
                    }
                }
            }
        });

        return treeView;
    }

    /**
     * With the default width of 400, each button is 140 wide and the Cancel button is pushed right
     * by 120 - 20 = 100. The row then totals 100 + 140 + 10 + 140 + 10 = 400, filling the window.
     */
    private HBox getActions() {
        final int BUTTON_WIDTH = (int) (width * 0.35);
        final int OFFSET = (int) (width * 0.3) - DEFAULT_MARGIN - DEFAULT_MARGIN;

        HBox container = new HBox();
        JavaFXUtils.setNodeExactWidth(container, width);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;");

        // Reports the cancel before closing; a null listener just closes.
        btnCancel.setOnAction((event) -> {
            if (listener != null) {
                listener.onCancel();
            }
            close();
        });

        container.getChildren().add(btnCancel);
        JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
        HBox.setMargin(btnCancel, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, OFFSET));

        Button btnCreate = new Button(Messages.getString("General_move"));
        btnCreate.setStyle("-fx-background-color: #708090;-fx-text-fill: #ffffff;");

        // Sends whatever selectedPath holds when pressed, which is empty for the root or when no
        // row was clicked, then closes the window.
        btnCreate.setOnAction((event) -> {
            System.out.println("***Moving***");
            System.out.println("Parent: " + selectedPath);

            if (listener != null) {
                listener.onMoveFolderSelected(selectedPath);
            }

            // Closes after notifying, so the listener runs while the window is still showing.
            close();
        });

        container.getChildren().add(btnCreate);
        JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
        HBox.setMargin(btnCreate, new Insets(0, DEFAULT_MARGIN, DEFAULT_MARGIN, 0));

        return container;
    }

    /**
     * Callback for the chooser's result: Move calls onMoveFolderSelected and Cancel calls
     * onCancel. A focus loss hides the window without calling either.
     */
    public static interface OnMoveRequestResult {

        /**
         * Receives a slash-joined folder path from the top level down, or an empty string for the
         * root.
         */
        void onMoveFolderSelected(String folderPath);

        void onCancel();
    }
}
