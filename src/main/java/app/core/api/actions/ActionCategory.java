/*
 * Holds one node of a category tree of actions, events and connectors, with nested child
 * categories, and turns it into JavaFX TreeItems for a picker. setTree recurses depth first: each
 * category builds its own item, lets its child categories attach themselves to that item, then
 * adds its filtered leaf entries, and attaches itself to the given parent only if it ended up with
 * children. A shared favorites item collects every allowed favorite entry along the way. The total
 * counters walk the same child lists recursively.
 */
package app.core.api.actions;

import app.core.api.actions.msg.CategoryExpandedEventMsg;
import app.core.logging.Logger;
import app.core.objects.CategoryVisibilityState;
import app.core.utilities.Pref;
import app.utils.ImagePool;
import app.utils.PubSub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

public class ActionCategory {

	// Categories
	public final static int MAIN_CAT_GENERAL = 1;
	public final static int MAIN_CAT_AUDIO = 2;
	public final static int MAIN_CAT_STREAMING = 3;
	public final static int MAIN_CAT_CONTENT_CREATION = 4;
	public final static int MAIN_CAT_GAMES = 5;
	public final static int MAIN_CAT_HOME_AUTOMATION = 6;
	public final static int MAIN_CAT_SOCIALS = 7;
	public final static int MAIN_CAT_CONFERENCING = 20;
	public final static int MAIN_CAT_OFFICE_TOOLS = 21;
	public final static int MAIN_CAT_SYSTEM = 22;
	public final static int MAIN_CAT_TOOLS = 23;
	public final static int MAIN_CAT_TRANSPORT_PROTOCOLS = 24;
	public final static int MAIN_CAT_INPUT = 25;
	public final static int MAIN_CAT_MISC = 99;
	public final static int MAIN_CAT_FAVORITES = 888;

	/**
	 * Lowercase keys for parent groups; "games" and "gaming" are separate values.
	 */
	public final static String PARENT_GROUP_AUDIO = "audio";
	public final static String PARENT_GROUP_STREAMING = "streaming";
	public final static String PARENT_GROUP_CONTENT_CREATION = "content";
	public final static String PARENT_GROUP_HOME_AUTOMATION = "homeautomation";
	public final static String PARENT_GROUP_SOCIAL_MEDIA = "social";
	public final static String PARENT_GROUP_GAMES = "games";
	public final static String PARENT_GROUP_GAMING = "gaming";
	public final static String PARENT_GROUP_MISC = "misc";
	public final static String PARENT_GROUP_CONFERENCING = "conferencing";
	public final static String PARENT_GROUP_OFFICE_TOOLS = "office";
	public final static String PARENT_GROUP_SYSTEM = "system";
	public final static String PARENT_GROUP_TOOLS = "tools";
	public final static String PARENT_GROUP_TRANSPORT_PROTOCOLS = "transport";
	public final static String PARENT_GROUP_INPUT = "input";

	/**
	 * id stays -1 until setId is called; parentId defaults to the misc category, and setTree
	 * passes a parentId of -1 on to the ActionInfo as a boolean flag.
	 */
	private int id = -1;
	private int parentId = ActionCategory.MAIN_CAT_MISC;
	private String name = "Unknown Category";
	private String imageName = "";
	private String pluginImageName = "";
	private boolean isFavorites = false;
	/**
	 * These lists can be replaced through the setters; setTree requires actions, events and
	 * connectors to be non-null, while the total counters treat a null list as zero.
	 */
	private ArrayList<ActionCategory> categories = new ArrayList<ActionCategory>();
	private ArrayList<ActionInfo> actions = new ArrayList<ActionInfo>();
	private ArrayList<ActionInfo> events = new ArrayList<ActionInfo>();
	private ArrayList<ActionInfo> connectors = new ArrayList<ActionInfo>();

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<ActionInfo> getActions() {
		return actions;
	}

	public void setActions(ArrayList<ActionInfo> actions) {
		this.actions = actions;
	}

	public void addActions(ActionInfo action) {
		this.actions.add(action);
	}

