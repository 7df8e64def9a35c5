/*
 * Collects the launchable applications and games on Windows and keeps a few shared lookup tables
 * for other parts of the program. loadWindowsAppsRunInformation drives the scan: it runs
 * PowerShell's Get-StartApps and sorts each JSON entry into the Steam, Microsoft or other lists.
 * It then reads Epic's installed-games file, Steam's .acf manifests and GOG's SQLite database, and
 * sorts every list. All state sits in static fields, so the getters hand out the same lists that a
 * later scan clears and refills. Separately, an open-windows list, a forced-update flag and a map
 * of results keyed by id let other code post data that callers poll for.
 */
package app.os.windows;

import app.core.logging.Logger;
import app.core.objects.CommandLine;
import app.core.objects.WindowsAppModel;
import app.section.pages.autonav.processlist.RequestProfInfoListMsg;
import app.utils.FileUtil;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and methods, so every caller shares the lists and maps below.
 */
public class WindowsApi {

    // Lists of found application and games
    private static ArrayList<WindowsAppModel> appsListWindows = new ArrayList<>();
    private static ArrayList<WindowsAppModel> appsListSteam = new ArrayList<>();
    /**
     * The Epic and GOG lists are cleared inside their own loaders, not by
     * loadWindowsAppsRunInformation.
     */
    private static ArrayList<WindowsAppModel> appsListEpic = new ArrayList<>();
    private static ArrayList<WindowsAppModel> appsListGog = new ArrayList<>();
    /**
     * Holds Start-menu entries that are neither Steam nor Microsoft and that pass the link and
     * document filters.
     */
    private static ArrayList<WindowsAppModel> appsListOthers = new ArrayList<>();

    // List of windows currently shown
    private static ArrayList<String> activeWindows = new ArrayList<>();

    // Internal detection engine for Steam detection
    private static AtomicBoolean isSteamPresent = new AtomicBoolean(false);

    /**
     * Set to true by updateProcessListAndWait before it posts its request; that wait ends early
     * only when something resets the flag to false, and nothing in this class does.
     */
    public static AtomicBoolean isForcingProcessUpdate = new AtomicBoolean(false);

    // Store the result of the async calls
    public static HashMap<String, String> servicesResults = new HashMap<>();

    // Steam AppId on the current system
    public static String steamAppId = "";

    /**
     * Retrieve a list from Windows OS of all the applications and games installed and runable
     */
    public static void loadWindowsAppsRunInformation(){
        // isSteamPresent is not reset here, so once a scan sets it, it stays true for later scans.
        appsListWindows.clear();
        appsListSteam.clear();
        appsListOthers.clear();

        Logger.get().log("System", "Retrieving application information for run actions...");

        // Get the necessary AppIds
        String appList = getListOfApplications();

        // Re-iterate list to extract all Steam games and regular Windows App
        try {
            JSONArray array = new JSONArray(appList);
            // Entries without Name or AppID are logged and skipped, so one bad entry does not
            // abort the whole list.
            for(int i=0;i<array.length();i++) {
                JSONObject obj = array.getJSONObject(i);
                if(obj==null || !obj.has("Name") || !obj.has("AppID")) {
                    Logger.get().logError("System", "Failed to process Windows App Entry - " + array.optJSONObject(i).toString());
                    continue;
                }
                String name = obj.getString("Name");
                String appid = obj.getString("AppID");
                // Steam
                if(appid.contains("steam://rungameid/")) {
                    // Setting this before loadSteamGames runs is what makes that method print the
                    // configuration hint when the manifest folder is missing.
                    isSteamPresent.set(true);
                    appsListSteam.add(WindowsAppModel.from(obj.toString()));
                }
                // Steam itself
                else if(appid.toLowerCase().contains("steam.exe")) {
                    isSteamPresent.set(true);
                    steamAppId = appid;
                }
                // Store Microsoft and others
                else if(appid.contains("Microsoft.") && !appid.contains(".AutoGenerated.") ) {
                    appsListWindows.add(WindowsAppModel.from(obj.toString()));
                }
                // All others
                else if(!appid.contains("http:")
                        && !appid.contains("https:")
                        && !appid.contains(".url")
                        && !appid.contains(".pdf")
                        && !appid.contains(".rtf")
                        && !appid.contains(".txt")
                        && !appid.contains(".chm")
                        && !appid.contains(".chm")
                        && !name.toLowerCase().contains("more...")
                        && !name.toLowerCase().contains("user manual")
                        ) {
                    appsListOthers.add(WindowsAppModel.from(obj.toString()));
                }

            }

        } catch (Exception e) {
            Logger.get().logError("System", "Failed retrieve Windows App (2) - " + e.getMessage());
        }

        Logger.get().log("System", "Retrieving Game launchers information for run actions...");

        // Sorting relies on the natural ordering of WindowsAppModel.
        Collections.sort(appsListWindows);
        Collections.sort(appsListOthers);

        // Process EPIC if possible
        loadEpicGames();
        Collections.sort(appsListEpic);

        // Process Steam
        loadSteamGames();
        Collections.sort(appsListSteam);

        // Process GOG if possible
        try {
            loadGogGames();
        }
        catch (Exception e) {
            Logger.get().log("System", "Retrieving Game launchers information for run actions... Processing GOG - Failed");
        }
        Collections.sort(appsListGog);
    }


