/*
 * A multi-row JavaFX editor for a string that mixes plain text with $-prefixed tags, used where the
 * value may span several lines (text to type, text written to a file). Each line of the value is a
 * row of editable text fields with tag views between them, split into text and tags by
 * TextFieldWithVisualTagsSingleRow.getSegments. Enter splits the current row at the caret, Backspace at the
 * start of a row joins it to the row above, and the arrow keys move between the fields at their
 * edges. A "+" button opens a menu that inserts a tag at the last caret position. Every edit joins
 * the rows back into the value (rows separated by "\n") and passes it to the OnChangeListener.
 * getCalculatedHeight gives the height the editor needs for its rows.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicGroup;
import app.core.objects.TextFieldTagTypeItem;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.Tools;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class TextFieldWithVisualTagsMultipleRows extends HBox {

	/**
	 * Height of one row of fields and tags, the same as the single-row editor.
	 */
	public static final int ROW_HEIGHT = 27;
	/**
	 * Vertical padding around the rows (3 above and 3 below).
	 */
	private static final int ROWS_PADDING = 6;

	/**
	 * One HBox per line of the value, in order; each holds one child per parsed segment.
	 */
	private VBox rows = new VBox();
	private Button btn = new Button("+");
	/**
	 * The full value; getTextFromControls rebuilds it from the rows after every edit.
	 */
	private String text = "";
	private String color = "";
	private String colorSecond = "";
	/**
	 * Darker shade of colorSecond, set by setColor and read when tag views are built.
	 */
	private String colorTags = "";
	private boolean useFixedSizedFont = false;
	/**
	 * The field the user was last in and its caret, so a tag chosen through the "+" button is
	 * inserted there.
	 */
	private TextField currentTextField = null;
	private int currentPositionInCurrentTextField = 0;

	private OnChangeListener listener = null;

	public static interface OnChangeListener {
		public void onValueChanged(String value);
	}

	public TextFieldWithVisualTagsMultipleRows(OnChangeListener listener) {
		this.listener = listener;

		rows.setMinWidth(50);
		rows.setPadding(new Insets(3, 8, 3, 0));
		rows.setOnMouseEntered(event -> rows.setCursor(Cursor.TEXT));
		rows.setOnMouseExited(event -> rows.setCursor(Cursor.DEFAULT));
		// A click on the free space of the editor puts the caret at the end of the last field.
		rows.setOnMouseClicked(event -> {
			if (event.getTarget() == rows || event.getTarget() instanceof HBox) {
				TextField last = getLastTextField();
				if (last != null) {
					Platform.runLater(() -> {
						last.requestFocus();
						last.positionCaret(last.getLength());
					});
				}
			}
		});
		getChildren().add(rows);
		HBox.setHgrow(rows, javafx.scene.layout.Priority.ALWAYS);

		btn.setOnAction(event -> handleTag());
		getChildren().add(btn);
		setAlignment(Pos.TOP_LEFT);

		recreateControls();
	}

	/**
	 * Replaces the whole value and rebuilds every control; the listener is not called here.
	 */
	public void setValue(String newValue) {
		text = newValue;
		recreateControls();
	}

	public String getText() {
		return text;
	}

	/**
	 * Shows the text in a fixed-width font (for code or aligned text). Rebuilds the rows.
	 */
	public void setFixedSizedFont() {
		useFixedSizedFont = true;
		recreateControls();
	}

	/**
	 * The height the editor needs: one row height per line plus the padding.
	 */
	public int getCalculatedHeight() {
		return Math.max(1, rows.getChildren().size()) * ROW_HEIGHT + ROWS_PADDING;
	}

	/**
	 * colorSecond must be a string Color.web accepts. Rebuilds the rows so the tags take the new
	 * colour.
	 */
	public void setColor(String colorSecond, String color) {
		this.colorSecond = colorSecond;
		this.color = color;
		this.colorTags = ColorUtil.JfxColorToHex(Color.web(colorSecond).darker());
		updateStyle();
		recreateControls();
	}

	private void updateStyle() {
		this.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 5px; ");
		this.setPadding(new Insets(0, 0, 0, 8));
		btn.setStyle("-fx-background-color: " + colorSecond + ";" +
				"\t-fx-pref-height: 26px;" +
				"\t-fx-min-height: 26px;" +
				"\t-fx-max-height: 26px;" +
				"\t-fx-pref-width: 26px;" +
				"\t-fx-min-width: 26px;" +
				"-fx-font-size: 16;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-border-width: 0px 0px 0px 1px;" +
				"-fx-border-color: white white white " + color + ";" +
				"-fx-border-style: hidden hidden hidden solid;" +
				"-fx-background-radius: 0 5 0 0;" +
				"-fx-text-fill: #ffffff;");
	}

	private void notifyChanged() {
		if (listener != null) {
			listener.onValueChanged(text);
		}
	}

	/**
	 * Rebuilds every row from text, discarding all existing controls, then fits the editor's
	 * height to the number of rows.
	 */
	private void recreateControls() {
		rows.getChildren().clear();
		if (text == null) {
			text = "";
		}

		for (String lineText : text.split("\n", -1)) {
			HBox row = new HBox();
			JavaFXUtils.setNodeExactHeight(row, ROW_HEIGHT);
			for (TextFieldTagTypeItem item : TextFieldWithVisualTagsSingleRow.getSegments(lineText)) {
				row.getChildren().add(createControl(item));
			}
			rows.getChildren().add(row);
		}

		JavaFXUtils.setNodeExactHeight(this, getCalculatedHeight());
	}

	/**
	 * Tags report changes and removals by rebuilding the value from the controls; the removal is
	 * deferred so it runs after the tag view's own click handling.
	 */
	private Node createControl(TextFieldTagTypeItem item) {
		switch (item.getType()) {
			case TYPE_TAG_WITH_JSON_SELECTOR:
				return new DynamicVarTagWithJsonSelectorView(item, 0, new DynamicVarTagWithJsonSelectorView.Listener() {
					@Override
					public void onValueChanged(DynamicVarTagWithJsonSelectorView tagView, Object newValue) {
						rebuildFromControls(null);
					}

					@Override
					public void onRemoveClicked(DynamicVarTagWithJsonSelectorView tagView) {
						Platform.runLater(() -> rebuildFromControls(tagView));
					}
				}, colorTags, color, this);
			case TYPE_TAG_WITH_CONTROLS:
				return new DynamicVarTagWithControlsView(item, 0, new DynamicVarTagWithControlsView.Listener() {
					@Override
					public void onValueChanged(DynamicVarTagWithControlsView tagView, Object newValue) {
						rebuildFromControls(null);
					}

					@Override
					public void onRemoveClicked(DynamicVarTagWithControlsView tagView) {
						Platform.runLater(() -> rebuildFromControls(tagView));
					}
				}, colorTags);
			case TYPE_TAG:
				return new DynamicVarTagView(item.getText(), 0, tagView -> {
					Platform.runLater(() -> rebuildFromControls(tagView));
				}, colorTags);
			case TYPE_TEXT:
			default:
				return createTextField(item.getText());
		}
	}

	/**
	 * Removes the given tag view (when not null) from its row, then joins the controls into the
	 * value, reports it and rebuilds.
	 */
	private void rebuildFromControls(Node removedTag) {
		if (removedTag != null) {
			for (Node row : rows.getChildren()) {
				((HBox) row).getChildren().remove(removedTag);
			}
		}
		text = getTextFromControls();
		notifyChanged();
		recreateControls();
	}

	private TextField createTextField(String value) {
		final TextField tf = new TextField();
		tf.setFont(useFixedSizedFont ? new Font("Monospaced", 13) : new Font("Roboto", 13));
		tf.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
		tf.setPadding(new Insets(3, 0, 0, 0));
		tf.setText(value);

		// Records the field being left and its caret, which handleTag uses as the insertion point
		// after the "+" button has taken the focus.
		tf.focusedProperty().addListener((obs, oldVal, newVal) -> {
			currentTextField = tf;
			currentPositionInCurrentTextField = tf.getCaretPosition();
		});
		tf.caretPositionProperty().addListener((obs, oldVal, newVal) -> {
			if (tf.isFocused()) {
				currentPositionInCurrentTextField = newVal.intValue();
			}
		});
		tf.textProperty().addListener((obs, oldVal, newVal) -> {
			if (oldVal == null || !oldVal.equals(newVal)) {
				text = getTextFromControls();
				fit(tf, 5);
				notifyChanged();
			}
		});
		tf.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				splitRowAt(tf);
				event.consume();
			} else if (event.getCode() == KeyCode.BACK_SPACE && tf.getCaretPosition() == 0 && tf.getSelection().getLength() == 0) {
				if (joinRowWithPrevious(tf)) {
					event.consume();
				}
			} else if (event.getCode() == KeyCode.RIGHT && tf.getCaretPosition() == tf.getLength()) {
				focusTextField(tf, 1);
			} else if (event.getCode() == KeyCode.LEFT && tf.getCaretPosition() == 0) {
				focusTextField(tf, -1);
			}
		});
		fit(tf, 5);
		return tf;
	}

	/**
	 * Inserts a line break at the caret of the given field and puts the caret at the start of the
	 * new row.
	 */
	private void splitRowAt(TextField tf) {
		int position = getStartOfField(tf) + tf.getCaretPosition();
		String currentText = getTextFromControls();
		position = Math.max(0, Math.min(position, currentText.length()));
		text = currentText.substring(0, position) + "\n" + currentText.substring(position);
		int newRow = getRowIndexOf(tf) + 1;
		notifyChanged();
		recreateControls();
		focusFirstFieldOfRow(newRow);
	}

	/**
	 * Removes the line break before the row of the given field, when it is the first field of a
	 * row other than the first. Returns whether anything was joined.
	 */
	private boolean joinRowWithPrevious(TextField tf) {
		int rowIndex = getRowIndexOf(tf);
		if (rowIndex < 1) {
			return false;
		}
		HBox row = (HBox) rows.getChildren().get(rowIndex);
		if (row.getChildren().indexOf(tf) != 0) {
			return false;
		}

		int position = getStartOfField(tf);
		String currentText = getTextFromControls();
		if (position < 1 || currentText.charAt(position - 1) != '\n') {
			return false;
		}
		text = currentText.substring(0, position - 1) + currentText.substring(position);
		notifyChanged();
		recreateControls();

		// The caret goes where the joined rows meet: the end of the previous row.
		final int caretInText = position - 1;
		Platform.runLater(() -> focusAtTextPosition(caretInText));
		return true;
	}

	private int getRowIndexOf(Node n) {
		for (int i = 0; i < rows.getChildren().size(); i++) {
			if (((HBox) rows.getChildren().get(i)).getChildren().contains(n)) {
				return i;
			}
		}
		return -1;
	}

	private void focusFirstFieldOfRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rows.getChildren().size()) {
			return;
		}
		for (Node n : ((HBox) rows.getChildren().get(rowIndex)).getChildren()) {
			if (n instanceof TextField) {
				Platform.runLater(() -> {
					n.requestFocus();
					((TextField) n).positionCaret(0);
				});
				return;
			}
		}
	}

	/**
	 * Focuses the text field that holds the given offset in the value, with the caret there.
	 */
	private void focusAtTextPosition(int position) {
		int offset = 0;
		TextField target = null;
		int caret = 0;
		for (int r = 0; r < rows.getChildren().size(); r++) {
			if (r > 0) {
				offset++;
			}
			for (Node n : ((HBox) rows.getChildren().get(r)).getChildren()) {
				int length = getCodeLength(n);
				if (n instanceof TextField && position >= offset && position <= offset + length) {
					target = (TextField) n;
					caret = position - offset;
				}
				offset += length;
			}
			if (target != null) {
				break;
			}
		}
		if (target != null) {
			target.requestFocus();
			target.positionCaret(caret);
		}
	}

	/**
	 * Moves the focus to the next (direction 1) or previous (direction -1) text field of the whole
	 * editor, with the caret at its near edge.
	 */
	private void focusTextField(TextField from, int direction) {
		ArrayList<TextField> fields = getAllTextFields();
		int index = fields.indexOf(from) + direction;
		if (index >= 0 && index < fields.size()) {
			TextField target = fields.get(index);
			Platform.runLater(() -> {
				target.requestFocus();
				target.positionCaret(direction > 0 ? 0 : target.getLength());
			});
		}
	}

	private ArrayList<TextField> getAllTextFields() {
		ArrayList<TextField> result = new ArrayList<>();
		for (Node row : rows.getChildren()) {
			for (Node n : ((HBox) row).getChildren()) {
				if (n instanceof TextField) {
					result.add((TextField) n);
				}
			}
		}
		return result;
	}

	private TextField getLastTextField() {
		ArrayList<TextField> fields = getAllTextFields();
		return fields.isEmpty() ? null : fields.get(fields.size() - 1);
	}

	/**
	 * Length of the text a control stands for: a field's text or a tag's code.
	 */
	private int getCodeLength(Node n) {
		if (n instanceof TextField) {
			return ((TextField) n).getText().length();
		} else if (n instanceof DynamicVarTagView) {
			return ((DynamicVarTagView) n).getCode().length();
		} else if (n instanceof DynamicVarTagWithControlsView) {
			return ((DynamicVarTagWithControlsView) n).getCode().length();
		} else if (n instanceof DynamicVarTagWithJsonSelectorView) {
			return ((DynamicVarTagWithJsonSelectorView) n).getCode().length();
		}
		return 0;
	}

	/**
	 * Offset in the joined value where the given field starts. If the field is not in the editor,
	 * the full length is returned, so an insertion goes at the end.
	 */
	private int getStartOfField(TextField tf) {
		int offset = 0;
		for (int r = 0; r < rows.getChildren().size(); r++) {
			if (r > 0) {
				offset++;
			}
			for (Node n : ((HBox) rows.getChildren().get(r)).getChildren()) {
				if (n == tf) {
					return offset;
				}
				offset += getCodeLength(n);
			}
		}
		return offset;
	}

	/**
	 * Concatenates field text and tag codes in order, with a line break between rows. This is the
	 * inverse of the parsing, so it reproduces text as long as tag codes match the parsed parts.
	 */
	private String getTextFromControls() {
		StringBuilder output = new StringBuilder();
		for (int r = 0; r < rows.getChildren().size(); r++) {
			if (r > 0) {
				output.append("\n");
			}
			for (Node n : ((HBox) rows.getChildren().get(r)).getChildren()) {
				if (n instanceof TextField) {
					output.append(((TextField) n).getText());
				} else if (n instanceof DynamicVarTagView) {
					output.append(((DynamicVarTagView) n).getCode());
				} else if (n instanceof DynamicVarTagWithControlsView) {
					output.append(((DynamicVarTagWithControlsView) n).getCode());
				} else if (n instanceof DynamicVarTagWithJsonSelectorView) {
					output.append(((DynamicVarTagWithJsonSelectorView) n).getCode());
				}
			}
		}
		return output.toString();
	}

	/**
	 * Opens the tag menu at the pointer. On selection it splices the chosen code into the value at
	 * the recorded caret (the end when no field was used yet), rebuilds the controls and reports the
	 * new value.
	 */
	private void handleTag() {
		@SuppressWarnings("unchecked")
		ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(this);

		ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup, value -> {
			Platform.runLater(() -> {
				String currentText = getTextFromControls();
				int position = currentText.length();
				if (currentTextField != null && getRowIndexOf(currentTextField) > -1) {
					position = getStartOfField(currentTextField) + Math.min(currentPositionInCurrentTextField, currentTextField.getLength());
				}
				position = Math.max(0, Math.min(position, currentText.length()));

				text = currentText.substring(0, position) + value.getCode() + currentText.substring(position);
				currentTextField = null;
				currentPositionInCurrentTextField = 0;
				recreateControls();
				text = getTextFromControls();
				notifyChanged();
			});
		}, true);

		popup.show(btn.getScene().getWindow(), MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
	}

	/**
	 * Pins the field to its content width: the measured text width plus padding plus 1, but at
	 * least minimumWidth.
	 */
	private void fit(TextField textfield, int minimumWidth) {
		Text measure = new Text(textfield.getText());
		measure.setFont(textfield.getFont());
		double width = measure.getLayoutBounds().getWidth()
				+ textfield.getPadding().getLeft() + textfield.getPadding().getRight();
		width = width + 1;
		width = Math.max(width, minimumWidth);

		textfield.setPrefWidth(width);
		textfield.setMinWidth(width);
		textfield.setMaxWidth(width);
	}
	
	
}
