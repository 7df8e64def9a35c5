/*
 * Runs a background thread that launches a native services executable, links to it through two
 * named pipes and relays traffic both ways. Lines read from the reading pipe are routed by a
 * four-digit prefix, or parsed as JSON replies, and become audio, mouse, process-list, file-info
 * or window-result updates. Outgoing requests arrive as event-bus messages, and their handlers
 * encode them as short text commands on the writing pipe. run() must go first: it launches the
 * process and connects both pipes before reading. stopRunning() or a closed stream ends the loop,
 * after which the pipes are closed and the process is killed.
 */
package app.os.windows;

import app.categories.input.msg.MouseClickEventMessage;
import app.categories.input.msg.RequestMouseLocation;
import app.categories.input.msg.WindowsEventNewMouseLocationMessage;
import app.categories.media.localevents.SetDefaultWindowsVolumeMsg;
import app.categories.utility.localmsg.ActivateWindowMsg;
import app.categories.utility.localmsg.GetWindowInfoMsg;
import app.categories.utility.localmsg.RequestRegionLogicalToPhysicalMsg;
import app.core.MainJavaFXApp;
import app.core.audio.WindowsAudioApi;
import app.core.audio.msg.IncVolumeWindowsAudioSourceMsg;
import app.core.audio.msg.SetVolumeWindowsAudioSourceMsg;
import app.core.audio.msg.ToggleMuteWindowsAudioSourceMsg;
import app.core.localevents.AppIsClosingMessage;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.update.AppUpdater;
import app.mainscreen.MainStage;
import app.section.pages.autonav.processlist.ListOfProcInfoAvailableMsg;
import app.section.pages.autonav.processlist.RequestProfInfoListMsg;
import app.utils.AsyncStreamProcessing;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowsEventsCommunicationThread extends Thread {
    /**
     * Atomic because stopRunning() is called from other threads while run() polls it; it starts
     * true so the loop runs as soon as the thread starts.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    /**
     * Handle of the launched executable; null until startBackgroundProcess succeeds, and destroyed
     * in killGracefully.
     */
    private Process serviceProcess;

    /**
     * Reading end, replaced on every successful reconnect by connectIncomingPipe; run() reads only
     * while it is non-null.
     */
    RandomAccessFile pipe;
    /**
     * Writing end, replaced by connectOutGoingPipe; every bus handler checks it for null and
     * silently drops its request when no pipe is open.
     */
    RandomAccessFile pipeWriter;

    public WindowsEventsCommunicationThread() {
        // Registration happens at construction, before run() has opened any pipe, so requests
        // posted in between reach the handlers and are dropped by their null checks.
        PubSub.get().register(this);
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public void run() {
        // The process is launched before connecting, because the pipes can only be opened while
        // the executable is serving them.
        startBackgroundProcess();
        setupStreams(true);

        while (isRunning.get()) {
            if (pipe != null) {
                try {
                    // Blocks until a full line arrives; RandomAccessFile maps each raw byte to one
                    // char, so the line is not yet decoded text.
                    String incoming = pipe.readLine();
                    // Null means end of stream, so the other side went away; wait two seconds,
                    // then reconnect without treating it as a first start.
                    if (incoming == null) {
                        try {
                            sleep(2000);

                            Logger.get().log("Services", "Settings up services communication due to reading result " +
                                    "is null.");
                            closePipeQuietly(pipe);
                            closePipeQuietly(pipeWriter);
                            setupStreams(false);
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        // Turns the byte-per-char line back into its raw bytes with ISO-8859-1 and
                        // decodes those as UTF-8, so a two-byte character such as é arrives as one
                        // char instead of two.
                        String utf8string = new String(incoming.getBytes("ISO-8859-1"), "UTF-8");
                        handleMessage(utf8string);
                    }
                } catch (IOException e) {
                    // A closed stream ends the loop for good, which leads to killGracefully; the
                    // error is logged only when the app is not already shutting down, since
                    // shutting down closes the stream itself.
                    if (e.getMessage().contains("Stream Closed")) {
                        if (!MainStage.ref.isTouchPortalClosing.get()) {
                            Logger.get().logError("Services", "Communication closed through exception.");
                        }
                        isRunning.set(false);
                    } else {
                        if (!MainStage.ref.isTouchPortalClosing.get()) {
                            Logger.get().logError("Services", "Unexpected error: " + e.getMessage());
                        }
                        // Other read errors keep the loop running, with a one-second pause so a
                        // persistent error does not spin.
                        Tools.sleep(1000);
                    }
                }
            } else {
                // pipe is still null when setup could not open it; a reconnect is tried on every
                // pass until it succeeds.
                Logger.get().log("Services", "Settings up services communication due to not having set up " +
                        "correctly.");
                setupStreams(false);
            }

            // Short pause between passes so the loop yields even when reads return at once.
            Tools.sleep(1);
        }

        // Reached only after isRunning turns false, whether through stopRunning() or a closed
        // stream.
        killGracefully();
    }

    /**
     * Messages with a known 'NNNN-' prefix have the prefix removed and the rest handed to a
     * parser, e.g. '0103-640x480' passes '640x480' to processNewMouseLocation. Anything else has
     * to be a JSON reply.
     */
    private void handleMessage(String msg) {
        if (msg == null) return;

        if (msg.startsWith("0001-")) {
            // auto page change
            PageManager.get().tryAutoChangePage(msg.substring("0001-".length()));
        } else if (msg.startsWith("0101-")) {
            // audio sources
            WindowsAudioApi.get().parseWindowsAudioSourcesOut(msg.substring("0101-".length()));
        } else if (msg.startsWith("0102-")) {
            // audio sources in
            WindowsAudioApi.get().parseWindowsAudioSourcesIn(msg.substring("0102-".length()));
        } else if (msg.startsWith("0103-")) {
            processNewMouseLocation(msg.substring("0103-".length()));
        } else if (msg.startsWith("0104-")) {
            processProcInfoList(msg.substring("0104-".length()));
        } else if (msg.startsWith("0201-")) {
            processVolumeChange(msg.substring("0201-".length()));
        } else if (msg.startsWith("0202-")) {
            processMuteChange(msg.substring("0202-".length()));
        } else if (msg.startsWith("0300-")) {
            processClipboardChange(msg.substring("0300-".length()));
        } else if (msg.startsWith("0401-")) {
            processReceivedFileInfo(msg.substring("0401-".length()).trim());
        } else {
            try {
                // The three accepted message types share their names with the calls written by
                // onRequestGetWindowInfo and onRequestRegionLogicalToPhysical, which put an id in
                // braces; the reply's id is handed on together with its response object.
                JSONObject response = new JSONObject(msg);
                if (response.has("messageType")) {
                    String id = response.optString("id");
                    String messageType = response.getString("messageType").trim();
                    JSONObject data = response.getJSONObject("response");

                    // Lower-cased so the type matches regardless of case, e.g. 'getWindowInfo'
                    // hits the first case.
                    switch (messageType.toLowerCase()) {
                        case "getwindowinfo":
                        case "getphysicalregionfromlogical":
                        case "getwindowinfopartial":
                            WindowsApi.addResult(id, data);
                            break;
                        default:
                            Logger.get().logError("Services", "Unknown messageType (" + messageType + "): " + msg);
                    }
                } else {
                    Logger.get().logError("Services", "Unknown communication (1): " + msg);
                }
            } catch (Exception e) {
                // Covers invalid JSON and a missing messageType value or 'response' object, since
                // getString and getJSONObject throw; all of these are logged as unknown
                // communication.
                Logger.get().logError("Services", "Unknown communication (2): " + msg);
            }
        }
    }

    /**
     * The repair runs on a new thread so the read loop is not held up; the repaired text is posted
     * still unparsed, as FileInfoReceivedMsg.
     */
    private void processReceivedFileInfo(String rawText) {
        // start in a thread so that operations are done asynchronously
        Thread t = new Thread(() -> {

            // collapse doubled backslashes, then escape every backslash so the text parses as JSON
            String fixedRawText = rawText.replace("\\\\", "\\");
            // Example: C:\\a\\b first becomes C:\a\b, then C:\\a\\b again, so a single and a
            // doubled backslash both end as doubled. An escaped quote also becomes two backslashes
            // and a quote, which would end the JSON string early; the next step puts it back to
            // one backslash.
            fixedRawText = fixedRawText.replace("\\", "\\\\");

            // restore escaped quotes
            fixedRawText = fixedRawText.replace("\\\\\"", "\\\"");

            PubSub.get().post(new FileInfoReceivedMsg(fixedRawText));
        });
        t.start();

    }

    private void processClipboardChange(String data) {
        System.err.println("Clipboard changed");
    }

    /**
     * Parses a JSON array of process info, applying fixes cumulatively: attempt 0 normalizes every
     * backslash to a doubled one, and attempt 1 keeps that and turns a doubled backslash before a
     * quote back into a single one. The array is posted on the first success; after two failures
     * nothing is posted and only the errors are logged.
     */
    private void processProcInfoList(String data) {
        int totalFixAttempts = 2;
        int fixAttempt = 0;

        while (fixAttempt < totalFixAttempts) {
            try {

                switch (fixAttempt) {
                    case 0:
                        data = data.replace("\\\\", "\\");
                        data = data.replace("\\", "\\\\");
                        System.err.println(data);
                        break;
                    case 1:
                        data = data.replace("\\\\\"", "\\\"");
                        break;
                }

                // A failed parse is caught below and moves on to the next fix, with data already
                // changed by the earlier ones.
                JSONArray array = new JSONArray(data);
                PubSub.get().post(new ListOfProcInfoAvailableMsg(array));
                return;
            } catch (Exception e) {
                Logger.get().logError("Services", "Failed to retrieve process list (attempt 1): " + e.getMessage());
                Logger.get().log("Services", data, true);
                // try again with the next fix
            }

            fixAttempt++;
        }
    }

    /**
     * Expects id and vol, plus optional isDefault and type. The per-source volume is updated
     * whenever parsing succeeds, and the default-device volume for that type only when isDefault
     * is true and type is present.
     */
    private void processVolumeChange(String data) {
        try {
            JSONObject json = new JSONObject(data);

            // getString and getDouble throw JSONException on a missing key, so a message without
            // id or vol updates nothing.
            WindowsAudioApi.get().updateAudioVolumeBySourceId(json.getString("id"), json.getDouble("vol"));
            if (json.has("isDefault") && json.getBoolean("isDefault")) {
                if (json.has("type")) {
                    WindowsAudioApi.get().updateDefaultAudioVolume(json.getInt("type"), json.getDouble("vol"));
                } else {
                    System.err.println("No TYPE found...");
                }
            }
        } catch (JSONException e) {
            System.err.println("Cannot parse volume change: " + data);
        }
    }

    /**
     * Works like processVolumeChange, using 'ismuted'. For a default device it also updates the
     * MainAudioOutVolume alias when type is 0, and MainAudioInVolume for any other type; these are
     * the same aliases onToggleMuteWindowsAudioSourceMsg maps back to real ids.
     */
    private void processMuteChange(String data) {
        try {
            JSONObject json = new JSONObject(data);

            WindowsAudioApi.get().updateAudioMuteStateBySourceId(json.getString("id"), json.getBoolean("ismuted"));
            if (json.has("isDefault") && json.getBoolean("isDefault")) {
                if (json.has("type")) {
                    int sourceType = json.getInt("type");
                    WindowsAudioApi.get().updateDefaultAudioMuteState(sourceType, json.getBoolean("ismuted"));
                    if (sourceType == 0) {
                        WindowsAudioApi.get().updateAudioMuteStateBySourceId("MainAudioOutVolume", json.getBoolean("ismuted"));
                    } else {
                        WindowsAudioApi.get().updateAudioMuteStateBySourceId("MainAudioInVolume", json.getBoolean("ismuted"));
                    }
                } else {
                    System.err.println("No TYPE found...");
                }
            }
        } catch (JSONException e) {
            System.err.println("Cannot parse mute state change: " + data);
        }
    }

    /**
     * Parses 'XxY', so '640x480' gives x 640 and y 480. Anything that does not split into exactly
     * two integers is dropped without a message: '640x' splits into one part because trailing
     * empty strings are removed, while '-5x10' still parses because Integer.parseInt accepts the
     * sign.
     */
    private void processNewMouseLocation(String data) {
        String[] pos = data.split("x");

        if (pos.length != 2) {
            return;
        }

        int x = -1;
        int y = -1;

        try {
            x = Integer.parseInt(pos[0]);
        } catch (Exception e) {
            return;
        }

        try {
            y = Integer.parseInt(pos[1]);
        } catch (Exception e) {
            return;
        }

        PubSub.get().post(new WindowsEventNewMouseLocationMessage(x, y));
    }

    /**
     * Returns without starting anything while an update runs; setupStreams calls it again after
     * a failed connection attempt once the last launched process is no longer running.
     */
    private void startBackgroundProcess() {
        if (AppUpdater.get().isUpdating()) {
            Logger.get().log("Services", "Touch Portal is updating, restarting services is delayed...");
            return;
        }

        File servicesFile = null;

        try {
            // prefer the jar copy when both exist, otherwise use whichever one exists
            File file1 = new File(MainJavaFXApp.appBasePath + "TouchPortalServices.exe");
            File file2 = new File(MainJavaFXApp.appJarPath + "TouchPortalServices.exe");
            // The jar path wins when both files exist; otherwise the base path is used if it
            // exists, else the jar path even if it is missing too, which the check below catches.
            if (file1.exists() && file2.exists()) {
                servicesFile = new File(MainJavaFXApp.appJarPath + "TouchPortalServices.exe");
            } else {
                servicesFile = new File(MainJavaFXApp.appBasePath + "TouchPortalServices.exe");
                if (!servicesFile.exists()) {
                    servicesFile = new File(MainJavaFXApp.appJarPath + "TouchPortalServices.exe");
                }
            }

            // if both cannot be found, try the default location
            if (!servicesFile.exists()) {
                // Outside Windows, servicesFile stays at the missing jar path, and the exec below
                // fails into the catch.
                if (OSUtils.isWindowsOs()) {
                    servicesFile = new File("C:\\Program Files (x86)\\Touch Portal\\app\\TouchPortalServices.exe");
                }
            }

            Logger.get().log("Services", "Starting Touch Portal services at " + servicesFile.getAbsolutePath());

            serviceProcess = Runtime.getRuntime().exec(new String[]{servicesFile.getAbsolutePath()}, null, null);

            // Both output streams are drained on their own threads and logged, one tagged LOG and
            // one ERROR; a child process whose output is never read can stall once its buffer
            // fills.
            new AsyncStreamProcessing(serviceProcess.getInputStream(), "LOG  ", "Services").start();
            new AsyncStreamProcessing(serviceProcess.getErrorStream(), "ERROR", "Services").start();
        }
        catch (Exception e) {
            // on error 740, retry starting it with the path as a single argument
            if (e.getMessage().contains("error=740") && servicesFile != null) {
                try {
                    // The array form hands over the path as one element, so spaces in it need no
                    // quoting.
                    serviceProcess = Runtime.getRuntime().exec(new String[]{servicesFile.getAbsolutePath()}, null, null);

                    new AsyncStreamProcessing(serviceProcess.getInputStream(), "LOG  ", "Services").start();
                    new AsyncStreamProcessing(serviceProcess.getErrorStream(), "ERROR", "Services").start();
                } catch (Exception e1) {
                    Logger.get().logError("Services", "Could not start the Touch Portal services (2)... Some actions " +
                            "may be non-responding because of this...");
                    Logger.get().logError("Services", "Error: " + e1.getMessage());


                }
            } else {
                Logger.get().logError("Services", "Could not start the Touch Portal services (1)... Some actions " +
                        "may be non-responding because of this...");
                Logger.get().logError("Services", "Error: " + e.getMessage());

            }
        }
    }

    /**
     * Connects both pipes, retrying each once after one second. On success it asks for the output
     * and input audio source lists. Otherwise it starts the executable again if the last one is no
     * longer running, closes both pipes and clears the reader, so run() retries on its next pass.
     * isFirstTry only decides whether the no-services line is logged.
     */
    private void setupStreams(boolean isFirstTry) {
        boolean isIncomingConnected = connectIncomingPipe();
        boolean isOutGoingConnected = connectOutGoingPipe();

        // Both failing on the first try means no executable is serving the pipes yet; this is only
        // logged here, because run() has already tried to start it.
        if (isFirstTry && !isIncomingConnected && !isOutGoingConnected) {
            // no services running yet

            Logger.get().log("Services", "No services running yet, starting services...");
        }

        if (!isIncomingConnected) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
            }
            isIncomingConnected = connectIncomingPipe();
        }

        if (!isOutGoingConnected) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
            }
            isOutGoingConnected = connectOutGoingPipe();
        }

        if (isOutGoingConnected && isIncomingConnected) {
            // successful!

            if (pipeWriter != null) {
                try {
                    Logger.get().log("Services", "Initial setup calls... Retrieve Windows Audio Output Sources list.");
                    pipeWriter.write("listWindowsSourceOut".getBytes());
                    Logger.get().log("Services", "Initial setup calls... Retrieve Windows Audio Input Sources list.");
                    pipeWriter.write("listWindowsSourceIn".getBytes());
                } catch (IOException e) {
                    Logger.get().logError("Services", "Could not exit and close the windows services: " + e.getMessage());
                }
            }

        } else {
            // cannot make a two-way communication, something is wrong?

            Logger.get().log("Services", "No two communication possible, retrying...");
            // Each failed pass launches the executable again unless the last launched one is still
            // running, and waits one second before the retry.
            if (serviceProcess == null || !serviceProcess.isAlive()) {
                startBackgroundProcess();
            }
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                isOutGoingConnected = connectOutGoingPipe();
            }
            // drop any half-open link and clear the reader, so run() retries on its next pass
            closePipeQuietly(pipe);
            closePipeQuietly(pipeWriter);
            pipe = null;
        }
    }

    /**
     * Opening the named pipe as a file succeeds only while its server end exists. On
     * FileNotFoundException the field keeps its previous value, because the assignment never
     * happens.
     */
    private boolean connectIncomingPipe() {
        try {
            pipe = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\TouchPortal", "rw");
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Same as connectIncomingPipe, for the writing pipe.
     */
    private boolean connectOutGoingPipe() {
        try {
            pipeWriter = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\TPWrite", "rw");
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private void closePipeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Unregisters first so bus handlers stop writing to pipes that are about to close. Then it
     * closes reader and writer separately, so one failure does not skip the other, and finally
     * kills the process and waits for it to exit.
     */
    private void killGracefully() {
        Logger.get().logError("Services", "Stopping services.");

        // first, unregister from the event bus
        PubSub.get().unregister(this);

        if (pipe != null) {
            try {
                pipe.close();
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not exit and close the windows services: (reader)" + e.getMessage());
            }
        }

        if (pipeWriter != null) {
            try {
                pipeWriter.close();
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not exit and close the windows services (writer): " + e.getMessage());
            }
        }

        // don't let it linger for too long
        if (serviceProcess != null) {
            try {
                serviceProcess.destroyForcibly();
                serviceProcess.waitFor();
            } catch (Exception e) {
                // expected
            }
        }

        Logger.get().log("Services", "Closed the windows services...");
    }

    /**
     * Only sets the flag; run() sees it at its next pass, after any pending readLine returns, and
     * then calls killGracefully.
     */
    public void stopRunning() {
        isRunning.set(false);
    }

    /**
     * Writes muteAudio: followed by source type, mute type and source id, ended by a NUL. The
     * MainAudioOutVolume and MainAudioInVolume aliases are replaced by the real default device ids
     * from WindowsAudioApi.
     */
    @Subscribe
    public void onToggleMuteWindowsAudioSourceMsg(ToggleMuteWindowsAudioSourceMsg message) {
        if (pipeWriter != null) {
            try {
                System.out.println("Audio Source Id= " + message.getSourceId());
                String source = message.getSourceId();
                if (source.equalsIgnoreCase("MainAudioOutVolume")) {
                    source = WindowsAudioApi.get().getSourceIdMainOutput();
                } else if (source.equalsIgnoreCase("MainAudioInVolume")) {
                    source = WindowsAudioApi.get().getSourceIdMainInput();
                }

                String data = "muteAudio:" + message.getSourceType() + message.getMuteType() + source.trim() + "\0";
                pipeWriter.write(data.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could write request to the Touch Portal windows " +
                        "services: " + e.getMessage());
            }
        }
    }

    /**
     * Pads the volume with leading zeros to at least three digits, e.g. 7 becomes '007' and 100
     * stays '100', giving volDefAudio:<type>007.
     */
    @Subscribe
    public void onSetDefaultWindowsVolumeMsg(SetDefaultWindowsVolumeMsg message) {
        if (pipeWriter != null) {
            try {
                String volume = "" + message.getVolume();

                while (volume.length() < 3) {
                    volume = "0" + volume;
                }

                String data = "volDefAudio:" + message.getSourceType() + volume + "\0";
                pipeWriter.write(data.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could write request to the Touch Portal windows " +
                        "services: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the same zero padding as onSetDefaultWindowsVolumeMsg, followed by the source id: type
     * 1, volume 45 and id abc give 'volAudio:1045abc'.
     */
    @Subscribe
    public void onSetVolumeWindowsAudioSourceMsg(SetVolumeWindowsAudioSourceMsg message) {
        if (pipeWriter != null) {
            try {
                String volume = "" + message.getVolume();

                while (volume.length() < 3) {
                    volume = "0" + volume;
                }

                String data = "volAudio:" + message.getSourceType() + volume + message.getSourceId() + "\0";
                pipeWriter.write(data.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could write request to the Touch Portal windows " +
                        "services: " + e.getMessage());
            }
        }
    }

    /**
     * Writes incVolAudio:<type><step><id>, with a signed step that is kept three characters wide
     * for values that fit, so the id always starts at the same offset.
     */
    @Subscribe
    public void onIncVolumeWindowsAudioSourceMsg(IncVolumeWindowsAudioSourceMsg message) {
        if (pipeWriter != null) {
            try {
                String volume = "" + message.getVolumeInc();

                if (message.getVolumeInc() != 0) {

                    // pad to three characters, keeping the sign in front

                    if (message.getVolumeInc() > 0) {
                        while (volume.length() < 3) {
                            volume = "0" + volume;
                        }
                    } else {
                        // For negative steps the sign is moved in front of the zeros: -5 is '-5',
                        // two characters, so the sign is stripped and '-0' prefixed, giving '-05';
                        // -50 is already three characters and stays. A positive 5 becomes '005'.
                        while (volume.length() < 3) {
                            volume = volume.replace("-", "");
                            volume = "-0" + volume;
                        }
                    }
                } else {
                    volume = "000";
                }

                String data = "incVolAudio:" + message.getSourceType() + volume + message.getSourceId() + "\0";
                pipeWriter.write(data.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could write request to the Touch Portal windows " +
                        "services: " + e.getMessage());
            }
        }
    }

    /**
     * Only asks the service to close; the read loop keeps running until its stream closes or
     * stopRunning() is called.
     */
    @Subscribe
    public void onAppIsClosingMessage(AppIsClosingMessage message) {
        Logger.get().log("Services", "Closing the windows services...");

        if (pipeWriter != null) {
            try {
                Logger.get().log("Services", "Force close the service process...");
                pipeWriter.write("forceClose".getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not exit and close the windows services: " + e.getMessage());
            }
        }
    }

    /**
     * Both coordinates are left-padded with '*' to six characters, e.g. 320 becomes '***320'; the
     * button follows, then 1 or 0 for using the current mouse position.
     */
    @Subscribe
    public void onMouseClickEventMessage(MouseClickEventMessage message) {
        if (pipeWriter != null) {
            try {
                String xNew = padWithStars("" + message.getNewX());
                String yNew = padWithStars("" + message.getNewY());
                int useCurrentMouseLocation = message.isUseCurrentMouseLocation() ? 1 : 0;

                String data = "clickMouse:" + xNew + yNew + message.getMousebutton() + useCurrentMouseLocation + "\0";
                pipeWriter.write(data.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could write request to the Touch Portal windows " +
                        "services: " + e.getMessage());
            }
        }
    }

    /**
     * No reply is awaited here; any answer is read by run() like every other incoming line.
     */
    @Subscribe
    public void onRequestMouseLocation(RequestMouseLocation message) {
        if (pipeWriter != null) {
            try {
                pipeWriter.write("requestMouseLocation".getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not get mouse location: " + e.getMessage());
            }
        }
    }

    /**
     * Puts the request id in braces between the call name and the title, e.g. 'getWindowInfo{7}My
     * title'; handleMessage hands a JSON reply's id and response to WindowsApi.addResult.
     */
    @Subscribe
    public void onRequestGetWindowInfo(GetWindowInfoMsg message) {
        if (pipeWriter != null) {
            try {
                String call = message.isPartial() ? "getWindowInfoPartial" : "getWindowInfo";
                String title = message.getTitle();

                pipeWriter.write((call + "{" + message.getId() + "}" + title + "\0").getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not get mouse location: " + e.getMessage());
            }
        }
    }

    /**
     * Same call{id}data layout as onRequestGetWindowInfo, but the call name comes from the
     * message; getphysicalregionfromlogical is one of the reply types handleMessage accepts.
     */
    @Subscribe
    public void onRequestRegionLogicalToPhysical(RequestRegionLogicalToPhysicalMsg message) {
        if (pipeWriter != null) {
            try {
                String call = message.getFunctionKey();
                String id = message.getId();
                String dataString = message.getDataString();
                pipeWriter.write((call + "{" + id + "}" + dataString + "\0").getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not get physical region: " + e.getMessage());
            }
        }
    }

    /**
     * Incoming 0104- lines are parsed by processProcInfoList and posted as
     * ListOfProcInfoAvailableMsg.
     */
    @Subscribe
    public void onRequestProfInfoListMsg(RequestProfInfoListMsg msg) {
        if (pipeWriter != null) {
            try {
                pipeWriter.write(("listSystemProcesses").getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }

    /**
     * The message's tokens are passed as they are after focusWindow:.
     */
    @Subscribe
    public void onActivateWindowMsg(ActivateWindowMsg msg) {
        if (pipeWriter != null) {
            try {
                String message = "focusWindow:" + msg.getTokens() + "\0";
                pipeWriter.write(message.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }

    /**
     * Incoming 0401- lines are handled by processReceivedFileInfo.
     */
    @Subscribe
    public void onRequestFileDataMsg(RequestFileDataMsg msg) {
        if (pipeWriter != null) {
            try {
                String message = "getFileData:" + msg.getFile() + "\0";
                pipeWriter.write(message.getBytes());
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }

    /**
     * Left-pads with '*' until the string is six characters long and returns longer input
     * unchanged, e.g. '-5' gives '****-5'.
     */
    private String padWithStars(String source) {
        while (source.length() < 6) {
            source = "*" + source;
        }

        return source;
    }

}
