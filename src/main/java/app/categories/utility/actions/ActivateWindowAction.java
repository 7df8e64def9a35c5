package app.categories.utility.actions;

import app.categories.utility.localmsg.ActivateMacWindowMsg;
import app.categories.utility.localmsg.ActivateWindowMsg;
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
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * An action that activates a window by its process and title tokens.
 */
public class ActivateWindowAction extends BaseAction {
	private static final long serialVersionUID = 1497791756478374698L;
	public static final String TYPE = "WIN_ACTIVATE_WINDOW";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	private static final String KEY_CONTENT_VALUE = "kTC";
	private static final String KEY_TITLE = "kTi";
	private static final String KEY_OPTIONS = "kO";
	/**
	 * Comparator codes 0, 1 and 2, shown as blank, "AND" and "OR"; the code travels as the first
	 * field of the Windows message, and how it combines the tokens is left to the message's
	 * receiver.
	 */
	private static final ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

		options.add(new IntStringPair(0, ""));
		options.add(new IntStringPair(1, "AND"));
		options.add(new IntStringPair(2, "OR"));
	}

	public ActivateWindowAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Activate Process");
		setInfo("kMN", Messages.getString("Action.windows_activate_process"));
		setInfo("kCI", 5003);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "activate_application");

		addData(KEY_CONTENT_VALUE, "");
		addData(KEY_TITLE, "");
		// The default comparator 0 is the entry with the blank label.
		addData(KEY_OPTIONS, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {
		String newProcess = StateStore.formatWithStateReplacement((String) getData(KEY_CONTENT_VALUE), localStates);
		String newTitle = StateStore.formatWithStateReplacement((String) getData(KEY_TITLE), localStates);
		int comparator = (int) getData(KEY_OPTIONS);

		if (newProcess.isBlank() && newTitle.isBlank()) {
			Logger.get().logError("Utilities", "Cannot activate a Window with an empty tokens.");
		} else {
			// On any other operating system nothing is posted and nothing is logged.
			if (OSUtils.isWindowsOs()) {
				PubSub.get().post(new ActivateWindowMsg(comparator + "\u001E" + newProcess + "\u001E" + newTitle));
			} else if (OSUtils.isMacOs()) {
				// The title and the comparator are dropped here, so if only the title was set, the
				// posted process is empty.
				PubSub.get().post(new ActivateMacWindowMsg(newProcess)); // TODO support title
			}
		}
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		HBox mainContainer = new HBox();
		VBox actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);

		addLineDescription(actionContainer);
		addLineProcess(actionContainer);

		// These lines feed only the Windows message, so other platforms do not show them.
		if (OSUtils.isWindowsOs()) {
			addLineCombinationOptions(actionContainer);
			addLineTitle(actionContainer);
		}

		return mainContainer;
	}

	private void addLineDescription(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, false);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActivateWindowAction.prefix"), true);

		actionContainer.getChildren().add(line);
	}

	private void addLineProcess(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActivateWindowAction.label_process_token"), true);
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_CONTENT_VALUE), newValue -> updateData(KEY_CONTENT_VALUE, newValue));

		actionContainer.getChildren().add(line);
	}

	private void addLineCombinationOptions(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_MIDDLE, false);
		// getFromIntValue picks the entry for the stored code so the list opens on the current
		// choice; a new choice stores the pair's key.
		line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_OPTIONS), options), options, newValue -> updateData(KEY_OPTIONS, ((IntStringPair) newValue).getKey()));

		actionContainer.getChildren().add(line);
	}

	private void addLineTitle(VBox actionContainer) {
		InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, true);
		line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActivateWindowAction.label_title_token"), true);
		line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TITLE), newValue -> updateData(KEY_TITLE, newValue));

		actionContainer.getChildren().add(line);
	}

	@Override
	public Node getToolBoxCore() {
		HBox toolbox = new ToolboxBuilder(this) //
				.addVisibilityToggle() //
				.addDocsLinkIfPresent() //
				.addRun() //
				.addCustomButton(Messages.getString("Tools.label_show_current_processes"), "icon_toolbox_show_processes.png", (iv, event) -> {
					// The list's owner and position come from the window holding the button;
					// windows that are neither stage type get no process list.
					Window w = iv.getScene().getWindow();

					if (w instanceof TouchButtonStage) {
						TouchButtonStage stage = (TouchButtonStage) w;

						// isShown keeps a single process list open; when one is already shown, the
						// click only prints to the console.
						if (ProcInfoListStage.isShown.get()) {
							System.out.println("PROCESS - Already showing");

						} else {
							ProcInfoListStage stageProcesses = new ProcInfoListStage();
							stageProcesses.initOwner(stage);

							// The position comes from Tools.getStartLocation, given 700.0 and
							// 400.0 together with the owner stage's position and size.
							Point p = Tools.getStartLocation(700.0, 400.0, stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
							stageProcesses.setX(p.x);
							stageProcesses.setY(p.y);

							stageProcesses.show();
						}

					} else if (w instanceof FlowEditorStage) {
						FlowEditorStage stage = (FlowEditorStage) w;

						if (ProcInfoListStage.isShown.get()) {
							System.out.println("PROCESS - Already showing");

						} else {
							ProcInfoListStage stageProcesses = new ProcInfoListStage();
							stageProcesses.initOwner(stage);

							Point p = Tools.getStartLocation(700.0, 400.0, stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
							stageProcesses.setX(p.x);
							stageProcesses.setY(p.y);

							stageProcesses.show();
						}
					}

				}) //
				.build();

		return toolbox;
	}

	/**
	 * Sets the token to compare against the process.
	 * 
	 * @param token the token to compare against the process.
	 */
	public void setProcessToken(String token) {
		// Writes the same key that the process text field edits, and the stored token is resolved
		// against local states only when doAction runs.
		updateData(KEY_CONTENT_VALUE, token);
	}
}
