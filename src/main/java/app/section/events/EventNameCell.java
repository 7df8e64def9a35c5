/*
 * Renders the name column of the events table: folders show a folder icon beside their name, and
 * events show an enable switch beside the event name. A Ctrl-drag started in any cell becomes a
 * full drag, so every cell the pointer then enters reports its row to
 * GlobalEventsScreen.handleSelection. Flash requests stored on the row model are consumed here and
 * trigger a one-off highlight animation on the freshly built graphic.
 */
package app.section.events;

import app.core.views.Switch;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

@SuppressWarnings("unchecked")
class EventNameCell extends TableCell<EventStructureModel, String> {
	final GlobalEventsScreen screen;

	EventNameCell(GlobalEventsScreen screen) {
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
		// Text and graphic are cleared first so a recycled cell that becomes empty does not keep
		// the previous row's content.
		super.updateItem(item, empty);
		setText(null);
		setGraphic(null);

		if (!empty && getTableRow() != null) {
			// Content comes from the row's model rather than the item argument, which goes unused.
			EventStructureModel value = getTableRow().getItem();
			if (value != null) {
				HBox line = new HBox();

				String name = "";
				if (value.isFolder()) {
					StackPane colorTag = new StackPane();
					JavaFXUtils.setControlSize(colorTag, 32, 32);
					colorTag.getChildren()
						.add(new ImageView(ImagePool.get().getImage("grey_folder_32.png")));
					line.getChildren().add(colorTag);
					name = value.getName();
				} else {
					// Toggling the switch reports the model and the new state to the screen; the
					// switch's starting state is taken from the event.
					Switch sw = new Switch((newValue) -> {
						screen.switchEnabledEvent(value, newValue);
					});
					sw.setState(value.getEvent().isEnabled());
					line.getChildren().add(sw);
					HBox.setMargin(sw, new Insets(7, 0, 0, 0));
					name = value.getEvent().getName();
				}

				HBox header = new HBox();
				JavaFXUtils.setNodeExactHeight(header, 32);
				Label title = new Label(name);
				JavaFXUtils.setNodeExactHeight(title, 32);
				title.setStyle("-fx-padding: 0 20 0 20;"
					+ "-fx-font-size: 14px;"
					+ "-fx-font-family: 'Poppins';"
					+ "-fx-text-fill: #ffffff;");
				title.setWrapText(true);
				header.getChildren().add(title);
				title.setAlignment(Pos.CENTER_LEFT);

				line.getChildren().add(header);
				line.setPadding(new Insets(7.0, 0, 0, 0));

				setGraphic(line);

				// Consume a pending flash request: 1 flashes white, 2 flashes red
				if (value.getEvent() != null) {
					int flash = value.getFlashRequiredValue();
					// Reset before animating so the flash plays once: a later re-render reads 0
					// and does nothing, and any value other than 1 or 2 is simply cleared.
					value.setFlashRequiredValue(0);
					switch (flash) {
						case 1:
							screen.startTriggeredAnimation(line, Color.WHITE);
							break;
						case 2:
							screen.startTriggeredAnimation(line, Color.RED);
							break;
					}
				}

			}
		}
	}
}
