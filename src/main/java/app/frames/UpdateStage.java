/*
 * Shows a small undecorated dialog that tells the user an update is available, with a draggable
 * title bar, a wrapped message on the left and two buttons across the bottom. Cancel hides the
 * stage, and the other button opens the updates website and then hides it. Both buttons use hide,
 * not close, so the same instance can be shown again. The middle and right regions are empty
 * boxes.
 */
package app.frames;

import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class UpdateStage extends Stage   {
	
	/**
	 * Lets the anonymous handlers below refer to this stage directly instead of through an
	 * outer-class this.
	 */
	private UpdateStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private TouchButtonStage parent;
	
	public UpdateStage() {
		this.parent = parent;
		
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		BorderPane root = new BorderPane();
		root.setBottom(getBottomButtons());
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("UpdateStage.Title"));
		// Only the title bar gets the drag handlers; presses elsewhere in the window don't move
		// it.
		setDraggable(titleBar); // make title bar draggable
		root.setTop(titleBar);
		
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 350, 200);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
	}
	
	/** 
	 * make this stage draggable. 
	 */
	public void setDraggable(BorderPane root) {
		// allow dragging
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			 @Override 
		    public void handle(MouseEvent event) {
		        // The press point inside the scene is saved so the drag below keeps that point
		        // under the pointer instead of snapping the window's corner to it.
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
		
		Label lblPage = new Label(Messages.getString("UpdateStage.message"));
		lblPage.getStyleClass().add("StandardLabel");
		// Max and preferred width are both 300 so the wrapped message fits the 350-wide window,
		// with room for the 10-pixel margins.
		lblPage.setMaxWidth(300);
		lblPage.setPrefWidth(300);
		lblPage.setWrapText(true);
		box.setTop(lblPage);
		BorderPane.setMargin(lblPage, new Insets(10, 10, 10, 10));
		
		return box;
	}
	
	private VBox getMiddelControls() {
		return new VBox(10);
	}
	
	private VBox getRightControls() {
		return new VBox(10);
	}
	
	private HBox getBottomButtons() {
		HBox pane = new HBox();
		pane.setAlignment(Pos.BOTTOM_RIGHT);
		
		Button btnCancel = new Button(Messages.getString("General_cancel"));
		// The large preferred widths and ALWAYS grow on both buttons make them stretch across the
		// bottom row instead of keeping their text width.
		btnCancel.setPrefWidth(2500);
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			 @Override 
		    public void handle(ActionEvent event) {
				ref.hide();
		    }
		});
		btnCancel.getStyleClass().add("secundaryButton");
		
		Button btnAdd = new Button(Messages.getString("UpdateStage.goto_website"));
		btnAdd.setPrefWidth(2500);
		btnAdd.getStyleClass().add("primaryButton");
		btnAdd.setOnAction(new EventHandler<ActionEvent>() {
			 @Override 
		    public void handle(ActionEvent event) {
				// The website is opened before the stage hides; the dialog hides either way.
				Tools.openUpdatesWebsite();
				ref.hide();
		    }
		});
		
		pane.getChildren().add(btnCancel);
		pane.getChildren().add(btnAdd);
		HBox.setHgrow(btnCancel, Priority.ALWAYS);
		HBox.setHgrow(btnAdd, Priority.ALWAYS);
		
		return pane;
	}
}
