/*
 * Defines an action that opens a URL in the desktop's default browser. The URL is kept in the
 * urlPath field instead of the data map, so this class writes and reads its own JSON holding the
 * type, the enabled flag and KEY_URL. doAction fills state values into the URL and browses to it;
 * after a parse or IO failure it tries again with the raw text forced into an http URL.
 * getActionLayout builds a cached row whose editor writes each edit back through setUrl.
 */
package app.categories.navigation;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Open Url in default browser
 */
public class OpenUrlAction extends BaseAction {

	private static final long serialVersionUID = 8003155786181987281L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		// device types this action is allowed in
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	public static final String TYPE = "OPEN_URL_ACTION";
	public static final String PRETTY_TYPE = "Open webpage";
	public static final int THEME_COLOR_INDEX = 3;

	private static final String KEY_URL = "KEY_URL";

	/**
	 * Starts empty, and isValid reports the action invalid until a URL is set or loaded.
	 */
	private String urlPath = "";
	private TextFieldWithVisualTagsSingleRow urlTextfield;
	private TextFieldWithTag urlTextfieldOld;

	/**
	 * Only link_ref is set; the name, type and colors come from the constants and overrides below.
	 */
	public OpenUrlAction() {
		setInfo("link_ref", "open_url");
	}

	@Override
	public void doAction(LocalStates localStates) {
		Desktop desktop = Desktop.getDesktop();
		try {
			// State references are filled in before parsing. A URISyntaxException or an
			// IOException from browse goes to the retry; any other exception reaches the last
			// catch and is only logged.
			URI oURL = new URI(StateStore.formatWithStateReplacement(urlPath, localStates));
			desktop.browse(oURL);
		} catch (IOException | URISyntaxException e) {
			Logger.get().logWarning("Page Navigation", "Open Url Action failed: " + e.getMessage());
			Logger.get().logWarning("Page Navigation", "Trying alternative method...");

			try {
				// The retry uses the raw urlPath without state substitution.
				desktop.browse(fixUrl(new URI(urlPath))); // try alternative url
															// with forced http
			} catch (IOException | URISyntaxException e1) {
				Logger.get().logError("Page Navigation", "Error Open Url Action alternative (Error 5501): " + e1.getMessage());
			} catch (Exception e2) {
				Logger.get().logError("Page Navigation", "Error Open Url Action alternative (Error 5502): " + e2.getMessage());
			}
		} catch (Exception e) {
			Logger.get().logWarning("Page Navigation", "Open Url Action failed (Error 5401): " + e.getMessage());
		}
	}

	private URI fixUrl(URI url) throws URISyntaxException {
		return new URI("http://" + url.getPath());
	}

	public String getUrl() {
		return urlPath;
	}

	public void setUrl(String url) {
		this.urlPath = url;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_URL, this.urlPath);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// A missing key keeps the current value; a kIEn value that is not boolean falls back to
		// true.
		if (jsonObject.has(KEY_URL))
			urlPath = jsonObject.getString(KEY_URL);
		if (jsonObject.has("kIEn"))
			setEnabled(jsonObject.optBoolean("kIEn", true));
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
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int primarypadding, int secondarypadding, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// After the first build the cached line is returned with its first colors and paddings.
		if (line != null)
			return line;

		line = new HBox(0.0);

		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		// The preference chooses between a tag-style editor that reports edits through
		// onValueChanged and a plain text field watched through its text property; both start from
		// getUrl().
		if (Pref.get().shouldShowCodesAsTags()) {
			urlTextfield = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
				@Override
				public void onValueChanged(String value) {
					setUrl(value);
				}
			});
			urlTextfield.setColor(colorSecond, color);
			urlTextfield.setValue(getUrl());
			valueContainer.getChildren().add(urlTextfield);
		} else {
			urlTextfieldOld = new TextFieldWithTag();
			urlTextfieldOld.setColor(colorSecond, color);
			urlTextfieldOld.setText(getUrl());
			urlTextfieldOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				// Any edit to the text, including one that only changes letter case, is stored.
				if (!oldValue.equals(newValue)) {
					setUrl(newValue);
					urlTextfieldOld.fit();
				}
			});
			// fit runs again on a later FX pulse, once the field is in valueContainer, so the
			// first sizing uses the loaded text.
			Platform.runLater(() -> {
				urlTextfieldOld.fit();
			});
			valueContainer.getChildren().add(urlTextfieldOld);
		}

		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(primarypadding, 0, secondarypadding, 0));
		HBox.setMargin(valueContainer, new Insets(primarypadding, 0, secondarypadding, 0));
		return line;
	}

	@Override
	public boolean isValid() {
		// A null, empty or whitespace-only URL is invalid whatever the base checks say; otherwise
		// the base class decides.
		if (urlPath == null || urlPath.trim().isEmpty()) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Gives the empty-URL message under the same condition as isValid, so the message matches
		// the failing check.
		if (urlPath == null || urlPath.trim().isEmpty()) {
			return Messages.getString("BadAction.empty_url_field");
		}
		return super.getInvalidMessage();
	}

}
