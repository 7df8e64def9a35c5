/*
 * Filters a backup copy. A directory named plugins or iconpacks, matched without regard to case,
 * is rejected when the matching preference excludes it; every other file and directory is
 * accepted.
 */
package app.utils;

import app.core.utilities.Pref;

import java.io.File;
import java.io.FileFilter;

class BackupFileFilter implements FileFilter
{
	final BackupTask owner;

	BackupFileFilter(BackupTask owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean accept(File file)
	{
		if(!Pref.get().shouldIncludePluginFolderFromBackups() && file.isDirectory() && file.getName().equalsIgnoreCase("plugins"))
		{
			return false;
		}

		if(!Pref.get().shouldIncludeIconpacksFolderFromBackups() && file.isDirectory() && file.getName().equalsIgnoreCase("iconpacks"))
		{
			return false;
		}

		return true;
	}
}
