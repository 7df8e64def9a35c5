/*
 * Shows an undecorated import wizard for a zip archive of pages, flow templates, values and asset
 * files, lets the user choose per item whether to add, replace or skip it, and then writes the
 * chosen items into the app. Construction builds the UI and starts a background thread that reads
 * version.json to pick the V1 or V2 parser. The parser fills per-category ImportObject lists,
 * which reloadList turns into tree rows. The Import button runs startImport on another thread: it
 * first builds rename maps for page paths, flow ids, value codes, image names and external file
 * paths, and only then rewrites and imports pages and flows with them. Each step reopens the
 * archive and reads it from the start, and UI changes are sent to the JavaFX thread with
 * Platform.runLater.
 */
package app.section.pages.exportimport;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.alert.TPAlertTitleAndListIconTextOk;
import app.core.alert.TPAlertYesNo;
import app.core.api.Api;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.DeepLink;
import app.core.objects.IntStringPair;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.ImportTools;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The category lists are shared between the parsing thread, the tree UI and the import thread. The
 * prepare and import methods read each item's getOptionSelected, where 0 adds as new, 1 overwrites
 * and 2 skips the item.
 */
public class ImportPagesWizardStage extends TPStage {

    /**
     * Hidden root of the tree. Its children are the category header rows built by reloadList, each
     * with that category's items beneath it. createPageTree replaces it with a fresh item.
     */
    protected TreeItem<ImportObject> rootNode;
    /**
     * Created once, by createPageTree or getPageTree, whichever finds it null first. reloadList
     * attaches rootNode to it again after each rebuild.
     */
    protected TreeView<ImportObject> treeView;

    /**
     * Overlay with a spinner and a label. It is shown while the archive is parsed and again while
     * importing. It is added to the StackPane after the main layout, so it is drawn on top of it.
     */
    private StackPane loaderContainer = null;

    /**
     * Each parsing and import method opens this archive again with its own stream, so it must stay
     * readable until the import has finished.
     */
    private File importFile = null;
    /**
     * Passed to the tree's inline style as the lightColor and darkColor CSS variables in
     * createPageTree, where the stylesheet can look them up.
     */
    private String colorLight = "#1a1a1a";
    private String colorDark = "#000000";

    /**
     * Items found by the parsers, one list per category. Each item carries the type code set by
     * the parser (0 for pages, 1 for flows, 2 for values). Pages and flows also keep the raw JSON
     * string, which is rewritten as text before import.
     */
    private ArrayList<ImportObject> pageObjects = new ArrayList<ImportObject>();
    private ArrayList<ImportObject> valueObjects = new ArrayList<ImportObject>();
    private ArrayList<ImportObject> flowObjects = new ArrayList<ImportObject>();
    private ArrayList<ImportObject> iconObjects = new ArrayList<ImportObject>();

    /**
     * File entries found in the archive, recorded only by name after stripExternalPathsFromName,
     * with types 10 to 14 for images, audio, texts, scripts and misc files. The bytes stay in the
     * archive until importInternalImages or importExternalFiles reads it again.
     */
    private ArrayList<ImportObject> extImagesObjects = new ArrayList<ImportObject>();
    private ArrayList<ImportObject> extAudioObjects = new ArrayList<ImportObject>();
    private ArrayList<ImportObject> extTextObjects = new ArrayList<ImportObject>();
    private ArrayList<ImportObject> extScriptObjects = new ArrayList<ImportObject>();
    private ArrayList<ImportObject> extMiscObjects = new ArrayList<ImportObject>();
    /**
     * reloadList uses these counts to decide whether to show each file category and what number
     * its header shows. processImportFileV2 resets them to zero, while processImportFileV1 only
     * adds to them. A misc count above zero also triggers an info message after parsing.
     */
    private int countImages = 0;
    private int countAudio = 0;
    private int countTexts = 0;
    private int countScripts = 0;
    private int countMisc = 0;

    /**
     * Set by the Import button before startImport runs, so further clicks start nothing. No shown
     * code sets it back to false.
     */
    private boolean isImporting = false;

    /**
     * Sent as the id query parameter by updateDownloadCount.
     */
    private String assetId = "unknown-id";
    /**
     * Filled by importPages with the rewritten TemplatePage objects in archive order. startImport
     * reads it on the JavaFX thread to collect required plugins and graphic upgrade flags. It is
     * cleared before each run of importPages.
     */
    private ArrayList<TemplatePage> importedPageReferences = new ArrayList<>();

    /**
     * Both fields are stored before init, because init starts the parsing thread, which reads
     * importFile right away.
     */
    public ImportPagesWizardStage(File importFile, String assetId) {
        this.assetId = assetId;
        this.importFile = importFile;
        init();
    }

    /**
     * Builds the window, shows the loader overlay and only then starts parsing. getViews must run
     * before processImportFile, because it creates rootNode and treeView, which reloadList fills
     * once parsing ends.
     */
    private void init() {
        initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");
        stageContainer.setStyle("-fx-background-color: #2a2a2a;");

        BorderPane root = new BorderPane();
        root.setBottom(addActionBottomControls());
        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("General.import"));
        // With StageStyle.UNDECORATED there is no system title bar, so the custom bar from
        // JavaFXUtils is placed on top and passed to setDraggable.
        setDraggable(titleBar);
        root.setTop(titleBar);
        root.setCenter(getViews());
        stageContainer.getChildren().add(root);

        Scene scene = new Scene(stageContainer, 1000, 600);
        // The scene fill matches the container's background colour, so the same colour shows
        // wherever the container does not paint.
        scene.setFill(Color.valueOf("#2a2a2a"));
        setScene(scene);

