/*
 * Defines an action block that sends an HTTP DELETE request through HttpUtils.doDeleteRequest. It
 * holds the URL, the auth and content-type headers, a body, and up to three custom header
 * name/value pairs as raw strings. toJson and fromJsonString persist these strings under fixed
 * keys, and getActionLayout shows them unresolved. Only doAction runs each string through
 * StateStore state replacement, using the local states it receives, right before the request is
 * sent.
 */
package app.categories.http.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.json.JSONObject;

public class HttpDeleteAction extends BaseAction {

	private static final long serialVersionUID = 1233354783181907281L;

	/**
	 * Integer codes fixed in the static block below; its contents differ from the set used by
	 * OnFileChangesEvent.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	public static final String TYPE = "HTTP_DELETE_ACTION";
	public static final String PRETTY_TYPE = "HTTP Delete";
	public static final int THEME_COLOR_INDEX = 3;

	/**
	 * urlPath is saved and loaded under this key in both directions. Changing the key would stop
	 * JSON saved earlier from restoring the URL.
	 */
	private static final String POST_URL = "POST_URL";

	private static final String HEADER_AUTH = "HEADER_AUTH";
	private static final String HEADER_CONTENT_TYPE = "HEADER_CONTENT_TYPE";
	private static final String DATA = "DATA";

	private static final String CUSTOM_HEADER_DESC_ONE = "CUSTOM_HEADER_DESC_ONE";
	private static final String CUSTOM_HEADER_DESC_TWO = "CUSTOM_HEADER_DESC_TWO";
	private static final String CUSTOM_HEADER_DESC_THREE = "CUSTOM_HEADER_DESC_THREE";
	private static final String CUSTOM_HEADER_VALUE_ONE = "CUSTOM_HEADER_VALUE_ONE";
	private static final String CUSTOM_HEADER_VALUE_TWO = "CUSTOM_HEADER_VALUE_TWO";
	private static final String CUSTOM_HEADER_VALUE_THREE = "CUSTOM_HEADER_VALUE_THREE";

	/**
	 * Every request string starts as null and stays so until a setter or fromJsonString assigns
	 * it.
	 */
	private String urlPath;
	private String headerAuth;
	private String headerContentType;
	private String data;

	/**
	 * Custom headers pair by number: desc1 goes with value1, and so on, both in doAction and in
	 * the layout.
	 */
	private String customHeaderDesc1;
	private String customHeaderDesc2;
	private String customHeaderDesc3;
	private String customHeaderValue1;
	private String customHeaderValue2;
	private String customHeaderValue3;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public HttpDeleteAction() {
		setInfo("link_ref", "http_delete");
	}

	@Override
	public void doAction(LocalStates localStates) {

		// Arguments go in the order URL, auth, content type, body, then each description before
		// its value, with localStates handed on last. Replacement happens at call time, so states
		// changed between runs produce different requests.
		HttpUtils.doDeleteRequest(StateStore.formatWithStateReplacement(urlPath, localStates),
				StateStore.formatWithStateReplacement(headerAuth, localStates),
				StateStore.formatWithStateReplacement(headerContentType, localStates),
				StateStore.formatWithStateReplacement(data, localStates),

				StateStore.formatWithStateReplacement(customHeaderDesc1, localStates),
				StateStore.formatWithStateReplacement(customHeaderValue1, localStates),
				StateStore.formatWithStateReplacement(customHeaderDesc2, localStates),
				StateStore.formatWithStateReplacement(customHeaderValue2, localStates),
				StateStore.formatWithStateReplacement(customHeaderDesc3, localStates),
				StateStore.formatWithStateReplacement(customHeaderValue3, localStates), localStates);
	}

	@Override
	public String getActionType() {

		return TYPE;
	}

	public String getUrl() {

		return urlPath;
	}

	public void setUrl(String url) {

		this.urlPath = url;
	}

	public String getHeaderAuth() {

		return headerAuth;
	}

	public void setHeaderAuth(String headerAuth) {

		this.headerAuth = headerAuth;
	}

	public String getHeaderContentType() {

		return headerContentType;
	}

	public void setHeaderContentType(String headerContentType) {

		this.headerContentType = headerContentType;
	}

	public String getData() {

		return data;
	}

	public void setData(String data) {

		this.data = data;
	}

	public String getCustomHeaderDesc1() {

		return customHeaderDesc1;
	}

	public void setCustomHeaderDesc1(String customHeaderDesc1) {

		this.customHeaderDesc1 = customHeaderDesc1;
	}

	public String getCustomHeaderDesc2() {

		return customHeaderDesc2;
	}

	public void setCustomHeaderDesc2(String customHeaderDesc2) {

		this.customHeaderDesc2 = customHeaderDesc2;
	}

	public String getCustomHeaderDesc3() {

		return customHeaderDesc3;
	}

	public void setCustomHeaderDesc3(String customHeaderDesc3) {

		this.customHeaderDesc3 = customHeaderDesc3;
	}

