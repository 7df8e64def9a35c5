/*
 * Declares the fixed set of Lightroom-related state descriptors as public constants, each built
 * once when the class is initialised. Every descriptor is given an identifier string, a label
 * looked up through Messages, and a token string. The label is resolved at class initialisation
 * and passed in as a plain string. The photo-information entries come in two parallel groups: a
 * global group with tokens such as $LrPhotoPath, and a local group with $local{...} tokens. Each
 * local entry reuses the label key of its global twin, so the two groups must be kept in step when
 * an attribute is added.
 */
package app.integrations.lightroom;

import app.core.states.StateInfo;
import app.frames.Messages;

/**
 * Holds only static constants and declares no constructor or methods, so it carries no
 * per-instance state.
 */
public class LightroomStates {
	/**
	 * Current module and catalog are the only non-photo states in the global group. Only the
	 * module has a local counterpart, and that one is built with a different constructor form
	 * further down.
	 */
	public static final StateInfo LIGHTROOM_CURRENT_MODULE = new StateInfo("LR_CURRENT_MODULE", Messages.getString("Lightroom.state.current_module"), "$Lr_current_module");
	public static final StateInfo LIGHTROOM_CURRENT_CATALOG = new StateInfo("LR_CURRENT_CATALOG", Messages.getString("Lightroom.state.current_catalog"), "$Lr_current_catalog");

	/**
	 * In the photo-information group, identifiers use the LR_PHOTO_INFO_ prefix, tokens use
	 * $LrPhoto and label keys use Lightroom.state.photo_info_. For most entries the suffix is the
	 * same across all three, which makes each line easy to check against its neighbours.
	 */
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_PATH = new StateInfo("LR_PHOTO_INFO_PATH", Messages.getString("Lightroom.state.photo_info_path"), "$LrPhotoPath");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH = new StateInfo("LR_PHOTO_INFO_WIDTH", Messages.getString("Lightroom.state.photo_info_width"), "$LrPhotoWidth");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT = new StateInfo("LR_PHOTO_INFO_HEIGHT", Messages.getString("Lightroom.state.photo_info_height"), "$LrPhotoHeight");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_RATING = new StateInfo("LR_PHOTO_INFO_RATING", Messages.getString("Lightroom.state.photo_info_rating"), "$LrPhotoRating");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO = new StateInfo("LR_PHOTO_INFO_ASPECT_RATIO", Messages.getString("Lightroom.state.photo_info_aspect_ratio"), "$LrPhotoAspectRatio");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED = new StateInfo("LR_PHOTO_INFO_SHUTTER_SPEED", Messages.getString("Lightroom.state.photo_info_shutter_speed"), "$LrPhotoShutterSpeed");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE = new StateInfo("LR_PHOTO_INFO_APERTURE", Messages.getString("Lightroom.state.photo_info_aperture"), "$LrPhotoAperture");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH = new StateInfo("LR_PHOTO_INFO_FOCAL_LENGTH", Messages.getString("Lightroom.state.photo_info_focal_length"), "$LrPhotoFocalLength");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE = new StateInfo("LR_PHOTO_INFO_GPS_ALTITUDE", Messages.getString("Lightroom.state.photo_info_gps_altitude"), "$LrPhotoGpsAltitude");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE = new StateInfo("LR_PHOTO_INFO_GPS_LATITUDE", Messages.getString("Lightroom.state.photo_info_gps_latitude"), "$LrPhotoGpsLatitude");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE = new StateInfo("LR_PHOTO_INFO_GPS_LONGITUDE", Messages.getString("Lightroom.state.photo_info_gps_longitude"), "$LrPhotoGpsLongitude");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS = new StateInfo("LR_PHOTO_INFO_KEYWORDS", Messages.getString("Lightroom.state.photo_info_keywords"), "$LrPhotoKeywords");
	/**
	 * The label key here is photo_info_fileformat, without the underscore used in the identifier
	 * and constant name, so a search on file_format will not find it.
	 */
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT = new StateInfo("LR_PHOTO_INFO_FILE_FORMAT", Messages.getString("Lightroom.state.photo_info_fileformat"), "$LrPhotoFileFormat");
	/**
	 * Identifier, token and label key all use the short DATETIME/datetime form, so the constant
	 * name is the only place DATE_TIME_ORIGINAL appears.
	 */
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL = new StateInfo("LR_PHOTO_INFO_DATETIME", Messages.getString("Lightroom.state.photo_info_datetime"), "$LrPhotoDatetime");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY = new StateInfo("LR_PHOTO_INFO_IS_VIRTUAL_COPY", Messages.getString("Lightroom.state.photo_info_is_virtual_copy"), "$LrPhotoIsVirtualCopy");
	public static final StateInfo LIGHTROOM_CURRENT_PHOTO_INFO_ISO = new StateInfo("LR_PHOTO_INFO_ISO", Messages.getString("Lightroom.state.photo_info_iso"), "$LrPhotoISO");

