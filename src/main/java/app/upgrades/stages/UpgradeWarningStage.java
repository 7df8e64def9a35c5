/*
 * Shows an undecorated 600 by 720 window built from an UpgradeWarningInfo. The constructor applies
 * the stylesheets and the current theme, attaches a draggable title bar whose close action closes
 * the window, and fills the centre with the warning title and text. addActionBottomControls wires
 * an OK button that closes the window and a second button that opens info.endPointMoreInfo.
 * rerender resizes the root to its preferred size.
 */
package app.upgrades.stages;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.upgrades.UpgradeWarningInfo;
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
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class UpgradeWarningStage extends Stage{

    //dragging the window
    private double xOffset = 0;
    /**
     * Scene coordinates of the last press on the title bar, used by setDraggable while dragging.
     */
    private double yOffset = 0;

    BorderPane root = new BorderPane();
    /**
     * Returned by addActionBottomControls and placed at the bottom of root.
     */
    HBox buttonContainer = new HBox();

    private Button btnOk = null;
    private Button btnMoreInfo = null;

    //The model holding all of our data
    private UpgradeWarningInfo info = null;

    /**
     * model must be non-null, and its warningTitle, detailMessage and buyText are read while the
     * window is built.
     */
    public UpgradeWarningStage(UpgradeWarningInfo model){
        this.info = model;

        this.initStyle(StageStyle.UNDECORATED);

        //Set main border pane settings
		root.getStylesheets().add("frames.css");
        root.getStylesheets().add("upgrades.css");
        root.getStyleClass().add("baseStage");
        // The inline style from the current colour scheme is applied on top of the two
        // stylesheets.
        root.setStyle(AppThemeManager.get().getCurrentColorScheme());

        //add bottompane with buttons
		root.setBottom(addActionBottomControls());

		//Add the title bar
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, info.warningTitle, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Passed to the title bar as its close action, so the window is closed.
                close();
            }
        });
        this.setDraggable(titleBar);
		root.setTop(titleBar);

		//Add the message view
		root.setCenter(getCenterMessageView());

        //Init scene
        Scene scene = new Scene(root, 600, 720);
        // Scene fill behind the root.
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);

    }

    /**
     * Moves the window so the pressed point stays under the cursor: a press at scene y 20 and a
     * drag to screen y 500 place the window at y 480.
     */
    public void setDraggable(BorderPane root){
        //add dragging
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
                    UpgradeWarningStage.this.setX(event.getScreenX() - xOffset);
                    UpgradeWarningStage.this.setY(event.getScreenY() - yOffset);
                }
            });
    }

    private VBox getCenterMessageView(){
        VBox container = new VBox();

        //Title
        Label headerTitle = new Label(info.warningTitle);
        headerTitle.setStyle("-fx-text-fill: white; -fx-font-size:20px;");
        VBox.setMargin(headerTitle, new Insets(40,20,0,20));
        container.getChildren().add(headerTitle);

        //Description
        Label headerDescription = null;        
        // detailMessage must be non-null; an empty one drops the detail paragraph.
        if(!info.detailMessage.isEmpty()){
            // Detail and buy text are joined by a blank line, and the taller 120-pixel height is
            // used for the two paragraphs.
            headerDescription = new Label(info.detailMessage + "\n\n" + info.buyText);
            headerDescription.setPrefHeight(120);
        }
        else{
            headerDescription = new Label(info.buyText);
            // The buy text alone gets a 48-pixel height.
            headerDescription.setPrefHeight(48);
        }
        
        headerDescription.setStyle("-fx-text-fill: white; -fx-font-size:14px;");
        // A fixed 480-pixel width together with wrapping makes long text break into lines instead
        // of widening the window.
        JavaFXUtils.setNodeExactWidth(headerDescription, 480);
        headerDescription.setWrapText(true);
        VBox.setMargin(headerDescription, new Insets(10,20,20,20));
        container.getChildren().add(headerDescription);

        //Return composition
        return container;
    }

    /**
     * Fills the shared buttonContainer field and returns it, so a second call works on the same
     * container.
     */
    public HBox addActionBottomControls(){
        buttonContainer.setAlignment(Pos.BOTTOM_RIGHT);
        btnOk = new Button(Messages.getString("General_OK"));
        btnOk.setPrefWidth(2500);
        btnOk.getStyleClass().add("primaryButton");        
        btnOk.setOnAction(event -> {
            close();
        });
        HBox.setMargin(btnOk,  new Insets(10,10,10,5));

        btnMoreInfo = new Button(Messages.getString("General_previous"));
        btnMoreInfo.setPrefWidth(2500);
        btnMoreInfo.getStyleClass().add("secundaryButton");   
        btnMoreInfo.setOnAction(event -> {
            // Opens the address held in info.endPointMoreInfo through Tools.openWebsite.
            Tools.openWebsite(info.endPointMoreInfo);
        });

        HBox.setMargin(btnMoreInfo,  new Insets(10,5,10,10));
        buttonContainer.getChildren().setAll(btnMoreInfo, btnOk);

        return buttonContainer;
    }

    //Quick reinit
    public void rerender(){
        // autosize sets root to its preferred size, picking up any changes to its content.
        root.autosize();
    }


}
