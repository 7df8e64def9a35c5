/*
 * Renders one entry of the action picker tree. Category nodes show their icon and name, collection
 * nodes show a styled upper-case header, and leaf entries show a coloured badge (Connect, Event or
 * Action) before the name. The context type fixed at construction decides whether every leaf gets
 * the connector badge.
 */
package app.core.api.actions;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;

class ActionInfoCell extends TreeCell<ActionInfo> {
	
	final ActionCategoryControl owner;
	private final int contextType;
	
	ActionInfoCell(final ActionCategoryControl owner, final int contextType){
		super();
		this.owner = owner;
		this.contextType = contextType;
	}

	@Override
	public void updateItem(ActionInfo item, boolean empty) {
		super.updateItem(item, empty);
		// Style, text and graphic are reset on every update because cells are reused for other
		// items; without the reset, a collection row's background would stay on whatever item this
		// cell shows next.
		setStyle("");
		if (empty) {
			setText("");
			setGraphic(null);
		} else {
			if (item.isCatNode()) {
				setGraphic(item.getCatIcon());
				setText(item.getName());
			} else {
				if(item.isCollectionNode()) {
					Label lbl = new Label(item.getName().toUpperCase());
					lbl.setStyle("-fx-font-family: 'Oswald';-fx-font-size: 16px;-fx-text-fill:white;");
					setStyle("-fx-background-color: #708090;");
					setGraphic(lbl);	
					setText("");

				} else {				
					// Context types 6 and 8 show connectors
					if (contextType == ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS || contextType == ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS) {
						Label lbl = new Label("Connect");
						lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #ab312e;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 50;-fx-margin: 10 10 10 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
						setGraphic(lbl);
					} else {
						if (item.isEvent()) {
							Label lbl = new Label("Event");
							lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #7cab2e;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 40;-fx-margin: 10 10 10 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
							setGraphic(lbl);
						} else {
							Label lbl = new Label("Action");
							lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2278d5;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 40;-fx-margin: 0 10 0 0;-fx-alignment: center;-fx-padding: 0 5 0 5;");
							setGraphic(lbl);
						}
					}
					setText(item.getName());
				}
			}
		}
	}
}
