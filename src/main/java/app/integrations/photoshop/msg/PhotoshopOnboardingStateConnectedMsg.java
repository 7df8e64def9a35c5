/*
 * Empty class whose instances serve as a message type carrying no data.
 */
package app.integrations.photoshop.msg;

public class PhotoshopOnboardingStateConnectedMsg {
}
