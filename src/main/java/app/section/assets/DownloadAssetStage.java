/*
 * Shows a borderless progress window that downloads an asset URL into a temporary file on a
 * background Task and then installs it according to the URL's suffix. Icon packs are imported
 * directly, while page archives are handed to the import wizard. The Task is created and started
 * inside getMainView during construction, so the download begins before the stage is shown. kill
 * hides the window on the FX thread, both after success and after any failure.
 */
package app.section.assets;

import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.logging.Logger;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.section.pages.exportimport.ImportPagesWizardStage;
import app.utils.JavaFXUtils;
import app.utils.Tools;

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

public class DownloadAssetStage extends TPStage {

	/**
	 * Lets the anonymous Runnable in kill reach this stage.
	 */
	private DownloadAssetStage ref = this;

	private Task<Integer> downloadTask;

	private Label status;

	/**
	 * Expected byte count, used as the progress bar's denominator; the constructor replaces this
	 * default with the caller's size.
	 */
	private long downloadSize = 100000;

	private String url;

	private String name;

	private String assetId;

	private double WIDTH = 500.0;

	private double HEIGHT = 150.0;

	public DownloadAssetStage(String url, String name, long size, String assetId) {
		// Keeps the JavaFX runtime running when this window, possibly the last one, is hidden.
		Platform.setImplicitExit(false);

		this.downloadSize = size;
		this.url = url;
		this.name = name;
		this.assetId = assetId;

		// No borders
		this.initStyle(StageStyle.UNDECORATED);

		// create container with color scheme to hide Scene background
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		// create underlying main view
		BorderPane root = new BorderPane();

		// create title bar and set as top node
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("Assets.lbl_downloading_and_installing") + " '" + name + "'...");
		this.setDraggable(titleBar);
		root.setTop(titleBar);

