/*
 * A table row that highlights values found in the screen's selectedItems list.
 */
package app.section.values;

import app.section.values.model.ValueStructureModel;

import javafx.scene.control.TableRow;

class ValuesScreenRow extends TableRow<ValueStructureModel> {
    final ValuesScreen valuesScreen;

    ValuesScreenRow(ValuesScreen screen) {
        super();
        valuesScreen = screen;
    }

    @Override
    protected void updateItem(ValueStructureModel item, boolean empty) {
        super.updateItem(item, empty);
        // Rows are reused, so the style is reset whenever the item is empty or not selected;
        // otherwise an old item's highlight would remain.
        if (item != null) {
            if (valuesScreen.selectedItems.contains(item)) {
                setStyle("-fx-background-color: #ffffff44;");
            }
            else {
                setStyle("");
            }
        }
        else {
            setStyle("");
        }
    }
}
