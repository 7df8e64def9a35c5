/*
 * Renders the action-count column as the sizes of an event's flow and cooldown flow. Ctrl-drag
 * multi-selection is forwarded to the screen as in the other event cells.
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
class EventActionCountCell extends TableCell<EventStructureModel, String> {
	final GlobalEventsScreen screen;

	EventActionCountCell(GlobalEventsScreen screen) {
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
		// Cleared up front so empty or itemless rows end up with no graphic at all.
		setText(null);
		setGraphic(null);

		if (!empty && getTableRow() != null) {
			EventStructureModel value = getTableRow().getItem();
			if (value != null) {
				HBox line = new HBox();

				HBox header = new HBox();
				JavaFXUtils.setNodeExactHeight(header, 32);

				// Shown as "<flow actions> / <cooldown actions>"
				String actionCount = "0 / 0";
				// A row's event takes priority over the folder check; each missing flow counts as
				// 0, so a flow of 4 with no cooldown flow reads "4 / 0".
				if (value.getEvent() != null) {
					if (value.getEvent().getFlow() != null) {
						actionCount = value.getEvent().getFlow().size() + " / ";
					} else
						actionCount = "0 / ";

					if (value.getEvent().getCooldownFlow() != null) {
						actionCount += value.getEvent().getCooldownFlow().size();
					} else
						actionCount += "0";
				} else if (value.isFolder())
					actionCount = "";
				else
					actionCount = "0 / 0";

				Label title = new Label(actionCount);
				JavaFXUtils.setNodeExactHeight(title, 32);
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
