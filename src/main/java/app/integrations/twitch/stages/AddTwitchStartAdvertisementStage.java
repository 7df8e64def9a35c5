/*
 * Builds an undecorated dialog where the user picks an ad length from a fixed list and, on
 * confirm, hands a TwitchStartAdertisementAction to the window that opened it. The constructor
 * lays out the title bar, an explanation label and a combo box. It makes only the title bar
 * draggable, binds Escape, and fills the combo box last. The confirm handler adds nothing while no
 * duration is selected and shows an info message instead. Otherwise it passes the action to a
 * TouchButtonStage with resultIndex, or to a FlowEditorStage without it, and then hides the
 * dialog.
 */
package app.integrations.twitch.stages;

import app.core.alert.MessageUtil;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.twitch.actions.TwitchStartAdertisementAction;
import app.utils.JavaFXUtils;

import java.util.HashSet;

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

public class AddTwitchStartAdvertisementStage extends Stage {
	
	/**
	 * Six integer codes filled in by the static block below; nothing in this class reads the set.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();
	
	private AddTwitchStartAdvertisementStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	
	private Stage parent;
	private ComboBox<String> adTimeComboBox;
	
	/**
	 * Stays -1 unless args is non-empty, in which case the constructor reads its last element as
	 * an Integer.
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
	
	public AddTwitchStartAdvertisementStage(Stage parent, Object[] args) {
		this.parent = parent;

		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		// Get result index from args
		if (args.length > 0)
			resultIndex = (Integer)args[args.length - 1];
		
		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// No item is preselected, so confirming before choosing one lands in the else
				// branch and the dialog stays open.
				if (adTimeComboBox.getValue() != null) {
					String adTime = adTimeComboBox.getValue();
					
					TwitchStartAdertisementAction action = new TwitchStartAdertisementAction();
					// The combo box holds only the digit strings added in fillPages, so parseInt
					// always gets one of them; for example, selecting "90" sets an ad time of 90.
					action.setAdTime(Integer.parseInt(adTime));
					
					if (parent instanceof TouchButtonStage)
						((TouchButtonStage)parent).addAction(action, resultIndex);
					else if (parent instanceof FlowEditorStage)
						((FlowEditorStage)parent).addAction(action);
					
					ref.hide();
				} else {
					MessageUtil.showInfoMessage(Messages.getString("AddTwitchStartAdvertisementStage.Message_not_selected_duration_action_not_added"));
				}
			}
		}));
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddTwitchStartAdvertisementStage.Title"));
		// Only the title bar gets the drag handlers, so pressing elsewhere in the dialog does not
		// move it.
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		// Add root to the stage container
		stageContainer.getChildren().add(root);
		
		// Create the scene and set the stage container as the root
		Scene scene = new Scene(stageContainer, 605, 220);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE)
					ref.hide();

				event.consume();
			}
			
		});
		
		// Must run after getLeftControls has created adTimeComboBox; calling it earlier would
		// dereference a null field.
		fillPages();
		
	}
	
	/**
	 * Stores the pointer's scene offset on press and, on drag, places the stage at the screen
	 * position minus that offset. Example: grabbed at scene (100, 12) with the pointer at screen
	 * (700, 412) puts the stage at (600, 400).
	 */
	public void setDraggable(BorderPane root)
	{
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
		
		Label info = new Label(Messages.getString("AddTwitchStartAdvertisementStage.Label_advertisement_explanation"));
		info.getStyleClass().add("StandardLabel");
		
		info.setWrapText(true);
		// Keeps the wrapped explanation just under the 605-pixel scene width, so long text breaks
		// into lines within the dialog.
		info.setMaxWidth(585);
		
		box.setTop(info);
		
		Label lblPage = new Label(Messages.getString("AddTwitchStartAdvertisementStage.Label_advertisement_duration"));
		lblPage.getStyleClass().add("StandardLabel");

		box.setLeft(lblPage);
		
		adTimeComboBox = new ComboBox<String>();
		adTimeComboBox.getStyleClass().add("StandardComboBox");
		adTimeComboBox.getStyleClass().add("pageSelectorCombobox");
		box.setRight(adTimeComboBox);
		
		BorderPane.setMargin(info, new Insets(10, 10, 10, 10));
		BorderPane.setMargin(lblPage, new Insets(10, 10, 10, 10));
		BorderPane.setMargin(adTimeComboBox, new Insets(10, 10, 10, 10));
		
		return box;
	}
	
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		
		return box;
	}
	
	private VBox getRightControls() {
		return new VBox(10);
	}
	
	/**
	 * Clearing first keeps the list at exactly these six values even if this runs more than once.
	 */
	private void fillPages() {
		adTimeComboBox.getItems().clear();
		adTimeComboBox.getItems().addAll(new String[] {"30", "60", "90", "120", "150", "180" });
	}
}
