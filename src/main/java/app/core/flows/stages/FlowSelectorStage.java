/*
 * A borderless popup window that shows the flows from TemplateManager as a tree, filters that tree
 * as the user types, and passes the clicked non-folder entry to a listener before closing. The
 * constructor builds a title bar (search field plus expand and collapse buttons) above the tree,
 * and both parts share treeView and rootNode. Each change to the search text calls createPageTree,
 * which puts a fresh root filled for the lowercased text into the same TreeView. The window hides
 * itself as soon as it loses focus, so it acts like a dropdown.
 */
package app.core.flows.stages;

import app.core.flows.FlowStructureModel;
import app.frames.Messages;
import app.section.flows.TemplateManager;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.application.Platform;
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

public class FlowSelectorStage extends Stage
{
    /**
     * Height of the title bar; the tree container gets the rest of the window, e.g. 300 - 36 = 264
     * pixels.
     */
    private final int TITLE_HEIGHT = 36;

    private int width = 300;
    private int height = 300;

    private OnPageSelectedListener listener;

    private String colorLight = "#444444";
    private String colorDark = "#2a2a2a";

    private boolean includeSpecialPages = false;

    /**
     * The TreeView is created once, on the first createPageTree call, and reused; rootNode is
     * replaced on every rebuild.
     */
    protected TreeView<FlowStructureModel> treeView;
    protected TreeItem<FlowStructureModel> rootNode;

