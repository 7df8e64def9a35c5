/*
 * Models the flow library as a tree in which each node is either a folder holding child nodes or a
 * leaf holding one FlowTemplate. Most operations recurse depth-first over children in list order:
 * lookups by id or name return the first match, removals stop after the first hit, and reference
 * searches gather results from every leaf. The tree round-trips through JSON with toJson and
 * loadFromJsonObject and can be walked by slash-separated folder paths. It also feeds JavaFX
 * TreeItem and Menu views, including a filtered tree for search, and sorting puts folders before
 * flows and then orders by name ignoring case.
 */
package app.core.flows;

import app.core.objects.FindResult;
import app.section.flows.FlowTemplate;
import app.section.flows.GlobalFlowWithPathInfo;
import app.section.values.model.Value;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowStructureModel implements Comparable<FlowStructureModel> {
    private String name;
    private boolean isFolder = false;
    private FlowTemplate flow = null;
    private ArrayList<FlowStructureModel> children;
    /**
     * Reported only for leaves; getContentCount derives a folder's count from its children.
     */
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

    public FlowTemplate getFlow() {
        return flow;
    }

    public void setFlow(FlowTemplate stateObject) {
        this.flow = stateObject;
    }

    /**
     * A folder reports its number of direct children, or 1 when it has none. For example, a folder
     * with three children gives 3 and an empty folder gives 1; leaves report the stored value.
     */
    public int getContentCount() {
        if (this.isFolder) {
            if (this.children != null && this.children.size() > 0) {
                return this.children.size();
            } else {
                return 1;
            }
        } else {
            return this.contentCount;
        }
    }

    public void setContentCount(int contentCount) {
        this.contentCount = contentCount;
    }

    /**
     * Adding the first child creates the list and turns this node into a folder, whatever isFolder
     * was before.
     */
    public void addValue(FlowStructureModel valueModel) {
        if (this.children == null) {
            this.isFolder = true;
            this.children = new ArrayList<>();
        }
        this.children.add(valueModel);
    }

    public ArrayList<FlowStructureModel> getChildren() {
        return this.children;
    }

    public String toJsonString() {
        return this.toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        obj.put("name", name);
        obj.put("isFolder", this.isFolder);

        // A folder always writes a children array, empty if it has none. A leaf writes flowObject
        // only when a flow is set, so a leaf without one is written with neither key.
        if (this.isFolder) {
            JSONArray childArray = new JSONArray();
            if (this.children != null) {
                for (FlowStructureModel model : this.children) {
                    childArray.put(model.toJson());
                }
            }
            obj.put("children", childArray);
        } else {
            if (getFlow() != null) {
                obj.put("flowObject", getFlow().toJson());
            }
        }
        return obj;
    }

    /**
     * Missing keys fall back to an empty name and isFolder false, and flowObject wins over
     * children when both exist. Children are appended to any already present, and a folder whose
     * children array is empty keeps a null children list.
     */
    public void loadFromJsonObject(JSONObject obj) {
        this.name = obj.optString("name");
        this.isFolder = obj.optBoolean("isFolder", false);

        if (obj.has("flowObject")) {
            this.flow = FlowTemplate.createFromJson(obj.getJSONObject("flowObject"));
        } else if (obj.has("children")) {
            JSONArray array = obj.getJSONArray("children");
            for (int i = 0; i < array.length(); i++) {
                FlowStructureModel child = new FlowStructureModel();
                child.loadFromJsonObject(array.getJSONObject(i));
                this.addValue(child);
            }
        }
    }

    /**
     * Depth-first search that removes the first leaf whose flow id matches and then stops. True
     * tells the caller, and every enclosing level, to stop searching.
     */
    public boolean removeStateById(int id) {
        if (this.children != null) {
            Iterator<FlowStructureModel> it = children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();

                if (model.isFolder()) {
                    if (model.removeStateById(id)) {
                        return true;
                    }
                } else {
                    if (model.getFlow().getId() == id) {
                        it.remove();
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * At each level a matching folder is removed before any sibling subtree is searched, so only
     * the first match in depth-first order goes; leaves are skipped.
     */
    public boolean removeFolderByName(String folderName) {
        if (this.children != null) {
            Iterator<FlowStructureModel> it = children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();

                if (model.isFolder()) {
                    if (model.getName().equalsIgnoreCase(folderName)) {
                        it.remove();
                        return true;
                    } else {
                        if (model.removeFolderByName(folderName)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the new folder so callers can add into it directly.
     */
    public FlowStructureModel addFolder(String name) {
        FlowStructureModel model = new FlowStructureModel();
        model.name = name;
        model.setFolder(true);
        addValue(model);
        return model;
    }

    public FlowStructureModel findByPath(String folderPath) {
        if (folderPath == null || folderPath.isBlank() || this.children == null) {
            return null;
        }

        // Paths look like "/a/b", and indexOf on the string without its first character finds the
        // next slash. For "/a/b", first is 1, the segment is "a" and the call recurses with "/b";
        // for "/b", first is -1 and the last segment is matched below.
        int first = folderPath.substring(1).indexOf("/");
        if (first > -1) {
            String parsedFolder = folderPath.substring(0, first + 1).replace("/", "");

            for (FlowStructureModel value : this.getChildren()) {
                if (value.getName().equalsIgnoreCase(parsedFolder)) {
                    // Only folders count, so a leaf with the same name as the segment is passed
                    // over; no matching folder gives null.
                    if (value.isFolder()) {
                        return value.findByPath(folderPath.substring(first + 1));
                    }
                }
            }
        } else {
            for (FlowStructureModel value : this.getChildren()) {
                if (value.getName().equalsIgnoreCase(folderPath.replace("/", ""))) {
                    if (value.isFolder()) {
                        return value;
                    }
                }
            }
            return null;
        }
        return null;
    }

    public int compareTo(FlowStructureModel o) {
        // Boolean false sorts before true, and folders give !isFolder false, so folders come
        // before flows. Ties are broken by folder name or, for flows, by the flow's name rather
        // than the node's.
        int compare = Boolean.valueOf(!this.isFolder()).compareTo(!o.isFolder());
        if (compare == 0) {
            if (this.isFolder()) {
                return this.getName().compareToIgnoreCase(o.getName());
            } else {
                return this.getFlow().getName().compareToIgnoreCase(o.getFlow().getName());
            }
        } else {
            return compare;
        }
    }

    public boolean findId(int id) {
        // A node holding a flow answers for itself alone; only nodes without a flow look into
        // their children.
        if (this.getFlow() != null) {
            if (this.getFlow().getId() == id) {
                return true;
            } else {
                return false;
            }
        } else if (this.children != null) {
            for (FlowStructureModel child : this.children) {
                if (child.findId(id)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Parses the path the same way as findByPath, walking down to the parent of the last segment
     * and removing that folder from its children. The first matching segment decides the route,
     * and an unknown path changes nothing.
     */
    public void removeFolderByPath(String folderPath) {
        if (folderPath == null || folderPath.isBlank() || this.children == null) {
            return;
        }

        int first = folderPath.substring(1).indexOf("/");
        if (first > -1) {
            String parsedFolder = folderPath.substring(0, first + 1).replace("/", "");

            for (FlowStructureModel value : this.getChildren()) {
                if (value.getName().equalsIgnoreCase(parsedFolder)) {
                    if (value.isFolder()) {
                        value.removeFolderByPath(folderPath.substring(first + 1));
                        return;
                    }
                }
            }
        } else {
            Iterator<FlowStructureModel> it = this.getChildren().iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                // The last segment still carries its leading slash, which substring(1) drops;
                // names are compared trimmed and ignoring case.
                if (model.isFolder() && model.getName().trim().equalsIgnoreCase(folderPath.substring(1).trim())) {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * Builds only folder nodes, all expanded and with leaves left out, so the result shows just
     * the folder hierarchy under this node.
     */
    public ArrayList<TreeItem<FlowStructureModel>> getFolderListTreeNodes() {
        ArrayList<TreeItem<FlowStructureModel>> result = new ArrayList<>();
        if (this.isFolder() && this.children != null) {
            for (FlowStructureModel model : this.children) {
                if (model.isFolder()) {
                    TreeItem<FlowStructureModel> parent = new TreeItem<>(model);
                    parent.setExpanded(true);
                    ArrayList<TreeItem<FlowStructureModel>> kids = model.getFolderListTreeNodes();
                    if (kids.size() > 0) {
                        parent.getChildren().addAll(kids);
                    }
                    result.add(parent);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Looks only at direct children and removes the first one that is() treats as equal; deeper
     * nodes are not searched.
     */
    public void detach(FlowStructureModel modelToDetach) {
        if (this.children != null) {
            Iterator<FlowStructureModel> it = this.children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                if (model.is(modelToDetach)) {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * Equality used by detach: folders match by name ignoring case, and leaves match by flow id
     * together with flow name. A leaf without a flow matches nothing.
     */
    private boolean is(FlowStructureModel m) {
        if (this.isFolder()) {
            if (m.isFolder() && this.isFolder()) {
                if (m.getName().equalsIgnoreCase(this.getName())) {
                    return true;
                }
            }
            return false;
        } else {
            if (this.flow == null) {
                return false;
            }
            if (m == null) {
                return false;
            }
            if (m.getFlow() == null) {
                return false;
            }
            if (m.isFolder() == this.isFolder() &&
                    this.getFlow().getId() == m.getFlow().getId() &&
                    this.getFlow().getName().equalsIgnoreCase(m.getFlow().getName())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Folders become submenus filled recursively, and leaves become plain items labelled with the
     * node name; no actions are attached here.
     */
    public ArrayList<MenuItem> getMenus() {
        ArrayList<MenuItem> result = new ArrayList<>();
        if (this.children != null) {

            for (FlowStructureModel model : this.children) {
                if (model.isFolder()) {
                    Menu subFolder = new Menu(model.getName());
                    subFolder.getItems().addAll(model.getMenus());
                    result.add(subFolder);
                } else {
                    MenuItem item = new MenuItem(model.getName());
                    result.add(item);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * searchKey is compared as given with lowercased names, so it needs to be lowercase to match.
     * A blank key or force shows everything. A folder whose name matches forces its whole subtree
     * in, while a folder with no visible content is dropped even if its name matches.
     */
    public ArrayList<TreeItem<FlowStructureModel>> getTreeStructure(String searchKey, boolean force) {

        ArrayList<TreeItem<FlowStructureModel>> result = new ArrayList<>();
        if (this.children != null) {

            for (FlowStructureModel model : this.children) {
                if (model.isFolder()) {
                    TreeItem<FlowStructureModel> folderItem = new TreeItem<>(model);
                    boolean shouldForceSubFolders = false;
                    if (model.getName().toLowerCase().contains(searchKey) ||
                            searchKey.isBlank() || force) {
                        shouldForceSubFolders = true;
                    }
                    ArrayList<TreeItem<FlowStructureModel>> childTree = model.getTreeStructure(searchKey,
                            shouldForceSubFolders);
                    // Example with key "log": folder "Misc" holding flow "Login" is kept and
                    // expanded because its child matched, and folder "Logs" holding "Send" is kept
                    // because the folder name forced its children in.
                    if (childTree.size() > 0) {
                        folderItem.getChildren().addAll(childTree);
                        result.add(folderItem);
                        if (!searchKey.isBlank()) {
                            folderItem.setExpanded(true);
                        }
                    }
                } else {
                    if (model.getFlow().getName().toLowerCase().contains(searchKey) ||
                            searchKey.isBlank() || force) {
                        TreeItem<FlowStructureModel> item = new TreeItem<>(model);
                        result.add(item);
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Counts leaves in the whole subtree; empty folders add nothing.
     */
    public int getFlowCount() {
        int result = 0;
        if (this.children != null) {

            for (FlowStructureModel model : this.children) {
                if (model.isFolder()) {
                    result += model.getFlowCount();
                } else {
                    result++;
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Depth-first in child order; returns the first flow with the id, or null.
     */
    public FlowTemplate getFlowById(int flowId) {
        if (this.children != null) {
            Iterator<FlowStructureModel> it = this.children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                if (model.isFolder()) {
                    FlowTemplate result = model.getFlowById(flowId);
                    if (result != null) {
                        return result;
                    }
                } else {
                    if (model.getFlow() != null && model.getFlow().getId() == flowId) {
                        return model.getFlow();
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public FlowTemplate getFlowByName(String name) {
        if (this.children != null) {
            Iterator<FlowStructureModel> it = this.children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                if (model.isFolder()) {
                    FlowTemplate result = model.getFlowByName(name);
                    if (result != null) {
                        return result;
                    }
                } else {
                    if (model.getFlow() != null && model.getFlow().getName().equalsIgnoreCase(name)) {
                        return model.getFlow();
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Finds a flow with the given name, ignoring case, other than the one with the given id. Null
     * means no other flow uses that name.
     */
    public FlowTemplate getFlowByNameExcludingId(String name, int id) {
        if (this.children != null) {
            Iterator<FlowStructureModel> it = this.children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                if (model.isFolder()) {
                    FlowTemplate result = model.getFlowByNameExcludingId(name, id);
                    if (result != null) {
                        return result;
                    }
                } else {
                    if (model.getFlow() != null && model.getFlow().getName().equalsIgnoreCase(name)
                            && model.getFlow().getId() != id) {
                        return model.getFlow();
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Collects matches from every flow in the subtree instead of stopping at the first.
     */
    public ArrayList<FindResult> findValueReferences(Value value) {
        ArrayList<FindResult> results = new ArrayList<>();
        if (this.children != null) {
            Iterator<FlowStructureModel> it = this.children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                if (model.isFolder()) {
                    results.addAll(model.findValueReferences(value));
                } else {
                    if (model.getFlow() != null) {
                        results.addAll(model.getFlow().findValueReferences(value));
                    }
                }
            }
            return results;
        } else {
            return results;
        }
    }

    public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
        ArrayList<FindResult> results = new ArrayList<>();
        if (this.children != null) {
            Iterator<FlowStructureModel> it = this.children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                if (model.isFolder()) {
                    results.addAll(model.findFlowReferences(value));
                } else {
                    if (model.getFlow() != null) {
                        results.addAll(model.getFlow().findFlowReferences(value));
                    }
                }
            }
            return results;
        } else {
            return results;
        }
    }

    /**
     * Stops at the first flow that reports the image in use.
     */
    public boolean hasImageInUse(String filename) {
        if (this.children != null) {
            Iterator<FlowStructureModel> it = this.children.iterator();
            while (it.hasNext()) {
                FlowStructureModel model = it.next();
                if (model.isFolder()) {
                    boolean isInUse = model.hasImageInUse(filename);
                    if (isInUse) {
                        return true;
                    }
                } else {
                    if (model.getFlow() != null) {
                        boolean isInUse = model.getFlow().isImageInUse(filename);
                        if (isInUse) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * path is the folder path of this node, and each folder level appends its name after a slash,
     * or without one when path is empty. Example: starting from "", a flow with the id inside
     * folder A and then B returns path "A/B", while a flow directly at this level gets path
     * unchanged. Returns null when no leaf matches.
     */
    public GlobalFlowWithPathInfo getFlowInfoById(int id, String path) {
        if (this.children == null || this.children.size() < 1) {
            return null;
        }

        for (FlowStructureModel model : this.children) {
            if (model.isFolder) {
                String nextPath = path.isEmpty() ? model.getName() : path + "/" + model.getName();

                var found = model.getFlowInfoById(id, nextPath);
                if (found != null) {
                    return found;
                }
            } else {
                if (model.getFlow().getId() == id) {
                    return new GlobalFlowWithPathInfo(model.getFlow(), path);
                }
            }
        }
        return null;
    }
}
