/*
 * Builds the catalogue of action categories shown in the action picker, then fills a JavaFX
 * TreeView from it. get() creates the single instance and calls load, which clears the list of
 * main categories and rebuilds it. Each main category gets built-in sub-categories chosen by its
 * id and the host OS. Main categories other than 1 and 888 also get categories registered through
 * Sdk. Each sub-category lists hand-written ActionInfo entries and then calls addV2Actions, which
 * instantiates every class in ActionFactory.actions and keeps those whose "kCI" info equals the
 * sub-category id. setTree hides the categories stored in preferences for the control type, asks
 * each main category to add itself under the root, and puts a non-empty favorites node first.
 */
package app.core.api.actions;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.http.stages.AddHttpDeleteActionStage;
import app.categories.http.stages.AddHttpGetActionStage;
import app.categories.http.stages.AddHttpPatchActionStage;
import app.categories.http.stages.AddHttpPostActionStage;
import app.categories.http.stages.AddHttpPutActionStage;
import app.categories.input.actions.WriteTextAction;
import app.categories.input.stages.AddHoldKeyPressActionMacosStage;
import app.categories.input.stages.AddHoldKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionMacosStage;
import app.categories.input.stages.AddKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionV2Stage;
import app.categories.input.stages.AddMouseClickActionStage;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.actions.IncVolumeWindowsAudioSourceAction;
import app.categories.media.actions.PlayAudioFileAction;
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
import app.core.logging.Logger;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Single shared registry reached only through get(). The category list is cleared and refilled in
 * place, so every caller sees the same list, including while a reload is running.
 */
public class ActionManagerV2 {

	/**
	 * Top-level categories in load order, which setTree also walks in order. After
	 * reloadCategories, index 0 always holds the favorites category (id 888).
	 */
	private ArrayList<ActionCategory> actionCategories = new ArrayList<ActionCategory>();
	/**
	 * Guards load so only one rebuild runs at a time. A call that finds it already true returns at
	 * once; it neither waits nor rebuilds.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);
	/**
	 * Set to true when setTree starts. getSettingTree exposes the same object, so other code can
	 * read the flag while a tree is being built.
	 */
	private AtomicBoolean isSettingTheTree = new AtomicBoolean(false);
	
	
	
	/**
	 * Created by the first call to get() that finds it null, and never replaced afterwards.
	 */
	private static ActionManagerV2 instance;
	
	/**
	 * Private so that instances come only from get(), which also triggers the first load.
	 */
	private ActionManagerV2() {
		
	}
	
	/**
	 * Returns the shared instance and creates and loads it on first use. Once the instance exists,
	 * later calls return it without locking or reloading.
	 */
	public static ActionManagerV2 get() {
		// This unlocked check lets every call after creation skip both the lock and the load.
		if (instance == null) {
			synchronized (ActionManagerV2.class) {
				// Rechecked inside the lock, so two threads that both saw null at the outer check
				// still create only one instance.
				if (instance == null) {
					instance = new ActionManagerV2();
				}
			}
			
			// load runs outside the lock, and every caller that saw null at the outer check
			// reaches it. Overlapping callers are cut to one rebuild by isLoading. A caller that
			// arrives after the first load has finished rebuilds the list a second time.
			if (instance != null) {
				instance.load();
			}
		}
		return instance;
	}
	
	/**
	 * Public, so the catalogue can be rebuilt later. This picks up classes added to
	 * ActionFactory.actions or plugin categories added through Sdk since the last build.
	 */
	public void load() {		
		// compareAndSet from false to true lets exactly one thread through. A concurrent caller
		// returns immediately and may see the list half cleared or half refilled.
		if (this.isLoading.compareAndSet(false, true) == true) {
			    reloadCategories();
				// Cleared after the rebuild so that a later load call is allowed to run again.
				this.isLoading.set(false);
			
		}
	}
	
