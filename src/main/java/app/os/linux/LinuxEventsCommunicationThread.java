/*
 * Runs the link between the app and a separate Linux services executable over two named files: one
 * is read line by line for incoming JSON, and the other is written with outgoing JSON. run starts
 * the executable and opens both files. It then loops, reading lines and dispatching them by their
 * "type" field to the version, process-list, application-change and region-screenshot handlers,
 * until a closed stream stops it. It then closes both files and kills the process. Outgoing
 * messages come from PubSub events, built as LinuxServicesMessage JSON lines and written by
 * sendMessage; screenshot replies are handed back through LinuxApi by uuid.
 */
package app.os.linux;

import app.categories.input.msg.LinuxLowLevelKeyDownRequest;
import app.categories.input.msg.LinuxLowLevelKeyUpRequest;
import app.categories.utility.localmsg.RequestRegionImageFromLinuxServicesMsg;
import app.core.localevents.AppIsClosingMessage;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.services.ServicesApi;
import app.core.update.Version;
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

import org.json.JSONObject;

public class LinuxEventsCommunicationThread extends Thread {

    /**
     * Cleared only when a read fails with a closed-stream message; the loop then exits and
     * shutdown runs.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);
    private Process serviceProcess;

    RandomAccessFile pipeReader;
    RandomAccessFile pipeWriter;

    /**
     * Set on the first incoming-pipe connection and never reset; handleMessage uses it to drop
     * non-version messages during the first second.
     */
    private long initialStartTime = 0l;

    public LinuxEventsCommunicationThread() {
        PubSub.get().register(this);
    }

    public boolean isRunning() {
        return this.isRunning.get( );
    }

