/*
 * Runs a background thread that launches a helper services bundle on macOS and talks to it through
 * two files opened with RandomAccessFile: one is read line by line for incoming JSON events, the
 * other receives JSON requests. run starts the bundle, opens both files through setupStreams, then
 * loops reading lines and handing each to handleMessage, which dispatches on the "type" field to
 * event-bus posts, page switching, flow execution or stored results. Event-bus subscriber methods
 * turn application requests into JSON written to the writer while holding this object's monitor,
 * so their writes and the writer swap in connectOutGoingPipe are serialized. When the reader
 * reports a closed stream, the loop ends and killGracefully unregisters, closes both files and
 * force-stops the launched process.
 */
package app.os.macos;

import app.categories.input.msg.MacLowLevelKeyDownRequestMsg;
import app.categories.input.msg.MacLowLevelKeyPressRequest;
import app.categories.input.msg.MacLowLevelKeyUpRequestMsg;
import app.categories.utility.localmsg.ActivateMacWindowMsg;
import app.categories.utility.localmsg.GetMacWindowInfoMsg;
import app.core.api.ExecuteFlowThread;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.CommandLine;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.pages.PageManager;
import app.core.services.ServicesApi;
import app.core.states.LocalStatesManager;
import app.core.update.Version;
import app.os.macos.msg.ListOfActiveBundleIdsAvailableMsg;
import app.os.macos.msg.RequestActiveRunningMacosBundleIdsMsg;
import app.os.macos.msg.RequestCloseServicesMsg;
import app.os.macos.msg.RequestStartServicesMsg;
import app.section.flows.FileFlow;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.flows.msg.MacFileFlowEventMsg;
import app.section.pages.autonav.processlist.ListOfProcInfoAvailableMsg;
import app.section.pages.autonav.processlist.RequestProfInfoListMsg;
import app.utils.AsyncStreamProcessing;
import app.utils.PubSub;
import app.utils.SettingsUtil;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are both a thread and an event-bus subscriber, so the read loop runs on this thread
 * while the subscriber methods run on whichever thread posts the message.
 */
public class MacOSEventsCommunicationThread extends Thread {
    
    /**
     * Starts true; the read loop only sets it false on a "Stream Closed" IOException, and
     * isRunning() exposes it to other threads, which is why it is atomic.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Holds the most recently launched process, replaced by every start attempt in startServices
     * or the direct start; killGracefully force-stops whatever it holds last.
     */
    private Process serviceProcess;
    RandomAccessFile pipeReader;
    RandomAccessFile pipeWriter;
    
    /**
     * Set once, on the first call to connectIncomingPipe, and read by handleMessage to discard
     * messages that arrive within one second of that first connection.
     */
    private long initialStartTime = 0;
    
    public MacOSEventsCommunicationThread() {
        // Registering here means subscriber methods can receive requests before run has opened the
        // writer; until then each of them sees a null pipeWriter and does nothing.
        PubSub.get().register(this);
    }
    
    public boolean isRunning() {
        return isRunning.get();
    }
    
	@Override
	public void run() {
		// The bundle is started before any file is opened so setupStreams can find the services
		// side already running on its first try.
		startBackgroundProcess();
		
		setupStreams(true);
		
		while (isRunning.get()) {
		    if (pipeReader != null) {
    			try {
    				// RandomAccessFile.readLine maps each byte to one char, so multibyte UTF-8
    				// text arrives garbled here and is repaired in handleMessage.
    				String incoming = pipeReader.readLine();
    				// A null line means end of file; the thread waits two seconds and reopens both
    				// files, and the following handleMessage(null) call returns at once.
    				if (incoming == null) {
    				    try {
							sleep(2000);
							setupStreams(false);
						} catch (InterruptedException e) { }
    				}
    				
    				handleMessage(incoming);
    			} catch (IOException e) {
    			    // Only a closed stream ends the loop; any other read error is logged and
    			    // retried after a one-second pause.
    			    if (e.getMessage().contains("Stream Closed")) {
    			        isRunning.set(false);
    			    } else {
    			        System.out.println("MacOS Events - Incoming: Error: " + e.getMessage());
    			        try {
    						Thread.sleep(1000);
    					} catch (InterruptedException e1) {
    						e1.printStackTrace();
    					}
    			    }
    			}
		    } else {
		        // When no reader exists yet, setupStreams blocks until both files are open again.
		        setupStreams(false);
		    }
			try {
				// A one-millisecond pause per pass keeps the loop from spinning when reads return
				// quickly.
				sleep(1);
			} catch (InterruptedException e) {}
		}
		
		// Reached only after isRunning becomes false, so cleanup runs once on this thread.
		killGracefully();
	}
	
