/*
 * Renders the trigger-count column: for an event row, how many times it triggered in the session,
 * followed by a localized singular or plural suffix. Ctrl-drag selection is wired the same way as
 * in the other event cells.
 */
package app.section.events;

import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

@SuppressWarnings("unchecked")
class EventTriggerCountCell extends TableCell<EventStructureModel, String> {
	final GlobalEventsScreen screen;

	EventTriggerCountCell(GlobalEventsScreen screen) {
		super();
		this.screen = screen;

		// Ctrl + drag selects several rows at once
		setOnDragDetected((MouseEvent event) -> {
			if (event.isControlDown()) {
				startFullDrag();
			}
		});

		setOnMouseDragEntered((MouseDragEvent event) -> {
			if (event.isControlDown()) {
				screen.handleSelection(getTableRow());
			}
		});
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		setText(null);
		setGraphic(null);

		if (!empty && getTableRow() != null) {
			EventStructureModel value = getTableRow().getItem();
			if (value != null) {
				HBox line = new HBox();

				HBox header = new HBox();
				JavaFXUtils.setNodeExactHeight(header, 32);

				// A dash stays for rows that are not folders and have no event.
				String items = "-";
				if (value.getEvent() != null) {
					items = value.getEvent().getTriggeredInSession() + " ";
					// Only exactly 1 takes the singular suffix: 1 gives "1 " plus the single
					// postfix, while 0 or 3 get the multiple postfix.
					if (value.getEvent().getTriggeredInSession() == 1)
						items += Messages.getString("Events.list_item_count_postfix_single");
					else
						items += Messages.getString("Events.list_item_count_postfix_multiple_run");
				}
				// Folders always show an empty label, overriding anything computed above.
				if (value.isFolder()) items = "";

				Label title = new Label(items);
				JavaFXUtils.setNodeExactHeight(title, 32);
				// Same fixed 32px height and font as the other columns, in grey rather than the
				// white used for names.
				title.setStyle("-fx-padding: 0 0 0 0;"
					+ "-fx-font-size: 14px;"
					+ "-fx-font-family: 'Poppins';"
					+ "-fx-text-fill: #c0c0c0;");
				title.setWrapText(true);
				header.getChildren().add(title);
				title.setAlignment(Pos.CENTER_LEFT);

				line.getChildren().add(header);
				line.setPadding(new Insets(7.0, 0, 0, 0));

				setGraphic(line);
			}
		}
	}
}
