/*
 * Subclass of PremadeControlBase that adds no fields or behaviour.
 */
package app.core.premadecontrols;

public class PremadeButton extends PremadeControlBase {

}
