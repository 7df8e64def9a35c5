/*
 * Keeps the tree of global events in memory, writes it to disk, and runs each event's action flow
 * when a matching application message arrives. The singleton registers itself on the PubSub bus,
 * so every @Subscribe handler sends its message to executeEventIfPresent. That method walks the
 * flat list of events and tests each enabled event against the message. A match then goes through
 * tryExecuteFlowOfEvent, which checks the event's cooldown and either starts the flow on its own
 * thread or puts it in one of the numbered queues. Editing methods change the shared root tree,
 * and most of them call save, which rewrites the encrypted events.dat file.
 */
package app.section.events;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.AddFileWatcherMsg;
import app.categories.fileio.msg.FileChangedMsg;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.events.OnWindowsAudioSourceMuteEvent;
import app.categories.media.events.OnWindowsDefaultAudioSourceMuteEvent;
import app.categories.media.localevents.AudioFileStoppedPlayingMsg;
import app.categories.navigation.OnPageChangedEvent;
import app.categories.navigation.msg.OnPageChangedMsg;
import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.core.objects.LocalStates;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.states.localevents.StateChangeEvent;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.lightroom.msg.LightroomMsgImageChanged;
import app.integrations.lightroom.msg.LightroomMsgModuleChanged;
import app.integrations.obs.msg.ObsOnCustomRequestEventMsg;
import app.integrations.obs.msg.ObsPreviewSceneChangedMsg;
import app.integrations.obs.msg.ObsProfileChangedMsg;
import app.integrations.obs.msg.ObsStudioModeChangedMsg;
import app.integrations.obs.v2.events.OnOBSPreviewSceneChangedEvent;
import app.integrations.obs.v2.events.OnObsProfileChangedEvent;
import app.integrations.obs.v2.events.OnObsRawRequestResultEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.obs.v2.events.OnObsStudioModeChangedEvent;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerLockedChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerVisibilityChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolHardnessChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolRadiusChangeEvent;
import app.integrations.slobs.v2.events.OnSlobsSceneCollectionSelected;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.streamelements.events.StreamElementsOnAlertMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnAlertPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestOnOffEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestVideoEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestWidgetShowHideEvent;
import app.integrations.twitch.events.OnGiftSubBombEvent;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewSubscriberV2Event;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.integrations.twitch.msg.TwitchChatEmotesOnlyMsg;
import app.integrations.twitch.msg.TwitchChatFollowersOnlyMsg;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.integrations.twitch.msg.TwitchChatSlowModeMsg;
import app.integrations.twitch.msg.TwitchChatSubOnlyModeMsg;
import app.integrations.twitch.msg.TwitchChatUniqueModeMsg;
import app.integrations.twitch.msg.TwitchEventMsg;
import app.integrations.twitch.msg.TwitchFollowingMsg;
import app.integrations.twitch.msg.TwitchGiftSubBombMsg;
import app.integrations.twitch.msg.TwitchNewHostMessage;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.integrations.twitch.msg.TwitchNewSubscriberV2Event;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.integrations.xsplit.events.XSplitOnStreamingStateChangeEvent;
import app.mainscreen.MainStage;
import app.sdk.PluginEvent;
import app.sdk.localmessages.PluginEventTriggerMsg;
import app.section.events.msg.ApplicationIsInitializedMsg;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.section.events.msg.GlobalEventExecutedMsg;
import app.section.events.msg.GlobalEventToggledMsg;
import app.section.events.msg.GlobalEventTriggeredButStillCoolingDownMsg;
import app.section.flows.FlowTemplate;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.CryptoUtils;
import app.utils.ExportTools;
import app.utils.FileUtil;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared coordinator for global events; every public operation works on the one root tree
 * and the per-queue state held here, so callers always reach it through get().
 */
