/*
 * Keeps lists of output and input audio devices, turns device reports into registered states and
 * dynamic-variable groups, and pushes later volume and mute changes to the state manager. Device
 * lists arrive as JSON through parseWindowsAudioSourcesOut and parseWindowsAudioSourcesIn. These
 * must run before the update methods, since updates act only on sources already in sourcesOut or
 * sourcesIn. Volumes arrive as fractions and are stored as percentages, both as connector states
 * (CONNECTOR_ID_* plus a name or direction number) and as state values (STATE_ID_* prefixes plus
 * the device name). One shared instance is reached through get().
 */
package app.core.audio;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.States;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * this class does 3 things
 * - store a list of the audio devices on the computer
 * - register them as dynamic vars
 * - and provide their updated values for connectors
 */
public class WindowsAudioApi {
	
	public static final String CONNECTOR_ID_SOURCE_VOLUME = "connectorWinSourceVolume"; // + source name
	public static final String CONNECTOR_ID_DEFAULT_VOLUME = "connectorWinDefaultVolume"; // output = 0 or input = 1
	
	/**
	 * These prefixes are joined with a device name to form per-device volume state ids, and
	 * updateAudioVolumeBySourceId rebuilds the same ids, so both must use the device name exactly
	 * as parsed.
	 */
	public static final String STATE_ID_AUDIO_OUT = "(Windows Audio Source OUT) - "; // + source name
	public static final String STATE_ID_AUDIO_IN = "(Windows Audio Source IN) - "; // + source name
	
	public static final String STATE_ID_AUDIO_OUT_MAIN_VOLUME = "MainAudioOutVolume";
	public static final String STATE_ID_AUDIO_IN_MAIN_VOLUME = "MainAudioInVolume";
	
	/**
	 * The two prefixes take a device name, while the two DEF ids name the mute state of the
	 * current default device and take no suffix.
	 */
	public static final String STATE_ID_AUDIO_OUT_MUTE_STATE = "(Windows Audio Source OUT isMuted) - ";
	public static final String STATE_ID_AUDIO_IN_MUTE_STATE = "(Windows Audio Source IN isMuted) - ";
	public static final String STATE_ID_AUDIO_OUT_MUTE_STATE_DEF = "(Windows Audio Current OUT Mute State)";
	public static final String STATE_ID_AUDIO_IN_MUTE_STATE_DEF = "(Windows Audio Current IN Mute State)";
	
	/**
	 * Filled by the parse methods, which clear them first; a default device adds an extra entry
	 * whose id is the main-volume state id and whose name is the localized main-volume label.
	 */
	private ArrayList<WindowsAudioSource> sourcesOut = new ArrayList<WindowsAudioSource>();
	private ArrayList<WindowsAudioSource> sourcesIn = new ArrayList<WindowsAudioSource>();
	
	/**
	 * Only stored and read here; nothing in this class acts on the flag.
	 */
	private boolean needsToLazyLoadDynamicVars = false;
	
	/**
	 * Ids of the devices last reported as default; they are set only when a parsed list contains a
	 * default device and otherwise keep their earlier value.
	 */
	private String currentMainAudioOutId = "";
	private String currentMainAudioInId = "";
	
	private static volatile WindowsAudioApi instance;

	/**
	 * Registers the new instance with PubSub as soon as it is built, and the private constructor
	 * makes get() the only way to build it.
	 */
	private WindowsAudioApi() {
		PubSub.get().register(this);
	}

	/**
	 * Creates the instance on first call, checking again inside the class lock so that two threads
	 * passing the first check still build only one.
	 */
	public static WindowsAudioApi get() {
		if (instance == null) {
			synchronized (WindowsAudioApi.class) {
				if (instance == null) {
					instance = new WindowsAudioApi();
				}
			}
		}

		return instance;
	}
	
