/*
 * Shows a message in a small borderless window with a draggable title bar, an OK/close footer and
 * Escape to hide. The constructor stores the message before building the centre content, because
 * getMiddelControls reads it and sizes the window from its wrapped height. The two drag handlers
 * share the offset fields.
 */
package app.core.utilities;

import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ExplainStage extends Stage{

	private ExplainStage ref = this;
	/**
	 * Pointer position inside the scene at press time, kept so that dragging holds that same point
	 * under the pointer.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	
	private String msg = "";
	
	private int height = 100;
	
	public ExplainStage(String message) {
		msg = message;
		
		BorderPane helpRoot = new BorderPane();
		this.initStyle(StageStyle.UNDECORATED);
		
		StackPane escRoot = new StackPane(); 
		JavaFXUtils.applyBaseStyling(escRoot, this);
		escRoot.getStylesheets().add("frames.css");
		escRoot.getStyleClass().add("helpStage");
		helpRoot.setBottom(JavaFXUtils.addBottomOkClose(ref));
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("SettingsHelpFrame.Title"));
		setDraggable(titleBar);
		helpRoot.setTop(titleBar);
		helpRoot.setCenter(getMiddelControls());

		escRoot.getChildren().add(helpRoot);
		
		final Scene scene = new Scene(escRoot, 500, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if(event.getCode()==KeyCode.ESCAPE) {
					ref.hide();
				}
				// Every key event is consumed, not only Escape.
				event.consume();
			}
		});

	}
	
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
				// E.g. pressed at scene x 120 and dragged to screen x 800, the window's left edge
				// moves to 680.
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}
	
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		box.setStyle("-fx-background-color: #333333;");
		
		Label text = new Label(msg);
		text.getStyleClass().add("StandardLabel");
		text.setStyle("-fx-background-color: #333333;");
		text.setWrapText(true);
		box.getChildren().add(text);
		VBox.setMargin(text, new Insets(20,20,20,20));
		
		Text calc = new Text(msg);
		// 460 is the 500 px scene width less the label's 20 px left and right margins, so the
		// measuring Text wraps like the label.
		calc.setWrappingWidth(460);
		// A measured text 60 px tall gives a window height of 60 + 40 + 50 + 40 = 190 px.
		ref.setHeight(calc.getBoundsInLocal().getHeight() + 40 + 50 + 40);
		
		return box;
	}
	
	
}
