/*
 * Shows an undecorated, draggable window that lists categories with check boxes bound to each
 * CategoryVisibilityState's visible property, so ticking a box changes the shared state objects
 * directly. When the handler given to the title bar runs, it joins the names of all hidden
 * categories with commas, passes them to the CategorySelectionListener and closes the window.
 */
package app.frames;

import app.core.objects.CategoryVisibilityState;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class SelectingCategoriesStage extends Stage {
    /**
     * The caller's own list; the stage edits its element states in place rather than working on a
     * copy.
     */
    private ArrayList<CategoryVisibilityState> catVisibilities;

    /**
     * Cursor position within the scene at mouse press, used to keep that point under the cursor
     * while dragging.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    public SelectingCategoriesStage(ArrayList<CategoryVisibilityState> catVisibilities, CategorySelectionListener listener) {
        this.catVisibilities = catVisibilities;
        createStage(listener);
    }

    private void createStage(CategorySelectionListener listener) {
        initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);


        BorderPane root = new BorderPane();
        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("CategorySelection.title"), new EventHandler<Event> () {

            @Override
            public void handle(Event event) {
                // Example: A visible with B and C hidden gives "B,C"; with nothing hidden, the
                // listener receives an empty string.
                String categoryStates = "";
                boolean firstHiddenCategory = true;
                for(CategoryVisibilityState state : catVisibilities) {
                    if(state.isVisible() == false) {
                        if(firstHiddenCategory) {
                            categoryStates += state.getName();
                            firstHiddenCategory = false;
                        }else {
                            categoryStates += "," + state.getName();
                        }
                    }
                }
                listener.onSelectionChanged(categoryStates);

                SelectingCategoriesStage.this.close();
            }

        });
        // Dragging is attached only to the title bar, so the list keeps its own mouse handling.
        this.setDraggable(titleBar);

        root.setTop(titleBar);
        root.setCenter(getMainView());

        stageContainer.getChildren().add(root);

        setTitle("Hide Categories");

        Scene scene = new Scene(stageContainer, 300, 400);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);
    }

    private Node getMainView() {
        VBox vbox = new VBox();

        ListView<CategoryVisibilityState> listView = new ListView<>();

        listView.getItems().addAll(catVisibilities);

        // Create default cell factory, we'll use it for how to render the text part
        final Callback<ListView<CategoryVisibilityState>, ListCell<CategoryVisibilityState>> defaultCellFactory = CheckBoxListCell.forListView(new Callback<CategoryVisibilityState, ObservableValue<Boolean>>() {

            @Override
            public ObservableValue<Boolean> call(CategoryVisibilityState item) {

                return item.isVisibleProperty();
            }
        });


        // Now, lets make our CellFactory
        listView.setCellFactory(lv -> {
            // Grab the default CheckBox cell
            final ListCell<CategoryVisibilityState> cell = defaultCellFactory.call(lv);
            // set our dark style
            cell.setStyle("-fx-background-color: #3e3e3e;");
            // return the styled cell
            return cell;
        });

        // A large preferred height lets the list fill the remaining height of the window.
        listView.setPrefHeight(5000);

        vbox.getChildren().add(listView);


        return vbox;
    }


    public void setDraggable(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Example: a press at scene x 40 followed by a drag to screen x 500 puts the stage
                // at x 460.
                SelectingCategoriesStage.this.setX(event.getScreenX() - xOffset);
                SelectingCategoriesStage.this.setY(event.getScreenY() - yOffset);
            }
        });
    }

    /**
     * Receives the comma-separated names of the categories left hidden.
     */
    public interface CategorySelectionListener {
        public void onSelectionChanged(String categoryStates);
    }

}
