/*
 * Holds one page of buttons: a fixed 15 by 15 grid of TouchObject cells indexed [column][row], of
 * which only the first columns × rows cells are in use, plus page-wide settings such as
 * background, margins, orientation and activation. Pages are read from .tml JSON files with
 * loadFromFile/fromJson and written back with toJson/save; a reduced form is built for connected
 * mobile devices. Editing helpers scan the grid, change matching actions or events and save once
 * if anything changed. After buttons change, reInitAutomaticSystems posts the registrations their
 * events need through PubSub.
 */
package app.core.objects;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.AddFileWatcherMsg;
import app.categories.fileio.msg.UpdateAllFileWatchersMsg;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.categories.navigation.OpenUrlAction;
import app.categories.states.actions.LogicSetButtonState;
import app.categories.states.actions.LogicSetOtherButtonState;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.alert.MessageUtil;
import app.core.alert.TPAlertYesNo;
import app.core.alert.TpPopup;
import app.core.api.ActionTools;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.dynamictext.msg.ClearTrackersForPageEvent;
import app.core.dynamictext.msg.PageHasUpdaterEvent;
import app.core.dynamictext.msg.RemoveTrackersEvent;
import app.core.dynamictext.msg.UpdateTrackersEvent;
import app.core.localevents.HideBusyScreenMsg;
import app.core.localevents.ShowBusyScreenMsg;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.tpcontrols.base.BaseControl;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.obs.msg.AddNewObsVideoListener;
import app.integrations.obs.msg.ClearObsVideoUpdatersForPageEvent;
import app.integrations.obs.msg.UpdateObsVideoUpdaters;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.mainscreen.MainStage;
import app.sdk.PluginAction;
import app.section.events.EventLocation;
import app.section.events.EventRegistry;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.pages.exportimport.ImportValueObject;
import app.section.values.model.Value;
import app.utils.ColorUtil;
import app.utils.ExportTools;
import app.utils.FileUtil;
import app.utils.ImagePool;
import app.utils.ImageUtils;
import app.utils.Json;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.StringResultListener;
import app.utils.Tools;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two button stores exist side by side: touchObjects is a flat list of COUNT_TOUCH_OBJECTS entries
 * that only a legacy-format file fills, while buttonCollection is the grid that every other method
 * reads and writes. The constructor fills both with empty TouchObject instances.
 */
public class TemplatePage {

    /**
     * Page layout choices, pairing the int stored under KEY_PAGE_LAYOUT_TYPE with its localized
     * label. The list is static and shared by every page instance.
     */
    public static ArrayList<IntStringPair> pageLayoutOptions = new ArrayList<>();

    static {
        pageLayoutOptions.add(new IntStringPair(0, Messages.getString("PageLayout.grid")));
        pageLayoutOptions.add(new IntStringPair(1, Messages.getString("PageLayout.freeform")));

    }

    /**
     * Length of the flat legacy list. fromJson maps entry i of an old file to column i mod columns
     * and row i / columns, so the list is laid out row by row.
     */
    public static final int COUNT_TOUCH_OBJECTS = 110;

    /**
     * Return codes of fromJson and loadFromFile. Callers compare the result with SUCCESS; the
     * rename worker in askToRename checks for the literal 1.
     */
    public static final int SUCCESS = 1;

    public static final int ERROR_LOADING_FROM_FILE_CORRUPT_JSON = 301;
    public static final int ERROR_LOADING_FROM_FILE_GENERIC = 302;
    public static final int ERROR_LOADING_FROM_FILE_FILE_DOES_NOT_EXIST = 303;

    /**
     * Values for activationType. getActivationTypeString and setActivationByName convert between
     * these and localized labels; any value not listed here reads back as the 'none' label.
     */
    public static final int ACTIVATION_TYPE_NONE = 0;
    public static final int ACTIVATION_TYPE_FILENAME = 1;
    public static final int ACTIVATION_TYPE_TITLE = 2;
    public static final int ACTIVATION_DEFAULT = 3;
    public static final int ACTIVATION_BLOCK = 4;

    /**
     * Values stored in orientation. swapOrientation only transposes rows and columns and leaves
     * this field unchanged.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;

    /**
     * JSON keys of the page file. toJson writes them and fromJson reads them, so renaming any of
     * these strings makes existing files load with defaults for that setting. KEY_VERSION is
     * written as 2 but never read back.
     */
    private static final String KEY_VERSION = "VERSION";

    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_TOUCH_OBJECTS = "KEY_TOUCH_OBJECTS";
    private static final String KEY_ID = "KEY_ID";
    private static final String KEY_ROWS = "KEY_ROWS";
    private static final String KEY_COLUMNS = "KEY_COLUMNS";
    private static final String KEY_PERF_BACKGROUND_COLOR = "BG";
    private static final String KEY_PERF_BACKGROUND_IMAGE = "BGI";
    private static final String KEY_PERF_MAXIMIZE = "MAX";
    /**
     * The presence of this key decides the file format in fromJson: with it, the 15 by 15 grid is
     * read; without it, the legacy flat list under KEY_TOUCH_OBJECTS is read.
     */
    private static final String KEY_BUTTON_ARRAY = "BUTTONS";
    private static final String KEY_BUTTON_MARGIN = "BTN_MARGIN";
    private static final String KEY_FIELD_MARGIN = "kFM";
    private static final String KEY_PAGE_ORIENTATION = "PO";
    private static final String KEY_GROUP_BUTTONS = "kGB";
    private static final String KEY_BLOCK_NAVIGATION = "kBN";
    private static final String KEY_ACTIVATION_TYPE = "kATY";
    private static final String KEY_ACTIVATION_TOKEN = "kATO";
    private static final String KEY_EXIT_NAVIGATION_ANIMATION = "kENA";
    private static final String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID = "GUid";
    private static final String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA = "GUdata";
    private static final String KEY_PAGE_LAYOUT_TYPE = "kPL";

    private ArrayList<TouchObject> touchObjects;
    /**
     * The first index is the column and the second the row, so buttonCollection[x][y] is the cell
     * at column x, row y. The size stays 15 by 15 whatever rows and columns say; cells beyond them
     * are kept and saved by toJson but skipped by the methods that loop only over rows and
     * columns.
     */
    private TouchObject[][] buttonCollection = new TouchObject[15][15];
    private String title;
    private String id;
    /**
     * Path of the page file relative to the pages directory, including the .tml name. save()
     * appends it directly to Api.getPagesDir(), and create() derives it by cutting that same
     * prefix off an absolute path, so the two stay consistent.
     */
    private String path;
    /**
     * Size of the area in use within the grid. The defaults of 2 rows and 4 columns are also the
     * limits above which requiresPro() returns true.
     */
    private int rows = 2;
    private int columns = 4;
    private Color backgroundColor = ColorUtil.GREY282828;
    private boolean shouldMaximizeButtons = false;
    private boolean shouldGroupButtons = false;
    private double buttonMargin = 1;
    private int fieldMargin = 0;
    private String backgroundName = "";
    private int orientation = TemplatePage.ORIENTATION_LANDSCAPE;
    /**
     * Set to true only when fromJson reads the legacy flat list. Nothing in this class clears it
     * again except setOldPage.
     */
    private boolean isOldPage = false;
    private int activationType = ACTIVATION_TYPE_NONE;
    private String activationToken = "";
    private int pageNavigationExitAnimationId = 0;
    private boolean shouldBlockPageNavigation = false;
    private int pageLayoutType = 0;
    /**
     * Starts at -1. requiresGraphicUpgrade compares this value directly with the id it is asked
     * about.
     */
    private int graphicsUpgradeId = -1;
    private String graphicsUpgradeData = "";


    /**
     * Basic Constructor. Sets all touch objects as undefined, as well as for each touch object in the buttonCollection.
     */
    public TemplatePage() {
        // Both stores are filled with fresh empty objects so that cleanup(), softCleanUp() and the
        // grid scans can call methods on every cell without null checks.
        this.touchObjects = new ArrayList<>();
        for (int i = 0; i < COUNT_TOUCH_OBJECTS; i++) {
            this.touchObjects.add(new TouchObject());
        }
        for (int i = 0; i < this.buttonCollection.length; i++) {
            for (int j = 0; j < this.buttonCollection[i].length; j++) {
                this.buttonCollection[i][j] = new TouchObject();
            }
        }
    }

    /**
     * Cleanup function, should be called whenever a page is swapped or to be removed at garbage collection.
     */
    public void cleanup() {
        // Every cell of both stores is cleaned before the references are dropped. Afterwards
        // getTouchObject returns null, but most other methods index buttonCollection directly, so
        // the page cannot be used again after this call.
        if (this.touchObjects != null) {
            for (int i = 0; i < COUNT_TOUCH_OBJECTS; i++) {
                TouchObject obj = this.touchObjects.get(i);
                obj.cleanup();
            }
        }
        if (this.buttonCollection != null) {
            for (int i = 0; i < this.buttonCollection.length; i++) {
                for (int j = 0; j < this.buttonCollection[i].length; j++) {
                    TouchObject obj = this.buttonCollection[i][j];
                    obj.cleanup();
                }
            }
        }
        this.touchObjects = null;
        this.buttonCollection = null;
    }

    /**
     * Cleanup function, should be used to prepare a page for transition.
     */
    public void softCleanUp() {
        // Unlike cleanup(), this keeps both stores and their objects, so the page can still be
        // shown or saved afterwards. The only step is calling each TouchObject's softCleanup.
        if (this.touchObjects != null) {
            for (int i = 0; i < COUNT_TOUCH_OBJECTS; i++) {
                TouchObject obj = this.touchObjects.get(i);
                obj.softCleanup();
            }
        }
        if (this.buttonCollection != null) {
            for (int i = 0; i < this.buttonCollection.length; i++) {
                for (int j = 0; j < this.buttonCollection[i].length; j++) {
                    TouchObject obj = this.buttonCollection[i][j];
                    obj.softCleanup();
                }
            }
        }
    }

