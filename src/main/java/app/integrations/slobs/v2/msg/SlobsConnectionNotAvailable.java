/*
 * Marker type with no fields; only the type itself carries meaning.
 */
package app.integrations.slobs.v2.msg;

public class SlobsConnectionNotAvailable {
}
