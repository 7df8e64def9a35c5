/*
 * Smaller dropdown used for tags, made of a read-only text field and an arrow button whose click
 * is forwarded to the listener. Its default geometry all derives from the height field, 16. That
 * value sets the pane height and the button's square size, and height plus one sets the text field
 * height. Colors and the alternate update(int,int) styling work as in DropDownMultiLevel, but with
 * 11px text.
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

public class DropDownMultiLevelForTags extends HBox {

	public interface OnDrowDownClickedListener {

		void onClick(DropDownMultiLevelForTags dropDownMultiLevel);

	}

	private TextField text = new TextField();
	private Button btn = new Button("");
	private String color = "#aa4466";
	private String color2 = "#aa6688";
	/**
	 * Drives all default sizing; the constructor and the default update read it.
	 */
	private int height = 16;

	public DropDownMultiLevelForTags(OnDrowDownClickedListener onDrowDownClickedListener) {

		setPrefHeight(height);
		setMaxHeight(height);
		setMinHeight(height);

		btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onDrowDownClickedListener.onClick(DropDownMultiLevelForTags.this);
			}
		});

		// Blocks the text field's default context menu.
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		
		text.setEditable(false);

		getChildren().addAll(text, btn);

		Font f = new Font(11);
		text.setFont(f);
		text.setPadding(new Insets(0, 8, 0, 8));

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
	 * With height 16 the button becomes 16 by 16 with a 12px arrow, and the text field is 17 tall.
	 */
	private void update() {
		text.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 10 0 0 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-font-family: 'Roboto';"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 11px;");

		btn.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: " + height + "px;"
				+ "	-fx-min-height: " + height + "px;"
				+ "	-fx-max-height: " + height + "px;"
				+ "	-fx-pref-width: " + height + "px;"
				+ "-fx-font-size: 14;"
				+ "-fx-padding: 0 0 0 0;"
				+ "-fx-border-width: 0px 0px 0px 1px;"
				+ "-fx-border-color: white white white " + color2 + ";"
				+ "-fx-border-style: hidden hidden hidden solid;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-background-image: url('resources/dropdownarrow.png');"
				+ "-fx-background-size: 12px 12px;"
				+ "-fx-background-repeat: no-repeat;"
				+ "-fx-background-position: center;");

		JavaFXUtils.setNodeExactHeight(text, height + 1);
		JavaFXUtils.setNodeExactHeight(btn, height);
	}

	/**
	 * Unlike the default styling, the button width here is fixed at 26px and the arrow at 16px
	 * whatever the height; a later setColor call replaces this look with the default one.
	 */
	public void update(int textHeight, int buttonHeight) {
		text.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 10 0 0 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 11px;"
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
