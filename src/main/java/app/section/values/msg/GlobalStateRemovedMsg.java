package app.section.values.msg;

/**
 * Gets send when a state got removed.
 */
public class GlobalStateRemovedMsg {

}
