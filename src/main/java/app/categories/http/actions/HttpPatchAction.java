/*
 * Defines a workflow action that sends an HTTP PATCH carrying a URL, an authorization header, a
 * content type, a data body and up to three custom header name/value pairs. doAction runs all ten
 * strings through StateStore.formatWithStateReplacement with the current LocalStates and passes
 * them, in a fixed positional order, to HttpUtils.doPatchRequest. toJson and fromJsonString
 * persist the same fields under fixed keys. getActionLayout hands them to
 * HttpUtils.generateActionVisualFrom for display beside a colored type label.
 */
package app.categories.http.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.json.JSONObject;

public class HttpPatchAction extends BaseAction {

  private static final long serialVersionUID = 1233354783181907281L;

  /**
   * Integer codes filled once when the class loads; a HashSet keeps no order and ignores repeats,
   * so the sequence of add calls does not matter.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(10);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(9);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  public static final String TYPE = "HTTP_PATCH_ACTION";
  public static final String PRETTY_TYPE = "HTTP Patch";
  public static final int THEME_COLOR_INDEX = 3;

  /**
   * The URL is saved under the POST_URL key; renaming any of these keys makes fromJsonString skip
   * that field in JSON written under the old name.
   */
  private static final String POST_URL = "POST_URL";
  private static final String HEADER_AUTH = "HEADER_AUTH";
  private static final String HEADER_CONTENT_TYPE = "HEADER_CONTENT_TYPE";
  private static final String DATA = "DATA";

  /**
   * One description key and one value key per custom header slot, matched by the ONE/TWO/THREE
   * suffix.
   */
  private static final String CUSTOM_HEADER_DESC_ONE = "CUSTOM_HEADER_DESC_ONE";
  private static final String CUSTOM_HEADER_DESC_TWO = "CUSTOM_HEADER_DESC_TWO";
  private static final String CUSTOM_HEADER_DESC_THREE = "CUSTOM_HEADER_DESC_THREE";
  private static final String CUSTOM_HEADER_VALUE_ONE = "CUSTOM_HEADER_VALUE_ONE";
  private static final String CUSTOM_HEADER_VALUE_TWO = "CUSTOM_HEADER_VALUE_TWO";
  private static final String CUSTOM_HEADER_VALUE_THREE = "CUSTOM_HEADER_VALUE_THREE";

  private String urlPath;
  private String headerAuth;
  private String headerContentType;
  private String data;

  /**
   * Custom header names by slot; each pairs with the customHeaderValue field of the same number,
   * and the two travel together into the request and the view.
   */
  private String customHeaderDesc1;
  private String customHeaderDesc2;
  private String customHeaderDesc3;

  private String customHeaderValue1;
  private String customHeaderValue2;
  private String customHeaderValue3;

  /**
   * Constructor
   */
  public HttpPatchAction() {
    super();
    setInfo("link_ref", "http_patch");
  }

  @Override
  public void doAction(LocalStates localStates) {
    // Arguments go in the order URL, auth, content type, data, then name and value for slots one
    // to three; swapping two would send a header under the wrong name. Replaced values are never
    // stored back, so the fields keep their placeholders for later runs.
    HttpUtils.doPatchRequest(StateStore.formatWithStateReplacement(this.urlPath, localStates), StateStore.formatWithStateReplacement(this.headerAuth, localStates), StateStore.formatWithStateReplacement(this.headerContentType, localStates), StateStore.formatWithStateReplacement(this.data, localStates), StateStore.formatWithStateReplacement(this.customHeaderDesc1, localStates), StateStore.formatWithStateReplacement(this.customHeaderValue1, localStates), StateStore.formatWithStateReplacement(this.customHeaderDesc2, localStates), StateStore.formatWithStateReplacement(this.customHeaderValue2, localStates), StateStore.formatWithStateReplacement(this.customHeaderDesc3, localStates), StateStore.formatWithStateReplacement(this.customHeaderValue3, localStates), localStates);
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

    // org.json drops a key whose value is null, so unset fields, such as unused custom header
    // slots, are absent here and a later fromJsonString keeps their current values.
    jsonObject.put("KEY_TYPE", TYPE);
    jsonObject.put("kIEn", super.isEnabled());
    jsonObject.put(POST_URL, this.urlPath);
    jsonObject.put(HEADER_AUTH, this.headerAuth);
    jsonObject.put(HEADER_CONTENT_TYPE, this.headerContentType);
    jsonObject.put(DATA, this.data);

    jsonObject.put(CUSTOM_HEADER_DESC_ONE, this.customHeaderDesc1);
    jsonObject.put(CUSTOM_HEADER_DESC_TWO, this.customHeaderDesc2);
    jsonObject.put(CUSTOM_HEADER_DESC_THREE, this.customHeaderDesc3);

    jsonObject.put(CUSTOM_HEADER_VALUE_ONE, this.customHeaderValue1);
    jsonObject.put(CUSTOM_HEADER_VALUE_TWO, this.customHeaderValue2);
    jsonObject.put(CUSTOM_HEADER_VALUE_THREE, this.customHeaderValue3);

    return jsonObject;
  }

