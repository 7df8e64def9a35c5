/*
 * Holds a tree of event folders and leaf nodes, where a folder keeps child nodes and a leaf wraps
 * one GlobalEventModel. Callers build the tree through addValue, addFolder or loadFromJsonObject,
 * and save it through toJson. Most queries walk the tree recursively and depth-first in child
 * order, so the first match in that order wins. Folder paths are slash-separated and matched
 * case-insensitively. The same tree also feeds JavaFX tree items and menus, and supports id
 * lookups, name lookups and reference searches across every event.
 */
package app.section.events;

import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.section.flows.FlowTemplate;
import app.section.values.model.Value;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sorting with this comparator puts folders before leaves, then orders folders by node name and
 * leaves by event name, both ignoring case.
 */
public class EventStructureModel implements Comparable<EventStructureModel> {

	/**
	 * Flag values kept by setFlashRequiredValue; nothing in this class acts on them.
	 */
	public static final int FLASH_REQUIRED_NONE = 0;
	public static final int FLASH_REQUIRED_WHITE = 1;
	public static final int FLASH_REQUIRED_RED = 2;

	private String name;
	private boolean isFolder = false;
	/**
	 * The event a leaf node wraps; folders leave it null, and hasEventWithId and getEventById use
	 * that null to decide whether to recurse.
	 */
	private GlobalEventModel flow = null;
	/**
	 * Created on the first addValue, so a folder with no children yet has null here, not an empty
	 * list.
	 */
	private ArrayList<EventStructureModel> children;
	/**
	 * Returned only for leaves; folders compute their count from their children in
	 * getContentCount.
	 */
	private int contentCount = 1;
	private int flashRequired = FLASH_REQUIRED_NONE;

	public EventStructureModel() {}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	/**
	 * True for the ".." row that leads to the parent folder; it is never part of the selection.
	 */
	public boolean isHeader() {
		return isFolder && "..".equals(name);
	}

	public GlobalEventModel getEvent() {
		return flow;
	}

	public void setEvent(GlobalEventModel event) {
		this.flow = event;
	}

	/**
	 * A folder reports its number of direct children, with a minimum of 1, so an empty folder
	 * still counts as one entry; a leaf returns the stored value.
	 */
	public int getContentCount() {
		if (isFolder) {
			if (children != null && children.size() > 0) {
				return children.size();
			} else {
				return 1;
			}
		} else {
			return contentCount;
		}
	}

	public void setContentCount(int contentCount) {
		this.contentCount = contentCount;
	}

	/**
	 * Adding the first child also marks this node as a folder, whatever setFolder said before.
	 */
	public void addValue (EventStructureModel valueModel) {
		if (children == null) {
			this.isFolder = true;
			children = new ArrayList<>();
		}
		children.add(valueModel);
	}

	public ArrayList<EventStructureModel> getChildren() {
		return children;
	}

	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Folders write their children recursively, and a folder with no children writes an empty
	 * array. A non-folder node must have an event set, because its event is serialized directly.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("isFolder", isFolder);
		if (isFolder) {
			JSONArray childArray = new JSONArray();
			if (children != null) {
				for (EventStructureModel model : children) {
					childArray.put(model.toJson());
				}
			}
			obj.put("children", childArray);
		} else {
			obj.put("eventObject", this.getEvent().toJson());
		}
		
