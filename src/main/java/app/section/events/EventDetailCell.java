/*
 * Renders the detail column with the detailed text of the inner event held by a row's event, using
 * the same Ctrl-drag selection wiring as the other cells.
 */
package app.section.events;

import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

@SuppressWarnings("unchecked")
class EventDetailCell extends TableCell<EventStructureModel, String> {
	final GlobalEventsScreen screen;

	EventDetailCell(GlobalEventsScreen screen) {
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

				String title = "";
				// Both the row's event and its inner event must exist; folders and events without
				// one get an empty label, which still takes a 32px-high row.
				if (value.getEvent() != null && value.getEvent().getEvent() != null) {
					title = value.getEvent().getEvent().toDetailedString();
				} else {
					title = "";
				}

				Label titleNode = new Label(title);
				JavaFXUtils.setNodeExactHeight(titleNode, 32);
				// Dimmer than the count columns' grey, so details read as secondary text.
				titleNode.setStyle("-fx-padding: 0 0 0 0;"
					+ "-fx-font-size: 14px;"
					+ "-fx-font-family: 'Poppins';"
					+ "-fx-text-fill: #a0a0a0;");
				titleNode.setWrapText(true);
				header.getChildren().add(titleNode);
				titleNode.setAlignment(Pos.CENTER_LEFT);

				line.getChildren().add(header);
				line.setPadding(new Insets(7.0, 0, 0, 0));

				setGraphic(line);
			}
		}
	}
}
