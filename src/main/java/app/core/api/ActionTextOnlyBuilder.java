/*
 * Builds one row of white 13px text pieces in an HBox, chaining add calls and handing the row out
 * from build. Each piece is trimmed and given one trailing space, so "  Send " followed by "Key"
 * reads "Send Key ".
 */
package app.core.api;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class ActionTextOnlyBuilder {

	private HBox output = new HBox();
	String cssNormal = "-fx-pref-height: 36px;-fx-fill: #ffffff;-fx-font-size: 13px;";
	String cssBold = "-fx-font-weight: bold;-fx-fill: #ffffff;-fx-text-fill:#ffffff;-fx-font-size: 13px;";

	public ActionTextOnlyBuilder() {
		super();
		output.setPadding(new Insets(8, 0, 0, 0));
	}

	public ActionTextOnlyBuilder addNormal(String text) {
		var t = new Text(text.trim() + " ");
		t.setStyle(cssNormal);
		output.getChildren().add(t);
		return this;
	}

	public ActionTextOnlyBuilder addBold(String text) {
		var t = new Text(text.trim() + " ");
		t.setStyle(cssBold + "-fx-pref-height: 36px;");
		output.getChildren().add(t);
		return this;
	}

	/**
	 * Returns the same HBox every time, so adding pieces after build still changes the node
	 * already handed out.
	 */
	public Node build() {
		return output;
	}

	/**
	 * Uses a Label rather than Text so -fx-min-width applies and bold pieces of equal width line
	 * up. -fx-text-fill colours the Label, while -fx-fill colours Text nodes.
	 */
	public ActionTextOnlyBuilder addBold(String text, int width) {
		var t = new Label(text.trim() + " ");
		t.setStyle(cssBold + "-fx-min-width: " + width + "px;");
		output.getChildren().add(t);
		return this;
	}
}
