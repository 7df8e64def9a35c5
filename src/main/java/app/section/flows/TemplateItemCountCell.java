/*
 * Shows how many entries a node in the flows table contains, as a count plus a localized postfix.
 * It takes part in the same Ctrl-drag multi-selection as the other cells by passing entered rows
 * to the screen.
 */
package app.section.flows;

import app.core.flows.FlowStructureModel;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class TemplateItemCountCell extends TableCell<FlowStructureModel, String> {

	final TemplatesScreen screen;

	TemplateItemCountCell(TemplatesScreen screen) {
		super();
		this.screen = screen;
		setOnDragDetected(event -> {
			if (event.isControlDown()) {
				startFullDrag();
			}
		});

		setOnMouseDragEntered((event) -> {
			if (event.isControlDown()) {
				this.screen.handleSelection(getTableRow());
			}
		});
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Clearing first matters because cells are recycled across rows; without it an empty row
		// would keep stale content.
		setText(null);
		setGraphic(null);

		if (!empty && getTableRow() != null) {
			FlowStructureModel value = getTableRow().getItem();
			if (value != null) {
				HBox line = new HBox();

				HBox header = new HBox();
				JavaFXUtils.setNodeExactHeight(header, 32);

				// add text
				String items = value.getContentCount() + " ";
				// Only counts above one take the plural postfix, so 0 and 1 both read with the
				// singular one, for example "0 " followed by the singular text.
				if (value.getContentCount() > 1) {
					items += Messages.getString("Values.list_item_count_postfix_multiple");
				} else {
					items += Messages.getString("Values.list_item_count_postfix_single");
				}
				Label title = new Label(items);

				JavaFXUtils.setNodeExactHeight(title, 32);
				title.setStyle("-fx-padding: 0 0 0 0;-fx-font-size: 14px;-fx-font-family: 'Poppins';-fx-text-fill: #c0c0c0;");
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
