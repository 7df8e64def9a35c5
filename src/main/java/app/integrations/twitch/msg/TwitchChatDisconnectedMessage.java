/*
 * Carries no data: declares no fields, constructors or methods of its own.
 */
package app.integrations.twitch.msg;

public class TwitchChatDisconnectedMessage {

}
