/*
 * Selects which root PremadeControlManager.getTreeStructure lists.
 */
package app.core.premadecontrols;

public enum PremadeControlTypeEnum {
	EMPTY_BUTTON, BUTTONS, SLIDERS;
}
