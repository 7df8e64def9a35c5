/*
 * Shows an undecorated, draggable dialog where the user picks one of three volume actions from a
 * combo box and passes it to the window that opened it. The constructor builds the title bar, the
 * selector row and the bottom action controls, then fills the combo box, which getLeftControls
 * must already have created. On confirm, a new AppleAction is set from the chosen label and handed
 * to the parent. A TouchButtonStage parent also receives the index read from the constructor
 * arguments.
 */
package app.os.macos;

import app.core.alert.MessageUtil;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@Deprecated
public class AddAppleSpecialActionStage extends Stage{
	private AddAppleSpecialActionStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private ComboBox<String> appleActionComboBox;
	/**
	 * Stays -1 when args is empty; otherwise it takes the last element of args.
	 */
	private int resultIndex = -1;
	
	public AddAppleSpecialActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		// The last argument must be an Integer: the cast unboxes it, and any other type throws
		// ClassCastException.
		if(args.length > 0)
			resultIndex = (int)args[args.length-1];
		
		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// With nothing selected, the dialog stays open and shows a message instead.
				if(appleActionComboBox.getValue() != null){
					String selectedAction = appleActionComboBox.getValue();
					
					
					
					AppleAction action = new AppleAction();
					action.setActionByString(selectedAction);
					
					// For a parent of any other type the action is built but passed nowhere, and
					// the dialog still hides.
					if(parent instanceof TouchButtonStage)
						((TouchButtonStage)parent).addAction(action, resultIndex);
					else if(parent instanceof FlowEditorStage)
						((FlowEditorStage)parent).addAction(action);
					
					ref.hide();
				}
				else{
					MessageUtil.showInfoMessage(Messages.getString("AddAppleSpecialActionFrame.Message_no_action_selected"));
				}
			}
		}));
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddGoToPageActionFrame.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		
		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 605, 140);
		
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
		    @Override
		    public void handle(KeyEvent event) {
		    	if (event.getCode() == KeyCode.ESCAPE) {
	            	ref.hide();
	            }
		    	// Every key event is consumed, not only Escape, so no key press travels past this
		    	// scene handler.
		    	event.consume();
		    }
		});
		fillActions();
	}
	/**
	 * Stores the press point in scene coordinates; while dragging, it places the window so that
	 * point stays under the cursor. Example: pressing at scene (50, 10) and dragging to screen
	 * (500, 300) moves the window to (450, 290).
	 */
	public void setDraggable(BorderPane root){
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
	private BorderPane getLeftControls(){
		BorderPane box = new BorderPane();
		
		Label lblPage = new Label(Messages.getString("AddAppleSpecialActionFrame.Label_apple_special_action"));
		lblPage.getStyleClass().add("StandardLabel");
		box.setLeft(lblPage);
		
		appleActionComboBox = new ComboBox<>();
		appleActionComboBox.getStyleClass().add("StandardComboBox");
		appleActionComboBox.getStyleClass().add("pageSelectorCombobox");
		
		box.setRight(appleActionComboBox);
		
		BorderPane.setMargin(lblPage, new Insets(10,10,10,10));
		BorderPane.setMargin(appleActionComboBox, new Insets(10,10,10,10));
		
		
		return box;
	}
	private VBox getMiddelControls(){
		return new VBox(10);
	}
	private VBox getRightControls(){
		return new VBox(10);
	}
	/**
	 * Lists only the three volume labels. Each must match a case in AppleAction.setActionByString
	 * exactly, or the created action keeps code 0.
	 */
	private void fillActions(){
		appleActionComboBox.getItems().clear();
		appleActionComboBox.getItems().add(AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP);
		appleActionComboBox.getItems().add(AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN);
		appleActionComboBox.getItems().add(AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE);
	}
}