        // Escape hides the stage. The event is consumed for every key, not only Escape.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    hide();
                }
                event.consume();
            }
        });

        // Add loader container
        loaderContainer = new StackPane();
        // Because it is added after root, the StackPane paints this overlay above the whole
        // layout. Its prefWidth and prefHeight are bound to the container, so it follows the
        // stage's size.
        loaderContainer.setStyle("-fx-background-color: #00000099;");
        loaderContainer.prefWidthProperty().bind(stageContainer.widthProperty());
        loaderContainer.prefHeightProperty().bind(stageContainer.heightProperty());
        stageContainer.getChildren().add(loaderContainer);
        // The top inset keeps the overlay 36 pixels below the stage's top edge, so that strip
        // stays uncovered while the rest is dimmed.
        StackPane.setMargin(loaderContainer, new Insets(36, 0, 0, 0));
        ProgressIndicator indicator = new ProgressIndicator();
        loaderContainer.getChildren().add(indicator);

        Label progressLabel = new Label("Processing...");
        // Both the spinner and the label are centred in the StackPane. The top padding moves the
        // label's text down, so it sits below the spinner instead of over it.
        progressLabel.setPadding(new Insets(80, 0, 0, 0));
        progressLabel.setStyle("-fx-text-fill: white;");
        loaderContainer.getChildren().add(progressLabel);
        // Visible from the start. The parsing thread hides it on the JavaFX thread once both
        // passes are done.
        loaderContainer.setVisible(true);

        // Load and parse the file...
        processImportFile();
    }

    /**
     * All parsing runs on a new thread, so reading the archive does not block the JavaFX thread. A
     * first pass only looks for version.json, and the chosen parser then opens the archive again
     * for a second pass. Example: an archive whose version.json holds {"version":2} goes to
     * processImportFileV2. An archive without version.json keeps version 1 and goes to
     * processImportFileV1.
     */
    private void processImportFile() {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[1024];
            // Stays 1 when no entry name contains version.json, or when reading fails before that
            // entry is parsed.
            int version = 1;

            try (FileInputStream fis = new FileInputStream(importFile);
                    ZipInputStream zis = new ZipInputStream(fis)) {
                ZipEntry ze = zis.getNextEntry();
                while (ze != null) {
                    String fileName = ze.getName();
                    // On macOS, backslashes in entry names are turned into the platform separator.
                    // Names written with backslashes then match the slash-based folder checks
                    // later on. Every archive pass repeats this step.
                    if (OSUtils.isMacOs()) {
                        fileName = fileName.replace("\\", File.separator);
                    }

                    // Substring match, so an entry whose path contains version.json at any depth
                    // in the archive is read.
                    if (fileName.contains("version.json")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int len;
                        // ZipInputStream.read returns only the current entry's data and -1 at its
                        // end, so this loop gathers exactly that entry's bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        String str = out.toString("UTF-8");
                        if (str != null) {
                            JSONObject versionJson = new JSONObject(str);
                            // A version.json without a version key counts as version 2, while an
                            // archive with no version.json at all stays at 1. A value that is not
                            // a number also yields the default.
                            version = versionJson.optInt("version", 2);
                        }
                    }

                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    // Waits 10 ms per entry, so the scan takes at least 5 seconds for 500 entries.
                    // An interrupt during the wait ends the scan through the InterruptedException
                    // handler.
                    Thread.sleep(10);
                }
                zis.closeEntry();
                zis.close();
                fis.close();
            } catch (IOException ex) {
                Logger.get().logError("Pages", "Failed to import the page (1): " + ex.getMessage());
            } catch (InterruptedException ex) {
                Logger.get().logError("Pages", "Failed to import the page (3): " + ex.getMessage());
            } catch (Exception ex) {
                Logger.get().logError("Pages", "Failed to import the page (2): " + ex.getMessage());
            } finally {
                buffer = new byte[0]; // Clean up
            }

            // Process file differently based on Version.
            switch (version) {
                // Only the value 2 picks the V2 parser. Any other number, including values above
                // 2, falls through to the V1 parser.
                case 2 -> {
                Logger.get().log("Pages", "Importing v2 Pages file.");
                processImportFileV2();
                }
                default -> {
                Logger.get().log("Pages", "Importing v1 Page file.");
                processImportFileV1();
                }
            }

            // Done with file parsing...
            Platform.runLater(() -> {
                // The overlay and the tree nodes are scene objects, so they are changed here on
                // the JavaFX thread. The parser has already returned at this point, so the lists
                // are complete when reloadList reads them.
                loaderContainer.setVisible(false);
                reloadList();

                // Show note if it has misc files.
                if (countMisc > 0) {
                    // countMisc is above zero only for entries in an externalMisc folder (V2), or
                    // in a misc folder whose extension fits no other category (V1).
                    MessageUtil.showInfoMessage(Messages.getString("Import.message_import_includes_non_tp_files"));
                }
            });
        });
        t.start();
    }

    /**
     * Rebuilds the whole tree from the category lists. Each category gets a header row of type 99,
     * whose obj is the item count, with one child row per item. Pages always get a header, even
     * with zero pages. Every other category is shown only when its size or counter is above zero.
     */
    private void reloadList() {
        rootNode.getChildren().clear();

        ImportObject ioHeader;
        TreeItem<ImportObject> pageObject;
        TreeItem<ImportObject> itemParent;

        // Pages
        ioHeader = new ImportObject();
        ioHeader.setType(99);
        ioHeader.setName(Messages.getString("MainStage.title_pages"));
        ioHeader.setObj(pageObjects.size());
        itemParent = new TreeItem<>(ioHeader);
        for (ImportObject io2 : pageObjects) {
            pageObject = new TreeItem<ImportObject>(io2);
            itemParent.getChildren().add(pageObject);
        }
        itemParent.setExpanded(true);
        rootNode.getChildren().add(itemParent);

        // Flows
        if (flowObjects.size() > 0) {
            // Flows, values and every file category follow the same pattern as pages. Page, flow
            // and value headers show list sizes, while file headers show the counters, which the
            // parsers raise together with each list addition.
            ioHeader = new ImportObject();
            ioHeader.setType(99);
            ioHeader.setName(Messages.getString("MainStage.title_flow_templates"));
            ioHeader.setObj(flowObjects.size());
            itemParent = new TreeItem<>(ioHeader);
            for (ImportObject io2 : flowObjects) {
                pageObject = new TreeItem<ImportObject>(io2);
                itemParent.getChildren().add(pageObject);
            }
            itemParent.setExpanded(true);
            rootNode.getChildren().add(itemParent);
        }

        // States / Value Objects
        if (valueObjects.size() > 0) {
            ioHeader = new ImportObject();
            ioHeader.setType(99);
            ioHeader.setName(Messages.getString("MainStage.title_global_states"));
            ioHeader.setObj(valueObjects.size());
            itemParent = new TreeItem<>(ioHeader);
            for (ImportObject io2 : valueObjects) {
                pageObject = new TreeItem<ImportObject>(io2);
                itemParent.getChildren().add(pageObject);
            }
            itemParent.setExpanded(true);
            rootNode.getChildren().add(itemParent);
        }

        // External Images
        if (countImages > 0) {
            ioHeader = new ImportObject();
            ioHeader.setType(99);
            ioHeader.setName(Messages.getString("Import.external_images"));
            ioHeader.setObj(countImages);
            itemParent = new TreeItem<>(ioHeader);
            for (ImportObject io2 : extImagesObjects) {
                pageObject = new TreeItem<ImportObject>(io2);
                itemParent.getChildren().add(pageObject);
            }
            itemParent.setExpanded(true);
            rootNode.getChildren().add(itemParent);
        }

        // External Audio
        if (countAudio > 0) {
            ioHeader = new ImportObject();
            ioHeader.setType(99);
            ioHeader.setName(Messages.getString("Import.external_audio"));
            ioHeader.setObj(countAudio);
            itemParent = new TreeItem<>(ioHeader);
            for (ImportObject io2 : extAudioObjects) {
                pageObject = new TreeItem<ImportObject>(io2);
                itemParent.getChildren().add(pageObject);
            }
            itemParent.setExpanded(true);
            rootNode.getChildren().add(itemParent);
        }

        // External Texts
        if (countTexts > 0) {
            ioHeader = new ImportObject();
            ioHeader.setType(99);
            ioHeader.setName(Messages.getString("Import.external_text_files"));
            ioHeader.setObj(countTexts);
            itemParent = new TreeItem<>(ioHeader);
            for (ImportObject io2 : extTextObjects) {
                pageObject = new TreeItem<ImportObject>(io2);
                itemParent.getChildren().add(pageObject);
            }
            itemParent.setExpanded(true);
            rootNode.getChildren().add(itemParent);
        }

        // External Scripts
        if (countScripts > 0) {
            ioHeader = new ImportObject();
            ioHeader.setType(99);
            ioHeader.setName(Messages.getString("Import.external_scripts_files"));
            ioHeader.setObj(countScripts);
            itemParent = new TreeItem<>(ioHeader);
            for (ImportObject io2 : extScriptObjects) {
                pageObject = new TreeItem<ImportObject>(io2);
                itemParent.getChildren().add(pageObject);
            }
            itemParent.setExpanded(true);
            rootNode.getChildren().add(itemParent);
        }

        // Misc Files
        if (countMisc > 0) {
            ioHeader = new ImportObject();
            ioHeader.setType(99);
            ioHeader.setName("Misc. files");
            ioHeader.setObj(countMisc);
            itemParent = new TreeItem<>(ioHeader);
            for (ImportObject io2 : extMiscObjects) {
                pageObject = new TreeItem<ImportObject>(io2);
                itemParent.getChildren().add(pageObject);
            }
            itemParent.setExpanded(true);
            rootNode.getChildren().add(itemParent);
        }

        // Update the tree itself!
        if (treeView != null) {
            // The root itself is hidden by setShowRoot(false), so attaching and expanding it is
            // what makes the header rows appear.
            treeView.setRoot(rootNode);
            rootNode.setExpanded(true);
        }
    }

    /**
     * Reads the version 2 layout. One data.json entry holds arrays of pages, flows and values, and
     * files sit under externalImages, externalAudio, externalTexts, externalMisc and
     * externalScripts folders. Each item is parsed into its model object, checked for a clash with
     * existing data and added to its list. Nothing is written to the app here.
     */
    private void processImportFileV2() {
        byte[] buffer = new byte[1024];

        // Reset counts
        countAudio = 0;
        // Only the counters are reset before the scan; the lists are appended to.
        countImages = 0;
        countScripts = 0;
        countTexts = 0;
        countMisc = 0;

        try (FileInputStream fis = new FileInputStream(importFile);
                ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                if (OSUtils.isMacOs()) {
                    fileName = fileName.replace("\\", File.separator);
                }

                // Substring match, like every other entry check. The whole entry is read into
                // memory before it is parsed.
                if (fileName.contains("data.json")) {
                    // Pages, Flows and Values.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    String str = out.toString("UTF-8");
                    if (str != null) {
                        JSONObject dataJson = new JSONObject(str);

                        if (dataJson.has("pages")) {
                            JSONArray pagesJson = dataJson.getJSONArray("pages");
                            if (pagesJson != null) {
                                // Each array element is a JSON string holding one complete page,
                                // and blank elements are skipped. The raw string is kept next to
                                // the parsed page, because the import step rewrites the text and
                                // not the object.
                                for (int i = 0; i < pagesJson.length(); i++) {
                                    String rawPage = pagesJson.getString(i);
                                    if (rawPage == null || rawPage.isBlank()) {
                                        continue;
                                    }

                                    // Add it to the list...
                                    TemplatePage tmpPage = new TemplatePage();
                                    tmpPage.fromJson(rawPage, true);

                                    ImportObject obj = new ImportObject();
                                    obj.setType(0);
                                    obj.setRawObj(rawPage);
                                    obj.setObj(tmpPage);
                                    obj.setName(tmpPage.getTitle());

                                    // Check if the Page exists or not...
                                    if (PageManager.get().doesPageExistInRoot(tmpPage.getTitle())) {
                                        // A page clashes when doesPageExistInRoot finds its title.
                                        // A clash marks the item as not unique, which later makes
                                        // preparePages call renameUniquely instead of using the
                                        // title path.
                                        obj.setIsUnique(false);
                                    }

                                    pageObjects.add(obj);
                                }
                            }
                        }

                        if (dataJson.has("flows")) {
                            JSONArray flowsJson = dataJson.getJSONArray("flows");
                            if (flowsJson != null) {
                                for (int i = 0; i < flowsJson.length(); i++) {
                                    String rawFlow = flowsJson.getString(i);
                                    if (rawFlow == null || rawFlow.isBlank()) {
                                        continue;
                                    }

                                    // Add it to the list...
                                    JSONObject flowJsonObject = new JSONObject(rawFlow);
                                    // Flow elements are JSON strings too. Each is parsed into a
                                    // JSONObject and then into a FlowTemplate, and clashes are
                                    // found by id rather than by name.
                                    FlowTemplate tmpFlow = FlowTemplate.createFromJson(flowJsonObject);

                                    ImportObject obj = new ImportObject();
                                    obj.setType(1);
                                    obj.setRawObj(rawFlow);
                                    obj.setObj(tmpFlow);
                                    obj.setName(tmpFlow.getName());

                                    // Check if the Flow exists or not...
                                    if (TemplateManager.get().getFlowById(tmpFlow.getId()) != null) {
                                        obj.setIsUnique(false);
                                    }

                                    flowObjects.add(obj);
                                }
                            }
                        }

                        // Values are nested JSON objects, not strings, so each is turned back into
                        // text for Value.fromJsonString. No raw string is kept, because values are
                        // imported from the Value object itself.
                        if (dataJson.has("values")) {
                            JSONArray valuesJson = dataJson.getJSONArray("values");
                            if (valuesJson != null) {
                                for (int i = 0; i < valuesJson.length(); i++) {
                                    JSONObject valueJson = valuesJson.getJSONObject(i);
                                    if (valueJson != null) {
                                        Value v = Value.fromJsonString(valueJson.toString());

                                        ImportObject obj = new ImportObject();
                                        obj.setType(2);
                                        obj.setObj(v);
                                        obj.setName(v.getPrettyName());

                                        // A value clashes when its id already exists. If the user
                                        // adds such a value, importNonUniqueValuesAdded later
                                        // imports it as a copy under a new id.
                                        if (ValueManager.get().doesIdExist(v.getId())) {
                                            obj.setIsUnique(false);
                                        }

                                        valueObjects.add(obj);
                                    }
                                }
                            }
                        }
                    }
                } else if (((fileName.contains("externalImages\\") || fileName.contains("externalImages/"))
                        && (fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".jpg")
                                || fileName.toLowerCase().contains(".gif")))) {
                    // External images, audio and texts. Note their path for later use...
                    countImages++;

                    // Both separator styles are checked, because entry names may use either.
                    // Extension tests are substring checks on the lower-cased name, so Photo.PNG
                    // counts as an image. Only the stripped name and the type are stored here.
                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(10);
                    extImagesObjects.add(io);
                } else if (((fileName.contains("externalAudio\\") || fileName.contains("externalAudio/"))
                        && (fileName.toLowerCase().contains(".mp3") || fileName.toLowerCase().contains(".wav")))) {
                    countAudio++;

                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(11);
                    extAudioObjects.add(io);
                } else if (((fileName.contains("externalTexts\\") || fileName.contains("externalTexts/")) && (fileName.toLowerCase().contains(".txt") || fileName.toLowerCase().contains(".rtf")))) {
                    countTexts++;

                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(12);
                    extTextObjects.add(io);
                } else if ((fileName.contains("externalMisc\\") || fileName.contains("externalMisc/"))) {
                    // Any file in an externalMisc folder counts, whatever its extension.
                    countMisc++;

                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(14);
                    extMiscObjects.add(io);
                } else if (((fileName.contains("externalScripts\\") || fileName.contains("externalScripts/")) && (fileName.toLowerCase().contains(".bat") || fileName.toLowerCase().contains(".ps1")))) {
                    // Windows / MacOS - scripting actions.
                    countScripts++;

                    // Only .bat and .ps1 files count as scripts. Other files in externalScripts
                    // match no branch and are not listed.
                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(13);
                    extScriptObjects.add(io);
                }
                // Note: External icons are not added to the list of icons - because the
                // rawPage/flow or button refers to them.
                // These external files import differently than the internal Icon
                // files/controls

                zis.closeEntry();
                ze = zis.getNextEntry();
                Thread.sleep(10);
            }
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException ex) {
            Logger.get().logError("Pages", "Failed to import the page (1): " + ex.getMessage());
        } catch (InterruptedException ex) {
            // Do nothing
        } catch (Exception ex) {
            Logger.get().logError("Pages", "Failed to import the page (2): " + ex.getMessage());
        } finally {
            buffer = new byte[0]; // Clean up
        }
    }

    /**
     * Reads the version 1 layout: values in states.json, flows in flows.json, each page in its own
     * entry containing .tml, and files in misc folders, sorted by extension. It fills the same
     * lists and counters as the V2 parser, so reloadList and the import steps do not depend on
     * which layout was read.
     */
    private void processImportFileV1() {
        byte[] buffer = new byte[1024];
        try (FileInputStream fis = new FileInputStream(importFile);
                ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                if (OSUtils.isMacOs()) {
                    fileName = fileName.replace("\\", File.separator);
                }

                if (fileName.contains("states.json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    String str = out.toString("UTF-8");
                    if (str != null) {
                        JSONObject newStates = new JSONObject(str);
                        // states.json holds a states array. getJSONArray throws when that key is
                        // missing, and the outer catch then logs the error and ends the scan of
                        // all remaining entries.
                        JSONArray valuesJson = newStates.getJSONArray("states");
                        if (valuesJson != null) {
                            for (int i = 0; i < valuesJson.length(); i++) {
                                // optString returns an empty string for a missing element or a
                                // JSON null, and the blank check below then skips it.
                                String newState = valuesJson.optString(i);
                                if (newState == null || newState.isBlank()) {
                                    continue;
                                }

                                Value v = Value.fromJsonString(newState);

                                ImportObject obj = new ImportObject();
                                obj.setType(2);
                                obj.setObj(v);
                                obj.setName(v.getPrettyName());

                                if (ValueManager.get().doesIdExist(v.getId())) {
                                    obj.setIsUnique(false);
                                }

                                valueObjects.add(obj);
                            }
                        }
                    }
                } else if (fileName.contains("flows.json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    String str = out.toString("UTF-8");
                    if (str != null) {
                        JSONObject newFlows = new JSONObject(str);
                        JSONArray flowsJson = newFlows.getJSONArray("flows");
                        if (flowsJson != null) {
                            for (int i = 0; i < flowsJson.length(); i++) {
                                String rawFlow = flowsJson.getString(i);
                                if (rawFlow == null || rawFlow.isBlank()) {
                                    continue;
                                }

                                // Add it to the list...
                                JSONObject flowJsonObject = new JSONObject(rawFlow);
                                FlowTemplate tmpFlow = FlowTemplate.createFromJson(flowJsonObject);

                                ImportObject obj = new ImportObject();
                                obj.setType(1);
                                obj.setRawObj(rawFlow);
                                obj.setObj(tmpFlow);
                                obj.setName(tmpFlow.getName());

                                // Check if the Flow exists or not...
                                if (TemplateManager.get().getFlowById(tmpFlow.getId()) != null) {
                                    obj.setIsUnique(false);
                                }

                                flowObjects.add(obj);
                            }
                        }
                    }
                } else if (((fileName.contains("misc\\") || fileName.contains("misc/")) && (fileName.toLowerCase().contains(".png")
                        || fileName.toLowerCase().contains(".jpg") || fileName.toLowerCase().contains(".gif")))) {
                    // The misc branches are tried in order: images, audio, texts, then any other
                    // misc file. Example: misc/a.wav passes the folder check of the image branch
                    // but not its extension check, so it lands in audio.
                    Logger.get().log("Pages","Import Page Processing - Image - " + fileName);
                    countImages++;

                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(10);
                    extImagesObjects.add(io);
                } else if ((fileName.contains("misc\\") || fileName.contains("misc/"))
                        && (fileName.toLowerCase().contains(".mp3") || fileName.toLowerCase().contains(".wav"))) {
                    Logger.get().log("Pages","Import Page Processing - Audio - " + fileName);
                    countAudio++;

                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(11);
                    extAudioObjects.add(io);
                } else if ((fileName.contains("misc\\") || fileName.contains("misc/"))
                        && (fileName.toLowerCase().contains(".txt") || fileName.toLowerCase().contains(".rtf"))) {

                    Logger.get().log("Pages","Import Page Processing - Text - " + fileName);
                    countTexts++;

                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(12);
                    extTextObjects.add(io);
                } else if (fileName.contains("misc\\") || fileName.contains("misc/")) {
                    // External misc files. Note their path for later use...
                    Logger.get().log("Pages","Import Page Processing - Misc - " + fileName);
                    countMisc++;

                    ImportObject io = new ImportObject();
                    io.setName(fileName);
                    io.stripExternalPathsFromName();
                    io.setType(14);
                    extMiscObjects.add(io);
                } else if (fileName.toLowerCase().contains(".tml")) {
                    Logger.get().log("Pages","Import Page Processing - Page - " + fileName);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }

                    String rawPage = out.toString("UTF-8");
                    Logger.get().log("Pages", "RAW PAGE FOUND 001: " + rawPage);
                    if (rawPage != null && !rawPage.isBlank()) {
                        // Add it to the list...
                        TemplatePage tmpPage = new TemplatePage();
                        tmpPage.fromJson(rawPage, true);

                        ImportObject obj = new ImportObject();
                        obj.setType(0);
                        obj.setRawObj(rawPage);
                        obj.setObj(tmpPage);
                        obj.setName(tmpPage.getTitle());

                        Logger.get().log("Pages", "RAW PAGE FOUND 002: " + tmpPage.toJsonString());

                        // Check if the Page exists or not...
                        if (PageManager.get().doesPageExistInRoot(tmpPage.getTitle())) {
                            obj.setIsUnique(false);
                        }

                        pageObjects.add(obj);
                    }
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
                Thread.sleep(10);
            }
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException ex) {
            Logger.get().logError("Pages", "Failed to import the page (1): " + ex.getMessage());
        } catch (InterruptedException ex) {
            Logger.get().logError("Pages", "Failed to import the page (3): " + ex.getMessage());
        } catch (Exception ex) {
            Logger.get().logError("Pages", "Failed to import the page (2): " + ex.getMessage());
        } finally {
            buffer = new byte[0]; // Clean up
        }
    }

    private Node getViews() {
        // Wrapper - To remove padding of tree from bottom...
        VBox container = new VBox();

        // The explanation label has a fixed height of 50 pixels above the tree. getPageTree,
        // called below, also builds the tree as a side effect.
        Label lbl = new Label(Messages.getString("Import.Pages.explain_message"));
        lbl.setWrapText(true);
        lbl.setStyle("-fx-text-fill: #ffffff; ");
        JavaFXUtils.setNodeExactHeight(lbl, 50);
        container.getChildren().add(lbl);
        VBox.setMargin(lbl, new Insets(20, 20, 20, 20));
        VBox.setVgrow(lbl, Priority.ALWAYS);

        container.getChildren().add(getPageTree());

        return container;
    }

    private Node getPageTree() {
        VBox container = new VBox();
        VBox.setVgrow(container, Priority.SOMETIMES);

        createPageTree();

        // createPageTree already creates treeView when it is null, so this check finds it set
        // whenever createPageTree has run.
        if (treeView == null) {
            treeView = new TreeView<ImportObject>(rootNode);
        }
        treeView.setShowRoot(false);
        // The large preferred height lets the tree take all the vertical space the enclosing VBox
        // offers.
        treeView.setPrefHeight(5000);

        treeView.setCellFactory((TreeView<ImportObject> param) -> {
            // Each row is drawn by an ImportPagesTreeCell, which is built with a reference to this
            // stage.
            return new ImportPagesTreeCell(this);
        });

        container.getChildren().add(treeView);

        return container;
    }

    /**
     * Replaces rootNode with a new empty item and makes sure the TreeView exists. If the TreeView
     * already existed, it keeps its old root until reloadList calls setRoot.
     */
    private void createPageTree() {
        if (rootNode != null) {
            rootNode.getChildren().clear();
        }
        rootNode = new TreeItem<ImportObject>();

        if (treeView == null) {
            treeView = new TreeView<ImportObject>(rootNode);
        }
        treeView.getStyleClass().add("ImportTreeView"); // Initial style
        treeView.setStyle("lightColor: " + colorLight + "; darkColor: " + colorDark + ";");
    }

    private Node addActionBottomControls() {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        // Both buttons have a large preferred width and always grow, so they split the bar's width
        // between them instead of keeping their natural size.
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction((event) -> {
            hide();
        });
        btnCancel.getStyleClass().add("secundaryButton");

        Button btnAdd = new Button(Messages.getString("General.import"));
        btnAdd.setPrefWidth(2500);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setOnAction((event) -> {
            // Clicks are handled on the JavaFX thread, so the flag is checked and set there before
            // the worker starts. A second click during or after the import does nothing.
            if (!isImporting) {
                isImporting = true;
                startImport();
            }
        });

        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnAdd);

        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);

        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
        HBox.setMargin(btnAdd, new Insets(0, 8, 8, 4));
        btnAdd.setStyle("-fx-");

        return pane;
    }

    /**
     * Runs the import on a worker thread in a fixed order. preparePages and prepareFlows assign
     * new paths and ids and record old-to-new maps. Then values (added, overwritten, then renamed
     * copies), images and external files are imported. Only once every map exists are pages and
     * flows rewritten and imported. Finally the UI work is queued, and the download counter is
     * updated on this worker.
     */
    private void startImport() {
        Platform.runLater(() -> loaderContainer.setVisible(true));
        Thread t = new Thread(() -> {
            // Prepare all objects...
            HashMap<String, String> changedPagePaths = preparePages();
            // preparePages, on the line above, must run before importPages, because it also
            // rewrites each page item's raw JSON with the new path.
            HashMap<Integer, Integer> changedFlowIds = prepareFlows();
            // Ids of the values added under their own id. They are passed to getRequiredPlugins
            // together with the renamed values.
            ArrayList<String> unchangedValues = importUniqueValuesAdded();
            importOverwriteValues();
            HashMap<String, String> changedImageNames = importInternalImages();

            // Renamed copies of clashing values. Their old and new codes drive the text
            // replacement in importPages and importFlows, and any entry here also sets requiresPro
            // below.
            ArrayList<ImportValueObject> changedValues = importNonUniqueValuesAdded();
            HashMap<String, String> externalFilesReference = importExternalFiles();

            // Then, import the Pages itself...
            importedPageReferences.clear();
            // importedPageReferences is cleared just before this call, so it holds only the pages
            // of this run. firstImportedPage is null when every page was skipped.
            TemplatePage firstImportedPage = importPages(externalFilesReference, changedValues,
                    changedPagePaths, changedFlowIds, changedImageNames);
            importFlows(externalFilesReference, changedValues, changedPagePaths, changedFlowIds, changedImageNames);

            // UI Stuff....
            Platform.runLater(() -> {

                // Check if Pro is needed and if we supplied any new values...
                boolean requiresPro = false;
                // This block runs on the JavaFX thread, after the worker has finished every import
                // step above. The summary dialog and hide must run on that thread.
                boolean requiresGUEdge = false;
                boolean requiresGURgb = false;
                boolean requiresGULC = false;
                if (changedValues.size() > 0) {
                    requiresPro = true;
                }

                // Checks for plugins, graphic upgrades and more...
                ArrayList<String> pluginReferences = new ArrayList<String>();
                // Collects plugin ids across all imported pages, without duplicates, in order of
                // first appearance. The same loop also ORs together the Pro and graphic upgrade
                // checks of every page.
                for (TemplatePage tmpPage : importedPageReferences) {
                    for (String pluginRef : tmpPage.getRequiredPlugins(true, changedValues, unchangedValues)) {
                        if (!pluginReferences.contains(pluginRef)) {
                            pluginReferences.add(pluginRef);
                        }
                    }

                    if (tmpPage.requiresPro()) {
                        requiresPro = true;
                    }
                    // Each graphic upgrade id is checked separately and sets its own flag. A flag
                    // only adds a line to the dialog when MultiConnectionManager reports that
                    // upgrade as not used before.
                    if (tmpPage.requiresGraphicUpgrade(201)) {
                        requiresGURgb = true;
                    }
                    if (tmpPage.requiresGraphicUpgrade(101)) {
                        requiresGUEdge = true;
                    }
                    if (tmpPage.requiresGraphicUpgrade(501)) {
                        requiresGULC = true;
                    }
                }

                // The wizard closes before the summary appears. The summary is placed using the
                // main stage's position and size.
                hide();

                // Now, we make the alert message here...
                TPAlertTitleAndListIconTextOk msg = new TPAlertTitleAndListIconTextOk(
                        "Success",
                        Messages.getString("MainFrame.Message_import_success"),
                        MainStage.ref.getX(),
                        MainStage.ref.getY(),
                        MainStage.ref.getWidth(),
                        MainStage.ref.getHeight());

                // Warning if pro is needed...
                if (requiresPro && !MultiConnectionManager.get().hasBeenUsingProInThePast()) {
                    // Added only when Pro is required and the connection manager reports that Pro
                    // has not been used before.
                    msg.addLine("ic_notif_normal.png", "This Page requires the Pro Upgrade.");
                }

                // Show warning with plugin references...
                if (pluginReferences.size() > 0) {
                    // Builds one text made of the translated heading, a blank line, and then one "
                    // - id" line per plugin.
                    String line = Messages.getString("Page.Import.page_requires_one_or_more_plugins")
                            + ":\n\n";
                    for (String id : pluginReferences) {
                        line += " - " + id + "\n";
                    }
                    msg.addLine("ic_notif_normal.png", line);
                }

                // Show warning with Graphic Upgrades information...
                if (requiresGUEdge && !MultiConnectionManager.get().isUpgradeUsedInPast(101)) {
                    msg.addLine("ic_notif_normal.png",
                            "A Page makes use of the Edges Graphics Upgrade. Visuals may appear differently without it.");
                }
                if (requiresGURgb && !MultiConnectionManager.get().isUpgradeUsedInPast(201)) {
                    msg.addLine("ic_notif_normal.png",
                            "A Page makes use of the RGB Graphics Upgrade. Visuals may appear differently without it.");
                }
                if (requiresGULC && !MultiConnectionManager.get().isUpgradeUsedInPast(501)) {
                    msg.addLine("ic_notif_normal.png",
                            "A Page makes use of the Retro LC Graphics Upgrade. Visuals may appear differently without it.");
                }
                msg.createAndShow(true);

                // Create the Yes/No dialog to ask if the user wants to go to the single page
                // that is imported.
                TPAlertYesNo q = new TPAlertYesNo(Messages.getString("Page.Import.question_do_you_want_to_go_to_the_page"));
                // The go-to-page question is asked even when every page was skipped.
                boolean goToPage = q.showAndWaitForResult();
                // A DeepLink is posted only when the user agrees and at least one page was
                // imported. The link uses the path of the first imported page after its references
                // were rewritten.
                if (goToPage && firstImportedPage != null) {
                    PubSub.get().post(new DeepLink(1001, firstImportedPage.getPath()));
                }
            });

            // Update the web portal - Asynchronously...
            updateDownloadCount();
        });
        // updateDownloadCount is called on this worker after the UI work has been queued, so the
        // counter request can run while the dialogs are on screen.
        t.start();
    }

    /**
     * Sends a GET request to the assets download-counter endpoint, with assetId as the id query
     * parameter, and prints the first response line to standard error. It runs on a new thread, so
     * waiting on the network does not hold up the caller. Network errors are printed, not thrown.
     */
    public void updateDownloadCount(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The base URL comes from a static field of MainJavaFXApp.
                String updateUrl = MainJavaFXApp.touchPortalUrl + "/assetsdb/api/update_download_counter.php?id=" + assetId;
                try {
                    URL url = new URL(updateUrl);
                    URLConnection conn = url.openConnection();
                    conn.setRequestProperty("User-Agent", "TouchPortal");
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String result = in.readLine();
                        System.err.println("Downloads counter result: " + result);
                    }
                } catch (IOException e) {
                    System.err.println("Downloads counter error: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Copies images from the img and icons folders of the archive into the icons directory under
     * new generated names. It returns a map from the old name (the entry path without the folder)
     * to the new file name, which importPages and importFlows apply as plain text replacement.
     * Example: if the fifth entry is img/BG_sky.png, it is saved as BG_import_<timestamp>_5.png,
     * and the map gets BG_sky.png mapped to that name.
     */
    private HashMap<String, String> importInternalImages() {
        HashMap<String, String> importedFiles = new HashMap<String, String>();
        int idCounter = 0;
        ZonedDateTime date = ZonedDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
        // The timestamp is taken once per call and has a resolution of one second, so all files
        // from one run share this prefix and differ only by the counter.
        String baseFilename = "import_"+ date.format(formatter) + "_";

        byte[] buffer = new byte[1024];
        try (FileInputStream fis = new FileInputStream(importFile);
                ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                // Counts every entry, not only images, so the numbers in the new names follow each
                // entry's position in the archive and can have gaps.
                idCounter++;

                String fileName = ze.getName();
                System.err.println("Importing: " + fileName);

                if (OSUtils.isMacOs()) {
                    fileName = fileName.replace("\\", File.separator);
                }

                if ((fileName.contains("img\\") || fileName.contains("img/"))
                        && (fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".jpg")
                                || fileName.toLowerCase().contains(".gif"))) {
                    // Starts as .png and is replaced by .jpg, then by .gif, when those substrings
                    // occur. The .gif test runs last, so a name containing both .jpg and .gif gets
                    // .gif.
                    String extension = ".png";
                    if (fileName.toLowerCase().contains(".jpg")) {
                        extension = ".jpg";
                    }
                    if (fileName.toLowerCase().contains(".gif")) {
                        extension = ".gif";
                    }

                    // If the filename contains BG_, keep that prefix.
                    String bgPrefix = "";
                    // The BG_ prefix is kept when it occurs anywhere in the path, so the new name
                    // still begins with it.
                    if (fileName.contains("BG_")) {
                        bgPrefix = "BG_";
                    }

                    String newFilepath = Api.getIconsDir() + File.separator + bgPrefix + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    // The key is built from the original entry name, not the separator-adjusted
                    // one, with img plus either separator removed.
                    importedFiles.put(ze.getName().replace("img/", "").replace("img\\", ""), bgPrefix + baseFilename + idCounter + extension);
                } else if ((fileName.contains("icons\\") || fileName.contains("icons/"))
                        && (fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".jpg") || fileName.toLowerCase().contains(".gif"))) {
                    // Icons get no BG_ prefix, but they are saved to the same icons directory and
                    // added to the same map in the same way.
                    String extension = ".png";
                    if (fileName.toLowerCase().contains(".jpg")) {
                        extension = ".jpg";
                    }
                    if (fileName.toLowerCase().contains(".gif")) {
                        extension = ".gif";
                    }

                    String newFilepath = Api.getIconsDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(ze.getName().replace("icons/", "").replace("icons\\", ""), baseFilename + idCounter + extension);
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
                Thread.sleep(10);
            }
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException ex) {
            Logger.get().logError("Pages", "Failed to import the page (1): " + ex.getMessage());
        } catch (InterruptedException ex) {
            // Ignore
        } catch (Exception ex) {
            Logger.get().logError("Pages", "Failed to import the page (2): " + ex.getMessage());
        } finally {
            buffer = new byte[0]; // Clean up
        }

        return importedFiles;
    }

    /**
     * For flows set to add or overwrite whose id already exists, makeUnique gives the template a
     * new id. The template is then written back into the raw JSON, and old id to new id is
     * recorded. Unique flows keep their ids and get no map entry, and skipped flows are left
     * alone. importPages and importFlows use the map to repoint flow references.
     */
    private HashMap<Integer, Integer> prepareFlows() {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();

        for (ImportObject io : flowObjects) {
            FlowTemplate tmpFlow = (FlowTemplate) io.getObj();
            int oldId = tmpFlow.getId();
            String name = tmpFlow.getName();

            if (io.getOptionSelected() == 0 || io.getOptionSelected() == 1) {
                // Add as new (also for overwrite, which is not supported)...
                if (!io.isUnique()) {
                    int newId = tmpFlow.makeUnique();
                    // The raw JSON is refreshed, because importFlows rebuilds the template from
                    // this text and not from the object.
                    io.setRawObj(tmpFlow.toJson().toString());
                    result.put(oldId, newId);
                }
            }
        }

        return result;
    }

    /**
     * Decides each page's final path and records old path to new path for
     * ImportTools.changePageReferences. Example with / as the separator: a unique page titled Home
     * that is added as new gets /Home.tml, while a clashing one gets whatever path
     * PageManager.renameUniquely returns. Skipped pages get no entry, so references to them keep
     * the old path.
     */
    private HashMap<String, String> preparePages() {
        HashMap<String, String> result = new HashMap<String, String>();

        for (ImportObject io : pageObjects) {
            TemplatePage tmpPage = (TemplatePage) io.getObj();
            String pageName = tmpPage.getTitle();
            String oldPath = tmpPage.getPath();
            if (io.getOptionSelected() == 0) {
                // Add as new...
                if (io.isUnique()) {
                    String path = File.separator + pageName + ".tml";
                    tmpPage.setPath(path);
                    // The raw JSON is refreshed, so importPages, which rebuilds the page from the
                    // raw text, sees the new path.
                    io.setRawObj(tmpPage.toJsonString());
                    result.put(oldPath, path);
                } else {
                    String newPath = PageManager.get().renameUniquely(tmpPage);
                    io.setRawObj(tmpPage.toJsonString());
                    result.put(oldPath, newPath);
                }
            } else if (io.getOptionSelected() == 1) {
                // Overwrite
                String path = File.separator + pageName + ".tml";
                // Overwrite also uses the title-based path, so the imported page takes the place
                // of the existing page with that title.
                tmpPage.setPath(path);
                io.setRawObj(tmpPage.toJsonString());
                result.put(oldPath, path);
            }
        }

        return result;
    }

    /**
     * For each page that is not skipped, rewrites the raw JSON text, rebuilds a TemplatePage from
     * it, fixes object-level references through ImportTools, and then adds or overwrites the page
     * in PageManager. It returns the first page handled, or null if all pages were skipped.
     */
    private TemplatePage importPages(HashMap<String, String> externalFilesReference,
            ArrayList<ImportValueObject> changedValues, HashMap<String, String> changedPagePaths,
            HashMap<Integer, Integer> changedFlowIds, HashMap<String, String> changedImageNames) {

        TemplatePage firstImportedPage = null;

        for (ImportObject io : pageObjects) {
            if (io.getOptionSelected() == 2) {
                continue;
            }
            String raw = (String) io.getRawObj();
            Logger.get().log("Pages", "RAW 001: " + raw);

            for (ImportValueObject ivo : changedValues) {
                // Plain substring replacement over the whole JSON text. Every occurrence of an old
                // value code becomes the new code, applied in the order of changedValues.
                raw = raw.replace(ivo.getOldCode(), ivo.getNewCode());
            }

            // Replace unique Image names, again.
            Iterator<Map.Entry<String, String>> it = changedImageNames.entrySet().iterator();
            // Image names are swapped in the text as well, so any field holding an old image name
            // now points at the newly saved file. Entries are applied in HashMap iteration order.
            while (it.hasNext()) {
                var item = it.next();
                raw = raw.replace(item.getKey(), item.getValue());
                Logger.get().log("Pages",
                        "Swapping old Image names: " + item.getKey() + " -> " + item.getValue());
            }

            TemplatePage page = new TemplatePage();
            page.fromJson(raw, true);

            if (firstImportedPage == null) {
                firstImportedPage = page; // Set our First page - to use for triggering (later)
            }

            // Clean up - as we now have a old page as our raw data
            ImportTools.changeExternalReferences(page, externalFilesReference);
            // After the text replacement, external files, values, flows and page paths are also
            // remapped on the rebuilt page through ImportTools, one map at a time.
            ImportTools.changeValueReferences(page, changedValues);
            ImportTools.changeFlowReferences(page, changedFlowIds);
            ImportTools.changePageReferences(page, changedPagePaths);

            Logger.get().log("Pages", "Converted to Page (after changing references): " + page.toJsonString());

            // Add the page - to the new list of imported pages being added!
            importedPageReferences.add(page);

            // Option 0 imports under the path prepared earlier, whether or not it clashed, and
            // option 1 overwrites. Option 2 never reaches this switch because of the continue
            // above.
            switch (io.getOptionSelected()) {
                case 0 -> {
                // Add as new
                    if (io.isUnique()) {
                        PageManager.get().importPage(page, "");
                    } else {
                        // preparePages already gave this page a free name
                        PageManager.get().importPage(page, "");
                    }
                }
                case 1 -> {
                // Overwrite
                    PageManager.get().overwritePage(page, "");
                }
            }
        }

        return firstImportedPage;
    }

    /**
     * Does for flow templates what importPages does for pages: text replacement of value codes and
     * image names, a rebuild from JSON, reference fixes on the template and its flow, then
     * TemplateManager.add. Every flow that is not skipped is added, whichever option was chosen.
     * The templates are saved once after the loop, not once per flow.
     */
    private void importFlows(HashMap<String, String> externalFilesReference,
            ArrayList<ImportValueObject> changedValues, HashMap<String, String> changedPagePaths,
            HashMap<Integer, Integer> changedFlowIds, HashMap<String, String> changedImageNames) {

        for (ImportObject io : flowObjects) {
            if (io.getOptionSelected() == 2) {
                continue;
            }
            String raw = (String) io.getRawObj();

            for (ImportValueObject ivo : changedValues) {
                raw = raw.replace(ivo.getOldCode(), ivo.getNewCode());
            }

            // Replace unique Image names, again.
            Iterator<Map.Entry<String, String>> it = changedImageNames.entrySet().iterator();
            while (it.hasNext()) {
                var item = it.next();
                raw = raw.replace(item.getKey(), item.getValue());
            }

            // All the new Flow is generated from.
            FlowTemplate f = FlowTemplate.createFromJson(new JSONObject(raw));
            // A null result from createFromJson is skipped and not added.
            if (f != null) {
                // Clean up - as we now have a old page as our raw data
                ImportTools.changeExternalReferences(f, externalFilesReference);
                ImportTools.changeValueReferences(f.getFlow(), changedValues);
                ImportTools.changeFlowReferences(f.getFlow(), changedFlowIds);
                ImportTools.changePageReferences(f.getFlow(), changedPagePaths);

                switch (io.getOptionSelected()) {
                    case 0 -> {
                    // Add as new
                        if (io.isUnique()) {
                        // Use flow as-is
                        }
                    }
                    default -> {
                    // Use the flows as-is by default.
                    }
                }

                // Finally, add the Flow Template.
                TemplateManager.get().add(f, "");
            }
        }

        // And then save the added Flows
        TemplateManager.get().save();
    }

    /**
     * For values set to option 1, updates the existing value that has the same id with the
     * archive's name, default value and type. The type number becomes an IntStringPair by looking
     * it up in typeSelector. startImport runs this before pages are imported.
     */
    private void importOverwriteValues() {
        for (ImportObject io : valueObjects) {
            if (io.getOptionSelected() == 1) {
                Value v = (Value) io.getObj();
                ValueManager.get().updateAndSave(v.getId(), v.getPrettyName(), v.getDefaultValue(),
                        IntStringPair.getFromIntValue(v.getType(), typeSelector));
            }
        }
    }

    /**
     * Imports values set to add that have no clashing id, keeping their ids. It returns those ids,
     * which startImport passes to getRequiredPlugins together with the renamed values.
     */
    private ArrayList<String> importUniqueValuesAdded() {
        ArrayList<String> result = new ArrayList<String>();

        for (ImportObject io : valueObjects) {
            if (io.getOptionSelected() == 0 && io.isUnique()) {
                Value v = (Value) io.getObj();
                ValueManager.get().importCustomState(v);
                result.add(v.getId()); // Keep track of used values! (which needs no replacing if it's unique (like in
                                       // this scenario)
            }
        }

        return result;
    }

    /**
     * For values set to add whose id clashes, finds a free id by appending -copy and a counter,
     * renames the value to match, imports it, and records the old and new code, id and name.
     * Example: if ids temp and temp-copy1 both exist, the loop stops at temp-copy2, and the name
     * Temp becomes Temp-copy2.
     */
    private ArrayList<ImportValueObject> importNonUniqueValuesAdded() {
        ArrayList<ImportValueObject> result = new ArrayList<ImportValueObject>();

        for (ImportObject io : valueObjects) {
            if (io.getOptionSelected() == 0 && !io.isUnique()) {
                Value v = (Value) io.getObj();

                // First, keep old codes...
                String oldCode = v.getCode();
                String oldName = v.getPrettyName();
                String oldId = v.getId();

                // Make Value Unique...
                int counter = 0;
                // The id is checked again here, so the loop also sees ids that were added after
                // parsing, such as copies made earlier in this same loop.
                String newId = v.getId();
                boolean exists = ValueManager.get().doesIdExist(newId);
                while (exists) {
                    counter++;
                    newId = v.getId() + "-copy" + counter;
                    exists = ValueManager.get().doesIdExist(newId);
                }

                String newName = v.getPrettyName() + "-copy" + counter;
                v.setPrettyName(newName);
                v.setId(newId);
                ValueManager.get().importCustomState(v);

                // Create a class "ImportValueObject" - with values we can later use to replace
                // them in any imported Page...
                ImportValueObject ivo = new ImportValueObject();
                // The new code is read after setId, so it is whatever code the Value reports for
                // its new id. These code pairs drive the text replacement in importPages and
                // importFlows.
                ivo.setCodes(oldCode, v.getCode());
                ivo.setIds(oldId, newId);
                ivo.setNames(oldName, newName);
                result.add(ivo);
            }
        }

        return result;
    }

    /**
     * Copies file entries into the misc files directory and returns a map from the original entry
     * name to the new full path, for ImportTools.changeExternalReferences. Files of a known type
     * in external folders (V2 layout) and misc folders (V1 layout) get generated names. Example:
     * if the third entry is externalAudio/beep.wav, it becomes <misc
     * dir>/import_<timestamp>_3.wav.
     */
    private HashMap<String, String> importExternalFiles() {
        HashMap<String, String> importedFiles = new HashMap<String, String>();
        int idCounter = 0;
        ZonedDateTime date = ZonedDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
        String baseFilename = "import_"+ date.format(formatter) + "_";

        byte[] buffer = new byte[1024];
        try (FileInputStream fis = new FileInputStream(importFile);
                ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                idCounter++;

                String fileName = ze.getName();
                if (OSUtils.isMacOs()) {
                    fileName = fileName.replace("\\", File.separator);
                }

                if ((fileName.contains("externalImages\\") || fileName.contains("externalImages/"))
                        && (fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".jpg")
                                || fileName.toLowerCase().contains(".gif"))) {
                    String extension = ".png";
                    if (fileName.toLowerCase().contains(".jpg")) {
                        extension = ".jpg";
                    }
                    if (fileName.toLowerCase().contains(".gif")) {
                        extension = ".gif";
                    }

                    String newFilepath = Api.getMiscFilesDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    // Keyed by the unchanged entry name. importInternalImages, by contrast, strips
                    // the folder from its keys.
                    importedFiles.put(ze.getName(), newFilepath);
                } else if ((fileName.contains("externalAudio\\") || fileName.contains("externalAudio/"))
                        && (fileName.toLowerCase().contains(".mp3") || fileName.toLowerCase().contains(".wav"))) {
                    String extension = ".mp3";
                    if (fileName.toLowerCase().contains(".wav")) {
                        extension = ".wav";
                    }

                    String newFilepath = Api.getMiscFilesDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(ze.getName(), newFilepath);
                } else if ((fileName.contains("externalTexts\\") || fileName.contains("externalTexts/")) && (fileName.toLowerCase().contains(".txt") || fileName.toLowerCase().contains(".rtf"))) {
                    String extension = ".txt";
                    if (fileName.toLowerCase().contains(".rtf")) {
                        extension = ".rtf";
                    }

                    String newFilepath = Api.getMiscFilesDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(ze.getName(), newFilepath);
                } else if ((fileName.contains("externalScripts\\") || fileName.contains("externalScripts/"))
                        && (fileName.toLowerCase().contains(".bat") || fileName.toLowerCase().contains(".ps1"))) {
                    String extension = ".bat";
                    if (fileName.toLowerCase().contains(".ps1")) {
                        extension = ".ps1";
                    }

                    String newFilepath = Api.getMiscFilesDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(ze.getName(), newFilepath);
                } else if ((fileName.contains("misc\\") || fileName.contains("misc/"))
                        && (fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".jpg")
                                || fileName.toLowerCase().contains(".gif"))) {
                    String extension = ".png";
                    if (fileName.toLowerCase().contains(".jpg")) {
                        extension = ".jpg";
                    }
                    if (fileName.toLowerCase().contains(".gif")) {
                        extension = ".gif";
                    }

                    String newFilepath = Api.getMiscFilesDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(ze.getName(), newFilepath);
                } else if ((fileName.contains("misc\\") || fileName.contains("misc/"))
                        && (fileName.toLowerCase().contains(".mp3") || fileName.toLowerCase().contains(".wav"))) {
                    String extension = ".mp3";
                    if (fileName.toLowerCase().contains(".wav")) {
                        extension = ".wav";
                    }

                    String newFilepath = Api.getMiscFilesDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(ze.getName(), newFilepath);
                } else if ((fileName.contains("misc\\") || fileName.contains("misc/"))
                        && (fileName.toLowerCase().contains(".txt") || fileName.toLowerCase().contains(".rtf"))) {
                    String extension = ".txt";
                    if (fileName.toLowerCase().contains(".rtf")) {
                        extension = ".rtf";
                    }

                    String newFilepath = Api.getMiscFilesDir() + File.separator + baseFilename + idCounter + extension;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(ze.getName(), newFilepath);
                } else if ((fileName.contains("misc\\") || fileName.contains("misc/"))) {
                    // Any file as long as it's in the misc folder.
                    File f = new File(ze.getName());
                    // Files of any other type in a misc folder keep their original file name, so
                    // an existing file with that name in the misc directory is written over. Here
                    // the map key is only the file name, not the entry path.
                    String name = f.getName();
                    String newFilepath = Api.getMiscFilesDir() + File.separator + name;
                    saveFile(zis, buffer, new File(newFilepath));
                    importedFiles.put(name, newFilepath);
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
                Thread.sleep(10);
            }
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException ex) {
            Logger.get().logError("Pages", "Failed to import the page (1): " + ex.getMessage());
        } catch (InterruptedException ex) {
            // Ignore
        } catch (Exception ex) {
            Logger.get().logError("Pages", "Failed to import the page (2): " + ex.getMessage());
        } finally {
            buffer = new byte[0]; // Clean up
        }

        return importedFiles;
    }

    /**
     * Copies the rest of the current zip entry into the given file, using the caller's buffer, and
     * an existing file is overwritten. The caller then closes the entry. Errors are printed and
     * not rethrown, so the caller goes on to the next entry.
     */
    private void saveFile(ZipInputStream zis, byte[] buffer, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            int len;
            while ((len = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The option codes match the checks in the prepare and import methods: 0 adds as new, 1
     * replaces the existing asset and 2 skips. optionsUnique and optionsForMain leave out replace,
     * and they differ only in the label for code 0.
     */
    public static ArrayList<IntStringPair> optionsFull = new ArrayList<>();
    public static ArrayList<IntStringPair> optionsUnique = null;
    public static ArrayList<IntStringPair> optionsForMain = null;
    static {
        optionsFull.add(new IntStringPair(0, Messages.getString("Import.options.add_as_new_renamed_asset")));
        optionsFull.add(new IntStringPair(1, Messages.getString("Import.options.replace_existing_asset")));
        optionsFull.add(new IntStringPair(2, Messages.getString("Import.options.do_not_import")));

        optionsUnique = new ArrayList<>();
        optionsUnique.add(new IntStringPair(0, Messages.getString("Import.options.add_as_new_asset")));
        optionsUnique.add(new IntStringPair(2, Messages.getString("Import.options.do_not_import")));

        optionsForMain = new ArrayList<>();
        optionsForMain.add(new IntStringPair(0, Messages.getString("Import.options.add_as_new_renamed_asset")));
        optionsForMain.add(new IntStringPair(2, Messages.getString("Import.options.do_not_import")));
    }

    // Value types
    public static ArrayList<IntStringPair> typeSelector = new ArrayList<>();
    static {
        // importOverwriteValues looks up each value's type number in this list to get the pair
        // passed to ValueManager.updateAndSave.
        typeSelector.add(new IntStringPair(-1, Messages.getString("Global.freeform")));
        typeSelector.add(new IntStringPair(0, Messages.getString("Global.text")));
        typeSelector.add(new IntStringPair(1, Messages.getString("Global.number")));
        typeSelector.add(new IntStringPair(3, Messages.getString("Global.time")));
    }
}
