/*
 * Empty message type with no fields; unlike the other Lightroom messages, it does not extend
 * BaseEventMsg.
 */
package app.integrations.lightroom.msg;

public class OnLightroomIsConnectedMsg {
}
