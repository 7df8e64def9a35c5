/*
 * Removable chip for a tag that carries an editable argument, shown as a label, then an inline
 * text field, then a close button. The field is seeded from the tag text with its prefix and
 * postfix removed, and getCode wraps the current field text back in them. Edits reach the listener
 * only when the field loses focus, while the field width follows the text on every change.
 */
package app.core.views;

import app.core.dynamicvar.DynamicVar;
import app.core.objects.TextFieldTagTypeItem;
import app.frames.Messages;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class DynamicVarTagWithControlsView extends HBox {

	public static final int TAG_HEIGHT = 22;

	public static final String DEFAULT_COLOR_HEX = "#4986e7";

	public interface Listener {

		void onRemoveClicked(DynamicVarTagWithControlsView tag);

		void onValueChanged(DynamicVarTagWithControlsView tag, Object value);

	}

	private DynamicVar linkedVar;
	private String displayName = "";
	private int startCharacterIndex = 0;
	/**
	 * Supplies the prefix and postfix used both to extract the initial field text and to rebuild
	 * the code.
	 */
	private TextFieldTagTypeItem tagItem;

	private Image icon = null;
	private Label label = new Label();

	private Button btnRemove = new Button();
	private javafx.scene.control.TextField textfieldControl = new javafx.scene.control.TextField();

	public DynamicVarTagWithControlsView(TextFieldTagTypeItem tagItem, int startCharacterIndex, Listener listener,
			String color) {

		this.tagItem = tagItem;
		this.startCharacterIndex = startCharacterIndex;

		// Only a prefix equal to "$DateTimeCustom{", ignoring case, gets a localized name; every
		// other tag reads "Unknown Tag".
		displayName = tagItem.getPrefix().equalsIgnoreCase("$DateTimeCustom{") ?
				Messages.getString("DynamicText.lbl_current_date_in_format") : "Unknown Tag";

		String css = "-fx-background-radius: 10;" +
				"-fx-cursor: hand;";

		css += "-fx-background-color: " + color + ";";

		this.setStyle(css);

		label.setUserData(301);
		label.setText(displayName);
		label.setStyle("-fx-text-fill: #ffffff;");
		label.setFont(new Font("Roboto", 13));
		label.setPadding(new Insets(0, 0, 2, 10));

		// Textfield control
		textfieldControl = new javafx.scene.control.TextField();
		// Text "[abc]" with prefix "[" and postfix "]" leaves "abc"; replace removes every
		// occurrence, so a prefix or postfix appearing inside the argument is stripped too.
		textfieldControl.setText(tagItem.getText().replace(tagItem.getPrefix(), "").replace(tagItem.getPostfix(), ""));
		JavaFXUtils.setNodeExactHeight(textfieldControl, 16);

		HBox.setMargin(textfieldControl, new Insets(3, 0, 3, 4));
		textfieldControl
				.setStyle("-fx-background-color: #00000044; -fx-font-family: monospace; -fx-font-size: 11px;"
						+ "-fx-text-fill: #ffffff; ");

		textfieldControl.setPadding(new Insets(0, 4, 1, 4));

		textfieldControl.focusedProperty().addListener((observable, oldValue, newValue) -> {
			// Fires only on the change from focused to unfocused, so the listener sees the
			// finished edit once rather than once per keystroke.
			if (oldValue && !newValue) {
				if (listener != null) {
					listener.onValueChanged(DynamicVarTagWithControlsView.this, textfieldControl.getText()); // Callback
				}
				Tools.autoResizeTextField(textfieldControl);
			}
		});

		// Keeps the field width matched to its content while typing.
		textfieldControl.textProperty().addListener((observable, oldValue, newValue) -> {
			Tools.autoResizeTextField(textfieldControl);
		});

		// Sizes the field to the seeded text before any change event fires.
		Tools.autoResizeTextField(textfieldControl);

		btnRemove.setOnAction(event -> {
			if (listener != null) {
				listener.onRemoveClicked(this);
			}
		});

		btnRemove.setStyle("-fx-background-color: transparent;");
		btnRemove.setGraphic(new ImageView(ImagePool.get().getImage("icon_close.png", 14, 14)));
		btnRemove.setPadding(new Insets(0, 0, 2, 0));

		JavaFXUtils.setNodeExactHeight(this, TAG_HEIGHT);
		JavaFXUtils.setNodeExactHeight(label, TAG_HEIGHT);
		JavaFXUtils.setButtonSize(btnRemove, TAG_HEIGHT, TAG_HEIGHT);

		if (icon != null) {

			getChildren().add(new ImageView(icon));
		}
		getChildren().addAll(label, textfieldControl, btnRemove);

	}

	/**
	 * Rebuilds the full tag from the current field text, so prefix "[" plus "abc" plus postfix "]"
	 * gives "[abc]"; the other branches apply only when no tag item is held.
	 */
	public String getCode() {
		if (tagItem != null) {
			String tmp = textfieldControl.getText();
			return tagItem.getPrefix() + tmp + tagItem.getPostfix();
		} else {
			if (linkedVar != null) {
				return linkedVar.getCode();
			} else {
				return displayName;
			}
		}

	}

	public int getStartCharacterIndex() {
		return startCharacterIndex;
	}

}
