/*
 * Renders the count column as a grey label showing the model's content count followed by a
 * localized singular or plural postfix. Like the other cells, it takes the model from the table
 * row, clears itself when reused, and forwards rows entered during a Ctrl-drag to
 * ValuesScreen.handleSelection.
 */
package app.section.values;

import app.frames.Messages;
import app.section.values.model.ValueStructureModel;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class ValuesScreenCountCell extends TableCell<ValueStructureModel, String> {
    final ValuesScreen valuesScreen;

    ValuesScreenCountCell(ValuesScreen screen) {
        super();
        valuesScreen = screen;

        // Ctrl plus drag starts a full drag, so rows entered during it join the selection.
        setOnDragDetected(event -> {
            if (event.isControlDown()) {
                startFullDrag();
            }
        });
        setOnMouseDragEntered(event -> {
            if (event.isControlDown()) {
                valuesScreen.handleSelection(getTableRow());
            }
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        // Cleared first because cells are recycled; an empty cell or one without a row keeps no
        // graphic.
        setGraphic(null);

        if (!empty && getTableRow() != null) {
            ValueStructureModel value = getTableRow().getItem();

            if (value != null) {
                HBox line = new HBox();

                HBox header = new HBox();
                JavaFXUtils.setNodeExactHeight(header, 32);

                String items = value.getContentCount() + " ";

                // Only counts above one take the plural postfix. For example, 3 gives "3 " plus
                // the multiple postfix, while both 1 and 0 use the singular one.
                if (value.getContentCount() > 1) {
                    items += Messages.getString("Values.list_item_count_postfix_multiple");
                } else {
                    items += Messages.getString("Values.list_item_count_postfix_single");
                }


                Label title = new Label(items);
                // The 32-pixel height matches the name cell's icon row, so the columns line up.
                JavaFXUtils.setNodeExactHeight(title, 32);
                title.setStyle("-fx-padding: 0 0 0 0;" +
                        "-fx-font-size: 14px;" +
                        "-fx-font-family: 'Poppins';" +
                        "-fx-text-fill: #c0c0c0;");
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
