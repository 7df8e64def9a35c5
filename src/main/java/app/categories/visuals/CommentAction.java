/*
 * A note-only action: running it does nothing, and it serialises just its type and comment text.
 * getActionLayout builds a styled VBox holding a title label and a TextArea. A listener on the
 * TextArea copies each edit into `comment` and resizes the area. The TextArea is stored in idField
 * and replaced on every layout build, so getSizeOfActionLayout measures whichever layout was built
 * last.
 */
package app.categories.visuals;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class CommentAction 
extends BaseAction
{
	private static final long serialVersionUID = -6757410736726020433L;
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	public static final String TYPE = "COMMENT_ACTION";
	private static final String PRETTY_TYPE = "Comment:";

	public static final int THEME_COLOR_INDEX  = 1;
	private static final int HEIGHT_MARGIN = 6;
	private static final String KEY_COMMENT_VALUE = "comment";
	
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Empty until set. fromJsonString leaves it unchanged when the JSON has no comment key.
	 */
	private String comment = "";

	private double rowHeight = 36;
	private int currentLineCount = 1;

	private TextArea idField;

	@Override
	public boolean isEditable() {
		return false;
	}


	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {

		this.comment = comment;
	}
	@Override
	public void doAction(LocalStates localStates) 
	{
	}

	@Override
	public String toJsonString() 
	{
		return toJson().toString();
	}

	@Override
	public JSONObject toJson()
	{
		// A fresh object rather than the base class data, so the only keys written are the literal
		// "KEY_TYPE" and the comment text.
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_COMMENT_VALUE, this.comment);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// A missing key keeps the current comment instead of clearing it.
		if (jsonObject.has(KEY_COMMENT_VALUE)) this.comment = jsonObject.getString(KEY_COMMENT_VALUE);
	}

	@Override
	public String toDetailedString() 
	{
		return "[Comment]";
	}

	@Override
	public String getTypeString() 
	{
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() 
	{
		return "Comment: " + this.comment;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(TYPE,THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(TYPE,THEME_COLOR_INDEX);
	}

	public int getSizeOfActionLayout() {
		// The text area height plus 13 gives the comment box. The 36 lines up with the title's
		// preferred height, and the two 10s line up with the bottom margins on the text area and
		// the container. For example, an area 50 high gives 63, then 119 in total.
		int height = (int) (Tools.getHeightTextArea(this.idField)+13); 
		return height+36+10+10;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		VBox commentContainer = new VBox();
		commentContainer.setStyle("-fx-background-color: rgba(255, 255, 255, .05);"+
				"-fx-padding: 0 10 0 10;"+
				"-fx-background-radius: 10 10 10 10;"+
				"-fx-text-fill: #aaaaaa;"
				);
		// ---------------------- Comment with text area ----------------------

		Label title = new Label(PRETTY_TYPE);
		title.setStyle(" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;"+
				"-fx-text-fill: #999999;"
				);
		commentContainer.getChildren().add(title);

		// A new TextArea is made on each call, so the listener and autosize below belong only to
		// the newest layout.
		this.idField = new TextArea();
		this.idField.getStyleClass().add("CommentTextArea");
		// Consuming the request stops the TextArea's context menu from opening.
		this.idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, (event) -> {
			event.consume();
		});
		this.idField.textProperty().addListener((observable, oldValue, newValue) -> {
			// The comparison is case-sensitive, so an edit that only changes letter case, such as
			// "abc" to "ABC", is stored and resized too.
			if(!oldValue.equals(newValue)) {
				setComment(newValue);
				Tools.autoResizeTextArea(this.idField);
			}
		});
		// Setting the stored text fires the listener when it differs from the area's initial empty
		// text. That sizes the area to the restored comment.
		this.idField.setText(comment);
		commentContainer.getChildren().add(this.idField);
		// Resizes once more on a later FX pulse, after this method has returned the layout and it
		// can be placed.
		Platform.runLater(() -> {Tools.autoResizeTextArea(this.idField);});

		VBox.setMargin(this.idField, new Insets(0,0,10,0));

		HBox line = new HBox(0);
		line.getChildren().add(commentContainer);
		HBox.setMargin(commentContainer, new Insets(0,0,10,0));
		

		return line;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public Node getToolBoxCore() {
		return null;
	}


}
