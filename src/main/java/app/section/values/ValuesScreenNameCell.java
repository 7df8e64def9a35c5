/*
 * Renders the name column of the values table. A folder shows a folder icon and its own name,
 * while a value shows a rounded swatch in its state color and the state's pretty name. The
 * ValueStructureModel is read from the table row, not from the cell's String item. Ctrl-dragging
 * starts a full press-drag-release gesture, so every row the pointer enters is passed to
 * ValuesScreen.handleSelection, which builds a multi-selection.
 */
package app.section.values;

import app.section.values.model.ValueStructureModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

class ValuesScreenNameCell extends TableCell<ValueStructureModel, String> {
    /**
     * Back-reference used here only to forward drag selections.
     */
    final ValuesScreen valuesScreen;

    ValuesScreenNameCell(ValuesScreen screen) {
        super();
        valuesScreen = screen;

        setOnDragDetected(event -> {
            // ctrl + drag starts a full drag for multi selection
            if (event.isControlDown()) {
                // A full drag is what lets other cells receive MOUSE_DRAG_ENTERED events while the
                // gesture lasts.
                startFullDrag();
            }
        });
        setOnMouseDragEntered(event -> {
            // add rows dragged over to the selection
            if (event.isControlDown()) {
                valuesScreen.handleSelection(getTableRow());
            }
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused as the table scrolls, so text and graphic are cleared first; an empty
        // or unbound cell stays blank.
        setText(null);
        setGraphic(null);



        if (!empty && getTableRow() != null) {
            // The whole model comes from the row, and that item can be null while the row is not
            // yet bound.
            ValueStructureModel value = getTableRow().getItem();
            if (value != null) {

                HBox line = new HBox();
                String name = "";

                if (value.isFolder()) {
                    StackPane colorTag = new StackPane();
                    JavaFXUtils.setControlSize(colorTag, 32, 32);
                    colorTag.getChildren().add(new ImageView(ImagePool.get().getImage("grey_folder_32.png")));
                    line.getChildren().add(colorTag);
                    name = value.getName();
                }
                else {
                    StackPane colorTag = new StackPane();
                    JavaFXUtils.setControlSize(colorTag, 32, 32);
                    // The state's color string goes straight into CSS, so it must be a value CSS
                    // accepts, such as the default hex color in Value.
                    colorTag.setStyle("-fx-background-color: "+value.getStateObject().getColor()+";" +
                            "-fx-background-radius: 5 5 5 5;");
                    line.getChildren().add(colorTag);
                    name = value.getStateObject().getPrettyName();
                }

                HBox header = new HBox();
                // A fixed height of 32 pixels matches the 32x32 icon or swatch, so the label lines
                // up beside it.
                JavaFXUtils.setNodeExactHeight(header, 32);

                Label title = new Label(name);
                JavaFXUtils.setNodeExactHeight(title, 32);
                title.setStyle("-fx-padding: 0 20 0 20;" +
                        "-fx-font-size: 14px;" +
                        "-fx-font-family: 'Poppins';" +
                        "-fx-text-fill: #ffffff;");
                title.setWrapText(true);
                header.getChildren().add(title);
                title.setAlignment(Pos.CENTER_LEFT);

                line.getChildren().add(header);

                line.setPadding(new Insets(7, 0, 0, 0));

                setGraphic(line);
            }


        }
    }


}
