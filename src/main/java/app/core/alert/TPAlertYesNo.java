/*
 * Builds a modal yes/no confirmation dialog on top of the JavaFX Alert and turns the user's answer
 * into a boolean. Both constructors style the dialog the same way: undecorated, with the shared
 * stylesheet, the question title and the app icon. Each then places the dialog at the centre of
 * the screen under the mouse pointer. showAndWaitForResult moves it again, relative to the main
 * stage, before blocking, so that later position is the one the user sees.
 */
package app.core.alert;

import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ImagePool;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TPAlertYesNo extends Alert
{
    // ***************************************************************************************
    // **************************************** CLASS ****************************************
    // ***************************************************************************************

    public TPAlertYesNo(String msg)
    {
        // The two button types passed here are the only ones the dialog offers, which is what the
        // YES check in showAndWaitForResult relies on.
        super(AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);

        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);

        setWidth(400);
        setHeaderText(Messages.getString("General_msg_question_title"));
        setContentText(msg);
        // Letting the minimum height follow the preferred height keeps a long message from being
        // cut off; the second constructor uses a fixed 150 instead.
        getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        // An Alert's window is a Stage, and that Stage is where the icon has to be added.
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

        // Bring the dialog to the center of the active screen
        setLocationScreenAware();
    }

    public TPAlertYesNo(String msg, boolean isAutoWidth)
    {
        super(AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);

        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);

        // isAutoWidth only switches the fixed width from 400 to 800; it does not measure the text.
        if (!isAutoWidth)
        {
            setWidth(400);
        }
        else
        {
            setWidth(800);
        }
        setHeaderText(Messages.getString("General_msg_question_title"));
        setContentText(msg);
        getDialogPane().setMinHeight(150);
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

        // Bring the dialog to the center of the active screen
        setLocationScreenAware();
    }

    // ***************************************************************************************
    // ************************************** INSTANCE ***************************************
    // ***************************************************************************************

    public boolean showAndWaitForResult()
    {
        // Passing null makes placeParentAware fall back to the main stage, which replaces the
        // screen-centred position set in the constructor.
        placeParentAware(null);

        showAndWait();
        // Only the YES button gives true; NO, or any other result including none, gives false.
        if (getResult() == ButtonType.YES)
        {
            return true;
        }

        return false;
    }

    private void setLocationScreenAware()
    {
        // The position comes from AWT's pointer, so the dialog lands on the monitor the user is
        // working on rather than always on the primary one.
        double x = MouseInfo.getPointerInfo().getLocation().x;
        double y = MouseInfo.getPointerInfo().getLocation().y;

        try
        {
            // Asks for the screens that overlap a 100 by 100 square at the pointer and takes the
            // first; if there are none, get(0) throws and the catch leaves the default position.
            List<Screen> screens2 = Screen.getScreensForRectangle(x, y, 100, 100);
            Screen screen = screens2.get(0);

            // This is hardcoded..
            double offsetX = 200;
            double offsetY = 100;

            // Example: a screen with minX 1920 and width 1920 gives 1920 + 960 - 200 = 2680;
            // offsetX is half of the 400 width, so the dialog is centred horizontally.
            double newLocX = screen.getBounds().getMinX() + screen.getBounds().getWidth() * 0.5 - offsetX;
            double newLocY = screen.getBounds().getMinY() + screen.getBounds().getHeight() * 0.5 - offsetY;
            setX(newLocX);
            setY(newLocY);
        }
        catch (Exception e2)
        {
            System.out.println("Error TPAlert screen aware: " + e2.getMessage());
        }
    }

    private void placeParentAware(Stage parent)
    {
        if (null == parent)
        {
            parent = MainStage.ref;
        }

        double height = getHeight();
        // The height is floored at 200, so 150 becomes 200, and is passed with the fixed width 400
        // to Tools.getStartLocation, whose point becomes the dialog's top-left corner.
        height = Double.isNaN(height) ? 200 : Math.max(height, 200);

        Point pos = Tools.getStartLocation(parent, 400, height);
        setX(pos.x);
        setY(pos.y);
    }
}
