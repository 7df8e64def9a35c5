/*
 * Types a configured text into whatever has keyboard focus by putting it on the system clipboard
 * and sending the platform paste shortcut. The stored text passes through StateStore state
 * replacement at run time, so the pasted text can differ from the saved one. The text is saved to
 * and loaded from JSON together with the enabled flag, and is edited through a row built by
 * getActionLayout. Which editor that row uses depends on the tags preference, and the plain
 * text-area editor resizes the row to fit its content as the user types.
 */
package app.categories.input.actions;

import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithVisualTagsMultipleRows;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class WriteTextAction extends BaseAction{

	private static final long serialVersionUID = -1379845248021850287L;
	
	public static final HashSet<Integer> IS_ALLOWED_IN;
	public static final String TYPE = "KEY_TEXT_WRITE";
	private static final String PRETTY_TYPE = "Write text";
	private static final String KEY_TEXT_TO_WRITE = "KEY_TEXT_TO_WRITE";
	public static final int THEME_COLOR_INDEX = 4;
	
	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);	
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Default row height; resizeHeight recomputes it only when the plain text-area editor is in
	 * use.
	 */
	private String textToWrite = "";
	private int rowHeight = 36;

	public WriteTextAction() {
		super();
		setInfo("link_ref", "write_text");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		// State placeholders are replaced on every run, so the clipboard holds the resolved text
		// and textToWrite itself is never changed.
		StringSelection stringSelection = new StringSelection(StateStore.formatWithStateReplacement(textToWrite,
				localStates));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// This replaces the user's clipboard content, which is not restored after the paste.
		clipboard.setContents(stringSelection, stringSelection);

		// Paste the clipboard content with the platform's paste shortcut
		try {
			Robot robot = new Robot();
			// Any system that is neither Windows nor Linux is treated as using Command for paste.
			if (OSUtils.isWindowsOs() || OSUtils.isLinuxOs()) {
				robot.keyPress(KeyEvent.VK_CONTROL);
				robot.keyPress(KeyEvent.VK_V);
				// Keeps V held for 100 ms before releasing, with the modifier released last so the
				// target sees a full Ctrl+V or Cmd+V chord.
				Tools.waitBlockingFor(100);
				robot.keyRelease(KeyEvent.VK_V);
				robot.keyRelease(KeyEvent.VK_CONTROL);
			} else {
				robot.keyPress(KeyEvent.VK_META);
				robot.keyPress(KeyEvent.VK_V);
				Tools.waitBlockingFor(100);
				robot.keyRelease(KeyEvent.VK_V);
				robot.keyRelease(KeyEvent.VK_META);
			}

		} catch (AWTException e) {
			e.printStackTrace();
		}

	}
	
	public void setText(String s) {
		this.textToWrite = s;
	}
	
	public String getText() {
		return textToWrite;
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
		jsonObject.put(KEY_TEXT_TO_WRITE, textToWrite);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String string) {
		JSONObject jsonObject = new JSONObject(string);
		// A missing key leaves the current value unchanged instead of clearing it, so loading into
		// an existing action only overwrites what the JSON holds.
		if(jsonObject.has(KEY_TEXT_TO_WRITE)) {
			this.textToWrite = jsonObject.getString(KEY_TEXT_TO_WRITE);
		}
		if (jsonObject.has("kIEn")) {
			// optBoolean falls back to true if "kIEn" is present but not a boolean.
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
		return textToWrite;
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
		// Always false for this action.
		return false;
	}

	/**
	 * The fields below are set by getActionLayout and replaced on each call; resizeHeight works on
	 * whichever row was built last.
	 */
	private Label ifPrefix;
	private StackPane valueContainer;
	private TextAreaWithTag dataTextfield;
	private static final int HEIGHT_MARGIN = 6;
	private TextFieldWithVisualTagsMultipleRows textfield;

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox();
		line.setSpacing(0);

		ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		// With tags shown, the multi-row tag field pushes every edit straight into setText and no
		// resizing is done; otherwise the text area is used with automatic height fitting.
		if(Pref.get().shouldShowCodesAsTags()) {
			textfield = new TextFieldWithVisualTagsMultipleRows(new TextFieldWithVisualTagsMultipleRows.OnChangeListener() {
				@Override
				public void onValueChanged(String text) {
					WriteTextAction.this.setText(text);
				}
			});
			textfield.setColor(colorSecond, color);
			textfield.setValue(getText());
			
			valueContainer.getChildren().add(textfield);
			StackPane.setMargin(textfield, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN,  0));
		}else {
			dataTextfield = new TextAreaWithTag();
			dataTextfield.setColor(colorSecond, color);
			dataTextfield.getTextAreaPart().textProperty().addListener((observable, oldValue,
					newValue) -> {
				// An update happens only when the new text differs from the old; it then stores
				// the text, refits the row and refreshes the error label.
				if (!oldValue.equals(newValue)) {
					setText(newValue);
					resizeHeight();
					reEvaluateErrorLabel(this.errorLabel);
				}
			});
			
			dataTextfield.setText(getText());
			
			// Runs on a later JavaFX pulse, after the text area has been added to valueContainer
			// and the row returned, so the first fit uses the inserted text.
			Platform.runLater(() -> {
				dataTextfield.disableVerticalScrollBar();
				resizeHeight();	
			});
			
			valueContainer.getChildren().add(dataTextfield);
			StackPane.setMargin(dataTextfield, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN,  0));
		}
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	
	/**
	 * Only valid after the text-area branch of getActionLayout has run, since dataTextfield is
	 * null otherwise. It adds 13 to the fitted height, so a calculated height of 23 gives 36, the
	 * default row height, and applies it to both halves so the prefix and the value stay the same
	 * height.
	 */
	private void resizeHeight() {
		dataTextfield.fit();
		rowHeight = dataTextfield.getCalculatedHeight() + 13;
		JavaFXUtils.setNodeExactHeight(ifPrefix, rowHeight);
		JavaFXUtils.setNodeExactHeight(valueContainer, rowHeight);
	}
	
	
	@Override
	public boolean isValid() {
		// Whitespace-only text such as "   " trims to empty and counts as missing; only then is
		// the base class check consulted.
		if(textToWrite == null || textToWrite.trim().isEmpty()) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Uses the same test as isValid, so the text-specific message appears exactly when isValid
		// fails because of the text.
		if(textToWrite == null || textToWrite.trim().isEmpty()) {
			return Messages.getString("BadAction.not_specified_text_to_write");
		}
		return super.getInvalidMessage();
	}

	@Override
	public Node getToolBoxCore() {
		return new ToolboxBuilder(this).addVisibilityToggle().addDocsLinkIfPresent().build();
	}

}
