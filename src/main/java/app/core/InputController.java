/*
 * Simulates holding modifier keys around synthetic input. Five shared static flags choose which of
 * Ctrl, Shift, Alt, Meta and Windows are active, and paired press and release methods drive either
 * a JavaFX Robot or an AWT Robot. Callers press, send their own keys, then release. Both calls
 * read the flags afresh, so changing a flag between them leaves a key held or releases one that
 * was never pressed.
 */
package app.core;

import app.utils.Tools;

import javafx.scene.input.KeyCode;
import javafx.scene.robot.Robot;

public class InputController {

	/**
	 * Public mutable flags shared by all callers and by both robot variants; nothing here
	 * synchronizes access to them.
	 */
	public static boolean isModifierShiftEnabled = false;
	public static boolean isModifierCtrlEnabled = false;
	public static boolean isModifierAltEnabled = false;
	public static boolean isModifierMetaEnabled = false;
	public static boolean isModifierWinEnabled = false;


	/**
	 * Presses in the fixed order Ctrl, Shift, Alt, Meta, Windows, then blocks briefly through
	 * Tools.waitBlockingFor(10) so the modifiers are down before the caller's key events follow.
	 */
	static public void doPressModifiersIfRequired(Robot robot) {
		if (isModifierCtrlEnabled) {
			robot.keyPress(KeyCode.CONTROL);
		}
		if (isModifierShiftEnabled) {
			robot.keyPress(KeyCode.SHIFT);
		}
		if (isModifierAltEnabled) {
			robot.keyPress(KeyCode.ALT);
		}
		if (isModifierMetaEnabled) {
			robot.keyPress(KeyCode.META);
		}
		if (isModifierWinEnabled) {
			robot.keyPress(KeyCode.WINDOWS);			
		}
		Tools.waitBlockingFor(10);
	}

	/**
	 * Releases in the reverse of the press order, with no trailing wait.
	 */
	static public void doReleaseModifiersIfRequired(Robot robot) {
		if (isModifierWinEnabled) {
			robot.keyRelease(KeyCode.WINDOWS);
		}	
		if (isModifierMetaEnabled) {
			robot.keyRelease(KeyCode.META);
		}
		if (isModifierAltEnabled) {
			robot.keyRelease(KeyCode.ALT);
		}
		if (isModifierShiftEnabled) {
			robot.keyRelease(KeyCode.SHIFT);
		}
		if (isModifierCtrlEnabled) {
			robot.keyRelease(KeyCode.CONTROL);
		}
	}

	/**
	 * Same sequence as the JavaFX variant, expressed with AWT virtual key codes.
	 */
	static public void doPressModifiersIfRequiredAwt(java.awt.Robot robot) {
		if (isModifierCtrlEnabled) {
			robot.keyPress(java.awt.event.KeyEvent.VK_CONTROL);
		}
		if (isModifierShiftEnabled) {
			robot.keyPress(java.awt.event.KeyEvent.VK_SHIFT);
		}
		if (isModifierAltEnabled) {
			robot.keyPress(java.awt.event.KeyEvent.VK_ALT);
		}
		if (isModifierMetaEnabled) {
			robot.keyPress(java.awt.event.KeyEvent.VK_META);
		}
		if (isModifierWinEnabled) {
			robot.keyPress(java.awt.event.KeyEvent.VK_WINDOWS);			
		}
		Tools.waitBlockingFor(10);
	}

	static public void doReleaseModifiersIfRequiredAwt(java.awt.Robot robot) {
		if (isModifierWinEnabled) {
			robot.keyRelease(java.awt.event.KeyEvent.VK_WINDOWS);
		}	
		if (isModifierMetaEnabled) {
			robot.keyRelease(java.awt.event.KeyEvent.VK_META);
		}
		if (isModifierAltEnabled) {
			robot.keyRelease(java.awt.event.KeyEvent.VK_ALT);
		}
		if (isModifierShiftEnabled) {
			robot.keyRelease(java.awt.event.KeyEvent.VK_SHIFT);
		}
		if (isModifierCtrlEnabled) {
			robot.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);
		}
	}
	
}
