/*
 * Gathers everything an export depends on from a list of actions: flow ids, referenced Value
 * objects, and files on disk. Files are either written straight into a caller-owned
 * ZipOutputStream under an "icons" or "misc" folder, or collected into caller-owned File lists for
 * later handling. Every method only appends to the collection or stream it is given and skips
 * entries already there, so the same list or stream can be passed through many calls, one per page
 * or action list. All zip writing goes through addFileToZip, which logs failures instead of
 * throwing, so one unreadable file never aborts the rest of the export.
 */
package app.utils;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.FileGetLineToValueAction;
import app.categories.fileio.actions.FileLineCountAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.InsertOrReplaceLineInFileAction;
import app.categories.fileio.actions.UrlToFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.models.IfActionLineModel;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.media.actions.PlayAudioFileAdvancedAction;
import app.categories.run.RunBatchScriptAction;
import app.categories.run.RunPowershellScriptAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicAdvancedCalculationAction;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetValueAction;
import app.categories.states.actions.LogicStateReplaceTextAction;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.states.actions.SetCaseOfValueAction;
import app.categories.utility.actions.ClipboardToValueAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.utility.actions.GetScreenPixelColorAction;
import app.categories.utility.actions.WindowGetInfoAction;
import app.categories.utility.actions.WindowGetInfoRawAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.ChangePageBackgroundAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.integrations.hue.actions.HueRestoreStateFromValueAction;
import app.integrations.hue.actions.HueStoreCurrentStateAction;
import app.integrations.obs.v2.actions.ObsSetSourceImageAction;
import app.integrations.twitch.actions.TwitchChannelInfoToValueAction;
import app.integrations.twitch.actions.TwitchGameInfoToValue;
import app.integrations.twitch.actions.TwitchProfilePicUrlToValue;
import app.integrations.twitch.actions.TwitchStreamInfoToValueAction;
import app.section.values.ValueManager;
import app.section.values.model.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Stateless holder of static helpers; no field keeps data between calls, and all accumulated state
 * lives in the collections and stream the caller passes in, plus the ValueManager singleton read
 * by addValues.
 */
public class ExportTools
{

	/**
	 * Appends the action's flow id only when the list does not already hold it. Calling it for
	 * every flow-template action of a page therefore lists each flow once, in order of first
	 * appearance. The lookup is a linear scan of the list, so cost grows with the number of flows
	 * already collected.
	 */
	public static void addFlow(ExecuteFlowTemplateAction action, ArrayList<Integer> flows)
	{

		//Check if this flow is already in the list
		if(!flows.contains(action.getFlowId()))
		{
			//No its not, so we can add it to the list
			flows.add(action.getFlowId());
		}

	}


