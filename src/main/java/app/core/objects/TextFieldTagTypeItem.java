/*
 * Describes one piece of a tagged text field: either plain text or a tag of one of several kinds.
 * A piece can also carry prefix and postfix text and a list of the control kinds the tag needs.
 * The constructors differ in what they fill in, and only the varargs ones create a control list.
 */
package app.core.objects;

import java.util.ArrayList;

public class TextFieldTagTypeItem {

	public enum TextFieldTagType {
		TYPE_TEXT,
		TYPE_TAG,
		TYPE_TAG_WITH_CONTROLS,
		TYPE_TAG_WITH_JSON_SELECTOR
	}
	
	public enum TextFieldTagControlType {
		TYPE_TEXT_FIELD,
	}
	
	private TextFieldTagType type = TextFieldTagType.TYPE_TEXT;
	private String text = "";
	/**
	 * Stays null after the two-argument constructor. The varargs constructors always set a list,
	 * though it may be empty.
	 */
	private ArrayList<TextFieldTagControlType> controlTypes = null;
	private String prefix = "";
	private String postfix = "";
	
	public TextFieldTagTypeItem(TextFieldTagType type, String text) {
		this.type = type;
		this.text = text;
	}
	
	public TextFieldTagTypeItem(TextFieldTagType type, String text, String prefix, String postfix, TextFieldTagControlType... controlTypes) {
		this.type = type;
		this.text = text;
		this.prefix = prefix;
		this.postfix = postfix;
		
		// add all the required controls for this tag
		this.controlTypes = new ArrayList<>();
		// Calling with no control arguments gives an empty list, not null.
		for(TextFieldTagControlType controlType : controlTypes) {
			this.controlTypes.add(controlType);
		}
	}
	
	/**
	 * Leaves prefix and postfix as empty strings.
	 */
	public TextFieldTagTypeItem(TextFieldTagType type, String text, TextFieldTagControlType... controlTypes) {
		this.type = type;
		this.text = text;

		// add all the required controls for this tag
		this.controlTypes = new ArrayList<>();
		for(TextFieldTagControlType controlType : controlTypes) {
			this.controlTypes.add(controlType);
		}
	}
	
	
	public TextFieldTagType getType() {
		return type;
	}
	public void setType(TextFieldTagType type) {
		this.type = type;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public ArrayList<TextFieldTagControlType> getControlTypes() {
		// Hands out the held list itself, so the caller's edits change this item.
		return controlTypes;
	}
	public void setControlTypes(ArrayList<TextFieldTagControlType> controlTypes) {
		this.controlTypes = controlTypes;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getPostfix() {
		return postfix;
	}
	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}
	
}
