/*
 * Holds a Label and its matching Switch together so both can be passed and replaced as one unit.
 */
package app.core.objects;

import app.core.views.Switch;

import javafx.scene.control.Label;

public class LabelSwitchPair {
	private Label lbl = null;
	private Switch sw = null;
	public LabelSwitchPair(Label lbl, Switch sw){
		this.lbl = lbl;
		this.sw = sw;
	}
	public Label getLabel() {
		return lbl;
	}
	public void setLabel(Label lbl) {
		this.lbl = lbl;
	}
	public Switch getSwitch() {
		return sw;
	}
	public void setSwitch(Switch sw) {
		this.sw = sw;
	}
	
}
