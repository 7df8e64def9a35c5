/*
 * Does nothing when run, and its only visible part is an inline layout with a single label. It has
 * no menu name, and it is allowed in the same contexts as the other file actions in this package.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class IterateFilesFromFolderEndAction extends BaseAction {

	public static String TYPE = "FILEIO_ITERATE_FILES_END_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public IterateFilesFromFolderEndAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Iterate Folder Contents End");
		// The menu name is left empty, unlike the other file actions, which fill it from Messages.
		setInfo("kMN", ""); //$NON-NLS-1$
		setInfo("kCI", 16);
		setInfo("kColorIndex", 6);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "end_iterate_file_contents");
		setInfo("orderNr", 9);

	}

	@Override
	public void doAction(LocalStates localStates) {
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);

		// The label sits in row 5, and a fresh container is built on every call.
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("IterateFilesFromFolderEndAction.label")); //$NON-NLS-1$

		return container;
	}

}
