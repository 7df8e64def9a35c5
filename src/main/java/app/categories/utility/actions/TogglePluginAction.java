/*
 * Starts or stops a plugin chosen by id. The data entry "kA" holds the mode, 0 for start and 1 for
 * stop, and "kPid" holds the plugin id; both are picked through two dropdowns in the inline
 * layout. When run, the action looks the plugin up through Sdk and logs an error and stops if the
 * id is blank or unknown. It calls start or stop only when the plugin is not already in the
 * requested state. The layout is built once and cached in container.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.sdk.Plugin;
import app.sdk.Sdk;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TogglePluginAction extends BaseAction {

	/** The Constant TYPE. */
	public static final String TYPE = "UTILITY_TOGGLE_PLUGIN_ACTION";

	/** The Constant IS_ALLOWED_IN. */
	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/** The Constant KEY_ACTION. */
	private static final String KEY_ACTION = "kA";

	/** The Constant KEY_PLUGINID. */
	private static final String KEY_PLUGINID = "kPid";

	/**
	 * Instantiates a new start/stop plugin action.
	 */
	public TogglePluginAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TogglePluginAction.title_start_stop_plugin"));
		setInfo("kMN", Messages.getString("TogglePluginAction.title_start_stop_plugin"));
		setInfo("kCI", 5001);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "utility-start-stop-plugin");
		// Defaults to start with no plugin, so the action logs an error until a plugin is
		// selected.
		addData(KEY_ACTION, 0);
		addData(KEY_PLUGINID, "");
	}

	@Override
	public void doAction(LocalStates localStates) {

		int action = (int) getData(KEY_ACTION);

		String id = (String) getData(KEY_PLUGINID);
		// The null check guards the cast result as well as a blank id, since the entry's value is
		// read without a type check beyond the cast.
		if (id == null || id.isBlank()) {
			Logger.get().logError("Utilities", "Cannot start/stop plugin. The given plugin id is empty: " + id);
			return;
		}

		// An id that no longer matches a loaded plugin is reported here instead of reaching start
		// or stop.
		Plugin p = Sdk.get().getPluginById(id);
		if (p == null) {
			Logger.get().logError("Utilities", "Cannot start/stop plugin. Could not find plugin with id " + id);
			return;
		}

		// Start is called only on a stopped plugin and stop only on a running one; a repeated
		// request is logged rather than sent, and any other mode value is logged as unexpected.
		switch (action) {
		case 0:

			// Start
			if (!p.isRunning()) {
				p.start();
			} else {
				Logger.get().logError("Utilities", "Cannot start plugin. Plugin already started.");
			}

			break;

		case 1:
			// Stop
			if (p.isRunning()) {
				p.stop();
			} else {
				Logger.get().logError("Utilities", "Cannot stop plugin. Plugin not running.");
			}
			break;
		default:
			Logger.get().logError("Utilities", "Could not handle the plugin state. Unexpected value received for start/stop: " + action);
			break;
		}

	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// After the first build the same pane is returned, so the arguments of later calls have no
		// effect.
		if (this.container != null) {
			return container;
		}

		ArrayList<IntStringPair> actionOptions = new ArrayList<IntStringPair>();
		actionOptions.add(new IntStringPair(0, Messages.getString("General_start")));
		actionOptions.add(new IntStringPair(1, Messages.getString("General_stop")));

		this.container = new InlineActionContainer(this);
		// The stored mode number is matched to its IntStringPair to preselect it, and each
		// selection stores that pair's key, 0 or 1.
		this.container.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
				IntStringPair.getFromIntValue((int) this.getData(KEY_ACTION), actionOptions), actionOptions,
				(newValue) -> {
					updateData(KEY_ACTION, ((IntStringPair) newValue).getKey());

				});

		// The current plugin is looked up from the stored id to preselect it in the list of all
		// plugins; choosing another stores that plugin's id.
		Plugin currentPlugin = Sdk.get().getPluginById((String) getData(KEY_PLUGINID));
		this.container.addList(InlineActionContainer.SECTION_END, Plugin.class, currentPlugin, Sdk.get().getPlugins(), newValue -> {
			updateData(KEY_PLUGINID, ((Plugin) newValue).getId());
		});

		return container;
	}

}
