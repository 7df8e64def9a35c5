/*
 * Finds the action categories a flow uses, for the flows list's "actions in flow" column. Each
 * action contributes its category (OBS, Logic, Twitch ...); an action filed under a sub-category
 * (keyboard, mouse, clipboard, button states ...) also contributes the category above it, its meta
 * category. Plug-in actions and events contribute the name of their plug-in. Every category is
 * listed once, in the order the flow first uses it.
 */
package app.section.flows;

import app.core.api.actions.ActionCategory;
import app.core.api.actions.ActionManagerV2;
import app.core.api.actions.BaseAction;
import app.sdk.Plugin;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.sdk.Sdk;

import java.util.ArrayList;

public class FlowMetaCategoryFinder {

	/**
	 * Sub-category ids are the category id times 1000 plus a number, e.g. 3001 keyboard under 3
	 * input.
	 */
	private static final int SUB_CATEGORY_FACTOR = 1000;

	public static ArrayList<ActionCategory> getCategoriesAndMetaCategories(ArrayList<BaseAction> actions) {
		ArrayList<ActionCategory> result = new ArrayList<>();
		if (actions == null) {
			return result;
		}

		// ActionManagerV2 names every id it does not know with this fallback.
		String unknownName = ActionManagerV2.getCategoryNameFromId(-1);

		for (BaseAction action : actions) {
			if (action == null) {
				continue;
			}

			if (action instanceof PluginAction || action instanceof PluginEvent) {
				String pluginId = action instanceof PluginAction ? ((PluginAction) action).getPluginId() : ((PluginEvent) action).getPluginId();
				int parentId = action instanceof PluginAction ? ((PluginAction) action).getParentCategory() : ((PluginEvent) action).getParentCategory();
				Plugin plugin = pluginId != null ? Sdk.get().getPluginById(pluginId) : null;
				addCategory(result, -1, parentId, plugin != null ? plugin.getName() : unknownName);
				continue;
			}

			int id = action.getCategoryId();
			if (id >= SUB_CATEGORY_FACTOR) {
				int metaId = id / SUB_CATEGORY_FACTOR;
				addCategory(result, metaId, -1, ActionManagerV2.getCategoryNameFromId(metaId));

				// Only some sub-categories have a name of their own; the others are shown by their
				// meta category alone.
				String subName = ActionManagerV2.getCategoryNameFromId(id);
				if (!subName.equals(unknownName)) {
					addCategory(result, id, metaId, subName);
				}
			} else {
				addCategory(result, id, -1, ActionManagerV2.getCategoryNameFromId(id));
			}
		}

		return result;
	}

	/**
	 * Adds a category unless one of the same name, ignoring case, is listed already.
	 */
	private static void addCategory(ArrayList<ActionCategory> result, int id, int parentId, String name) {
		if (name == null || name.isBlank()) {
			return;
		}

		for (ActionCategory category : result) {
			if (category.getName().equalsIgnoreCase(name)) {
				return;
			}
		}

		ActionCategory category = new ActionCategory();
		category.setId(id);
		category.setParentId(parentId);
		category.setName(name);
		result.add(category);
	}
}
