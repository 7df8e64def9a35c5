/*
 * Computes per-row display information for a flat list of actions whose blocks are written as
 * paired start and end rows, and keeps the enabled flags of each pair in step.
 * calculateActionsInformation walks the list once. It tracks nesting depth in an int and keeps a
 * parallel stack of per-level type codes. For each row it writes the level, a snapshot of the
 * stack, a stick-to-top flag and error codes into an ActionListItemInfo at the same index.
 * fixEnablednessOfConnectedActions finds each block opener's matching end by counting depth again,
 * then copies the opener's enabled state onto that end.
 */
package app.core.api.actions;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.visuals.CommentAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.objects.ActionListItemInfo;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;

import java.util.ArrayList;

public class ActionListManager {
/**
 * Returns one ActionListItemInfo per input row, in the same order as loadedData, and reads the
 * actions without changing them; an empty list yields an empty result.
 */
public static ArrayList<ActionListItemInfo> calculateActionsInformation(ArrayList<BaseAction> loadedData, int activeEditID) {
    // Every result slot exists before the main pass, so the final error pass can reach any row by
    // index.
    ArrayList<ActionListItemInfo> results = new ArrayList<>();
    for (BaseAction row : loadedData) {
        results.add(new ActionListItemInfo());
    }
    // level counts open blocks; levels holds one code per open block, -1 when that block's opener
    // is disabled.
    int level = 0;
    int baseLevel = 0;
    ArrayList<Integer> levels = new ArrayList<>();//color up to its level
    for (int n = 0; n < loadedData.size(); n++) {
        // Block openers record the depth and stack as they were before the block, then push their
        // own code, so rows inside see one more entry. Example: an enabled LogicIfAction at depth
        // 0 gets level 0 and an empty snapshot, and the rows after it get level 1 and snapshot
        // [0].
        if (loadedData.get(n) instanceof LogicIfAction) {
            results.get(n).setLevel(level);
            results.get(n).copyLevelTypes(levels);
            level++;
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                levels.add(0);
            }
            results.get(n).setStickToTop(false);
        } else if (loadedData.get(n) instanceof LogicExtendedIfAction) {
            results.get(n).setLevel(level);
            results.get(n).copyLevelTypes(levels);
            level++;
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                levels.add(0);
            }
            results.get(n).setStickToTop(false);
        } else if (loadedData.get(n) instanceof IfFileAction) {
            results.get(n).setLevel(level);
            results.get(n).copyLevelTypes(levels);
            level++;
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                // File conditions push 6 rather than 0, so the rows they enclose carry a different
                // code.
                levels.add(6);
            }
            results.get(n).setStickToTop(false);
        } else if (loadedData.get(n) instanceof LogicEndIfAction) {
            // Block ends pop before copying the snapshot, so an end row gets the same level and
            // stack as its opener.
            level--;
            results.get(n).setLevel(level);
            results.get(n).setStickToTop(false);
            decrementLevelType(levels);
            results.get(n).copyLevelTypes(levels);
        } else if (loadedData.get(n) instanceof EndIfFileAction) {
            level--;
            results.get(n).setLevel(level);
            results.get(n).setStickToTop(false);
            decrementLevelType(levels);
            results.get(n).copyLevelTypes(levels);
        } else if (loadedData.get(n) instanceof LogicElseAction) {
            // An else at depth 0 has no enclosing block and is flagged with error code 10, but
            // processing continues.
            if (level == 0) {
                results.get(n).setErrorCode(10);
            }
            // The else closes the current branch and opens the next one at the same depth. It is
            // drawn at the outer level with the popped stack, then pushes a fresh entry and
            // restores the level. Example: inside an if at depth 1, the else shows level 0 and the
            // rows after it return to level 1.
            level--;
            results.get(n).setLevel(level);
            decrementLevelType(levels);
            results.get(n).copyLevelTypes(levels);
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                levels.add(0);
            }
            level++;
            results.get(n).setStickToTop(false);
        } else if (loadedData.get(n) instanceof LogicRepeatAmountAction) {
            results.get(n).setLevel(level);
            results.get(n).copyLevelTypes(levels);
            level++;
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                levels.add(0);
            }
            results.get(n).setStickToTop(false);
        } else if (loadedData.get(n) instanceof IterateFilesFromFolderAction) {
            results.get(n).setLevel(level);
            results.get(n).copyLevelTypes(levels);
            level++;
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                // Folder iteration pushes the colour index stored in the action's kColorIndex info
                // entry; the cast requires that entry to be an Integer.
                levels.add((Integer) loadedData.get(n).getInfo("kColorIndex"));
            }
            results.get(n).setStickToTop(false);
        } else if (loadedData.get(n) instanceof LogicRepeatAmountEndAction) {
            level--;
            results.get(n).setLevel(level);
            results.get(n).setStickToTop(false);
            decrementLevelType(levels);
            results.get(n).copyLevelTypes(levels);
        } else if (loadedData.get(n) instanceof IterateFilesFromFolderEndAction) {
            level--;
            results.get(n).setLevel(level);
            results.get(n).setStickToTop(false);
            decrementLevelType(levels);
            results.get(n).copyLevelTypes(levels);
        } else if (loadedData.get(n) instanceof IterateFilesFromFolderEndAction) {
            level--;
            results.get(n).setLevel(level);
            results.get(n).setStickToTop(false);
            decrementLevelType(levels);
            results.get(n).copyLevelTypes(levels);
        } else if (loadedData.get(n) instanceof HoldKeyPressAction) {
            results.get(n).setLevel(level);
            results.get(n).copyLevelTypes(levels);
            level++;
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                levels.add(4);
            }
            results.get(n).setStickToTop(false);
            //check end:
            boolean end = analyseHoldKeyHasEnd(((HoldKeyPressAction) loadedData.get(n)).getId(), loadedData);
            if (!end) {
                results.get(n).setErrorCode(30);
            } else {
                results.get(n).setErrorCode(0);
            }
        } else if (loadedData.get(n) instanceof HoldKeyPressMacOsAction) {
            results.get(n).setLevel(level);
            results.get(n).copyLevelTypes(levels);
            level++;
            if (loadedData.get(n).isDisabled()) {
                levels.add(-1);
            } else {
                levels.add(4);
            }
            results.get(n).setStickToTop(false);
            //check end:
            boolean end = analyseHoldKeyHasEnd(((HoldKeyPressMacOsAction) loadedData.get(n)).getId(), loadedData);
            if (!end) {
                results.get(n).setErrorCode(30);
            } else {
                results.get(n).setErrorCode(0);
            }
        } else if (loadedData.get(n) instanceof HoldKeyPressEndAction) {
            level--;
            results.get(n).setLevel(level);
            results.get(n).setStickToTop(false);
            decrementLevelType(levels);
            results.get(n).copyLevelTypes(levels);
        } else if (loadedData.get(n) instanceof CommentAction && loadedData.size() > n + 1 && loadedData.get(n + 1).isEvent()) {
            level--;
            results.get(n).setLevel(0);
            results.get(n).setStickToTop(false);
            decrementLevelType(levels);
        } else if (loadedData.get(n).isEvent()) {
            //events
            decrementLevelType(levels);
            // An event starts a new top-level section: one stack entry is popped and depth resets
            // to 0.
            level = 0;
            baseLevel = 0;
            results.get(n).setLevel(level);
            // These four event types get no body level and push nothing, so the rows after them
            // stay at level 0. Every other event opens a body at level 1 with its own stack entry.
            if (loadedData.get(n) instanceof AutoUpdaterEvent || loadedData.get(n) instanceof OnObsCPUToTextEvent
                    || loadedData.get(n) instanceof KeepButtonImageLinkedToExternalFileEvent
                    || loadedData.get(n) instanceof OnSourceOutputToIconEvent) {
            } else {
                level = 1;
                baseLevel = 1;
                results.get(n).setStickToTop(false);
                if (loadedData.get(n).isDisabled()) {
                    levels.add(-1);
                } else {
                    levels.add(0);
                }
            }
        } else {
            // Ordinary rows take the current depth and snapshot, and they are the only rows marked
            // stick-to-top.
            results.get(n).setLevel(level);
            results.get(n).setStickToTop(true);
            results.get(n).copyLevelTypes(levels);
        }
    }
    // When the final depth is above the last event's body depth, LogicIfAction rows are flagged
    // with error 11 from the top of the list, one per level above it. Example: a final level of 2
    // after an event with a body (depth 1) flags the first LogicIfAction row and then returns.
    if (level > baseLevel) {
        for (int n = 0; n < results.size(); n++) {
            if (loadedData.get(n) instanceof LogicIfAction) {
                results.get(n).setErrorCode(11);
                level--;
                if (level == baseLevel) {
                    return results;
                }
            }
        }
    }
    return results;
}

