/*
 * Defines the text protocol for XSplit commands, keeps one shared cache of known scenes, and
 * relays audio settings as PubSub messages. Each outgoing command is an action code, the "(TP)"
 * separator and a value, built by the static create methods. Callers refill the scene cache by
 * calling clearScenes and then addScene once per scene, which keeps the scene and name lists in
 * step. A usage flag is loaded from preferences and saved the first time it turns on.
 * loadDynamicVars publishes the XSplit recording and streaming states as global variables.
 */
package app.integrations.xsplit;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.xsplit.msg.XSplitSetNoiseSuppressionMsg;
import app.integrations.xsplit.msg.XSplitSetSilenceDetectionMsg;
import app.integrations.xsplit.msg.XSplitSetVolumeDefaultMicMsg;
import app.integrations.xsplit.msg.XSplitSetVolumeDefaultSpeakerMsg;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class XSplitApi {

	private static volatile XSplitApi instance;

	/**
	 * Creates the instance on first call and returns the same one after that. The second null
	 * check inside the lock stops two threads that both saw null from each building an instance.
	 */
	public static XSplitApi get() {
		if (instance == null) {
			synchronized (XSplitApi.class) {
				if (instance == null) {
					instance = new XSplitApi();
				}
			}
		}
		return instance;
	}

	private XSplitApi() {

	}

	/**
	 * The parentheses are escaped because this value is meant for regex-based splitting, where a
	 * bare "(" would open a group.
	 */
	public static final String MESSAGE_SPLITTER_REGEX = "\\(tp\\)";
	public static final String MESSAGE_SPLITTER_STRING = "(TP)";
	public static final String SCENES_MESSAGE_SPLITTER = "\\(tp2\\)";

	/**
	 * Every command starts with one of these codes, so a receiver reads the code before the first
	 * separator to choose the action.
	 */
	public static final String ACTION_TEST = "TP000";
	public static final String ACTION_GET_SCENES = "TP001";
	public static final String ACTION_GET_SOURCES = "TP002";
	public static final String ACTION_GET_CURRENT_SCENE = "TP003";

	public static final String ACTION_SET_ACTIVE_SCENE = "TP020";
	public static final String ACTION_SET_ACTIVE_SOURCE = "TP040";

	public static final String ACTION_TOGGLE_MUTE_MIC = "TP100";
	public static final String ACTION_TOGGLE_MUTE_SPEAKER = "TP101";
	public static final String ACTION_SET_VOLUME_SPEAKER = "TP102";
	public static final String ACTION_SET_VOLUME_MIC = "TP103";

	public static final String ACTION_START_BROADCASTING = "TP200";
	public static final String ACTION_STOP_BROADCASTING = "TP201";

	public static final String ACTION_RECORDING = "TP300";
	public static final String ACTION_PUSH_TO_LIVE = "TP400";

	public static final String ACTION_SET_SILENCE_DETECTION = "TP450";
	public static final String ACTION_SET_NOISE_SUPPRESSION = "TP451";

	public static final String BROADCAST_TYPE_LOCAL_RECORDING = "Local Recording";
	public static final String BROADCAST_TYPE_TWITCH = "Twitch";
	public static final String BROADCAST_TYPE_FACEBOOK = "Facebook";
	public static final String BROADCAST_TYPE_YOUTUBE = "YouTube";
	public static final String BROADCAST_TYPE_YOUNOW = "YouNow";
	public static final String BROADCAST_TYPE_RESTREAM = "Restream";
	public static final String BROADCAST_TYPE_PERISCOPE = "Periscope";
	public static final String BROADCAST_TYPE_USTREAM = "Ustream";
	public static final String BROADCAST_TYPE_GOODGAME = "GoodGame";
	public static final String BROADCAST_TYPE_CUSTOM_RTMP = "Custom RTMP";

	public static final String STATE_RECORDING_ON = "Recording";
	public static final String STATE_RECORDING_OFF = "Not Recording";
	public static final String STATE_STREAMING_ON = "Live";
	public static final String STATE_STREAMING_OFF = "Not Live";

	private ArrayList<XSplitScene> xsplitScenes = new ArrayList<>();
	private ArrayList<String> xsplitScenesNames = new ArrayList<>();

	/**
	 * Methods to construct message
	 */

	public final static String createSceneSelectMessage(String scene) {
		// The scene name is appended unchanged, so createSceneSelectMessage("Main") gives
		// "TP020(TP)Main".
		return ACTION_SET_ACTIVE_SCENE + MESSAGE_SPLITTER_STRING + scene;
	}

	public final static String createSourceSelectMessage(String source) {
		return ACTION_SET_ACTIVE_SOURCE + MESSAGE_SPLITTER_STRING + source;
	}

	public static String createStartBroadcastMessage(String what) {
		return ACTION_START_BROADCASTING + MESSAGE_SPLITTER_STRING + what;
	}

	public static String createStopBroadcastMessage(String what) {
		return ACTION_STOP_BROADCASTING + MESSAGE_SPLITTER_STRING + what;
	}

	public static String createRecordingActiontMessage(int val) {
		// The int is appended as decimal text, so createRecordingActiontMessage(1) gives
		// "TP300(TP)1".
		return ACTION_RECORDING + MESSAGE_SPLITTER_STRING + val;
	}

	public static String createSetVolumeMessage(int what) {
		return ACTION_SET_VOLUME_SPEAKER + MESSAGE_SPLITTER_STRING + what;
	}

	public static String createSetVolumeMicMessage(int what) {
		return ACTION_SET_VOLUME_MIC + MESSAGE_SPLITTER_STRING + what;
	}

	public static String createSwitchSilenceDetectionMessage(boolean what) {
		// A boolean goes over the wire as 1 or 0, so true gives "TP450(TP)1".
		int val = what ? 1 : 0;
		return ACTION_SET_SILENCE_DETECTION + MESSAGE_SPLITTER_STRING + val;
	}

	public static String createSwitchNoiseSuppressionMessage(boolean what) {
		int val = what ? 1 : 0;
		return ACTION_SET_NOISE_SUPPRESSION + MESSAGE_SPLITTER_STRING + val;
	}

	/**
	 * Seeded from the saved preference when the class loads. The code here only ever sets it to
	 * true.
	 */
	public static AtomicBoolean isUsed = new AtomicBoolean(Pref.get().isXSplitUsed());

	public static boolean isUsed() {
		return isUsed.get();
	}

	public static void saveIsUsed() {
		// Writes the preference only on the first change from false to true, and later calls do
		// nothing. There is no path here that turns the flag off again.
		if (!isUsed.get()) {
			isUsed.set(true);
			Pref.get().setXSplitUsed(true);
		}
	}

	/**
	 * Clears both lists together so the name at index i always belongs to the scene at index i.
	 */
	public void clearScenes() {
		xsplitScenes.clear();
		xsplitScenesNames.clear();
	}

	/**
	 * Adds the scene and its name in the same call, which keeps the two lists the same length.
	 */
	public void addScene(XSplitScene xsplitScene) {
		xsplitScenes.add(xsplitScene);
		xsplitScenesNames.add(xsplitScene.getName());
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it can break the match with the
	 * names list.
	 */
	public ArrayList<XSplitScene> getXsplitScenes() {
		return xsplitScenes;
	}

	/**
	 * Uses a case-insensitive match and returns the first hit. It returns null when nothing
	 * matches, and also for a null name, because equalsIgnoreCase(null) is false.
	 */
	public XSplitScene getXsplitSceneByName(String name) {
		if (xsplitScenes != null) {
			for (XSplitScene xsplitScene : xsplitScenes) {
				if (xsplitScene.getName().equalsIgnoreCase(name)) {
					return xsplitScene;
				}
			}
		}
		return null;
	}

	public ArrayList<String> getXsplitScenesNames() {
		return xsplitScenesNames;
	}

	public void setVolumeDefaultSpeaker(int volume) {
		// Posts the value to PubSub for a subscriber to handle and sends nothing itself. The three
		// setters below work the same way.
		PubSub.get().post(new XSplitSetVolumeDefaultSpeakerMsg(volume));
	}

	public void setVolumeDefaultMic(int volume) {
		PubSub.get().post(new XSplitSetVolumeDefaultMicMsg(volume));
	}

	public void setSilenceDetection(boolean val) {
		PubSub.get().post(new XSplitSetSilenceDetectionMsg(val));
	}

	public void setNoiseSuppression(boolean val) {
		PubSub.get().post(new XSplitSetNoiseSuppressionMsg(val));
	}

	public static void loadDynamicVars() {
		// The group's title comes from the localized message bundle.
		DynamicGroup xsplitGroup = new DynamicGroup(Messages.getString("ActionCat.xsplit"));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_RECORDING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_TWITCH_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_YOUTUBE_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_RESTREAM_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_FACEBOOK_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_GOODGAME_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_PERISCOPE_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_USTREAM_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_YOUNOW_STREAMING));
		xsplitGroup.add(DynamicVar.fromStateObject(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING));

		// Registers each state variable under the "xsplit" key, one by one, in the order they were
		// added above.
		for (DynamicVar dvar : xsplitGroup.getDynamicVars()) {
			DynamicVarManager.get().addGlobalVarForKey("xsplit", dvar, false);
		}
	}

}