	/**
	 * Expects a JSON array of objects; entries lacking deviceName or deviceId are skipped, while
	 * vol, isDefaultDevice and ismuted are optional. An unparsable string makes the JSONArray
	 * constructor throw after sourcesOut has already been cleared but before any state is
	 * registered.
	 */
	public void parseWindowsAudioSourcesOut(String jsonString) {
		// Each call builds a fresh tree: a top group holding a volume subgroup and a mute
		// subgroup, published at the end.
		DynamicGroup group = new DynamicGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
		
		DynamicGroup groupVolume = new DynamicGroup(Messages.getString("WindowsAudio.cat_audio_volume"));
		DynamicGroup groupMute = new DynamicGroup(Messages.getString("WindowsAudio.cat_audio_mute_states"));
		
		group.add(groupVolume);
		group.add(groupMute);
		
		sourcesOut.clear();
        JSONArray devices = new JSONArray(jsonString);

        for (int i = 0; i < devices.length(); i++) {
        	JSONObject data = devices.getJSONObject(i);
        	
        	if (data != null && data.has("deviceName") && data.has("deviceId")) {
        		String id = data.getString("deviceId");
        		String name = data.getString("deviceName");
        		
        		WindowsAudioSource source = new WindowsAudioSource(id, name);
        		sourcesOut.add(source);
        		
        		// Fallback percentage used when the report has no vol; a vol of 0.42 gives 42.0
        		// and defValue 42, since the int cast truncates rather than rounds.
        		int defValue = 30;
        		if (data.has("vol")) {
            		double vol = data.getDouble("vol") * 100;

        	    	StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
        	    	
        	    	defValue = (int) vol;
        	    	
               		// For the default device the same percentage also feeds the direction
               		// connector (suffix 0 for output) and the connector named after the
               		// main-volume label, the same keys updateDefaultAudioVolume writes later.
               		if (data.optBoolean("isDefaultDevice", false)) {
               			String stateId = CONNECTOR_ID_DEFAULT_VOLUME + 0;
               			StateAwarenessManager.getInstance().setConnectorState(stateId, vol, true); // default for out!

                    	StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + Messages.getString("AudioStates.Main_audio_output_volume"), vol, true);
               		}
            	}
        		
        		StateInfo stateInfo = new StateInfo(STATE_ID_AUDIO_OUT + source.getName(), source.getName() + " " + Messages.getString("AddPlayAudioActionFrame.label_audio_volume").replace(":", "").trim());
        		stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
    	    	stateInfo.type=1;
    	    	// Spaces are stripped from the name for the script key, so a device named "USB
    	    	// Headset" becomes $AudioOutVolume{USBHeadset}; two names differing only in spaces
    	    	// yield the same key.
    	    	stateInfo.code = "$AudioOutVolume{" + source.getName().replace(" ", "").trim() + "}"; // key for the code part!
    	    	// Registered with "0" and then updated straight away, so the state ends up holding
    	    	// defValue.
    	    	StateAwarenessManager.getInstance().registerState(stateInfo, "0");
    	    	StateAwarenessManager.getInstance().updateState(stateInfo.id, "" + defValue);
    	    	
    	    	groupVolume.add(DynamicVar.fromStateObject(stateInfo));
    	    	
    	    	// The default device also gets the main-volume state, sets currentMainAudioOutId,
    	    	// and appends a source whose id is STATE_ID_AUDIO_OUT_MAIN_VOLUME, so id and name
    	    	// lookups over sourcesOut can return it.
    	    	if (data.optBoolean("isDefaultDevice", false)) {
    	    		StateInfo stateInfoMainAudio = new StateInfo(STATE_ID_AUDIO_OUT_MAIN_VOLUME, Messages.getString("AudioStates.Main_audio_output_volume"));
    	    		stateInfoMainAudio.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
    	    		stateInfoMainAudio.type=1;
    	    		stateInfoMainAudio.code = "$AudioOutVolume{Main}"; // key for the code part!
        	    	StateAwarenessManager.getInstance().registerState(stateInfoMainAudio, "0");
        	    	StateAwarenessManager.getInstance().updateState(stateInfoMainAudio.id, "" + defValue);
        	    	
        	    	groupVolume.add(DynamicVar.fromStateObject(stateInfoMainAudio));
        	    	
        	    	currentMainAudioOutId = id;
        	    	
        	    	sourcesOut.add(new WindowsAudioSource(STATE_ID_AUDIO_OUT_MAIN_VOLUME, Messages.getString("AudioStates.Main_audio_output_volume")));
        	    }
        		
        		/*
        		 * SOUT IS Muted Volume Section
        		 */
        		
        		if (data.has("ismuted")) {
        			boolean isMuted = data.getBoolean("ismuted");
        			
        			String strState = isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED;
        			
        			// The per-device mute state is written here and again after registration
        			// below, so it holds strState either way.
        			StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), strState);

            		// Only the default device writes the shared default mute state; if several
            		// entries are flagged as default, the last one in the array wins.
            		if (data.optBoolean("isDefaultDevice", false)) {
                		StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, strState);
                		
                		stateInfo = new StateInfo(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, Messages.getString("WindowsAudio.label_default_audio_out_mute_state"));
                	    stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
                	    stateInfo.code = "$AudioOutMute{Default}";
                	    stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
                	    StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                	    StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
                	    
                	    groupMute.add(DynamicVar.fromStateObject(stateInfo));
            		}
            		
