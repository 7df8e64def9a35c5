/*
 * Builds the list of actions and events that the action picker offers for one kind of action list,
 * together with the category ids those entries belong to. getFilteredCategoryActionsList walks a
 * fixed sequence of built-in entries in code order. Each entry is gated by the platform checks in
 * OSUtils, by shouldShow against the requested list type, and by a case-insensitive search on the
 * entry label or its category label. It then asks the Sdk for plugin actions, events and
 * connectors, and finally reflects over every class registered in ActionFactory.actions. Every
 * accepted entry records its category once through addCat, and isSetAsFavorite decides whether
 * addToFavorite appends a copy under category 999. Both lists are built fresh on each call and
 * handed to CategoryActionListData, and getCategoriesAvailableForControlType separately lists the
 * category labels each control type shows.
 */
package app.core.api.actions;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.http.stages.AddHttpGetActionStage;
import app.categories.http.stages.AddHttpPostActionStage;
import app.categories.http.stages.AddHttpPutActionStage;
import app.categories.input.actions.WriteTextAction;
import app.categories.input.stages.AddHoldKeyPressActionMacosStage;
import app.categories.input.stages.AddHoldKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionV2Stage;
import app.categories.input.stages.AddMouseClickActionStage;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.AddPlayAudioActionStage;
import app.categories.media.actions.IncVolumeWindowsAudioSourceAction;
import app.categories.media.actions.SpotifyNextAction;
import app.categories.media.actions.SpotifyPlayPauseAction;
import app.categories.media.actions.SpotifyPreviousAction;
import app.categories.media.actions.SpotifyStopAction;
import app.categories.media.actions.SpotifyVolumeDownAction;
import app.categories.media.actions.SpotifyVolumeMuteAction;
import app.categories.media.actions.SpotifyVolumeUpAction;
import app.categories.media.actions.StopAudioAction;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.OpenUrlAction;
import app.categories.run.OpenFileAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetButtonState;
import app.categories.states.actions.LogicSetOtherButtonState;
import app.categories.states.actions.LogicSetValueAction;
import app.categories.states.actions.LogicToggleStateButtonAction;
import app.categories.timers.actions.TimerAction;
import app.categories.utility.actions.WinLockComputerAction;
import app.categories.utility.actions.WinShutdownAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.CommentAction;
import app.categories.visuals.PluginVisualsChangeAction;
import app.core.api.CategoryActionListData;
import app.core.objects.CategoryVisibilityState;
import app.core.states.States;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.hue.actions.HueChangeBrightnessAction;
import app.integrations.hue.actions.HueChangeColorTemperatureAction;
import app.integrations.hue.actions.HueLightOnOffAction;
import app.integrations.hue.actions.HueLightSetColorAction;
import app.integrations.hue.actions.HueSetAlertAction;
import app.integrations.hue.actions.HueSetColorTemperatureAction;
import app.integrations.hue.actions.HueSetEffectAction;
import app.integrations.hue.actions.HueSetSceneAction;
import app.integrations.obs.stages.AddObsCpuEventStage;
import app.integrations.obs.v2.actions.ObsDecreaseVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsIncreaseVolumeAction;
import app.integrations.obs.v2.actions.ObsRecordingAction;
import app.integrations.obs.v2.actions.ObsReplayBufferAction;
import app.integrations.obs.v2.actions.ObsSceneSelectionAction;
import app.integrations.obs.v2.actions.ObsSetPreviewSceneAction;
import app.integrations.obs.v2.actions.ObsSetProfileAction;
import app.integrations.obs.v2.actions.ObsSetSceneCollectionAction;
import app.integrations.obs.v2.actions.ObsSetSceneFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetSourceFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetTransitionAction;
import app.integrations.obs.v2.actions.ObsSetVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsSourceVisibilityAction;
import app.integrations.obs.v2.actions.ObsStartStreamingAction;
import app.integrations.obs.v2.actions.ObsStudioModeAction;
import app.integrations.obs.v2.actions.ObsTakeSourceScreenshotToFileAction;
import app.integrations.obs.v2.actions.ObsToggleMuteVolumeAction;
import app.integrations.obs.v2.actions.ObsTransitionToProgramAction;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.slobs.AddSlobsSourceVisibilityEventStage;
import app.integrations.slobs.v2.actions.SlobsExecuteStudioModeTransition;
import app.integrations.slobs.v2.actions.SlobsRecordingAction;
import app.integrations.slobs.v2.actions.SlobsReplayBufferAction;
import app.integrations.slobs.v2.actions.SlobsSceneSelectionAction;
import app.integrations.slobs.v2.actions.SlobsSetSceneCollectionAction;
import app.integrations.slobs.v2.actions.SlobsSetStreamingAction;
import app.integrations.slobs.v2.actions.SlobsSetStudioModeAction;
import app.integrations.slobs.v2.actions.SlobsSourceToggleAction;
import app.integrations.slobs.v2.actions.SlobsToggleMuteVolumeAction;
import app.integrations.slobs.v2.events.OnSlobsSceneCollectionSelected;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.twitch.actions.TwitchChatSubscribersOn;
import app.integrations.twitch.actions.TwitchClearChatAction;
import app.integrations.twitch.actions.TwitchCreateClipAction;
import app.integrations.twitch.actions.TwitchEmoteOnlyModeOn;
import app.integrations.twitch.actions.TwitchFollowersOnlyModeOn;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.integrations.twitch.actions.TwitchSetStreamGameNameAction;
import app.integrations.twitch.actions.TwitchSetStreamStatusAction;
import app.integrations.twitch.actions.TwitchSlowChatOn;
import app.integrations.twitch.actions.TwitchStartAdertisementAction;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnTwitchHostEvent;
import app.integrations.twitch.events.OnTwitchRaidEvent;
import app.integrations.twitch.stages.AddTwitchSetMarkerStage;
import app.integrations.xsplit.actions.XSplitRecordingAction;
import app.integrations.xsplit.actions.XSplitSceneSelectionAction;
import app.integrations.xsplit.actions.XSplitSourceToggleAction;
import app.integrations.xsplit.actions.XSplitStreamingAction;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.os.macos.AppleAction;
import app.os.macos.AppleTextToSpeechAction;
import app.sdk.Sdk;
import app.utils.OSUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

/**
 * Builds the lists of actions and events that are offered for each kind of action list.
 */
public class ActionManager {


