/*
 * Holds a five-part version number (major, minor, bug fix, track id, track version) parsed from a
 * dotted string, plus optional message lines. The comparison methods order versions part by part
 * but refuse to compare across tracks. The string methods render the number for display, for
 * changelog names and for notifications.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;

import java.util.ArrayList;

public class Version {

	/**
	 * Result of isHigherThan, always from this version's point of view; DIFFERENT_TRACK means no
	 * ordering was attempted.
	 */
	public enum AppComparisonResult{
		HIGHER,
		LOWER,
		SAME,
		DIFFERENT_TRACK
	}
	
	/**
	 * Track ids stored in the fourth version part; UpdateProgressStage maps the same numbers to
	 * URL track names.
	 */
	public static final int TRACK_PRODUCTION = 0;
	public static final int TRACK_BETA = 1;
	public static final int TRACK_ALPHA = 2;
	public static final int TRACK_OPEN_BETA = 3;
	
	/**
	 * Defaults kept for any part missing from the parsed string, so both "" and "1" give
	 * 1.0.0.0.0.
	 */
	int major = 1;
	int minor = 0;
	int bugFix = 0;
	int trackId = 0;
	int trackVersion = 0;
	ArrayList<String> messageLines = new ArrayList<>();
	
	/**
	 * Creates a {@link Version} object from the string
	 * 
	 * @param version the version to be created from; "1.0.0.x.x"
	 * @return the created version object
	 */
	public static Version from(String version) {
		
		Version result = new Version();
		
		// split takes a regex, so the dot is escaped; trailing empty parts are dropped, so "3.0."
		// gives two parts.
		String[] currentVersionParts = version.split("\\.");
		
		//standard TP version is 1.0 so default 1.0 would be at least set
		if (currentVersionParts.length == 1 && currentVersionParts[0].isEmpty()) {
			Logger.get().logError("System", "Cannot create app version object as version string is empty...");
			return result;
		}
		
		// Blank parts keep their default, and a non-numeric part makes Integer.parseInt throw
		// NumberFormatException out of this method. For example, "3.1.2.1.5" gives 3, 1, 2, beta
		// track, track version 5; parts past the fifth are ignored.
		if (currentVersionParts.length > 0 && !currentVersionParts[0].isBlank())
			result.setMajor(Integer.parseInt(currentVersionParts[0].trim()));
		
		if (currentVersionParts.length > 1 && !currentVersionParts[1].isBlank())
			result.setMinor(Integer.parseInt(currentVersionParts[1].trim()));
		
		if (currentVersionParts.length > 2 && !currentVersionParts[2].isBlank())
			result.setBugFix(Integer.parseInt(currentVersionParts[2].trim()));
		
		if (currentVersionParts.length > 3 && !currentVersionParts[3].isBlank())
			result.setTrackId(Integer.parseInt(currentVersionParts[3].trim()));
		
		if (currentVersionParts.length > 4 && !currentVersionParts[4].isBlank())
			result.setTrackVersion(Integer.parseInt(currentVersionParts[4].trim()));
			
		return result;
		
	}
	
	//Returns the full string object
	public String toString() {
		return major + "." + minor + "." + bugFix + "." + trackId + "." + trackVersion;
	}
	
	public String toStringShort() {
		return major + "." + minor + "." + bugFix;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getBugFix() {
		return bugFix;
	}

	public void setBugFix(int bugFix) {
		this.bugFix = bugFix;
	}
	
	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getTrackVersion() {
		return trackVersion;
	}

	public void setTrackVersion(int trackVersion) {
		this.trackVersion = trackVersion;
	}

	/**
	 * Compares major, minor, bug fix, then track version in that order; equal versions give false,
	 * and different tracks give false with an error log. For example, 3.0.1 against 3.0.0 returns
	 * true at the bug fix step.
	 */
	public boolean isNewerThan(Version compareversion) {
		
		if (this.trackId != compareversion.getTrackId()) {
			Logger.get().logError("System", "Cannot compare version from different tracks...");
			return false;
		}
		
		if (this.major > compareversion.getMajor()) {
			return true;
		}else if (this.major == compareversion.getMajor()) {
			
			if (this.minor > compareversion.getMinor()) {
				return true;
			}else if (this.minor == compareversion.getMinor()) {
				
				if (this.bugFix > compareversion.getBugFix()) {
					return true;
				}else if (this.bugFix == compareversion.getBugFix()) {
					
					if (this.trackVersion > compareversion.getTrackVersion()) {
						return true;
					}
					
				}
				
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Replaces any earlier lines with the items of the given list.
	 */
	public void setCustomMessage(ArrayList<String> infoRules) {
		this.messageLines.clear();
		this.messageLines.addAll(infoRules);
	}
	
	public void setCustomMessage(String msg) {
		this.messageLines.clear();
		this.messageLines.add(msg);
	}
	
	/**
	 * For example, 3.1 with bug fix 2, alpha track and track version 4 gives "3.1 build 3  alpha-4
	 * ". Bug fix 0 omits the build part, and the production track adds no suffix.
	 */
	public String getUserFriendlyVersionString() {
		
		String result = major + "." + minor;
		
		//Only if a build. Not if new minor version
		
		if(bugFix > 0)
			result += " build " + (bugFix + 1);
		
		if (trackId == TRACK_ALPHA) {
			result += "  alpha-" + trackVersion + " ";
		}else if (trackId == TRACK_BETA) {
			result += "  beta-" + trackVersion + " ";
		}else if (trackId == TRACK_OPEN_BETA) {
			result += "  open beta-" + trackVersion + " ";
		}
		
		if(MainJavaFXApp.isCustomBuild)
			result+=" (Custom Build "+MainJavaFXApp.customBuildCode+")";
		
		return result;
		
	}
	
	/**
	 * Every line gets a trailing newline, so a non-empty result ends with one; no lines gives "".
	 */
	public String getNotificationFormattedCustomMessage() {
		
		String result = "";
		
		for(String line : messageLines) {
			result += line + "\n";
		}
		
		return result;
		
	}
	
	public boolean hasCustomMessage() {
		
		if (messageLines != null && messageLines.size() > 0)
			return true;
		
		return false;
		
	}
	
	/**
	 * Used for comparing client version with other version (for instance, the remote one).
	 * 
	 * @param otherVersion other version to compare with the current version
	 * @return returns if the other version is lower, higher or the same.
	 */
	public AppComparisonResult isHigherThan(Version otherVersion) {
		
		// Same order as isNewerThan but three-way; HIGHER means this version is the larger one, so
		// 3.1.0 against 3.0.9 returns HIGHER at the minor step.
		if (this.trackId != otherVersion.getTrackId())
			return AppComparisonResult.DIFFERENT_TRACK;
		
		if (this.major > otherVersion.getMajor())
			return AppComparisonResult.HIGHER;
		
		if (this.major < otherVersion.getMajor())
			return AppComparisonResult.LOWER;
		
		if (this.minor > otherVersion.getMinor())
			return AppComparisonResult.HIGHER;
		
		if (this.minor < otherVersion.getMinor())
			return AppComparisonResult.LOWER;
		
		if (this.bugFix > otherVersion.getBugFix())
			return AppComparisonResult.HIGHER;
		
		if (this.bugFix < otherVersion.getBugFix())
			return AppComparisonResult.LOWER;
		
		if (this.trackVersion > otherVersion.getTrackVersion())
			return AppComparisonResult.HIGHER;
		
		if (this.trackVersion < otherVersion.getTrackVersion())
			return AppComparisonResult.LOWER;
		
		return AppComparisonResult.SAME;
		
	}
	
	public boolean isReleaseTrack() {
		
		if (trackId == TRACK_PRODUCTION)
			return true;
		
		return false;
		
	}
	
	public boolean isBetaTrack() {
		
		if (trackId == TRACK_BETA)
			return true;
		
		return false;
		
	}
	
	/**
	 * Gets changelog version string. f.e: 3.0.0 becomes 3-0; 3.0.1 becomes 3-0-1
	 * 
	 * @return the version in changelog format.
	 */
	public String toChangelogString() {
		
		if (bugFix != 0) {
			return major + "-" + minor + "-" + bugFix;
		}
		
		return major + "-" + minor;
		
	}

	public boolean isOpenBetaTrack() {
		
		if (trackId == TRACK_OPEN_BETA)
			return true;
		
		return false;
		
	}
	
}
