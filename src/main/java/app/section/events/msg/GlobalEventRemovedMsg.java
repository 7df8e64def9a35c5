/*
 * Empty message whose type alone signals that a global event was removed.
 */
package app.section.events.msg;

public class GlobalEventRemovedMsg {
}
