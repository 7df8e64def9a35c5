/*
 * Declares an empty class with no fields or methods, so an instance carries nothing beyond its
 * type.
 */
package app.core.dynamictext.msg;

public class UpdateTrackersEvent {

}
