/*
 * Keeps a websocket session to an OBS websocket server open on a background thread, and rebuilds
 * that session whenever the active socket is missing or killed. It speaks either the older
 * protocol through ObsWebSocket or protocol 5 through ObsWebSocketV5, and currentProtocol picks
 * which one is used. Outgoing commands wait in a command queue and a small video queue, and the
 * isSending flag allows only one request in flight: every response handler clears it and pulls the
 * next item. After connecting, a fixed series of setup requests rebuilds the whole scene, source
 * and profile picture, and isInitializing refuses ordinary commands until the last of them is
 * answered. Answers and server events become EventListener callbacks, StateStore and
 * StateAwarenessManager states and PubSub messages, while timers poll stats, stream and record
 * status.
 */
package app.integrations.obs.v2;

import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.integrations.obs.ObsStates;
import app.integrations.obs.msg.ObsOnCustomRequestEventMsg;
import app.integrations.obs.msg.ObsOnboardingStateAuthenticationFailedMsg;
import app.integrations.obs.msg.ObsOnboardingStateConnectedMsg;
import app.integrations.obs.msg.ObsOnboardingStateDoneMsg;
import app.integrations.obs.msg.ObsOnboardingStateRetrievingDataMsg;
import app.integrations.obs.pluginv4.ObsBatch;
import app.integrations.obs.pluginv5.ObsBatchMessageResultItem;
import app.integrations.obs.pluginv5.ObsBatchV5;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.pluginv5.ObsSceneV5;
import app.integrations.obs.pluginv5.ObsSourceV5;
import app.integrations.obs.pluginv5.ObsV5Message;
import app.integrations.obs.pluginv5.ObsWebSocketV5;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public methods such as addToQueue and requestFullUpdate are called from timer threads and socket
 * callbacks as well as from callers, which is why the flags shared between them are atomic values.
 */
public class ObsCommunicationThread extends Thread{
	
	/**
	 * These are the values stored in currentProtocol. V4 is the starting value, and the only
	 * switch in the code is to V5, made when a message on the older socket reports protocol 5.
	 */
	private static final int WEBSOCKET_PROTOCOL_V4 = 0;
	private static final int WEBSOCKET_PROTOCOL_V5 = 1;
	
	/**
	 * Only the socket that matches currentProtocol is used. run, connect, trySendingFromQueue and
	 * reconnect all choose between the two fields by checking isV5.
	 */
	private ObsWebSocket socket;
	private ObsWebSocketV5 socketV5;
	/**
	 * Pending commands in send order. They are ObsMessage or ObsBatch objects for the older
	 * protocol and ObsV5Message or ObsBatchV5 objects for protocol 5. trySendingFromQueue always
	 * empties this list before it touches queueVideo.
	 */
	private ArrayList<Object> queue = new ArrayList<>();
	/**
	 * Holds image requests, newest first, with a size cap kept by addToVideoQueue, so a slow
	 * server gets the latest frame request rather than a backlog.
	 */
	private List queueVideo = Collections.synchronizedList(new ArrayList<>());
	/**
	 * True while a request has been sent and its answer has not yet been handled. The
	 * compareAndSet in trySendingFromQueue sets it, and the response handlers, testIfObsIsReady
	 * and requestFullUpdate clear it. If it stayed true, nothing further would be sent.
	 */
	private AtomicBoolean isSending = new AtomicBoolean(false);
	/**
	 * True from each connect attempt until the setup answers have come in. While it is set,
	 * addToQueue refuses commands but addInitToQueue still enqueues. It is cleared by the protocol
	 * 5 GetStudioModeEnabled answer, the older-protocol type 1021 result, the ExitStarted event or
	 * a failed connect.
	 */
	private AtomicBoolean isInitializing = new AtomicBoolean(false);
	private AtomicBoolean isRunning = new AtomicBoolean(true);
	private AtomicBoolean isConnected = new AtomicBoolean(false);
	/**
	 * Makes the connection-failure log a one-shot message. connect logs once and clears the flag,
	 * and run, a successful older-protocol connect or turnOnErrorMessaging set it again, so the
	 * two-second retry loop does not flood the log.
	 */
	private AtomicBoolean shouldLogConnectionFail = new AtomicBoolean(true);
	private EventListener listener;
	/**
	 * Used by the older protocol only: it holds the request whose answer is awaited. onMessage
	 * compares every response against it, and onConnected stores the auth message here so the
	 * server's first response has something to match.
	 */
	private ObsMessage currentSendMessage = null;
	/**
	 * One-shot flag for the unsupported-version notice raised when switching to protocol 5. It is
	 * cleared right after the notice is posted, so the notice appears once.
	 */
	private AtomicBoolean shouldNotifyOnWrongVersion = new AtomicBoolean(false);
	
	private AtomicInteger currentProtocol = new AtomicInteger(WEBSOCKET_PROTOCOL_V4);
	
	/**
	 * These timers are cancelled and replaced with new ones rather than rescheduled, because a
	 * cancelled java.util.Timer accepts no new tasks.
	 */
	private Timer getStatsTimer = new Timer();
	private Timer getStreamInfoTimer = new Timer();
	private Timer getRecordInfoTimer = new Timer();
	/**
	 * Holds the outputBytes value from the last GetStreamStatus answer, so that the next poll can
	 * turn the growth in bytes into a bitrate.
	 */
	private long lastkboutput = 0;
	
	public ObsCommunicationThread(EventListener listener) {
		this.listener = listener;
	}
	
	public boolean isV5() {
		if(currentProtocol.get() == WEBSOCKET_PROTOCOL_V5) {//so we did at some point detect/support obs ws version >= 5.0
			return true;
		}
		return false;
	}
	
	@Override
	public void run() {
		PubSub.get().register(this);
		// Set again at thread start so that the first connection failure of this run is logged.
		shouldLogConnectionFail.set(true);
		connect();
		// The loop polls every 10 ms. When the socket for the current protocol is null or killed,
		// it marks the session disconnected, reconnects and then waits 2 seconds, so an
		// unreachable server is retried about every two seconds.
		while(isRunning.get()) {
			// The check uses the socket field of the current protocol. Right after the older
			// socket switches currentProtocol to V5, socketV5 is still null, so this branch fires
			// and the next connect uses protocol 5.
			if ((currentProtocol.get() == WEBSOCKET_PROTOCOL_V4 && (socket == null || socket.isKilled()) ) ||
					(currentProtocol.get() == WEBSOCKET_PROTOCOL_V5 && (socketV5 == null || socketV5.isKilled()) ) ) {
				isConnected.set(false);
				
				connect();
				Tools.sleep(2000);
			}
			Tools.sleep(10);
		}
		// kill() ended the loop: this thread's connection and its polls end with it.
		if(socket != null) socket.kill();
		if(socketV5 != null) socketV5.kill();
		try{getStatsTimer.cancel();} catch(Exception e){}
		stopStreamInfoTimer();
		stopRecordInfoTimer();
	}
	
	private void connect() {
		try {
			int port = Pref.get().getObsPort();
			String storedIp = Pref.get().getObsIp();
			String ip = "localhost";
			if (MultiConnectionManager.get().hasBeenUsingProInThePast()){
				ip = storedIp;
			}else if (!storedIp.trim().equalsIgnoreCase("127.0.0.1") && !storedIp.trim().equalsIgnoreCase("localhost")) {
				Logger.get().log("OBS","Can't use remote control of OBS because you are not using the Pro Upgrade. Only local connections are possible with the free version. If you do,please connect your device with your running Touch Portal instance. A page refresh from your device should suffice.");
				if(listener != null) listener.onWarning(10001);
			}
			// Set before the socket exists, so any command posted during the handshake and the
			// setup requests is refused by addToQueue and never mixed in between them.
			isInitializing.set(true);
			
			if (this.currentProtocol.get() == WEBSOCKET_PROTOCOL_V4) {
				setupSocketV4(ip, port);
			} else if (this.currentProtocol.get() == WEBSOCKET_PROTOCOL_V5) {
				setupSocketV5(ip, port);
				
				// setupSocketV5 catches its own exceptions and only logs them, so a failed setup
				// shows up here as a null or killed socket. Clearing the flag keeps addToQueue
				// from refusing commands while run keeps retrying.
				if (socketV5 == null || socketV5.isKilled()) { //something with the plugin failed and it is not allowing to finish connecting
					isInitializing.set(false);
				}
			}
			
			
		}catch(Exception e) {
			// Errors from setupSocketV4, such as a URISyntaxException from a bad address, arrive
			// here. Only the first is logged until the flag is set again, and isInitializing is
			// cleared whatever happened.
			if(shouldLogConnectionFail.get()) {
				Logger.get().logError("OBS","Could not connect: " + e.getMessage() + " - Touch Portal will keep trying...");
				shouldLogConnectionFail.set(false);
			}
			
			isInitializing.set(false);
		}
		
	}

