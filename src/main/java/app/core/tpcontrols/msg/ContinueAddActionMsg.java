package app.core.tpcontrols.msg;

/**
 * A message object used to continue the process of adding an action.
 */
public class ContinueAddActionMsg {
}
