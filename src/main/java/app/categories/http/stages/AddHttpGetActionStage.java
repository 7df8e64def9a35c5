/*
 * Builds an undecorated dialog where the user enters a URL plus authorization and content-type
 * header values for an HTTP GET action, then either creates a new HttpGetAction or updates one
 * passed in through setData. The constructor builds the layout, reads an optional result index
 * from the data array, and wires the footer's confirm handler, which writes the three field values
 * into the action and hands it to the parent stage. Each field has a "+" button that opens a tag
 * menu and appends the chosen tag's code. Calling setData after construction and before confirming
 * switches the dialog into edit mode.
 */
package app.categories.http.stages;

import app.categories.http.actions.HttpGetAction;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicVar;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;

import java.awt.MouseInfo;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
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

public class AddHttpGetActionStage extends Stage {

	/**
	 * Filled once when the class loads with six integer values; being a set, the order of the adds
	 * below does not matter.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Lets the anonymous handlers reach this stage, since a plain this inside them would mean the
	 * handler object.
	 */
	private AddHttpGetActionStage ref = this;

	private double xOffset = 0;
	private double yOffset = 0;

	private Stage parent;

	private TextField urlTextfield;
	private TextField httpHeaderAuthTextfield;
	private TextField httpHeaderContentTextfield;

	private boolean isEditing = false;
	private BaseAction editAction = null;
	private int resultIndex = -1;

