/*
 * Describes one placeholder: an id that selects where its live value comes from, a display name,
 * and a code token searched for in text. format hands the text to an attached Formatter only when
 * the text contains the code. getMenuItem and meetsCriteria let DynamicGroup decide in which menus
 * the var appears. The Builder mutates a single instance and build returns that same object, so a
 * Builder must not be reused for a second var. getCurrentState resolves a value by matching the id
 * against built-in ids, prefixes and suffixes, then falls back to StateStore,
 * StateAwarenessManager and finally a button boolean state.
 */
package app.core.dynamicvar;

import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.frames.Messages;
import app.integrations.hue.HueSensor;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.photoshop.PhotoshopTool;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchIncomingChatMessage;
import app.utils.StateStore;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

public class DynamicVar {
	
	/**
	 * These are plain int type tags; setType stores any int without checking it against this set.
	 */
	public static final int TYPE_STRING = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_CHOICE = 2;
	public static final int TYPE_TIME = 3;
	public static final int TYPE_DATE = 4;
	public static final int TYPE_COLOR = 5;
	public static final int TYPE_COLLECTION = 6;
	
	private String id;
	private String name;
	private String code;
	private int type = TYPE_STRING;
	/**
	 * All three flags default to true; the Builder exclude methods clear them, and meetsCriteria
	 * picks one of them per criteria type.
	 */
	private boolean useInEvent = true;
	private boolean useInText = true;
	private boolean useInIfStatement = true;
	
	private Formatter formatter;
	/**
	 * getCurrentState checks whether this list contains "On" to decide between returning
	 * "On"/"Off" strings and a raw Boolean.
	 */
	private List<Object> choices = new ArrayList<Object>();
	private Class<?> choiceClass = null;
	
	/**
	 * A Formatter receives the var itself and the whole text, and must return the complete text
	 * with its replacements applied.
	 */
	public interface Formatter {
		String format(DynamicVar var, String text);
	}
	
	public interface TagOptionListener {
		void onClickedOption(DynamicVar tag);
	}
	
	public static class Builder {
		
		/**
		 * Every builder call mutates this one instance in place.
		 */
		private DynamicVar dynamicVar = new DynamicVar();
		
		public Builder id(String id) {
			dynamicVar.setId(id);
			return this;
		}
		
		public Builder name(String name) {
			dynamicVar.setName(name);
			return this;
		}
		
		public Builder code(String code) {
			dynamicVar.setCode(code);
			return this;
		}
		
		public Builder type(int type) {
			dynamicVar.setType(type);
			return this;
		}
		
		public Builder choices(List<Object> list) {
			dynamicVar.setChoices(list);
			return this;
		}
		
		public Builder choiceClass(Class<?> className) {
			dynamicVar.setChoiceClass(className);
			return this;
		}
		
		public Builder excludeFromDynamicText() {
			dynamicVar.setUseInText(false);
			return this;
		}
		
		public Builder excludeFromIfStatements() {
			dynamicVar.setUseInIfStatement(false);
			return this;
		}
		
		public Builder excludeFromEvents() {
			dynamicVar.setUseInEvent(false);
			return this;
		}
		
		public Builder setFormatter(Formatter formatter) {
			dynamicVar.setFormatter(formatter);
			return this;
		}
		
		/**
		 * Returns the builder's own instance rather than a copy, so any later builder call still
		 * changes the var that was returned.
		 */
		public DynamicVar build() {
			return dynamicVar;
		}
		
		/**
		 * Unlike fromStateObject, this leaves useInEvent at its default of true.
		 */
		public Builder fromState(StateInfo state) {
			dynamicVar.setId(state.id);
			dynamicVar.setName(state.prettyName);
			dynamicVar.setCode(state.code);
			dynamicVar.setFormatter(new SimpleDynamicVarStringStateFormatter(state.code,state.id));
			return this;
		}
	}
	
	/**
	 * Placeholder values ensure getCode and format never meet a null id or code before setup.
	 */
	public DynamicVar() {
		id = "--error--";
		name = "Not Setup Dynamic Variable";
		code = "--error--";
	}
	
	public void setChoices(List<Object> list) {
		this.choices = list;
	}
	
	public List<Object> getChoices() {
		return choices;
	}
	
	public Class<?> getChoicesClass() {
		return choiceClass;
	}
	
	public void setChoiceClass(Class<?> className) {
		this.choiceClass = className;
	}
	
