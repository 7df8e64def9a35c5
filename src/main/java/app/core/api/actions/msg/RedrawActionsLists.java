/*
 * Empty marker message posted through PubSub to make action lists repaint.
 */
package app.core.api.actions.msg;

public class RedrawActionsLists {
}
