/*
 * Declares an empty public class with no members of its own.
 */
package app.integrations.obs.stages;

public class AddObsSetProfileAction {

}
