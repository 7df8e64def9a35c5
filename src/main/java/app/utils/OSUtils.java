/*
 * Detects the host operating system from the os.name property and carries out OS-specific tasks.
 * These tasks are reading the Windows product name, installing a system tray icon with a menu, and
 * stopping a companion services process. The tray menu and icon mostly post events on the shared
 * PubSub bus for other subscribers to handle. Restart is the exception: it launches a new process
 * and exits the JVM itself. The three OS checks are independent substring tests, so the code
 * helpers test Windows first, then macOS, then Linux.
 */
package app.utils;

import app.core.MainJavaFXApp;
import app.core.alert.TpPopup;
import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.os.macos.msg.RequestCloseServicesMsg;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OSUtils {
    /**
     * Substring match on os.name, so values such as "Mac OS X" match.
     */
    public final static boolean isMacOs() {
        return System.getProperty("os.name").contains("Mac");
    }

    public final static boolean isWindowsOs() {
        return System.getProperty("os.name").contains("Win");
    }

    /**
     * Case-insensitive match on "nix", "nux" or "aix", so Linux, other Unix-like names and AIX are
     * all treated as Linux here.
     */
    public final static boolean isLinuxOs() {
        if ( System.getProperty("os.name").toLowerCase().contains("nix") ||
               System.getProperty("os.name").toLowerCase().contains("nux") ||
               System.getProperty("os.name").toLowerCase().contains("aix") )
            return true;
        else 
        return false;
    }
    
    /**
     * Checks run in the order Windows, macOS, Linux; an unrecognized OS yields "err".
     */
    public static String getCurrentOsCodeThreeLetters() {
        if (isWindowsOs())
            return "win";
        else if (isMacOs())
            return "mac";
        else if (isLinuxOs())
            return "lin";
        else return "err";
    }

    /**
     * Same order as the three-letter code, falling back to the generic "OS".
     */
    public static String getCurrentOsCode() {
        if (isWindowsOs())
            return "Windows";
        else if (isMacOs())
            return "MacOS";
        else if (isLinuxOs())
            return "Linux";
        else return "OS";
    }

    /**
     * Runs wmic through cmd.exe, reads all of its standard output, and returns the first trimmed
     * line that contains "windows" in any case. Every failure path returns plain "Windows",
     * including an IOException from starting the process, so callers always get a non-null string.
     */
    public static String getWindowsProductName() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", "wmic os get caption");

            // Start the process
            Process process = processBuilder.start();

            // Read the output of the command
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            reader.close();

            String outputText = output.toString();
            String[] lines = outputText.split("\n");
            // At least two lines are required before searching; a single line is treated as no
            // result.
            if (lines.length >= 2) {
                for (String resultLine: lines) {
                    if (resultLine.toLowerCase().contains("windows")) {
                        return resultLine.trim();
                    }
                }
                return "Windows";
            } else {
                System.out.println("Unable to determine Windows version.");
                return "Windows";
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Error running 'wmic os get caption' command.");
            return "Windows";
        }
    }

    /**
     * Builds the tray icon, its popup menu and its double-click handler, then registers the icon
     * with the system tray; when the platform has no tray it returns at once and adds nothing.
     */
    public static void addSystemTrayBehaviour() {
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }

        java.awt.PopupMenu popup = new java.awt.PopupMenu();
        java.awt.Image image = null;
        // macOS uses a grey placeholder scaled to 128x128. Other systems load a small icon; if
        // that resource is missing, image stays null and an error is logged.
        if (isMacOs()) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            java.net.URL url        = loader.getResource("resources/placeholder_grey.png");
            image = java.awt.Toolkit.getDefaultToolkit().getImage(url).getScaledInstance(128, 128, java.awt.Image.SCALE_DEFAULT); 
        } else {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            java.net.URL url        = loader.getResource("resources/androidicon_16.png");
            if( url != null ) {
                image = java.awt.Toolkit.getDefaultToolkit().getImage(url);
            } else { 
                Logger.get().logError("System", "Loading System Tray icon: cannot load icon");
            }
        }
        java.awt.TrayIcon trayIcon =  new java.awt.TrayIcon(image);
        trayIcon.setToolTip("Touch Portal " + MainJavaFXApp.currentVersion.getUserFriendlyVersionString());
        
        java.awt.SystemTray tray = java.awt.SystemTray.getSystemTray();
        
        java.awt.MenuItem openItem =  new java.awt.MenuItem("Open");
        openItem.addActionListener(new java.awt.event.ActionListener() {
            @Override 
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Open only posts RestoreStagesEvent; a subscriber to that event does the actual
                // restoring.
                PubSub.get().post( new RestoreStagesEvent() );
            }
        });
        
        java.awt.MenuItem restartItem = new java.awt.MenuItem("Restart");
        restartItem.addActionListener(new java.awt.event.ActionListener() {
            @Override 
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if( isMacOs() ) {
                    PubSub.get().post( new RequestCloseServicesMsg() );
                }
                // Subscribers are told the app is closing before plugins are stopped and the
                // replacement process is started.
                PubSub.get().post( new AppIsClosingMessage() );

                Logger.get().log("System", "Restarting TP...");
                var exePath = app.utils.SystemInfo.getInstance().getJava_firewall_entry();
                Logger.get().log("System", "Exe Location: " + exePath);
                // A blank executable path leaves nothing to relaunch, so an error popup is shown
                // and the current process keeps running.
                if( app.utils.SystemInfo.getInstance().getJava_firewall_entry().isBlank() ) {
                    TpPopup.createErrorMessageAndShow( app.mainscreen.MainStage.ref,
                                                       "Error: could not restart, please close and start manually"  );
                } else {
                    // Plugins are stopped and killed before the new instance is launched.
                    app.sdk.Sdk.get().stopAllPlugins();
                    app.sdk.Sdk.get().killAll();
                    try {
                        Logger.get().log("System", "Restarting : " + exePath);
                        // Tools.tokenizeFullPath turns the path into the command array for
                        // ProcessBuilder; start returns without waiting for the new process.
                        String[] command = Tools.tokenizeFullPath(exePath, "");
                        ProcessBuilder pb = new ProcessBuilder( command );
                        pb.start();
                    }
                    catch(IOException err) { 
                        Logger.get().log("System", "Restarting failed (IO): " + err.getMessage());
                    }
                    catch(Exception err) { 
                        Logger.get().log("System", "Restarting failed (General): " + err.getMessage());
                    }

                    // The JavaFX platform and then the JVM are shut down even when launching
                    // failed, because both catch blocks only log.
                    Logger.get().log("System", "Closing Framework."  );
                    javafx.application.Platform.exit();
                    Logger.get().log("System", "Exit own process"  );
                    System.exit(0);
                }
            }
        });
        
        java.awt.MenuItem exitItem = new java.awt.MenuItem("Exit");
        exitItem.addActionListener(new java.awt.event.ActionListener() {
            @Override 
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Exit does not terminate directly, unlike Restart. It announces closing first,
                // then posts CloseAppGracefullyEvent so a subscriber performs the shutdown.
                Logger.get().log("System", "Signalling all internal processes Touch Portal is closing."  );
                PubSub.get().post( new AppIsClosingMessage() );

                Logger.get().log("System", "Closing Touch Portal gracefully"  );
                PubSub.get().post( new CloseAppGracefullyEvent() );
            }
        });
        
        // Add components to pop-up menu
        popup.add(openItem);
        if (isWindowsOs())
            // Restart is only offered on Windows
            popup.add(restartItem);
        popup.addSeparator();
        popup.add(exitItem);
        
        trayIcon.setPopupMenu(popup);
        
        trayIcon.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override 
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // Only a double click restores the windows; single clicks are ignored here.
                if (evt.getClickCount() == 2) {
                    PubSub.get().post( new RestoreStagesEvent() );
                }
            }
        });
        try {
            // Adding the icon can still fail with AWTException, which is only printed.
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.out.println("TrayIcon could not be added.");
        }
        
    }


    /**
     * Stops the companion services process on Windows or Linux; on any other OS, macOS included,
     * this method does nothing.
     */
    public static void killServices() {
        if (isWindowsOs()) {
            ProcessBuilder pb = null;
            // taskkill with /F ends every process with that image name at once. waitFor blocks
            // until taskkill itself finishes, and its exit code is not checked.
            pb = new ProcessBuilder("taskkill", "/F", "/IM", "touchportalservices.exe"); 
            try {
                Process process = pb.start();
                process.waitFor();
                Logger.get().log("Services", "Force killed the services");
                
            }
            catch (IOException e) 
            { 
                Logger.get().logError("Services", "Could not force the services to stop: " + e.getMessage());
            }
            catch (InterruptedException e) 
            { 
                Logger.get().logError("Services", "Could not wait for services closing: " + e.getMessage());
            }
            catch (Exception e) 
            { 
                Logger.get().logError("Services", "Closing services failed: " + e.getMessage());
            }
        } else if (isLinuxOs()) {
            try {
                // Scans all live processes visible to this JVM and picks those whose executable
                // file name equals the services binary name exactly. Processes that report no
                // command are skipped.
                ProcessHandle.allProcesses()
                        .filter(ProcessHandle::isAlive)
                        .filter(process -> {
                            Optional<String> command = process.info().command();
                            if (command.isEmpty()) {
                                return false;
                            }
                            return new File(command.get()).getName().equals("tp-services");
                        })
                        .forEach(process -> {
                            try {
                                Logger.get().log("Services", "Stopping Linux service process: " + process.pid());
                                // destroy requests normal termination, then onExit waits at most 2
                                // seconds. Matches are handled one after another, so each one can
                                // add up to 2 seconds.
                                process.destroy();
                                process.onExit().get(2, TimeUnit.SECONDS);
                                Logger.get().log("Services", "Stopped Linux service process: " + process.pid());
                            }
                            catch (TimeoutException e) {
                                Logger.get().log("Services", "Graceful stop timed out, force killing Linux service process: " + process.pid());
                                if (process.isAlive()) {
                                    process.destroyForcibly();
                                }
                            }
                            catch (InterruptedException e) {
                                // The interrupt flag is restored so code further up can still see
                                // it, and the process is force-killed.
                                Thread.currentThread().interrupt();
                                Logger.get().logError("Services", "Interrupted while stopping Linux service process " + process.pid() + ": " + e.getMessage());
                                if (process.isAlive()) {
                                    process.destroyForcibly();
                                }
                            }
                            catch (Exception e) {
                                Logger.get().logError("Services", "Could not stop Linux service process " + process.pid() + ": " + e.getMessage());
                                if (process.isAlive()) {
                                    process.destroyForcibly();
                                }
                            }
                        });
            }
            catch (Exception e) {
                Logger.get().logError("Services", "Could not stop Linux services: " + e.getMessage());
            }
        }
    }
}
