/*
 * Holds one settings entry: display data (type, title, description, button text, colour, choice
 * list and click handler) plus a saved and a current user value. Saving goes through callbacks
 * supplied by the Builder, which is the only way outside code can construct an instance. Edits
 * change the current value, and saveValue() runs the optional saveCondition, where 0 means accept.
 * On acceptance it passes the value to saveFunction and makes it the saved value; otherwise it
 * passes the nonzero code to onFailedSave. reset() and isChanged() use the saved value as the
 * baseline for undoing and detecting edits.
 */
package app.section.settings;

import app.core.objects.IntStringPair;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class SettingsOption {

	private SettingsOptionTypeEnum type;
	private String title;
	private String description;
	private String btnText;
	private String color;
	private boolean isEnabled;
	private boolean canPaste;
	
	/**
	 * Last value accepted by saveValue() or given at build time; reset() copies it back into
	 * userValueCurrent.
	 */
	private Object userValueSaved;
	private Object userValueCurrent;
	
	private Consumer<Object> saveFunction;
	private Consumer<Integer> onFailedSave;
	/**
	 * Returns 0 to allow a save; any other result is treated as a failure code and forwarded to
	 * onFailedSave instead of saving.
	 */
	private Function<Object, Integer> saveCondition;
	
	private EventHandler<ActionEvent> executeFunction;
	
	private ArrayList<Object> options;
	
	/**
	 * Validates and saves the given string directly, bypassing userValueCurrent; neither stored
	 * value changes here, so isChanged() and reset() behave as before the call.
	 */
	public void saveValue(String value) {
		
		int result = 0;
		// With no condition the result stays 0, so the save always proceeds.
		if(saveCondition != null) {
			result = saveCondition.apply(value);
		}
		
		if(result == 0) {
			saveFunction.accept(value);
		}else {
			if(onFailedSave != null) {
				onFailedSave.accept(result);
			}
		}
	}
	
	/**
	 * Saves userValueCurrent and returns whether it was accepted; on rejection the current value
	 * stays as edited, so isChanged() still reports a change.
	 */
	public boolean saveValue() {
		
		// Plugin buttons have no value to persist, so they report success without calling any
		// callback.
		if(type == SettingsOptionTypeEnum.TYPE_PLUGIN_BUTTON) {
			return true;
		}
		
		int result = 0;
		if(saveCondition != null) {
			result = saveCondition.apply(userValueCurrent);
		}
		
		if(result == 0) {
			saveFunction.accept(userValueCurrent);
			// The baseline moves only after the callback has run, e.g. current "b" saved over "a"
			// leaves both values "b" and isChanged() false.
			userValueSaved = userValueCurrent;
			return true;
		}else {
			if(onFailedSave != null) {
				onFailedSave.accept(result);
			}
		}
		
		return false;
	}
	
	public SettingsOptionTypeEnum getType() {
		return type;
	}
	public void setType(SettingsOptionTypeEnum type) {
		this.type = type;
	}

	public Object getUserValueSaved() {
		return userValueSaved;
	}

	public void setUserValueSaved(Object userValueSaved) {
		this.userValueSaved = userValueSaved;
	}

	public Object getUserValueCurrent() {
		return userValueCurrent;
	}

	public void setUserValueCurrent(Object userValueCurrent) {
		this.userValueCurrent = userValueCurrent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public ArrayList<Object> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<Object> options) {
		this.options = options;
	}

	public String getColor() {
		return color;
	}

	public EventHandler<ActionEvent> getClickListener() {
		return executeFunction;
	}

	/**
	 * Discards edits by pointing the current value back at the saved object.
	 */
	public void reset() {
		this.userValueCurrent = userValueSaved;
	}

	public String getBtnText() {
		return btnText;
	}

	public void setBtnText(String btnText) {
		this.btnText = btnText;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	} 
	
	/**
	 * Compares with equals, so equal but distinct objects count as unchanged.
	 */
	public boolean isChanged() {
		return !userValueCurrent.equals(userValueSaved);
	}

	
	/**
	 * Collects settings starting from defaults; build() copies every field into a new
	 * SettingsOption, passing the options list by reference rather than copying it.
	 */
	public static class Builder{
		
		private SettingsOptionTypeEnum type;
		private String title;
		private String description;
		private String btnText;
		private String color;
		private boolean isEnabled;
		
		private Object userValueSaved;
		private Object userValueCurrent;
		
		private Consumer<Object> saveFunction;
		private Consumer<Integer> onFailedSave;
		private Function<Object, Integer> saveCondition;
		
		private ArrayList<Object> options;
		
		private EventHandler<ActionEvent> executeFunction;
		
		private boolean canPaste;
		
		/**
		 * Defaults give an enabled, pasteable text field with empty title, description and values,
		 * a no-op click handler and an empty option list; the three save callbacks start null.
		 */
		public Builder(){
			this.type = SettingsOptionTypeEnum.TYPE_TEXTFIELD;
			this.title = "";
			this.description = "";
			this.btnText = "Request";
			this.color = "#aaaaaa";
			this.isEnabled = true;
			this.userValueSaved = "";
			this.userValueCurrent =  "";
			this.options = new ArrayList<>();
			this.executeFunction = event -> {};
			this.canPaste = true;
		}
		
		public Builder type(SettingsOptionTypeEnum type) {
			this.type = type;
			return this;
		}
		
		public Builder title(String title) {
			this.title = title;
			return this;
		}
		
		public Builder description(String desc) {
			this.description = desc;
			return this;
		}
		
		/**
		 * Sets both values to the same object so a freshly built option starts unchanged.
		 */
		public Builder storedValue(Object value) {
			this.userValueSaved = value;
			this.userValueCurrent =  value;
			return this;
		}
		public Builder saveFunction(Consumer<Object> saveFunction) {
			this.saveFunction = saveFunction;
			return this;
		}
		
		public Builder saveCondition(Function<Object, Integer> saveCondition) {
			this.saveCondition = saveCondition;
			return this;
		}
		
		public Builder onFailedSave(Consumer<Integer> onFailedSave) {
			this.onFailedSave = onFailedSave;
			return this;
		}
		
		public Builder options(ArrayList<Object> options) {
			this.options = options;
			return this;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Builder optionsString(ArrayList<String> options) {
			// The raw cast reinterprets the string list as an Object list without copying, so the
			// option shares the caller's list instance.
			this.options = (ArrayList<Object>) (ArrayList) options;
			return this;
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Builder optionsIntStringPair(ArrayList<IntStringPair> options) {
			// Same raw cast as optionsString, for IntStringPair choices.
			this.options = (ArrayList<Object>) (ArrayList) options;
			return this;
		}
		
		public Builder color(String newcolor) {
			this.color = newcolor;
			return this;
		}
		
		public Builder executeFunction(EventHandler<ActionEvent> execute) {
			this.executeFunction = execute;
			return this;
		}
		
		public Builder buttonText(String text) {
			this.btnText = text;
			return this;
		}
		
		public Builder isEnabled(boolean val) {
			this.isEnabled = val;
			return this;
		}
		
		public SettingsOption build() {
			return new SettingsOption(this);
		}

		public Builder disallowPaste() {
			this.canPaste = false;
			return this;
		}
	}
	
	/**
	 * Private, so outside code must go through Builder.build().
	 */
	private SettingsOption(Builder builder) {
		this.type = builder.type;
		this.title = builder.title;
		this.userValueSaved = builder.userValueSaved;
		this.userValueCurrent = builder.userValueCurrent;
		this.saveFunction = builder.saveFunction;
		this.saveCondition = builder.saveCondition;
		this.onFailedSave = builder.onFailedSave;
		this.options = builder.options;
		this.color = builder.color;
		this.executeFunction = builder.executeFunction;
		this.btnText = builder.btnText;
		this.isEnabled = builder.isEnabled;
		this.description = builder.description;
		this.canPaste = builder.canPaste;
	}

	public boolean canPaste() {
		return this.canPaste;
	}

	public void disallowPaste() {
		this.canPaste = false;
	}
}