  @Override
  public void fromJsonString(String json) {
    JSONObject jsonObject = new JSONObject(json);

    // Every field is optional: a missing key leaves the current value, while a non-string value
    // makes getString throw a JSONException, leaving earlier fields already changed and later ones
    // untouched.
    if (jsonObject.has(POST_URL)) {
      this.urlPath = jsonObject.getString(POST_URL);
    }
    if (jsonObject.has(HEADER_AUTH)) {
      this.headerAuth = jsonObject.getString(HEADER_AUTH);
    }
    if (jsonObject.has(HEADER_CONTENT_TYPE)) {
      this.headerContentType = jsonObject.getString(HEADER_CONTENT_TYPE);
    }
    if (jsonObject.has(DATA)) {
      this.data = jsonObject.getString(DATA);
    }
    if (jsonObject.has(CUSTOM_HEADER_DESC_ONE)) {
      this.customHeaderDesc1 = jsonObject.getString(CUSTOM_HEADER_DESC_ONE);
    }
    if (jsonObject.has(CUSTOM_HEADER_DESC_TWO)) {
      this.customHeaderDesc2 = jsonObject.getString(CUSTOM_HEADER_DESC_TWO);
    }
    if (jsonObject.has(CUSTOM_HEADER_DESC_THREE)) {
      this.customHeaderDesc3 = jsonObject.getString(CUSTOM_HEADER_DESC_THREE);
    }
    if (jsonObject.has(CUSTOM_HEADER_VALUE_ONE)) {
      this.customHeaderValue1 = jsonObject.getString(CUSTOM_HEADER_VALUE_ONE);
    }
    if (jsonObject.has(CUSTOM_HEADER_VALUE_TWO)) {
      this.customHeaderValue2 = jsonObject.getString(CUSTOM_HEADER_VALUE_TWO);
    }
    if (jsonObject.has(CUSTOM_HEADER_VALUE_THREE)) {
      this.customHeaderValue3 = jsonObject.getString(CUSTOM_HEADER_VALUE_THREE);
    }
    if (jsonObject.has("kIEn")) {
      // The flag changes only when kIEn is present; a value that is neither a boolean nor a
      // "true"/"false" string becomes true.
      super.setEnabled(jsonObject.optBoolean("kIEn", true));
    }
  }

  @Override
  public String toDetailedString() {
    // Gives "[HTTP Patch] " followed by the bare URL, or "[HTTP Patch] null" when no URL is set.
    return "[" + getTypeString() + "] " + getUserDataString();
  }

  @Override
  public String getTypeString() {
    return PRETTY_TYPE;
  }

  @Override
  public String getUserDataString() {
    // Only the URL appears; headers, data and custom headers are left out of this text.
    return this.urlPath;
  }

  @Override
  public java.awt.Color getColorPrimary() {
    // Shares theme color index 3 with the GET action, and the current theme is read on every call,
    // so both follow a theme switch together.
    return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
  }

  @Override
  public java.awt.Color getColorPrimaryDark() {
    return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
    String color = ColorUtil.getHexStringFromColor(getColorPrimary());
    String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

    // prepare action view
    HBox line = new HBox(0);

    Label actionType = new Label(getTypeString());
    // The label takes the primary color as a hex string, rounds only its two left corners and uses
    // white text.
    actionType.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

    // Each custom header slot goes in as a name/value Pair, in slot order one to three, after the
    // URL, headers and data.
    VBox view = HttpUtils.generateActionVisualFrom("PATCH", this.urlPath, this.headerAuth, this.headerContentType, this.data, new Pair<>(this.customHeaderDesc1, this.customHeaderValue1), new Pair<>(this.customHeaderDesc2, this.customHeaderValue2), new Pair<>(this.customHeaderDesc3, this.customHeaderValue3));

    line.getChildren().addAll(actionType, view);

    // Only the label gets the top and bottom margins; the request view keeps none.
    HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));
    return line;
  }
}
