/*
 * Serves one connection accepted on the legacy port. It reads a single line. If the line contains
 * the quoted restore key and the peer address belongs to this machine, the line is handled as a
 * JSON restore request from another local instance. Otherwise the peer gets "ufp=" plus a JSON
 * warning page and the socket is closed. A notification is then posted and the same payload is
 * sent to the wifi port on the peer's address. A restore brings the stages back, processes file
 * association entries, may run a template flow synchronously, refocuses the previous window,
 * schedules the import popup on the FX thread, replies with a result object and closes the socket.
 */
package app.core.connection;

import app.categories.utility.localmsg.ActivateWindowMsg;
import app.core.api.ExecuteFlowThread;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.core.utilities.Pref;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.PubSub;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandleOldConnectionWarningToMobileThread extends Thread {

	// Communication thread for requests on the old port: answers restore requests or sends a deprecation warning.
    private Socket socket;
    /**
     * The thread takes ownership of the socket; both normal paths in run close it.
     */
    public HandleOldConnectionWarningToMobileThread(Socket incomingRequestSocket){
        socket=incomingRequestSocket;
    }

    public void run() {
        if(socket != null){
            try {
            	
                BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Only the first line is read, so a request must arrive on a single line.
                String requestValue = input.readLine();

                Logger.get().logError("System", "Deprecated Communication received: " + requestValue);

                if (socket != null) {
                	Logger.get().logError("System", "Deprecated Communication info: " + socket.getInetAddress().getHostAddress() + " (" + socket.getPort() + ") ("+socket.getLocalPort()+")");
                }

                //Restore request (only accepted from another instance on this machine)
                if (requestValue != null && requestValue.contains("\"restore\"") && isLocalAddress(socket.getInetAddress())) {
                	// The routing test is a plain substring match, so JSON parsing happens only
                	// inside handleRestoreRequest; a local line that merely contains the text is
                	// still treated as a restore request.
                	handleRestoreRequest (requestValue, socket);
                }else {
                	JSONObject resultObject = createWarningPageMessage();
                	
                	//old connection socket is used to give deprecation messages to old connections.
                	DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                	// The same "ufp=" string is reused below for the wifi port send.
                	String data = "ufp=" + resultObject.toString();
                	// Encoded with the platform default charset here, while the wifi port send
                	// below uses UTF-8.
                	out.write(data.getBytes());
                	out.flush();
                	
                	// The peer address is captured before the socket is closed, because it is
                	// needed for the second connection.
                	InetAddress ip = socket.getInetAddress();
                	 
                	//Closing the socket as it will not be used anymore
                	socket.close();
                	
                	// The notification is added before the wifi port send, so it is posted even
                	// when that connection fails.
                	showRequiresMobileVersion4Plus();
                	
                	//Also sending the ufp message to the wifi port of the same address.
                    try (Socket s = new Socket(ip, Pref.get().getPortWifi())) {
                    // println appends a line terminator so the receiver can read the payload as
                    // one line; a failed connect or write lands in the IOException handler and is
                    // only logged.
                    s.setTcpNoDelay(true);
                    OutputStream outputStream = s.getOutputStream();
                    PrintWriter output = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    output.println(data.toString());
                    output.flush();
                    output.close();
                    outputStream.close();
                    s.close();
                    }
                	
                }

            } catch (IOException e) {
            	Logger.get().logError("Communication", "Error (2) - " + e.getLocalizedMessage());
            } finally {
            	try {
            		socket.close();
            	} catch (IOException e) {
            		Logger.get().logError("Communication", "Error (3) - " + e.getLocalizedMessage());
            	}
            }
        }else{
        	Logger.get().logError("Communication", "No valid socket. Thread is closing.");
        }
    }
    
    private static boolean isLocalAddress(InetAddress address) {
    	if (address == null) {
    		return false;
    	}
    	if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
    		return true;
    	}
    	try {
    		return NetworkInterface.getByInetAddress(address) != null;
    	} catch (SocketException e) {
    		return false;
    	}
    }

    private JSONObject createWarningPageMessage () {
    	TemplatePage warningPage = new TemplatePage();
    	warningPage.createWarningOldVersion();
    	JSONObject json = new JSONObject();
    	// The page JSON is embedded as a string value, not as a nested object.
    	json.put("COMMUNICATION_RESULT_PAGE", warningPage.toJsonForMobile().toString());
    	
    	//Forcing page reset to a mobile device
    	json.put("pageReset", 0);
    	return json;
    }

	private void showRequiresMobileVersion4Plus () {
		
		int oldport = Pref.get().getPortOld();
    	Date today = new Date();
    	Notification notification = new Notification();
    	
    	// Date.getDay() is the day of the week, 0 to 6 with Sunday as 0, so the id has at most
    	// seven distinct values; a Wednesday gives OLD_VERSION_CONNECTION_3.
    	notification.setId("OLD_VERSION_CONNECTION_"+today.getDay());
    	notification.setTitle("Device App version too low");
    	notification.setMessage("A service on your network or an outdated version of Touch Portal (below 4.0) is attempting to connect on port "+ oldport +", which is reserved by Touch Portal but cannot be used for communication. If it's an old version of Touch Portal, please update to the latest version. If it's a non-Touch Portal service, change its port settings to avoid interference with Touch Portal's communication.");
    	notification.setDateCreated(today);
    	notification.setDateLastUpdated(today);
    	notification.setImportanceLevel(2);
    	notification.setRead(false);
    	notification.setPinnedToTop(false);
    	notification.setOriginId("TP");
    	NotificationManager.get().addNotification(notification);
    	
	}
	
	/**
	 * Blank or null data only restores the stages. Stages are also restored when the data holds at
	 * least one file association, or when parsing fails. Valid JSON with no associations restores
	 * nothing. In every case the pending-file popup check is scheduled and the reply is attempted.
	 */
	private static void handleRestoreRequest(String data, Socket socket) {
		Logger.get().log("System", "Restore visibility of stages event send...");
		if (data != null && !data.isBlank()) {
			try {
				Logger.get().log("System", "Restore INF1: " + data);
				JSONObject obj = new JSONObject(data);
				if (obj != null) {
					JSONArray assocs = obj.optJSONArray("fileAssociations");
					if (assocs != null && assocs.length() > 0) {
						PubSub.get().post(new RestoreStagesEvent());
						Logger.get().log("System", "Restore INF1: has files");
						for (int i = 0; i < assocs.length(); i++) {
							JSONObject fileObj = assocs.getJSONObject(i);
							
							// Each entry's "file" value goes to processFile, or an empty string
							// when the key is missing; the result is only logged and the loop
							// always continues with the next entry.
							if (FileAssociationManager.get().processFile(fileObj.optString("file", ""))) {
								Logger.get().log("System", "Restore INF1: found & processed -> " + fileObj.optString("file", ""));
							}else {
								Logger.get().log("System", "Restore INF1: found & FAILED -> " + fileObj.optString("file", ""));
							}
						}
					}
					
					//Maybe start Flow
					if (obj.has("fileFlow_flow_id")) {
						// The id is parsed after trimming; a non-numeric id throws here, is caught
						// below, and also skips the focus switch, which sits in the same try
						// block.
						try {
							String flowIdString = obj.optString("fileFlow_flow_id");
							int flowId = Integer.parseInt(flowIdString.trim());
							String flowFilepath = obj.optString("fileFlow_filepath");
							
							// The flow runs against the main connection's current page, and that
							// path serves as both the page id and the page path.
							String pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
							String pageName = PageManager.get().getPageNameFromPath(pageId);
							
							FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
							if (flow != null) {

								LocalStates localStates = new LocalStates();
								localStates.add(LocalStatesManager.LOCAL_STATE_FILEFLOW_FILEPATH.code, flowFilepath);
								
								// Location -1,-1 and a null connection are passed because no
								// button or device triggered this run.
								ExecuteFlowThread thread = new ExecuteFlowThread(flow.getFlow(), pageId, new GridLocation(-1, -1), false, pageName, localStates, null, pageId);
								// Because the flow runs on this thread, the focus switch and the
								// reply to the requesting instance happen only after it finishes.
								thread.run(); //runs synchronously on this thread
								
								
								
							}else {
								Logger.get().logError("Actions", "Cannot run template flow with id " + flowId + " as it does not exist.");
							}
							
							
							//Switching focus back to original window
							Logger.get().log("System", "Restoring focus previous process: [Process] " + PageManager.get().getPreviousProcess() + " [Title] " + PageManager.get().getPreviousProcessTitle());
							// The fields are joined with the U+001E record separator character.
							PubSub.get().post(new ActivateWindowMsg("1\u001e" + PageManager.get().getPreviousProcess() + "\u001e" + PageManager.get().getPreviousProcessTitle()));
							
							
						}catch (Exception e) {
							Logger.get().logError("System", "Failed to trigger the given flow from File Trigger. Reason: " + e.getMessage());
						} 
					}
					
				}
			} catch (Exception e) {
				// A malformed request still restores the stages, so the earlier instance becomes
				// visible even when its data can't be used.
				Logger.get().logError("System", "Could not load file. Error: " + e.getMessage());
				PubSub.get().post(new RestoreStagesEvent());
			}
		}else {
			PubSub.get().post(new RestoreStagesEvent());
		}
		
		//Showing the file import popup on the FX thread if files are pending
		Platform.runLater(() -> {
			if (FileAssociationManager.get().getFiles().size() > 0) {
				Logger.get().log("System", "Restore INF1: Show import file popup...");
				FileAssociationManager.get().showStartupImportPopup();
			}else {
				Logger.get().log("System", "Restore INF1: no files need to be imported...");
			}
		});
		
		//Replying to the restore request and closing the socket
    	JSONObject json = new JSONObject();
    	json.put("result", "restored");
    	try {
    		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The reply is raw bytes with no line terminator; the peer can only detect its end
			// when the socket closes.
			out.write(json.toString().getBytes());
			out.flush();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