	/**
	 * Unlike every other entry, this one passes Lightroom.modules as an extra first argument and
	 * uses a lower-case identifier with no LR_ prefix. It shares its label key with
	 * LIGHTROOM_CURRENT_MODULE but writes its token in the $local{...} form. Initialising this
	 * class therefore reads a static member of Lightroom.
	 */
	public static final StateInfo LOCAL_STATE_CURRENT_MODULE = new StateInfo(Lightroom.modules, "local_lightroom_current_module", Messages.getString("Lightroom.state.current_module"), "$local{LrCurrentModule}");

	/**
	 * The local group mirrors the global photo-information entries one for one and in the same
	 * order, with LR_LOCAL_PHOTO_INFO_ identifiers and $local{LrPhoto...} tokens. The catalog
	 * state has no local twin.
	 */
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_PATH = new StateInfo("LR_LOCAL_PHOTO_INFO_PATH", Messages.getString("Lightroom.state.photo_info_path"), "$local{LrPhotoPath}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH = new StateInfo("LR_LOCAL_PHOTO_INFO_WIDTH", Messages.getString("Lightroom.state.photo_info_width"), "$local{LrPhotoWidth}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT = new StateInfo("LR_LOCAL_PHOTO_INFO_HEIGHT", Messages.getString("Lightroom.state.photo_info_height"), "$local{LrPhotoHeight}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_RATING = new StateInfo("LR_LOCAL_PHOTO_INFO_RATING", Messages.getString("Lightroom.state.photo_info_rating"), "$local{LrPhotoRating}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO = new StateInfo("LR_LOCAL_PHOTO_INFO_ASPECT_RATIO", Messages.getString("Lightroom.state.photo_info_aspect_ratio"), "$local{LrPhotoAspectRatio}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED = new StateInfo("LR_LOCAL_PHOTO_INFO_SHUTTER_SPEED", Messages.getString("Lightroom.state.photo_info_shutter_speed"), "$local{LrPhotoShutterSpeed}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE = new StateInfo("LR_LOCAL_PHOTO_INFO_APERTURE", Messages.getString("Lightroom.state.photo_info_aperture"), "$local{LrPhotoAperture}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH = new StateInfo("LR_LOCAL_PHOTO_INFO_FOCAL_LENGTH", Messages.getString("Lightroom.state.photo_info_focal_length"), "$local{LrPhotoFocalLength}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE = new StateInfo("LR_LOCAL_PHOTO_INFO_GPS_ALTITUDE", Messages.getString("Lightroom.state.photo_info_gps_altitude"), "$local{LrPhotoGpsAltitude}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE = new StateInfo("LR_LOCAL_PHOTO_INFO_GPS_LATITUDE", Messages.getString("Lightroom.state.photo_info_gps_latitude"), "$local{LrPhotoGpsLatitude}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE = new StateInfo("LR_LOCAL_PHOTO_INFO_GPS_LONGITUDE", Messages.getString("Lightroom.state.photo_info_gps_longitude"), "$local{LrPhotoGpsLongitude}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS = new StateInfo("LR_LOCAL_PHOTO_INFO_KEYWORDS", Messages.getString("Lightroom.state.photo_info_keywords"), "$local{LrPhotoKeywords}");
	/**
	 * Uses the same fileformat label key as the global entry.
	 */
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT = new StateInfo("LR_LOCAL_PHOTO_INFO_FILE_FORMAT", Messages.getString("Lightroom.state.photo_info_fileformat"), "$local{LrPhotoFileFormat}");
	/**
	 * Keeps the short DATETIME/Datetime form, matching the global entry.
	 */
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL = new StateInfo("LR_LOCAL_PHOTO_INFO_DATETIME", Messages.getString("Lightroom.state.photo_info_datetime"), "$local{LrPhotoDatetime}");
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY = new StateInfo("LR_LOCAL_PHOTO_INFO_IS_VIRTUAL_COPY", Messages.getString("Lightroom.state.photo_info_is_virtual_copy"), "$local{LrPhotoIsVirtualCopy}");
	/**
	 * The ISO suffix is written in upper case in both groups, unlike the mixed-case suffixes
	 * above.
	 */
	public static final StateInfo LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ISO = new StateInfo("LR_LOCAL_PHOTO_INFO_ISO", Messages.getString("Lightroom.state.photo_info_iso"), "$local{LrPhotoISO}");

}
