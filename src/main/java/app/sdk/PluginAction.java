/*
 * Models one plugin-defined action or connector. parse builds it from an entry in the plugin's
 * definition, toJson and fromJsonString save and restore it, and the layout methods turn its
 * format strings into rows of JavaFX controls that edit the values list in place. What running it
 * does depends on the type: execute actions put values into a command line and start a process,
 * communicate actions post messages on PubSub and can wait for a reply value, and connectors
 * forward scaled slider or dial positions. The data list holds the plugin's definitions (defaults,
 * choices, limits, extensions) and the values list holds the current settings, paired by
 * case-insensitive id. Each instance registers with PubSub when it is constructed and leaves it
 * through cleanUp.
 */
package app.sdk;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.localevents.StateAwareChangeChoiceListEvent;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.os.macos.AppleFunctions;
import app.sdk.localmessages.PluginActionDataChangeMessage;
import app.section.values.stages.ValueSelectorStage;
import app.upgrades.UpgradeApi;
import app.utils.AsyncStreamProcessing;
import app.utils.ColorUtil;
import app.utils.Json;
import app.utils.LanguageUtil;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.converter.LongStringConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseAction, which supplies the fallback layout, the errorLabel field, the range start
 * and end, the key-based updateData overload and the base validity checks used below.
 */
public class PluginAction extends BaseAction {
	public static final String TYPE = "PLUGIN_ACTION";

	private static final long serialVersionUID = 1978468564323434L;

	/**
	 * Values of the type field; parse maps "execute" and "communicate", and a missing type on a
	 * connector, to these numbers, and toJson stores the number itself.
	 */
	public static final int TYPE_EXECUTE = 1;
	public static final int TYPE_COMMUNICATE = 2;
	public static final int TYPE_CONNECTOR = 3;

	/**
	 * Values of executionType; they only change how doAction runs a command on macOS. parse maps
	 * "Bash" and "AppleScript" to them, and any other text keeps the default.
	 */
	public static final int EXECUTION_TYPE_DEFAULT = 0;
	public static final int EXECUTION_TYPE_APPLESCRIPT = 1;
	public static final int EXECUTION_TYPE_BASH = 2;

	private static final String TYPE_LINES_FOR_ACTION = "action";
	private static final String TYPE_LINES_FOR_ONHOLD = "onhold";
	/**
	 * Put in front of every line format by processLineSetupFor, and used by getActionLayout to
	 * split inlineFormatMultiline back into separate rows.
	 */
	private static final String LINES_DATA_BREAK = "-=TPBreak=-";
	/**
	 * Short keys of the saved JSON written by toJson and read by fromJsonString; renaming one
	 * means earlier saved actions lose that field when they are loaded.
	 */
	private static final String KEY_ID = "kID";
	private static final String KEY_PLUGIN_ID = "kPID";
	private static final String KEY_NAME = "kName";
	private static final String KEY_DESCRIPTION = "kDesc";
	private static final String KEY_PREFIX = "kPrefix";
	private static final String KEY_CMD = "kCmd";
	private static final String KEY_TRY_INLINE = "kInline";
	private static final String KEY_STATIC = "kStatic";
	private static final String KEY_PLUGIN_ACTION_TYPE = "kPlugType";
	private static final String KEY_DATA = "kData";
	private static final String KEY_VALUES = "kVals";
	private static final String KEY_COLOR_LIGHT = "kcL";
	private static final String KEY_COLOR_DARK = "kcD";
	private static final String KEY_INLINE_FORMAT = "kFormat";
	private static final String KEY_INLINE_FORMAT_ONHOLD = "kFormatOH";
	private static final String KEY_EXECUTION_TYPE = "kET";
	private static final String KEY_HAS_HOLD_FUNCTIONALITY = "kHHF";
	private static final String KEY_SHORT_CONNECTOR_ID = "ksci";
	/**
	 * These three keys are only read by fromJsonString and are never written by toJson; when lines
	 * data is present, setActionLinesData rebuilds the same values anyway.
	 */
	private static final String KEY_FORMAT_MULTI_LINE = "kfm";
	private static final String KEY_SUGGESTION_LINE_INDENT = "ksLI";
	private static final String KEY_SUGGESTION_FIRST_LINE_ITEM_LABEL_WIDTH = "ksLILW";
	private static final String KEY_ACTION_MULTILINE_DATA = "kmald";
	private static final String KEY_ONHOLD_MULTILINE_DATA = "kmold";
	private static final String KEY_PARENT_ICON_PATH = "kpip";
	private static final String KEY_CONNECTOR_TYPES_SUPPORTED = "kCTS";

	private String id;
	/**
	 * Gets a new value for every instance, restored ones included, so it tells apart several
	 * placed copies of the same plugin action; it tags listChange messages and filters incoming
	 * choice-list and data-change events.
	 */
	private String localId = Api.getUniqueId(); //id to differentiate plugin instances
	private String pluginId;
	private String name;
	private String description;
	private String prefix;
	private String cmd;
	private String inlineFormat;
	private String inlineFormatOnHold;
	/**
	 * Holds every line format of the chosen language, each behind LINES_DATA_BREAK; set by
	 * processLineSetupFor or read from KEY_FORMAT_MULTI_LINE.
	 */
	private String inlineFormatMultiline;
	private String inlineOnholdFormatMultiline;
	private int type;
	private int executionType = EXECUTION_TYPE_DEFAULT;
	private boolean tryInline;
	/**
	 * Definitions come from the plugin and values hold the user's setting for each one; the two
	 * lists are paired only by case-insensitive id, never by position.
	 */
	private ArrayList<PluginActionData> data = new ArrayList<PluginActionData>();
	private ArrayList<PluginActionValue> values = new ArrayList<PluginActionValue>();
	private boolean isStaticAction = false;
	private boolean hasHoldFunctionality = false;

	/**
	 * -1 means the plugin gave no suggestion; the width is applied to the first segment of a row
	 * and the indentation becomes the left padding of a row's first label.
	 */
	private int suggestionFirstLineItemLabelWidth = -1;
	private int suggestionLineIndentation = -1;
	private int suggestionOnholdFirstLineItemLabelWidth = -1;
	private int suggestionOnholdLineIndentation = -1;

	private Color colorLight = ColorUtil.ACTION_PLUGIN;
	private Color colorDark = ColorUtil.ACTION_PLUGIN_DARK;

	/**
	 * Only used for connectors; it is kept in step with the Sdk mapping from the long id that
	 * getSliderConnectorId builds.
	 */
	private String shortConnectorId = "";

	/**
	 * Choice boxes of the layout built last; each layout method clears it first, so
	 * OnChoiceListUpdate only refills controls of the current layout.
	 */
	private ArrayList<ComboBox<String>> choiceControls = new ArrayList<>();

	/**
	 * Raw JSON array text of the plugin's lines definition, one object per language; it is saved
	 * as-is and parsed again by constructLinesFor each time it is set.
	 */
	private String actionLinesData = "";
	private String onholdLinesData = "";
	
	private int parentCategory = -1;
	private String parentCategoryIcon = "";
	
	/**
	 * Comma-terminated list such as "slider,dial," as built by parse; an empty string counts as
	 * slider-only.
	 */
	private String supportedConnectorTypes = "";

	/**
	 * The selector created by the last createValueSelector call; showStateMenu writes the chosen
	 * state's name into it.
	 */
	private DropDownMultiLevel stateControl = null;

	public PluginAction() {
		PubSub.get().register(this);
	}

	@Override
	public void cleanUp() {
		PubSub.get().unregister(this);
	}

