/*
 * Warning alert with two caller-supplied buttons, each paired with a Runnable. It is centred on
 * the screen under the mouse pointer, once at construction and again just before showing. After
 * the user chooses, it starts the matching Runnable on a new thread and reports which button was
 * pressed.
 */
package app.core.alert;

import app.utils.ImagePool;

import java.awt.MouseInfo;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TPAlertTwoOptions extends Alert {

    private ButtonType button1 = null;
    private Runnable exec1 = null;
    private ButtonType button2 = null;
    private Runnable exec2 = null;

    public TPAlertTwoOptions(String title, String msg, ButtonType button1, Runnable button1Exec, ButtonType button2, Runnable button2Exec) {
        super(AlertType.WARNING, msg, button1, button2);

        this.button1 = button1;
        this.button2 = button2;
        this.exec1 = button1Exec;
        this.exec2 = button2Exec;

        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);
        setWidth(400);

        setHeaderText(title);
        setContentText(msg);
        getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

        setLocationScreenAware();
    }


    //returns pressed action, false = button 1 is pressed, true = button 2 is pressed
    //runnables are executed immediately
    public boolean showAndWaitForResult() {
        setLocationScreenAware();

        showAndWait();
        if (this.getResult() == button1) {
            // The Runnable runs on a plain thread, not the FX thread, so any UI work inside it
            // must go through Platform.runLater; this method does not wait for it to finish.
            new Thread(exec1).start();
            return false;
        } else if (this.getResult() == button2) {
            new Thread(exec2).start();
            return true;
        }
        // Closing the alert any other way runs neither Runnable and returns false, the same value
        // as button 1.
        return false;
    }


    private void setLocationScreenAware() {
        double x = MouseInfo.getPointerInfo().getLocation().x;
        double y = MouseInfo.getPointerInfo().getLocation().y;
        try {
            // If the pointer lies on no screen, the list is empty and get(0) throws; the message
            // is printed and the alert keeps its previous position.
            Screen screen = Screen.getScreensForRectangle(x, y, 100, 100).get(0);
            double offsetX = 200;
            double offsetY = 100;

            // offsetX 200 is half the 400 width set in the constructor; for example, a screen at
            // minX 1920 with width 1920 gives 1920 + 960 − 200 = 2680.
            double newLocX = screen.getBounds().getMinX() + screen.getBounds().getWidth() * 0.5 - offsetX;
            double newLocY = screen.getBounds().getMinY() + screen.getBounds().getHeight() * 0.5 - offsetY;
            this.setX(newLocX);
            this.setY(newLocY);
        } catch (Exception e) {
            System.out.println("Error TPAlert screen aware: " + e.getMessage());
        }
    }

}