	/**
	 * Shared static instance. Arrays.asList gives a fixed-size list, so adding to its choices
	 * throws UnsupportedOperationException. Being excluded from dynamic text, it shows only where
	 * events or if-statements are the criteria.
	 */
	public static DynamicVar ButtonStateVar = new DynamicVar.Builder()
			.type(TYPE_CHOICE)
			.id("btnState")
			.name(Messages.getString("States.this_button_state")) //$NON-NLS-1$
			.choices(Arrays.asList(new Object[] { "On","Off" } )) //$NON-NLS-1$ //$NON-NLS-2$
			.choiceClass(String.class)
			.excludeFromDynamicText()
			.build();
	
	/**
	 * Returns whatever DynamicVarManager reports for the registration.
	 */
	public boolean register() {
		return DynamicVarManager.get().register(this);
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getCode() {
		// A stored code of "$DateTimeCustom{", in any case, is reported with the default pattern
		// filled in. DynamicGroup lookups and formatters that call getCode therefore see the
		// longer form.
		if (code.equalsIgnoreCase("$DateTimeCustom{")) { //$NON-NLS-1$
			return "$DateTimeCustom{dd-MM-yyyy}"; //$NON-NLS-1$
		}
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public boolean isUseInEvent() {
		return useInEvent;
	}

	public void setUseInEvent(boolean useInEvent) {
		this.useInEvent = useInEvent;
	}

	public boolean isUseInText() {
		return useInText;
	}

	public void setUseInText(boolean useInText) {
		this.useInText = useInText;
	}

	public boolean isUseInIfStatement() {
		return useInIfStatement;
	}

	public void setUseInIfStatement(boolean useInIfStatement) {
		this.useInIfStatement = useInIfStatement;
	}
	
	public Formatter getFormatter() {
		return formatter;
	}
	
	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public String format(String retVal) {

		// Checks the raw field rather than getCode, so the "$DateTimeCustom{" rewrite does not
		// apply to this test. A null code leaves the text untouched.
		if (code==null) {
			return retVal;
		}
		
		// The formatter runs only when the text contains the code. When no formatter is attached,
		// an error is logged and the text comes back unchanged.
		if (retVal.contains(code)) {
			if (formatter!=null) {
				retVal = formatter.format(this, retVal);
			} else {
				Logger.get().logError("State System", "Replacement object found but no formatter has been attached.");
			}
		}

		return retVal;
	}
	
	public MenuItem getMenuItem(TagOptionListener listener) {
		MenuItem menuItem = new MenuItem();
		menuItem.setText(name);
		// Mnemonic parsing is off so that underscores in names show literally instead of marking
		// an accelerator key.
		menuItem.setMnemonicParsing(false);
		// The handler keeps the listener and passes this exact var to it on click.
		menuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				listener.onClickedOption(DynamicVar.this);
			}
		});
		return menuItem;
	}
	
	/**
	 * Every var reports this same colour regardless of its type.
	 */
	public String getColorHex() {
		return "#4986e7"; //$NON-NLS-1$
	}

	public boolean meetsCriteria(DynamicVarCriteria criteria) {
		// Any other criteria value, including a criteria built with 0, falls through to false,
		// which hides the var.
		switch(criteria.getUsableForType()) {
		case DynamicVarCriteria.USABLE_FOR_EVENTS_TRIGGERING:
			return useInEvent;
		case DynamicVarCriteria.USABLE_FOR_IF_STATEMENTS:
			return useInIfStatement;
		case DynamicVarCriteria.USABLE_FOR_TEXT_REPLACEMENT:
			return useInText;
		}
		return false;
	}
	
	public Object getCurrentState(String pageId, GridLocation buttonIndex, boolean initialState, LocalStates localStates) {
		
		// Button state needs both a page and a grid location. A null or blank page, or a null
		// index, returns an explanatory string instead of a state.
		if (id.equalsIgnoreCase("btnState")) {
			if (pageId!=null && pageId.isBlank()==false && buttonIndex!=null) {
				boolean currentState = StateStore.getInstance().checkBoolState(pageId, buttonIndex, initialState);
				// For ButtonStateVar the choices hold "On", so a String is returned; vars without
				// "On" in their choices get a Boolean.
				if (choices.contains("On")) { //$NON-NLS-1$
					return currentState ? "On" : "Off"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return currentState;
				}
			} else {
				return "The button index is not available in global Events."; //$NON-NLS-1$
			}
		} else if (id.equalsIgnoreCase("systemName")) { //$NON-NLS-1$
			return System.getProperty("os.name"); //$NON-NLS-1$
		} else if (id.equalsIgnoreCase("isProcessActive")) { //$NON-NLS-1$
			// This branch returns the literal id text rather than a computed value.
			return "isProcessActive"; //$NON-NLS-1$
		} else if (id.equalsIgnoreCase("systemVersion")) { //$NON-NLS-1$
			return System.getProperty("os.version"); //$NON-NLS-1$
		} else if (id.equalsIgnoreCase("userDir")) { //$NON-NLS-1$
			return System.getProperty("user.dir"); //$NON-NLS-1$
		} else if (id.equalsIgnoreCase("userHome")) { //$NON-NLS-1$
			return System.getProperty("user.home"); //$NON-NLS-1$
		} else if (id.equalsIgnoreCase("userName")) { //$NON-NLS-1$
			return System.getProperty("user.name"); //$NON-NLS-1$
		} else if (id.equalsIgnoreCase("datetime_time24h")) { //$NON-NLS-1$
			// Each time branch reads the clock on every call, in the system default zone. At
			// 14:05:09, for example, this gives "14:05:09", "hh:mm a" gives "02:05 PM", "H" gives
			// "14", and at 09:03:07 "m" gives "3" while "mm" gives "03".
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_time12h")) { //$NON-NLS-1$
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("hh:mm a"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_hour")) { //$NON-NLS-1$
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("H"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_hour_2digits")) { //$NON-NLS-1$
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_minute")) { //$NON-NLS-1$
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("m"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_minute_2digits")) { //$NON-NLS-1$
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("mm"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_second")) { //$NON-NLS-1$
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("s"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_second_2digits")) { //$NON-NLS-1$
			ZonedDateTime date = ZonedDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ss"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("Time.current_ms_since_unix_epoch")) { //$NON-NLS-1$
			// Returns a Long rather than a String, unlike the date branches around it.
			return System.currentTimeMillis();
		} else if (id.equalsIgnoreCase("datetime_current_day_of_week")) { //$NON-NLS-1$
			// The date patterns follow the default locale. For 1 February: "E" gives the short day
			// name, "d" gives "1", "D" gives "32", "Q" gives "1" and "M" gives "2".
			LocalDate date = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_day_of_month")) { //$NON-NLS-1$
			LocalDate date = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_day_of_year")) { //$NON-NLS-1$
			LocalDate date = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("D"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_quarter_of_the_year")) { //$NON-NLS-1$
			LocalDate date = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("Q"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_week_of_the_year")) { //$NON-NLS-1$
			LocalDate date = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("w"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_month")) { //$NON-NLS-1$
			LocalDate date = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (id.equalsIgnoreCase("datetime_current_year")) { //$NON-NLS-1$
			LocalDate date = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy"); //$NON-NLS-1$
			return date.format(formatter);
		} else if (code.startsWith("$local{")) { //$NON-NLS-1$
			if (localStates==null) {
				return "No state found..."; //$NON-NLS-1$
			}
			String state = localStates.get(code);
			if (state!=null) {
				return state;
			}
			return "No state found..."; //$NON-NLS-1$
		} else if (id.startsWith("twitch_chat_message_")) { //$NON-NLS-1$
			try {
				// The index comes from the id suffix, so "twitch_chat_message_3" gives 3. A
				// non-numeric suffix throws and ends in the catch with the sentinel. replace
				// strips every occurrence of the prefix, not only the leading one.
				int index = Integer.parseInt(id.replace("twitch_chat_message_", "")); //$NON-NLS-1$ //$NON-NLS-2$
				TwitchIncomingChatMessage twitchMessage = TwitchApi.getChatMessage(index);
				if (twitchMessage==null) {
					return "No state found..."; //$NON-NLS-1$
				}
				return twitchMessage.getMessage();
			} catch (Exception e) {
				return "No state found..."; //$NON-NLS-1$
			}
		} else if (id.startsWith("twitch_chat_sender_")) { //$NON-NLS-1$
			try {
				int index = Integer.parseInt(id.replace("twitch_chat_sender_", "")); //$NON-NLS-1$ //$NON-NLS-2$
				TwitchIncomingChatMessage twitchMessage = TwitchApi.getChatMessage(index);
				if (twitchMessage==null) {
					return "No state found..."; //$NON-NLS-1$
				}
				return twitchMessage.getSender();
			} catch (Exception e) {
				return "No state found..."; //$NON-NLS-1$
			}
		} else if (id.endsWith("_br_hue")) { //$NON-NLS-1$
			try {
				// The suffix is stripped to get the source id, so "abc_br_hue" looks up "abc".
				// Lights and rooms are both resolved through getSourceFromIdV2 with 0.
				String lightId = id.replace("_br_hue", ""); //$NON-NLS-1$ //$NON-NLS-2$
				HueSource src = PhilipsHueApi.getSourceFromIdV2(lightId, 0);
				if (src==null) {
					return "No state found..."; //$NON-NLS-1$
				}
				// Brightness is turned into a String by concatenation, so callers always receive
				// text here.
				return ""+src.getBrightness(); //$NON-NLS-1$
			} catch (Exception e) {
				return "No state found..."; //$NON-NLS-1$
			}
		} else if (id.endsWith("_oo_hue")) { //$NON-NLS-1$
			try {
				String lightId = id.replace("_oo_hue", ""); //$NON-NLS-1$ //$NON-NLS-2$
				HueSource src = PhilipsHueApi.getSourceFromIdV2(lightId, 0);
				if (src==null) {
					return "No state found..."; //$NON-NLS-1$
				}
				return src.isOn() ? "On" : "Off"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				return "No state found..."; //$NON-NLS-1$
			}
		} else if (id.endsWith("_oo_room_hue")) { //$NON-NLS-1$
			try {
				String roomId = id.replace("_oo_room_hue", ""); //$NON-NLS-1$ //$NON-NLS-2$
				HueSource src = PhilipsHueApi.getSourceFromIdV2(roomId, 0);
				if (src==null) {
					return "No state found..."; //$NON-NLS-1$
				}
				return src.isOn() ? "On" : "Off"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				return "No state found..."; //$NON-NLS-1$
			}
		} else if (id.endsWith("_lux_sensor_hue")) { //$NON-NLS-1$
			try {
				String sensorId = id.replace("_lux_sensor_hue", ""); //$NON-NLS-1$ //$NON-NLS-2$
				// Sensors come from PhilipsHueApiV2, unlike lights and rooms; any exception from
				// the lookup ends in the sentinel.
				HueSensor sensor = PhilipsHueApiV2.getSensor(sensorId);
				if (sensor==null) {
					return "No state found..."; //$NON-NLS-1$
				}
				return ""+sensor.getCurrentLightLevel(); //$NON-NLS-1$
			} catch (Exception e) {
				return "No state found..."; //$NON-NLS-1$
			}
		} else if (id.endsWith("_temp_sensor_hue")) { //$NON-NLS-1$
			try {
				String sensorId = id.replace("_temp_sensor_hue", ""); //$NON-NLS-1$ //$NON-NLS-2$
				HueSensor sensor = PhilipsHueApiV2.getSensor(sensorId);
				if (sensor==null) {
					return "No state found..."; //$NON-NLS-1$
				}
				return ""+sensor.getCurrentTemp(); //$NON-NLS-1$
			} catch (Exception e) {
				return "No state found..."; //$NON-NLS-1$
			}
		}
		
		// The generic fallback starts with the StateStore string state keyed by id.
		Object result = StateStore.getInstance().getStringState(id);
		
		// StateAwarenessManager is consulted only when the store returns null or the "No state
		// found..." sentinel.
		if (result==null || "No state found...".equalsIgnoreCase((String)result)) { //$NON-NLS-1$
			StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(id);
			
			if (state!=null) {
				// The Photoshop tool id is turned into a display name and returned at once,
				// skipping the boolean fallback below.
				if (id.equalsIgnoreCase("ps_current_tool")) { //$NON-NLS-1$
					result = PhotoshopTool.getToolPrettyNameFromId((String)state.get());
					return result;
				} else {
					result = state.get();
				}
			}
		}
		
		// As a last resort the value is read as a button boolean state, which needs a button
		// location; without one the unresolved result is kept. When the choices lack "On", the
		// error is logged and the unresolved result, null or the sentinel, is returned.
		if (buttonIndex!=null && (result==null||(result instanceof String&&"No state found...".equalsIgnoreCase((String)result)))) { //$NON-NLS-1$
			try {
				boolean currentState = StateStore.getInstance().checkBoolState(pageId, buttonIndex, initialState);
				if (choices.contains("On")) { //$NON-NLS-1$
					result = currentState ? "On" : "Off"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					Logger.get().logError("State System", "Could not parse id " + id + " correctly, needs to be checked.");
					// Any exception is swallowed so the earlier result is kept.
					return result;
				}
			} catch (Exception e) {
				// Keep processing
			}
		}

		// The result may be a String, a Boolean, a Long, or whatever object a StateAwareness
		// holds.
		return result;
	}

	/**
	 * Same fields and formatter as Builder.fromState, except that the var is also excluded from
	 * events.
	 */
	public static DynamicVar fromStateObject(StateInfo state) {
		return new DynamicVar.Builder()
				.id(state.id)
				.name(state.prettyName)
				.code(state.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(state.code,state.id))
				.excludeFromEvents()
				.build();
	}
}