public class GlobalEventManager {
    /**
     * Older storage file, read only when events.dat is absent; it holds a plain JSON array of
     * events with no folders.
     */
    public static final Path EVENTS_DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "states.dat");
    /**
     * Current storage file that save always writes: the encrypted JSON of the whole root tree,
     * folders included.
     */
    public static final Path NEW_EVENTS_DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "events.dat");
    /**
     * Set once by get(); the constructor is private, so this is the only instance.
     */
    private static volatile GlobalEventManager instance;
    
    /**
     * Pause and play icons are loaded once in init and handed out by the getters, so all UI users
     * share the same Image objects.
     */
    private Image pauseImage;
    private Image playImage;
    
    /**
     * Number of serial queues; a GlobalEventModel whose queue index is 0 to 11 runs in that queue,
     * and a negative index runs at once.
     */
    public static final int QUEUE_COUNT = 12;
    /**
     * One FIFO list per queue index: items are appended at the end and taken from index 0.
     */
    private ArrayList<QueuedEventInfo>[] queues = new ArrayList[QUEUE_COUNT];
    /**
     * True while a flow started from the matching queue is still running; it is cleared only by
     * that flow's completion callback.
     */
    private boolean[] queueRunning = new boolean[QUEUE_COUNT];
    
    /**
     * Top folder of the event tree; an empty or blank folder path always refers to this node.
     */
    private EventStructureModel root = new EventStructureModel();
    
    /**
     * Events whose action uses the event registry, keyed by id, so triggerEventById can usually
     * find them without scanning the tree.
     */
    private HashMap<Integer, GlobalEventModel> eventsById = new HashMap<>();
    
    /**
     * Runs init before load, so queues and icons already exist and the bus subscription is active
     * by the time stored events are read.
     */
    private GlobalEventManager() { 
        init();
        load();
    }
    
     /**
      * Sets up the bus subscription, empty queues with idle flags, and the two icons.
      */
     private void init() {
        // After this call the bus delivers every message type named in a @Subscribe method below
        // to this instance.
        PubSub.get().register(this);
        for (int x = 0; x < QUEUE_COUNT; x++) {
            queues[x] = new ArrayList<>();
            queueRunning[x] = false;
        }
        // Icons are scaled to 32x32 with preserved ratio and smooth filtering; a missing resource
        // would fail here during construction.
        pauseImage = new Image(getClass().getResourceAsStream("/resources/icon_pause.png"), 32, 32, true, true);
        playImage = new Image(getClass().getResourceAsStream("/resources/icon_play.png"), 32, 32, true, true);
    }
    
    /**
     * Creates the instance lazily inside a lock on the class, so the constructor, and with it
     * load, runs only once.
     */
    public static GlobalEventManager get() {
        if(instance == null) {
          synchronized(GlobalEventManager.class) {
            if(instance == null)
            instance = new GlobalEventManager();
          }
        }
        return instance;
    }
    
    
    /**
     * Same as add followed by save, so the new event is written to events.dat straight away.
     */
    public void addAndSave(GlobalEventModel model, String folderPath) {
            add(model, folderPath);
            save();
    }
    
    /**
     * Wraps the event in a new tree node named after the event and puts it under the given folder.
     * It then hooks up the event's side listeners: a file watcher and the event registry. It does
     * not save.
     */
    public void add(GlobalEventModel eventmodel, String folderPath) {
        // An empty path means root; any other path must name an existing folder, because the
        // result is used without a null check.
        EventStructureModel parentModel = folderPath.isEmpty() ? root : root.findByPath(folderPath);
        EventStructureModel model = new EventStructureModel();
        model.setName(eventmodel.getName());
        model.setEvent(eventmodel);
        parentModel.addValue(model);
        
        // A file watcher is requested only for an enabled file-change event. The watched path has
        // its state placeholders replaced now, so later state changes do not move the watch.
        if (eventmodel.isEnabled() && eventmodel.getEvent() instanceof OnFileChangesEvent) {
            OnFileChangesEvent fileEvent = (OnFileChangesEvent)eventmodel.getEvent();
            PubSub.get().post(new AddFileWatcherMsg("", StateStore.formatWithStateReplacement(fileEvent.getFilePath(), null), false, eventmodel));
        }
        
        // Registry-backed events are indexed by id and registered as listeners for their action
        // type, so the registry can later reach them through triggerEventById.
        if (eventmodel.getEvent() != null && eventmodel.getEvent().usesEventRegistry()) {
            eventsById.put(eventmodel.getId(), eventmodel);
            // The location type 2 together with the event id is what the registry hands back when
            // it triggers this event.
            EventLocation eventLocation = new EventLocation(2);
            eventLocation.setGlobalEventId(eventmodel.getId());
            EventRegistry.get().addListener(eventLocation, eventmodel.getEvent().getActionType());
        }
    }
    
    /**
     * Reads events.dat when it exists and otherwise falls back to states.dat. Each loaded event
     * gets the same registry and file-watcher hookup that add performs. Errors are logged and stop
     * the loading, so events read before the failure stay in the tree.
     */
    public void load() {
        try {
            
            // When events.dat exists, the older file is never read, even if parsing events.dat
            // fails.
            if (NEW_EVENTS_DATAFILE_PATH.toFile().exists()) {
                try {
                    String data = FileUtils.readFileToString(NEW_EVENTS_DATAFILE_PATH.toFile(), "UTF-8");
                    String deScrambled = CryptoUtils.decrypt(data);
                    JSONObject obj = new JSONObject(deScrambled);
                    
                    // The decrypted object holds the whole folder tree, which loadFromJsonObject
                    // rebuilds under root.
                    root.loadFromJsonObject(obj);
                    
                    // The flat list includes events in subfolders, so nested events are registered
                    // too.
                    for(GlobalEventModel model : root.getEventsFlatList()) {
                        if (model.getEvent() != null && model.getEvent().usesEventRegistry()) {
                            eventsById.put(model.getId(), model);
                            EventLocation eventLocation = new EventLocation(2);
                            eventLocation.setGlobalEventId(model.getId());
                            EventRegistry.get().addListener(eventLocation, model.getEvent().getActionType());
                        }

                        // Here a watcher is requested for every file-change event, whether or not
                        // it is enabled.
                        if (model.getEvent() instanceof OnFileChangesEvent) {

                            OnFileChangesEvent fileEvent = (OnFileChangesEvent) model.getEvent();
                            PubSub.get().post(
                                    new AddFileWatcherMsg("", StateStore.formatWithStateReplacement(fileEvent.getFilePath(), null), false, model));

                        }
                    }
                } catch (Exception e){
                    Logger.get().logError("Events", "Could not load Events: " + e.getMessage());
                }
                
                
            } else {
                // The older format has no folders, so every event it yields is added straight
                // under root.
                if (EVENTS_DATAFILE_PATH.toFile().exists()) {
                    String data = FileUtils.readFileToString(EVENTS_DATAFILE_PATH.toFile(),"UTF-8");		
                    String deScrambled = CryptoUtils.decrypt(data);

                    // Each array entry is one event object; createFromJson may return null, and
                    // such entries are skipped.
                    JSONArray array = new JSONArray(deScrambled);
                    if(array != null) {
                        for (int i = 0; i < array.length(); i++) {
                                JSONObject eventModel = array.getJSONObject(i);
                                GlobalEventModel globalEventModel = GlobalEventModel.createFromJson(eventModel);
                                if (globalEventModel != null) {
                                    EventStructureModel model = new EventStructureModel();
                                    model.setName(globalEventModel.getName());
                                    model.setEvent(globalEventModel);
                                    // The node is attached before its listeners are registered,
                                    // matching the order used in add.
                                    root.addValue(model);

                                    if (globalEventModel.getEvent() instanceof OnFileChangesEvent) {

                                        OnFileChangesEvent fileEvent = (OnFileChangesEvent) globalEventModel.getEvent();
                                        PubSub.get().post(
                                                new AddFileWatcherMsg("", StateStore.formatWithStateReplacement(fileEvent.getFilePath(), null), false, globalEventModel));

                                    }
                                    
                                    if (globalEventModel.getEvent() != null && globalEventModel.getEvent().usesEventRegistry()) {
                                        eventsById.put(globalEventModel.getId(), globalEventModel);
                                        EventLocation eventLocation = new EventLocation(2);
                                        eventLocation.setGlobalEventId(globalEventModel.getId());
                                        EventRegistry.get().addListener(eventLocation, globalEventModel.getEvent().getActionType());
                                    }
                                }     
                        }
                    }   
                }  
            }
        } catch (Exception e) {
            // Covers failures of the older-format path, such as a read or decrypt error, and the
            // outer steps of the events.dat path; the inner try logs its own failures under a
            // different message.
            Logger.get().logError("Events", "Global Events Loading error: " + e.getMessage());
        }
    }

    /**
     * Serialises the whole root tree, encrypts it and overwrites events.dat; a partial save of one
     * folder or event is not possible.
     */
    public void save() {
        try {
            String scrambled = CryptoUtils.encrypt(root.toJsonString());
            FileUtils.writeStringToFile(NEW_EVENTS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");

        } catch (Exception e) {
            // Retry once after a short pause.
            try {
                // Waits 500 ms and then repeats the full encrypt and write; if the second attempt
                // also fails, the error is only printed to standard error and the caller is not
                // told.
                Thread.sleep(500);
                String scrambled = CryptoUtils.encrypt(root.toJsonString());
                FileUtils.writeStringToFile(NEW_EVENTS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        
    }

    public Image getPauseImage() {
        return pauseImage;
    }

    public Image getPlayImage() {
        return playImage;
    }

    /**
     * Removes the node by event id anywhere in the tree and saves only if something was removed;
     * an unknown id changes nothing on disk.
     */
    public void deleteEvent(GlobalEventModel model) {
        boolean isRemoved = root.removeStateById(model.getId());
        if (isRemoved) {
            save();
        }
    }

    /**
     * Removes the folder node at this path; no save happens here.
     */
    public void removeFolder(String folderPath) {
        this.root.removeFolderByPath(folderPath);
        
    }

    /**
     * Creates a subfolder in the folder at the given path, with a blank path meaning root. An
     * unknown path is logged and nothing is created. This method does not save either.
     */
    public void addFolder(String currentFolderPath, String name) {
        EventStructureModel folder = root;
        if (!currentFolderPath.isBlank()) {
            folder = root.findByPath(currentFolderPath);
        }
        
        if (folder != null) {
            folder.addFolder(name);
        } else {
            Logger.get().logError("Events", "Could not add folder. Current folder does not exists. Fully restart Touch Portal and try again. If it persists, go to the Touch Portal discord and ask for assistance.");
        }
        
    }

    /**
     * Moves a node between folders. A blank path on either side means root. The move happens only
     * when both paths resolve to folder nodes.
     */
    public void moveToFolder(EventStructureModel model, String origin, String destination) {
        EventStructureModel des = null;
        if(destination.isBlank()) {
            des=this.root;
        } else {
            des= root.findByPath(destination);
        }
        
        EventStructureModel ori = null;
        if(origin.isBlank()) {
            ori= this.root;
        } else {
            ori= root.findByPath(origin);
        }
        
        if(des == null || ori == null) {
            Logger.get().logError("Values", "Could not move the Event as it seems the origin or the destination folder is not existing.");
            return;
        }
        
        
        // The node is added to the destination before being detached from the origin, and the tree
        // is saved only after both steps.
        if(des.isFolder() && ori.isFolder()) {
            // A folder is not moved into itself or into one of its own subfolders.
            String selected = origin + "/" + model.getName();
            if(selected.startsWith("/"))
                selected = selected.substring(1);
            if(model.isFolder() && (selected.equalsIgnoreCase(destination)
                    || destination.regionMatches(true, 0, selected + "/", 0, selected.length() + 1)))
                return;
            des.addValue(model);
            ori.detach(model);
            save();
        } else {
            Logger.get().logError("Values", "Could not move the Event as it seems the origin or the destination is not a folder.");
        }
    }
    

    /**
     * Each handler below only forwards its message to executeEventIfPresent; the parameter type
     * alone decides which bus messages reach this class.
     */
    @Subscribe
    public void onTwitchBitsMsg(TwitchBitsMsg msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchWhisperMsg(TwitchWhisperMsg msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchEventSubMsg(TwitchEventMsg msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onPluginEventTriggerMsg(PluginEventTriggerMsg msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchFollowingMsg(TwitchFollowingMsg msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchNewSubscriberEvent(TwitchNewSubscriberEvent msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchNewSubscriberEvent(TwitchNewSubscriberV2Event msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchChannelPointsEvent(TwitchChannelPointsRedemptionMsg msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchChatMessage(TwitchChatMessage msg) {      
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onStateChangeEvent(StateChangeEvent msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onFileChange(FileChangedMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchNewHostMessage(TwitchNewHostMessage msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchNewHostMessage(TwitchNewRaidMessage msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onStateAwareChangeEvent(StateAwareChangeEvent msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchGiftSubBombMsg(TwitchGiftSubBombMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onApplicationIsInitializedMsg(ApplicationIsInitializedMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onPageChangedMsg(OnPageChangedMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onObsPreviewSceneChangedMsg(ObsPreviewSceneChangedMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onObsProfileChangedMsg(ObsProfileChangedMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onObsStudioModeChangedMsg(ObsStudioModeChangedMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onObsOnCustomRequestEventMsg(ObsOnCustomRequestEventMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onLightroomMsgModuleChanged(LightroomMsgModuleChanged msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onLightroomMsgImageChanged(LightroomMsgImageChanged msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onAudioFileStoppedPlayingMsg(AudioFileStoppedPlayingMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchChatEmotesOnlyMsg(TwitchChatEmotesOnlyMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchChatFollowersOnlyMsg(TwitchChatFollowersOnlyMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchChatSlowModeMsg(TwitchChatSlowModeMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchChatSubOnlyModeMsg(TwitchChatSubOnlyModeMsg msg) {
        executeEventIfPresent(msg);
    }
    
    @Subscribe
    public void onTwitchChatUniqueModeMsg(TwitchChatUniqueModeMsg msg) {
        executeEventIfPresent(msg);
    }
    
    /**Will check if the given message matches any Events and execute the flow if needed.
     */
    private void executeEventIfPresent(BaseEventMsg msg) {
        
        // Returns at once unless this session has pro, with one exception: an
        // ApplicationIsInitializedMsg still goes through when the upgrade with id 1 has been used.
        // So without pro only the start-up event can fire.
        if (!(msg instanceof ApplicationIsInitializedMsg && Pref.get().hasBeenUsingUpgradeWithId(1))
                && !MultiConnectionManager.get().hasProThisSession()) {
            return;
        }
        
        // These four state ids return early, so a change to any of them never triggers an event,
        // whatever the event's settings.
        if (msg instanceof StateChangeEvent) {
            switch(((StateChangeEvent)msg).getId()) {
                case "STATE_OBS_CPU":
                case "STATE_OBS_FPS":
                case "STATE_OBS_FREE_DISC":
                case "STATE_OBS_MEMORY_USAGE":
                    return;
            }
        }
        
        // Every event in the tree is tested against the one message, and several events can run
        // their flows for the same message.
        for(GlobalEventModel globalEvent : root.getEventsFlatList()) {
            
            // Disabled events, and nodes without an action, are skipped before any type check.
            if (!globalEvent.isEnabled() || globalEvent.getEvent() == null) continue;
          
            // An event is tested further only when the message's event type equals the event's
            // action type. The single other route in is a plugin-event message reaching an
            // ON_STATE_AWARENESS_CHANGE event.
            if (msg.getEventType() != globalEvent.getEvent().getActionType()) {
                // A plugin event message may also answer a State Awareness event.
                if(msg.getEventType() == "PLUGIN_EVENT") {
                    if(globalEvent.getEvent().getActionType() == "ON_STATE_AWARENESS_CHANGE") {
                        // handled below as a matching event
                    } else {
                        continue;
                    }   
                } else {                
                    continue;
                }
            }
            BaseAction testEvent = globalEvent.getEvent();
            
            // local states of the incoming message
            LocalStates localStates = msg.getLocalStates(); 
            
            // From here on, the message's class decides which check is applied; the event is cast
            // to the class that matches the message, relying on the action-type test above.
            if (msg instanceof TwitchBitsMsg) {
                
                int receviedAmount = ((TwitchBitsMsg)msg).getAmount();
                int testAmount = ((OnNewTwitchBitsEvent)testEvent).getAmount();
                int testAmountEnd = ((OnNewTwitchBitsEvent)testEvent).getAmountEnd();
                
                // Both bounds are inclusive. For example, with a range of 100 to 500, a gift of
                // 100 or 250 matches and a gift of 501 does not.
                boolean matchesCriteria = (testAmount <= receviedAmount && testAmountEnd >= receviedAmount);
                
                if (matchesCriteria) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            }   else if(msg instanceof TwitchWhisperMsg) {
                
                // The sender name set on the event is read with the message's local states, so it
                // may contain state placeholders. It is compared with the real sender without
                // regard to case.
                String sender = ((TwitchWhisperMsg)msg).getSender();
                String triggerSender = ((OnNewTwitchWhisperEvent)testEvent).getName(localStates);
                
                // If either name is null the event does not fire.
                if (triggerSender != null && sender != null) {
                    boolean matchesCriteria = sender.equalsIgnoreCase(triggerSender);
                
                    if (matchesCriteria) {
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                    }
                }
                
            } else if ((msg instanceof PluginEventTriggerMsg)) {
                // These branches leave the whole test to the event's evaluate method; only a
                // return value of exactly 1 counts as a match.
                if (testEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            }   else if ((msg instanceof TwitchEventMsg)) {
                if (testEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            }   else if(msg instanceof ApplicationIsInitializedMsg) {
                
                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                
            }   else if(msg instanceof OnPageChangedMsg) {
              
                // A page setting of "*" matches every page change. Otherwise the page path must
                // equal the setting, ignoring case.
                if(((OnPageChangedEvent)testEvent).getPage().equalsIgnoreCase("*") || ((OnPageChangedMsg)msg).getPagepath().equalsIgnoreCase(((OnPageChangedEvent)testEvent).getPage())) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
                
            }   else if (msg instanceof TwitchNewRaidMessage) {
                if (testEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            }   else if(msg instanceof TwitchNewHostMessage || msg instanceof TwitchFollowingMsg) {
                // Host and follow events have no further criteria, so every enabled event of the
                // matching type fires.
                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
            } else if (msg instanceof TwitchNewSubscriberEvent) {
                
                boolean runFlow = false;
                
                OnNewSubscriberEvent event = (OnNewSubscriberEvent)testEvent;
                TwitchNewSubscriberEvent newSubscriberEvent = (TwitchNewSubscriberEvent)msg;
                
                // Both the subscription type and the tier must be accepted by the event before its
                // flow runs.
                if (event.triggersForType(newSubscriberEvent.getSubType())) {
                    if (event.triggersForTier(newSubscriberEvent.getTierType())) {
                        runFlow = true;
                    }
                }
                
                if (runFlow) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if(msg instanceof TwitchNewSubscriberV2Event) {
                
                boolean runFlow = false;
                OnNewSubscriberV2Event event = (OnNewSubscriberV2Event)testEvent;
                
                if (event.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    runFlow = true;
                }
                
                if (runFlow) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if (msg instanceof TwitchChannelPointsRedemptionMsg) {
                String id = ((TwitchChannelPointsRedemptionMsg)msg).getId();
                // The stored reward id is trimmed before comparing, and "*" accepts every reward.
                // For example, " abc " matches an incoming id "ABC".
                if (((OnNewChannelPointRedeemEvent)testEvent).getChannelPointRewardId().trim().equalsIgnoreCase(id)
                        ||
                        ((OnNewChannelPointRedeemEvent)testEvent).getChannelPointRewardId().trim().equalsIgnoreCase("*")) {
                    
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if(msg instanceof TwitchChatMessage) {
                
                OnNewTwitchChatMessageEvent chatEvent = (OnNewTwitchChatMessageEvent)testEvent;
                boolean isTriggered = chatEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED;
                
                if (isTriggered) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), msg.getLocalStates());   
                }
            } else if (msg instanceof FileChangedMsg) {
                
                // The event's file path has its state placeholders replaced at check time, then it
                // is compared, ignoring case, with the absolute path of the changed file. A
                // message without a file never matches.
                File fileChanged = ((FileChangedMsg)msg).getFile();
                String fileEvent = ((OnFileChangesEvent)testEvent).getFilePath();
                fileEvent = StateStore.formatWithStateReplacement(fileEvent, null);
                
                
                if (fileChanged != null && fileEvent.equalsIgnoreCase(fileChanged.getAbsolutePath())) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if (msg instanceof TwitchGiftSubBombMsg) {
                OnGiftSubBombEvent bombEvent = (OnGiftSubBombEvent)testEvent;
                
                // The gift-bomb event uses its own evaluate overload that takes only the message.
                if (bombEvent.evaluate((TwitchGiftSubBombMsg)msg)) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if(msg instanceof ObsPreviewSceneChangedMsg) {
                OnOBSPreviewSceneChangedEvent previewEvent = (OnOBSPreviewSceneChangedEvent)testEvent;
                
                if (previewEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if(msg instanceof ObsStudioModeChangedMsg) {
                OnObsStudioModeChangedEvent previewEvent = (OnObsStudioModeChangedEvent)testEvent;
                
                if (previewEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if(msg instanceof ObsProfileChangedMsg) {
                OnObsProfileChangedEvent previewEvent = (OnObsProfileChangedEvent)testEvent;
                
                if (previewEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if(msg instanceof ObsOnCustomRequestEventMsg) {
                OnObsRawRequestResultEvent previewEvent = (OnObsRawRequestResultEvent)testEvent;
                
                if (previewEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if (msg instanceof LightroomMsgModuleChanged || msg instanceof LightroomMsgImageChanged || msg instanceof AudioFileStoppedPlayingMsg
                    || msg instanceof TwitchChatEmotesOnlyMsg || msg instanceof TwitchChatFollowersOnlyMsg || msg instanceof TwitchChatSlowModeMsg
                    || msg instanceof TwitchChatSubOnlyModeMsg || msg instanceof TwitchChatUniqueModeMsg) {
                if (testEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
            } else if (msg instanceof StateAwareChangeEvent) {
                // For awareness changes the message is the same for every event; the blocks below
                // test the event's class one by one.
                StateAwareChangeEvent stateAwareChangeEvent = (StateAwareChangeEvent)msg;
                
                // A plugin event matches only when the changed state id equals the event's value
                // state id, ignoring case, and its evaluate returns 1. A null string value skips
                // every block below except the two Windows audio blocks.
                if ((testEvent instanceof PluginEvent) && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                    PluginEvent action = (PluginEvent)testEvent;
                     if (stateAwareChangeEvent.getId().equalsIgnoreCase(action.getValueStateId())) {
                         if (action.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);   
                        }
                     }
                }
                
                if ((testEvent instanceof OnObsSourceMutedEvent) && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                    
                    OnObsSourceMutedEvent action = (OnObsSourceMutedEvent)testEvent;
                    // The state id is built from the muted-state prefix plus the source name. The
                    // current value is then read from StateAwarenessManager rather than taken from
                    // the message.
                    String constructedId = States.STATE_OBS_SOURCE_MUTED.id + action.getSourceName();
                    
                     if (constructedId.equalsIgnoreCase(stateAwareChangeEvent.getId())) {
                         // The event fires when the stored value is muted and the event wants
                         // muted, or when the value is unmuted and the event wants unmuted; any
                         // other value never fires.
                         String state = (String)StateAwarenessManager.getInstance().getStateById(constructedId).get();
                
                         if ((state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) ||
                                 (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted())) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);   
                            
                        }
                     }
                }
                
                if ((testEvent instanceof OnObsSourceVisibilityEvent) && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                    
                    OnObsSourceVisibilityEvent action = (OnObsSourceVisibilityEvent)testEvent;
                    // The state id here is the literal prefix plus the source name. The stored
                    // value is then checked against "visible" or "invisible", depending on what
                    // the event asks for.
                    String constructedId = "STATE_ID_OBS_PREFIX" + action.getSourceName();
                    
                     if (constructedId.equalsIgnoreCase(stateAwareChangeEvent.getId())) {
                         if(StateStore.getInstance().checkStringState(constructedId, action.isVisible() ? "visible" : "invisible", localStates)) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);   
                        }
                     }
                }
                
                if ((testEvent instanceof OnObsSceneFilterVisibilityEvent) && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                    
                    OnObsSceneFilterVisibilityEvent action = (OnObsSceneFilterVisibilityEvent)testEvent;
                    
                    // The scene-filter and source-filter events decide the match themselves from
                    // the state id and its new string value.
                    if(action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue())) {
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);   
                    }
                }
                
                if ((testEvent instanceof OnObsSourceFilterVisibilityEvent) && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                    OnObsSourceFilterVisibilityEvent action = (OnObsSourceFilterVisibilityEvent)testEvent;
                    
                    if(action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue())) {
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);   
                    }
                }
                
                // These events test the state id and value themselves.
                if ((testEvent instanceof XSplitOnStreamingStateChangeEvent || testEvent instanceof PhotoShopOnToolChangedEvent
                        || testEvent instanceof PhotoshopOnCurrentLayerLockedChangeEvent || testEvent instanceof PhotoshopOnCurrentLayerVisibilityChangeEvent
                        || testEvent instanceof PhotoshopOnCurrentToolHardnessChangeEvent || testEvent instanceof PhotoshopOnCurrentToolRadiusChangeEvent
                        || testEvent instanceof StreamElementsOnAlertMuteEvent || testEvent instanceof StreamElementsOnAlertPauseEvent
                        || testEvent instanceof StreamElementsOnMediaRequestMuteEvent || testEvent instanceof StreamElementsOnMediaRequestOnOffEvent
                        || testEvent instanceof StreamElementsOnMediaRequestPauseEvent || testEvent instanceof StreamElementsOnMediaRequestVideoEvent
                        || testEvent instanceof StreamElementsOnMediaRequestWidgetShowHideEvent) && testEvent.evaluate(msg, null, -1, -1, localStates, null) == BaseAction.EVAL_TRIGGERED) {
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                }
                
                // The Windows audio events are evaluated only for state ids that contain one of
                // these marker texts, and they run even when the string value is null.
                if ((testEvent instanceof OnWindowsDefaultAudioSourceMuteEvent) && stateAwareChangeEvent != null) {  
                    if (stateAwareChangeEvent.getId().contains("(Windows Audio Current IN Mute State)") ||
                            stateAwareChangeEvent.getId().contains("(Windows Audio Current OUT Mute State)")) {
                        if ((((OnWindowsDefaultAudioSourceMuteEvent)testEvent).evaluate(stateAwareChangeEvent))) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                        }
                    }
                }
                
                if ((testEvent instanceof OnWindowsAudioSourceMuteEvent) && stateAwareChangeEvent != null) {                    
                    if (stateAwareChangeEvent.getId().contains("(Windows Audio Source IN isMuted) - ") ||
                            stateAwareChangeEvent.getId().contains("(Windows Audio Source OUT isMuted) - ")) {
                        if ((((OnWindowsAudioSourceMuteEvent)testEvent).evaluate(stateAwareChangeEvent))) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                        }
                    } 
                }
                
                if ((testEvent instanceof OnStateAwarenessChangedEvent) && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                    
                    OnStateAwarenessChangedEvent action = (OnStateAwarenessChangedEvent)testEvent;
        
                    // Only the state this event watches can trigger it; the id is compared without
                    // regard to case.
                    if (action.getStateId().equalsIgnoreCase(stateAwareChangeEvent.getId())) {
                        
                        boolean matchesCriteria = false;
                        
                        // In custom, plugin and Windows volume modes the comparison type picks the
                        // test. Every other mode falls through to the simple equal or not-equal
                        // check below.
                        if (action.isCustomStateMode()|| action.isPluginStateMode() || action.isWindowsAudioSourceVolumeChangeEvent()) {
                            
                            String newState = stateAwareChangeEvent.getStringValue();
                            String valueString = StateStore.formatWithStateReplacement(action.getStateValue(), localStates);

                            // 0 equal and 1 not equal, both ignoring case; 2 greater and 3 less,
                            // as numbers; 4 contains and 5 does not contain; 6 starts with; 7 ends
                            // with; 8 regular-expression match. Any other number never matches.
                            int comparetype = action.getCompareType();
                            switch (comparetype) {
                                // The text comparisons use the event's value as stored. Only the
                                // numeric cases use valueString, which has its placeholders
                                // replaced.
                                case 0:
                                    if (stateAwareChangeEvent != null && newState != null && newState.equalsIgnoreCase(action.getStateValue())) {
                                        matchesCriteria = true;
                                    }
                                    break;
                                case 1:
                                    if (stateAwareChangeEvent != null && newState != null && !newState.equalsIgnoreCase(action.getStateValue())) {
                                        matchesCriteria = true;
                                    }
                                    break;
                                case 2:
                                    try {
                                        // Both sides are parsed as doubles. For example, a setting
                                        // of "50" and a new value of "75.5" match for type 2. A
                                        // non-numeric side throws, which is caught, and the event
                                        // does not match.
                                        double userSetValue = Double.parseDouble(valueString);
                                        double eventValue = Double.parseDouble(newState);
                                        if (eventValue > userSetValue) {
                                            matchesCriteria = true;
                                        }
                                        
                                    } catch (NumberFormatException e) {
                                        //not a number..
                                    }
                                    break;
                                case 3:
                                    try {
                                        double userSetValue = Double.parseDouble(valueString);
                                        double eventValue = Double.parseDouble(newState);
                                        if (eventValue < userSetValue) {
                                            matchesCriteria = true;
                                        }
                                    } catch (NumberFormatException e) {
                                        //not a number..
                                    }
                                    break;
                                // For type 8 the stored value is a Java regular expression that
                                // must match the whole new value. An invalid pattern never
                                // matches.
                                case 4:
                                    if (stateAwareChangeEvent != null && newState != null && newState.contains(action.getStateValue())) {
                                        matchesCriteria = true;
                                    }
                                    break;
                                case 5:
                                    if (stateAwareChangeEvent != null && newState != null && !newState.contains(action.getStateValue())) {
                                        matchesCriteria = true;
                                    }
                                    break;
                                case 6:
                                    if (stateAwareChangeEvent != null && newState != null && newState.startsWith(action.getStateValue())) {
                                        matchesCriteria = true;
                                    }
                                    break;
                                case 7:
                                    if (stateAwareChangeEvent != null && newState != null && newState.endsWith(action.getStateValue())) {
                                        matchesCriteria = true;
                                    }
                                    break;
                                case 8:
                                    try {
                                        if (stateAwareChangeEvent != null && newState != null && newState.matches(action.getStateValue())) {
                                            matchesCriteria = true;
                                        }
                                    } catch (PatternSyntaxException e) {
                                        //not a valid pattern..
                                    }
                                    break;
                            }

                            if (matchesCriteria) {
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates); 
                            }
                            // Moves to the next event so that the simple check below is not also
                            // applied to the same event.
                            continue;
                        }
                        
                        // Here not-equal compares with case, while the equal test ignores case.
                        // For example, "On" against a setting of "on" matches in equal mode and
                        // also counts as not equal in not-equal mode.
                        boolean isNotEqual = action.isDoesNotEqual();
                        String newState = stateAwareChangeEvent.getStringValue();
                        
                        if (isNotEqual) {
                            if (stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && !newState.equals(action.getStateValue())) {
                                matchesCriteria = true;
                            }
                        } else {
                            if (stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && newState.equalsIgnoreCase(action.getStateValue())) {
                                matchesCriteria = true;
                            }
                        }
                        
                        if (matchesCriteria) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates); 
                        }
                    } 
                }
            } else if (msg instanceof StateChangeEvent) {
                
                // State changes drive scene events for the streaming tools and the generic
                // state-change event; each block tests its own event class and a fixed state id.
                StateChangeEvent changeEvent = (StateChangeEvent)msg;
                
                // Scene names are compared with case. An event set to not-equal fires on every
                // change to a different scene; otherwise it fires only on the named scene.
                if ((testEvent instanceof OnSlobsSceneSelected) && changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED") && changeEvent.getStringValue() != null) {
                    if(((OnSlobsSceneSelected)testEvent).isDoesNotEqual()) {
                        if(!changeEvent.getStringValue().equals(((OnSlobsSceneSelected)testEvent).getSceneName())) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                        }
                    } else if (changeEvent != null && changeEvent.getStringValue() != null && changeEvent.getStringValue().equals(((OnSlobsSceneSelected)testEvent).getSceneName())) {
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                    }
                }
                
                if ((testEvent instanceof OnSlobsSceneCollectionSelected) && changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED") && changeEvent.getStringValue() != null) {
                    if(((OnSlobsSceneCollectionSelected)testEvent).isDoesNotEqual()) {
                        if(!changeEvent.getStringValue().equals(((OnSlobsSceneCollectionSelected)testEvent).getSceneCollection().getName())) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                        }
                    } else if (changeEvent != null && changeEvent.getStringValue() != null && changeEvent.getStringValue().equals(((OnSlobsSceneCollectionSelected)testEvent).getSceneCollection().getName())) {
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                    }
                }
                
                if ((testEvent instanceof XSplitOnSceneChangeEvent) && changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED") && changeEvent.getStringValue() != null) {
                    if(((XSplitOnSceneChangeEvent)testEvent).isDoesNotEqual()) {
                        if(!changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent)testEvent).getSceneName())) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                        }
                    } else if (changeEvent != null && changeEvent.getStringValue() != null && changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent)testEvent).getSceneName())) {
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                    }
                }
                
                // The same visibility and mute checks as in the awareness branch are repeated
                // here, so these events can also fire from plain state changes.
                if ((testEvent instanceof OnObsSourceVisibilityEvent) && changeEvent != null && changeEvent.getStringValue() != null) {
                    
                    OnObsSourceVisibilityEvent action = (OnObsSourceVisibilityEvent)testEvent;
                    String constructedId = "STATE_ID_OBS_PREFIX" + action.getSourceName();
                    
                     if (constructedId.equalsIgnoreCase(changeEvent.getId())) {
                         if(StateStore.getInstance().checkStringState(constructedId, action.isVisible() ? "visible" : "invisible", localStates)) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);   
                        }
                     }
                }
                
                if ((testEvent instanceof OnObsSourceMutedEvent) && changeEvent != null && changeEvent.getStringValue() != null) {
                    
                    OnObsSourceMutedEvent action = (OnObsSourceMutedEvent)testEvent;
                    String constructedId = States.STATE_OBS_SOURCE_MUTED.id + action.getSourceName();
                    
                     if (constructedId.equalsIgnoreCase(changeEvent.getId())) {
                         String state = (String)StateAwarenessManager.getInstance().getStateById(constructedId).get();
                
                         if ((state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) ||
                                 (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted())) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);   
                            
                        }
                     }
                }
                
                // The generic state event fires when the state's current value matches and the
                // event wants equality, or when the value does not match and the event has
                // does-not-equal set.
                if ((testEvent instanceof OnStateChangeEvent) && changeEvent != null && changeEvent.getStringValue() != null) {
                    
                    OnStateChangeEvent action = (OnStateChangeEvent)testEvent;
                    
                    if (action.getStateId().equalsIgnoreCase(changeEvent.getId())) {
                        
                        // checkStringState compares the stored state with the event's value, and
                        // it receives the local states.
                        boolean state = StateStore.getInstance().checkStringState(changeEvent.getId(), action.getStateValue(), localStates);
                        
                        if ((state && !action.isDoesNotEqual()) || (!state && action.isDoesNotEqual()) ) {
                            
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString(), localStates);
                        }
                        
                    }

                }
            }
            
            
        }
    }

    /**
     * Gate between a match and running the flow: a cooling-down event never runs its main flow,
     * but it may run its cooldown flow instead. The description is used only in log lines.
     */
    private void tryExecuteFlowOfEvent(GlobalEventModel globalEvent, String eventDescription, LocalStates localStates) {
        // While cooling down, a notice is posted so listeners can react, and the main flow and the
        // counters stay untouched.
        if (globalEvent.isCoolingDown()) {
            PubSub.get().post(new GlobalEventTriggeredButStillCoolingDownMsg(globalEvent.getId()));
            Logger.get().log("Action Flow", "Global Event NOT Triggered (Cooling down...) : " + globalEvent.getName() + " -> " + eventDescription);
            
            // The cooldown flow runs on its own thread outside every queue, with an empty
            // callback, so it never holds or releases a queue slot.
            if (globalEvent.getCooldownFlow().size() > 0) {
                Logger.get().log("Action Flow", "Flow of Actions found for Cooldown event and triggered : " + globalEvent.getName() + " -> " + eventDescription);
   
                new ExecuteFlowThread(globalEvent.getCooldownFlow(),() -> {
                    // we don't want to anything when all flow has executed, 
                    // since we ran this outside the queue.
                }, localStates).start();
            }
        } else {  
            tryRunningQueueFlow(globalEvent, localStates);
        }
    }
    
    /**
     * Runs the main flow straight away for a negative queue index. Otherwise it appends to that
     * queue and tries to start the next item.
     */
    private void tryRunningQueueFlow(GlobalEventModel globalEvent,LocalStates localStates) {
        int queueIndex = globalEvent.getQueueIndex();
        // Without a queue, overlapping triggers of the same event run their flows in parallel,
        // each on its own thread.
        if (queueIndex < 0) {  
            Logger.get().log("Action Flow", "Global Event Triggered: " + globalEvent.getName() + " -> " + globalEvent.getEvent().getTypeString());
            Logger.get().log("Action Flow", "(triggered: " + (globalEvent.getTriggeredInSession() + 1) + ")");
            // The thread is started before the trigger counter and the execution time are updated,
            // so the logged count is computed ahead as current plus one.
            new ExecuteFlowThread(globalEvent.getFlow(), null , localStates).start();
            globalEvent.incrementTriggeredInSession();
            globalEvent.setLastTimeExecuted(System.currentTimeMillis());
            
           PubSub.get().post(new GlobalEventExecutedMsg(globalEvent.getId()));
        } else {
            // The local states are stored with the queued item, so a flow that waits still runs
            // with the states of the message that triggered it.
            QueuedEventInfo info = new QueuedEventInfo(globalEvent, localStates);
            synchronized (this) {
                queues[queueIndex].add(info);
                tryNextAvailableFlow(queueIndex);
            }
        }
    }
    
    /**
     * Starts the head of the queue if that queue is idle. Together with the completion callback it
     * drains the queue one flow at a time.
     */
    private synchronized void tryNextAvailableFlow(int queueIndex) {
        // If a flow from this queue is still running, the new item just waits. For example, if A
        // and then B are triggered on queue 2, A starts and B stays listed until A's callback
        // runs.
        if (!queueRunning[queueIndex] && queues[queueIndex].size() > 0) {
            QueuedEventInfo queueItem = queues[queueIndex].remove(0);
            GlobalEventModel globalEvent = queueItem.getRef();
            if (globalEvent != null) {
                queueRunning[queueIndex] = true;
                Logger.get().log("Action Flow", "Global Event Triggered (QUEUED): " + globalEvent.getName() + " -> " + globalEvent.getEvent().getTypeString());
                Logger.get().log("Action Flow", "(triggered: " + (globalEvent.getTriggeredInSession() + 1) + ")");
                // When the flow ends, the callback clears the running flag and calls this method
                // again, which starts the next waiting item, such as B in the example above.
                new ExecuteFlowThread(globalEvent.getFlow(), () -> {
                    synchronized (GlobalEventManager.this) {
                        queueRunning[queueIndex] = false;
                        tryNextAvailableFlow(queueIndex);
                    }
                }  , queueItem.getStates()).start();
                globalEvent.incrementTriggeredInSession();
                globalEvent.setLastTimeExecuted(System.currentTimeMillis());
                
                PubSub.get().post(new GlobalEventExecutedMsg(globalEvent.getId()));
            }  
        }
    }

    /**
     * Finds the node by event id across the whole tree and changes its enabled flag. An action
     * other than 1, 2 or 3 leaves the flag as it is, but the save and the notice below still
     * happen.
     */
    public void toggleEvent(int eventId, int action) {
        EventStructureModel model = getRoot().getEventById(eventId);
        
        if (model != null) {
            GlobalEventModel event = model.getEvent();
            
            if (event != null) {
            
                // 1 = disable, 2 = enable, 3 = toggle
                if (action == 1) {
                    event.setEnabled(false);
                } else if (action == 2) {
                    event.setEnabled(true);
                } else if (action == 3) {
                    event.setEnabled(!event.isEnabled());
                }

                // The new flag is written to disk before the toggle notice is posted.
                GlobalEventManager.get().save();
                PubSub.get().post(new GlobalEventToggledMsg(eventId, event.isEnabled()));
                
                // Enabling a file-change event requests a watcher again. Disabling requests no
                // removal here.
                if (event.isEnabled() && event.getEvent() instanceof OnFileChangesEvent) {
                    OnFileChangesEvent fileEvent = (OnFileChangesEvent) event.getEvent();
                    PubSub.get().post(
                            new AddFileWatcherMsg("", StateStore.formatWithStateReplacement(fileEvent.getFilePath(), null), false, event));

                }
            } else {
                Logger.get().logError("Events", "Switching event with id " + eventId + " failed as it does not contain a value Event object.");
            }
        } else {
            Logger.get().logError("Events", "Switching event with id " + eventId + " failed as it could not be found.");
        }
        
    }

    /**
     * Returns a new list holding every reference to the value that the tree reports, across all
     * folders.
     */
    public ArrayList<FindResult> findValueReferences(Value value) {
        ArrayList<FindResult> results = new ArrayList<>();

        results.addAll(root.findValueReferences(value));
        
        return results;
    }
    
    public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
        ArrayList<FindResult> results = new ArrayList<>();

        results.addAll(root.findFlowReferences(value));
        
        return results;
    }

    /**
     * True when at least one event in the tree references the value.
     */
    public boolean isValueInUse(Value value) {
        if (findValueReferences(value).size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Searches the decrypted events.dat text for the token as a plain substring, so a match
     * anywhere in the file counts, even inside a name.
     */
    public boolean hasReferenceInRawData(String token) {
        try {
            String data = FileUtils.readFileToString(NEW_EVENTS_DATAFILE_PATH.toFile(),"UTF-8");		
                String deScrambled = CryptoUtils.decrypt(data);
                if (!deScrambled.contains(token)) return false;
                return true;
        } catch (Exception e) {
            // A missing or unreadable file returns true, so a failure counts as the token being in
            // use.
            return true;
        }
    }

    public EventStructureModel getRoot() {
        return root;
    }
    
    /**
     * Lists the contents of a folder for display; outside root a ".." folder node comes first.
     */
    public ArrayList<EventStructureModel> getFolderedStateList(String currentFolderPath) {
        EventStructureModel folder = root;
        if (!currentFolderPath.isBlank()) {
            folder = root.findByPath(currentFolderPath);
        }

        ArrayList<EventStructureModel> result = new ArrayList<>();

        // The ".." entry is a fresh folder node that is not part of the tree.
        if (!currentFolderPath.isBlank()) {
            EventStructureModel backfolder = new EventStructureModel();
            backfolder.setName("..");
            backfolder.setFolder(true);
            result.add(backfolder);
        }

        // The list returned by getChildren is sorted in place with the node ordering, then copied
        // into the result.
        if (folder.getChildren() != null) {
            Collections.sort(folder.getChildren());
            result.addAll(folder.getChildren());
        }

        return result;
    }

    /**
     * Looks only at the direct children of the folder, so an event in a subfolder returns null.
     */
    public GlobalEventModel getEventIfAvailableInFolder(int id, String currentFolderPath) {
        EventStructureModel folder = root;
        if (!currentFolderPath.isBlank()) {
            folder = root.findByPath(currentFolderPath);
        }
        
        // A non-blank path that does not resolve would fail here, since the folder is used without
        // a null check.
        for (EventStructureModel model : folder.getChildren()) {
            if (model.getEvent() != null) {
                if (model.getEvent().getId() == id) {
                    return model.getEvent();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Builds the tree items from root for the given search key; the list is a new one on each
     * call.
     */
    public ArrayList<TreeItem<EventStructureModel>> getTreeStructure(String searchKey) {
        ArrayList<TreeItem<EventStructureModel>> result = new ArrayList<>();
        
        result.addAll(root.getTreeStructure(searchKey, false));
        
        return result;
    }

    /**
     * Checks only folder children of the given folder, ignoring case, so an event with the same
     * name does not count. For example, "Scenes" exists if a folder "scenes" is there.
     */
    public boolean doesFolderExist(String currentFolder, String newFolderName) {
        EventStructureModel folder = root;
        if (!currentFolder.isBlank()) {
            folder = root.findByPath(currentFolder);
        }
        
        if (folder.getChildren() != null) {
            for (EventStructureModel child : folder.getChildren()) {
                if (child.isFolder()) {
                    if (child.getName().equalsIgnoreCase(newFolderName)) return true;
                }
            }
        } else {
            return false;       
        }
        
        return false;
    }
    
    /**
     * Writes the selected events, plus every Value their flows and cooldown flows use, to one file
     * the user picks. Every item must hold an event, because its flows are read without a null
     * check.
     */
    public void exportEvent(ArrayList<EventStructureModel> items) {
        
        if (items.size() < 1) {
            Logger.get().logError("Events", "Export of global Event failed as no events were selected.");
            return;
        }
        
        JSONObject eventObj = new JSONObject();
        JSONArray eventsArray = new JSONArray();
        
        ArrayList<Value> states = new ArrayList<>();
        
        // Values referenced by all selected events go into one shared list, so the file carries
        // them for import.
        for(EventStructureModel model: items) {
            ExportTools.addValues(states, model.getEvent().getFlow(), false);
            ExportTools.addValues(states, model.getEvent().getCooldownFlow(), false);

            // Each event is stored as a JSON string inside the array, not as a nested object;
            // importEvent parses each entry back from its string.
            eventsArray.put(model.toJsonString());
        }
        
        eventObj.put("events", eventsArray);
        
        JSONArray array = new JSONArray();
        for(Value state : states) {
            array.put(state.getJson().toString());
        }
        
        eventObj.put("states", array);
        
        // The suggested file name comes from the first item's event name with spaces turned into
        // hyphens; for example, "Stream Start" becomes "Stream-Start.tpe".
        FileChooser fileChooser = new FileChooser();

        //Set file name and extension filter
        fileChooser.setInitialFileName(items.get(0).getEvent().getName().replace(" ", "-") + ".tpe");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Touch Portal Event files (*.tpe)", "*.tpe"));

        // Cancelling the dialog gives null, and that case is logged with nothing written. A write
        // failure is only printed to standard error.
        File selectedFile = fileChooser.showSaveDialog(MainStage.ref);

        if (selectedFile != null) {
            try {
                FileUtils.write(selectedFile, eventObj.toString(), StandardCharsets.UTF_8);
                TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("Events.msg_export_success"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            Logger.get().logError("Events", "Export of global Event canceled by user because no file was selected to export to.");
        }
    }
    
    /**
     * Imports values first and then events, so that any value ids changed during the value step
     * can be remapped inside the imported events.
     */
    public void importEvent(File file, String currentFolderPath) {
        
        HashMap<String, String> newMappedValues = new HashMap<>();
        String data = "";
        try {
            data = FileUtil.readFile(file.getAbsolutePath(), StandardCharsets.UTF_8);       
        } catch (Exception e) {
            Logger.get().logError("Events", "Cannot import global events file: " + e.getMessage());
            MessageUtil.showErrorMessage(Messages.getString("Events.msg_import_failed")); 
            return;
        }
        
        // The file must hold a JSON object; unlike the read, parsing here is not caught, so
        // malformed content throws to the caller.
        JSONObject baseJson = new JSONObject(data);
        JSONArray statesArray = baseJson.optJSONArray("states");
       
        // Values that fail to parse are logged and left out; the rest continue through the
        // id-conflict handling.
        if (statesArray != null && statesArray.length() > 0) {
            ArrayList<Value> tmpValues = new ArrayList<>();
            for (int x = 0; x < statesArray.length(); x++) {
                try {
                    Value v = Value.fromJsonString(statesArray.getString(x));
                    tmpValues.add(v);
                } catch (Exception e) {
                    Logger.get().logError("Events", "Failed parsing a Value from the Events file: " + e.getMessage());
                }

            }

            // if all have unique ids... just add them.
            boolean allUnique = true;
            // If even one value id already exists, the user is asked how to handle the clash.
            for (Value v : tmpValues) {
                if (ValueManager.get().doesIdExist(v.getId())) {
                    allUnique = false;
                }
            }

            // The first question, when accepted, imports only values with new ids and keeps the
            // existing ones. The second question, when accepted, replaces existing values by
            // removing them first. Declining both keeps both copies.
            if (allUnique) {
                for (Value v : tmpValues) {
                    ValueManager.get().importCustomState(v);
                }
                ValueManager.get().save();
            } else {
                // We have existing states with same ID... 
                if (MessageUtil.showYesNoMessage(Messages.getString("Events.msg_import_existing_values"))) {
                    for (Value v : tmpValues) {
                        if (!ValueManager.get().doesIdExist(v.getId())) {
                            ValueManager.get().importCustomState(v);
                        }
                    }
                    ValueManager.get().save();

                } else {
                    if (MessageUtil.showYesNoMessage(Messages.getString("Events.msg_import_create_new_values"))) {
                        for (Value v : tmpValues) {
                            if (ValueManager.get().doesIdExist(v.getId())) {
                                ValueManager.get().removeStateById(v.getId());
                            }
                            ValueManager.get().importCustomState(v);
                        }
                        ValueManager.get().save();

                    } else { // keep both, giving the imported duplicates a unique id and name.
                        // Clashing values get a new id and name, and the old-to-new id pair is
                        // recorded, so imported flows can point to the renamed copy.
                        for (Value v : tmpValues) {
                            if (ValueManager.get().doesIdExist(v.getId())) {
                                String oldId = v.getId();
                                v.makeIdAndNameUnique();
                                newMappedValues.put(oldId, v.getId());
                            }
                            ValueManager.get().importCustomState(v);
                        }
                        ValueManager.get().save();
                    }
                }
            }
        }
        
        // Each entry is parsed into a temporary node, so an entry that holds a folder would have
        // no event at the step below.
        JSONArray eventsArray = baseJson.optJSONArray("events");
        if (eventsArray != null && eventsArray.length() > 0) {
            for(int i = 0; i < eventsArray.length(); i++) {
                
                String eventString = eventsArray.getString(i);
                
                if(eventString != null) {
                    JSONObject obj = new JSONObject(eventString);
                    
                    EventStructureModel esm = new EventStructureModel();
                    esm.loadFromJsonObject(obj);
                    
                    GlobalEventModel m = esm.getEvent();
                    // An empty map leaves the ids as they are; only values renamed in the
                    // keep-both path are rewritten.
                    m.remapValueIds(newMappedValues);
                    
                    // Name clashes are looked up with getWithName on the root, and only the first
                    // match matters.
                    EventStructureModel existingModel = this.root.getWithName(m.getName());
                    if(existingModel == null) {
                        this.add(m, currentFolderPath);
                    } else {
                        // Accepting puts the imported event into the existing node in place; add
                        // is not called, so this branch registers no file watcher or registry
                        // listener.
                        if (MessageUtil.showYesNoMessage(Messages.getString("Events.msg_import_existing_event"))) {
                            existingModel.setEvent(m);
                            
                        } else {
                            // Declining keeps both: the import gets a new id and name and is added
                            // to the current folder like a new event.
                            m.generateNewId();
                            m.generateNewName();
                            this.add(m, currentFolderPath);
                        }
                    }
                       
                } else {
                    Logger.get().logError("Events", "Importing event failed, event is empty");
                }
            }
            // Saved once after all events are processed; the success popup appears even when the
            // file had no events.
            this.save();
        }
        
        // Shown whenever the file could be read, whether or not anything was added.
        TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("Events.msg_import_success"));
    }
    
    /**
     * Entry point for the event registry: it runs one event by id, and the message must still pass
     * that event's evaluate check.
     */
    public void triggerEventById(int id, EventRegistryTriggerMsg msg) {
        
        // The index holds only registry-backed events. Any other id falls back to a scan of the
        // whole tree, where the last event with that id wins.
        GlobalEventModel model = eventsById.get(id);
        if (model == null) {
            for(GlobalEventModel eventmodel : root.getEventsFlatList()) {
                if (eventmodel.getId() == id) {
                    model = eventmodel;
                }
            }
        } 
        // If no event has the id, the message is still passed to the general matching loop, so
        // other events of the same type can respond.
        if (model == null) {
            Logger.get().logWarning("Events", "Tried triggering global event with ID '" + id + "' but no event with that ID could be found.");
            executeEventIfPresent(msg);
            return;
        }
        
        // Disabled events are ignored. A match goes through the same cooldown and queue gate as
        // bus-driven triggers.
        if (model.isEnabled() && model.getEvent().evaluate(msg, null, -1, -1, msg.getLocalStates(), null) == BaseAction.EVAL_TRIGGERED) {
            tryExecuteFlowOfEvent(model, model.getEvent().getTypeString(), msg.getLocalStates()); 
        }         
    }

    /**
     * Searches the tree from root with an empty starting path, so the returned path is relative to
     * root.
     */
    public GlobalEventWithPathInfo getEventInfoById(int id) {
        return this.root.getEventWithIdAndPath(id, "");
    }
}
