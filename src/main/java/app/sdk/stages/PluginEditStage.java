/*
 * Builds an undecorated dialog where the user fills in the parameters of a plugin action, then
 * hands the result back to the stage that opened it. The constructor takes the action from the
 * first argument and a result index from the last. It builds one labelled input row per data entry
 * of the action and records each input in controls. For editing, the caller runs setData after
 * construction, so the inputs show the stored values and the OK handler writes into that existing
 * action instead. On OK the values are copied from controls into the action, the parent stage is
 * told to add or reload, and the dialog hides.
 */
package app.sdk.stages;

import app.core.api.actions.BaseAction;
import app.core.views.TextFieldWithButton;
import app.frames.FlowEditorStage;
import app.frames.TouchButtonStage;
import app.sdk.PluginAction;
import app.sdk.PluginActionData;
import app.sdk.PluginActionDataChoice;
import app.sdk.PluginActionValue;
import app.sdk.PluginDataEntity;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PluginEditStage extends Stage {

	/**
	 * Kept so the anonymous handlers below can reach the stage, since this inside them refers to
	 * the handler itself.
	 */
	private PluginEditStage ref = this;
	/**
	 * Mouse position within the scene at the moment the title bar was pressed; the drag handler
	 * subtracts it from the screen position.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	/**
	 * Set only by setData; it decides whether OK writes into editAction or into action.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;
	private PluginAction action = null;
	/**
	 * Base window height before input rows are added; getLeftControls adds 32 per row on top of
	 * it.
	 */
	private int stageHeight = 220;
	/**
	 * One entry per generated input, pairing the data id and type with its control; filled by
	 * getLeftControls and read by both the OK handler and setData.
	 */
	private ArrayList<PluginDataEntity> controls = new ArrayList<PluginDataEntity>();
	/**
	 * Position passed to a TouchButtonStage parent when adding; stays -1 when no arguments are
	 * given.
	 */
	private int resultIndex = -1;

	public PluginEditStage(Stage parent, Object args[]) {
		this.parent = parent;
		// The first argument must be the PluginAction to configure, because the title bar and the
		// input rows are built from it.
		if (args.length > 0)
			this.action = (PluginAction) args[0];
		this.initStyle(StageStyle.UNDECORATED);
		StackPane root = new StackPane();
		JavaFXUtils.applyBaseStyling(root, this);
		root.getStylesheets().add("frames.css");
		root.getStyleClass().add("baseStage");
		// The last argument must be an Integer index placed after the action, since it is cast to
		// int here.
		if (args.length > 0)
			resultIndex = (int) args[args.length - 1];

		BorderPane main = new BorderPane();
		// Buttons on the bottom
		main.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Add the action...

				if (isEditing) {
					// Editing path: each control's current value is written into the action given
					// to setData, then its displayed lines are rebuilt and the parent refreshes
					// its lists.
					for (PluginDataEntity dataEntity : controls) {
						((PluginAction) editAction).setValue(dataEntity);
					}
					((PluginAction) editAction).resetActionLineViews();
					// Only these two parent stage types are notified; with any other parent the
					// values are still stored but nothing is reloaded.
					if (parent instanceof TouchButtonStage)
						((TouchButtonStage) parent).reloadActionsAndEvents();
					else if (parent instanceof FlowEditorStage)
						((FlowEditorStage) parent).reloadActionsAndEvents();
				} else {
					// Adding path: values go into the action passed to the constructor, which is
					// then handed to the parent.
					for (PluginDataEntity dataEntity : controls) {
						action.setValue(dataEntity);
					}

					// A TouchButtonStage parent also receives resultIndex, while a FlowEditorStage
					// parent receives only the action.
					if (parent instanceof TouchButtonStage)
						((TouchButtonStage) parent).addAction(action, resultIndex);
					else if (parent instanceof FlowEditorStage)
						((FlowEditorStage) parent).addAction(action);
				}
				ref.hide();
			}
		}));
		BorderPane title = JavaFXUtils.addTitleBar(this, action.getName());
		setDraggable(title);
		main.setTop(title);
		// getLeftControls fills controls here, so setData only has inputs to restore once the
		// constructor has finished.
		main.setLeft(getLeftControls());
		main.setCenter(getMiddelControls());
		main.setRight(getRightControls());

		root.getChildren().add(main);

		Scene scene = new Scene(root, 605, stageHeight);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Escape closes the dialog, and every key event is consumed afterward, whatever
				// the key.
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				event.consume();
			}
		});
	}

	/**
	 * Enable dragging
	 */
	public void setDraggable(BorderPane node) {
		// Pressing stores the grab point inside the scene, and dragging moves the stage so that
		// point stays under the cursor: grabbed at scene X 40 and dragged to screen X 500, the
		// stage moves to X 460.
		node.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		node.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Set position of stage
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	/**
	 * Builds the action description and one row per data entry, rebuilding controls from scratch
	 * on every call.
	 */
	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();

		if (action != null) {
			// Cleared so a repeat call does not keep entities for controls that are no longer
			// shown.
			controls.clear();
			// Set the required controls

			if (action.getDescription() != null) {
				Label info = new Label(action.getDescription());
				info.getStyleClass().add("StandardLabel");
				info.setWrapText(true);
				info.setMaxWidth(585);
				box.setTop(info);
				BorderPane.setMargin(info, new Insets(10, 10, 10, 10));
			}

			VBox vbox = new VBox(0);

			// Each row is a 200-wide label followed by a control chosen by the data type; a type
			// outside the four cases gets the label only and no entry in controls.
			for (PluginActionData data : action.getData()) {

				// Main container
				HBox hbox = new HBox(10);

				// Title of a control
				Label lblPage = new Label(data.getLabel());
				lblPage.getStyleClass().add("StandardLabel");
				JavaFXUtils.setNodeExactWidth(lblPage, 200);
				hbox.getChildren().add(lblPage);
				HBox.setMargin(lblPage, new Insets(14, 10, 10, 10));

				switch (data.getType()) {
				case "number":
					TextField number = new TextField();
					number.getStyleClass().add("StandardTextfield");
					JavaFXUtils.setNodeExactWidth(number, 100);
					hbox.getChildren().add(number);
					HBox.setMargin(number, new Insets(10, 10, 10, 10));
					controls.add(PluginDataEntity.create(data.getId(), data.getType(), number));
					break;
				// A switch is a combo box offering only On and Off.
				case "switch":
					ComboBox<String> switchCombobox = new ComboBox<String>();
					switchCombobox.getStyleClass().add("StandardComboBox");
					JavaFXUtils.setNodeExactWidth(switchCombobox, 100);
					hbox.getChildren().add(switchCombobox);
					HBox.setMargin(switchCombobox, new Insets(10, 10, 10, 10));
					switchCombobox.getItems().clear();
					switchCombobox.getItems().add("On");
					switchCombobox.getItems().add("Off");
					controls.add(PluginDataEntity.create(data.getId(), data.getType(), switchCombobox));
					break;
				case "text":
					TextField text = new TextField();
					text.getStyleClass().add("StandardTextfield");
					JavaFXUtils.setNodeExactWidth(text, 280);
					hbox.getChildren().add(text);
					HBox.setMargin(text, new Insets(10, 10, 10, 10));
					controls.add(PluginDataEntity.create(data.getId(), data.getType(), text));
					break;
				// Choice entries must be PluginActionDataChoice instances, whose choices fill the
				// combo box.
				case "choice":
					ComboBox<String> choiceCombobox = new ComboBox<String>();
					choiceCombobox.getStyleClass().add("StandardComboBox");
					JavaFXUtils.setNodeExactWidth(choiceCombobox, 280);
					hbox.getChildren().add(choiceCombobox);
					HBox.setMargin(choiceCombobox, new Insets(10, 10, 10, 10));
					choiceCombobox.getItems().clear();
					choiceCombobox.getItems().addAll(((PluginActionDataChoice) data).getChoices());
					controls.add(PluginDataEntity.create(data.getId(), data.getType(), choiceCombobox));
					break;
				}
				vbox.getChildren().add(hbox);

				// Calculate the correct height of the stage
				int rows = vbox.getChildren().size();
				// Height is recomputed after each row, so the final value is the base plus 32 per
				// row: three rows give 220 + 96 = 316.
				ref.setHeight(stageHeight + (rows * 32));
			}

			box.setLeft(vbox);
		}

		return box;
	}

	/**
	 * The center and right regions each get an empty box.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Marks the dialog as editing and loads stored values into the inputs; it must run after the
	 * constructor because it walks the controls built there.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		this.isEditing = true;

		// Restore values

		ArrayList<PluginActionValue> values = ((PluginAction) editAction).getValues();

		// Every control is compared against every stored value, matching ids without regard to
		// case; a value with no matching control is ignored, and a control without a value keeps
		// its empty state.
		for (PluginDataEntity dataEntity : controls) {
			for (PluginActionValue value : values) {
				if (value.getId().equalsIgnoreCase(dataEntity.getId())) {
					// The cast is chosen by the stored value's type, so that type must agree with
					// the control built for the same id: text fields for text and number, combo
					// boxes for choice and switch.
					switch (value.getType()) {
					case "text":
						TextField field = (TextField) dataEntity.getControl();
						field.setText((String) value.getValue());
						break;
					case "number":
						TextField number = (TextField) dataEntity.getControl();
						number.setText((String) value.getValue());
						break;
					case "choice":
						ComboBox<String> ctrl = (ComboBox<String>) dataEntity.getControl();
						ctrl.setValue((String) value.getValue());
						break;
					case "switch":
						ComboBox<String> ctrl2 = (ComboBox<String>) dataEntity.getControl();
						ctrl2.setValue((String) value.getValue());
						break;
					case "file":
						TextFieldWithButton twb = (TextFieldWithButton) dataEntity.getControl();
						twb.getTextFieldPart().setText((String) value.getValue());
						break;
					case "filesave":
						TextFieldWithButton twb2 = (TextFieldWithButton) dataEntity.getControl();
						twb2.getTextFieldPart().setText((String) value.getValue());
						break;
					case "folder":
						TextFieldWithButton folder = (TextFieldWithButton) dataEntity.getControl();
						folder.getTextFieldPart().setText((String) value.getValue());
						break;
					case "color":
						ColorPicker color = (ColorPicker) dataEntity.getControl();
						color.setValue((Color) value.getValue());
						break;
					}
				}
			}
		}

	}
}