		// create the main view and set as center node
		root.setCenter(getMainView());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, WIDTH, HEIGHT);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);

		// Positions the window from the main stage's location using this window's size.
		Point pos = Tools.getStartLocation(MainStage.ref, WIDTH, HEIGHT);
		this.setX(pos.x);
		this.setY(pos.y);

	}

	private Node getMainView() {
		VBox vbox = new VBox();
		// The task must exist before its progress can be bound below.
		downloadTask = runUpdateDownload();
		ProgressBar bar = new ProgressBar();
		bar.progressProperty().unbind();
		// The bar follows the task's workDone/max ratio.
		bar.progressProperty().bind(downloadTask.progressProperty());
		bar.setPrefWidth(480);
		bar.setMinWidth(480);
		bar.setMaxWidth(480);
		bar.setPrefHeight(50);

		vbox.getChildren().add(bar);
		VBox.setMargin(bar, new Insets(10, 10, 10, 10));

		// Print the task's status messages
		downloadTask.messageProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				System.out.println("Download output: " + newValue);
			}
		});

		// Starting the thread here means the download runs as soon as the constructor builds the
		// view.
		new Thread(downloadTask).start();

		status = new Label(Messages.getString("Assets.lbl_downloading_update"));
		status.setPrefWidth(480);
		status.setMinWidth(480);
		status.setMaxWidth(480);
		status.setStyle("-fx-text-fill: white");
		VBox.setMargin(status, new Insets(10, 10, 10, 10));
		vbox.getChildren().add(status);
		return vbox;
	}

	private void kill() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				ref.hide();
			}
		});
	}

	private Task<Integer> runUpdateDownload() {
		return new Task<Integer>() {
			@Override protected Integer call() throws Exception {

	            long elapsedBytes = 0;

	            // Every download goes to asset.tmp in the base directory, overwriting any earlier
	            // file there.
	            File tmpAssetFile = new File(Api.getBaseDir() + File.separator + "asset.tmp");

                final byte[] buf = new byte[1024];

        		Logger.get().log("Asset Gallery", "Downloading '" + url + "' to temporary file '" + tmpAssetFile.getAbsolutePath() + "'");
        		Logger.get().log("Asset Gallery", "Download size: '" + downloadSize + "'");

	            try {
					URL downloadUrl = new URL(url);

					// open the connection
	                URLConnection conn = downloadUrl.openConnection();

	                conn.setRequestProperty("User-Agent", "TouchPortal");

	                try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream()); FileOutputStream out = new FileOutputStream(tmpAssetFile)) {
	                int len;
	                while ((len = in.read(buf)) != -1) {
	                    out.write(buf, 0, len);
	                    // Update download size and report to progress bar
	                    elapsedBytes += len;
	                    // Progress is bytes read so far over the expected size; for example with a
	                    // size of 204800, after 100 reads of 1024 bytes the bar shows
	                    // 102400/204800 = 0.5.
	                    updateProgress(elapsedBytes, downloadSize);
	                }
	            }

				} catch (IOException e) {
        			// A failed connection, read or write is logged and reported, the window is
        			// hidden, and the method returns before any install step runs.
        			Logger.get().logError("Asset Gallery", "Could not download file: " + e.getLocalizedMessage());
					Platform.runLater(() -> TpPopup.createErrorMessageAndShow(MainStage.ref, "Could not download asset. Please try again. For more information, check the log file."));
					kill();
					return 0;
				} catch (Exception e) {
					Logger.get().logError("Asset Gallery", "Could not download file (2): " + e.getLocalizedMessage());
					Platform.runLater(() -> TpPopup.createErrorMessageAndShow(MainStage.ref, "Could not download asset. Please try again. For more information, check the log file."));
					kill();
					return 0;
				}

	            // Status text changes on the FX thread because this code runs on the task's worker
	            // thread.
	            Platform.runLater(new Runnable() {
					@Override
					public void run() {
						status.setText("Installing asset '" + name + "'...");
					}
				});

        		Logger.get().log("Asset Gallery", "Installing asset " + name + " (url=" + url + ")");

				// Import icon pack
				if (url.trim().endsWith(".tpi")) {
					// After the icon pack is imported, the temporary file is deleted and the
					// window is closed.
					Tools.importIconPackByFile(tmpAssetFile);
					// cleanup
					if (tmpAssetFile.exists()) {
						tmpAssetFile.delete();
					}
					kill();

				// import page - in this case we will kill this window and spawn the import wizard
				} else if (url.trim().endsWith(".tpz") || url.trim().endsWith(".tpz2")) {
					// The temporary file is left in place for the import wizard, and this window
					// is hidden inside saveDownloadedPage once the wizard is shown.
					saveDownloadedPage(tmpAssetFile, assetId);

				// plugin packages are not installed here
				} else if (url.trim().endsWith(".tpp")) {
					// cleanup
					if (tmpAssetFile.exists()) {
						tmpAssetFile.delete();
					}
					kill();
				} else {
					// Any URL without a known suffix is reported as a broken link.
					Platform.runLater(() -> TpPopup.createErrorMessageAndShow(MainStage.ref, "Unfortunately, the link is broken and could not be installed..."));
					kill();
				}

				return 0;
			}
		};
	}

	/**
	 * Creates, positions and shows the page import wizard on the FX thread with the main stage as
	 * its owner, then hides this window.
	 */
	protected void saveDownloadedPage(File selectedFile, String assetId) {

		Logger.get().log("Asset Gallery", "Triggering import page functionality. (file=" + selectedFile + ") (assetid=" + assetId + ")");
		Platform.runLater(() -> {
			ImportPagesWizardStage stage = new ImportPagesWizardStage(selectedFile, assetId);
			
			// The wizard is placed for a 1000 by 600 size relative to the main stage's bounds.
			Point pos = Tools.getStartLocation(1000, 600, MainStage.ref.getX(), MainStage.ref.getY(), MainStage.ref.getWidth(), MainStage.ref.getHeight());
			stage.setX(pos.x);
			stage.setY(pos.y);
			
			stage.initOwner(MainStage.ref);
			stage.show();
			kill();
		});
	}
	
}
