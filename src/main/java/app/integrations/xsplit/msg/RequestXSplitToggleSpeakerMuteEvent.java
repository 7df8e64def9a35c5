/*
 * Asks the connection thread to send the speaker mute toggle command to XSplit. Carries no data;
 * the type alone is the message.
 */
package app.integrations.xsplit.msg;

public class RequestXSplitToggleSpeakerMuteEvent {
}
