/*
 * Boots the desktop application: main parses command-line switches into static fields, then launch
 * hands control to JavaFX, which calls start on its own instance. start initializes logging and
 * exits early if another instance already holds the Wi-Fi port, forwarding any pending file flow
 * to it. It then stops leftover service processes, resolves the install directory, starts the
 * OS-specific event thread and shows the splash screen. Network server threads are started
 * separately through initCommunicationThread. Values passed from main to start live in static
 * fields because JavaFX constructs its own instance.
 */
package app.core;

import app.core.connection.ServerThread;
import app.core.connection.UsbDeviceManagerThread;
import app.core.connection.multiv2.MultiConnectionManagerThreadUsb;
import app.core.connection.multiv2.MultiConnectionManagerThreadWifi;
import app.core.fileassociation.FileAssociationManager;
import app.core.logging.Logger;
import app.core.logging.LoggerLevel;
import app.core.objects.NetworkObject;
import app.core.update.Version;
import app.core.utilities.Pref;
import app.frames.SplashScreen;
import app.os.linux.LinuxEventsCommunicationThread;
import app.os.linux.LinuxTools;
import app.os.macos.MacOSEventsCommunicationThread;
import app.os.windows.WindowsEventsCommunicationThread;
import app.utils.OSUtils;
import app.utils.SettingsUtil;
import app.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MainJavaFXApp extends Application {
	
   	public static String app_version = "4.6.1.0.1";
	public static Version currentVersion = Version.from(MainJavaFXApp.app_version);
	public static int app_version_code = 406001;
	
	
	/**
	 * Set by the -m switch in main and handed to the splash screen.
	 */
	public static boolean isMinimizedAtStartup = false;
	public static boolean isCustomBuild = false; // custom builds are builds made for testing and other purposes, this are not official builds and should not be released to normal users...
	public static String customBuildCode = "HueTests";
			
	public static String touchPortalUrl = "https://www.app-homepage.example";
	

	private ServerThread serverThread;
	private MultiConnectionManagerThreadWifi multiConnectionThread;	
	private MultiConnectionManagerThreadUsb multiConnectionUsbThread;	
	private UsbDeviceManagerThread usbDeviceManagerThread;
	private SplashScreen splashStage;	

	/**
	 * Millisecond timestamps; only timingStartApp is assigned here, from System.currentTimeMillis
	 * at the top of start.
	 */
	public static long timingStartApp = 0;
	public static long timingStartSplash = 0;
	public static long timingStartGui = 0;
	
	/**
	 * Filled in by start from getRunningDir; appJarPath is appBasePath followed by the app folder
	 * and a separator.
	 */
	public static String appBasePath = "";
	public static String appJarPath = "";
	
	/**
	 * Only assigned on Linux, from LinuxTools; they stay empty on other systems.
	 */
	public static String appImagePathLinux = "";
	public static String appInternalPathLinux = "";
	
	public static boolean use31Features = true;

	/**
	 * Captured in main from a flow_ or --fileflow/-f argument; when a running instance is detected
	 * both are forwarded with Tools.sendMessageRestore and the id is then set to null.
	 */
	private static String fileFlowFlowId = null;
	private static String fileFlowFilepath = null;
	
	public static void main(String[] args) {
		System.setProperty("file.encoding", "UTF-8");
		
		
		// -m and flow_<id> are only recognized as the first argument, and the flow form reads the
		// next argument as the path; for example flow_42 /tmp/a.txt gives id 42 and path
		// /tmp/a.txt.
		if (args.length > 0) {
			if (args[0].equals("-m")) {
				isMinimizedAtStartup = true;
				Logger.get().log("Initializing TP", "Startup Parameters: Start up minimized");
			} else if (args[0].startsWith("flow_")) {
				fileFlowFlowId = args[0].replace("flow_", "");
				fileFlowFilepath = args.length > 1 ? args[1] : null;
				
				Logger.get().log("Initializing TP", "Startup Parameters: FileFlow ID: " + fileFlowFlowId);
				Logger.get().log("Initializing TP", "Startup Parameters: FileFlow Path: " + fileFlowFilepath);
			}
			
			// Separate from the check above, so on Linux --fileflow id path fills both fields from
			// the second and third arguments, trimmed.
			if (OSUtils.isLinuxOs() && args.length > 2 && (args[0].equals("--fileflow") || args[0].equals("-f"))) {
				fileFlowFlowId = args[1].trim();
				fileFlowFilepath = args[2].trim();
				
				Logger.get().log("Initializing TP", "Startup Parameters: FileFlow ID: " + fileFlowFlowId);
				Logger.get().log("Initializing TP", "Startup Parameters: FileFlow Path: " + fileFlowFilepath);
			}
			
			// Every argument, including those consumed above, then passes through this loop;
			// anything other than a logging switch or a leading -m is offered to
			// FileAssociationManager.processFile, whose result only changes what is logged.
			for (int i = 0; i < args.length; ++i) {
				if (args[i].equalsIgnoreCase("-logPlugin")) {
					Logger.get().changePluginLogging(true);
					Logger.get().log("Initializing TP", "Startup Parameters: " + args[i]);
					Logger.get().log("Initializing TP", "Startup Parameters: Turning on plugin logging");
				} else if (args[i].equalsIgnoreCase("-m") && i == 0) {
					// do nothing as this one we processed before
				} else if (args[i].equalsIgnoreCase("-noLog")) {
					Logger.get().setLogLevel(LoggerLevel.LOG_LEVEL_NONE);
					Logger.get().log("Initializing TP", "Startup Parameters: " + args[i]);
					Logger.get().log("Initializing TP", "Startup Parameters: Turning off logging");
				} else {
					if (!FileAssociationManager.get().processFile(args[i])) {
						Logger.get().log("Initializing TP", "Startup Parameters: Unknown parameter: " + args[i]);
					} else {
						Logger.get().log("Initializing TP", "Startup Parameters: File to import: " + args[i]);
					}
				}
			}			
		} else {
			Logger.get().log("Initializing TP", "Startup Parameters: None found");
		}

		// launch blocks until the JavaFX application exits and calls start on the JavaFX
		// application thread with a freshly constructed instance.
		launch(args);
		
	}
	
	public void start(Stage primaryStage) {

		timingStartApp = System.currentTimeMillis();

		
		Logger.get().initLogging();
	
		Logger.get().log("Initializing TP", "Logging initialized...");
		
		if (isCustomBuild) {
			Logger.get().log("Initializing TP", "You are running a custom build. Custom builds are build for testing purposed only and should not be used for normal usage.") ;
			Logger.get().log("Initializing TP", "Custom Build code: " + customBuildCode) ;
		}
		
		// Any true result ends the process, including the permission-denied and unexpected-error
		// paths, where nothing is forwarded to another instance.
		if (isAlreadyRunning()) {
			Logger.get().log("Initializing TP", "Already running, closing...");
			Platform.exit();
			System.exit(0);
			return;
		}
		
		// Apply a data folder override from the settings, if one is set.
		String newPath = SettingsUtil.getInstance().getSetting("overrideDataFolder", "");
		if (newPath != null && !newPath.isBlank()) {
			Pref.get().setCustom("overrideDataFolder", newPath);
		}

		// Point the website base address elsewhere (e.g. a local stand-in), if one is set.
		String websiteUrl = SettingsUtil.getInstance().getSetting("websiteUrl", "");
		if (websiteUrl != null && !websiteUrl.isBlank()) {
			touchPortalUrl = websiteUrl.trim();
		}

		// killServices picks pkill or taskkill on its own, so it is only called on the two systems
		// it has a command for.
		if (OSUtils.isWindowsOs() || OSUtils.isLinuxOs()) {
			// just in case the services are still running, close them.
			killServices();
		}
		
		// appJarPath is built from appBasePath, so this order must be kept.
		appBasePath = getRunningDir();		
		appJarPath = appBasePath + "app" + File.separator;

			
		if (OSUtils.isLinuxOs()) {
			appImagePathLinux = LinuxTools.getAppImageDiscPath();	
			appInternalPathLinux = LinuxTools.getAppImageMountPath();	
			
		}

		
		Logger.get().log("Initializing TP", "Base: " + appBasePath);
	

		// Extended error info is off only for track 0 on a non-custom build; any other track, or a
		// custom build, also logs the jar path.
		if (currentVersion.getTrackId() == 0 && !isCustomBuild) {
			Logger.get().log("Initializing TP", "Extended Error info: OFF");
		} else {
			Logger.get().log("Initializing TP", "Path jar: " + appJarPath);
			Logger.get().log("Initializing TP", "Extended Error info: ON");
		}
			

		
		// Exactly one OS event thread is started; a system matching none of the three gets none.
		if (OSUtils.isWindowsOs()) {
			WindowsEventsCommunicationThread testThread = new WindowsEventsCommunicationThread();			
			testThread.start();
		} else if (OSUtils.isMacOs()) {
			MacOSEventsCommunicationThread testThread = new MacOSEventsCommunicationThread();
			testThread.start();
		} else if (OSUtils.isLinuxOs()) {
			LinuxEventsCommunicationThread testThread = new LinuxEventsCommunicationThread();
			testThread.start();
		}

		
		// Initialize file association handling

		FileAssociationManager.get();


		
		// Last step of start; this instance is handed to the splash screen.
		showSplash();	
		
		
	}
	
	
	/**
	 * Tries candidate locations in turn, each accepted only if non-blank and, outside macOS,
	 * containing the expected executable, and stores the first hit through Pref.setRunningDir. The
	 * order is the stored Pref directory, the working directory on Windows, the jar's directory on
	 * Linux, the parent of java.home, the code source location, two fixed Windows install folders,
	 * and finally a hard-coded default.
	 */
	private String getRunningDir() {
		String result = "";
		
		// result starts empty, so the stored directory is always tried first and returned directly
		// while its executable still exists; a stale stored path falls through to the searches.
		if (result.isBlank()) {
			result = Pref.get().getRunningDir();
			if (!result.isBlank() && new File(result + "TouchPortal.exe").exists()) {
				return result;
			} else {
				result = "";
			}
		}			
		
		if (result.isBlank() && OSUtils.isWindowsOs()) {
			final String path = new File("").getAbsolutePath();
			// Any path containing system32, in any letter case, is rejected outright.
			if (!path.toLowerCase().contains("system32")) {
				result =  path + File.separator;
			}
			if (!result.isBlank() && !(new File(result + "TouchPortal.exe").exists())){
				result = "";
			}				
		} else if (result.isBlank() && OSUtils.isLinuxOs()) {
			// On Linux the APPIMAGE variable gives a first guess, but once the jar location
			// resolves, the jar's parent directory replaces it, following one level of symbolic
			// link; no executable check is made and exceptions are swallowed.
			final String appImageEnv = System.getenv("APPIMAGE");
			try {
				
				if (appImageEnv != null && !appImageEnv.isBlank()) {
					result = new File( appImageEnv ).getParent(); 
				}
				
				Path jarPath = Paths.get(MainJavaFXApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		        if (Files.isSymbolicLink(jarPath)) {
		            jarPath = Files.readSymbolicLink(jarPath);
		        }

		        result = jarPath.getParent().toAbsolutePath().toString();
			} catch (Exception e) {

			}
		}

		if (result.isBlank()) {
			//it returns the JRE directory!!
		    final String javahome = System.getProperty("java.home");
		    //so we get its parent
		    String exeLocation = new File(javahome).getParent();

		    // On macOS the bundle root is found by walking up and Contents is appended; no
		    // executable check applies there.
		    if (OSUtils.isMacOs()) {
		      
				result = findMacOsAppRoot(new File(exeLocation));
				if (!result.isBlank()) {
					result = result + "Contents" + File.separator; 
				}
		    } else { //finally if no other solution	      
		    	if (!exeLocation.toLowerCase().contains("system32")) {
		    		result = exeLocation + File.separator;
		    	}		
		    	if (!result.isBlank() && !(new File(result + "TouchPortal.exe").exists())){
		    		result = "";
		    	}		
		    
		    }
		}
		
		// Same checks as the java.home branch, applied to the canonical code source path; any
		// exception leaves result blank.
		if (result.isBlank()) {
			try {
				final URL location = MainJavaFXApp.class.getProtectionDomain().getCodeSource().getLocation();
				final File base = new File(location.getPath());
				
				final String path = base.getCanonicalPath() + File.separator ;
				if (OSUtils.isMacOs()) {
		      
					result = findMacOsAppRoot(new File(path));
					if (!result.isBlank()) {
						result = result + "Contents" + File.separator; 
					}
					
			    } else {
					if (!path.toLowerCase().contains("system32")) {
		    			result = path;
		    		}		
		    		if (!result.isBlank() && !(new File(result + "TouchPortal.exe").exists())){
		    			result = "";
		    		}		
			    }
			} catch (Exception e) {
			}
		}


		// Fixed install folders are tried, the 32-bit Program Files (x86) folder first.
		if (result.isBlank() && OSUtils.isWindowsOs()) {
			result = "C:\\Program Files (x86)\\Touch Portal\\";
			if (!result.isBlank() && !(new File(result + "TouchPortal.exe").exists())){
				result = "";
			}
			if (result.isBlank()) {
				result = "C:\\Program Files\\Touch Portal\\";
				if (!result.isBlank() && !(new File(result + "TouchPortal.exe").exists())){
					result = "";
				}
			}	
		}
		
		// Nothing matched, so a platform default is returned without being stored, and the whole
		// search runs again on the next start.
		if (result.isBlank()){
			if (OSUtils.isMacOs()) {
				return "/Applications/TouchPortal.app/Contents/";
			}
					
			return  "C:\\Program Files (x86)\\Touch Portal\\";
		}
		
		// Only a path found by the searches reaches this line and is saved for the next start.
		Pref.get().setRunningDir(result);
		
		
		return result;
		
	}
	
	/**
	 * Walks up from dir until a directory name ends in .app and returns it with a trailing
	 * separator, or an empty string after passing the filesystem root; for example
	 * /Applications/X.app/Contents/runtime/Contents gives /Applications/X.app/, to which callers
	 * append Contents.
	 */
	private String findMacOsAppRoot(File dir) {
		while (dir != null) {
		    if (dir.getName().endsWith(".app")) {
		        return dir.getAbsolutePath() + File.separator;
		    }
		    dir = dir.getParentFile();
		}
		return "";
	}
	
	/**
	 * Detects a second instance by binding the Wi-Fi port on the local IP; a successful bind is
	 * closed at once and means no other instance is running. Every failure returns true, but only
	 * the unknown-host and general I/O paths forward the pending file flow; permission denied and
	 * unexpected exceptions only log.
	 */
	private boolean isAlreadyRunning() {
		int serverPort;
		String serverIp;

		try {
			serverPort = Pref.get().getPortWifi(); 

			Logger.get().log("Initializing TP", "Using port " + serverPort);
			
			serverIp = "";

			// The IP comes from the current interface, with the adapter scan as fallback; the scan
			// can run twice when its first result is blank.
			NetworkObject no = Tools.getCurrentNetworkInterface();			
			if (no == null) {
				Logger.get().logError("Initializing TP", "Failed to get the local network IP address (1). Trying to find a proper networking adapter..." + serverIp);
				serverIp = findCorrectNetworkIp();
			} else {
				serverIp = no.getIp();
			}
			
			

			if (serverIp == null || serverIp.isBlank()) {
				// okay so now we got here and we have to figure out a correct networking adapter
				//let find the ip address again from a different method
				Logger.get().logError("Initializing TP", "Failed to get the local network IP address(2). Trying to find a proper networking adapter..." + serverIp);
				serverIp = findCorrectNetworkIp();

				if (serverIp == null || serverIp.isBlank()) {
					Logger.get().logError("Initializing TP", "Failed to get the local network IP address. Could not find any other. Touch Portal cannot function." + serverIp);
				} 
			}

			Logger.get().log("Initializing TP", "Server Ip Address " + serverIp);
			
			
			// The backlog of 50 has no effect because the socket is closed immediately; only
			// whether the bind succeeds matters.
			ServerSocket testSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));	
			testSocket.setSoTimeout(0);
			testSocket.close();
			
			return false; // false means it isnt already running and can continue
		} catch (UnknownHostException e1) {
			Logger.get().logError("System", "Touch Portal Instance - Possible TP already running? :  | " + e1.getLocalizedMessage());
			Tools.sendMessageRestore(fileFlowFlowId, fileFlowFilepath);
			fileFlowFlowId = null;
		} catch (IOException e) {
			// Permission denied means the port is unusable rather than occupied, so no restore
			// message is sent.
			if (e.getMessage().contains("Permission denied")) {
				Logger.get().logError("System", "Touch Portal Could not start. You are probably using a wrong port or you computer is blocking access to retrieving local ip address.");
			} else {
				Logger.get().logError("System", "Touch Portal Already running, restoring current running Touch Portal instance... " + e.getMessage());
				Logger.get().logError("System", "Return Value: " + e.getMessage());
				Tools.sendMessageRestore(fileFlowFlowId, fileFlowFilepath);
				fileFlowFlowId = null;
			}
		} catch (Exception e) {
			Logger.get().logError("System", "Touch Portal Instance - start failed : " + e.getMessage());
		}


		// Hostname logging is reached only after a failed check, just before returning true.
		try {		
			String hostname = System.getenv("COMPUTERNAME");
			Logger.get().log("System", "Hostname: " + hostname);			
		} catch (Exception e) {
			Logger.get().logError("System", "Hostname: Cannot be found: " + e.getMessage());
		}
		
		return true;
	}

	private String findCorrectNetworkIp() {
		ArrayList<NetworkObject> possibleIps = new ArrayList<NetworkObject>();
		
		Logger.get().log("Initializing TP", "Searching all network adapters...");

		possibleIps = Tools.getLocalIpAddresses();
		
		if (possibleIps == null) {
			Logger.get().logError("Initializing TP", "Failed to get the local network IP address. Failed listing adapters.");
			return null;
		}
		
		if (possibleIps.size() < 1) {
			Logger.get().logError("Initializing TP", "Failed to get the local network IP address. No adapters found.");
			return null;
		}
		
		for (NetworkObject device: possibleIps) {
			try {
				// An exception while reading one adapter, such as a null IP reaching
				// equalsIgnoreCase, is logged and the loop moves on to the next adapter.
				if (device == null) continue;
				
				String ip = device.getIp();
				
				if (ip.equalsIgnoreCase("192.168.56.1") || ip.equalsIgnoreCase("127.0.0.1")) {
					// skip virtual adapter and loopback addresses
					Logger.get().log("Initializing TP", "Skipping virtual or localhost address: " + ip + "...");
					continue;
				}
				
				return ip;
			} catch (Exception e) {
				Logger.get().logError("Initializing TP", "Failed to get the local network IP address. Iterating found adapters failed: " + e.getMessage());
			}
			
		}
		
		return null;
	}
	
	private void showSplash() {
		splashStage = new SplashScreen(this, isMinimizedAtStartup);
		// Application-modal, so the app's other windows take no input while the splash is open.
		splashStage.initModality(Modality.APPLICATION_MODAL);
		splashStage.show();
	}
	
	
	/**
	 * Starts the server threads in order. An IOException from ServerThread is treated as another
	 * instance owning the socket: the file flow is forwarded and the method returns before any
	 * multi-connection thread starts. The Wi-Fi multi-connection thread is always attempted, and
	 * the two USB threads only on Windows, each in its own try so one failure does not stop the
	 * next.
	 */
	public void initCommunicationThread() {		
		try {
				serverThread = new ServerThread();
				serverThread.start();
		} catch (UnknownHostException e1) {
			// UnknownHostException is a subclass of IOException and is caught first; it is only
			// logged, and startup continues with the multi-connection threads.
			Logger.get().logError("Connection", "Server - creating socket error (Unknown host): " + e1.getLocalizedMessage());
		} catch (IOException e) {
			Logger.get().logError("System", "Touch Portal Already running, restoring current running Touch Portal instance... ");
			Tools.sendMessageRestore(fileFlowFlowId, fileFlowFilepath);
			fileFlowFlowId = null;
			return;
		}
		
		try {
			multiConnectionThread = new MultiConnectionManagerThreadWifi();
			multiConnectionThread.start();
		} catch (Exception e) {
			Logger.get().logError("MultipleConnection", "Could not set up server for accepting multiple connecting devices. " + e.getMessage());
		}


		if (OSUtils.isWindowsOs()) {
			// usb device connections, Windows only
			try {
				usbDeviceManagerThread = new UsbDeviceManagerThread();
				usbDeviceManagerThread.start();
			} catch (Exception e) {
				Logger.get().logError("MultipleConnection", "Could not set up server for accepting multiple connecting devices. " + e.getMessage());
			}


			try {
				multiConnectionUsbThread = new MultiConnectionManagerThreadUsb();
				multiConnectionUsbThread.start();
			} catch (Exception e) {
				Logger.get().logError("MultipleConnection", "Could not set up usb device manager services. " + e.getMessage());
			}
		}		
	}
	
	/**
	 * Force-kills leftover service processes and waits for the kill command to finish. Its exit
	 * code is ignored, so having nothing to kill is not an error. On Linux, pkill -f matches
	 * tp-services anywhere in the full command line. The else branch is the Windows taskkill by
	 * image name, since start only calls this on those two systems.
	 */
	private void killServices() {

		ProcessBuilder pb = null;

		if (OSUtils.isLinuxOs()) {
			pb = new ProcessBuilder("pkill", "-f", "tp-services");
		} else {
			pb = new ProcessBuilder("taskkill", "/F", "/IM", "touchportalservices.exe");
		}
		try {
		    Process process = pb.start();
		    process.waitFor();
		} catch (IOException e) {
			Logger.get().logError("Services", "Could not force the services to stop: " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Services", "Could not wait for services closing: " + e.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Services", "Closing services failed: " + e.getMessage());
		}
	}
	
}