    /**
     * Read the attributes from the incoming jsonObject and set them to this instance. For more information on the
     * structure of the jsonString, look at toJSON();
     *
     * @param jsonString A String containing a jsonObject.
     * @return Returns 1 is successful.
     */
    public int fromJson(String jsonString, boolean keepImagenamesWhenNotExistOnDisk) {
        // Settings are read through the Json wrapper with defaults for missing keys. The buttons
        // are then parsed from a second org.json JSONObject built from the same string. A
        // JSONException at any point returns ERROR_LOADING_FROM_FILE_CORRUPT_JSON. Fields that
        // were assigned before the exception keep their new values on this instance.
        Json json = null;
        try {
            json = new Json(jsonString);

            // KEY_TITLE
            this.title = json.getString(KEY_TITLE);
            // KEY_ID
            this.id = json.optString(KEY_ID, Long.toString(System.currentTimeMillis()));
            // KEY_ROWS
            this.rows = json.getInt(KEY_ROWS, 2);
            // KEY_COLUMNS
            this.columns = json.getInt(KEY_COLUMNS, 4);
            // KEY_PAGE_ORIENTATION
            this.orientation = json.getInt(KEY_PAGE_ORIENTATION, ORIENTATION_LANDSCAPE);
            // BACKGROUND_COLOR
            this.backgroundColor = new Color(json.getInt(KEY_PERF_BACKGROUND_COLOR,
                    ColorUtil.GREY1E1E1E.getRGB()));
            // MAXIMIZE
            this.shouldMaximizeButtons = json.getBoolean(KEY_PERF_MAXIMIZE, false);
            // GROUP
            this.shouldGroupButtons = json.getBoolean(KEY_GROUP_BUTTONS, false);
            this.shouldBlockPageNavigation = json.getBoolean(KEY_BLOCK_NAVIGATION, false);
            // ACTIVATION TYPE
            this.activationType = json.getInt(KEY_ACTIVATION_TYPE, ACTIVATION_TYPE_NONE);
            // ACTIVATION TOKEN
            this.activationToken = json.getString(KEY_ACTIVATION_TOKEN, "");
            // PAGE EXIT NAVIGATION ANIMATION
            this.pageNavigationExitAnimationId = json.getInt(KEY_EXIT_NAVIGATION_ANIMATION, 0);
            // BACKGROUND_IMAGE
            this.backgroundName = json.getString(KEY_PERF_BACKGROUND_IMAGE, "");
            // KEY_BUTTON_MARGIN
            this.buttonMargin = json.getDouble(KEY_BUTTON_MARGIN, 1.0);
            this.fieldMargin = json.getInt(KEY_FIELD_MARGIN, 0);
            // Page Layout Type
            this.pageLayoutType = json.getInt(KEY_PAGE_LAYOUT_TYPE, 0);
            // Graphics upgrade data
            if (json.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID)) {
                this.setGraphicsUpgradeId(json.getInt(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID));
            }
            if (json.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA)) {
                this.setGraphicsUpgradeData(json.getString(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA));
            }

            JSONObject jsonObject = new JSONObject(jsonString);

            // KEY_TOUCH_OBJECTS
            if (!jsonObject.has(KEY_BUTTON_ARRAY)) {
                // Legacy format: a flat array in row-major order. Each entry is either a JSON
                // string or a JSON object, and empty entries ('{}' or an object with no keys)
                // leave the default cell in place.
                JSONArray touchObjectsArray = jsonObject.getJSONArray(
                        KEY_TOUCH_OBJECTS);
                for (int i = 0; i < touchObjectsArray.length(); i++) {
                    TouchObject newTouchObject = null;
                    try {
                        // Each entry is first cast to a string. A ClassCastException means the
                        // entry is an embedded object, which is then read through its toString()
                        // instead.
                        if (!((String) touchObjectsArray.get(i)).equals("{}")) {
                            newTouchObject = TouchObject.fromJsonString((String) touchObjectsArray.get(i));
                            touchObjects.set(i, newTouchObject);
                        }
                    } catch (ClassCastException e) {
                        if (touchObjectsArray.getJSONObject(i).length() != 0) {
                            newTouchObject = TouchObject.fromJsonString(touchObjectsArray.get(i).toString());
                            touchObjects.set(i, newTouchObject);
                        }
                    }
                    // convert index of touchObjects array to x and y
                    int x = i - (i / this.columns) * this.columns;
                    int y = i / columns;
                    // put object into the correct position
                    if (newTouchObject != null && x < 15 && y < 15) {
                        this.buttonCollection[x][y] = newTouchObject;
                    }
                }
                // Marks the page as read from the legacy format. The next toJson writes it in the
                // grid format.
                this.isOldPage = true;
            } else {
                // Current format: 15 rows of 15 objects, where buttonArray[i][j] is row i and
                // column j, hence the swapped [j][i] when storing.
                // keepImagenamesWhenNotExistOnDisk is passed only on this path; legacy entries are
                // parsed without it.
                JSONArray buttonArray = jsonObject.getJSONArray(KEY_BUTTON_ARRAY);
                if (buttonArray != null) {
                    // Both loops expect the full 15 by 15 shape. A shorter array makes
                    // getJSONArray or getJSONObject throw a JSONException, which ends in the
                    // corrupt-JSON return code.
                    for (int i = 0; i < 15; i++) {
                        for (int j = 0; j < 15; j++) {
                            JSONObject buttonJson = buttonArray.getJSONArray(i).getJSONObject(j);
                            if (buttonJson != null && !buttonJson.toString().equals("{}"))
                                this.buttonCollection[j][i] = TouchObject
                                        .fromJson(buttonJson, keepImagenamesWhenNotExistOnDisk);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            return ERROR_LOADING_FROM_FILE_CORRUPT_JSON;
        } finally {
            json = null;
        }
        return SUCCESS;
    }

    /**
     * LOAD PAGE FROM FILE
     */
    public int loadFromFile(String filePath) {
        // Reads the whole file as UTF-8 and parses it. The file name then takes priority over the
        // stored title, so 'Lights.tml' that holds the title 'Old' loads as 'Lights'. The title is
        // rewritten even when parsing failed, and the fromJson result is returned unchanged.
        File file = new File(filePath);
        if (!file.exists()) {
            return ERROR_LOADING_FROM_FILE_FILE_DOES_NOT_EXIST;
        }
        Path path = Paths.get(filePath);
        try {
            String fileContent = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            int result = fromJson(fileContent, false);
            if (!file.getName().equals(this.title + ".tml")) {
                this.title = file.getName().replace(".tml", "");
            }
            return result;
        } catch (IOException e) {
            return ERROR_LOADING_FROM_FILE_GENERIC;
        }
    }

    /**
     * Serializes the whole page with toJsonString and writes it as UTF-8, replacing any existing
     * content. An IOException returns false, so each caller decides how to report it.
     */
    private boolean saveToFile(String filePath) {
        File file = new File(filePath);
        try {
            String page = toJsonString();
            FileUtils.writeStringToFile(file, page, "UTF-8");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Generates a JSONObject containing all the attributes of this instance to write into the page template file. The
     * buttons of the 15x15 grid are stored row by row under KEY_BUTTON_ARRAY; empty buttons are stored as empty
     * objects.
     *
     * @return A JSONObject containing the entire page structure.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        // VERSION
        jsonObject.put(KEY_VERSION, 2);

        // KEY_TITLE
        jsonObject.put(KEY_TITLE, this.title);

        // KEY_ID
        jsonObject.put(KEY_ID, this.id);

        // KEY_ROWS
        jsonObject.put(KEY_ROWS, this.rows);

        // KEY_COLUMNS
        jsonObject.put(KEY_COLUMNS, this.columns);

        // BACKGROUND_COLOR
        jsonObject.put(KEY_PERF_BACKGROUND_COLOR, this.backgroundColor.getRGB());

        // MAXIMIZE
        jsonObject.put(KEY_PERF_MAXIMIZE, this.shouldMaximizeButtons);

        // GROUP BUTTONS
        jsonObject.put(KEY_GROUP_BUTTONS, this.shouldGroupButtons);

        // BUTTON_MARGIN
        jsonObject.put(KEY_BUTTON_MARGIN, this.buttonMargin);

        // KEY_FIELD_MARGIN
        jsonObject.put(KEY_FIELD_MARGIN, this.fieldMargin);

        // BACKGROUND_IMAGE
        jsonObject.put(KEY_PERF_BACKGROUND_IMAGE, this.backgroundName);

        // KEY_PAGE_ORIENTATION
        jsonObject.put(KEY_PAGE_ORIENTATION, this.orientation);

        // ACTIVATION_TYPE
        jsonObject.put(KEY_ACTIVATION_TYPE, this.activationType);

        // ACTIVATION_TOKEN
        jsonObject.put(KEY_ACTIVATION_TOKEN, this.activationToken);

        // PAGE EXIT NAVIGATION ANIMATION
        jsonObject.put(KEY_EXIT_NAVIGATION_ANIMATION, this.pageNavigationExitAnimationId);

        // BLOCK PAGE NAVIGATION
        jsonObject.put(KEY_BLOCK_NAVIGATION, this.shouldBlockPageNavigation);

        // Save the selected graphics upgrade for this page
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID, this.graphicsUpgradeId);
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA, this.graphicsUpgradeData);

        // Page Layout Type
        jsonObject.put(KEY_PAGE_LAYOUT_TYPE, this.pageLayoutType);

        // All 15 rows of 15 cells are written regardless of rows and columns, so buttons outside
        // the area in use survive a save. An empty or null cell becomes {}, which fromJson skips
        // when reading.
        JSONArray buttonArray = new JSONArray();
        for (int i = 0; i < 15; i++) {
            JSONArray row = new JSONArray();
            for (int j = 0; j < 15; j++) {
                TouchObject touch = this.buttonCollection[j][i];
                if (touch != null && !touch.isEmpty()) {
                    row.put(touch.toJson(false, false));
                } else {
                    row.put(new JSONObject());
                }
            }
            buttonArray.put(row);
        }
        jsonObject.put(KEY_BUTTON_ARRAY, buttonArray);

        return jsonObject;
    }

    /**
     * Builds the payload for connected devices. Unlike toJson, it adds pagePath and leaves out
     * activation, exit animation and navigation blocking. Only the rows × columns area is sent,
     * each button through its own toJsonForMobile, so a 2 by 4 page yields 2 arrays of 4 entries.
     */
    public JSONObject toJsonForMobile() {
        JSONObject jsonObject = new JSONObject();

        // VERSION
        jsonObject.put(KEY_VERSION, 2);

        // KEY_TITLE
        jsonObject.put(KEY_TITLE, this.title);

        // Page Path
        jsonObject.put("pagePath", this.getPath());

        // KEY_ID
        jsonObject.put(KEY_ID, this.id);

        // KEY_ROWS
        jsonObject.put(KEY_ROWS, this.rows);

        // KEY_COLUMNS
        jsonObject.put(KEY_COLUMNS, this.columns);

        // BACKGROUND_COLOR
        jsonObject.put(KEY_PERF_BACKGROUND_COLOR, this.backgroundColor.getRGB());

        // MAXIMIZE
        jsonObject.put(KEY_PERF_MAXIMIZE, this.shouldMaximizeButtons);

        // GROUP BUTTONS
        jsonObject.put(KEY_GROUP_BUTTONS, this.shouldGroupButtons);

        // BUTTON_MARGIN
        jsonObject.put(KEY_BUTTON_MARGIN, this.buttonMargin);

        // KEY_FIELD_MARGIN
        jsonObject.put(KEY_FIELD_MARGIN, this.fieldMargin);

        // BACKGROUND_IMAGE
        jsonObject.put(KEY_PERF_BACKGROUND_IMAGE, this.backgroundName);

        // KEY_PAGE_ORIENTATION
        jsonObject.put(KEY_PAGE_ORIENTATION, this.orientation);

        // Save the selected graphics upgrade for this page
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID, this.graphicsUpgradeId);
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA, this.graphicsUpgradeData);

