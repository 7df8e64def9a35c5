/*
 * A lazily created singleton that gathers macOS helpers used elsewhere: a volume command throttle,
 * an AppleScript failure counter, the speech voice list read from the `say` command, taskbar
 * attention requests, the set of active bundle ids and a store of service results keyed by id.
 * Bundle id refreshes go out as a PubSub request, and callers wait on the static
 * isForcingProcessUpdate flag until another party clears it. Service results are written with
 * addResult and read once with getResultFor or getAndWaitFor, which poll the shared map until the
 * entry appears or time runs out.
 */
package app.os.macos;

import app.os.macos.msg.RequestActiveRunningMacosBundleIdsMsg;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Taskbar;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MacOs {
	private AudioVolumeThrottle audioVolumeThrottle = new AudioVolumeThrottle();
	
	private int appleScriptFailsCounter = 0;
	private ArrayList<MacSpeechVoice> voiceList = new ArrayList<>();
	/**
	 * Set by updateActiveBundleIdsAndWait and cleared elsewhere; while it stays true, further
	 * update requests return at once without posting.
	 */
	public static AtomicBoolean isForcingProcessUpdate = new AtomicBoolean(false);
	private ArrayList<String> activeBundleIds = new ArrayList<String>();
	/**
	 * Holds result id to JSON text; getResultFor removes an entry as it reads it, so each result
	 * can be read once.
	 */
	public HashMap<String, String> servicesResults = new HashMap<>();   

	private static volatile MacOs instance;
	
	private MacOs() {
		PubSub.get().register(this); 
	}
	 
	/**
	 * Creation is double-checked under the class lock; load() runs for every caller that saw a
	 * null instance before entering the lock, so it can run more than once if first calls happen
	 * concurrently.
	 */
	public static MacOs get() {
		if(instance == null) {
			synchronized (MacOs.class) { 
				if(instance == null) {
					instance = new MacOs();	
				}
			}
			if (instance != null) {
				instance.load();
			} 
		}
		return instance; 
	}
	  
	public void load() {
		 
	} 
	 
	/** 
	 * Queue a volume command
	 * to the throttle.
	 * @param volumeCommand
	 */
	public void addVolumeCommand(String volumeCommand) {  
		audioVolumeThrottle.addCommand(volumeCommand); 
	} 

	public void notifyAppleScriptMayNotBeAvailable() {
		appleScriptFailsCounter++;
	}

	public int getAppleScriptFailsCounter() {
		return appleScriptFailsCounter;
	}

	public void setAppleScriptFailsCounter(int appleScriptFailsCounter) {
		this.appleScriptFailsCounter = appleScriptFailsCounter;
	}

	/**
	 * The list is not cleared first, so each call appends again. "Default" is inserted at index 0
	 * after parsing, even when the process failed with an IOException.
	 */
	public void loadVoices() {
		Scanner input = null; 
		try {
			Process process = Runtime.getRuntime().exec("say -v?");  
			input = new Scanner(process.getInputStream());
			while (input.hasNextLine()) { 
				String line = input.nextLine(); 
				processVoiceEntry(line);	
			} 
			if(voiceList.size() < 1) {
				// Runs only when the unquoted form produced no voice lines, retrying with the
				// quoted argument.
				process = Runtime.getRuntime().exec(new String[] {"sh", "-c", "say -v '?'"});  
				input = new Scanner(process.getInputStream());
				while (input.hasNextLine()) { 
					String line = input.nextLine(); 
					processVoiceEntry(line);	
				} 
			}
		} catch (IOException ex) {
			ex.printStackTrace();	
		} 
		voiceList.add(0, new MacSpeechVoice("Default"));		
	}
	
	private void processVoiceEntry(String line) {

		// Text from "#" on is dropped and the rest splits before its last token, so a line such as
		// "Bad News    en_US  # text" gives "Bad News" and "en_US". A blank line splits into one
		// empty token, which adds a voice with an empty name.
		String[] splitVoiceEntry = line.split("#", 2)[0].trim().split(" +(?=[^ ]+$)");
		if(splitVoiceEntry.length > 1) {
			voiceList.add(new MacSpeechVoice(splitVoiceEntry[0].trim(), splitVoiceEntry[1].trim()));
		} else if(splitVoiceEntry.length > 0) {
			voiceList.add(new MacSpeechVoice(splitVoiceEntry[0].trim()));
		}
	
	}
	
	public ArrayList<MacSpeechVoice> getVoices() {
		return voiceList;
	}
	
	/**
	 * Matching ignores case and scans the list in order. When nothing matches it returns a new
	 * "Default" voice and never returns null.
	 */
	public MacSpeechVoice getVoiceByName(String voiceName) {
		for (MacSpeechVoice voice : voiceList) {
			if(voice.getName().equalsIgnoreCase(voiceName)) {
				return voice;
			}
		} 
		return new MacSpeechVoice("Default"); 
	}
	
	//
	// Native Java code for requesting attention using the Taskbar class
	//
	public static void requestAttention() { 
		// Returns silently when the platform has no taskbar or lacks the user attention feature.
		if(!Taskbar.isTaskbarSupported()) return;
		  
		Taskbar taskbar = Taskbar.getTaskbar();
		 
		if (!taskbar.isSupported(Taskbar.Feature.USER_ATTENTION)) {
			return;
		} 
		  	  
		taskbar.requestUserAttention(true, true); 
	} 
	 
	// Asks for the active bundle ids and waits up to 2 seconds for the update to finish.
	public void updateActiveBundleIdsAndWait() {
		// If an update is already pending, the call returns immediately without waiting.
		if(isForcingProcessUpdate.get()) return;
		isForcingProcessUpdate.set(true);
		PubSub.get().post(new RequestActiveRunningMacosBundleIdsMsg());
		
		// Polls every 10 ms for up to 2000 ms and returns when the flag is cleared or the time
		// runs out; on timeout the flag is left as it is.
		long timeout = System.currentTimeMillis() + 2000;
		while(System.currentTimeMillis() < timeout) {
			if(!isForcingProcessUpdate.get()) break;
			Tools.sleep(10);
		} 
	}
	  
	 
	public void addActiveBundleId(String bundleId) {
		// A linear contains check keeps each id in the list once.
		if(!activeBundleIds.contains(bundleId)) activeBundleIds.add(bundleId); 
	}
	
	public ArrayList<String> getActiveBundleIdsList(){
		return activeBundleIds;
	}
	
	// Each unique service result is registered in
	// servicesResults as { id : result JSON string }
	public synchronized boolean hasResultFor(String uuid) {
		return servicesResults.containsKey(uuid); 
	}

	/** 
	 * Store a services result.
	 * Use with caution. 
	 * @param id
	 * @param data 
	 */
	public synchronized void addResult(String id, JSONObject data) { 
		// Null data is ignored, and a second result for the same id replaces the first.
		if(data != null) {
			servicesResults.put(id, data.toString());
		}
	}

	/**
	 * Pull a result if available
	 * and remove immediately.
	 * @param uuid
	 */
	public synchronized String getResultFor(String uuid) {	

		// A missing id yields an empty string rather than null.
		if(servicesResults.containsKey(uuid)) {

			 // If found, return and remove.
			String result = servicesResults.get(uuid);

			 // Erase immediately
			servicesResults.remove(uuid);

			return result;
		}  
		
		return ""; 
	}

	public String getAndWaitFor(String uuid, int timeoutLength) {
		String response = "";
		// Checks every 200 ms and returns an empty string if nothing arrives in time; with
		// timeoutLength 1000 there are about five checks.
		long timeout = System.currentTimeMillis() + timeoutLength;
		while(System.currentTimeMillis() < timeout) {
			if(hasResultFor(uuid)) { 
				// If found, return and remove.
				response = getResultFor(uuid);
				break;
			} 
			Tools.sleep(200); 	
		} 
		return response;
	}
	
}
