/*
 * Keeps the single registry of loaded plug-ins and turns their declared categories, actions,
 * events, connectors and states into the app's own action lists, category trees, menus and
 * dynamic-variable groups. Plug-ins enter through loadPlugins or registerPlugin, which start the
 * shared socket communicator once and add the plug-in to the sorted list. Then, on the JavaFX
 * thread, they settle trust before running it and reloading dynamic variables and actions. The
 * other methods read that plugins list, the variables list of known states and the short-to-long
 * connector id map, and most reach running plug-ins by posting messages on PubSub. The lists are
 * plain ArrayLists; only registerPlugin, removeVariable and loadDynamicVars are synchronized.
 */
package app.sdk;

import app.core.alert.TpPluginTrustPopup;
import app.core.api.Api;
import app.core.api.actions.ActionCategory;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.ActionManagerV2;
import app.core.dynamictext.DynamicText;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.objects.CategoryVisibilityState;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.sdk.settings.PluginSettingItem;
import app.sdk.stages.PluginEditStage;
import app.section.settings.msg.NotifySettingsRequiresRefresh;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * Reached only through get(); the private constructor keeps one instance holding all plug-in
 * state.
 */
public class Sdk {
  private static volatile Sdk instance;

  /**
   * Kept in the plug-ins' natural order: registerPlugin and removePlugin both go through
   * notifyPluginListChanged, which re-sorts it.
   */
  private ArrayList<Plugin> plugins = new ArrayList<>();
  /**
   * States known to the app; addVariable treats ids as unique ignoring case, and
   * replaceStateIdsWithValue reads them to expand placeholders.
   */
  private ArrayList<DynamicText> variables = new ArrayList<>();
  /**
   * Lowercased names of categories that had a search match in loadActions, loadEvents or
   * loadConnectors, each stored once.
   */
  private ArrayList<String> shouldIncudeCategories = new ArrayList<>();
  /**
   * Returned by getSdkVersion until setSdkVersion replaces it.
   */
  private int sdkVersion = 13;
  private static final int PLUGIN_SOCKET_PORT = 12136;
  /**
   * Base for generateUniquePluginCategoryInternalId; it grows by 1000 per call, so a fresh
   * instance hands out 2000, then 3000, and so on.
   */
  private int categoryInternalIdCounter = 1000;
  /**
   * Short connector id to full connector id; as a BiMap each full id has at most one short id, and
   * the inverse view answers the reverse lookup.
   */
  private BiMap<String, String> remappedConnectorIds = HashBiMap.create();
  /**
   * Created at most once, by loadPlugins or checkIfConnectionServicesNeedToStart, and cancelled by
   * killAll.
   */
  private PluginCommunicator pluginCommunicator;
  /**
   * Plug-in id to the number handed out by getUniquePluginId, so repeat calls for one plug-in
   * return the same value.
   */
  private HashMap<String, Integer> pluginInternalIds = new HashMap<>();

  /**
   * Receives the outcome of registerPlugin's trust step: 0 when the user declines, 1 when trusted
   * permanently or already trusted, 2 when trusted once or when the plug-in is marked stopped and
   * only its data is loaded.
   */
  public interface OnPluginLoadedListener {
    public void onResult(int result);
  }

  private Sdk() {
  }

  /**
   * The null check is repeated inside the lock so two threads racing on the first call still
   * create only one instance.
   */
  public static Sdk get() {
    if (instance == null) {
      synchronized (Sdk.class) {
        if (instance == null) {
          instance = new Sdk();
        }
      }
    }

    return instance;
  }

  /**
   * Treats every subdirectory of the plug-ins folder as one plug-in and registers it without a
   * listener or owner stage; plain files are ignored.
   */
  public void loadPlugins() {
    // if there are a lot of plugin support this should be threaded
    Logger.get().log("Plugin System", "Searching and loading plugins...");
    File pluginFolder = new File(Api.getPluginsDir());
    boolean isCommunicatorStarted = false;

    // Creates the folder on first run, so the listing below normally finds an empty directory
    // rather than nothing.
    pluginFolder.mkdirs();

    if (pluginFolder.listFiles() != null) {
      for (File file : pluginFolder.listFiles()) {
        if (file.isDirectory()) {
          // The communicator starts only when at least one plug-in folder exists, and the flag
          // keeps it to a single start for the whole scan.
          if (!isCommunicatorStarted) {
            try {
              pluginCommunicator = new PluginCommunicator(PLUGIN_SOCKET_PORT);
            } catch (IOException e) {
              e.printStackTrace();
            }
            pluginCommunicator.start();
            isCommunicatorStarted = true;
          }

          registerPlugin(file, null, null);
        }
      }
    } else {
      Logger.get().log("Plugin System", "No plugins found or plugin folder in inaccessibale...");
    }
  }

  /**
   * Starts the communicator for registrations made when loadPlugins never started one; once a
   * communicator exists it does nothing.
   */
  private void checkIfConnectionServicesNeedToStart() {
    if (pluginCommunicator == null) {
      try {
        pluginCommunicator = new PluginCommunicator(PLUGIN_SOCKET_PORT);
      } catch (IOException e) {
        e.printStackTrace();
      }
      pluginCommunicator.start();
    }
  }

