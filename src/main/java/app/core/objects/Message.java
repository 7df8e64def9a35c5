/*
 * Holds one message: a type code, a JSON data payload, and the sender's token, app code, upgrade
 * flags, version, OS, screen size, orientation and device name. fromJsonString is the entry point
 * and fills a new Message through its setters; the rest are plain accessors. The PARAM_ keys name
 * the top-level JSON fields that are read, and the MESSAGE_TYPE_ values are the expected contents
 * of the type field.
 */
package app.core.objects;

import app.core.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	/**
	 * Short JSON key names looked up by fromJsonString; changing one changes which field is read
	 * from incoming text.
	 */
	public static final String PARAM_VERSION = "v";
	public static final String PARAM_APP_CODE = "pAC";
	public static final String PARAM_DATA = "pD";
	public static final String PARAM_UPGRADE_PRO = "pUP";
	public static final String PARAM_UPGRADE_SLIDERS = "pUS";
	public static final String PARAM_UPGRADE_MULTI = "pUM";
	public static final String PARAM_ACCESS_TOKEN = "pAT";
	public static final String PARAM_TYPE = "pT";
	public static final String PARAM_OS = "pOS";
	public static final String PARAM_ORIENTATION = "pSO";
	public static final String PARAM_RESOLUTION_X = "pRX";
	public static final String PARAM_RESOLUTION_Y = "pRY";
	public static final String PARAM_DEVICE_NAME = "pDN";
	public static final String PARAM_UPGRADEINFO = "pUI";

	/**
	 * Values compared against the type field; every message starts as MESSAGE_TYPE_EMPTY until a
	 * type is set.
	 */
	public static final String MESSAGE_TYPE_BUTTON_ACTION = "BTN";
	public static final String MESSAGE_TYPE_BUTTON_UP_ACTION = "BTNU";
	public static final String MESSAGE_TYPE_BUTTON_DOWN_ACTION = "BTND";
	public static final String MESSAGE_TYPE_TEST_CONNECTION = "PING";
	public static final String MESSAGE_TYPE_REQUEST_PAGE = "PAGE";
	public static final String MESSAGE_TYPE_VAL_ACTION = "VAL";
	public static final String MESSAGE_TYPE_SLIDER_VAL_ACTION = "SLI";
	public static final String MESSAGE_TYPE_DIAL_VAL_ACTION = "KNOB";

	public static final String MESSAGE_TYPE_EMPTY = "EMPTY";

	/**
	 * All three start false; fromJsonString sets only upgradePro, so the other two change only
	 * through their setters.
	 */
	private boolean upgradePro = false;
	private boolean upgradeMulti = false;
	private boolean upgradeSliders = false;

	private String appcode;
	/**
	 * Stays null when parsing fails before the data field is read, so callers must check before
	 * use.
	 */
	private JSONObject data = null;
	private String type = MESSAGE_TYPE_EMPTY;
	private String accessToken;
	/**
	 * Defaults to 1 when the version field is never reached.
	 */
	private int version = 1;
	private String os;
	private int resolutionX;
	private int resolutionY;
	private int orientation;
	/**
	 * Defaults to 0 and is only filled from the "pageReset" entry inside data.
	 */
	private int pageResetCode = 0;
	private String deviceName = "Touch Portal Device";
	/**
	 * Upgrade id to active flag, filled from the upgrade-info object; it starts empty, never null.
	 */
	private HashMap<Integer, Boolean> upgradeInfo = new HashMap<>();

	/**
	 * Creates a Message object from the given JSON string.
	 * Attempts to parse the JSON and extract key fields such as data, type, access token,
	 * app code, upgrade info, version, OS, resolution, orientation, and device name.
	 * If parsing fails, the fields read up to that point are kept and the rest
	 * keep their default values.
	 *
	 * @param jsonString The JSON representation of the message
	 * @return a Message object constructed from the JSON string
	 */
	public static Message fromJsonString(String jsonString) {
		Message msg = new Message();

		try {
			JSONObject json = new JSONObject(jsonString);

			// Required fields are read in this order with getters that throw JSONException on a
			// missing or mistyped key. Parsing then stops at the first bad field and keeps the
			// earlier ones: JSON with pT and pD but no pAT keeps type and data, while token and
			// app code stay null and version stays 1.
			msg.setType(json.getString(PARAM_TYPE));
			msg.setData(json.getJSONObject(PARAM_DATA));
			msg.setAccessToken(json.getString(PARAM_ACCESS_TOKEN));
			msg.setAppcode(json.getString(PARAM_APP_CODE));
			msg.setUpgradePro(json.getBoolean(PARAM_UPGRADE_PRO));
			msg.setVersion(json.getInt(PARAM_VERSION));
			msg.setOs(json.getString(PARAM_OS));
			msg.setResolutionX(json.getInt(PARAM_RESOLUTION_X));
			msg.setResolutionY(json.getInt(PARAM_RESOLUTION_Y));
			msg.setOrientation(json.getInt(PARAM_ORIENTATION));
			// The only optional top-level field: a missing device name keeps the default instead
			// of aborting the parse.
			msg.setDeviceName(json.optString(PARAM_DEVICE_NAME, "Touch Portal Device"));

			// Runs only after every required field was read, so an incomplete message never gets a
			// page reset code.
			if (msg.getData() != null && msg.getData().has("pageReset")) {
				msg.setPageResetCode(msg.getData().getInt("pageReset"));
			}

			if (json.has(PARAM_UPGRADEINFO)) {
				JSONObject upgradeInfoObject = json.getJSONObject(PARAM_UPGRADEINFO);
				Iterator<String> upgradeInfoIterator = upgradeInfoObject.keys();
				while (upgradeInfoIterator.hasNext()) {
					String id = upgradeInfoIterator.next();
					// A non-boolean value throws JSONException before the id is parsed, which ends
					// the loop through the outer catch and skips the remaining entries.
					boolean isActive = upgradeInfoObject.getBoolean(id);
					try {
						// Keys must be decimal integers; any other key is logged and skipped while
						// the loop goes on.
						int upgradeId = Integer.parseInt(id);
						msg.getUpgradeInfoMap().put(upgradeId, isActive);
					} catch (Exception e) {
						Logger.get().logError("Connection", "Error code: 885p1004");
					}
				}
			}
		} catch (JSONException e) {

		}
		// Always returns a Message, never null, even for text that is not JSON at all.
		return msg;
	}

	/**
	 * Returns the map containing upgrade information as key-value pairs.
	 * Each entry maps an integer key (upgrade ID) to a boolean indicating
	 * whether the upgrade is available or active.
	 *
	 * @return the upgrade info map
	 */
	public HashMap<Integer, Boolean> getUpgradeInfoMap() {
		// Returns the live map; fromJsonString fills it through this reference.
		return upgradeInfo;
	}

	/**
	 * Returns the "Pro" upgrade flag of this message.
	 */
	public boolean isUpgradePro() {
		return upgradePro;
	}

	/**
	 * Sets the "Pro" upgrade flag of this message.
	 */
	public void setUpgradePro(boolean upgradePro) {
		this.upgradePro = upgradePro;
	}

	/**
	 * Returns the "Multi" upgrade flag of this message.
	 */
	public boolean isUpgradeMulti() {
		return upgradeMulti;
	}

	/**
	 * Sets the "Multi" upgrade flag of this message.
	 */
	public void setUpgradeMulti(boolean upgradeMulti) {
		this.upgradeMulti = upgradeMulti;
	}

	/**
	 * Returns the "Sliders" upgrade flag of this message.
	 */
	public boolean isUpgradeSliders() {
		return upgradeSliders;
	}

	/**
	 * Sets the "Sliders" upgrade flag of this message.
	 */
	public void setUpgradeSliders(boolean upgradeSliders) {
		this.upgradeSliders = upgradeSliders;
	}

	/**
	 * Returns the app code associated with this message.
	 */
	public String getAppcode() {
		return appcode;
	}

	/**
	 * Sets the app code for this message.
	 */
	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}

	/**
	 * Returns the main data payload of this message as a JSONObject.
	 */
	public JSONObject getData() {
		return data;
	}

	/**
	 * Sets the main data payload of this message as a JSONObject.
	 */
	public void setData(JSONObject data) {
		this.data = data;
	}

	/**
	 * Returns the type identifier for this message.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type identifier for this message.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the access token associated with this message.
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Sets the access token for this message.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Returns the version of this message.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Sets the version of this message.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Returns the OS name associated with this message.
	 */
	public String getOs() {
		return os;
	}

	/**
	 * Sets the OS name for this message.
	 */
	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * Returns the screen resolution in the X direction.
	 */
	public int getResolutionX() {
		return resolutionX;
	}

	/**
	 * Sets the screen resolution in the X direction.
	 */
	public void setResolutionX(int resolutionX) {
		this.resolutionX = resolutionX;
	}

	/**
	 * Returns the screen resolution in the Y direction.
	 */
	public int getResolutionY() {
		return resolutionY;
	}

	/**
	 * Sets the screen resolution in the Y direction.
	 */
	public void setResolutionY(int resolutionY) {
		this.resolutionY = resolutionY;
	}

	/**
	 * Returns the screen orientation ID for this message.
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Sets the screen orientation ID for this message.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Returns the device name associated with this message.
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Sets the device name for this message.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Sets the page reset code for this message.
	 */
	public void setPageResetCode(int code) {
		pageResetCode = code;
	}

	/**
	 * Returns the page reset code of this message.
	 */
	public int getPageResetCode() {
		return pageResetCode;
	}

}
