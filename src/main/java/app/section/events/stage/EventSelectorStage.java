/*
 * Borderless popup window that lets the user pick a global event from a searchable folder tree and
 * reports the choice through a callback. The constructor builds a title bar, holding a search
 * field and expand-all and collapse-all buttons, above the tree, and closes the window whenever it
 * loses focus. The tree items come from GlobalEventManager, and every edit in the search field
 * rebuilds the root from that structure using the lower-cased text. Clicking a leaf hands its
 * model to the listener and closes the window, while clicking a folder only opens or shuts it.
 */
package app.section.events.stage;

import app.frames.Messages;
import app.section.events.EventStructureModel;
import app.section.events.GlobalEventManager;
import app.section.values.ValueManager;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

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

public class EventSelectorStage extends Stage {
    /**
     * Receives the chosen leaf model just before the window closes; it is never called for
     * folders.
     */
    public interface OnPageSelectedListener {
        public void onSelected(EventStructureModel page);

    }

    protected TreeItem<EventStructureModel> rootNode;
    protected TreeView<EventStructureModel> treeView;
    /**
     * Pixel height of the title bar, which is also subtracted from the window height to size the
     * tree area.
     */
    private final int TITLE_HEIGHT = 36;
    private int width = 300;
    private int height = 300;
    private OnPageSelectedListener listener;
    private String colorLight = "#444444";
    private String colorDark = "#2a2a2a";
    private boolean includeSpecialPages = false;

