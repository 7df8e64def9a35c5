/*
 * Defines an action that, when run, sends an HTTP POST built from ten user-configured strings: the
 * URL, an auth header, a content type, a body and three custom header description/value pairs.
 * doAction resolves each string against the run's LocalStates through StateStore and passes the
 * results to HttpUtils.doPostRequest. toJson and fromJsonString save and restore the same fields
 * under fixed keys so a stored action can be rebuilt. getActionLayout draws the configured request
 * with the theme colour at THEME_COLOR_INDEX. All fields are plain mutable strings set through the
 * setters or fromJsonString, and any of them stays null until set.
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
 * The Class HttpPostAction.
 */
public class HttpPostAction extends BaseAction {
	
	/** The allowed in. */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	/** The type. */
	public static final String TYPE = "HTTP_POST_ACTION";
	
	/** The pretty type. */
	public static final String PRETTY_TYPE = "HTTP Post";
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1233354783181907281L;
	
	/** The theme color index. */
	public static final int THEME_COLOR_INDEX = 3;
	
	static {
		// The set is filled once when the class loads. Because it is a HashSet, the order of these
		// codes carries no meaning and a repeated add would have no effect. HttpPutAction fills
		// its own set with exactly the same codes.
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
	 * Instantiates a new http post action.
	 */
	public HttpPostAction() {
		// Every new instance records the info entry "link_ref" with value "http_post" through
		// BaseAction.setInfo, before any request field is set.
		setInfo("link_ref", "http_post");
	}
	
	/**
	 * Do action.
	 *
	 * @param localStates the local states
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// Each stored string is passed through StateStore.formatWithStateReplacement with this
		// run's LocalStates, so the fields themselves keep their unresolved form and can resolve
		// differently on every call. Argument order matters: URL, auth, content type, body, then
		// each custom header's description immediately followed by its value, which differs from
		// the key order in toJson. localStates is also handed on to doPostRequest itself.
		HttpUtils.doPostRequest(StateStore.formatWithStateReplacement(this.urlPath, localStates), 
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
		// Returns TYPE, the same string toJson writes under "KEY_TYPE".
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
	 * Sets the url to POST to on the server.
	 *
	 * @param urlPath the new url to POST to on the server
	 */
	public void setUrl(String urlPath) {
		// The URL is stored exactly as given; state replacement happens only in doAction, and
		// getUserDataString shows this raw value.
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
		// Descriptions pair with values by number: doAction and getActionLayout always combine
		// customHeaderDesc1 with customHeaderValue1, and likewise for 2 and 3.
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
		// Serializes through toJson, so the string form always carries the same keys as the object
		// form.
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
		// A fresh object is built on each call. With org.json, put with a null value removes the
		// key, so any field that is still null is absent from the result.
		JSONObject jo = new JSONObject();

		// "KEY_TYPE" holds TYPE and "kIEn" holds the enabled flag from BaseAction. fromJsonString
		// reads "kIEn" back but does not read "KEY_TYPE".
		jo.put("KEY_TYPE", TYPE);
		jo.put("kIEn", isEnabled());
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
		// org.json throws JSONException here if the text is not a JSON object.
		JSONObject jo = new JSONObject(json);

		// Each field is overwritten only when its key is present. A missing key, including one
		// dropped because the field was null when saved, leaves the current value in place.
		// getString throws if a present value is not a string.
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
		
		// The enabled flag changes only when "kIEn" exists. If its value is neither a boolean nor
		// a "true"/"false" string, optBoolean falls back to true. For example, {"kIEn": false}
		// disables the action, while {} keeps the current setting.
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
		// Combines the pretty type with the raw URL. For example, urlPath "/api/items" gives
		// "[HTTP Post] /api/items", and a null urlPath gives "[HTTP Post] null" through string
		// concatenation.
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
		// Returns the URL as stored, before any state replacement that doAction performs.
		return urlPath;
	}
	
	/**
	 * Gets the color primary.
	 *
	 * @return the color primary
	 */
	@Override
	public Color getColorPrimary() {
		// Reads from the theme that is current at call time, so the colour follows theme changes.
		// Index 3 is shared with HttpPutAction, so both actions draw in the same colour.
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
		// The primary colour becomes a hex string inserted into the label's inline CSS below.
		String primaryColor = ColorUtil.getHexStringFromColor(getColorPrimary());
		ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		// Zero spacing places the type label directly against the request visual.
		HBox hBox = new HBox(0);
		
		Label lblTypeLabel = new Label(getTypeString());
		// Only the left corners are rounded (10 left, 0 right), so the label forms the left cap of
		// the row, with 20 px horizontal padding and white text.
		lblTypeLabel.setStyle("-fx-background-color: "+primaryColor+";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		
		// HttpUtils builds the visual from the raw, unresolved fields with the method name "POST".
		// The custom headers go in as description/value Pairs in slot order 1 to 3.
		VBox vbox = HttpUtils.generateActionVisualFrom("POST", urlPath, headerAuth, headerContentType, data, 
				new Pair(customHeaderDesc1, customHeaderValue1), 
				new Pair(customHeaderDesc2, customHeaderValue2), 
				new Pair(customHeaderDesc3, customHeaderValue3));
		
		// Child order sets the layout: the label sits on the left and the request details on the
		// right.
		hBox.getChildren().addAll(lblTypeLabel, vbox);
		
		// Only the label gets vertical margins, taken from topMargin and bottomMargin; its left
		// and right margins are 0.
		HBox.setMargin(lblTypeLabel, new Insets(topMargin, 0, bottomMargin, 0));
		
		return hBox;
	}
	
}
