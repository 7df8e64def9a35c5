/*
 * Rounded, removable chip that stands for a code and shows a readable name in place of the raw
 * code. The constructor first resolves the code as a dynamic variable, then as a value reference,
 * and otherwise falls back to the code itself. getCode reverses this lookup so the caller gets the
 * original string back. The remove button reports the chip through the listener, and the start
 * character index is stored as the caller supplied it.
 */
package app.core.views;

import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class DynamicVarTagView extends HBox {

	public static final int TAG_HEIGHT = 22;

	public static final String DEFAULT_COLOR_HEX = "#4986e7";

	public interface Listener {

		void onRemoveClicked(DynamicVarTagView tag);

	}

	private DynamicVar linkedVar;
	private String displayName = "";
	private int startCharacterIndex = 0;
	/**
	 * Set only when the code resolved to a value, so getCode returns the original string rather
	 * than the display name.
	 */
	private String valueCode = "";

	private Image icon = null;
	private Label label = new Label();

	private Button btnRemove = new Button();

	public DynamicVarTagView(String dynamicVarCode, int startCharacterIndex, Listener listener, String color) {

		this.startCharacterIndex = startCharacterIndex;

		displayName = dynamicVarCode;
		linkedVar = DynamicVarManager.get().getDynamicVarByCode(dynamicVarCode);
		if (linkedVar != null) {
			displayName = linkedVar.getName();
		} else {
			// Strips the value wrapper to get the id, so "${value:abc}" yields "abc"; replace
			// removes every closing brace, not only the last one.
			Value v = ValueManager.get().getValueById(dynamicVarCode.replace("${value:", "").replace("}", ""));
			if (v != null) {
				displayName = "Value: " + v.getPrettyName();
				valueCode = dynamicVarCode;
			}
		}

		String css = "-fx-background-radius: 10;" + 
				"-fx-cursor: hand;";

		css += "-fx-background-color: " + color + ";";

		this.setStyle(css);

		label.setUserData(301);
		label.setText(displayName);
		label.setStyle("-fx-text-fill: #ffffff;");
		label.setFont(new Font("Roboto", 13));
		label.setPadding(new Insets(0, 0, 2, 10));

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
		getChildren().addAll(label, btnRemove);

	}

	/**
	 * Returns the dynamic variable's own code, else the stored value code, else the display name,
	 * which in that case still holds the unresolved input code.
	 */
	public String getCode() {
		if (linkedVar != null) {
			return linkedVar.getCode();
		} else {
			if (!valueCode.isBlank()) 
				return valueCode;
			else {
				return displayName;
			}
		}
	}

	public int getStartCharacterIndex() {
		return startCharacterIndex;
	}

	/**
	 * Switches to a compact 14-pixel-high look with the name in parentheses, replacing the styles
	 * set in the constructor.
	 */
	public void updateVisualsForCodeTheme() {

		label.setText("(" + displayName + ")");

		label.setStyle("-fx-text-fill: #ffffff;-fx-font-family: monospace;-fx-font-weight: bold;-fx-background-color: pink;");
		label.setPadding(new Insets(0, 0, 0, 0));

		btnRemove.setStyle("-fx-background-color: red;");
		
		this.setStyle("-fx-cursor: hand;" + "-fx-background-color: purple;");

		JavaFXUtils.setNodeExactHeight(this, 14);
		JavaFXUtils.setNodeExactHeight(label, 14);
		btnRemove.setPadding(new Insets(0, 0, 0, 0));

		JavaFXUtils.setNodeExactHeight(btnRemove, 14);

	}

}
