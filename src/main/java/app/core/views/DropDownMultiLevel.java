/*
 * Fixed-height, pill-shaped control that pairs a read-only text field with an arrow button;
 * clicking the button hands the whole control to the listener passed in at construction. Styling
 * is rebuilt as inline CSS from two colors. The first fills both parts, and the second draws the
 * divider on the button's left edge. setColor re-runs the default styling, while update(int,int)
 * applies an alternate monospace, underlined look with heights chosen by the caller.
 */
package app.core.views;

import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class DropDownMultiLevel extends HBox {

	public interface OnDrowDownClickedListener {

		void onClick(DropDownMultiLevel dropDownMultiLevel);

	}

	private TextField text = new TextField();
	private Button btn = new Button("");
	private String color = "#aa4466";
	private String color2 = "#aa6688";
	
	public DropDownMultiLevel(OnDrowDownClickedListener onDrowDownClickedListener) {

		setPrefHeight(26);
		setMaxHeight(26);
		setMinHeight(26);

		btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onDrowDownClickedListener.onClick(DropDownMultiLevel.this);
			}
		});

		// Consuming the request suppresses the text field's built-in context menu.
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		
		text.setEditable(false);

		getChildren().addAll(text, btn);

		Font f = new Font(13);
		text.setFont(f);
		text.setPadding(new Insets(0, 8, 0, 8));

		// Applies the initial styling; it runs after the children are added because it styles and
		// sizes both nodes.
		update();
	}

	public TextField getTextFieldPart() {
		return text;
	}
	
	public String getFormattedText() {
		return "";
	}

	public void fit() {
		Tools.autoResizeTextField(text, 80);
	}

	/**
	 * Each new value resizes the field through fit.
	 */
	public void setText(String value) {
		text.setText(value);
		fit();
	}

	public void setColor(String hexColor, String hexColor2) {
		this.color = hexColor;
		this.color2 = hexColor2;
		update();
	}
	
	/**
	 * Default look, in which the text field is 27 tall against the 26-tall button, one pixel more.
	 */
	private void update() {
		text.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 10 0 0 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		// Only the button's left border is solid, drawn in color2 as the divider; its rounded
		// right corners mirror the text field's rounded left corners to form one pill.
		btn.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 26px;"
				+ "	-fx-min-height: 26px;"
				+ "	-fx-max-height: 26px;"
				+ "	-fx-pref-width: 26px;"
				+ "-fx-font-size: 16;"
				+ "-fx-padding: 0 0 0 0;"
				+ "-fx-border-width: 0px 0px 0px 1px;"
				+ "-fx-border-color: white white white " + color2 + ";"
				+ "-fx-border-style: hidden hidden hidden solid;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-background-image: url('resources/dropdownarrow.png');"
				+ "-fx-background-size: 16px 16px;"
				+ "-fx-background-repeat: no-repeat;"
				+ "-fx-background-position: center;");

		JavaFXUtils.setNodeExactHeight(text, 27);
		JavaFXUtils.setNodeExactHeight(btn, 26);
	}

	/**
	 * Alternate look with explicit heights that overwrites the default style wholesale; a later
	 * setColor call restores the default look, not this one.
	 */
	public void update(int textHeight, int buttonHeight) {
		text.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 10 0 0 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 14px;"
				+ "-fx-background-insets: 0;"
				+ "-fx-border-insets: 0;"
				+ "-fx-padding: 0px 0px 0px 8px;"
				+ "-fx-font-family: monospace;"
				+ "-fx-underline: true;");

		btn.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: " + buttonHeight + "px;"
				+ "	-fx-min-height: " + buttonHeight + "px;"
				+ "	-fx-max-height: " + buttonHeight + "px;"
				+ "	-fx-pref-width: 26px;"
				+ "-fx-padding: 0 0 0 0;"
				+ "-fx-border-width: 0px 0px 0px 1px;"
				+ "-fx-border-color: white white white " + color2 + ";"
				+ "-fx-border-style: hidden hidden hidden solid;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-background-image: url('resources/dropdownarrow.png');"
				+ "-fx-background-size: 16px 16px;"
				+ "-fx-background-repeat: no-repeat;"
				+ "-fx-background-position: center;");
		JavaFXUtils.setNodeExactHeight(text, textHeight);
		JavaFXUtils.setNodeExactHeight(btn, buttonHeight);

	}

}
