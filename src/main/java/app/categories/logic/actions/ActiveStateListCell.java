/*
 * List cell for the value drop-down of LogicIfAction. The drop-down holds plain strings and
 * IntStringPair choices; a string is shown as it is and a pair by its text. Filled cells get the
 * action's dark colour as background and white text, empty cells are cleared so a reused cell
 * keeps no old text or style.
 */
package app.categories.logic.actions;

import app.core.objects.IntStringPair;

import javafx.scene.control.ListCell;

public class ActiveStateListCell extends ListCell<Object> {

	private final String color;

	public ActiveStateListCell(String color) {
		this.color = color;
	}

	@Override
	protected void updateItem(Object item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			if (item instanceof IntStringPair pair) {
				setText(pair.getValue());
			} else {
				setText(item.toString());
			}
			setStyle("-fx-background-color: " + color + ";-fx-text-fill: #ffffff;");
		}
	}

}
