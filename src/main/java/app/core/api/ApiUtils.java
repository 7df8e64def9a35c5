/*
 * Packages a page and the files it refers to into a zip archive, unpacks such an archive back into
 * the base directory, lists saved page files, and registers the built-in date, time and system
 * dynamic variables. Export rebuilds the page from JSON and writes it to a temporary file. It then
 * streams that file into the archive, followed by the button icons, the images named by actions
 * and events, the background, and a states.json holding every custom state the page touches.
 * Import walks the archive entries once, writing files and recording old-to-new mappings for
 * renamed icons, states, flows and external files. After the stream is closed it rewrites the page
 * file, reloads pages through PageManager, and applies the remaining mappings to the loaded page
 * and the imported flows. loadDynamicVars builds formatters that replace a code in text with a
 * value computed at call time, and hands them to DynamicVarManager under the keys datetime and
 * system.
 */
package app.core.api;

import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetValueAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.MainJavaFXApp;
import app.core.api.actions.BaseAction;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.objects.ExportSummary;
import app.core.objects.ImportPageSummary;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.FileUtil;
import app.utils.OSUtils;
import app.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and keeps no fields, so every mapping used during an import lives in
 * local variables of importPageV2 and nothing carries over between calls.
 */
public class ApiUtils {

    /**
     * Returns the same names as getPagesList, in the same order, as an array; an empty or
     * unreadable pages directory gives a zero-length array rather than null.
     */
    public static final String[] getPagesArray() {

        ArrayList<String> pages = getPagesList();

        String[] pagesArray = new String[pages.size()];
        // Because the array is pre-sized to the list size, toArray fills and returns this same
        // array instead of allocating a new one.
        return pages.toArray(pagesArray);
    }

    /**
     * Scans the pages directory without descending into subfolders and returns each regular file
     * name with ".tml" removed, so "Home.tml" becomes "Home". Any non-directory entry is kept
     * unless its name contains null.tml, DS_Store or Choose Page..., so a file without the .tml
     * extension is listed under its full name. The order is whatever listFiles returns.
     */
    public static final ArrayList<String> getPagesList() {

        ArrayList<String> pages = new ArrayList<>();

        File file = new File(Api.getPagesDir());
        File[] templates = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; both branches
        // return the list, which is empty in that case.
        if (templates != null) {
            for (File templatePath : templates) {
                if (!templatePath.isDirectory()) {
                    String filename = templatePath.getName();
                    // replace removes every occurrence of ".tml" and not just a trailing one, so a
                    // file named "a.tml.tml" is listed as "a".
                    if (filename != null && !filename.contains("null.tml") && !filename.contains("DS_Store") && !filename.contains("Choose Page...")) {
                        pages.add(filename.replace(".tml", ""));
                    }
                }
            }
            return pages;
        } else {
            return pages;
        }



    }

    /**
     * Writes "<newPagename>.tpz" into the export directory and returns a summary that points at
     * it. The page is rebuilt from pageData and retitled first, so both the temporary page file
     * and its archive entry carry the new name. Errors while opening the output file or writing
     * the states entry propagate as IOException. A missing or unreadable single file is only
     * logged by addFileToZip, and export carries on without it.
     */
    public static final ExportSummary exportPage(JSONObject pageData, String newPagename) throws IOException {

        ExportSummary summary = new ExportSummary(true);
        // Collects, without duplicates and in order of first reference, each custom state that any
        // button's actions or events point to; it becomes the content of states.json.
        ArrayList<Value> states = new ArrayList<>();

        TemplatePage currentPage = new TemplatePage();
        currentPage.fromJson(pageData.toString(),false);
        currentPage.setTitle(newPagename);

        // The page is serialised to a temporary file so it can be streamed into the zip like any
        // other file. That file and its folder are removed only after the page entry has been
        // written from it.
        File tempFileLocation = currentPage.saveTemporaryVersion();
        String exportFilePath = Api.getExportDir() + File.separator + newPagename + ".tpz";
        // FileOutputStream replaces any earlier export with the same page name rather than
        // failing.
        FileOutputStream fout = new FileOutputStream(exportFilePath);
        ZipOutputStream zout = new ZipOutputStream(fout);
        try {

        // add main page file
        String pathCurrentPageFile = tempFileLocation.getAbsolutePath();
        // Entry names are built with File.separator, so the folder separator stored in the archive
        // is that of the system doing the export.
        addFileToZip(zout, pathCurrentPageFile, "pages" + File.separator + newPagename + ".tml");

        // Every grid cell is visited, columns outer and rows inner; getTouchObject's result is
        // dereferenced without a null check, so a null cell would throw here.
        for (int x = 0; x < currentPage.getColumns(); x++) {
            for (int y = 0; y < currentPage.getRows(); y++) {

                TouchObject touchObject = currentPage.getTouchObject(x, y);

                // The button's own icon is read from its image path and stored under icons with
                // its image name; a button with a null or empty name adds no icon entry.
                if (touchObject.getImageName() != null && !touchObject.getImageName().isEmpty()) {
                    addFileToZip(zout, touchObject.getImagePath(), "icons" + File.separator + touchObject.getImageName());
                }

                // Actions and events are both scanned twice, once for image files and once for
                // state references, because both lists hold BaseAction objects handled by the same
                // helpers.
                addImagesToZip(zout, touchObject.getActions(), summary);
                addStates(states, touchObject.getActions());
                addImagesToZip(zout, touchObject.getEvents(), summary);
                addStates(states, touchObject.getEvents());

                // The hold visual action sits outside the action and event lists, so its icon is
                // added here using the same hasChange(2) test and icons-directory lookup that
                // addImagesToZip uses.
                if (touchObject.getHoldChangeVisualAction() instanceof ChangeButtonVisualsAction) {
                    ChangeButtonVisualsAction changeAction = (ChangeButtonVisualsAction)touchObject.getHoldChangeVisualAction();
                    if (changeAction.hasChange(2)) {
                        addFileToZip(zout, Api.getIconsDir() + File.separator + changeAction.getFilename(), "icons" + File.separator + changeAction.getFilename());
                    }
                }
            }
        }

        // check if there is a background image and add it if so
        if (currentPage.getBackgroundName() != null && !currentPage.getBackgroundName().trim().isEmpty()) {
            // If the background shares a file name with an icon already packed, the second
            // addFileToZip call hits a duplicate entry, which is logged and skipped, so the
            // archive still holds one copy.
            addFileToZip(zout, Api.getIconsDir() + File.separator + currentPage.getBackgroundName(), "icons" + File.separator +  currentPage.getBackgroundName());
        }

        // The temporary page file is deleted first because File.delete on a directory only
        // succeeds when the directory is empty.
        FileUtil.removeFile(tempFileLocation);
        File tempParent = new File(tempFileLocation.getParent());
        tempParent.delete();


        // add current custom states as an own file as reference
        JSONObject statesObject = new JSONObject();
        JSONArray array = new JSONArray();
        for (Value state : states) {
            array.put(state.getJson().toString());
        }
        statesObject.put("states", array);

        // states.json is written only when at least one referenced state was found; an archive
        // without it simply has no such entry for the importer to process.
        if (states.size() > 0) {
            ZipEntry zipEntry = new ZipEntry("states.json");
            zout.putNextEntry(zipEntry);
            zout.write(statesObject.toString().getBytes(StandardCharsets.UTF_8));
            zout.closeEntry();
        }


        // Closing the ZipOutputStream writes the zip central directory and also closes the
        // underlying file stream; until then the file on disk is not a readable archive.
        } finally {
            zout.close();
        }

        summary.setExportedFile(new File(exportFilePath));
        return summary;

    }

