/*
 * Defines an action that, when run, sends an HTTP PUT built from ten configured strings: the URL,
 * an auth header, a content type, a body and three custom header description/value pairs. doAction
 * resolves each string against the run's LocalStates through StateStore and passes the results to
 * HttpUtils.doPutRequest. toJson and fromJsonString save and restore the fields, using the same
 * key names as HttpPostAction, including POST_URL for the URL. getActionLayout renders the request
 * in the theme colour at THEME_COLOR_INDEX. Fields are mutable strings that stay null until set.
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

/**
 * The Class HttpPutAction.
 */
public class HttpPutAction extends BaseAction {
	
	/** The allowed in. */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	/** The type. */
	public static final String TYPE = "HTTP_PUT_ACTION";
	
	/** The pretty type. */
	public static final String PRETTY_TYPE = "HTTP Put";
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1233354783181907281L;
	
	/** The theme color index. */
	public static final int THEME_COLOR_INDEX = 3;
	
	static {
		// Filled once at class load into a HashSet, so insertion order is irrelevant. These are
		// the same codes HttpPostAction registers.
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/** The Constant POST_URL. */
	private static final String POST_URL = "POST_URL";
	
	/** The Constant HEADER_AUTH. */
	private static final String HEADER_AUTH = "HEADER_AUTH";
	
	/** The Constant HEADER_CONTENT_TYPE. */
	private static final String HEADER_CONTENT_TYPE = "HEADER_CONTENT_TYPE";
	
	/** The Constant DATA. */
	private static final String DATA = "DATA";
	
	/** The Constant CUSTOM_HEADER_DESC_ONE. */
	private static final String CUSTOM_HEADER_DESC_ONE = "CUSTOM_HEADER_DESC_ONE";
	
	/** The Constant CUSTOM_HEADER_DESC_TWO. */
	private static final String CUSTOM_HEADER_DESC_TWO = "CUSTOM_HEADER_DESC_TWO";
	
	/** The Constant CUSTOM_HEADER_DESC_THREE. */
	private static final String CUSTOM_HEADER_DESC_THREE = "CUSTOM_HEADER_DESC_THREE";
	
	/** The Constant CUSTOM_HEADER_VALUE_ONE. */
	private static final String CUSTOM_HEADER_VALUE_ONE = "CUSTOM_HEADER_VALUE_ONE";
	
	/** The Constant CUSTOM_HEADER_VALUE_TWO. */
	private static final String CUSTOM_HEADER_VALUE_TWO = "CUSTOM_HEADER_VALUE_TWO";
	
	/** The Constant CUSTOM_HEADER_VALUE_THREE. */
	private static final String CUSTOM_HEADER_VALUE_THREE = "CUSTOM_HEADER_VALUE_THREE";
	
	/** The url path. */
	private String urlPath;
	
	/** The header auth. */
	private String headerAuth;
	
	/** The header content type. */
	private String headerContentType;
	
	/** The data. */
	private String data;
	
	/** The custom header desc 1. */
	private String customHeaderDesc1;
	
	/** The custom header desc 2. */
	private String customHeaderDesc2;
	
	/** The custom header desc 3. */
	private String customHeaderDesc3;
	
	/** The custom header value 1. */
	private String customHeaderValue1;
	
	/** The custom header value 2. */
	private String customHeaderValue2;
	
	/** The custom header value 3. */
	private String customHeaderValue3;
	
	/**
	 * Instantiates a new http put action.
	 */
	public HttpPutAction() {
		// Each new instance records the info entry "link_ref" with value "http_put" through
		// BaseAction.setInfo.
		setInfo("link_ref", "http_put");
	}
	
	/**
	 * Do action.
	 *
	 * @param localStates the local states
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// Stored strings are resolved per call through StateStore.formatWithStateReplacement, so
		// the fields keep their unresolved templates. Arguments follow the order URL, auth,
		// content type, body, then description and value for each custom header in turn, which
		// differs from the toJson key order. localStates is also passed through to doPutRequest.
		HttpUtils.doPutRequest(StateStore.formatWithStateReplacement(this.urlPath, localStates), 
				StateStore.formatWithStateReplacement(this.headerAuth, localStates), 
				StateStore.formatWithStateReplacement(this.headerContentType, localStates), 
				StateStore.formatWithStateReplacement(this.data, localStates),
				StateStore.formatWithStateReplacement(this.customHeaderDesc1, localStates),
				StateStore.formatWithStateReplacement(this.customHeaderValue1, localStates),
				StateStore.formatWithStateReplacement(this.customHeaderDesc2, localStates),
				StateStore.formatWithStateReplacement(this.customHeaderValue2, localStates),
				StateStore.formatWithStateReplacement(this.customHeaderDesc3, localStates),
				StateStore.formatWithStateReplacement(this.customHeaderValue3, localStates), 
				localStates);
	}
	
	/**
	 * Gets the action type.
	 *
	 * @return the action type
	 */
	@Override
	public String getActionType() {
		// Returns TYPE, the value that toJson writes under "KEY_TYPE".
		return TYPE;
	}
	
	/**
	 * Gets the url on the server.
	 *
	 * @return the url on the server
	 */
	public String getUrl() {
		return urlPath;
	}
	
	/**
	 * Sets the url to PUT to on the server.
	 *
	 * @param urlPath the new url to PUT to on the server
	 */
	public void setUrl(String urlPath) {
		// Stored unresolved; substitution happens only in doAction, and the raw value is what
		// getUserDataString and getActionLayout show.
		this.urlPath=urlPath;
	}
	
	/**
	 * Gets the header auth.
	 *
	 * @return the header auth
	 */
	public String getHeaderAuth() {
		return headerAuth;
	}
	
	/**
	 * Sets the header auth.
	 *
	 * @param headerAuth the new header auth
	 */
	public void setHeaderAuth(String headerAuth) {
		this.headerAuth=headerAuth;
	}
	
	/**
	 * Gets the header content type.
	 *
	 * @return the header content type
	 */
	public String getHeaderContentType() {
		return headerContentType;
	}

	/**
	 * Sets the header content type.
	 *
	 * @param headerContentType the new header content type
	 */
	public void setHeaderContentType(String headerContentType) {
		this.headerContentType=headerContentType;
	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public String getData() {
		return data;
	}

	/**
	 * Sets the data.
	 *
	 * @param data the new data
	 */
	public void setData(String data) {
		this.data=data;
	}
	
	/**
	 * Gets the custom header desc 1.
	 *
	 * @return the custom header desc 1
	 */
	public String getCustomHeaderDesc1() {
		return customHeaderDesc1;
	}

	/**
	 * Sets the custom header desc 1.
	 *
	 * @param customHeaderDesc1 the new custom header desc 1
	 */
	public void setCustomHeaderDesc1(String customHeaderDesc1) {
		// Slot numbers tie descriptions to values: desc 1 is always used with value 1, and
		// likewise for 2 and 3, in both doAction and getActionLayout.
		this.customHeaderDesc1=customHeaderDesc1;
	}
	
	/**
	 * Gets the custom header desc 2.
	 *
	 * @return the custom header desc 2
	 */
	public String getCustomHeaderDesc2() {
		return customHeaderDesc2;
	}

	/**
	 * Sets the custom header desc 2.
	 *
	 * @param customHeaderDesc2 the new custom header desc 2
	 */
	public void setCustomHeaderDesc2(String customHeaderDesc2) {
		this.customHeaderDesc2=customHeaderDesc2;
	}
	
	/**
	 * Gets the custom header desc 3.
	 *
	 * @return the custom header desc 3
	 */
	public String getCustomHeaderDesc3() {
		return customHeaderDesc3;
	}

	/**
	 * Sets the custom header desc 3.
	 *
	 * @param customHeaderDesc3 the new custom header desc 3
	 */
	public void setCustomHeaderDesc3(String customHeaderDesc3) {
		this.customHeaderDesc3=customHeaderDesc3;
	}
	
	/**
	 * Gets the custom header value 1.
	 *
	 * @return the custom header value 1
	 */
	public String getCustomHeaderValue1() {
		return customHeaderValue1;
	}

	/**
	 * Sets the custom header value 1.
	 *
	 * @param customHeaderValue1 the new custom header value 1
	 */
	public void setCustomHeaderValue1(String customHeaderValue1) {
		this.customHeaderValue1=customHeaderValue1;
	}
	
	/**
	 * Gets the custom header value 2.
	 *
	 * @return the custom header value 2
	 */
	public String getCustomHeaderValue2() {
		return customHeaderValue2;
	}

	/**
	 * Sets the custom header value 2.
	 *
	 * @param customHeaderValue2 the new custom header value 2
	 */
	public void setCustomHeaderValue2(String customHeaderValue2) {
		this.customHeaderValue2=customHeaderValue2;
	}
	
	/**
	 * Gets the custom header value 3.
	 *
	 * @return the custom header value 3
	 */
	public String getCustomHeaderValue3() {
		return customHeaderValue3;
	}

	/**
	 * Sets the custom header value 3.
	 *
	 * @param customHeaderValue3 the new custom header value 3
	 */
	public void setCustomHeaderValue3(String customHeaderValue3) {
		this.customHeaderValue3=customHeaderValue3;
	}
	
	/**
	 * To json string.
	 *
	 * @return the string
	 */
	@Override
	public String toJsonString() {
		// Delegates to toJson, so both forms always share the same keys.
		JSONObject jo = toJson();
		return jo.toString();
	}
	
	/**
	 * To json.
	 *
	 * @return the json object
	 */
	@Override
	public JSONObject toJson() {
		// A new object is built on each call. org.json's put removes a key when the value is null,
		// so unset fields are left out.
		JSONObject jo = new JSONObject();

		// The type tag and the "kIEn" enabled flag are written first. fromJsonString restores
		// "kIEn" but ignores "KEY_TYPE".
		jo.put("KEY_TYPE", TYPE);
		jo.put("kIEn", isEnabled());
		// The URL is saved under POST_URL, the same key HttpPostAction uses. Apart from
		// "KEY_TYPE", the JSON of the two actions is therefore laid out identically and each can
		// read the other's fields.
		jo.put(POST_URL, urlPath);
		jo.put(HEADER_AUTH, headerAuth);
		jo.put(HEADER_CONTENT_TYPE, headerContentType);
		jo.put(DATA, data);
		jo.put(CUSTOM_HEADER_DESC_ONE, customHeaderDesc1);
		jo.put(CUSTOM_HEADER_DESC_TWO, customHeaderDesc2);
		jo.put(CUSTOM_HEADER_DESC_THREE, customHeaderDesc3);
		jo.put(CUSTOM_HEADER_VALUE_ONE, customHeaderValue1);
		jo.put(CUSTOM_HEADER_VALUE_TWO, customHeaderValue2);
		jo.put(CUSTOM_HEADER_VALUE_THREE, customHeaderValue3);
		
		return jo;
	}
	
	/**
	 * From json string.
	 *
	 * @param json the json
	 */
	@Override
	public void fromJsonString(String json) {
		// Throws JSONException if the text does not parse as a JSON object.
		JSONObject jo = new JSONObject(json);

		// Fields are replaced only when their key is present, so absent keys, such as those
		// dropped for null values on save, keep the current values. getString throws when a
		// present value is not a string.
		if (jo.has(POST_URL))
			urlPath = jo.getString(POST_URL);
		if (jo.has(HEADER_AUTH))
			headerAuth = jo.getString(HEADER_AUTH);
		if (jo.has(HEADER_CONTENT_TYPE))
			headerContentType = jo.getString(HEADER_CONTENT_TYPE);
		if (jo.has(DATA))
			data = jo.getString(DATA);
		if (jo.has(CUSTOM_HEADER_DESC_ONE))
			customHeaderDesc1 = jo.getString(CUSTOM_HEADER_DESC_ONE);
		if (jo.has(CUSTOM_HEADER_DESC_TWO))
			customHeaderDesc2 = jo.getString(CUSTOM_HEADER_DESC_TWO);
		if (jo.has(CUSTOM_HEADER_DESC_THREE))
			customHeaderDesc3 = jo.getString(CUSTOM_HEADER_DESC_THREE);
		if (jo.has(CUSTOM_HEADER_VALUE_ONE))
			customHeaderValue1 = jo.getString(CUSTOM_HEADER_VALUE_ONE);
		if (jo.has(CUSTOM_HEADER_VALUE_TWO))
			customHeaderValue2 = jo.getString(CUSTOM_HEADER_VALUE_TWO);
		if (jo.has(CUSTOM_HEADER_VALUE_THREE))
			customHeaderValue3 = jo.getString(CUSTOM_HEADER_VALUE_THREE);
		
		// The enabled flag is touched only if "kIEn" is present. optBoolean accepts a boolean or a
		// "true"/"false" string and otherwise falls back to true, so {"kIEn": "x"} enables the
		// action.
		if (jo.has("kIEn")) {
			this.setEnabled(jo.optBoolean("kIEn", true));
		}

	}
	
	/**
	 * To detailed string.
	 *
	 * @return the string
	 */
	@Override
	public String toDetailedString() {
		// For example, urlPath "/v1/item" yields "[HTTP Put] /v1/item", and a null urlPath yields
		// "[HTTP Put] null".
		return "[" + getTypeString() + "] " + getUserDataString();
	}
	
	/**
	 * Gets the type string.
	 *
	 * @return the type string
	 */
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	/**
	 * Gets the user data string.
	 *
	 * @return the user data string
	 */
	@Override
	public String getUserDataString() {
		// Returns the unresolved URL, exactly as stored.
		return urlPath;
	}
	
	/**
	 * Gets the color primary.
	 *
	 * @return the color primary
	 */
	@Override
	public Color getColorPrimary() {
		// Looked up from the current theme on each call, so a theme switch changes the colour. The
		// index is the same as HttpPostAction's, so both actions share one colour.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	
	/**
	 * Gets the color primary dark.
	 *
	 * @return the color primary dark
	 */
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	/**
	 * Checks if is editable.
	 *
	 * @return true, if is editable
	 */
	@Override
	public boolean isEditable() {
		return true;
	}
	
	/**
	 * Gets the action layout.
	 *
	 * @param radius the radius
	 * @param topMargin the top margin of the type label
	 * @param bottomMargin the bottom margin of the type label
	 * @param overrideRadiusLeftTop the override radius left top
	 * @param overrideRadiusLeftBottom the override radius left bottom
	 * @return the action layout
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Converted to a hex string so it can be embedded in the label's inline CSS.
		String primaryColor = ColorUtil.getHexStringFromColor(getColorPrimary());
		ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		// No spacing between children, so the label touches the request visual.
		HBox hBox = new HBox(0);
		
		Label lblTypeLabel = new Label(getTypeString());
		// Rounds only the left corners (10 left, 0 right), with 20 px horizontal padding and white
		// text, so the label forms the row's left cap.
		lblTypeLabel.setStyle("-fx-background-color: "+primaryColor+";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		
		// Built from the unresolved fields with the method name "PUT"; the custom headers are
		// passed as description/value Pairs for slots 1 to 3.
		VBox vbox = HttpUtils.generateActionVisualFrom("PUT", urlPath, headerAuth, headerContentType, data, 
				new Pair(customHeaderDesc1, customHeaderValue1), 
				new Pair(customHeaderDesc2, customHeaderValue2), 
				new Pair(customHeaderDesc3, customHeaderValue3));
		
		// The label is added first, so it appears left of the request details.
		hBox.getChildren().addAll(lblTypeLabel, vbox);
		
		// Vertical margins come from topMargin and bottomMargin and apply only to the label; the
		// horizontal margins are 0.
		HBox.setMargin(lblTypeLabel, new Insets(topMargin, 0, bottomMargin, 0));
		
		return hBox;
	}
	
}