/**
 * Pops the innermost entry. An empty stack is left alone, so an end with no opener does not throw.
 */
private static void decrementLevelType(ArrayList<Integer> levels) {
    if (levels.size() > 0) {
        levels.remove(levels.size() - 1);
    }
}

/**
 * Scans every row for a HoldKeyPressEndAction whose id equals the given id, ignoring case; returns
 * false when none matches, including for an empty list.
 */
private static boolean analyseHoldKeyHasEnd(String id, ArrayList<BaseAction> rows) {
    for (BaseAction row : rows) {
        if (row instanceof HoldKeyPressEndAction) {
            if (((HoldKeyPressEndAction) row).getId().equalsIgnoreCase(id)) {
                return true;
            }
        }
    }
    return false;
}

/**
 * Finds the end row that closes the opener at indx and gives it the opener's enabled state. Depth
 * is counted over all block kinds from the start of the list, and neededLevel is the depth just
 * before the opener. The end class is chosen from the opener's type and defaults to
 * LogicEndIfAction for the two logic if kinds.
 */
private static void fixSingleActionEnabledState(ArrayList<BaseAction> actions, int indx) {
    int level = 0;
    int neededLevel = 0;
    boolean started = false;
    Class actionClazz = null;
    for (int n = 0; n < actions.size(); n++) {
        if (n == indx) {
            started = true;
            actionClazz = LogicEndIfAction.class;
            neededLevel = level;
            if (actions.get(n) instanceof IfFileAction) {
                actionClazz = EndIfFileAction.class;
            } else if (actions.get(n) instanceof LogicRepeatAmountAction) {
                actionClazz = LogicRepeatAmountEndAction.class;
            } else if (actions.get(n) instanceof IterateFilesFromFolderAction) {
                actionClazz = IterateFilesFromFolderEndAction.class;
            } else if (actions.get(n) instanceof HoldKeyPressAction) {
                actionClazz = HoldKeyPressEndAction.class;
            } else if (actions.get(n) instanceof HoldKeyPressMacOsAction) {
                actionClazz = HoldKeyPressEndAction.class;
            }
        }
        // The opener's own row raises the level here, after neededLevel was captured, so it can
        // never match itself; else rows do not change depth.
        if (actions.get(n) instanceof LogicIfAction) {
            level++;
        } else if (actions.get(n) instanceof LogicExtendedIfAction) {
            level++;
        } else if (actions.get(n) instanceof IfFileAction) {
            level++;
        } else if (actions.get(n) instanceof LogicRepeatAmountAction) {
            level++;
        } else if (actions.get(n) instanceof IterateFilesFromFolderAction) {
            level++;
        } else if (actions.get(n) instanceof HoldKeyPressAction) {
            level++;
        } else if (actions.get(n) instanceof HoldKeyPressMacOsAction) {
            level++;
        } else if (actions.get(n) instanceof LogicEndIfAction) {
            level--;
        } else if (actions.get(n) instanceof EndIfFileAction) {
            level--;
        } else if (actions.get(n) instanceof LogicRepeatAmountEndAction) {
            level--;
        } else if (actions.get(n) instanceof IterateFilesFromFolderEndAction) {
            level--;
        } else if (actions.get(n) instanceof HoldKeyPressEndAction) {
            level--;
        }
        // The comparison uses the exact class, so only that end type qualifies, and only once
        // depth has returned to the opener's. Example: for rows If, If, EndIf, EndIf with indx 0,
        // the depths are 1, 2, 1, 0, so the last row is chosen. If no end matches, the loop
        // finishes without changing anything.
        if (started && actions.get(n).getClass() == actionClazz && level == neededLevel) {
            if (actions.get(n).isEnabled() != actions.get(indx).isEnabled()) {
                actions.get(n).setEnabled(actions.get(indx).isEnabled());
            }
            // Only the first matching end is updated.
            return;
        }
    }
}

/**
 * Applies fixSingleActionEnabledState to every opener. Each call changes only that opener's end
 * and reads only the opener's own flag, so the order of calls does not affect the outcome.
 */
public static void fixEnablednessOfConnectedActions(ArrayList<BaseAction> actions) {
    for (int n = 0; n < actions.size(); n++) {
        if (actions.get(n) instanceof LogicIfAction || actions.get(n) instanceof LogicExtendedIfAction
                || actions.get(n) instanceof IfFileAction || actions.get(n) instanceof LogicRepeatAmountAction
                || actions.get(n) instanceof IterateFilesFromFolderAction || actions.get(n) instanceof HoldKeyPressMacOsAction
                || actions.get(n) instanceof HoldKeyPressAction) {
            fixSingleActionEnabledState(actions, n);
        }
    }
}
}
