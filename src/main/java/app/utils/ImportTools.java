/*
 * Rewrites references inside imported pages and flows so that they point at the importing side's
 * files, flow ids, page names and value ids. Each page-level method walks every grid cell of a
 * TemplatePage column by column and hands both the cell's actions list and its events list to a
 * list-level overload; the flow variant passes the FlowTemplate's action list straight to the same
 * list-level code. The list-level methods test each BaseAction against a fixed if/else chain of
 * concrete types and change the matching action in place, so callers see the results on the
 * objects they passed in and nothing is returned. Each mapping is applied in a single pass, and a
 * replaced reference is never looked up in the map again.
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
import app.categories.input.actions.GetMouseLocationAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.models.IfActionLineModel;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.media.actions.PlayAudioFileAdvancedAction;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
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
import app.categories.states.actions.NumberManipulationRoundAction;
import app.categories.states.actions.SetCaseOfValueAction;
import app.categories.states.actions.StringManipulationGetIndexOfAction;
import app.categories.states.actions.StringManipulationGetLastIndexOfAction;
import app.categories.states.actions.StringManipulationGetLengthAction;
import app.categories.states.actions.StringManipulationGetOccurencesAction;
import app.categories.states.actions.StringManipulationSplitAndGetAction;
import app.categories.states.actions.StringManipulationSubstringAction;
import app.categories.states.actions.StringManipulationTrimAction;
import app.categories.utility.actions.ClipboardToValueAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.utility.actions.GetScreenPixelColorAction;
import app.categories.utility.actions.PopupTextInputAction;
import app.categories.utility.actions.PopupYesNoAction;
import app.categories.utility.actions.WindowGetInfoAction;
import app.categories.utility.actions.WindowGetInfoRawAction;
import app.categories.visuals.ChangePageBackgroundAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.api.actions.BaseAction;
import app.core.dynamicvar.DynamicVar;
import app.core.logging.Logger;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.integrations.hue.actions.HueRestoreStateFromValueAction;
import app.integrations.hue.actions.HueStoreCurrentStateAction;
import app.integrations.obs.v2.actions.ObsSetSourceImageAction;
import app.integrations.twitch.actions.TwitchChannelInfoToValueAction;
import app.integrations.twitch.actions.TwitchGameInfoToValue;
import app.integrations.twitch.actions.TwitchProfilePicUrlToValue;
import app.integrations.twitch.actions.TwitchStreamInfoToValueAction;
import app.section.flows.FlowTemplate;
import app.section.pages.exportimport.ImportValueObject;
import app.section.values.ValueManager;
import app.section.values.model.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static helpers; every method works by changing its arguments and keeps no data
 * between calls.
 */
public class ImportTools {

    /**
     * For each old-to-new entry, reduces the key to the part after its folder prefix and then
     * scans the whole page grid, so the work is entries × columns × rows × actions. Example: a map
     * of 3 entries on a 5×3 page visits the 15 cells three times, 45 cell visits in all, each
     * covering its actions and events lists. Each cell from getTouchObject is dereferenced without
     * a check, so the page must return a non-null TouchObject for every coordinate inside
     * getColumns() × getRows().
     */
    public static void changeExternalReferences(TemplatePage page, HashMap<String, String> externalFilesReference) {

        for (Map.Entry<String, String> item : externalFilesReference.entrySet()) {
            String oldEntry = item.getKey();
            // String.replace removes every literal occurrence, not just a leading one. Example:
            // "externalImages\logo.png" becomes "logo.png", while "a\externalAudio\b.wav" becomes
            // "a\b.wav" and keeps its inner separator.
            oldEntry = oldEntry.replace("externalImages\\", "");
            oldEntry = oldEntry.replace("externalAudio\\", "");
            oldEntry = oldEntry.replace("externalTexts\\", "");
            oldEntry = oldEntry.replace("externalScripts\\", "");

            // Forward-slash prefixes are stripped too, so keys built with either separator reduce
            // to the same name: "externalAudio/beep.wav" and "externalAudio\beep.wav" both end up
            // as "beep.wav".
            oldEntry = oldEntry.replace("externalImages/", "");
            oldEntry = oldEntry.replace("externalAudio/", "");
            oldEntry = oldEntry.replace("externalTexts/", "");
            oldEntry = oldEntry.replace("externalScripts/", "");

            // The misc prefix is stripped after the others, so "externalTexts/misc/notes.txt"
            // first loses "externalTexts/" and then "misc/", leaving "notes.txt". A key with none
            // of these prefixes passes through unchanged.
            oldEntry = oldEntry.replace("misc/", "");
            oldEntry = oldEntry.replace("misc\\", "");

            // The map value is used as the complete replacement path; matching actions receive it
            // whole rather than having only their file name swapped.
            String newEntry = item.getValue();
            for (int x = 0; x < page.getColumns(); x++) {
                for (int y = 0; y < page.getRows(); y++) {
                    TouchObject to = page.getTouchObject(x, y);

                    // Actions and events of the cell go through the same rules, so a cell whose
                    // action and event name the same file gets both rewritten for the same entry.
                    ImportTools.changeExternalFileReferenceForActions(to.getActions(), oldEntry, newEntry);
                    ImportTools.changeExternalFileReferenceForActions(to.getEvents(), oldEntry, newEntry);
                }
            }
        }
    }

