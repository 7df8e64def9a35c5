/*
 * Declares an empty action class with no fields, methods or base type.
 */
package app.integrations.lightroom.actions;

public class LightroomAddKeywordToImageAction {

}