    public FlowSelectorStage(int width, int height, String lightColorHex, String darkColorHex, boolean includeSpecialPages, OnPageSelectedListener listener)
    {
        this.width = width;
        this.height = height;
        this.listener = listener;

        colorLight = lightColorHex;
        colorDark = darkColorHex;

        this.includeSpecialPages = includeSpecialPages;

        // Without the platform title bar, the search bar built by getTitleBox serves as the
        // window's header.
        initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        BorderPane root = new BorderPane();
        // The button handlers built here read treeView only when clicked, by which time
        // getPageTree on the next line has created it.
        root.setTop(getTitleBox(width));
        root.setCenter(getPageTree());

        stageContainer.getChildren().add(root);
        Scene scene = new Scene(stageContainer, width, height);
        scene.setFill(Color.valueOf("#2a2a2a"));
        setScene(scene);

        // hide the stage once it loses focus
        focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused)
            {
                // The first Boolean is the old focus value, so this fires on the change from
                // focused to unfocused.
                if(wasFocused)
                    tryClose();
            }
        });
    }

    protected void tryClose()
    {
        // The hide is queued on the JavaFX thread to run after the current focus event has been
        // handled, not inside the listener call.
        Platform.runLater(() -> hide());
    }

    private Node getPageTree()
    {
        VBox container = new VBox();
        // The tree area is sized to the full width and the window height minus the title bar.
        JavaFXUtils.setControlSize(container, width, height - TITLE_HEIGHT);

        // Builds the unfiltered tree and creates treeView on first use, so the null check below is
        // only a fallback.
        createPageTree("");
        if(treeView == null)
        {
            treeView = new TreeView<FlowStructureModel>(rootNode);
        }
        treeView.setShowRoot(false);
        // A preferred height far above any window height lets the tree take all the vertical space
        // its container gives it.
        treeView.setPrefHeight(5000);

        // cell factory
        treeView.setCellFactory(param -> new TreeCell<FlowStructureModel>()
        {
            @Override
            public void updateItem(FlowStructureModel item, boolean empty)
            {
                // The base call must run first so the cell's item and empty state are updated
                // before its text and graphic are set.
                super.updateItem(item, empty);

                // Cells are reused as the tree scrolls and is rebuilt, so an empty cell must drop
                // the text and icon left from an earlier item.
                if(empty)
                {
                    setText("");
                    setGraphic(null);
                }
                else
                {
                    if(item.isFolder())
                    {
                        setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
                        setText(item.getName());
                    }
                    else
                    {
                        setGraphic(null);
                        // Leaf rows prefer the attached flow's name and fall back to the model's
                        // own name when no flow is set.
                        if(item.getFlow() != null)
                            setText(item.getFlow().getName());
                        else
                            setText(item.getName());
                    }
                }
            }
        });

        treeView.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent mouseEvent)
            {
                // Only the first click of a sequence counts; the second click of a double-click
                // has count 2 and is ignored.
                if(mouseEvent.getClickCount() == 1)
                {
                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    // Only clicks on a label's Text or on a cell with non-blank text count, so
                    // clicks on empty rows (text "") or on other parts of a row do nothing.
                    if (node instanceof Text || (node instanceof TreeCell && ((TreeCell) node).getText() != null && ((TreeCell) node).getText().trim().isEmpty() == false))
                    {
                        // Uses the selection the tree set on mouse press, which is already in
                        // place when this click handler runs.
                        TreeItem<FlowStructureModel> item = treeView.getSelectionModel().getSelectedItem();
                        if (item != null)
                        {
                            // A leaf is reported to the listener, if one is set, and the window
                            // closes at once.
                            if(!item.getValue().isFolder())
                            {
                                if (listener != null) listener.onSelected(item.getValue());
                                close();
                            }

                            // A folder toggles its expansion instead, so one click on its name
                            // opens or shuts it.
                            if(item.getValue().isFolder())
                                item.setExpanded(!item.isExpanded());

                            // Clearing the selection leaves no row highlighted once the click has
                            // been handled.
                            treeView.getSelectionModel().clearSelection();
                        }
                    }
                }
            }
        });

        container.getChildren().add(treeView);
        return container;
    }

    private Node getTitleBox(int width)
    {
        final int BUTTONSIZE = 24;

        HBox container = new HBox();
        JavaFXUtils.setNodeExactHeight(container, TITLE_HEIGHT);
        container.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
                "-fx-background-insets: 0, 1, 2;" +
                "-fx-background-color: " + colorLight + ";" +
                "-fx-border-color: " + colorDark + ";" +
                "-fx-border-width: 0px 0px 1px 0px;" +
                "-fx-border-style: hidden hidden solid hidden;"

        );

        TextField searchField = new TextField();
        // The field takes the width left after both buttons and the 20-pixel margins on each side
        // of it: at width 300, 300 - 48 - 40 = 212.
        JavaFXUtils.setControlSize(searchField, width - (BUTTONSIZE + BUTTONSIZE) - 40, 26);
        // The prompt text is filled with the current flow count, passed as a string.
        searchField.setPromptText(Messages.getString("FlowSelector.search_placeholder_label", "" + TemplateManager.get().getFlowCount()));

        searchField.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: " + colorDark + ";" +
                "-fx-background-image:url('resources/bckup_view.png');  "
                        +"-fx-background-repeat: no-repeat;  "+
                        "-fx-background-position: 5 5;"
                        +"-fx-background-radius: 10;"+
                        "-fx-padding: 0 10 0 30;"+
                        "-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);"
        );
        // rebuild the tree filtered by the search text
        searchField.textProperty().addListener((observable, oldValue, newValue) ->
        {
            // Every keystroke rebuilds the whole tree; the key is lowercased before
            // TemplateManager receives it, and an empty string gives the unfiltered tree.
            createPageTree(newValue.toLowerCase());
        });
        HBox.setMargin(searchField, new Insets(5, 20, 0, 20));
        container.getChildren().add(searchField);

        Button btnExpandCategories = new Button();
        btnExpandCategories.setStyle("-fx-pref-height: 30px; -fx-border: none;"
                        + "-fx-border-width: 0;"
                        + "-fx-pref-width: " + BUTTONSIZE +"px;"
                        + "-fx-pref-height: 34px;"
                        + "-fx-background-radius: 0;"
                        + "-fx-background-color: " + colorLight + ";"
                        + "-fx-background-size: 16px 16px;"
                        + "-fx-background-repeat: no-repeat;"
                        + "-fx-background-position: center;"
                        + "-fx-background-image: url('resources/icon_expand.png');"
        );
        btnExpandCategories.setTooltip(new Tooltip(Messages.getString("Tooltip.expand_categories")));

        btnExpandCategories.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                // Reads the root at click time, so it expands the tree currently shown, filtered
                // or not.
                setExpandedStateeAll(treeView.getRoot(), true);
            }
        });


        container.getChildren().add(btnExpandCategories);
        HBox.setMargin(btnExpandCategories, new Insets(0, 5, 0, 0));

        Button btnCollapseCategories = new Button();
        btnCollapseCategories.setStyle("-fx-pref-height: 30px; -fx-border: none;"
                        + "-fx-border-width: 0;"
                        + "-fx-pref-width: " + BUTTONSIZE +"px;"
                        + "-fx-pref-height: 34px;"
                        + "-fx-background-radius: 0;"
                        + "-fx-background-color: " + colorLight + ";"
                        + "-fx-background-size: 16px 16px;"
                        + "-fx-background-repeat: no-repeat;"
                        + "-fx-background-position: center;"
                        + "-fx-background-image: url('resources/icon_collapse.png');"
        );
        btnCollapseCategories.setTooltip(new Tooltip(Messages.getString("Tooltip.collapse_categories")));
        btnCollapseCategories.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                setExpandedStateeAll(treeView.getRoot(), false);
            }
        });

        HBox.setMargin(btnCollapseCategories, new Insets(0, 10, 0, 0));
        container.getChildren().add(btnCollapseCategories);
        return container;
    }

    /**
     * Walks depth-first and sets every descendant, leaves included, to the given state; the root
     * passed in is not changed, which is harmless because the tree hides it.
     */
    private void setExpandedStateeAll(TreeItem<?> root, boolean toggle)
    {
        for (TreeItem<?> child : root.getChildren())
        {
            setExpandedStateeAll(child, toggle);
            child.setExpanded(toggle);
        }
    }

    private void createPageTree(String searchKey)
    {
        // The old root's children are cleared before a new root replaces it, so old items don't
        // stay attached to it.
        if(rootNode != null) rootNode.getChildren().clear();
        rootNode = new TreeItem<FlowStructureModel>();
        if(treeView == null)
        {
            treeView = new TreeView<FlowStructureModel>(rootNode);
        }
        treeView.getStyleClass().add("ColorizedTreeView");
        // Defines lightColor and darkColor as CSS looked-up colors on the tree, which style rules
        // for it can refer to.
        treeView.setStyle("lightColor: " + colorLight + "; darkColor: " + colorDark + ";");


        if(treeView != null)
        {
            // TemplateManager supplies the top-level items for the key; they become children of a
            // root that is never shown.
            rootNode.getChildren().addAll(TemplateManager.get().getTreeStructure(searchKey));
            // Setting the new root makes the view drop the old items and show the rebuilt ones.
            treeView.setRoot(rootNode);
        }
    }

    /**
     * Callback given the model of the clicked leaf; it runs just before the window closes.
     */
    public interface OnPageSelectedListener
    {
        public void onSelected(FlowStructureModel pageStructure);
    }
}
