/*
 * Turns one serialized action or event, a JSON object whose KEY_TYPE field names its kind, into a
 * live BaseAction instance. getActionFromJsonString reads KEY_TYPE and first tries a switch that
 * matches the key exactly, builds the matching class with new, and has that instance load the full
 * text through fromJsonString. Types the switch does not know fall to ErrorAction. The static
 * actions map is then scanned, comparing keys without regard to letter case, and a match is built
 * by reflection through a public no-argument constructor. The map is filled once at class
 * initialization, and many entries depend on the operating system, so the set of loadable types
 * differs from one platform to another.
 */
package app.core.api.actions;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CopyFileAction;
import app.categories.fileio.actions.CopyFolderAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.FileGetLineToValueAction;
import app.categories.fileio.actions.FileLineCountAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.InsertOrReplaceLineInFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.fileio.actions.MoveFileAction;
import app.categories.fileio.actions.RemoveLineFromFileAction;
import app.categories.fileio.actions.RenameFileAction;
import app.categories.fileio.actions.RenameFolderAction;
import app.categories.fileio.actions.UrlToFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.http.actions.HttpDeleteAction;
import app.categories.http.actions.HttpGetAction;
import app.categories.http.actions.HttpPatchAction;
import app.categories.http.actions.HttpPostAction;
import app.categories.http.actions.HttpPutAction;
import app.categories.input.actions.ClickRegionImageMatchAction;
import app.categories.input.actions.DragMouseAction;
import app.categories.input.actions.GetMouseLocationAction;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.KeyPressAction;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.input.actions.MouseClickAction;
import app.categories.input.actions.MouseClickActionRaw;
import app.categories.input.actions.MoveMouseAction;
import app.categories.input.actions.WriteTextAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.actions.IncVolumeWindowsAudioSourceAction;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.media.actions.PlayAudioFileAdvancedAction;
import app.categories.media.actions.SetAudioVolumeByIdAction;
import app.categories.media.actions.SetMicVolumeMacAudioAction;
import app.categories.media.actions.SetVolumeMacAudioAction;
import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.categories.media.actions.SetVolumeWindowsDefaultAudioAction;
import app.categories.media.actions.SpotifyNextAction;
import app.categories.media.actions.SpotifyPlayPauseAction;
import app.categories.media.actions.SpotifyPreviousAction;
import app.categories.media.actions.SpotifyStopAction;
import app.categories.media.actions.SpotifyVolumeDownAction;
import app.categories.media.actions.SpotifyVolumeMuteAction;
import app.categories.media.actions.SpotifyVolumeUpAction;
import app.categories.media.actions.StopAndFadeAudioByUserIdAction;
import app.categories.media.actions.StopAudioAction;
import app.categories.media.actions.StopAudioByUserIdAction;
import app.categories.media.actions.ToggleMuteWindowsAudioSource;
import app.categories.media.events.OnMediaFinishedEvent;
import app.categories.media.events.OnWindowsAudioSourceMuteEvent;
import app.categories.media.events.OnWindowsDefaultAudioSourceMuteEvent;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.categories.navigation.OnPageChangedEvent;
import app.categories.navigation.OpenUrlAction;
import app.categories.run.OpenFileAction;
import app.categories.run.OpenFolderAction;
import app.categories.run.RunAppleScriptAction;
import app.categories.run.RunBatchScriptAction;
import app.categories.run.RunPowershellScriptAction;
import app.categories.run.RunWindowsAppsAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicAdvancedCalculationAction;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetButtonState;
import app.categories.states.actions.LogicSetOtherButtonState;
import app.categories.states.actions.LogicSetValueAction;
import app.categories.states.actions.LogicSetValueMultilineAction;
import app.categories.states.actions.LogicStateReplaceTextAction;
import app.categories.states.actions.LogicToggleStateButtonAction;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.states.actions.NumberManipulationRoundAction;
import app.categories.states.actions.SetCaseOfValueAction;
import app.categories.states.actions.StringManipulationGetIndexOfAction;
import app.categories.states.actions.StringManipulationGetLastIndexOfAction;
import app.categories.states.actions.StringManipulationGetLengthAction;
import app.categories.states.actions.StringManipulationGetOccurencesAction;
import app.categories.states.actions.StringManipulationSplitAndGetAction;
import app.categories.states.actions.StringManipulationSubstringAction;
import app.categories.states.actions.StringManipulationTrimAction;
import app.categories.timers.actions.StartNamedTimerWithIntervalAction;
import app.categories.timers.actions.StopAllNamedTimersAction;
import app.categories.timers.actions.StopNamedTimerByNameAction;
import app.categories.timers.actions.TimerAction;
import app.categories.timers.events.OnNamedTimerIntervalEvent;
import app.categories.timers.events.OnNamedTimerStoppedEvent;
import app.categories.utility.actions.ActivateWindowAction;
import app.categories.utility.actions.ClipboardToValueAction;
import app.categories.utility.actions.CopyFileToClipboardAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.utility.actions.GetLocationRegionImageMatchAction;
import app.categories.utility.actions.GetScreenPixelColorAction;
import app.categories.utility.actions.KillApplicationAction;
import app.categories.utility.actions.LogAction;
import app.categories.utility.actions.PopupTextInputAction;
import app.categories.utility.actions.PopupUserTextAction;
import app.categories.utility.actions.PopupYesNoAction;
import app.categories.utility.actions.RefreshWebViewAction;
import app.categories.utility.actions.RestartTouchPortalAction;
import app.categories.utility.actions.SetClipboardContentAction;
import app.categories.utility.actions.SetWebViewUrlAction;
import app.categories.utility.actions.SwitchEventOnOffAction;
import app.categories.utility.actions.TogglePluginAction;
import app.categories.utility.actions.WinLockComputerAction;
import app.categories.utility.actions.WinShutdownAction;
import app.categories.utility.actions.WindowGetInfoAction;
import app.categories.utility.actions.WindowGetInfoRawAction;
import app.categories.utility.events.OnApplicationChangedEvent;
import app.categories.utility.events.OnApplicationLoadedEvent;
import app.categories.utility.events.OnDeviceConnectedEvent;
import app.categories.utility.events.OnDeviceRotationEvent;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.ChangePageBackgroundAction;
import app.categories.visuals.ChangeSlidersTextAction;
import app.categories.visuals.ChangeSlidersValueColorAction;
import app.categories.visuals.ChangeSlidersValueContainerColorAction;
import app.categories.visuals.CommentAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.categories.visuals.PluginVisualsChangeAction;
import app.categories.visuals.RestoreOrignalVisualsAction;
import app.categories.visuals.SetIconWithUrlAction;
import app.integrations.hue.actions.HueChangeBrightnessAction;
import app.integrations.hue.actions.HueChangeColorTemperatureAction;
import app.integrations.hue.actions.HueLightOnOffAction;
import app.integrations.hue.actions.HueLightSetColorAction;
import app.integrations.hue.actions.HueRestoreStateFromValueAction;
import app.integrations.hue.actions.HueSetAlertAction;
import app.integrations.hue.actions.HueSetBrightnessAction;
import app.integrations.hue.actions.HueSetColorTemperatureAction;
import app.integrations.hue.actions.HueSetEffectAction;
import app.integrations.hue.actions.HueSetSceneAction;
import app.integrations.hue.actions.HueStoreCurrentStateAction;
import app.integrations.hue.actions.v2.HueSetColorRawAction;
import app.integrations.hue.events.HueButtonPressedEvent;
import app.integrations.hue.events.HueLightBrightnessChangedEvent;
import app.integrations.hue.events.HueLightColorChangeEvent;
import app.integrations.hue.events.HueLightOnOffEvent;
import app.integrations.hue.events.HueSensorLightLevelEvent;
import app.integrations.hue.events.HueSensorMotionEvent;
import app.integrations.hue.events.HueSensorTemperatureEvent;
import app.integrations.lightroom.actions.LightroomAdjustImageDevelopColorGradeAction;
import app.integrations.lightroom.actions.LightroomAdjustImageDevelopColorMixerAction;
import app.integrations.lightroom.actions.LightroomAdjustImageDevelopColorToneAction;
import app.integrations.lightroom.actions.LightroomAdjustImageDevelopDetailsAction;
import app.integrations.lightroom.actions.LightroomAdjustImageDeveloperAction;
import app.integrations.lightroom.actions.LightroomChangeModuleAction;
import app.integrations.lightroom.actions.LightroomDevelopResetAllAdjustmentsAction;
import app.integrations.lightroom.actions.LightroomDevelopResetAllTransformationsAction;
import app.integrations.lightroom.actions.LightroomDevelopResetSingleAdjustmentAction;
import app.integrations.lightroom.actions.LightroomDevelopSetAutoToneAction;
import app.integrations.lightroom.actions.LightroomDevelopSetAutoWhiteBalanceAction;
import app.integrations.lightroom.actions.LightroomDevelopSetToolAction;
import app.integrations.lightroom.actions.LightroomPhotoAddRemoveKeywordAction;
import app.integrations.lightroom.actions.LightroomPhotoCopySettingsAction;
import app.integrations.lightroom.actions.LightroomToggleZoomAction;
import app.integrations.lightroom.actions.LightroomZoomInOrOutAction;
import app.integrations.lightroom.events.LightroomImageChangedEvent;
import app.integrations.lightroom.events.LightroomModuleChangeEvent;
import app.integrations.obs.v2.actions.ObsBrowserSourceRefreshAction;
import app.integrations.obs.v2.actions.ObsDecreaseVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsIncreaseVolumeAction;
import app.integrations.obs.v2.actions.ObsMediaNextAction;
import app.integrations.obs.v2.actions.ObsMediaPlayPauseAction;
import app.integrations.obs.v2.actions.ObsMediaPreviousAction;
import app.integrations.obs.v2.actions.ObsMediaRestartAction;
import app.integrations.obs.v2.actions.ObsMediaStopAction;
import app.integrations.obs.v2.actions.ObsRawRequestAction;
import app.integrations.obs.v2.actions.ObsRecordingAction;
import app.integrations.obs.v2.actions.ObsReplayBufferAction;
import app.integrations.obs.v2.actions.ObsSceneSelectionAction;
import app.integrations.obs.v2.actions.ObsSetCurrentTransitionDurationAction;
import app.integrations.obs.v2.actions.ObsSetPreviewSceneAction;
import app.integrations.obs.v2.actions.ObsSetProfileAction;
import app.integrations.obs.v2.actions.ObsSetSceneCollectionAction;
import app.integrations.obs.v2.actions.ObsSetSceneFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetSourceBrowserUrlAction;
import app.integrations.obs.v2.actions.ObsSetSourceFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetSourceImageAction;
import app.integrations.obs.v2.actions.ObsSetSourceTextAction;
import app.integrations.obs.v2.actions.ObsSetSourceVideoAction;
import app.integrations.obs.v2.actions.ObsSetSourceVolumeV2Action;
import app.integrations.obs.v2.actions.ObsSetTransitionAction;
import app.integrations.obs.v2.actions.ObsSetVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsSimulateKeyPressAction;
import app.integrations.obs.v2.actions.ObsSourceVisibilityAction;
import app.integrations.obs.v2.actions.ObsStartStreamingAction;
import app.integrations.obs.v2.actions.ObsStudioModeAction;
import app.integrations.obs.v2.actions.ObsTakeSourceScreenshotToFileAction;
import app.integrations.obs.v2.actions.ObsToggleMuteVolumeAction;
import app.integrations.obs.v2.actions.ObsToggleVirtualCamAction;
import app.integrations.obs.v2.actions.ObsTransitionToProgramAction;
import app.integrations.obs.v2.actions.ObsVendorRequestAction;
import app.integrations.obs.v2.actions.raw.ObsSetPreviewSceneRawAction;
import app.integrations.obs.v2.actions.raw.ObsSetSceneRawAction;
import app.integrations.obs.v2.events.OnOBSPreviewSceneChangedEvent;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnObsMediaPlaybackEvent;
import app.integrations.obs.v2.events.OnObsProfileChangedEvent;
import app.integrations.obs.v2.events.OnObsRawRequestResultEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSceneTransitionStartsStopsEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.obs.v2.events.OnObsStatsEvent;
import app.integrations.obs.v2.events.OnObsStudioModeChangedEvent;
import app.integrations.obs.v2.events.OnObsVendorEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.photoshop.actions.PhotoShopAddLayerAction;
import app.integrations.photoshop.actions.PhotoShopBringToFrontAction;
import app.integrations.photoshop.actions.PhotoShopCycleThroughToolGroupAction;
import app.integrations.photoshop.actions.PhotoShopDeselectLayersAction;
import app.integrations.photoshop.actions.PhotoShopLockCurrentLayerAction;
import app.integrations.photoshop.actions.PhotoShopRemoveCurrentLayerAction;
import app.integrations.photoshop.actions.PhotoShopSetBrushHardnessAction;
import app.integrations.photoshop.actions.PhotoShopSetBrushSizeAction;
import app.integrations.photoshop.actions.PhotoShopSetColorCurrentBrushAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentColorsAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerBlendMode;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerFillAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerOpacityAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerVisibilitiyAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentToolAction;
import app.integrations.photoshop.actions.PhotoShopSetTextLayerContentAction;
import app.integrations.photoshop.actions.PhotoShopTrimImageAction;
import app.integrations.photoshop.actions.PhotoshopCustomScriptAction;
import app.integrations.photoshop.actions.PhotoshopResizeCanvasAction;
import app.integrations.photoshop.actions.PhotoshopResizeImageAction;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerLockedChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerVisibilityChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolHardnessChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolRadiusChangeEvent;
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
import app.integrations.streamelements.actions.StreamElementsAlertAction;
import app.integrations.streamelements.actions.StreamElementsChangeVolumeAction;
import app.integrations.streamelements.actions.StreamElementsEmptyCupAction;
import app.integrations.streamelements.actions.StreamElementsKappaGenAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestMuteAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestOnOffAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestPausePlayAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestVideoOnOffAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestWidgetShowHideAction;
import app.integrations.streamelements.actions.StreamElementsNextItemAction;
import app.integrations.streamelements.actions.StreamElementsPreviousItemAction;
import app.integrations.streamelements.actions.StreamElementsReloadOverlaysAction;
import app.integrations.streamelements.actions.StreamElementsSetVolumeAction;
import app.integrations.streamelements.events.StreamElementsOnAlertMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnAlertPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestOnOffEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestVideoEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestWidgetShowHideEvent;
import app.integrations.twitch.actions.TwitchAnnouncementAction;
import app.integrations.twitch.actions.TwitchBanUnbanAction;
import app.integrations.twitch.actions.TwitchChangeModStateUserAction;
import app.integrations.twitch.actions.TwitchChangeStateCustomRewardAction;
import app.integrations.twitch.actions.TwitchChangeVipStateUserAction;
import app.integrations.twitch.actions.TwitchChannelInfoToValueAction;
import app.integrations.twitch.actions.TwitchChatSubscribersOn;
import app.integrations.twitch.actions.TwitchClearChatAction;
import app.integrations.twitch.actions.TwitchClearSingleChatMessageAction;
import app.integrations.twitch.actions.TwitchCreateClipAction;
import app.integrations.twitch.actions.TwitchEmoteOnlyModeOn;
import app.integrations.twitch.actions.TwitchFollowersOnlyModeOn;
import app.integrations.twitch.actions.TwitchFullfillCancelCustomRewardAction;
import app.integrations.twitch.actions.TwitchGameInfoToValue;
import app.integrations.twitch.actions.TwitchGetCustomRewardInfoAction;
import app.integrations.twitch.actions.TwitchProfilePicUrlToValue;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.integrations.twitch.actions.TwitchSendChatMessagePinnedAction;
import app.integrations.twitch.actions.TwitchSendChatMessageToChannelAction;
import app.integrations.twitch.actions.TwitchSendWhisperMessageAction;
import app.integrations.twitch.actions.TwitchSetMarkerAction;
import app.integrations.twitch.actions.TwitchSetShieldModeAction;
import app.integrations.twitch.actions.TwitchSetStreamGameNameAction;
import app.integrations.twitch.actions.TwitchSetStreamStatusAction;
import app.integrations.twitch.actions.TwitchSetStreamTagsAction;
import app.integrations.twitch.actions.TwitchShoutOutAction;
import app.integrations.twitch.actions.TwitchSlowChatOn;
import app.integrations.twitch.actions.TwitchSnoozeNextAdAction;
import app.integrations.twitch.actions.TwitchStartAdertisementAction;
import app.integrations.twitch.actions.TwitchStartStopRaidAction;
import app.integrations.twitch.actions.TwitchStreamInfoToValueAction;
import app.integrations.twitch.actions.TwitchTimeOutAction;
import app.integrations.twitch.actions.TwitchTimeOutRawAction;
import app.integrations.twitch.actions.TwitchUniqueChatAction;
import app.integrations.twitch.actions.TwitchUnpinChatMessageAction;
import app.integrations.twitch.actions.TwitchUpdateChatMessagePinnedAction;
import app.integrations.twitch.events.OnGiftSubBombEvent;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewSubscriberV2Event;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;
import app.integrations.twitch.events.OnTwitchBanUnbanEvent;
import app.integrations.twitch.events.OnTwitchChannelAdBreakEvent;
import app.integrations.twitch.events.OnTwitchChannelUpdateEvent;
import app.integrations.twitch.events.OnTwitchCharityCampaignEvent;
import app.integrations.twitch.events.OnTwitchCharityDonationEvent;
import app.integrations.twitch.events.OnTwitchChatEmoteOnlyEvent;
import app.integrations.twitch.events.OnTwitchChatFollowersOnlyEvent;
import app.integrations.twitch.events.OnTwitchChatNotificationSubEvent;
import app.integrations.twitch.events.OnTwitchChatSlowModeEvent;
import app.integrations.twitch.events.OnTwitchChatSubOnlyModeEvent;
import app.integrations.twitch.events.OnTwitchChatUniqueModeEvent;
import app.integrations.twitch.events.OnTwitchGoalEvent;
import app.integrations.twitch.events.OnTwitchHostEvent;
import app.integrations.twitch.events.OnTwitchHypeTrainEvent;
import app.integrations.twitch.events.OnTwitchPollEvent;
import app.integrations.twitch.events.OnTwitchPowerUpEvent;
import app.integrations.twitch.events.OnTwitchPredictionEvent;
import app.integrations.twitch.events.OnTwitchRaidEvent;
import app.integrations.twitch.events.OnTwitchRewardEvent;
import app.integrations.twitch.events.OnTwitchShieldModeEvent;
import app.integrations.twitch.events.OnTwitchShoutOutEvent;
import app.integrations.twitch.events.OnTwitchShoutoutCreateEvent;
import app.integrations.twitch.events.OnTwitchStreamOnlineOfflineEvent;
import app.integrations.twitch.events.OnTwitchSubscriptionEndEvent;
import app.integrations.twitter.TwitterSetProfileNameAction;
import app.integrations.twitter.TwitterTweetAction;
import app.integrations.xsplit.actions.XSplitPushToLive;
import app.integrations.xsplit.actions.XSplitRecordingAction;
import app.integrations.xsplit.actions.XSplitSceneSelectionAction;
import app.integrations.xsplit.actions.XSplitSetNoiseSuppressionAction;
import app.integrations.xsplit.actions.XSplitSetSilenceDetectionAction;
import app.integrations.xsplit.actions.XSplitSetVolumeDefaultSpeaker;
import app.integrations.xsplit.actions.XSplitSetVolumeMicAction;
import app.integrations.xsplit.actions.XSplitSourceToggleAction;
import app.integrations.xsplit.actions.XSplitStreamingAction;
import app.integrations.xsplit.actions.XSplitTestAction;
import app.integrations.xsplit.actions.XSplitToggleMuteMicAction;
import app.integrations.xsplit.actions.XSplitToggleMuteVolumeAction;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.integrations.xsplit.events.XSplitOnStreamingStateChangeEvent;
import app.os.macos.AppleAction;
import app.os.macos.AppleTextToSpeechAction;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.utils.OSUtils;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class generates Actions from a serialized json string.
 * It basically maps a unique string identifier to an actual class, which gets instantiated and json deserialized to the object
 */