	/**
	 * Copies the file at origin into a new zip entry named destination, then closes that entry but
	 * leaves the stream open for further entries. A missing origin returns without writing or
	 * logging anything. Every IOException is caught and logged under "Page Export", so the caller
	 * never sees a failure and cannot tell whether the entry was written. Because ZipOutputStream
	 * rejects a second entry with the same name, two actions pointing at files with the same bare
	 * name (for example two different "logo.png" files in different folders, both mapped to
	 * misc/logo.png) yield one entry, and the second attempt goes to the duplicate log branch
	 * below.
	 */
	public static void addFileToZip(ZipOutputStream zos, String origin, String destination)
	{
		//Try to add the file to the zip
		try
		{

			File fileOrigin = new File(origin);
			// A missing file is skipped quietly here, before FileInputStream could throw; the
			// FileNotFoundException branch below still covers files that exist but cannot be
			// opened.
			if (fileOrigin.exists() == false) return;

			try (FileInputStream fis = new FileInputStream(fileOrigin))
			{
			ZipEntry ze = new ZipEntry(destination);

			// putNextEntry is where the duplicate-name ZipException arises, before any bytes of
			// this file are written.
			zos.putNextEntry(ze);
			// Copies in 1024-byte chunks; the final chunk passes only len bytes, so a short last
			// read does not write stale buffer contents.
			byte[] tmp = new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop; a zero-length read just writes
			// nothing and loops again.
			while ((len = fis.read(tmp)) >= 0)
			{
				zos.write(tmp, 0, len);
			}

			// The entry must be closed before the next putNextEntry; the input stream is closed
			// when this block is left, on every path.
			zos.closeEntry();
			tmp = new byte[0];
			}

			// Every added file costs a 10 ms pause, so large exports slow linearly with file
			// count; an interrupt here arrives after the entry is already complete and is
			// swallowed by the last catch.
			Thread.sleep(10);
		}
		catch (IOException ex)
		{
			//Could not add the file
			if (ex instanceof FileNotFoundException)
			{
				// Reached when the file vanished after the exists check or cannot be read; the
				// path is appended so the log names the offending file.
				Logger.get().logError("Page Export", "Adding file to page export failed because the file does not exist or cannot access the file..." + origin);
			}
			else if (ex instanceof ZipException)
			{
				//Check the error message
				if (ex.getMessage().contains("duplicate"))
				{
					//This is no error
					Logger.get().log("Page Export", "Duplicate reference of file, will not be added a second time..." + origin);
				}
				else
				{
					//Packing issue
					Logger.get().logError("Page Export", "Packing error for " + origin + " - " + ex.getMessage());
				}

			}
			else Logger.get().logError("Page Export", "Adding file to page export failed: " + ex.getMessage());
		}
		catch (InterruptedException ex)
		{
			//Ignored
		}
	}