  /**
   * Loads the plug-in, adds it to the sorted list straight away and returns it before any trust
   * decision; when loading fails it logs an error and returns null. Trust and start happen later
   * on the JavaFX thread, where a popup owned by ref may be shown, so the caller learns the
   * outcome only through listener.
   */
  public synchronized Plugin registerPlugin(File file, OnPluginLoadedListener listener, Stage ref) {
    checkIfConnectionServicesNeedToStart();
    Plugin newPlugin = Plugin.loadFromFile(file);

    if (newPlugin != null) {
      plugins.add(newPlugin);
      notifyPluginListChanged();
      Logger.get().updatePluginLogger();
      // Everything inside runs on the JavaFX application thread, after this method has already
      // returned.
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          boolean isTrusted = Pref.get().isPluginTrusted(newPlugin.getId());

          // A stopped plug-in is neither run nor asked about trust, but its states and actions are
          // still loaded so they stay listed, and listener gets 2.
          if (Pref.get().isPluginStopped(newPlugin.getId())) {
            // skip trusting if the user decided to stop the plugins
            // do the things that need to be done
            get().loadDynamicVars();
            ActionManagerV2.get().load();
            if (listener != null) {
              listener.onResult(2);
            }
            Logger.get().log("Plugin System", "Plug-in loaded but not started: " + newPlugin.getName());
          } else {
            if (!isTrusted) {
              String msg = Messages.getString("Plugin.trust_message", newPlugin.getName());
              // The generic start command is the default; an OS-specific one wins only when it is
              // non-blank for the current OS, so on Windows a blank Windows command keeps the
              // generic one.
              String runnableCommand = newPlugin.getStartCmd();

              if (OSUtils.isWindowsOs() && !newPlugin.getStartCmdWindows().isBlank()) {
                runnableCommand = newPlugin.getStartCmdWindows();
              } else if (OSUtils.isMacOs() && !newPlugin.getStartCmdMac().isBlank()) {
                runnableCommand = newPlugin.getStartCmdMac();
              } else if (OSUtils.isLinuxOs() && !newPlugin.getStartCmdLinux().isBlank()) {
                runnableCommand = newPlugin.getStartCmdLinux();
              }

              // The command and the list of execute actions are appended only when present, so the
              // popup shows just what will run.
              if (runnableCommand != null && !runnableCommand.isBlank()) {
                msg = msg + "\n\n" + Messages.getString("Plugin.trust_message_startup");
                msg = msg + "\n\n - Command: " + runnableCommand;
              }


              String actionsList = newPlugin.getExecuteActionListString();

              if (!actionsList.trim().isEmpty()) {
                msg = msg + "\n\n" + Messages.getString("Plugin.trust_message_actions");
                msg = msg + "\n\n" + actionsList;
              }

              msg = msg + "\n\n" + Messages.getString("Plugin.trust_message_are_you_sure");


              String title = "Plug-in: " + newPlugin.getName();

              // Trust once and trust always differ only in whether Pref records the trust and in
              // the listener code, 2 versus 1; both run the plug-in, reload states and actions and
              // post a settings refresh.
              TpPluginTrustPopup popup = new TpPluginTrustPopup(ref, title, msg, new TpPluginTrustPopup.OnResultListener() {
                @Override
                public void onTrustOnce() {
                  newPlugin.setTrust(true);
                  newPlugin.runPlugin();
                  // do the things that need to be done
                  get().loadDynamicVars();
                  ActionManagerV2.get().load();

                  if (listener != null) {
                    listener.onResult(2);
                  }

                  PubSub.get().post(new NotifySettingsRequiresRefresh(false));
                }

                @Override
                public void onTrustAlways() {
                  Pref.get().trustPlugin(newPlugin.getId());
                  newPlugin.setTrust(true);
                  newPlugin.runPlugin();
                  // do the things that need to be done
                  get().loadDynamicVars();
                  ActionManagerV2.get().load();

                  if (listener != null) {
                    listener.onResult(1);
                  }

                  PubSub.get().post(new NotifySettingsRequiresRefresh(false));
                }

                @Override
                public void onNoTrust() {
                  newPlugin.setTrust(false);
                  // A declined plug-in stays in the list with trust false; nothing is run and no
                  // states or actions are reloaded.
                  Logger.get().log("Plugin System", "User declined running this plugin, plugin may not function properly. Tried execution: " + newPlugin.getStartCmd());

                  if (listener != null) {
                    listener.onResult(0);
                  }
                }
              });
              popup.show();
            } else {
              // Already trusted: run at once without a popup, reload states and actions, and
              // report 1.
              newPlugin.setTrust(true);
              newPlugin.runPlugin();
              // do the things that need to be done
              get().loadDynamicVars();
              ActionManagerV2.get().load();

              if (listener != null) {
                listener.onResult(1);
              }
            }
          }
        }
      });
    } else {
      Logger.get().logError("Plugin System", "Could not load Plugin from file. Origin: " + file.getAbsolutePath());
    }

    return newPlugin;
  }

  // loop through all the plugins that are loaded and get their actions (if they have any)
  public void loadActions(ArrayList<ActionInfo> actions, boolean isSearching, String searchKey, boolean isHold) {

    // run through all the plugins in the list
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      // Appends one ActionInfo per action of each plug-in; with isHold only actions ready for
      // on-hold are kept.
      Plugin plugin = iterator.next();
      if (plugin == null || plugin.getCategories() == null) continue;
      // A plug-in is skipped only when it is both not allowed and not running.
      if (!plugin.isAllowed() && !plugin.isRunning()) continue;

      for (PluginCategory cat : plugin.getCategories()) {

        for (PluginAction action : cat.getActions()) {
          if (isHold && !action.isOnHoldReady()) {
            continue;
          }

          if (isSearching) {
            // Names are lowercased before matching but searchKey is not, so the caller must pass
            // it lowercased; a match on the category name admits every action of that category.
            if (!action.getName().toLowerCase().contains(searchKey) && !cat.getName().toLowerCase().contains(searchKey)) continue; // name doesn't match, skip
            if (!shouldIncudeCategories.contains(cat.getName().toLowerCase())) {
              shouldIncudeCategories.add(cat.getName().toLowerCase());
            }
          }

          ActionInfo info = getActionInfoFromAction(action, cat);
          actions.add(info);
          // A favourite is added a second time as a copy under category id 999 with the same
          // arguments, parameters and event flag, so it appears twice in the list.
          if (Pref.get().isActionInFavorites(info.getName())) {
            ActionInfo i = new ActionInfo(info.getName(), 999, info.getActionWindowClass());
            i.setArguments(info.getArgs());
            i.setParams(info.getParams());
            i.setEvent(info.isEvent());
            actions.add(i);
          }
        }
      }
    }
  }

  /**
   * Chooses one of three argument layouts. Inline actions get a fifteen-element array plus named
   * params including on-hold formats and line data; static actions get named params and a
   * nine-element array; any other action passes the PluginAction itself.
   */
  private ActionInfo getActionInfoFromAction(PluginAction action, PluginCategory cat) {
    Class<?> classToLoad = PluginEditStage.class;
    // PluginAction is the window class for inline and static actions, PluginEditStage for the
    // rest.
    if (action.isTryInline() || action.isStaticAction()) {
      classToLoad = PluginAction.class;
    }
    ActionInfo info = new ActionInfo(action.getName(), cat.getInternalCategoryId(), classToLoad);
    if (!action.isTryInline()) {
      if (action.isStaticAction()) {
        info.setParam("id", action.getId());
        info.setParam("pluginid", action.getPluginId());
        info.setParam("name", action.getName());
        info.setParam("type", action.getType());
        info.setParam("cmd", action.getCmd());
        info.setParam("colorLight", action.getColorLight());
        info.setParam("colorDark", action.getColorDark());
        info.setParam("executionType", action.getExecutionType());

        // The order matches the first nine entries of the inline array below.
        info.setArguments(new Object[]{
            action.getId(),
            action.getPluginId(),
            action.getName(),
            action.getPrefix(),
            action.getType(),
            action.getCmd(),
            action.getColorLight(),
            action.getColorDark(),
            action.getExecutionType()
        });
      } else {
        info.setArguments(new PluginAction[]{action});
      }
    } else {
      info.setArguments(new Object[]{
          action.getId(),
          action.getPluginId(),
          action.getName(),
          action.getPrefix(),
          action.getType(),
          action.getCmd(),
          action.getColorLight(),
          action.getColorDark(),
          action.getExecutionType(),
          action.isOnHoldReady(),
          action.getInlineFormat(),
          action.getData(),
          action.getValues(),
          action.getDescription(),
          action.getSupportedTypes()
      });
      info.setParam("id", action.getId());
      info.setParam("pluginid", action.getPluginId());
      info.setParam("name", action.getName());
      info.setParam("type", action.getType());
      info.setParam("cmd", action.getCmd());
      info.setParam("executionType", action.getExecutionType());

      info.setParam("onholdActive", action.isOnHoldReady());
      info.setParam("onholdFormat", action.getInlineOnHoldFormat());
      info.setParam("format", action.getInlineFormat());
      info.setParam("description", action.getDescription());
      info.setParam("formatMultiline", action.getInlineFormatMultiline());
      info.setParam("suggestionFirstLabelWidth", action.getSuggestionFirstLineItemLabelWidth());
      info.setParam("suggestionLineIndentation", action.getSuggestionLineIndentation());

      info.setParam("linesActionJsonArray", action.getActionLinesData());
      info.setParam("linesOnholdJsonArray", action.getOnholdLinesData());
    }

    return info;
  }

  /**
   * Same plug-in filter, search and favourite duplication as loadActions, but over events, with no
   * on-hold filter, and built by getEventInfo.
   */
  public void loadEvents(ArrayList<ActionInfo> events, boolean isSearching, String searchKey) {// run through all the plugins in the list
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin == null || plugin.getCategories() == null || (!plugin.isAllowed() && !plugin.isRunning()))
        continue;

      for (PluginCategory cat : plugin.getCategories()) {

        for (PluginEvent event : cat.getEvents()) {
          if (isSearching) {
            if (!event.getName().toLowerCase().contains(searchKey) && !cat.getName().toLowerCase().contains(searchKey)) continue; // name doesn't match, skip
            if (!shouldIncudeCategories.contains(cat.getName().toLowerCase())) {
              shouldIncudeCategories.add(cat.getName().toLowerCase());
            }
          }

          ActionInfo info = getEventInfo(event, cat);
          events.add(info);

          if (Pref.get().isActionInFavorites(info.getName())) {
            ActionInfo i = new ActionInfo(info.getName(), 999, info.getActionWindowClass());
            i.setArguments(info.getArgs());
            i.setParams(info.getParams());
            i.setEvent(info.isEvent());
            events.add(i);
          }
        }
      }
    }
  }

  /**
   * Uses the fifteen-slot inline order so indexes line up with inline actions, but fills prefix
   * and command with blanks, execution type with 0 and on-hold with false; no named params are
   * set.
   */
  private ActionInfo getConnectorInfoFromAction(PluginAction connector, PluginCategory cat) {
    Class<?> classToLoad = PluginEditStage.class;
    if (connector.isTryInline() || connector.isStaticAction()) {
      classToLoad = PluginAction.class;
    }
    ActionInfo info = new ActionInfo(connector.getName(), cat.getInternalCategoryId(), classToLoad);
    info.setArguments(new Object[]{
        connector.getId(),
        connector.getPluginId(),
        connector.getName(),
        "",
        connector.getType(),
        "",
        connector.getColorLight(),
        connector.getColorDark(),
        0,
        false, // onhold
        connector.getInlineFormat(),
        connector.getData(),
        connector.getValues(),
        connector.getDescription(),
        connector.getSupportedTypes()
    });
    return info;
  }

  private ActionInfo getEventInfo(PluginEvent event, PluginCategory cat) {
    // Unlike actions, the category name is passed and the entry is flagged as an event, a flag the
    // favourite copies carry over through isEvent.
    ActionInfo info = new ActionInfo(event.getName(), cat.getInternalCategoryId(), cat.getName(), PluginEvent.class, true);
    info.setArguments(new Object[]{
        event.getId(),
        event.getName(),
        event.getType(),
        event.getFormat(),
        event.getValueType(),
        event.getChoices(),
        event.getValueStateId(),
        event.getLocalStates(),
        event.getCompareOptions()
    });
    return info;
  }

  /**
   * Lists connectors with a shorter eight-slot layout (id, plug-in id, name, both colours, inline
   * format, data, values) and, unlike actions and events, never adds favourite copies.
   */
  public void loadConnectors(ArrayList<ActionInfo> actions, boolean isSearching, String searchKey) {
    // run through all the plugins in the list
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin == null || plugin.getCategories() == null) continue;
      if (!plugin.isAllowed() && !plugin.isRunning()) continue;

      for (PluginCategory cat : plugin.getCategories()) {

        for (PluginAction action : cat.getConnectors()) {
          if (isSearching) {
            if (!action.getName().toLowerCase().contains(searchKey) && !cat.getName().toLowerCase().contains(searchKey)) continue; // name doesn't match, skip
            if (!shouldIncudeCategories.contains(cat.getName().toLowerCase())) {
              shouldIncudeCategories.add(cat.getName().toLowerCase());
            }
          }
          Class<?> classToLoad = PluginAction.class;
          ActionInfo info = new ActionInfo(action.getName(), cat.getInternalCategoryId(), classToLoad);
          info.setArguments(new Object[]{
              action.getId(),
              action.getPluginId(),
              action.getName(),
              action.getColorLight(),
              action.getColorDark(),
              action.getInlineFormat(),
              action.getData(),
              action.getValues()
          });
          actions.add(info);
        }
      }
    }
  }

  /**
   * The counter never resets, so each call returns a value 1000 above the last.
   */
  public int generateUniquePluginCategoryInternalId() {
    categoryInternalIdCounter += 1000;
    return categoryInternalIdCounter;
  }

  /**
   * Stops every plug-in in parallel and blocks until all of them have finished or failed.
   */
  public void stopAllPlugins() {
    Logger.get().log("System", "Stopping all plugins, found " + plugins.size());

    // This return also matters because a fixed pool of size zero throws IllegalArgumentException.
    if (plugins.size() < 1) return;

    // loop through all the plugins and use stop forced, to stop all the plugins at once
    List<Plugin> pluginsSnapshot = new ArrayList<>(plugins);  // avoid ConcurrentModification

    // One thread per plug-in, so a slow stopForced does not hold up the others; the total wait is
    // about the slowest single stop.
    ExecutorService executor = Executors.newFixedThreadPool(pluginsSnapshot.size());
    List<Future<?>> futures = new ArrayList<>(pluginsSnapshot.size());

    for (Plugin plugin : pluginsSnapshot) {
      futures.add(executor.submit(plugin::stopForced));
    }

    for (Future<?> f : futures) {
      try {
        f.get(); // wait until stopForced finishes (success or exception)
      } catch (Exception e) {
        // A failure is logged and the loop carries on, so one plug-in that throws does not cut
        // short the wait for the rest.
        Logger.get().log("System", "Failed to stop plugin: " + e.getMessage());
      }
    }

    // Reached only after every future has completed, so the pool has no running work when it is
    // shut down.
    executor.shutdown();
  }

  /**
   * Only cancels the communicator; plug-ins themselves are stopped by stopAllPlugins. Any
   * exception from cancel is swallowed so shutdown continues.
   */
  public void killAll() {
    Logger.get().log("System", "Stopping the plugin registering communication thread... ");
    try {
      if (pluginCommunicator != null) {
        pluginCommunicator.cancel();
      }
    } catch (Exception e) {
    }
  }

  public ArrayList<DynamicText> getVariables() {
    return variables;
  }

  public void addVariable(DynamicText dynamicText, String pluginId, boolean isDynamicallyCreated) {
    // check if variable (or rather state ID) with the same name exists, if so, do not add it
    if (getPrettyNameFromStateId(dynamicText.getId()).isBlank()) {
      variables.add(dynamicText);

      if (isDynamicallyCreated) {
        // add a reference to the plugin, that we have a State added
        getPluginById(pluginId).addVariable(dynamicText);
        getPluginById(pluginId).addStateIdReference(dynamicText.getId());
      }
    }  // there is state with this id/name already
  }

  /**
   * Removes only the first variable whose id equals stateId ignoring case, then tells the owning
   * plug-in to drop it whether or not one was found; pluginId must resolve to a plug-in.
   */
  public synchronized void removeVariable(String stateId, String pluginId) {
    for (Iterator<DynamicText> iterator = variables.iterator(); iterator.hasNext(); ) {
      DynamicText variable = iterator.next();
      if (variable == null) continue;

      if (variable.getId().equalsIgnoreCase(stateId)) {
        iterator.remove();
        break; // break off the loop
      }
    }

    // remove it from the plugin object
    getPluginById(pluginId).removeVariable(stateId);
  }

  public ArrayList<Plugin> getPlugins() {
    return plugins;
  }

  /**
   * Linear search ignoring case; the first match wins and an empty string means none.
   */
  public String getIdFromPrettyNameState(String prettyName) {
    for (DynamicText obj : variables) {
      if (obj.getPrettyName().equalsIgnoreCase(prettyName)) {
        return obj.getId();
      }
    }

    return "";
  }

  public ArrayList<String> getPluginStatesPrettyNamesList() {
    ArrayList<String> result = new ArrayList<>();

    // Sdk.get() is this same instance, so the names follow the order of the variables list.
    for (DynamicText dynamicText : Sdk.get().getVariables()) {
      result.add(dynamicText.getPrettyName());
    }

    return result;
  }

  public String getPrettyNameFromStateId(String stateId) {
    // Scans a copy, so additions to variables during the scan do not disturb the loop; the first
    // match ignoring case wins, and an empty string means none.
    for (DynamicText obj : new ArrayList<>(variables)) {
      if (obj.getId().equalsIgnoreCase(stateId)) {
        return obj.getPrettyName();
      }
    }

    return "";
  }

  /*
   * SDK Version checks
   */

  public int getSdkVersion() {
    return sdkVersion;
  }

  public void setSdkVersion(int sdkVersion) {
    this.sdkVersion = sdkVersion;
  }

  // -- end

  public Plugin getPluginById(String id) {
    // find a plugin even if its removed
    Plugin first = null;

    // A non-removed match is preferred; if only removed instances share the id, the first of them
    // is returned, and null only when no id matches ignoring case. With a removed and a freshly
    // registered copy of one plug-in, the fresh one is returned.
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin.getId().equalsIgnoreCase(id)) {
        if (first == null) first = plugin;
        if (!plugin.isRemoved()) {
          return plugin;
        }

        Logger.get().log("Plugin System", "Trying to find plugin success but plugin instance marked as removed: " + plugin.getName());
      }
    }
    return first;
  }

  public Plugin getPluginByDir(String baseDir) {
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      // Compares base folders ignoring case; the first match is returned, or null.
      if (plugin.getBaseFolder().equalsIgnoreCase(baseDir)) {
        return plugin;
      }
    }

    return null;
  }

  /**
   * Takes the plug-in out of the list, tells it to remove itself, then re-sorts; with a null
   * argument the remove call on the plug-in is skipped.
   */
  public void removePlugin(Plugin pluginToStop) {
    plugins.remove(pluginToStop);
    if (pluginToStop != null) pluginToStop.remove();

    notifyPluginListChanged();
  }

  public void notifyPluginsPageChanged(String page, String previousPath, String deviceIp, String deviceName, String tpDeviceId) {
    // One pageChange message on PubSub reaches all plug-ins as a broadcast.
    PluginBroadcastMessage msg = new PluginBroadcastMessage("pageChange");
    msg.addData("pageName", page);
    msg.addData("previousPageName", previousPath);
    msg.addData("deviceIp", deviceIp);
    msg.addData("deviceName", deviceName);
    msg.addData("deviceId", tpDeviceId);

    PubSub.get().post(msg);
  }

  /**
   * Each variable's placeholder is replaced everywhere it occurs with the current value from
   * StateAwarenessManager, in list order. For example, with a state vol whose value is 40, "Level
   * ${value:vol}" becomes "Level 40". The placeholder match is case-sensitive, unlike the other id
   * lookups here.
   */
  public String replaceStateIdsWithValue(String retVal) {
    // replace every ${value:<stateId>} with the current value of that state
    for (DynamicText obj : variables) {
      String identifier = "${value:" + obj.getId() + "}";
      if (retVal.contains(identifier)) {
        try {
           retVal = retVal.replace(identifier,"" + StateAwarenessManager.getInstance().getStateById(obj.getId()).get());
        } catch (Exception e) {
          System.out.println("STATE PARSING ERROR (C): " + e);
        }
      }
    }

    return retVal;
  }

  public void sendUpdatedSettingsFor(ArrayList<String> pluginsSettingsUpdated) {
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      // Plug-ins are matched by name, not id; each setting is persisted in Pref before the plug-in
      // is sent its updated settings.
      if (!pluginsSettingsUpdated.contains(plugin.getName())) continue;

      for (PluginSettingItem item : plugin.getSettings()) {
        Pref.get().setPluginSetting(plugin.getName(), item.getName(), item.getValue());
      }
      plugin.sendUpdatedSettings();
    }
  }

  /**
   * Lists visible categories for a control type: 2 keeps those with hold actions, 6 those with
   * connectors, 8 those with dial connectors, and any other value keeps all. Removed plug-ins,
   * unnamed categories and categories with no actions, events or connectors are skipped first.
   */
  public ArrayList<CategoryVisibilityState> getCategorieVisibilityStates(int controlType) {
    ArrayList<CategoryVisibilityState> result = new ArrayList<>();

    // run through all the plugins in the list
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin == null || plugin.getCategories() == null) continue;
      if (!plugin.isAllowed() && !plugin.isRunning()) continue;
      if (plugin.isRemoved()) continue;

      for (PluginCategory cat : plugin.getCategories()) {
        if (cat.getName() == null || cat.getName().isEmpty()) continue;
        if (cat.getActions().size() == 0 && cat.getEvents().size() == 0 && cat.getConnectors().size() == 0)
          continue; // skip empty categories

        switch (controlType) {
          case ActionManager.ACTION_LIST_FOR_BUTTON_ONHOLD: // hold action
            if (cat.hasHoldActions()) {
              result.add(new CategoryVisibilityState(cat.getName(), true));
            }
            break;
          case ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS:
            if (cat.hasConnectors()) {
              result.add(new CategoryVisibilityState(cat.getName(), true));
            }
            break;
          case ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS:
            if (cat.hasDialConnectors()) {
              result.add(new CategoryVisibilityState(cat.getName(), true));
            }
            break;
          default:
            result.add(new CategoryVisibilityState(cat.getName(), true));
        }
      }
    }
    return result;
  }

  /**
   * Builds one nested tree: a group for the plug-in, a child per category that has states, and
   * inside that a child per parent-group name found on a state, created on first use and found
   * again ignoring case. States created at run time go directly under the plug-in group or under a
   * parent group at that level.
   */
  private DynamicGroup getDynamicStatesGroup(Plugin plugin) {
    DynamicGroup pluginGroup = new DynamicGroup(plugin.getName());
    for (PluginCategory cat : plugin.getCategories()) {
      ArrayList<DynamicText> pluginDynamicTexts = cat.getDynamicTexts();
      if (pluginDynamicTexts.size() > 0) {
        Collections.sort(pluginDynamicTexts);
        DynamicGroup pluginCatGroup = new DynamicGroup(cat.getName());
        for (DynamicText dyn : pluginDynamicTexts) {
          DynamicGroup currentGroup = pluginCatGroup;
          if (dyn.getParentGroup() != null && !dyn.getParentGroup().isBlank()) {
            currentGroup = null;
            for (DynamicGroup group : pluginCatGroup.getDynamicGroups()) {
              if (group.getName().equalsIgnoreCase(dyn.getParentGroup())) {
                currentGroup = group;
                break;
              }
            }

            if (currentGroup == null) {
              currentGroup = new DynamicGroup(dyn.getParentGroup());
              pluginCatGroup.add(currentGroup);
            }
          }

          // States with choices become type 2 with String choices, others type 0 with an empty
          // choice list; the formatter is built from the state's code and id, and every entry is
          // excluded from events.
          currentGroup.add(
              new DynamicVar.Builder().id(dyn.getId()).name(dyn.getPrettyName()).code(dyn.getCode())
                  .type(dyn.getChoices().size() > 0 ? 2 : 0)
                  .choices(dyn.getChoices().size() > 0 ? (List<Object>) (List<?>) dyn.getChoices() : new ArrayList<>())
                  .choiceClass(dyn.getChoices().size() > 0 ? String.class : null)
                  .setFormatter(new SimpleDynamicVarStringStateFormatter(dyn.getCode(), dyn.getId())) // we don't assume anything here
                  .excludeFromEvents()
                  .build()
          );
        }
        pluginGroup.add(pluginCatGroup);
      }
    }

    ArrayList<DynamicText> pluginDynamicCreatedVariables = plugin.getDynamicCreatedVariables();

    Collections.sort(pluginDynamicCreatedVariables);

    for (DynamicText dyn : pluginDynamicCreatedVariables) {
      DynamicGroup parentGroup = null;

      if (dyn.getParentGroup() != null && !dyn.getParentGroup().isBlank()) {
        for (DynamicGroup group : pluginGroup.getDynamicGroups()) {
          if (group.getName().equalsIgnoreCase(dyn.getParentGroup())) {
            parentGroup = group;
            break;
          }
        }

        if (parentGroup == null) {
          parentGroup = new DynamicGroup(dyn.getParentGroup());
          pluginGroup.add(parentGroup);
        }
      } else {
        parentGroup = pluginGroup;
      }

      parentGroup.add(
          new DynamicVar.Builder().id(dyn.getId()).name(dyn.getPrettyName()).code(dyn.getCode())
              .setFormatter(new SimpleDynamicVarStringStateFormatter(dyn.getCode(), dyn.getId())) // we don't assume anything here
              .excludeFromEvents()
              .build()
      );
    }
    return pluginGroup;
  }

  /**
   * Returns the first group whose name matches ignoring case; null for a null or empty list or
   * when nothing matches.
   */
  private DynamicGroup getDynamicGroupFromList(ArrayList<DynamicGroup> list, String name) {
    if (list == null || list.size() < 1) return null;

    for (DynamicGroup group : list) {
      if (group.getName().equalsIgnoreCase(name)) {
        return group;
      }
    }

    return null;
  }

  /**
   * Flat variant used by loadDynamicVars and updateDynamicVars: groups go into one list instead of
   * a tree. A category group is appended after its states are placed, and a parent-group name on a
   * state makes or reuses a top-level group in the list rather than a child of the category.
   */
  private ArrayList<DynamicGroup> getDynamicStatesGroups(Plugin plugin) {
    ArrayList<DynamicGroup> result = new ArrayList<>();

    for (PluginCategory cat : plugin.getCategories()) {
      ArrayList<DynamicText> pluginDynamicTexts = cat.getDynamicTexts();
      if (pluginDynamicTexts.size() > 0) {
        Collections.sort(pluginDynamicTexts);
        // A category group is reused when a group of that name is already in the list, for example
        // one made earlier from a parent-group name.
        DynamicGroup pluginCatGroup = getDynamicGroupFromList(result, cat.getName());
        boolean isNewCatGroup = pluginCatGroup == null;
        if (isNewCatGroup) {
          pluginCatGroup = new DynamicGroup(cat.getName());
        }

        for (DynamicText dyn : pluginDynamicTexts) {
          DynamicGroup currentGroup = pluginCatGroup;
          if (dyn.getParentGroup() != null && !dyn.getParentGroup().isBlank()) {
            currentGroup = getDynamicGroupFromList(result, dyn.getParentGroup());

            if (currentGroup == null) {
              currentGroup = new DynamicGroup(dyn.getParentGroup());
              result.add(currentGroup);
            }
          }

          currentGroup.add(
              new DynamicVar.Builder().id(dyn.getId()).name(dyn.getPrettyName()).code(dyn.getCode())
                  .type(dyn.getChoices().size() > 0 ? 2 : 0)
                  .choices(dyn.getChoices().size() > 0 ? (List<Object>) (List<?>) dyn.getChoices() : new ArrayList<>())
                  .choiceClass(dyn.getChoices().size() > 0 ? String.class : null)
                  .setFormatter(new SimpleDynamicVarStringStateFormatter(dyn.getCode(), dyn.getId())) // we don't assume anything here
                  .excludeFromEvents()
                  .build()
          );
        }
        if (isNewCatGroup) {
          result.add(pluginCatGroup);
        }
      }
    }

    ArrayList<DynamicText> pluginDynamicCreatedVariables = plugin.getDynamicCreatedVariables();

    Collections.sort(pluginDynamicCreatedVariables);

    for (DynamicText dyn : pluginDynamicCreatedVariables) {
      // Run-time states pick a group by a fallback chain: a group named like the state's pretty
      // name, replaced by its parent group when it has one, otherwise a group named General, which
      // is created once and reused for every later state without a group.
      DynamicGroup parentGroup = getDynamicGroupFromList(result, dyn.getPrettyName());

      if (dyn.getParentGroup() != null && !dyn.getParentGroup().isBlank()) {
        parentGroup = getDynamicGroupFromList(result, dyn.getParentGroup());

        if (parentGroup == null) {
          parentGroup = new DynamicGroup(dyn.getParentGroup());
          result.add(parentGroup);
        }
      }

      if (parentGroup == null) {
        parentGroup = getDynamicGroupFromList(result, "General");
      }

      if (parentGroup == null) {
        parentGroup = new DynamicGroup("General");
        result.add(parentGroup);
      }

      parentGroup.add(
          new DynamicVar.Builder().id(dyn.getId()).name(dyn.getPrettyName()).code(dyn.getCode())
              .setFormatter(new SimpleDynamicVarStringStateFormatter(dyn.getCode(), dyn.getId())) // we don't assume anything here
              .excludeFromEvents()
              .build()
      );
    }
    return result;
  }

  /**
   * Republishes state groups only for plug-ins that are dirty from run-time state creation and not
   * removed, under the key pid_ plus the plug-in id; unlike loadDynamicVars it does not check
   * allowed or running, and it leaves the dirty flag as it is.
   */
  public void updateDynamicVars() {
    // run through all the plugins in the list
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin == null) continue;
      // only update if plugin hasDynamicCreatedState (undetermined size of states)
      if (plugin.isDirtyForDynamicCreatedState() && !plugin.isRemoved()) {
        if (plugin.getDynamicTextCount() > 0) {
          ArrayList<DynamicGroup> result = getDynamicStatesGroups(plugin);

          if (result != null) {
            for (DynamicGroup group : result) {
              if (group != null) {
                DynamicVarManager.get().addGlobalGroupForKey("pid_" + plugin.getId(), group, true);
              }
            }
          }
        }
      }
    }

  }

  /**
   * Publishes the state groups of every allowed or running, non-removed plug-in that has states;
   * every branch of registerPlugin that loads a plug-in's data also calls it.
   */
  public synchronized void loadDynamicVars() {
    // run through all the plugins in the list
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin == null) continue;
      if (plugin.getCategories() == null) continue;
      if (!plugin.isAllowed() && !plugin.isRunning()) continue;
      if (plugin.isRemoved()) continue;

      if (plugin.getDynamicTextCount() > 0) {
        ArrayList<DynamicGroup> result = getDynamicStatesGroups(plugin);

        if (result != null) {
          for (DynamicGroup group : result) {
            if (group != null) {
              DynamicVarManager.get().addGlobalGroupForKey("pid_" + plugin.getId(), group, true);
            }
          }
        }
      }
    }

  }

  public void notifyPluginListChanged() {
    // The plug-ins' natural ordering decides the order used everywhere the list is walked, such as
    // menus and category building.
    Collections.sort(plugins);
  }

  /**
   * True when any plug-in is dirty, removed ones included, although updateDynamicVars skips those.
   */
  public boolean hasDirtyPlugin() {
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin.isDirtyForDynamicCreatedState()) {
        return true;
      }
    }

    return false;
  }

  public String getLongConnectorId(String shortId) {
    // Null for an unknown short id.
    return remappedConnectorIds.get(shortId);
  }

  /**
   * Gives each full connector id one stable short id. On the first request a new one is made from
   * sic plus Api.getUniqueId, stored, and announced to the plug-in through PubSub; later calls
   * return the stored id without messaging.
   */
  public String getShortId(String pluginId, String connectorId) {
    if (remappedConnectorIds.inverse().get(connectorId) == null) {

      String shortId = "sic" + Api.getUniqueId();
      Logger.get().log("CONNECTOR_SI", "New short id created, sending " + shortId + " for " + connectorId);
      remappedConnectorIds.put(shortId, connectorId);
      PluginMessage msg = new PluginMessage(pluginId, "shortConnectorIdNotification");
      msg.addData("shortId", shortId);
      msg.addData("connectorId", connectorId);
      PubSub.get().post(msg);

      return shortId;
    }

    return remappedConnectorIds.inverse().get(connectorId);
  }

  /**
   * Records a short id supplied from outside. The plug-in is notified only when the connector had
   * no short id yet; forcePut then replaces any existing pairing on either side, so an older short
   * id for this connector, or an older connector for this short id, is dropped.
   */
  public void updateShortId(String pluginId, String shortId, String connectorId) {
    if (remappedConnectorIds.inverse().get(connectorId) == null) {
      Logger.get().log("CONNECTOR_SI", "New short id found, sending " + shortId + " for " + connectorId);
      PluginMessage msg = new PluginMessage(pluginId, "shortConnectorIdNotification");
      msg.addData("shortId", shortId);
      msg.addData("connectorId", connectorId);
      PubSub.get().post(msg);
    }

    remappedConnectorIds.forcePut(shortId, connectorId);
  }

  public void resendShortIds(String pluginId) {
    Logger.get().log("CONNECTOR_SI", "Resending shortids for plug-in: " + pluginId);
    // resend all the existing short ids that belong to this plugin
    remappedConnectorIds.forEach((key, value) -> {
      if (value.startsWith("pc_" + pluginId)) {
        Logger.get().log("CONNECTOR_SI", "Sending: " + key + " for " + value);
        PluginMessage msg = new PluginMessage(pluginId, "shortConnectorIdNotification");
        msg.addData("shortId", key);
        msg.addData("connectorId", value);

        PubSub.get().post(msg);
      }
    });

  }

  /**
   * Builds one submenu per non-removed plug-in: a child menu per category with states, then a menu
   * of run-time states sorted before listing; plug-ins yielding no items are left out. Each item
   * reports its state id to listener, which may be null.
   */
  public ArrayList<MenuItem> getMenusForStatesPerPlugin(OnPluginMenuItemSelectionListener listener) {
    ArrayList<MenuItem> result = new ArrayList<>();

    // run through all the plugins in the list
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin == null || plugin.isRemoved()) continue;

      Menu pluginMenu = new Menu();
      pluginMenu.setText(plugin.getName());
      // Mnemonic parsing is off so underscores in plug-in, category and state names show as typed.
      pluginMenu.setMnemonicParsing(false);

      if (plugin.getDynamicTextCount() > 0) {
        // Categories are still checked one by one, since some may have no states even when the
        // plug-in has some.
        for (PluginCategory cat : plugin.getCategories()) {
          if (cat.getDynamicTexts().size() > 0) {
            Menu catMenu = new Menu();
            catMenu.setText(cat.getName());
            catMenu.setMnemonicParsing(false);
            pluginMenu.getItems().add(catMenu);

            for (DynamicText dt : cat.getDynamicTexts()) {
              MenuItem menuItem = new MenuItem();
              menuItem.setText(dt.getPrettyName());
              menuItem.setMnemonicParsing(false);
              menuItem.setOnAction(event -> {
                if (listener != null) {
                  listener.onSelected(dt.getId());
                }
              });
              catMenu.getItems().add(menuItem);
            }
          }
        }
      }

      if (plugin.getDynamicCreatedVariables().size() > 0) {
        Menu dynaMenu = new Menu();
        dynaMenu.setText(Messages.getString("Plugin.label_category_dynamic_created_state"));
        dynaMenu.setMnemonicParsing(false);

        Collections.sort(plugin.getDynamicCreatedVariables());

        for (DynamicText dt : plugin.getDynamicCreatedVariables()) {
          MenuItem menuItem = new MenuItem();
          menuItem.setText(dt.getPrettyName());
          menuItem.setMnemonicParsing(false);
          menuItem.setOnAction(event -> {
            if (listener != null) {
              listener.onSelected(dt.getId());
            }
          });
          dynaMenu.getItems().add(menuItem);
        }

        pluginMenu.getItems().add(dynaMenu);
      }

      if (pluginMenu.getItems().size() > 0) {
        result.add(pluginMenu);
      }
    }


    return result;
  }

  public ActionCategory loadIntoCategory(int id) {
    // Ignores id and returns a new, empty category.
    return new ActionCategory();
  }

  /**
   * Appends to ac one ActionCategory per non-empty category of each allowed, non-removed plug-in
   * that isForParentCategory accepts for id; running alone is not enough here. It walks a copy of
   * the list so registrations during the loop do not disturb it.
   */
  public void addCategoriesForId(int id, ActionCategory ac) {
    // run through all the plugins in the list
    List<Plugin> copyOfPlugins = new ArrayList<>(plugins);
    for (Iterator<Plugin> iterator = copyOfPlugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin == null || plugin.getCategories() == null) continue;
      if (!plugin.isAllowed()) continue;
      if (plugin.isRemoved()) continue;

      for (PluginCategory cat : plugin.getCategories()) {
        if (cat.getActions().size() == 0 && cat.getEvents().size() == 0 && cat.getConnectors().size() == 0) continue; // skip empty categories
        if (!plugin.isForParentCategory(id)) continue;

        // A nameless category still appears, labelled Error, and its id is looked up under that
        // label.
        String categoryName = "Error";
        if (cat.getName() != null && !cat.getName().isEmpty()) {
          categoryName = cat.getName();
        }

        int catIdInt = plugin.getCategoryIdInt(categoryName);
        ActionCategory actionCat = new ActionCategory();
        actionCat.setId(catIdInt);
        actionCat.setName(categoryName);
        actionCat.setPluginImagePath(cat.getIconPath());

        // unknown parent categories get the default parent id
        switch (plugin.getParentCategory()) {
          case "audio":
            actionCat.setParentId(2);
            break;
          case "streaming":
            actionCat.setParentId(3);
            break;
          case "content":
            actionCat.setParentId(4);
            break;
          case "social":
            actionCat.setParentId(7);
            break;
          case "homeautomation":
            actionCat.setParentId(6);
            break;
          case "conferencing":
            actionCat.setParentId(20);
            break;
          case "gaming":
          // Both spellings map to the same parent id.
          case "games":
            actionCat.setParentId(5);
            break;
          case "office":
            actionCat.setParentId(21);
            break;
          case "tools":
            actionCat.setParentId(23);
            break;
          case "transport":
            actionCat.setParentId(24);
            break;
          case "input":
            actionCat.setParentId(25);
            break;
          case "system":
            actionCat.setParentId(22);
            break;
          default:
            actionCat.setParentId(99);
            break;
        }

        // look through the sub categories and create subcategories on this category
        if (cat.getSubCategories().size() > 0) {
          // add sub categories
          for (PluginSubCategoryInfo subCatInfo : cat.getSubCategories()) {
            // A subcategory's id comes from plugin.getCategoryIdInt on its name; actions, events
            // and connectors whose parent category equals that id go under it, and its parent id
            // is the category's own id.
            ActionCategory subCat = new ActionCategory();
            int subCatIdInt = plugin.getCategoryIdInt(subCatInfo.getName());
            subCat.setId(subCatIdInt);
            subCat.setName(subCatInfo.getName());
            subCat.setPluginImagePath(subCatInfo.getIconPath());
            subCat.setParentId(catIdInt);

            for (PluginAction action : cat.getActions()) {
              // An ActionInfo is built for every item even when it belongs to another subcategory;
              // only matching ones are added.
              ActionInfo info = getActionInfoFromAction(action, cat);

              if (action.getParentCategory() == subCatIdInt) {
                subCat.addActions(info);
              }
            }

            for (PluginEvent event : cat.getEvents()) {
              ActionInfo info = getEventInfo(event, cat);

              if (event.getParentCategory() == subCatIdInt) {
                subCat.addEvent(info);
              }
            }

            for (PluginAction connector : cat.getConnectors()) {
              ActionInfo info = getConnectorInfoFromAction(connector, cat);

              if (connector.getParentCategory() == subCatIdInt) {
                subCat.addConnector(info);
              }
            }

            actionCat.addCategory(subCat);
          }
        }

        for (PluginAction action : cat.getActions()) {
          ActionInfo info = getActionInfoFromAction(action, cat);

          // Only items with parent category -1 sit directly on the category, so an item whose
          // parent id matches no subcategory is placed nowhere.
          if (action.getParentCategory() == -1) {
            actionCat.addActions(info);
          }
        }

        for (PluginEvent event : cat.getEvents()) {
          ActionInfo info = getEventInfo(event, cat);

          if (event.getParentCategory() == -1) {
            actionCat.addEvent(info);
          }
        }

        for (PluginAction connector : cat.getConnectors()) {
          ActionInfo info = getConnectorInfoFromAction(connector, cat);

          if (connector.getParentCategory() == -1) {
            actionCat.addConnector(info);
          }
        }

        ac.addCategory(actionCat);
      }
    }
  }

  public void notifyPluginIssue(String pluginId, String title, String msg) {
    Date today = new Date();
    Notification notification = new Notification();
    // The id joins the plug-in id, or unknownId, with Date.getDay(), the weekday from 0 to 6, so
    // issues from one plug-in on the same weekday share an id.
    notification.setId("PLUGIN_ISSUE_" + (pluginId == null ? "unknownId" : pluginId) + today.getDay());
    notification.setTitle(title);
    notification.setMessage(msg);
    notification.setDateCreated(today);
    notification.setDateLastUpdated(today);
    notification.setImportanceLevel(1);
    notification.setRead(false);
    notification.setPinnedToTop(false);
    notification.setOriginId("TP");
    NotificationManager.get().addNotification(notification);
  }

  public int getUniquePluginId(Plugin plugin) {
    // Hands out multiples of one million: the first plug-in gets 1000000, the next 2000000, up to
    // 1999000000, which stays below Integer.MAX_VALUE. A plug-in keeps its number for the life of
    // the instance, and -1 comes back once all 1999 slots are used.
    if (pluginInternalIds.containsKey(plugin.getId())) {
      return pluginInternalIds.get(plugin.getId());
    }

    // we loop to a 2000 plugins
    int newId = -1;
    for (int i=1; i < 2000; i++) {
      newId = i*1000000;
      if (!pluginInternalIds.values().contains(newId)) {
        pluginInternalIds.put(plugin.getId(), newId); // store the plugin for future use
        return newId;
      }
    }

    return -1; // return -1 in case the id could not be generated
  }

  public JSONObject getLocalStatesInfoFor(String text) {
    // Asks each plug-in in list order and returns the first non-null struct, or null.
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();

      JSONObject struct = plugin.getLocalStatesStructFor(text);
      if (struct != null) {
        // found a struct for a plugin with the connector with text id
        return struct;
      }
    }

    return null; // nothing found
  }

  public void setPluginIsCommunicating(String pluginId) {
    // Unknown ids are ignored; through getPluginById a removed instance can still be marked.
    Plugin p = getPluginById(pluginId);
    if (p != null) {
      p.setIsCommunicate();
    }
  }

  public Plugin getPluginByEventId(String id) {
    // First plug-in in list order that declares the event, or null.
    for (Iterator<Plugin> iterator = plugins.iterator(); iterator.hasNext(); ) {
      Plugin plugin = iterator.next();
      if (plugin.hasEventWithId(id)) return plugin;
    }
    return null;
  }

  public void sendButtonPressToPlugin(Plugin plugin, String buttonId) {
    Logger.get().log("Plugin Instance", "Sending settings button pressed ID '" + buttonId + "' for plugin '" + plugin.getName() + "'");

    // Addressed to the plug-in's id and carries the pressed button's id under buttonID.
    PluginMessage msg = new PluginMessage(plugin.getId(), "buttonPressed");
    msg.addData("buttonID", buttonId);

    PubSub.get().post(msg);
  }

  public void sendResultUserInputRequest(String pluginId, String id, String message) {
    Logger.get().log("Plugin Instance", "Sending user info '" + message + "' for plugin '" + pluginId + "'");

    // Carries the request id and the user's text, which is also written to the log.
    PluginMessage msg = new PluginMessage(pluginId, "resultUserInputRequest");
    msg.addData("id", id);
    msg.addData("userInput", message);

    PubSub.get().post(msg);
  }

  /**
   * Callback for getMenusForStatesPerPlugin, given the chosen state's id.
   */
  public interface OnPluginMenuItemSelectionListener {
    public void onSelected(String id);
  }
}