    /**
     * Trigger a Powershell command to have a list of all the Windows Apps
     * @return List of Windows Apps as JSON
     */
    private static String getListOfApplications() {

        // Scan with the PowerShell command
        Runtime runTime = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        try {
            // Create the command to be executed
            CommandLine cmdLine = new CommandLine();
            // Converting to JSON lets the first attempt be parsed directly; the fallback below
            // parses PowerShell's table text instead.
            cmdLine.addPrefixCommands("powershell.exe", "get-StartApps | ConvertTo-Json" );

            // Process data output
            Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, null);
            // Output is decoded as Windows-1252, and lines are joined without separators, which
            // the JSON parser does not need.
            Scanner input = new Scanner(new InputStreamReader(p.getInputStream(), Charset.forName("Windows-1252") ));
            String line;
            while (input.hasNextLine()) {
                line = input.nextLine();
                sb.append(line);
            }
            input.close();
            p.getErrorStream().close();
            p.getOutputStream().close();
            p.destroy();
        } catch (Exception e) {
            // Fail over strategy
            Logger.get().logWarning("System", "Failed retrieving list Windows Apps (1) - " +  e.getMessage());
            Logger.get().logWarning("System", "Trying fallback strategy...");
        }

        // Blank output, whether from an exception or from a shell that printed nothing, triggers
        // the table-parsing fallback.
        if(!sb.toString().isBlank()) {
            return sb.toString();
        }

        // Failover strategy if the previous call doesn't work
        Logger.get().logWarning("System", "Failed retrieving list Windows Apps (2) - Result is empty or commands not supported.");
        Logger.get().logWarning("System", "Trying fallback strategy...");
        try {

            // Table columns are separated by two or more spaces, and the lazy Name group stops at
            // the first such gap. Example: "Notepad     C:\Tools\notepad.exe" gives Name "Notepad"
            // and AppID "C:\Tools\notepad.exe".
            Pattern pattern = Pattern.compile("^(?<Name>.+?)\\s{2,}(?<AppID>.+)$");

            JSONArray result = new JSONArray();

            CommandLine cmdLine = new CommandLine();
            cmdLine.addPrefixCommands("powershell.exe", "get-StartApps");

            Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, null);
            Scanner input = new Scanner(new InputStreamReader(p.getInputStream(), Charset.forName("Windows-1252")));
            String line;
            while (input.hasNextLine()) {
                line = input.nextLine();
                if (line.isBlank()) continue;

                // Process only valid lines
                Matcher matcher = pattern.matcher(line.trim());
                if (matcher.matches()) {
                    String appId = matcher.group("AppID").trim();
                    String name = matcher.group("Name").trim();

                    // The header row "Name  AppID" is dropped by the AppID check and the dashed
                    // row "----  -----" by the "----" check; uninstaller entries are skipped by
                    // name.
                    if (appId.equalsIgnoreCase("appid")) continue;
                    if (appId.contains("----")) continue;
                    if (name.toLowerCase().contains("uninstall")) continue;

                    JSONObject newItem = new JSONObject();
                    newItem.put("Name", matcher.group("Name").trim());
                    newItem.put("AppID", appId);
                    result.put(newItem);
                }
            }
            input.close();
            p.getErrorStream().close();
            p.getOutputStream().close();
            p.destroy();


