/*
 * Asks the main window to cover itself with a busy overlay showing the given text, until a
 * HideBusyScreenMsg is posted.
 */
package app.core.localevents;

public class ShowBusyScreenMsg {

    private String msg;

    public ShowBusyScreenMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

}
