/*
 * Draws one row of the sliders tree. A folder gets a dark background and a dark-tinted icon. The
 * placeholder whose name matches the localized no-controls message becomes a wrapping grey label.
 * Any other control gets a white-tinted icon and grey text.
 */
package app.section.pages;

import app.core.premadecontrols.PremadeControlStructureModel;
import app.frames.Messages;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;

class SlidersTreeCell extends TreeCell<PremadeControlStructureModel> {

	final PageInfoPlugAndPlayActionsView owner;

	SlidersTreeCell(PageInfoPlugAndPlayActionsView owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void updateItem(PremadeControlStructureModel obj, boolean empty) {
		super.updateItem(obj, empty);
		// Cells are reused for different items, so the style is cleared first to stop a previous
		// row's folder colours from lingering.
		setStyle("");
		if (empty) {
			setText("");
			setGraphic(null);
		} else {
			setText(obj.getName());

			if (obj.isFolder()) {
				//FOLDER
				setGraphic(obj.getIconOrDefault("#333333"));
				setStyle("-fx-background-color: #3e3e3e;-fx-text-fill: #ffffff; ");
			} else if (obj.getName().equalsIgnoreCase(Messages.getString("PlugAndPlay.lbl_no_premade_controls_available"))) {
				//NO CONTROLS AVAILABLE
				Label label = new Label(obj.getName());
				label.setWrapText(true);
				label.setStyle("-fx-pref-height:80px; -fx-text-fill:#bbbbbb; -fx-pref-width:200px;");
				setGraphic(label);
				setText("");
			} else {
				setGraphic(obj.getIconOrDefault("white"));
				setStyle("-fx-background-color: transparent;-fx-text-fill: #aaaaaa; ");
			}
		}
	}
}
