/*
 * Field-less marker event; receiving this type is its whole meaning.
 */
package app.integrations.slobs.v2.msg;

public class StreamlabsConnectionEstablishedMsg {
    // When this message is received, the connection to Streamlabs OBS has been established.
}