    /**
     * Same key reduction as the page variant, applied to one flow's action list instead of a grid.
     * Entries come from a HashMap, so their order is unspecified; once an action's path has been
     * replaced by one entry's value, a later entry matches it again only if that new value itself
     * ends in a separator followed by the later reduced key.
     */
    public static void changeExternalReferences(FlowTemplate flow, HashMap<String, String> externalFilesReference) {

        for (Map.Entry<String, String> item : externalFilesReference.entrySet()) {
            String oldEntry = item.getKey();
            oldEntry = oldEntry.replace("externalImages\\", "");
            oldEntry = oldEntry.replace("externalAudio\\", "");
            oldEntry = oldEntry.replace("externalTexts\\", "");
            oldEntry = oldEntry.replace("externalScripts\\", "");

            oldEntry = oldEntry.replace("externalImages/", "");
            oldEntry = oldEntry.replace("externalAudio/", "");
            oldEntry = oldEntry.replace("externalTexts/", "");
            oldEntry = oldEntry.replace("externalScripts/", "");

            oldEntry = oldEntry.replace("misc/", "");
            oldEntry = oldEntry.replace("misc\\", "");

            String newEntry = item.getValue();
            // Each entry walks the whole flow list again, so the work grows with entries ×
            // actions.
            ImportTools.changeExternalFileReferenceForActions(flow.getFlow(), oldEntry, newEntry);
        }
    }

