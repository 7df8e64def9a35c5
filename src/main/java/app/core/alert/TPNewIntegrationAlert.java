/*
 * A plain Alert subclass whose constructor only forwards the alert type.
 */
package app.core.alert;

import javafx.scene.control.Alert;

public class TPNewIntegrationAlert extends Alert
{
    public TPNewIntegrationAlert(AlertType alertType)
    {
        super(alertType);
    }
}