public class ActionFactory {

    /**
     * Registry from a KEY_TYPE string to the class that implements it; getActionFromJsonString
     * reads it only in its fallback scan. Because it is a LinkedHashMap, the scan visits keys in
     * the order the static block put them. Putting an existing key again replaces the class but
     * keeps the key's first position. The field is public, static and not final, so other code can
     * read it or register more types. The scan reads the map as it is at call time, so anything
     * added later is seen by the next lookup.
     */
    public static LinkedHashMap<String, Class<?>> actions = new LinkedHashMap<>();

    static {
        // The static block runs once, when the class is first initialized, so each OSUtils check
        // is evaluated a single time and the registrations stay fixed unless something writes to
        // the public field. Entries guarded by !isLinuxOs() exist on every other platform. On
        // Linux a JSON object carrying one of those keys finds no entry, and unless the switch
        // below handles that key, the caller gets ErrorAction.
        if (!OSUtils.isLinuxOs()) {
            actions.put(MouseClickActionRaw.TYPE, MouseClickActionRaw.class);
        }
        // Move and drag are registered outside any OS check, so they resolve on every platform,
        // unlike the raw click, region image click and mouse location entries around them, which
        // are skipped on Linux.
        actions.put(MoveMouseAction.TYPE, MoveMouseAction.class);
        actions.put(DragMouseAction.TYPE, DragMouseAction.class);
        if (!OSUtils.isLinuxOs()) {
            // The key here is a string literal rather than a TYPE constant, so this exact text,
            // compared without regard to case, is what KEY_TYPE must hold for the region image
            // click class to be built. If the literal is changed, JSON that still carries the old
            // string no longer resolves to this class.
            actions.put("PLAY_CLICK_REGION_IMAGE_ACTION", ClickRegionImageMatchAction.class);
        }
        // The mouse location entry has its own separate Linux check instead of sharing the one
        // above. The result is the same: absent on Linux, present elsewhere.
        if (!OSUtils.isLinuxOs()) {
            actions.put(GetMouseLocationAction.TYPE, GetMouseLocationAction.class);
        }
        // Registered only when isWindowsOs() is true. On any other host this key has no map entry
        // and no switch case, so it resolves to ErrorAction.
        if (OSUtils.isWindowsOs()) {
            actions.put("RUN_WINDOWS_APPS_ACTION", RunWindowsAppsAction.class);
        }
        // OPEN_FOLDER_ACTION is also a case in the switch below, and that case is tried first and
        // matches exact spelling. This entry is therefore reached only for spellings that differ
        // in letter case, such as open_folder_action, or by code that reads the map directly.
        actions.put("OPEN_FOLDER_ACTION", OpenFolderAction.class);
        // The script and advanced audio entries in this branch exist only on Windows.
        // RUN_POWERSHELL_SCRIPT_ACTION also has an exact-case branch in the switch that does no OS
        // check. An exact match therefore builds RunPowershellScriptAction on any host, while a
        // differently cased spelling resolves only on Windows, through this entry.
        if (OSUtils.isWindowsOs()){
            actions.put("START_BATCH_SCRIPT_ACTION", RunBatchScriptAction.class);
            actions.put("RUN_POWERSHELL_SCRIPT_ACTION", RunPowershellScriptAction.class);

            // The four advanced audio keys sit together inside the Windows branch, so on other
            // systems none of them has a map entry. None of them appears in the switch either, so
            // there they come back as ErrorAction.
            actions.put("PLAY_AUDIO_ADVANCED_ACTION", PlayAudioFileAdvancedAction.class);
            actions.put("STOP_AUDIO_ADVANCED_BY_ID_ACTION", StopAudioByUserIdAction.class);
            actions.put("STOP_AND_FADEOUT_AUDIO_ADVANCED_BY_ID_ACTION", StopAndFadeAudioByUserIdAction.class);
            actions.put("SET_AUDIO_FILE_VOLUME_BY_ID_ACTION", SetAudioVolumeByIdAction.class);

            // This entry takes its key from the class's TYPE constant, while its neighbours use
            // literals. Either way, the key is fixed when the class initializes, and changing that
            // constant changes which KEY_TYPE strings load this class.
            actions.put(ToggleMuteWindowsAudioSource.TYPE, ToggleMuteWindowsAudioSource.class);
            actions.put("SET_WINDOWS_DEFAULT_VOLUME_ACTION", SetVolumeWindowsDefaultAudioAction.class);
            // SET_WINDOWS_SOURCE_VOLUME_ACTION is also an exact-case switch case with no OS check.
            // The map entry adds only case-insensitive matching, and only on Windows.
            actions.put("SET_WINDOWS_SOURCE_VOLUME_ACTION", SetVolumeWindowsAudioSourceAction.class);

            // Events share this registry with actions. The factory draws no line between them: an
            // event class is built, loaded and returned as a BaseAction by the same path as any
            // action.
            actions.put("ON_WINDOWS_DEFAULT_AUDIO_MUTE_EVENT", OnWindowsDefaultAudioSourceMuteEvent.class);
            actions.put("ON_WINDOWS_AUDIO_SOURCE_MUTE_EVENT", OnWindowsAudioSourceMuteEvent.class);

            // The media-finished event is registered under its TYPE constant and only inside the
            // Windows branch, so other hosts cannot load it through the map.
            actions.put(OnMediaFinishedEvent.TYPE, OnMediaFinishedEvent.class);
        }

        // The two volume keys here are registered only when isMacOs() is true. Any other host gets
        // ErrorAction for them, since the switch has no case for either key.
        if (OSUtils.isMacOs()){
            actions.put("SET_MAC_DEFAULT_VOLUME_ACTION", SetVolumeMacAudioAction.class);
            actions.put("SET_MAC_DEFAULT_MIC_VOLUME_ACTION", SetMicVolumeMacAudioAction.class);
        }

        // GOTO_PAGE_ON_DEVICE_ACTION is map-only, while GOTO_PAGE_ACTION is a switch case. The
        // first resolves by reflection and accepts any letter case; the second is built directly
        // and needs the exact spelling.
        actions.put("GOTO_PAGE_ON_DEVICE_ACTION", GoToPageOnDeviceAction.class);
        // The calculation classes supply their own TYPE constants as keys, so the accepted strings
        // are defined in those classes, and editing a constant there changes what JSON this
        // factory accepts.
        actions.put(LogicCalculateStatesAction.TYPE, LogicCalculateStatesAction.class);
        actions.put(LogicAdvancedCalculationAction.TYPE, LogicAdvancedCalculationAction.class);

        // This XSplit entry is map-only, while several other XSplit keys are switch cases further
        // down. Each route gives back the same kind of BaseAction, but only this map entry accepts
        // letter-case variants.
        actions.put(XSplitPushToLive.TYPE, XSplitPushToLive.class);

        // The file operation group is registered with no OS check, so these keys resolve on every
        // platform.
        actions.put(CreateFileAction.TYPE, CreateFileAction.class);
        actions.put(CopyFileAction.TYPE, CopyFileAction.class);
        actions.put(RenameFileAction.TYPE, RenameFileAction.class);
        actions.put(MoveFileAction.TYPE, MoveFileAction.class);
        actions.put(CopyFolderAction.TYPE, CopyFolderAction.class);
        actions.put(RenameFolderAction.TYPE, RenameFolderAction.class);
        actions.put(FileLineCountAction.TYPE, FileLineCountAction.class);
        actions.put(FileGetLineToValueAction.TYPE, FileGetLineToValueAction.class);
        actions.put(RemoveLineFromFileAction.TYPE, RemoveLineFromFileAction.class);
        actions.put(UrlToFileAction.TYPE, UrlToFileAction.class);
        actions.put(InsertOrReplaceLineInFileAction.TYPE, InsertOrReplaceLineInFileAction.class);
        // The iterate start and end classes are registered as two unrelated types. The factory
        // builds each one on its own and never pairs a start with its end, so any matching between
        // them happens outside this class.
        actions.put(IterateFilesFromFolderAction.TYPE, IterateFilesFromFolderAction.class);
        actions.put(IterateFilesFromFolderEndAction.TYPE, IterateFilesFromFolderEndAction.class);

        // Value-setting helpers use TYPE constants. Single-line SET_CUSTOM_STATE_ACTION is handled
        // in the switch instead and builds LogicSetValueAction.
        actions.put(LogicSetValueMultilineAction.TYPE, LogicSetValueMultilineAction.class);
        actions.put(SetCaseOfValueAction.TYPE, SetCaseOfValueAction.class);

        // EXTENDED_IF_STATEMENT builds LogicExtendedIfAction, a different class from the one the
        // LOGIC_IF_ACTION switch case builds. The two keys are independent, and neither falls back
        // to the other.
        actions.put("EXTENDED_IF_STATEMENT", LogicExtendedIfAction.class);

        // The string and number manipulation group is registered with no OS check. Each class's
        // TYPE constant is its key, so two of these classes with equal TYPE strings would collide,
        // and the later put would replace the earlier class under the shared key.
        actions.put(LogicUrlToStateAction.TYPE, LogicUrlToStateAction.class);
        actions.put(LogicStateReplaceTextAction.TYPE, LogicStateReplaceTextAction.class);
        actions.put(StringManipulationSubstringAction.TYPE, StringManipulationSubstringAction.class);
        actions.put(StringManipulationGetLengthAction.TYPE, StringManipulationGetLengthAction.class);
        actions.put(StringManipulationGetIndexOfAction.TYPE, StringManipulationGetIndexOfAction.class);
        actions.put(StringManipulationGetLastIndexOfAction.TYPE, StringManipulationGetLastIndexOfAction.class);
        actions.put(StringManipulationGetOccurencesAction.TYPE, StringManipulationGetOccurencesAction.class);
        // A rounding class registered between string helpers. The position affects only iteration
        // order in the fallback scan, not whether the key resolves.
        actions.put(NumberManipulationRoundAction.TYPE, NumberManipulationRoundAction.class);
        actions.put(StringManipulationTrimAction.TYPE, StringManipulationTrimAction.class);
        actions.put(StringManipulationSplitAndGetAction.TYPE, StringManipulationSplitAndGetAction.class);

        // Registered on every platform, like the surrounding logic helpers.
        actions.put(SwitchEventOnOffAction.TYPE, SwitchEventOnOffAction.class);

        // The AppleScript runner is registered only on macOS, so its TYPE key gives ErrorAction on
        // Windows and Linux.
        if (OSUtils.isMacOs()) {
            actions.put(RunAppleScriptAction.TYPE, RunAppleScriptAction.class);
        }

        // The visual change entries that follow are registered on every platform. Of the visual
        // classes, ChangeButtonVisualsAction and PluginVisualsChangeAction are switch cases and
        // are not in this map.
        actions.put(SetIconWithUrlAction.TYPE, SetIconWithUrlAction.class);
        actions.put(ChangePageBackgroundAction.TYPE, ChangePageBackgroundAction.class);
        // Slider keys are literals whose text does not follow the class names, so searching for
        // the class name will not find the key string.
        actions.put("SLIDER_CHANGE_VALUE_COLOR", ChangeSlidersValueColorAction.class);
        actions.put("SLIDER_CHANGE_CONTAINER_COLOR", ChangeSlidersValueContainerColorAction.class);
        actions.put("SLIDER_CHANGE_TEXT_VALUE", ChangeSlidersTextAction.class);
        // These two entries come from a different package from the other visual classes but are
        // stored the same way, under their own TYPE constants.
        actions.put(ChangeGraphicsUpgradeSettingsAction.TYPE, ChangeGraphicsUpgradeSettingsAction.class);
        actions.put(ChangeGuPageSettingsAction.TYPE, ChangeGuPageSettingsAction.class);
        actions.put("VISUALS_RESTORE_ORIGINAL", RestoreOrignalVisualsAction.class);
        // An event class registered among visual actions. The map holds it like any other entry,
        // and it is built and returned as a BaseAction by the same fallback path.
        actions.put(KeepButtonImageLinkedToExternalFileEvent.TYPE, KeepButtonImageLinkedToExternalFileEvent.class);

        // Screen region matching and pixel color reading are skipped on Linux, in the same way as
        // the mouse entries at the top of the block.
        if (!OSUtils.isLinuxOs()) {
            actions.put("GET_LOCATION_REGION_IMAGE_ACTION", GetLocationRegionImageMatchAction.class);
            actions.put(GetScreenPixelColorAction.TYPE, GetScreenPixelColorAction.class);
        }

        // COPY_FILE_CLIPBOARD also has an exact-case switch case, so this entry serves only
        // differently cased keys and code that reads the map. The other three clipboard keys are
        // map-only.
        actions.put("COPY_IMAGE_CLIPBOARD", CopyImageToClipboardAction.class);
        actions.put("COPY_FILE_CLIPBOARD", CopyFileToClipboardAction.class);
        actions.put("CLIPBOARD_TO_VALUE_ACTION", ClipboardToValueAction.class);
        actions.put("VALUE_TO_CLIPBOARD_ACTION", SetClipboardContentAction.class);

        // Web view keys come from TYPE constants and are registered on every platform.
        actions.put(SetWebViewUrlAction.TYPE, SetWebViewUrlAction.class);
        actions.put(RefreshWebViewAction.TYPE, RefreshWebViewAction.class);

        // A literal key for the plugin toggle. It is unrelated to the PLUGIN_ACTION and
        // PLUGIN_EVENT switch cases, which build other classes.
        actions.put("UTILITY_TOGGLE_PLUGIN_ACTION", TogglePluginAction.class);

        actions.put("RESTART_TOUCH_PORTAL_ACTION", RestartTouchPortalAction.class);

        // The two window info keys and window activation are put here for Windows. The RAW variant
        // has no macOS registration below, so only Windows can resolve it.
        if (OSUtils.isWindowsOs()){
            actions.put("WINDOW_GET_INFO_ACTION", WindowGetInfoAction.class);
            actions.put("WINDOW_GET_INFO_RAW_ACTION", WindowGetInfoRawAction.class);
            actions.put("WIN_ACTIVATE_WINDOW", ActivateWindowAction.class);
        }

        // Registered when either the Windows or the Linux check is true, which leaves macOS
        // without this key despite the WIN_ prefix. The prefix has no effect on which hosts
        // register it.
        if (OSUtils.isWindowsOs() || OSUtils.isLinuxOs()) {
            actions.put("WIN_CLOSE_APPLICATION", KillApplicationAction.class);
        }

        // WINDOW_GET_INFO_ACTION and WIN_ACTIVATE_WINDOW are put again for macOS with the same
        // classes as the Windows branch. If both checks were true on one host, the second put
        // would swap in the identical class and keep the key's first position, so lookups would
        // not change.
        if (OSUtils.isMacOs()){
            actions.put("WINDOW_GET_INFO_ACTION", WindowGetInfoAction.class);
            actions.put("WIN_ACTIVATE_WINDOW", ActivateWindowAction.class);
        }

        // The popup and log entries use TYPE constants and are registered on every platform.
        actions.put(PopupUserTextAction.TYPE, PopupUserTextAction.class);
        actions.put(PopupTextInputAction.TYPE, PopupTextInputAction.class);
        actions.put(PopupYesNoAction.TYPE, PopupYesNoAction.class);
        actions.put(LogAction.TYPE, LogAction.class);

        // Application, page and device events are registered on every platform. Most use literal
        // keys; the application-changed event takes its key from its TYPE constant.
        actions.put("ON_PAGE_CHANGED_EVENT", OnPageChangedEvent.class);
        actions.put("APPLICATION_LOADED_EVENT", OnApplicationLoadedEvent.class);
        actions.put("DEVICE_CONNECTED_EVENT", OnDeviceConnectedEvent.class);
        actions.put("DEVICE_ROTATED_EVENT", OnDeviceRotationEvent.class);
        actions.put(OnApplicationChangedEvent.TYPE, OnApplicationChangedEvent.class);

        // The named timer actions use literal keys, while the two timer events below use TYPE
        // constants. The separate TIMER_ACTION key is a switch case that builds TimerAction, and
        // it does not go through this map.
        actions.put("NAMED_TIMER_WITH_INTERVAL_ACTION", StartNamedTimerWithIntervalAction.class);
        actions.put("NAMED_TIMER_STOP_BY_ID_ACTION", StopNamedTimerByNameAction.class);
        actions.put("NAMED_TIMER_STOP_ALL_ACTION", StopAllNamedTimersAction.class);
        actions.put(OnNamedTimerIntervalEvent.TYPE, OnNamedTimerIntervalEvent.class);
        actions.put(OnNamedTimerStoppedEvent.TYPE, OnNamedTimerStoppedEvent.class);

        // Every Twitch entry in the map uses the class's TYPE constant. The older-style
        // KEY_TWITCH_ keys appear only as switch cases, so the two Twitch key families resolve
        // through different paths.
        actions.put(TwitchUniqueChatAction.TYPE, TwitchUniqueChatAction.class);
        actions.put(TwitchChangeModStateUserAction.TYPE, TwitchChangeModStateUserAction.class);
        actions.put(TwitchChangeVipStateUserAction.TYPE, TwitchChangeVipStateUserAction.class);
        actions.put(TwitchStartStopRaidAction.TYPE, TwitchStartStopRaidAction.class);
        actions.put(TwitchTimeOutAction.TYPE, TwitchTimeOutAction.class);
        actions.put(TwitchTimeOutRawAction.TYPE, TwitchTimeOutRawAction.class);
        actions.put(TwitchBanUnbanAction.TYPE, TwitchBanUnbanAction.class);
        actions.put(TwitchAnnouncementAction.TYPE, TwitchAnnouncementAction.class);
        actions.put(TwitchShoutOutAction.TYPE, TwitchShoutOutAction.class);
        actions.put(TwitchSetShieldModeAction.TYPE, TwitchSetShieldModeAction.class);
        actions.put(TwitchSendChatMessageToChannelAction.TYPE, TwitchSendChatMessageToChannelAction.class);
        actions.put(TwitchSendWhisperMessageAction.TYPE, TwitchSendWhisperMessageAction.class);
        actions.put(TwitchProfilePicUrlToValue.TYPE, TwitchProfilePicUrlToValue.class);
        actions.put(TwitchGameInfoToValue.TYPE, TwitchGameInfoToValue.class);
        actions.put(TwitchChannelInfoToValueAction.TYPE, TwitchChannelInfoToValueAction.class);
        actions.put(TwitchStreamInfoToValueAction.TYPE, TwitchStreamInfoToValueAction.class);

        // Custom reward, chat message and pinning entries. These are all map-only, so their TYPE
        // strings match regardless of letter case.
        actions.put(TwitchChangeStateCustomRewardAction.TYPE, TwitchChangeStateCustomRewardAction.class);
        actions.put(TwitchClearSingleChatMessageAction.TYPE, TwitchClearSingleChatMessageAction.class);
        actions.put(TwitchSnoozeNextAdAction.TYPE, TwitchSnoozeNextAdAction.class);
        actions.put(TwitchSetStreamTagsAction.TYPE, TwitchSetStreamTagsAction.class);
        actions.put(TwitchGetCustomRewardInfoAction.TYPE, TwitchGetCustomRewardInfoAction.class);
        actions.put(TwitchFullfillCancelCustomRewardAction.TYPE, TwitchFullfillCancelCustomRewardAction.class);
        actions.put(TwitchSendChatMessagePinnedAction.TYPE, TwitchSendChatMessagePinnedAction.class);
        actions.put(TwitchUpdateChatMessagePinnedAction.TYPE, TwitchUpdateChatMessagePinnedAction.class);
        actions.put(TwitchUnpinChatMessageAction.TYPE, TwitchUnpinChatMessageAction.class);

        // The Twitch events follow, all under TYPE constants. ON_TWITCH_NEW_SUB_EVENT and several
        // other ON_TWITCH_ keys are switch cases instead and build separate classes.
        actions.put(OnTwitchStreamOnlineOfflineEvent.TYPE, OnTwitchStreamOnlineOfflineEvent.class);
        actions.put(OnTwitchChatSlowModeEvent.TYPE, OnTwitchChatSlowModeEvent.class);
        actions.put(OnTwitchChatUniqueModeEvent.TYPE, OnTwitchChatUniqueModeEvent.class);
        actions.put(OnTwitchChatFollowersOnlyEvent.TYPE, OnTwitchChatFollowersOnlyEvent.class);
        actions.put(OnTwitchChatEmoteOnlyEvent.TYPE, OnTwitchChatEmoteOnlyEvent.class);
        actions.put(OnTwitchChatSubOnlyModeEvent.TYPE, OnTwitchChatSubOnlyModeEvent.class);
        actions.put(OnNewTwitchFollowingEvent.TYPE, OnNewTwitchFollowingEvent.class);
        actions.put(OnNewTwitchWhisperEvent.TYPE, OnNewTwitchWhisperEvent.class);
        actions.put(OnNewSubscriberV2Event.TYPE, OnNewSubscriberV2Event.class);
        actions.put(OnGiftSubBombEvent.TYPE, OnGiftSubBombEvent.class);

        // Channel update, hype train, goal and charity events are grouped here with no OS
        // condition.
        actions.put(OnTwitchChannelUpdateEvent.TYPE, OnTwitchChannelUpdateEvent.class);
        actions.put(OnTwitchHypeTrainEvent.TYPE, OnTwitchHypeTrainEvent.class);
        actions.put(OnTwitchGoalEvent.TYPE, OnTwitchGoalEvent.class);
        actions.put(OnTwitchCharityCampaignEvent.TYPE, OnTwitchCharityCampaignEvent.class);
        actions.put(OnTwitchCharityDonationEvent.TYPE, OnTwitchCharityDonationEvent.class);

        // Prediction and poll events are registered as separate keys, each giving its own class.
        actions.put(OnTwitchPredictionEvent.TYPE, OnTwitchPredictionEvent.class);
        actions.put(OnTwitchPollEvent.TYPE, OnTwitchPollEvent.class);

        // The rest of the Twitch event set, still unconditional. Their order here fixes their
        // order in the fallback scan.
        actions.put(OnTwitchBanUnbanEvent.TYPE, OnTwitchBanUnbanEvent.class);
        actions.put(OnTwitchChannelAdBreakEvent.TYPE, OnTwitchChannelAdBreakEvent.class);
        actions.put(OnTwitchShoutOutEvent.TYPE, OnTwitchShoutOutEvent.class);
        actions.put(OnTwitchShoutoutCreateEvent.TYPE, OnTwitchShoutoutCreateEvent.class);
        actions.put(OnTwitchSubscriptionEndEvent.TYPE, OnTwitchSubscriptionEndEvent.class);
        actions.put(OnTwitchRewardEvent.TYPE, OnTwitchRewardEvent.class);
        actions.put(OnTwitchChatNotificationSubEvent.TYPE, OnTwitchChatNotificationSubEvent.class);
        actions.put(OnTwitchShieldModeEvent.TYPE, OnTwitchShieldModeEvent.class);
        actions.put(OnTwitchPowerUpEvent.TYPE, OnTwitchPowerUpEvent.class);

        // The StreamElements actions are all map-only under TYPE constants, so each resolves on
        // any platform and in any letter case.
        actions.put(StreamElementsAlertAction.TYPE, StreamElementsAlertAction.class);
        actions.put(StreamElementsEmptyCupAction.TYPE, StreamElementsEmptyCupAction.class);
        actions.put(StreamElementsMediaRequestOnOffAction.TYPE, StreamElementsMediaRequestOnOffAction.class);
        actions.put(StreamElementsMediaRequestPausePlayAction.TYPE, StreamElementsMediaRequestPausePlayAction.class);
        actions.put(StreamElementsMediaRequestMuteAction.TYPE, StreamElementsMediaRequestMuteAction.class);
        actions.put(StreamElementsMediaRequestWidgetShowHideAction.TYPE, StreamElementsMediaRequestWidgetShowHideAction.class);
        actions.put(StreamElementsMediaRequestVideoOnOffAction.TYPE, StreamElementsMediaRequestVideoOnOffAction.class);
        actions.put(StreamElementsNextItemAction.TYPE, StreamElementsNextItemAction.class);
        actions.put(StreamElementsPreviousItemAction.TYPE, StreamElementsPreviousItemAction.class);
        actions.put(StreamElementsReloadOverlaysAction.TYPE, StreamElementsReloadOverlaysAction.class);
        actions.put(StreamElementsKappaGenAction.TYPE, StreamElementsKappaGenAction.class);
        actions.put(StreamElementsSetVolumeAction.TYPE, StreamElementsSetVolumeAction.class);
        actions.put(StreamElementsChangeVolumeAction.TYPE, StreamElementsChangeVolumeAction.class);

        // The matching StreamElements events are also map entries, returned as BaseAction like the
        // actions above them.
        actions.put(StreamElementsOnAlertPauseEvent.TYPE, StreamElementsOnAlertPauseEvent.class);
        actions.put(StreamElementsOnAlertMuteEvent.TYPE, StreamElementsOnAlertMuteEvent.class);
        actions.put(StreamElementsOnMediaRequestOnOffEvent.TYPE, StreamElementsOnMediaRequestOnOffEvent.class);
        actions.put(StreamElementsOnMediaRequestMuteEvent.TYPE, StreamElementsOnMediaRequestMuteEvent.class);
        actions.put(StreamElementsOnMediaRequestWidgetShowHideEvent.TYPE, StreamElementsOnMediaRequestWidgetShowHideEvent.class);
        actions.put(StreamElementsOnMediaRequestVideoEvent.TYPE, StreamElementsOnMediaRequestVideoEvent.class);
        actions.put(StreamElementsOnMediaRequestPauseEvent.TYPE, StreamElementsOnMediaRequestPauseEvent.class);

        // The RAW scene keys map to the raw classes, while the OBS_SCENE_SELECTION_ACTION and
        // OBS_SET_PREVIEW_SCENE_ACTION switch cases build the non-raw classes. The key string, not
        // the class, decides which variant loads.
        actions.put("OBS_SET_SCENE_RAW_ACTION", ObsSetSceneRawAction.class);
        actions.put("OBS_SET_PREVIEW_SCENE_RAW_ACTION", ObsSetPreviewSceneRawAction.class);
        // The V2 source volume key lives only in the map. The unsuffixed
        // OBS_SET_SOURCE_VOLUME_ACTION is a switch case that builds ObsSetVolumeSourceAction.
        actions.put("OBS_SET_SOURCE_VOLUME_V2_ACTION", ObsSetSourceVolumeV2Action.class);
        actions.put("OBS_SET_SOURCE_TEXT", ObsSetSourceTextAction.class);
        actions.put("OBS_SET_SOURCE_URL", ObsSetSourceBrowserUrlAction.class);
        actions.put("OBS_REFRESH_BROWSER_SOURCE", ObsBrowserSourceRefreshAction.class);
        actions.put("OBS_SET_SOURCE_IMAGE", ObsSetSourceImageAction.class);
        actions.put("OBS_SET_SOURCE_VIDEO", ObsSetSourceVideoAction.class);
        // Each media control has its own class and key. Nothing here shares a class between keys,
        // unlike the recording and replay buffer switch cases.
        actions.put("OBS_MEDIA_PLAY_PAUSE_ACTION", ObsMediaPlayPauseAction.class);
        actions.put("OBS_MEDIA_RESTART_ACTION", ObsMediaRestartAction.class);
        actions.put("OBS_MEDIA_STOP_ACTION", ObsMediaStopAction.class);
        actions.put("OBS_MEDIA_NEXT_ACTION", ObsMediaNextAction.class);
        actions.put("OBS_MEDIA_PREVIOUS_ACTION", ObsMediaPreviousAction.class);
        // Literal keys continue for virtual cam, transition duration and key combo. These are
        // registered on every platform.
        actions.put("OBS_TOGGLE_VIRTUAL_CAM_ACTION", ObsToggleVirtualCamAction.class);
        actions.put("OBS_SET_CURRENT_TRANSITION_DURATION_ACTION", ObsSetCurrentTransitionDurationAction.class);
        actions.put("OBS_PRESS_KEY_COMBO_ACTION", ObsSimulateKeyPressAction.class);
        actions.put("OBS_VENDOR_REQUEST_ACTION", ObsVendorRequestAction.class);
        // The custom request action and the OBS_ON_CUSTOM_REQUEST_EVENT entry below are separate
        // keys with separate classes. The factory builds each one on its own and does not connect
        // the two.
        actions.put("OBS_CUSTOM_REQUEST_ACTION", ObsRawRequestAction.class);

        // OBS events are registered under TYPE constants. OBS_SOURCE_FILTER_EVENT and
        // OBS_SCENE_FILTER_EVENT are handled in the switch instead.
        actions.put(OnObsProfileChangedEvent.TYPE, OnObsProfileChangedEvent.class);
        actions.put(OnOBSPreviewSceneChangedEvent.TYPE, OnOBSPreviewSceneChangedEvent.class);
        actions.put(OnObsStudioModeChangedEvent.TYPE, OnObsStudioModeChangedEvent.class);
        actions.put(OnObsMediaPlaybackEvent.TYPE, OnObsMediaPlaybackEvent.class);
        actions.put(OnObsSceneTransitionStartsStopsEvent.TYPE, OnObsSceneTransitionStartsStopsEvent.class);
        actions.put(OnObsStatsEvent.TYPE, OnObsStatsEvent.class);
        actions.put(OnObsVendorEvent.TYPE, OnObsVendorEvent.class);
        // A literal key, unlike the TYPE-constant events before it.
        actions.put("OBS_ON_CUSTOM_REQUEST_EVENT", OnObsRawRequestResultEvent.class);

        // The PS_ group is registered only when the Windows or the macOS check is true, so Linux
        // hosts get ErrorAction for all of these keys.
        if (OSUtils.isWindowsOs() || OSUtils.isMacOs()) {
            actions.put("PS_BRING_TO_FRONT", PhotoShopBringToFrontAction.class);
            actions.put("PS_SET_CURRENT_TOOL", PhotoShopSetCurrentToolAction.class);
            actions.put("PS_CYCLE_CURRENT_TOOL_GROUP", PhotoShopCycleThroughToolGroupAction.class);
            actions.put("PS_SET_CURRENT_COLOR", PhotoShopSetColorCurrentBrushAction.class);
            actions.put("PS_SET_CURRENT_FORE_AND_BACKGROUND_COLOR", PhotoShopSetCurrentColorsAction.class);
            actions.put("PS_ADD_NEW_LAYER", PhotoShopAddLayerAction.class);
            actions.put("PHOTOSHOP_SET_CURRENT_LAYER_VISIBILITY", PhotoShopSetCurrentLayerVisibilitiyAction.class);
            actions.put("PS_LOCK_CURRENT_LAYER", PhotoShopLockCurrentLayerAction.class);
            actions.put("PS_SET_OPACITY_CURRENT_LAYER", PhotoShopSetCurrentLayerOpacityAction.class);
            actions.put("PS_SET_FILL_CURRENT_LAYER", PhotoShopSetCurrentLayerFillAction.class);
            actions.put("PS_SET_BLENDMODE_CURRENT_LAYER", PhotoShopSetCurrentLayerBlendMode.class);
            actions.put("PS_SET_TEXT_LAYER_CONTENT", PhotoShopSetTextLayerContentAction.class);
            actions.put("PS_DESELECT_LAYERS", PhotoShopDeselectLayersAction.class);
            actions.put("PS_REMOVE_CURRENT_LAYER", PhotoShopRemoveCurrentLayerAction.class);
            actions.put("PS_SET_CURRENT_BRUSH_SIZE", PhotoShopSetBrushSizeAction.class);
            actions.put("PS_SET_CURRENT_BRUSH_HARDNESS", PhotoShopSetBrushHardnessAction.class);
            // Resize and trim entries share the same OS condition as the rest of the PS_ group.
            actions.put("PS_RESIZE_IMAGE_ACTION", PhotoshopResizeImageAction.class);
            actions.put("PS_RESIZE_CANVAS_ACTION", PhotoshopResizeCanvasAction.class);
            actions.put("PS_TRIM_IMAGE", PhotoShopTrimImageAction.class);

            // The custom script entry takes its key from the class's TYPE constant instead of a
            // PS_ literal, so its text is defined in that class.
            actions.put(PhotoshopCustomScriptAction.TYPE, PhotoshopCustomScriptAction.class);

            // The PS_ events sit in the same Windows-or-macOS branch as the actions and are built
            // through the same reflective path.
            actions.put("PS_ON_CURRENT_TOOL_EVENT", PhotoShopOnToolChangedEvent.class);
            actions.put("PS_ON_CURRENT_TOOL_RADIUS_EVENT", PhotoshopOnCurrentToolRadiusChangeEvent.class);
            actions.put("PS_ON_CURRENT_TOOL_HARDNESS_EVENT", PhotoshopOnCurrentToolHardnessChangeEvent.class);
            actions.put("PS_ON_CURRENT_LAYER_VISIBILITY_CHANGED_EVENT", PhotoshopOnCurrentLayerVisibilityChangeEvent.class);
            actions.put("PS_ON_CURRENT_LAYER_LOCKED_CHANGED_EVENT", PhotoshopOnCurrentLayerLockedChangeEvent.class);
        }

        // A second block with the same Windows-or-macOS condition holds the LR_ and LIGHTROOM_
        // keys. It is evaluated separately, but it gives the same platform coverage as the block
        // above.
        if (OSUtils.isWindowsOs() || OSUtils.isMacOs()) {

            actions.put("LR_CHANGE_MODULE", LightroomChangeModuleAction.class);
            actions.put("LR_SET_FULLSCREEN_MODE", LightroomToggleZoomAction.class);
            actions.put("LR_ZOOM_IN_OUT_ACTION", LightroomZoomInOrOutAction.class);

            // The develop tool, auto tone and image adjustment keys each map to a dedicated class.
            actions.put("LR_SET_DEVELOP_TOOL", LightroomDevelopSetToolAction.class);
            actions.put("LR_SET_DEVELOP_AUTO_TONE", LightroomDevelopSetAutoToneAction.class);
            actions.put("LR_SET_DEVELOP_AUTO_WHITE_BALANCE_ACTION", LightroomDevelopSetAutoWhiteBalanceAction.class);
            actions.put("LR_IMAGE_ADJUSTMENT_DEVELOP_ACTION", LightroomAdjustImageDeveloperAction.class);
            actions.put("LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_TONE_ACTION", LightroomAdjustImageDevelopColorToneAction.class);
            actions.put("LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_MIXER_ACTION", LightroomAdjustImageDevelopColorMixerAction.class);
            actions.put("LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_GRADE_ACTION", LightroomAdjustImageDevelopColorGradeAction.class);
            actions.put("LR_IMAGE_ADJUSTMENT_DEVELOP_DETAILS_ACTION", LightroomAdjustImageDevelopDetailsAction.class);

            // The three reset keys are separate entries; resetting one adjustment and resetting
            // all of them are different classes.
            actions.put("LR_DEVELOP_RESET_ADJUSTMENT_ACTION", LightroomDevelopResetSingleAdjustmentAction.class);
            actions.put("LR_RESET_ALL_ADJUSTMENTS_ACTION", LightroomDevelopResetAllAdjustmentsAction.class);
            actions.put("LR_RESET_ALL_TRANSFORMATIONS_ACTION", LightroomDevelopResetAllTransformationsAction.class);

            actions.put("LR_PHOTO_COPY_SETTINGS_ACTION", LightroomPhotoCopySettingsAction.class);
            actions.put("LR_PHOTO_ADD_REMOVE_KEYWORD_ACTION", LightroomPhotoAddRemoveKeywordAction.class);

            // The two events here use LIGHTROOM_ literals rather than the LR_ prefix of the
            // actions. The exact text is what KEY_TYPE must hold, in any case.
            actions.put("LIGHTROOM_MODULE_CHANGED", LightroomModuleChangeEvent.class);
            actions.put("LIGHTROOM_ACTIVE_IMAGE_CHANGED", LightroomImageChangedEvent.class);
        }

        // The HUE_ keys in the map are registered on every platform. Other HUE_LIGHT_ keys, such
        // as the on/off, effect and color keys, are switch cases that build different classes.
        actions.put("HUE_SET_COLOR_RAW_ACTION", HueSetColorRawAction.class);
        actions.put("HUE_LIGHT_SET_BRIGHTNESS_ACTION", HueSetBrightnessAction.class);
        actions.put("HUE_STORE_CURRENT_STATE_ACTION", HueStoreCurrentStateAction.class);
        actions.put("HUE_RESTORE_STATE_WITH_VALUE_ACTION", HueRestoreStateFromValueAction.class);

        // The Hue events use TYPE constants and are registered with no OS condition.
        actions.put(HueLightOnOffEvent.TYPE, HueLightOnOffEvent.class);
        actions.put(HueLightColorChangeEvent.TYPE, HueLightColorChangeEvent.class);
        actions.put(HueLightBrightnessChangedEvent.TYPE, HueLightBrightnessChangedEvent.class);
        actions.put(HueSensorMotionEvent.TYPE, HueSensorMotionEvent.class);
        actions.put(HueSensorLightLevelEvent.TYPE, HueSensorLightLevelEvent.class);
        actions.put(HueSensorTemperatureEvent.TYPE, HueSensorTemperatureEvent.class);
        actions.put(HueButtonPressedEvent.TYPE, HueButtonPressedEvent.class);

        // The XSplit mute, volume and audio processing keys are map-only. The recording,
        // streaming, scene and source keys with the same prefix are switch cases, so only these
        // six accept letter-case variants.
        actions.put("XSPLIT_TOGGLE_VOLUME_MUTE_ACTION", XSplitToggleMuteVolumeAction.class);
        actions.put("XSPLIT_TOGGLE_MIC_MUTE_ACTION", XSplitToggleMuteMicAction.class);
        actions.put("XSPLIT_SET_VOLUME_ACTION", XSplitSetVolumeDefaultSpeaker.class);
        actions.put("XSPLIT_SET_VOLUME_MIC_ACTION", XSplitSetVolumeMicAction.class);
        actions.put("XSPLIT_SET_SILENCE_DETECTION_ACTION", XSplitSetSilenceDetectionAction.class);
        actions.put("XSPLIT_SET_NOISE_SUPPRESSION_ACTION", XSplitSetNoiseSuppressionAction.class);
    }


