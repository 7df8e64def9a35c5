/*
 * Builds an undecorated TPStage dialog, 300 by 400 pixels, that creates or edits a
 * ChangeGuPageSettingsAction. The constructor sets default bounds, reads the optional insert
 * index, and assembles the title bar, the scroll panel and the OK controls. A combobox filled by
 * UpgradeApi loads the chosen upgrade model and draws its settings into a container below it.
 * setData must run after construction; it stores the action to edit and reloads its saved model.
 * On OK, the id and JSON text go under "kUI" and "kUD", and the parent either receives the new
 * action or reloads its lists.
 */
package app.upgrades.stages;

import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TPStage;
import app.frames.TouchButtonStage;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.utils.JavaFXUtils;

import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

//This stage loads the selected upgrade model and lets the user edit its settings for the action
public class AddChangeGuPageSettingsStage extends TPStage{

    //Ids of the contexts this stage is allowed in
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(4);
    }

    //constants for defining the window size
    private final int WINDOW_WIDTH = 300;
    /**
     * Also used for the default bounds, the scene size and the scroll panel width.
     */
    private final int WINDOW_HEIGHT = 400;

    //It needs to know the current upgrade so we can drive that
    private BaseUpgradeModel currentUpgrade;

    //Used for edit
    private boolean isEditing = false;
    /**
     * Non-null only after setData; the edit branch of the OK handler depends on that call having
     * happened.
     */
    private ChangeGuPageSettingsAction editAction = null;

    /**
     * Created in getLeftControls during construction, before setData can use it.
     */
    private ComboBox<String> guPack;
    private VBox guSettingsContainer = new VBox();

    //The result index
    private int resultIndex = -1;

    /**
     * If args has elements, its last one must be an Integer; it is only used when the parent is a
     * TouchButtonStage.
     */
    public AddChangeGuPageSettingsStage(Stage parent, Object[] args){
        this.initStyle(StageStyle.UNDECORATED);

        //Create stage with default bounds
        setDefaultBounds(WINDOW_WIDTH, WINDOW_HEIGHT);

        //Create container and apply base styling
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer,this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        //Get result index if set
        if(args != null && args.length > 0){
            // Throws if the last element is null or not an Integer.
            resultIndex = (int)args[args.length-1];
        }

        //Create main borderpane and set main styles
        BorderPane root = new BorderPane();
        
        //Add bottom controls     
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {              

                // Editing rewrites the existing action instead of adding a second one, so only a
                // reload of the parent is needed.
                if(isEditing){
                    //Update the data of the action
                    if(currentUpgrade == null){
                        // The id -1 and an empty string mark an action with no upgrade selected.
                        editAction.updateData("kUI", -1);
                        editAction.updateData("kUD", "");
                    }
                    else{
                        editAction.updateData("kUI", currentUpgrade.getId());
                        // The JSON text written here is what setData later passes to loadData.
                        editAction.updateData("kUD", currentUpgrade.toJsonString());
                    }
                    
                    editAction.resetActionLineViews();
                    // Only these two parent types are refreshed; any other parent is left
                    // unchanged.
                    if(parent instanceof TouchButtonStage){
                        ((TouchButtonStage)parent).reloadActionsAndEvents();
                    }else if(parent instanceof FlowEditorStage){
                        ((FlowEditorStage)parent).reloadActionsAndEvents();
                    }                
                }
                else{                   

                    //Add new instance of the action
                    ChangeGuPageSettingsAction action = new ChangeGuPageSettingsAction();
                    // Same data as the edit branch, written into a fresh action.
                    if(currentUpgrade == null){
                        action.updateData("kUI", -1);
                        action.updateData("kUD", "");
                    }
                    else{
                        action.updateData("kUI", currentUpgrade.getId());
                        action.updateData("kUD", currentUpgrade.toJsonString());
                    }

                    //append to the parent stage
                    if(parent instanceof TouchButtonStage){
                        ((TouchButtonStage)parent).addAction(action, resultIndex);
                    }else if(parent instanceof FlowEditorStage){
                        ((FlowEditorStage)parent).addAction(action);        
                    }

                }

                // Resolves to the enclosing stage's hide, because EventHandler declares no such
                // method.
                hide();
            }
        }));

		//Add the title bar
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddChangeButtonVisualsAction.Title"));
        // Only the title bar starts a window drag.
        this.setDraggable(titleBar);
		root.setTop(titleBar);

        //Add the upgrade selection view
        root.setLeft(getLeftControls());

        //Add the layout to the container
        stageContainer.getChildren().add(root);
        
        //Init scene
        Scene scene = new Scene(stageContainer, WINDOW_WIDTH, WINDOW_HEIGHT);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);
        
        //Key pressed
        scene.setOnKeyPressed(new EventHandler<KeyEvent>(){
            public void handle(KeyEvent ev){
                if (ev.getCode() == KeyCode.ESCAPE) {
                    hide();
                }
                // Every key press is consumed, whether or not it is Escape.
                ev.consume();
            }
        });
    }

    //This is the left panel
    private ScrollPane getLeftControls(){
        //Create vbox to hold all controls
        VBox guContainer = new VBox();
        
        //Create scrollpane for scrolling area and add a container for all the content
        ScrollPane scrollPane = new ScrollPane();  
        scrollPane.getStyleClass().add("OnPressActionScrollPane");     
        scrollPane.setContent(guContainer);
        // Keeps the scroll panel as wide as the window.
        scrollPane.setPrefWidth(WINDOW_WIDTH);

        //this container will contain all the required settings we need of the item we're adding
        guSettingsContainer = new VBox();

        //Create combobox to select the upgrade
        guPack = new ComboBox<String>();
        guPack.getStyleClass().add("StandardComboBox");
        guPack.setPrefWidth(180d);
        guPack.setMaxWidth(180d);
        // Equal min, preferred and max widths pin the combobox at 180 pixels.
        guPack.setMinWidth(180d);
        // The argument 2 here matches the one passed to createSettingsVisuals in the listener
        // below.
        UpgradeApi.fillGraphicsUpdateList(guPack,2);        
        // Set before the listener exists, so the initial value triggers no load and currentUpgrade
        // stays null.
        guPack.setValue("No Upgrade");
        guPack.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            
            //load the settings of the selected upgrade, or clear them
            BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
            // A null model from UpgradeApi sends the selection to the else branch.
            if(model != null){
                currentUpgrade = model;
                currentUpgrade.clearSettings();
                // Inside a lambda, this is the enclosing stage, unlike in the anonymous handlers
                // above.
                currentUpgrade.createSettingsVisuals(guSettingsContainer,2,this);
            }
            else{
                guSettingsContainer.getChildren().clear();
                // With currentUpgrade null, a later OK writes -1 and an empty string.
                currentUpgrade = null;
            }
            
        });

        guContainer.getChildren().add(guPack);
        // The combobox is added first so it sits above its settings.
        guContainer.getChildren().add(guSettingsContainer);

        //Add margins
        VBox.setMargin(guPack, new Insets(20,0,0,40)); 
        VBox.setMargin(guSettingsContainer, new Insets(10,0,30,40)); 

        return scrollPane;
    }

    //Set the action
    public void setData(ChangeGuPageSettingsAction editAction){
        this.editAction = editAction;
        // Edit mode is switched on even if no model matches the stored id.
        this.isEditing = true;

        //Set the current model
        BaseUpgradeModel model = UpgradeApi.getUpgradeModel((int)editAction.getData("kUI"));
        // When no model matches, the combobox keeps its current value and nothing is loaded.
        if(model != null){
            currentUpgrade = model;
            // Setting a different title fires the selection listener before the lines below run.
            guPack.setValue(model.getTitle());

            //create the settings
            currentUpgrade.createSettingsVisuals(guSettingsContainer,1,this);

            //set the data
            currentUpgrade.loadData((String)editAction.getData("kUD"));
            // Called after loadData has received the JSON text stored by the OK handler.
            currentUpgrade.updateVisuals();
        }
    }    

}