	private void startBackgroundProcess() {
	    // Without the bundle on disk nothing is started, but run still goes on to setupStreams,
	    // which keeps retrying.
	    File servicesFile = new File(ServicesApi.getCurrentServicesPath());
	    
	    if (!servicesFile.exists()) {
	        Logger.get().logError("Services", "Cannot find the services file. Auto navigation will not work and key presses will not work. Maybe other services will be limited as well...");
	        return;
	    }
	    
	    // Path of the background executable inside the bundle's Contents/MacOS folder; its execute
	    // rights are fixed together with the bundle's in the 111 case.
	    File servicesFileDeepExecutable = new File(servicesFile.getAbsolutePath() + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "Touch Portal Services BG");
	    Logger.get().log("Services", "Starting Touch Portal services at " + servicesFile.getAbsolutePath());
	    
	    // Counts permission-fix attempts so each chmod mode is tried once in turn.
	    int enableExecutionFixesCounter = 0;
	    
	    int result = startServices(servicesFile);
	    // Example trace: the first start returns 111, so counter 0 applies mode 755 and retries;
	    // another 111 moves to a+rx, then +x; a fourth 111 hits the default, sets -1, and the next
	    // pass breaks out, so at most four starts through open are tried.
	    while (result != 0) {
	        // Code 740 switches to executing the bundle path directly instead of through open, and
	        // the loop ends whatever that attempt does.
	        if (result == 740) {
	            try {
	                serviceProcess = Runtime.getRuntime().exec(new String[] { servicesFile.getAbsolutePath() }, null, null);
	                // Both output streams are drained on their own threads so the child's output
	                // is logged as it arrives.
	                new AsyncStreamProcessing(serviceProcess.getInputStream(), "LOG  ", "Services").start();
	                new AsyncStreamProcessing(serviceProcess.getErrorStream(), "ERROR", "Services").start();
	            } catch (Exception e1) {
	                Logger.get().logError("Services", "Could not start the Touch Portal services (2)... Some actions may be non-responding because of this...");
	                Logger.get().logError("Services", "Error: " + e1.getMessage());
	            }
	            break;
	        } else if (result == 111) {
	            switch (enableExecutionFixesCounter) {
                case 0: {
                    Logger.get().logWarning("Services", "Could not start services due to incorrect execution rights, fixing...");
                    enableExecution("755", servicesFile);
                    enableExecution("755", servicesFileDeepExecutable);
                    result = startServices(servicesFile);
                    break;
                }
                case 1: {
                    enableExecution("a+rx", servicesFile);
                    enableExecution("a+rx", servicesFileDeepExecutable);
                    result = startServices(servicesFile);
                    break;
                }
                case 2: {
                    enableExecution("+x", servicesFile);
                    enableExecution("+x", servicesFileDeepExecutable);
                    result = startServices(servicesFile);
                    break;
                }
                default:
                    // All execution right fixes tried, give up
                    result = -1;
                    break;
                }
	            enableExecutionFixesCounter++;
	        } else {
	            // Any other nonzero code, including -1, stops retrying.
	            break; // Abort
	        }
	    }
	}
	