	/**
	 * Writes the editable image of every ChangeButtonVisualsAction whose hasChange(2) is true into
	 * the zip under "icons". The source path is resolved through
	 * ImageUtils.getEditableImagePathForExport, while the entry keeps only the action's filename,
	 * so two actions with the same filename produce a single entry. Other action types are
	 * ignored.
	 */
	public static void addImagesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions)
	{

		for (BaseAction action : actions)
		{
			//Check the type of the action
			if (action instanceof ChangeButtonVisualsAction)
			{
				ChangeButtonVisualsAction visualAction = (ChangeButtonVisualsAction) action;
				if(visualAction.hasChange(2) == true)
				{
					// The action's stored filename is turned into the on-disk path to read; if
					// that path does not exist, addFileToZip skips it silently.
					String origin = ImageUtils.getEditableImagePathForExport(visualAction.getFilename());
					// File.separator makes the entry name platform-dependent, e.g. "icons\a.png"
					// on Windows and "icons/a.png" elsewhere.
					String destination = "icons" + File.separator + visualAction.getFilename();

					addFileToZip(zout, origin, destination);


				}

			}
		}

	}

	/**
	 * Writes the image file of each CopyImageToClipboardAction into the zip under "misc", named by
	 * the file's bare name. Null and empty paths are skipped here. Existence is left to
	 * addFileToZip, which returns quietly for missing files.
	 */
	public static void addExternalImagesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{
			//Check the type of the action
			if (action instanceof CopyImageToClipboardAction)
			{
				// Fully qualified, but this names the same imported CopyImageToClipboardAction
				// class.
				app.categories.utility.actions.CopyImageToClipboardAction imageAction = (app.categories.utility.actions.CopyImageToClipboardAction) action;

				if(imageAction.getImagePath() != null)
				{
					if (imageAction.getImagePath().isEmpty() == false)
					{

						String origin = imageAction.getImagePath();
						// The File is built only to take its last path component via getName; the
						// zip source is still the raw path string.
						File target = new File(imageAction.getImagePath());
						String destination = "misc" + File.separator + target.getName();

						addFileToZip(zout, origin, destination);

					}
				}

			}
		}

	}

	/**
	 * Collects every Value the actions reference into values, skipping ones already present (by
	 * contains) and any whose id starts with "$local{" unless shouldIncludeLocalValues is true.
	 * For example, with the flag false, a value with id "$local{count}" is left out, while a value
	 * with id "score" is added once even if five actions use it. Some action types expose only an
	 * id, resolved through ValueManager; others hand over their Value directly. Action types not
	 * listed in the chain contribute nothing.
	 */
	public static void addValues(ArrayList<Value> values, ArrayList<BaseAction> actions, boolean shouldIncludeLocalValues)
	{

		for (BaseAction action : actions)
		{


			//Check the type of the action
			if (action instanceof LogicIfAction)
			{
				// getValueById is used for actions that store only an id; an id with no matching
				// value yields null and is skipped, which also keeps getId from being called on
				// null below.
				Value value = ValueManager.get().getValueById(((LogicIfAction) action).getStateId());
				// The contains check makes repeated calls over several action lists safe: a value
				// shared between pages is collected only once.
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						// Insertion order follows action order, so the first action referencing a
						// value decides its position in the list.
						values.add(value);
					}
				}
			}
			else if (action instanceof LogicExtendedIfAction)
			{
				// Unlike the single-value actions, an extended if contributes one candidate per
				// line model, each filtered the same way.
				for(IfActionLineModel line : ((LogicExtendedIfAction) action).getLineModels())
				{
					// Line models carry the Value object itself, so no ValueManager lookup is
					// needed; a line without a value returns null and is skipped.
					Value value = line.getValueObject();
					if (value != null && !values.contains(value))
					{
						//Skip local values unless they are requested
						if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
						{
							values.add(value);
						}
					}
				}
			}
			else if (action instanceof LogicSetValueAction)
			{
				// Looked up by id, exactly like the LogicIfAction branch above.
				Value value = ValueManager.get().getValueById(((LogicSetValueAction) action).getId());
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof LogicIncrementCustomState)
			{
				Value value = ValueManager.get().getValueById(((LogicIncrementCustomState) action).getId());
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof LogicRandomizeCustomState)
			{
				Value value = ValueManager.get().getValueById(((LogicRandomizeCustomState) action).getId());
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof OnStateAwarenessChangedEvent)
			{
				// This is an event rather than an action, but it references a value by id in the
				// same way and is handled identically.
				Value value = ValueManager.get().getValueById(((OnStateAwarenessChangedEvent) action).getStateId());
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof FileContentsToStateAction)
			{
				// FileContentsToStateAction also appears in both text-file collectors below; here
				// only its target value is taken.
				Value value = ValueManager.get().getValueById(((FileContentsToStateAction) action).getId());
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof FileGetLineToValueAction)
			{
				// From here on, each action hands over its Value directly; the same null,
				// duplicate and "$local{" checks apply unchanged.
				Value value = ((FileGetLineToValueAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof FileLineCountAction)
			{
				Value value = ((FileLineCountAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof LogicCalculateStatesAction)
			{
				Value value = ((LogicCalculateStatesAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof LogicAdvancedCalculationAction)
			{
				Value value = ((LogicAdvancedCalculationAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof HueStoreCurrentStateAction)
			{
				// Both Hue actions reference a value the same way, so storing and restoring each
				// bring the shared value into the export.
				Value value = ((HueStoreCurrentStateAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof HueRestoreStateFromValueAction)
			{
				Value value = ((HueRestoreStateFromValueAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof LogicStateReplaceTextAction)
			{
				Value value = ((LogicStateReplaceTextAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof WindowGetInfoAction)
			{
				Value value = ((WindowGetInfoAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof WindowGetInfoRawAction)
			{
				Value value = ((WindowGetInfoRawAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof LogicUrlToStateAction)
			{
				Value value = ((LogicUrlToStateAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof SetCaseOfValueAction)
			{
				Value value = ((SetCaseOfValueAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof ClipboardToValueAction)
			{
				Value value = ((ClipboardToValueAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof TwitchGameInfoToValue)
			{
				// The four Twitch branches differ only in the cast; each contributes at most one
				// value per action.
				Value value = ((TwitchGameInfoToValue) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof TwitchChannelInfoToValueAction)
			{
				Value value = ((TwitchChannelInfoToValueAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof TwitchStreamInfoToValueAction)
			{
				Value value = ((TwitchStreamInfoToValueAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof TwitchProfilePicUrlToValue)
			{
				Value value = ((TwitchProfilePicUrlToValue) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
			else if (action instanceof GetScreenPixelColorAction)
			{
				// Last branch of the chain; any further action type that writes to a value needs
				// its own branch here to have its value exported.
				Value value = ((GetScreenPixelColorAction) action).getValue();
				if (value != null && !values.contains(value))
				{
					//Skip local values unless they are requested
					if(!value.getId().startsWith("$local{") || shouldIncludeLocalValues)
					{
						values.add(value);
					}
				}
			}
		}

	}

	/**
	 * Writes the audio file of each PlayAudioFileAction into the zip under "misc", named by the
	 * bare file name. Only this action type is handled here; PlayAudioFileAdvancedAction is picked
	 * up only by addExternalAudio. Null, empty and missing paths are skipped before addFileToZip
	 * is reached.
	 */
	public static void addExternalAudioFilesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{
			//Check the type of the action
			if (action instanceof PlayAudioFileAction)
			{
				PlayAudioFileAction audioAction = (PlayAudioFileAction) action;
				if(audioAction.getAudioFile() != null)
				{
					if (audioAction.getAudioFile().isEmpty() == false)
					{

						File target = new File(audioAction.getAudioFile());

						// Checked here as well as inside addFileToZip; either way a missing file
						// produces no entry and no log.
						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, audioAction.getAudioFile(), destination);
						}

					}
				}

			}
		}
	}

	/**
	 * Writes the file referenced by each of eight file-handling action types into the zip under
	 * "misc", named by the bare file name. Every branch runs the same sequence: skip null or empty
	 * paths, skip paths that do not exist, then copy. Some actions expose getFilePath with an
	 * argument; null is passed every time. The getter is called up to three times per action, so
	 * it must return the same path on each call.
	 */
	public static void addExternalTextFilesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{
			//Check the type of the action
			if (action instanceof WriteToFileAction)
			{
				WriteToFileAction textAction = (WriteToFileAction) action;
				if(textAction.getFilePath(null) != null)
				{
					if (textAction.getFilePath(null).isEmpty() == false)
					{

						String origin = textAction.getFilePath(null);
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							// A file referenced by several actions reaches addFileToZip once per
							// action; repeats are turned away by the duplicate-entry handling
							// there, not here.
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
			else if (action instanceof AppendToFileAction)
			{
				AppendToFileAction textAction = (AppendToFileAction) action;
				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{

						String origin = textAction.getFilePath();
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
			else if (action instanceof InsertOrReplaceLineInFileAction)
			{
				InsertOrReplaceLineInFileAction textAction = (InsertOrReplaceLineInFileAction) action;
				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{

						String origin = textAction.getFilePath();
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
			else if (action instanceof CreateFileAction)
			{
				CreateFileAction textAction = (CreateFileAction) action;
				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{

						String origin = textAction.getFilePath();
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
			else if (action instanceof DeleteFileAction)
			{
				DeleteFileAction textAction = (DeleteFileAction) action;
				if(textAction.getFilePath(null) != null)
				{
					if (textAction.getFilePath(null).isEmpty() == false)
					{

						String origin = textAction.getFilePath(null);
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
			else if (action instanceof FileContentsToStateAction)
			{
				// The same action also had its value collected in addValues, so exporting both
				// covers the source file and the value it fills.
				FileContentsToStateAction textAction = (FileContentsToStateAction) action;
				if(textAction.getFilePath(null) != null)
				{
					if (textAction.getFilePath(null).isEmpty() == false)
					{

						String origin = textAction.getFilePath(null);
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
			else if (action instanceof IfFileAction)
			{
				IfFileAction textAction = (IfFileAction) action;
				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{

						String origin = textAction.getFilePath();
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
			else if (action instanceof UrlToFileAction)
			{
				UrlToFileAction textAction = (UrlToFileAction) action;
				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{

						String origin = textAction.getFilePath();
						File target = new File(origin);

						if (target.exists())
						{
							String destination = "misc" + File.separator + target.getName();
							addFileToZip(zout, origin, destination);
						}

					}
				}
			}
		}
	}

	/**
	 * Collects, instead of zipping, the existing image files referenced by four action and event
	 * types into result. A file is added only if no file already in result has the same absolute
	 * path ignoring case. For example, "C:\img\Logo.png" and "c:\IMG\logo.png" count as one, and a
	 * relative path is compared after resolving against the working directory. Two of the sources
	 * give a path string that is wrapped in a new File; the other two return a File that is added
	 * as given.
	 */
	public static void addExternalImages(ArrayList<File> result, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{

			//Check the type of the action
			if (action instanceof CopyImageToClipboardAction)
			{
				CopyImageToClipboardAction imageAction = (CopyImageToClipboardAction) action;

				if(imageAction.getImagePath() != null)
				{
					if (imageAction.getImagePath().isEmpty() == false)
					{
						File target = new File(imageAction.getImagePath());

						if (target.exists())
						{
							//Check if this image has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								// Linear scan over everything collected so far, so the cost grows
								// with the list; the break stops at the first match.
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. Image is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}

			}
			else if (action instanceof ChangePageBackgroundAction)
			{
				// The background action returns a File directly, so no empty-string check is
				// possible; only null and existence are tested.
				ChangePageBackgroundAction backgroundAction = (ChangePageBackgroundAction) action;

				if(backgroundAction.getFile() != null)
				{
					if (backgroundAction.getFile().exists())
					{
						//Check if this image has already been added
						boolean isDuplicate = false;
						for (File f : result)
						{
							if (f.getAbsolutePath().equalsIgnoreCase(backgroundAction.getFile().getAbsolutePath()))
							{
								//Duplicate found. Image is already added for this export
								isDuplicate = true;
								break;
							}
						}

						// The File object returned by the getter is stored, not a copy built from
						// its path.
						if (isDuplicate == false) result.add(backgroundAction.getFile());
					}
				}

			}
			else if (action instanceof KeepButtonImageLinkedToExternalFileEvent)
			{
				KeepButtonImageLinkedToExternalFileEvent imageAction = (KeepButtonImageLinkedToExternalFileEvent) action;

				if(imageAction.getFilePath() != null)
				{
					if (imageAction.getFilePath().isEmpty() == false)
					{
						File target = new File(imageAction.getFilePath());

						if (target.exists())
						{
							//Check if this image has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. Image is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}

			}
			else if (action instanceof ObsSetSourceImageAction)
			{
				// Handled like the page background: a File getter, checked for null and existence,
				// then deduplicated by absolute path.
				ObsSetSourceImageAction imageAction = (ObsSetSourceImageAction) action;

				if(imageAction.getImageFile() != null)
				{
					if (imageAction.getImageFile().exists())
					{
						//Check if this image has already been added
						boolean isDuplicate = false;
						for (File f : result)
						{
							if (f.getAbsolutePath().equalsIgnoreCase(imageAction.getImageFile().getAbsolutePath()))
							{
								//Duplicate found. Image is already added for this export
								isDuplicate = true;
								break;
							}
						}

						if (isDuplicate == false) result.add(imageAction.getImageFile());
					}
				}

			}
		}
	}

	/**
	 * Collects existing audio files from both play-audio action types into result, deduplicated by
	 * case-insensitive absolute path exactly as in addExternalImages. The simple action supplies a
	 * path string, the advanced one a File.
	 */
	public static void addExternalAudio(ArrayList<File> result, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{

			//Check the type of the action
			if (action instanceof PlayAudioFileAction)
			{
				PlayAudioFileAction playAction = (PlayAudioFileAction) action;

				if(playAction.getAudioFile() != null)
				{
					if (playAction.getAudioFile().isEmpty() == false)
					{
						File target = new File(playAction.getAudioFile());

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}

			}
			else if (action instanceof PlayAudioFileAdvancedAction)
			{
				PlayAudioFileAdvancedAction playAdvancedAction = (PlayAudioFileAdvancedAction) action;

				if(playAdvancedAction.getAudioFile() != null)
				{
					// For the advanced action the File is tested directly; there is no string to
					// check for emptiness.
					if (playAdvancedAction.getAudioFile().exists())
					{
						//Check if this file has already been added
						boolean isDuplicate = false;
						for (File f : result)
						{
							if (f.getAbsolutePath().equalsIgnoreCase(playAdvancedAction.getAudioFile().getAbsolutePath()))
							{
								//Duplicate found. File is already added for this export
								isDuplicate = true;
								break;
							}
						}

						if (isDuplicate == false) result.add(playAdvancedAction.getAudioFile());
					}
				}

			}
		}
	}

	/**
	 * Collects existing files referenced by the same eight file-handling action types as
	 * addExternalTextFilesToZip into result, deduplicated by case-insensitive absolute path.
	 * Keeping the two lists of action types in step matters: a type added to only one of them is
	 * zipped but not listed, or listed but not zipped.
	 */
	public static void addExternalTexts(ArrayList<File> result, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{
			//Check the type of the action
			if (action instanceof WriteToFileAction)
			{
				WriteToFileAction textAction = (WriteToFileAction) action;

				if(textAction.getFilePath(null) != null)
				{
					if (textAction.getFilePath(null).isEmpty() == false)
					{
						// A new File is built from the path string, so the stored object is
						// independent of the action.
						File target = new File(textAction.getFilePath(null));

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
			else if (action instanceof AppendToFileAction)
			{
				AppendToFileAction textAction = (AppendToFileAction) action;

				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{
						File target = new File(textAction.getFilePath());

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
			else if (action instanceof InsertOrReplaceLineInFileAction)
			{
				InsertOrReplaceLineInFileAction textAction = (InsertOrReplaceLineInFileAction) action;

				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{
						File target = new File(textAction.getFilePath());

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
			else if (action instanceof CreateFileAction)
			{
				CreateFileAction textAction = (CreateFileAction) action;

				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{
						File target = new File(textAction.getFilePath());

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
			else if (action instanceof DeleteFileAction)
			{
				DeleteFileAction textAction = (DeleteFileAction) action;

				if(textAction.getFilePath(null) != null)
				{
					if (textAction.getFilePath(null).isEmpty() == false)
					{
						File target = new File(textAction.getFilePath(null));

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
			else if (action instanceof FileContentsToStateAction)
			{
				FileContentsToStateAction textAction = (FileContentsToStateAction) action;

				if(textAction.getFilePath(null) != null)
				{
					if (textAction.getFilePath(null).isEmpty() == false)
					{
						File target = new File(textAction.getFilePath(null));

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
			else if (action instanceof IfFileAction)
			{
				IfFileAction textAction = (IfFileAction) action;

				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{
						File target = new File(textAction.getFilePath());

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
			else if (action instanceof UrlToFileAction)
			{
				UrlToFileAction textAction = (UrlToFileAction) action;

				if(textAction.getFilePath() != null)
				{
					if (textAction.getFilePath().isEmpty() == false)
					{
						File target = new File(textAction.getFilePath());

						if (target.exists())
						{
							//Check if this file has already been added
							boolean isDuplicate = false;
							for (File f : result)
							{
								if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
								{
									//Duplicate found. File is already added for this export
									isDuplicate = true;
									break;
								}
							}

							if (isDuplicate == false) result.add(target);
						}

					}
				}
			}
		}
	}

	/**
	 * Collects existing script or program files that actions launch into result, using the same
	 * case-insensitive absolute-path deduplication as the other collectors. StartApplicationAction
	 * contributes only when getRunType() returns 2; other run types add nothing. The batch and
	 * PowerShell actions supply File objects, which are added as returned.
	 */
	public static void addExternalScripts(ArrayList<File> result, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{

			//Check the type of the action
			if (action instanceof StartApplicationAction)
			{
				StartApplicationAction startAction = (StartApplicationAction) action;

				// Any other run type skips the action entirely, even if it has an application path
				// set.
				if (startAction.getRunType() == 2)
				{
					if(startAction.getApplicationPath() != null)
					{
						if (startAction.getApplicationPath().isEmpty() == false)
						{
							File target = new File(startAction.getApplicationPath());

							if (target.exists())
							{
								//Check if this file has already been added
								boolean isDuplicate = false;
								for (File f : result)
								{
									if (f.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()))
									{
										//Duplicate found. File is already added for this export
										isDuplicate = true;
										break;
									}
								}

								if (isDuplicate == false) result.add(target);
							}

						}
					}
				}
			}
			else if (action instanceof RunBatchScriptAction)
			{
				RunBatchScriptAction runAction = (RunBatchScriptAction) action;

				// getApplicationFile is called up to four times, so the action must return an
				// equivalent File on each call for the checks and the stored value to agree.
				if(runAction.getApplicationFile() != null)
				{
					if (runAction.getApplicationFile().exists())
					{
						//Check if this file has already been added
						boolean isDuplicate = false;
						for (File f : result)
						{
							if (f.getAbsolutePath().equalsIgnoreCase(runAction.getApplicationFile().getAbsolutePath()))
							{
								//Duplicate found. File is already added for this export
								isDuplicate = true;
								break;
							}
						}

						if (isDuplicate == false) result.add(runAction.getApplicationFile());
					}
				}

			}
			else if (action instanceof RunPowershellScriptAction)
			{
				RunPowershellScriptAction runAction = (RunPowershellScriptAction) action;

				if(runAction.getFile() != null)
				{
					if (runAction.getFile().exists())
					{
						//Check if this file has already been added
						boolean isDuplicate = false;
						for (File f : result)
						{
							if (f.getAbsolutePath().equalsIgnoreCase(runAction.getFile().getAbsolutePath()))
							{
								//Duplicate found. File is already added for this export
								isDuplicate = true;
								break;
							}
						}

						if (isDuplicate == false) result.add(runAction.getFile());
					}
				}

			}
		}
	}

	/**
	 * Collects the normal and altered image files of every ChangeButtonVisualsAction whose
	 * hasChange(2) is true. Unlike the other collectors, it adds each non-null file as returned,
	 * with no existence check and no duplicate check. A file shared by two actions therefore
	 * appears twice, and a file missing on disk is still listed.
	 */
	public static void addActionInternalImages(ArrayList<File> result, ArrayList<BaseAction> actions)
	{
		for (BaseAction action : actions)
		{

			//Check the type of the action
			if (action instanceof ChangeButtonVisualsAction)
			{
				ChangeButtonVisualsAction visualAction = (ChangeButtonVisualsAction) action;

				if(visualAction.hasChange(2) == true)
				{
					File nFile = visualAction.getImageNormal();
					// Each image is checked for null on its own, so an action can add zero, one or
					// two files.
					if (nFile != null) result.add(nFile);
					File eFile = visualAction.getAlteredImage();
					if (eFile != null) result.add(eFile);
				}

			}

		}
	}

}
