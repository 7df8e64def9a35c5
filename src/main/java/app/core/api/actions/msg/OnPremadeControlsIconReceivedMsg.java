package app.core.api.actions.msg;

/**
 * Message for a received premade controls icon.
 */
public class OnPremadeControlsIconReceivedMsg {
}
