/*
 * Shows a help text from a classpath resource in an undecorated, draggable window. The constructor
 * reads the resource first and wraps it in a styled HTML body. Only afterwards does it build the
 * center, because getMiddelControls reads that page field when it loads the WebView. If loading
 * fails, an error message is shown and the default empty page is rendered. The left and right
 * columns are empty boxes, and ESC or the bottom buttons hide the window.
 */
package app.frames;

import app.core.alert.MessageUtil;
import app.utils.FileUtil;
import app.utils.JavaFXUtils;

import java.io.InputStream;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class HelpStage extends Stage {

	/**
	 * Gives the anonymous handlers a reference to the stage, since this inside them refers to the
	 * handler object.
	 */
	private HelpStage ref = this;
	private double xOffset = 0; 
	private double yOffset = 0;

	/**
	 * Rendered as is when the help resource cannot be read.
	 */
	private String page = "<html></html>";
	
	public HelpStage(String helpfile) {
		BorderPane helpRoot = new BorderPane();

		initStyle(StageStyle.UNDECORATED);

		final StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("helpStage");
		
		try {
			// getResourceAsStream resolves a name without a leading slash relative to this class's
			// package; any failure while reading lands in the catch below.
			InputStream inputStream = getClass().getResourceAsStream(helpfile);
			// The file's content is inserted inside a body with a dark background, white text and
			// 20 px padding.
			page = "<html><body style=\"background-color: #333333; color: white; padding: 20px; font-family: Arial, sans-serif; font-size: 10pt; \">" +  FileUtil.readFromInputStream(inputStream) + "</body></htlm>";
		} catch (Exception ex) {
			MessageUtil.showErrorMessage("Could not load the proper help file. File count not be found.");
		}
		
		
		/*
		 * Add Title and Bottom
		 */
		helpRoot.setBottom(JavaFXUtils.addBottomOkClose(ref));
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("SettingsHelpFrame.Title"));
		setDraggable(titleBar);
		helpRoot.setTop(titleBar);
		
		/*
		 * Add Sides and Buttons
		 */
		helpRoot.setLeft(getLeftControls());
		// The WebView is created here from page, so this must run after the resource has been
		// loaded.
		helpRoot.setCenter(getMiddelControls());
		helpRoot.setRight(getRightControls());

		/*
		 * Finally add all to scene
		 */
		stageContainer.getChildren().add(helpRoot);
		
		final Scene scene = new Scene(stageContainer, 700, 400);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		
		/*
		 * Close using ESC
		 */
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
	        public void handle(KeyEvent event) {
			    // Only ESC hides the window, but every key event on the scene is consumed.
			    if( event.getCode() == KeyCode.ESCAPE ) {
			    	ref.hide();
			    }
			    event.consume();
			}
		});
	}

	/**
	 * Apply Draggable Logic in order to move undecorated Stage.
	 * 
	 * @param root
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
                // Places the window's top-left at the cursor's screen position minus where the
                // press landed in the scene.
                ref.setX(event.getScreenX() - xOffset);
                ref.setY(event.getScreenY() - yOffset);
            }
        });
    }
    
	private VBox getLeftControls() {
		// An empty column with 20 px spacing on the left.
		return new VBox(20);
	}
	
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		
		WebView browser = new WebView();
		WebEngine webEngine = browser.getEngine();
		// loadContent renders the HTML string directly, without loading a location.
		webEngine.loadContent(page, "text/html");

		box.getChildren().add(browser);

		return box;
	}
	
	private VBox getRightControls() {
		// An empty column with 10 px spacing on the right.
		return new VBox(10);
	}	
}