    /**
     * Matches each action's stored path by its last segment: a path matches when it ends with "/"
     * or "\" followed by oldEntry, and is then replaced by newEntry outright. Example: with
     * oldEntry "beep.wav" and newEntry "D:\lib\beep.wav", a stored "C:\old\sounds\beep.wav"
     * becomes "D:\lib\beep.wav", while "C:\old\mybeep.wav" does not match because the character
     * before the name is not a separator, and a stored string of just "beep.wav" never matches.
     * The directory is ignored, so paths in different folders with the same file name are all
     * redirected.
     */
    public static void changeExternalFileReferenceForActions(ArrayList<BaseAction> actions, String oldEntry, String newEntry) {

        // Only the given list is walked; no branch here descends into actions held inside other
        // actions. Types not named in the chain are left untouched.
        for (BaseAction action : actions) {

            // The chain is if/else, so each action is handled only by the first branch whose type
            // it passes; a class extending a type tested earlier would never reach its own branch.
            if (action instanceof StartApplicationAction) {
                StartApplicationAction startApplication = (StartApplicationAction) action;
                // Only a run type of 2 is relinked; any other run type keeps its path even when it
                // ends in the old name. The null and empty checks come first so endsWith is never
                // called on null.
                if (startApplication.getRunType() == 2 && startApplication.getApplicationPath() != null && !startApplication.getApplicationPath().isEmpty() && (startApplication.getApplicationPath().endsWith("/" + oldEntry) || startApplication.getApplicationPath().endsWith("\\" + oldEntry))) {
                    startApplication.setApplicationPath(newEntry);
                }
            } else if (action instanceof RunBatchScriptAction) {
                RunBatchScriptAction batchScript = (RunBatchScriptAction) action;
                // Branches holding a file object rather than a string add an exists() check, so a
                // script missing from disk at import time is not matched and keeps its old path;
                // the suffix test runs on the file's absolute path.
                if (batchScript.getApplicationFile() != null && batchScript.getApplicationFile().exists() && (batchScript.getApplicationFile().getAbsolutePath().endsWith("/" + oldEntry) || batchScript.getApplicationFile().getAbsolutePath().endsWith("\\" + oldEntry))) {
                    batchScript.setApplicationPath(newEntry);
                }
            } else if (action instanceof RunPowershellScriptAction) {
                RunPowershellScriptAction powershellScript = (RunPowershellScriptAction) action;
                if (powershellScript.getFile() != null && powershellScript.getFile().exists() && (powershellScript.getFile().getAbsolutePath().endsWith("/" + oldEntry) || powershellScript.getFile().getAbsolutePath().endsWith("\\" + oldEntry))) {
                    powershellScript.setFilePath(newEntry);
                }
            } else if (action instanceof CopyImageToClipboardAction) {
                CopyImageToClipboardAction copyImage = (CopyImageToClipboardAction) action;
                // String-path branch: non-null, non-empty, then the separator-plus-name suffix
                // test; nothing here touches the disk.
                if (copyImage.getImagePath() != null && !copyImage.getImagePath().isEmpty() && (copyImage.getImagePath().endsWith("/" + oldEntry) || copyImage.getImagePath().endsWith("\\" + oldEntry))) {
                    copyImage.setImagePath(newEntry);
                }
            } else if (action instanceof ChangePageBackgroundAction) {
                ChangePageBackgroundAction changeBackground = (ChangePageBackgroundAction) action;
                // The background file must exist before its absolute path is compared, the same
                // rule as the script branches.
                if (changeBackground.getFile() != null && changeBackground.getFile().exists() && (changeBackground.getFile().getAbsolutePath().endsWith("/" + oldEntry) || changeBackground.getFile().getAbsolutePath().endsWith("\\" + oldEntry))) {
                    changeBackground.setFilePath(newEntry);
                }
            } else if (action instanceof KeepButtonImageLinkedToExternalFileEvent) {
                KeepButtonImageLinkedToExternalFileEvent keepButtonImage = (KeepButtonImageLinkedToExternalFileEvent) action;
                // Compared as a string, so this event is relinked even when the file it names is
                // not on disk at the moment.
                if (keepButtonImage.getFilePath() != null && !keepButtonImage.getFilePath().isEmpty() && (keepButtonImage.getFilePath().endsWith("/" + oldEntry) || keepButtonImage.getFilePath().endsWith("\\" + oldEntry))) {
                    keepButtonImage.setFilePath(newEntry);
                }
            } else if (action instanceof ObsSetSourceImageAction) {
                ObsSetSourceImageAction obsSetSource = (ObsSetSourceImageAction) action;
                // File-object branch, relinked only when the image file exists.
                if (obsSetSource.getImageFile() != null && obsSetSource.getImageFile().exists() && (obsSetSource.getImageFile().getAbsolutePath().endsWith("/" + oldEntry) || obsSetSource.getImageFile().getAbsolutePath().endsWith("\\" + oldEntry))) {
                    obsSetSource.setImageFilePath(newEntry);
                }
            } else if (action instanceof PlayAudioFileAction) {
                PlayAudioFileAction playAudio = (PlayAudioFileAction) action;
                // The plain audio action keeps its path as a string and is matched without a disk
                // check, unlike the advanced audio branch below.
                if (playAudio.getAudioFile() != null && !playAudio.getAudioFile().isEmpty() && (playAudio.getAudioFile().endsWith("/" + oldEntry) || playAudio.getAudioFile().endsWith("\\" + oldEntry))) {
                    playAudio.setAudioFile(newEntry);
                }
            } else if (action instanceof PlayAudioFileAdvancedAction) {
                PlayAudioFileAdvancedAction playAudioAdvanced = (PlayAudioFileAdvancedAction) action;
                // The advanced audio action holds a file object, so it is relinked only when that
                // file exists.
                if (playAudioAdvanced.getAudioFile() != null && playAudioAdvanced.getAudioFile().exists() && (playAudioAdvanced.getAudioFile().getAbsolutePath().endsWith("/" + oldEntry) || playAudioAdvanced.getAudioFile().getAbsolutePath().endsWith("\\" + oldEntry))) {
                    playAudioAdvanced.setAudioFilePath(newEntry);
                }
            } else if (action instanceof WriteToFileAction) {
                WriteToFileAction writeToFile = (WriteToFileAction) action;
                // getFilePath is called with a null argument for every read in this condition, and
                // the same four-step check is applied to its result.
                if (writeToFile.getFilePath(null) != null && !writeToFile.getFilePath(null).isEmpty() && (writeToFile.getFilePath(null).endsWith("/" + oldEntry) || writeToFile.getFilePath(null).endsWith("\\" + oldEntry))) {
                    writeToFile.setFilePath(newEntry);
                }
            } else if (action instanceof AppendToFileAction) {
                AppendToFileAction appendToFile = (AppendToFileAction) action;
                // Matched by name alone, with no disk check, like the other string-path file
                // branches.
                if (appendToFile.getFilePath() != null && !appendToFile.getFilePath().isEmpty() && (appendToFile.getFilePath().endsWith("/" + oldEntry) || appendToFile.getFilePath().endsWith("\\" + oldEntry))) {
                    appendToFile.setFilePath(newEntry);
                }
            } else if (action instanceof InsertOrReplaceLineInFileAction) {
                InsertOrReplaceLineInFileAction insertOrReplaceLine = (InsertOrReplaceLineInFileAction) action;
                if (insertOrReplaceLine.getFilePath() != null && !insertOrReplaceLine.getFilePath().isEmpty() && (insertOrReplaceLine.getFilePath().endsWith("/" + oldEntry) || insertOrReplaceLine.getFilePath().endsWith("\\" + oldEntry))) {
                    insertOrReplaceLine.setFilePath(newEntry);
                }
            } else if (action instanceof CreateFileAction) {
                CreateFileAction createFile = (CreateFileAction) action;
                if (createFile.getFilePath() != null && !createFile.getFilePath().isEmpty() && (createFile.getFilePath().endsWith("/" + oldEntry) || createFile.getFilePath().endsWith("\\" + oldEntry))) {
                    createFile.setFilePath(newEntry);
                }
            } else if (action instanceof DeleteFileAction) {
                DeleteFileAction deleteFile = (DeleteFileAction) action;
                // Same null-argument getter as the write branch; the path is read up to four times
                // in one condition.
                if (deleteFile.getFilePath(null) != null && !deleteFile.getFilePath(null).isEmpty() && (deleteFile.getFilePath(null).endsWith("/" + oldEntry) || deleteFile.getFilePath(null).endsWith("\\" + oldEntry))) {
                    deleteFile.setFilePath(newEntry);
                }
            } else if (action instanceof FileContentsToStateAction) {
                FileContentsToStateAction fileContents = (FileContentsToStateAction) action;
                // This type is also handled in changeValueReferences; here only its file path is
                // relinked and its value id is left for that method.
                if (fileContents.getFilePath(null) != null && !fileContents.getFilePath(null).isEmpty() && (fileContents.getFilePath(null).endsWith("/" + oldEntry) || fileContents.getFilePath(null).endsWith("\\" + oldEntry))) {
                    fileContents.setFilePath(newEntry);
                }
            } else if (action instanceof IfFileAction) {
                IfFileAction ifFile = (IfFileAction) action;
                // String-path branch; the file named may or may not exist, the suffix alone
                // decides.
                if (ifFile.getFilePath() != null && !ifFile.getFilePath().isEmpty() && (ifFile.getFilePath().endsWith("/" + oldEntry) || ifFile.getFilePath().endsWith("\\" + oldEntry))) {
                    ifFile.setFilePath(newEntry);
                }
            } else if (action instanceof UrlToFileAction) {
                UrlToFileAction urlToFile = (UrlToFileAction) action;
                // Last branch of the chain; any other action type falls through and keeps its
                // paths.
                if (urlToFile.getFilePath() != null && !urlToFile.getFilePath().isEmpty() && (urlToFile.getFilePath().endsWith("/" + oldEntry) || urlToFile.getFilePath().endsWith("\\" + oldEntry))) {
                    urlToFile.setFilePath(newEntry);
                }
            }
        }
    }

