/*
 * Declares an empty SharePageStage class with no fields or behaviour.
 */
package app.frames;

public class SharePageStage {
}
