/*
 * An empty class with no fields, used only as a type.
 */
package app.integrations.obs.msg;

public class UpdateObsVideoUpdaters {
}
