/*
 * Creating an instance marks the main stage as closing, and this step is skipped while
 * MainStage.ref is null.
 */
package app.core.localevents;

import app.mainscreen.MainStage;

public class AppIsClosingMessage {

    public AppIsClosingMessage() {
        if (MainStage.ref != null) {
            MainStage.ref.isTouchPortalClosing.set(true);
        }
    }
}
