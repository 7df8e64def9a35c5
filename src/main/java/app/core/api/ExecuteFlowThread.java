/*
 * Runs a button's action list on its own thread, one step at a time, handling If/Else/EndIf
 * blocks, nested counted repeats, folder file iteration, timers and actions that change visuals,
 * pages or button state. Branching and loops work by marking indices in a skip list and by keeping
 * stacks of RepeatObject entries for open repeats and file iterations. The loop index jumps back
 * to a block's start when another pass is due. A timer can stop the loop and hand the remaining
 * actions, the skip list and the repeat stack to a new thread that starts after a delay. The
 * restricted mode runs only an allowed set of action classes.
 */
package app.core.api;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.categories.states.actions.LogicSetButtonState;
import app.categories.states.actions.LogicSetOtherButtonState;
import app.categories.states.actions.LogicToggleStateButtonAction;
import app.categories.timers.actions.TimerAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.ChangePageBackgroundAction;
import app.categories.visuals.CommentAction;
import app.categories.visuals.PluginVisualsChangeAction;
import app.categories.visuals.RestoreOrignalVisualsAction;
import app.categories.visuals.SetIconWithUrlAction;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.RepeatObject;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.utils.StateStore;
import app.utils.StateUtils;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Call start() rather than run() so the flow runs off the caller's thread. The chosen constructor
 * decides which mode run() uses and whether a listener hears the end. Only the continuation
 * constructor takes a non-zero start index and restored loop state.
 */
public class ExecuteFlowThread extends Thread {

    /*
    In this class, we will run the list of actions one by one, taking into account any If statements
     and other special actions such as Repeat Loop and File iterators.
     */
    private ArrayList<BaseAction> actions;
    /**
     * Holds a page title, not a path: either the title of the main connection's current page or
     * the value from Tools.backwardsCompatiblePageTitle. Visual actions get it as their page name.
     */
    private String pageName;
    private String pagePath;
    private GridLocation buttonOriginLocation;
    private boolean buttonDefaultState;

    /**
     * Null in the second and third constructors, so flows built by those never report that they
     * finished.
     */
    private FlowExecutionListener listener;
    /**
     * Set only by the allowed-actions constructor; it makes run() take the restricted path instead
     * of the full one.
     */
    private boolean isRunningExcludingActions = false;
    /**
     * Only read by actionIsSupported, which only the restricted path calls; the other constructors
     * leave it null.
     */
    private ArrayList<Class<?>> supportedActions;

    /**
     * A value above zero is what makes runNewFlow use the start* fields below instead of fresh
     * state. The continuation constructor always gets at least 1, because it is given the index
     * after the timer.
     */
    private int startIndex = 0;
    /**
     * The skip list carried into a continuation thread. It is the same list object the earlier
     * thread used, not a copy.
     */
    private ArrayList<Integer> startNotRunActionsAtIndex = new ArrayList<>();
    private ArrayList<RepeatObject> startRepeatValues = new ArrayList<>();
    private ArrayList<RepeatObject> startFileIterators = new ArrayList<>();
    private int startRepeatLevel = 0;
    private int startFileIterateLevel = 0;

    // local states
    private LocalStates localStates = new LocalStates();
    /**
     * Set just before a timer hands the rest of the flow to another thread. run() then does not
     * call onFinished, so the listener hears the end once, from the last thread in the chain.
     * Atomic because the handing thread sets it and run() reads it.
     */
    private AtomicBoolean isContinuingOnOtherFlowThread = new AtomicBoolean(false);
    /**
     * Null when the first constructor is used. Visual actions then look up the main connection for
     * the page name instead.
     */
    private MobileConnection mobileConnection;

