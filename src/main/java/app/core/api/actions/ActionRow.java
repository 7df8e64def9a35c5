/*
 * Table row for actions that keeps its ActionsTableView and resets any inline style whenever the
 * row is updated, whether it holds an item or not.
 */
package app.core.api.actions;

import javafx.scene.control.TableRow;

class ActionRow extends TableRow<BaseAction> {
    final ActionsTableView tableView;
    ActionRow(ActionsTableView tv) { 
        this.tableView = tv; 
    }

    @Override
    protected void updateItem(BaseAction item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null) {
            setStyle("");
        } else {
            setStyle("");
        }
    }
}