		return obj;
	}
	
	/**
	 * An "eventObject" key wins over "children"; parsed children are appended to any children
	 * already present. Each non-null child makes this node a folder through addValue. Null array
	 * entries are logged and skipped.
	 */
	public void loadFromJsonObject(JSONObject obj) {
		this.name = obj.optString("name");
		this.isFolder = obj.optBoolean("isFolder", false);
		if (obj.has("eventObject")) {
			this.flow = GlobalEventModel.createFromJson(obj.getJSONObject("eventObject"));
		} else if (obj.has("children")) {
			JSONArray array = obj.getJSONArray("children");
			for (int i = 0; i < array.length(); i++) {
				EventStructureModel child = new EventStructureModel();
				if (array.isNull(i)) {
					Logger.get().logError("Events", "Found a NULL child? in " + this.name);
				} else {
					child.loadFromJsonObject(array.getJSONObject(i));
					addValue(child);
				}
			}
		}
		return;
	}
	
	/**
	 * Removes only the first leaf whose event id matches and then stops. Subfolders are searched
	 * before later siblings, and the result tells whether anything was removed.
	 */
	public boolean removeStateById(int id) {
		if (children != null) {
			Iterator<EventStructureModel> it = children.iterator();
			while (it.hasNext()) {
				EventStructureModel model = it.next();
				if (model.isFolder()) {
					boolean r = model.removeStateById(id);
					if (r) {
						return true;
					}
				} else {
					if (model.getEvent().getId() == id) {
						it.remove();
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public EventStructureModel addFolder(String name) {
		EventStructureModel model = new EventStructureModel();
		model.name = name;
		model.setFolder(true);
		addValue(model);
		return model;
	}

	/**
	 * A path such as "/a/b" is split at the second slash: "a/b".indexOf("/") gives 1, so the
	 * folder "a" is looked up among the children and "/b" is passed down. There no further slash
	 * exists, so the child folder "b" is returned. Only folders match, and null comes back when
	 * any segment is missing.
	 */
	public EventStructureModel findByPath(String folderPath) {
		
		if (folderPath == null || folderPath.isBlank() || children == null) {
			return null;
		}
		int first = folderPath.substring(1).indexOf("/");
		if (first > -1) {
			String parsedFolder = folderPath.substring(0, first + 1).replace("/", "");
			for (EventStructureModel value : getChildren()) {
				if (value.getName().equalsIgnoreCase(parsedFolder) && value.isFolder()) {
					return value.findByPath(folderPath.substring(first + 1));
				}
			}
		} else {
			for (EventStructureModel value : getChildren()) {
				if (value.getName().equalsIgnoreCase(folderPath.replace("/", "")) && value.isFolder()) {
					return value;
				}
			}
		}
		
		return null;
	}

	@Override
	public int compareTo(EventStructureModel o) {
		int compare = Boolean.valueOf(!isFolder()).compareTo(Boolean.valueOf(!o.isFolder()));
		if (compare == 0) {
			if (isFolder()) {
				return this.getName().compareToIgnoreCase(o.getName());
			} else {
				return this.getEvent().getName().compareToIgnoreCase(o.getEvent().getName());
			}
		} else {
			return compare;
		}
	}

	/**
	 * A node with an event answers only for itself, while a node without one searches its
	 * children. GlobalEventModel.generateNewId probes ids through this method.
	 */
	public boolean hasEventWithId(int i) {
		if (getEvent() != null) {
			if (getEvent().getId() == i) {
				return true;
			} else {
				return false;
			}
		} else {
			if (children != null) {
				for (EventStructureModel child : children) {
					if (child.hasEventWithId(i)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the tree node that wraps the event, not the event itself; compare getFlowById.
	 */
	public EventStructureModel getEventById(int i) {
		if (getEvent() != null) {
			if (getEvent().getId() == i) {
				return this;
			} else {
				return null;
			}
		} else {
			if (children != null) {
				for (EventStructureModel child : children) {
					EventStructureModel tmp = child.getEventById(i);
					if (tmp != null) {
						return tmp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The path is parsed like findByPath. In the last folder, the first character of the remaining
	 * segment is dropped and both sides are trimmed, so "/b" removes the first child folder named
	 * "b". A path that is not found removes nothing.
	 */
	public void removeFolderByPath(String folderPath) {
		
		if (folderPath == null || folderPath.isBlank() || children == null) {
			return;
		}
		int first = folderPath.substring(1).indexOf("/");
		if (first > -1) {
			String parsedFolder = folderPath.substring(0, first + 1).replace("/", "");
			for (EventStructureModel value : getChildren()) {
				if (value.getName().equalsIgnoreCase(parsedFolder) && value.isFolder()) {
					value.removeFolderByPath(folderPath.substring(first + 1));
					return;
				}
			}
		} else {
			Iterator<EventStructureModel> it = getChildren().iterator();
			while (it.hasNext()) {
				EventStructureModel model = it.next();
				if (model.isFolder()) {
					if (model.getName().trim().equalsIgnoreCase(folderPath.substring(1).trim())) {
						it.remove();
						return;	
					}
				}
			}
			
		}
	}

	/**
	 * Builds expanded tree items for subfolders only, so leaves never appear in this folder
	 * picker.
	 */
	public ArrayList<TreeItem<EventStructureModel>> getFolderListTreeNodes() {
		ArrayList<TreeItem<EventStructureModel>> result = new ArrayList<>();
		if (isFolder() && children != null) {
			for (EventStructureModel model : children) {
				if (model.isFolder()) {
					TreeItem<EventStructureModel> parent = new TreeItem<EventStructureModel>(model);
					parent.setExpanded(true);
					ArrayList<TreeItem<EventStructureModel>> kids = model.getFolderListTreeNodes();
					if (kids.size() > 0) {
						parent.getChildren().addAll(kids);
					}
					result.add(parent);
				}
			}
		}
		return result;
	}

	/**
	 * Removes the first direct child equal to the given node by the rules of is(), not by
	 * identity; deeper descendants are not searched.
	 */
	public void detach(EventStructureModel modelToDetach) {
		if (children != null) {
			Iterator<EventStructureModel> it = children.iterator();
			while (it.hasNext()) {
				EventStructureModel model = it.next();
				if (model.is(modelToDetach)) {
					it.remove();
					return;
				}
			}
		}
	}

	/**
	 * Folders match on name, ignoring case. Events match on both id and case-insensitive name, and
	 * a leaf without an event never matches.
	 */
	private boolean is(EventStructureModel m) {
		if (isFolder()) {
			if (m.isFolder() && this.isFolder()) {
				if (m.getName().equalsIgnoreCase(this.getName())) {
					return true;
				}
			}
			return false;
		} else {
			if (flow == null) {
				return false;
			}
			if (m.getEvent() == null) {
				return false;
			}
			if (m.isFolder() == this.isFolder()) {
				if (this.getEvent().getId() == m.getEvent().getId() && this.getEvent().getName().equalsIgnoreCase(m.getEvent().getName())) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Folders become nested Menu objects, and leaves become plain items labelled with the node's
	 * own name rather than the event name; no actions are attached here.
	 */
	public ArrayList<MenuItem> getMenus() {
		ArrayList<MenuItem> result = new ArrayList<>();
		if (children != null) {
			for (EventStructureModel model : children) {
				if (model.isFolder()) {
					Menu subFolder = new Menu(model.getName());
					subFolder.getItems().addAll(model.getMenus());
					result.add(subFolder);
				} else {
					MenuItem item = new MenuItem(model.getName());
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * The search key is tested against lowercased names, so it has to be lowercase to match. A
	 * folder whose name matches, or a blank key, forces all of its descendants in. A folder
	 * appears only when something under it survives, so empty folders are always dropped.
	 */
	public ArrayList<TreeItem<EventStructureModel>> getTreeStructure(String searchKey, boolean force) {
		ArrayList<TreeItem<EventStructureModel>> result = new ArrayList<>();
		if (children != null) {
			for (EventStructureModel model : children) {
				if (model.isFolder()) {
					TreeItem<EventStructureModel> folderItem = new TreeItem<>(model);
					boolean shouldForceSubFolders = false;
					if (model.getName().toLowerCase().contains(searchKey) || searchKey.isBlank() || force) {
						shouldForceSubFolders = true;
					}
					ArrayList<TreeItem<EventStructureModel>> childTree = model.getTreeStructure(searchKey, shouldForceSubFolders);
					if (childTree.size() > 0) {
						folderItem.getChildren().addAll(childTree);
						result.add(folderItem);
					}
					
				} else {
					if (!model.getEvent().getName().toLowerCase().contains(searchKey) && !searchKey.isBlank() && !force) {
						continue;
					}
					TreeItem<EventStructureModel> item = new TreeItem<>(model);
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Counts leaf nodes under this folder at every depth; folders themselves add nothing.
	 */
	public int getTotalEventCount() {
		int result = 0;
		if (children != null) {
			for (EventStructureModel model : children) {
				if (model.isFolder()) {
					result += model.getTotalEventCount();
				} else {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Like getEventById, but it starts from the children, returns the event itself and skips
	 * leaves that have no event.
	 */
	public GlobalEventModel getFlowById(int flowId) {
		if (children != null) {
			Iterator<EventStructureModel> it = children.iterator();
			while (it.hasNext()) {
				EventStructureModel model = it.next();
				if (model.isFolder()) {
					GlobalEventModel result = model.getFlowById(flowId);
					if (result != null) {
						return result;
					}
				} else {
					if (model.getEvent() != null && model.getEvent().getId() == flowId) {
						return model.getEvent();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Collects events in depth-first order; leaves without an event are left out.
	 */
	public ArrayList<GlobalEventModel> getEventsFlatList() {
		ArrayList<GlobalEventModel> list =  new ArrayList<>();
		if (children != null) {
			Iterator<EventStructureModel> it = children.iterator();
			while (it.hasNext()) {
				EventStructureModel model = it.next();
				if (model.isFolder()) {
					list.addAll(model.getEventsFlatList());
				} else {
					if (model.getEvent() != null) {
						list.add(model.getEvent());
					}
				}
			}
		}
		return list;
	}

	public void setFlashRequiredValue(int flashRequired) {
		this.flashRequired = flashRequired;
	}

	public int getFlashRequiredValue() {
		return flashRequired;
	}

	/**
	 * Gathers matches from every event in the subtree; the matching itself happens in
	 * GlobalEventModel.
	 */
	public ArrayList<FindResult> findValueReferences(Value value) {
		ArrayList<FindResult> results = new ArrayList<>();
		if (children != null) {
			Iterator<EventStructureModel> it = children.iterator();
			while (it.hasNext()) {
				EventStructureModel model = it.next();
				if (model.isFolder()) {
					results.addAll(model.findValueReferences(value));
				} else {
					if (model.getEvent() != null) {
						results.addAll(model.getEvent().findValueReferences(value));
					}
				}
			}
		}
		return results;
	}

	public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
		ArrayList<FindResult> results = new ArrayList<>();
		if (children != null) {
			Iterator<EventStructureModel> it = children.iterator();
			while (it.hasNext()) {
				EventStructureModel model = it.next();
				if (model.isFolder()) {
					results.addAll(model.findFlowReferences(value));
				} else {
					if (model.getEvent() != null) {
						results.addAll(model.getEvent().findFlowReferences(value));
					}
				}
			}
		}
		return results;
	}

	/**
	 * The path joins folder names with "/" and has no leading slash. Starting with "" at the root,
	 * an event inside folder a/b yields "a/b", and one directly under the root yields "". That is
	 * not the slash-prefixed form findByPath expects.
	 */
	public GlobalEventWithPathInfo getEventWithIdAndPath(int id, String path) {
		if (children != null && children.size() >= 1) {
			for (EventStructureModel model : children) {
				if (model.isFolder) {
					String nextPath = path.isEmpty() ? model.getName() : path + "/" + model.getName();
					GlobalEventWithPathInfo found = model.getEventWithIdAndPath(id, nextPath);
					if (found != null) {
						return found;
					}
				} else {
					if (model.getEvent().getId() == id) {
						return new GlobalEventWithPathInfo(model.getEvent(), path);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Compares names ignoring case; a node with an event checks only that event and does not
	 * search children.
	 */
	public boolean hasEventWithName(String newName) {
		if (getEvent() != null) {
			return getEvent().getName().equalsIgnoreCase(newName);
		} else {
			if (children != null) {
				for (EventStructureModel child : children) {
					if (child.hasEventWithName(newName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Looks only at direct children and skips folders.
	 */
	public EventStructureModel getWithName(String name) {
		if (children == null) {
			return null;
		}
		for (EventStructureModel model : children) {
			if (!model.isFolder && model.getEvent().getName().equalsIgnoreCase(name)) {
				return model;
			}
		}
		return null;
	}


	
}