    /**
     * List-type codes that callers pass as type. Each built-in entry below names the codes it may
     * appear in. Registered actions are matched by looking type up in their own IS_ALLOWED_IN set,
     * so these integers have to agree with the integers stored in those sets. Changing a value
     * here without changing those sets silently moves or hides entries.
     */
    public static final int ACTION_LIST_FOR_BUTTON_ON_PRESS = 0;
    /**
     * Button-event lists receive almost every built-in action and every built-in event, in the
     * same way as on-press lists.
     */
    public static final int ACTION_LIST_FOR_BUTTON_EVENTS = 1;
    /**
     * Only a subset of built-ins name this code, mostly volume, visibility and key-press entries.
     * It is also the only code for which plugin actions are loaded with the last loadActions flag
     * set to true.
     */
    public static final int ACTION_LIST_FOR_BUTTON_ONHOLD = 2;
    /**
     * Lists of this type receive event entries rather than plain actions. They are the only lists
     * sorted by category label and then by name before the result is returned.
     */
    public static final int ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING = 3;
    /**
     * Flow lists are offered the same general actions as global-event lists, but no built-in
     * events.
     */
    public static final int ACTION_LIST_FOR_FLOWS = 4;
    public static final int ACTION_LIST_FOR_GLOBAL_EVENTS = 5;
    /**
     * Among the built-ins only the set-custom-state entry names this code. The rest of such a list
     * comes from Sdk.loadConnectors and from registered actions whose IS_ALLOWED_IN contains it.
     */
    public static final int ACTION_LIST_FOR_RANGE_CONNECTORS = 6;
    /**
     * Among the built-ins only the recording entry in category 6 names this code.
     * getCategoriesAvailableForControlType gives such lists just the states label plus the plugin
     * categories.
     */
    public static final int ACTION_LIST_FOR_DIAL_CONNECTORS = 8;
    /**
     * No built-in entry and no Sdk call in this class names this code, so such a list is filled
     * only from registered actions whose IS_ALLOWED_IN set contains it.
     */
    public static final int ACTION_LIST_FOR_DIAL_EVENTS = 9;
    /**
     * Like the dial-event code, this one is reached only through the IS_ALLOWED_IN sets of
     * registered actions.
     */
    public static final int ACTION_LIST_FOR_DIAL_ON_VALUE_CHANGED = 10;

