/*
 * Builds a context menu for picking a dynamic value: a size-capped popup whose items
 * DynamicVarManager fills. It passes on the caller's listener, the local-states flag and the local
 * event groups.
 */
package app.core.dynamictext;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;
import app.core.views.MaxSizedContextMenu;

import java.util.ArrayList;

import javafx.scene.control.ContextMenu;

public class DynamicTextCollection {
	public static ContextMenu createStateContextMenu(
			 ArrayList<DynamicGroup> localEventsGroup
			,DynamicVar.TagOptionListener listener
			, boolean shouldAddLocalStates) {
		final MaxSizedContextMenu popup = new MaxSizedContextMenu();
		// Caps the popup at 500 pixels tall.
		popup.setMaxHeight(500d);

		DynamicVarManager.get()
				.addMenus(new DynamicVarCriteria(1),
						popup,
						listener,
						shouldAddLocalStates,
						localEventsGroup);
		return popup;
	}
}