	/**
	 * Booleans are written as the strings "true" and "false" and colors as packed ARGB ints from
	 * getRGB, which is the form fromJsonString reads back. Null data entries are skipped, and the
	 * lines definitions are stored raw instead of the multiline formats derived from them.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);

		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_ID, id);
		jsonObject.put(KEY_PLUGIN_ID, pluginId);
		jsonObject.put(KEY_NAME, name);
		jsonObject.put(KEY_DESCRIPTION, description);
		// Only connectors carry the short id; for other types the key is absent, and
		// fromJsonString only reads it back for connectors.
		if (type == TYPE_CONNECTOR) {
			jsonObject.put(KEY_SHORT_CONNECTOR_ID, this.shortConnectorId);
		}
		jsonObject.put(KEY_PREFIX, prefix);
		jsonObject.put(KEY_CMD, cmd);
		jsonObject.put(KEY_INLINE_FORMAT, inlineFormat);
		jsonObject.put(KEY_INLINE_FORMAT_ONHOLD, inlineFormatOnHold);
		jsonObject.put(KEY_TRY_INLINE, tryInline ? "true" : "false");
		jsonObject.put(KEY_STATIC, isStaticAction ? "true" : "false");
		jsonObject.put(KEY_HAS_HOLD_FUNCTIONALITY, hasHoldFunctionality ? "true" : "false");
		jsonObject.put(KEY_EXECUTION_TYPE, executionType);

		jsonObject.put(KEY_PLUGIN_ACTION_TYPE, type);

		JSONArray dataArray = new JSONArray();
		for (PluginActionData pluginActionData : data) {
			if (pluginActionData != null) {
				dataArray.put(pluginActionData.toJson());
			}
		}
		jsonObject.put(KEY_DATA, dataArray);

		JSONArray valueArray = new JSONArray();
		for (PluginActionValue pluginActionValue : values) {
			valueArray.put(pluginActionValue.toJson());
		}
		jsonObject.put(KEY_VALUES, valueArray);

		jsonObject.put(KEY_COLOR_LIGHT, colorLight.getRGB());
		jsonObject.put(KEY_COLOR_DARK, colorDark.getRGB());

		jsonObject.put(KEY_ACTION_MULTILINE_DATA, actionLinesData);
		jsonObject.put(KEY_ONHOLD_MULTILINE_DATA, onholdLinesData);

		jsonObject.put(KEY_PARENT_ICON_PATH, parentCategoryIcon);
		jsonObject.put(KEY_CONNECTOR_TYPES_SUPPORTED, this.supportedConnectorTypes);
		
		return jsonObject;
	}

	/**
	 * A field is overwritten only when its key is present, so missing keys keep the field
	 * initialiser defaults. Data and values are appended to the lists already held, so on an
	 * instance that has entries the old ones stay too. Connector short ids and lines data are
	 * resolved at the end, because both depend on fields read before them.
	 */
	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_ID)) {
			this.id = jsonObject.getString(KEY_ID);
		}
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}

		if (jsonObject.has(KEY_PLUGIN_ID)) {
			this.pluginId = jsonObject.getString(KEY_PLUGIN_ID);
		}
		if (jsonObject.has(KEY_NAME)) {
			this.name = LanguageUtil.getTranslatedNameFromJson(jsonObject, KEY_NAME);
		}
		if (jsonObject.has(KEY_DESCRIPTION)) {
			this.description = LanguageUtil.getTranslatedNameFromJson(jsonObject, KEY_DESCRIPTION);
		}
		if (jsonObject.has(KEY_PREFIX)) {
			this.prefix = jsonObject.getString(KEY_PREFIX);
		}
		if(jsonObject.has(KEY_PARENT_ICON_PATH)) {
			parentCategoryIcon = jsonObject.getString(KEY_PARENT_ICON_PATH);
		}
		if (jsonObject.has(KEY_CMD)) {
			this.cmd = jsonObject.getString(KEY_CMD);
		}
		if (jsonObject.has(KEY_INLINE_FORMAT)) {
			this.inlineFormat = LanguageUtil.getTranslatedNameFromJson(jsonObject, KEY_INLINE_FORMAT);
		}
		// When lines data follows further down, setActionLinesData overwrites this value and the
		// suggestion settings read just below.
		if (jsonObject.has(KEY_FORMAT_MULTI_LINE)) {
			this.inlineFormatMultiline = LanguageUtil.getTranslatedNameFromJson(jsonObject, KEY_FORMAT_MULTI_LINE);
		}
		if (jsonObject.has(KEY_INLINE_FORMAT_ONHOLD)) {
			this.inlineFormatOnHold = LanguageUtil.getTranslatedNameFromJson(jsonObject, KEY_INLINE_FORMAT_ONHOLD);
		}
		// These flags were written as strings by toJson; any text other than "true", ignoring
		// case, reads as false.
		if (jsonObject.has(KEY_TRY_INLINE)) {
			String val = jsonObject.getString(KEY_TRY_INLINE);
			this.tryInline = val.equalsIgnoreCase("true");
		}
		if (jsonObject.has(KEY_STATIC)) {
			String val = jsonObject.getString(KEY_STATIC);
			this.isStaticAction = val.equalsIgnoreCase("true");
		}
		if (jsonObject.has(KEY_HAS_HOLD_FUNCTIONALITY)) {
			String val = jsonObject.getString(KEY_HAS_HOLD_FUNCTIONALITY);
			this.hasHoldFunctionality = val.equalsIgnoreCase("true");
		}
		if (jsonObject.has(KEY_PLUGIN_ACTION_TYPE)) {
			this.type = jsonObject.getInt(KEY_PLUGIN_ACTION_TYPE);
		}
		if (jsonObject.has(KEY_EXECUTION_TYPE)) {
			this.executionType = jsonObject.getInt(KEY_EXECUTION_TYPE);
		}
		if (jsonObject.has(KEY_SUGGESTION_LINE_INDENT)) {
			this.suggestionLineIndentation = jsonObject.getInt(KEY_SUGGESTION_LINE_INDENT);
		}
		if (jsonObject.has(KEY_SUGGESTION_FIRST_LINE_ITEM_LABEL_WIDTH)) {
			this.suggestionFirstLineItemLabelWidth = jsonObject.getInt(KEY_SUGGESTION_FIRST_LINE_ITEM_LABEL_WIDTH);
		}
		// Definitions that fail to build are logged and skipped, so the data list can end up
		// shorter than the saved array.
		if (jsonObject.has(KEY_DATA)) {
			JSONArray dataArray = jsonObject.getJSONArray(KEY_DATA);
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject padJson = dataArray.getJSONObject(i);
				if (padJson != null) {
					PluginActionData pad = PluginActionData.createDataObject(padJson);
					if (pad != null) {
						this.data.add(pad);
					} else {
						Logger.get().forceLogging("Actions", "Plugin Action data created is null: " + this.name + " -> " + padJson.toString());
					}
				} else {
					Logger.get().forceLogging("Actions", "Plugin Action data json is null: " + this.name);
				}
			}
		}
		if (jsonObject.has(KEY_VALUES)) {
			JSONArray valueArray = jsonObject.getJSONArray(KEY_VALUES);
			for (int i = 0; i < valueArray.length(); i++) {
				this.values.add(PluginActionValue.createFromJson(valueArray.getJSONObject(i)));
			}
		}
		if (jsonObject.has(KEY_COLOR_LIGHT)) {
			// new Color(val, true) keeps the alpha byte that getRGB packed into the int, so
			// 0x80FF0000 comes back as a red with alpha 128.
			int val = jsonObject.getInt(KEY_COLOR_LIGHT);
			this.colorLight = new Color(val, true);
		}
		if (jsonObject.has(KEY_COLOR_DARK)) {
			int val = jsonObject.getInt(KEY_COLOR_DARK);
			this.colorDark = new Color(val, true);
		}
		if (jsonObject.has(KEY_STATIC)) {
			String val = jsonObject.getString(KEY_STATIC);
			this.isStaticAction = val.equalsIgnoreCase("true");
		}
		// A missing key gives an empty string, which isSliderSupported treats as slider-only and
		// isDialSupported as unsupported.
		this.supportedConnectorTypes = jsonObject.optString(KEY_CONNECTOR_TYPES_SUPPORTED, "");

        // This runs after values are loaded because the long connector id embeds every value. With
        // a stored short id, the pair is registered with Sdk; otherwise Sdk is asked for the short
        // id it already holds for that long id.
        if (type == TYPE_CONNECTOR) {
		    this.shortConnectorId = jsonObject.optString(KEY_SHORT_CONNECTOR_ID);
            if (!this.shortConnectorId.isBlank()) {
                Sdk.get().updateShortId(this.pluginId, this.shortConnectorId, this.getSliderConnectorId());
            } else {
                //we read the long id value, and get back the short id that should exist for the current connector id
                this.shortConnectorId = Sdk.get().getShortId(this.pluginId, this.getSliderConnectorId());
            }
        }

        // Called last so the multiline formats and suggestion settings rebuilt from the raw lines
        // replace those read earlier; empty strings leave them as they are.
        setActionLinesData(jsonObject.optString(KEY_ACTION_MULTILINE_DATA, ""));
        setOnholdLinesData(jsonObject.optString(KEY_ONHOLD_MULTILINE_DATA, ""));
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Only communicate actions with hold support send anything: the plugin gets a button-down
	 * message with the action id and current values, and doButtonUp sends the matching up message.
	 */
	@Override
	public void doButtonDown() {
		if (this.type == TYPE_COMMUNICATE && hasHoldFunctionality) {
			Logger.get().log("Plugin Instance", "Down event for " + pluginId);
			PluginOutgoingMessage msg = new PluginOutgoingMessage();
			msg.setTypeButtonDown();
			msg.setPluginId(pluginId);
			msg.setActionId(id);
			msg.setValues(this.values);
			PubSub.get().post(msg);
		}
	}

	@Override
	public void doButtonUp() {
		if (this.type == TYPE_COMMUNICATE && hasHoldFunctionality) {
			Logger.get().log("Plugin Instance", "Up event for " + pluginId);
			PluginOutgoingMessage msg = new PluginOutgoingMessage();
			msg.setTypeButtonUp();
			msg.setPluginId(pluginId);
			msg.setActionId(id);
			msg.setValues(this.values);
			PubSub.get().post(msg);
		}
	}

	/**
	 * Also decides whether parse reads the formatOnHold text from the definition.
	 */
	@Override
	public boolean isOnHoldReady () {
		return this.hasHoldFunctionality;
	}

    /**
     * Every type except connectors can be used as a button action.
     */
    public boolean isButtonReady() {
        if( this.type != TYPE_CONNECTOR )
        	return true;
        return false;
    }

    /**
     * Example: "slider,dial," supports both, and "dial," supports only the dial. An empty list
     * supports the slider here, while isDialSupported needs an explicit "dial,". The trailing
     * comma is part of the match, so the string must have the form parse builds.
     */
    public boolean isSliderSupported() {
	    if( this.type != TYPE_CONNECTOR)
	    	return false;
		if (this.supportedConnectorTypes.isBlank()) {
			return true;
		}
	    return this.supportedConnectorTypes.contains("slider,");
    }
	
	public boolean isDialSupported() {
		if( this.type != TYPE_CONNECTOR)
			return false;
		return this.supportedConnectorTypes.contains("dial,");
	}
	
	/**
	 * Refuses to run without a Pro session and for connectors, then acts on the type. The
	 * communicate path can block the calling thread for up to five seconds while it waits for a
	 * reply value.
	 */
	@Override
	public void doAction(LocalStates localStates) {
        if (!MultiConnectionManager.get().hasProThisSession()) {
            Logger.get().logError("Plugin Instance", "Could not run the plugin action with the free base version of Touch Portal. To be able to use the plugins you need the Pro Upgrade.");
            UpgradeApi.showActionNotExecutedBecauseNoPro(new String[] { getName() });
            return;
        }

        if (this.type == TYPE_CONNECTOR) {
            Logger.get().logError("Plugin Instance", "Connectors should not be used as an action");
            return;
        }

		switch (this.type) {
		case TYPE_EXECUTE:
			// execute
			if (cmd == null || cmd.isEmpty()) {
				Logger.get().logError("Plugin Instance", "Trying to execute an command line action but no cmd value is given.");
				return;
			}
			// Example: cmd "run {$file$} --fast" with a value id file holding "a.txt" becomes "run
			// a.txt --fast". Each value's text first has state placeholders replaced using
			// localStates, and a value whose placeholder is absent leaves the command unchanged.
			String resultCmd = cmd;
			if (values != null) {
				for (PluginActionValue pluginActionValue : values) {
					String transcribedValue = (String) pluginActionValue.getValue();
					transcribedValue = StateStore.formatWithStateReplacement(transcribedValue, localStates);
					resultCmd = resultCmd.replace("{$" + pluginActionValue.getId() + "$}", transcribedValue);
				}
			}
			// Replaced after the values, so a value that contains this token is expanded as well;
			// the plugins directory gets a trailing separator.
			resultCmd = resultCmd.replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);
			try {
				Logger.get().log("Plugin Instance", "Executing: " + resultCmd);
				// On Windows the whole string goes to Runtime.exec, which splits it on whitespace
				// without treating quotes specially. Both output streams are handed to
				// AsyncStreamProcessing threads so the process output reaches the log.
				if (OSUtils.isWindowsOs()) {
					Process p = Runtime.getRuntime().exec(resultCmd);
					AsyncStreamProcessing t3 = new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Plugin Instance");
					t3.start();
					AsyncStreamProcessing t4 = new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "Plugin Instance");
					t4.start();
				}
				// On macOS, executionType picks how the trimmed command runs: as AppleScript, as
				// the single argument to /bin/bash, or through /usr/bin/open. On a system that is
				// neither Windows nor macOS, neither branch runs and nothing is started.
				if (OSUtils.isMacOs()) {
					switch (this.executionType) {
					case EXECUTION_TYPE_APPLESCRIPT:
						AppleFunctions.runAppleScript(resultCmd.trim());
						break;
					case EXECUTION_TYPE_BASH:
						String[] commands = new String[]{"/bin/bash", resultCmd.trim()};
						Process process = Runtime.getRuntime().exec(commands, null);
						AsyncStreamProcessing t = new AsyncStreamProcessing(process.getErrorStream(), "ERROR", "Plugin Instance");
						t.start();
						AsyncStreamProcessing t2 = new AsyncStreamProcessing(process.getInputStream(), "LOG  ", "Plugin Instance");
						t2.start();
						break;
					case EXECUTION_TYPE_DEFAULT:
					default:
						String[] command = new String[]{"/usr/bin/open", resultCmd.trim()};
						Process p = Runtime.getRuntime().exec(command, null);
						AsyncStreamProcessing t3 = new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Plugin Instance");
						t3.start();
						AsyncStreamProcessing t4 = new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "Plugin Instance");
						t4.start();
						break;
					}
				}

			} catch (IOException e1) {
				Logger.get().logError("Plugin Instance", "Trying to execute an command line action but fails: " + resultCmd);
			}
			break;
		case TYPE_COMMUNICATE:
			// send message to plugin
			if (hasValueStoreDataPart()) {
				PluginOutgoingMessageWithCallback msg = new PluginOutgoingMessageWithCallback();
				msg.setPluginId(pluginId);
				msg.setActionId(this.id);
				msg.processValues( values, localStates );
				PubSub.get().post(msg);

				String uuid = msg.getUniqueRefId().toString();

				// Example: started at time t, the loop checks at about t, t+100 ms and so on, and
				// stops at the first check after t+5000 ms, roughly 50 rounds.
				long startTime = System.currentTimeMillis();
				long timeOutTime = startTime + 5000; // max wait time of 5 seconds

				while (true) {
					String returnedValue = Sdk.get().getPluginById(pluginId).getCallbackValueByUuid(uuid);
					if (returnedValue != null) {
						// The reply is stored under the target named by the first valueStore
						// value: ids containing "$local{" go into the local states, and any other
						// id updates a global state.
						for (PluginActionValue val : values) {
							if (val.getType().equalsIgnoreCase("valueStore")) {
								String id = (String) val.getValue();
								if (id.contains("$local{")) {
									// local var
									if (null == localStates)
										localStates = new LocalStates();
									localStates.set(id, returnedValue);
								} else {
									// global var
									StateAwarenessManager.getInstance().updateState(id, returnedValue);

								}
								return;
							}
						}
						Logger.get().logError("Plugin Instance", "Executed plugin action, received callback value but no Value found to store it.");
						return;
					}
					if (System.currentTimeMillis() > timeOutTime) {
						Logger.get().logError("Plugin Instance", "Executed plugin action but timeout waiting for return value.");
						return;
					}
					Tools.sleep(100);
				}
			}

            {
                PluginOutgoingMessage msg = new PluginOutgoingMessage();
                msg.setPluginId(pluginId);
                msg.setActionId(this.id);
                msg.processValues(values, localStates);
                PubSub.get().post(msg);
            }
			break;

		default:
			break;
		}
	}

	/**
	 * True when any value has the type valueStore, ignoring case; doAction uses it to choose the
	 * waiting path.
	 */
	private boolean hasValueStoreDataPart() {
		for (PluginActionValue entity : this.getValues()) {
			if (entity.getType().equalsIgnoreCase("valueStore")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forwards the raw integer to the plugin together with the current values, and records it as
	 * the connector state under the long slider id; for non-slider actions it only logs.
	 */
	@Override
    public void processConnectorValue( int value ) {
        if( isSliderSupported() ) {
            PluginOutgoingMessage msg = new PluginOutgoingMessage();
            msg.setConnectorChange();
            msg.setConnectorValue(value);
            msg.setPluginId(pluginId);
            msg.setActionId(this.id);
            msg.setValues(values);
            PubSub.get().post(msg);
			StateAwarenessManager.getInstance().setConnectorState(getSliderConnectorId(), value, true);
        } else {
            Logger.get().logError("Plugin Instance", "Actions should not be used as an connector");
        }
    }
	
	/**
	 * Counts the characters after the first dot, so "10.25" gives 2 and "3" gives 0; used to keep
	 * the precision typed into the bounds.
	 */
	private int countDecimalPlaces(String nrString) {
		if(nrString.contains(".")) {
			String[] parts = nrString.split("\\.");
			return parts[1].trim().length();
		}
		return 0;
	}

	/**
	 * A dial value goes out as a decimal with the current values, and the connector state is
	 * stored under the dial id; the precision only shapes the text printed to standard error.
	 */
	@Override
	public void processDialValue(double value, int precision) {
		if (isDialSupported()) {
			String formatted = String.format(Locale.ROOT, "%." + precision + "f" , value);

			System.err.println("From Device Connector Value: " + formatted);

			PluginOutgoingMessage msg = new PluginOutgoingMessage();
			msg.setConnectorChange();
			msg.setConnectorDecimalValue(value);
			msg.setPluginId(pluginId);
			msg.setActionId(this.id);
			msg.setValues(values);
			PubSub.get().post(msg);

			StateAwarenessManager.getInstance().setConnectorState(getDialConnectorId(), value, true);

		} else {
			Logger.get().logError("Plugin Instance", "Actions should not be used as an connector or incompatible connector type found...");
		}
	}


    /**
     * Maps a slider position given in percent onto the range set by the lowerbound and upperbound
     * values, starting from the inherited range start and end. Types are compared ignoring case,
     * so "lowerBound" values count. Bounds that fail to parse are skipped and keep the previous
     * limit.
     */
    @Override
    public void processConnectorValue( double  value ) {
        if( isSliderSupported() ) {
            double low = getRangeStart();
            double high = getRangeEnd();

			int decimalCount = 0;
            for( PluginActionValue v : getValues()) {
                if( v.getType().equalsIgnoreCase("lowerbound")) {
                    try {
                        low = Double.parseDouble((String) v.getValue());
						int result = countDecimalPlaces((String) v.getValue());

						if(result > decimalCount) {
							decimalCount = result;
						}
                    } catch (Exception e) {
                        //Do nothing
                    }
                }
                if( v.getType().equalsIgnoreCase("upperbound")) {
                    try {
                        high = Double.parseDouble((String) v.getValue());
						int result = countDecimalPlaces((String) v.getValue());

						if(result > decimalCount) {
							decimalCount = result;
						}
                    } catch (Exception e) {
                        //Do nothing
                    }
                }
            }

            // An empty or inverted range is replaced by 0 to 100, where a position maps onto
            // itself: 37.5 gives 37.5 and is sent as 37.
            if(high <= low) {
                low = 0;
                high = 100;
            }

            // Example: bounds "0.5" and "10.25" give decimalCount 2; position 50 yields 0.5 + 9.75
            // * 0.01 * 50 = 5.375, which is clamped into the range and sent as (int)(5.375 * 100)
            // = 537.
            double resultValue = low + (((high-low) * 0.01) * value);
            resultValue = Math.max(low, resultValue);
            resultValue = Math.min(high, resultValue);

            PluginOutgoingMessage msg = new PluginOutgoingMessage();
            msg.setConnectorChange();
            if(decimalCount > 0) {
                msg.setConnectorValue( (int) (resultValue * Math.pow(10, decimalCount)));
            } else {
                msg.setConnectorValue((int) resultValue);
            }
            msg.setPluginId(pluginId);
            msg.setActionId(this.id);
            msg.setValues(values);
            PubSub.get().post(msg);

			// The stored connector state is the raw position as an integer, not the scaled value
			// sent to the plugin.
			StateAwarenessManager.getInstance().setConnectorState(getSliderConnectorId(), (int)value, true);
        } else {
            Logger.get().logError("Plugin Instance", "Actions should not be used as an connector");
        }
    }

    /**
     * Builds "pc_" + pluginId + "_" + id followed by "|id=value" for each value in list order;
     * with pluginId "p1", id "vol" and values dev=A and step=5 this gives
     * "pc_p1_vol|dev=A|step=5". Any change to a value gives a different id, and this id is the key
     * fromJsonString hands to Sdk.
     */
    @Override
	public String getSliderConnectorId() {
		String connectorId = "pc_" + pluginId + "_" + this.id;
		for (PluginActionValue val : this.values) {
			connectorId = connectorId + "|" + val.getId() + "=" + (String) val.getValue();
		}
		return connectorId;
	}
	
	/**
	 * Built exactly like the slider id, so a connector keeps one state id whether it is driven as
	 * a slider or as a dial.
	 */
	@Override
	public String getDialConnectorId() {
		String connectorId = "pc_" + pluginId + "_" + this.id;
		for (PluginActionValue val : this.values) {
			connectorId = connectorId + "|" + val.getId() + "=" + (String) val.getValue();
		}
		return connectorId;
	}


	/**
	 * Builds an action from one entry of the plugin's definition. It returns null when the name,
	 * the id, a required prefix or a valid type is missing, or when the JSON structure throws.
	 * Connectors may leave out type and prefix, and plugins targeting API 7 or later may leave out
	 * the prefix and always get tryInline. Problems with executionType, lines, subCategoryId and
	 * supportedTypes are only logged, and the action is still returned.
	 */
	public static PluginAction parse(Json json, Plugin plugin, PluginCategory category, Color colorLight, Color colorDark, boolean isConnector) {
		PluginAction resultAction = new PluginAction();
		resultAction.setPluginId(plugin.getId());

		resultAction.setColorLight(colorLight);
		resultAction.setColorDark(colorDark);

		try {
			if (json.has("name")) {
				String name = json.getTranslatedString("name");
				resultAction.setName(name);
			} else {
				Logger.get().logError("Plugin System", "Missing Data: Action needs a name, \"name\":\"actionname\" ");
				return null;
			}

			if (json.has("id")) {
				String id = json.getString("id");
				resultAction.setId(id);
			} else {
				Logger.get().logError("Plugin System", "Missing Data: Action needs an id, \"id\":\"idtext\" ");
				return null;
			}

			if (json.has("description")) {
				String desc = json.getTranslatedString("description");
				resultAction.setDescription(desc);
			}

			if (json.has("prefix")) {
				String prefix = json.getString("prefix");
				resultAction.setPrefix(prefix);
			} else if(!isConnector && plugin.getTargetApi() < 7 ) {
				Logger.get().logError("Plugin System", "Missing Data: Action needs an prefix, \"prefix\":\"prefix_text\" ");
				return null;
			}

            if (!json.has("type")) {
                if( isConnector ) {
                    resultAction.setType(TYPE_CONNECTOR);
                } else {
                    Logger.get().logError("Plugin System", "Missing Data: Action needs a type, \"type\":\"communicate\" or \"type\":\"execute\" ");
                    return null;
                }
            } else {
                String type = json.getString("type");
                switch (type) {
                    case "communicate":
                        resultAction.setType(TYPE_COMMUNICATE);
                        break;
                    case "execute":
                        resultAction.setType(TYPE_EXECUTE);
                        break;
                    default:
                        Logger.get().logError("Plugin System", "Incorrect Data: Action needs a valid type, \"type\":\"communicate\" or \"type\":\"execute\" ");
                        return null;
                }
            }

			if (json.has("executionType")) {
				String type = json.getString("executionType");
				switch (type) {
					case "Bash":
						resultAction.setExecutionType(EXECUTION_TYPE_BASH);
						break;
					case "AppleScript":
						resultAction.setExecutionType(EXECUTION_TYPE_APPLESCRIPT);
						break;
					default:
						Logger.get().logError("Plugin System", "Incorrect Data: If you use the execution type, specify an allowed type, \"executionType\":\"AppleScript\" or \"executionType\":\"Bash\" ");
						break;
				}
			}

			if (plugin.getTargetApi() >= 7) {
				resultAction.setTryInline(true);
			} else {
				if (json.has("tryInline")) {
					boolean tryInline = json.getBoolean("tryInline");
					resultAction.setTryInline(tryInline);
				}
			}

			if (json.has("hasHoldFunctionality")) {
				boolean val = json.getBoolean("hasHoldFunctionality");
				resultAction.setHoldFunctionality(val);
			}

			if (json.has("format")) {
				String format = json.getTranslatedString("format");
				resultAction.setInlineFormat(format);
			}

			// Each line kind present is stored as raw JSON array text; its setter parses it at
			// once into the multiline format and suggestion settings.
			if( json.has("lines")) {
				JSONObject linesContainer = json.getJSONObject("lines");
				if( linesContainer != null) {
					int lineTypeCount = 0;
					if( linesContainer.has(TYPE_LINES_FOR_ACTION)) {
						lineTypeCount++;
						JSONArray actionLinesContainer = linesContainer.getJSONArray(TYPE_LINES_FOR_ACTION);
						resultAction.setActionLinesData(actionLinesContainer.toString());
					}
					if( linesContainer.has(TYPE_LINES_FOR_ONHOLD)) {
						lineTypeCount++;
						JSONArray onholdLinesContainer = linesContainer.getJSONArray(TYPE_LINES_FOR_ONHOLD);
						resultAction.setOnholdLinesData(onholdLinesContainer.toString());
					}
					if( lineTypeCount < 1) {
						Logger.get().logError("Plugin System", "Incorrect Data: lines object is empty. Cannot create action lines.");
					}
				} else {
					Logger.get().logError("Plugin System", "Incorrect Data: lines object found but lines object is null.");
				}
			}

			// Read only after the hold flag is set above, so hasHoldFunctionality must be parsed
			// before this point.
			if( resultAction.isOnHoldReady() ) {
				String formatOnHold = json.getTranslatedString("formatOnHold");
				if( !formatOnHold.isBlank() ) {
					resultAction.setInlineFormatOnHold(formatOnHold);
				}
			}

			// Every definition also gets a value entry holding its default, so a freshly parsed
			// action already has a value for each data item; with no data at all the action has
			// nothing to edit and is marked static.
			if (json.has("data")) {
				JSONArray dataArray = json.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					if (data != null) {
						PluginActionData dateObject = PluginActionData.createDataObject(data);
						if (dateObject != null) {
							resultAction.addData(dateObject);
							PluginActionValue value = new PluginActionValue();
							value.setId(dateObject.getId());
							value.setType(dateObject.getType());
							if (dateObject instanceof PluginActionDataNumber) {
								// Integer numbers store their default truncated, so "12.7" becomes
								// "12"; a default that does not parse as a number is kept as
								// given.
								if (((PluginActionDataNumber) dateObject).isInteger()) {
									try {
										int parsedValue = (int) Double.parseDouble(dateObject.getDefaultValue());
										value.setValue("" + parsedValue);
									} catch (NumberFormatException e) {
										value.setValue(dateObject.getDefaultValue());
									}
								} else {
									value.setValue(dateObject.getDefaultValue());
								}
							} else {
								value.setValue(dateObject.getDefaultValue());
							}
							resultAction.updateData(value);
						} else {
							Logger.get().forceLogging("Actions", "PluginAction actiondata is null. from json: " + data.toString());
						}
					} else {
						Logger.get().forceLogging("Actions", "PluginAction actiondata from jsonarray is null.");
					}
				}
			} else {
				resultAction.setStaticAction(true);
			}
			if (json.has("execution_cmd")) {
				resultAction.setCmd(json.getString("execution_cmd"));
			}

			// The subcategory supplies an optional icon path and the numeric category id the
			// plugin assigns to the subcategory's name; an unknown subcategory id is only logged.
			if( json.has("subCategoryId")) {
				PluginSubCategoryInfo info = category.getSubCategoryById(json.optString("subCategoryId", "Error"));
				if( info != null ) {
					if( info.getIconPath() != null && !info.getIconPath().isBlank() ) {
						resultAction.setParentCategoryIconPath(info.getIconPath());
					}
				}
				if( info != null && info.getName() != null) {
					int idInt = plugin.getCategoryIdInt(info.getName());
					resultAction.setParentCategory(idInt);
				} else {
					Logger.get().forceLogging("Plugin System", "Failed to properly handle the subCategoryId, is the id correct? [id found] " + json.optString("subCategoryId", "Error"));
					Logger.get().logError("Plugin System", "Failed to import plugin. Please correct error in plugin file.");
				}
			}

            // Example: ["slider", "", "dial"] becomes "slider,dial,". Blank entries are dropped
            // and each kept type ends with a comma, the form isSliderSupported and isDialSupported
            // search for. A non-string entry makes getString throw, and parse then returns null.
            if( json.has("supportedTypes")) {
                Object arrayRaw = json.get("supportedTypes");
                if (arrayRaw instanceof JSONArray) {
                    JSONArray supportedTypesArray = (JSONArray) arrayRaw;
					String supportedTypesString = "";
                    for (int i = 0; i < supportedTypesArray.length(); i++) {
                        String supportedType = supportedTypesArray.getString(i);
                        if (!supportedType.isBlank()) {
							supportedTypesString += supportedType + ",";
                        }
                    }

					resultAction.setSupportedTypes(supportedTypesString);
                } else {
                    Logger.get().logError("Plugin System", "Incorrect Data: connectors supportedTypes attributes needs to be an array of strings.");
                }
            }

		} catch (JSONException err) {
			Logger.get().logError("Plugin System", "Error in JSON structure: " + err.getLocalizedMessage());
			return null;
		}

		return resultAction;
	}
	public String getActionLinesData() {
		return actionLinesData;
	}

	/**
	 * Setting the raw lines also rebuilds inlineFormatMultiline and the action suggestion
	 * settings, so callers never do that step themselves.
	 */
	public void setActionLinesData(String jsonArray) {
		this.actionLinesData = jsonArray;
		constructLinesFor(TYPE_LINES_FOR_ACTION);
	}

	public String getOnholdLinesData() {
		return onholdLinesData;
	}

	/**
	 * Same as setActionLinesData, but fills the on-hold multiline format and the on-hold
	 * suggestion settings.
	 */
	public void setOnholdLinesData(String jsonArray) {
		this.onholdLinesData = jsonArray;
		constructLinesFor(TYPE_LINES_FOR_ONHOLD);
	}

	/**
	 * Joins the lineFormat of each line in one language entry, each behind LINES_DATA_BREAK: lines
	 * "A {$x$}" and "B" give "-=TPBreak=-A {$x$}-=TPBreak=-B". The suggestions object sets width
	 * and indentation for the matching kind, and without it both are reset to -1. Returns false
	 * only when the entry has no lines; a missing data array throws JSONException to the caller.
	 */
	private boolean processLineSetupFor (String type, JSONObject lineInfoJson ) {
		String linesString = "";
		JSONArray linesArray = lineInfoJson.getJSONArray("data");
		if( linesArray != null && linesArray.length() > 0) {
			for (int indxLines = 0; indxLines < linesArray.length(); indxLines++) {
				JSONObject lineItem = linesArray.getJSONObject(indxLines);
				if (lineItem != null && lineItem.has("lineFormat")) {
					linesString += LINES_DATA_BREAK + lineItem.getString("lineFormat");
				}
			}
			JSONObject options = lineInfoJson.optJSONObject("suggestions");
			if( type.equalsIgnoreCase(TYPE_LINES_FOR_ACTION)) {
				this.inlineFormatMultiline = linesString;

				if (options != null) {
					this.suggestionFirstLineItemLabelWidth = options.optInt("firstLineItemLabelWidth", -1);
					this.suggestionLineIndentation = options.optInt("lineIndentation", -1);
				} else {
					this.suggestionFirstLineItemLabelWidth = -1;
					this.suggestionLineIndentation = -1;
				}
			} else if(type.equalsIgnoreCase(TYPE_LINES_FOR_ONHOLD)) {
				this.inlineOnholdFormatMultiline = linesString;

				if (options != null) {
					this.suggestionOnholdFirstLineItemLabelWidth = options.optInt("firstLineItemLabelWidth", -1);
					this.suggestionOnholdLineIndentation = options.optInt("lineIndentation", -1);
				} else {
					this.suggestionOnholdFirstLineItemLabelWidth = -1;
					this.suggestionOnholdLineIndentation = -1;
				}
			}
			return true;
		} else {
			Logger.get().logError("Plugin System", "Incorrect Data: lines -> action -> line object does not have any lines. Cannot create action lines.");
		}
		return false;
	}

	/**
	 * Chooses the language entry to use. Entries marked "default" or without a language are
	 * applied as they come, and an entry for the current locale's language is applied and ends the
	 * search. Example with locale "de": for [default, de] the default is applied and then replaced
	 * by de; with locale "fr" only the default applies. A parse error is logged and stops the
	 * search.
	 */
	private void constructLinesFor(String type) {
		String data = actionLinesData;
		if(type.equalsIgnoreCase(TYPE_LINES_FOR_ONHOLD)) {
			data = onholdLinesData;
		}
		// JSONArray holds one object per language
		if( data != null && !data.isBlank() ) {
			try {
				JSONArray actionLinesContainer = new JSONArray(data);
				if( actionLinesContainer != null ) {
					for ( int indxActionLinst = 0; indxActionLinst < actionLinesContainer.length(); indxActionLinst ++) {
						JSONObject lineInfoJson = actionLinesContainer.getJSONObject(indxActionLinst);
						String lang = lineInfoJson.optString("language", "empty");

						if (Messages.currentLocale.getLanguage().equalsIgnoreCase(lang)) {
							if (processLineSetupFor(type, lineInfoJson))
								break;
						} else if (lang.equalsIgnoreCase("default") || lang.equalsIgnoreCase("empty")) {
							processLineSetupFor(type, lineInfoJson);
						}
					}
				}
			} catch (JSONException e) {
				Logger.get().logError("Plugin System", "Incorrect Data: lines -> " + type + " -> line object parsing failed. Cannot create action lines. (" + e.getMessage() + ")");
			}
		}
	}

	public void setInlineFormatOnHold(String value) {
		this.inlineFormatOnHold = value;
	}

	public void setHoldFunctionality(boolean val) {
		this.hasHoldFunctionality = val;
	}

	/**
	 * Null definitions are ignored.
	 */
	private void addData(PluginActionData dataObject) {
		if (this.data != null && dataObject != null) {
			this.data.add(dataObject);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isTryInline() {
		return tryInline;
	}

	public void setTryInline(boolean tryInline) {
		this.tryInline = tryInline;
	}

	public ArrayList<PluginActionData> getData() {
		return data;
	}

	/**
	 * Builds a new list, recreating each definition through createDataObject from its JSON and
	 * dropping nulls, instead of keeping the caller's list.
	 */
	public void setData(ArrayList<PluginActionData> data) {
		ArrayList<PluginActionData> newData = new ArrayList<>();
		for (PluginActionData paData : data) {
			if (paData != null) {
				PluginActionData newPaData = PluginActionData.createDataObject(paData.toJson());
				newData.add(newPaData);
			}
		}
		this.data = newData;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<PluginActionValue> getValues() {
		return values;
	}

	/**
	 * Builds a new list and recreates each value through createFromJson from its JSON, instead of
	 * keeping the caller's list.
	 */
	public void setValues(ArrayList<PluginActionValue> values) {
		ArrayList<PluginActionValue> newData = new ArrayList<>();
		for (PluginActionValue paData : values) {
			PluginActionValue newPaData = PluginActionValue.createFromJson(paData.toJson());
			newData.add(newPaData);
		}
		this.values = newData;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isStaticAction() {
		return isStaticAction;
	}

	public void setStaticAction(boolean isStaticAction) {
		this.isStaticAction = isStaticAction;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public Color getColorLight() {
		return colorLight;
	}

	public void setColorLight(Color colorLight) {
		this.colorLight = colorLight;
	}

	public Color getColorDark() {
		return colorDark;
	}

	public void setColorDark(Color colorDark) {
		this.colorDark = colorDark;
	}

	public String getInlineFormat() {
		return inlineFormat;
	}

	public String getInlineOnHoldFormat() {
		return this.inlineFormatOnHold;
	}

	public void setInlineFormat(String inlineFormat) {
		this.inlineFormat = inlineFormat;
	}

	public void setInlineFormatMultiline(String format) {
		this.inlineFormatMultiline = format;
	}

	public String getInlineFormatMultiline() {
		return this.inlineFormatMultiline;
	}

	public int getExecutionType() {
		return executionType;
	}

	public void setExecutionType(int executionType) {
		this.executionType = executionType;
	}

	public int getSuggestionFirstLineItemLabelWidth() {
		return suggestionFirstLineItemLabelWidth;
	}

	public int getSuggestionLineIndentation() {
		return suggestionLineIndentation;
	}

	/**
	 * Produces "[name] id -> value | ..." for each value; text and number values have their state
	 * placeholders replaced without local states, and other types show their raw value.
	 */
	@Override
	public String toDetailedString() {
		String info = "";
		if (values != null) {
			for (PluginActionValue value : values) {
				if (value.getType().equalsIgnoreCase("text") || value.getType().equalsIgnoreCase("number")) {
					if (value.getValue() != null) {
						info = info + value.getId() + " -> " + StateStore.formatWithStateReplacement((String) value.getValue(), null) + " | ";
					} else {
						info = info + value.getId() + " -> null | ";
					}
				} else {
					info = info + value.getId() + " -> " + value.getValue() + " | ";
				}
			}
		}
		return "[" + getName() + "] " + info;
	}

	/**
	 * Falls back to a fixed label when the plugin gave no prefix.
	 */
	@Override
	public String getTypeString() {
		if (prefix != null && !prefix.isEmpty()) {
			return prefix;
		}
		return "Plugin action";
	}

	@Override
	public String getUserDataString() {
		return name;
	}

	/**
	 * The light color is the background of every segment, and the dark color (getColorPrimaryDark)
	 * fills the inner controls.
	 */
	@Override
	public Color getColorPrimary() {
		return colorLight;
	}

	@Override
	public Color getColorPrimaryDark() {
		return colorDark;
	}

	/**
	 * True only for an action that is neither inline nor static, has at least one value and has a
	 * blank inline format; an action with values and the format "Set {$v$}" reports false.
	 */
	@Override
	public boolean isEditable() {
		if (this.tryInline || this.isStaticAction || !(values.size() >= 1)) {
			return false;
		}
		if (inlineFormat != null && !inlineFormat.trim().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Finds the value with the same id, ignoring case, and replaces only its value, keeping the
	 * stored type; an unknown id is added as a new entry, which is how parse adds defaults.
	 */
	public void updateData(PluginActionValue dataValue) {
		boolean dataUpdated = false;
		for (PluginActionValue entity : values) {
			if (entity.getId().equalsIgnoreCase(dataValue.getId())) {
				entity.setValue(dataValue.getValue());
				dataUpdated = true;
				break;
			}
		}
		if (!dataUpdated) {
			this.values.add(dataValue);
		}
	}

	/**
	 * Returns null both for an unknown id and for a value stored as null.
	 */
	public Object getDataValueById(String id) {
		for (PluginActionValue entity : values) {
			if (entity.getId().equalsIgnoreCase(id)) {
				return entity.getValue();
			}
		}
		return null;
	}

	/**
	 * Same case-insensitive lookup as getDataFromValueObject, but takes a raw id.
	 */
	public PluginActionData getDataItemById(String id) {
		for (PluginActionData entity : data) {
			if (entity.getId().equalsIgnoreCase(id)) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Reads the current input of the control registered for one data entity and stores it through
	 * updateData. The control class is chosen by data type, and the control must be of the class
	 * its case casts to, or a ClassCastException is thrown. valueStore and unlisted types read no
	 * control.
	 */
	public void setValue(PluginDataEntity dataEntity) {
		String id = dataEntity.getId();
		String type = dataEntity.getType();
		PluginActionValue value = new PluginActionValue();
		value.setId(id);
		value.setType(type);
		switch (type) {
		case "text":
			String textValue = ((TextField) dataEntity.getControl()).getText();
			value.setValue(textValue);
			break;
		case "number":
			String numberValue = ((TextField) dataEntity.getControl()).getText();
			value.setValue(numberValue);
			break;
		case "lowerBound":
			String lowerBoundValue = ((TextField) dataEntity.getControl()).getText();
			value.setValue(lowerBoundValue);
			break;
		case "upperBound":
			String upperBoundValue = ((TextField) dataEntity.getControl()).getText();
			value.setValue(upperBoundValue);
			break;
		case "file":
			String fileValue = ((TextFieldWithButton) dataEntity.getControl()).getTextFieldPart().getText();
			value.setValue(fileValue);
			break;
		case "folder":
			String folderValue = ((TextFieldWithButton) dataEntity.getControl()).getTextFieldPart().getText();
			value.setValue(folderValue);
			break;
		case "filesave":
			String fileValueSave = ((TextFieldWithButton) dataEntity.getControl()).getTextFieldPart().getText();
			value.setValue(fileValueSave);
			break;
		case "valueStore":
			break;
		case "choice":
			String choiceValue = ((ComboBox<String>) dataEntity.getControl()).getValue();
			value.setValue(choiceValue);
			break;
		case "switch":
			String switchValue = ((ComboBox<String>) dataEntity.getControl()).getValue();
			value.setValue(switchValue);
			break;
		// Colors are saved as RGBA hex text, the same form createColorSegment writes.
		case "color":
			Color awtColor = ColorUtil.convertFromJavaFXColor(((ColorPicker) dataEntity.getControl()).getValue());
			value.setValue(ColorUtil.colorWithAlphaToRgbaHex(awtColor));
			break;
		}

		updateData(value);
	}

	/**
	 * Splits a format into literal text and tokens; tokens keep a leading "$" and literals before
	 * a token are trimmed. Example: "Set {$vol$} to {$level$}" gives ["Set", "$vol", "to",
	 * "$level"], and "{$a$} done" gives ["$a", " done"] with the trailing text untrimmed. A format
	 * without "{$" comes back whole as one segment.
	 */
	private ArrayList<String> getFormatSegments(String format) {
		ArrayList<String> result = new ArrayList<>();
		String partOfFormat = format;
		int pos = partOfFormat.indexOf("{$");
		while (pos > -1) {
			String beforeToken = partOfFormat.substring(0, pos).trim();
			partOfFormat = partOfFormat.substring(pos);
			int endOfToken = partOfFormat.indexOf("$}");
			if (!beforeToken.isEmpty()) {
				result.add(beforeToken);
			}
			if (endOfToken > -1) {
				// substring(1, end) drops only the "{", so the token is "$" plus the id; callers
				// detect tokens by that "$" and strip it with substring(1).
				String token = partOfFormat.substring(1, endOfToken);
				partOfFormat = partOfFormat.substring(endOfToken + 2);
				result.add(token);
			} else if (pos == 0) {
				String token = partOfFormat.substring(0);
				result.add(token);
				break;
			}

			pos = partOfFormat.indexOf("{$");

			if (pos == -1 && partOfFormat.length() > 0) {
				result.add(partOfFormat);
			}
		}
		if (result.isEmpty() && partOfFormat.length() > 0) {
			result.add(partOfFormat);
		}

		return result;
	}

    /**
     * Dials use the same single-row layout as sliders.
     */
    @Override
    public Pane getDialConnectorLayout () {
        return getSliderConnectorLayout();
    }

	/**
	 * Builds one row from inlineFormat alone, with 2-pixel margins and without a description
	 * label. Bound values get their own text fields here, while valueStore values add nothing to
	 * the row.
	 */
	@Override
	public Pane getSliderConnectorLayout () {
		choiceControls.clear();
		int topMargin = 2, bottomMargin = 2;
		boolean showDesc = (description != null && !description.isEmpty());
		HBox container = new HBox();
		VBox lines = new VBox();


		HBox line = new HBox(0.0);
		lines.getChildren().add(line);
		ArrayList<String> segments = getFormatSegments(inlineFormat);
		int counter = 0;
		boolean isFirst = true;
		boolean isLast = false;
        for (String segment : segments) {
            counter++;
            // isLast marks the final segment so its right corners are rounded; isFirst is cleared
            // after the first segment.
            if (counter == segments.size()) {
                isLast = true;
            }
            if (segment.indexOf("$") != -1) {
                for (PluginActionValue entity : this.getValues()) {
                    // A token segment looks up the value whose id equals the token without its
                    // "$", ignoring case; a token that matches no value adds nothing.
                    if (entity.getId().equalsIgnoreCase(segment.substring(1))) {
                        switch (entity.getType()) {
                            case "choice":
                                line.getChildren().add(createChoiceSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "switch":
                                line.getChildren().add(createSwitchSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "text":
                                line.getChildren().add(createTextSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "number":
                                line.getChildren().add(createSimpleTextSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "lowerBound":
                                line.getChildren().add(createLowerBoundSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "upperBound":
                                line.getChildren().add(createUpperBoundSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "file":
                                line.getChildren().add(createFileSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc, false));
                                break;
                            case "folder":
                                line.getChildren().add(createFolderSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "filesave":
                                line.getChildren().add(createFileSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc, true));
                                break;
                            case "color":
                                line.getChildren().add(createColorSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                        }
                    }
                }
            } else {
                line.getChildren().add(createLabelSegment(isFirst, isLast, segment, topMargin, bottomMargin, showDesc));
            }
            isFirst = false;
        }

		container.getChildren().add(lines);

		return container;
	}

	/**
	 * Uses the on-hold format when there is one, with zero margins and the description label on
	 * top; otherwise it returns the normal action layout with zero radius and margins. Types
	 * without a case here, such as valueStore and the bounds, add no control.
	 */
	@Override
	public Pane getHoldLayout() {
		choiceControls.clear();
		if( inlineFormatOnHold != null && !inlineFormatOnHold.trim().isEmpty() ) {

			boolean showDesc = (description != null && !description.isEmpty());
			HBox container = new HBox();
			VBox lines = new VBox();

			if (showDesc) {
				String color = ColorUtil.getHexStringFromColor(getColorPrimary());
				Label descriptionField = new Label(description);
				descriptionField.setStyle(
						"-fx-background-color: " + color + ";" +
								"\t-fx-pref-height: 36px;" +
								"-fx-background-radius: 10 10 0 0;" +
								"-fx-padding: 0 10 0 10;" +
								"-fx-text-fill: #ffffff;");
				descriptionField.setWrapText(true);
				lines.getChildren().add(descriptionField);
			}

			HBox line = new HBox(0.0);
			lines.getChildren().add(line);
			ArrayList<String> segments = getFormatSegments(inlineFormatOnHold);
			int counter = 0;
			boolean isFirst = true;
			boolean isLast = false;
			for (String segment : segments) {
				counter++;
				if (counter == segments.size()) {
					isLast = true;
				}
				if (segment.indexOf("$") != -1) {
					for (PluginActionValue entity : this.getValues()) {
						if (entity.getId().equalsIgnoreCase(segment.substring(1))) {
							switch (entity.getType()) {
								case "choice":
									line.getChildren().add(createChoiceSegment(isFirst, isLast, entity, 0, 0, showDesc));
									break;
								case "switch":
									line.getChildren().add(createSwitchSegment(isFirst, isLast, entity, 0, 0, showDesc));
									break;
								case "text":
									line.getChildren().add(createTextSegment(isFirst, isLast, entity, 0, 0, showDesc));
									break;
								case "number":
									line.getChildren().add(createSimpleTextSegment(isFirst, isLast, entity, 0, 0, showDesc));
									break;
								case "file":
									line.getChildren().add(createFileSegment(isFirst, isLast, entity, 0, 0, showDesc, false));
									break;
								case "folder":
									line.getChildren().add(createFolderSegment(isFirst, isLast, entity, 0, 0, showDesc));
									break;
								case "filesave":
									line.getChildren().add(createFileSegment(isFirst, isLast, entity, 0, 0, showDesc, true));
									break;
								case "color":
									line.getChildren().add(createColorSegment(isFirst, isLast, entity, 0, 0, showDesc));
									break;
							}
						}
					}
				} else {
					line.getChildren().add(createLabelSegment(isFirst, isLast, segment, 0, 0, showDesc));
				}
				isFirst = false;
			}

			container.getChildren().add(lines);

			return container;
		}
		return getActionLayout(0,0, 0, 0, 0);
	}

	/**
	 * Without any inline format, the base class layout is used. Otherwise each line format, or the
	 * single inline format, becomes an HBox row stacked in a VBox, and each segment becomes a
	 * label or an editing control bound to its matching value.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		this.choiceControls.clear();

		if (Tools.isNullOrEmpty(this.inlineFormat) && Tools.isNullOrEmpty(this.inlineFormatMultiline)) {
			return (HBox) super.getActionLayout(radius, topMargin, bottomMargin, overrideRadiusLeftTop, overrideRadiusLeftBottom);
		}
		boolean showDesc = (description != null && !description.isEmpty());
		HBox container = new HBox();
		VBox lines = new VBox();

		// without lines data, show the description on top of the inline block
		if (showDesc && Tools.isNullOrEmpty(actionLinesData)) {
			String color = ColorUtil.getHexStringFromColor(getColorPrimary());
			Label descriptionField = new Label(description);
			descriptionField.setStyle(
					"-fx-background-color: " + color + ";" +
							"\t-fx-pref-height: 36px;" +
							"-fx-background-radius: 10 10 0 0;" +
							"-fx-padding: 0 10 0 10;" +
							"-fx-text-fill: #ffffff;");
			descriptionField.setWrapText(true);
			lines.getChildren().add(descriptionField);
			// Set to zero so every segment below joins the label with no gap; the change applies
			// to all rows.
			topMargin = 0;
		}

		// Each part between separators becomes its own row; without multiline data the single
		// inline format makes the only row.
		String[] rawLineParts = null;
		if(this.inlineFormatMultiline != null && !this.inlineFormatMultiline.isBlank() ) {
			rawLineParts = this.inlineFormatMultiline.split(LINES_DATA_BREAK);
		} else {
			rawLineParts = new String[] {inlineFormat};
		}

		for ( int i = 0; i < rawLineParts.length; i++) {
			String currentLine = rawLineParts[i];
			HBox line = new HBox(0.0);
			lines.getChildren().add(line);
			ArrayList<String> segments = getFormatSegments(currentLine);
			int counter = 0;
			boolean isFirst = true;
			boolean isLast = false;
			for (String segment : segments) {
				counter++;
				if (counter == segments.size()) {
					isLast = true;
				}
				if (segment.indexOf("$") != -1) {
					for (PluginActionValue entity : this.getValues()) {
						if (entity.getId().equalsIgnoreCase(segment.substring(1))) {
							switch (entity.getType()) {
								case "choice":
									line.getChildren().add(createChoiceSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
									break;
								case "switch":
									line.getChildren().add(createSwitchSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
									break;
								case "valueStore":
									line.getChildren().add(createValueSelector(isFirst, isLast, entity, topMargin, bottomMargin));
									break;
								case "text":
									line.getChildren().add(createTextSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
									break;
								case "number":
									line.getChildren().add(createSimpleTextSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
									break;
								case "file":
									line.getChildren().add(createFileSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc, false));
									break;
								case "folder":
									line.getChildren().add(createFolderSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
									break;
								case "filesave":
									line.getChildren().add(createFileSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc, true));
									break;
								case "color":
									line.getChildren().add(createColorSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
									break;
							}
						}
					}
				} else {
					line.getChildren().add(createLabelSegment(isFirst, isLast, segment, topMargin, bottomMargin, showDesc));
				}
				isFirst = false;
			}
		}

		container.getChildren().add(lines);

		return container;
	}

	/**
	 * Shows the chosen state in a drop-down whose click opens the state picker. The pane's right
	 * corners are always rounded, whatever isFirst and isLast are. At first the label shows the
	 * stored state id; after a pick it shows the state's readable name.
	 */
	private Node createValueSelector(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		StackPane stateContainer = new StackPane();
		stateContainer.setStyle(
                "-fx-background-color: " + color + ";" +
						"-fx-background-radius: 0 10 10 0;" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");

		stateControl = new DropDownMultiLevel((view) -> {
			this.showStateMenu(entity);
		});
		stateControl.setColor(colorSecond, color);
		stateControl.setText((String) entity.getValue());
		Platform.runLater(() -> {
			stateControl.fit();
		});
		stateContainer.getChildren().add(stateControl);

		return stateContainer;
	}

	/**
	 * Opens a 400 by 400 picker placed near the selector and owned by the main stage. A pick
	 * stores the state's id in the value, shows its readable name on stateControl and checks the
	 * error label again.
	 */
	private void showStateMenu(PluginActionValue entity) {
		String colorLight = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (selected) -> {
			String prettyName = selected.getStateObject().getPrettyName();
			String id = selected.getStateObject().getId();

			entity.setValue(id);
			stateControl.setText(prettyName);

			reEvaluateErrorLabel(this.errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	private Node createButtonSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane valueContainer = new StackPane();
		String style =
				"-fx-background-color: " + color + ";" +
						"\t-fx-pref-height: 36px;" +
						"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		valueContainer.setStyle(style);

		return valueContainer;
	}

	/**
	 * Offers "On" and "Off", and a pick is written straight into the value. Corner radii follow
	 * the rule shared by every segment builder: outer corners of the first and last segment are
	 * rounded, and top corners stay square when the description label sits above. Example: isFirst
	 * true, isLast false and no description give "-fx-background-radius: 10 0 0 10" (top-left,
	 * top-right, bottom-right, bottom-left).
	 */
	private Node createSwitchSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane valueContainer = new StackPane();
		String style =
				"-fx-background-color: " + color + ";" +
						"\t-fx-pref-height: 36px;" +
						"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;";
		// The suggested width applies only to the first segment of a row, so the first items of
		// all rows share one width.
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		valueContainer.setStyle(style);

		ComboBox<String> valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		valueCombobox.setCellFactory( listView -> {
			return new ListCell<String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
					} else {
						setText(item);

						setStyle("-fx-padding: 0 0 0 10px;" +
								"-fx-text-fill: #ffffff;" +
								"-fx-background-color: " + colorSecond + ";" +
								"-fx-border-width: 0px;" +
								"-fx-hover;");

						Tools.setCellMouseStyle(this);
					}
				}
			};
		});
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				entity.setValue(valueCombobox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
		});
		valueCombobox.setValue((String) entity.getValue());
		valueCombobox.getItems().add("On");
		valueCombobox.getItems().add("Off");
		valueContainer.getChildren().add(valueCombobox);
		HBox.setMargin(valueContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return valueContainer;
	}

	/**
	 * Choices come from a state whose id equals the data id when one exists, otherwise from the
	 * definition's fixed list. A pick updates the value, posts a listChange message with the
	 * action id, this instance's localId, the list id, the picked value and all values, then
	 * checks the error label again. The box takes the data id as its node id and joins
	 * choiceControls so OnChoiceListUpdate can refill it.
	 */
	private StackPane createChoiceSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		PluginActionData dataObject = getDataItemById(entity.getId());
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane valueContainer = new StackPane();
		String style =
				"-fx-background-color: " + color + ";" +
						"\t-fx-pref-height: 36px;" +
						"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		valueContainer.setStyle(style);

		ComboBox<String> valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		valueCombobox.setCellFactory( listView -> {
			return new ListCell<String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
					} else {
						setText(item);

						setStyle("-fx-padding: 0 0 0 10px;" +
								"-fx-text-fill: #ffffff;" +
								"-fx-background-color: " + colorSecond + ";" +
								"-fx-border-width: 0px;" +
								"-fx-hover;");

						Tools.setCellMouseStyle(this);
					}
				}
			};
		});
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				entity.setValue(valueCombobox.getValue());

                PluginMessage msg = new PluginMessage(getPluginId(), "listChange");
				msg.addData("actionId", getId());
				msg.addData("instanceId", localId);
				msg.addData("listId", entity.getId());
				msg.addData("value" , valueCombobox.getValue());
				msg.addValues(values);
				PubSub.get().post(msg);

				reEvaluateErrorLabel(errorLabel);
			}
		});
		valueCombobox.setValue((String) entity.getValue());

        StateAwareness<ArrayList<String>> state = null;
        try {
            // Failures in the lookup or the cast are caught, leaving state null and falling back
            // to the fixed choices.
            state = (StateAwareness<ArrayList<String>>) StateAwarenessManager.getInstance().getStateById(dataObject.getId());
        } catch (Exception e) {}
        if (state != null) {
            try {
                valueCombobox.getItems().addAll(state.get());
            } catch (Exception e) {}
        } else {
            if (dataObject != null) {
                valueCombobox.getItems().addAll(((PluginActionDataChoice) dataObject).getChoices());
            }
        }
		valueContainer.getChildren().add(valueCombobox);
		HBox.setMargin(valueContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		if(dataObject != null) {
			valueCombobox.setId(dataObject.getId());
		} else {
			Logger.get().forceLogging("Plugin System", "Cannot render plugin action properly, reference to data object is null");
		}
		this.choiceControls.add(valueCombobox);

		return valueContainer;
	}

	/**
	 * Depending on the user preference, edits go through a field that shows codes as tags or a
	 * plain field with a tag. For number definitions with limits, a typed number beyond a limit is
	 * replaced by that limit before it is stored, and the user is told; text that is not a number
	 * skips the check.
	 */
	private StackPane createTextSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane idContainer = new StackPane();
		String style = "-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		idContainer.setStyle(style);

		if (Pref.get().shouldShowCodesAsTags()) {
			TextFieldWithVisualTagsSingleRow idField = new TextFieldWithVisualTagsSingleRow((newValue) -> {
				PluginActionData dataObject = getDataFromValueObject(entity);
				if(dataObject instanceof PluginActionDataNumber) {
					PluginActionDataNumber data = (PluginActionDataNumber) dataObject;
					if (data.isHasMinValue()) {
						try {
							double newNumber = Double.parseDouble(newValue);
							if (newNumber < data.getMinValue()) {
								newValue = "" + data.getMinValue();
								MessageUtil.showInfoMessage("This data has a minimum value of " + data.getMinValue() + " and your value is lower. Please correct the value.");
							}
						} catch (Exception e) {
							//do nothing
						}
					}
					if (data.isHasMaxValue()) {
						try {
							double newNumber = Double.parseDouble(newValue);
							if (newNumber > data.getMaxValue()) {
								newValue = "" + data.getMaxValue();
								MessageUtil.showInfoMessage("This data has a maximum value of " + data.getMaxValue() + " and your value is higher. Please correct the value.");
							}
						} catch (Exception e) {
							//do nothing
						}
					}
				}
				entity.setValue(newValue);
			});
			idField.setColor(colorSecond, color);
			idField.setValue((String)entity.getValue());
			idContainer.getChildren().add(idField);
		} else {
			TextFieldWithTag tf = new TextFieldWithTag();
			tf.setColor(colorSecond, color);
			tf.setText((String) entity.getValue());
			tf.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				// Only real changes are handled; the definition is looked up on every change, so
				// limits changed by OnDataChange apply at once.
				if (!oldValue.equals(newValue)) {
					PluginActionData dataObject = getDataFromValueObject(entity);
					if (dataObject instanceof PluginActionDataNumber) {
						PluginActionDataNumber data = (PluginActionDataNumber) dataObject;
						if (data.isHasMinValue()) {
							try {
								double newNumber = Double.parseDouble(newValue);
								if (newNumber < data.getMinValue()) {
									newValue = "" + data.getMinValue();
									MessageUtil.showInfoMessage("This data has a minimum value of " + data.getMinValue() + " and your value is lower. Please correct the value.");
								}
							} catch (Exception e) {
								//do nothing
							}
						}
						if (data.isHasMaxValue()) {
							try {
								double newNumber = Double.parseDouble(newValue);
								if (newNumber > data.getMaxValue()) {
									newValue = "" + data.getMaxValue();
									MessageUtil.showInfoMessage("This data has a maximum value of " + data.getMaxValue() + " and your value is higher. Please correct the value.");
								}
							} catch (Exception e) {
								//do nothing
							}
						}
					}
					entity.setValue(newValue);
					tf.fit();
				}
			});
			Platform.runLater(() -> {
				tf.fit();
			});
			idContainer.getChildren().add(tf);
		}

		PluginActionData dataObject = getDataFromValueObject(entity);
		if (dataObject != null && dataObject instanceof PluginActionDataNumber) {
			if (((PluginActionDataNumber) dataObject).isInteger()) {
				long defaultLong = 0;
				String storedValue = (String) entity.getValue();
				if (!storedValue.trim().isEmpty()) {
					defaultLong = Long.parseLong((String) entity.getValue());
				}
			} else {
				DecimalFormat format = new DecimalFormat("#.0");
				DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols(Locale.getDefault());
				decimalSymbol.setDecimalSeparator('.'); // always '.' as decimal separator, whatever the locale
				format.setDecimalFormatSymbols(decimalSymbol);
			}
		}
		HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return idContainer;
	}

	/**
	 * Plain text field used for number values. Unlike createTextSegment, a number outside the
	 * limits is not replaced by the limit: the previous text is stored in its place and the user
	 * is told.
	 */
	private StackPane createSimpleTextSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane idContainer = new StackPane();
		String style = "-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		idContainer.setStyle(style);

		TextField idField = new TextField();
		// Consuming the request stops the field's context menu from opening.
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, menuEvent -> menuEvent.consume());
		idField.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		idField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue == null || !oldValue.equals(newValue)) {
				PluginActionData dataObject = getDataFromValueObject(entity);
				if(dataObject instanceof PluginActionDataNumber) {
					PluginActionDataNumber data = (PluginActionDataNumber) dataObject;
					if (data.isHasMinValue()) {
						try {
							double newNumber = Double.parseDouble(newValue);
							if (newNumber < data.getMinValue()) {
								newValue = oldValue;
								MessageUtil.showInfoMessage("This data has a minimum value of " + data.getMinValue() + " and your value is lower. Please correct the value.");
							}
						} catch (Exception e) {
							//do nothing
						}
					}
					if (data.isHasMaxValue()) {
						try {
							double newNumber = Double.parseDouble(newValue);
							if (newNumber > data.getMaxValue()) {
								newValue = oldValue;
								MessageUtil.showInfoMessage("This data has a maximum value of " + data.getMaxValue() + " and your value is higher. Please correct the value.");
							}
						} catch (Exception e) {
							//do nothing
						}
					}
				}
				entity.setValue(newValue);
				Tools.autoResizeTextField(idField, 30);
				reEvaluateErrorLabel(this.errorLabel);
			}
		});

		try {
			if (entity.getValue() instanceof Integer) { // value may be stored as an Integer
				idField.setText(((Integer) entity.getValue()).intValue()+"");
			} else {
				idField.setText((String)entity.getValue());
			}
		} catch(Exception e) {
			// A value that is neither an Integer nor a String ends here, and the container is
			// returned without a field.
			Logger.get().logError("Actions","There seems to be an issue with a plugin action. Action is not loaded properly and may not function properly.");
			return idContainer;
		}

		PluginActionData dataObject = getDataFromValueObject(entity);
		if (dataObject != null && dataObject instanceof PluginActionDataNumber) {
			if (((PluginActionDataNumber) dataObject).isInteger()) {
				long defaultLong = 0;
				String storedValue = "";
				if(entity.getValue() instanceof Integer) {
					storedValue = ((Integer)entity.getValue()).intValue() + "";
				} else {
					storedValue = (String)entity.getValue();
				}

				if (storedValue != null && !storedValue.trim().isEmpty()) {
					defaultLong = Long.parseLong(storedValue);
				}
				// Integer definitions accept only an optional minus sign followed by digits: "",
				// "-" and "-42" pass, while "4.2" or "4a" are rejected and the edit is dropped.
				idField.setTextFormatter( new TextFormatter<>(new LongStringConverter(), defaultLong, (change) -> {
					String newText = change.getControlNewText();
					if (newText.matches("-?([0-9][0-9]*)?")) {
						return change;
					} else {
						return null;
					}
				}));
			} else {
				DecimalFormat format = new DecimalFormat("#.0");
				DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols(Locale.getDefault());
				decimalSymbol.setDecimalSeparator('.'); // always '.' as decimal separator, whatever the locale
				format.setDecimalFormatSymbols(decimalSymbol);
				// Decimal definitions accept empty text, or text that the "#.0" format with "." as
				// separator parses to its end: "3.5" passes, while "3.5x" stops parsing at index 3
				// and is rejected.
				idField.setTextFormatter(new TextFormatter<>((TextFormatter.Change c) -> {
					if (c.getControlNewText().isEmpty()) {
						return c;
					}

					ParsePosition parsePosition = new ParsePosition(0);
					Object object = format.parse(c.getControlNewText(), parsePosition);

					if (object == null || parsePosition.getIndex() < c.getControlNewText().length()) {
						return null;
					} else {
						return c;
					}
				}));
			}
		}

		idContainer.getChildren().add(idField);
		Tools.autoResizeTextField(idField, 30);
		HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return idContainer;
	}

	/**
	 * Text field for the lower end of a connector range. Its text goes into the value and, through
	 * the inherited key-based updateData, under the kRangeStart key, both when the segment is
	 * built and on every change; processConnectorValue reads the value entry when it scales slider
	 * positions.
	 */
	private StackPane createLowerBoundSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane idContainer = new StackPane();
		String style = "-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		idContainer.setStyle(style);

		TextField idField = new TextField();
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, menuEvent -> menuEvent.consume());
		idField.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		idField.textProperty().addListener((observable, oldValue, newValue) -> {
			// The comparison ignores case, so an edit that only changes letter case is not stored.
			if (oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {
				entity.setValue(newValue);
				updateData("kRangeStart", newValue);
				Tools.autoResizeTextField(idField, 30);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		idField.setText((String)entity.getValue());
		updateData("kRangeStart", (String) entity.getValue());
		idContainer.getChildren().add(idField);
		Platform.runLater(() -> {
			Tools.autoResizeTextField(idField, 30);
		});
		HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return idContainer;
	}

	/**
	 * Same as createLowerBoundSegment for the upper end of the range, kept under the kRangeEnd
	 * key.
	 */
	private StackPane createUpperBoundSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane idContainer = new StackPane();
		String style = "-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		idContainer.setStyle(style);

		TextField idField = new TextField();
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, menuEvent -> menuEvent.consume());
		idField.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		idField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {
				entity.setValue(newValue);
				updateData("kRangeEnd", newValue);
				Tools.autoResizeTextField(idField, 30);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		idField.setText((String)entity.getValue());
		updateData("kRangeEnd", (String) entity.getValue());
		idContainer.getChildren().add(idField);
		Platform.runLater(() -> {
			Tools.autoResizeTextField(idField, 30);
		});
		HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return idContainer;
	}

	/**
	 * Path field with a browse button; isSave switches between a save dialog and an open dialog.
	 * The filter lists the definition's extensions when it has any and all files otherwise, and
	 * the dialog starts in the last file path from preferences when that path exists. A chosen
	 * file or typed text becomes the value.
	 */
	private StackPane createFileSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc, boolean isSave) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane idContainer = new StackPane();
		String style =
				"-fx-background-color: " + color + ";" +
						"\t-fx-pref-height: 36px;" +
						"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		idContainer.setStyle(style);

		PluginActionDataFile dataObject = (PluginActionDataFile) getDataFromValueObject(entity);
		TextFieldWithButtonAndTag filePathController = new TextFieldWithButtonAndTag(null, "...");
		filePathController.setButtonHandler(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				if (isSave) {
					fileChooser.setTitle("Save / Set file");
				} else {
					fileChooser.setTitle("Open / Select file");
				}
				if (dataObject.getExtensions().size() > 0) {
					fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Supported files", dataObject.getExtensions()));
				} else {
					fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
				}
				String lastUsedPath = Pref.get().getLastPathFileIo();
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if (path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}
				File chosenFile = null;
				if (isSave) {
					chosenFile = fileChooser.showSaveDialog(null);
				} else {
					chosenFile = fileChooser.showOpenDialog(null);
				}
				if (chosenFile != null) {
					if (filePathController != null) {
						filePathController.setText(chosenFile.getAbsolutePath());
					}
					entity.setValue(chosenFile.getAbsolutePath());

					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		filePathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue == null || !oldValue.equals(newValue)) {
				if (filePathController != null) {
					filePathController.setText(newValue);
					filePathController.fit();
				}
				entity.setValue(newValue);
			}
		});
		filePathController.setColor(colorSecond, color);
		filePathController.setText((String)entity.getValue());
		filePathController.fit();

		idContainer.getChildren().add(filePathController);
		HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return idContainer;
	}

	/**
	 * Folder path chosen through a directory dialog. The start folder is the last one from
	 * preferences or, when none is stored, the Start Menu programs folder on Windows and
	 * /Applications elsewhere; it is fixed when the segment is built. After a choice, the parent
	 * of the selected folder is saved as the next start folder.
	 */
	private StackPane createFolderSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane idContainer = new StackPane();
		String style =
				"-fx-background-color: " + color + ";" +
						"\t-fx-pref-height: 36px;" +
						"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		idContainer.setStyle(style);

		PluginActionDataFolder dataObject = (PluginActionDataFolder) getDataFromValueObject(entity);
		String lastPath = Pref.get().getLastPathFolder();
		if (lastPath.isEmpty()) {
			if (OSUtils.isWindowsOs()) {
				lastPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
			} else {
				lastPath = "/Applications";
			}
		}
		String startingPath = lastPath;
		TextFieldWithButton filePathController = new TextFieldWithButton(null, "...");
		filePathController.setButtonHandler(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				DirectoryChooser directoryChooser = new DirectoryChooser();
				File startFilePath = new File(startingPath);
				if (startFilePath.exists()) {
					directoryChooser.setInitialDirectory(startFilePath);
				}
				directoryChooser.setTitle(Messages.getString("AddOpenFolderAction.open_folder_directory_title"));
				File selectedDirectory = directoryChooser.showDialog(null);
				if (selectedDirectory != null) {
					filePathController.setText(selectedDirectory.getAbsolutePath());
					if (selectedDirectory.getParent() != null) {
						Pref.get().setLastPathFolder(selectedDirectory.getParent());
					}
					entity.setValue(selectedDirectory.getAbsolutePath());
				}
			}
		});
		filePathController.setColor(colorSecond, color);
		filePathController.setText((String)entity.getValue());
		filePathController.fit();

		idContainer.getChildren().add(filePathController);
		HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return idContainer;
	}

	/**
	 * Color picker whose result is stored as RGBA hex text. Stored text of 8 characters or fewer
	 * is not applied and the picker keeps its default color; longer text is converted through an
	 * AWT color into a JavaFX color.
	 */
	private StackPane createColorSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);

		StackPane idContainer = new StackPane();
		String style =
				"-fx-background-color: " + color + ";" +
						"\t-fx-pref-height: 36px;" +
						"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		idContainer.setStyle(style);

		ColorPicker colorPicker = new ColorPicker();
		if(entity.getValue() != null) {
			String val = (String) entity.getValue();
			System.out.println("STORED COLOR: " + val);
			if(val.length() > 8) {
				Color awtColor = ColorUtil.converHexWithAlphaToAwtColorCorrectOrder(val);
				javafx.scene.paint.Color javaFxColor = ColorUtil.convertAwtColorToJavaFXColor(awtColor);
				colorPicker.setValue(javaFxColor);
			}
		}
		colorPicker.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Color awtColor = ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
				entity.setValue(ColorUtil.colorWithAlphaToRgbaHex(awtColor));
				System.out.println("SAVE COLOR: " + (String)entity.getValue());
			}
		});
		colorPicker.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0;" +
				"-fx-pref-height: 26px;");
		idContainer.getChildren().add(colorPicker);
		HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return idContainer;
	}

	/**
	 * Shows a literal part of a format as a label in the action color. Only the first label of a
	 * row gets the suggested indentation as left padding, and the suggested width applies to it
	 * only when the row has more segments. Example: indentation 20 gives left padding 20 on the
	 * first label and 0 on every other one.
	 */
	private Node createLabelSegment(boolean isFirst, boolean isLast, String segment, int topMargin, int bottomMargin, boolean showDesc) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		int radiusLeftTop = ((isFirst && !showDesc) ? 10 : 0);
		int radiusLeftBottom = (isFirst ? 10 : 0);
		int radiusRightTop = ((isLast && !showDesc) ? 10 : 0);
		int radiusRightBottom = (isLast ? 10 : 0);
		int suggestedLineIndent = (this.suggestionLineIndentation == -1 ? 0 : this.suggestionLineIndentation);
		int leftPadding = isFirst ? suggestedLineIndent : 0;
		int rightPadding = isLast ? 0 : 0;
		String style = "-fx-background-color: " + color + ";" +
				"-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + "; "+
				"-fx-pref-height: 36px;" +
				"-fx-padding: 0 " + rightPadding + " 0 " + leftPadding + ";" +
				"-fx-text-fill: #ffffff;";
		if(isFirst && this.suggestionFirstLineItemLabelWidth != -1 && !isLast) {
			style += "-fx-pref-width: " + this.suggestionFirstLineItemLabelWidth + "px; ";
		}
		Label ifPrefix = new Label(segment);
		ifPrefix.setStyle(style);
		ifPrefix.setPadding(new Insets(0,rightPadding,0,leftPadding));
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0.0, bottomMargin, 0.0));

		return ifPrefix;
	}

	/**
	 * Pairs a value with its definition by case-insensitive id; returns null when no definition
	 * has that id.
	 */
	private PluginActionData getDataFromValueObject(PluginActionValue value) {
		for (PluginActionData dataObject : this.data) {
			if (dataObject.getId().equalsIgnoreCase(value.getId())) {
				return dataObject;
			}
		}
		return null;
	}

	/**
	 * Takes choice-list updates from the event bus and applies them on the FX thread. An event
	 * addressed to this instance's localId, or with a blank local id meaning every instance,
	 * replaces the items of each current choice box whose node id matches the event id.
	 */
	@Subscribe
	public void OnChoiceListUpdate(final StateAwareChangeChoiceListEvent event) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if( localId.equalsIgnoreCase(event.getLocalId() ) || event.getLocalId().trim().isEmpty() ) {
					for( ComboBox<String> cb : choiceControls ) {
						if( cb.getId().equalsIgnoreCase(event.getId()) ) {
							cb.getItems().clear();
							cb.getItems().addAll(event.getList());
						}
					}
                }
            }
        });
	}

	/**
	 * Updates the limits of the numeric definition with the matching id, for this instance or,
	 * with a blank instance id, for all instances. It runs on the posting thread, and the text
	 * fields use the new limits at their next change because they look the definition up each
	 * time.
	 */
	@Subscribe
	public void OnDataChange( final PluginActionDataChangeMessage event) {
		if(localId.equalsIgnoreCase(event.getInstanceId()) || event.getInstanceId().trim().isEmpty()) {
			for(PluginActionData dataObj : this.data ) {
				if( dataObj.getId().equalsIgnoreCase(event.getDataId()) ) {
					if(dataObj instanceof PluginActionDataNumber) {
						((PluginActionDataNumber)dataObj).setMinValue(event.getMinValue());
						((PluginActionDataNumber)dataObj).setMaxValue(event.getMaxValue());
					}
				}
			}
		}
	}

	/**
	 * Invalid until Pro has been used at some point; after that the base class checks decide.
	 */
	@Override
	public boolean isValid() {
        if (!MultiConnectionManager.get().hasBeenUsingProInThePast()) {
            return false;
        }
		return super.isValid();
	}

	/**
	 * Returns the upgrade message in exactly the case where isValid fails, so the two stay in
	 * step.
	 */
	@Override
	public String getInvalidMessage() {
        if (!MultiConnectionManager.get().hasBeenUsingProInThePast()) {
            return Messages.getString("Logic.need_pro_upgrade_to_use_plugin_system");
        }
		return super.getInvalidMessage();
	}

	public void setIsConnector() {
		this.type = TYPE_CONNECTOR;
	}

	/**
	 * Replaces the short id without telling Sdk; the Sdk mapping is updated only in
	 * fromJsonString.
	 */
	public void setConnectorShortId(String shortId) {
		this.shortConnectorId = shortId;
	}

	public String getConnectorShortId() {
		return this.shortConnectorId;
	}
	
	/**
	 * Stays -1 unless parse resolved a subcategory for this action.
	 */
	public int getParentCategory() {
		return parentCategory;
	}
	
	public void setParentCategory(int parentCategoryId) {
		this.parentCategory = parentCategoryId;
	}
	
	public void setParentCategoryIconPath(String iconPath) {
		this.parentCategoryIcon = iconPath;
	}
	
	public String getParentCategoryIconPath() {
		return parentCategoryIcon;
	}

	/**
	 * Expects the comma-terminated form built by parse, such as "slider,dial,", because the
	 * connector checks search for "slider," and "dial,".
	 */
	public void setSupportedTypes(String types) {
		this.supportedConnectorTypes = types;
	}

	public String getSupportedTypes() {
		return this.supportedConnectorTypes;
	}

}