	/**
	 * Adds up the action, event and connector totals reported by each top-level category and
	 * prints them to standard output. Whether nested categories are counted depends on what each
	 * category's getTotal methods include.
	 */
	private void logCounts() {
			int actions = 0;
			int events = 0;
			int connectors = 0;
			
			// Walks only the top-level list. Sub-categories count only as far as each parent's own
			// totals include them.
			for(ActionCategory actionCat : this.actionCategories) {
			
				actions += actionCat.getTotalActions();
				events += actionCat.getTotalEvents();
				connectors += actionCat.getTotalConnectors();
			}
			
			System.out.println("-============================================-");
			System.out.println("Summary of total Actions, Event and Connectors");
			System.out.println("");
			System.out.println("Actions:    " + actions);
			System.out.println("Events:     " + events);
			System.out.println("Connectors: " + connectors);
			System.out.println("-============================================-");			
			
	}
	
	
	/**
	 * Rebuilds every main category in a fixed order. Because setTree walks actionCategories in
	 * list order, the order of these calls is the order of the top-level nodes.
	 */
	private void reloadCategories() {
			this.actionCategories.clear();
			
			// Favorites is loaded first with id 888. The clear above makes it index 0, which the
			// next line depends on.
			this.loadMainCategory(888, Messages.getString("ActionCat.favorites"), "cat_favorites.png");//$NON-NLS-1$ //$NON-NLS-2$
			// get(0) marks the right category only because favorites was the first add after the
			// clear. Moving the line above would flag a different category as favorites.
			this.actionCategories.get(0).setFavorites(true);
			
			// Main ids 1 to 7 have image names. Each loadMainCategory call also builds all its
			// sub-categories before returning, so these calls run one after another.
			this.loadMainCategory(1, Messages.getString("ActionManager.main_cat.General"), "cat_general_main.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(2, Messages.getString("ActionManager.main_cat.Audio"), "cat_audio_music_media.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(3, Messages.getString("ActionManager.main_cat.Streaming"), "cat_streaming.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(4, Messages.getString("ActionManager.main_cat.Content_creation"), "cat_content_creation.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(5, Messages.getString("ActionManager.main_cat.Games"), "cat_games.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(6, Messages.getString("ActionManager.main_cat.Home_automation"), "cat_home_automation.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(7, Messages.getString("ActionManager.main_cat.Socials"), "cat_socials.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			
			// Ids 20 to 25 have no case in loadSubCategories and an empty image name. Their
			// children come only from plugin categories added through Sdk.
			this.loadMainCategory(20, Messages.getString("ActionManager.main_cat.Conferencing"), "");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(21, Messages.getString("ActionManager.main_cat.Office_tools"), "");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(22, Messages.getString("ActionManager.main_cat.System"), "");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(23, Messages.getString("ActionManager.main_cat.Tools"), "");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(24, Messages.getString("ActionManager.main_cat.Transport_protocols"), "");//$NON-NLS-1$ //$NON-NLS-2$ 
			this.loadMainCategory(25, Messages.getString("ActionManager.main_cat.Input"), "");//$NON-NLS-1$ //$NON-NLS-2$
			
			// Id 99 has no built-in children either. It is loaded last, so its node comes after
			// all the others in the tree.
			this.loadMainCategory(99, Messages.getString("ActionManager.main_cat.Misc"), "cat_tools.png");//$NON-NLS-1$ //$NON-NLS-2$ 
			
			
		
	}
	
	/**
	 * Builds one top-level category, appends it to actionCategories, then fills it. Top-level
	 * entries get parent id -1. The sub-categories built below carry their main id as parent; for
	 * example, category 11 is created with parent 3.
	 */
	private void loadMainCategory(int id, String name, String imageName) {
		ActionCategory ac = new ActionCategory();
		ac.setId(id);
		ac.setName(name);
		ac.setParentId(-1);
		ac.setImageName(imageName);

		// Appended before its children are loaded. The list keeps a reference, so children added
		// afterwards still show up through it.
		this.actionCategories.add(ac);
		
		this.loadSubCategories(ac, id);
	}
	
	/**
	 * Adds the built-in sub-categories for one main category, then adds plugin categories for
	 * every main id except 1 and 888. Ids without a case here get only plugin categories.
	 */
	private void loadSubCategories(ActionCategory ac, int id) {
		
		switch (id) {
		// Main category 1 receives ten sub-categories in this order. Each loader builds its
		// category completely, including addV2Actions entries, before it is attached.
		case 1:
			ac.addCategory(this.loadCategoryRunAndOpen());
			ac.addCategory(this.loadCategoryNavigation());
			ac.addCategory(this.loadCategoryInput());
			ac.addCategory(this.loadCategoryUtiltiy());
			ac.addCategory(this.loadCategoryLogic());
			ac.addCategory(this.loadCategoryTimers());			
			ac.addCategory(this.loadCategoryStates());
			ac.addCategory(this.loadCategoryFileIO());
			ac.addCategory(this.loadCategoryHttp());
			ac.addCategory(this.loadCategoryVisuals());
		// Case 1 has no break and falls into this empty case, whose break ends the switch.
		// Favorites (888) itself gets no sub-categories here.
		case 888: 
			
			break;
			
			
		// Main category 2 gets a single built-in sub-category with id 4.
		case 2:
			ac.addCategory(this.loadCategoryMediaFunctions());
			break;		
		
		// Main category 3 always gets sub-categories 6, 11 and 18. Categories 7 and 8 depend on
		// the operating system.
		case 3:
			ac.addCategory(this.loadCategoryOBS());
			ac.addCategory(this.loadCategoryTwitch());
			
			// Sub-category 7 is added only on macOS or Windows, so on Linux its entries never
			// appear.
			if (OSUtils.isMacOs() || OSUtils.isWindowsOs()) {
				ac.addCategory(this.loadCategoryStreamlabsDesktop());
			}
			
			// Sub-category 8 is added only on Windows.
			if (OSUtils.isWindowsOs()) {
				ac.addCategory(this.loadCategoryXSplit());
			}
			
			ac.addCategory(this.loadCategorySELive());			
			break;
			
		// Sub-categories 19 and 20 have no hand-written entries. Everything in them comes from
		// addV2Actions.
		case 4:
			ac.addCategory(this.loadCategoryPhotoshop());			
			ac.addCategory(this.loadCategoryLightroom());
			break;
			
		
			
		// Main category 6 gets sub-category 15. Main ids 5, 7, 20 to 25 and 99 match no case and
		// go straight to the plugin step below.
		case 6:
			ac.addCategory(this.loadCategoryPhilipsHue());			
			break;			
		}
		
		// Every main id except 1 and 888 is offered to Sdk, including ids that matched no case.
		// For example, id 7 ends up with only whatever Sdk.addCategoriesForId adds.
		if (id != 1 && id != 888) {
			// Plugin categories registered for this main category
			Sdk.get().addCategoriesForId(id, ac);
		}
			
	}
	
	/**
	 * Sub-category 11 under main 3. Every hand-written entry passes 11 as its category.
	 * addV2Actions(cat, 11) adds only registered classes whose "kCI" info is 11.
	 */
	private ActionCategory loadCategoryTwitch() {
		ActionCategory cat = new ActionCategory();
		cat.setId(11);
		cat.setName(Messages.getString("ActionCat.twitch"));//$NON-NLS-1$
		cat.setImageName("cat_twitch.png");//$NON-NLS-1$
		cat.setParentId(3);
		
		// Actions use the overload whose last argument is an int. Events below use the overload
		// ending in true, the same slot where addV2Actions passes its isEvent flag.
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_chat_message"), 11, TwitchSendChatMessageAction.class, 1)); //$NON-NLS-1$ //$NON-NLS-2$ 
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_clear_message"), 11, TwitchClearChatAction.class, 6)); //$NON-NLS-1$ //$NON-NLS-2$ 		
		// The class given here is a stage class rather than an action class. ActionInfo takes any
		// Class, just as addV2Actions passes an edit-window class when one is registered.
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_set_marker"), 11, AddTwitchSetMarkerStage.class, 11));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_start_ad"), 11, TwitchStartAdertisementAction.class, 8));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_create_clip"), 11, TwitchCreateClipAction.class, 7)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_set_game_name"), 11, TwitchSetStreamGameNameAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_set_channel_status"), 11, TwitchSetStreamStatusAction.class));
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat"), 11, TwitchEmoteOnlyModeOn.class));
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_followers_only_chat"), 11, TwitchFollowersOnlyModeOn.class));
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_subscriber_only_chat"), 11, TwitchChatSubscribersOn.class));		
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_change_slow_chat"), 11, TwitchSlowChatOn.class));
		
		// Events are stored with addEvent in a list separate from actions, and the true argument
		// marks each one as an event.
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_chat_message"), 11, OnNewTwitchChatMessageEvent.class, true)); //$NON-NLS-1$ //$NON-NLS-2$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_bits"), 11, OnNewTwitchBitsEvent.class, true)); //$NON-NLS-1$ //$NON-NLS-2$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_host"), 11, OnTwitchHostEvent.class, true)); //$NON-NLS-1$ //$NON-NLS-2$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_raid"), 11, OnTwitchRaidEvent.class, true)); //$NON-NLS-1$ //$NON-NLS-2$		
		
		// Registered entries are added after the hand-written ones and before sortActions, so the
		// sort covers both.
		this.addV2Actions(cat, 11);
		
		// Runs last so that everything added above, from either source, goes through it.
		cat.sortActions();
		
		return cat;
	}
	
	
	/**
	 * Sub-category 15 under main 6. Eight hand-written actions, then registered classes with "kCI"
	 * 15, then sortActions over all of them.
	 */
	private ActionCategory loadCategoryPhilipsHue() {
		ActionCategory cat = new ActionCategory();
		cat.setId(15);
		cat.setName(Messages.getString("ActionCat.philips_hue"));//$NON-NLS-1$
		cat.setImageName("cat_hue.png");//$NON-NLS-1$
		cat.setParentId(6);		
		
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_turn_light_on_off"), 15,  HueLightOnOffAction.class, 1));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_light_color"), 15,  HueLightSetColorAction.class, 2));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_change_brightness"), 15,  HueChangeBrightnessAction.class, 4));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_color_temp"), 15,  HueSetColorTemperatureAction.class, 5));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_change_color_temp"), 15,  HueChangeColorTemperatureAction.class, 6));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_scene"), 15,  HueSetSceneAction.class, 7));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_special_effects"), 15,  HueSetEffectAction.class, 8));//$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert"), 15,  HueSetAlertAction.class, 9));//$NON-NLS-1$
		
		this.addV2Actions(cat, 15);
		
		cat.sortActions();
		return cat;
	}
	
	/**
	 * Sub-category 20 under main 4. It has no hand-written entries and no sortActions call, so its
	 * content is exactly what addV2Actions finds for id 20.
	 */
	private ActionCategory loadCategoryLightroom() {
		ActionCategory cat = new ActionCategory();
		cat.setId(20);
		cat.setName(Messages.getString("ActionCat.lightroom"));//$NON-NLS-1$
		cat.setImageName("cat_lightroom.png");//$NON-NLS-1$
		cat.setParentId(4);		
		
		
		this.addV2Actions(cat, 20);
		
		
		return cat;
	}
	
	/**
	 * Sub-category 19 under main 4, filled the same way as category 20: only registered classes
	 * whose "kCI" is 19.
	 */
	private ActionCategory loadCategoryPhotoshop() {
		ActionCategory cat = new ActionCategory();
		cat.setId(19);
		cat.setName(Messages.getString("ActionCat.photoshop"));//$NON-NLS-1$
		cat.setImageName("cat_photoshop.png");//$NON-NLS-1$
		cat.setParentId(4);		
		
		
		this.addV2Actions(cat, 19);
		
		
		return cat;
	}
	
	/**
	 * Sub-category 18 under main 3. It is filled only from registered classes with "kCI" 18.
	 */
	private ActionCategory loadCategorySELive() {
		ActionCategory cat = new ActionCategory();
		cat.setId(18);
		cat.setName(Messages.getString("ActionCat.streamelements"));//$NON-NLS-1$
		cat.setImageName("cat_streamelements.png");//$NON-NLS-1$
		cat.setParentId(3);		
		
		this.addV2Actions(cat, 18);
		
		
		return cat;
	}
	
	/**
	 * Sub-category 7 under main 3, built only on macOS or Windows. It holds nine hand-written
	 * actions and five events, and unlike category 6 it does not call sortActions.
	 */
	private ActionCategory loadCategoryStreamlabsDesktop() {
		ActionCategory cat = new ActionCategory();
		cat.setId(7);
		cat.setName(Messages.getString("ActionCat.slobs"));//$NON-NLS-1$
		cat.setImageName("cat_slobs.png");//$NON-NLS-1$
		cat.setParentId(3);		
		
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_scene_selection"), 7, SlobsSceneSelectionAction.class));  //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_set_scene_collection"), 7, SlobsSetSceneCollectionAction.class));  //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_source_toggle"), 7, SlobsSourceToggleAction.class));  //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_streaming_start"), 7, SlobsSetStreamingAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_recording_start"), 7, SlobsRecordingAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_replay_buffer_start"), 7, SlobsReplayBufferAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_enable_studio_mode"), 7, SlobsSetStudioModeAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_execute_studio_mode_transition"), 7, SlobsExecuteStudioModeTransition.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_audio_muting"), 7, SlobsToggleMuteVolumeAction.class));  //$NON-NLS-1$
		
		
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_change"), 7, OnSlobsSceneSelected.class, true));  //$NON-NLS-1$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_collection_change"), 7, OnSlobsSceneCollectionSelected.class, true));  //$NON-NLS-1$
		// This event entry points at a stage class but still passes true, so it lands in the event
		// list.
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_item_visibility"), 7, AddSlobsSourceVisibilityEventStage.class, true));  //$NON-NLS-1$
		// OnStateAwarenessChangedEvent is reused for several menu entries. Each entry is told
		// apart only by the States id given in setArguments, here the recording state and in the
		// next entry the streaming state.
		ActionInfo info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_recording_state_change"), 7, OnStateAwarenessChangedEvent.class, true);//$NON-NLS-1$
		info.setArguments(new Object[] {States.STATE_SLOBS_RECORDING.id});
		cat.addEvent(info);
		// The same local variable is reused. Each ActionInfo is added before the variable is
		// reassigned, so both entries stay distinct in the list.
		info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_on_streaming_state_change"), 7, OnStateAwarenessChangedEvent.class, true); //$NON-NLS-1$
		info.setArguments(new Object[] {States.STATE_SLOBS_STREAMING.id});
		cat.addEvent(info);
		
		this.addV2Actions(cat, 7);
		
		
		return cat;
	}
	
	/**
	 * Sub-category 8 under main 3, built only on Windows. Four actions plus two events, one of
	 * which is the shared state-awareness event bound to a States id.
	 */
	private ActionCategory loadCategoryXSplit() {
		ActionCategory cat = new ActionCategory();
		cat.setId(8);
		cat.setName(Messages.getString("ActionCat.xsplit"));//$NON-NLS-1$
		cat.setImageName("cat_xsplit.png");//$NON-NLS-1$
		cat.setParentId(3);		
		
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_scene_selection"), 8, XSplitSceneSelectionAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_source_selection"), 8, XSplitSourceToggleAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_recording_actions"), 8, XSplitRecordingAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_streaming_actions"), 8, XSplitStreamingAction.class)); //$NON-NLS-1$
		
		// Same pattern as in category 7: the generic event class plus a States id argument selects
		// which state the entry watches.
		ActionInfo info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_recording_state"), 8, OnStateAwarenessChangedEvent.class, true); //$NON-NLS-1$
		info.setArguments(new Object[] {States.STATE_XSPLIT_RECORDING.id});
		cat.addEvent(info);

		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_scene_change"), 8, XSplitOnSceneChangeEvent.class, true)); //$NON-NLS-1$ 
		
		this.addV2Actions(cat, 8);
		
		return cat;
	}
	
	/**
	 * Sub-category 6 under main 3. It is the only built-in category here that fills all three
	 * lists: actions, events and connectors.
	 */
	private ActionCategory loadCategoryOBS() {
		ActionCategory cat = new ActionCategory();
		cat.setId(6);
		cat.setName(Messages.getString("ActionCat.obs"));//$NON-NLS-1$
		cat.setImageName("cat_obs.png");//$NON-NLS-1$
		cat.setParentId(3);
		// Each action passes an int after its class. The values are not in listed order and
		// include negatives; sortActions at the end runs over the whole set.
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_profile_selection"), 6, ObsSetProfileAction.class, 1)); //$NON-NLS-1$ //$NON-NLS-2$ 
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_scene_collection_selection"), 6, ObsSetSceneCollectionAction.class, 2)); //$NON-NLS-1$ //$NON-NLS-2$ 
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_scene_selection"), 6, ObsSceneSelectionAction.class, 3)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_source_selection"), 6, ObsSourceVisibilityAction.class, 20)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_source_filter"), 6, ObsSetSourceFilterVisibility.class, 21)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_scene_filter"), 6, ObsSetSceneFilterVisibility.class, 5)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming"), 6, ObsStartStreamingAction.class, -10)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording"), 6, ObsRecordingAction.class, -9)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume"), 6, ObsToggleMuteVolumeAction.class, 29)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_volume"), 6, ObsSetVolumeSourceAction.class, 27)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_increase_volume"), 6, ObsIncreaseVolumeAction.class, 30)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_decrease_volume"), 6, ObsDecreaseVolumeSourceAction.class, 31)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode"), 6, ObsStudioModeAction.class, 50)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_preview_scene"), 6, ObsSetPreviewSceneAction.class, 4)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_transition_to_program"), 6, ObsTransitionToProgramAction.class, 52)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_current_transition"), 6, ObsSetTransitionAction.class, 51)); //$NON-NLS-1$
		// These two use the three-argument constructor with no trailing number, unlike the actions
		// above them.
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_replay_buffer"), 6, ObsReplayBufferAction.class)); //$NON-NLS-1$		
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_take_screenshot"), 6, ObsTakeSourceScreenshotToFileAction.class)); //$NON-NLS-1$
		
		// OnStateChangeEvent receives a string key as its single argument, not a States id. The
		// four entries that follow differ only in that key.
		ActionInfo info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_recording_state"), 6, OnStateChangeEvent.class, true);//$NON-NLS-1$
		info.setArguments(new Object[] {"STATE_ID_ON_OBS_RECORDING_STATE"});
		cat.addEvent(info);
		
		info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_streaming_state"), 6, OnStateChangeEvent.class, true);//$NON-NLS-1$
		info.setArguments(new Object[] {"STATE_ID_ON_OBS_STREAMING_STATE"});
		cat.addEvent(info);
		
		
		info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_change"), 6, OnStateChangeEvent.class, true);//$NON-NLS-1$
		info.setArguments(new Object[] {"STATE_ID_ON_OBS_SCENE_CHANGED"});
		cat.addEvent(info);
		
		info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_previous_scene_change"), 6, OnStateChangeEvent.class, true);//$NON-NLS-1$
		info.setArguments(new Object[] {"STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"});
		cat.addEvent(info);
		
		// These event classes need no arguments. Each gets its own ActionInfo with the event flag
		// set.
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_item_visibility_change"), 6, OnObsSourceVisibilityEvent.class, true)); //$NON-NLS-1$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_scenefilter_visibility_change"), 6, OnObsSceneFilterVisibilityEvent.class, true)); //$NON-NLS-1$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_muted"), 6, OnObsSourceMutedEvent.class, true)); //$NON-NLS-1$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_cpu_change_change_text"), 6, AddObsCpuEventStage.class, true)); //$NON-NLS-1$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_filter_visibility"), 6, OnObsSourceFilterVisibilityEvent.class, true)); //$NON-NLS-1$
		
		// Replay-buffer and virtual-cam events go back to OnStateAwarenessChangedEvent with ids
		// taken from States.
		info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_replay_status"), 6, OnStateAwarenessChangedEvent.class, true);
		info.setArguments(new Object[] {States.STATE_OBS_REPLAY_BUFFER_STATES.id});
		cat.addEvent(info);
				
		info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_virtual_cam_state"), 6, OnStateAwarenessChangedEvent.class, true); //$NON-NLS-1$
		info.setArguments(new Object[] {States.STATE_OBS_VIRTUAL_CAM_STATE.id});
		cat.addEvent(info);
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_to_icon"), 6, OnSourceOutputToIconEvent.class, true)); //$NON-NLS-1$
		
		// Connectors reuse seven action classes already listed above. They are new ActionInfo
		// objects without a trailing number, kept in the separate connector list.
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording"), 6, ObsRecordingAction.class)); //$NON-NLS-1$
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming"), 6, ObsStartStreamingAction.class)); //$NON-NLS-1$
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode"), 6, ObsStudioModeAction.class)); //$NON-NLS-1$
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_source_selection"), 6, ObsSourceVisibilityAction.class)); //$NON-NLS-1$
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume"), 6, ObsToggleMuteVolumeAction.class)); //$NON-NLS-1$
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_source_filter"), 6, ObsSetSourceFilterVisibility.class)); //$NON-NLS-1$		
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_obs_set_scene_filter"), 6, ObsSetSceneFilterVisibility.class)); //$NON-NLS-1$
		
		
		// Registered classes with "kCI" 6 may add entries to any of the three lists, depending on
		// their kIsEvent, kISC and kIKC info.
		this.addV2Actions(cat, 6);
		
		cat.sortActions();
		
		return cat;
	}
	
	
	/**
	 * Sub-category 4 under main 2. Play and stop audio are added on every OS; the other
	 * hand-written entries depend on the OS branch below.
	 */
	private ActionCategory loadCategoryMediaFunctions() {
		ActionCategory cat = new ActionCategory();
		cat.setId(4);
		cat.setName(Messages.getString("ActionCat.media"));//$NON-NLS-1$
		cat.setImageName("cat_media.png");//$NON-NLS-1$
		cat.setParentId(2);
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_play_audio"), 4, PlayAudioFileAction.class, 2)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_stop_audio"), 4, StopAudioAction.class, 3)); //$NON-NLS-1$
		
		// macOS gets two extra actions, and Windows gets eight actions plus one event. Linux,
		// matching neither branch, keeps only play, stop and registered entries.
		if (OSUtils.isMacOs()) { 
			cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_text_to_speech"), 4, AppleTextToSpeechAction.class, 4)); //$NON-NLS-1$
			cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_apple_functions"), 4, AppleAction.class, 5)); //$NON-NLS-1$
		} else if (OSUtils.isWindowsOs()) {
			// This entry uses the three-argument constructor, while the rest of the Windows branch
			// passes numbers 5 to 11.
			cat.addActions(new ActionInfo(Messages.getString("Action.media_inc_volume_windows_audio_source"), 4, IncVolumeWindowsAudioSourceAction.class)); //$NON-NLS-1$ //$NON-NLS-2$ 
			cat.addActions(new ActionInfo(Messages.getString("Action.media_play_pause"), 4, SpotifyPlayPauseAction.class, 5)); //$NON-NLS-1$ 
			cat.addActions(new ActionInfo(Messages.getString("Action.media_stop"), 4, SpotifyStopAction.class, 6)); //$NON-NLS-1$ 
			cat.addActions(new ActionInfo(Messages.getString("Action.media_next"), 4, SpotifyNextAction.class, 7)); //$NON-NLS-1$			
			cat.addActions(new ActionInfo(Messages.getString("Action.media_previous"), 4, SpotifyPreviousAction.class, 8)); //$NON-NLS-1$ 
			cat.addActions(new ActionInfo(Messages.getString("Action.media_volume_up"), 4, SpotifyVolumeUpAction.class, 9)); //$NON-NLS-1$
			cat.addActions(new ActionInfo(Messages.getString("Action.media_volume_down"), 4, SpotifyVolumeDownAction.class, 10)); //$NON-NLS-1$ 
			cat.addActions(new ActionInfo(Messages.getString("Action.media_volume_mute"), 4, SpotifyVolumeMuteAction.class, 11)); //$NON-NLS-1$ 
			
			// This event's argument is a fixed text prefix rather than a States id, unlike the
			// other OnStateAwarenessChangedEvent entries.
			ActionInfo info = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_windows_source_audio"), 4, OnStateAwarenessChangedEvent.class, true); //$NON-NLS-1$
			info.setArguments(new Object[] {"(Windows Audio Source OUT) - "});			
			cat.addEvent(info);
		}
		
		
		this.addV2Actions(cat, 4);
		
		cat.sortActions();
		
		return cat;
	}
	
	/**
	 * Sub-category 13 under main 1: three hand-written actions plus registered ones, with no
	 * sortActions call.
	 */
	private ActionCategory loadCategoryVisuals() {
		ActionCategory cat = new ActionCategory();
		cat.setId(13);
		cat.setName(Messages.getString("ActionCat.visuals"));//$NON-NLS-1$
		cat.setImageName("cat_visuals.png");//$NON-NLS-1$
		cat.setParentId(1);
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals"), 13, ChangeButtonVisualsAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state"), 13, PluginVisualsChangeAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_Comment_item"), 13, CommentAction.class)); //$NON-NLS-1$
		
		this.addV2Actions(cat, 13);
		
		return cat;
	}
	
	/**
	 * Sub-category 14 under main 1. Each request method is its own stage class; none is given a
	 * trailing number or sorted afterwards.
	 */
	private ActionCategory loadCategoryHttp() {
		ActionCategory cat = new ActionCategory();
		cat.setId(14);
		cat.setName(Messages.getString("ActionCat.http"));//$NON-NLS-1$
		cat.setImageName("cat_http.png");//$NON-NLS-1$
		cat.setParentId(1);
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_get"), 14, AddHttpGetActionStage.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_post"), 14, AddHttpPostActionStage.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_put"), 14, AddHttpPutActionStage.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_patch"), 14, AddHttpPatchActionStage.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_delete"), 14, AddHttpDeleteActionStage.class)); //$NON-NLS-1$
		this.addV2Actions(cat, 14);
		
		return cat;
	}
	
	/**
	 * Sub-category 16 under main 1: four actions and one file-change event, then registered
	 * entries, then a sort.
	 */
	private ActionCategory loadCategoryFileIO() {
		ActionCategory cat = new ActionCategory();
		cat.setId(16);
		cat.setName(Messages.getString("ActionCat.file"));//$NON-NLS-1$
		cat.setImageName("cat_file.png");//$NON-NLS-1$
		cat.setParentId(1);
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_write_to_file"), 16, WriteToFileAction.class, 2)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_append_to_file"), 16, AppendToFileAction.class, 3)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_delete_file"), 16, DeleteFileAction.class, 4)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_file_to_state"), 16, FileContentsToStateAction.class, 5)); //$NON-NLS-1$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_file_change"), 16, OnFileChangesEvent.class, true)); //$NON-NLS-1$
		
		this.addV2Actions(cat, 16);
		
		cat.sortActions();
		
		return cat;
	}
	
	/**
	 * Four-digit ids such as 17004 are children of states category 17, in the same scheme as
	 * 3001/3002 under 3 and 5001 to 5003 under 5. Registered classes must use the four-digit id to
	 * appear here.
	 */
	private ActionCategory getStatesNumberManipulation() {
		ActionCategory cat = new ActionCategory();
		cat.setId(17004);
		cat.setName(Messages.getString("ActionCat.states_number_manipulation"));//$NON-NLS-1$
		cat.setImageName("cat_states_numbers.png");//$NON-NLS-1$
		cat.setParentId(17);
		
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_increment_custom_state"), 17004, LogicIncrementCustomState.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_randomize_custom_state"), 17004, LogicRandomizeCustomState.class));  //$NON-NLS-1$
		
		this.addV2Actions(cat, 17004);
		
		return cat;
	}
	
	/**
	 * No hand-written entries, so category 17003 holds only registered classes whose "kCI" is
	 * 17003.
	 */
	private ActionCategory getStatesStringManipulation() {
		ActionCategory cat = new ActionCategory();
		cat.setId(17003);
		cat.setName(Messages.getString("ActionCat.states_text_manipulation"));//$NON-NLS-1$
		cat.setImageName("cat_states_strings.png");//$NON-NLS-1$
		cat.setParentId(17);
		
		this.addV2Actions(cat, 17003);
		
		return cat;
	}
	
	/**
	 * LogicSetValueAction is listed twice, once as an action and once as a connector. These are
	 * two separate ActionInfo objects, so changing one entry does not change the other.
	 */
	private ActionCategory getStatesValueActions() {
		ActionCategory cat = new ActionCategory();
		cat.setId(17002);
		cat.setName(Messages.getString("ActionCat.states_generic_value_actions"));//$NON-NLS-1$
		cat.setImageName("cat_states.png");//$NON-NLS-1$
		cat.setParentId(17);
		
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_custom_state"), 17002, LogicSetValueAction.class)); //$NON-NLS-1$	
			
		cat.addConnector(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_custom_state"), 17002, LogicSetValueAction.class));

		// Two menu entries share OnStateAwarenessChangedEvent. They differ only in the string
		// argument "-1" or "-2", which the event class reads.
		ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_custom_state"), 17002, OnStateAwarenessChangedEvent.class, true); //$NON-NLS-1$
		actionInfo.setArguments(new Object[] {"-1"});
		cat.addEvent(actionInfo); 
		
		actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_plugin_state"), 17002, OnStateAwarenessChangedEvent.class, true); //$NON-NLS-1$
		actionInfo.setArguments(new Object[] {"-2"});
		cat.addEvent(actionInfo); 

		
		this.addV2Actions(cat, 17002);
		
		
		
		return cat;
	}
	
	/**
	 * Category 17001 never calls addV2Actions, so registered classes with "kCI" 17001 are not
	 * added here. It holds only these three actions and one event.
	 */
	private ActionCategory getStatesButtonStateActions() {
		ActionCategory cat = new ActionCategory();
		cat.setId(17001);
		cat.setName(Messages.getString("ActionCat.states_button_states"));//$NON-NLS-1$
		cat.setImageName("cat_states_button.png");//$NON-NLS-1$
		cat.setParentId(17);
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_button_state"), 17001, LogicSetButtonState.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_toggle_button_state"), 17001, LogicToggleStateButtonAction.class)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_other_button_state"), 17001, LogicSetOtherButtonState.class)); //$NON-NLS-1$
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_on_button_state_change"), 17001, OnButtonChangeEvent.class, true)); //$NON-NLS-1$
		
		return cat;
	}
	
	/**
	 * Container for 17001 to 17004 with no entries of its own. It does not call addV2Actions, so
	 * classes registered with "kCI" 17 are not listed under it.
	 */
	private ActionCategory loadCategoryStates() {
		ActionCategory cat = new ActionCategory();
		cat.setId(17);
		cat.setName(Messages.getString("ActionCat.states"));//$NON-NLS-1$
		cat.setImageName("cat_states.png");//$NON-NLS-1$		
		cat.setParentId(1);
		// Children are attached in this order, and each one is fully built by its getter before
		// being attached.
		cat.addCategory(this.getStatesButtonStateActions());
		cat.addCategory(this.getStatesValueActions());
		cat.addCategory(this.getStatesStringManipulation());
		cat.addCategory(this.getStatesNumberManipulation());
		
		return cat;
	}
	
	/**
	 * Sets the category id to 12, the same id loadCategoryLogic uses. Its entry and the
	 * addV2Actions filter use 21, which getCategoryNameFromId maps to the timers name.
	 */
	private ActionCategory loadCategoryTimers() {
		ActionCategory cat = new ActionCategory();
		cat.setId(12);
		cat.setName(Messages.getString("ActionCat.timers"));//$NON-NLS-1$
		cat.setImageName("cat_timers.png");//$NON-NLS-1$
		cat.setParentId(1);
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_timer"), 21, TimerAction.class, 1)); //$NON-NLS-1$
		
		this.addV2Actions(cat, 21);
		
		cat.sortActions();
		return cat;
	}
	
	/**
	 * Sub-category 12 under main 1: six flow-control actions and one event, then registered
	 * entries, then a sort.
	 */
	private ActionCategory loadCategoryLogic() {
		ActionCategory cat = new ActionCategory();
		cat.setId(12);
		cat.setName(Messages.getString("ActionCat.logic"));//$NON-NLS-1$
		cat.setImageName("cat_logic.png");//$NON-NLS-1$
		cat.setParentId(1);
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_if_and_else"), 12, LogicIfAndElseAction.class, 4)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_file_if"), 12, IfFileAction.class, 6)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_else"), 12, LogicElseAction.class, 5)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_stop_executing_actions"), 12, LogicStopButtonExecution.class, 9)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_execute_flow"), 12, ExecuteFlowTemplateAction.class, 8)); //$NON-NLS-1$
		cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_repeat_actions_by_amount"), 12, LogicRepeatAmountAction.class, 7)); //$NON-NLS-1$
		
		
		
		cat.addEvent(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_auto_text_updater"), 12, AutoUpdaterEvent.class, true)); //$NON-NLS-1$
		
		this.addV2Actions(cat, 12);
		
		cat.sortActions();
		return cat;
	}
	
	/**
	 * Container id 5 with three children and no entries of its own. Like states, it does not call
	 * addV2Actions for its own id.
	 */
	private ActionCategory loadCategoryUtiltiy() {
		ActionCategory cat = new ActionCategory();
		cat.setId(5);
		cat.setName(Messages.getString("ActionCat.utility"));//$NON-NLS-1$
		cat.setImageName("cat_utility.png");//$NON-NLS-1$
		cat.setParentId(1);		
		
		cat.addCategory(this.getUtilityTouchPortalActions());
		cat.addCategory(this.getUtilityClipboardActions());
		cat.addCategory(this.getUtilityComputerAndApplicationsActions());
		
		return cat;
	}
	
	/**
	 * Lock and shutdown are added only on Windows. On other systems category 5003 holds only
	 * registered entries.
	 */
	private ActionCategory getUtilityComputerAndApplicationsActions() {
		ActionCategory cat = new ActionCategory();
		cat.setId(5003);
		cat.setName(Messages.getString("ActionCat.utility_system_and_applications"));//$NON-NLS-1$
		cat.setImageName("cat_utility_system.png");//$NON-NLS-1$
		cat.setParentId(5);
		
		if (OSUtils.isWindowsOs()) { 
			cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_windows_lock"), 5003, WinLockComputerAction.class)); //$NON-NLS-1$
			cat.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_windows_shutdown"), 5003, WinShutdownAction.class)); //$NON-NLS-1$
		}
		
		this.addV2Actions(cat, 5003);
		
	
		
		return cat;
	}
	
	/**
	 * Category 5002 is filled only from registered classes whose "kCI" is 5002.
	 */
	private ActionCategory getUtilityClipboardActions() {
		ActionCategory cat = new ActionCategory();
		cat.setId(5002);
		cat.setName(Messages.getString("ActionCat.utility_clipboard"));//$NON-NLS-1$
		cat.setImageName("cat_clipboard.png");//$NON-NLS-1$
		cat.setParentId(5);
		
		
		this.addV2Actions(cat, 5002);
		
		
		return cat;
	}
	
	
	/**
	 * Category 5001 is filled only from registered classes. It shares the main general image name.
	 */
	private ActionCategory getUtilityTouchPortalActions() {
		ActionCategory cat = new ActionCategory();
		cat.setId(5001);
		cat.setName(Messages.getString("ActionCat.utility_tp"));//$NON-NLS-1$
		cat.setImageName("cat_general_main.png");//$NON-NLS-1$
		cat.setParentId(5);
		
		this.addV2Actions(cat, 5001);
		
		return cat;
	}
	
	
	
	
	/**
	 * Builds container 3 with a keyboard child (3001) and a mouse child (3002). The container
	 * itself gets no entries and no addV2Actions call.
	 */
	private ActionCategory loadCategoryInput() {
		ActionCategory catInput = new ActionCategory();
		catInput.setId(3);
		catInput.setName(Messages.getString("ActionCat.input"));//$NON-NLS-1$
		catInput.setImageName("cat_input_v2.png");//$NON-NLS-1$
		catInput.setParentId(1);
		
		ActionCategory catInputKeyboard = new ActionCategory();
		catInputKeyboard.setId(3001);
		catInputKeyboard.setName(Messages.getString("General.keyboard"));//$NON-NLS-1$
		catInputKeyboard.setImageName("cat_input.png");//$NON-NLS-1$
		catInputKeyboard.setParentId(3);
		catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_type_text"), 3001, WriteTextAction.class)); //$NON-NLS-1$
		catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_key_press"), 3001, AddKeyPressActionStage.class)); //$NON-NLS-1$
		
		// Windows and Linux get the same two stage classes, and macOS gets its own pair. Any other
		// OS keeps only the type-text and key-press entries.
		if(OSUtils.isWindowsOs()) {
			catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_key_press_v2"), 3001, AddKeyPressActionV2Stage.class)); //$NON-NLS-1$
			catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hold_key_press"), 3001, AddHoldKeyPressActionStage.class)); //$NON-NLS-1$
		} else if (OSUtils.isMacOs()) {
			catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_key_press_v2"), 3001, AddKeyPressActionMacosStage.class)); //$NON-NLS-1$
			catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hold_key_press"), 3001, AddHoldKeyPressActionMacosStage.class)); //$NON-NLS-1$				
		} else if (OSUtils.isLinuxOs()) {
			catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_key_press_v2"), 3001, AddKeyPressActionV2Stage.class)); //$NON-NLS-1$
			catInputKeyboard.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hold_key_press"), 3001, AddHoldKeyPressActionStage.class)); //$NON-NLS-1$			
		}
		
		// Registered keyboard classes must report "kCI" 3001; classes with 3 are not picked up
		// anywhere in this method.
		this.addV2Actions(catInputKeyboard, 3001);
		
		
		
		ActionCategory catInputMouse = new ActionCategory();
		catInputMouse.setId(3002);
		catInputMouse.setName(Messages.getString("General.mouse"));//$NON-NLS-1$
		catInputMouse.setImageName("action_cat_mouse_icon.png");//$NON-NLS-1$
		catInputMouse.setParentId(3);
		catInputMouse.addActions(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_mouse_click"), 3002, AddMouseClickActionStage.class)); //$NON-NLS-1$
		
		this.addV2Actions(catInputMouse, 3002);
		
		
		// Both children are attached after they are fully filled, keyboard first, so keyboard
		// appears before mouse.
		catInput.addCategory(catInputKeyboard);
		catInput.addCategory(catInputMouse);
		
		return catInput;
	}
	
	
	
	/**
	 * Sub-category 2 under main 1: two navigation actions plus registered ones, with no sort.
	 */
	private ActionCategory loadCategoryNavigation() {
		ActionCategory cat = new ActionCategory();
		cat.setId(2);
		cat.setName(Messages.getString("ActionCat.nav"));//$NON-NLS-1$
		cat.setImageName("cat_nav.png");//$NON-NLS-1$
		cat.setParentId(1);
		ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_go_to_page"), 2, GoToPageAction.class); //$NON-NLS-1$
		cat.addActions(actionInfo);
		actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_open_url"), 2, OpenUrlAction.class); //$NON-NLS-1$
		cat.addActions(actionInfo);	
		
		this.addV2Actions(cat, 2);
		
		return cat;
	}
	
	/**
	 * Sub-category 1 under main 1, so the same number serves as both its own id and its parent id.
	 * Each entry gets an explicit order number through setOrderNr before the final sortActions.
	 */
	private ActionCategory loadCategoryRunAndOpen() {
		ActionCategory catRunAndOpen = new ActionCategory();
		catRunAndOpen.setId(1);
		catRunAndOpen.setName(Messages.getString("ActionCat.run"));//$NON-NLS-1$
		catRunAndOpen.setImageName("cat_run.png");//$NON-NLS-1$
		catRunAndOpen.setParentId(1);
		// Each OS branch adds two StartApplicationAction entries with order 2.0 and 3.0. They
		// differ only in the integer argument, which StartApplicationAction reads; the Windows
		// pair uses 1 and 3.
		if (OSUtils.isWindowsOs()) {
			
			ActionInfo actionRunApplication = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class); //$NON-NLS-1$
			actionRunApplication.setOrderNr(2.0);
			actionRunApplication.setArguments(new Object[] {1});
			catRunAndOpen.addActions(actionRunApplication);
			
			ActionInfo actionRunShortcut = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_link"), 1, StartApplicationAction.class);//$NON-NLS-1$
			actionRunShortcut.setOrderNr(3.0);
			actionRunShortcut.setArguments(new Object[] {3});
			catRunAndOpen.addActions(actionRunShortcut);			
			
		
		} else if (OSUtils.isLinuxOs()) {
			ActionInfo actionRunApplication = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class); //$NON-NLS-1$
			actionRunApplication.setOrderNr(2.0);
			actionRunApplication.setArguments(new Object[] {21});
			catRunAndOpen.addActions(actionRunApplication);
			
			ActionInfo actionRunBatch = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_sh"), 1, StartApplicationAction.class); //$NON-NLS-1$
			actionRunBatch.setOrderNr(3.0);
			actionRunBatch.setArguments(new Object[] {23});
			catRunAndOpen.addActions(actionRunBatch);
		} else {
			// This branch covers macOS and any OS that is neither Windows nor Linux.
			ActionInfo actionRunApplication = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class);//$NON-NLS-1$
			actionRunApplication.setOrderNr(2.0);
			actionRunApplication.setArguments(new Object[] {11});
			catRunAndOpen.addActions(actionRunApplication);
			
			ActionInfo actionRunSH = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_start_sh"), 1, StartApplicationAction.class); //$NON-NLS-1$
			actionRunSH.setOrderNr(3.0);
			actionRunSH.setArguments(new Object[] {12});
			catRunAndOpen.addActions(actionRunSH);
		}
		
		// The open-file entry is added on every OS with order 4.0, after the two start entries.
		ActionInfo actionInfo = new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_open_file"), 1, OpenFileAction.class); //$NON-NLS-1$
		actionInfo.setOrderNr(4.0);
		catRunAndOpen.addActions(actionInfo);		
		
		// Registered classes that report an "orderNr" get it applied in addV2Actions, so they are
		// ordered together with the 2.0 to 4.0 entries by the sortActions call below.
		this.addV2Actions(catRunAndOpen, 1);
				
		catRunAndOpen.sortActions();
		
		return catRunAndOpen;
	}
	
	
	
	
	
	/**
	 * Scans every class in ActionFactory.actions and adds to parentActionCat those whose "kCI"
	 * info equals catId. It runs once per category loader, so one reload instantiates every
	 * registered class many times, and constructors run even for classes of other categories.
	 */
	private void addV2Actions(ActionCategory parentActionCat, int catId) {
		
		
		// Raw iteration with an unchecked cast. Each map value is assumed to be a Class, and a
		// value of another type fails at the cast below it.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Iterator iter = ActionFactory.actions.entrySet().iterator();
	    while (iter.hasNext()) {
	        Map.Entry<String, Class<?>> item = (Map.Entry)iter.next();
	        Class<?> actionClass = item.getValue();
	        
	        try {
		        // Requires a public no-argument constructor. Otherwise getConstructor throws, the
		        // outer catch prints the trace, and the class is skipped for this category.
		        Constructor<?> constructor = actionClass.getConstructor();
		        BaseAction baseAction = (BaseAction) constructor.newInstance(new Object[] {});
		        
		        String logname = (String)baseAction.getInfo("kName"); //$NON-NLS-1$
		        String name = (String)baseAction.getInfo("kMN"); //$NON-NLS-1$
		        // A "kCI" value that is not an Integer throws ClassCastException here, and the
		        // class is skipped by the outer catch.
		        Integer cat = (Integer)baseAction.getInfo("kCI"); //$NON-NLS-1$
		        
		        // Both name and category must be present, and the name must not be blank. A class
		        // with "kMN" "   " or no "kCI" is never listed; one with "kCI" 11 is added only
		        // when catId is 11.
		        if (name != null && !name.isBlank() && cat != null && cat == catId) {	        
		        
			        // Unlike the three flags below, "kIsEvent" has no null check. A class without
			        // it throws on unboxing and is skipped entirely.
			        boolean isEvent = (boolean)baseAction.getInfo("kIsEvent"); //$NON-NLS-1$
			        boolean hasConnector = false;
			        // The optional flags kISC, kIKC and kIsOnHoldReady default to false when
			        // absent. A present value that is not a Boolean throws and skips the class.
			        Object hasConnectorObj = baseAction.getInfo("kISC"); //$NON-NLS-1$
			        if (hasConnectorObj != null) {
			        	hasConnector = (boolean)hasConnectorObj;
			        }
			       
			        
			        boolean hasDialConnector = false;
			        Object hasDialConnectorObj = baseAction.getInfo("kIKC"); //$NON-NLS-1$
			        if (hasDialConnectorObj != null) {
			        	hasDialConnector = (boolean)hasDialConnectorObj;
			        }
			        
			        boolean hasOnHold = false;
			        Object hasOnHoldObj = baseAction.getInfo("kIsOnHoldReady"); //$NON-NLS-1$
			        if (hasOnHoldObj != null) {
			        	hasOnHold = (boolean)hasOnHoldObj;
			        }
		        
			        
			        
			        ActionInfo actionInfo = null;
			        
			        // When "kESC" holds a class, the tree entry refers to that class instead of
			        // the action class. The isEvent flag still comes from the action.
			        Class<?> editWindowClass = (Class<?>)baseAction.getInfo("kESC"); //$NON-NLS-1$
			        
			        if (editWindowClass != null) {
			        	
			        	actionInfo = new ActionInfo(name, cat, editWindowClass, isEvent);
			        } else {
			        	
			        	actionInfo = new ActionInfo(name, cat, actionClass, isEvent);
			        }
			        
			        
			        
			        // The order number may be stored as any number, such as the Integer 5 or the
			        // Double 4.5; a value that is no number is ignored and the entry keeps its
			        // default order.
			        if (baseAction.hasInfo("orderNr")) { //$NON-NLS-1$
			        	try {
			        		actionInfo.setOrderNr(((Number)baseAction.getInfo("orderNr")).doubleValue()); //$NON-NLS-1$
			        	} catch (Exception e) {
			        		
			        	} 
			        		
			        }
		        
			        // A class with either connector flag is added to the connector list in
			        // addition to the event or action list. Both lists then hold the same
			        // ActionInfo object.
			        if (hasConnector || hasDialConnector) {
			        	parentActionCat.addConnector(actionInfo);
			        }
			        
			        
			        // Every entry that passes the filter goes into exactly one of events or
			        // actions, based on kIsEvent.
			        if (isEvent) {
			        	parentActionCat.addEvent(actionInfo);
			        } else {
			        	parentActionCat.addActions(actionInfo);
			        }
			        
		        }
	        } catch (Exception e) {
	        	// A failure for one class is printed and the loop continues, so one broken class
	        	// does not stop the others from being added.
	        	e.printStackTrace();
	        }
	    }
	}
	
	
	
	
	
	
	/**
	 * Fills rootNode with the categories visible for contextType, filtered by searchValue. The
	 * stored hidden-category list for the control type is applied to the visibility states first,
	 * then each top-level category builds its own nodes. A favorites node with children is placed
	 * first.
	 */
	public void setTree(TreeItem<ActionInfo> rootNode, String searchValue, int contextType, TreeView<ActionInfo> treeView) {
		
		// Set before any work starts. In this class only the catch block below sets it back to
		// false.
		this.isSettingTheTree.set(true);
		
		// Visibility states for this control type. The list is changed in place below and passed
		// unchanged to every category's setTree.
		ArrayList<CategoryVisibilityState> list = ActionManager.getCategoriesAvailableForControlType(contextType);
		
		String storedCatSettings = "";//$NON-NLS-1$
		
		// Slider (6) and dial (8) have their own stored lists. Every other contextType uses the
		// general list.
		switch (contextType)  {
			case ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS: /*Slider*/
				storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
				break;
				
			case ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS: /*Dial*/
				storedCatSettings = Pref.get().getCategoryVisibilitiesDials();
				break;
			
			default:
				storedCatSettings = Pref.get().getCategoryVisibilities();
				break;
		}
		
		
		// The stored value is a comma-separated list of category names. "Media,Logic" splits into
		// two names, and the states named Media and Logic are hidden; an empty string hides
		// nothing.
		if (storedCatSettings.isEmpty() == false) {
			String [] ids = storedCatSettings.split(","); //$NON-NLS-1$
			
			for (String id : ids) {
				for (CategoryVisibilityState state : list) {
					// The match is case-insensitive but exact. A stored " Logic" with a leading
					// space does not match "Logic", since split does not trim. Names absent from
					// the list are ignored.
					if (id.equalsIgnoreCase(state.getName()) == true) {
						state.setVisible(false);
					}
				}
			}
		}
		
		try {
			// Holds the node returned by the favorites category. It is null while favorites itself
			// is processed, which is the first iteration, and set for all later categories.
			TreeItem<ActionInfo> favItem = null;
			
			for (ActionCategory cat : this.actionCategories) {
				// Every category receives the same favItem reference, and false as the last
				// argument, on top of the shared search value and visibility list.
				TreeItem<ActionInfo> item = cat.setTree(treeView, rootNode, searchValue, contextType, list, favItem, false);
				// Only the category at index 0 is flagged by setFavorites(true) in
				// reloadCategories, so favItem is set on the first iteration.
				if (cat.isFavorites() == true) {
					favItem = item;
				}
			}
			
			// The favorites node is inserted only when it ended up with children. An empty
			// favorites node is not added by this block.
			if (favItem != null) {
				if (favItem.getChildren().size() > 0) {
					// Index 0 puts favorites above every other top-level node, and it is expanded
					// so its children show at once.
					rootNode.getChildren().add(0, favItem);
					favItem.setExpanded(true);
				}
			}
		
		} catch (Exception e) {
			// The only place in this class that sets the flag back to false.
			this.isSettingTheTree.set(false);
			
			// Errors go to forceLogging under the tag "TEST": first the message, then the method
			// name of each stack frame.
			Logger.get().forceLogging("TEST", "Error: "+e.getMessage());
			StackTraceElement[] stacktrace = e.getStackTrace();
			Logger.get().forceLogging("TEST", "Method history:");
			// The bound is length - 1, so the last frame is left out. A trace with 6 frames logs
			// indices 0 to 4.
			for(int i = 0; i < stacktrace.length - 1; i++) {
				Logger.get().forceLogging("TEST", "["+ i + "] "+stacktrace[i].getMethodName());
			}
		}
		

		
		
		
	}
	
	
	/**
	 * Maps a category id to its display name, with "Plugin" for any id not listed. The ids follow
	 * the sub-category ids used above (for example 6, 11, 15), not the main ids.
	 */
	public static String getCategoryNameFromId(int id) {
		
		String catName = "Plugin";//$NON-NLS-1$
		
		// Covers 1 to 21, 3001 and 3002. Ids such as 17002, 5001, 888 or 99 fall through and
		// return "Plugin".
		switch(id) {
			case 3: 
				catName = Messages.getString("ActionCat.input"); //$NON-NLS-1$
				break;
				
			case 2: 
				catName = Messages.getString("ActionCat.nav"); //$NON-NLS-1$
				break;			
		
			case 1: 
				catName = Messages.getString("ActionCat.run"); //$NON-NLS-1$
				break;
				
			case 4: 
				catName = Messages.getString("ActionCat.media"); //$NON-NLS-1$
				break;
				
			case 5: 
				catName = Messages.getString("ActionCat.utility"); //$NON-NLS-1$
				break;
				
			case 6: 
				catName = Messages.getString("ActionCat.obs"); //$NON-NLS-1$
				break;
				
			case 7: 
				catName = Messages.getString("ActionCat.slobs"); //$NON-NLS-1$
				break;
				
			case 8: 
				catName = Messages.getString("ActionCat.xsplit"); //$NON-NLS-1$
				break;
				
			// Id 9 returns a fixed literal instead of a Messages lookup, so it is not translated.
			case 9: 
				catName = "?Spotify?"; //$NON-NLS-1$
				break;
				
			case 10: 
				catName = Messages.getString("ActionCat.twitter"); //$NON-NLS-1$
				break;
				
			case 11: 
				catName = Messages.getString("ActionCat.twitch"); //$NON-NLS-1$
				break;
				
			case 12: 
				catName = Messages.getString("ActionCat.logic"); //$NON-NLS-1$
				break;
			
			case 13: 
				catName = Messages.getString("ActionCat.visuals"); //$NON-NLS-1$
				break;
				
			case 14: 
				catName = Messages.getString("ActionCat.http"); //$NON-NLS-1$
				break;
			
			case 15: 
				catName = Messages.getString("ActionCat.philips_hue"); //$NON-NLS-1$
				break;
				
			case 16: 
				catName = Messages.getString("ActionCat.file"); //$NON-NLS-1$
				break;
				
			case 17: 
				catName = Messages.getString("ActionCat.states"); //$NON-NLS-1$
				break;
			
			case 18: 
				catName = Messages.getString("ActionCat.streamelements"); //$NON-NLS-1$
				break;
				
			case 19: 
				catName = Messages.getString("ActionCat.photoshop"); //$NON-NLS-1$
				break;
				
			case 20: 
				catName = Messages.getString("ActionCat.lightroom"); //$NON-NLS-1$
				break;
				
			// Maps 21 to the timers name, which matches the category number used by the timer
			// entries and their addV2Actions filter.
			case 21: 
				catName = Messages.getString("ActionCat.timers"); //$NON-NLS-1$
				break;	
			
				
			case 3001: 
				catName = Messages.getString("General.keyboard"); //$NON-NLS-1$
				break;
				
			case 3002: 
				catName = Messages.getString("General.mouse"); //$NON-NLS-1$
				break;				
		}
		
		
		
		return catName;
	}

	/**
	 * Returns the live AtomicBoolean rather than its value, so a caller can read or set the same
	 * flag that setTree sets.
	 */
	public AtomicBoolean getSettingTree() {
		return isSettingTheTree;
	}
	
	
	
}
