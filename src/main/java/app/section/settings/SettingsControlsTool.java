/*
 * Builds the JavaFX node for one settings entry and wires it back to that entry.
 * createControlsFrom picks a builder from the option's type. Each builder stacks an optional bold
 * title, an optional wrapped description and the input control in a VBox, then attaches listeners.
 * Editing a control writes the new value into the option with setUserValueCurrent and posts a
 * SettingsItemChangedEvent through PubSub, so the option object is the state shared between the
 * view and whoever listens for that event. Button entries instead hand the option's own click
 * listener to the button.
 */
package app.section.settings;

import app.core.alert.TpPopup;
import app.core.objects.IntStringPair;
import app.core.views.PasswordFieldExtended;
import app.core.views.Switch;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.settings.msg.SettingsItemChangedEvent;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class SettingsControlsTool {

	/**
	 * Width in pixels given exactly to single-line inputs, the multiline area and the dropdown;
	 * the file and folder pickers use it as a preferred width instead.
	 */
	private static final int WIDTH_CONTROLS_TEXTFIELD = 300;

	/**
	 * Dispatches on the option type to one builder per kind. Types not listed fall to default and
	 * return null, so a caller adding the result to a layout gets null for them.
	 */
	public static Node createControlsFrom(SettingsOption option) {
		switch (option.getType()) {
			case TYPE_TEXTFIELD:
				return createControlOptionTextField(option);

			case TYPE_DROPDOWNBOX:
				return createControlOptionDropdown(option);

			case TYPE_SWITCH:
				return createControlOptionSwitch(option);

			case TYPE_FILE:
				return createControlOptionFile(option);

			case TYPE_FOLDER:
				return createControlOptionFolder(option);

			case TYPE_PASSWORD:
				return createControlOptionTextFieldPassword(option);

			case TYPE_BUTTON:
				return createControlOptionButton(option);

			case TYPE_TEXT:
				return createControlOptionText(option);

			case TYPE_BUTTON_TEXTFIELD:
				return createControlOptionButtonTextfield(option);

			case TYPE_TEXT_LIST_ITEM:
				return createControlOptionTextListItem(option);

			case TYPE_MULTILINE_TEXT:
				return createControlOptionMultilineText(option);
				
			case TYPE_PLUGIN_BUTTON:
				return createControlOptionPluginButton(option);

			default:
				return null;
		}
	}

	/**
	 * Multiline variant of the text field: a five-row TextArea with the same value conversion,
	 * disabled state and change listener as createControlOptionTextField, but without the paste
	 * restriction.
	 */
	private static Node createControlOptionMultilineText(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		// isBlank treats a whitespace-only title as absent, so neither a label nor its gap is
		// added; the title itself must not be null.
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			// The title sits 24 px below the previous entry and 30 px in from the left, the indent
			// every element in this class shares.
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			// The description tucks 8 px under a title, or takes the title's 24 px gap when there
			// is none, so each entry starts the same distance from the one above.
			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		// Control
		Object obj = option.getUserValueCurrent();
		// The stored value may be a String or an Integer and is shown as text, so an Integer 42
		// becomes "42". Any other type, including null, shows an empty box. Once edited, the
		// option holds a String even if it started as an Integer.
		String userval = "";
		if (obj instanceof String) {
			userval = (String) option.getUserValueCurrent();
		} else if (obj instanceof Integer) {
			userval = "" + (int) obj;
		}
		TextArea text = new TextArea(userval);

		text.setPrefRowCount(5);
		text.getStyleClass().add("RoundedTextAreaContentArea");
		text.setStyle("	-fx-text-fill: #ffffff;" + "	-fx-border-width: 1px;"
				+ "	-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; "
				+ "-fx-font-family: 'Poppins'; -fx-font-size: 14px;"
				+ "	-fx-background-color: #2a2a2a;");
		text.setDisable(!option.isEnabled());
		// Consuming the context-menu request in a filter stops the right-click menu from opening,
		// so its cut, copy and paste items are unavailable here.
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
				event -> event.consume());
		text.textProperty().addListener((observable, oldValue, newValue) -> {
			// Every change is stored and announced, also one from "abc" to "ABC".
			if (!oldValue.equals(newValue)) {
				option.setUserValueCurrent(newValue);

				PubSub.get().post(new SettingsItemChangedEvent());
			}
		});

		JavaFXUtils.setNodeExactWidth(text, WIDTH_CONTROLS_TEXTFIELD);
		container.getChildren().add(text);
		VBox.setMargin(text, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Renders one numbered line from a title of the form "<number>. <text>", with the number in a
	 * right-aligned grey label and the text beside it. It reads no value and attaches no listener.
	 */
	private static Node createControlOptionTextListItem(SettingsOption option) {
		VBox container = new VBox();
		
		// Splitting at the first dot followed by whitespace and skipping the number plus two
		// characters gives, for "12. Restart the app", number "12" and text "Restart the app"; any
		// later ". " stays inside the text.
		String number = option.getTitle().split("\\.\\s")[0];	// "1" from "1. text"
		String text = option.getTitle().substring(number.length() + 2);
		
		HBox hbox = new HBox(10);
		Label lblNumber = new Label(number + ".");
		lblNumber.setStyle("-fx-text-fill: #aaaaaa;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
		lblNumber.setAlignment(Pos.CENTER_RIGHT);
		// The 25 px minimum width keeps the numbers in one right-aligned column, so "9." and "10."
		// end at the same edge.
		lblNumber.setMinWidth(0+25);
		hbox.getChildren().add(lblNumber);
		
		Label lbl = new Label(text);
		lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 16;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
		lbl.setWrapText(true);
		lbl.setMaxWidth(650);
		hbox.getChildren().add(lbl);
		
		container.getChildren().add(hbox);
		VBox.setMargin(hbox, new Insets(12, 0, 0, 30));

		return container;
	}

	/**
	 * Pairs a button with a text field. The button runs the option's click listener, and the field
	 * edits the option's value like createControlOptionTextField, but with no disabled state and
	 * no paste rule.
	 */
	private static Node createControlOptionButtonTextfield(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		// Controls
		HBox subContainer = new HBox();

		// The option supplies both the button caption and its action handler; this class adds no
		// behaviour of its own to the click.
		Button btn = new Button(option.getBtnText());
		btn.getStyleClass().add("SettingsButtonTextButton");
		btn.setOnAction(option.getClickListener());
		subContainer.getChildren().add(btn);

		Object obj = option.getUserValueCurrent();
		String userval = "";
		if (obj instanceof String) {
			userval = (String) option.getUserValueCurrent();
		} else if (obj instanceof Integer) {
			userval = "" + (int) obj;
		}
		TextField text = new TextField(userval);
		// The field's left corners get no border radius, so it meets the button on its left as one
		// shape.
		text.setStyle("	-fx-text-fill: #ffffff;" + "	-fx-border-width: 1px;"
				+ "	-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 0px 10px 10px 0px; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"
				+ "	-fx-background-color: #2a2a2a;");
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
				event -> event.consume());
		text.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				option.setUserValueCurrent(newValue);

				PubSub.get().post(new SettingsItemChangedEvent());
			}
		});

		JavaFXUtils.setNodeExactWidth(text, WIDTH_CONTROLS_TEXTFIELD);
		subContainer.getChildren().add(text);

		container.getChildren().add(subContainer);
		VBox.setMargin(subContainer, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Plain text entry: the option's title is shown as a wrapped, non-bold paragraph, and the
	 * description is not used.
	 */
	private static Node createControlOptionText(SettingsOption option) {
		VBox container = new VBox();

		// Description
		Label lbl = new Label(option.getTitle());
		lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
				+ "-fx-font-size: 14px;");
		lbl.setWrapText(true);
		lbl.setMaxWidth(650);
		container.getChildren().add(lbl);
		VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

		return container;
	}

	/**
	 * Like createControlOptionButton, but preceded by the title and description labels; the title
	 * therefore appears both as the label and as the button caption.
	 */
	private static Node createControlOptionPluginButton(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		Button btn = new Button(option.getTitle());
		btn.getStyleClass().add("SettingsButtonColored");
		// The colour is passed as two looked-up colour variables, the base and a highlight derived
		// by ColorUtil, for the SettingsButtonColored style class to resolve. option.getColor() is
		// inserted as is, so it must be a valid CSS colour.
		btn.setStyle("settingsButtonColor: " + option.getColor() + ";" + "settingsButtonColorHighlight: "
				+ ColorUtil.getHighLightColorFrom(option.getColor()) + ";");
		btn.setOnAction(option.getClickListener());
		container.getChildren().add(btn);
		VBox.setMargin(btn, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Bare coloured button with the title as caption and the option's click listener as its
	 * action; no value is read or written.
	 */
	private static Node createControlOptionButton(SettingsOption option) {
		VBox container = new VBox();

		Button btn = new Button(option.getTitle());
		btn.getStyleClass().add("SettingsButtonColored");
		btn.setStyle("settingsButtonColor: " + option.getColor() + ";" + "settingsButtonColorHighlight: "
				+ ColorUtil.getHighLightColorFrom(option.getColor()) + ";");
		btn.setOnAction(option.getClickListener());
		container.getChildren().add(btn);
		VBox.setMargin(btn, new Insets(24, 0, 0, 30));

		return container;
	}

	/**
	 * File path entry: a text field with a "..." button that opens a file chooser. The stored
	 * value must be a String or null, because it is cast to String. A chosen file's absolute path
	 * is written to both the field and the option; cancelling the dialog returns null and changes
	 * nothing. Typing in the field also updates the option.
	 */
	private static Node createControlOptionFile(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		// Control
		String userval = (String) option.getUserValueCurrent();

		TextFieldWithButton tf = new TextFieldWithButton("...", 32);
		tf.setButtonHandler(event -> {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(Messages.getString("SettingsFrame.labels.select_file"));
			// Passing null as the owner leaves the dialog without a parent window, so it is not
			// tied to the main stage.
			File selectedFile = fileChooser.showOpenDialog(null);

			if (selectedFile != null) {
				tf.setText(selectedFile.getAbsolutePath());
				option.setUserValueCurrent(selectedFile.getAbsolutePath());

				PubSub.get().post(new SettingsItemChangedEvent());
			}
		});
		tf.setTextWithoutAutFitting(userval);
		tf.setBorderActive();
		tf.setColor("#2a2a2a", "#666666");
		tf.getTextFieldPart().setPrefWidth(570);
		// Like the plain text fields, this listener stores every change, including case-only
		// edits, and posts an event each time. It is attached after the initial text is set, so
		// loading the stored value cannot trigger it.
		tf.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			option.setUserValueCurrent(newValue);
			PubSub.get().post(new SettingsItemChangedEvent());

		});
		tf.setPrefWidth(WIDTH_CONTROLS_TEXTFIELD);
		JavaFXUtils.setNodeExactWidth(tf.getButtonPart(), 30);
		container.getChildren().add(tf);
		VBox.setMargin(tf, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Same layout and wiring as createControlOptionFile, with a DirectoryChooser in place of the
	 * file chooser, so the option receives the chosen folder's absolute path.
	 */
	private static Node createControlOptionFolder(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		// Control
		String userval = (String) option.getUserValueCurrent();

		TextFieldWithButton tf = new TextFieldWithButton("...", 32);
		tf.setButtonHandler(event -> {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			directoryChooser.setTitle(Messages.getString("SettingsFrame.labels.select_folder"));
			File selectedDirectory = directoryChooser.showDialog(null);

			if (selectedDirectory != null) {
				tf.setText(selectedDirectory.getAbsolutePath());
				option.setUserValueCurrent(selectedDirectory.getAbsolutePath());

				PubSub.get().post(new SettingsItemChangedEvent());
			}
		});
		tf.setTextWithoutAutFitting(userval);
		tf.setBorderActive();
		tf.setColor("#2a2a2a", "#666666");
		tf.getTextFieldPart().setPrefWidth(570);
		tf.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			option.setUserValueCurrent(newValue);
			PubSub.get().post(new SettingsItemChangedEvent());
		});
		tf.setPrefWidth(WIDTH_CONTROLS_TEXTFIELD);
		JavaFXUtils.setNodeExactWidth(tf.getButtonPart(), 30);
		container.getChildren().add(tf);
		VBox.setMargin(tf, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Boolean entry shown as a Switch. The callback stores the new state in the option and posts
	 * the change event. The stored value must be a Boolean, since it is cast to one to set the
	 * initial state.
	 */
	private static Node createControlOptionSwitch(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		// Control
		Switch sw = new app.core.views.Switch(isSet -> {
			option.setUserValueCurrent(isSet);

			PubSub.get().post(new SettingsItemChangedEvent());
		}, "#666666", "#2a2a2a", "#68c151");
		sw.setState((Boolean) option.getUserValueCurrent());
		container.getChildren().add(sw);
		VBox.setMargin(sw, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Dropdown over option.getOptions(). Items are either Strings, stored as the chosen String
	 * itself, or IntStringPair entries, which show their text while their int key is stored.
	 */
	private static Node createControlOptionDropdown(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			lbl.setWrapText(true);
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		// Control
		ComboBox<Object> cb = new ComboBox<>();

		// options of IntStringPair keep the int key as user value
		if (option.getOptions().size() > 0 && option.getOptions().get(0) instanceof IntStringPair) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ArrayList<IntStringPair> list = (ArrayList<IntStringPair>) (ArrayList) option.getOptions();
			int index = (int) option.getUserValueCurrent();

			cb.setValue(IntStringPair.getFromIntValue(index, list));
		} else {
			cb.setValue(option.getUserValueCurrent()); // default value or existing
		}

		cb.getStyleClass().add("SettingsComboBox");
		cb.setStyle("-fx-font-size: 14px;" + "-fx-font-family: 'Poppins';");
		// The custom cell draws Strings as they are and pairs by their text. Empty or null cells
		// are set to an empty string so that reused cells do not keep old text.
		cb.setCellFactory(listView -> new ListCell<Object>() {

			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				// Check if the item is null
				if (empty || item == null) {
					// Set the cell's text to a default value if the item is null
					setText("");
				} else {
					if (item instanceof String) {
						setText((String) item);
					} else if (item instanceof IntStringPair) {
						setText(((IntStringPair) item).getValue());
					}
				}
			}
		});
		JavaFXUtils.setNodeExactWidth(cb, WIDTH_CONTROLS_TEXTFIELD);
		// Items are added after the initial value is set, and the selection listener is attached
		// only after both, so building the dropdown posts no change event.
		cb.getItems().addAll(option.getOptions());

		cb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// A null selection, as when the selection is cleared, is ignored. A String equal to
			// the previous one ignoring case is not stored. For pairs, every new selection stores
			// the key: picking a pair with key 2 stores 2.
			if (newValue != null) {
				if (newValue instanceof String) {
					if (oldValue == null || !((String) oldValue).equalsIgnoreCase((String) newValue)) {
						option.setUserValueCurrent(newValue);

						PubSub.get().post(new SettingsItemChangedEvent());
					}

				} else if (newValue instanceof IntStringPair) {
					IntStringPair pair = (IntStringPair) newValue;
					option.setUserValueCurrent(pair.getKey());

					PubSub.get().post(new SettingsItemChangedEvent());
				}
			}
		});

		container.getChildren().add(cb);
		VBox.setMargin(cb, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Single-line text entry with the same String-or-Integer value conversion and change check
	 * as the multiline area, plus an optional paste block.
	 */
	private static Node createControlOptionTextField(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		// Control
		Object obj = option.getUserValueCurrent();
		String userval = "";
		if (obj instanceof String) {
			userval = (String) option.getUserValueCurrent();
		} else if (obj instanceof Integer) {
			userval = "" + (int) obj;
		}
		TextField text = new TextField(userval);

		text.setStyle("	-fx-text-fill: #ffffff;" + "	-fx-border-width: 1px;"
				+ "	-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; "
				+ "-fx-font-family: 'Poppins'; -fx-font-size: 14px;"
				+ "	-fx-background-color: #2a2a2a;");
		// A disabled option still shows its stored value but cannot be edited.
		text.setDisable(!option.isEnabled());
		// Disable context menu
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
				event -> event.consume());
		text.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				option.setUserValueCurrent(newValue);

				PubSub.get().post(new SettingsItemChangedEvent());
			}
		});

		// When pasting is not allowed, releasing V with the shortcut modifier shows an info popup
		// over the main stage and clears the whole field, not just the pasted part. Clearing
		// changes the text, so the listener above stores the empty string and posts an event
		// unless the field was already empty.
		if(!option.canPaste()) {
			text.setOnKeyReleased(event -> {
			    if (event.isShortcutDown() && event.getCode().toString().equals("V")) {
			    	// cannot paste in here, popup and clear
			    	TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("Generic.msg.cannot_paste_in_control"));
			    	text.clear();
			    }
			});
		}
		
		JavaFXUtils.setNodeExactWidth(text, WIDTH_CONTROLS_TEXTFIELD);
		container.getChildren().add(text);
		VBox.setMargin(text, new Insets(6, 0, 0, 30));

		return container;
	}

	/**
	 * Masked text entry backed by PasswordFieldExtended. It stores changes with the same
	 * change check as the other text fields and trims pasted text.
	 */
	private static Node createControlOptionTextFieldPassword(SettingsOption option) {
		VBox container = new VBox();

		// Title
		boolean hasTitle = false;
		if (!option.getTitle().isBlank()) {
			Label lbl = new Label(option.getTitle());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;"
					+ "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			VBox.setMargin(lbl, new Insets(24, 0, 0, 30));

			hasTitle = true;
		}

		// Description
		if (!option.getDescription().isBlank()) {
			Label lbl = new Label(option.getDescription());
			lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';"
					+ "-fx-font-size: 14px;");
			container.getChildren().add(lbl);
			lbl.setWrapText(true);
			lbl.setMaxWidth(650);

			if (hasTitle) {
				VBox.setMargin(lbl, new Insets(8, 0, 0, 30));
			} else {
				VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
			}
		}

		String userval = (String) option.getUserValueCurrent();
		PasswordFieldExtended text = new PasswordFieldExtended(32, "#2a2a2a", "#666666", "#ffffff");
		text.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				option.setUserValueCurrent(newValue);

				PubSub.get().post(new SettingsItemChangedEvent());
			}
		});
		// The handler sits on the inner text field and runs on key release, so it overrides
		// whatever the paste inserted. It replaces the whole content with the clipboard text
		// trimmed, so "  secret\n" becomes "secret" and anything typed before the paste is
		// dropped. A clipboard without text gives null and leaves the field as it is.
		text.getTextField().setOnKeyReleased(event -> {
			if (event.isShortcutDown() && event.getCode().toString().equals("V")) {
				// Retrieve text from clipboard
				Clipboard clipboard = Clipboard.getSystemClipboard();
				String clipboardContent = clipboard.getString();

				// Set trimmed text in the PasswordFieldExtended
				if (clipboardContent != null) {
					text.getTextField().setText(clipboardContent.trim());
				}
				event.consume();
			}
		});
		// The stored value is applied after the listener is attached, so if this changes the text
		// property, the option is written back and an event is posted while the entry is being
		// built.
		text.setText(userval);
		// Disable context menu
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
				event -> event.consume());

		JavaFXUtils.setNodeExactWidth(text, WIDTH_CONTROLS_TEXTFIELD);
		container.getChildren().add(text);
		VBox.setMargin(text, new Insets(6, 0, 0, 30));

		return container;
	}

}
