/*
 * Table cell that draws each action as a graphic built by its ActionsTableView, passing in the row
 * index, the neighbouring actions, the shared levels and whether the nearest earlier event is
 * disabled.
 */
package app.core.api.actions;

import javafx.geometry.Insets;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class ActionCell extends TableCell<BaseAction, String> {

    final ActionsTableView tableView;
    ActionCell(ActionsTableView tv) {
        this.tableView = tv;

        setOnDragDetected((event) -> {
        });

        setOnMouseDragEntered((event) -> {
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Text and graphic are cleared first because cells are reused; an empty cell, or one
        // without a row, stays blank.
        setText(null);
        setGraphic(null);
        if (!empty && getTableRow() != null) {
            BaseAction value = getTableRow().getItem();
            BaseAction next = null;
            BaseAction previous = null;
            int n = getTableRow().getIndex();
            // A neighbour stays null at either end of the list.
            if (getTableView().getItems().size() > n + 1) {
                next = getTableView().getItems().get(n + 1);
            }
            if (n > 0) {
                previous = getTableView().getItems().get(n - 1);
            }
            if (value != null) {
                boolean mainEventDisabled = false;
                // For an event row, scans backwards to the closest earlier event and takes its
                // disabled flag. The first row, or an event with no earlier event, gets false.
                if (value.isEvent() && n > 0) {
                    for (int i = n - 1; i >= 0; i--) {
                        BaseAction e = getTableView().getItems().get(i);
                        if (e != null && e.isEvent()) {
                            mainEventDisabled = e.isDisabled();
                            break;
                        }
                    }
                }
                HBox cell = tableView.createActionLine(value, getTableRow().getIndex(), previous, next, tableView.levels, mainEventDisabled);
                setGraphic(cell);
                setPadding(new Insets(0, 0, 0, 0));
            }
        }
    }

}