    public void run() {

        // Starting the process first gives it a chance to create the pipe files before
        // setupStreams opens them.
        startBackgroundProcess();

        setupStreams(true);

        while (isRunning.get()) {

            // Receive
            if (pipeReader != null) {
                try {
                    // Blocks until a line arrives; null means the end of the file has been
                    // reached.
                    String incoming = pipeReader.readLine();

                    // At end of input, waits 2 s and reopens both pipes; the null is still passed
                    // to handleMessage, which ignores it.
                    if (incoming == null) {
                        try {
                            sleep(2000);
                            setupStreams(false);
                        } catch (InterruptedException e1) {
                        }
                    }

                    handleMessage(incoming);

                } catch (IOException e) {

                    // Only a "Stream Closed" message ends the loop; any other I/O error is printed
                    // and retried after 1 s.
                    if (e.getMessage().contains("Stream Closed")) {
                        isRunning.set(false);
                    } else {
                        System.out.println("Linux Events - Incoming: Error: " + e.getMessage());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                }

            } else {
                // The reader is still null, for example after a failed first connection, so the
                // connection is tried again.
                setupStreams(false);
            }

            try {
                // A 1 ms pause keeps the loop from spinning at full speed between reads.
                sleep(1);
            } catch (InterruptedException e1) {
            }
        }

        killGracefully();
    }

    private void startBackgroundProcess() {

        // If the file is missing, the error is logged and no process starts; setupStreams still
        // tries the pipes, which succeeds if the services were started some other way.
        File servicesFile = new File(ServicesApi.getCurrentServicesPath());
        if (!servicesFile.exists()) {
            Logger.get().logError("Services",
                    "Cannot find the services file. Auto navigation will not work and key presses will not work. Maybe other services will be limited as well...\n" +
                    "Used location: " + servicesFile.getAbsolutePath());
            return;
        }
        // The executable bit must be set before exec, or starting the process fails.
        ensureExecutable(servicesFile);

        Logger.get().log("Services", "Starting Touch Portal services at " + servicesFile.getAbsolutePath());
        startServices(servicesFile);
    }

    /** Makes sure the services file has its executable bit set, falling back to chmod. */
    private static void ensureExecutable(File f) {
        // Tries in order: already executable, then File.setExecutable, then a chmod process, and
        // logs only if all of them fail. start returns without waiting for chmod to finish.
        if (f.canExecute()) return; // nothing to do
        // try the file itself
        if (f.setExecutable(true)) return;
        // last resort: shell chmod
        try { new ProcessBuilder("chmod", "+x", f.getAbsolutePath()).inheritIO().start(); } catch (Exception ignore) {}
        // re-check after the fallback
        if (!f.canExecute()) {
            Logger.get().logError("Services", "Unfortunately, the services file is not set an executbale. Touch Portal tried to make it executable but failed. " +
                "Please manually make the services file executable and full restart Touch Portal.  \n" +
                "File location: " + f.getAbsolutePath());
        }
    }

    /**
     * Runs the executable with no arguments and the inherited environment and working directory.
     * Its stdout and stderr are drained on background threads so the process does not block on
     * full output buffers.
     */
    private void startServices(File file) {
        File servicesFile = file;

        try {
            serviceProcess = Runtime.getRuntime().exec(
                    new String[]{servicesFile.getAbsolutePath()},
                    null, null);

            new AsyncStreamProcessing(serviceProcess.getInputStream(), "LOG  ", "Services").start();
            new AsyncStreamProcessing(serviceProcess.getErrorStream(), "ERROR", "Services").start();
        } catch (Exception e) {
            // When the exception message contains "error=740", the same exec is tried once more;
            // any other failure, or a second failure, is only logged.
            if (e.getMessage().contains("error=740") && servicesFile != null) {

                try {
                    serviceProcess = Runtime.getRuntime().exec(
                            new String[]{servicesFile.getAbsolutePath()},
                            null, null);

                    new AsyncStreamProcessing(serviceProcess.getInputStream(), "LOG  ", "Services").start();
                    new AsyncStreamProcessing(serviceProcess.getErrorStream(), "ERROR", "Services").start();
                } catch (Exception e1) {
                    Logger.get().logError("Services",
                            "Could not start the Touch Portal services (2)... Some actions may be non-responding because of this...");
                    Logger.get().logError("Services", "Error: " + e1.getMessage());
                }

            } else {
                Logger.get().logError("Services",
                        "Could not start the Touch Portal services (1)... Some actions may be non-responding because of this...");
                Logger.get().logError("Services", "Error: " + e.getMessage());
            }

        }
    }

    /**
     * Waits the configured delay (default 500 ms), tries both pipes, retries each once after 1 s,
     * and on success asks the services for their version. If either pipe still fails, it restarts
     * the background process and starts another round. It therefore returns only once both pipes
     * open.
     */
    private void setupStreams(boolean isFirstTry) {
      while (true) {

        try {
            sleep(SettingsUtil.getInstance( ).getSetting( "servicesConnectStreamsDelayInMs", 500 ));
        } catch (InterruptedException ignored) {
        }

        boolean isIncomingConnected = connectIncomingPipe();
        boolean isOutGoingConnected = connectOutGoingPipe();
        // Both pipes failing on the first round means no services were already running; this is
        // only logged, because run has already started the process.
        if (isFirstTry && !isIncomingConnected && !isOutGoingConnected) {
            // Only print is the services is not already running by the end user.
            Logger.get().log("Services", "No services running yet, starting services... " +isIncomingConnected + " | "+ isOutGoingConnected );
        }

        // After the first attempt,
        if (!isIncomingConnected) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
            }

            isIncomingConnected = connectIncomingPipe();
        }

        // After the first attempt,
        if (!isOutGoingConnected) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
            }

