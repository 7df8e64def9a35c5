/*
 * An undecorated dialog that asks for a text and hands it, wrapped in an AppleTextToSpeechAction,
 * to the stage that opened it. The confirm handler checks the parent's type: a TouchButtonStage
 * receives the action together with the index taken from the last constructor argument, and a
 * FlowEditorStage receives it without an index. Escape closes the dialog. Because there is no
 * system title bar, the custom title bar moves the window by dragging.
 */
package app.frames;

import app.os.macos.AppleTextToSpeechAction;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddTextToSpeechStage extends Stage {

	/**
	 * Lets the anonymous handlers reach the stage, since this inside them refers to the handler.
	 */
	private AddTextToSpeechStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;

	private Stage parent;
	
	private TextField speechTextfield;
	
	/**
	 * Stays -1 when args is empty. Otherwise the last argument is cast to int, which requires it
	 * to be an Integer.
	 */
	private int resultIndex = -1;
	
	public AddTextToSpeechStage(Stage parent, Object[] args) {

		this.parent = parent;

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		if (args.length > 0)
			resultIndex = (int) args[args.length - 1];

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// pass the entered text as a new action to the parent stage
				String inputValue = speechTextfield.getText();

				AppleTextToSpeechAction action = new AppleTextToSpeechAction();
				action.setAppleSpecialCode(inputValue);
				
				if (parent instanceof TouchButtonStage) {
					((TouchButtonStage) parent).addAction(action, resultIndex);
				} else if (parent instanceof FlowEditorStage) {
					((FlowEditorStage) parent).addAction(action);
				}

				ref.hide();
			}
		}));
		BorderPane titleBar = JavaFXUtils.addTitleBar(this,
				Messages.getString("AddTextToSpeechActionFrame.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 400, 170);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		// Every key event is consumed here, whether or not it is Escape.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE)
					ref.hide();
				event.consume();
			}
		});

	}

	/**
	 * Remembers where the press landed inside the scene, then moves the stage so that point stays
	 * under the cursor. For example, a press at scene (30, 10) followed by a drag to screen (500,
	 * 300) places the stage at (470, 290).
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

		Label lblPage = new Label(Messages.getString("AddTextToSpeechActionFrame.Label_text_to_speech"));
		lblPage.getStyleClass().add("StandardLabel");
		box.setLeft(lblPage);

		speechTextfield = new TextField();
		speechTextfield.getStyleClass().add("StandardTextfield");
		speechTextfield.setPrefWidth(250);
		speechTextfield.setMaxWidth(250);
		box.setRight(speechTextfield);
		
		BorderPane.setMargin(lblPage, new Insets(23.0, 10.0, 10.0, 10.0));
		BorderPane.setMargin(speechTextfield, new Insets(20.0, 10.0, 10.0, 10.0));
		return box;
	}

	/**
	 * Returns an empty box that fills the centre slot of the layout.
	 */
	private VBox getMiddelControls() {
		return new VBox(10.0);
	}

	/**
	 * Returns an empty box that fills the right slot of the layout.
	 */
	private VBox getRightControls() {
		return new VBox(10.0);
	}

}
