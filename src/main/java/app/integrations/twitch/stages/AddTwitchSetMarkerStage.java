/*
 * Builds an undecorated dialog that collects a stream marker description and hands a
 * TwitchSetMarkerAction to the window that opened it. The constructor puts a title bar, a label, a
 * text field and confirm controls into a BorderPane, then wires the Escape key and dragging. On
 * confirm, the handler reads the text field and falls back to the localized default when the text
 * is blank. It then passes the action to a TouchButtonStage together with resultIndex, or to a
 * FlowEditorStage without it, and closes.
 */
package app.integrations.twitch.stages;

import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.twitch.actions.TwitchSetMarkerAction;
import app.utils.JavaFXUtils;

import java.util.HashSet;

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

public class AddTwitchSetMarkerStage extends Stage {

	/**
	 * Six integer codes filled in by the static block below; the set is public and mutable, and
	 * nothing in this class reads it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();
	
	private AddTwitchSetMarkerStage ref = this;
	private Stage parent;
	
	private double xOffset = 0;
	private double yOffset = 0;
	
	private Stage stage = this;
	
	private TextField markerDescTextfield;
	/**
	 * Stays -1 unless the constructor receives args; only the TouchButtonStage path passes it on.
	 */
	private int resultIndex = -1;
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	public AddTwitchSetMarkerStage(Stage parent, Object[] args) {
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		// The last element of args must be an Integer or the cast throws ClassCastException;
		// earlier elements are ignored, and an empty array leaves resultIndex at -1.
		if (args.length > 0)
			resultIndex = (Integer)args[args.length - 1];
		
		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				
				String desc = "";
				
				// Text made only of spaces counts as empty, so "   " yields the default
				// description; non-blank text is stored untrimmed, surrounding spaces included.
				if (markerDescTextfield.getText() != null && !markerDescTextfield.getText().trim().isEmpty())
					desc = markerDescTextfield.getText();
				else
					desc = Messages.getString("AddTwitchSetMarkerStage.Default_description");
				
				TwitchSetMarkerAction action = new TwitchSetMarkerAction();
				action.setDescription(desc);
				
				// Any other parent type receives no action, but the dialog still closes below.
				if (parent instanceof TouchButtonStage)
					((TouchButtonStage)parent).addAction(action, resultIndex);
				else if (parent instanceof FlowEditorStage)
					((FlowEditorStage)parent).addAction(action);
				
				ref.close();

			}
			
		}));
		
		root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddTwitchSetMarkerStage.Title")));
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 600, 200);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Escape only hides the stage; every key press, Escape or not, is consumed at the
				// scene.
				if (event.getCode() == KeyCode.ESCAPE)
					ref.hide();

				event.consume();
			}
			
		});
		
		setDraggable(root);
		
	}
	
	/**
	 * Pressing records the pointer position inside the scene; dragging then moves the stage so
	 * that point stays under the pointer. Example: pressed at scene (40, 10), pointer later at
	 * screen (540, 310), stage placed at (500, 300). Here the handlers sit on the whole root, not
	 * just the title bar.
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
				stage.setX(event.getScreenX() - xOffset);
		        stage.setY(event.getScreenY() - yOffset);
			}	
		});
	}
	
	private VBox getLeftControls() {
		VBox box = new VBox(20);
		
		Label lblDescription = new Label(Messages.getString("AddTwitchSetMarkerStage.Label_description"));
		lblDescription.getStyleClass().add("StandardLabel");
		
		box.getChildren().add(lblDescription);
		VBox.setMargin(lblDescription, new Insets(32, 10, 0, 25));
		
		return box;
	}
	
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		
		// The field is assigned here, after the confirm handler was created in the constructor;
		// the handler only reads it when clicked, so it is always set by then. It starts out
		// holding the default description.
		markerDescTextfield = new TextField();
		markerDescTextfield.getStyleClass().add("StandardTextfield");
		box.getChildren().add(markerDescTextfield);
		VBox.setMargin(markerDescTextfield, new Insets(30, 10, 0, 0));
		
		markerDescTextfield.setText(Messages.getString("AddTwitchSetMarkerStage.Default_description"));
		
		return box;
	}
	
	private VBox getRightControls() {
		return new VBox(10);
	}
	
}
