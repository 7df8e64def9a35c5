/*
 * Asks the connection thread to send a test request (the scene list request) to the XSplit
 * extension. Carries no data; the type alone is the message.
 */
package app.integrations.xsplit.msg;

public class XSplitTestEvent {
}
