/*
 * Builds a modal, transparent popup stage with a rounded title bar, a content box and a
 * bottom-right row for action buttons, all created in init from each constructor. Callers fill
 * getContentContainer and getActionsContainer, and subclasses call resize after changing the
 * content so the window refits and re-centres over its owner. Dragging the title bar moves the
 * window, using the same press-offset, drag-to-screen pattern as the other stages.
 */
package app.frames;

import app.utils.ImagePool;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TpStageTitleOnly extends Stage{
	
	private BorderPane root;
	
	private Stage owner = null;
	
	private VBox content;
	
	private String title = "";
	
	private HBox actionsContainer;
	
	// used to store the drag offset
	private double xOffset = 0;
	private double yOffset = 0;
	
	private boolean isAlwaysOnTop = false;
	
	public TpStageTitleOnly(Stage owner) {
		this.owner = owner;
		init();
	}
	
	public TpStageTitleOnly(Stage owner, String title) {
		this.owner = owner;
		this.title = title;
		init();
	}
	
	public TpStageTitleOnly(Stage owner, String title, boolean isAlwaysOnTop) {
		this.owner = owner;
		this.title = title;
		this.isAlwaysOnTop = isAlwaysOnTop;
		init();
	}
	
	/**
	 * Get the action container. Here you can add additional buttons like save or delete to this box.
	 * This container is displayed at the bottom of the window.
	 * @return the actions container
	 */
	public HBox getActionsContainer() {
		return actionsContainer;
	}
	
	public VBox getContentContainer() {
		return content;
	}
	
	private void init() {
		
		getIcons().add(ImagePool.get().getImage("androidicon.png"));
		// A blank title falls back to a fixed window title, while the title bar label shows the
		// title in upper case and stays empty.
		setTitle(title.isBlank() ? "Touch Portal Popup" : title);
		
		// The stage style has to be set before the stage is shown, which is why it is set here in
		// init, called from each constructor.
		initStyle(StageStyle.TRANSPARENT);
		initModality(Modality.APPLICATION_MODAL);
		setAlwaysOnTop(isAlwaysOnTop);
		
		StackPane wrapper = new StackPane();
		// The transparent 20-pixel padding leaves space for the 20-radius drop shadow on the inner
		// container so it is not cut off at the window edge.
		wrapper.setPadding(new Insets(20,20,20,20));
		wrapper.setStyle("-fx-background-color: transparent;");
		
		StackPane stageContainer = new StackPane();
		
		stageContainer.getStylesheets().add("frames.css");
		wrapper.getChildren().add(stageContainer);
		
		stageContainer.setStyle("-fx-background-radius: 20px;" //
				+ "-fx-border-radius: 20;" //
				+ "-fx-background-color: #313131;" //
				+ "-fx-border-color: #444444;"
				+ "-fx-effect: dropshadow(gaussian, rgba(20, 20, 20, 0.6), 20, 0, 0, 0); "
				);
		
		root = new BorderPane();
		stageContainer.getChildren().add(root);
		
		root.setTop(getTitleBar());
		root.setCenter(getContent());
		root.setBottom(getActions());
		
		Scene scene = new Scene(wrapper);
		scene.getStylesheets().add("object-editor.css");
		scene.setFill(Color.TRANSPARENT);
		setScene(scene);
		
		sizeToScene();
	}
	
	
	//Manually fire this when the contents change to force a resize
	protected void resize() {
		sizeToScene();
		if(owner != null)
			centerStage(owner);
		content.layout();
	}
	
	private Node getActions(){
		BorderPane bottomContainer = new BorderPane();
		actionsContainer = new HBox(10);
		BorderPane.setMargin(actionsContainer, new Insets(20, 20, 20, 20));
		bottomContainer.setRight(actionsContainer);
		return bottomContainer;
	}
	
	private Node getContent() {
		// init calls this once, so the content box is created a single time and the same instance
		// is returned by getContentContainer.
		if(content == null) {
			content = new VBox();
			BorderPane.setMargin(content, new Insets(20, 20, 20, 10));
		}
		return content;
	}
	
	private BorderPane getTitleBar() {
		
		BorderPane pane = new BorderPane();
		BorderPane.setMargin(pane, new Insets(0,1,0,1));
		pane.setStyle("-fx-background-color:#1a1a1a; -fx-background-radius: 20px 20px 0 0;");
		
		Label titleLbl = new Label(title.toUpperCase());
		titleLbl.setStyle("-fx-font-size: 16px;");
		BorderPane.setMargin(titleLbl, new Insets(10,0,10,0));
		BorderPane.setAlignment(titleLbl, Pos.CENTER);
		
		pane.setCenter(titleLbl);
		
		// handle drag
		pane.setOnMousePressed((event) -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});
		pane.setOnMouseDragged((event) -> {
			setX(event.getScreenX() - xOffset);
			setY(event.getScreenY() - yOffset);
		});
		
		return pane;
	}
	
	/**
	 * The owner's centre is taken when this is called, but the popup's own size is read when it is
	 * shown. For example, an owner at (100, 100) sized 800 x 600 has its centre at (500, 400), so
	 * a 300 x 200 popup goes to (350, 300). Each call replaces any earlier onShown handler.
	 */
	private void centerStage(Stage owner) {
	    Rectangle2D ownerBounds = new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());

	    double centerX = ownerBounds.getMinX() + ownerBounds.getWidth() / 2;
	    double centerY = ownerBounds.getMinY() + ownerBounds.getHeight() / 2;
	    
	    setOnShown(e->{
	    	setX(centerX - getWidth() / 2);
	    	setY(centerY - getHeight() / 2);
	    });//positioned once the stage is shown and its size is known
	}
}
