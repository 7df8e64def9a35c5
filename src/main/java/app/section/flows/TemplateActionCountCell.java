/*
 * Shows how many actions a template in the flows table holds, taken from the size of its
 * template's flow list. It joins the shared Ctrl-drag multi-selection by reporting entered rows to
 * the screen.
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

class TemplateActionCountCell extends TableCell<FlowStructureModel, String> {

	final TemplatesScreen screen;

	TemplateActionCountCell(TemplatesScreen screen) {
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
		setText(null);
		setGraphic(null);

		if (!empty && getTableRow() != null) {
			FlowStructureModel value = getTableRow().getItem();
			if (value != null) {
				HBox line = new HBox();

				HBox header = new HBox();
				JavaFXUtils.setNodeExactHeight(header, 32);

				String actionCount = "";
				// When the row has no template, or the template has no action list, a dash is
				// shown instead of a number; this guard also keeps the size calls from running on
				// null.
				if (value.getFlow() != null && value.getFlow().getFlow() != null) {
					actionCount = value.getFlow().getFlow().size() + " ";
					// A size of 3 gives "3 " followed by the plural postfix; sizes 0 and 1 take
					// the singular postfix.
					if (value.getFlow().getFlow().size() > 1) {
						actionCount += Messages.getString("Flows.list_action_count_postfix_multiple");
					} else {
						actionCount += Messages.getString("Flows.list_action_count_postfix_single");
					}
				} else {
					actionCount = "-";
				}
				// add text
				Label title = new Label(actionCount);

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
