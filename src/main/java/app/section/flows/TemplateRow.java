/*
 * Tints a table row with translucent white when its item is in the screen's selectedItems and
 * resets the style otherwise, since rows are reused and would keep an old highlight.
 */
package app.section.flows;

import app.core.flows.FlowStructureModel;

import javafx.scene.control.TableRow;

/**
 * A table row that highlights items that are part of the multi-selection
 */
class TemplateRow extends TableRow<FlowStructureModel> {

	final TemplatesScreen screen;

	TemplateRow(TemplatesScreen screen) {
		super();
		this.screen = screen;
	}

	@Override
	protected void updateItem(FlowStructureModel item, boolean empty) {
		super.updateItem(item, empty);

		if (item != null) {
			if (this.screen.selectedItems.contains(item)) {
				setStyle("-fx-background-color: #ffffff44;");
			} else {
				setStyle("");
			}
		} else {
			setStyle("");
		}
	}

}