    /**
     * Builds a fully loaded action for one JSON object. The exact-case switch runs first; when it
     * gives ErrorAction, the map is scanned without regard to case. For example,
     * {"KEY_TYPE":"open_folder_action"} misses the OPEN_FOLDER_ACTION case, matches the map key of
     * that name ignoring case, and gets an OpenFolderAction built by reflection and loaded with
     * the same text. Malformed JSON or a missing KEY_TYPE throws from the parse step, and that
     * exception is not caught here.
     */
    public static BaseAction getActionFromJsonString(String json) {
        // Null only until the switch runs. Every branch assigns it, and the default assigns
        // ErrorAction, so the method never returns null.
        BaseAction returnAction = null;

        // Starts as an empty string rather than null, because a switch on a null String throws
        // NullPointerException. With a null json this value takes the call through the default
        // branch and into the map scan.
        String type = "";

        // A null json skips parsing altogether. Any non-null text must be a valid JSON object, or
        // the JSONObject constructor throws.
        if (json != null) {
            // Parsed here only to read the type. The chosen class parses the same text again in
            // fromJsonString, and this object is discarded once type is set.
            JSONObject object = new JSONObject(json);
            // getString throws JSONException when KEY_TYPE is absent, so every serialized action
            // must carry this field.
            type = object.getString("KEY_TYPE");
        }

        // Each case creates a fresh instance and passes it the whole original string. Nothing is
        // cached, so two calls with identical JSON return two distinct objects.
        switch (type) {
            // The SPOTIFY_ keys each build a separate class and load it directly. None of them is
            // in the map, so the spelling must match exactly.
            case "SPOTIFY_VOLUME_UP":
                returnAction = new SpotifyVolumeUpAction();
                returnAction.fromJsonString(json);
                break;

            case "SPOTIFY_VOLUME_DOWN":
                returnAction = new SpotifyVolumeDownAction();
                returnAction.fromJsonString(json);
                break;

            case "SPOTIFY_PLAYPAUSE":
                returnAction = new SpotifyPlayPauseAction();
                returnAction.fromJsonString(json);
                break;

            case "SPOTIFY_NEXTSONG":
                returnAction = new SpotifyNextAction();
                returnAction.fromJsonString(json);
                break;

            case "SPOTIFY_PREVIOUSSONG":
                returnAction = new SpotifyPreviousAction();
                returnAction.fromJsonString(json);
                break;

            case "SPOTIFY_STOP":
                returnAction = new SpotifyStopAction();
                returnAction.fromJsonString(json);
                break;

            case "SPOTIFY_VOLUME_MUTE":
                returnAction = new SpotifyVolumeMuteAction();
                returnAction.fromJsonString(json);
                break;

            // CHANGE_BUTTON_VISUALS_ACTION is a switch case only. A lower-case variant finds
            // nothing in the map and gives ErrorAction.
            case "CHANGE_BUTTON_VISUALS_ACTION":
                returnAction = new ChangeButtonVisualsAction();
                returnAction.fromJsonString(json);
                break;

            // No switch case checks the operating system; platform filtering happens only in the
            // map registrations. A key handled here, such as this macOS hold key, loads on every
            // host.
            case "MAC_KEY_HOLD_ACTION":
                returnAction = new HoldKeyPressMacOsAction();
                returnAction.fromJsonString(json);
                break;

            // Hold and hold-end are separate keys and classes. The factory does not link a hold
            // with its end.
            case "KEY_HOLD_ACTION":
                returnAction = new HoldKeyPressAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_HOLD_END_ACTION":
                returnAction = new HoldKeyPressEndAction();
                returnAction.fromJsonString(json);
                break;

            // The repeat start key has no LOGIC_ prefix while its end key does. Both strings must
            // match exactly, because neither is in the map.
            case "REPEAT_AMOUNT_ACTION":
                returnAction = new LogicRepeatAmountAction();
                returnAction.fromJsonString(json);
                break;

            case "LOGIC_REPEAT_AMOUNT_END_ACTION":
                returnAction = new LogicRepeatAmountEndAction();
                returnAction.fromJsonString(json);
                break;

            // KEY_PRESS_ACTION and KEY_PRESS_ACTION_V2 build different classes, and each key loads
            // only its own.
            case "KEY_PRESS_ACTION":
                returnAction = new KeyPressAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_PRESS_ACTION_V2":
                returnAction = new KeyPressActionV2();
                returnAction.fromJsonString(json);
                break;

            case "KEY_MOUSE_CLICK_ACTION":
                returnAction = new MouseClickAction();
                returnAction.fromJsonString(json);
                break;

            // The KEY_APPLE_ cases build their classes on any OS, because the switch does no
            // platform check.
            case "KEY_APPLE_SPECIAL":
                returnAction = new AppleAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_APPLE_TEXT_TO_SPEECH_SPECIAL":
                returnAction = new AppleTextToSpeechAction();
                returnAction.fromJsonString(json);
                break;

            // The KEY_WINDOWS_SPECIAL_ cases are likewise built on any host; the switch only
            // chooses the class.
            case "KEY_WINDOWS_SPECIAL_SHUTDOWN":
                returnAction = new WinShutdownAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_WINDOWS_SPECIAL_LOCK":
                returnAction = new WinLockComputerAction();
                returnAction.fromJsonString(json);
                break;

            // The text writing key builds WriteTextAction with no platform condition.
            case "KEY_TEXT_WRITE":
                returnAction = new WriteTextAction();
                returnAction.fromJsonString(json);
                break;

            // COMMENT_ACTION is built and loaded like any other case. The factory treats it as an
            // ordinary action.
            case "COMMENT_ACTION":
                returnAction = new CommentAction();
                returnAction.fromJsonString(json);
                break;

            // The five HTTP_ method keys each build a separate class. All are switch-only, so the
            // spelling must match exactly.
            case "HTTP_GET_ACTION":
                returnAction = new HttpGetAction();
                returnAction.fromJsonString(json);
                break;

            case "HTTP_POST_ACTION":
                returnAction = new HttpPostAction();
                returnAction.fromJsonString(json);
                break;
            case "HTTP_PUT_ACTION":
                returnAction = new HttpPutAction();
                returnAction.fromJsonString(json);
                break;

            case "HTTP_DELETE_ACTION":
                returnAction = new HttpDeleteAction();
                returnAction.fromJsonString(json);
                break;

            case "HTTP_PATCH_ACTION":
                returnAction = new HttpPatchAction();
                returnAction.fromJsonString(json);
                break;

            // GOTO_PAGE_ACTION builds GoToPageAction directly. The on-device variant goes through
            // the map instead.
            case "GOTO_PAGE_ACTION":
                returnAction = new GoToPageAction();
                returnAction.fromJsonString(json);
                break;

            case "OPEN_URL_ACTION":
                returnAction = new OpenUrlAction();
                returnAction.fromJsonString(json);
                break;

            // These cases build the custom state classes. Their keys are fixed strings here, not
            // TYPE constants.
            case "INCREMENT_CUSTOM_STATE_ACTION":
                returnAction = new LogicIncrementCustomState();
                returnAction.fromJsonString(json);
                break;

            case "RANDOM_CUSTOM_STATE_ACTION":
                returnAction = new LogicRandomizeCustomState();
                returnAction.fromJsonString(json);
                break;

            // SET_CUSTOM_STATE_ACTION builds LogicSetValueAction, a different class from the
            // multiline variant that the map holds under its TYPE constant.
            case "SET_CUSTOM_STATE_ACTION":
                returnAction = new LogicSetValueAction();
                returnAction.fromJsonString(json);
                break;

            // The two button state keys build two classes, one for another button and one for the
            // current button.
            case "LOGIC_SET_OTHER_BUTTON_STATE_ACTION":
                returnAction = new LogicSetOtherButtonState();
                returnAction.fromJsonString(json);
                break;

            case "LOGIC_SET_BUTTON_STATE_ACTION":
                returnAction = new LogicSetButtonState();
                returnAction.fromJsonString(json);
                break;

            // LOGIC_IF_ACTION, LOGIC_ELSE_ACTION and LOGIC_IF_END_ACTION each give an independent
            // object. The factory does not check that an if has a matching end, so that structure
            // is left to the code that runs the list.
            case "LOGIC_IF_ACTION":
                returnAction = new LogicIfAction();
                returnAction.fromJsonString(json);
                break;

            case "LOGIC_IF_END_ACTION":
                returnAction = new LogicEndIfAction();
                returnAction.fromJsonString(json);
                break;

            case "LOGIC_ELSE_ACTION":
                returnAction = new LogicElseAction();
                returnAction.fromJsonString(json);
                break;

            // The stop-execution key builds its class like any action. Any effect on the running
            // list comes from that class, not from this factory.
            case "LOGIC_STOP_BUTTON_EXECUTION":
                returnAction = new LogicStopButtonExecution();
                returnAction.fromJsonString(json);
                break;

            case "LOGIC_TOGGLE_BUTTON_STATE_ACTION":
                returnAction = new LogicToggleStateButtonAction();
                returnAction.fromJsonString(json);
                break;

            // TIMER_ACTION builds TimerAction directly, apart from the named timer keys in the
            // map.
            case "TIMER_ACTION":
                returnAction = new TimerAction();
                returnAction.fromJsonString(json);
                break;

            // The XSPLIT_ recording, streaming, scene and source keys are switch cases. Their mute
            // and volume counterparts are in the map.
            case "XSPLIT_START_RECORDING_ACTION":
                returnAction = new XSplitRecordingAction();
                returnAction.fromJsonString(json);
                break;

            case "XSPLIT_STREAMING_ACTION":
                returnAction = new XSplitStreamingAction();
                returnAction.fromJsonString(json);
                break;

            case "XSPLIT_SCENE_SELECTION_ACTION":
                returnAction = new XSplitSceneSelectionAction();
                returnAction.fromJsonString(json);
                break;

            case "XSPLIT_SOURCE_SELECTION_ACTION":
                returnAction = new XSplitSourceToggleAction();
                returnAction.fromJsonString(json);
                break;
            // The test key builds XSplitTestAction like any other case.
            case "XSPLIT_TEST_ACTION":
                returnAction = new XSplitTestAction();
                returnAction.fromJsonString(json);
                break;

            // The enable key keeps the studio mode type left by the constructor and
            // fromJsonString. The disable key below uses the same class and forces type 2.
            case "SLOBS_ENABLE_STUDIOMODE_ACTION":
                returnAction = new SlobsSetStudioModeAction();
                returnAction.fromJsonString(json);
                break;

            // One class serves three streaming keys. The start key keeps the loaded type, stop
            // forces 2 and toggle forces 3, and only that value tells the three apart.
            case "SLOBS_START_STREAMING_ACTION":
                returnAction = new SlobsSetStreamingAction();
                returnAction.fromJsonString(json);
                break;

            // The setter runs after fromJsonString, so the forced value 2 stands whatever the JSON
            // held. Example: SLOBS_STOP_STREAMING_ACTION builds SlobsSetStreamingAction, loads it,
            // then setRecordingType(2) replaces any type the load set.
            case "SLOBS_STOP_STREAMING_ACTION":
                returnAction = new SlobsSetStreamingAction();
                returnAction.fromJsonString(json);
                ((SlobsSetStreamingAction) returnAction).setRecordingType(2);
                break;

            // The toggle key forces 3 on the same class, again after loading so that the JSON
            // cannot change it.
            case "SLOBS_TOGGLE_STREAMING_ACTION":
                returnAction = new SlobsSetStreamingAction();
                returnAction.fromJsonString(json);
                ((SlobsSetStreamingAction) returnAction).setRecordingType(3);
                break;

            // The recording keys follow the streaming pattern. Start keeps the loaded type, and
            // stop and toggle force 2 and 3 after fromJsonString.
            case "SLOBS_START_RECORDING_ACTION":
                returnAction = new SlobsRecordingAction();
                returnAction.fromJsonString(json);
                break;

            // The stop key forces recording type 2 once the JSON is loaded.
            case "SLOBS_STOP_RECORDING_ACTION":
                returnAction = new SlobsRecordingAction();
                returnAction.fromJsonString(json);
                ((SlobsRecordingAction) returnAction).setRecordingType(2);
                break;

            case "SLOBS_TOGGLE_RECORDING_ACTION":
                returnAction = new SlobsRecordingAction();
                returnAction.fromJsonString(json);
                ((SlobsRecordingAction) returnAction).setRecordingType(3);
                break;

            // The disable key forces studio mode type 2 after loading. The enable key above leaves
            // the type as loaded.
            case "SLOBS_DISABLE_STUDIOMODE_ACTION":
                returnAction = new SlobsSetStudioModeAction();
                returnAction.fromJsonString(json);
                ((SlobsSetStudioModeAction) returnAction).setStudioModeType(2);
                break;

            // Scene selection, mute toggle and source toggle each have their own class and no
            // forced value.
            case "SLOBS_SCENE_SELECTION_ACTION":
                returnAction = new SlobsSceneSelectionAction();
                returnAction.fromJsonString(json);
                break;

            case "SLOBS_TOGGLE_SOURCE_MUTE_ACTION":
                returnAction = new SlobsToggleMuteVolumeAction();
                returnAction.fromJsonString(json);
                break;

            case "SLOBS_SOURCE_SELECTION_ACTION":
                returnAction = new SlobsSourceToggleAction();
                returnAction.fromJsonString(json);
                break;

            // The replay buffer keys share one class. Start keeps the loaded type, stop forces 2
            // and save forces 3, each set after fromJsonString.
            case "SLOBS_START_REPLAY_BUFFER_ACTION":
                returnAction = new SlobsReplayBufferAction();
                returnAction.fromJsonString(json);
                break;

            // Stop forces replay buffer type 2 after loading, in the same way as the recording and
            // streaming cases.
            case "SLOBS_STOP_REPLAY_BUFFER_ACTION":
                returnAction = new SlobsReplayBufferAction();
                returnAction.fromJsonString(json);
                ((SlobsReplayBufferAction) returnAction).setReplayBufferType(2);
                break;

            case "SLOBS_SAVE_REPLAY_BUFFER_ACTION":
                returnAction = new SlobsReplayBufferAction();
                returnAction.fromJsonString(json);
                ((SlobsReplayBufferAction) returnAction).setReplayBufferType(3);
                break;

            // The studio mode transition and scene collection keys build their classes with no
            // forced values.
            case "SLOBS_EXECUTE_STUDIO_MODE_TRANSITION":
                returnAction = new SlobsExecuteStudioModeTransition();
                returnAction.fromJsonString(json);
                break;

            case "SLOBS_SCENE_COLLECTION_ACTION":
                returnAction = new SlobsSetSceneCollectionAction();
                returnAction.fromJsonString(json);
                break;

            // OPEN_FILE_ACTION is switch-only. OPEN_FOLDER_ACTION below is both here and in the
            // map.
            case "OPEN_FILE_ACTION":
                returnAction = new OpenFileAction();
                returnAction.fromJsonString(json);
                break;

            // An exact match is built here, and the map entry of the same name is never reached
            // for this spelling.
            case "OPEN_FOLDER_ACTION":
                returnAction = new OpenFolderAction();
                returnAction.fromJsonString(json);
                break;

            case "START_APPLICATION_ACTION":
                returnAction = new StartApplicationAction();
                returnAction.fromJsonString(json);
                break;

            // Built here on any OS for the exact spelling, even though the map registers this key
            // only on Windows.
            case "RUN_POWERSHELL_SCRIPT_ACTION":
                returnAction = new RunPowershellScriptAction();
                returnAction.fromJsonString(json);
                break;

            // The file if and file end keys give independent objects, like the logic if cases, and
            // are not paired here.
            case "IF_FILE_ACTION":
                returnAction = new IfFileAction();
                returnAction.fromJsonString(json);
                break;

            // FILE_CONTENT_TO_STATE builds FileContentsToStateAction. Key and class name differ,
            // and they are linked only here.
            case "FILE_CONTENT_TO_STATE":
                returnAction = new FileContentsToStateAction();
                returnAction.fromJsonString(json);
                break;

            case "IF_FILE_END_ACTION":
                returnAction = new EndIfFileAction();
                returnAction.fromJsonString(json);
                break;

            // Write and append are separate keys with separate classes.
            case "WRITE_TO_FILE":
                returnAction = new WriteToFileAction();
                returnAction.fromJsonString(json);
                break;

            case "APPEND_TO_FILE":
                returnAction = new AppendToFileAction();
                returnAction.fromJsonString(json);
                break;

            // PLAY_AUDIO_ACTION is built on any host. The advanced audio keys in the map are
            // Windows-only.
            case "PLAY_AUDIO_ACTION":
                returnAction = new PlayAudioFileAction();
                returnAction.fromJsonString(json);
                break;

            // Built on any OS for the exact spelling, while the map entry of the same key exists
            // only on Windows.
            case "SET_WINDOWS_SOURCE_VOLUME_ACTION":
                returnAction = new SetVolumeWindowsAudioSourceAction();
                returnAction.fromJsonString(json);
                break;

            // The increment variant is switch-only and has no OS check.
            case "INC_WINDOWS_SOURCE_VOLUME_ACTION":
                returnAction = new IncVolumeWindowsAudioSourceAction();
                returnAction.fromJsonString(json);
                break;
            // OBS scene, profile, preview and transition keys each load one class directly, with
            // no forced value.
            case "OBS_SCENE_SELECTION_ACTION":
                returnAction = new ObsSceneSelectionAction();
                returnAction.fromJsonString(json);
                break;
            case "OBS_PROFILE_SELECTION_ACTION":
                returnAction = new ObsSetProfileAction();
                returnAction.fromJsonString(json);
                break;
            case "OBS_SET_PREVIEW_SCENE_ACTION":
                returnAction = new ObsSetPreviewSceneAction();
                returnAction.fromJsonString(json);
                break;
            case "OBS_SET_TRANSITION_ACTION":
                returnAction = new ObsSetTransitionAction();
                returnAction.fromJsonString(json);
                break;
            // Three keys share ObsSourceVisibilityAction. SELECTION keeps the loaded visibility
            // type, while SHOW forces 1 and HIDE forces 2 after fromJsonString.
            case "OBS_SOURCE_SELECTION_ACTION":
                returnAction = new ObsSourceVisibilityAction();
                returnAction.fromJsonString(json);
                break;

            // The SHOW key sets visibility type 1 after loading, so the JSON cannot change it.
            case "OBS_SOURCE_SHOW_ACTION":
                returnAction = new ObsSourceVisibilityAction();
                returnAction.fromJsonString(json);
                ((ObsSourceVisibilityAction) returnAction).setSourceVisibilityType(1);
                break;

            case "OBS_SOURCE_HIDE_ACTION":
                returnAction = new ObsSourceVisibilityAction();
                returnAction.fromJsonString(json);
                ((ObsSourceVisibilityAction) returnAction).setSourceVisibilityType(2);
                break;

            // An event key handled in the switch, built and returned as a BaseAction like the
            // actions around it.
            case "OBS_SOURCE_FILTER_EVENT":
                returnAction = new OnObsSourceFilterVisibilityEvent();
                returnAction.fromJsonString(json);
                break;

            // OBS_SOURCE_MUTE_ACTION forces state 1 and the UNMUTE key forces 2, both after
            // loading. OBS_SOURCE_MUTE_ACTION is a different key from
            // OBS_TOGGLE_SOURCE_MUTE_ACTION further down.
            case "OBS_SOURCE_MUTE_ACTION":
                returnAction = new ObsToggleMuteVolumeAction();
                returnAction.fromJsonString(json);
                ((ObsToggleMuteVolumeAction) returnAction).setState(1);
                break;
            case "OBS_SOURCE_UNMUTE_ACTION":
                returnAction = new ObsToggleMuteVolumeAction();
                returnAction.fromJsonString(json);
                ((ObsToggleMuteVolumeAction) returnAction).setState(2);
                break;

            // The scene filter event and the scene filter action are separate keys with separate
            // classes.
            case "OBS_SCENE_FILTER_EVENT":
                returnAction = new OnObsSceneFilterVisibilityEvent();
                returnAction.fromJsonString(json);
                break;
            case "OBS_SET_SCENE_FILTER_ACTION":
                returnAction = new ObsSetSceneFilterVisibility();
                returnAction.fromJsonString(json);
                break;

            case "OBS_SET_SOURCE_FILTER_ACTION":
                returnAction = new ObsSetSourceFilterVisibility();
                returnAction.fromJsonString(json);
                break;

            // Start streaming keeps the loaded type; the stop key forces 2 on the same class after
            // loading.
            case "OBS_START_STREAMING_ACTION":
                returnAction = new ObsStartStreamingAction();
                returnAction.fromJsonString(json);
                break;

            case "OBS_STOP_STREAMING_ACTION":
                returnAction = new ObsStartStreamingAction();
                returnAction.fromJsonString(json);
                ((ObsStartStreamingAction) returnAction).setStreamingType(2);
                break;
            // Five keys share ObsRecordingAction. Start keeps the loaded type, and stop, toggle,
            // pause and resume force 2, 3, 4 and 5 once the JSON is loaded.
            case "OBS_START_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(json);
                break;
            // Example: OBS_PAUSE_RECORDING_ACTION builds ObsRecordingAction, loads the text, then
            // setRecordingType(4) replaces whatever type the load left.
            case "OBS_PAUSE_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(json);
                ((ObsRecordingAction) returnAction).setRecordingType(4);
                break;
            case "OBS_STOP_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(json);
                ((ObsRecordingAction) returnAction).setRecordingType(2);
                break;
            case "OBS_TOGGLE_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(json);
                ((ObsRecordingAction) returnAction).setRecordingType(3);
                break;

            case "OBS_RESUME_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(json);
                ((ObsRecordingAction) returnAction).setRecordingType(5);
                break;
            // The enable key keeps the loaded studio mode type, while disable and toggle set 2 and
            // 3 on the same class.
            case "OBS_ENABLE_STUDIO_MODE_ACTION":
                returnAction = new ObsStudioModeAction();
                returnAction.fromJsonString(json);
                break;
            case "OBS_DISABLE_STUDIO_MODE_ACTION":
                returnAction = new ObsStudioModeAction();
                returnAction.fromJsonString(json);
                ((ObsStudioModeAction) returnAction).setStudioModeType(2);
                break;
            case "OBS_TOGGLE_STUDIO_MODE_ACTION":
                returnAction = new ObsStudioModeAction();
                returnAction.fromJsonString(json);
                ((ObsStudioModeAction) returnAction).setStudioModeType(3);
                break;
            // The toggle key keeps the class default state, while the MUTE and UNMUTE keys above
            // force 1 and 2.
            case "OBS_TOGGLE_SOURCE_MUTE_ACTION":
                returnAction = new ObsToggleMuteVolumeAction();
                returnAction.fromJsonString(json);
                break;
            // The replay buffer keys share one class. Start keeps the default, and stop, toggle
            // and save set 2, 3 and 4. These numbers belong to this class; the Slobs replay buffer
            // save case uses 3, so equal names do not mean equal values.
            case "OBS_START_REPLAY_BUFFER_ACTION":
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(json);
                break;
            case "OBS_STOP_REPLAY_BUFFER_ACTION":
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(json);
                ((ObsReplayBufferAction) returnAction).setReplayBufferType(2);
                break;

            case "OBS_TOGGLE_REPLAY_BUFFER_ACTION":
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(json);
                ((ObsReplayBufferAction) returnAction).setReplayBufferType(3);
                break;
            // Save sets replay buffer type 4 on this class.
            case "OBS_SAVE_REPLAY_BUFFER_ACTION":
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(json);
                ((ObsReplayBufferAction) returnAction).setReplayBufferType(4);
                break;
            // Increase, decrease and set volume are three separate classes, and none forces a
            // value.
            case "OBS_INCREASE_SOURCE_VOLUME_ACTION":
                returnAction = new ObsIncreaseVolumeAction();
                returnAction.fromJsonString(json);
                break;
            case "OBS_DECREASE_SOURCE_VOLUME_ACTION":
                returnAction = new ObsDecreaseVolumeSourceAction();
                returnAction.fromJsonString(json);
                break;
            case "OBS_SET_SOURCE_VOLUME_ACTION":
                returnAction = new ObsSetVolumeSourceAction();
                returnAction.fromJsonString(json);
                break;

            // This key builds ObsSetSceneCollectionAction. Key and class name differ, and they are
            // tied together only by this case.
            case "OBS_SET_SCENE_SELECTION_ACTION":
                returnAction = new ObsSetSceneCollectionAction();
                returnAction.fromJsonString(json);
                break;
            // An OBS_ key that builds StopAudioAction from the media package. The factory only
            // maps the string to a class.
            case "OBS_STOP_AUDIO_ACTION":
                returnAction = new StopAudioAction();
                returnAction.fromJsonString(json);
                break;
            // Transition-to-program loads directly, with no forced value.
            case "OBS_TRANSITION_TO_PROGRAM_ACTION":
                returnAction = new ObsTransitionToProgramAction();
                returnAction.fromJsonString(json);
                break;

            // The KEY_TWITCH_ keys are all switch cases, so only exact spellings resolve.
            case "KEY_TWITCH_CHAT":
                returnAction = new TwitchSendChatMessageAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_TWITCH_SET_STATUS":
                returnAction = new TwitchSetStreamStatusAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_TWITCH_SET_GAME_NAME":
                returnAction = new TwitchSetStreamGameNameAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_TWITCH_SET_MARKER":
                returnAction = new TwitchSetMarkerAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_TWITCH_CREATE_CLIP":
                returnAction = new TwitchCreateClipAction();
                returnAction.fromJsonString(json);
                break;

            // The subscriber-only ON key loads its class normally. The OFF key below builds the
            // same class and calls setOn(false).
            case "KEY_TWITCH_CHAT_SUBSCRIBERS_ON":
                returnAction = new TwitchChatSubscribersOn();
                returnAction.fromJsonString(json);
                break;

            // The OFF variant is told apart from ON only by setOn(false), since both keys build
            // TwitchChatSubscribersOn.
            case "KEY_TWITCH_CHAT_SUBSCRIBERS_OFF":
                returnAction = new TwitchChatSubscribersOn();
                returnAction.fromJsonString(json);
                ((TwitchChatSubscribersOn) returnAction).setOn(false);
                break;

            case "KEY_TWITCH_CHAT_SLOW_ON":
                returnAction = new TwitchSlowChatOn();
                returnAction.fromJsonString(json);
                break;

            // Here setValue(-1) runs before fromJsonString, the reverse of the Slobs and OBS
            // cases. If loading assigns the same field, the JSON value replaces -1.
            case "KEY_TWITCH_CHAT_SLOW_OFF":
                returnAction = new TwitchSlowChatOn();
                ((TwitchSlowChatOn) returnAction).setValue(-1);
                returnAction.fromJsonString(json);
                break;

            case "KEY_TWITCH_CHAT_FOLLOWERS_ON":
                returnAction = new TwitchFollowersOnlyModeOn();
                returnAction.fromJsonString(json);
                break;

            // Same order as the slow-mode OFF case: -1 is set first, then the JSON is loaded on
            // top of it.
            case "KEY_TWITCH_CHAT_FOLLOWERS_OFF":
                returnAction = new TwitchFollowersOnlyModeOn();
                ((TwitchFollowersOnlyModeOn) returnAction).setValue(-1);
                returnAction.fromJsonString(json);
                break;

            case "KEY_TWITCH_CHAT_EMOTE_ON":
                returnAction = new TwitchEmoteOnlyModeOn();
                returnAction.fromJsonString(json);
                break;

            // setOn(false) comes before fromJsonString here, so a loaded value for the same field
            // would take precedence.
            case "KEY_TWITCH_CHAT_EMOTE_OFF":
                returnAction = new TwitchEmoteOnlyModeOn();
                ((TwitchEmoteOnlyModeOn) returnAction).setOn(false);
                returnAction.fromJsonString(json);
                break;

            // Clearing chat and starting an advertisement are plain cases with no forced values.
            case "KEY_TWITCH_CLEAR_CHAT":
                returnAction = new TwitchClearChatAction();
                returnAction.fromJsonString(json);
                break;
            case "KEY_TWITCH_START_ADVERTISEMENT":
                returnAction = new TwitchStartAdertisementAction();
                returnAction.fromJsonString(json);
                break;

            // The two KEY_TWITTER_ keys each load their own class from the twitter package.
            case "KEY_TWITTER_TWEET":
                returnAction = new TwitterTweetAction();
                returnAction.fromJsonString(json);
                break;

            case "KEY_TWITTER_SET_PROFILE_NAME":
                returnAction = new TwitterSetProfileNameAction();
                returnAction.fromJsonString(json);
                break;

            // DELETE_FILE is switch-only, unlike the other file operations, which are in the map
            // under TYPE constants.
            case "DELETE_FILE":
                returnAction = new DeleteFileAction();
                returnAction.fromJsonString(json);
                break;

            // The HUE_LIGHT_ keys here are switch cases, while brightness setting, raw color and
            // state storing are map entries; the two sets do not share keys.
            case "HUE_LIGHT_ON_OFF_ACTION":
                returnAction = new HueLightOnOffAction();
                returnAction.fromJsonString(json);
                break;

            case "HUE_LIGHT_EFFECT_ACTION":
                returnAction = new HueSetEffectAction();
                returnAction.fromJsonString(json);
                break;

            case "HUE_LIGHT_CHANGE_BRIGHTNESS_ACTION":
                returnAction = new HueChangeBrightnessAction();
                returnAction.fromJsonString(json);
                break;

            case "HUE_LIGHT_CHANGE_COLOR_TEMP_ACTION":
                returnAction = new HueChangeColorTemperatureAction();
                returnAction.fromJsonString(json);
                break;

            case "HUE_LIGHT_ALERT_ACTION":
                returnAction = new HueSetAlertAction();
                returnAction.fromJsonString(json);
                break;

            // HUE_LIGHT_SET_COLOR_TEMP_ACTION and HUE_LIGHT_CHANGE_COLOR_TEMP_ACTION build two
            // different classes.
            case "HUE_LIGHT_SET_COLOR_TEMP_ACTION":
                returnAction = new HueSetColorTemperatureAction();
                returnAction.fromJsonString(json);
                break;

            case "HUE_LIGHT_SCENE_ACTION":
                returnAction = new HueSetSceneAction();
                returnAction.fromJsonString(json);
                break;

            case "HUE_LIGHT_COLOR_ACTION":
                returnAction = new HueLightSetColorAction();
                returnAction.fromJsonString(json);
                break;

            // ON_TWITCH_NEW_SUB_EVENT builds OnNewSubscriberEvent. The V2 subscriber event is a
            // separate map entry under its own TYPE.
            case "ON_TWITCH_NEW_SUB_EVENT":
                returnAction = new OnNewSubscriberEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_TWITCH_NEW_HOST_EVENT":
                returnAction = new OnTwitchHostEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_TWITCH_NEW_RAID_EVENT":
                returnAction = new OnTwitchRaidEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_TWITCH_BITS_EVENT":
                returnAction = new OnNewTwitchBitsEvent();
                returnAction.fromJsonString(json);
                break;

            // The chat message and point redeem events are switch-only and are built like any
            // action.
            case "ON_TWITCH_CHAT_MESSAGE_EVENT":
                returnAction = new OnNewTwitchChatMessageEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT":
                returnAction = new OnNewChannelPointRedeemEvent();
                returnAction.fromJsonString(json);
                break;

            // The key starts with ON_ but builds an action class. The factory does not look at the
            // prefix, only at the whole string.
            case "ON_SOURCE_OUTPUT_TO_FILE":
                returnAction = new ObsTakeSourceScreenshotToFileAction();
                returnAction.fromJsonString(json);
                break;

            // The state and button state events are built here, alongside the XSplit scene and
            // streaming events that follow.
            case "ON_STATE_CHANGE":
                returnAction = new OnStateChangeEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_BUTTON_STATE_CHANGE":
                returnAction = new OnButtonChangeEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_XSPLIT_SCENE_CHANGE":
                returnAction = new XSplitOnSceneChangeEvent();
                returnAction.fromJsonString(json);
                break;

            case "XSPLIT_STREAMING_EVENT":
                returnAction = new XSplitOnStreamingStateChangeEvent();
                returnAction.fromJsonString(json);
                break;

            // The state awareness event loads like the other events; the factory adds no
            // event-specific handling.
            case "ON_STATE_AWARENESS_CHANGE":
                returnAction = new OnStateAwarenessChangedEvent();
                returnAction.fromJsonString(json);
                break;

            // AUTO_UPDATE_EVENT builds AutoUpdaterEvent, which is also switch-only.
            case "AUTO_UPDATE_EVENT":
                returnAction = new AutoUpdaterEvent();
                returnAction.fromJsonString(json);
                break;

            // The OBS CPU, visibility, mute and source icon events are switch cases. The other OBS
            // events are in the map.
            case "ON_OBS_CPU_TO_TEXT":
                returnAction = new OnObsCPUToTextEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_OBS_SOURCE_VISIBILITY":
                returnAction = new OnObsSourceVisibilityEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_OBS_SOURCE_MUTED":
                returnAction = new OnObsSourceMutedEvent();
                returnAction.fromJsonString(json);
                break;

            case "ON_SOURCE_OUTPUT_TO_ICON":
                returnAction = new OnSourceOutputToIconEvent();
                returnAction.fromJsonString(json);
                break;

            // The two Slobs change events are switch-only and need an exact spelling.
            case "ON_SLOBS_SCENE_CHANGE":
                returnAction = new OnSlobsSceneSelected();
                returnAction.fromJsonString(json);
                break;

            case "ON_SLOBS_SCENE_COLLECTION_CHANGE":
                returnAction = new OnSlobsSceneCollectionSelected();
                returnAction.fromJsonString(json);
                break;

            // An exact match builds the clipboard class here, while the map entry of the same key
            // covers other letter cases.
            case "COPY_FILE_CLIPBOARD":
                returnAction = new CopyFileToClipboardAction();
                returnAction.fromJsonString(json);
                break;

            // The template execution key loads ExecuteFlowTemplateAction directly.
            case "EXECUTE_TEMPLATE_ACTION":
                returnAction = new ExecuteFlowTemplateAction();
                returnAction.fromJsonString(json);
                break;

            // PLUGIN_ACTION and PLUGIN_EVENT each map to one class for every JSON carrying that
            // key. Everything else that sets one such entry apart is left to fromJsonString.
            case "PLUGIN_ACTION":
                returnAction = new PluginAction();
                returnAction.fromJsonString(json);
                break;

            case "PLUGIN_EVENT":
                returnAction = new PluginEvent();
                returnAction.fromJsonString(json);
                break;

            // The plugin visuals key builds a visual class that is not in the map.
            case "PLUGIN_VISUALS_CHANGE":
                returnAction = new PluginVisualsChangeAction();
                returnAction.fromJsonString(json);
                break;

            // The last named case. Any key not listed above falls to the default.
            case "ON_FILE_CHANGE":
                returnAction = new OnFileChangesEvent();
                returnAction.fromJsonString(json);
                break;

            // Catches every key not handled above, including the empty type from a null json.
            // ErrorAction is built without fromJsonString and serves as the marker that sends the
            // call into the map scan below.
            default:
                returnAction = new ErrorAction();
        }

        // Unknown types fall back to the registered map, matched case-insensitively
        if (returnAction instanceof ErrorAction) {

            // A linear scan over every entry, since a case-insensitive match cannot use the map's
            // hashed lookup. Each call costs time in proportion to the number of registered types.
            // The raw Map.Entry type makes getKey and getValue return Object, hence the casts.
            for (Map.Entry pair : actions.entrySet()) {
                // The first key equal to type ignoring case, in registration order, is tried
                // first. If two keys differ only in letter case, the earlier one wins as long as
                // it builds.
                if (((String) pair.getKey()).equalsIgnoreCase(type)) {
                    // Any failure while building or loading is caught and printed, and the scan
                    // moves on. Examples are a missing public no-argument constructor, a class
                    // outside BaseAction, or an exception from fromJsonString. If no later key
                    // matches, the ErrorAction from the switch is returned.
                    try {
                        Class<?> cls = (Class<?>) pair.getValue();
                        // getConstructor finds only a public constructor that takes no arguments.
                        // A registered class without one throws NoSuchMethodException and can
                        // never load through this path.
                        Constructor<?> constructor = cls.getConstructor();
                        // The map's values are typed Class<?>, so nothing checks them when they
                        // are put. A class outside the BaseAction hierarchy fails here with
                        // ClassCastException.
                        BaseAction action = (BaseAction) constructor.newInstance();
                        // The new instance loads the same full text the switch cases pass, so
                        // map-built and switch-built objects are filled in the same way.
                        action.fromJsonString(json);

                        // Returns at once, so no further entries are examined after one builds
                        // successfully.
                        return action;
                    } catch (Exception e) {
                        // The trace goes to standard error. Unless a later key matches, the caller
                        // learns of the failure only by getting ErrorAction back.
                        e.printStackTrace();
                    }

                }
            }
        }

        // Either the switch-built instance or ErrorAction when neither route produced a class.
        // Exceptions from parsing KEY_TYPE leave the method before this point.
        return returnAction;
    }
}