        			stateInfo = new StateInfo(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"));
            	    stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
            	    stateInfo.code = "$AudioOutMute{" + source.getName().replace(" ", "").trim() + "}";
            	    stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
            	    StateAwarenessManager.getInstance().registerState(stateInfo, "0");
            	    StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
            	    
            	    groupMute.add(DynamicVar.fromStateObject(stateInfo));
        		}
        	}
        }
        
        // Gives the main-volume and default-mute entries priority in their subgroups; the label
        // passed must match the display name used when those states were created.
        groupVolume.sortCollectionWithPriority(Messages.getString("AudioStates.Main_audio_output_volume"));
        groupMute.sortCollectionWithPriority(Messages.getString("WindowsAudio.label_default_audio_out_mute_state"));
    	
    	// Both parse methods publish under the same "audio" key.
    	DynamicVarManager.get().addGlobalGroupForKey("audio", group, true);
	}
	
	/**
	 * Mirrors the output parser for input devices, with direction suffix 1; the input side does
	 * not set the connector named after the main-volume label.
	 */
	public void parseWindowsAudioSourcesIn(String jsonString) {
		DynamicGroup group = new DynamicGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
		
		DynamicGroup groupVolume = new DynamicGroup(Messages.getString("WindowsAudio.cat_audio_volume"));
		DynamicGroup groupMute = new DynamicGroup(Messages.getString("WindowsAudio.cat_audio_mute_states"));
		
		group.add(groupVolume);
		group.add(groupMute);
		
		sourcesIn.clear();
        JSONArray devices = new JSONArray(jsonString);

        for (int i = 0; i < devices.length(); i++) {
        	JSONObject data = devices.getJSONObject(i);
        	
        	if (data != null && data.has("deviceName") && data.has("deviceId")) {
        		String id = data.getString("deviceId");
        		String name = data.getString("deviceName");
        		
        		WindowsAudioSource source = new WindowsAudioSource(id, name);
        		sourcesIn.add(source);
        		
        		int defValue = 30;
        		if (data.has("vol")) {
            		double vol = data.getDouble("vol") * 100;

        	    	StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
        	    	
        	    	defValue = (int) vol;
        	    	
               		if (data.optBoolean("isDefaultDevice", false)) {
               			String stateId = CONNECTOR_ID_DEFAULT_VOLUME + 1;
               			StateAwarenessManager.getInstance().setConnectorState(stateId, vol, true); // default for in!
               		}
            	}
        		
        		StateInfo stateInfo = new StateInfo(STATE_ID_AUDIO_IN + source.getName(), source.getName() + " " + Messages.getString("AddPlayAudioActionFrame.label_audio_volume").replace(":", "").trim());
    	    	stateInfo.type=1;
    	    	stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
    	    	// Same space-stripping rule as for outputs, under $AudioInVolume.
    	    	stateInfo.code = "$AudioInVolume{" + source.getName().replace(" ", "").trim() + "}"; // key for the code part!
            	StateAwarenessManager.getInstance().registerState(stateInfo, "0");
            	StateAwarenessManager.getInstance().updateState(stateInfo.id, "" + defValue);
            	groupVolume.add(DynamicVar.fromStateObject(stateInfo));
            	
            	// As on the output side, the default input adds the main-volume state, records
            	// currentMainAudioInId and appends a source entry with id
            	// STATE_ID_AUDIO_IN_MAIN_VOLUME.
            	if (data.optBoolean("isDefaultDevice", false)) {
            		StateInfo stateInfoMainAudio = new StateInfo(STATE_ID_AUDIO_IN_MAIN_VOLUME, Messages.getString("AudioStates.Main_audio_input_volume"));
            		stateInfoMainAudio.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
            		stateInfoMainAudio.type=1;
            		stateInfoMainAudio.code = "$AudioInVolume{Main}"; // key for the code part!
                	StateAwarenessManager.getInstance().registerState(stateInfoMainAudio, "0");
                	StateAwarenessManager.getInstance().updateState(stateInfoMainAudio.id, "" + defValue);
                	
                	groupVolume.add(DynamicVar.fromStateObject(stateInfoMainAudio));
                	
                	currentMainAudioInId = id;
                	
                	sourcesIn.add(new WindowsAudioSource(STATE_ID_AUDIO_IN_MAIN_VOLUME, Messages.getString("AudioStates.Main_audio_input_volume")));
                }
        		
        		/*
        		 * SIN IS Muted Volume Section
        		 */
        		if (data.has("ismuted")) {
        			boolean isMuted = data.getBoolean("ismuted");
        			
        			String strState = isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED;
        			
        			StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), strState);
        			
            		// The shared default-input mute state is written only for an entry flagged as
            		// default.
            		if (data.optBoolean("isDefaultDevice", false)) {
                		StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, strState);
                		
                		stateInfo = new StateInfo(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, Messages.getString("WindowsAudio.label_default_audio_in_mute_state"));
                	    stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
                	    stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
                	    stateInfo.code = "$AudioInMute{Default}";
                	    StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                	    StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
                	    
                	    groupMute.add(DynamicVar.fromStateObject(stateInfo));
            		}
            		
        			stateInfo = new StateInfo(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"));
            	    stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
            	    stateInfo.code = "$AudioInMute{" + source.getName().replace(" ", "").trim() + "}";
            	    stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
            	    StateAwarenessManager.getInstance().registerState(stateInfo, "0");
            	    StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
            	    
            	    groupMute.add(DynamicVar.fromStateObject(stateInfo));
        		}
        	}
        }
        
        groupVolume.sortCollectionWithPriority(Messages.getString("AudioStates.Main_audio_input_volume"));
        groupMute.sortCollectionWithPriority(Messages.getString("WindowsAudio.label_default_audio_in_mute_state"));
    	
    	DynamicVarManager.get().addGlobalGroupForKey("audio", group, true);
	}
	
	/**
	 * val is a fraction: 0.75 becomes connector value 75.0 and state "75". Outputs are searched
	 * before inputs, the first case-insensitive id match wins, and an unknown id changes nothing.
	 */
	public void updateAudioVolumeBySourceId(String sourceId, double val) {
		for (WindowsAudioSource source : sourcesOut) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
		    	StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
		    	
		    	StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT + source.getName(), "" + (int) (val*100));
				
				return;
			}
		}
		
		for (WindowsAudioSource source : sourcesIn) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
		    	StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
		    	
		    	StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN + source.getName(), "" + (int) (val*100));
				
				return;
			}
		}
	}
	
	/**
	 * type 0 selects the output states and any other value the input states, while the connector
	 * id uses the number as given, so type 2 writes connectorWinDefaultVolume2.
	 */
	public void updateDefaultAudioVolume(int type, double val) {
		StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_DEFAULT_VOLUME + type, val * 100, true);
		
		if (type == 0) {
		    StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MAIN_VOLUME, "" + (int) (val*100));
		    
		    StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + Messages.getString("AudioStates.Main_audio_output_volume"), val * 100, true);
		} else {
		    StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MAIN_VOLUME, "" + (int) (val*100));
		    
		    StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + Messages.getString("AudioStates.Main_audio_input_volume"), val * 100, true);
		}
	}
	
	public ArrayList<WindowsAudioSource> getSourcesOut() {
		return sourcesOut;
	}
	
	public ArrayList<WindowsAudioSource> getSourcesIn() {
		return sourcesIn;
	}
	
	public boolean isNeedToLoadDynamicVars() {
		return needsToLazyLoadDynamicVars;
	}
	
	public void setNeedsToLoadDynamicVars(boolean shouldLoad) {
		this.needsToLazyLoadDynamicVars = shouldLoad;
	}
	
	/**
	 * Same lookup order as the volume update: outputs first, the first id match ends the search,
	 * and unknown ids are ignored.
	 */
	public void updateAudioMuteStateBySourceId(String sourceId, boolean isMuted) {
		for (WindowsAudioSource source : sourcesOut) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
		    	StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
				return;
			}
		}
		
		for (WindowsAudioSource source : sourcesIn) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
		    	StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
				return;
			}
		}
	}
	
	/**
	 * Only the default mute state ids are written; per-device mute states are left as they are.
	 */
	public void updateDefaultAudioMuteState(int type, boolean isMuted) {
		if (type == 0) {
		    StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
		} else {
		    StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
		}
	}
	
	public String getSourceIdMainOutput() {
		return currentMainAudioOutId;
	}
	
	public String getSourceIdMainInput() {
		return currentMainAudioInId;
	}
	
	/**
	 * Get the id of an audio source, trying first by same id, then by name
	 * 
	 * @param type out (0) or in (1)
	 * @param name name to find when the id is not found
	 * @param id id to find first
	 * @return the found id, or "" when not found
	 */
	public String getAudioIdByName(int type, String name, String id) {
		// Stays "" when type is neither 0 nor 1 or when no name matches.
		String strToReturn = "";
		
		if (type==0) {
			for (WindowsAudioSource source : sourcesOut) {
				// equalsIgnoreCase returns false for a null id, so a null id falls through to the
				// name search.
				if (source.getId().equalsIgnoreCase(id)) {
					return source.getId();
				}
			}
			
			// Reached only when no id matched; a blank name returns here rather than matching a
			// device whose trimmed name is empty.
			if (name.isBlank()) {
				return "";
			}
			
			for (WindowsAudioSource source : sourcesOut) {
				// Both sides are trimmed and compared ignoring case, and the first match in list
				// order wins; when name is the main-volume label, this can be the extra
				// main-volume entry.
				if (source.getName().trim().equalsIgnoreCase(name.trim())) {
					strToReturn = source.getId();
					
					break;
				}
			}
		} else if (type==1) {
			for (WindowsAudioSource source : sourcesIn) {
				if (source.getId().equalsIgnoreCase(id)) {
					return source.getId();
				}
			}
			
			if (name.isBlank()) {
				return "";
			}
			
			for (WindowsAudioSource source : sourcesIn) {
				if (source.getName().trim().equalsIgnoreCase(name.trim())) {
					strToReturn = source.getId();
					
					break;
				}
			}
		}
		
		return strToReturn;
	}
	
	
}
