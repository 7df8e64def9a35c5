/*
 * Posted by the server thread when a scene request finds no connected XSplit extension. Carries no
 * data; the type alone is the message.
 */
package app.integrations.xsplit.msg;

public class XSplitConnectionNotAvailableEvent {
}