    /**
     * Walks every cell and remaps flow ids in both its actions and its events; as with the
     * external-reference methods, every coordinate must yield a non-null TouchObject.
     */
    public static void changeFlowReferences(TemplatePage page, HashMap<Integer, Integer> changedFlowIds) {

        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                TouchObject to = page.getTouchObject(x, y);

                ImportTools.changeFlowReferences(to.getActions(), changedFlowIds);
                ImportTools.changeFlowReferences(to.getEvents(), changedFlowIds);
            }
        }
    }

    /**
     * Rewrites the flow id of each ExecuteFlowTemplateAction in the list, reading changedFlowIds
     * as old id to new id. Other action types are ignored, and an id absent from the map is left
     * as it is.
     */
    public static void changeFlowReferences(ArrayList<BaseAction> actions, HashMap<Integer, Integer> changedFlowIds) {

        for (BaseAction action : actions) {

            if (action instanceof ExecuteFlowTemplateAction) {
                ExecuteFlowTemplateAction flowAction = (ExecuteFlowTemplateAction) action;

                // The map is searched entry by entry for each action rather than with get(); since
                // HashMap keys are unique, at most one entry can match a given int id.
                for (Map.Entry<Integer, Integer> changedFlow : changedFlowIds.entrySet()) {
                    // The key is unboxed with intValue(), so a null key in the map would throw
                    // NullPointerException here and stop the remaining actions.
                    if (flowAction.getFlowId() == changedFlow.getKey().intValue()) {
                        flowAction.setFlowId(changedFlow.getValue());
                        // Stopping at the first hit keeps the rewrite to a single step. Example:
                        // with {3→5, 5→7}, an action pointing at flow 3 ends at 5, not 7, because
                        // the new id is never looked up again.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Grid walk for page-name remapping, covering the actions and events of every cell.
     */
    public static void changePageReferences(TemplatePage page, HashMap<String, String> changedPagePaths) {

        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                TouchObject to = page.getTouchObject(x, y);

                ImportTools.changePageReferences(to.getActions(), changedPagePaths);
                ImportTools.changePageReferences(to.getEvents(), changedPagePaths);
            }
        }
    }

    /**
     * Renames the target page of both navigation action types. Stored names and keys are compared
     * ignoring case, so "Main" in an action matches a key "MAIN", and the stored name is replaced
     * with the map value exactly as written.
     */
    public static void changePageReferences(ArrayList<BaseAction> actions, HashMap<String, String> changedPagePaths) {

        for (BaseAction action : actions) {

            if (action instanceof GoToPageAction) {
                GoToPageAction goToPageAction = (GoToPageAction) action;

                // Because case is ignored, two keys differing only in case can both match one
                // action; which one applies depends on HashMap iteration order, since the loop
                // stops at whichever comes first.
                for (Map.Entry<String, String> changedPage : changedPagePaths.entrySet()) {
                    // getPage() is dereferenced directly, so an action whose page is null would
                    // throw NullPointerException and abort the rest of the list.
                    if (goToPageAction.getPage().equalsIgnoreCase(changedPage.getKey())) {
                        goToPageAction.setPage(changedPage.getValue());
                        break;
                    }
                }
            } else if (action instanceof GoToPageOnDeviceAction) {
                // Same case-insensitive, first-match-only rule as the plain navigation branch
                // above.
                GoToPageOnDeviceAction goToPageOnDeviceAction = (GoToPageOnDeviceAction) action;

                for (Map.Entry<String, String> changedPage : changedPagePaths.entrySet()) {
                    if (goToPageOnDeviceAction.getPage().equalsIgnoreCase(changedPage.getKey())) {
                        goToPageOnDeviceAction.setPage(changedPage.getValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks every cell and remaps value ids in its actions and events, calling Tools.sleep(1L)
     * once after each cell.
     */
    public static void changeValueReferences(TemplatePage page, ArrayList<ImportValueObject> changedValues) {

        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                TouchObject to = page.getTouchObject(x, y);

                ImportTools.changeValueReferences(to.getActions(), changedValues);
                ImportTools.changeValueReferences(to.getEvents(), changedValues);
                // Runs once per cell however many actions it holds, so an 8×4 page makes 32 calls.
                Tools.sleep(1L);
            }
        }
    }

    /**
     * Remaps value ids from a list of ImportValueObject entries, each giving an old id, a new id
     * and a new name. Old ids are compared ignoring case, the list is scanned in order and the
     * first match wins. Two patterns follow: actions that keep only an id string, which is first
     * resolved through ValueManager, and actions that hold a Value object, which is changed in
     * place and then passed back through the setter.
     */
    public static void changeValueReferences(ArrayList<BaseAction> actions, ArrayList<ImportValueObject> changedValues) {

        for (BaseAction action : actions) {

            // The state id is compared with the list directly, without consulting ValueManager, so
            // it is remapped even when no value with that id is registered here.
            if (action instanceof LogicIfAction) {
                LogicIfAction ifAction = (LogicIfAction) action;

                for (ImportValueObject obj : changedValues) {
                    // getOldId() is the receiver, so every ImportValueObject must carry a non-null
                    // old id; a null state id on the action simply fails to match.
                    if (obj.getOldId().equalsIgnoreCase(ifAction.getStateId())) {
                        ifAction.setStateId(obj.getNewId());
                        break;
                    }
                }
            } else if (action instanceof LogicExtendedIfAction) {
                LogicExtendedIfAction extendedIfAction = (LogicExtendedIfAction) action;

                // Every condition line is checked on its own, so one extended if can end up
                // pointing at several different new ids.
                for (IfActionLineModel line : extendedIfAction.getLineModels()) {
                    DynamicVar var = line.getDynamicVar();
                    // Lines without a variable are skipped rather than treated as an error.
                    if (var != null) {
                        for (ImportValueObject obj : changedValues) {
                            if (obj.getOldId().equalsIgnoreCase(var.getId())) {
                                // The id is set on the DynamicVar taken from the line, with no
                                // setter call back to the line or the action.
                                var.setId(obj.getNewId());
                                break;
                            }
                        }
                    }
                }
            } else if (action instanceof LogicSetValueAction) {
                // Id-only action: its stored id is used to look up a Value in ValueManager, and
                // remapping happens only if that lookup returns one. If the old id is not
                // registered on this side, the action keeps its old id and nothing is logged.
                LogicSetValueAction setValueAction = (LogicSetValueAction) action;

                Value value = ValueManager.get().getValueById(setValueAction.getId());
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        // The match uses the id of the looked-up Value rather than the action's
                        // raw string.
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            setValueAction.setId(obj.getNewId());
                            // Both id and display name are replaced, so the action shows the
                            // imported value's new name.
                            setValueAction.setPrettyName(obj.getNewName());
                            break;
                        }
                    }
                }
            } else if (action instanceof LogicIncrementCustomState) {
                // Same lookup-then-match flow as the set-value branch, updating id and pretty
                // name.
                LogicIncrementCustomState incrementAction = (LogicIncrementCustomState) action;

                Value value = ValueManager.get().getValueById(incrementAction.getId());
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            incrementAction.setId(obj.getNewId());
                            incrementAction.setPrettyName(obj.getNewName());
                            break;
                        }
                    }
                }
            } else if (action instanceof LogicRandomizeCustomState) {
                // Same lookup flow; only the id is replaced here and no pretty name is set.
                LogicRandomizeCustomState randomizeAction = (LogicRandomizeCustomState) action;

                Value value = ValueManager.get().getValueById(randomizeAction.getId());
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            randomizeAction.setId(obj.getNewId());
                            break;
                        }
                    }
                }
            } else if (action instanceof OnStateAwarenessChangedEvent) {
                OnStateAwarenessChangedEvent awarenessEvent = (OnStateAwarenessChangedEvent) action;

                // Resolved through ValueManager like the id-only branches above, but a failed
                // lookup is logged instead of being skipped silently.
                Value value = ValueManager.get().getValueById(awarenessEvent.getStateId());
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            awarenessEvent.setStateId(obj.getNewId());
                            break;
                        }
                    }
                } else {
                    // The warning carries the unresolved id; the event is left unchanged and
                    // processing continues with the next action.
                    Logger.get().logWarning("Pages", "Importing Page has issues: Given state id is not available (ignore if native TP state): " + awarenessEvent.getStateId());
                }
            } else if (action instanceof FileContentsToStateAction) {
                // Value-id half of this type; its file path is handled by
                // changeExternalFileReferenceForActions. Resolution goes through ValueManager as
                // in the set-value branch.
                FileContentsToStateAction fileContentsAction = (FileContentsToStateAction) action;

                Value value = ValueManager.get().getValueById(fileContentsAction.getId());
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            fileContentsAction.setId(obj.getNewId());
                            fileContentsAction.setPrettyName(obj.getNewName());
                            break;
                        }
                    }
                }
            } else if (action instanceof FileGetLineToValueAction) {
                // Value-object branch: the action hands out its Value, whose id and pretty name
                // are overwritten when its current id matches an old id.
                FileGetLineToValueAction getLineAction = (FileGetLineToValueAction) action;

                Value value = getLineAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            // The Value is changed before setValue is called, so any holder of
                            // this same instance sees the new id at once; the setter then stores
                            // the changed object back on the action.
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            getLineAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof FileLineCountAction) {
                // Same value-object update of id and pretty name as the line-fetch branch above.
                FileLineCountAction lineCountAction = (FileLineCountAction) action;

                Value value = lineCountAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            lineCountAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof LogicCalculateStatesAction) {
                LogicCalculateStatesAction calculateAction = (LogicCalculateStatesAction) action;

                // A null Value means the action has no target value and is skipped.
                Value value = calculateAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            calculateAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof LogicAdvancedCalculationAction) {
                LogicAdvancedCalculationAction advancedCalculationAction = (LogicAdvancedCalculationAction) action;

                // Matched on the value's current id, ignoring case, against each list entry in
                // order.
                Value value = advancedCalculationAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            advancedCalculationAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof HueStoreCurrentStateAction) {
                HueStoreCurrentStateAction storeStateAction = (HueStoreCurrentStateAction) action;

                // Id and name are both rewritten on the instance this action returns.
                Value value = storeStateAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            storeStateAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof HueRestoreStateFromValueAction) {
                HueRestoreStateFromValueAction restoreStateAction = (HueRestoreStateFromValueAction) action;

                // Value-object branch; an id found nowhere in the list leaves the Value as it was.
                Value value = restoreStateAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            restoreStateAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof StringManipulationSubstringAction) {
                StringManipulationSubstringAction substringAction = (StringManipulationSubstringAction) action;

                // The first list entry whose old id matches wins; later entries with the same old
                // id are never applied.
                Value value = substringAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            substringAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof StringManipulationGetLengthAction) {
                StringManipulationGetLengthAction getLengthAction = (StringManipulationGetLengthAction) action;

                // Same in-place rename as the other value-object branches.
                Value value = getLengthAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            getLengthAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof StringManipulationGetIndexOfAction) {
                StringManipulationGetIndexOfAction getIndexOfAction = (StringManipulationGetIndexOfAction) action;

                // Value-object branch; the setter receives the same instance it returned.
                Value value = getIndexOfAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            getIndexOfAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof StringManipulationGetLastIndexOfAction) {
                StringManipulationGetLastIndexOfAction getLastIndexOfAction = (StringManipulationGetLastIndexOfAction) action;

                // Value-object branch with id and pretty name updated together.
                Value value = getLastIndexOfAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            getLastIndexOfAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof StringManipulationGetOccurencesAction) {
                StringManipulationGetOccurencesAction getOccurencesAction = (StringManipulationGetOccurencesAction) action;

                // Matched by the value's id, not by its pretty name.
                Value value = getOccurencesAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            getOccurencesAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof NumberManipulationRoundAction) {
                NumberManipulationRoundAction roundAction = (NumberManipulationRoundAction) action;

                // Value-object branch; a null Value is skipped.
                Value value = roundAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            roundAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof StringManipulationTrimAction) {
                StringManipulationTrimAction trimAction = (StringManipulationTrimAction) action;

                // Same in-place update followed by setValue.
                Value value = trimAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            trimAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof PopupTextInputAction) {
                PopupTextInputAction textInputAction = (PopupTextInputAction) action;

                // Value-object branch; id and name change only on a case-insensitive id match.
                Value value = textInputAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            textInputAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof PopupYesNoAction) {
                PopupYesNoAction yesNoAction = (PopupYesNoAction) action;

                // Value-object branch, first match only.
                Value value = yesNoAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            yesNoAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof GetMouseLocationAction) {
                // Holds two separate Values, one per coordinate; each is matched against the whole
                // list on its own, so X and Y can map to different new ids, or only one of them
                // may change.
                GetMouseLocationAction getMouseLocationAction = (GetMouseLocationAction) action;

                Value value = getMouseLocationAction.getValueX();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            getMouseLocationAction.setValueX(value);
                            break;
                        }
                    }
                }
                // The local variable is reused for the Y value; the X result has already been
                // stored back by this point.
                value = getMouseLocationAction.getValueY();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            getMouseLocationAction.setValueY(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof StringManipulationSplitAndGetAction) {
                // An error-level log entry is written each time an action of this type is reached,
                // before any matching.
                Logger.get().logError("System", "Checking split");
                StringManipulationSplitAndGetAction splitAction = (StringManipulationSplitAndGetAction) action;

                Value value = splitAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            splitAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof LogicStateReplaceTextAction) {
                LogicStateReplaceTextAction replaceTextAction = (LogicStateReplaceTextAction) action;

                // Value-object branch with the usual id and name rewrite.
                Value value = replaceTextAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            replaceTextAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof WindowGetInfoAction) {
                WindowGetInfoAction windowInfoAction = (WindowGetInfoAction) action;

                // Value-object branch; the setter stores the changed instance back.
                Value value = windowInfoAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            windowInfoAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof WindowGetInfoRawAction) {
                WindowGetInfoRawAction windowInfoRawAction = (WindowGetInfoRawAction) action;

                // Same handling as the window info branch above.
                Value value = windowInfoRawAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            windowInfoRawAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof LogicUrlToStateAction) {
                LogicUrlToStateAction urlToStateAction = (LogicUrlToStateAction) action;

                // Value-object branch; unmatched ids are left unchanged.
                Value value = urlToStateAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            urlToStateAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof SetCaseOfValueAction) {
                SetCaseOfValueAction setCaseAction = (SetCaseOfValueAction) action;

                // Value-object branch; id and pretty name updated together.
                Value value = setCaseAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            setCaseAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof ClipboardToValueAction) {
                ClipboardToValueAction clipboardAction = (ClipboardToValueAction) action;

                // Same in-place update as the other value-object branches.
                Value value = clipboardAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            clipboardAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof TwitchGameInfoToValue) {
                TwitchGameInfoToValue gameInfoAction = (TwitchGameInfoToValue) action;

                // Value-object branch, matched ignoring case.
                Value value = gameInfoAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            gameInfoAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof TwitchChannelInfoToValueAction) {
                TwitchChannelInfoToValueAction channelInfoAction = (TwitchChannelInfoToValueAction) action;

                // Value-object branch; first matching entry applies.
                Value value = channelInfoAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            channelInfoAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof TwitchStreamInfoToValueAction) {
                TwitchStreamInfoToValueAction streamInfoAction = (TwitchStreamInfoToValueAction) action;

                // Value-object branch; a null Value is skipped.
                Value value = streamInfoAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            streamInfoAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof TwitchProfilePicUrlToValue) {
                TwitchProfilePicUrlToValue profilePicAction = (TwitchProfilePicUrlToValue) action;

                // Same rewrite of id and pretty name, then setValue.
                Value value = profilePicAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            profilePicAction.setValue(value);
                            break;
                        }
                    }
                }
            } else if (action instanceof GetScreenPixelColorAction) {
                GetScreenPixelColorAction pixelColorAction = (GetScreenPixelColorAction) action;

                // Final branch of the chain; action types not listed above keep their value
                // references unchanged.
                Value value = pixelColorAction.getValue();
                if (value != null) {
                    for (ImportValueObject obj : changedValues) {
                        if (obj.getOldId().equalsIgnoreCase(value.getId())) {
                            value.setId(obj.getNewId());
                            value.setPrettyName(obj.getNewName());
                            pixelColorAction.setValue(value);
                            break;
                        }
                    }
                }
            }
        }
    }

}