    /**
     * Takes the page from the main connection's current page path. If PageManager has no such
     * page, pageName stays empty and pagePath stays null. No button location is set, so button-state
     * actions act with a null location.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, FlowExecutionListener listener, LocalStates localStates) {
        this.actions = actions;
        pageName = "";
        this.buttonOriginLocation = null;
        this.buttonDefaultState = false;
        this.listener = listener;
        this.localStates = localStates;
        if(this.localStates == null) {
            this.localStates = new LocalStates();
        }
        // The page is read once, here, so a later page change does not affect this flow.
        String currentPage = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
        TemplatePage page = PageManager.get().getPage(currentPage);
        if(page != null) {
            pageName = page.getTitle() != null ? page.getTitle() : "";
            pagePath = page.getPath();
        }
    }

    /**
     * The page name argument is unused; pageName is built from the pageId argument through the
     * connection-aware title helper.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, String pageName, GridLocation buttonLocation,
                             boolean buttonDefaultState, String pageId,
                             LocalStates localStates, MobileConnection mobileConnection, String pagePath) {
        this.actions = actions;
        this.pagePath = pagePath;
        this.pageName = Tools.backwardsCompatiblePageTitle(pageId, mobileConnection);
        this.buttonOriginLocation = buttonLocation;
        this.buttonDefaultState = buttonDefaultState;
        this.localStates = localStates;
        if(this.localStates == null) {
            this.localStates = new LocalStates();
        }
        this.mobileConnection = mobileConnection;
    }

    /**
     * Builds a restricted flow, which runs only actions whose exact class is in supportedActions.
     * It has no listener and does not replace a null localStates.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, ArrayList<Class<?>> supportedActions, String pageName, GridLocation buttonLocation, boolean buttonDefaultState,
                             LocalStates localStates, MobileConnection mobileConnection, String pageKey) {
        this.pagePath = pageKey;
        this.actions = actions;
        this.pageName = Tools.backwardsCompatiblePageTitle(pageName, mobileConnection);
        this.buttonOriginLocation = buttonLocation;
        this.buttonDefaultState = buttonDefaultState;
        // This flag alone routes run() to runRestrictedFlow.
        isRunningExcludingActions = true;
        this.supportedActions = supportedActions;
        this.localStates = localStates;
        this.mobileConnection = mobileConnection;
    }

    /**
     * Builds the continuation that a timer starts: execution resumes at startIndex with the skip
     * list, repeat stack and repeat level from the thread that scheduled it. The file iterator
     * stack and level are not among the parameters; the scheduling thread sets them afterwards.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, FlowExecutionListener listener, int startIndex, ArrayList<Integer> notRunActionsAtIndex,
                             int repeatLevel, ArrayList<RepeatObject> repeatValues, String pageName, GridLocation buttonLocation, boolean buttonDefaultState,
                             LocalStates localStates, MobileConnection mobileConnection, String pageKey) {
        this.pagePath = pageKey;
        this.actions = actions;
        this.pageName = Tools.backwardsCompatiblePageTitle(pageName, mobileConnection);
        this.buttonOriginLocation = buttonLocation;
        this.buttonDefaultState = buttonDefaultState;
        this.listener = listener;
        this.startIndex = startIndex;
        this.startNotRunActionsAtIndex = notRunActionsAtIndex;
        this.startRepeatLevel = repeatLevel;
        this.startRepeatValues = repeatValues;
        this.localStates = localStates;
        this.mobileConnection = mobileConnection;
    }

    /**
     * Runs one of the two loops to its end or to a stop. It then tells the listener, unless a
     * timer moved the rest of the work to another thread. A Stop action still leads to onFinished,
     * because it only breaks out of the loop.
     */
    @Override
    public void run() {
        if (isRunningExcludingActions) {
            runRestrictedFlow();
        }
        else {
            runNewFlow();
        }
        if (!isContinuingOnOtherFlowThread.get() && listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Main loop. The index i moves forward by hand because repeat ends and file iteration ends set
     * it back to a block's start. Skipping an empty loop moves it past the matching end. Every If
     * marks the indices of the branch not taken in notRunActionsAtIndex; a loop going back clears
     * those marks in its range so they are checked again. repeatLevel and fileIterateLevel track
     * the depth of each stack.
     */
    private void runNewFlow() {
        ArrayList<Integer> notRunActionsAtIndex = new ArrayList<>();
        int repeatLevel = 0;
        int fileIterateLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<>();
        ArrayList<RepeatObject> fileIterators = new ArrayList<>();

        // Only a continuation thread has startIndex above zero, so a fresh flow always starts with
        // empty stacks and lists. A continuation adds to the lists of the thread that scheduled
        // it.
        if (startIndex > 0) {
            notRunActionsAtIndex = startNotRunActionsAtIndex;
            repeatValues = startRepeatValues;
            repeatLevel = startRepeatLevel;
            fileIterators = startFileIterators;
            fileIterateLevel = startFileIterateLevel;
        }

        int i = startIndex;
        actions_loop:
        while (i < actions.size()) {
            BaseAction action = actions.get(i);

            // Indices marked by an If that came before are passed over without logging or running.
            if (notRunActionsAtIndex.contains(i)) {
                i++;
                continue;
            }
            // A disabled If is not evaluated, so it marks nothing and both of its branches run in
            // order. The three If kinds share the EndIf and Else search.
            if ((action instanceof LogicIfAction || action instanceof IfFileAction || (action instanceof LogicExtendedIfAction)) && action.isEnabled()) {
                boolean criteriaMet = false;
                if (action instanceof LogicIfAction) {
                    criteriaMet = StateUtils.checkIfStatement((LogicIfAction) action, buttonOriginLocation, pagePath, buttonDefaultState, localStates);
                }
                else if (action instanceof IfFileAction) {
                    criteriaMet = ((IfFileAction)action).evaluate(localStates);
                }
                else if (action instanceof LogicExtendedIfAction) {
                    criteriaMet = ((LogicExtendedIfAction)action).evaluate(buttonOriginLocation, pagePath, buttonDefaultState, localStates);
                }

                // Both searches start after the If, and their nesting counters skip over inner If
                // blocks. With no matching EndIf, the block runs to the end of the list.
                int locationElse = getLocationElse(actions, i + 1);
                int locationEnd = getLocationEnd(actions, i + 1);
                if(locationEnd == -1) {
                    locationEnd = actions.size();
                }

                // Example with If at 2, Else at 5 and EndIf at 8. If false, 2 to 4 are marked, so
                // 5 to 8 run, Else and EndIf included. If true, 5 to 7 are marked. Without an
                // Else, a false If marks 2 to 7. The If itself was marked, but it still finishes
                // this pass, since the skip check came first.
                if (!criteriaMet) {
                    if (locationElse != -1) {
                        for (int j = i; j < locationElse; j++) {
                            notRunActionsAtIndex.add(j);
                        }
                    } else {
                        for (int j = i; j < locationEnd; j++) {
                            notRunActionsAtIndex.add(j);
                        }
                    }
                } else {
                    // A true If without an Else marks nothing, and the whole body up to EndIf
                    // runs.
                    if (locationElse != -1) {
                        for (int j = locationElse; j < locationEnd; j++) {
                            notRunActionsAtIndex.add(j);
                        }
                    }
                }
            }

            // Always true, so the branch below is taken whenever the action is enabled.
            boolean runAction = true;

            if (runAction && action.isEnabled()) {
                // End markers and comments are not logged, so a loop's closing action adds no line
                // on each pass.
                if(!(action instanceof LogicRepeatAmountEndAction) &&
                   !(action instanceof CommentAction) &&
                   !(action instanceof IterateFilesFromFolderEndAction)) {
                    // Falls back from the state-aware log text to the plain one, then to the
                    // detailed string, taking the first that is not blank.
                    String logMessage = action.writeLogLine(localStates);
                    if (logMessage.isBlank()) {
                        logMessage = action.writeLogLine();
                    }
                    if (logMessage.isBlank()) {
                        // last chance: use to string
                        logMessage = action.toDetailedString();
                    }
                    if(buttonOriginLocation != null) {
                        Logger.get().log("Action Flow", " - Doing action (" + buttonOriginLocation.toString() + "): " + logMessage.trim());
                    }
                    else {
                        Logger.get().log("Action Flow", " - Doing action (-): " + logMessage);
                    }
                }

                // Each branch below handles one action kind itself. The final else covers the rest
                // by calling doAction after any page and button context it needs is set.
                if (action instanceof GoToPageAction) {
                    Communication.requestNewPageClient((GoToPageAction) action, mobileConnection);
                }
                else if (action instanceof GoToPageOnDeviceAction) {
                    Communication.requestNewPageClientOnDevice((GoToPageOnDeviceAction) action, localStates);
                }
                else if (action instanceof IterateFilesFromFolderAction) {
                    IterateFilesFromFolderAction iterateAction = (IterateFilesFromFolderAction) action;
                    ArrayList<String> result = iterateAction.createFileCollection(localStates);
                    // A null or empty file list means the body never runs: the search below jumps
                    // past the matching end marker instead of pushing an iterator.
                    if (result == null || result.size() < 1) {
                        Logger.get().log("Action Flow", " - Doing action (-): File Sub Folder iteration, 0 files/folder, skipping iteration");

                        // we find other IterateFilesFromFolderEndAction to continue with + skip this iteration
                        int searchLevel = 0;
                        // Nested iterate starts raise searchLevel and ends lower it, so only the
                        // end at level 0 closes this loop. Example: start at 3, inner start at 5,
                        // end at 7, end at 9 gives level 1, then 0 at 7, and returns at 9 with i
                        // set to 10.
                        for(int searchIndex = (i + 1); searchIndex < actions.size(); searchIndex++) {
                            BaseAction searchAction = actions.get(searchIndex);
                            if(searchAction instanceof IterateFilesFromFolderAction) {
                                searchLevel += 1;
                            }
                            else if(searchAction instanceof IterateFilesFromFolderEndAction) {
                                if(searchLevel == 0) {
                                    i = searchIndex + 1;
                                    continue actions_loop;
                                }
                                else {
                                    searchLevel -= 1;
                                }
                            }
                        }

                        // didn't find a closing action? exit
                        i = actions.size();
                    }
                    else {
                        // Amount 0 and the file list set the iterator up; its state and walking
                        // through the list are left to RepeatObject. The start index is where the
                        // matching end jumps back to.
                        fileIterateLevel += 1;
                        RepeatObject fileIterator = new RepeatObject();
                        fileIterator.setAmount(0);
                        fileIterator.setStartIndex(i);
                        fileIterator.setList(result);
                        fileIterators.add(fileIterator);
                        // Writes the local states for the current file before the loop body reads
                        // them.
                        fileIterator.updateFileLocalStates(localStates);
                    }
                }
                else if (action instanceof LogicRepeatAmountAction) {
                    LogicRepeatAmountAction repeatAction = (LogicRepeatAmountAction) action;
                    int repeatAmount = repeatAction.getAmount(localStates);

                    // A count below 1, zero or negative, skips the whole block with the same
                    // nesting-aware search used for empty file lists. Only repeat starts and ends
                    // count toward the nesting here.
                    if(repeatAmount < 1) {
                        Logger.get().log("Action Flow", " - Doing action (-): Repeat 0 times, skipping full repeat");

                        // we find other Repeat Action End to continue with + skip this iteration
                        int searchLevel = 0;
                        // If no matching end exists, i becomes the list size after the loop, which
                        // ends the flow.
                        for(int searchIndex = (i + 1); searchIndex < actions.size(); searchIndex++) {
                            BaseAction searchAction = actions.get(searchIndex);
                            if(searchAction instanceof LogicRepeatAmountAction) {
                                searchLevel += 1;
                            }
                            else if(searchAction instanceof LogicRepeatAmountEndAction) {
                                if(searchLevel == 0) {
                                    i = searchIndex + 1;
                                    continue actions_loop;
                                }
                                else {
                                    searchLevel -= 1;
                                }
                            }
                        }

                        // didn't find a closing action? exit
                        i = actions.size();
                    }
                    else {
                        // repeatLevel is the depth of this repeat, from 1 for the outermost. It
                        // picks which numbered repeat state this loop writes.
                        repeatLevel += 1;
                        RepeatObject repeater = new RepeatObject();
                        repeater.setAmount(repeatAmount);
                        repeater.setStartIndex(i);
                        repeatValues.add(repeater);
                        // The first pass is always iteration 1 and is written before the body
                        // runs.
                        updateRepeatLocalState(1, repeatLevel, localStates);
                    }
                }
                else if (action instanceof LogicRepeatAmountEndAction) {
                    // Acts on the innermost open repeat, the last on the stack. An end reached
                    // with no open repeat finds the stack empty, and get(size - 1) throws.
                    if (repeatValues.get(repeatValues.size() - 1).doNext()) {
                        // The iteration number is total minus what getAmount returns, plus one.
                        // With a total of 3 and getAmount returning 1 after doNext, the state
                        // becomes 3.
                        int iteration = repeatValues.get(repeatValues.size() - 1).getTotal() -
                                repeatValues.get(repeatValues.size() - 1).getAmount();
                        iteration++;
                        updateRepeatLocalState(iteration, repeatLevel, localStates);

                        int endIndex = i;
                        // Goes back to the repeat start action itself. The i++ below then moves to
                        // the first body action, so the start is not run again and no new
                        // RepeatObject is pushed.
                        i = repeatValues.get(repeatValues.size() - 1).getStartIndex();

                        // Clears the If marks from the last pass inside this body so each If
                        // decides again on this pass; marks before the repeat start stay.
                        for (int j = i; j < endIndex; j++) {
                            if (notRunActionsAtIndex.contains(j)) {
                                notRunActionsAtIndex.remove(Integer.valueOf(j));
                            }
                        }
                        // The continue skips the i++ at the end of the loop, so this is the only
                        // step forward on a jump back.
                        i++;
                        continue;
                    }
                    else {
                        // When doNext reports no more passes, the repeat is popped and the flow
                        // goes on after the end marker. The numbered repeat state keeps its last
                        // value.
                        repeatValues.remove(repeatValues.size() - 1);
                        repeatLevel--;
                    }
                }
                else if (action instanceof IterateFilesFromFolderEndAction) {
                    // Same jump-back pattern as the repeat end, on the innermost file iterator:
                    // return to the iterate action, refresh the file states, clear the If marks in
                    // the body, then step past the start.
                    if (fileIterators.get(fileIterators.size() - 1).doNext()) {
                        int endIndex = i;
                        RepeatObject currentIterateObject = fileIterators.get(fileIterators.size() - 1);
                        // The iterator was taken from the stack before i is reset, so the same
                        // object receives the refreshed file states.
                        i = currentIterateObject.getStartIndex();

                        // update the file local states
                        currentIterateObject.updateFileLocalStates(localStates);

                        // Only marks between the iterate start and this end are removed, so a
                        // branch chosen outside the loop stays as it was.
                        for (int j = i; j < endIndex; j++) {
                            if (notRunActionsAtIndex.contains(j)) {
                                notRunActionsAtIndex.remove(Integer.valueOf(j));
                            }
                        }
                        i++;
                        continue;
                    }
                    else {
                        // The finished iterator is popped before the outer one is restored. Once
                        // no file loop is open, the file states keep the last file's values.
                        fileIterators.remove(fileIterators.size() - 1);
                        fileIterateLevel--;
                        // The outer iterator writes its current file back, because the inner loop
                        // had overwritten the shared file states.
                        if(fileIterateLevel > 0) {
                            // reset w/e file iterator was used before this one
                            fileIterators.get(fileIterators.size() - 1).updateFileLocalStates(localStates);
                        }
                    }
                }
                else if (action instanceof LogicSetButtonState) {
                    // Sets the state of the button that started the flow, found by page path and
                    // grid location.
                    StateStore.getInstance().setBoolState(pagePath, buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                }
                else if (action instanceof ExecuteFlowTemplateAction){
                    ((ExecuteFlowTemplateAction) action).doAction(buttonOriginLocation, buttonDefaultState, localStates, mobileConnection);
                }
                else if (action instanceof LogicToggleStateButtonAction) {
                    StateStore.getInstance().toggleBoolState(pagePath, buttonOriginLocation);
                }
                else if (action instanceof LogicSetOtherButtonState) {
                    // Changes another button, named by its id, on this flow's page path.
                    PageManager.get().setStateButtonByPageTitle(pagePath, ((LogicSetOtherButtonState)action).getButtonId(), ((LogicSetOtherButtonState)action).isValueSet());
                }
                else if (action instanceof LogicStopButtonExecution) {
                    Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                    // Ends the loop only. run() still calls onFinished, and any timer continuation
                    // already scheduled from an earlier flow still runs.
                    break;
                }
                else if (action instanceof TimerAction) {
                    int system = ((TimerAction) action).getTimerSystem();
                    // Timer system 1 runs the timer inside the action on this thread. Any other
                    // value stops this thread and continues on a new one after the wait.
                    if(system != 1) {
                        Logger.get().log("Action Flow", "Recreating new action flow for experimental timer");

                        // The wait is read with the local states, so it is fixed at the moment the
                        // timer is reached.
                        long waitTimeInMs = ((TimerAction)action).getTimerValueInMs(localStates);
                        // continue the remaining actions on a new flow thread after the wait time
                        int currentIndex = i;
                        final int currentRepeatLevel = repeatLevel;
                        // These are the live lists, not copies; the continuation keeps changing
                        // the same skip list and repeat stack, so loop progress carries across the
                        // wait.
                        final ArrayList<Integer> currentNotRunActionsAtIndex = notRunActionsAtIndex;
                        final ArrayList<RepeatObject> currentRepeatValues = repeatValues;
                        final ArrayList<RepeatObject> currentFileIterators = fileIterators;
                        final int currentFileIterateLevel = fileIterateLevel;
                        ScheduledExecutorService executorService
                                = Executors.newSingleThreadScheduledExecutor();
                        // A single-thread scheduler makes a new ExecuteFlowThread after the delay,
                        // starting at the action after the timer with the same page, button, local
                        // states and connection. That thread calls onFinished when it finishes.
                        executorService.schedule(()->{
                            ExecuteFlowThread thread
                                    = new ExecuteFlowThread(actions, listener, currentIndex + 1,
                                    currentNotRunActionsAtIndex,
                                    currentRepeatLevel, currentRepeatValues, pageName, buttonOriginLocation,
                                    buttonDefaultState, localStates, mobileConnection, pagePath);
                            thread.startFileIterators = currentFileIterators;
                            thread.startFileIterateLevel = currentFileIterateLevel;
                            thread.start();
                        }, waitTimeInMs, TimeUnit.MILLISECONDS);
                        // The delayed task still runs; the scheduler thread ends after it.
                        executorService.shutdown();
                        // Set before the return, so run() on this thread skips onFinished.
                        isContinuingOnOtherFlowThread.set(true);
                        return;
                    }
                    else {
                        action.doAction(localStates);
                    }
                }
                else if (action instanceof ChangeButtonVisualsAction) {
                    ((ChangeButtonVisualsAction) action).setButtonIndex(buttonOriginLocation);
                    ((ChangeButtonVisualsAction) action).setPageName(pageName, mobileConnection != null ? mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
                    ((ChangeButtonVisualsAction) action).setPagePath(pagePath);
                    ((ChangeButtonVisualsAction) action).doAction(localStates, mobileConnection);
                }
                else if (action instanceof RestoreOrignalVisualsAction) {
                    ((RestoreOrignalVisualsAction) action).setButtonIndex(buttonOriginLocation);
                    ((RestoreOrignalVisualsAction) action).setPagePath(pagePath);
                    ((RestoreOrignalVisualsAction) action).doAction(localStates);
                }
                else if (action instanceof ChangePageBackgroundAction) {
                    ((ChangePageBackgroundAction) action).setPageName(pageName, mobileConnection != null ? mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
                    ((ChangePageBackgroundAction) action).setPagePath(pagePath);
                    ((ChangePageBackgroundAction) action).doAction(localStates, mobileConnection);
                }
                else {
                    // These kinds need the button location, page name and page path before
                    // doAction, because the plain doAction call gets only the local states. An
                    // action not matched above, an If, Else or EndIf among them, ends up here.
                    if(action instanceof SetIconWithUrlAction) {
                        ((SetIconWithUrlAction) action).setButtonIndex(buttonOriginLocation);
                        ((SetIconWithUrlAction) action).setPageName(pageName, mobileConnection != null ? mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
                        ((SetIconWithUrlAction) action).setPagePath(pagePath);
                    }
                    if(action instanceof PluginVisualsChangeAction) {
                        ((PluginVisualsChangeAction) action).setButtonIndex(buttonOriginLocation);
                        ((PluginVisualsChangeAction) action).setPageName(pageName);
                        ((PluginVisualsChangeAction) action).setPagePath(pagePath);
                    }
                    if(action instanceof ChangeGraphicsUpgradeSettingsAction) {
                        ((ChangeGraphicsUpgradeSettingsAction) action).setButtonIndex(buttonOriginLocation);
                        ((ChangeGraphicsUpgradeSettingsAction) action).setPageName(pageName);
                        ((ChangeGraphicsUpgradeSettingsAction) action).setPagePath(pagePath);
                    }
                    if(action instanceof ChangeGuPageSettingsAction) {
                        ((ChangeGuPageSettingsAction) action).setPageName(pageName);
                        ((ChangeGuPageSettingsAction) action).setPagePath(pagePath);
                    }
                    action.doAction(localStates);
                }
            }
            else if (action.isEnabled()) {
                // Only reachable through runAction, which is always true, so this message is never
                // written. Disabled actions take the next branch.
                Logger.get().log("Action Flow", " - Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
            }
            else {
                Logger.get().log("Action Flow", " - Skipping disabled action: " + action.getTypeString() + " - " + action.getUserDataString());
            }
            i++;
        }
    }

    /**
     * Writes four file states for the list entry at index: absolute path, name, extension and
     * size. An index at or past the list size, or a null list, writes nothing. Example:
     * "report.pdf" gives extension "pdf"; "README" has no dot, so lastIndexOf is -1 and the
     * extension is the whole name. File.length() gives 0 for a missing file.
     */
    private void updateFileLocalState(int index, RepeatObject repeater, LocalStates localStates) {
        if (repeater.getList() != null && repeater.getList().size() > index) {
            File f = new File(repeater.getList().get(index));
            localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILEPATH.code, f.getAbsolutePath());
            localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILENAME.code, f.getName());
            localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION.code,
                    f.getName().substring(f.getName().lastIndexOf(".") + 1));
            localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILESIZE.code, f.length() + "");
        }
    }

    /**
     * Writes the iteration number as text into the repeat state for this depth. Only depths 1 to 5
     * have a state; deeper repeats still loop but write nothing.
     */
    private void updateRepeatLocalState(int iteration, int repeatLevel, LocalStates localStates) {
        switch(repeatLevel) {
            case 1:
                localStates.add(LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_1.code, iteration + "");
                break;
            case 2:
                localStates.add(LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_2.code, iteration + "");
                break;
            case 3:
                localStates.add(LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_3.code, iteration + "");
                break;
            case 4:
                localStates.add(LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_4.code, iteration + "");
                break;
            case 5:
                localStates.add(LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_5.code, iteration + "");
                break;
        }
    }

    /**
     * Loop that runs only allowed action classes. It uses a for loop, a single file iterator
     * instead of a stack, and no zero-count skipping for repeats. If and extended If are still
     * evaluated to mark branches, whether or not they are allowed. File If actions are not
     * evaluated, so neither of their branches is marked.
     */
    private void runRestrictedFlow() {
        ArrayList<Integer> notRunActionsAtIndex = new ArrayList<>();
        int repeatLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<>();
        RepeatObject fileIterator = null;

        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);

            // Marked indices and disabled actions are passed over silently, before any If is
            // evaluated, so the disabled-action log line below is never written.
            if (notRunActionsAtIndex.contains(i)) {
                continue;
            }
            if (action.isDisabled()) {
                continue;
            }
            // Branch marking follows the same Else and EndIf rules as in runNewFlow.
            if (action instanceof LogicIfAction || (action instanceof LogicExtendedIfAction)) {
                boolean criteriaMet = false;
                if (action instanceof LogicIfAction) {
                    criteriaMet = StateUtils.checkIfStatement((LogicIfAction) action, buttonOriginLocation, pagePath, buttonDefaultState, localStates);
                }
                else if (action instanceof LogicExtendedIfAction) {
                    criteriaMet = ((LogicExtendedIfAction)action).evaluate(buttonOriginLocation, pagePath, buttonDefaultState, localStates);
                }

                int locationElse = getLocationElse(actions, i + 1);
                int locationEnd = getLocationEnd(actions, i + 1);
                if(locationEnd == -1) {
                    locationEnd = actions.size();
                }

                if (!criteriaMet) {
                    if (locationElse != -1) {
                        for (int j = i; j < locationElse; j++) {
                            notRunActionsAtIndex.add(j);
                        }
                    } else {
                        for (int j = i; j < locationEnd; j++) {
                            notRunActionsAtIndex.add(j);
                        }
                    }
                } else {
                    if (locationElse != -1) {
                        for (int j = locationElse; j < locationEnd; j++) {
                            notRunActionsAtIndex.add(j);
                        }
                    }
                }
            }

            boolean runAction = true;

            if (runAction) {
                // Actions whose class is not in the allowed set are logged and not run, but marks
                // from Ifs before them still apply.
                if (actionIsSupported(action)) {
                    String logMessage = action.writeLogLine(localStates);
                    if(logMessage.isBlank()) {
                        logMessage = action.writeLogLine();
                    }
                    if(logMessage.isBlank()) {
                        logMessage = action.toDetailedString();
                    }
                    if(buttonOriginLocation != null) {
                        Logger.get().log("Action Flow", " - Doing action (" + buttonOriginLocation.toString() + "): " + logMessage.trim());
                    }
                    else {
                        Logger.get().log("Action Flow", " - Doing action (-): " + logMessage);
                    }

                    if (action instanceof GoToPageAction) {
                        Communication.requestNewPageClient((GoToPageAction) action, mobileConnection);
                    }
                    else if (action instanceof GoToPageOnDeviceAction) {
                        Communication.requestNewPageClientOnDevice((GoToPageOnDeviceAction) action, localStates);
                    }
                    else if (action instanceof IterateFilesFromFolderAction) {
                        ArrayList<String> result = ((IterateFilesFromFolderAction) action).createFileCollection(localStates);

                        // An iterator is made even for a null or empty result; a new iterate start
                        // replaces any iterator already held.
                        fileIterator = new RepeatObject();
                        fileIterator.setAmount(0);
                        fileIterator.setStartIndex(i);
                        fileIterator.setList(result);
                    }
                    else if (action instanceof LogicRepeatAmountAction) {
                        // No check for a count below 1 here; the repeat is always pushed and the
                        // first iteration written.
                        repeatLevel++;
                        RepeatObject repeater = new RepeatObject();
                        repeater.setAmount(((LogicRepeatAmountAction) action).getAmount(localStates));
                        repeater.setStartIndex(i);
                        repeatValues.add(repeater);
                        updateRepeatLocalState(1, repeatLevel, localStates);
                    }
                    else if (action instanceof IterateFilesFromFolderEndAction) {
                        // Needs a file iterator created earlier in this flow; on exhaustion it is
                        // set to null, otherwise the file states are written for the index from
                        // getAmount.
                        if (!fileIterator.doNext()) {
                            fileIterator = null;
                        } else {
                            updateFileLocalState(fileIterator.getAmount(), fileIterator, localStates);
                        }
                    }
                    else if (action instanceof LogicRepeatAmountEndAction) {
                        // The for loop's own i++ runs after this continue, so setting i to the
                        // start index resumes at the first body action, as the manual i++ does in
                        // runNewFlow.
                        if (repeatValues.get(repeatValues.size() - 1).doNext()) {
                            int iteration = repeatValues.get(repeatValues.size() - 1).getTotal() -
                                    repeatValues.get(repeatValues.size() - 1).getAmount();
                            iteration++;
                            updateRepeatLocalState(iteration, repeatLevel, localStates);

                            int endIndex = i;
                            i = repeatValues.get(repeatValues.size() - 1).getStartIndex();

                            for (int j = i; j < endIndex; j++) {
                                if (notRunActionsAtIndex.contains(j)) {
                                    notRunActionsAtIndex.remove(Integer.valueOf(j));
                                }
                            }
                            continue;
                        }
                        else {
                            repeatValues.remove(repeatValues.size() - 1);
                            repeatLevel--;
                        }
                    }
                    else if (action instanceof LogicSetButtonState) {
                        StateStore.getInstance().setBoolState(pagePath, buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                    }
                    else if (action instanceof ExecuteFlowTemplateAction){
                        ((ExecuteFlowTemplateAction) action).doAction(buttonOriginLocation, buttonDefaultState, localStates, mobileConnection);
                    }
                    else if (action instanceof LogicToggleStateButtonAction) {
                        StateStore.getInstance().toggleBoolState(pagePath, buttonOriginLocation);
                    }
                    else if (action instanceof LogicSetOtherButtonState) {
                        // Here the page title passed is empty, unlike runNewFlow, which passes
                        // pagePath.
                        PageManager.get().setStateButtonByPageTitle("", ((LogicSetOtherButtonState)action).getButtonId(), ((LogicSetOtherButtonState)action).isValueSet());
                    }
                    else if (action instanceof LogicStopButtonExecution) {
                        Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                        // Leaves the for loop; run() then calls onFinished if there is a listener.
                        break;
                    }
                    else if (action instanceof ChangeButtonVisualsAction) {
                        ((ChangeButtonVisualsAction) action).setButtonIndex(buttonOriginLocation);
                        ((ChangeButtonVisualsAction) action).setPageName(pageName, mobileConnection != null ? mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
                        ((ChangeButtonVisualsAction) action).setPagePath(pagePath);
                        ((ChangeButtonVisualsAction) action).doAction(localStates, mobileConnection);
                    }
                    else if (action instanceof RestoreOrignalVisualsAction) {
                        ((RestoreOrignalVisualsAction) action).setButtonIndex(buttonOriginLocation);
                        ((RestoreOrignalVisualsAction) action).setPagePath(pagePath);
                        ((RestoreOrignalVisualsAction) action).doAction(localStates);
                    }
                    else if (action instanceof ChangePageBackgroundAction) {
                        ((ChangePageBackgroundAction) action).setPageName(pageName, mobileConnection != null ? mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
                        ((ChangePageBackgroundAction) action).setPagePath(pagePath);
                        ((ChangePageBackgroundAction) action).doAction(localStates, mobileConnection);
                    }
                    else {
                        if(action instanceof SetIconWithUrlAction) {
                            ((SetIconWithUrlAction) action).setButtonIndex(buttonOriginLocation);
                            ((SetIconWithUrlAction) action).setPageName(pageName, mobileConnection != null ? mobileConnection : MultiConnectionManager.get().getMainMobileConnection());
                            ((SetIconWithUrlAction) action).setPagePath(pagePath);
                        }
                        if(action instanceof PluginVisualsChangeAction) {
                            ((PluginVisualsChangeAction) action).setButtonIndex(buttonOriginLocation);
                            ((PluginVisualsChangeAction) action).setPageName(pageName);
                            ((PluginVisualsChangeAction) action).setPagePath(pagePath);
                        }
                        if(action instanceof ChangeGraphicsUpgradeSettingsAction) {
                            ((ChangeGraphicsUpgradeSettingsAction) action).setButtonIndex(buttonOriginLocation);
                            ((ChangeGraphicsUpgradeSettingsAction) action).setPageName(pageName);
                            ((ChangeGraphicsUpgradeSettingsAction) action).setPagePath(pagePath);
                        }
                        if(action instanceof ChangeGuPageSettingsAction) {
                            ((ChangeGuPageSettingsAction) action).setPageName(pageName);
                            ((ChangeGuPageSettingsAction) action).setPagePath(pagePath);
                        }
                        // The rest of the actions get the flow's local states in this mode too.
                        action.doAction(localStates);
                    }
                }
                else {
                    // Reached for disabled actions too, because actionIsSupported checks enabled
                    // first.
                    if(action.isEnabled()) {
                        Logger.get().log("Action Flow", "Skipping action (not relevant for updating states): " + action.getTypeString() + " - " + action.getUserDataString());
                    }
                    else {
                        Logger.get().log("Action Flow", "Skipping action (disabled): " + action.getTypeString() + " - " + action.getUserDataString());
                    }
                }
            }
            else {
                Logger.get().log("Action Flow", "Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
            }
        }

    }

    /**
     * Matches exact runtime classes, so a subclass of an allowed class is not allowed unless it is
     * listed itself.
     */
    private boolean actionIsSupported(BaseAction action) {
        if(!action.isEnabled()) {
            return false;
        }
        for(Class<?> supportedClass : supportedActions) {
            if(action.getClass() == supportedClass) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the EndIf that closes the block whose body starts at i, or -1 if none
     * does. Each inner If of any kind raises the level and each EndIf of either kind lowers it.
     * Example: body starts at 1, an If at 2, EndIf at 3 and EndIf at 4; level becomes 1 at 2,
     * drops to 0 at 3, and 4 is returned.
     */
    private int getLocationEnd(ArrayList<BaseAction> actions, int i) {
        int virtualLevel = 0;
        for(int x = i; x < actions.size(); x++) {
            BaseAction action = actions.get(x);
            // The two EndIf kinds close either If kind, so the search does not check that the
            // pairs match.
            if(action instanceof LogicEndIfAction || (action instanceof EndIfFileAction)) {
                if(virtualLevel == 0) {
                    return x;
                }
                else {
                    virtualLevel -= 1;
                }
            }
            else if(action instanceof LogicIfAction) {
                virtualLevel += 1;
            }
            else if(action instanceof LogicExtendedIfAction) {
                virtualLevel += 1;
            }
            else if(action instanceof IfFileAction) {
                virtualLevel += 1;
            }
        }

        return -1;
    }

    /**
     * Returns the index of an Else at the outer level of the block whose body starts at i, or -1.
     * The search stops once an EndIf closes that block, so an Else that comes after a later If is
     * not taken. Example: body starts at 1, EndIf at 2, Else at 3; the level drops to -1 at 2, the
     * loop breaks, and -1 is returned.
     */
    private int getLocationElse(ArrayList<BaseAction> actions, int i) {
        int virtualLevel = 0;
        for(int x = i; x < actions.size(); x++) {
            BaseAction action = actions.get(x);
            if(action instanceof LogicEndIfAction || (action instanceof EndIfFileAction)) {
                virtualLevel -= 1;
                if(virtualLevel < 0) {
                    break;
                }
            }
            else if(action instanceof LogicIfAction) {
                virtualLevel += 1;
            }
            else if(action instanceof LogicExtendedIfAction) {
                virtualLevel += 1;
            }
            else if(action instanceof IfFileAction) {
                virtualLevel += 1;
            }
            else if(action instanceof LogicElseAction) {
                // An Else inside a nested If, at level 1 or more, is passed over and left for that
                // If.
                if(virtualLevel == 0) {
                    return x;
                }
            }
        }

        return -1;
    }

    /**
     * Called once, from run() on the thread that completes the flow. That is the scheduled
     * continuation if a timer handed the work on.
     */
    public interface FlowExecutionListener {
        public void onFinished();
    }

    public void runAction(BaseAction action) {
    }
}
