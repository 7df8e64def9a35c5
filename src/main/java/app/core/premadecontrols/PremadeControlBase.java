/*
 * Empty base type for premade controls, holding no state or behaviour.
 */
package app.core.premadecontrols;

public class PremadeControlBase {

}
