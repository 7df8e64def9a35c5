/*
 * Defines a workflow action that sends an HTTP GET, holding a URL, an authorization header, a
 * content type and a data string as editable fields. At run time doAction passes the fields
 * through StateStore.formatWithStateReplacement with the current LocalStates and hands the results
 * to HttpUtils.doGetRequest. toJson and fromJsonString save and restore the fields under fixed
 * keys. getUserDataString, toDetailedString and getActionLayout build the text and JavaFX views
 * shown for the action.
 */
package app.categories.http.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.HttpUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class HttpGetAction extends BaseAction {
  private static final long serialVersionUID = 1234454786181987281L;

  /**
   * Integer codes filled once when the class loads; a HashSet keeps no order and ignores repeats,
   * so the order of the add calls below has no effect.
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

  public static final String TYPE = "HTTP_GET_ACTION";
  public static final String PRETTY_TYPE = "HTTP Get";
  public static final int THEME_COLOR_INDEX = 3;

  /**
   * Keys shared by toJson and fromJsonString; renaming one makes fromJsonString skip that field in
   * JSON saved under the old name.
   */
  private static final String GET_URL = "GET_URL";
  private static final String HEADER_AUTH = "HEADER_AUTH";
  private static final String HEADER_CONTENT_TYPE = "HEADER_CONTENT_TYPE";
  private static final String DATA = "DATA";

  private String urlPath;
  private String headerAuth;
  private String headerContentType;
  private String data;


  public HttpGetAction() {
    super();
    setInfo("link_ref", "http_get");
  }

  @Override
  public void doAction(LocalStates localStates) {
    // Replaced values go straight into the request and are never stored back, so the fields keep
    // their placeholders for later runs; the body argument is always an empty string, so the
    // stored data is not sent.
    HttpUtils.doGetRequest(StateStore.formatWithStateReplacement(this.urlPath, localStates), StateStore.formatWithStateReplacement(this.headerAuth, localStates), StateStore.formatWithStateReplacement(this.headerContentType, localStates), "", localStates);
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

  @Override
  public String toJsonString() {
    return toJson().toString();
  }

  @Override
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();

    // org.json drops a key whose value is null, so unset fields are absent here and a later
    // fromJsonString keeps their current values; KEY_TYPE is written but never read back by
    // fromJsonString.
    jsonObject.put("KEY_TYPE", TYPE);
    jsonObject.put("kIEn", super.isEnabled());
    jsonObject.put(GET_URL, this.urlPath);
    jsonObject.put(HEADER_AUTH, this.headerAuth);
    jsonObject.put(HEADER_CONTENT_TYPE, this.headerContentType);
    jsonObject.put(DATA, this.data);

    return jsonObject;
  }

  @Override
  public void fromJsonString(String json) {
    JSONObject jsonObject = new JSONObject(json);

    // Each field changes only when its key is present; a non-string value makes getString throw a
    // JSONException, stopping the remaining assignments.
    if (jsonObject.has(GET_URL)) {
      this.urlPath = jsonObject.getString(GET_URL);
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
    if (jsonObject.has("kIEn")) {
      // The flag stays untouched when kIEn is absent; a present value that is neither a boolean
      // nor a "true"/"false" string falls back to true.
      super.setEnabled(jsonObject.optBoolean("kIEn", true));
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
    // A header line is appended only for a non-null, non-empty value, and an unset URL shows as
    // the text "null". For example, with auth set and content type empty the result has two lines:
    // the GET label plus the URL, then the authorization label, a space and the header value.
    String output = Messages.getString("AddHttpGetActionStage.Label_http_get") + this.urlPath;
    if (this.headerAuth != null && !this.headerAuth.isEmpty()) {
      output = output + "\n";
      output = output + Messages.getString("HTTP.authorization_header") + " " + this.headerAuth;
    }
    if (this.headerContentType != null && !this.headerContentType.isEmpty()) {
      output = output + "\n";
      output = output + Messages.getString("AddHttpGetActionStage.content_type_header") + " " + this.headerContentType;
    }

    return output;
  }

  @Override
  public java.awt.Color getColorPrimary() {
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
    boolean hasAuth = !Tools.isNullOrEmpty(this.headerAuth);
    boolean hasContent = !Tools.isNullOrEmpty(this.headerAuth);

    // prepare action view

    HBox line = new HBox(0);
    Label actionType = new Label(getTypeString());
    // The label takes the theme's primary color as a hex string, rounds only its two left corners
    // and uses white text; only it gets the top and bottom margins below.
    actionType.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

    VBox data = HttpUtils.generateActionVisualFrom("GET", this.urlPath, this.headerAuth, this.headerContentType, "");

    line.getChildren().addAll(actionType, data);

    HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));

    return line;
  }
}
