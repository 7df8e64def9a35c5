/*
 * Table row that tints itself when its model is in the screen's selectedItems; the style is
 * recomputed on every update, so recycled rows drop stale highlights.
 */
package app.section.events;

import javafx.scene.control.TableRow;

class SelectableEventRow extends TableRow<EventStructureModel> {
	final GlobalEventsScreen screen;

	SelectableEventRow(GlobalEventsScreen screen) {
		super();
		this.screen = screen;
	}

	@Override
	protected void updateItem(EventStructureModel item, boolean empty) {
		super.updateItem(item, empty);

		// Highlight rows that are part of the current multi-selection
		if (item != null) {
			if (screen.selectedItems.contains(item)) {
				setStyle("-fx-background-color: #ffffff44;");
			} else {
				setStyle("");
			}
		} else {
			setStyle("");
		}
	}

}
