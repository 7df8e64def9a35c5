/*
 * Renders the current-value column. For a non-folder row it looks up the live state by the value's
 * id in StateAwarenessManager and shows its value as text in a grey label. Folders, rows without a
 * model and ids the manager does not know all get an empty label rather than no graphic.
 */
package app.section.values;

import app.core.states.StateAwarenessManager;
import app.section.values.model.ValueStructureModel;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class ValuesScreenStateCell extends TableCell<ValueStructureModel, String> {
    final ValuesScreen valuesScreen;

    ValuesScreenStateCell(ValuesScreen screen) {
        super();
        valuesScreen = screen;
        // These Ctrl-drag handlers match the name and count cells, so a selection can be dragged
        // from any column.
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
        setGraphic(null);

        if (!empty && getTableRow() != null) {
            ValueStructureModel value = getTableRow().getItem();

            // Unlike the other cells, this graphic is built even when the model is null, which
            // gives an empty line of the same height.
            HBox line = new HBox();

            String stateValue = "";

            // The state must exist in the manager before its value is read. The lookup runs twice,
            // once to test and once to fetch, and the result of get() is cast to String.
            if (value != null && !value.isFolder() && StateAwarenessManager.getInstance().getStateById(value.getStateObject().getId()) != null ) {
                stateValue = (String) StateAwarenessManager.getInstance().getStateById(value.getStateObject().getId()).get();
            }

            HBox header = new HBox();
            JavaFXUtils.setNodeExactHeight(header, 32);

            Label title = new Label(stateValue);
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
