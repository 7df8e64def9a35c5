/*
 * Asks the XSplit side for its scene list again; the connection thread sends the scene list
 * request and the server thread checks that a connection exists. Carries no data; the type alone
 * is the message.
 */
package app.integrations.xsplit.msg;

public class RequestXsplitScenes {
}
