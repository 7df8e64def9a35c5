/*
 * Undecorated choice dialog over a list of strings with the first entry preselected; the list must
 * not be empty, because get(0) throws otherwise.
 */
package app.core.alert;

import app.utils.ImagePool;

import java.util.ArrayList;

import javafx.scene.control.ChoiceDialog;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TPAlertChoice extends ChoiceDialog<String> {

    public TPAlertChoice(String title, String desc, ArrayList<String> foundBridgeIps) {
        super(foundBridgeIps.get(0), foundBridgeIps);
        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);

        setHeaderText(title);
        setContentText(desc);
        // The icon goes on the dialog's own window, which exists before it is shown.
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
    }

}
