/*
 * Shows a borderless window that downloads the controls JSON for the chosen track to a temporary
 * file, with a progress bar, then copies it over the premade buttons file and reloads the premade
 * control manager. The constructor builds the stage. Building the centre view creates the download
 * task, binds the bar to it and starts it on a new thread, so the download begins as soon as the
 * stage is constructed, whether or not it has been shown. When the task succeeds, the stage closes
 * itself.
 */
package app.core.premadecontrols.stages;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.premadecontrols.PremadeControlManager;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import com.google.common.io.Files;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

public class PremadeControlsDownloaderStage extends TPStage {
    
    private PremadeControlsDownloaderStage ref = this;
    private double width = 500, height = 150;
    /**
     * Fallback byte count used as the progress total when the server reports no content length,
     * 20 × 1024 × 1024 = 20,971,520. For example, after 10,485,760 bytes have been read the bar
     * shows 0.5.
     */
    private long bytesizeUpdater = 1024 * 1024 * 20; // 20971520 ByteSize
    private Task updaterTask;
    private Label status;
    private VBox controlContainer;
    /**
     * Chooses the download folder. 1 picks beta, 2 picks alpha, and any other value keeps the
     * release path. The constructor always overwrites this default.
     */
    private int track = 2; // alpha
    /**
     * Appears only in the title bar text built in createStage.
     */
    private int remoteVersion = 1;

    public PremadeControlsDownloaderStage(int track) {
        // Must be assigned before createStage, because that method creates the task whose call()
        // reads track.
        this.track = track;
        createStage();
    }

    private void createStage() {
        // Keeps the JavaFX runtime alive after its last window closes, so the close() in
        // succeeded() does not end the application.
        Platform.setImplicitExit(false);

        initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        BorderPane root = new BorderPane();
        BorderPane titleBar = JavaFXUtils.addTitleBar(this, "Updating Premade Controls. Version " + remoteVersion + "...");
        setDraggable(titleBar);
        root.setTop(titleBar);
        root.setCenter(getMainView());

        stageContainer.getChildren().add(root);

        Scene scene = new Scene(stageContainer, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        // Places the window from the main stage and this window's 500×150 size.
        Point pos = Tools.getStartLocation(MainStage.ref, width, height);
        setX(pos.x);
        setY(pos.y);
    }

    private Node getMainView() {
        controlContainer = new VBox();

        // The task has to exist before the bar binding and the message listener below can attach
        // to it.
        updaterTask = runUpdateDownload();

        ProgressBar bar = new ProgressBar();
        bar.progressProperty().unbind();
        // A Task's progress starts at -1, so the bar stays indeterminate until the first buffer
        // arrives. Updates from call() reach this property on the FX thread.
        bar.progressProperty().bind(updaterTask.progressProperty());
        bar.setPrefWidth(476);
        bar.setMinWidth(476);
        bar.setMaxWidth(476);
        bar.setPrefHeight(20);
        controlContainer.getChildren().add(bar);
        VBox.setMargin(bar, new Insets(10, 10, 10, 10));

        updaterTask.messageProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                // Each message the task publishes is printed to standard output.
                System.out.println(newValue);
            }
        });

        // The task runs on a plain new thread. Everything after this line only builds the label,
        // and the label is not bound to the task.
        new Thread(updaterTask).start();

        status = new Label("Update premade controls...");
        status.setPrefWidth(480);
        status.setMinWidth(480);
        status.setMaxWidth(480);
        status.setStyle("-fx-text-fill: white");
        VBox.setMargin(status, new Insets(10, 10, 10, 10));
        controlContainer.getChildren().add(status);

        return controlContainer;
    }

    /**
     * Builds, but does not start, the task that downloads, installs and reloads the controls and
     * then returns 0; a failed download returns 1 and installs nothing.
     */
    private Task<Integer> runUpdateDownload() {
        return new Task<>() {
            @Override
            protected Integer call() throws Exception {
                Logger.get().log("Premade Controls", "Download update file started");
                
                long elapsedBytes = 0;
                // Each run reuses the same temporary path in the base directory, and the
                // FileOutputStream below truncates it.
                File updaterFile = new File(Api.getBaseDir() + File.separator + "premadecontrols.tmp");
                Logger.get().log("Premade Controls", "Temporary update file stored in : " + updaterFile.getAbsolutePath());

                String downloadUrl = MainJavaFXApp.touchPortalUrl + "/updates/v2/data/release/controls.json";
                switch(track) {
                    case 1: // beta
                        downloadUrl = MainJavaFXApp.touchPortalUrl + "/updates/v2/data/beta/controls.json";
                        break;
                    case 2: // alpha
                        downloadUrl = MainJavaFXApp.touchPortalUrl + "/updates/v2/data/alpha/controls.json";
                        break;
                    default:                    
                        break;
                }

                try {
                    URL url = new URL(downloadUrl);
                    URLConnection conn = url.openConnection();
                    conn.setRequestProperty("User-Agent", "TouchPortal");
                    long totalBytes = conn.getContentLengthLong();
                    if (totalBytes <= 0) {
                        totalBytes = bytesizeUpdater;
                    }
                    // Try-with-resources closes both streams even when reading fails. The loop
                    // copies up to 1024 bytes at a time and reports the running total against
                    // the content length, or bytesizeUpdater when that is unknown.
                    try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                            FileOutputStream out = new FileOutputStream(updaterFile)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            elapsedBytes += len;
                            updateProgress(elapsedBytes, totalBytes);
                        }
                    }
                } catch (IOException e) {
                    // Download errors are logged and end the task before the copy step below, so
                    // the current premade buttons file stays as it is.
                    Logger.get().log("Premade Controls", "Error downloading file: " + e.getMessage());
                    return 1;
                } catch (Exception e) {
                    Logger.get().log("Premade Controls", "Error downloading file (2): " + e.getMessage());
                    return 1;
                }

                // Guava's Files.copy overwrites the destination. If it throws, call() ends with an
                // exception, the task fails, succeeded() does not run and the window stays open.
                Files.copy(updaterFile, Api.getPremadeButtonsFile("premade_buttons.json"));

                // notify pre-made control manager
                PremadeControlManager.get().load();

                return 0;
            }

            @Override
            protected void succeeded() {
                // succeeded() runs on the FX application thread, which makes closing the stage
                // here legal.
                super.succeeded();
                
                Integer result = getValue();
                if (result == null || result != 0) {
                    Logger.get().logError("Premade Controls", "Update failed");
                    PremadeControlsDownloaderStage.this.close();
                    MessageUtil.showErrorMessage("Update failed", "The premade controls could not be downloaded.");
                    return;
                }
                Logger.get().log("Premade Controls", "Update complete");
                PremadeControlsDownloaderStage.this.close();
            }
        }; // end Task        
    }

}
