/*
 * Singleton logger that appends timestamped, tagged lines to a log file in the base data
 * directory, filtering by a saved level and a set of enabled category tags. The constructor loads
 * those settings from Pref and creates the file if it is absent. log, logWarning and logError
 * check the level and tag, then all pass through writeLog, which appends one UTF-8 line. A timer
 * from startLogGrooming periodically runs tryGroomingLog, which raises a shared flag so writes are
 * dropped while the file is rotated or sanitized. Plugin messages are gated separately by a list
 * of hashed plugin ids rebuilt from Pref.
 */
package app.core.logging;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.utilities.Pref;
import app.sdk.Plugin;
import app.sdk.Sdk;
import app.utils.FileUtil;
import app.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/** Touch Portal internal logger */
public class Logger {
	/**
	 * Zone for every timestamp, read once at class load, so a later change to the default zone is
	 * not picked up.
	 */
	private static final ZoneId zoneId = ZoneId.systemDefault();

	/**
	 * Evaluated once at class initialization; every write, size check and rotation uses this path.
	 */
	public static final Path LOG_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "log.txt");
	/**
	 * True only when one of several fixed local source paths exists, checked once at class load;
	 * when true, writeLog also echoes each line to stdout or stderr.
	 */
	public static final boolean IS_DEBUG_BUILD = (OSUtils.isWindowsOs()  ? new File("C:\\Users\\devuser\\Documents\\Company-Example\\touch_portal_win\\PhonePCComm\\src\\TouchPortal.java").exists() : new File("/Users/devuser/touch_portal_win/PhonePCComm/src/app/core/logging/Logger.java").exists()) || 
			(OSUtils.isLinuxOs() && new File("/home/devuser/Documents/TouchPortalSource/touch_portal_win/PhonePCComm/src/app/core/logging").exists());

	/**
	 * Level labels are padded to five characters so the column after the timestamp lines up, e.g.
	 * "LOG  " and "WARN ".
	 */
	public static final String DEFAULT_LOG_TAG = "LOG  ";
	public static final String ERROR_LOG_TAG = "ERROR";
	public static final String WARNING_LOG_TAG = "WARN ";
	/**
	 * Category tags: a tagged message passes canShowTag only if its tag is in currentLoggedTags,
	 * except TAG_USER_LOG, which always passes.
	 */
	public static final String TAG_PLUGIN = "Plugin System";
	public static final String TAG_PLUGIN_IMPORTER = "Plugin Importer";
	public static final String TAG_PLUGIN_INSTANCE = "Plugin Instance";
	public static final String TAG_STATE_SYSTEM = "State System";
	public static final String TAG_TWITCH = "Twitch";
	public static final String TAG_TWITTER = "Twitter";
	public static final String TAG_HTTP = "HTTP Request";
	public static final String TAG_CONTROL_EDIT = "Edit Control";
	public static final String TAG_MEDIAPLAYER = "Media Playback";
	public static final String TAG_ACTIONS = "Actions";
	public static final String TAG_RUN_BATCH_SCRIPT = "Batch Script";
	public static final String TAG_RUN_POWERSHELL_SCRIPT = "PowerShell";
	public static final String TAG_APPLE_SCRIPTS = "Apple Script";
	public static final String TAG_OBS = "OBS";
	public static final String TAG_SETTINGS = "Settings";
	public static final String TAG_DISCORD = "Discord";
	public static final String TAG_PHILIPS_HUE = "Philips Hue";
	public static final String TAG_CONNECTION = "Connection";
	public static final String TAG_FILESIO = "File Input/Output";
	public static final String TAG_EXPORT_PAGE = "Page Export";
	public static final String TAG_OS_SERVICES = "Services";
	public static final String TAG_INIT = "Initializing TP";
	public static final String TAG_TOOLS = "Tools";
	public static final String TAG_TIMING = "Timing";
	public static final String TAG_ACTION_FLOW = "Action Flow";
	public static final String TAG_NAVIGATION = "Page Navigation";
	public static final String TAG_ASSET_MARKET = "Asset Gallery";
	public static final String TAG_STREAMLABS_OBS = "Streamlabs Desktop";
	public static final String TAG_XSPLIT = "XSplit";
	public static final String TAG_STREAMELEMENTS = "StreamElements";
	public static final String TAG_USB_CONNECTION = "USB Connection";
	public static final String TAG_RUN_LINK = "Run Shortcut";
	public static final String TAG_RUN_APPLICATION = "Run Application";
	public static final String TAG_RUN_BASH_SCRIPT = "Run Bash Script";
	public static final String TAG_RUN_LINUX_SCRIPT = "Run Linux Script";
	public static final String TAG_PHOTOSHOP = "Photoshop";
	public static final String TAG_PAGES = "Pages";
	public static final String TAG_BACKUPS = "Auto-Backup";
	public static final String TAG_YOUTUBE_LIVE = "YouTube Live";
	public static final String TAG_UPDATER = "Touch Portal Updater";
	public static final String TAG_FIREWALL = "Firewall Check";
	public static final String TAG_SYSTEM = "System";
	public static final String TAG_VALUES = "Values";
	public static final String TAG_UTILITIES = "Utilities";
	public static final String TAG_CLEAN_DATA = "Data Cleaning";
	public static final String TAG_FLOWS = "Flows";
	public static final String TAG_GLOBAL_EVENTS = "Events";
	public static final String TAG_ICON_EDITOR = "Icon Editor";
	public static final String TAG_LIGHTROOM = "Lightroom";
	public static final String TAG_MULTI_CONNECTION = "MultipleConnection";
	public static final String TAG_VISUALS = "Visuals";
	public static final String TAG_PREMADE_CONTROLS = "Premade Controls";
	public static final String TAG_IMAGE_SNAPSHOT = "Image SnapShot";
	public static final String TAG_USER_LOG = "User Log";
	public static final String TAG_TIMERS = "Timers";
	public static final String TAG_TEST = "Test";
	
	public static final String TMP_SHORT_ID = "CONNECTOR_SI";

	/**
	 * Mirrors whether TAG_PLUGIN_INSTANCE is enabled; set by loadLogSettings and changeTagLogging,
	 * and by changePluginLogging, which also persists it.
	 */
	private boolean shouldShowPluginCategory = false;
	private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
	private String logOnlyTag = "All";
	private Timer logGroomer;
	private AtomicBoolean isSanitizingLogHack = new AtomicBoolean(false); // True while the log is analyzed and sanitized; log writes are skipped meanwhile

	private static volatile Logger instance;
	/**
	 * Starts at NONE until the constructor reads the saved level; NONE drops every gated call,
	 * leaving only debug and forced writes.
	 */
	private LoggerLevel logLevel = LoggerLevel.LOG_LEVEL_NONE;
	/**
	 * Enabled categories, compared exactly with equals; loadLogSettings refills it from Pref without
	 * duplicates and always includes TAG_TEST and TAG_TIMING.
	 */
	private ArrayList<String> currentLoggedTags = new ArrayList<String>();
	/**
	 * Byte threshold above which grooming acts; 400000 only until loadLogSettings overwrites it
	 * from Pref.
	 */
	private int logSize = 400000;
	private String previousTag = "";
	/**
	 * Hashed ids of plugins whose logPlugin and logPluginError messages are written; rebuilt by
	 * updatePluginLogger.
	 */
	private ArrayList<String> enabledPluginLogs = new ArrayList<String>();

	private Logger() {
		// Loading here ensures the file exists and the filters are set before the first write;
		// this also queries Sdk for its plugins through updatePluginLogger.
		loadLogSettings();
	}
	
	/** Get the singleton instance
	 * @return singleton instance
	 * */
	public static Logger get() {
		// The first call of get creates the instance and so triggers the settings load and file
		// creation.
		if (instance == null) {
			synchronized (Logger.class) {
				if (instance == null) {
					instance = new Logger();
				}
			}
		}
		return instance;
	}
	
	/** Enable or disable logging plugin feedback
	 * @param isOn true to enable, false to disable.
	 * */
	public void changePluginLogging(boolean isOn) {
		shouldShowPluginCategory = isOn;
		Pref.get().setLogPluginInformation(isOn);
	}
	
	/** Check if we log plugin feedback
	 * @return true if we log plugin feedback, false otherwise
	 * */
	public boolean isLoggingPluginFeedback() {
		return shouldShowPluginCategory;
	}

	/** Log onto log file
	 * @param tag category
	 * @param msg message
	 * */
	public void log(String tag, String msg) {
		// Plain messages are written only at LOG_LEVEL_ALL or LOG_LEVEL_DEBUGGER_ONLY.
		if (logLevel == LoggerLevel.LOG_LEVEL_ERRORS_ONLY || logLevel == LoggerLevel.LOG_LEVEL_NONE)
			return;
		if (!canShowTag(tag))
			return;
		// The resulting line looks like "12:03:04.567 - [LOG  ] [Actions] msg".
		writeLog(DEFAULT_LOG_TAG, "[" + tag + "] " + msg, false);
	}
	
	/** When isDebug is false this is a regular log call.<br>
	 * When isDebug is true, the message is written regardless of log level and tag,
	 * unless the current version's track id is 0.
	 * @param tag category
	 * @param msg message
	 * @param isDebug whether this is a debug message
	 * */
	public void log(String tag, String msg, boolean isDebug) {
		if (!isDebug) {
			log(tag, msg);
			return;
		}
		// Debug writes skip the level and tag filters entirely; only a track id of 0 suppresses
		// them.
		if (MainJavaFXApp.currentVersion.getTrackId() != 0) {
			writeLog(DEFAULT_LOG_TAG, "[" + tag + "] " + msg, false);
		}
	}
	
	/** Log warning information onto the log file
	 * @param tag category
	 * @param msg message
	 * */
	public void logWarning(String tag, String msg) {
		if (logLevel == LoggerLevel.LOG_LEVEL_ERRORS_ONLY || logLevel == LoggerLevel.LOG_LEVEL_NONE)
			return;
		if (!canShowTag(tag))
			return;
		writeLog(WARNING_LOG_TAG, "[" + tag + "] " + msg, false);
	}
	
	/** Log error information onto the log file
	 * @param tag category
	 * @param msg message
	 * */
	public void logError(String tag, String msg) {
		// Errors are written at every level except NONE, so ERRORS_ONLY still records them.
		if (logLevel == LoggerLevel.LOG_LEVEL_NONE)
			return;
		if (!canShowTag(tag))
			return;
		// isError true sends the console echo to stderr in debug builds.
		writeLog(ERROR_LOG_TAG, "[" + tag + "] " + msg, true);
	}
	
	/**
	 * @param tag category
	 * @return true if the log category is visible, false otherwise
	 * */
	private boolean canShowTag(String tag) {
		// The user log tag is matched ignoring case so it shows whatever tags are saved; every
		// other tag must be an exact entry in currentLoggedTags.
		if (tag.equalsIgnoreCase(Logger.TAG_USER_LOG))
			return true;
		return currentLoggedTags.contains(tag);
	}

	/** Delete the log file at LOG_PATH */
	public void clear() {
		try {
			// A missing file is not an error; any other IOException is printed.
			Files.deleteIfExists(LOG_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeLog(String tag, String msg, boolean isError) {
		// While tryGroomingLog holds the flag, messages are discarded, not queued.
		if (isSanitizingLogHack.get()) {
			// Cannot access log during sanitization
			return;
		}
		// prune too long lines
		if (msg.contains("[" + Logger.TAG_PLUGIN_INSTANCE + "]")) {
			msg = msg.substring(0, Math.min(msg.length(), 512));
		}
		String logToWrite = formatter.format(Instant.now().atZone(zoneId)) + " - [" + tag + "] " + msg;
		try {
			// APPEND without CREATE: if the file is missing, Files.write throws
			// NoSuchFileException and the catch below prints the message instead.
			Files.write(LOG_PATH, (logToWrite + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			if (Logger.IS_DEBUG_BUILD) {
				if (isError) {
					System.err.println(logToWrite);
				}
				else {
					System.out.println(logToWrite);
				}
			}
		} catch (IOException e) {
			// The fallback line goes to stderr without a timestamp.
			System.err.println("Writing to log failed: " + tag + " - " + msg);
		}
	}

	/** Console log the current milliseconds
	 * @param text who timer belongs to */
	public void time(String text) {
		// Goes to stdout only, never to the log file.
		long time = System.currentTimeMillis();
		System.out.println("Timing: " + time + " - " + text);
	}

	public void saveLogSettings() {
		Pref.get().setLogLevel(logLevel.getKey());
		// Tags are joined with a leading separator, e.g. [A, B] becomes ";A;B"; loadLogSettings
		// skips the empty first piece when it splits. TAG_TEST and TAG_TIMING are saved too.
		String tags = "";
		for (String t : currentLoggedTags) {
			tags += ";" + t;
		}
		Pref.get().setLogTags(tags);
	}

	public void loadLogSettings() {
		try {
			// Creating the file gives writeLog's APPEND a target; a failure here is only printed.
			if (!Files.exists(LOG_PATH)) {
				Files.createDirectories(LOG_PATH.getParent());
				Files.createFile(LOG_PATH);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Keys with no matching level fall back to LOG_LEVEL_NONE in fromKey.
		logLevel = LoggerLevel.fromKey(Pref.get().getLogLevel());
		logSize = Pref.get().getLogSize();
		// Cleared first so repeated loads do not pile up entries; shouldShowPluginCategory is only
		// ever set true here, never reset.
		currentLoggedTags.clear();
		String storedTagsString = Pref.get().getLogTags();
		String[] tagsRaw = storedTagsString.split(";");
		for (String t : tagsRaw) {
			// Blank pieces come from the leading ";" written by saveLogSettings or from an empty
			// stored string.
			if (t == null || t.isBlank() || currentLoggedTags.contains(t))
				continue;
			currentLoggedTags.add(t);
			if (t.equalsIgnoreCase(TAG_PLUGIN_INSTANCE)) {
				shouldShowPluginCategory = true;
			}
		}
		if (!currentLoggedTags.contains(TAG_TEST))
			currentLoggedTags.add(TAG_TEST); // always log tests
		if (!currentLoggedTags.contains(TAG_TIMING))
			currentLoggedTags.add(TAG_TIMING); // also always log timings
		updatePluginLogger();
	}

	public void setLogLevel(LoggerLevel newValue) {
		// Not persisted here; saveLogSettings writes the level to Pref.
		logLevel = newValue;
	}

	public LoggerLevel getLogLevel() {
		return logLevel;
	}

	public void setLogTag(String tag) {
		logOnlyTag = tag;
	}

	public String getLogTag() {
		return logOnlyTag;
	}

	public void clearLogManually() {
		try {
			// Replaces the whole file with one marker line; later writes append after it.
			Files.write(LOG_PATH, ("--- Manually Cleaned Log File ---" + System.lineSeparator()).getBytes(), 
					StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** At a set time, clean up old log information */
	public void startLogGrooming() {
		this.logGroomer = new Timer();
		// The first run is after 5 seconds, then every 10 minutes on the Timer's own thread,
		// concurrently with callers' writes.
		this.logGroomer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				tryGroomingLog();
			}
		}, 5000, 1000 * 60 * 10); // 10 minute interval
	}

	/** Analyze current log file, and if needed - prune old information */
	public void tryGroomingLog() {
		// Records a rotation so the notice can be written after the write gate reopens.
		boolean isLogBackedUp = false;
		try {
			// Raised before reading the size so no write interleaves with the rename or the
			// sanitizing.
			isSanitizingLogHack.set(true);
			long size = Files.size(LOG_PATH);
			// Check if log size violates the rules
			if (size > logSize) {
				if (size > 1000 * 10000) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					sdf.format(new Date());
					String newFilename = LOG_PATH.toString().replace(".txt", "_backup.txt");
					File oldFile = new File(LOG_PATH.toString());
					File newFile = new File(newFilename);
					// Only one backup is kept; the earlier one is deleted so the rename can take
					// its name.
					if (newFile.exists())
						newFile.delete();
					if (oldFile.exists() && oldFile.renameTo(newFile)) {
						Files.createFile(LOG_PATH);
						isLogBackedUp = true;
					}
					else {
						isSanitizingLogHack.set(false);
						Logger.get().logError(Logger.TAG_SYSTEM, "Failed to rename log file. The log file has become to process it. Please remove the file " + LOG_PATH.toString() + " manually if Touch Portal fails to start.");
					}
				}
				else {
					// Sanitize instead - no backup
					FileUtil.sanitizeFile(LOG_PATH.toString());
				}
			}
			// Cleared before the warnings below so that they reach the new file.
			isSanitizingLogHack.set(false);
			if (isLogBackedUp) {
				// size is the pre-rotation length in whole megabytes by integer division, e.g.
				// 12,582,912 bytes gives 12.
				Logger.get().logWarning(Logger.TAG_SYSTEM, "Log file has become too big: " + ((size/1024)/1024) + "MB");
				Logger.get().logWarning(Logger.TAG_SYSTEM, "The log file has been moved to : log_backup.txt");
				Logger.get().logWarning(Logger.TAG_SYSTEM, "This is the start of the new clean log file.");
			}
			// Clean up old log backups
			cleanOldLogBackups(LOG_PATH.getParent(), LOG_PATH.getFileName().toString());
		}
		catch (Exception e) {
			// Cleared on failure too so logging resumes; the error below is then subject to the
			// usual level and tag checks.
			isSanitizingLogHack.set(false);
			Logger.get().logError("Log", "Could not analyze log file and sanitize the log file during grooming.");
		}
	}
	
	/**
	 * Deletes all old log backup files except the single "_backup.txt" one, regardless of logSize.
	 */
	private void cleanOldLogBackups(Path logDir, String baseLogName) {
		File dir = logDir.toFile();
		// For log.txt the prefix is "log_"; "log_old.txt" matches and is deleted, while
		// "log_backup.txt" is excluded and kept.
		String prefix = baseLogName.replace(".txt", "_");
		File[] oldLogs = dir.listFiles((d, name) -> {
			return name.startsWith(prefix) && name.endsWith(".txt") && !name.equals(prefix + "backup.txt");
		});
		// listFiles returns null when the directory cannot be listed.
		if (oldLogs == null)
			return;
		for (File f : oldLogs) {
			Logger.get().log(Logger.TAG_INIT, "Removing old log files: " + f.getName());
			f.delete();
		}
	}

	/**
	 * Console-only diagnostic: when shouldError is true, prints the method names of the first four
	 * stack frames, then each argument's toString.
	 */
	public static void DebugError(boolean shouldError, Object... args) {
		if (shouldError) {
			System.err.println("********* ERROR *********");
			System.err.println("Code failed to execute safely. Here is the debug info:");
			StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
			System.err.println("");
			System.err.println("Method history:");
			for (int i = 0; i < 4; i++) {
				System.err.println("[" + i + "] " + stacktrace[i].getMethodName());
			}
			for (Object item : args) {
				System.err.println("var = " + item.toString());
			}
			System.err.println("****** END REPORT ******");
		}
	}

	/**
	 * Adding a tag that is already enabled or removing one that is not changes nothing, yet the
	 * full tag list and level are still saved.
	 */
	public void changeTagLogging(String tag, boolean isSelected) {
		if (isSelected) {
			if (!currentLoggedTags.contains(tag)) {
				currentLoggedTags.add(tag);
				if (tag.equalsIgnoreCase(TAG_PLUGIN_INSTANCE)) {
					this.shouldShowPluginCategory = true;
				}
			}
		} else {
			if (currentLoggedTags.contains(tag)) {
				// Calls the remove(Object) overload, since tag is a String.
				currentLoggedTags.remove(tag);
				if (tag.equalsIgnoreCase(TAG_PLUGIN_INSTANCE)) {
					this.shouldShowPluginCategory = false;
				}
			}
		}
		saveLogSettings();
	}

	public boolean isTagLogging(String tag) {
		return currentLoggedTags.contains(tag);
	}

	public void setLogSize(int size) {
		logSize = size;
		// Persisted at once; it takes effect at the next grooming pass.
		Pref.get().setLogSize(size);
	}

	public int getLogSize() {
		return logSize;
	}

	/**
	 * Skips the level and tag filters; only the sanitization gate stops it.
	 */
	public void forceLogging(String string, String msg) {
		writeLog(WARNING_LOG_TAG, "(" + string + ") " + msg, false);
	}

	public void initLogging() {
		// Grooms once before the start banner, so the banner goes into an already rotated or
		// sanitized file.
		tryGroomingLog();
		log(TAG_INIT, "*** TOUCH PORTAL START EVENT ***");
		ZonedDateTime date = ZonedDateTime.now();
		log(TAG_INIT, "Date: " + date.getYear() + " " + date.getMonth() + " " + date.getDayOfMonth());
		log(TAG_INIT, "Version: " + MainJavaFXApp.app_version);
		if (OSUtils.isWindowsOs()) {
			log(TAG_INIT, "OS: " + OSUtils.getWindowsProductName());
		}
		else {
			log(TAG_INIT, "OS: " + System.getProperty("os.name"));
		}
	}

	/**
	 * Gated like logError; the stack listing below goes through forceLogging and so ignores the
	 * level and tag.
	 */
	public void logErrorWithStackTrace(String tag, String msg, SocketException exception) {
		if (logLevel == LoggerLevel.LOG_LEVEL_NONE)
			return;
		if (!canShowTag(tag))
			return;
		writeLog(ERROR_LOG_TAG, "(" + tag + ") " + msg, true);
		
		if (MainJavaFXApp.currentVersion.isReleaseTrack()) {
			return;
		}
		// Extra stack logging outside the release track
		StackTraceElement[] stacktrace = exception.getStackTrace();
		Logger.get().forceLogging("DEBUG", "Method history:");
		for (int i = 0; i < stacktrace.length - 1; i++) {
			Logger.get().forceLogging("DEBUG", "[" + i + "] " + stacktrace[i].getMethodName());
		}
	}

	public void logTime(String msg) {
		// Console only; nothing is written to the log file.
		String logToWrite = formatter.format(Instant.now().atZone(zoneId)) + " - [TIMING] " + msg;
		System.out.println(logToWrite);
	}

	public void updatePluginLogger() {
		// Rebuilt from scratch from the plugins Sdk currently reports, so call it again after
		// plugins or their log preferences change.
		enabledPluginLogs.clear();		
		for (Plugin p: Sdk.get().getPlugins()) {
			boolean shouldLog = Pref.get().isPluginByIdLogEnabled(p.getHashedId());
			if (shouldLog) {
				enabledPluginLogs.add(p.getHashedId());
			}
		}
	}
	
	public void logPlugin(String pluginId, String tag, String msg) {
		if (logLevel == LoggerLevel.LOG_LEVEL_ERRORS_ONLY || logLevel == LoggerLevel.LOG_LEVEL_NONE)
			return;
		// Plugin messages skip the tag filter; only the hashed id list and the level decide.
		if (!enabledPluginLogs.contains(pluginId)) {
			return;
		}
		writeLog(DEFAULT_LOG_TAG, "[" + tag + "] " + msg, false);
	}
	
	public void logPluginError(String pluginId, String tag, String msg) {
		// As with logError, every level except NONE lets plugin errors through.
		if (logLevel == LoggerLevel.LOG_LEVEL_NONE)
			return;
		if (!enabledPluginLogs.contains(pluginId)) {
			return;
		}
		writeLog(ERROR_LOG_TAG, "[" + tag + "] " + msg, true);
	}
}