	// Result:
	// 0: successful
	// 740: needs a direct start
	// 111: missing execution rights
	// -1: error
	// other: exit code of the start command
	private int startServices(File file) {
	    // Launches the bundle with the macOS open command, with the bundle's parent folder as
	    // working directory, and blocks until open exits.
	    try {
	        
	        ProcessBuilder pb = new ProcessBuilder("open", file.getAbsolutePath());
	        pb.directory(file.getParentFile());
	        
	        serviceProcess = pb.start();
            new AsyncStreamProcessing(serviceProcess.getInputStream(), "LOG  ", "Services").start();
            // The error stream is cached so that, after a failed exit, its text can be searched
            // for the markers that pick the 740 or 111 retry path.
            AsyncStreamProcessing errorMonitoring = new AsyncStreamProcessing(serviceProcess.getErrorStream(), "ERROR", "Services");
            errorMonitoring.setRecordingCache(true);
            errorMonitoring.start();
            int result = serviceProcess.waitFor();
            
            Logger.get().log("Services", "Starting Touch Portal services result: " + result);
            
            // Exit code 1 is translated by the cached error text: "error=740" gives 740,
            // "Code=111" gives 111, anything else is logged and reported as -1; any other exit
            // code is returned unchanged.
            if (result == 1) {
                String error = errorMonitoring.getCacheString();
                if (error.contains("error=740") && file != null) {
                    return 740;
                } else if (error.contains("Code=111") && file != null) {
                    return 111;
                }
                Logger.get().logError("Services", "Could not start the Touch Portal services (1)... Some actions may be non-responding because of this...");
                Logger.get().logError("Services", "Error: " + error);
                return -1;
            }
            return result;
	    } catch (Exception e) {
	        // A launch exception is classified by the same two markers in its message as a failed
	        // exit, so both routes reach the same retry handling.
	        if (e.getMessage().contains("error=740") && file != null) {
	            return 740;
	        } else if (e.getMessage().contains("Code=111") && file != null) {
	            return 111;
	        }
	        Logger.get().logError("Services", "Could not start the Touch Portal services (1)... Some actions may be non-responding because of this...");
	        Logger.get().logError("Services", "Error: " + e.getMessage());
            return -1;
        }
	}
	
	/**
	 * Runs chmod with the given mode on the file, waits for it, and returns true only when chmod
	 * exits with 0; a nonzero exit or any exception is logged and yields false.
	 */
	private boolean enableExecution(String command, File file) {
	    try {
            CommandLine cmd = new CommandLine();
            cmd.addPrefixCommands("chmod", command, file.getAbsolutePath());
            Process process = Runtime.getRuntime().exec(cmd.getFullCommandsArray());
            new AsyncStreamProcessing(process.getInputStream(), "LOG  ", "Services").start();
            new AsyncStreamProcessing(process.getErrorStream(), "ERROR", "Services").start();
            int chmodResult = process.waitFor();
            if (chmodResult == 0) {
            	Logger.get().log("Services", "File permissions changed successfully.");
            	return true;
            } else {
                Logger.get().logError("Services", "Failed to change file permissions (" + command.trim() + ").");
            }
        } catch (Exception e) {
            Logger.get().logError("Services", "Failed to change file permissions (" + command.trim() + ") due to exception.");
        }
	    return false;
	}
	
	/**
	 * Blocks until both files are open: each pass waits the configurable
	 * servicesConnectStreamsDelayInMs setting (500 ms by default), tries both files, and retries
	 * each failed one once after one second.
	 */
	private void setupStreams(boolean isFirstTry) {
	  while (true) {
	    try {
			sleep(SettingsUtil.getInstance().getSetting("servicesConnectStreamsDelayInMs", 500));
		} catch (InterruptedException e) {}
	    
	    boolean isIncomingConnected = connectIncomingPipe();
	    boolean isOutGoingConnected = connectOutGoingPipe();
	    
	    // The first-try message is logged only when neither file could be opened.
	    if (isFirstTry && !isIncomingConnected && !isOutGoingConnected) {
	        Logger.get().log("Services", "No services running yet, starting services... " + isIncomingConnected + " | " + isOutGoingConnected);
	    }
	    
	    if (!isIncomingConnected) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {}
	        isIncomingConnected = connectIncomingPipe();
	    }
	    
	    if (!isOutGoingConnected) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {}
            isOutGoingConnected = connectOutGoingPipe();
        }
	    
