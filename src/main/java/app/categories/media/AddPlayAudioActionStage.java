/*
 * Shows an undecorated dialog that collects an audio file path and a volume, validates them when
 * the bottom action control fires, and then reports back to the stage that opened it. For a new
 * entry it adds a PlayAudioFileAction with that path and volume to a TouchButtonStage at
 * resultIndex or to a FlowEditorStage; after setData it writes them into the edited action and
 * asks that parent to reload its actions and events. The
 * file chooser opens in the folder saved in Pref and stores the parent folder of every chosen file
 * for the next time.
 */
package app.categories.media;

import app.categories.media.actions.PlayAudioFileAction;
import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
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
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@Deprecated
public class AddPlayAudioActionStage extends Stage
{
	/**
	 * Lets the anonymous handlers reach this stage, since this inside them means the handler.
	 */
	private AddPlayAudioActionStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private TextField audioFileTextfield;
	private TextField volumeTextfield;
	private boolean isEditing = false;
	private BaseAction editAction = null;
	
	/**
	 * list may be empty; otherwise its last element must be an Integer, or the cast fails. The
	 * resultIndex initializer runs before this body despite its position, so an empty list leaves
	 * -1.
	 */
	public AddPlayAudioActionStage(Stage parent, Object[] list) 
	{
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		//set param if available
		if(list.length > 0)
		{
			resultIndex = ((int)list[list.length -1]);
		}
		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() 
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Checks run in order: empty path, empty volume, unparsable volume, volume outside
				// 1 to 100. " 50 " passes the blank check but fails parsing, "abc" fails parsing,
				// and "150" parses but fails the range check; each shows an error and keeps the
				// dialog open.
				if(audioFileTextfield.getText() == null || audioFileTextfield.getText().trim().equals(""))
				{
					TpPopup.createErrorMessageAndShow(ref, Messages.getString("AddPlayAudioActionFrame.Message_not_selected_audio_action_not_added"));
				}
			    else if(volumeTextfield.getText() == null || volumeTextfield.getText().trim().equals("")) //$NON-NLS-1$
				{
					TpPopup.createErrorMessageAndShow(ref, Messages.getString("AddPlayAudioActionFrame.Message_volume_not_set"));
				}
				else
				{
					// The 100 is always replaced by the parsed value before use.
					int volume = 100;
					try
					{
						volume = Integer.parseInt(volumeTextfield.getText());
					}
					catch(Exception e)
					{
						TpPopup.createErrorMessageAndShow(ref, Messages.getString("AddPlayAudioActionFrame.Message_volume_not_correct")); //$NON-NLS-1$
						return;
					}
					
					if(volume < 1 || volume > 100)
					{
						TpPopup.createErrorMessageAndShow(ref, Messages.getString("AddPlayAudioActionFrame.Message_volume_not_correct")); //$NON-NLS-1$
						return;
					}
					
					// When the parent is neither stage type, nothing is added or reloaded, yet the
					// dialog still hides.
					if(isEditing)
					{
						((PlayAudioFileAction)editAction).setAudioFile(audioFileTextfield.getText());
						editAction.updateData("KEY_VOLUME_PERCENTAGE", volume);
						editAction.resetActionLineViews();
						if(parent instanceof TouchButtonStage) ((TouchButtonStage)parent).reloadActionsAndEvents();
						else if(parent instanceof FlowEditorStage) ((FlowEditorStage)parent).reloadActionsAndEvents();
					}
					else
					{
						PlayAudioFileAction action = new PlayAudioFileAction();
						action.setAudioFile(audioFileTextfield.getText());
						action.updateData("KEY_VOLUME_PERCENTAGE", volume);
						//add the action to the correct frame
						if(parent instanceof TouchButtonStage) ((TouchButtonStage)parent).addAction(action, resultIndex);
						else if(parent instanceof FlowEditorStage) ((FlowEditorStage)parent).addAction(action);
					}
					ref.hide();
				}
				
			}
		}));
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddPlayAudioActionFrame.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
				
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 530,340);
		scene.setFill(Color.valueOf("#1e1e1e")); //$NON-NLS-1$
		setScene(scene);
		
		// Every key press is consumed here; only Escape closes the dialog.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			public void handle(KeyEvent event)
			{
				if(event.getCode() == (KeyCode.ESCAPE))
					ref.hide();
				event.consume();
			}	
		});	
	}
	
	/**
	 * Stores where the press landed inside the scene and moves the stage so that point stays under
	 * the cursor. Pressing at scene (100, 10) and dragging to screen (600, 300) puts the stage at
	 * (500, 290).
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
	
	private BorderPane getLeftControls()
	{	
		BorderPane box = new BorderPane();
		
		Label explain = new Label(Messages.getString("AddPlayAudioActionFrame.playback_explain_message")); //$NON-NLS-1$
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(explain, 475);
		
		
		BorderPane.setMargin(explain, new Insets(20,20,0,20));
		box.setTop(explain);
		
		VBox vbox = new VBox(20);
		Label lblPage = new Label(Messages.getString("AddPlayAudioActionFrame.Label_audio_file")); //$NON-NLS-1$
		lblPage.getStyleClass().add("StandardLabel");
		
		Label lblVolume = new Label(Messages.getString("AddPlayAudioActionFrame.label_audio_volume")); //$NON-NLS-1$
		lblVolume.getStyleClass().add("StandardLabel");
		
		vbox.getChildren().add(lblPage);
		vbox.getChildren().add(lblVolume);	
		
		box.setLeft(vbox);

		VBox boxCenter = new VBox(10);
		audioFileTextfield = new TextField();
		audioFileTextfield.getStyleClass().add("StandardTextfield");
		audioFileTextfield.setPrefWidth(300);
		audioFileTextfield.setMaxWidth(300);
		boxCenter.getChildren().add(audioFileTextfield);
		
		HBox hbox = new HBox(2);
		volumeTextfield = new TextField();
		volumeTextfield.getStyleClass().add("StandardTextfield");
		volumeTextfield.setPrefWidth(70);
		volumeTextfield.setMaxWidth(70);
		volumeTextfield.setText("100");
		hbox.getChildren().add(volumeTextfield);

		Label lblPercentage = new Label("%"); //$NON-NLS-1$
		lblPercentage.getStyleClass().add("StandardLabel");
		hbox.getChildren().add(lblPercentage);
		
		boxCenter.getChildren().add(hbox);
		
		box.setCenter(boxCenter);
		
		// An empty saved path is replaced by a start folder chosen by operating system; on Windows
		// it is built from the ProgramData environment variable.
		String lastPath = Pref.get().getLastPathAudio();
		if(lastPath.isEmpty())
		{
			if(OSUtils.isWindowsOs())
			{
				lastPath = System.getenv("ProgramData")+ "\\Microsoft\\Windows\\Start Menu\\Programs\\";
			}
			else
			{
				//TODO linux static start path
				lastPath = "/Applications";
			}
		}
		// A final copy is needed because the anonymous handler below captures it.
		final String startingPath = lastPath;
		
		Button btn = new Button(Messages.getString("AddPlayAudioActionFrame.Button_choose")); //$NON-NLS-1$
		btn.getStyleClass().add("StandardInframeButton");
		btn.setOnAction(new EventHandler<ActionEvent>() 
		{
		    @Override
		    public void handle(final ActionEvent e) 
		    {
		        FileChooser fileChooser = new FileChooser();
		        fileChooser.setTitle(Messages.getString("AddPlayAudioActionFrame.open_file_audio_files")); //$NON-NLS-1$
		        fileChooser.getExtensionFilters().addAll(
		                new FileChooser.ExtensionFilter(Messages.getString("AddPlayAudioActionFrame.open_file_audio_files"), "*.mp3", "*.wav"));
		      
		        File audioStartPath = new File(startingPath); //$NON-NLS-1$
		        // A folder that does not exist is not passed to the chooser, which then opens in
		        // its own default location.
		        if(audioStartPath.exists()) fileChooser.setInitialDirectory(audioStartPath);
		        File chosenFile = fileChooser.showOpenDialog(ref);
		        
		        // Cancelling returns null and leaves the field and the saved path unchanged.
		        if(chosenFile != null)
		        {
		        	audioFileTextfield.setText(chosenFile.getAbsolutePath());
		        	Pref.get().setLastPathAudio(chosenFile.getParent());
		        }
		    }
		});
		
		box.setRight(btn);
		
		BorderPane.setMargin(boxCenter, new Insets(30,10,10,10));
		BorderPane.setMargin(vbox, new Insets(33,10,10,20));
		BorderPane.setMargin(btn, new Insets(27,10,10,10));
		
		return box;
	}
	
	private VBox getMiddelControls()
	{
		VBox box = new VBox(10);
		
		
		return box;
	}
	
	private VBox getRightControls()
	{
		VBox box = new VBox(10);
		
		return box;
	}
	
	/**
	 * Starts at -1 and is set only by the constructor from the last element of list.
	 */
	private int resultIndex = -1;
	/**
	 * Switches the dialog into edit mode and fills the fields from the PlayAudioFileAction, so
	 * confirming writes them back into it and reloads the parent instead of adding a new action;
	 * call it before the user confirms.
	 */
	public void setData(BaseAction editAction)
	{
		this.editAction = editAction;
		isEditing = true;
		audioFileTextfield.setText(((PlayAudioFileAction)editAction).getAudioFile());
		volumeTextfield.setText("" + editAction.getData("KEY_VOLUME_PERCENTAGE"));
	}
}
