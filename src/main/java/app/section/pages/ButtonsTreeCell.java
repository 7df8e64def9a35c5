/*
 * Draws one row of the buttons tree like SlidersTreeCell, and also renders a non-empty row with a
 * null item, the spacer appended by the buttons list, as a blank transparent row at least 40px
 * tall.
 */
package app.section.pages;

import app.core.premadecontrols.PremadeControlStructureModel;
import app.frames.Messages;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;

class ButtonsTreeCell extends TreeCell<PremadeControlStructureModel> {

	final PageInfoPlugAndPlayActionsView owner;

	ButtonsTreeCell(PageInfoPlugAndPlayActionsView owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void updateItem(PremadeControlStructureModel obj, boolean empty) {
		super.updateItem(obj, empty);
		// The style is reset first because a reused cell may previously have shown a folder or the
		// spacer.
		setStyle("");

		if (empty) {
			setText("");
			setGraphic(null);
		} else if (obj == null) {
			//DUMMY MARGIN
			setText(" ");
			setGraphic(null);
			// Cells are reused, so the real-item branch below resets this minimum height to 0 to
			// keep ordinary rows from staying 40px tall.
			setMinHeight(40);
			setStyle("-fx-background-color: transparent;-fx-text-fill: #ffffff; ");
		} else {
			//LEGIT CONTROL
			setMinHeight(0);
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