    /**
     * Appends to states each Value that one of the listed action or event types names by id,
     * looking it up in ValueManager. Ids with no matching value are ignored, and the contains
     * check keeps each state once in order of first reference. Action types not listed add
     * nothing.
     */
    private static void addStates(ArrayList<Value> states, ArrayList<BaseAction> actions) {
        for (BaseAction action : actions) {

            if (action instanceof LogicIfAction) {
                LogicIfAction ifAction = (LogicIfAction) action;
                // The if action exposes its state through getStateId, while the set, increment,
                // randomize and file actions use getId; each branch must call the accessor of its
                // own type.
                Value state = ValueManager.get().getValueById(ifAction.getStateId());
                if (state != null && !states.contains(state)) {
                    states.add(state);
                }
            } else if (action instanceof LogicExtendedIfAction) {
                LogicExtendedIfAction extendedAction = (LogicExtendedIfAction) action;
            } else if (action instanceof LogicSetValueAction) {
                LogicSetValueAction setValueAction = (LogicSetValueAction)action;
                Value state = ValueManager.get().getValueById(setValueAction.getId());
                if (state != null && !states.contains(state)) {
                    states.add(state);
                }
            } else if (action instanceof LogicIncrementCustomState) {
                LogicIncrementCustomState incrementAction = (LogicIncrementCustomState)action;
                Value state = ValueManager.get().getValueById(incrementAction.getId());
                if (state != null && !states.contains(state)) {
                    states.add(state);
                }
            } else if (action instanceof LogicRandomizeCustomState) {
                LogicRandomizeCustomState randomizeAction = (LogicRandomizeCustomState) action;
                Value state = ValueManager.get().getValueById(randomizeAction.getId());
                if (state != null && !states.contains(state)) {
                    states.add(state);
                }
            } else if (action instanceof OnStateAwarenessChangedEvent) {
                OnStateAwarenessChangedEvent awarenessEvent = (OnStateAwarenessChangedEvent) action;
                Value state = ValueManager.get().getValueById(awarenessEvent.getStateId());
                if (state != null && !states.contains(state)) {
                    states.add(state);
                }
            } else if (action instanceof FileContentsToStateAction) {
                FileContentsToStateAction fileAction = (FileContentsToStateAction) action;
                Value state = ValueManager.get().getValueById(fileAction.getId());
                if (state != null && !states.contains(state)) {
                    states.add(state);
                }
            }


        }
    }