	public String getCustomHeaderValue1() {

		return customHeaderValue1;
	}

	public void setCustomHeaderValue1(String customHeaderValue1) {

		this.customHeaderValue1 = customHeaderValue1;
	}

	public String getCustomHeaderValue2() {

		return customHeaderValue2;
	}

	public void setCustomHeaderValue2(String customHeaderValue2) {

		this.customHeaderValue2 = customHeaderValue2;
	}

	public String getCustomHeaderValue3() {

		return customHeaderValue3;
	}

	public void setCustomHeaderValue3(String customHeaderValue3) {

		this.customHeaderValue3 = customHeaderValue3;
	}

	@Override
	public String toJsonString() {

		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// fromJsonString reads "kIEn" back but never reads "KEY_TYPE".
		jsonObject.put("kIEn", isEnabled());

		// org.json put with a null value removes the key, so unset fields are left out of the JSON
		// rather than stored as null.
		jsonObject.put(POST_URL, urlPath);
		jsonObject.put(HEADER_AUTH, headerAuth);
		jsonObject.put(HEADER_CONTENT_TYPE, headerContentType);
		jsonObject.put(DATA, data);

		jsonObject.put(CUSTOM_HEADER_DESC_ONE, customHeaderDesc1);
		jsonObject.put(CUSTOM_HEADER_DESC_TWO, customHeaderDesc2);
		jsonObject.put(CUSTOM_HEADER_DESC_THREE, customHeaderDesc3);
		jsonObject.put(CUSTOM_HEADER_VALUE_ONE, customHeaderValue1);
		jsonObject.put(CUSTOM_HEADER_VALUE_TWO, customHeaderValue2);
		jsonObject.put(CUSTOM_HEADER_VALUE_THREE, customHeaderValue3);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {

		JSONObject jsonObject = new JSONObject(jsonString);

		// Each field is overwritten only when its key is present. For example, JSON holding only
		// POST_URL and DATA changes those two fields and leaves the headers at their current
		// values.
		if (jsonObject.has(POST_URL)) {
			urlPath = jsonObject.getString(POST_URL);
		}

		if (jsonObject.has(HEADER_AUTH)) {
			headerAuth = jsonObject.getString(HEADER_AUTH);
		}

		if (jsonObject.has(HEADER_CONTENT_TYPE)) {
			headerContentType = jsonObject.getString(HEADER_CONTENT_TYPE);
		}

		if (jsonObject.has(DATA)) {
			data = jsonObject.getString(DATA);
		}

		if (jsonObject.has(CUSTOM_HEADER_DESC_ONE)) {
			customHeaderDesc1 = jsonObject.getString(CUSTOM_HEADER_DESC_ONE);
		}

		if (jsonObject.has(CUSTOM_HEADER_DESC_TWO)) {
			customHeaderDesc2 = jsonObject.getString(CUSTOM_HEADER_DESC_TWO);
		}

		if (jsonObject.has(CUSTOM_HEADER_DESC_THREE)) {
			customHeaderDesc3 = jsonObject.getString(CUSTOM_HEADER_DESC_THREE);
		}

		if (jsonObject.has(CUSTOM_HEADER_VALUE_ONE)) {
			customHeaderValue1 = jsonObject.getString(CUSTOM_HEADER_VALUE_ONE);
		}

		if (jsonObject.has(CUSTOM_HEADER_VALUE_TWO)) {
			customHeaderValue2 = jsonObject.getString(CUSTOM_HEADER_VALUE_TWO);
		}

		if (jsonObject.has(CUSTOM_HEADER_VALUE_THREE)) {
			customHeaderValue3 = jsonObject.getString(CUSTOM_HEADER_VALUE_THREE);
		}

		// optBoolean falls back to true only when the value cannot be read as a boolean; a missing
		// key leaves the enabled flag unchanged.
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {

		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {

		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {

		// The URL is shown raw, before state replacement; when urlPath is null, toDetailedString
		// gives "[HTTP Delete] null".
		return urlPath;
	}

	@Override
	public Color getColorPrimary() {

		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {

		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {

		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label actionType = new Label(getTypeString());
		// This label rounds both left corners (10 0 0 10) and opens the row. The request summary
		// follows it directly, since the HBox spacing is 0.
		actionType.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

		// The VBox is built from the stored strings, not the state-replaced ones, so any state
		// references appear as typed.
		VBox view = HttpUtils.generateActionVisualFrom("DELETE", urlPath, headerAuth, headerContentType, data,
				new Pair<String, String>(customHeaderDesc1, customHeaderValue1),
				new Pair<String, String>(customHeaderDesc2, customHeaderValue2),
				new Pair<String, String>(customHeaderDesc3, customHeaderValue3));

		line.getChildren().addAll(actionType, view);
		// Only the label gets the top and bottom margins; the VBox is added without any.
		HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
