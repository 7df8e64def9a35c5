/*
 * Copies the application base directory into a new timestamped folder under the backup folder on a
 * background worker, then reports the outcome on the JavaFX thread. The caller supplies the stage
 * whose cursor turns to waiting and the progress dialog, which is closed when the copy ends. When
 * both the plugins and iconpacks preferences allow inclusion, the whole tree is copied; otherwise
 * BackupFileFilter prunes those folders. Success posts a BackupDoneMessage for other listeners.
 */
package app.utils;

import app.core.alert.MessageUtil;
import app.core.alert.ProgressDialog;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.localevents.BackupDoneMessage;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Cursor;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

class BackupTask extends Task<Integer>
{
	private final Stage ref;
	private final ProgressDialog progress;

	BackupTask(Stage stage, ProgressDialog dialog)
	{
		super();
		this.ref = stage;
		this.progress = dialog;
	}

	@Override
	protected Integer call() throws Exception
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date date = new Date();
		// The yyyyMMdd-HHmmss pattern gives each run its own folder name, and the names sort in
		// time order.
		String foldername = dateFormat.format(date);
		String backupFolder = Api.getBackupFolder() + File.separator + foldername;
		File destination = new File(backupFolder);
		// call runs off the JavaFX application thread, so every scene, dialog and popup change is
		// queued with Platform.runLater.
		Platform.runLater(() -> ref.getScene().setCursor(Cursor.WAIT));

		// plain IO
		if(Pref.get().shouldIncludePluginFolderFromBackups() && Pref.get().shouldIncludeIconpacksFolderFromBackups())
		{
			try
			{
				FileUtils.copyDirectory(new File(Api.getBaseDir()), destination);
			}
			catch(IOException e)
			{
				Platform.runLater(() ->
				{
					progress.getScene().setCursor(Cursor.DEFAULT);
					ref.getScene().setCursor(Cursor.DEFAULT);
					progress.closeStage();
					MessageUtil.showErrorMessage(Messages.getString("SettingsStage.could_not_create_backup_error"));
				});
				// Returns 0 here, as it does on success, so the outcome reaches the user only
				// through the queued dialogs.
				return 0;
			}
			Logger.get().log("Auto-Backup", "Daily backup created!");
		}
		else
		{
			FileFilter fileFilter = new BackupFileFilter(this);
			try
			{
				FileUtils.copyDirectory(new File(Api.getBaseDir()), destination, fileFilter);
			}
			catch(IOException e)
			{
				Platform.runLater(() ->
				{
					progress.getScene().setCursor(Cursor.DEFAULT);
					ref.getScene().setCursor(Cursor.DEFAULT);
					progress.closeStage();
					MessageUtil.showErrorMessage(Messages.getString("SettingsStage.could_not_create_backup_error"));
				});
				return 0;
			}
			Logger.get().log("Auto-Backup", "Daily backup created!");
		}

		Platform.runLater(() ->
		{
			progress.getScene().setCursor(Cursor.DEFAULT);
			ref.getScene().setCursor(Cursor.DEFAULT);
			progress.closeStage();
			TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("SettingsStage.backup_succesful"));
			PubSub.get().post(new BackupDoneMessage());
		});
		return 0;
	}
}