	    // Once both files are open, a getVersion request is sent; its "version" reply is one of
	    // the messages handleMessage accepts even inside its one-second start window.
	    if (isOutGoingConnected && isIncomingConnected) {
    	    if (pipeWriter != null) {
    	        try {
    	            Logger.get().log("Services", "Initial setup calls...");
    	            
    	            sendMessage("{\"type\":\"getVersion\"}");
    	            
    	            Logger.get().log("Services", "Initial setup calls... send");
    	        } catch (Exception e) {
    	            Logger.get().logError("Services", "Something went wrong: " + e.getMessage());
    	        }
    	    } else {
    	        Logger.get().logError("Services", "Services Writer not available.");
    	    }
    	    // Returning here is the only way out of the loop; on failure the loop restarts the
    	    // bundle and tries again with isFirstTry cleared.
    	    return;
	    } else {
	        Logger.get().log("Services", "No two communication possible, retrying... " + isIncomingConnected + " | " + isOutGoingConnected);
	        // Each failed pass launches the bundle again before waiting and reconnecting.
	        startBackgroundProcess();
	        
	        try {
                sleep(1000);
            } catch (InterruptedException e) {
                isOutGoingConnected = connectOutGoingPipe();
            }
	        
	        isFirstTry = false;
	    }
	  }
	}
	
	private boolean connectIncomingPipe() {
        try {
            // Only the first connection sets the start time; later reconnects keep the original
            // value.
            if (initialStartTime == 0) {
                initialStartTime = System.currentTimeMillis();
            }
            // The new reader is opened before the old one is closed, so pipeReader never becomes
            // null once a first open has succeeded.
            RandomAccessFile newReader = new RandomAccessFile("/private/var/tmp/TPServicesToDesktop", "rw");
            if (pipeReader != null) {
                try {
                    pipeReader.close();
                } catch (IOException e) { }
            }
            pipeReader = newReader;
            // Returns false only when the file cannot be opened, leaving the previous reader in
            // place.
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("Error connecting incoming pipe: " + e.getMessage());
            return false;
        }
	}
	
    /**
     * Synchronized like sendMessage and the subscriber methods, so a writer swap cannot happen in
     * the middle of one of their writes.
     */
    private synchronized boolean connectOutGoingPipe() {
        try {
            // The old writer is closed only after the new one is open, so a failure leaves the
            // previous writer usable.
            RandomAccessFile newWriter = new RandomAccessFile("/private/var/tmp/TPDesktopToServices", "rw");
            if (pipeWriter != null) {
                try {
                    pipeWriter.close();
                } catch (IOException e) { }
            }
            pipeWriter = newWriter;
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("Error connecting outgoing pipe: " + e.getMessage());
            return false;
        }
    }
    
    private void killGracefully() {
        // Unregistering first stops new event-bus requests from reaching this object before the
        // files are closed.
        PubSub.get().unregister(this);
        
        if (pipeReader != null) {
            try {
                pipeReader.close();
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not exit and close the MacOS services: (reader)" + e.getMessage());
            }
        }
        if (pipeWriter != null) {
            try {
                pipeWriter.close();
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not exit and close the MacOS services (writer): " + e.getMessage());
            }
        }
        
        if (serviceProcess != null) {
            try {
                // destroyForcibly followed by waitFor makes sure the launched process has ended
                // before the closing log line; any exception here is ignored.
                serviceProcess.destroyForcibly();
                serviceProcess.waitFor();
            } catch (Exception e) {
                // Eat
            }
        }
        
        Logger.get().log("Services", "Closed the MacOS services...");
    }
    
    /**
     * Decodes, filters and dispatches one line from the services side; lines without a "type"
     * field, with an unknown type, or that fail to parse are dropped, the last with a log line.
     */
    private void handleMessage(String msg) {
        System.err.println("MSG=" + msg);
        if (msg == null) return;
        // Example: with initialStartTime at 10000 ms, a "listOfActiveProcesses" line at 10500 ms
        // is skipped, a line containing "version" at 10500 ms passes, and any line at 11001 ms
        // passes.
        if (initialStartTime + 1000 > System.currentTimeMillis() && !msg.contains("version") && !msg.contains("isReady")) {
            Logger.get().log("Services", "Skipping old message: " + msg);
            return;
        }
        try {
            // Turns the chars back into their original bytes and decodes them as UTF-8, undoing
            // the one-byte-per-char reading of readLine.
            msg = new String(msg.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Logger.get().logError("Services", "Could not convert received message to UTF8 encoding.");
        }
        try {
            JSONObject msgJson = new JSONObject(msg);
            if (msgJson.has("type")) {
                switch (msgJson.getString("type")) {
                case "listOfActiveProcesses": {
                    handleListOfActiveProcesses(msgJson);
                    
                    break;
                }
                case "applicationChanged": {
                	handleApplicationChanged(msgJson);
                	
                	break;
                }
                case "getAllActiveBundleIds": {
                	handleActiveBundleIdsList(msgJson);
                	
                	break;
                }
                case "version": {
                    // A reply without "data" yields version 0.0.0.0.0, and the quick actions are
                    // refreshed for whatever version was stored.
                    ServicesApi.version = Version.from(msgJson.optString("data", "0.0.0.0.0"));
                    FileFlow.updateMacOsQuickActions();
                    break;
                }
                case "getBundleIdWindowInfo": {
                    System.err.println("Window Info: " + msg);
                    // The tpId is the uuid sent by onGetMacWindowInfoMsg, so addResult stores the
                    // window data under the same key the requester uses; the "data" field arrives
                    // as a JSON string and is parsed a second time here.
                    String tpId = msgJson.optString("tpId");
                    String data = msgJson.optString("data");
                    MacOs.get().addResult(tpId, new JSONObject(data));
                    break;
                }
                case "fileFlowTriggered": {
                	try {
                		String flowIdString = msgJson.optString("fileFlowId");
                		// The flow id arrives as text; trim allows surrounding spaces, and a
                		// non-numeric id throws into the catch below, which logs and skips the
                		// flow.
                		int flowId = Integer.parseInt(flowIdString.trim());
                		String flowFilepath = msgJson.optString("path");
                		
                		// The flow runs against the page currently shown on the main connection,
                		// whose path also serves as the page id passed to the flow thread.
                		String pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
                		
                		String pageName = PageManager.get().getPageNameFromPath(pageId);
                		
                		
            			FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
            			if (flow != null) {
                			LocalStates localStates = new LocalStates();
                            // The triggering file path is handed to the flow as a local state so
                            // its actions can read it.
                            localStates.add(LocalStatesManager.LOCAL_STATE_FILEFLOW_FILEPATH.code, flowFilepath);
            				// The flow runs on its own thread, so a long flow does not hold up the
            				// read loop.
            				ExecuteFlowThread thread = new ExecuteFlowThread(flow.getFlow(), pageId, new GridLocation(-1, -1), false, pageName, localStates, null, pageId);
            				thread.start();
            			} else {
            				Logger.get().logError("Actions", "Cannot run template flow with id " + flowId + " as it does not exist.");
            			}
                	} catch (Exception e) {
                		Logger.get().logError("System", "Failed to trigger the given flow from File Trigger. Reason: " + e.getMessage());
                	}
                	break;
                }
                default:
                    break;
                }
            }
        } catch (Exception e) {
            Logger.get().log("Services", "Failed to parse MacOS services message: " + e.getMessage());
        }
    }
    
    private void handleActiveBundleIdsList(JSONObject msg) {
        Logger.get().logError("Services", "Active Bundle Ids received " + msg.toString());
        
        // The "data" array is forwarded as is; if it is missing, getJSONArray throws and
        // handleMessage logs a parse failure.
        PubSub.get().post(new ListOfActiveBundleIdsAvailableMsg(msg.getJSONArray("data")));
	}
    
    private void handleListOfActiveProcesses(JSONObject msg) {
        Logger.get().logError("Services", "Active Processes received " + msg.toString());
        
        // Same forwarding as for bundle ids, posted as a process-list event for the process list
        // page.
        PubSub.get().post(new ListOfProcInfoAvailableMsg(msg.getJSONArray("data")));
    }
    
    /**
     * Turns a front-application change into a JSON object with "process" and "title" and lets
     * PageManager decide whether to switch pages; a missing or blank application path is ignored.
     */
    private void handleApplicationChanged(JSONObject msg) {
        if (msg.has("data")) {
            JSONObject data = msg.optJSONObject("data");
            if (data != null) {
                String processName = data.optString("applicationPath");
                String appName = data.optString("applicationName");
                
                if (processName != null && !processName.isBlank()) {
                    JSONObject obj = new JSONObject();
                    obj.put("process", processName);
                    obj.put("title", appName);
                    PageManager.get().tryAutoChangePage(obj.toString());
                }
            }
        }
    }
    
    /**
     * Writes the text as bytes in the platform default charset; when no writer is open the message
     * is silently dropped.
     */
    public synchronized void sendMessage(String msg) {
        if (pipeWriter != null) {
            try {
                pipeWriter.write(msg.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not send message to services: " + e.getMessage());
            }
        }
    }
    
    @Subscribe
    public synchronized void onClose(RequestCloseServicesMsg msg) {
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "close");
                
                pipeWriter.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }
    
    @Subscribe
    public synchronized void onRequestActiveRunningMacosBundleIdsMsg(RequestActiveRunningMacosBundleIdsMsg msg) {
        if (pipeWriter != null) {
        	try {
        		JSONObject json = new JSONObject();
        		json.put("type", "getAllActiveBundleIds");
        		
        		pipeWriter.write(json.toString().getBytes());
        	} catch (IOException e) {
        		Logger.get().logError("Services", "Could not ask for bundle ids list: " + e.getMessage());
        	}
        }
    }
    
    @Subscribe
    public void onRestart(RequestStartServicesMsg msg) {
    	startBackgroundProcess();
    }
    
    @Subscribe
    public synchronized void onRequestProfInfoListMsg(RequestProfInfoListMsg msg) {
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "listCurrentProcesses");
                
                pipeWriter.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }
    
    @Subscribe
    public synchronized void onMacLowLevelKeyPressRequest(MacLowLevelKeyPressRequest msg) {
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                String[] values = msg.getKeypressSequence().split(",");
                JSONArray array = new JSONArray();
                for (String val : values) {
                    if (val != null && !val.isBlank()) {
                        try {
                            int key = Integer.parseInt(val);
                            array.put(key);
                        } catch (Exception e) { }
                    }
                }
                json.put("type", "keyPresses");
                
                JSONObject data = new JSONObject();
                data.put("keys", array);
                data.put("method", 1);
                // The press duration comes from the request; the key-to-key delay is fixed at 1
                // and each modifier flag is sent as the string "1" or "0".
                data.put("delayHold", msg.getPressDuration());
                data.put("delayKeyPressing", 1);
                data.put("useAlt", msg.isUseAlt()?"1":"0");
                data.put("useCtrl", msg.isUseCtrl()?"1":"0");
                data.put("useShift", msg.isUseShift()?"1":"0");
                data.put("useMeta", msg.isUseMeta()?"1":"0");
                json.put("data", data);
                
                pipeWriter.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }
    
    @Subscribe
    public synchronized void onMacLowLevelKeyUpRequest(MacLowLevelKeyUpRequestMsg msg) {
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                String[] values = msg.getKeypressSequence().split(",");
                JSONArray array = new JSONArray();
                for (String val : values) {
                    if (val != null && !val.isBlank()) {
                        try {
                            int key = Integer.parseInt(val);
                            array.put(key);
                        } catch (Exception e) { }
                    }
                }
                json.put("type", "keyUp");
                
                JSONObject data = new JSONObject();
                data.put("keys", array);
                data.put("method", 1);
                data.put("delayKeyPressing", 1);
                json.put("data", data);
                
                pipeWriter.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }
    
    @Subscribe
    public synchronized void onMacLowLevelKeyDownRequest(MacLowLevelKeyDownRequestMsg msg) {
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                String[] values = msg.getKeypressSequence().split(",");
                JSONArray array = new JSONArray();
                for (String val : values) {
                    if (val != null && !val.isBlank()) {
                        try {
                            int key = Integer.parseInt(val);
                            array.put(key);
                        } catch (Exception e) { }
                    }
                }
                json.put("type", "keyDown");
                
                JSONObject data = new JSONObject();
                data.put("keys", array);
                data.put("method", 1);
                data.put("delayKeyPressing", 1);
                json.put("data", data);
                
                pipeWriter.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }
    
    @Subscribe
    public synchronized void onMacFileFlowEvent(MacFileFlowEventMsg msg) {
    	Logger.get().log("Services", "Received FileFlow Event: " + msg.getType() + ": " + msg.getId() + " | " + (msg.getIds() != null ? msg.getIds().toString() : ""));
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", msg.getType());
                json.put("ids", msg.getIds());
                
                pipeWriter.write(json.toString().getBytes());
                Logger.get().log("Services", "Send FileFlow to Services: " + json.toString());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not process file flow event: " + e.getMessage());
            }
        } else {
            Logger.get().logError("Services", "Failed to process the file flow event. Writer is not available.");
        }
    }
    
    @Subscribe
    public synchronized void onGetMacWindowInfoMsg(GetMacWindowInfoMsg message) {
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "getBundleIdWindowInfo");
                
                json.put("bundleId", message.getBundleId());
                json.put("tpId", message.getUuid());
                
                pipeWriter.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not get mouse location: " + e.getMessage());
            }
        }
    }
    
    @Subscribe
    public synchronized void onActivateMacWindowMsg(ActivateMacWindowMsg msg) {
        if (pipeWriter != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "activateWindow");
                json.put("process", msg.getProcess());
                
                pipeWriter.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not get mouse location: " + e.getMessage());
            }
        }
    }
    
}
