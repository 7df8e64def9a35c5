/*
 * Asks adb for attached Android devices, pausing with Tools.sleep(10000) between passes, and for
 * each device adb lists as ready it requests a reverse TCP mapping of the configured USB port.
 * Each pass of run rereads the port from preferences, lists devices through getAllAdbDeviceIds,
 * and then dispatches on each device's state string. enablePortsForUsbConnectionWithDevice uses
 * the serverPort field that run has just set. The offline and missing-adb notices are logged once
 * through the atomic flags, and the unauthorized notice once per device ID.
 */
package app.core.connection;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.utils.OSUtils;
import app.utils.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

public class UsbDeviceManagerThread extends Thread {

    public static final int STATUS_NOT_PAIRED = 0;
    public static final int STATUS_PAIRED = 1;

    public static final int STATUS_NOT_AUTHORIZED = 200;
    public static final int STATUS_UNKNOWN = 201;

    ArrayList<Pair<String, Integer>> deviceStates = new ArrayList<>();

    /**
     * Overwritten from preferences at the start of every pass, so 13145 only holds until the first
     * pass begins.
     */
    private int serverPort = 13145;
    /**
     * Set to true after the first offline notice, and nothing in this class clears it, so later
     * offline states are not logged unless other code resets the flag.
     */
    public AtomicBoolean hasShownOfflineMessage = new AtomicBoolean(false);
    public AtomicBoolean hasShownAdbNotRecognizedMessage = new AtomicBoolean(false);
    /**
     * IDs already reported as unauthorized. Entries are never removed here, so a device that shows
     * up unauthorized again later is not reported a second time.
     */
    private ArrayList<String> unauthorizedDevicesList = new ArrayList<>();

    @Override
    public void run() {
        // No exit condition, so the loop ends only if an exception escapes the body or the process
        // stops.
        while (true) {
            // Reread on every pass so that a port change in preferences takes effect on the next
            // reverse request.
            serverPort = Pref.get().getPortUsb();
            ArrayList<Pair<String, String>> deviceIds = getAllAdbDeviceIds();
            // On failure getAllAdbDeviceIds returns an empty list rather than null, so this pass
            // goes straight to the sleep.
            if (deviceIds != null && deviceIds.size() > 0) {

                boolean result = false;
                for (Pair<String, String> deviceState : deviceIds) {
                    // The state is the second tab-separated column of the adb output and is
                    // lower-cased first, so "Device" and "device" both match.
                    switch(deviceState.getValue().toLowerCase())
                    {
                        case "offline":
                            if (!hasShownOfflineMessage.get())
                            {
                                Logger.get().log("USB Connection", "Android Device is offline, cannot connect through USB.");
                                hasShownOfflineMessage.set(true);
                            }
                            break;
                        case "unauthorized":
                            // contains uses exact String equality, so device IDs are compared
                            // case-sensitively here.
                            if (!unauthorizedDevicesList.contains(deviceState.getKey()))
                            {
                                unauthorizedDevicesList.add(deviceState.getKey());
                                Logger.get().log("USB Connection", "An Unauthorized device is connected (ID = "+deviceState.getKey()+"). Enable USB Debugging on your device to make this an authorized device. Only authorized devices can be used for communication.");
                            }
                            break;
                        case "device":
                            // Each ready device gets a new reverse request on every pass, so the
                            // mapping is applied again after the device reconnects.
                            result = enablePortsForUsbConnectionWithDevice(deviceState.getKey());
                            break;
                        // Any state other than the three above is logged on every pass and is not
                        // deduplicated.
                        default:
                            Logger.get().log("USB Connection", "An Unknown error occured: "+deviceState.getValue());
                            break;
                    }
                }
            }

            Tools.sleep(10000);
        }
    }

    @SuppressWarnings("unused")
    private Pair<String, Integer> getPairFromDeviceId(String id)
    {
        for(Pair<String, Integer> pair : deviceStates)
            if (pair.getKey().equalsIgnoreCase(id))
                return pair;
        return null;
    }

    /**
     * Runs "adb devices" from the user's home directory and returns (id, state) pairs. Only lines
     * that contain a tab produce a pair, so the header and blank lines drop out; for example,
     * "emulator-5554\tdevice" becomes ("emulator-5554", "device").
     */
    private ArrayList<Pair<String, String>> getAllAdbDeviceIds() {
        ArrayList<Pair<String, String>> result = new ArrayList<>();
        ProcessBuilder builder = new ProcessBuilder();
        if (OSUtils.isWindowsOs()) {
            // Going through cmd.exe /c lets the shell resolve adb.exe, and when it cannot, the
            // shell writes its "is not recognized" text to stderr, which the loop below looks for.
            builder.command("cmd.exe", "/c", "adb.exe", "devices");
        } else {
            return result;
        }
        builder.directory(new File(System.getProperty("user.home")));
        try {

            Process process = builder.start();
            String line = "";
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = input.readLine()) != null) {
                String[] parts = line.split("\\t");
                if (parts.length > 1)
                    result.add(new Pair<>(parts[0], parts[1]));
            }
            input.close();

            input = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = input.readLine()) != null) {
                // The shell's not-recognized message naming adb.exe is taken to mean adb is
                // absent. It is reported once, and the method returns at once with whatever stdout
                // gave.
                if (line.contains("is not recognized") && line.contains("adb.exe"))
                {
                    if (!hasShownAdbNotRecognizedMessage.get())
                    {
                        hasShownAdbNotRecognizedMessage.set(true);
                        Logger.get().logError("USB Connection", "ADB List Devices (error): It seems that ADB is not properly installed for usage with Touch Portal. Following errors will be ignored.");
                    }
                    input.close();
                    return result;
                }else
                    Logger.get().logError("USB Connection", "ADB List Devices (error): " + line);
            }
            input.close();

        } catch (IOException e) {
            Logger.get().logError("USB Connection", "ADB Devices: "+e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * Runs "adb -s id reverse tcp:port tcp:port" and returns true only if every stdout line equals
     * the port number and stderr prints nothing. For port 13145, an output of "13145" keeps it
     * true, as does no output at all. Any other stdout line, or any stderr line, makes it false.
     */
    private boolean enablePortsForUsbConnectionWithDevice(String id) {
        boolean isAdbSetup = true;
        String adbLocation = "adb.exe";

        ProcessBuilder builder = new ProcessBuilder();
        if (OSUtils.isWindowsOs()) {
            // -s picks one device by the ID taken from adb devices, and the same port number is
            // used on both sides of the mapping.
            builder.command("cmd.exe", "/c", adbLocation, "-s", id, "reverse", "tcp:" + serverPort, "tcp:" + serverPort);
        }
        builder.directory(new File(System.getProperty("user.home")));
        try {

            Process process = builder.start();
            String line = "";
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = input.readLine()) != null) {
                if (!line.equals("" + serverPort))
                    isAdbSetup = false;
            }
            input.close();

            input = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = input.readLine()) != null) {
                // Blank stderr lines are not logged but still make the result false, because the
                // flag is cleared for every line.
                if (!line.isBlank())
                    Logger.get().logError("USB Connection", "Test (error): " + line);
                isAdbSetup = false;
            }
            input.close();

        } catch (IOException e) {
            // A command that cannot be started counts as not set up.
            isAdbSetup = false;
        }
        return isAdbSetup;
    }
}