        // Page Layout Type
        jsonObject.put(KEY_PAGE_LAYOUT_TYPE, this.pageLayoutType);

        JSONArray buttonArray = new JSONArray();
        for (int i = 0; i < this.rows; i++) {
            JSONArray row = new JSONArray();
            for (int j = 0; j < this.columns; j++) {
                TouchObject touch = this.buttonCollection[j][i];
                if (touch != null && !touch.isEmpty()) {
                    row.put(touch.toJsonForMobile());
                } else {
                    row.put(new JSONObject());
                }
            }
            buttonArray.put(row);
        }
        jsonObject.put(KEY_BUTTON_ARRAY, buttonArray);

        return jsonObject;
    }

    /**
     * Returns the field itself, so changes made by the caller act on this page directly.
     */
    public TouchObject[][] getTouchObjectsGrid() {
        return this.buttonCollection;
    }

    /**
     * Returns null only after cleanup() has cleared the grid. Coordinates are not checked, so an
     * index outside 0..14 throws ArrayIndexOutOfBoundsException.
     */
    public TouchObject getTouchObject(int gridX, int gridY) {
        if (this.buttonCollection == null) {
            return null;
        }
        return this.buttonCollection[gridX][gridY];
    }

    /**
     * Replaces the cell first. When needsFullReload is set, the new object is then flagged with
     * setNeedsFullReload(true); pasteMultiObjects clears that flag again once the connections are
     * updated.
     */
    public void updateTouchObject(int x, int y, TouchObject source, boolean needsFullReload) {
        this.updateTouchObject(x, y, source);
        if (needsFullReload) {
            this.buttonCollection[x][y].setNeedsFullReload(true);
        }
    }

    /**
     * Stores the given instance directly at column x, row y, replacing whatever was there. Its
     * spans are not checked against neighbouring cells.
     */
    public void updateTouchObject(int x, int y, TouchObject updatedTouchObject) {
        this.buttonCollection[x][y] = updatedTouchObject;
    }

    public TouchObject getTouchObject(GridLocation loc) {
        if (this.buttonCollection == null) {
            return null;
        }
        return this.buttonCollection[loc.x][loc.y];
    }

    /**
     * When the page has never been saved, the file and any missing folders are created, and the
     * page gets a new time-based id before writing. If the file cannot be created the method
     * returns without a message; if the write fails, an error popup is shown on the main stage.
     */
    public void save() {
        System.out.println("Saving page " + Api.getPagesDir() + this.path);
        String filePath = Api.getPagesDir() + this.path;
        File file = new File(filePath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                this.id = Long.toString(System.currentTimeMillis());
            } catch (IOException e) {
                return;
            }
        }
        if (!saveToFile(filePath)) {
            TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Msg.Could_not_save_page"));
        }
    }

    /**
     * Writes a copy into a temp folder under the pages directory, named after the title, for
     * export to pack. It returns null only when the file could not be created; the result of the
     * write is not checked. As in save(), creating a new file also assigns a new id to this page.
     */
    public File saveTemporaryVersion() {
        String filePath = Api.getPagesDir() +
                File.separator + "temp" +
                File.separator + this.title + ".tml";
        File file = new File(filePath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                this.id = Long.toString(System.currentTimeMillis());
            } catch (IOException e) {
                return null;
            }
        }
        saveToFile(filePath);
        return file;
    }

    /**
     * Sets the title and the path (relative to the pages directory) of this page. If the page is "(main)", it is filled
     * with the example buttons unless a clean page is forced; otherwise a back button is added when the preferences ask
     * for it. Afterwards the page is saved.
     *
     * @param newTitle The new page's title
     */
    public void create(String newTitle, File fullPath, boolean forceCleanPage) {
        // Title and path are set first, then the default content is added, and save() runs last so
        // it writes everything to the right place. The path is the absolute path with the pages
        // directory prefix removed, so the pages directory followed by /Games.tml becomes
        // /Games.tml.
        if (newTitle == null) {
            Logger.get().logError("Pages", "Cannot create a page without a name.");
            return;
        }

        this.title = newTitle;
        this.path = fullPath.getAbsolutePath().replace(Api.getPagesDir(), "");

        // '(main)' is matched without regard to case. The main page never gets a back button, and
        // with forceCleanPage it stays empty.
        if (newTitle.equalsIgnoreCase("(main)")) {
            // Default Page creation
            if (!forceCleanPage) {
                createInitialPage();
            }
        } else if (Pref.get().shouldAutoCreateBackButtons()) {
            createBackButton();
        }
        save();
    }

    /**
     * Overwrites three cells with a notice: a 4-column title at column 0 of row 0, and two
     * 2-column labels at columns 0 and 2 of row 1, all with their actions cleared. Where
     * setRoundedCorners is called twice, the later false is the value kept.
     */
    public void createWarningOldVersion() {
        this.shouldMaximizeButtons = true;

        this.buttonCollection[0][0].setBackgroundColor(ColorUtil.CAT_NAV);
        this.buttonCollection[0][0].setBackgroundEndColor(ColorUtil.CAT_RUN);
        this.buttonCollection[0][0].setRoundedCorners(true);
        this.buttonCollection[0][0].setBackgroundTransparency(true);
        this.buttonCollection[0][0].setSpanColumns(4);
        this.buttonCollection[0][0].setTextAlignment(2);
        this.buttonCollection[0][0].setTextPosition(5);
        this.buttonCollection[0][0].setTextSize(16);
        this.buttonCollection[0][0].setRoundedCorners(false);
        this.buttonCollection[0][0].setTitle("\n**Incompatible App verion of\nTouch Portal.**");
        this.buttonCollection[0][0].clearActions();

        this.buttonCollection[0][1].setBackgroundColor(ColorUtil.ACTION_GREY_BACKGROUND_LOGIC);
        this.buttonCollection[0][1].setBackgroundEndColor(ColorUtil.ACTION_GREY_BACKGROUND_LOGIC);
        this.buttonCollection[0][1].setRoundedCorners(true);
        this.buttonCollection[0][1].setSpanColumns(2);
        this.buttonCollection[0][1].setTextAlignment(2);
        this.buttonCollection[0][1].setTextPosition(5);
        this.buttonCollection[0][1].setTextSize(12);
        this.buttonCollection[0][1].setRoundedCorners(false);
        this.buttonCollection[0][1].setTitle("\nDetected Version:\n3.1 or lower");
        this.buttonCollection[0][1].clearActions();
        this.buttonCollection[0][1].setBackgroundTransparency(true);

        this.buttonCollection[2][1].setBackgroundColor(ColorUtil.CAT_IF_STATEMENTS);
        this.buttonCollection[2][1].setBackgroundEndColor(ColorUtil.CAT_IF_STATEMENTS);
        this.buttonCollection[2][1].setRoundedCorners(true);
        this.buttonCollection[2][1].setSpanColumns(2);
        this.buttonCollection[2][1].setTextAlignment(2);
        this.buttonCollection[2][1].setTextPosition(5);
        this.buttonCollection[2][1].setTextSize(12);
        this.buttonCollection[2][1].setRoundedCorners(false);
        this.buttonCollection[2][1].setTitle("\nRequired Version:\n4.0+");
        this.buttonCollection[2][1].clearActions();
        this.buttonCollection[2][1].setBackgroundTransparency(true);
    }

    /**
     * Turns the top-left cell into a button whose only action goes to the page at
     * Api.BASE_TEMPLATE_PATH. Any actions the cell had are cleared first.
     */
    private void createBackButton() {
        GoToPageAction gotoAction = new GoToPageAction();
        gotoAction.setPage(Api.BASE_TEMPLATE_PATH);

        this.buttonCollection[0][0].setBackgroundColor(ColorUtil.BACKGROUND_BUTTON_BLUE);
        this.buttonCollection[0][0].setBackgroundEndColor(ColorUtil.BACKGROUND_BUTTON_BLUE);
        this.buttonCollection[0][0].setRoundedCorners(true);
        this.buttonCollection[0][0].setBackgroundTransparency(false);
        this.buttonCollection[0][0].setTitle("Goto Main");
        this.buttonCollection[0][0].clearActions();
        this.buttonCollection[0][0].addAction(gotoAction);
    }

    /**
     * Fills the main page with the example buttons.
     */
    private void createInitialPage() {
        // Lays out the example content on the default 2 by 4 grid. Row 0 gets three buttons that
        // each open a web address, and column 0 of row 1 gets a toggle. The margins set here are
        // stored by the save() that create() runs afterwards.
        this.shouldMaximizeButtons = true;
        this.buttonMargin = 1.0;
        this.fieldMargin = 1;

        OpenUrlAction actionOne = new OpenUrlAction();
        actionOne.setUrl("https://www.product.example");


        this.buttonCollection[0][0].setBackgroundEndColor(ColorUtil.CAT_NAV_DARK);
        this.buttonCollection[0][0].setBackgroundColor(ColorUtil.CAT_NAV);
        this.buttonCollection[0][0].setRoundedCorners(false);
        this.buttonCollection[0][0].setBackgroundTransparency(false);
        this.buttonCollection[0][0].setTitle("Go to the\nTouch Portal\nWebsite");
        this.buttonCollection[0][0].clearActions();
        this.buttonCollection[0][0].addAction(actionOne);

        OpenUrlAction actionTwo = new OpenUrlAction();
        actionTwo.setUrl("https://www.product.example/faq.php");

        this.buttonCollection[1][0].setBackgroundEndColor(ColorUtil.CAT_RUN_DARK);
        this.buttonCollection[1][0].setBackgroundColor(ColorUtil.CAT_RUN_DARK);
        this.buttonCollection[1][0].setRoundedCorners(false);
        this.buttonCollection[1][0].setBackgroundTransparency(false);
        this.buttonCollection[1][0].setTitle("Press to \nopen our\nFAQ");
        this.buttonCollection[1][0].clearActions();
        this.buttonCollection[1][0].addAction(actionTwo);

        OpenUrlAction actionThree = new OpenUrlAction();
        actionThree.setUrl("https://discord.gg/EXAMPLE");

        this.buttonCollection[2][0].setBackgroundEndColor(ColorUtil.ACTION_WRITE_TEXT_BACKGROUND_LIGHT);
        this.buttonCollection[2][0].setBackgroundColor(ColorUtil.ACTION_WRITE_TEXT_BACKGROUND);
        this.buttonCollection[2][0].setRoundedCorners(false);
        this.buttonCollection[2][0].setBackgroundTransparency(false);
        this.buttonCollection[2][0].setTitle("Press to\nget help");
        this.buttonCollection[2][0].clearActions();
        this.buttonCollection[2][0].addAction(actionThree);


        // The toggle is one action list. If the button's own state is set, the state is cleared
        // and the title becomes 'Off'; otherwise the state is set and the title becomes 'On'. The
        // if, else and end-if actions mark the branches by their place in the list, so the
        // addAction calls below must keep this order.
        LogicIfAction ifaction = new LogicIfAction();
        ifaction.setStateId("self");
        ifaction.setValueIsSet(true);
        ifaction.setStateComparison("=");

        LogicSetButtonState setOff = new LogicSetButtonState();
        setOff.setValueIsSet(false);

        ChangeButtonVisualsAction visOff = new ChangeButtonVisualsAction();
        visOff.setNewTitle("Off");

        LogicElseAction elseaction = new LogicElseAction();

        LogicSetButtonState setOn = new LogicSetButtonState();
        setOn.setValueIsSet(true);

        ChangeButtonVisualsAction visOn = new ChangeButtonVisualsAction();
        visOn.setNewTitle("On");

        LogicEndIfAction endifaction = new LogicEndIfAction();


        this.buttonCollection[0][1].setBackgroundEndColor(ColorUtil.ACTION_BLUE_BACKGROUND_DARK);
        this.buttonCollection[0][1].setBackgroundColor(ColorUtil.ACTION_BLUE_BACKGROUND);
        this.buttonCollection[0][1].setRoundedCorners(false);
        this.buttonCollection[0][1].setBackgroundTransparency(false);
        this.buttonCollection[0][1].setTitle("Example Toggle Button, Press to see");
        this.buttonCollection[0][1].clearActions();
        this.buttonCollection[0][1].addAction(ifaction);
        this.buttonCollection[0][1].addAction(setOff);
        this.buttonCollection[0][1].addAction(visOff);
        this.buttonCollection[0][1].addAction(elseaction);
        this.buttonCollection[0][1].addAction(setOn);
        this.buttonCollection[0][1].addAction(visOn);
        this.buttonCollection[0][1].addAction(endifaction);

    }

    /* GETTERS AND SETTERS */

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String newName) {
        this.title = newName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRows() {
        return this.rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return this.columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setMaximizeButtons(boolean selected) {
        shouldMaximizeButtons = selected;
    }

    public boolean shouldMaximizeButtons() {
        return shouldMaximizeButtons;
    }

    public boolean shouldGroupButtons() {
        return this.shouldGroupButtons;
    }

    public void setShouldGroupButtons(boolean shouldGroupButtons) {
        this.shouldGroupButtons = shouldGroupButtons;
    }

    public boolean isShouldBlockPageNavigation() {
        return shouldBlockPageNavigation;
    }

    public void setShouldBlockPageNavigation(boolean shouldBlockPageNavigation) {
        this.shouldBlockPageNavigation = shouldBlockPageNavigation;
    }

    public void setButtonMargin(double newValue) {
        this.buttonMargin = newValue;
    }

    public double getButtonMargin() {
        return this.buttonMargin;
    }

    public void setFieldMargin(int newValue) {
        this.fieldMargin = newValue;
    }

    public int getFieldMargin() {
        return this.fieldMargin;
    }

    public String getBackgroundName() {
        return this.backgroundName;
    }

    public String getImagePath() {
        return Api.getIconsDir() + File.separator + backgroundName;
    }

    public int getActivationType() {
        return this.activationType;
    }

    public void setActivationType(int activationType) {
        this.activationType = activationType;
    }

    public String getActivationToken() {
        return activationToken;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    public int getPageNavigationExitAnimationId() {
        return pageNavigationExitAnimationId;
    }

    public void setPageNavigationExitAnimationId(int pageNavigationExitAnimationId) {
        this.pageNavigationExitAnimationId = pageNavigationExitAnimationId;
    }

    public void setPageLayoutType(int key) {
        this.pageLayoutType = key;
    }

    public int getPageLayoutType() {
        return this.pageLayoutType;
    }

    public void setBackgroundImage(String fileName) {
        this.backgroundName = fileName;
        if (this.backgroundName == null || backgroundName.isEmpty()) {
            return;
        }
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setOrientation(int newOrientation) {
        this.orientation = newOrientation;
    }

    public boolean isOldPage() {
        return isOldPage;
    }

    public void setOldPage(boolean isOldPage) {
        this.isOldPage = isOldPage;
    }

    /**
     * Scans the area in use column by column and returns the first cell whose id matches, ignoring
     * case, or null if none matches. Buttons parked outside rows × columns are not found.
     */
    public GridLocation getButtonLocationById(String buttonId) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (this.buttonCollection[x][y].getId().equalsIgnoreCase(buttonId)) {
                    return new GridLocation(x, y);
                }
            }
        }
        return null;
    }

    /**
     * Transposes the area in use by reflowing its buttons, in reading order, into a grid with rows
     * and columns swapped. With 2 rows and 4 columns, index 3 (column 3, row 0) goes to newX = 3
     * mod 2 = 1 and newY = 3 / 2 = 1. Cells outside the old area are not copied, so the new grid
     * holds fresh empty objects there.
     */
    public void swapOrientation() {
        TouchObject[][] tmpGrid = new TouchObject[15][15];

        for (int i = 0; i < tmpGrid.length; i++) {
            for (int j = 0; j < tmpGrid[i].length; j++) {
                tmpGrid[i][j] = new TouchObject();
            }
        }

        int oldRows = rows;
        int oldColumns = columns;
        int newRows = columns;
        int newColumns = rows;

        int indx = 0;
        // indx counts the old cells in row-major order. Each button keeps its position in that
        // order in the new layout; only the line breaks move.
        for (int y = 0; y < oldRows; y++) {
            for (int x = 0; x < oldColumns; x++) {
                TouchObject touchObject = buttonCollection[x][y];
                int newX = indx - (indx / newColumns) * newColumns;
                int newY = indx / newColumns;
                tmpGrid[newX][newY] = touchObject;
                indx++;
            }
        }

        rows = oldColumns;
        columns = oldRows;
        buttonCollection = tmpGrid;

    }

    /**
     * Selection changes, like the scans that follow, cover only the rows × columns area.
     */
    public void deselectAll() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                TouchObject touchObject = buttonCollection[x][y];
                touchObject.setSelected(false);
            }
        }
    }

    public void selectAll() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                TouchObject touchObject = buttonCollection[x][y];
                touchObject.setSelected(true);
            }
        }
    }

    /**
     * Collects every selected button as toJsonString(true) together with its cell, in reading
     * order. pasteMultiObjects places the items in that same order.
     */
    public ArrayList<MultiSelectItem> getSelectedTouchObjects() {
        ArrayList<MultiSelectItem> result = new ArrayList<>();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                TouchObject touchObject = buttonCollection[x][y];
                if (touchObject.isSelected()) {
                    result.add(new MultiSelectItem(touchObject.toJsonString(true), new GridLocation(x, y)));
                }
            }
        }
        return result;
    }

    /**
     * Places each copied button at the first free spot big enough for its span, searching in
     * reading order. The free map is built once and updated after each placement, so buttons from
     * one paste never overlap each other. An item whose JSON does not parse is skipped. The first
     * button that does not fit shows an error and ends the paste; buttons already placed stay.
     */
    public void pasteMultiObjects(ArrayList<MultiSelectItem> data) {
        boolean[][] availableSpots = getOpenLocationsOnField();
        for (MultiSelectItem item : data) {
            String buttonJson = item.getButtonJson();
            TouchObject importedButton = TouchObject.fromJsonString(buttonJson);
            if (importedButton != null) {
                Point size = new Point(importedButton.getSpanColumns(), importedButton.getSpanRows());
                GridLocation freeSpace = getAvailablePlaceOnField(availableSpots, size.x, size.y);
                if (freeSpace != null) {
                    // Found a free space, take it!.
                    updateTouchObject(freeSpace.x, freeSpace.y, importedButton);
                    getTouchObject(freeSpace.x, freeSpace.y).recreateImage();
                    getTouchObject(freeSpace.x, freeSpace.y).recreateActionImages();
                    // Update Connectors (if this page happens to be current page)
                    MultiConnectionManager.get().updateButton(this, freeSpace.x, freeSpace.y);
                    // reset the needs refresh flag, do this here to quickly recover for any update call later
                    getTouchObject(freeSpace.x, freeSpace.y).setNeedsFullReload(false);

                    // Block the space for the next object to be pasted.
                    for (int y = 0; y < size.y; y++) {
                        for (int x = 0; x < size.x; x++) {
                            // Marks the whole span as taken. A 2 by 1 button placed at column 1,
                            // row 0 blocks columns 1 and 2 of row 0.
                            if (freeSpace.x + x < columns && freeSpace.y + y < rows) {
                                availableSpots[freeSpace.x + x][freeSpace.y + y] = false;
                            }
                        }
                    }
                } else {
                    // Warning not enough room to paste buttons
                    TpPopup.createErrorMessageAndShow(MainStage.ref,
                            Messages.getString("Msg.not_enough_room_for_pasting_buttons"));
                    break;
                }
            }
        }
    }

    /**
     * Returns the first top-left cell, scanning rows and then columns, at which every cell of a w
     * × h block is free in the map. Parts of the block beyond the columns or rows in use are not
     * checked. Null means no position fits. On a 4 by 2 map where only (0,0) is taken, a 1 by 1
     * button gets (1,0).
     */
    private GridLocation getAvailablePlaceOnField(boolean[][] field, int w, int h) {
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                boolean isFree = true;
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        if ((x + i < columns) && (y + j < rows) && !field[x + i][y + j]) {
                            isFree = false;
                        }
                    }
                }
                if (isFree) {
                    return new GridLocation(i, j);
                }
            }
        }
        return null;
    }

    /**
     * Builds a columns × rows map in which true means free, then marks every cell covered by a
     * button's span as taken. A button counts if it is not undefined, or if its control type is 2
     * or 3. A 2-column span at column 1, row 0 sets (1,0) and (2,0) to false.
     */
    private boolean[][] getOpenLocationsOnField() {
        boolean[][] field = new boolean[columns][rows];
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                field[i][j] = true;
            }
        }

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                TouchObject obj = this.buttonCollection[i][j];
                if (obj != null) {
                    if (!obj.isUndefined() || obj.getControlType() == BaseControl.TYPE_SLIDER || obj.getControlType() == BaseControl.TYPE_DIAL) {
                        int spanX = obj.getSpanColumns();
                        int spanY = obj.getSpanRows();
                        for (int x = 0; x < spanX; x++) {
                            for (int y = 0; y < spanY; y++) {
                                if (i + x < columns && j + y < rows) {
                                    field[i + x][j + y] = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return field;
    }

    /**
     * Any value without its own label, ACTIVATION_TYPE_NONE included, returns the 'none' label.
     */
    public String getActivationTypeString() {
        if (this.activationType == ACTIVATION_TYPE_FILENAME) {
            return Messages.getString("MainStage.page_navigation_by_filename");
        } else if (this.activationType == ACTIVATION_TYPE_TITLE) {
            return Messages.getString("MainStage.page_navigation_by_window_title");
        } else if (this.activationType == ACTIVATION_DEFAULT) {
            return Messages.getString("MainStage.page_navigation_default_to_go_to");
        } else if (this.activationType == ACTIVATION_BLOCK) {
            return Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page");
        }
        return Messages.getString("MainStage.page_navigation_none");
    }

    /**
     * Reverse of getActivationTypeString: it matches the label ignoring case and returns true only
     * when the type actually changes, so callers can skip a page reload otherwise. A label
     * matching none of the known ones sets ACTIVATION_TYPE_NONE.
     */
    public boolean setActivationByName(String val) {
        if (val.equalsIgnoreCase(Messages.getString("MainStage.page_navigation_by_filename"))) {
            if (this.activationType == ACTIVATION_TYPE_FILENAME) {
                // No need to reload the page
                return false;
            }
            this.activationType = ACTIVATION_TYPE_FILENAME;
        } else if (val.equalsIgnoreCase(Messages.getString("MainStage.page_navigation_by_window_title"))) {
            if (this.activationType == ACTIVATION_TYPE_TITLE) {
                // No need to reload the page
                return false;
            }
            this.activationType = ACTIVATION_TYPE_TITLE;
        } else if (val.equalsIgnoreCase(Messages.getString("MainStage.page_navigation_default_to_go_to"))) {
            if (this.activationType == ACTIVATION_DEFAULT) {
                // No need to reload the page
                return false;
            }
            this.activationType = ACTIVATION_DEFAULT;
        } else if (val.equalsIgnoreCase(
                Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page"))) {
            if (this.activationType == ACTIVATION_BLOCK) {
                // No need to reload the page
                return false;
            }
            this.activationType = ACTIVATION_BLOCK;
        } else {
            if (this.activationType == ACTIVATION_TYPE_NONE) {
                // No need to reload the page
                return false;
            }
            this.activationType = ACTIVATION_TYPE_NONE;
        }
        return true;
    }

    public int getGraphicsUpgradeId() {
        return graphicsUpgradeId;
    }

    public void setGraphicsUpgradeId(int graphicsUpgradeId) {
        this.graphicsUpgradeId = graphicsUpgradeId;
    }

    public String getGraphicsUpgradeData() {
        return graphicsUpgradeData;
    }

    public void setGraphicsUpgradeData(String graphicsUpradeJsonData) {
        this.graphicsUpgradeData = graphicsUpradeJsonData;
    }

    /**
     * Recreates all the icons on this page.
     */
    public void recreateAllImages() {
        // Covers all 225 cells, not only the area in use, and rebuilds both the button image and
        // the images of its actions.
        for (int y = 0; y < this.buttonCollection.length; y++) {
            for (int x = 0; x < this.buttonCollection[y].length; x++) {
                TouchObject touchObject = buttonCollection[x][y];
                touchObject.recreateImage();
                touchObject.recreateActionImages();
            }
        }
    }

    /**
     * Posts a request to drop all video updaters registered for this page's path.
     * reInitAutomaticSystems posts new listeners for the buttons that need them.
     */
    public void resetObsVideoUpdaters() {
        PubSub.get().post(new ClearObsVideoUpdatersForPageEvent(getPath()));
    }

    public void resetTextUpdaters() {
        PubSub.get().post(new ClearTrackersForPageEvent(getPath()));
    }

    /**
     * Walks the events of every button in the area in use and posts what each one needs: an
     * EventRegistry listener for registry events, a text tracker for auto updaters, a video
     * listener, or a file watcher. The three update messages are posted once, after all
     * registrations for the page. A message is also logged when the page is blocked from automatic
     * navigation.
     */
    public void reInitAutomaticSystems() {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject btn = getTouchObject(x, y);
                // Event Registry
                for (BaseAction event : btn.getEvents()) {
                    if (event.usesEventRegistry()) {
                        // The location records both the cell and the page path for the registry.
                        EventLocation eventLocation = new EventLocation(1);
                        eventLocation.setButtonLocation(new GridLocation(x, y));
                        eventLocation.setPagePath(getPath());

                        EventRegistry.get().addListener(eventLocation, event.getActionType());
                    }
                    if (event instanceof AutoUpdaterEvent) {
                        AutoUpdaterEvent autoUpdater = (AutoUpdaterEvent) event;
                        // A disabled auto updater removes any tracker for this cell instead of
                        // adding one.
                        if (autoUpdater.isEnabled()) {
                            PubSub.get()
                                    .post(new PageHasUpdaterEvent(x, y, autoUpdater.getUpdaterText(), getPath(), true));
                        } else {
                            PubSub.get().post(new RemoveTrackersEvent(x, y, getPath()));
                        }
                    } else if (event instanceof OnSourceOutputToIconEvent) {
                        OnSourceOutputToIconEvent onSourceVideoEvent = (OnSourceOutputToIconEvent) event;
                        PubSub.get().post(new AddNewObsVideoListener(x, y, onSourceVideoEvent.getSourceName(),
                                onSourceVideoEvent.getInterval(), onSourceVideoEvent.getQuality(), getPath()));
                    } else if (event instanceof OnFileChangesEvent) {
                        OnFileChangesEvent onFileChangeEvent = (OnFileChangesEvent) event;
                        PubSub.get()
                                .post(new AddFileWatcherMsg(getPath(),
                                        StateStore.formatWithStateReplacement(onFileChangeEvent.getFilePath(), null)));
                    } else if (event instanceof KeepButtonImageLinkedToExternalFileEvent) {
                        KeepButtonImageLinkedToExternalFileEvent onKeepIconLinked =
                            (KeepButtonImageLinkedToExternalFileEvent) event;

                        PubSub.get().post(new AddFileWatcherMsg(getPath(), onKeepIconLinked.getFilePath()));
                        // Besides registering the watcher, sendImage is called at once for this
                        // cell.
                        onKeepIconLinked.sendImage(this, x, y, null);
                    }
                }
            }
        }
        PubSub.get().post(new UpdateTrackersEvent());
        PubSub.get().post(new UpdateObsVideoUpdaters());
        PubSub.get().post(new UpdateAllFileWatchersMsg());

        if (PageManager.get().isPageBlockedForAutoNavigation(this.getPath())) {
            Logger.get().log("Page Navigation", "No auto switching possible, this page '"+this.title+"' is blocked from auto switching.");
        }
    }

    /**
     * Clears the target of every navigation action that points at pagePath, across all 225 cells.
     * GoToPageAction targets are first passed through Tools.migratePagePathV23ToV24 so that paths
     * stored in the older form still match; device navigation targets are compared as stored. The
     * page is saved once, only when something changed, and the return value reports whether it
     * did.
     */
    public boolean removePageReferences(String pagePath) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                for (BaseAction action : touchObject.getActions()) {
                    if (action instanceof GoToPageAction) {
                        GoToPageAction goToPageAction = (GoToPageAction) action;
                        String migratedPagePath = Tools.migratePagePathV23ToV24(goToPageAction.getPage());
                        if (migratedPagePath.equals(pagePath)) {
                            goToPageAction.setPage("");
                            isChanged = true;
                        }
                    } else if (action instanceof GoToPageOnDeviceAction) {
                        GoToPageOnDeviceAction goToDeviceAction = (GoToPageOnDeviceAction) action;
                        if (goToDeviceAction.getPage().equals(pagePath)) {
                            goToDeviceAction.setPage("");
                            isChanged = true;
                        }
                    }
                }
            }
        }
        if (isChanged) {
            save();
        }
        return isChanged;
    }

    /**
     * Same walk as removePageReferences, but matching targets are set to pagePathNew. A
     * GoToPageAction stored in the older path form is therefore rewritten in the new form.
     */
    public boolean changePagePathReference(String pagePathOld, String pagePathNew) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                for (BaseAction action : touchObject.getActions()) {
                    if (action instanceof GoToPageAction) {
                        GoToPageAction goToPageAction = (GoToPageAction) action;
                        String migratedPagePath = Tools.migratePagePathV23ToV24(goToPageAction.getPage());
                        if (migratedPagePath.equals(pagePathOld)) {
                            goToPageAction.setPage(pagePathNew);
                            isChanged = true;
                        }
                    } else if (action instanceof GoToPageOnDeviceAction) {
                        GoToPageOnDeviceAction goToDeviceAction = (GoToPageOnDeviceAction) action;
                        if (goToDeviceAction.getPage().equals(pagePathOld)) {
                            goToDeviceAction.setPage(pagePathNew);
                            isChanged = true;
                        }
                    }
                }
            }
        }
        if (isChanged) {
            save();
        }
        return isChanged;
    }

    /**
     * Builds a .tpz zip in the export directory that holds the page under pages/, its icons under
     * icons/, and optionally flows.json and states.json. When the name is taken, each try appends
     * the counter to the already extended name, so 'page' becomes 'page0', then 'page01', then
     * 'page012'. Returns null if the zip cannot be opened; errors while writing entries are
     * ignored.
     */
    @Deprecated
    public File export(String name, boolean addValues, boolean addFlows, boolean addExternalImages,
                       boolean addExternalAudio, boolean addExternalTextFiles) {

        ArrayList<Integer> flowsIds = new ArrayList<>();
        ArrayList<Value> states = new ArrayList<>();

        String exportFilePath = Api.getExportDir() + File.separator + name + ".tpz";
        File exportFile = new File(exportFilePath);
        ZipOutputStream zout;
        int counter = 0;
        while (exportFile.exists()) {
            name = name + counter;
            exportFilePath = Api.getExportDir() + File.separator + name + ".tpz";
            exportFile = new File(exportFilePath);
            counter++;
        }

        try {
            FileOutputStream fout = new FileOutputStream(exportFilePath);
            zout = new ZipOutputStream(fout);
        } catch (Exception e) {
            return null;
        }

        File tempFileLocation;
        try {
        // Add page file to zip.
        tempFileLocation = saveTemporaryVersion();

        // The page is first written to a temporary file and then stored in the zip under the
        // export name, so the archived page file is named after the export, not the title.
        String pathCurrentPageFile = tempFileLocation.getAbsolutePath();
        ExportTools.addFileToZip(zout, pathCurrentPageFile, "pages" + File.separator + name + ".tml");

        // For each button in use, this collects its own image, the images its actions and events
        // use, the optional external files and values, and the ids of the flows it runs. Flow ids
        // are gathered even when addFlows is false, because their images are still packed below.
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                if (touchObject.getImageName() != null && !touchObject.getImageName().isEmpty()) {
                    ExportTools.addFileToZip(zout, ImageUtils.getEditableImagePathForExport(touchObject.getImageName()),
                            "icons" + File.separator + touchObject.getImageName());
                }
                ExportTools.addImagesToZip(zout, touchObject.getActions());
                ExportTools.addImagesToZip(zout, touchObject.getEvents());
                if (addExternalImages) {
                    ExportTools.addExternalImagesToZip(zout, touchObject.getActions());
                    ExportTools.addExternalImagesToZip(zout, touchObject.getEvents());
                }
                if (addValues) {
                    ExportTools.addValues(states, touchObject.getActions(), false);
                    ExportTools.addValues(states, touchObject.getEvents(), false);
                }
                if (addExternalAudio) {
                    ExportTools.addExternalAudioFilesToZip(zout, touchObject.getActions());
                    ExportTools.addExternalAudioFilesToZip(zout, touchObject.getEvents());
                }
                if (addExternalTextFiles) {
                    ExportTools.addExternalTextFilesToZip(zout, touchObject.getActions());
                    ExportTools.addExternalTextFilesToZip(zout, touchObject.getEvents());
                }

                for (BaseAction action : touchObject.getActions()) {
                    if (action instanceof ExecuteFlowTemplateAction) {
                        ExportTools.addFlow((ExecuteFlowTemplateAction) action, flowsIds);
                    }
                }
                for (BaseAction action : touchObject.getEvents()) {
                    if (action instanceof ExecuteFlowTemplateAction) {
                        ExportTools.addFlow((ExecuteFlowTemplateAction) action, flowsIds);
                    }
                }

                // The image of a hold visual change is packed as well, but only when hasChange(2)
                // is true for that change.
                if (touchObject.getHoldChangeVisualAction() instanceof ChangeButtonVisualsAction) {
                    ChangeButtonVisualsAction changeVisualAction =
                            (ChangeButtonVisualsAction) touchObject.getHoldChangeVisualAction();
                    if (changeVisualAction.hasChange(2)) {
                        ExportTools.addFileToZip(zout,
                                ImageUtils.getEditableImagePathForExport(changeVisualAction.getFilename()),
                                "icons" + File.separator + changeVisualAction.getFilename());
                    }
                }
            }
        }

        // The background image is added only when its name is not blank.
        if (this.getBackgroundName() != null && !this.getBackgroundName().trim().isEmpty()) {
            ExportTools.addFileToZip(zout, Api.getIconsDir() + File.separator + this.getBackgroundName(),
                    "icons" + File.separator + this.getBackgroundName());
        }

        // Keep collecting nested flows until no new flow ids are found.
        int lastCount = 0;
        boolean foundNew = true;
        // Flows can run other flows, so the list is scanned again until a pass adds no new id;
        // each pass covers the ids known at its start. A page that runs flow 1, which runs flow 2,
        // ends with ids 1 and 2 after a second pass finds nothing new. Ids that TemplateManager
        // cannot resolve are skipped.
        while (lastCount < flowsIds.size()) {
            lastCount = flowsIds.size();
            for (int i = 0; i < lastCount; i++) {
                FlowTemplate flow = TemplateManager.get().getFlowById(flowsIds.get(i));
                if (flow != null) {
                    for (BaseAction action : flow.getFlow()) {
                        if (action instanceof ExecuteFlowTemplateAction) {
                            ExportTools.addFlow((ExecuteFlowTemplateAction) action, flowsIds);
                        }
                    }
                    ExportTools.addImagesToZip(zout, flow.getFlow());
                }
            }
        }

        if (addFlows) {
            JSONObject flowsObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (Integer flowId : flowsIds) {
                FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
                if (flow != null) {
                    array.put(flow.toJson().toString());
                    if (addExternalImages) {
                        ExportTools.addExternalImagesToZip(zout, flow.getFlow());
                    }
                    if (addValues) {
                        ExportTools.addValues(states, flow.getFlow(), false);
                    }
                    if (addExternalAudio) {
                        ExportTools.addExternalAudioFilesToZip(zout, flow.getFlow());
                    }
                    if (addExternalTextFiles) {
                        ExportTools.addExternalTextFilesToZip(zout, flow.getFlow());
                    }
                }
            }
            flowsObject.put("flows", array);
            // flows.json is written only when at least one flow id was found. It is a JSON object
            // whose 'flows' array holds each flow as a JSON string.
            if (flowsIds.size() > 0) {
                ZipEntry zipEntry = new ZipEntry("flows.json");
                try {
                    zout.putNextEntry(zipEntry);
                    zout.write(flowsObject.toString().getBytes(StandardCharsets.UTF_8));
                    zout.closeEntry();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        if (addValues) {
            JSONObject statesObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (Value state : states) {
                array.put(state.getJson().toString());
            }
            statesObject.put("states", array);
            // states.json follows the same pattern: written only when values were collected, with
            // each value's JSON stored as a string in the 'states' array.
            if (states.size() > 0) {
                ZipEntry zipEntry = new ZipEntry("states.json");
                try {
                    zout.putNextEntry(zipEntry);
                    zout.write(statesObject.toString().getBytes(StandardCharsets.UTF_8));
                    zout.closeEntry();
                } catch (Exception e) {
                    // Do nothing
                }


            }
        }

        } finally {
            try {
                zout.close();

            } catch (Exception e) {
                // Do nothing
            }
        }

        // Clean up the temporary page file and its directory.
        FileUtil.removeFile(tempFileLocation);
        // File.delete on a directory succeeds only when it is empty, so the temp folder stays if
        // other files remain in it.
        File tempParent = new File(tempFileLocation.getParent());
        tempParent.delete();

        return new File(exportFilePath);

    }

    /**
     * Renames value references in the actions and events of all 225 cells through
     * Tools.changeValueReference, and saves once if any call reported a change. The
     * flow-reference, external-file and flow-id methods below follow the same pattern.
     */
    public void changeValueReferences(String oldValueName, String newValueName) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                if (Tools.changeValueReference(touchObject.getActions(), oldValueName, newValueName)) {
                    isChanged = true;
                }
                if (Tools.changeValueReference(touchObject.getEvents(), oldValueName, newValueName)) {
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            save();
        }
    }

    public void changeFlowReferences(String oldValueName, String newValueName) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                if (Tools.changeFlowReference(touchObject.getActions(), oldValueName, newValueName)) {
                    isChanged = true;
                }
                if (Tools.changeFlowReference(touchObject.getEvents(), oldValueName, newValueName)) {
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            save();
        }
    }

    public void changeExternalReferences(String oldFileName, String newFilePath) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                if (Tools.changeExternalFile(touchObject.getActions(), oldFileName, newFilePath)) {
                    isChanged = true;
                }
                if (Tools.changeExternalFile(touchObject.getEvents(), oldFileName, newFilePath)) {
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            save();
        }
    }

    /**
     * Replaces flow id key with value in the actions and events of every cell, then saves once if
     * any of them changed.
     */
    public void changeFlowIds(Integer key, Integer value) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                if (Tools.changeFlowId(touchObject.getActions(), key, value)) {
                    isChanged = true;
                }
                if (Tools.changeFlowId(touchObject.getEvents(), key, value)) {
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            save();
        }
    }

    /**
     * Writes the page into parentPath under the name that Tools.PagePathToPageTitle derives from
     * the current path. The old file is deleted only after that write succeeds, so a failed move
     * leaves the original in place. path is updated before writing, and if the destination file
     * had to be created the page also gets a new id.
     */
    public void moveToFolder(String parentPath) {
        String pageFile = Tools.PagePathToPageTitle(this.path);
        String filePath = Api.getPagesDir() + this.path;

        File oldFile = new File(filePath);

        String filePathNew = Api.getPagesDir() + parentPath + File.separator + pageFile + ".tml";
        System.out.println("Moving page destination: " + filePathNew);

        File file = new File(filePathNew);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                this.id = Long.toString(System.currentTimeMillis());
            } catch (IOException e) {
                return;
            }
        }
        this.setPath(parentPath + File.separator + pageFile + ".tml");
        if (!saveToFile(filePathNew)) {
            TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Msg.Could_not_save_page"));
        } else {
            // New one is saved, now clean up!
            System.out.println("Removing page: " + filePath);
            oldFile.delete();
        }
    }

    /**
     * True at the first button in the area in use whose TouchObject reports a slider connector
     * with this id.
     */
    public boolean hasConnectorWithId(String id) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                if (touchObject.hasSliderConnectorWithId(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasConnectorWithId, asking each button about dial connectors instead.
     */
    public boolean hasDialConnectorWithId(String id) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                if (touchObject.hasDialConnectorWithId(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the connectors of buttons in use whose slider connector id equals id, ignoring
     * case, in column-by-column order.
     */
    public ArrayList<BaseAction> getConnectorsWithId(String id) {
        ArrayList<BaseAction> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                for (BaseAction connector : touchObject.getConnectors()) {
                    if (connector.getSliderConnectorId().equalsIgnoreCase(id)) {
                        result.add(connector);
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when the page exceeds the default 4 columns or 2 rows, or has a background image. A 5
     * by 2 page, or a 4 by 2 page with any non-blank background name, both qualify.
     */
    public boolean requiresPro() {
        if (this.columns > 4) {
            return true;
        } else if (this.rows > 2) {
            return true;
        }

        if (this.backgroundName.isBlank() == false) {
            return true;
        }

        return false;
    }

    /**
     * Checked first at page level and then on each button in use; the first match returns true.
     */
    public boolean requiresGraphicUpgrade(int guId) {
        if (this.graphicsUpgradeId == guId) {
            return true;
        }
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                if (touchObject.getGraphicsUpgradeId() == guId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists the plugins used by the actions and events of the buttons in use. A plugin action adds
     * its converted plugin id directly, which can repeat a name; extended search also scans each
     * action's JSON for value references and adds only names not listed yet. Ids found in
     * valuesToIgnore (by old or new id) or in unchangedValueIds are not treated as plugin states.
     */
    public ArrayList<String> getRequiredPlugins(boolean useExtendedSearch, ArrayList<ImportValueObject> valuesToIgnore,
                                                ArrayList<String> unchangedValueIds) {
        ArrayList<String> result = new ArrayList<String>();

        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                for (BaseAction action : touchObject.getActions()) {
                    if (action instanceof PluginAction) {
                        result.add(pluginReferenceToUserFriendlyString(((PluginAction) action).getPluginId()));
                    }
                    if (useExtendedSearch) {
                        ArrayList<String> resultReferences =
                                getAllPluginStateReferencesFromActionJson(action.toJsonString(), valuesToIgnore, unchangedValueIds);
                        if (resultReferences.size() > 0) {
                            for (String id : resultReferences) {
                                if (!result.contains(id)) {
                                    result.add(id);
                                }
                            }
                        }
                    }
                }

                for (BaseAction action : touchObject.getEvents()) {
                    if (action instanceof PluginAction) {
                        result.add(pluginReferenceToUserFriendlyString(((PluginAction) action).getPluginId()));
                    }
                    if (useExtendedSearch) {
                        ArrayList<String> resultReferences =
                                getAllPluginStateReferencesFromActionJson(action.toJsonString(), valuesToIgnore, unchangedValueIds);
                        if (resultReferences.size() > 0) {
                            for (String id : resultReferences) {
                                if (!result.contains(id)) {
                                    result.add(id);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reduces a plugin or state id to a readable plugin name. For dotted ids it takes the segment
     * after a known prefix segment, or the first segment containing 'plugin' or 'plug-in', or the
     * segment after one that is exactly 'plugin'. For underscore ids it keeps a part containing
     * one of those words. A few ids get fixed names; the rest are split into words.
     * 'a.b.VolumeMixerPlugin.x' picks 'VolumeMixerPlugin' and returns 'Volume Mixer Plugin'.
     */
    private String pluginReferenceToUserFriendlyString(String id) {
        if (id.contains(".")) {
            String[] idParts = id.split("\\.");
            if (id.contains("TPPlugins.") || id.contains("TPPlugin.")) {
                boolean isFound = false;
                for (String idPart : idParts) {
                    if (isFound) {
                        id = idPart;
                        break;
                    }
                    if (idPart.toLowerCase().contains("tpplugin")) {
                        isFound = true;
                    }
                }
            } else if (id.contains("examplecreator.") || id.contains("Examplecreator.")) {
                boolean isFound = false;
                for (String idPart : idParts) {
                    if (isFound) {
                        id = idPart;
                        break;
                    }
                    if (idPart.toLowerCase().contains("examplecreator")) {
                        isFound = true;
                    }
                }
            } else {
                boolean useNextPart = false;
                for (String idPart : idParts) {
                    if (useNextPart) {
                        id = idPart;
                        break;
                    }
                    // A segment containing the lower-case text 'plugins' is passed over. That
                    // check is case-sensitive, so a segment such as 'MyPlugins' can still be
                    // picked.
                    if ((idPart.toLowerCase().contains("plugin") || idPart.toLowerCase().contains("plug-in")) &&
                            !idPart.contains("plugins")) {
                        if (!idPart.toLowerCase().equalsIgnoreCase("plugin")) {
                            id = idPart;
                            break;
                        } else {
                            useNextPart = true;
                        }

                    }
                }
            }
        } else if (id.contains("_")) {
            String[] idParts = id.split("_");
            for (String idPart : idParts) {
                // The loop does not stop at a match, so when two parts contain 'plugin' the later
                // one is kept.
                if (idPart.toLowerCase().contains("plugin") || idPart.toLowerCase().contains("plug-in")) {
                    id = idPart;
                }
            }
        }

        // Custom renaming.
        if (id.contains("tpohm_")) {
            return "TP Open Hardware Monitor";
        }
        if (id.contains("tpwe_")) {
            return "TP Windows Essentials";
        }
        if (id.contains("YTMD") || id.toLowerCase().contains("ytmd") || id.trim().equalsIgnoreCase("youtube musicv2")) {
            return "YouTube Music Desktop (YTMD)";
        }
        if (id.contains("itunes_")) {
            return "TP iTunes";
        }

        // Double spaces are collapsed once. The word split turns 'YouTube' into 'You Tube', which
        // the next replace joins again.
        return formatToSeparateWords(id).
               replace("  ", " ").
               replace("You Tube", "YouTube").
               replace("Youtube", "YouTube");   // Should be last
    }

    /**
     * Finds each '${value:' marker and takes the text up to the next '}' as a value id, so
     * '${value:abc}' yields 'abc'. Each end is searched after its own marker, and a marker with no
     * '}' after it ends the scan. Ids not excluded by the two lists are converted to plugin names
     * and added once.
     */
    private ArrayList<String> getAllPluginStateReferencesFromActionJson(String jsonString,
                                                                        ArrayList<ImportValueObject> valuesToIgnore,
                                                                        ArrayList<String> unchangedValueIds) {
        ArrayList<String> result = new ArrayList<>();
        int startIndex = jsonString.indexOf("${value:");
        int endIndex = jsonString.indexOf("}", startIndex);
        while (startIndex > -1) {
            if (endIndex < startIndex) {
                return result;
            }
            String id = jsonString.substring(startIndex, endIndex).replace("${value:", "");
            System.err.println("Import ID: " + id);
            boolean isPluginState = true;
            if (valuesToIgnore != null) {
                for (ImportValueObject obj : valuesToIgnore) {
                    if (obj.getOldId().equalsIgnoreCase(id) || obj.getNewId().equalsIgnoreCase(id)) {
                        isPluginState = false;
                    }
                }
            }
            if (unchangedValueIds != null) {
                for (String valueId : unchangedValueIds) {
                    if (valueId.equalsIgnoreCase(id)) {
                        isPluginState = false;
                    }
                }
            }

            if (isPluginState) {
                id = pluginReferenceToUserFriendlyString(id);
                if (!result.contains(id)) {
                    result.add(id);
                }
            }
            startIndex = jsonString.indexOf("${value:", startIndex + 1);
            endIndex = jsonString.indexOf("}", startIndex + 1);
        }
        return result;
    }

    /**
     * Inserts a space before each capital letter that follows a non-capital, and keeps every
     * character otherwise. 'VolumeMixer' becomes 'Volume Mixer', while a run of capitals stays
     * together, so 'ABCDef' is unchanged. Null or empty input is returned as is.
     */
    public String formatToSeparateWords(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder formattedString = new StringBuilder();
        formattedString.append(input.charAt(0));  // Initial character as is.

        for (int i = 1; i < input.length(); i++) {
            char current = input.charAt(i);

            // If current character is uppercase and ending of an acronym, add
            // a space.
            if (Character.isUpperCase(current)) {
                if (!Character.isUpperCase(input.charAt(i - 1)) ||
                        (i < input.length() - 1 && Character.isUpperCase(
                                input.charAt(i + 1)) && !Character.isUpperCase(input.charAt(i - 1)))) {
                    formattedString.append(" ");
                }
            }

            formattedString.append(current);
        }

        return formattedString.toString();
    }

    /**
     * Checks only the area in use and compares ids ignoring case.
     */
    public boolean hasButtonWithId(String buttonId) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (getTouchObject(x, y).getId().equalsIgnoreCase(buttonId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches all 225 cells, including those outside the area in use, and tags each result with
     * this page's path and the cell. Null cells are skipped.
     */
    public ArrayList<FindResult> findActionsWithValueId(Value state) {
        ArrayList<FindResult> result = new ArrayList<>();
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject to = getTouchObject(x, y);
                if (to != null) {
                    result.addAll(
                            Tools.findValueReferences(state, to.getActions(), 1, this.path, x, y));
                    result.addAll(
                            Tools.findValueReferences(state, to.getEvents(), 1, this.path, x, y));
                }
            }
        }
        return result;
    }

    /**
     * True at the first cell in the full grid whose button uses the value; null cells are skipped.
     */
    public boolean isValueIdInUse(Value value) {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                if (touchObject != null && touchObject.usesValue(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Collection<? extends FindResult> findActionsWithFlowId(FlowTemplate flow) {
        ArrayList<FindResult> result = new ArrayList<>();
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject to = getTouchObject(x, y);
                if (to != null) {
                    result.addAll(Tools
                            .findFlowReferences(flow, to.getActions(), 1, this.path, x, y));
                    result.addAll(
                            Tools.findFlowReferences(flow, to.getEvents(), 1, this.path, x, y));
                }
            }
        }
        return result;
    }

    /**
     * Places a new button built from the template JSON at location, asking first if the cell is
     * not empty; declining returns false and changes nothing. The new button gets a fresh id
     * through recreateId. handleDifference against an empty TouchObject then pushes it to the
     * local view (null connection) and to each mobile connection, and reInitAutomaticSystems posts
     * its event registrations.
     */
    public boolean addButtonFromTemplate(JSONObject template, GridLocation location) {
        TouchObject obj = this.getTouchObject(location);
        if (obj != null && !obj.isEmpty()) {
            // overwrite warning
            TPAlertYesNo a =
                    new TPAlertYesNo(Messages.getString("PremadeControls.msg_overwrite_existing_button"));
            if (a.showAndWaitForResult()) {
                // overwrite!
                TouchObject newTouchObject = TouchObject.fromJson(template);
                newTouchObject.recreateId(); // Assign a new ID
                buttonCollection[location.x][location.y] = newTouchObject;
                buttonCollection[location.x][location.y].handleDifference(location.x, location.y, new TouchObject(), this, null);
                for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
                    buttonCollection[location.x][location.y].handleDifference(location.x, location.y, new TouchObject(), this, connection);
                }

                this.reInitAutomaticSystems();
                return true;
            } else {
                return false;
            }
        }

        // Empty cell: the same steps as the overwrite branch, without asking.
        TouchObject newTouchObject = TouchObject.fromJson(template);
        newTouchObject.recreateId();
        buttonCollection[location.x][location.y] = newTouchObject;
        buttonCollection[location.x][location.y].handleDifference(location.x, location.y, new TouchObject(), this,null);
        for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
            buttonCollection[location.x][location.y].handleDifference(location.x, location.y, new TouchObject(), this, connection);
        }

        this.reInitAutomaticSystems();
        return true;
    }

    /**
     * Hands the trigger to every non-null cell of the full grid, together with this page and the
     * cell's own position.
     */
    public void triggerEvent(BaseEventMsg trigger, LocalStates localStates, MobileConnection connection) {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject to = getTouchObject(x, y);
                if (to != null) {
                    to.triggerEvent(trigger, this, x, y, localStates, connection);
                }
            }
        }
    }

    /**
     * Single-cell form of triggerEvent. A null cell is ignored.
     */
    public void triggerEvent(BaseEventMsg trigger, LocalStates localStates, MobileConnection connection, GridLocation loc) {
        TouchObject to = getTouchObject(loc.x, loc.y);
        if (to != null) {
            to.triggerEvent(trigger, this, loc.x, loc.y, localStates, connection);
        }
    }

    /**
     * Gathers values from the actions and events of the buttons in use through
     * ExportTools.addValues.
     */
    public ArrayList<Value> getConnectedValues() {
        ArrayList<Value> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                ExportTools.addValues(result, touchObject.getActions(), false);
                ExportTools.addValues(result, touchObject.getEvents(), false);
            }
        }
        return result;
    }

    /**
     * Collects the flows run by the buttons in use, then keeps adding the flows run by flows
     * already in the list until a round adds nothing. newSize starts at 0, so at least one
     * expansion round runs whenever the first pass found a flow. With 3 initial flows, round one
     * may grow the list to 4, and round two, finding nothing new, ends the loop.
     */
    public ArrayList<FlowTemplate> getConnectedFlowsUniqueOnlyList() {
        ArrayList<FlowTemplate> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                addUniqueFlowsToList(result, getFlowsFromActionList(touchObject.getActions()));
                addUniqueFlowsToList(result, getFlowsFromActionList(touchObject.getEvents()));
            }
        }
        int oldSize = result.size();
        int newSize = 0;
        while (newSize != oldSize) {
            oldSize = newSize;
            ArrayList<FlowTemplate> newThisRound = new ArrayList<>();
            Iterator<FlowTemplate> it = result.iterator();
            while (it.hasNext()) {
                FlowTemplate flow = it.next();
                addUniqueFlowsToList(newThisRound, getFlowsFromActionList(flow.getFlow()));
            }
            addUniqueFlowsToList(result, newThisRound);
            newSize = result.size();
        }
        return result;
    }

    /**
     * Uniqueness is decided by list.contains, so equality follows FlowTemplate.equals.
     */
    private void addUniqueFlowsToList(ArrayList<FlowTemplate> list, ArrayList<FlowTemplate> newFlows) {
        for (FlowTemplate ft : newFlows) {
            if (!list.contains(ft)) {
                list.add(ft);
            }
        }
    }

    /**
     * Resolves each flow id through TemplateManager. Ids with no flow are dropped, and each flow
     * appears once in the result.
     */
    private ArrayList<FlowTemplate> getFlowsFromActionList(ArrayList<BaseAction> actions) {
        ArrayList<FlowTemplate> result = new ArrayList<>();
        for (BaseAction action : actions) {
            if (action instanceof ExecuteFlowTemplateAction) {
                FlowTemplate flow =
                        TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
                if (flow != null) {
                    if (!result.contains(flow)) {
                        result.add(flow);
                    }
                }
            }
        }
        return result;
    }

    /**
     * This and the next three methods collect external files from the actions and events of the
     * buttons in use, each through its own ExportTools helper.
     */
    public ArrayList<File> getConnectedExternalImages() {
        ArrayList<File> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                ExportTools.addExternalImages(result, touchObject.getActions());
                ExportTools.addExternalImages(result, touchObject.getEvents());
            }
        }
        return result;
    }

    public ArrayList<File> getConnectedExternalAudio() {
        ArrayList<File> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                ExportTools.addExternalAudio(result, touchObject.getActions());
                ExportTools.addExternalAudio(result, touchObject.getEvents());
            }
        }
        return result;
    }

    public ArrayList<File> getConnectedExternalText() {
        ArrayList<File> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                ExportTools.addExternalTexts(result, touchObject.getActions());
                ExportTools.addExternalTexts(result, touchObject.getEvents());
            }
        }
        return result;
    }

    public ArrayList<File> getConnectedExternalScripts() {
        ArrayList<File> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                ExportTools.addExternalScripts(result, touchObject.getActions());
                ExportTools.addExternalScripts(result, touchObject.getEvents());
            }
        }
        return result;
    }

    /**
     * Gathers the image files of the buttons in use without duplicates, comparing absolute paths
     * ignoring case, then adds the background image when that path is a file. The background is
     * appended without the duplicate check.
     */
    public ArrayList<File> getImageFiles() {
        ArrayList<File> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                ArrayList<File> tmp = new ArrayList<>();
                tmp = touchObject.getImageFiles();
                for (File newF : tmp) {
                    // Check if the image is already added to the result list.
                    if (!containsFile(newF, result)) {
                        result.add(newF);
                    }
                }
            }
        }
        File bgImage = new File(getImagePath());
        if (bgImage.isFile()) {
            result.add(bgImage);
        }
        return result;
    }

    private boolean containsFile(File file, ArrayList<File> files) {
        for (File f : files) {
            if (f.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the whole grid. Objects.equals also lets a null id match a button whose id is null.
     */
    public boolean isControlIdInUse(String id) {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                if (touchObject != null && Objects.equals(touchObject.getId(), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only LogicSetOtherButtonState actions are retargeted, and only in the action lists, not the
     * events. Ids match ignoring case, and the page is saved once if any changed.
     */
    public void updateReferencesToButtonId(String oldId, String newId) {
        boolean isUpdated = false;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                for(BaseAction action : touchObject.getActions()) {
                    if(action instanceof LogicSetOtherButtonState) {
                        LogicSetOtherButtonState otherButtonState = (LogicSetOtherButtonState)action;
                        if(otherButtonState.getButtonId().equalsIgnoreCase(oldId)) {
                            isUpdated = true;
                            otherButtonState.setButtonId(newId);
                        }
                    }
                }
            }
        }

        if (isUpdated) {
            save();
        }
    }

    /**
     * Scene names are updated in both actions and events by ActionTools, and the page is saved
     * once if any call reported a change.
     */
    public void updateObsSceneNames(String oldName, String newName) {
        boolean isUpdated = false;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                for(BaseAction action : touchObject.getActions()) {
                    if(ActionTools.updateObsSceneNamesInAction(action, oldName, newName)) {
                        isUpdated = true;
                    }
                }
                for(BaseAction action : touchObject.getEvents()) {
                    if(ActionTools.updateObsSceneNamesInAction(action, oldName, newName)) {
                        isUpdated = true;
                    }
                }
            }
        }

        if (isUpdated) {
            save();
        }
    }

    /**
     * Asks every cell of the full grid to remove its images, passing the page path, then deletes
     * the background file from the icons directory if it exists.
     */
    public void removeAllIcons() {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                touchObject.safeRemoveImages(getPath());
            }
        }
        File imageFile = new File(Api.getIconsDir() + File.separator + getBackgroundName());
        if (imageFile.exists()) {
            imageFile.delete();
        }
    }

    /**
     * Shows a confirm prompt and then a name dialog filled with the current file name; a path
     * ending in Lights.tml gives 'Lights', and '(main).tml' gives 'MainPage'. Blank names and
     * names containing '(main)' are rejected with a popup. The rename runs on a new thread behind
     * a busy screen, and every branch hides that screen through Platform.runLater, because UI
     * calls must run on the JavaFX thread.
     */
    public void askToRename(String pagePath, StringResultListener listener) {
        int loc = pagePath.lastIndexOf(File.separator);
        String cleanName = pagePath.substring(loc).replace(File.separator, "")
                                   .replace("(main).tml", "MainPage").replace(".tml", "");
        if (MessageUtil
                .showYesNoMessage(Messages.getString("MainFrame.Message_sure_to_rename_this_page"))) {
            TextInputDialog nameQuestion = new TextInputDialog(cleanName);
            nameQuestion.setContentText(Messages.getString("MainFrame.Message_state_new_name_of_page"));
            nameQuestion.initStyle(StageStyle.UNDECORATED);
            nameQuestion.setHeaderText(Messages.getString("MainFrame.Message_Input_specify_name_for_page"));
            nameQuestion.getDialogPane().getStylesheets().add(
                    "dialogs.css");
            nameQuestion.getDialogPane().setPrefWidth(500);
            nameQuestion.getDialogPane().setMinWidth(500);
            nameQuestion.getDialogPane().setMaxWidth(500);

            // Make sure no invalid characters can be typed
            nameQuestion.getEditor().addEventFilter(KeyEvent.KEY_TYPED, event -> {
                char inputChar = event.getCharacter().charAt(0);
                String restrictedChars = "<>:\"/\\|?*";
                if (restrictedChars.contains(String.valueOf(inputChar))) {
                    event.consume();
                }
            });

            // Set the icon
            Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
            stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

            Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
            stage.setX(pos.x);
            stage.setY(pos.y);

            final Optional<String> result = nameQuestion.showAndWait();
            result.ifPresent(name -> {
                if (name.trim().isEmpty()) {
                    // No blank names for pages.
                    TpPopup.createErrorMessageAndShow(MainStage.ref,
                            Messages.getString("MainFrame.Message_could_not_rename_page_name_is_empty"));
                } else if (name.contains("(main)")) {
                    TpPopup.createErrorMessageAndShow(MainStage.ref,
                            Messages.getString("MainFrame.Message_rename_page_name_cannot_contain_main"));
                } else {
                    PubSub.get().post(new ShowBusyScreenMsg("Renaming Page and references..."));

                    Thread t = new Thread(() -> {
                        // newPath is pagePath with its last segment replaced by the chosen name.
                        // Both files are resolved against the pages directory for the rename.
                        String newPath = pagePath.substring(0, loc) + File.separator + name + ".tml";
                        File newPage = new File(Api.getPagesDir() + newPath);
                        File oldPageFile = new File(Api.getPagesDir() + pagePath);

                        boolean isSame = name.equals(cleanName);
                        boolean isSameButDifferentCaps = name.equalsIgnoreCase(cleanName);
                        //check if locations are the same but names are different casing
                        if ((!isSame && isSameButDifferentCaps) || !newPage.exists()) {
                            boolean succeeded = oldPageFile.renameTo(newPage);
                            if (succeeded) {
                                // Now update the name in the file to be safe all around.
                                TemplatePage tmpPage = new TemplatePage();
                                // The renamed file is loaded into a separate page so its stored
                                // title and path can be updated and saved; a resultVal of 1 is
                                // SUCCESS.
                                int resultVal = tmpPage.loadFromFile(newPage.getPath());
                                if (resultVal == 1) {
                                    tmpPage.setTitle(name);
                                    tmpPage.setPath(newPath);
                                    tmpPage.save();
                                }

                                // Make sure all links are updated.
                                PageManager.get().changePagePathReference(pagePath, newPath);
                                MultiConnectionManager.get().renameFreePage(pagePath, newPath);
                                // Force reload of page structure.
                                PageManager.get().load();
                                Platform.runLater(() -> {
                                    listener.onResult(newPath);
                                    PubSub.get().post(new HideBusyScreenMsg());
                                });
                            } else {
                                Platform.runLater(() -> {
                                    TpPopup.createErrorMessageAndShow(MainStage.ref,
                                            Messages.getString("MainFrame.Message_renaming_file_failed"));
                                    PubSub.get().post(new HideBusyScreenMsg());
                                });
                            }
                        } else {
                            Platform.runLater(() -> {
                                TpPopup.createErrorMessageAndShow(MainStage.ref,
                                        Messages.getString("MainFrame.Message_could_not_rename_page_name_already_exists"));
                                PubSub.get().post(new HideBusyScreenMsg());
                            });
                        }
                    });
                    t.start();
                }
            });
        }
    }


}