	public ArrayList<ActionInfo> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<ActionInfo> events) {
		this.events = events;
	}

	public void addEvent(ActionInfo event) {
		this.events.add(event);
	}

	public ArrayList<ActionInfo> getConnectors() {
		return connectors;
	}

	public void setConnectors(ArrayList<ActionInfo> connectors) {
		this.connectors = connectors;
	}

	public void addConnector(ActionInfo connector) {
		this.connectors.add(connector);
	}

	public ArrayList<ActionCategory> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<ActionCategory> categories) {
		this.categories = categories;
	}

	public void addCategory(ActionCategory cat) {
		this.categories.add(cat);
	}

	public boolean isFavorites() {
		return isFavorites;
	}

	public void setFavorites(boolean isFavorites) {
		this.isFavorites = isFavorites;
	}

	/**
	 * Matches by category name, ignoring case, and returns the flag of the first match; a category
	 * with no entry in the list counts as visible, so an empty list shows everything.
	 */
	private boolean isVisible(ArrayList<CategoryVisibilityState> list) {
		for (CategoryVisibilityState state : list) {
			if (state.getName().equalsIgnoreCase(this.name)) {
				return state.isVisible();
			}
		}
		return true;
	}

	private boolean isNotVisible(ArrayList<CategoryVisibilityState> list) {
		return !isVisible(list);
	}

	/**
	 * Loads imageName from the image pool and falls back to cat_plugin.png when the name is null
	 * or blank or when loading throws.
	 */
	private ImageView getEnsuredCategoryIcon() {
		ImageView icon;
		try {
			if (imageName == null || imageName.isBlank()) {
				icon = new ImageView(ImagePool.get().getImage("cat_plugin.png"));
			} else {
				icon = new ImageView(ImagePool.get().getImage(imageName));
			}
		} catch (Exception e) {
			Logger.get().logError("System", "Could not load plug-in icon, seems set incorrect. Error: " + e.getMessage());
			Logger.get().logError("System", "Could not load plug-in icon, seems set incorrect. Trying to force load default icon instead.");
			icon = new ImageView(ImagePool.get().getImage("cat_plugin.png"));
		}
		return icon;
	}

	/**
	 * Returns null and adds nothing when the category is hidden; otherwise it returns its item,
	 * which is attached to parent only if it has children. searchValue must be non-null, and a
	 * blank value matches every entry. Once forceChildTree is true it passes to all descendants.
	 */
	public TreeItem<ActionInfo> setTree(TreeView<ActionInfo> treeView, TreeItem<ActionInfo> parent, String searchValue, int contextType, ArrayList<CategoryVisibilityState> list, TreeItem<ActionInfo> favoriteTreeItem, boolean forceChildTree) {
		if (isNotVisible(list)) {
			return null;
		}
		ImageView icon = null;
		// A plugin icon is used only when the path names an existing file ending in .png
		// (case-insensitive, after trimming); it is loaded at 24 by 24. Any other path falls back
		// to the bundled category icon.
		if (getPluginImagePath() != null && !getPluginImagePath().isBlank()) {
			File f = new File(getPluginImagePath());
			if (f.exists() && getPluginImagePath().trim().toLowerCase().endsWith(".png")) {
				icon = new ImageView(ImagePool.get().getImage(f, 24, 24, Color.WHITE));
			} else {
				icon = getEnsuredCategoryIcon();
			}
		} else {
			icon = getEnsuredCategoryIcon();
		}
		TreeItem<ActionInfo> result = new TreeItem<ActionInfo>();
		ActionInfo parentCat = new ActionInfo(name, id, icon, parentId == -1);
		result.setValue(parentCat);
		// Example: searching "audio" in a category named "Audio Tools" sets the flag, so every
		// allowed entry here and in its subcategories is listed even when its own name lacks
		// "audio". Only this call and its children see the change.
		if (!forceChildTree && name.toLowerCase().contains(searchValue.toLowerCase())) {
			forceChildTree = true;
		}
		// Subcategories are built first, so they come before this category's own entries among its
		// children; each one attaches itself only if it is non-empty.
		if (categories != null && categories.size() > 0) {
			for (ActionCategory cat : categories) {
				cat.setTree(treeView, result, searchValue, contextType, list, favoriteTreeItem, forceChildTree);
			}
		}
		// Context types 6 and 8 list connectors instead of actions and events
		if (contextType != ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS && contextType != ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS) {
			if (actions.size() > 0) {
				for (ActionInfo i : actions) {
					// An entry is listed when forced, when the search is blank or when its name
					// contains the search (ignoring case), and only if it is allowed in this
					// context. The favorites check ignores the search, so a favorite still reaches
					// favoriteTreeItem when it is filtered out here.
					if ((forceChildTree || searchValue.isBlank() || i.getName().toLowerCase().contains(searchValue.toLowerCase())) && i.isAllowedForContext(contextType)) {
						result.getChildren().add(new TreeItem<ActionInfo>(i));
					}
					if (favoriteTreeItem != null) {
						if (Pref.get().isActionInFavorites(i.getName()) && i.isAllowedForContext(contextType)) {
							favoriteTreeItem.getChildren().add(new TreeItem<ActionInfo>(i));
						}
					}
				}
			}
		}
		// Events follow the same filter and favorites rules, in a separate loop so that actions
		// come first.
		if (contextType != ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS && contextType != ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS) {
			if (events.size() > 0) {
				for (ActionInfo i : events) {
					if ((forceChildTree || searchValue.isBlank() || i.getName().toLowerCase().contains(searchValue.toLowerCase())) && i.isAllowedForContext(contextType)) {
						result.getChildren().add(new TreeItem<ActionInfo>(i));
					}
					if (favoriteTreeItem != null) {
						if (Pref.get().isActionInFavorites(i.getName()) && i.isAllowedForContext(contextType)) {
							favoriteTreeItem.getChildren().add(new TreeItem<ActionInfo>(i));
						}
					}
				}
			}
		} 	
		// Connectors use the same rules but only in the two connector contexts, so they never
		// appear together with actions or events.
		if (contextType == ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS || contextType == ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS) {
			if (connectors.size() > 0) {
				for (ActionInfo i : connectors) {
					if ((forceChildTree || searchValue.isBlank() || i.getName().toLowerCase().contains(searchValue.toLowerCase())) && i.isAllowedForContext(contextType)) {
						result.getChildren().add(new TreeItem<ActionInfo>(i));
					}
					if (favoriteTreeItem != null) {
						if (Pref.get().isActionInFavorites(i.getName()) && i.isAllowedForContext(contextType)) {
							favoriteTreeItem.getChildren().add(new TreeItem<ActionInfo>(i));
						}
					}
				}
			}
		}
		// Categories left empty after filtering are kept out of the tree; their expanded state is
		// restored per context and category name.
		if (result.getChildren().size() > 0) {
			parent.getChildren().add(result);
			result.setExpanded(Pref.get().isExpandedCategory(contextType, name));
		}
		// The listener is added after the initial setExpanded, so restoring the saved state
		// neither posts a message nor scrolls.
		result.expandedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// No message is posted while the manager's setting flag is true; otherwise level 0
				// is sent for collection nodes and 1 for all others.
				if (!ActionManagerV2.get().getSettingTree().get()) {
					int level = result.getValue().isCollectionNode() ? 0 : 1;
					PubSub.get().post(new CategoryExpandedEventMsg(level, newValue));
				}
				// After a category or collection node toggles, the view scrolls back to the row
				// that was on top so the viewport stays put; if no visible cell is found it
				// scrolls to the toggled row instead.
				if (result.getValue().isCatNode() || result.getValue().isCollectionNode()) {
					int rowIndex = treeView.getRow(result);
					TreeItem<ActionInfo> topVisibleItem = getTopVisibleItem(treeView);
					if (topVisibleItem != null) {
						treeView.scrollTo(treeView.getRow(topVisibleItem));
					} else {
						treeView.scrollTo(rowIndex);
					}
				}
			}
		});
		return result;
	}

	/**
	 * Reads the first visible cell from the tree's VirtualFlow and returns null when no flow or no
	 * visible cell is found.
	 */
	private TreeItem<ActionInfo> getTopVisibleItem(TreeView<ActionInfo> treeView) {
		VirtualFlow<?> virtualFlow = findVirtualFlow(treeView);  // Using lookupAll()
		if (virtualFlow != null) {
			@SuppressWarnings("unchecked")			
			TreeCell<ActionInfo> topVisibleCell = (TreeCell<ActionInfo>) virtualFlow.getFirstVisibleCell();
			if (topVisibleCell != null) {
				return topVisibleCell.getTreeItem();
			}
		}
		return null;
	}

	private VirtualFlow<?> findVirtualFlow(TreeView<?> treeView) {
		// Looks up nodes by the virtual-flow style class and takes the first one that really is a
		// VirtualFlow.
		for (Node node : treeView.lookupAll(".virtual-flow")) {
			if (node instanceof VirtualFlow) {
				return (VirtualFlow<?>) node;
			}
		}
		return null;
	}


	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setPluginImagePath(String iconPath) {
		this.pluginImageName = iconPath;
	}

	public String getPluginImagePath() {
		return pluginImageName;
	}

	/**
	 * Writes "null" for unset image names so they stand apart from empty ones.
	 */
	public String debugString() {
		String pluginImageText = pluginImageName == null ? "null" : pluginImageName;
		String imageText = imageName == null ? "null" : imageName;
		return "[Action Category] - (name=" + name + ") (id=" + id + ") (imageName=" + imageText + ") (pluginImageName=" + pluginImageText + ")";
	}

	/**
	 * Sorts only this category's own actions by ActionInfo's natural order; events, connectors and
	 * subcategories keep their order.
	 */
	public void sortActions() {
		Collections.sort(actions);
	}

	/**
	 * Adds this category's actions to the recursive totals of all subcategories. Example: 3 own
	 * actions with two children holding 2 and 0 gives 5.
	 */
	public int getTotalActions() {
		int result = 0;
		if (actions != null) {
			result += actions.size();
		}
		
		if (categories != null) {			
			for (ActionCategory actionCat : categories) {
				result += actionCat.getTotalActions();
			}
		}		
		return result;
	}
	
	
	/**
	 * The same recursive sum as getTotalActions, applied to events.
	 */
	public int getTotalEvents() {
		int result = 0;
		if (events != null) {
			result += events.size();
		}
		
		if (categories != null) {			
			for (ActionCategory actionCat : categories) {
				result += actionCat.getTotalEvents();
			}
		}		
		return result;
	}
	
	
	/**
	 * The same recursive sum, applied to connectors.
	 */
	public int getTotalConnectors() {
		int result = 0;
		if (connectors != null) {
			result += connectors.size();
		}
		
		if (categories != null) {			
			for (ActionCategory actionCat : categories) {
				result += actionCat.getTotalConnectors();
			}
		}		
		return result;
	}

}
