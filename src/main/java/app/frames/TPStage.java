/*
 * Provides a stage base class that can be dragged by a chosen pane and shown centred on whichever
 * screen holds the mouse pointer. The press handler stores where in the scene the press happened,
 * and the drag handler moves the stage so that point stays under the pointer. Centring uses the
 * width and height stored here, so callers set them with setDefaultBounds or setCurrentBounds
 * before calling showScreenAware.
 */
package app.frames;

import app.utils.OSUtils;

import java.awt.MouseInfo;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class TPStage extends Stage {
	
	// used to store the drag offset
	private double xOffset = 0;
	private double yOffset = 0;
	
	private double defaultWidth = 500;
	private double defaultHeight = 300;
	
	/**
	 * The size used for centring. It is not read back from the real window, so it must be kept in
	 * step with the content by hand.
	 */
	private double realWidth = defaultWidth;
	private double realHeight = defaultHeight;
	
	/** 
	 * make this stage draggable. 
	 */
	public void setDraggable(BorderPane root) {
		// allow dragging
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
		    	// On Windows a maximized stage is restored first, so the drag moves a normal-sized
		    	// window.
		    	if(OSUtils.isWindowsOs() && isMaximized()) {
		    		double oldWidth = getWidth();
		    		double oldHeight = getHeight();
		    		setMaximized(false);
		    		xOffset = xOffset * getWidth() / oldWidth;
		    		yOffset = yOffset * getHeight() / oldHeight;
		    	}
		        setX(event.getScreenX() - xOffset);
		        setY(event.getScreenY() - yOffset);
		    }
		});
	}
	
	/**
	 * Sets both the default and the current size, for example 400 x 250 before the first
	 * showScreenAware.
	 */
	public void setDefaultBounds(double width, double height) {
		defaultWidth = width;
		defaultHeight = height;
		realWidth = width;
		realHeight = height;
	}

	public void setCurrentBounds(double width, double height) {
        realWidth = width;
        realHeight = height;
	}

    /**
     * Show the stage centered on the screen the mouse pointer is on.
     */
    public void showScreenAware() {


        //Mouse location
        double x = MouseInfo.getPointerInfo().getLocation().x;
        double y = MouseInfo.getPointerInfo().getLocation().y;

        // screen
        try {
            Screen screen = Screen.getScreensForRectangle(x, y, 100.0, 100.0).get(0);

            double offsetX = realWidth * 0.5;
            double offsetY = realHeight * 0.5;

            double newLocX = screen.getBounds().getMinX() + screen.getBounds().getWidth() * 0.5 - offsetX;
            double newLocY = screen.getBounds().getMinY() + screen.getBounds().getHeight() * 0.5 - offsetY;

            this.setX(newLocX);
            this.setY(newLocY);
        }catch (Exception e){
            System.out.println("Error TPAlert screen aware: " + e.getMessage());
        }
        show();
    }
	
}
