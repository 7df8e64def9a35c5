/*
 * Asks the connection thread to send the push-to-live command to XSplit. Carries no data; the type
 * alone is the message.
 */
package app.integrations.xsplit.msg;

public class XSplitPushToLiveMessage {
}
