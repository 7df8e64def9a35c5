/*
 * Empty class with no members, marked deprecated.
 */
package app.integrations.twitch.msg;

@Deprecated
public class TwitchPubSubDisconnectedMessage {

}