            isOutGoingConnected = connectOutGoingPipe();
        }

        // If both are connected, request the services version
        if (isOutGoingConnected && isIncomingConnected) {
            if (pipeWriter != null) {
                try {
                    // The version reply is handled in handleMessage, and it is exempt from the
                    // startup skip window.
                    sendMessage("{\"type\":\"getVersion\"}");
                } catch (Exception e) {
                    Logger.get().logError("Services", "Something went wrong: " + e.getMessage());
                }
            } else {
                Logger.get().logError("Services", "Services Writer not available.");
            }
            return;
        } else {
            Logger.get().log("Services", "No two communication possible, retrying... "+isIncomingConnected + " | "+ isOutGoingConnected );
            if (serviceProcess != null) {
                serviceProcess.destroyForcibly();
            }
            startBackgroundProcess();
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                // Reached only if the sleep is interrupted.
                isOutGoingConnected = connectOutGoingPipe();
            }

            isFirstTry = false;
        }
      }
    }

    private boolean connectIncomingPipe() {
        try {
            if (initialStartTime == 0) {
                initialStartTime = System.currentTimeMillis();
            }
            if (pipeReader != null) {
                try { pipeReader.close(); } catch (IOException ignored) { }
                pipeReader = null;
            }
            // "rw" mode creates the file if it is missing, so this fails only when the file cannot
            // be opened at all, for example when its directory does not exist.
            pipeReader = new RandomAccessFile("/tmp/tp-services/input-services-to-main","rw");
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("Error connecting incoming pipe: " + e.getMessage());
            return false;
        }
    }

    private synchronized boolean connectOutGoingPipe() {
        try {
            if (pipeWriter != null) {
                try { pipeWriter.close(); } catch (IOException ignored) { }
                pipeWriter = null;
            }
            pipeWriter = new RandomAccessFile("/tmp/tp-services/input-main-to-services","rw");
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("Error connecting outgoing pipe (1): " + e.getMessage());
            return false;
        } catch (Exception e) {
            System.err.println("Error connecting outgoing pipe (2): " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs once after the loop ends. It unregisters from PubSub so no more events trigger sends,
     * closes both pipes, then force-kills the services process and waits for it to exit.
     */
    private void killGracefully() {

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
                serviceProcess.destroyForcibly( );
                serviceProcess.waitFor( );
            } catch (Exception e) {
            }
        }

        Logger.get().log("Services", "Closed the Linux services...");
    }

    private void handleMessage(String msg) {
        System.err.println("MSG=" + msg);
        if (msg == null) {
            return;
        }

        // For example, a connection made at time T drops any non-version line that arrives before
        // T+1000 ms, so stale messages waiting in the pipe are not acted on.
        if (initialStartTime+1000 > System.currentTimeMillis() && !msg.contains("version")) {
            Logger.get().log("Services", "Skipping old message: " + msg);
            return;
        }

        // MessageFromLinux
        try {
            // readLine maps each byte to one char, so re-encoding as ISO-8859-1 recovers the raw
            // bytes and decoding them as UTF-8 restores multi-byte characters.
            msg = new String(msg.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Logger.get().logError("Services", "Could not convert received message to UTF8 encoding.");
        }

        try {
            // A line that is not valid JSON falls into the catch and is only logged; unknown types
            // are ignored.
            JSONObject msgJson = new JSONObject(msg);
            if (msgJson.has("type")) {

                // Handle different message types
                switch (msgJson.getString("type")) {

                // Version
                    case "version":
                        // A missing data field yields the default version string.
                        ServicesApi.version = Version.from( msgJson.optString( "data", "0.0.0.0.0" ));
                        break;

                    // Active Processes
                    case "listOfActiveProcesses":
                        handleListOfActiveProcesses(msgJson);
                        break;

                    // Application changed
                    case "applicationChanged":
                        handleApplicationChanged(msgJson);
                        break;

                    // Region image
                    case "getRegionScreenshot":
                        handleRegionScreenshot(msgJson);
                        break;

                }

            }

        } catch (Exception e) {
            Logger.get().log("Services", "Failed to parse MacOS services message: " + e.getMessage());
        }

    }

    private void handleRegionScreenshot(JSONObject msgJson) {
        Logger.get().logError("Services", "Received Region Screenshot message");
        String id = msgJson.optString("uuid");
        JSONObject data = msgJson.optJSONObject("data");
        // The uuid matches the one sent by onRequestRegionImageFromLinuxServicesMsg, so callers of
        // LinuxApi.getAndWaitFor can pick up the reply.
        LinuxApi.addResult(id, data);
    }

    private void handleListOfActiveProcesses(JSONObject msg) {
        Logger.get().logError("Services", "Active Processes received " + msg.toString());
        // Throws if data is not an array; the catch in handleMessage logs it.
        PubSub.get().post(new ListOfProcInfoAvailableMsg(msg.getJSONArray("data")));
    }

    private void handleApplicationChanged(JSONObject msg) {
        if (msg.has("data")) {
            JSONObject data = msg.optJSONObject("data");
            if (data != null) {
                String appProcessPath = data.optString("proc");
                String appWindowTitle = data.optString("title");
                // Only a non-blank process path triggers an automatic page change; the title may
                // be empty.
                if (appProcessPath != null && !appProcessPath.isBlank()) {
                    // Trigger a page change based on any change in app.
                    JSONObject obj = new JSONObject();
                    obj.put("process", appProcessPath);
                    obj.put("title", appWindowTitle);
                    PageManager.get( ).tryAutoChangePage(obj.toString());
                }
            } else {
                Logger.get().logError("Services", "Failed to process app navigation event, data is missing (2): " + msg.toString());
            }
        } else {
            Logger.get().logError("Services", "Failed to process app navigation event, data is missing (1): " + msg.toString());
        }
    }

    /**
     * Appends a newline so each message is one line for the services to read, using the platform
     * default charset. I/O errors are logged, not thrown.
     */
    public synchronized void sendMessage(String msg) {
        if (pipeWriter != null) {
            try {
                System.out.println("[Linux Services] - Writing: " + msg);
                pipeWriter.write((msg+"\n").getBytes());
                System.out.println("[Linux Services] - Written: " + msg);
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not send message to services: "+e.getMessage());
            }
        } else {
            System.err.println("[Linux Services] - Writer is null");
        }
    }
	
	@Subscribe
    public void onLinuxLowLevelKeyDownRequest( LinuxLowLevelKeyDownRequest msg ) {
        System.out.println("[Linux Services] - Sending Key Down event.");
        // For example, this produces
        // {"type":"keyDown","data":{"keyName":…,"keyValue":…,"keyType":…}} as a single line.
        sendMessage(new LinuxServicesMessage("keyDown")
                .addDataItem("keyName", msg.getKeyName())
                .addDataItem("keyValue", msg.getKeyValue())
                .addDataItem("keyType", msg.getType())
                .toString());
	}

	@Subscribe
    public void onLinuxLowLevelKeyUpRequest( LinuxLowLevelKeyUpRequest msg ) {
        System.out.println("[Linux Services] - Sending Key Up event.");
        sendMessage(new LinuxServicesMessage("keyUp")
                .addDataItem("keyName", msg.getKeyName())
                .addDataItem("keyValue", msg.getKeyValue())
                .addDataItem("keyType", msg.getType())
                .toString());
	}

    @Subscribe
    public void onRequestProfInfoListMsg( RequestProfInfoListMsg msg ) {
        System.out.println("[Linux Services] - Requesting list of processes.");
        sendMessage(new LinuxServicesMessage("listCurrentProcesses").toString());
    }

    @Subscribe
    public void onRequestRegionImageFromLinuxServicesMsg(RequestRegionImageFromLinuxServicesMsg msg) {
        System.out.println("[Linux Services] - Sending Get Region Screenshot request");
        // The request id goes into "uuid" so the reply can be matched in LinuxApi.
        sendMessage(new LinuxServicesMessage("getRegionScreenshot", msg.getId())
                .addDataItem("x", msg.getX())
                .addDataItem("y", msg.getY())
                .addDataItem("w", msg.getW())
                .addDataItem("h", msg.getH())
                .toString());
    }

    @Subscribe
    public synchronized void onAppIsClosingMessage(AppIsClosingMessage message) {

        Logger.get().log("Services", "Closing the Linux services...");
        if (pipeWriter != null) {
            try {
                Logger.get().log("Services", "Force close the service process...");
                // Raw bytes with no newline appended. This does not stop the thread; the read loop
                // ends only when its stream reports closed.
                pipeWriter.write("forceClose".getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not exit and close the Linux services: " + e.getMessage());
            }
        }

    }
}
