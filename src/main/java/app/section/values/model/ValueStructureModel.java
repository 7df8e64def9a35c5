/*
 * Holds one node of a tree of named folders and value leaves, where a leaf wraps a Value and a
 * folder keeps its children sorted with folders first and then by name. Nodes are added through
 * addValue or the addState and addFolder helpers, which also register each leaf's Value with the
 * StateAwarenessManager singleton. The same tree is saved to and loaded from JSON, searched and
 * edited by case-insensitive id or slash-separated folder path, and turned into JavaFX tree items
 * and menus and into DynamicGroup variables. Every walk recurses from the node it is called on
 * down through its children.
 */
package app.section.values.model;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.objects.IntStringPair;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueStructureModel implements Comparable<ValueStructureModel> {

	/**
	 * Folders are matched by this name; leaves sort by their Value's pretty name instead.
	 */
	private String name;
	private boolean isFolder = false;
	private Value stateObject = null;
	/**
	 * Stays null until the first addValue call, so a folder made with setFolder(true) alone has no
	 * list yet.
	 */
	private ArrayList<ValueStructureModel> children;

	private int contentCount = 1;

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

	public Value getStateObject() {
		return stateObject;
	}

	public void setStateObject(Value stateObject) {
		this.stateObject = stateObject;
	}

	/**
	 * A folder reports its child count, or 1 when it has none, so an empty folder still counts as
	 * one entry; a leaf reports the stored contentCount, which starts at 1.
	 */
	public int getContentCount() {
		
		if (isFolder) {
			if (children != null && children.size() > 0) {
				return children.size();
			} else
				return 1;
		} else
			return contentCount;
	}

	public void setContentCount(int contentCount) {
		this.contentCount = contentCount;
	}

	/**
	 * The first child turns this node into a folder, even if it was built as a leaf.
	 */
	public void addValue(ValueStructureModel valueModel) {
		if (children == null) {
			isFolder = true;
			children = new ArrayList<ValueStructureModel>();
		}
		children.add(valueModel);
		
		// add it to state manager
		if(valueModel != null && valueModel.getStateObject()!=null) {
			StateInfo info = new StateInfo(valueModel.getStateObject().getId(), valueModel.getStateObject().getPrettyName());
			info.type = 1;
			// The Value's id, pretty name and default value are registered with the manager at the
			// moment the leaf joins the tree.
			StateAwarenessManager.getInstance().registerState(info, valueModel.getStateObject().getDefaultValue());
		}
		
		// sort children: folders first, then alphabetically
		Collections.sort(children);

	}

	public ArrayList<ValueStructureModel> getChildren() {
		return children;
	}

	public String toJsonString() {
		
		return toJson().toString();
	}

	/**
	 * Folders write their children recursively, in their sorted order, as an array; leaves write
	 * only their Value's JSON, so a leaf needs a non-null Value here.
	 */
	public JSONObject toJson() {
		
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("isFolder", isFolder);

		if (isFolder) {
			JSONArray childArray = new JSONArray();
			if (children != null) {
				for (ValueStructureModel model : children) {
					childArray.put(model.toJson());
				}
			}
			obj.put("children", childArray);
		} else {
			obj.put("stateObject", getStateObject().getJson());
		}

		return obj;

	}

	/**
	 * When both keys are present, "stateObject" wins and "children" is ignored.
	 */
	public void loadFromJsonObject(JSONObject obj) {
		
		name = obj.optString("name");
		isFolder = obj.optBoolean("isFolder", false);

		if (obj.has("stateObject")) {
			stateObject = Value.fromJsonString(obj.getJSONObject("stateObject").toString());
			
			// add it to state manager
			StateInfo info = new StateInfo(stateObject.getId(), stateObject.getPrettyName());
			info.type = 1;
			StateAwarenessManager.getInstance().registerState(info, stateObject.getDefaultValue());
		} 
		else if (obj.has("children")) {
			JSONArray array = obj.getJSONArray("children");
			for (int i = 0; i < array.length(); i++) {
				ValueStructureModel child = new ValueStructureModel();
				child.loadFromJsonObject(array.getJSONObject(i));
				// Going through addValue keeps the loaded children sorted, just as they would be
				// if built by hand.
				addValue(child);
			}
		}
	}

	/**
	 * Depth-first search for the first leaf whose id matches, ignoring case; the match is changed
	 * in place and returned, and null means no leaf had that id. A leaf whose id differs returns
	 * null at once without looking further.
	 */
	public Value updateStateWithId(String id, String name, String def, IntStringPair valueType) {
		
		Value result = null;

		if (getStateObject() != null) {
			if (getStateObject().getId().equalsIgnoreCase(id)) {
				result = getStateObject();
				result.setPrettyName(name);
				result.setDefaultValue(def);
				result.setType(valueType.getKey());
				return result;
			}
		} else {
			if (children != null) {
				for (ValueStructureModel child : children) {
					result = child.updateStateWithId(id, name, def, valueType);

					if (result != null)
						return result;
				}
			}
		}

		return result;
	}

	/**
	 * Same depth-first search as the other overload, but only the color is changed.
	 */
	public Value updateStateWithId(String id, String color) {
		
		Value result = null;

		if (getStateObject() != null) {
			if (getStateObject().getId().equalsIgnoreCase(id)) {
				result = getStateObject();
				result.setColor(color);
				return result;
			}
		} else {
			if (children != null) {
				for (ValueStructureModel child : children) {
					result = child.updateStateWithId(id, color);

					if (result != null)
						return result;
				}
			}
		}

		return result;
	}

	/**
	 * Wraps a new Value in a leaf named after the given name and adds it to this node through
	 * addValue, so it is registered and sorted in.
	 */
	public Value addState(String id, String name, String def, IntStringPair valueType) {
		
		ValueStructureModel model = new ValueStructureModel();

		model.name = name;

		model.setStateObject(new Value(id, name, def));
		model.getStateObject().setType(valueType.getKey());
		
		addValue(model);
		
		return model.getStateObject();
	}

	public Value addState(String id, String name, String def, String color) {
		
		ValueStructureModel model = new ValueStructureModel();

		model.name = name;

		model.setStateObject(new Value(id, name, def));
		model.getStateObject().setColor(color);

		addValue(model);
		
		return model.getStateObject();
	}

	public Value addState(String id, String name, String def, String color, IntStringPair valueType) {
		
		ValueStructureModel model = new ValueStructureModel();

		model.name = name;

		model.setStateObject(new Value(id, name, def));
		model.getStateObject().setType(valueType.getKey());
		model.getStateObject().setColor(color);

		addValue(model);
		
		return model.getStateObject();
	}

	public boolean removeStateById(String id) {
		
		if (children != null) {
			Iterator<ValueStructureModel> it = children.iterator();

			while (it.hasNext()) {
				ValueStructureModel model = it.next();

				if (model.isFolder()) {
					if (model.removeStateById(id))
						return true;
				} else {
					if (model.getStateObject().getId().equalsIgnoreCase(id)) {
						it.remove();

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The new folder is added right away, but it has no child list until something is added to it.
	 */
	public ValueStructureModel addFolder(String name) {
		
		ValueStructureModel model = new ValueStructureModel();

		model.name = name;
		model.setFolder(true);

		addValue(model);
		
		return model;
	}

	/*
	 * this function must only be called on a folder. the folderPath will be
	 * formatted "/folder1/folder2/folder3"
	 */
	public ValueStructureModel findByPath(String folderPath) {
		
		// Blank or null paths give no folder rather than this node.
		if (folderPath == null || folderPath.isBlank())
			return null;
		if (children == null)
			return null;

		ValueStructureModel value = null;

		// substring the folder ignoring the '/' character at index 0
		int first = folderPath.substring(1).indexOf("/");

		if (first > -1) {
			String parsedFolder = folderPath.substring(0, first + 1).replace("/", "");

			// try to find sub folder
			for (ValueStructureModel m : getChildren()) {
				if (m.getName().equalsIgnoreCase(parsedFolder) && m.isFolder()) {
					value = m;

					return value.findByPath(folderPath.substring(first + 1));

				}
			}
		} else {
			for (ValueStructureModel m : getChildren()) {
				if (m.getName().equalsIgnoreCase(folderPath.replace("/", "")) && m.isFolder()) {
					value = m;
					return value;
				}
			}
			
			
		}

		return null;

	}

	/**
	 * Mapping isFolder to its negation makes folders (false) come before leaves (true); within
	 * each kind, folders sort by name and leaves by pretty name, both ignoring case.
	 */
	@Override
	public int compareTo(ValueStructureModel o) {
		
		int compare = Boolean.valueOf(!isFolder()).compareTo(!o.isFolder());

		if (compare == 0) {
			// both are same, name comparison needs to be made
			if (isFolder()) {
				return getName().compareToIgnoreCase(o.getName());
			} else {
				return getStateObject().getPrettyName().compareToIgnoreCase(o.getStateObject().getPrettyName());
			}
		}

		return compare;
	}

	/**
	 * A leaf answers only for its own id; a folder asks its children in order and stops at the
	 * first match.
	 */
	public boolean doesValueExistsWithId(String id) {
		
		if (getStateObject() != null) {
			return getStateObject().getId().equalsIgnoreCase(id);
		} else {
			if (children != null) {
				for (ValueStructureModel child : children) {
					if (child.doesValueExistsWithId(id))
						return true;
				}
			} else
				return false;
		}

		return false;
	}

	/**
	 * Returns the first Value found depth-first whose id matches, ignoring case, or null.
	 */
	public Value findById(String stateId) {
		
		if (getStateObject() != null) {
			if (getStateObject().getId().equalsIgnoreCase(stateId)) {
				return getStateObject();
			}
		} else {
			if (children != null) {
				for (ValueStructureModel child : children) {
					Value tmp = child.findById(stateId);

					if (tmp != null) {
						return tmp;
					}
				}
			} else
				return null;
		}

		return null;
	}

	/**
	 * Walks the path the same way as findByPath and removes the last segment from its parent, so
	 * "/a/b" removes folder "b" inside "a". The first folder that matches is removed along with
	 * all it holds. An unknown segment on the way quietly does nothing.
	 */
	public void removeFolderByPath(String folderPath) {

		if (folderPath == null || folderPath.isBlank())
			return;
		if (children == null)
			return;

		ValueStructureModel value = null;

		// substring the folder ignoring the '/' character at index 0
		int first = folderPath.substring(1).indexOf("/");

		if (first > -1) {
			String parsedFolder = folderPath.substring(0, first + 1).replace("/", "");

			for (ValueStructureModel m : getChildren()) {

				if (m.getName().equalsIgnoreCase(parsedFolder) && m.isFolder()) {
					value = m;
					break;
				}
			}
			
			if (value != null)
				value.removeFolderByPath(folderPath.substring(first + 1));

		} else {
			Iterator<ValueStructureModel> it = getChildren().iterator();
			while (it.hasNext()) {
				ValueStructureModel m = it.next();

				// Here the last segment is taken by dropping the first character, and both sides
				// are trimmed before they are compared.
				if (m.isFolder() && m.getName().trim().equalsIgnoreCase(folderPath.substring(1).trim())) {
					it.remove();
					break;
				}
			}
			return;
		}
	}

	/**
	 * Builds only folder nodes, expanded and nested, for a folder picker; leaves are left out, and
	 * so is the node this is called on, since only its children become items.
	 */
	public ArrayList<TreeItem<ValueStructureModel>> getFolderListTreeNodes() {
		
		ArrayList<TreeItem<ValueStructureModel>> result = new ArrayList<TreeItem<ValueStructureModel>>();

		if (isFolder()) {

			if (children != null) {

				for (ValueStructureModel model : children) {

					if (model.isFolder()) {

						TreeItem<ValueStructureModel> parent = new TreeItem<ValueStructureModel>(model);
						parent.setExpanded(true);
						ArrayList<TreeItem<ValueStructureModel>> kids = model.getFolderListTreeNodes();
						if(kids.size()>0)
							parent.getChildren().addAll(kids);

						result.add(parent);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes only the first direct child that matches by is(); it does not look into subfolders.
	 */
	public void detach(ValueStructureModel modelToDetach) {

		if (children != null) {
			Iterator<ValueStructureModel> it = children.iterator();

			while (it.hasNext()) {
				ValueStructureModel model = it.next();
				if (model.is(modelToDetach)) {
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * Two folders match on their name alone; two leaves must match on both id and pretty name,
	 * ignoring case. A folder never matches a leaf.
	 */
	private boolean is(ValueStructureModel m) {

		if (isFolder()) {

			if (m.isFolder()) {
				if (isFolder() && m.getName().equalsIgnoreCase(getName())) {
					return true;
				}
			}
			return false;
		}

		if (stateObject == null)
			return false;
		if (m.getStateObject() == null)
			return false;

		if (m.isFolder() == isFolder()
				&& getStateObject().getId().equalsIgnoreCase(m.getStateObject().getId())
				&& getStateObject().getPrettyName().equalsIgnoreCase(m.getStateObject().getPrettyName())) {
			return true;
		}

		return false;
	}

	/**
	 * Mirrors the folders as nested DynamicGroups and turns each leaf into a variable whose code
	 * is "${value:" plus the id, so a leaf with id "x1" gets the code "${value:x1}".
	 */
	public void addDynamicVars(DynamicGroup group) {
		
		if (children != null) {
			
			for (ValueStructureModel model : children) {
				
				if(model.isFolder()) {
					DynamicGroup subGroup = new DynamicGroup(model.getName());
					model.addDynamicVars(subGroup);
					group.add(subGroup);
				} else {
					String code = "${value:"+model.getStateObject().getId()+"}";
					DynamicVar var = new DynamicVar.Builder()
											.id(model.getStateObject().getId())
											.name(model.getStateObject().getPrettyName())
											.code(code)
											.setFormatter(new SimpleDynamicVarStringStateFormatter(code, model.getStateObject().getId()))
											.excludeFromEvents()
											.build();
					group.add(var);
					
				}
			}
		}
	}

	/**
	 * Folders become submenus filled recursively; leaf items use the node name, not the Value's
	 * pretty name.
	 */
	public ArrayList<MenuItem> getMenus() {
		
		ArrayList<MenuItem> result = new ArrayList<MenuItem>();
		
		if(children!=null) {
			
			for(ValueStructureModel model : children) {
				
				if(model.isFolder()) {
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
	 * Filters the tree by searchKey: leaves are kept if their lowercased pretty name contains it,
	 * and folders are kept only if something under them is kept. The key is compared against
	 * lowercased text, so it must already be lowercase for a match. A blank key keeps every leaf,
	 * but empty folders still drop out.
	 */
	public ArrayList<TreeItem<ValueStructureModel>> getTreeStructure(String searchKey, boolean force) {
		
		ArrayList<TreeItem<ValueStructureModel>> result = new ArrayList<TreeItem<ValueStructureModel>>();

		if(children!=null) {
			for(ValueStructureModel model : children) {
				if(model.isFolder()) {
					TreeItem<ValueStructureModel> folderItem = new TreeItem<ValueStructureModel>(model);
					
					boolean shouldForceSubFolders = false;
					// A folder whose name matches passes force down, so with key "temp" a folder
					// "Temperatures" shows all of its leaves even when none of their names match.
					if (model.getName().toLowerCase().contains(searchKey) || searchKey.isBlank() || force) {
						shouldForceSubFolders = true;
					}
					
					ArrayList<TreeItem<ValueStructureModel>> childTree = model.getTreeStructure(searchKey,shouldForceSubFolders);
					
					if(childTree.size() > 0) {
						// add the children
						folderItem.getChildren().addAll(childTree);
						// add the folder
						result.add(folderItem);
						
						// While searching, the folders that stay are expanded so that matches can
						// be seen.
						if (!searchKey.isBlank())
							folderItem.setExpanded(true);
					}
				} else {
					if (model.getStateObject().getPrettyName().toLowerCase().contains(searchKey) || searchKey.isBlank() || force) {
						TreeItem<ValueStructureModel> item = new TreeItem<ValueStructureModel>(model);
						result.add(item);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Counts leaves only, recursively; folders themselves add nothing.
	 */
	public int getStateCount() {
		int result = 0;
		
		if(children!=null) {
			for(ValueStructureModel model : children) {
				if(model.isFolder()) {
					result += model.getStateCount();
				} else {
					result ++;
				}
			}
		}
		
		return result;
	}

	/**
	 * Collects every leaf's Value depth-first in the children's sorted order, each folder's
	 * contents placed where that folder sits.
	 */
	public ArrayList<Value> getValuesFlatlist() {
		
		ArrayList<Value> result = new ArrayList<Value>();
		
		if(children!=null) {
			for(ValueStructureModel model : children) {
				if(model.isFolder()) {
					result.addAll(model.getValuesFlatlist());
				} else {
					result.add(model.getStateObject());
				}
			}
		}
		
		return result;
	}

}