	/**
	 * Builds the protocol 5 socket and its listener. Answers to requests arrive in
	 * onMessageReceived, where each branch handles one request type and every path ends by
	 * clearing isSending and sending the next queued item. Server events arrive in
	 * onEventReceived, which never touches the queue.
	 */
	private void setupSocketV5(String ip, int port) {
		
		try {
			this.socketV5 = new ObsWebSocketV5(new URI("ws://"+ip+":"+port), new ObsWebSocketV5.Listener() {

				@Override
				public void onConnected() {
					Logger.get().log("OBS", "Connected with plugin v5.");
					PubSub.get().post(new ObsOnboardingStateConnectedMsg());
					// The readiness probe is queued before listener.onConnected runs. The full
					// setup is requested only when the probe's GetVersion, carrying id
					// initTest0001, comes back.
					testIfObsIsReady();
					listener.onConnected();
				}

				@Override
				public void onConnectionError(int errorCode, String errorMessage) {
					System.err.println("("+errorCode+") "+errorMessage);
				}

				@Override
				public void onMessageReceived(ObsV5Message msg) {
					// The order of the branches matters. Ids starting with tpc_ are kept out of
					// the GetStats, GetRecordStatus and GetStreamStatus branches, so custom
					// requests of those kinds reach the custom-request branch further down.
					// Invalid results, except those of custom requests, are also caught before any
					// of the data branches below that check.
					String isRequestFor = msg.getRequestFor();
					if (isRequestFor.equalsIgnoreCase("GetVersion") && msg.isValidRequestResult()) { // GetVersionResponseV5
						// The probe sent by testIfObsIsReady carries this id, and its answer
						// starts requestFullUpdate. The GetVersion queued inside requestFullUpdate
						// has no such id, so its answer only logs the two versions.
						if(msg.getId().equalsIgnoreCase("initTest0001")) {
							requestFullUpdate();
						}else {
							String obsVersion = msg.getRaw("d","responseData","obsVersion");
							String pluginVersion = msg.getRaw("d","responseData","obsWebSocketVersion");
							Logger.get().log("OBS", "Using OBS version: " + obsVersion);
							Logger.get().log("OBS", "Using Marlow version: " + pluginVersion);
						}
						
					}else if(isRequestFor.equalsIgnoreCase("GetStats") && !msg.getId().startsWith("tpc_")) { //GetStatsResponseV5
						JSONObject response = msg.getResponseData();
						if(response != null){
							// optDouble gives -1 for a missing value, and that -1 is passed to
							// onNewStats unchanged. A StateStore state, though, is written only
							// for keys that are present and not null, so the previous values stay
							// when a key is missing.
							double cpu = response.optDouble("cpuUsage",-1);
							double fps = response.optDouble("activeFps",-1);
							double mem = response.optDouble("memoryUsage",-1);
							double freedisc = response.optDouble("availableDiskSpace",-1);
							if(response.has("cpuUsage") && !response.isNull("cpuUsage")) {
								StateStore.getInstance().setStringState("STATE_OBS_CPU", "" + cpu);
							}
							if(response.has("activeFps") && !response.isNull("activeFps")) {
								StateStore.getInstance().setStringState("STATE_OBS_FPS", "" + fps);
							}
							if(response.has("memoryUsage") && !response.isNull("memoryUsage")) {
								StateStore.getInstance().setStringState("STATE_OBS_MEMORY_USAGE", "" + mem);
							}
							if(response.has("availableDiskSpace") && !response.isNull("availableDiskSpace")) {
								StateStore.getInstance().setStringState("STATE_OBS_FREE_DISC", "" + freedisc);
							}
							// Frame and message counters use the same -1 default. Unlike the four
							// values above, they go only to onNewStats and never to StateStore.
							int skippedOutputFrames = response.optInt("outputSkippedFrames",-1);
							int totalOutputFrames = response.optInt("outputTotalFrames",-1);
							int skippedRenderFrames = response.optInt("renderSkippedFrames",-1);
							int totalRenderFrames = response.optInt("renderTotalFrames",-1);

							int outgoingWebsocketMessageCount = response.optInt("webSocketSessionOutgoingMessages",-1);
							int webSocketSessionIncomingMessages = response.optInt("webSocketSessionIncomingMessages",-1);
							double averageFrameRenderTime = response.optDouble("averageFrameRenderTime",-1);

							listener.onNewStats(cpu,fps,mem,freedisc,totalRenderFrames,skippedRenderFrames,totalOutputFrames,skippedOutputFrames,outgoingWebsocketMessageCount,webSocketSessionIncomingMessages,averageFrameRenderTime);
						}
						
					}else if(isRequestFor.equalsIgnoreCase("GetRecordStatus") && !msg.getId().startsWith("tpc_")) {//GetRecordStatusV5
						JSONObject response = msg.getResponseData();
						if(response != null){
							if(response.has("outputDuration") && !response.isNull("outputDuration")) {
								double st = response.getDouble("outputDuration");
								// outputDuration is in milliseconds. Multiplying by 0.001 and
								// rounding gives whole seconds, so 125400 becomes 125.
								StateStore.getInstance().setStringState("STATE_OBS_TOTAL_RECORDING_TIME", "" + Math.round((st*0.001)));
							}
							// During setup, this answer also reports once whether recording is
							// active. Later timer polls only refresh the duration, because
							// RecordStateChanged events bring the state changes.
							if(isInitializing.get() == true) {
								boolean isRecording = msg.isOutputActive();
								listener.onRecordingStateChange(isRecording?"RecordingStarted":"RecordingStopped");
							}
						}
						
					}else if(isRequestFor.equalsIgnoreCase("GetStreamStatus") && !msg.getId().startsWith("tpc_")) {//GetStreamStatusV5
						JSONObject response = msg.getResponseData();
						if(response != null){
							if(response.has("outputBytes") && !response.isNull("outputBytes")) {
								long kb = response.getLong("outputBytes");
								// Turns the byte growth since the previous poll into kilobits per
								// second. The factor 0.5 divides by the two-second timer period,
								// 0.001 turns bytes into kilobytes and 8 turns them into kilobits.
								// For example, going from 1,000,000 to 1,500,000 bytes gives
								// 500,000 × 0.5 × 0.001 × 8 = 2000.
								StateStore.getInstance().setStringState("STATE_OBS_KILOBITS_PER_SEC", "" + ((kb-lastkboutput)*0.5*0.001*8));
								lastkboutput = kb;
							}
						
							if(response.has("outputDuration") && !response.isNull("outputDuration")) {
								double st = response.getDouble("outputDuration");
								StateStore.getInstance().setStringState("STATE_OBS_TOTAL_STREAM_TIME", "" + Math.round((st*0.001)));
							}
							
							if(response.has("outputTotalFrames") && !response.isNull("outputTotalFrames")
									&& 
									response.has("outputSkippedFrames") && !response.isNull("outputSkippedFrames")){
								long totalFrames = response.getLong("outputTotalFrames");
								long skippedFrames = response.getLong("outputSkippedFrames");
								// Gives the percentage of output frames skipped, so 30 skipped out
								// of 6000 total gives 0.5.
								double strain = (((double) skippedFrames / (double)totalFrames)*100);
								StateStore.getInstance().setStringState("STATE_OBS_STRAIN", "" + strain);
							}
							if(isInitializing.get() == true) {
								
								boolean isStreaming = msg.isOutputActive();
								listener.onStreamingStateChange(isStreaming?"StreamStarted":"StreamStopped");
							}
						}
						
					}else if(msg.getOp() == 9) { //batch result
						
						//check each result for which request type it is
						for(ObsBatchMessageResultItem obj : msg.getResults()) {
							// Each item of a batch answer carries its own request type. The
							// requestId given when the batch was built holds the scene or source
							// name the answer belongs to, and it is read back below as that name.
							// Items with a blank type are skipped.
							String type = obj.getType();
							if(type.isBlank()) continue;
							if(type.equalsIgnoreCase("GetSourceFilterList")) {//GetSourceFilterListV5
								
								String filterParentSourceName = obj.optString("requestId");
								listener.onFiltersListForScene(obj.getFilters(),filterParentSourceName);
								
								// Posted once for every filter-list item answered, so the
								// onboarding-done message follows the arrival of filter answers.
								PubSub.get().post(new ObsOnboardingStateDoneMsg());
								
							}else if(type.equalsIgnoreCase("GetSceneItemList")) {//GetSceneItemListV5
								
								String parentSourceName = obj.optString("requestId");
								listener.onSceneItemsUpdate(parentSourceName,obj.getSceneItems(parentSourceName));
								
							}else if(type.equalsIgnoreCase("GetInputMute")) {//GetInputMuteV5
								
								String parentSourceName = obj.optString("requestId");
								boolean isMuted = obj.getResponseDataBoolean("inputMuted");
								listener.onSourceMuteStateChange(parentSourceName,isMuted); //for current sending message
								
							}else if(type.equalsIgnoreCase("GetInputVolume")) {//GetInputVolumeV5
								
								String parentSourceName = obj.optString("requestId");
								double volume= obj.getResponseDataDouble("inputVolumeDb");
								listener.onSourceVolumeDbChange(parentSourceName,volume);//for current sending message
								
							}else if(type.equalsIgnoreCase("GetInputSettings")) {//GetInputSettings
								//input settings results are not processed
							}
						}
						
					}else if(!msg.isValidRequestResult() && !msg.getId().startsWith("tpc_")) {//if request result already has an error code, we can't continue further...
						if(msg.getId().equalsIgnoreCase("initTest0001")) {
							//the server may not be ready yet, so we check again after a short wait
							Tools.sleep(250);
							testIfObsIsReady();
							
						}else {
							Logger.get().logError("OBS", "Request failed: "+msg.getRequestFailureMsg());
						}
						
					}else if(msg.getId().startsWith("tpc_")) { //message is for custom request
						// A custom request answer becomes local states on an
						// ObsOnCustomRequestEventMsg. The states are: success 1 with failure code
						// 0; success 0 with the status code, or 998 when the status has none; or
						// success 0 with 999 when there is no status at all. The raw response data
						// is added as well, or "{}" when it is absent.
						LocalStates localStates = new LocalStates();
						localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_ID.code, msg.getRequestId());
						localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_TYPE.code, msg.getRequestType());
						
						JSONObject status = msg.getResponseStatus();
						
						if(status != null) {
							int success = status.optBoolean("result",false)?1:0;
							localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_SUCCESS.code, ""+success);
							if(success == 1) {
								localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_FAILURE_CODE.code, "0");
							}else {
								localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_FAILURE_CODE.code, ""+status.optInt("code",998));
								
							}
						}else {//no status in the result: report as failed
							localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_SUCCESS.code, "0");
							localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_FAILURE_CODE.code, "999");
							
						}

						JSONObject responseData = msg.getResponseData();
						if(responseData == null) {
							localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_RAWDATA.code, "{}");
						}else {
							localStates.add(ObsStates.LOCAL_STATE_CUSTOM_REQUEST_RAWDATA.code, responseData.toString());
						}
						
						ObsOnCustomRequestEventMsg pMsg = new ObsOnCustomRequestEventMsg(msg.getRequestId());
						pMsg.setLocalStates(localStates);
						PubSub.get().post(pMsg);
						
					}else if(isRequestFor.equalsIgnoreCase("GetSourceScreenShot")) { //GetSourceScreenShotV5
						// A screenshot request uses the source name as its id, so the id is read
						// back here as the target source.
						String sourceName = msg.getId();
						listener.onVideoUpdate(sourceName,msg.getImageData());
						
					}else if(isRequestFor.equalsIgnoreCase("SetCurrentProgramScene") || isRequestFor.equalsIgnoreCase("SetCurrentSceneCollection") 
							|| isRequestFor.equalsIgnoreCase("SetSceneItemEnabled") || isRequestFor.equalsIgnoreCase("SetSourceFilterEnabled")
							|| isRequestFor.equalsIgnoreCase("StartRecord") || isRequestFor.equalsIgnoreCase("ToggleRecord")
							|| isRequestFor.equalsIgnoreCase("ResumeRecord")|| isRequestFor.equalsIgnoreCase("PauseRecord")
							|| isRequestFor.equalsIgnoreCase("StopRecord") || isRequestFor.equalsIgnoreCase("StartStream")
							|| isRequestFor.equalsIgnoreCase("StopStream")|| isRequestFor.equalsIgnoreCase("ToggleInputMute")
							|| isRequestFor.equalsIgnoreCase("SetInputMute")|| isRequestFor.equalsIgnoreCase("SetInputVolume")
							|| isRequestFor.equalsIgnoreCase("SetStudioModeEnabled")|| isRequestFor.equalsIgnoreCase("SetCurrentPreviewScene")
							|| isRequestFor.equalsIgnoreCase("TriggerStudioModeTransition")|| isRequestFor.equalsIgnoreCase("SetCurrentSceneTransition")
							|| isRequestFor.equalsIgnoreCase("TriggerMediaInputAction")|| isRequestFor.equalsIgnoreCase("StartReplayBuffer")
							|| isRequestFor.equalsIgnoreCase("SaveSourceScreenshot")) { 
						//ignoring all request we don't need a result from or at the moment provide zero validation on ...
						
					}else if(isRequestFor.equalsIgnoreCase("GetSpecialInputs")) { //GetSpecialInputsV5
						Logger.get().log("OBS", "Received special inputs.");
						// Collects special input names from the keys desktop1 to desktop9 and mic1
						// to mic9, desktop before mic at each index, and skips keys that are
						// absent or null. Without response data, an empty list is still reported
						// to the listener.
						ArrayList<String> result = new ArrayList<String>();
						JSONObject data = msg.getResponseData();
						if(data != null){
							for(int i = 1;i<10;i++) {
								
								if(data.has("desktop"+i) && !data.isNull("desktop"+i)) {
									result.add(data.getString("desktop"+i));
								}
								if(data.has("mic"+i) && !data.isNull("mic"+i)) {
									result.add(data.getString("mic"+i));
								}
							}
						}
						listener.onSpecialSourcesList(result);
						
					}else if(isRequestFor.equalsIgnoreCase("GetSceneList")) { //GetSceneListV5
						
						Logger.get().log("OBS", "Received list of Scenes.");
						listener.onScenesList(msg.getScenes());
						listener.onSceneChange(msg.getCurrentScene());
						listener.onPreviewSceneChange(msg.getCurrentPreviewScene());
						
						// The listener calls come first, and the batches are then built from
						// Obs.get().getScenes(). Only scenes that Obs holds at that moment get
						// source and filter requests, and a scene that returns null for either
						// message is left out of that batch.
						ObsBatchV5 batchSources = new ObsBatchV5();
						ObsBatchV5 batchFilters = new ObsBatchV5();
						for(ObsScene scene : Obs.get().getScenes()) {
							if(scene instanceof ObsSceneV5) {
								ObsV5Message batchMessage = ((ObsSceneV5) scene).getRequestSourcesMessage(); 
								if(batchMessage != null)batchSources.add(batchMessage);
								
								batchMessage = ((ObsSceneV5) scene).getRequestFiltersMessage();
								if(batchMessage != null)batchFilters.add(batchMessage);
								
							}
						}
						// The filters batch is queued ahead of the scene-items batch, so the batch
						// answers handled in the op 9 branch arrive in that order.
						batchFilters.finalize();
						Obs.get().addBatchToQueueDuringInit(batchFilters);//we first request the filters ...
						
						batchSources.finalize();
						Obs.get().addBatchToQueueDuringInit(batchSources);//... and then the scene items
						
					}else if(isRequestFor.equalsIgnoreCase("GetSceneItemList")) { //GetSceneItemListV5
						// Handles a scene-item answer that did not come in a batch. The scene
						// whose temporary request id equals the answer id takes the items. Its id
						// is then cleared so later answers cannot match it, and its filter request
						// follows.
						for(ObsScene scene : Obs.get().getScenes()) {
							if(scene.getTemporaryRequestId().equalsIgnoreCase(msg.getId())) {
								((ObsSceneV5) scene).setSceneItems(msg.getSceneItems(scene.getName()));
								scene.setTemporaryRequestId("");
								((ObsSceneV5) scene).requestFilters(true);
							}
						}
						//Note: scene filters requested afterward
						//TODO if source is a group, ask for items within the group with a GetGroupSceneItemList
					}else if(isRequestFor.equalsIgnoreCase("GetGroupSceneItemList")) {//GetGroupSceneItemListV5
						listener.onGroupParentSceneItemUpdate(msg.getRequestId(),msg.getSceneItems(""));
						
					}else if(isRequestFor.equalsIgnoreCase("GetSceneItemEnabled")) {//GetSceneItemEnabledV5
						boolean currentState = msg.isSceneItemEnabled();
						// The id holds both the item and the scene. For example,
						// "sourceToggle-12-Main Scene" leaves "12-Main Scene", the first dash at
						// index 2 gives item 12 and scene "Main Scene", and scene names may
						// contain dashes because only the first one splits. If parsing fails, the
						// id stays 0. The item is then set to the opposite of its current state.
						if(msg.getId().startsWith("sourceToggle-")){ //we toggle
							String part = msg.getId().replace("sourceToggle-","");
							int pos = part.indexOf("-");
							
							if(pos != -1) {
								int sceneItemId = 0;
								try {
									sceneItemId = Integer.parseInt(part.substring(0,pos));
								} catch (Exception e) {
									//keeps 0 when the id can't be parsed
								}
								String parentScene = part.substring(pos+1);
								
								JSONObject data = new JSONObject();
								data.put("sceneName",parentScene);
								data.put("sceneItemId",sceneItemId);
								data.put("sceneItemEnabled",!currentState);
								Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
							}else {
								Logger.get().logError("OBS","Could not toggle scene item as the result is corrupted: " + msg.toString());
							}
							
							
						}else if(msg.getId().startsWith("reqVisibility-")){ //we propagate current state
							// Uses the same id layout with the reqVisibility- prefix, but the
							// current state is only reported to the listener, not changed.
							String part = msg.getId().replace("reqVisibility-","");
							int pos = part.indexOf("-");
							
							if(pos != -1) {
								int sceneItemId = 0;
								try {
									sceneItemId = Integer.parseInt(part.substring(0,pos));
								} catch (Exception e) {
									//keeps 0 when the id can't be parsed
								}
								String parentScene = part.substring(pos+1);
								listener.onSourceVisibilityChangeV5(parentScene,sceneItemId,msg.getResponseData().optBoolean("sceneItemEnabled",false));
							}else {
								Logger.get().logError("OBS","Could not get scene item visibility as the result is corrupted: " + msg.toString());
							}
							
						}else {
							Logger.get().logError("OBS", "Trying to retrieve scene item states incorrectly: "+msg.toString());
						}
						
						
						
					}else if(isRequestFor.equalsIgnoreCase("GetSourceFilterList")) { 
						//should not happen: should be coming from a batch message
						Logger.get().logError("OBS", "GetSourceFilterList has not been implemented!");
					
					}else if(isRequestFor.equalsIgnoreCase("GetInputVolume")) { //GetInputVolumeV5
						// Matched by temporary request id, as scene items are. After the volume is
						// applied, the id is cleared and a mute request follows, so volume and
						// mute are fetched as a chain.
						for(ObsSource source : Obs.get().getSources()) {
							if(source.getTemporaryRequestId().equalsIgnoreCase(msg.getId())) {
								source.updateVolumeWithDbValue(msg.getSourceVolumeInDb());
								source.setTemporaryRequestId("");
								source.requestMuteState(true);
							}
						}
						
					}else if(isRequestFor.equalsIgnoreCase("GetInputMute")) { //GetInputMuteV5
						
						for(ObsSource source : Obs.get().getSources()) {
							if(source.getTemporaryRequestId().equalsIgnoreCase(msg.getId())) {
								source.updateMuted(msg.getSourceMuteState());
								source.setTemporaryRequestId("");
							}
						}
						
					}else if(isRequestFor.equalsIgnoreCase("GetInputList")) { //GetInputListV5
						Logger.get().log("OBS", "Received list of Sources.");
						listener.onSourcesList(msg.getSources());
						
						//now request their data
						ObsBatchV5 batch = new ObsBatchV5();
						// Every source returned by Obs is cast to ObsSourceV5, and its volume and
						// mute messages are gathered into one batch. The answers come back through
						// the op 9 branch and are keyed by requestId, so one round trip covers all
						// sources.
						for(ObsSource source : Obs.get().getSources()) {
							source.requestAudioState(true);
							
							ObsV5Message batchMessage = ((ObsSourceV5) source).getRequestVolumeMessage(); //start the chain of commands to retrieve audio data...
							if(batchMessage != null)batch.add(batchMessage);
							
							batchMessage = null;
							batchMessage = ((ObsSourceV5) source).getRequestMuteStateMessage();
							if(batchMessage != null)batch.add(batchMessage);
							
							batchMessage = null;
						}
						batch.finalize();
						Obs.get().addBatchToQueueDuringInit(batch);
						
					}else if(isRequestFor.equalsIgnoreCase("GetSceneCollectionList")) { //GetSceneCollectionListV5
						Logger.get().log("OBS", "Received list of Scene Collections.");
						listener.onSceneCollectionsList(msg.getSceneCollections());
						
					}else if(isRequestFor.equalsIgnoreCase("GetProfileList")) { //GetProfileListV5
						Logger.get().log("OBS", "Received list of Profiles.");
						listener.onProfilesList(msg.getProfiles());
					
					}else if(isRequestFor.equalsIgnoreCase("GetSceneTransitionList")) { //GetSceneTransitionListV5
						Logger.get().log("OBS", "Received list of Transitions");
						listener.onTransitionsList(msg.getTransitions());
						
					}else if(isRequestFor.equalsIgnoreCase("GetRecordStatus")) {
						boolean isRecording = msg.isOutputActive();
						listener.onRecordingStateChange(isRecording?"RecordingStarted":"RecordingStopped");
						
					}else if(isRequestFor.equalsIgnoreCase("GetStreamStatus")) {
						boolean isStreaming = msg.isOutputActive();
						listener.onStreamingStateChange(isStreaming?"StreamStarted":"StreamStopped");
					
					}else if(isRequestFor.equalsIgnoreCase("GetRecordStatus")) {
						boolean isRecording = msg.isOutputActive();
						listener.onRecordingStateChange(isRecording?"RecordingStarted":"RecordingStopped");
						
					}else if(isRequestFor.equalsIgnoreCase("GetHotkeyList")) {
						ArrayList<String> keys = msg.getObsKeys();
						listener.onNewObsKeys(keys);
						
					}else if(isRequestFor.equalsIgnoreCase("GetStudioModeEnabled")) { //last request of the initial update
						// requestFullUpdate queues this request last, so its answer marks the end
						// of setup, and addToQueue accepts ordinary commands again from here on.
						Logger.get().logError("OBS", "getstudiomodeenabled - isInitializing = false");
						isInitializing.set(false);
						boolean studioModeState = msg.isStudioModeActive();
						StateAwarenessManager.getInstance().updateState(States.STATE_OBS_STUDIO_MODE.id, studioModeState?"On":"Off");
						
					}else if(isRequestFor.equalsIgnoreCase("GetVirtualCamStatus")) {
						// A missing outputActive value is read as off.
						boolean virtualCamState = msg.getResponseData().optBoolean("outputActive",false);
						StateAwarenessManager.getInstance().updateState(States.STATE_OBS_VIRTUAL_CAM_STATE.id, virtualCamState?"On":"Off");
						
					}else if(isRequestFor.equalsIgnoreCase("SetCurrentProfile")) {
						//no return data expected
						
					}else {
						Logger.get().logError("OBS", "Unhandled Message: "+msg.toString());
					}
					
					// Runs after every branch, including the ignored and unhandled ones, so each
					// answer frees the single in-flight slot and sends the next queued request.
					// Without it, the queue would stop after the first answer.
					isSending.set(false);
					trySendingFromQueue();
				}

				@Override
				public void onMessageSendFailed(String message) { //TODO continue?
					System.err.println("(Send failed) "+message);
				}

				@Override
				public void onEventReceived(ObsV5Message msg) {
					
					// Events are not answers to requests, so nothing in this method touches
					// isSending or the queue.
					if(msg.isEventFor("CurrentSceneChanged")) {//CurrentSceneChangedV5
						listener.onSceneChange(msg.getSceneChangedName());
					
					}else if(msg.isEventFor("CurrentProfileChanged")) {//CurrentProfileChangedV5
						listener.onProfileChanged(msg.getProfileChangedName());
						
					}else if(msg.isEventFor("CurrentProfileChanging")) {//CurrentProfileChangingV5
						//ignored: the profile changed event brings all the new info
						
						
					}else if(msg.isEventFor("CurrentSceneCollectionChanged")) {//CurrentSceneCollectionChangedV5
						requestFullUpdate();
						
					}else if(msg.isEventFor("SceneNameChanged")) {//SceneNameChangedV5
						listener.onSceneNameChange(msg.getEventData("oldSceneName"), msg.getEventData("sceneName"));
						
					}else if(msg.isEventFor("CurrentProgramSceneChanged")) {//CurrentProgramSceneChangedV5
						listener.onSceneChange(msg.getSceneChangedName());
						
					}else if(msg.isEventFor("SceneItemEnableStateChanged")) {//SceneItemEnableStateChangedV5
						listener.onSourceVisibilityChangeV5(msg.getEventData("sceneName"), msg.getEventDataInt("sceneItemId"), msg.getEventDataBoolean("sceneItemEnabled"));
						
					}else if(msg.isEventFor("SourceFilterEnableStateChanged")) {//SourceFilterEnableStateChangedV5
						String sourceName = msg.getEventData("sourceName");
						String filterName = msg.getEventData("filterName");
						boolean isFilterEnabled = msg.getEventDataBoolean("filterEnabled");
						
						listener.onSourceVisibilityChanged(sourceName,filterName,isFilterEnabled);
						
					}else if(msg.isEventFor("RecordStateChanged")) {//RecordStateChangedV5
						// The output state names map to recording status strings. STARTED and
						// STOPPED also start and stop the two-second GetRecordStatus poll, which
						// keeps the total recording time state current. Unknown states are
						// ignored.
						String newState = msg.getEventData("outputState");
						switch(newState) {
						case "OBS_WEBSOCKET_OUTPUT_STARTING":
							listener.onRecordingStateChange("RecordingStarting");
							break;
						case "OBS_WEBSOCKET_OUTPUT_STOPPING":
							listener.onRecordingStateChange("RecordingStopping");
							break;
						case "OBS_WEBSOCKET_OUTPUT_STARTED":
							listener.onRecordingStateChange("RecordingStarted");
							restartRecordInfoTimer();
							break;
						case "OBS_WEBSOCKET_OUTPUT_STOPPED":
							listener.onRecordingStateChange("RecordingStopped");
							stopRecordInfoTimer();
							break;
						case "OBS_WEBSOCKET_OUTPUT_PAUSED":
							listener.onRecordingStateChange("RecordingPaused");
							break;
						case "OBS_WEBSOCKET_OUTPUT_RESUMED":
							listener.onRecordingStateChange("RecordingResumed");
							break;
						}
						
					}else if(msg.isEventFor("StreamStateChanged")) {//StreamStateChangedV5
						// Uses the same mapping for streaming. The stream poll started here
						// supplies the bitrate, stream time and strain states.
						String newState = msg.getEventData("outputState");
						switch(newState) {
						case "OBS_WEBSOCKET_OUTPUT_STARTING":
							listener.onStreamingStateChange("StreamStarting");
							break;
						case "OBS_WEBSOCKET_OUTPUT_STOPPING":
							listener.onStreamingStateChange("StreamStopping");
							break;
						case "OBS_WEBSOCKET_OUTPUT_STARTED":
							listener.onStreamingStateChange("StreamStarted");
							restartStreamInfoTimer();
							break;
						case "OBS_WEBSOCKET_OUTPUT_STOPPED":
							listener.onStreamingStateChange("StreamStopped");
							stopStreamInfoTimer();
							break;
						}
						
					}else if(msg.isEventFor("VirtualcamStateChanged")) {//VirtualcamStateChangedV5
						// Only the started and stopped states change the virtual camera state.
						// Starting, stopping and any other state are ignored.
						String newState = msg.getEventData("outputState");
						switch(newState) {
						case "OBS_WEBSOCKET_OUTPUT_STARTED":
							listener.onVirtualCamStateChange(true);
							break;
						case "OBS_WEBSOCKET_OUTPUT_STOPPED":
							listener.onVirtualCamStateChange(false);
							break;
							
						}
						
					}else if(msg.isEventFor("InputMuteStateChanged")) {//InputMuteStateChangedV5
						String sourceName = msg.getEventData("inputName");
						boolean sourceMuted = msg.getEventDataBoolean("inputMuted");
						listener.onSourceMuteStateChange(sourceName,sourceMuted);
						
					}else if(msg.isEventFor("InputVolumeChanged")) {//InputVolumeChangedV5
						String sourceName = msg.getEventData("inputName");
						double volumeDb = msg.getEventDataDouble("inputVolumeDb");
						listener.onSourceVolumeDbChange(sourceName,volumeDb);
						
					}else if(msg.isEventFor("StudioModeStateChanged")) {//StudioModeStateChangedV5
						boolean isEnabled = msg.getEventDataBoolean("studioModeEnabled");
						listener.onStudioModeSwitch(isEnabled);
						
					}else if(msg.isEventFor("CurrentPreviewSceneChanged")) {//CurrentPreviewSceneChangedV5
						String scene = msg.getEventData("sceneName");
						listener.onPreviewSceneChange(scene);
						
					}else if(msg.isEventFor("CurrentSceneTransitionChanged")) {//CurrentSceneTransitionChangedV5
						String transition = msg.getEventData("transitionName");
						listener.onTransitionSwitched(transition);
					
					}else if(msg.isEventFor("MediaInputPlaybackStarted")) {//MediaInputPlaybackStartedV5
						// Playback start and end use event ids 0 and 1, and the action events
						// below use 2 to 7. A blank input name means the event cannot be tied to a
						// source, so it is logged instead of forwarded.
						String inputName = msg.getEventData("inputName");
						if (!inputName.isBlank()) {
							listener.onMediaPlaybackEvent(inputName, 0); //playback started
						}else {
							Logger.get().logError("OBS", "Received Media Playback start event but the message cannot be processed because the origin cannot be determined.");
						}

					}else if(msg.isEventFor("MediaInputPlaybackEnded")) {//MediaInputPlaybackEndedV5
						String inputName = msg.getEventData("inputName");
						if (!inputName.isBlank()) {
							listener.onMediaPlaybackEvent(inputName, 1); //playback ended
						}else {
							Logger.get().logError("OBS", "Received Media Playback ended event but the message cannot be processed because the origin cannot be determined.");
						}

					}else if(msg.isEventFor("MediaInputActionTriggered")) {//MediaInputActionTriggeredV5
						String inputName = msg.getEventData("inputName");
						String actionString = msg.getEventData("mediaAction");
						// -1 marks an action that is not in the list. Such events, like events
						// without an input name, are logged and not forwarded.
						int mediaPlaybackEventId = -1;
						switch (actionString) {
						case "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY": {
							mediaPlaybackEventId = 2;
							break;
						}
						case "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE": {
							mediaPlaybackEventId = 3;
							break;
						}
						case "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_STOP": {
							mediaPlaybackEventId = 4;
							break;
						}
						case "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART": {
							mediaPlaybackEventId = 5;
							break;
						}
						case "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_NEXT": {
							mediaPlaybackEventId = 6;
							break;
						}
						case "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PREVIOUS": {
							mediaPlaybackEventId = 7;
							break;
						}
						}
						if (mediaPlaybackEventId != -1 && !inputName.isBlank()) {
							listener.onMediaPlaybackEvent(inputName, mediaPlaybackEventId);
						}else {
							Logger.get().logError("OBS", "Received Media Playback event but the message cannot be processed due to it being invalid or the contents are missing or invalid.");
						}

					}else if(msg.isEventFor("ReplayBufferStateChanged")) {//ReplayBufferStateChangedV5
						String newState = msg.getEventData("outputState");
						switch(newState) {
						case "OBS_WEBSOCKET_OUTPUT_STARTING":
							listener.onReplayBufferStateChange("ReplayStarting");
							break;
						case "OBS_WEBSOCKET_OUTPUT_STOPPING":
							listener.onReplayBufferStateChange("ReplayStopping");
							break;
						case "OBS_WEBSOCKET_OUTPUT_STARTED":
							listener.onReplayBufferStateChange("ReplayStarted");
							break;
						case "OBS_WEBSOCKET_OUTPUT_STOPPED":
							listener.onReplayBufferStateChange("ReplayStopped");
							break;
							
						}
						
					}else if(msg.isEventFor("SceneTransitionStarted")) {//SceneTransitionStartedV5
						String transitionName = msg.getEventData("transitionName");
						listener.onSceneTransitionStateChange(1, transitionName); //transition started
					}else if(msg.isEventFor("SceneTransitionEnded")) {//SceneTransitionEndedV5
						String transitionName = msg.getEventData("transitionName");
						listener.onSceneTransitionStateChange(2, transitionName); //transition ended
						
					}else if(msg.isEventFor("ReplayBufferSaved")) {//ReplayBufferSavedV5
						//TODO follow-up required?
					}else if(msg.isEventFor("")) {
						//ignored
						
					}else if(msg.isEventFor("SceneTransitionStarted")) {//SceneTransitionStartedV5
						//ignored
						
					}else if(msg.isEventFor("SceneTransitionEnded")) {//SceneTransitionEndedV5
						//ignored
												
					}else if(msg.isEventFor("SceneTransitionVideoEnded")) {//SceneTransitionVideoEndedV5
						//ignored
						
					}else if(msg.isEventFor("SourceFilterCreated")) {//SourceFilterCreatedV5
						String source = msg.getEventData("sourceName");
						String filter = msg.getEventData("filterName");
						listener.onNewFilter(source,filter);
						
					}else if(msg.isEventFor("SourceFilterRemoved")) {//SourceFilterRemovedV5
						String source = msg.getEventData("sourceName");
						String filter = msg.getEventData("filterName");
						listener.onRemoveFilter(source,filter);
						
					}else if(msg.isEventFor("SourceFilterNameChanged")) {//SourceFilterNameChangedV5
						String source = msg.getEventData("sourceName");
						String filterOld = msg.getEventData("oldFilterName");
						String filterNew = msg.getEventData("filterName");
						listener.onSourceFilterRenamed(source,filterOld,filterNew);
						
					}else if(msg.isEventFor("InputRemoved")) {//InputRemovedV5
						String name = msg.getEventData("inputName");
						listener.onRemoveSource(name);
						
					}else if(msg.isEventFor("InputCreated")) {//InputCreatedV5
						String name = msg.getEventData("inputName");
						String type = msg.getEventData("inputKind");
						String typeId = msg.getEventData("unversionedInputKind");
						// A new source object is built from the event's name and both kind fields,
						// and passed to the listener.
						ObsSourceV5 src = new ObsSourceV5(name, type, typeId);
						listener.onNewSource(src);
						
					}else if(msg.isEventFor("InputNameChanged")) {//InputNameChangedV5
						String nameNew = msg.getEventData("inputName");
						String nameOld = msg.getEventData("oldInputName");
						listener.onSourceRenamed(nameOld,nameNew);						
						
					}else if(msg.isEventFor("SceneItemCreated")) {//SceneItemCreatedV5
						String sceneName = msg.getEventData("sceneName");
						int sceneItemId = msg.getEventDataInt("sceneItemId");
						int sceneItemIndex = msg.getEventDataInt("sceneItemIndex");
						String sourceName = msg.getEventData("sourceName");
						
						listener.onNewSceneItem(sceneName,sceneItemId,sceneItemIndex,sourceName);
						
					}else if(msg.isEventFor("SceneItemRemoved")) {//SceneItemRemovedV5
						String sceneName = msg.getEventData("sceneName");
						int sceneItemId = msg.getEventDataInt("sceneItemId");
						String sourceName = msg.getEventData("sourceName");
						
						listener.onSceneItemRemoved(sceneName,sourceName,sceneItemId);
						
					}else if(msg.isEventFor("SceneCreated")) {//SceneCreatedV5
						listener.onNewSceneAdded(msg.getEventData("sceneName"));
						
					}else if(msg.isEventFor("SceneRemoved")) {//SceneRemovedV5
						listener.onNewSceneRemoved(msg.getEventData("sceneName"));
						
					}else if(msg.isEventFor("ExitStarted")) {//ExitStartedV5
						// Clearing the flag means a setup cut short by the server shutting down
						// does not leave addToQueue refusing commands.
						isInitializing.set(false);
						listener.onConnectionClose();
					
					}else if(msg.isEventFor("VendorEvent")) { //VendorEventV5 --> forwarded to the listener
						String type = msg.getEventData("eventType");
						String name = msg.getEventData("vendorName");
						// The eventData object is passed on as a JSON string, so the listener
						// receives the vendor payload as sent.
						String data = msg.getEventDataJsonObject("eventData").toString();
						listener.onVendorEvent(name,type,data);
						
					}else {
						Logger.get().logError("OBS", "Unhandled event: "+msg.toString());
					}
					
				}

			});
			
		}catch (Exception e) {
			// Only logged here. connect then finds socketV5 null or killed, and run retries.
			Logger.get().logError("OBS", "setupSocketV5 error: " + e.getMessage());
		}
	}
	
	
	/**
	 * Builds the older-protocol socket. Its onMessage pairs each response with currentSendMessage,
	 * drives authentication, unpacks batch results into handleResultMessage and turns update
	 * events into listener callbacks. A URISyntaxException from a bad address is thrown to
	 * connect's catch.
	 */
	private void setupSocketV4(String ip, int port) throws URISyntaxException{
		this.socket = new ObsWebSocket(new URI("ws://"+ip+":"+port), new ObsWebSocket.Listener() {
			@Override
			public void onSendFailed() {
				Logger.get().logError("OBS","Sending of OBS command failed...");
			}
			
			@Override
			public void onMessage(String message) {
				
				ObsResultMessage result = new ObsResultMessage(message);

				if(result.isResponse()) {					
					// Only one request is in flight at a time, so a matching response belongs to
					// currentSendMessage. A mismatch is logged, and sending carries on rather than
					// stalling.
					if(result.isMatching(currentSendMessage)) {
						//current message sending and the new message received are a send - answer match
						if(result.isAuthorisationResponse()) {
							// processAuth returns a status code. In the code-ok case, the message
							// from getValidAuthRequestMessage is added to the end of the queue and
							// sent, and its success answer, with command Authenticate, is what
							// calls requestFullUpdate. When no authentication is needed, setup
							// starts at once. The other two codes only log, so nothing more is
							// sent until something else triggers the queue.
							int authState = result.processAuth();
							
							isSending.set(false);
							
							switch(authState) {
							case 90100 -> { //auth code ok
								Logger.get().log("OBS","Authenticating: code ok",true);
								addInitToQueue(result.getValidAuthRequestMessage());
								trySendingFromQueue();
								PubSub.get().post(new ObsOnboardingStateConnectedMsg());
								//continue with requestFullUpdate() after post auth is ok
							}
							case 90099 -> { //auth not required
								Logger.get().log("OBS","Authenticating: Not required, non-password protected connection.",true);
								Logger.get().log("OBS","Authenticating: SKIPPED!",true);
								
								requestFullUpdate();
							}
							case 90101 -> {
								Logger.get().log("OBS","Authenticating: no challenge :-(",true);
							}
							case 90102 -> {
								Logger.get().log("OBS","Authenticating: no salt :-(",true);
							}
							}
						}else if(result.isError()) {
							// On an error answer, a failed Authenticate posts the failure message
							// and raises the notice. A "Not Authenticated" error on any other
							// command also sends nothing further, so the queue waits. Any other
							// error is logged and the next request goes out.
							isSending.set(false);
							if(currentSendMessage.getCommand().equalsIgnoreCase("Authenticate")) {
								Logger.get().logError("OBS","Authentication has failed. Ensure you have set up the propper authentication data in both Touch Portal and the OBS Websocket plug-in.");
								PubSub.get().post(new ObsOnboardingStateAuthenticationFailedMsg());
								Obs.notifyAuthenticationIsRequired();
							}else{
								Logger.get().logError("OBS","OBS Error: " + result.getErrorMessage());
								if(result.getErrorMessage().contains("Not Authenticated")) {
									Obs.notifyAuthenticationIsRequired();
								}else {
									trySendingFromQueue();
								}
								
							}
							
						}else if(result.isSucces()) {
							if(currentSendMessage.getCommand().equalsIgnoreCase("Authenticate")) {
								Logger.get().log("OBS","Authenticating: SUCCES!",true);
								requestFullUpdate();
								
								PubSub.get().post(new ObsOnboardingStateRetrievingDataMsg());
								
								Obs.removeAuthenticationFailedNotifications();
								
							}else if(currentSendMessage.getType() == 999) { //batch result -> handle individually 
								// For a batch result with type 999, each item is paired with its
								// original request through its message-id using findOriginal, and
								// handled with that request's type. One answer can therefore
								// update many objects.
								JSONArray results = result.optJSONArray("results");
								
								if(results != null) {
									for(int i = 0;i<results.length();i++) {
										JSONObject resultObject = results.getJSONObject(i);
										
										ObsBatch batch = (ObsBatch) currentSendMessage;
										ObsMessage msg = batch.findOriginal((String)resultObject.opt("message-id"));
										handleResultMessage(msg.getType(), new ObsResultMessage(resultObject.toString()),msg);
									}
								}
								
								
							}else {
								// Any other success is handled using the type stored on the
								// request that was sent.
								handleResultMessage(currentSendMessage.getType(),result,currentSendMessage);
							}
							
							isSending.set(false);
							trySendingFromQueue();
							
							
						}else {
							Logger.get().logError("OBS","Unknown result message, continuing with sending messages.");
							isSending.set(false);
							trySendingFromQueue();
							
						}
					}else {
						//should not happen, but responses are handled asynchronously and can get out of step
						
						Logger.get().logError("OBS","Not Matching: "+message);
						
						Logger.get().logError("OBS","(Info) Not Matching (type): "+currentSendMessage.getType());
						Logger.get().logError("OBS","(Info) Not Matching (send): "+currentSendMessage.toJsonString());
						Logger.get().logError("OBS","Continuing with sending messages.");
						
						isSending.set(false);
						trySendingFromQueue();
					}
					
				}else {
					
					// Messages that are not responses are update events pushed by the server, and
					// each kind is sent to its listener callback.
					if(result.isHeartBeat()) {
						processHeartBeat(result);
					}else if(result.isStreamStatsUpdate()) {
						listener.onStreamStatsUpdate(result.optLong("total-stream-time"),result.optLong("kbits-per-sec"),result.optLong("strain"));
					}else if(result.isRecordingStatsUpdate()) {
						listener.onRecordingStatsUpdate(result.optLong("total-stream-time"));
					}else if(result.isChangingSceneUpdate()) {
						listener.onSceneChange(result.optString("scene-name"));
					}else
						if(result.isScenesChangedUpdate()) {
							listener.onScenesList(result.getScenes());
					}else if(result.isSourceVolumeUpdate()) {
						listener.onSourceVolumeChange(result.optString("sourceName"),result.optDouble("volume"));
					}else if(result.isSourceVisibilityChanged()) {
						listener.onSourceVisibilityChange(result.optString("item-name"),result.optBoolean("item-visible"));
					}else if(result.isSourceMuteStateChanged()) {
						listener.onSourceMuteStateChange(result.optString("sourceName"),result.optBoolean("muted"));
					}else if(result.isRecordingStateUpdate()) {
						listener.onRecordingStateChange(result.optString("update-type"));
					}else if(result.isStreamingStateUpdate()) {
						listener.onStreamingStateChange(result.optString("update-type"));
					}else if(result.isReplayBufferStateUpdate()) {
						listener.onReplayBufferStateChange(result.optString("update-type"));
					}else if(result.isSceneRenamed()) {
						listener.onSceneNameChange(result.optString("previousName"),result.optString("newName"));
					}else if(result.isPreviewSceneChanged()) {
						listener.onPreviewSceneChange(result.optString("scene-name"));
					}else if(result.isProfileListChanged()) {
						listener.onProfilesList(result.getProfiles("name"));
					}else if(result.isProfileChanged()) {
						listener.onProfileChanged(result.optString("profile"));
					}else if(result.isTransitionSwitched()) {
						listener.onTransitionSwitched(result.optString("transition-name"));
					}else if(result.isStudioModeChanged()) {
						listener.onStudioModeSwitch(result.optBoolean("new-state"));
					}else if(result.isSceneCollectionChanged()) {
						requestFullUpdate();
					}else if(result.isSourceCreated()) {
						// Only input and scene creations and removals are forwarded. Filter and
						// transition kinds fall through both switches.
						switch(result.optString("sourceType")) { //can be input, filter, transition or scene.
							case "input" -> listener.onNewSourceAdded(result.optString("sourceKind"),result.optString("sourceName"));
							case "scene" -> listener.onNewSceneAdded(result.optString("sourceName"));
						}
					}else if(result.isSourceDestroyed()) {
						switch(result.optString("sourceType")) { //can be input, filter, transition or scene.
							case "input" -> listener.onNewSourceRemoved(result.optString("sourceKind"),result.optString("sourceName"));
							case "scene" -> listener.onNewSceneRemoved(result.optString("sourceName"));
						}
					}else if(result.isSceneItemAdded()) {
						listener.onSceneItemAdded(result.optString("scene-name"),result.optString("item-name"),result.optInt("item-id"));
					}else if(result.isSceneItemRemoved()) {
						listener.onSceneItemRemoved(result.optString("scene-name"),result.optString("item-name"),result.optInt("item-id"));
					}
					else if(result.isSourceFilterAdded()) {
						listener.onSourceFilterAdded(result.optString("sourceName"),result.optString("filterName"));
					}
					else if(result.isSourceFilterRemoved()) {
						listener.onSourceFilterRemoved(result.optString("sourceName"),result.optString("filterName"));
					}
					else if(result.isSourceFilterVisibilityChanged()) {
						listener.onSourceVisibilityChanged(result.optString("sourceName"),result.optString("filterName"),result.optBoolean("filterEnabled"));
					}else if(result.isExiting()) {
						// On exit the socket is killed and set to null, so run sees no socket and
						// starts a new connection.
						Logger.get().log("OBS","Got Close call from OBS Websocket plugin: " + result.toString());
						listener.onConnectionClose();
						isConnected.set(false);
						socket.kill();
						socket = null;
					}else if(result.isProtocolV5()) {
						Logger.get().log("OBS","Switching to OBS Websocket plugin version 5 support.");
						// This is the only place the protocol changes. The older socket is left as
						// it is, and run now checks socketV5, which is still null, and reconnects
						// with protocol 5.
						currentProtocol.set(WEBSOCKET_PROTOCOL_V5);
						
						if(shouldNotifyOnWrongVersion.get()) {
							Obs.notifyUsingUnsupportedPluginVersion();
							shouldNotifyOnWrongVersion.set(false);
						}
					}else {
						System.err.println(message);
					}
				}
				
				
				
			}
			
			@Override
			public void onConnectionError(int errorCode, String errorMessage) {
				// The socket is killed before the exception is thrown, so run treats the
				// connection as dead and retries.
				if(socket!=null) socket.kill();
				throw new RuntimeException("Connection failed");
			}
			
			@Override
			public void onConnected(ObsMessage authMessage) {
				shouldLogConnectionFail.set(true);
				Logger.get().log("OBS","Connected: websocket is connected but not yet authenticated",true);
				// The auth message becomes the request in flight, so that the server's first
				// response is matched to it in onMessage.
				currentSendMessage = authMessage;
			}

		});
		
	}
	
	//the type tells what kind of message we have to handle.
	protected void handleResultMessage(int type, ObsResultMessage result,ObsMessage currentSendMessage) {
		// Branches on the numeric type given when the request was built. currentSendMessage here
		// is the parameter: the request just sent, or, for a batch item, the original request
		// found by message-id. Fields such as sourceName are therefore read from the request that
		// asked.
		if(type==111) { //image
			listener.onVideoUpdate(result.optString("sourceName"), result.optString("img"));
			
		}else if(type==99) { //GetVersion
			Logger.get().log("OBS","Using OBS version: " + result.optString("obs-studio-version"));
			String palakisVersion = result.optString("obs-websocket-version");
			Logger.get().log("OBS","Using Marlow version: " + palakisVersion);
			
			if(Obs.needsPalakisPluginUpdate(palakisVersion)) {
				Obs.notifyUsingOldPluginVersion();
			}
			
		}else if(type==101) { //GetSceneList
			listener.onScenesList(result.getScenes());
			
			// As with protocol 5, the scene filter requests are gathered into one batch after the
			// listener has received the scene list. Scenes that return null are skipped, and the
			// batch goes through the init path.
			ObsBatch batch = new ObsBatch();
			for(ObsScene scene:Obs.get().getScenes()) {
				ObsMessage msg = scene.getRequestFilters();
				if(msg!=null)batch.add(msg);
			}
			batch.finalize();
			Obs.get().addMessageToQueueDuringInit(batch);//we first request the filters ...
			
			listener.onSceneChange(result.getCurrentScene());
			
		}else if(type==102) { //GetSourcesList
			listener.onSourcesList(result.getSources());
			
		}else if(type==103) { //ListProfiles
			listener.onProfilesList(result.getProfiles("profile-name"));
			
		}else if(type==104) { //ListSceneCollections
			listener.onSceneCollectionsList(result.getSceneCollections());
			
			PubSub.get().post(new ObsOnboardingStateDoneMsg());
			
			Obs.removeAuthenticationFailedNotifications();
			
		}else if(type==105) { //GetTransitionList
			listener.onTransitionsList(result.getTransitions());
			
		}else if(type==1020) { //source info
			listener.onSourceInfo(result.optString("name"), result.optBoolean("muted"), result.optDouble("volume"));
			
		}else if(type==106) {//start transition
			listener.onTransitionSwitched(result.optString("name"));
			setTransitionToLiveWithTranstionName(result.optString("name"));
			
		}else if(type==107) { //GetCurrentTransition
			listener.onTransitionSwitched(result.optString("name"));
			
		}else if(type==108) { //filters for source
			// The filter answer does not name its source, so the name is taken from the request's
			// sourceName data. For type 109 that field holds the scene name.
			String sourceName = currentSendMessage.getDataString("sourceName");
			listener.onFiltersListForSource(result.getFilters(sourceName),sourceName);
			
		}else if(type==109) { //filters for scene
			String sceneName = currentSendMessage.getDataString("sourceName"); //this sourceName value contains the scene name of course
			listener.onFiltersListForScene(result.getFilters(sceneName),sceneName);
			
		}else if(type==110) { //scene item properties -> toggle visibility
			// Toggles visibility: the answer gives the current state, and a SetSceneItemProperties
			// with the opposite value is sent for the same scene and item. It goes through
			// addToQueue, so it is refused while isInitializing is set.
			boolean isVisible = result.optBoolean("visible");
			
			ObsMessage msg = new ObsMessage("SetSceneItemProperties");
    		msg.addData("scene-name", currentSendMessage.getDataString("scene-name"));
    		msg.addData("item", currentSendMessage.getDataString("item"));
    		msg.addData("visible", !isVisible);
    		
			addToQueue(msg);
			
		}else if(type==117) { //volume
			listener.onSourceVolumeChange(result.optString("name"),result.optDouble("volume"));
			
		}else if(type==116) { //muted
			listener.onSourceMuteStateChange(result.optString("name"),result.optBoolean("muted"));
			
		}else if(type==115) { //scene item visibility
			listener.onSourceVisibilityChange(result.optString("name"),result.optBoolean("visible"));
			
		}else if(type==112) { //GetStreamingStatus
			// A single status answer reports both recording and streaming, so both listeners are
			// updated from it.
			boolean isRecording = result.optBoolean("recording");
			listener.onRecordingStateChange(isRecording?"RecordingStarted":"RecordingStopped");
			boolean isStreaming = result.optBoolean("streaming");
			listener.onStreamingStateChange(isStreaming?"StreamStarted":"StreamStopped");
			
		}else if(type==113) { //current scene
			String sceneName = result.getString("name");
			StateStore.getInstance().setStringState("STATE_ID_ON_OBS_SCENE_CHANGED", sceneName);
			
		}else if(type==114) { //GetStudioModeStatus
			boolean studioModeState = result.getBoolean("studio-mode");
			StateAwarenessManager.getInstance().updateState(States.STATE_OBS_STUDIO_MODE.id, studioModeState?"On":"Off");
			
		}else if(type==1021) {//GetSpecialSources
			listener.onSpecialSourcesList(result.getSpecialSources());
			Logger.get().logError("OBS", "special sources - isInitializing = true");
			// In the older protocol, this answer lifts the initialization gate. Requests queued
			// after it with addInitToQueue still go out, because that path ignores the flag.
			isInitializing.set(false);

		}else if(type==118) { //SetHeartbeat
			Logger.get().log("OBS","Heartbeat running. ");
		}else if(type==119) { 
			Logger.get().log("OBS","Start Recording... OK. ");
		}else if(type==120) { 
			Logger.get().log("OBS","Stop Recording... OK. ");
		}else if(type==123) { 
			Logger.get().log("OBS","Toggle Start/Stop Recording... OK. ");
		}else if(type==121) { 
			Logger.get().log("OBS","Pause Recording... OK. ");
		}else if(type==122) { 
			Logger.get().log("OBS","Resume Recording... OK. ");
		}else if(type==124) { 
			Logger.get().log("OBS","Scene changed... OK. ");
		
		}else {
			Logger.get().log("OBS","Unhandled OBS result: " + result.toString(),true);
			Logger.get().log("OBS","(Info) Send Message type: " + currentSendMessage.getType(),true);
			Logger.get().log("OBS","(Info) Send Message type: " + currentSendMessage.toJsonString(),true);
		}
	}
	
	protected void handleResultMessage(ObsResultMessage result) {
		
	}
	
	protected void processHeartBeat(ObsResultMessage result) {
		// Each stat is copied only when it is present, so a heartbeat missing a key leaves the
		// previous state value in place.
		if(result.has("stats")) {
			JSONObject stats = result.getJSONObject("stats");
			if(stats.has("cpu-usage")){
				double cpu = stats.getDouble("cpu-usage");
				StateStore.getInstance().setStringState("STATE_OBS_CPU", "" + cpu);
			}
			if(stats.has("fps")){
				double fps = stats.getDouble("fps");
				StateStore.getInstance().setStringState("STATE_OBS_FPS", "" + fps);
			}
			if(stats.has("memory-usage")){
				double mem = stats.getDouble("memory-usage");
				StateStore.getInstance().setStringState("STATE_OBS_MEMORY_USAGE", "" + mem);
			}
			if(stats.has("free-disk-space")){
				double freedisc = stats.getDouble("free-disk-space");
				StateStore.getInstance().setStringState("STATE_OBS_FREE_DISC", "" + freedisc);
			}
			
		}
	}
	
	public void addToQueue(Object message){
		// During initialization commands are dropped, not delayed, and only a log line remains.
		// This applies to the timer polls too, which simply miss a turn.
		if(!isInitializing.get()){
			synchronized (queue) {
				queue.add(message);
			}
			trySendingFromQueue();
		}else{
			Logger.get().log("OBS","Cannot send OBS command, still initializing...");
		}
	}
	
	/**
	 * Skips the initialization check and does not send anything itself. Callers follow it with
	 * trySendingFromQueue, so setup requests can be queued as a group and keep their order.
	 */
	public void addInitToQueue(Object message){
		synchronized (queue) {
			queue.add(message);
		}
	}
	
	public void addToVideoQueue(Object msg) {
		// Keeps at most six entries: with six queued, the fifth is dropped and the new request
		// goes to the front. Sending always takes index 0, so the newest image request goes out
		// first.
		if(queueVideo.size() > 5) {
			queueVideo.remove(4);
		}
		queueVideo.add(0, msg);
		trySendingFromQueue();
	}
	
	private void trySendingFromQueue() {
		// Nothing is sent until the socket for the active protocol exists, and the queued items
		// wait until then.
		if (isV5() == false && socket == null) return;
		if (isV5() == true && socketV5 == null) return;
		
		// compareAndSet claims the single in-flight slot atomically, so timers, socket callbacks
		// and other callers cannot send two requests at once. A caller that loses leaves its item
		// queued for the next answer to pick up.
		if (isSending.compareAndSet(false, true)) {
			
			// The command queue has priority, and video requests are sent only when it is empty.
			Object queued = null;
			synchronized (queue) {
				if (queue.size() > 0) queued = queue.remove(0);
			}
			if (queued != null) {
				Object msg = queued;
				if (isV5() == true) {
					if (msg instanceof ObsV5Message) {
						socketV5.sendMessage(((ObsV5Message)msg).toString());
					}else if (msg instanceof ObsBatchV5) {
						socketV5.sendMessage(((ObsBatchV5)msg).toString());
					}else {
						isSending.set(false);//TODO to be checked
					}
					
				}else {
					try {
						// Stored before sending, so that onMessage can match the response to this
						// request.
						currentSendMessage = (ObsMessage)msg;
						socket.sendMessage(currentSendMessage.toJsonString());
											
					}catch(Exception e) {
						// A failed send frees the slot, but the message is not put back in the
						// queue.
						Logger.get().logError("OBS","Could not parse or send Obs Command: " + e.getMessage());
						isSending.set(false);
					}
					
				}
				
			}else if(queueVideo.size() > 0) {
				Object msg = queueVideo.remove(0);
				if (isV5() == true) {
					if(msg instanceof ObsV5Message) {
						ObsV5Message msgV5 = (ObsV5Message) msg;
						socketV5.sendMessage(msgV5.toString());
					}else {
						isSending.set(false);//TODO to be checked
					}
				}else {
					currentSendMessage = (ObsMessage)msg;
					socket.sendMessage(currentSendMessage.toJsonString());
					
				}
				
			}else {
				// Both queues were empty, so the slot is freed.
				isSending.set(false);
				
				//try to cover a scenario which seldom plays: while actually not still sending, we have things in the queue
				if(queue.size() > 0 || queueVideo.size()>0) {
					trySendingFromQueue();
				}
			}
			
		}
		
	}
	
	public void testIfObsIsReady() {
		// Frees the slot first, so the probe is sent even if an earlier request never got an
		// answer.
		isSending.set(false);
		Logger.get().log("OBS","Initializing OBS, testing availability...");
		// The fixed id initTest0001 lets onMessageReceived tell this probe apart from the setup
		// GetVersion. A successful answer starts requestFullUpdate, and a failed one waits 250 ms
		// and probes again.
		ObsV5Message msg = new ObsV5Message("GetVersion", new JSONObject(), "initTest0001");
		addInitToQueue(msg);
		trySendingFromQueue();
	}
	
	public void requestFullUpdate() {//likely called when doing an intial connect to OBS or after a scene collection change
		// The requests are queued with addInitToQueue in an order the handlers depend on. The
		// GetSceneList and GetInputList answers queue follow-up batches, and GetStudioModeEnabled,
		// queued last, ends initialization.
		if(isV5() == true) {
			isSending.set(false);
			Logger.get().log("OBS","Initializing OBS, retrieving setup...");
			addInitToQueue(new ObsV5Message("GetVersion", new JSONObject()));
			
			addInitToQueue(new ObsV5Message("GetProfileList", new JSONObject()));
			addInitToQueue(new ObsV5Message("GetSceneCollectionList", new JSONObject()));
			addInitToQueue(new ObsV5Message("GetSceneList", new JSONObject()));
			addInitToQueue(new ObsV5Message("GetSceneTransitionList", new JSONObject()));
			addInitToQueue(new ObsV5Message("GetInputList", new JSONObject()));
			
			addInitToQueue(new ObsV5Message("GetSpecialInputs", new JSONObject()));
			
			addInitToQueue(new ObsV5Message("GetHotkeyList", new JSONObject()));
			
			addInitToQueue(new ObsV5Message("GetStreamStatus", new JSONObject()));
			addInitToQueue(new ObsV5Message("GetRecordStatus", new JSONObject()));
			
			addInitToQueue(new ObsV5Message("GetVirtualCamStatus", new JSONObject()));
			
			addInitToQueue(new ObsV5Message("GetStudioModeEnabled", new JSONObject()));
			
			Logger.get().log("OBS","Initializing OBS, start statistics updater...");
			// The old stats timer is cancelled before a new one starts, so repeated full updates,
			// such as after a scene collection change, do not stack up pollers. The first poll
			// comes after 5 s and then every 2 s, each through addToQueue, so polls made during
			// setup are dropped.
			try{getStatsTimer.purge();} catch(Exception e){}
			try{getStatsTimer.cancel();} catch(Exception e){}
			
			try {
				getStatsTimer = new Timer();
				getStatsTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							addToQueue(new ObsV5Message("GetStats", new JSONObject()));
						}
				}, 5000, 2000); //request stats each 2 seconds;
			}catch(Exception e) {
				Logger.get().logError("OBS","Could not set up OBS states fps, cpu, mem etc... - "+e.getMessage());
			}
			
		}else {
			// Older-protocol setup: each request carries the type that handleResultMessage
			// branches on. SetHeartbeat turns on the heartbeat updates that processHeartBeat
			// reads.
			addInitToQueue(new ObsMessage("GetVersion", 99));
			addInitToQueue(new ObsMessage("GetSceneList", 101));
			addInitToQueue(new ObsMessage("GetSourcesList", 102));
			addInitToQueue(new ObsMessage("GetSpecialSources", 1021));
			addInitToQueue(new ObsMessage("ListProfiles", 103));
			addInitToQueue(new ObsMessage("ListSceneCollections", 104));
			addInitToQueue(new ObsMessage("GetTransitionList", 105));
			addInitToQueue(new ObsMessage("GetCurrentTransition", 107));
			
			addInitToQueue(new ObsMessage("GetStreamingStatus", 112));
			addInitToQueue(new ObsMessage("GetStudioModeStatus", 114));
			
			ObsMessage msg = new ObsMessage("SetHeartbeat", 118);
			msg.addData("enable", true);
			addInitToQueue(msg);
		}
		
		// One send starts the chain, and after that each answer sends the next queued request.
		trySendingFromQueue();
	}
	
	/**
	 * In the older protocol the transition takes two steps. GetCurrentTransition with type 106 is
	 * answered in handleResultMessage, which then calls setTransitionToLiveWithTranstionName with
	 * the current transition name.
	 */
	public void startTransitionPreviewToLive() {
		if(isV5() == true) {
			addToQueue(new ObsV5Message("TriggerStudioModeTransition", new JSONObject()));
		}else {			
			addToQueue(new ObsMessage("GetCurrentTransition", 106));
		}
	}
	
	public void setTransitionToLiveWithTranstionName(String transitionName) {
		if(isV5() == true) {
			// In protocol 5 the transition is selected first and the studio-mode transition
			// triggered second. Both go through the same queue in that order, so the selected
			// transition is in place before the trigger is sent.
			setTransition(transitionName);
			startTransitionPreviewToLive();
			
		}else {
			ObsMessage msg = new ObsMessage("TransitionToProgram");
			msg.addData("with-transition.name", transitionName);
			addToQueue(msg);
			
		}
	}
	
	public void setTransition(String transitionName) {
		if(isV5() == true) {
			JSONObject data = new JSONObject();
			data.put("transitionName",transitionName);
			addToQueue(new ObsV5Message("SetCurrentSceneTransition", data));
			
		}else {
			ObsMessage msg = new ObsMessage("SetCurrentTransition");
			msg.addData("transition-name", transitionName);
			addToQueue(msg);
			
		}
	}
	
	public void setTransitionDuration(int duration) {
		if(isV5() == true) {
			JSONObject data = new JSONObject();
			data.put("transitionDuration",duration);
			addToQueue(new ObsV5Message("SetCurrentSceneTransitionDuration", data));
		
		}else {
			Logger.get().logError("OBS","Set Current Transition Duration is only available from Websocket v5.0 and higher.");
			
		}
	}
	
	public void requestSceneItemProperties(String sceneName,String sourceName) {
		ObsMessage msg = new ObsMessage("GetSceneItemProperties");
		msg.addData("scene-name", sceneName);
		msg.addData("item", sourceName);
		
		addToQueue(msg);
		
	}
	
	/**
	 * Ends the run loop, after which run closes this thread's connection; a restart calls it on
	 * the thread it replaces.
	 */
	public void kill() {
		isRunning.set(false);
	}
	
	/**
	 * Only kills the active socket. The run loop sees it killed within about 10 ms and sets up a
	 * new connection.
	 */
	public void reconnect() {
		if(isV5() == true) {
			if(socketV5 != null){
				socketV5.kill();
			}
		}else {
			if(socket != null){
				socket.kill();
			}
		}
	}
	
	/**
	 * purge and cancel are wrapped separately, so a failure in one does not skip the other.
	 */
	private void stopStreamInfoTimer() {
		try{getStreamInfoTimer.purge();} catch(Exception e){}
		try{getStreamInfoTimer.cancel();} catch(Exception e){}		
	}
	private void stopRecordInfoTimer() {
		try{getRecordInfoTimer.purge();} catch(Exception e){}
		try{getRecordInfoTimer.cancel();} catch(Exception e){}
	}
	
	/**
	 * Cancels any previous poller first, so each output has only one. The first request comes
	 * after 5 s and then every 2 s, the period the bitrate formula in the GetStreamStatus branch
	 * assumes.
	 */
	private void restartStreamInfoTimer() {
		stopStreamInfoTimer();
		try {
			getStreamInfoTimer = new Timer();
			getStreamInfoTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						addToQueue(new ObsV5Message("GetStreamStatus", new JSONObject()));
					}
			}, 5000, 2000); //request stats each 2 seconds;
		}catch(Exception e) {
			Logger.get().logError("OBS","Could not set up OBS Streaming states... - "+e.getMessage());
		}

	}
	/**
	 * Works like restartStreamInfoTimer but polls GetRecordStatus, whose answers update the total
	 * recording time state.
	 */
	private void restartRecordInfoTimer() {
		stopRecordInfoTimer();
		try {
			getRecordInfoTimer = new Timer();
			getRecordInfoTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						addToQueue(new ObsV5Message("GetRecordStatus", new JSONObject()));
					}
			}, 5000, 2000); //request stats each 2 seconds;
		}catch(Exception e) {
			Logger.get().logError("OBS","Could not set up OBS Recording states... - "+e.getMessage());
		}

	}
	/**
	 * Sets the one-shot flag again, so the next connection failure is logged once more.
	 */
	public void turnOnErrorMessaging() {
		shouldLogConnectionFail.set(true);
	}
	
	/**
	 * The GetSceneList and GetInputList branches read Obs.get() right after calling onScenesList
	 * and onSourcesList, so the batches they build cover only what Obs holds at that moment.
	 */
	public interface EventListener{
		void onScenesList(ArrayList<ObsScene> scenes);
		public void onSourcesList(ArrayList<ObsSource> sources); 
		void onProfilesList(ArrayList<ObsProfile> profiles);
		void onSceneCollectionsList(ArrayList<ObsSceneCollection> sceneCollections);
		void onTransitionsList(ArrayList<String> transitions);
		void onSourceInfo(String sourceName, boolean isMuted, double volume);
		void onSourceVolumeChange(String sourceName, double volume);

		void onSceneChange(String sceneName);
		void onSceneNameChange(String previousName, String newName);
		void onPreviewSceneChange(String sceneName);

		void onRecordingStateChange(String status);
		void onStreamingStateChange(String status);
		void onReplayBufferStateChange(String status);
		void onSourceMuteStateChange(String sourceName, boolean isMuted);
		void onSourceVisibilityChange(String sourceName, boolean isVisible);
		void onConnectionClose();
		void onSetupChanged(boolean finishedWithReset);
		void onProfileChanged(String profileName);
		void onTransitionSwitched(String transitionName);
		void onFiltersListForSource(ArrayList<ObsSourceFilter> filters, String sourceName);
		void onFiltersListForScene(ArrayList<ObsSourceFilter> filters, String sceneName);
		void onSourceVisibilityChanged(String source,String filter,boolean enabled);
		void onStreamStatsUpdate(long time,long bitrate,long streamstrain);
		void onRecordingStatsUpdate(long time);
		void onStudioModeSwitch(boolean enabled);
		void onSpecialSourcesList(ArrayList<String> specialsources);
		void onNewSceneAdded(String scene);
		void onNewSceneRemoved(String scene);
		void onNewSourceAdded(String kind,String source);
		void onNewSourceRemoved(String kind,String source);
		void onSceneItemAdded(String scene,String source, int id);
		void onSceneItemRemoved(String scene,String source, int id);
		void onSourceFilterAdded(String source, String filter);
		void onSourceFilterRemoved(String source, String filter);
		void onSourceFilterRenamed(String source, String filterOld, String filterNew);
		void onVideoUpdate(String source, String image);
		void onConnected();
		void onWarning(int code);
		void onNewObsKeys(ArrayList<String> keys);
		void onVendorEvent(String name,String eventType,String data);
		void onVirtualCamStateChange(boolean active);
		/**
		 * Any value missing from a GetStats answer arrives here as -1.
		 */
		void onNewStats(double cpu, double fps, double mem, double freedisc, int totalRenderFrames, int skippedRenderFrames, int totalOutputFrames, int skippedOutputFrames, int outgoingMessages, int incomingMessages, double averageRenderTime);
		void onSceneSourcesUpdate(String sceneName,ArrayList<ObsSourceV5> sceneItems);
		void onGroupParentSceneItemUpdate(String parentName, ArrayList<ObsSceneItem> items);
		void onSceneItemsUpdate(String sceneName,ArrayList<ObsSceneItem> sceneItems);
		void onSourceVisibilityChangeV5(String sourceName, int sceneItemId, boolean enabled);
		void onSourceRenamed(String oldSourceName, String newSourceName);
		void onNewSceneItem(String sceneName, int sceneItemId, int sceneItemIndex,String sourceName);
		void onNewSource(ObsSourceV5 src);
		void onRemoveSource(String sourceName);
		void onNewFilter(String source, String filter);
		void onRemoveFilter(String source,String filter);
		void onSourceVolumeDbChange(String sourceName, double volumeDb);
		/**
		 * Receives event id 0 for playback started, 1 for playback ended and 2 to 7 for the media
		 * actions listed in onEventReceived.
		 */
		void onMediaPlaybackEvent(String sourceName, int event);
		/**
		 * Receives event id 1 when a transition starts and 2 when it ends.
		 */
		void onSceneTransitionStateChange(int event, String transitionName);
	}

}
