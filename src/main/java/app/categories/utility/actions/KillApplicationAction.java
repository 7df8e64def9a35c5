/*
 * Closes running programs by name with the operating system's own tool: pkill on Linux and
 * taskkill otherwise. A single inline row edits the name text and a soft or force option. At run
 * time, placeholders in the name are replaced and the option picks the signal or flag. The command
 * then runs as a child process whose output is logged while this thread waits for it to exit. The
 * toolbox adds a button that opens a process list window beside the editor window so the user can
 * look up names.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.section.pages.autonav.processlist.ProcInfoListStage;
import app.utils.AsyncStreamProcessing;
import app.utils.OSUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

public class KillApplicationAction extends BaseAction  {
	
	private static final long serialVersionUID = 1497791756478374698L;

	public static final String TYPE = "WIN_CLOSE_APPLICATION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Keys for the name pattern text and the close option, where 0 is soft and 1 is force.
	 */
	private static final String KEY_CONTENT_VALUE = "kTC";
	private static final String KEY_OPTION = "kO";
	
	public KillApplicationAction() {
		// Required Values for all classes
		setInfo("kActionType", TYPE);
		setInfo("kName", "Close Application"); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("Action.windows_close_application")); //$NON-NLS-1$
		setInfo("kCI", 5003);
		// Others
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		// For Docs
		setInfo("link_ref", "kill_application");
		
		// --- ACTION VARS ---
		addData(KEY_CONTENT_VALUE, "");
		addData(KEY_OPTION, 0);
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		String newText = StateStore.formatWithStateReplacement((String)getData(KEY_CONTENT_VALUE), localStates);
		// pkill -f matches the name as a regular expression anywhere in the full command line, so
		// stripping "*" turns "myapp*" into the plain substring "myapp"; taskkill treats "*" as
		// its own wildcard, so it is kept there.
		if(OSUtils.isLinuxOs()) newText = newText.replace("*", ""); //wildcard
		// An empty pattern would match every command line, so no command is built for it.
		if(OSUtils.isLinuxOs() && newText.isEmpty()) {
			Logger.get().logError("Utilities", "Closing application failed because the application name is empty.");
			return;
		}
		int option = (int)getData(KEY_OPTION);
		// Only 0 and 1 are valid; any other stored value stops the action before a command is
		// built.
		if(option!=0 && option!=1) {
			Logger.get().logError("Utilities", "Closing application failed because the action does not have a valid close option.");
			return;
		}
		ProcessBuilder pb = null;
		if(option==0) {
			// soft kill
			if(OSUtils.isLinuxOs()) {
				// Soft close sends SIGTERM, which the process may handle and shut down on its own;
				// taskkill without /F asks the program to close.
				pb = new ProcessBuilder("pkill", "-15","-i", "-f", newText); // SIGTERM, case insensitive (-i), full command line (-f), with name (newtext)
			}else {
				pb = new ProcessBuilder("taskkill", "/IM", newText);
			}
		}else {
			// hard kill
			if(OSUtils.isLinuxOs()) {
				// Force close sends SIGKILL, which cannot be caught; taskkill /F terminates the
				// process outright.
				pb = new ProcessBuilder("pkill", "-9", "-i", "-f", newText); // SIGKILL, case insensitive (-i), full command line (-f), with name (newtext)
			}else {
				pb = new ProcessBuilder("taskkill", "/F","/IM", newText);
			}
		}
		// ProcessBuilder passes each argument directly with no shell, so the name text is not
		// shell-interpreted; the exit code is not checked, so the outcome shows only in the logged
		// output.
		try {
			// Start process
			Process process = pb.start();
			// attach streams to see if there was a response
			(new AsyncStreamProcessing(process.getInputStream(), "()", "Utilities")).start();
            (new AsyncStreamProcessing(process.getErrorStream(), "(Error)", "Utilities")).start();
            // Both streams are drained on their own threads so the child cannot stall on a full
            // pipe while this thread blocks here until it exits.
            process.waitFor();
        } catch (IOException e) {
        	Logger.get().logError("Utilities", "Could not close the application (1): "+e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Utilities", "Could not close the application (2): "+e.getMessage());
        } catch (Exception e) {
        	Logger.get().logError("Utilities", "Closing application failed: "+e.getMessage());
        }
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		// The option list is rebuilt with new pairs on every layout call.
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("CloseApplication.option.soft_close"))); //$NON-NLS-1$
		options.add(new IntStringPair(1, Messages.getString("CloseApplication.option.force_close"))); //$NON-NLS-1$
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int)getData(KEY_OPTION)), options, (newVal)->{updateData(KEY_OPTION, ((IntStringPair)newVal).getKey());});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("KillApplicationAction.label_the_application_with_filename"), true); //$NON-NLS-1$
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_CONTENT_VALUE),(newValue) -> {updateData(KEY_CONTENT_VALUE, newValue);});
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("KillApplicationAction.label_use_asterix_as_wildcard"), true); //$NON-NLS-1$
		return container;
	}
	
	// Converts the option integer to its list entry
	private IntStringPair getPairFromId(int data) {
		if(data==1) {
			return new IntStringPair(1 , Messages.getString("CloseApplication.option.force_close")); //$NON-NLS-1$
		}
		return new IntStringPair(0, Messages.getString("CloseApplication.option.soft_close")); //$NON-NLS-1$
	}
	 
	@Override
	public Node getToolBoxCore() {
		
		HBox toolbox = new ToolboxBuilder(this)
		.addVisibilityToggle()
		.addDocsLinkIfPresent()
		.addRun()
		.addCustomButton(
			Messages.getString("Tools.label_show_current_processes"),
			"icon_toolbox_show_processes.png", 
			(iv, event) -> {
				System.out.println("PROCESS - Triggering show processes");
				// get parent window
				Window w = iv.getScene().getWindow();
				if(w instanceof TouchButtonStage) {
					System.out.println("PROCESS - Parent is TouchButtonStage");
					TouchButtonStage stage = (TouchButtonStage)w;
					if(ProcInfoListStage.isShown.get()) {
						System.out.println("PROCESS - Already showing");
					}else {
						// open
						System.out.println("PROCESS - Showing stage");
						ProcInfoListStage stageProcesses = new ProcInfoListStage();
						stageProcesses.initOwner(stage);
						// Computes the start point of a 700 by 400 window from the owner's
						// position and size.
						Point p = Tools.getStartLocation(700, 400, stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
						stageProcesses.setX(p.x);
						stageProcesses.setY(p.y);
						stageProcesses.show();
						System.out.println("PROCESS - Showed stage");
					}
				}else if(w instanceof FlowEditorStage) {
					System.out.println("PROCESS - Parent is FlowEditorStage");
					FlowEditorStage stage = (FlowEditorStage)w;
					if(ProcInfoListStage.isShown.get()) {
						System.out.println("PROCESS - Already showing");
					}else {
						// open
						System.out.println("PROCESS - Showing stage");
						ProcInfoListStage stageProcesses = new ProcInfoListStage();
						stageProcesses.initOwner(stage);
						Point p = Tools.getStartLocation(700, 400, stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
						stageProcesses.setX(p.x);
						stageProcesses.setY(p.y);
						stageProcesses.show();
						System.out.println("PROCESS - Showed stage");
					}
				}
				System.out.println("PROCESS - Done");
			}
		)
		.build();
		return toolbox;
	}
	
}
