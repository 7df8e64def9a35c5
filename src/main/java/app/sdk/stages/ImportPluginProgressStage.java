/*
 * Shows the progress of importing a plug-in package (.tpp, a zip holding the plug-in's folder with
 * its entry.tp) and does the import: the package is unpacked into its own folder in the plug-ins
 * directory, replacing a plug-in already installed there or under the same id, and the new folder
 * is registered through Sdk, which asks the user to trust the plug-in (with this stage as owner)
 * and starts it. Without a package given, the constructor asks the user for one; cancelling the
 * chooser closes the stage again without showing anything. The stage closes with a success or
 * error popup once Sdk reports the outcome.
 */
package app.sdk.stages;

import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.logging.Logger;
import app.frames.Messages;
import app.frames.TPStage;
import app.sdk.Plugin;
import app.sdk.Sdk;
import app.utils.FileUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ImportPluginProgressStage extends TPStage {

	private static final String TAG = "Plugin System";
	private static final String ENTRY_FILE = "entry.tp";
	private static final String PACKAGE_EXTENSION = ".tpp";

	private double width = 500;
	private double height = 150;

	private Stage owner;
	private File pluginPackage;
	private Label status = null;
	private ProgressBar bar = null;

	/**
	 * Asks the user for the package to import.
	 */
	public ImportPluginProgressStage(Stage owner) {
		this(owner, null);
	}

	public ImportPluginProgressStage(Stage owner, File pluginPackage) {
		this.owner = owner;
		this.pluginPackage = pluginPackage;

		if (this.pluginPackage == null) {
			this.pluginPackage = FileUtil.requestFile(owner, Messages.getString("MainFrame.MenuItem_import_plugin"), "*" + PACKAGE_EXTENSION, "*" + PACKAGE_EXTENSION);
		}

		createStage();

		if (this.pluginPackage == null) {
			// Nothing chosen: the stage closes as soon as the caller shows it, without being seen.
			Logger.get().log(TAG, "Plug-in import cancelled, no package chosen.");
			setOpacity(0);
			setOnShown(event -> hide());
			return;
		}

		setOnShown(event -> startImport());
	}

	private void createStage() {
		initStyle(StageStyle.UNDECORATED);
		if (owner != null) {
			initOwner(owner);
		}

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		BorderPane root = new BorderPane();

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("MainFrame.MenuItem_import_plugin"));
		setDraggable(titleBar);
		root.setTop(titleBar);

		VBox controlContainer = new VBox();
		bar = new ProgressBar();
		bar.setPrefWidth(476);
		bar.setMinWidth(476);
		bar.setMaxWidth(476);
		bar.setPrefHeight(20);
		controlContainer.getChildren().add(bar);
		VBox.setMargin(bar, new Insets(10, 10, 10, 10));

		status = new Label(Messages.getString("PageSelector.import_processing"));
		status.setPrefWidth(480);
		status.setMinWidth(480);
		status.setMaxWidth(480);
		status.setStyle("-fx-text-fill: white");
		controlContainer.getChildren().add(status);
		VBox.setMargin(status, new Insets(10, 10, 10, 10));

		root.setCenter(controlContainer);
		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		if (owner != null) {
			Point pos = Tools.getStartLocation(owner, width, height);
			setX(pos.x);
			setY(pos.y);
		}
	}

	private void startImport() {
		Task<File> importTask = new Task<File>() {
			@Override
			protected File call() throws Exception {
				return importPackage(this::updateProgress);
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				File pluginDir = getValue();
				if (pluginDir == null) {
					showFailure();
				}
			}

			@Override
			protected void failed() {
				super.failed();
				Logger.get().logError(TAG, "Importing the plug-in failed: " + (getException() != null ? getException().getMessage() : ""));
				showFailure();
			}
		};
		bar.progressProperty().bind(importTask.progressProperty());

		Thread t = new Thread(importTask, "ImportPluginProgressStage");
		t.setDaemon(true);
		t.start();
	}

	private interface ProgressListener {
		void onProgress(long done, long max);
	}

	/**
	 * Unpacks the package and registers the plug-in; runs on a worker thread. Returns the plug-in
	 * folder, or null when the package is not a valid plug-in or could not be unpacked or loaded.
	 */
	private File importPackage(ProgressListener progress) {
		if (pluginPackage == null || !pluginPackage.isFile()) {
			Logger.get().logError(TAG, "Plug-in package not found: " + pluginPackage);
			return null;
		}
		Logger.get().log(TAG, "Importing plug-in package: " + pluginPackage.getAbsolutePath());

		// Find the description file: the shallowest entry.tp tells the folder inside the package
		// that holds the plug-in.
		String entryName = null;
		long totalEntries = 0;
		JSONObject description = null;
		try (ZipFile zip = new ZipFile(pluginPackage)) {
			totalEntries = zip.size();
			java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String name = ze.getName().replace("\\", "/");
				if (ze.isDirectory() || !(name.equals(ENTRY_FILE) || name.endsWith("/" + ENTRY_FILE))) {
					continue;
				}
				if (entryName == null || depth(name) < depth(entryName)) {
					entryName = name;
					try (InputStream in = zip.getInputStream(ze)) {
						description = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
					} catch (Exception e) {
						description = null;
					}
				}
			}
		} catch (IOException e) {
			Logger.get().logError(TAG, "The plug-in package is not a valid archive: " + e.getMessage());
			return null;
		}

		if (entryName == null || description == null) {
			Logger.get().logError(TAG, "The plug-in package has no valid " + ENTRY_FILE + ": " + pluginPackage.getAbsolutePath());
			return null;
		}

		String pluginId = description.optString("id", "");
		String packagePrefix = entryName.substring(0, entryName.length() - ENTRY_FILE.length());
		String folderName;
		if (packagePrefix.isEmpty()) {
			folderName = pluginPackage.getName();
			if (folderName.toLowerCase().endsWith(PACKAGE_EXTENSION)) {
				folderName = folderName.substring(0, folderName.length() - PACKAGE_EXTENSION.length());
			}
		} else {
			String prefix = packagePrefix.substring(0, packagePrefix.length() - 1);
			folderName = prefix.substring(prefix.lastIndexOf('/') + 1);
		}
		if (folderName.isBlank() || folderName.equals(".") || folderName.equals("..")) {
			Logger.get().logError(TAG, "The plug-in package has no usable folder name: " + pluginPackage.getAbsolutePath());
			return null;
		}

		// A plug-in already installed in that folder or with the same id is stopped and removed
		// first, so the package replaces it.
		Plugin existing = Sdk.get().getPluginByDir(folderName);
		if ((existing == null || existing.isRemoved()) && !pluginId.isBlank()) {
			existing = Sdk.get().getPluginById(pluginId);
		}
		if (existing != null && !existing.isRemoved()) {
			Logger.get().log(TAG, "Replacing installed plug-in: " + existing.getName());
			existing.remove();
		}

		File pluginsDir = new File(Api.getPluginsDir());
		pluginsDir.mkdirs();
		File targetDir = new File(pluginsDir, folderName);
		if (targetDir.exists()) {
			try {
				FileUtils.deleteDirectory(targetDir);
			} catch (IOException e) {
				Logger.get().logError(TAG, "Could not clear the plug-in folder: " + targetDir.getAbsolutePath());
				return null;
			}
		}
		targetDir.mkdirs();

		// Unpack the plug-in folder of the package into the target folder.
		long done = 0;
		byte[] buffer = new byte[8192];
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(pluginPackage))) {
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				done++;
				progress.onProgress(done, Math.max(totalEntries, 1));
				String name = ze.getName().replace("\\", "/");
				if (name.startsWith(packagePrefix) && name.length() > packagePrefix.length()) {
					File newFile = new File(targetDir, name.substring(packagePrefix.length()));
					if (!isInsideBase(targetDir, newFile)) {
						Logger.get().log(TAG, "Skipping file outside of the plug-in folder: " + name);
					} else if (ze.isDirectory()) {
						newFile.mkdirs();
					} else {
						newFile.getParentFile().mkdirs();
						try (OutputStream out = new FileOutputStream(newFile)) {
							int len;
							while ((len = zis.read(buffer)) > 0) {
								out.write(buffer, 0, len);
							}
						}
						// Plug-ins bring their own programs, which must be runnable.
						newFile.setExecutable(true);
						newFile.setReadable(true);
						newFile.setWritable(true);
					}
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
		} catch (IOException e) {
			Logger.get().logError(TAG, "Failed unpacking the plug-in package: " + e.getMessage());
			return null;
		}

		Platform.runLater(() -> {
			bar.progressProperty().unbind();
			bar.setProgress(1);
		});

		// Sdk loads and lists the plug-in, then settles trust on the JavaFX thread and reports.
		Plugin plugin = Sdk.get().registerPlugin(targetDir, result -> {
			Logger.get().log(TAG, "Plug-in import finished (" + result + "): " + targetDir.getAbsolutePath());
			hide();
			// 0: the user did not trust it; it stays installed but is not started.
			if (result > 0) {
				TpPopup.createInfoMessageAndShow(owner, Messages.getString("MainFrame.Message_import_success"));
			}
		}, this);

		if (plugin == null) {
			return null;
		}
		return targetDir;
	}

	private void showFailure() {
		hide();
		TpPopup.createErrorMessageAndShow(owner, Messages.getString("Global.error") + ": " + (pluginPackage != null ? pluginPackage.getName() : ""));
	}

	private static int depth(String zipPath) {
		int count = 0;
		for (int i = 0; i < zipPath.length(); i++) {
			if (zipPath.charAt(i) == '/') {
				count++;
			}
		}
		return count;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static boolean isInsideBase(File base, File target) throws IOException {
		String baseCanonical = base.getCanonicalPath();
		String targetCanonical = target.getCanonicalPath();
		String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
		return targetCanonical.startsWith(prefix);
	}
}
