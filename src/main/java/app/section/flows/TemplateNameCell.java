/*
 * Renders the name column of the flows table from the row's model rather than from the cell's own
 * string value. Folders get a 32px folder icon before their name, and templates show the template
 * name. Ctrl-dragging across cells passes each entered row to the screen's selection handler.
 */
package app.section.flows;

import app.core.flows.FlowStructureModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Cell showing the name of a flow, or the name and icon of a folder.
 *
 */
class TemplateNameCell extends TableCell<FlowStructureModel, String> {

	final TemplatesScreen screen;

	TemplateNameCell(TemplatesScreen screen) {
		super();
		this.screen = screen;
		// A full drag is needed so that other cells receive MOUSE_DRAG_ENTERED events while Ctrl
		// is held; without it only the source cell would see the drag.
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
		// Cells are reused for different rows, so the old text and graphic are cleared before
		// anything is drawn, and empty rows stay blank.
		setText(null);
		setGraphic(null);

		if (!empty && getTableRow() != null) {
			FlowStructureModel value = getTableRow().getItem();
			if (value != null) {
				HBox line = new HBox();

				String name = "";
				// add folder icon
				if (value.isFolder()) {
					StackPane colorTag = new StackPane();
					JavaFXUtils.setControlSize(colorTag, 32, 32);
					colorTag.getChildren().add(new ImageView(ImagePool.get().getImage("grey_folder_32.png")));
					line.getChildren().add(colorTag);
					name = value.getName();
				} else {
					name = value.getFlow().getName();
				}

				HBox header = new HBox();
				JavaFXUtils.setNodeExactHeight(header, 32);

				// add text
				Label title = new Label(name);

				JavaFXUtils.setNodeExactHeight(title, 32);
				title.setStyle(
						"-fx-padding: 0 20 0 20;-fx-font-size: 14px;-fx-font-family: 'Poppins';-fx-text-fill: #ffffff;");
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