            // Returns "[]" when nothing matched, which the caller parses as an empty list instead
            // of taking its error path.
            return result.toString();

        } catch (Exception e) {

            // Fail over strategy
            Logger.get().logWarning("System", "Failed retrieving list Windows Apps (3) - " + e.getMessage());
            Logger.get().logWarning("System", "No more fallback strategy...");

        }

        return "";
    }


    /**
     * Scans the steamapps folder, configurable through the pathSteamFolder setting, for .acf
     * manifests and adds one Steam entry per readable manifest.
     */
    private static void loadSteamGames() {
        Logger.get().log("System", "Retrieving Game launchers information for run actions... Processing Steam if present");

        // Read the content of the Steam Data folder
        int cnt = 0;
        File folder = new File(SettingsUtil.getInstance().getSetting("pathSteamFolder", "C:\\Program Files (x86)\\Steam\\steamapps"));
        if (folder.exists() && folder.isDirectory()) {
            File[] children = folder.listFiles();
            if(children != null) {
                for (File file : children) {
                    if (file.isFile() && file.getName().endsWith(".acf")) {
                        try {
                            String appid = "";
                            String appname = "";

                            List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
                            for (String line : lines) {
                                // Each key line loses the key word and all quotes and is then
                                // trimmed. Example: "appid"  "440" becomes 440. When several lines
                                // match, the last one wins.
                                if (line.contains("\"appid\"")) appid = line.replace("appid", "").replace("\"", "").trim();
                                if (line.contains("\"name\""))  appname = line.replaceFirst("\"name\"", "").replace("\"", "").trim();
                            }
                            // Ensure valid information
                            if (appid.isBlank() || appname.isBlank()) {
                                continue;
                            }
                            // Exclude the commons tools installation package
                            if (appname.contains("Steamworks Common Redistributables")){
                                continue;
                            }

                            // Otherwise store information
                            JSONObject entry = new JSONObject();
                            entry.put("Name", appname);
                            entry.put("AppID", "acf=" + appid);
                            appsListSteam.add( WindowsAppModel.from( entry.toString() ));
                            cnt++;

                        } catch (IOException e) {
                            Logger.get().logError("System", "Could not read Steam Game information, data files might not be accessible.");
                        } catch (Exception e) {
                            Logger.get().logError("System", "Could not read Steam Game information, reason: " + e.getMessage());
                        }
                    }
                }
                Logger.get().log("System", "Retrieving Game launchers information for run actions... Processing Steam - Found " + cnt + " games");
            }
            else {
                Logger.get().log("System", "Steam installation found but no , checking game inventory skipped.");
            }
        }
        else {
            // Relies on the Start-menu pass having run first; without it, this branch cannot tell
            // a wrong folder setting from a system without Steam.
            if (isSteamPresent.get()) {
                // Steam is installed but we cannot find the location of the installed games manifest files
                // Inform the user to fix the location within the configuration file to get a list of the games.
                Logger.get().logWarning("System", "");
                Logger.get().logWarning("System", "########################################################################");
                Logger.get().logWarning("System", "");
                Logger.get().logWarning("System", "We could not locate the Steam Game folder.");
                Logger.get().logWarning("System", "");
                Logger.get().logWarning("System", "If you have Steam installed you can point Touch Portal to the ");
                Logger.get().logWarning("System", "correct location. In the Touch Portal data folder you can edit ");
                Logger.get().logWarning("System", "the file called config.properties and add the following line: ");
                Logger.get().logWarning("System", "");
                Logger.get().logWarning("System", "pathSteamFolder=<path_to_steam_steamapps_folder>");
                Logger.get().logWarning("System", "");
                Logger.get().logWarning("System", "Be sure to point the path to the location of your steamapps folder");
                Logger.get().logWarning("System", "which is usually found in the program files (x86) folder. ");
                Logger.get().logWarning("System", "You need to restart Touch Portal after you have made these changes.");
                Logger.get().logWarning("System", "");
                Logger.get().logWarning("System", "########################################################################");
                Logger.get().logWarning("System", "");

            } else {
                // Steam is not installed... So we cannot retrieve any information from it.
                Logger.get().log("System", "Steam not installed, checking game inventory skipped.");
            }
        }
    }


    /**
     * Scan and store all the Epic Games information related to the game on the current system
     */
    private static void loadEpicGames() {
        // Reads Epic's installed-games JSON and stores each installation object as-is in
        // appsListEpic.
        Logger.get().log("System", "Retrieving Game launchers information for run actions... Processing Epic Games if present");

        appsListEpic.clear();

        // The fixed ProgramData path is tried first; the pathEpicDataFile setting is consulted
        // only when that file is absent.
        File file = new File("C:\\ProgramData\\Epic\\UnrealEngineLauncher\\LauncherInstalled.dat");
        if(!file.exists()) {
            file = new File(SettingsUtil.getInstance().getSetting("pathEpicDataFile", ""));
        }
        if(file.exists()) {
            try {
                String fileContents = FileUtil.readFile(file.getAbsolutePath(), StandardCharsets.UTF_8);
                JSONObject contentJson = new JSONObject(fileContents);
                // Requires a top-level InstallationList array; optJSONObject below skips any
                // element that is not an object, and each object is passed whole to
                // WindowsAppModel.from.
                if(contentJson == null || !contentJson.has("InstallationList")) {
                    Logger.get().logError("System", "Failed to process Epic Games info file - File seems to have different structure. May require an update of the detection system within Touch Portal.");
                    return;
                }
                JSONArray array = contentJson.getJSONArray("InstallationList");
                for(int i=0;i<array.length();i++) {
                    JSONObject gameInfo = array.optJSONObject(i);
                    if(gameInfo != null) {
                        appsListEpic.add( WindowsAppModel.from( gameInfo.toString() ) );
                    }
                }
            } catch (Exception e) {
                Logger.get().logError("System", "Failed to process Epic Games info file - " + e.getMessage());
            }
        }
        else {
            Logger.get().log("System", "Epic Games does not appear to be present on the system, skipping retrieving game list...");
        }
    }


    /**
     * Scan and store all the GOG information related to the game on the current system
     */
    private static void loadGogGames() {
        Logger.get().log("System", "Retrieving Game launchers information for run actions... Processing GOG if present");

        appsListGog.clear();

        // Uses the same lookup order as Epic: the default Galaxy database path first, then the
        // pathGogDatabase setting.
        File file = new File("C:\\ProgramData\\GOG.com\\Galaxy\\storage\\galaxy-2.0.db");
        if(!file.exists()) {
            file = new File(SettingsUtil.getInstance().getSetting("pathGogDatabase", ""));
        }
        if(file.exists()) {
            int cnt = 0;
            Logger.get().log("System", "Retrieving Game launchers information for run actions... Processing GOG - Trying to retrieve game information");
            String url = "jdbc:sqlite:" + file.getAbsolutePath();
            // Selects the release key and original-title value of every game piece whose key
            // matches an installed product, built either as platform name + "_" + external product
            // id or as "gog_" + product id. SQLite's two-argument trim removes any of the listed
            // characters from both ends of the release key; the title is cut by position out of
            // its {"title":"..."} wrapper.
            String sql = "SELECT trim(GamePieces.releaseKey,'gog_'), substr(GamePieces.value, 11, length(GamePieces.value) - 12) " +
                    "FROM   GamePieces " +
                    "JOIN   GamePieceTypes " +
                    "ON     GamePieces.gamePieceTypeId = GamePieceTypes.id " +
                    "WHERE  releaseKey " +
                    "IN     (    SELECT platforms.name || " +
                    "'_' || " +
                    "InstalledExternalProducts.productId " +
                    "FROM   InstalledExternalProducts " +
                    "JOIN   Platforms " +
                    "ON     InstalledExternalProducts.platformId = Platforms.id " +
                    "UNION  " +
                    "SELECT 'gog_' || productId " +
                    "FROM   InstalledProducts) " +
                    "AND    GamePieceTypes.type = 'originalTitle'";
            // try-with-resources closes the result set, statement and connection in reverse order,
            // even when reading a row throws.
            try (Connection conn = DriverManager.getConnection(url);
                 PreparedStatement pstmt = conn.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                // loop through the result set
                while (rs.next()) {
                    String releaseKey = rs.getString(1);
                    String title = rs.getString(2);

                    JSONObject data = new JSONObject();
                    // GOG entries carry GogAppName and GogAppId keys rather than the Name and
                    // AppID keys used by the other lists.
                    data.put("GogAppName", title);
                    data.put("GogAppId", releaseKey);
                    appsListGog.add(WindowsAppModel.from(data.toString()));
                    cnt++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.get().logError("System", "Could not retrieve the GOG installed game list...");
            }
            // cnt counts only rows added before any failure, so after an error this reports a
            // partial number.
            Logger.get().log("System", "Retrieving Game launchers information for run actions... Processing GOG - Found " + cnt + " games");
        }
        else {
            Logger.get().log("System", "GOG does not appear to be present on the system, skipping retrieving game list...");
        }
    }

    /**
     * The getters return the static lists themselves, so a caller holding one sees it cleared and
     * refilled by the next scan.
     */
    public static  ArrayList<WindowsAppModel> getAppsListWindows() {
        return appsListWindows;
    }

    public static  ArrayList<WindowsAppModel> getAppsListSteam() {
        return appsListSteam;
    }

    public static  ArrayList<WindowsAppModel> getAppsListOthers() {
        return appsListOthers;
    }

    public static  ArrayList<WindowsAppModel> getAppsListEpic() {
        return appsListEpic;
    }

    public static  ArrayList<WindowsAppModel> getAppsListGog() {
        return appsListGog;
    }

    /**
     * Add windows title to the list of known active windows
     * @param filename process name to which the window belongs
     * @param title title/caption of the window
     */
    public static void updateOpenWindowsList(String filename, String title) {
        // Entries take the form "[process] title", for example "[notepad.exe] notes.txt"; the
        // contains check keeps each pair once, and nothing in this class removes entries.
        String entry = "[" + filename + "] " + title;
        if(!activeWindows.contains(entry)) {
            activeWindows.add(entry);
        }
    }

    /**
     * Get the list of active windows currently available.
     * @return ArrayList containing all the windows found
     */
    public static ArrayList<String> getOpenWindowsList() {
        return activeWindows;
    }

    /**
     * Starts a request only when none is pending; if the flag is already set, the call returns at
     * once without waiting.
     */
    public static void updateProcessListAndWait() {

        // Trigger an update if none is running and wait for response
        if(!isForcingProcessUpdate.get()) {

            // Force update the List and wait for its result
            isForcingProcessUpdate.set(true);
            PubSub.get().post(new RequestProfInfoListMsg());

            // Wait for the result or until the timeout expires
            long timeout = System.currentTimeMillis() + 2000;
            while(System.currentTimeMillis() < timeout) {
                if( ! isForcingProcessUpdate.get() ) break;
                Tools.sleep(100);
            }
        }
    }

    /**
     * Results are keyed by a caller-chosen id; addResult stores the JSON as text and overwrites
     * any earlier result with the same id.
     */
    public static synchronized boolean hasResultFor(String uuid) {
        return servicesResults.containsKey(uuid);
    }

    public static synchronized void addResult(String id, JSONObject data){
        servicesResults.put(id, data.toString());
    }

    /**
     * Reading a result removes it, so each result can be taken only once, and a missing id yields
     * "" rather than null.
     */
    public static synchronized String getResultFor(String uuid) {
        if(servicesResults.containsKey(uuid)) {
            String result = servicesResults.get(uuid);
            servicesResults.remove(uuid);
            return result;
        }
        return "";
    }

    /**
     * Polls every 200 ms until a result for uuid appears or timeoutLength milliseconds pass.
     * Example: with 1000 it checks about five times and returns "" if nothing arrived; a result
     * that arrives later stays in the map.
     */
    public static String getAndWaitFor(String uuid, int timeoutLength ) {
        String response = "";
        long timeout = System.currentTimeMillis() + timeoutLength;
        while(System.currentTimeMillis() < timeout) {
            if (hasResultFor(uuid)) {
                response = getResultFor(uuid);
                break;
            }
            Tools.sleep(200);
        }
        return response;
    }
}