    /**
     * width and height size the scene and the tree area; the two colour strings are pasted into
     * inline CSS, including the tree's lightColor and darkColor definitions.
     */
    public EventSelectorStage(int width, int height, String lightColorHex, String darkColorHex, boolean includeSpecialPages, OnPageSelectedListener listener) {
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.colorLight = lightColorHex;
        this.colorDark = darkColorHex;
        this.includeSpecialPages = includeSpecialPages;
        // With no system decorations there is no native close button, so the window closes only
        // through the focus listener or a leaf selection.
        this.initStyle(StageStyle.UNDECORATED);

        var stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        var root = new BorderPane();
        root.setTop(getTitleBox(width));
        root.setCenter(getPageTree());
        stageContainer.getChildren().add(root);

        var scene = new Scene(stageContainer, width, height);
        scene.setFill(Color.valueOf("#2a2a2a"));
        this.setScene(scene);


        // close the selector as soon as it loses focus
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
                // The first Boolean holds the previous focus value, so the close
                // runs on the change from focused to unfocused.
                if (wasFocused) {
                    EventSelectorStage.this.close();
                }
            }
        });

    }

    /**
     * The tree area gets the full window width and the height left under the title bar, so a 300
     * by 300 window gives a 300 by 264 area.
     */
    private Node getPageTree() {
        var container = new VBox();
        JavaFXUtils.setControlSize(container, width, height - TITLE_HEIGHT);
        // Builds the first tree with the same empty key that a cleared search field produces, and
        // creates the tree view as a side effect.
        createPageTree("");
        if (treeView == null) {
            treeView = new TreeView<EventStructureModel>(rootNode);
        }
        treeView.setShowRoot(false);
        treeView.setPrefHeight(5000);
        treeView.setCellFactory(view -> new TreeCell<EventStructureModel>() {
            @Override
            public void updateItem(EventStructureModel item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must clear both its text and
                // its icon or it would keep a previous row's content.
                if (empty) {
                    setText("");
                    setGraphic(null);
                } else if (item.isFolder()) {
                    setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
                    setText(item.getName());
                } else {
                    setGraphic(null);
                    // Leaves show the attached event's name and fall back to the model's own name
                    // when no event is set.
                    if (item.getEvent() != null)
                        setText(item.getEvent().getName());
                    else
                        setText(item.getName());
                }
            }
        });

        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Only single clicks count, so the second click of a double click, which has a
                // count of 2, is ignored.
                if (mouseEvent.getClickCount() == 1) {
                    var node = mouseEvent.getPickResult().getIntersectedNode();
                    // The check passes for a hit on label text or on a cell with non-blank text,
                    // so clicks on the empty cells below the last row do nothing. Because && binds
                    // tighter than ||, any Text hit skips the cell-text check.
                    if (node instanceof Text || node instanceof TreeCell && ((TreeCell) node).getText() != null && !((TreeCell) node).getText().trim().isEmpty()) {
                        // The clicked item is read from the selection, which the tree has already
                        // updated on mouse press, before this click event arrives.
                        var item = treeView.getSelectionModel().getSelectedItem();
                        if (item != null) {
                            if (!item.getValue().isFolder()) {
                                if (listener != null) {
                                    listener.onSelected(item.getValue());
                                }
                                EventSelectorStage.this.close();
                            } else if (item.getValue().isFolder()) {
                                item.setExpanded(!item.isExpanded());
                            }
                            // Clearing the selection after each handled click leaves no row
                            // highlighted, so the next click on the same row selects it again.
                            treeView.getSelectionModel().clearSelection();
                        }
                    }
                }
            }
        });

        container.getChildren().add(treeView);
        return container;
    }

    private Node getTitleBox(int width) {
        final int BUTTONSIZE = 24;
        var container = new HBox();
        JavaFXUtils.setNodeExactHeight(container, TITLE_HEIGHT);

        container.setStyle(
                "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
                        "-fx-background-insets: 0, 1, 2;" +
                        "-fx-background-color: " + colorLight + ";" +
                        "-fx-border-color: " + colorDark + ";" +
                        "-fx-border-width: 0px 0px 1px 0px;" +
                        "-fx-border-style: hidden hidden solid hidden;");

        var searchField = new TextField();
        // The width leaves room for both buttons and the field's 20 px left and right margins: 300
        // - 24 - 24 - 40 gives 212 px.
        JavaFXUtils.setControlSize(searchField, width - BUTTONSIZE - BUTTONSIZE - 40, 26);
        searchField.setPromptText(Messages.getString("ValueSelector.search_placeholder_label", "" + ValueManager.get().getStateCount()));
        searchField.setStyle(
                "-fx-text-fill: #ffffff;" +
                        "-fx-background-color: " + colorDark + ";" +
                        "-fx-background-image:url('resources/bckup_view.png');  -fx-background-repeat: no-repeat;  -fx-background-position: 5 5;" +
                        "-fx-background-radius: 10;" +
                        "-fx-padding: 0 10 0 30;" +
                        "-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);");
        // The whole root is rebuilt on every edit, including when the text is deleted, and
        // clearing the field uses the same empty key as the first build.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            createPageTree(newValue.toLowerCase());
        });
        container.getChildren().add(searchField);
        HBox.setMargin(searchField, new Insets(5, 20, 0, 20));

        var button1 = new Button();
        button1.setStyle("-fx-pref-height: 30px; -fx-border: none;" +
                "-fx-border-width: 0;" +
                "-fx-pref-width: " + BUTTONSIZE + "px;" +
                "-fx-pref-height: 34px;" +
                "-fx-background-radius: 0;" +
                "-fx-background-color: " + colorLight + ";" +
                "-fx-background-size: 16px 16px;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-background-image: url('resources/icon_expand.png');"
        );
        Tooltip tooltip = new Tooltip(Messages.getString("Tooltip.expand_categories"));
        // A 1 ms delay makes the tooltip appear almost at once instead of after the usual hover
        // pause.
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        button1.setTooltip(tooltip);
        button1.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Expands every descendant of the hidden root, at all depths.
                setExpandedStateeAll(treeView.getRoot(), true);
            }
        });
        container.getChildren().add(button1);
        HBox.setMargin(button1, new Insets(0, 5, 0, 0));


        var button2 = new Button();
        button2.setStyle("-fx-pref-height: 30px; -fx-border: none;" +
                "-fx-border-width: 0;" +
                "-fx-pref-width: " + BUTTONSIZE + "px;" +
                "-fx-pref-height: 34px;" +
                "-fx-background-radius: 0;" +
                "-fx-background-color: " + colorLight + ";" +
                "-fx-background-size: 16px 16px;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-background-image: url('resources/icon_collapse.png');"
        );

        tooltip = new Tooltip(Messages.getString("Tooltip.collapse_categories"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        button2.setTooltip(tooltip);
        button2.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Collapses every level, so a folder opened later shows its subfolders closed.
                setExpandedStateeAll(treeView.getRoot(), false);
            }
        });
        HBox.setMargin(button2, new Insets(0, 10, 0, 0));
        container.getChildren().add(button2);

        return container;
    }


    /**
     * Depth-first walk that sets each child's state after its own subtree. The root passed in is
     * never changed itself, and because showRoot is false that makes no visible difference.
     */
    private void setExpandedStateeAll(TreeItem<?> root, boolean toggle) {
        for (final TreeItem<?> child : root.getChildren()) {
            setExpandedStateeAll(child, toggle);
            child.setExpanded(toggle);
        }
    }

    /**
     * Clears the old root's children, creates a fresh root and sets it on the tree view; on the
     * first call it also creates the tree view.
     */
    private void createPageTree(String searchKey) {
        System.err.println("Show Values list: " + searchKey);
        if (rootNode != null) {
            rootNode.getChildren().clear();
        }
        rootNode = new TreeItem<>();
        if (treeView == null) {
            treeView = new TreeView<EventStructureModel>(rootNode);
        }

        treeView.getStyleClass().add("ColorizedTreeView");
        // Defines lightColor and darkColor as colours that stylesheet rules for the tree can refer
        // to.
        treeView.setStyle("lightColor: " + colorLight + "; darkColor: " + colorDark + ";");


        if (treeView != null) {
            // The manager's top-level items for this key become children of the hidden root, so
            // they form the first visible level.
            rootNode.getChildren().addAll(
                    GlobalEventManager.get().getTreeStructure(searchKey)
            );
            treeView.setRoot(rootNode);
        }
    }

}