    /**
     * Creates the list of available {@link ActionInfo}s for a kind of action list.
     *
     * @param type     the action list type the entries are collected for
     * @param filterBy search text; entries whose name or category name contain it are kept, empty keeps all
     * @return the categories and actions that passed the filter
     */
    public static CategoryActionListData getFilteredCategoryActionsList(int type,
                                                                        String filterBy) {

        // Text made only of whitespace counts as no search, so every entry that passes its type
        // and platform checks is kept. A null filterBy fails here with a NullPointerException
        // before either list is created.
        boolean isFiltering = (filterBy.trim().length() > 0);

        // Only lower-casing is applied and the text is not trimmed, so a search of " abc" still
        // needs the leading space inside a label. Every later test lower-cases the candidate label
        // and compares it with this value, so this step must happen before the first entry is
        // checked.
        filterBy = filterBy.toLowerCase(); //Case-insensitive matching against lower-cased names
        // Accepted entries in the order they are found. A favourite copy is appended right after
        // its original, so a favourited entry X appears as X followed by its category-999 copy.
        ArrayList<ActionInfo> actions = new ArrayList<>();
        // Category ids in first-seen order. They stay free of duplicates only because every
        // insertion goes through addCat, or through the equivalent contains check used for
        // registered actions.
        ArrayList<Integer> categories = new ArrayList<>();


        //RUN
        if (OSUtils.isWindowsOs()) {

            // Application entry for Windows, offered in on-press, button-event, flow and
            // global-event lists. It passes the search when its own label or the run category
            // label contains the text. For example, any substring of the run category label lists
            // all three Windows run entries at once.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                // The isFiltering test inside the parenthesis is always true whenever the first
                // test fails, so the condition reduces to "no search, or a match on either label".
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_start_application").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.run").toLowerCase().contains(filterBy))
                        )) {
                    // Category 1 is the id that getCategoryNameById maps to the ActionCat.run
                    // label. addCat records it only when the first of these run entries is
                    // accepted; later ones find it already present.
                    addCat(categories, 1);
                    ActionInfo actionRunApplication = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class);
                    // All three Windows run entries use StartApplicationAction. The integer
                    // argument, 1 here, is the only field that sets this entry apart from the
                    // batch and shortcut entries built on the same class.
                    actionRunApplication.setArguments(new Object[]{1});
                    actions.add(actionRunApplication);

                    // Favourite status is looked up by the localized label alone. Any entry that
                    // carries this label gets the same answer, and the copy made by addToFavorite
                    // keeps argument 1.
                    if (isSetAsFavorite(actionRunApplication)) {
                        addToFavorite(actionRunApplication, categories, actions);
                    }
                }
            }


            // Batch entry for the same four list types as the application entry. Repeating a code
            // in the allowed list changes nothing, because shouldShow returns true at the first
            // match.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_start_batch").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.run").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 1);

                    ActionInfo actionRunBatch = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_batch"), 1, StartApplicationAction.class);
                    // Argument 2 distinguishes this entry from the application entry (1) and the
                    // shortcut entry (3), which use the same StartApplicationAction class.
                    actionRunBatch.setArguments(new Object[]{2});
                    actions.add(actionRunBatch);

                    if (isSetAsFavorite(actionRunBatch)) {
                        addToFavorite(actionRunBatch, categories, actions);
                    }
                }
            }

            // Shortcut entry, gated exactly like the two entries before it. Only the label key
            // MenuItem_start_link and argument 3 differ.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_start_link").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.run").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 1);
                    // Built on the same class as the other run entries. If the argument were
                    // dropped, this entry and its favourite copy could not be told apart from the
                    // other two.
                    ActionInfo actionRunShortcut = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_link"), 1, StartApplicationAction.class);
                    actionRunShortcut.setArguments(new Object[]{3});
                    actions.add(actionRunShortcut);
                    if (isSetAsFavorite(actionRunShortcut)) {
                        addToFavorite(actionRunShortcut, categories, actions);
                    }
                }
            }
        } else if (OSUtils.isLinuxOs()) {
            // On Linux the run category gets an application entry and a shell-script entry instead
            // of the Windows three. Both are passed to the same StartApplicationAction class, with
            // arguments 21 and 23.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_start_application").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.run").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 1);
                    ActionInfo actionRunApplication = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class);
                    // Argument 21 replaces the Windows value 1 while the label key stays
                    // MenuItem_start_application. The label shown is therefore the same across
                    // platforms, and only the argument differs.
                    actionRunApplication.setArguments(new Object[]{21});
                    actions.add(actionRunApplication);
                }
            }

            // The Linux shell-script entry shares the MenuItem_start_sh label key with the branch
            // used on other systems, but carries argument 23 instead of 12.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_start_sh").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.run").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 1);

                    ActionInfo actionRunBatch = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_sh"), 1, StartApplicationAction.class);
                    actionRunBatch.setArguments(new Object[]{23});
                    actions.add(actionRunBatch);
                }
            }
        } else {
            // Any system that is neither Windows nor Linux takes this branch, including macOS.
            // Here the application entry carries argument 11.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_start_application").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.run").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 1);
                    ActionInfo actionRunApplication = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class);
                    actionRunApplication.setArguments(new Object[]{11});
                    actions.add(actionRunApplication);

                    if (isSetAsFavorite(actionRunApplication)) {
                        addToFavorite(actionRunApplication, categories, actions);
                    }
                }
            }

            // Same gates as the application entry above. Only the label key MenuItem_start_sh and
            // argument 12 differ.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_start_sh").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.run").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 1);
                    ActionInfo actionRunSH = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_sh"), 1, StartApplicationAction.class);
                    actionRunSH.setArguments(new Object[]{12});
                    actions.add(actionRunSH);

                    if (isSetAsFavorite(actionRunSH)) {
                        addToFavorite(actionRunSH, categories, actions);
                    }
                }
            }
        }


        // From here, many plain entries go through addActionToCategoryIfAllowed, which performs
        // the type gate, the two-label search, addCat and the favourite copy in one call. It sets
        // no arguments, so every entry that needs setArguments keeps the longhand form used
        // elsewhere in this method.
        addActionToCategoryIfAllowed(
                actions,
                Messages.getString("TouchObjectFrame.MenuItem_open_file"),
                OpenFileAction.class,
                1,
                Messages.getString("ActionCat.run"),
                filterBy,
                categories,
                type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);


        //NAVIGATION
        if (!OSUtils.isWindowsOs()) {
        }
        // Page navigation entry in category 2, which getCategoryNameById maps to ActionCat.nav. It
        // is offered in the four general list types.
        addActionToCategoryIfAllowed(
                actions,
                Messages.getString("TouchObjectFrame.MenuItem_go_to_page"),
                GoToPageAction.class,
                2,
                Messages.getString("ActionCat.nav"),
                filterBy,
                categories,
                type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);

        // Open-URL entry. It shares category 2 with the page entry, so when both pass, addCat
        // still records 2 only once.
        addActionToCategoryIfAllowed(
                actions,
                Messages.getString("TouchObjectFrame.MenuItem_open_url"),
                OpenUrlAction.class,
                2,
                Messages.getString("ActionCat.nav"),
                filterBy,
                categories,
                type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);


        //INPUT
        addActionToCategoryIfAllowed(
                actions,
                Messages.getString("TouchObjectFrame.MenuItem_type_text"),
                WriteTextAction.class,
                3,
                Messages.getString("ActionCat.input"),
                filterBy,
                categories,
                type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);


        // Key-press entries depend on the system. macOS and Linux use AddKeyPressActionStage and
        // also offer it in on-hold lists. Windows and any other system use the same stage class
        // without on-hold lists, and Windows gets separate v2 and hold entries further down.
        if (OSUtils.isMacOs() || OSUtils.isLinuxOs()) {

            // The codes after type are the allowed list types. Including
            // ACTION_LIST_FOR_BUTTON_ONHOLD here is what makes plain key presses available to
            // on-hold lists on macOS and Linux.
            addActionToCategoryIfAllowed(
                    actions,
                    Messages.getString("TouchObjectFrame.MenuItem_key_press"),
                    AddKeyPressActionStage.class,
                    3,
                    Messages.getString("ActionCat.input"),
                    filterBy,
                    categories,
                    type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD);

            // Only macOS gets a hold-key entry in this branch, built on its own
            // AddHoldKeyPressActionMacosStage class. That entry is not offered in on-hold lists.
            if (OSUtils.isMacOs()) {
                addActionToCategoryIfAllowed(
                        actions,
                        Messages.getString("TouchObjectFrame.MenuItem_hold_key_press"),
                        AddHoldKeyPressActionMacosStage.class,
                        3,
                        Messages.getString("ActionCat.input"),
                        filterBy,
                        categories,
                        type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);
            }

        } else {

            // Windows and any system other than macOS and Linux take this branch. The entry
            // matches the macOS and Linux one, except that on-hold lists do not receive it.
            addActionToCategoryIfAllowed(
                    actions,
                    Messages.getString("TouchObjectFrame.MenuItem_key_press"),
                    AddKeyPressActionStage.class,
                    3,
                    Messages.getString("ActionCat.input"),
                    filterBy,
                    categories,
                    type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);

        }


        // Windows additionally gets the v2 key-press stage, which is offered in on-hold lists, and
        // a hold-key entry, which is not.
        if (OSUtils.isWindowsOs()) {
            addActionToCategoryIfAllowed(
                    actions,
                    Messages.getString("TouchObjectFrame.MenuItem_key_press_v2"),
                    AddKeyPressActionV2Stage.class,
                    3,
                    Messages.getString("ActionCat.input"),
                    filterBy,
                    categories,
                    type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD);

            // This entry and the macOS hold-key entry both use the MenuItem_hold_key_press label.
            // A favourite saved under that label therefore applies to whichever of the two the
            // current system offers.
            addActionToCategoryIfAllowed(
                    actions,
                    Messages.getString("TouchObjectFrame.MenuItem_hold_key_press"),
                    AddHoldKeyPressActionStage.class,
                    3,
                    Messages.getString("ActionCat.input"),
                    filterBy,
                    categories,
                    type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);
        }


        // Mouse-click entry, offered on every system in category 3 beside the key-press entries,
        // for the four general list types.
        addActionToCategoryIfAllowed(
                actions,
                Messages.getString("TouchObjectFrame.MenuItem_mouse_click"),
                AddMouseClickActionStage.class,
                3,
                Messages.getString("ActionCat.input"),
                filterBy,
                categories,
                type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);


        //UTILITY
        if (OSUtils.isWindowsOs()) {
            // Windows-only utility entries go in category 5, which maps to ActionCat.utility. On
            // other systems no built-in block records category 5.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_windows_lock").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.utility").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 5);
                    // No arguments are set, so the action class alone identifies this entry, and
                    // its favourite copy carries the same arguments (none).
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_windows_lock"), 5, WinLockComputerAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Shutdown entry, with the same gates as the lock entry. If both pass, addCat keeps a
            // single 5 in categories.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_windows_shutdown").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.utility").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 5);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_windows_shutdown"), 5, WinShutdownAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }

                }
            }
        }


        //LOGIC
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // Logic entries use category 12. For example, with filterBy "if" every logic entry
            // whose own label contains "if" passes. If the logic category label itself contained
            // the text, every logic entry would pass regardless of its own label.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_timer").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                // Timer entry, built on TimerAction and listed under the logic category rather
                // than a category of its own.
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_timer"), 12, TimerAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Conditional entry. Like the other logic actions it is offered in the four general list
        // types, but not in on-hold or connector lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_logic_if").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_if"), 12, LogicIfAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // If-and-else entry, gated identically to the plain conditional entry.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_logic_if_and_else").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_if_and_else"), 12, LogicIfAndElseAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // The file-condition entry goes into logic (12) even though its class comes from the
        // file-io package. Category placement is decided by the number passed to ActionInfo, not
        // by the package of the class.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_logic_file_if").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_file_if"), 12, IfFileAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Else entry, with the same gates and category as the other logic actions.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_logic_else").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_else"), 12, LogicElseAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // State entries use category 17, which getCategoryNameById maps to ActionCat.states.
        // Searching for any part of that label lists all of them together.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_set_button_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_button_state"), 17, LogicSetButtonState.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Toggle entry for the same four list types and category 17.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_toggle_button_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_toggle_button_state"), 17, LogicToggleStateButtonAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Entry for setting another button's state, with the same gates as the two state entries
        // before it.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_set_other_button_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_other_button_state"), 17, LogicSetOtherButtonState.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // The set-custom-state entry is the only built-in also offered in range-connector lists.
        // That is why ACTION_LIST_FOR_RANGE_CONNECTORS appears in this allowed list and in no
        // other built-in list in this method.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_RANGE_CONNECTORS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_set_custom_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_custom_state"), 17, LogicSetValueAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // Increment entry. Unlike the set entry, it is not offered to range connectors.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_increment_custom_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_increment_custom_state"), 17, LogicIncrementCustomState.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Randomize entry for the four general list types.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_randomize_custom_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_randomize_custom_state"), 17, LogicRandomizeCustomState.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // The stop-execution entry returns to category 12 after the state entries. categories
        // keeps first-seen order, so 12 stays where the first accepted logic entry put it.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_stop_executing_actions").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_stop_executing_actions"), 12, LogicStopButtonExecution.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // Flow-template entry, offered in flow lists as well as in on-press, button-event and
        // global-event lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_execute_flow").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_execute_flow"), 12, ExecuteFlowTemplateAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Repeat-by-amount entry with the same gates as the other logic actions.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_repeat_actions_by_amount").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_repeat_actions_by_amount"), 12, LogicRepeatAmountAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        // The button-state-change event is offered only in on-press and button-event lists. The
        // trailing true fills the same event slot that registered actions fill from kIsEvent, and
        // addToFavorite copies it.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_on_button_state_change").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);

                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_button_state_change"), 17, OnButtonChangeEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // The auto-updater entry is likewise limited to the two button lists, is flagged as an
        // event, and is filed under logic (12).
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_auto_text_updater").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.logic").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 12);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_auto_text_updater"), 12, AutoUpdaterEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // The custom-state event is offered to the two button lists and to triggering lists. Its
        // string argument "-1" is the only thing that separates it from the plugin-state entry
        // built on the same OnStateAwarenessChangedEvent class.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_on_custom_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);

                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_custom_state"),
                        17,
                        OnStateAwarenessChangedEvent.class,
                        true);
                actionInfo.setArguments(new Object[]{"-1"});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Plugin-state entry, with the same class and gates as the custom-state event and "-2" as
        // its argument.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_on_plugin_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.states").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 17);

                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_plugin_state"),
                        17,
                        OnStateAwarenessChangedEvent.class,
                        true);
                // Because the argument is set before the favourite check, the favourite copy also
                // carries "-2".
                actionInfo.setArguments(new Object[]{"-2"});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        //VISUALS
        addActionToCategoryIfAllowed(
                actions,
                Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals"),
                ChangeButtonVisualsAction.class,
                13,
                Messages.getString("ActionCat.visuals"),
                filterBy,
                categories,
                type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD);

        // Visuals use category 13. Unlike the plain visuals entry above, this one is not offered
        // in on-hold lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.visuals").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 13);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state"), 13, PluginVisualsChangeAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // Comment entry, filed under visuals and offered in the four general list types.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_Comment_item").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.visuals").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 13);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_Comment_item"), 13, CommentAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        //MEDIA
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // Media entries use category 4. Play and stop audio are offered on every system; the
            // entries below depend on the platform.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_play_audio").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 4);
                // Play audio is built on a stage class, AddPlayAudioActionStage, rather than an
                // action class. ActionInfo stores either kind as the class returned by
                // getActionWindowClass.
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_play_audio"), 4, AddPlayAudioActionStage.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Stop-audio entry, with the same gates as play audio.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_stop_audio").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 4);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_stop_audio"), 4, StopAudioAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        // macOS adds a text-to-speech entry and an AppleAction entry. Windows adds a volume entry,
        // the media control entries and an audio-source event. Other systems add nothing more to
        // media.
        if (OSUtils.isMacOs()) {

            // Text-to-speech entry in category 4 for the four general list types.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_text_to_speech").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_text_to_speech"), 4, AppleTextToSpeechAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // AppleAction entry, with the same gates as text-to-speech.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_apple_functions").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_apple_functions"), 4, AppleAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

        } else if (OSUtils.isWindowsOs()) {
            // The Windows media entries use label keys with the Action. prefix. The search
            // compares the looked-up text, not the key, so the prefix has no effect on filtering.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_inc_volume_windows_audio_source").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_inc_volume_windows_audio_source"), 4, IncVolumeWindowsAudioSourceAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Play/pause entry built on SpotifyPlayPauseAction, for the four general list types.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_play_pause").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_play_pause"), 4, SpotifyPlayPauseAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Stop entry built on SpotifyStopAction, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_stop").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_stop"), 4, SpotifyStopAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Next entry built on SpotifyNextAction.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_next").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_next"), 4, SpotifyNextAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Previous entry built on SpotifyPreviousAction.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_previous").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_previous"), 4, SpotifyPreviousAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Volume up and volume down are the only media entries also offered in on-hold lists.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_volume_up").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_volume_up"), 4, SpotifyVolumeUpAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Volume down mirrors the volume-up gates, including on-hold lists.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_volume_down").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_volume_down"), 4, SpotifyVolumeDownAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Mute entry, without on-hold lists.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("Action.media_volume_mute").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("Action.media_volume_mute"), 4, SpotifyVolumeMuteAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Audio-source event for the button lists and triggering lists. Its string argument is
            // passed unchanged to OnStateAwarenessChangedEvent and is the only thing that
            // distinguishes it from the other entries on that class.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_on_windows_source_audio").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.media").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 4);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_windows_source_audio"), 4, OnStateAwarenessChangedEvent.class, true);
                    actionInfo.setArguments(new Object[]{"(Windows Audio Source OUT) - "});
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }

                }
            }
        }

        //OBS
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // Category 6 entries (ActionCat.obs) have no platform check, so they are offered on
            // every system, unlike the categories 7 and 8 blocks further down.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_profile_selection").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_profile_selection"), 6, ObsSetProfileAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Scene-collection entry for the four general list types.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_scene_collection_selection").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_scene_collection_selection"), 6, ObsSetSceneCollectionAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Scene-selection entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_scene_selection").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_scene_selection"), 6, ObsSceneSelectionAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // The source-visibility entry is also offered in on-hold lists, as are the two
        // filter-visibility entries after it.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_source_selection").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_source_selection"), 6, ObsSourceVisibilityAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Source-filter entry, including on-hold lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_set_source_filter").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_source_filter"), 6, ObsSetSourceFilterVisibility.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Scene-filter entry, including on-hold lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_set_scene_filter").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_scene_filter"), 6, ObsSetSceneFilterVisibility.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Streaming entry for the four general list types only.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming"), 6, ObsStartStreamingAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // The recording entry is the only built-in offered to dial-connector lists. The order of
        // codes in the allowed list does not matter to shouldShow.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_DIAL_CONNECTORS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording"), 6, ObsRecordingAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Mute-toggle entry, also offered in on-hold lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume"), 6, ObsToggleMuteVolumeAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // The set-volume entry has no on-hold code, unlike the increase and decrease entries after
        // it.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_set_volume").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_volume"), 6, ObsSetVolumeSourceAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Increase-volume entry, on-hold lists included.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_increase_volume").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_increase_volume"), 6, ObsIncreaseVolumeAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Decrease-volume entry, on-hold lists included.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_decrease_volume").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_decrease_volume"), 6, ObsDecreaseVolumeSourceAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Studio-mode entry for the four general list types.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode"), 6, ObsStudioModeAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Preview-scene entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_set_preview_scene").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_preview_scene"), 6, ObsSetPreviewSceneAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Transition-to-program entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_transition_to_program").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_transition_to_program"), 6, ObsTransitionToProgramAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Set-transition entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_set_current_transition").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_current_transition"), 6, ObsSetTransitionAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // Replay-buffer entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_start_replay_buffer").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_replay_buffer"), 6, ObsReplayBufferAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Screenshot entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_take_screenshot").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_take_screenshot"), 6, ObsTakeSourceScreenshotToFileAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Category 6 events start here and are offered only in the button lists and triggering
        // lists. Four entries share OnStateChangeEvent and differ only in their string argument;
        // this one passes the recording id.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_recording_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_recording_state"), 6, OnStateChangeEvent.class, true);
                // The argument is stored with setArguments before the favourite check, so
                // addToFavorite copies the same argument into the category-999 entry.
                actionInfo.setArguments(new Object[]{"STATE_ID_ON_OBS_RECORDING_STATE"});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Streaming-state event: OnStateChangeEvent with its own string argument.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_streaming_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_streaming_state"), 6, OnStateChangeEvent.class, true);
                actionInfo.setArguments(new Object[]{"STATE_ID_ON_OBS_STREAMING_STATE"});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // Scene-change event, with the same class and gates as the two before it.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_change").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_change"), 6, OnStateChangeEvent.class, true);
                actionInfo.setArguments(new Object[]{"STATE_ID_ON_OBS_SCENE_CHANGED"});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Previous-scene event, the fourth entry on OnStateChangeEvent.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_previous_scene_change").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_previous_scene_change"), 6, OnStateChangeEvent.class, true);
                actionInfo.setArguments(new Object[]{"STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // The visibility event uses its own class, so it needs no argument to be told apart.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_item_visibility_change").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_item_visibility_change"), 6,
                        OnObsSourceVisibilityEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // Scene-filter visibility event with its own class.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_scenefilter_visibility_change").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_scenefilter_visibility_change"), 6,
                        OnObsSceneFilterVisibilityEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        // Source-muted event with its own class.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_muted").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_muted"), 6,
                        OnObsSourceMutedEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        // The CPU entry is flagged as an event but offered only in the two button lists, not in
        // triggering lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_cpu_change_change_text").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_cpu_change_change_text"), 6, AddObsCpuEventStage.class,
                        true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Source-filter visibility event for the button lists and triggering lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_filter_visibility").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_filter_visibility"), 6,
                        OnObsSourceFilterVisibilityEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        // Replay-buffer state event. Its argument is read from
        // States.STATE_OBS_REPLAY_BUFFER_STATES.id, so it follows whatever id that constant holds.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_replay_status").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_replay_status"), 6, OnStateAwarenessChangedEvent.class, true);
                actionInfo.setArguments(new Object[]{States.STATE_OBS_REPLAY_BUFFER_STATES.id});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        // Virtual-camera state event, with its argument taken from
        // States.STATE_OBS_VIRTUAL_CAM_STATE.id.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_virtual_cam_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_virtual_cam_state"), 6, OnStateAwarenessChangedEvent.class, true);
                actionInfo.setArguments(new Object[]{States.STATE_OBS_VIRTUAL_CAM_STATE.id});
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        // The source-to-icon event is limited to the two button lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_to_icon").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.obs").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 6);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_to_icon"), 6,
                        OnSourceOutputToIconEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        //XSPLIT
        if (OSUtils.isWindowsOs()) {

            // Category 8 entries (ActionCat.xsplit) are built only on Windows, so on other systems
            // that id is recorded only if a registered action supplies it.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_xsplit_scene_selection").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.xsplit").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 8);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_scene_selection"), 8, XSplitSceneSelectionAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Source-toggle entry for the four general list types.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_xsplit_source_selection").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.xsplit").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 8);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_source_selection"), 8, XSplitSourceToggleAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Recording entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_xsplit_recording_actions").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.xsplit").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 8);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_recording_actions"), 8, XSplitRecordingAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Streaming entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_xsplit_streaming_actions").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.xsplit").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 8);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_streaming_actions"), 8, XSplitStreamingAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }

            }

            // Recording-state event with its argument from States.STATE_XSPLIT_RECORDING.id,
            // offered to the button lists and triggering lists.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_recording_state").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.xsplit").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 8);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_recording_state"), 8, OnStateAwarenessChangedEvent.class, true);
                    actionInfo.setArguments(new Object[]{States.STATE_XSPLIT_RECORDING.id});
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }

                }
            }

            // Scene-change event with its own class and no argument.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_scene_change").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.xsplit").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 8);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_scene_change"), 8, XSplitOnSceneChangeEvent.class, true);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }

            }
        }

        //SLOBS
        if (OSUtils.isMacOs() || OSUtils.isWindowsOs()) {

            // Category 7 entries (ActionCat.slobs) are built on macOS and Windows only.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_set_scene_collection").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_set_scene_collection"), 7, SlobsSetSceneCollectionAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Scene-selection entry for the four general list types.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_scene_selection").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_scene_selection"), 7, SlobsSceneSelectionAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Source-toggle entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_source_toggle").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_source_toggle"), 7, SlobsSourceToggleAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }


            // Streaming entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_streaming_start").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_streaming_start"), 7, SlobsSetStreamingAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }


            // Recording entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_recording_start").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_recording_start"), 7, SlobsRecordingAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Replay-buffer entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_replay_buffer_start").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_replay_buffer_start"), 7, SlobsReplayBufferAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Studio-mode entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_enable_studio_mode").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_enable_studio_mode"), 7, SlobsSetStudioModeAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Studio-mode transition entry, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_execute_studio_mode_transition").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_execute_studio_mode_transition"), 7, SlobsExecuteStudioModeTransition.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }


            // Audio-muting entry, with the same gates and no on-hold lists.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_audio_muting").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_audio_muting"), 7, SlobsToggleMuteVolumeAction.class);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }


            // Scene-selected event for the button lists and triggering lists.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_change").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_change"), 7, OnSlobsSceneSelected.class, true);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }

            }


            // Scene-collection event, with the same gates.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_collection_change").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_collection_change"), 7,
                            OnSlobsSceneCollectionSelected.class, true);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }

            }

            // Recording-state event on OnStateAwarenessChangedEvent with
            // States.STATE_SLOBS_RECORDING.id as its argument.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_on_recording_state_change").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_recording_state_change"), 7, OnStateAwarenessChangedEvent.class, true);
                    actionInfo.setArguments(new Object[]{States.STATE_SLOBS_RECORDING.id});
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }

            // Streaming-state event, with States.STATE_SLOBS_STREAMING.id as its argument.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_on_streaming_state_change").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_streaming_state_change"), 7, OnStateAwarenessChangedEvent.class, true);
                    actionInfo.setArguments(new Object[]{States.STATE_SLOBS_STREAMING.id});
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }


            // The visibility entry is flagged as an event but offered only in the button lists.
            if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {

                if (!isFiltering ||
                        (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_item_visibility").toLowerCase().contains(filterBy) ||
                                Messages.getString("ActionCat.slobs").toLowerCase().contains(filterBy))
                        )) {
                    addCat(categories, 7);
                    ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_item_visibility"), 7,
                            AddSlobsSourceVisibilityEventStage.class, true);
                    actions.add(actionInfo);
                    if (isSetAsFavorite(actionInfo)) {
                        addToFavorite(actionInfo, categories, actions);
                    }
                }
            }
        }

        //TWITCH
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // Category 11 entries (ActionCat.twitch) have no platform check and appear on every
            // system.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_chat_message").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_chat_message"), 11, TwitchSendChatMessageAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Clear-chat entry for the four general list types.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_clear_message").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_clear_message"), 11, TwitchClearChatAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Marker entry, built on a stage class.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_set_marker").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_set_marker"), 11, AddTwitchSetMarkerStage.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Advertisement entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_start_ad").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_start_ad"), 11, TwitchStartAdertisementAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Clip entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_create_clip").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_create_clip"), 11, TwitchCreateClipAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Game-name entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_set_game_name").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_set_game_name"), 11, TwitchSetStreamGameNameAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Channel-status entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_set_channel_status").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_set_channel_status"), 11, TwitchSetStreamStatusAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Emote-only entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat"), 11, TwitchEmoteOnlyModeOn.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Followers-only entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_change_followers_only_chat").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_followers_only_chat"), 11, TwitchFollowersOnlyModeOn.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Subscribers-only entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_change_subscriber_only_chat").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_subscriber_only_chat"), 11, TwitchChatSubscribersOn.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Slow-chat entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_change_slow_chat").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_slow_chat"), 11, TwitchSlowChatOn.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Category 11 events are offered to the button lists and triggering lists, each on its own
        // class with no argument.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_on_channel_point_redeem").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_channel_point_redeem"), 11, OnNewChannelPointRedeemEvent.class,
                        true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Chat-message event.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_on_chat_message").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_chat_message"), 11, OnNewTwitchChatMessageEvent.class,
                        true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Bits event.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_on_bits").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_bits"), 11, OnNewTwitchBitsEvent.class,
                        true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Host event.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_on_host").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_host"), 11, OnTwitchHostEvent.class,
                        true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        // Raid event.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_twitch_on_raid").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.twitch").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 11);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_raid"), 11, OnTwitchRaidEvent.class,
                        true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        //HTTP GET
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // HTTP entries share category 14 (ActionCat.http), and each is built on a stage class.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_http_get").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.http").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 14);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_get"), 14, AddHttpGetActionStage.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        //HTTP POST
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // POST entry, with the same gates.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_http_post").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.http").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 14);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_post"), 14, AddHttpPostActionStage.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        //HTTP PUT
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // PUT entry, with the same gates.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_http_put").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.http").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 14);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_put"), 14, AddHttpPutActionStage.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }

        //PHILIPS HUE
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            // Category 15 entries (ActionCat.philips_hue) follow. On/off is the only one of them
            // offered in on-hold lists.
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_turn_light_on_off").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_turn_light_on_off"), 15, HueLightOnOffAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Set-color entry for the four general list types.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_set_light_color").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_light_color"), 15, HueLightSetColorAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Brightness entry.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_hue_change_brightness").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_change_brightness"), 15, HueChangeBrightnessAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Set-color-temperature entry.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_hue_set_color_temp").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_color_temp"), 15, HueSetColorTemperatureAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Change-color-temperature entry.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_hue_change_color_temp").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_change_color_temp"), 15, HueChangeColorTemperatureAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Scene entry.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_hue_set_scene").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_scene"), 15, HueSetSceneAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Effect entry.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_hue_set_special_effects").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_special_effects"), 15, HueSetEffectAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Alert entry.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.philips_hue").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 15);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert"), 15, HueSetAlertAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        //FILE
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // File entries use category 16 (ActionCat.file).
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_write_to_file").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.file").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 16);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_write_to_file"), 16, WriteToFileAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Append entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_append_to_file").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.file").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 16);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_append_to_file"), 16, AppendToFileAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // Delete entry, with the same gates.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_delete_file").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.file").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 16);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_delete_file"), 16, DeleteFileAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }


        // The file-contents-to-state entry stays in category 16 rather than states (17), because
        // the number passed decides placement.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_file_to_state").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.file").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 16);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_file_to_state"), 16, FileContentsToStateAction.class);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }

        // File-change event for the button lists and triggering lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isFiltering ||
                    (isFiltering && (Messages.getString("TouchObjectFrame.MenuItem_on_file_change").toLowerCase().contains(filterBy) ||
                            Messages.getString("ActionCat.file").toLowerCase().contains(filterBy))
                    )) {
                addCat(categories, 16);
                ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_file_change"), 16, OnFileChangesEvent.class, true);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }

            }
        }


        //PLUGIN ACTIONS
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // Plugin actions for the four general list types. The same actions list is handed over
            // so the Sdk appends to it, and filterBy is already lower-cased. The categories list
            // is not passed to these Sdk calls.
            Sdk.get().loadActions(actions, isFiltering, filterBy, false);
        }

        // On-hold lists get plugin actions through the same call with the last flag set to true.
        // For one type, at most one of the two loadActions calls runs.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            Sdk.get().loadActions(actions, isFiltering, filterBy, true);
        }


        // Plugin events for the button lists and triggering lists.
        if (shouldShow(type, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            Sdk.get().loadEvents(actions, isFiltering, filterBy);
        }


        // Plugin connectors only for range-connector lists. Dial-connector lists receive nothing
        // from the Sdk here.
        if (shouldShow(type, ACTION_LIST_FOR_RANGE_CONNECTORS)) {
            Sdk.get().loadConnectors(actions, isFiltering, filterBy);
        }


        // Iterate through all actions registered in ActionFactory
        Iterator iter = ActionFactory.actions.entrySet().iterator();
        // Each registered class is handled on its own. A failure for one class is printed, and the
        // loop moves on to the next entry.
        while (iter.hasNext()) {
            // Unchecked cast from the raw iterator. Only the class value is used; the key is not
            // read.
            Map.Entry<String, Class<?>> item = (Map.Entry<String, Class<?>>) iter.next();
            Class<?> actionClass = item.getValue();
            try {
                // Create instance of base action
                Constructor<?> constructor = actionClass.getConstructor();
                // getConstructor needs a public no-argument constructor and otherwise throws
                // NoSuchMethodException, which reaches the generic catch. Passing null is accepted
                // for a constructor with no parameters. The instance exists only to answer
                // getInfo.
                BaseAction baseAction = (BaseAction) constructor.newInstance(null);

                // Get 'where this action/event allowed' list
                Field allowed = item.getValue().getField("IS_ALLOWED_IN");
                // get static list from allowed attribute
                HashSet<Integer> value = (HashSet<Integer>) allowed.get(new HashSet<Integer>());

                // IS_ALLOWED_IN is static, so the object given to Field.get is ignored. A class
                // whose set lacks type is skipped silently, and a class without the field goes to
                // the NoSuchFieldException message. A null set throws a NullPointerException here,
                // which the generic catch prints.
                if (value.contains(type)) {
                    // If list contains selected window information
                    String logname = (String) baseAction.getInfo("kName");
                    // The display name and category id come from getInfo under kMN and kCI. If
                    // either is null, the entry is dropped without any message.
                    String name = (String) baseAction.getInfo("kMN");
                    Integer cat = (Integer) baseAction.getInfo("kCI");

                    if (name != null && cat != null) {
                        // Ids outside the switch in getCategoryNameById yield its fixed fallback
                        // string, which then takes part in the search like any other label.
                        String catName = getCategoryNameById(cat);
                        // The same two-way search as the built-ins: a match on the entry name or
                        // on its category label passes.
                        boolean searchPassed = (!isFiltering ||
                                (isFiltering && (name.toLowerCase().contains(filterBy) || catName.toLowerCase().contains(filterBy)))
                        );

                        // This value is unboxed before the search check. A null kIsEvent value
                        // therefore throws a NullPointerException that the generic handler
                        // catches, and the class is skipped even when it would have failed the
                        // search anyway.
                        boolean isEvent = (Boolean) baseAction.getInfo("kIsEvent");

                        // Category ids from registered actions are added with an inline contains
                        // check that keeps the same no-duplicates, first-seen order as addCat.
                        if (searchPassed) {
                            // If passed search check
                            if (!categories.contains(cat)) {
                                // Add category if needed
                                categories.add(cat);
                            }
                            // Add action to action list of current category
                            Class<?> editWindowClass = (Class<?>) baseAction.getInfo("kESC");
                            // When getInfo supplies a kESC class, that class becomes the entry's
                            // window class instead of the action class; otherwise the action class
                            // itself is stored. In both branches the event flag and the favourite
                            // copy are handled the same way.
                            if (editWindowClass != null) {
                                ActionInfo actionInfo = new ActionInfo(name, cat, editWindowClass, isEvent);
                                actions.add(actionInfo);
                                if (isSetAsFavorite(actionInfo)) {
                                    addToFavorite(actionInfo, categories, actions);
                                }
                            } else {
                                ActionInfo actionInfo = new ActionInfo(name, cat, actionClass, isEvent);
                                actions.add(actionInfo);
                                if (isSetAsFavorite(actionInfo)) {
                                    addToFavorite(actionInfo, categories, actions);
                                }
                            }
                        }
                    }
                }
            } catch (NoSuchFieldException e) {
                // The message goes to standard output, and the class is simply not listed.
                System.out.println("ERROR Skipping action without allowed list: " + actionClass.toString());
            } catch (Exception e2) {
                // Any other reflection, cast or unboxing failure is printed, and the class is
                // skipped.
                e2.printStackTrace();
            }
        }


        // Only triggering lists are sorted. Every other type keeps insertion order: built-ins in
        // code order, then plugin entries, then registered ones, with each favourite copy right
        // after its original.
        if (type == ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING) {
            actions.sort(new Comparator<ActionInfo>() {
                public int compare(ActionInfo n1, ActionInfo n2) {
                    // The category label is the primary key and the entry name the secondary key.
                    // String.compareTo is case-sensitive, so "Abc" sorts before "abc" within one
                    // category, and favourite copies sort wherever their category label falls.
                    int compare = n1.getCategoryName().compareTo(n2.getCategoryName());
                    if (compare == 0) {
                        return n1.getName().compareTo(n2.getName());
                    }
                    return compare;
                }
            });
        }


        // Both lists are handed over as built. This class keeps no reference to them after
        // returning.
        return new CategoryActionListData(categories, actions);
    }

    /**
     * Appends a second entry with the same name, window class, arguments, params and event flag,
     * but with category 999, which getCategoryNameById maps to the favourites label. It also
     * records 999 in categories. For example, a favourited entry in 6 yields categories [..., 6,
     * 999] and two entries. The copy is never checked again, so each accepted original is
     * duplicated exactly once.
     */
    private static void addToFavorite(ActionInfo originalActionInfo, ArrayList<Integer> categories, ArrayList<ActionInfo> actions) {
        addCat(categories, 999);
        // The three-argument constructor is used, so the event flag has to be copied separately
        // afterwards.
        ActionInfo actionInfo = new ActionInfo(originalActionInfo.getName(), 999, originalActionInfo.getActionWindowClass());
        // Without carrying the arguments over, copies of entries that share a class, such as the
        // run entries, could not be told apart.
        actionInfo.setArguments(originalActionInfo.getArgs());
        actionInfo.setParams(originalActionInfo.getParams());
        actionInfo.setEvent(originalActionInfo.isEvent());
        actions.add(actionInfo);
    }

    /**
     * Favourites are stored by display label, so the answer depends only on the localized name. If
     * a label's text changes, an entry saved under the old text no longer matches.
     */
    private static boolean isSetAsFavorite(ActionInfo actionInfo) {
        if (Pref.get().isActionInFavorites(actionInfo.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Membership test of type among the allowed codes. With no codes given it returns false, and
     * repeated codes make no difference.
     */
    private static boolean shouldShow(int type, int... values) {
        for (int value : values) {
            if (value == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * A linear contains check keeps each id once and in first-seen order. The parameter
     * is a category id, not a list-type code.
     */
    private static void addCat(ArrayList<Integer> categories, int categoryId) {
        if (!categories.contains(categoryId)) {
            categories.add(categoryId);
        }
    }

    /**
     * Maps the category ids used in this class to localized labels, linking the numbers passed to
     * ActionInfo with the label searched for registered actions. Ids without a case, such as 9,
     * return the fixed fallback string. Being package-private, it can also be called from other
     * classes in this package.
     */
    static String getCategoryNameById(int id) {
        switch (id) {
            case 1:
                return Messages.getString("ActionCat.run");
            case 2:
                return Messages.getString("ActionCat.nav");
            case 3:
                return Messages.getString("ActionCat.input");
            case 4:
                return Messages.getString("ActionCat.media");
            case 5:
                return Messages.getString("ActionCat.utility");
            case 6:
                return Messages.getString("ActionCat.obs");
            case 7:
                return Messages.getString("ActionCat.slobs");
            case 8:
                return Messages.getString("ActionCat.xsplit");
            case 10:
                return Messages.getString("ActionCat.twitter");
            case 11:
                return Messages.getString("ActionCat.twitch");
            case 12:
                return Messages.getString("ActionCat.logic");
            case 13:
                return Messages.getString("ActionCat.visuals");
            case 14:
                return Messages.getString("ActionCat.http");
            case 15:
                return Messages.getString("ActionCat.philips_hue");
            case 16:
                return Messages.getString("ActionCat.file");
            case 17:
                return Messages.getString("ActionCat.states");
            case 18:
                return Messages.getString("ActionCat.streamelements");
            case 19:
                return Messages.getString("ActionCat.photoshop");
            case 20:
                return Messages.getString("ActionCat.lightroom");
            case 999:
                return Messages.getString("ActionCat.favorites");
            default:
                return "Error-99K8L5";
        }
    }

    /**
     * Shorthand for one plain built-in entry. addToWindowType is the requested list type, and
     * extraWindowTypes are the codes the entry is allowed in. filterText must already be
     * lower-cased by the caller, because only the labels are lowered here. For example, type 2
     * with allowed codes 0, 1, 4, 5 adds nothing, while type 4 with empty text adds the entry and
     * records its category.
     */
    private static void addActionToCategoryIfAllowed(ArrayList<ActionInfo> actions,
                                                     String actionName,
                                                     Class<?> actionClass,
                                                     int categoryValue,
                                                     String categoryName,
                                                     String filterText,
                                                     ArrayList<Integer> categories,
                                                     int addToWindowType,
                                                     int... extraWindowTypes) {

        // Recomputed from filterText, so it equals the caller's flag whenever the same text is
        // passed.
        boolean isFiltering = (filterText.trim().length() > 0);

        // The list type is tested against the allowed codes first, so entries that are not allowed
        // are skipped before any label is lower-cased.
        if (shouldShow(addToWindowType, extraWindowTypes)) {
            if (!isFiltering ||
                    (isFiltering && (actionName.toLowerCase().contains(filterText) || categoryName.toLowerCase().contains(filterText))
                    )) {
                addCat(categories, categoryValue);
                ActionInfo actionInfo = new ActionInfo(actionName, categoryValue, actionClass);
                actions.add(actionInfo);
                if (isSetAsFavorite(actionInfo)) {
                    addToFavorite(actionInfo, categories, actions);
                }
            }
        }
    }

    /**
     * Lists the category labels a control type shows, each marked true. Range-connector lists get
     * seven fixed labels, and dial-connector lists only the states label. Every other value,
     * including the button and flow codes, gets the full set with favourites first. Plugin
     * categories from the Sdk are appended in every case.
     */
    public static ArrayList<CategoryVisibilityState> getCategoriesAvailableForControlType(int controlType) {
        ArrayList<CategoryVisibilityState> result = new ArrayList<>();
        switch (controlType) {
            case (ACTION_LIST_FOR_RANGE_CONNECTORS): {
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.states"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.visuals"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.media"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.obs"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.photoshop"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.lightroom"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.philips_hue"), true));
                // The Sdk result is appended after the fixed labels, so plugin categories always
                // follow the built-in ones.
                result.addAll(Sdk.get().getCategorieVisibilityStates(ACTION_LIST_FOR_RANGE_CONNECTORS));
                break;
            }
            case (ACTION_LIST_FOR_DIAL_CONNECTORS): {
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.states"), true));
                // Dial-connector lists show only the states label among the built-ins, matching
                // the connector entries they can receive.
                result.addAll(Sdk.get().getCategorieVisibilityStates(ACTION_LIST_FOR_DIAL_CONNECTORS));
                break;
            }
            default: {
                // The favourites label comes first, so category 999 copies made by addToFavorite
                // have a visible place ahead of every other category.
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.favorites"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.run"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.nav"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.input"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.utility"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.logic"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.states"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.file"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.http"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.visuals"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.media"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.obs"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.xsplit"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.slobs"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.streamelements"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.twitch"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.philips_hue"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.photoshop"), true));
                result.add(new CategoryVisibilityState(Messages.getString("ActionCat.lightroom"), true));
                // The default case asks the Sdk with -1 instead of controlType, so every
                // non-connector type receives the same plugin categories for a given Sdk state.
                result.addAll(Sdk.get().getCategorieVisibilityStates(-1));
            }

        }

        return result;

    }


    /**
     * Builds a root TreeItem with no value set. filterValue and forType are not read by this
     * method.
     */
    public static TreeItem<ActionInfo> getActionTreeForMainCategory(int mainCat, String filterValue, int forType) {
        TreeItem<ActionInfo> result = new TreeItem<>();

        ActionInfo rootItemInfo = new ActionInfo(Messages.getString("ActionManager.main_cat"), mainCat, new ImageView(), true);
        result.getChildren().addAll(getActionSubCategoriesTreeFor(mainCat));

        return result;
    }

    private static TreeItem<ActionInfo> getActionSubCategoriesTreeFor(int mainCat) {
        return null;
    }

}
