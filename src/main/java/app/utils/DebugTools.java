/*
 * Holds debug helpers: a debug flag computed once at class load by checking whether a
 * platform-specific source file exists, a formatter that joins a string list into an Array(...)
 * form, and two fixed feature switches.
 */
package app.utils;

import java.io.File;
import java.util.ArrayList;

public class DebugTools {
	
	/** True when the development source tree exists on this machine. */
    public static final boolean IS_DEBUG_BUILD = detectIsDebugBuild();
    /**
     * Picks the path from OSUtils.isWindowsOs and reports only whether that file exists; nothing
     * is read from it.
     */
    private static boolean detectIsDebugBuild() {
    	boolean isUSBBoot;
    	if (OSUtils.isWindowsOs()) {
    		isUSBBoot = new File("C:\\Users\\developer\\Documents\\ExampleCompany\\touch_portal_win\\PhonePCComm\\src\\TouchPortal.java").exists();
    	} else {
    		isUSBBoot = new File("/Users/developer/touch_portal_win/PhonePCComm/src/app/core/logging/Logger.java").exists();
    	}
    	return isUSBBoot;
    }
	
	/**
	 * Convert an array to a printable string
	 * @param list The array to convert
	 * @return The array converted to a string in a human readable format
	 */
	public static String ArrayListToString(ArrayList<String> list) {
		String returnString;
		
		returnString = "Array(";
		for (String page : list) {
			returnString += page + ", ";
		}
		returnString += ")";
		// Remove last comma (quick hack)
		returnString = returnString.replace(", )", ")");
		return returnString;
	}

	/**
	 * Check if the specific feature is enabled
	 * @return True if the feature is enabled
	 */
	public static boolean isEnabledFreeformPageLayout() {
		boolean isEnabled = false;
		if (IS_DEBUG_BUILD) {
			isEnabled = false;
		}
		return isEnabled;
	}
	
	/**
	 * Check if the specific feature is enabled
	 * @return True if the feature is enabled
	 */
	public static boolean isEnabledSettingsAsTab() {
		return true;
	}

}