    /**
     * Adds image files that actions reference. Visual-change icons are taken from the icons
     * directory by file name, and only when hasChange(2) holds. Clipboard images are read from the
     * full path stored in the action and packed under misc by their bare file name. The summary
     * flag is set for any non-empty clipboard path, even when the file itself is missing and
     * addFileToZip skips it.
     */
    private static void addImagesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions, ExportSummary summary) throws IOException {
        for (BaseAction action : actions) {

            if (action instanceof ChangeButtonVisualsAction) {
                ChangeButtonVisualsAction changeAction = (ChangeButtonVisualsAction) action;
                if (changeAction.hasChange(2)) {
                    addFileToZip(zout, Api.getIconsDir() + File.separator + changeAction.getFilename(), "icons" + File.separator + changeAction.getFilename());
                }
            } else if (action instanceof CopyImageToClipboardAction) {
                CopyImageToClipboardAction copyAction = (CopyImageToClipboardAction) action;

                if (copyAction.getImagePath() != null && !copyAction.getImagePath().isEmpty()) {
                   File target = new File(copyAction.getImagePath());
                   // Only the file name is kept in the entry, so two clipboard images with the
                   // same name in different folders map to the same entry; the second is logged as
                   // a duplicate and not packed.
                   addFileToZip(zout, copyAction.getImagePath(), "misc" + File.separator + target.getName());
                   summary.setHasExportedClipboardImages(true);
                }
            }
        }
    }

    /**
     * Copies the file at origin into a new entry named destination. A missing origin returns
     * quietly and adds no entry. Every IOException raised inside is caught and logged, so export
     * continues with the remaining files and the declared IOException never leaves this method.
     */
    public static void addFileToZip(ZipOutputStream zos, String origin, String destination) throws IOException {
        try {
            File fileOrigin = new File(origin);
            if (!fileOrigin.exists()) {
                return;
            }

            FileInputStream fis = new FileInputStream(fileOrigin);
            try {
            ZipEntry zipEntry = new ZipEntry(destination);
            zos.putNextEntry(zipEntry);

            // The file is copied through a 1 KB buffer; read returns -1 at end of file, which ends
            // the loop after the last partial chunk has been written.
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }

            zos.closeEntry();

            bytes = new byte[]{};
            } finally {
                fis.close();
            }
            // Each packed file is followed by a 10 ms pause; it comes after the entry and input
            // stream are closed, so an interruption cut short only the pause, not the copy.
            Thread.sleep(10);

        } catch(IOException e) {
            if (e instanceof FileNotFoundException) {
                Logger.get().logError("Page Export", "Adding file to page export failed because the file does not exist or cannot access the file..." + origin);
            } else if (e instanceof ZipException) {
                // ZipOutputStream signals a repeated entry name with a ZipException whose message
                // contains "duplicate", and only that text tells this harmless case apart from a
                // real packing error.
                if (e.getMessage().contains("duplicate")) {
                    Logger.get().log("Page Export", "Duplicate reference of file, will not be added a second time..." + origin);
                } else {
                    Logger.get().logError("Page Export", "Packing error for " + origin + " - " + e.getMessage());
                }
            } else {
                Logger.get().logError("Page Export", "Adding file to page export failed: " + e.getMessage());
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Unpacks a page archive into the base directory and returns the summary with a result code.
     * The code is 2 when reading or writing entries fails, 1 when the page file cannot be
     * rewritten or the page is not found after reloading, 99 when the page was renamed to avoid an
     * existing file, and 0 otherwise. The flags decide whether states.json and flows.json are
     * applied and which kinds of misc files get reference mappings. Work happens in three phases:
     * extract entries, rewrite icon names in the page file, then reload and rewrite state, flow
     * and external references.
     */
    public static ImportPageSummary importPageV2(File fileToImport,
                                                 boolean shouldImportStatesAsWell,
                                                 boolean shouldImportFlows,
                                                 boolean shouldImportExternalImages,
                                                 boolean shouldImportExternalAudio,
                                                 boolean shouldImportExternalTextFiles) {

        ImportPageSummary summary = new ImportPageSummary();

        // Starts at 1 and grows by one per rename attempt of the page file, so any value above 1
        // at the end means the page was saved under a new name.
        int renameCounter = 1;
        // One buffer serves every entry read, for states.json and flows.json as well as plain
        // files.
        byte[] buffer = new byte[1024];
        File baseDir = new File(Api.getBaseDir());
        // Ends up holding the path of the last entry whose path contains ".tml", updated again if
        // that page is renamed; every later phase reads and reloads the page from this path.
        String pageFilepath = "";
        HashMap<String, String> newImageFilesMap = new HashMap<>(); // holds relationship to old filepath to new filepath
        HashMap<String, String> newStatesMap = new HashMap<>(); // holds relationship to old state id to new state id
        HashMap<String, String> newFlowNames = new HashMap<>(); // holds relationship to old flow name to new flow name
        // Maps the bare file name of an imported misc file to the absolute path recorded for it,
        // applied to page and flows after reload.
        HashMap<String, String> newExternals = new HashMap<>();
        ArrayList<FlowTemplate> addedFlows = new ArrayList<>(); // holds flows that have been properly imported
        HashMap<Integer, Integer> newFlowIds = new HashMap<>(); // holds old and new ids of flows if they have been changed

        try {

            FileInputStream fis = new FileInputStream(fileToImport);
            ZipInputStream zis = new ZipInputStream(fis);
            try {
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();
                // On macOS and Linux backslashes in entry names are turned into the local
                // separator so the file lands in the intended subfolder; on Windows the name is
                // used as stored.
                if (OSUtils.isMacOs() || OSUtils.isLinuxOs()) {
                    fileName = fileName.replace("\\",File.separator);
                }
                File newFile = new File(baseDir + File.separator + fileName);

                // skip entries that would be written outside the base directory
                if (!newFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }

                // Recorded before any rename, so if the page is renamed below this value is
                // overwritten with the new path.
                if (newFile.getAbsolutePath().contains(".tml")) {
                    pageFilepath = newFile.getAbsolutePath();
                }

                //create all non exists folders
                //else you will hit FileNotFoundException for compressed folder
                new File(newFile.getParent()).mkdirs();

                // Flags the summary when an entry name contains the misc folder, regardless of
                // whether any misc file type is mapped later.
                if (fileName.contains("misc" + File.separator)) {
                    summary.setHasMiscImages(true);
                }

                // The whole entry is read into memory, and each array element, a JSON string, is
                // parsed into a Value and passed to importCustomState. The id is read again after
                // the import, so when the result is 2 the map pairs the archive id with whatever
                // id the value carries now. Other results add no mapping, and the page keeps the
                // original id.
                if (fileName.contains("states.json")) {

                    if (shouldImportStatesAsWell) {

                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        int len;
                        // On a ZipInputStream, read returns -1 at the end of the current entry, so
                        // this loop stops at the entry boundary and never runs into the next file.
                        while ((len = zis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }

                        String content = out.toString("UTF-8");
                        System.out.println(content);
                        if (content != null) {

                            JSONObject newStates = new JSONObject(content);
                            JSONArray states = newStates.getJSONArray("states");

                            for (int i = 0; i < states.length(); i++) {
                                String newState = states.getString(i);
                                Value stateValue = Value.fromJsonString(newState);
                                String oldStateId = stateValue.getId();
                                int importResult = ValueManager.get().importCustomState(stateValue);
                                if (importResult == 2) {
                                    newStatesMap.put(oldStateId, stateValue.getId());
                                }
                            }
                        }

                        // The summary is marked whenever states are imported, even if the states
                        // array turned out to be empty.
                        summary.setRequiresPro();
                    }

                } else if (fileName.contains("flows.json")) {

                    // Each flow in flows.json is parsed, given a new id and handed to
                    // TemplateManager. Every flow is added to addedFlows whatever importFlow
                    // returns, so later reference rewrites reach all of them.
                    if (shouldImportFlows) {

                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }

                        String content = out.toString("UTF-8");
                        if (content != null) {

                            JSONObject newFlows = new JSONObject(content);
                            JSONArray flows = newFlows.getJSONArray("flows");

                            for (int i = 0; i < flows.length(); i++) {
                                String flowJsonString = flows.getString(i);
                                JSONObject flowJson = new JSONObject(flowJsonString);
                                FlowTemplate flowTemplate = FlowTemplate.createFromJson(flowJson);
                                int oldId = flowTemplate.getId();
                                // Every imported flow gets a fresh random id in the range 0 to
                                // 99998. The old-to-new pair, for example 42 to 7310, is kept so
                                // page and flow references can be switched after reloading.
                                Random rnd = new Random();
                                int id = rnd.nextInt(99999);
                                flowTemplate.setId(id);
                                newFlowIds.put(oldId, id);
                                System.out.println("Flow " + flowTemplate.getName() + " from id " + oldId + " to " + id);

                                String oldName = flowTemplate.getName();
                                // The name is read before importFlow and again afterwards; when
                                // the result is 2 the pair is stored so references to the old name
                                // can be switched later.
                                int importResult = TemplateManager.get().importFlow(flowTemplate);

                                if (importResult == 2) {
                                    newFlowNames.put(oldName, flowTemplate.getName());
                                }

                                addedFlows.add(flowTemplate);
                            }
                        }
                    }



                } else {


                    // The lowercased path is used only for the extension and folder tests; newFile
                    // itself keeps the original case when written.
                    String filePath = newFile.getAbsolutePath().toLowerCase();
                    boolean processFile = true;

                    // A page entry that would overwrite an existing file is renamed before
                    // writing.
                    if (filePath.contains(".tml")) {

                        // first check if page already exists
                        while (newFile.getAbsolutePath().contains(".tml") && newFile.exists()) {
                            newFile = new File(baseDir + File.separator + fileName.replace(".tml", renameCounter + ".tml"));
                            pageFilepath = newFile.getAbsolutePath();
                            renameCounter++;
                        }

                        // The title is the final file name without ".tml". The path is the
                        // absolute path with the pages directory prefix removed, leaving the part
                        // relative to it.
                        summary.setTitle(newFile.getName().replace(".tml", ""));
                        summary.setPath(newFile.getAbsolutePath().replace(Api.getPagesDir(), ""));

                    } else if (filePath.contains("misc" + File.separator)) {

                        // Text files are mapped under their original name only when text files are
                        // to be imported. makeUniqueFile receives the allowed extensions and
                        // returns a free name when the file exists; that path is what the map
                        // records and what the entry is written to.
                        if (filePath.contains(".txt") || filePath.contains(".rtf")) {

                            if (shouldImportExternalTextFiles) {
                                String oldFilename = newFile.getName();
                                newFile = Tools.makeUniqueFile(newFile, ".txt", ".rtf");
                                newExternals.put(oldFilename, newFile.getAbsolutePath());
                            }

                        } else if (filePath.contains(".mp3") || filePath.contains(".wav")) {

                            // Audio files follow the same pattern as text files and are keyed by
                            // their original name for the later external-reference rewrite.
                            if (shouldImportExternalAudio) {
                                String oldFilename = newFile.getName();
                                newFile = Tools.makeUniqueFile(newFile, ".mp3", ".wav");
                                newExternals.put(oldFilename, newFile.getAbsolutePath());
                            }

                        } else {
                            // Images in misc are mapped only when external images are to be
                            // imported; misc files of other types get no mapping.
                            if ((filePath.contains(".png") || filePath.contains(".jpg") || filePath.contains(".gif")) && shouldImportExternalImages) {
                                String oldFilename = newFile.getName();
                                newFile = Tools.makeUniqueFile(newFile, ".png", ".jpg", ".gif");
                                newExternals.put(oldFilename, newFile.getAbsolutePath());
                            }
                        }

                    } else {

                        // An icon whose name already exists is written under a new name made from
                        // the current time in milliseconds. The extension defaults to .png and
                        // becomes .jpg or .gif when the entry name contains it, .gif winning if
                        // both appear. An existing icons\a.jpg is therefore saved as
                        // icons/<millis>.jpg, and "a.jpg" to "<millis>.jpg" is recorded for the
                        // page text rewrite.
                        if (newFile.exists()) {

                            String extension = ".png";
                            if (fileName.contains(".jpg")) {
                                extension = ".jpg";
                            }
                            if (fileName.contains(".gif")) {
                                extension = ".gif";
                            }

                            String newFilename = "icons" + File.separator + new Date().getTime() + extension;
                            newFile = new File(baseDir + File.separator + newFilename);
                            // The icons prefix is stripped from both sides so the page text
                            // rewrite swaps bare file names, which is how icons are referenced in
                            // the page file.
                            newImageFilesMap.put(fileName.replace("icons" + File.separator,""), newFilename.replace("icons" + File.separator,""));
                        }
                    }

                    if (processFile) {
                        // Every branch that reaches here writes the entry bytes to newFile,
                        // replacing any file already at that path.
                        FileOutputStream fos = new FileOutputStream(newFile);
                        try {

                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }

                        } finally {
                            fos.close();
                        }
                    }
                }
                // Closing the current entry skips any unread bytes, so entries whose content was
                // not fully read still leave the stream positioned at the next one; each entry is
                // then followed by a 10 ms pause.
                zis.closeEntry();
                ze = zis.getNextEntry();
                //noinspection BusyWait
                Thread.sleep(10);
            }
            zis.closeEntry();
            } finally {
                zis.close();
                fis.close();
            }



        } catch (IOException e) {
            // Any IOException during extraction ends the import with code 2; files already written
            // by earlier entries stay on disk and no references are rewritten.
            return summary.setResultCode(2);
        } catch (InterruptedException ignored) {
        } finally {
            buffer = new byte[]{};
        }

        try {

            // Icon renames are applied as plain text replacement over the whole page file, so
            // "a.jpg" becomes "<millis>.jpg" wherever it appears. Entries are removed from the map
            // as they are applied.
            if (newImageFilesMap.size() > 0) {
                String pageContent = FileUtil.readFile(pageFilepath, Charset.defaultCharset());
                Iterator it = newImageFilesMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,String> pair = (Map.Entry) it.next();
                    pageContent = pageContent.replace(pair.getKey(), pair.getValue());
                    it.remove();
                }
                try {
                    // Reading uses the default charset and getBytes also encodes with the default
                    // charset, so the rewritten file keeps the same encoding it was read with.
                    Files.write(Paths.get(pageFilepath), pageContent.getBytes(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
                } catch (IOException e) {
                    return summary.setResultCode(1);
                }
            }

        } catch (IOException e) {
            return summary.setResultCode(1);
        }

        // Pages are reloaded so the page just written, and any renamed copy, can be looked up by
        // its file; a page that cannot be found ends the import with code 1.
        PageManager.get().load();

        TemplatePage page = PageManager.get().getPage(new File(pageFilepath));
        if (page == null) {
            return summary.setResultCode(1);
        }

        // These summary flags come from the loaded page itself, so they reflect its content
        // whichever import flags were passed.
        if (page.requiresPro()) {
            summary.setRequiresPro();
        }
        if (page.requiresGraphicUpgrade(201)) {
            summary.addRequiresGraphicsUpgrade(201);
        }
        if (page.requiresGraphicUpgrade(101)) {
            summary.addRequiresGraphicsUpgrade(101);
        }
        if (page.requiresGraphicUpgrade(501)) {
            summary.addRequiresGraphicsUpgrade(501);
        }

        // check for missing plugins
        summary.addPluginIds(page.getRequiredPlugins(false, null, null));

        // change references if states was imported as well
        if (shouldImportStatesAsWell) {
            // Each old state id is replaced with its new id in the loaded page and in every flow
            // collected from flows.json; map entries are removed once applied.
            if (newStatesMap.size() > 0) {
                Iterator it = newStatesMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,String> pair = (Map.Entry) it.next();
                    page.changeValueReferences(pair.getKey(), pair.getValue());
                    // no matter if flows are imported, have to change all references within the flows of the new states
                    for (FlowTemplate flow : addedFlows) {
                        flow.changeValueReferences(pair.getKey(), pair.getValue());
                    }
                    it.remove();
                }
            }
        }

        if (shouldImportFlows) {

            // if flows were imported properly, also change page and flows flow names
            if (newFlowNames.size() > 0) {
                Iterator it = newFlowNames.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,String> pair = (Map.Entry) it.next();
                    page.changeFlowReferences(pair.getKey(), pair.getValue());
                    for (FlowTemplate flow : addedFlows) {
                        flow.changeFlowReferences(pair.getKey(), pair.getValue());
                    }
                    it.remove();
                }
            }

            // also change page and flows flow ids
            Iterator it = newFlowIds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer,Integer> pair = (Map.Entry) it.next();
                page.changeFlowIds(pair.getKey(), pair.getValue());
                for (FlowTemplate flow : addedFlows) {
                    flow.changeFlowIds(pair.getKey(), pair.getValue());
                }
            }

        }

        // External references are rewritten whatever the flags are, but the map only contains
        // entries for file types whose import flag was set.
        Iterator it = newExternals.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,String> pair = (Map.Entry) it.next();
            String oldFileName = pair.getKey();
            String newFilePath = pair.getValue();
            page.changeExternalReferences(oldFileName, newFilePath);
            for (FlowTemplate flow : addedFlows) {
                flow.changeExternalReferences(oldFileName, newFilePath);
            }
            it.remove();
        }

        // TemplateManager.save persists the rewritten flows; pages are then reloaded once more
        // before the result code is chosen.
        TemplateManager.get().save();
        PageManager.get().load();

        // Only the page rename counter decides between 99 and 0; renamed icons, states or flows do
        // not change the code.
        if (renameCounter > 1) {
            return summary.setResultCode(99);
        } else {
            return summary.setResultCode(0);
        }

    }

    /**
     * Builds the date, time and system dynamic variables and registers them with
     * DynamicVarManager. The date and time subgroups and the custom date variable go under
     * "datetime", and each system variable goes individually under "system". Each formatter gets
     * the variable and a text, and returns the text with every occurrence of the variable's code
     * replaced by a value computed at that moment. If anything throws, the text is returned
     * unchanged. The outer group collects the custom variable and both subgroups but is not itself
     * registered here.
     */
    public static void loadDynamicVars() {

        DynamicGroup group = new DynamicGroup(Messages.getString("DateTime.cat_main"));

        // The code ends with an opening brace because the user writes a DateTimeFormatter pattern
        // inside braces right after it, so unlike the other variables the text to replace is not
        // the bare code.
        DynamicVar customData = new DynamicVar.Builder()
                .id("datetime_custom")
                .name(Messages.getString("DynamicText.date_time_custom_date"))
                .code("$DateTimeCustom{")
                .setFormatter((dynamicVar, text) -> {

                    try {

                        // Each pass formats one marker and searches again. For "At
                        // $DateTimeCustom{HH:mm} now", subText starts at the marker, the pattern
                        // between the first brace and the first closing brace is "HH:mm", and the
                        // whole marker is replaced with the current hour and minute. Because
                        // replace swaps every identical marker at once, repeated identical
                        // patterns take a single pass.
                        int beginIndex = text.indexOf("$DateTimeCustom{");

                        while (beginIndex > -1) {

                            String subText = text.substring(beginIndex);

                            int beginCustom = subText.indexOf("{") + 1;
                            // A marker without a closing brace gives -1 here, so substring throws
                            // and the catch returns the text with earlier markers already replaced
                            // and this one left as is.
                            int endCustom = subText.indexOf("}");

                            // This equals substring(beginCustom, endCustom): the pattern text
                            // between the braces.
                            String customString = subText.substring(beginCustom, beginCustom + (endCustom - beginCustom));
                            ZonedDateTime date = ZonedDateTime.now();
                            // An invalid pattern makes ofPattern throw IllegalArgumentException,
                            // which is logged below; markers replaced before it stay replaced in
                            // the returned text.
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(customString);

                            text = text.replace("$DateTimeCustom{" + customString + "}", date.format(formatter));

                            beginIndex = text.indexOf("$DateTimeCustom{");
                        }

                        return text;

                    } catch (Exception e) {
                        Logger.get().logError("DynamicText","Could not parse custom date: " + e.getMessage());
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        group.add(customData);

        DynamicGroup groupDates = new DynamicGroup(Messages.getString("Global.date"));

        // The date variables in this group format LocalDate.now() in the system default time zone
        // with a fixed pattern each time the text is formatted.
        DynamicVar dateNumbers = new DynamicVar.Builder()
                .id("datetime_date_numbers")
                .name(Messages.getString("DynamicText.date_time_numbers"))
                .code("$date_numeric")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                        // String.replace swaps every occurrence of the code, so a text using the
                        // same variable twice gets the date in both places.
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        groupDates.add(dateNumbers);

        DynamicVar dateRevNumbers = new DynamicVar.Builder()
                .id("datetime_revdate_numbers")
                .name(Messages.getString("DynamicText.date_time_numbers_reversed"))
                .code("$date_reversed_numeric")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // Same digits as the numeric date in reverse order: day, month, then
                        // four-digit year, separated by hyphens.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        groupDates.add(dateRevNumbers);

        DynamicVar dateUsNumbers = new DynamicVar.Builder()
                .id("datetime_us_date_numbers")
                .name(Messages.getString("DynamicText.date_time_numbers_us"))
                .code("$date_us_numeric")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // Month before day with slashes, as in MM/dd/yyyy.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        groupDates.add(dateUsNumbers);

        DynamicVar dateUsNumbers2 = new DynamicVar.Builder()
                .id("datetime_us_date_numbers2")
                .name(Messages.getString("DynamicText.date_time_numbers_us_reverse"))
                .code("$date_reverse_us_numeric")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        groupDates.add(dateUsNumbers2);

        DynamicVar datShort = new DynamicVar.Builder()
                .id("datetime_date_short")
                .name(Messages.getString("DynamicText.date_time_short"))
                .code("$date_short")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // With one to three E letters DateTimeFormatter prints the short day name,
                        // and MMM prints the short month name, both in the default locale.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E dd MMM yyyy");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        groupDates.add(datShort);

        DynamicVar dateLong = new DynamicVar.Builder()
                .id("datetime_date_long")
                .name(Messages.getString("DynamicText.date_time_long"))
                .code("$date_long")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // EE still gives the short day name, while MMMM gives the full month name,
                        // so only the month is written out in full.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EE dd MMMM yyyy");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        groupDates.add(dateLong);

        // Unlike the date variables above, this and the following single-value date variables do
        // not call excludeFromIfStatements.
        DynamicVar dayofweek = new DynamicVar.Builder()
                .id("datetime_current_day_of_week")
                .type(1)
                .name(Messages.getString("DynamicText.date_time_day_of_week"))
                .code("$date_current_day_of_the_week")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // E prints the short day name in the default locale, not a day number.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        groupDates.add(dayofweek);

        DynamicVar dayofmonth = new DynamicVar.Builder()
                .id("datetime_current_day_of_month")
                .type(1)
                .name(Messages.getString("DynamicText.date_time_day_of_month"))
                .code("$date_current_day_of_the_month")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // d prints the day of the month without padding, from 1 to 31.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        groupDates.add(dayofmonth);

        DynamicVar dayofyear = new DynamicVar.Builder()
                .id("datetime_current_day_of_year")
                .type(1)
                .name(Messages.getString("DynamicText.date_time_day_of_year"))
                .code("$date_current_day_of_the_year")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // D prints the day of the year without padding, from 1 to 366.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("D");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        groupDates.add(dayofyear);

        DynamicVar quarter = new DynamicVar.Builder()
                .id("datetime_quarter_of_the_year")
                .type(1)
                .name(Messages.getString("DynamicText.date_time_quarter_of_the_year"))
                .code("$date_current_quarter_of_the_year")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // Q prints the quarter of the year as a single digit from 1 to 4.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("Q");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        groupDates.add(quarter);

        DynamicVar weekofyear = new DynamicVar.Builder()
                .id("datetime_week_of_the_year")
                .type(1)
                .name(Messages.getString("DynamicText.date_time_week_of_year"))
                .code("$date_current_week_of_the_year")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // w is the week of the week-based year, and its week rules come from the
                        // default locale, so the same date can give different numbers on machines
                        // with different locales.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("w");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        groupDates.add(weekofyear);

        DynamicVar month = new DynamicVar.Builder()
                .id("datetime_current_month")
                .type(1)
                .name(Messages.getString("DynamicText.date_time_current_month"))
                .code("$date_current_month")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        // M prints the month number without padding, from 1 to 12.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        groupDates.add(month);

        DynamicVar year = new DynamicVar.Builder()
                .id("datetime_current_year")
                .type(1)
                .name(Messages.getString("DynamicText.date_time_current_year"))
                .code("$date_current_year")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        LocalDate date = LocalDate.now();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        groupDates.add(year);

        group.add(groupDates);

        DynamicGroup groupTimes = new DynamicGroup(Messages.getString("Global.time"));

        // Time variables use ZonedDateTime.now() in the system default zone; this one gives hours
        // from 00 to 23 with minutes and seconds, all padded to two digits.
        DynamicVar date24 = new DynamicVar.Builder()
                .id("datetime_time24h")
                .name(Messages.getString("DynamicText.date_time_24h"))
                .code("$time_24h")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR Date24: " + e);
                        return text;
                    }

                })
                .type(3)
                .excludeFromEvents()
                .build();
        groupTimes.add(date24);

        DynamicVar date12 = new DynamicVar.Builder()
                .id("datetime_time12h")
                .name(Messages.getString("DynamicText.date_time_12h"))
                .code("$time_12h")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        // hh is the 12-hour clock padded to two digits, and a adds the locale's
                        // AM/PM marker; seconds are not shown.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("hh:mm a");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR (100): " + e);
                        return text;
                    }
                })
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
        groupTimes.add(date12);



        DynamicVar currenthour = new DynamicVar.Builder()
                .id("datetime_current_hour")
                .name(Messages.getString("Time.current_hour"))
                .code("$CurrentHourNormal")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        // H prints the hour from 0 to 23 without padding, while the following
                        // variable's HH always gives two digits.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("H");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR Date24: " + e);
                        return text;
                    }

                })
                .type(1)
                .excludeFromEvents()
                .build();
        groupTimes.add(currenthour);

        DynamicVar currenthour2digits = new DynamicVar.Builder()
                .id("datetime_current_hour_2digits")
                .name(Messages.getString("Time.current_hour_2_digits"))
                .code("$CurrentHour2Digits")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR Date24: " + e);
                        return text;
                    }

                })
                .type(1)
                .excludeFromEvents()
                .build();
        groupTimes.add(currenthour2digits);

        DynamicVar currentminute = new DynamicVar.Builder()
                .id("datetime_current_minute")
                .name(Messages.getString("Time.current_minute"))
                .code("$CurrentMinuteNormal")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        // m prints minutes without padding, while mm in the next variable always
                        // gives two digits.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("m");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR Date24: " + e);
                        return text;
                    }

                })
                .type(1)
                .excludeFromEvents()
                .build();
        groupTimes.add(currentminute);

        DynamicVar currentminute2dgits = new DynamicVar.Builder()
                .id("datetime_current_minute_2digits")
                .name(Messages.getString("Time.current_minute_2_digits"))
                .code("$CurrentMinute2Digits")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("mm");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR Date24: " + e);
                        return text;
                    }

                })
                .type(1)
                .excludeFromEvents()
                .build();
        groupTimes.add(currentminute2dgits);

        DynamicVar currentseconds = new DynamicVar.Builder()
                .id("datetime_current_second")
                .name(Messages.getString("Time.current_second"))
                .code("$CurrentSecondNormal")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        // s prints seconds without padding, and ss in the next variable gives two
                        // digits.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("s");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR Date24: " + e);
                        return text;
                    }

                })
                .type(1)
                .excludeFromEvents()
                .build();
        groupTimes.add(currentseconds);

        DynamicVar currentsecond2dgits = new DynamicVar.Builder()
                .id("datetime_current_second_2digits")
                .name(Messages.getString("Time.current_second_2_digits"))
                .code("$CurrentSecond2Digits")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        ZonedDateTime date = ZonedDateTime.now();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ss");
                        return text.replace(dynamicVar.getCode(), date.format(formatter));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR Date24: " + e);
                        return text;
                    }

                })
                .type(1)
                .excludeFromEvents()
                .build();
        groupTimes.add(currentsecond2dgits);

        DynamicVar currentmillisepoch = new DynamicVar.Builder()
                .id("Time.current_ms_since_unix_epoch")
                .name(Messages.getString("Time.current_ms_since_unix_epoch"))
                .code("$MillisSinceEpoch")
                .setFormatter((dynamicVar, text) -> {


                    try {
                        // The epoch time in milliseconds is inserted as a plain decimal string
                        // with no grouping.
                        return text.replace(dynamicVar.getCode(), System.currentTimeMillis() + "");
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR systems milliseconds: " + e);
                        return text;
                    }

                })
                .type(1)
                .excludeFromEvents()
                .build();
        groupTimes.add(currentmillisepoch);

        group.add(groupTimes);

        // The subgroups are registered one after another under the same key, followed by the
        // custom variable on its own.
        DynamicVarManager.get().addGlobalGroupForKey("datetime", groupDates, false);
        DynamicVarManager.get().addGlobalGroupForKey("datetime", groupTimes, false);
        DynamicVarManager.get().addGlobalVarForKey("datetime", customData, false);


        /*

                S Y S T E M   D Y N A M I C   V A R S

         */

        DynamicGroup systemGroup = new DynamicGroup(Messages.getString("System.cat_main"));


        // This is the only variable here that calls excludeFromDynamicText, and it is also
        // excluded from events.
        DynamicVar process = new DynamicVar.Builder()
                .id("isProcessActive")
                .name(Messages.getString("System.is_process_running"))
                .code("$isProcessActive")
                .type(6)
                .setFormatter((dynamicVar, text) -> {

                    try {
                        return text.replace(dynamicVar.getCode(), System.getProperty("os.name"));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromDynamicText()
                .excludeFromEvents()
                .build();
        systemGroup.add(process);

        DynamicVar activeWindow = new DynamicVar.Builder()
                .id("CurrentActiveWindowProcess")
                .name(Messages.getString("System.current_active_process"))
                .code("$CurrentActiveWindowProcess")
                .setFormatter(new SimpleDynamicVarStringStateFormatter("$CurrentActiveWindowProcess","CurrentActiveWindowProcess"))
                .excludeFromEvents()
                .build();
        systemGroup.add(activeWindow);

        DynamicVar currentActiveWindowTitle = new DynamicVar.Builder()
                .id("CurrentActiveWindowTitle")
                .name(Messages.getString("System.current_active_application_title"))
                .code("$CurrentActiveWindowTitle")
                .setFormatter(new SimpleDynamicVarStringStateFormatter("$CurrentActiveWindowTitle","CurrentActiveWindowTitle"))
                .excludeFromEvents()
                .build();
        systemGroup.add(currentActiveWindowTitle);

        DynamicVar systemname = new DynamicVar.Builder()
                .id("systemName")
                .name(Messages.getString("System.Name"))
                .code("$SystemName")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        // System.getProperty returns null for an unset key, and String.replace
                        // throws NullPointerException on a null replacement; that exception is
                        // caught, so the text comes back unchanged.
                        return text.replace(dynamicVar.getCode(), System.getProperty("os.name"));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        systemGroup.add(systemname);

        DynamicVar systemversion = new DynamicVar.Builder()
                .id("systemVersion")
                .name(Messages.getString("System.Version"))
                .code("$SystemVersion")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        return text.replace(dynamicVar.getCode(), System.getProperty("os.version"));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        systemGroup.add(systemversion);

        DynamicVar userdir = new DynamicVar.Builder()
                .id("userDir")
                .name(Messages.getString("User.dir"))
                .code("$UserDir")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        // user.dir is the working directory of the running process, not the home
                        // folder used by the next variable.
                        return text.replace(dynamicVar.getCode(), System.getProperty("user.dir"));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        systemGroup.add(userdir);

        DynamicVar userhome = new DynamicVar.Builder()
                .id("userHome")
                .name(Messages.getString("User.home"))
                .code("$UserHome")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        return text.replace(dynamicVar.getCode(), System.getProperty("user.home"));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        systemGroup.add(userhome);

        DynamicVar username = new DynamicVar.Builder()
                .id("userName")
                .name(Messages.getString("User.name"))
                .code("$UserName")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        return text.replace(dynamicVar.getCode(), System.getProperty("user.name"));
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        systemGroup.add(username);

        DynamicVar touchPortalVersion = new DynamicVar.Builder()
                .id("TouchPortalVersion")
                .name(Messages.getString("States.TouchPortal_version"))
                .code("$TouchPortalVersion")
                .setFormatter((dynamicVar, text) -> {

                    try {
                        // The static currentVersion is read at formatting time; if it is still
                        // null the exception is caught and the code stays in the text.
                        return text.replace(dynamicVar.getCode(), MainJavaFXApp.currentVersion.getUserFriendlyVersionString());
                    } catch (Exception e) {
                        return text;
                    }
                })
                .excludeFromEvents()
                .build();
        systemGroup.add(touchPortalVersion);

        // Each system variable is registered on its own under "system", while systemGroup itself
        // is only used to gather them.
        for (DynamicVar var : systemGroup.getDynamicVars()) {
            DynamicVarManager.get().addGlobalVarForKey("system", var, false);
        }

    }

}
