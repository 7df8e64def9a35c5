/*
 * Makes at most one automatic backup per day of the application's base directory, on its own
 * thread. run() checks the preference and derives a yyyyMMdd folder under the backup folder's auto
 * directory. It returns if that folder already exists, removes one old dated folder when more than
 * three entries exist, then hands the copy to copyDirectorySkippingUnreadable. That helper walks
 * the source tree, mirrors its relative paths under the destination and skips anything unreadable
 * or failing, so a backup can finish with files left out and no error reaching run(). Nothing is
 * shared between runs except the folders on disk.
 */
package app.core.utilities;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class AutoBackupService extends Thread {
	/*
	 * backup structure
	 * {backupfolder}/auto/{yyyyMMdd}
	 * */
	
	@Override
	public void run() {
/* Only make automatic backup if enabled */
		if(!Pref.get().shouldCreateAutoBackups()) {
			Logger.get().log("Auto-Backup", "Auto backups are turned off, no backup is made.");
			return;
		}
/* Create filename and filepath for current backup (destination) */		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		
		String foldername = dateFormat.format(date);
		
		// The folder name doubles as the daily marker: the existence check below relies on two
		// runs on the same day producing the same name.
		String destination = Api.getBackupFolder() + File.separator + "auto" + File.separator + foldername + File.separator;
		File destinationFile = new File(destination);
		
/* If the current daily backup has already been made, skip it */
		if(destinationFile.exists()) {
			Logger.get().log("Auto-Backup", "Daily backup already created, skipping auto-backup.");
			return;
		}
/* Remove an old backup (if there are more than 3 backups currently available) */
		String base = Api.getBackupFolder() + File.separator + "auto" + File.separator;
		File baseDir = new File(base);
		
		if(baseDir.exists()) {
			File[] entries = baseDir.listFiles();
			
			// Pruning only starts with four or more entries, and every entry counts, including
			// files or folders whose names are not dates.
			if(entries.length > 3) {
				Logger.get().log("Auto-Backup", "Cleaning up old backups.");
				long current = new Date().getTime(); // current timestamp
				
				for (File file : entries) {
					try {
/* If an old backup of more than 2 days is found, remove it */	
						Date folderDate = dateFormat.parse(file.getName());
						// The limit is 172,800,000 ms, which fits in an int. A folder named for
						// two calendar days ago parses to that day's midnight, so once any time
						// has passed today the gap is over 48 hours and the folder qualifies.
						if ((current - folderDate.getTime()) > (24*60*60*1000*2)) {
							Logger.get().log("Auto-Backup", "Pruning backup: " + file.getName());
							FileUtils.deleteDirectory(file);
							// Only the first qualifying folder in listing order is deleted per
							// run, so a surplus of old folders shrinks by one a day.
							break;
						}
					} catch (Exception e) {
						Logger.get().logError("Auto-Backup", "Pruning old backups failed...  (Error: " + e.getMessage() + ")");
					}
				}
			}
		} else {
			baseDir.mkdirs();
		}		
		
/* Create the actual backup and copy and save the files using the destination (path) from earlier */
		try {
			if(Pref.get().shouldIncludePluginFolderFromBackups() && Pref.get().shouldIncludeIconpacksFolderFromBackups()) {
				// The helper swallows its own I/O errors, so reaching the next log line does not
				// prove every file was copied.
				AutoBackupService.copyDirectorySkippingUnreadable(new File(Api.getBaseDir()), destinationFile);
				Logger.get().log("Auto-Backup", "Daily backup created!");
			} else {
				FileFilter ff = new FileFilter() {
					public boolean accept(File file) {
						if(!Pref.get().shouldIncludePluginFolderFromBackups() && file.isDirectory() && file.getName().equalsIgnoreCase("plugins"))
							return false;
						if(!Pref.get().shouldIncludeIconpacksFolderFromBackups() && file.isDirectory() && file.getName().equalsIgnoreCase("iconpacks"))
							return false;
						return true;
					}
				};
				AutoBackupService.copyDirectorySkippingUnreadable(new File(Api.getBaseDir()), destinationFile, ff);
				Logger.get().log("Auto-Backup", "Daily backup created!");
			}	
		} catch (Exception e) {
			Logger.get().logError("Auto-Backup", "Daily backup failed... Please ensure you make manual backups. (Error: " + e.getMessage() + ")");
		}
	}
	
	/**
	 * Returns without creating anything when src is missing or not a directory; otherwise dest and
	 * its parents are created first and the walk fills it.
	 */
	public static void copyDirectorySkippingUnreadable(File src, File dest) {
	    copyDirectorySkippingUnreadable(src, dest, null);
	}

	/**
	 * Same walk, leaving out every folder the filter rejects, with all that lies beneath it.
	 */
	public static void copyDirectorySkippingUnreadable(File src, File dest, FileFilter filter) {
	    Path srcPath = src.toPath();
	    Path destPath = dest.toPath();

	    if (!src.exists() || !src.isDirectory()) return;

	    try {
	        Files.createDirectories(destPath);

	        Files.walkFileTree(srcPath, new SimpleFileVisitor<Path>() {
	            @Override
	            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
	                // Skipping the subtree avoids descending into a folder that cannot be listed;
	                // failing to create its mirror also skips it, since files beneath would have
	                // nowhere to go.
	                if (!Files.isReadable(dir)) return FileVisitResult.SKIP_SUBTREE;
	                if (filter != null && !dir.equals(srcPath) && !filter.accept(dir.toFile())) return FileVisitResult.SKIP_SUBTREE;
	                try {
	                    Files.createDirectories(destPath.resolve(srcPath.relativize(dir)));
	                } catch (IOException ignored) {
	                    return FileVisitResult.SKIP_SUBTREE;
	                }
	                return FileVisitResult.CONTINUE;
	            }

	            @Override
	            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
	                if (!Files.isReadable(file)) return FileVisitResult.CONTINUE;
	                try {
	                    // Each target is src-relative, e.g. base/data/a.json goes to
	                    // dest/data/a.json; REPLACE_EXISTING lets a second copy into the same
	                    // folder overwrite, and COPY_ATTRIBUTES keeps attributes such as
	                    // modification time.
	                    Files.copy(file, destPath.resolve(srcPath.relativize(file)),
	                               StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	                } catch (IOException ignored) {}
	                return FileVisitResult.CONTINUE;
	            }

	            @Override
	            public FileVisitResult visitFileFailed(Path file, IOException exc) {
	                // Returning CONTINUE instead of SimpleFileVisitor's default rethrow keeps one
	                // unreadable entry from ending the whole walk.
	                return FileVisitResult.CONTINUE;
	            }
	        });

	    } catch (IOException ignored) {}
	}
}