	public AddHttpGetActionStage(Stage parent, Object[] data) {
		this.parent = parent;
		this.initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		if (data != null && data.length > 0) {
			// Only the last element of data is read, and it must be an Integer, because the cast
			// unboxes it or throws. The index stays -1 when data is null or empty, and it is
			// passed on only when the parent is a TouchButtonStage.
			resultIndex = (int) data[data.length - 1];
		}

		// Main
		BorderPane root = new BorderPane();
		// Footer
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The values are taken exactly as typed, empty strings included; nothing is
				// validated before they are stored.
				String inputValue = urlTextfield.getText();
				String headerAuth = httpHeaderAuthTextfield.getText();
				String headerContent = httpHeaderContentTextfield.getText();

				// Store action
				if (isEditing) {
					((HttpGetAction) editAction).setUrl(inputValue);
					((HttpGetAction) editAction).setHeaderContentType(headerContent);
					((HttpGetAction) editAction).setHeaderAuth(headerAuth);
					((HttpGetAction) editAction).resetActionLineViews();

					// In edit mode the existing action object is changed in place and its line
					// views are reset. The parent then reloads so its lists show the new values;
					// no second action is added.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).reloadActionsAndEvents();
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).reloadActionsAndEvents();
					}
				} else {
					HttpGetAction action = new HttpGetAction();
					action.setUrl(inputValue);
					action.setHeaderContentType(headerContent);
					action.setHeaderAuth(headerAuth);
					// A parent of any other type receives nothing, yet the dialog still hides
					// below. FlowEditorStage is called without resultIndex.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action, resultIndex);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
				}

				ref.hide();
			}
		}));
		// Header
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHttpGetActionStage.Title"));
		// With no window decorations, the title bar is the only handle for moving the dialog.
		this.setDraggable(titleBar);
		root.setTop(titleBar);

		// Use sidebars to align stuff nice..
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		// Create scene, ESC closes the window
		Scene scene = new Scene(stageContainer, 600, 250);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		// Only Escape hides the dialog, which discards any unsaved input; every other key press
		// reaching the scene is still consumed after the check.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				event.consume();
			}
		});
	}

	/**
	 * A press records the grab point in scene coordinates, and each drag then moves the window so
	 * that point stays under the cursor. For example, a press at sceneX 40 followed by the cursor
	 * reaching screenX 500 places the window at X 460.
	 */
	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();
		VBox vbox = new VBox(20);

		HBox urlBox = new HBox();
		Label lblPage = new Label(Messages.getString("AddHttpGetActionStage.Label_http_get"));
		lblPage.getStyleClass().add("StandardLabel");
		// Each row is a fixed 200-wide label, a text field capped at 300 and a "+" tag button, so
		// the three rows line up in columns.
		JavaFXUtils.setNodeExactWidth(lblPage, 200);
		urlBox.getChildren().add(lblPage);
		urlTextfield = new TextField();
		urlTextfield.getStyleClass().add("StandardTextfield");
		urlTextfield.setPrefWidth(300);
		urlTextfield.setMaxWidth(300);
		urlBox.getChildren().add(urlTextfield);
		Button btnGetAddTag = new Button("+");
		btnGetAddTag.getStyleClass().add("StandardButtonDarker");
		btnGetAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The menu is built fresh on every click. A picked tag's code is appended to the
				// end of the field's current text, not inserted at the caret.
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
					@Override
					public void onClickedOption(DynamicVar value) {
						// Append the code of <value> to the current value
						String currentValue = urlTextfield.getText();
						urlTextfield.setText(currentValue + value.getCode());
					}
				}, true);
				// The popup opens at the pointer's screen location, which is read from AWT
				// MouseInfo separately for x and for y.
				popup.show(btnGetAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		urlBox.getChildren().add(btnGetAddTag);

		HBox authBox = new HBox();
		Label lblAuth = new Label(Messages.getString("HTTP.authorization_header"));
		lblAuth.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblAuth, 200);
		authBox.getChildren().add(lblAuth);
		httpHeaderAuthTextfield = new TextField();
		httpHeaderAuthTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderAuthTextfield.setPrefWidth(300);
		httpHeaderAuthTextfield.setMaxWidth(300);
		authBox.getChildren().add(httpHeaderAuthTextfield);
		Button btnAuthAddTag = new Button("+");
		btnAuthAddTag.getStyleClass().add("StandardButtonDarker");
		btnAuthAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
					@Override
					public void onClickedOption(DynamicVar value) {
						// Append the code of <value> to the current value
						String currentValue = httpHeaderAuthTextfield.getText();
						httpHeaderAuthTextfield.setText(currentValue + value.getCode());
					}
				}, true);
				popup.show(btnAuthAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		authBox.getChildren().add(btnAuthAddTag);

		HBox headerBox = new HBox();
		Label lblContent = new Label(Messages.getString("HTTP.content_type_header"));
		lblContent.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblContent, 200);
		headerBox.getChildren().add(lblContent);
		httpHeaderContentTextfield = new TextField();
		httpHeaderContentTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderContentTextfield.setPrefWidth(300);
		httpHeaderContentTextfield.setMaxWidth(300);
		headerBox.getChildren().add(httpHeaderContentTextfield);
		Button btnHeaderAddTag = new Button("+");
		btnHeaderAddTag.getStyleClass().add("StandardButtonDarker");
		btnHeaderAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
					@Override
					public void onClickedOption(DynamicVar value) {
						// Append the code of <value> to the current value
						String currentValue = httpHeaderContentTextfield.getText();
						httpHeaderContentTextfield.setText(currentValue + value.getCode());
					}
				}, true);
				popup.show(btnHeaderAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		headerBox.getChildren().add(btnHeaderAddTag);

		// Add to parent box
		vbox.getChildren().addAll(urlBox, authBox, headerBox);
		box.setLeft(vbox);

		// Each label is pushed down 3 pixels relative to its field and button, and the whole
		// column gets a 23-pixel top margin.
		HBox.setMargin(lblContent, new Insets(3, 0, 0, 0));
		HBox.setMargin(lblAuth, new Insets(3, 0, 0, 0));
		HBox.setMargin(lblPage, new Insets(3, 0, 0, 0));
		BorderPane.setMargin(vbox, new Insets(23, 10, 10, 10));

		return box;
	}

	/**
	 * Returns an empty box; together with getRightControls it fills the center and right regions
	 * of the BorderPane.
	 */
	private VBox getMiddelControls() {
		return new VBox(10);
	}

	private VBox getRightControls() {
		return new VBox(10);
	}

	/**
	 * The action must be an HttpGetAction, or the casts throw ClassCastException. Appending ""
	 * turns each getter result into a String for the text field, and setting isEditing makes the
	 * confirm handler update this action instead of creating a new one.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		this.isEditing = true;
		this.urlTextfield.setText(((HttpGetAction) editAction).getUrl() + "");
		this.httpHeaderAuthTextfield.setText(((HttpGetAction) editAction).getHeaderAuth() + "");
		this.httpHeaderContentTextfield.setText(((HttpGetAction) editAction).getHeaderContentType() + "");
	}

}
