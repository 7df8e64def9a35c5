/*
 * Keeps every flow template in one in-memory tree of FlowStructureModel nodes, where folders hold
 * templates and subfolders, and stores that tree as encrypted JSON. A single lazily created
 * instance loads the tree on construction, preferring the flows file and falling back to the older
 * templates file. Folder paths are strings resolved through root.findByPath, and a blank path
 * means the root itself. add, importFlow, addFolder and removeFolder change memory only;
 * addAndSave, deleteFlowModel and moveToFolder also call save, which rewrites the whole file.
 */
package app.section.flows;

import app.core.api.Api;
import app.core.flows.FlowStructureModel;
import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.section.values.model.Value;
import app.utils.CryptoUtils;
import app.utils.PubSub;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.TreeItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This object handles and stores all flow templates, organised in folders. Data
 * from the older templates file is loaded when no flows file exists yet.
 *
 */
public class TemplateManager {

	/**
	 * Older data file holding a JSON array of templates with no folders; it is read only when the
	 * flows file is missing.
	 */
	public static final Path EVENTS_DATAFILE_PATH = Paths
			.get(Api.getBaseDataDir() + File.separator + "templates.dat");
	public static final Path FLOWS_DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "flows.dat");

	/**
	 * Return codes of importFlow: NORMAL means the name was kept, RENAMED means a suffix was
	 * appended to avoid a clash.
	 */
	public static final int IMPORT_NORMAL = 1;
	public static final int IMPORT_RENAMED = 2;
	private FlowStructureModel root = new FlowStructureModel();

	private static volatile TemplateManager instance;

	/**
	 * The instance subscribes to PubSub and then fills root from disk; both run once, inside the
	 * guarded creation in get().
	 */
	private TemplateManager() {
		init();
		load();
	}

	private void init() {
		PubSub.get().register(this);
	}

	/**
	 * Standard singleton getter
	 * 
	 * @return static instance of this class
	 */
	public static TemplateManager get() {
		if (instance == null) {
			synchronized (TemplateManager.class) {
				if (instance == null) {
					instance = new TemplateManager();
				}
			}
		}
		return instance;
	}

	public void addAndSave(FlowTemplate model, String folderPath) {
		add(model, folderPath);
		save();
	}

	public void add(FlowTemplate model, String folderPath) {
		// The root of the folder.
		FlowStructureModel parent = folderPath.isEmpty() ? root : root.findByPath(folderPath);

		FlowStructureModel newFlow = new FlowStructureModel();
		newFlow.setFlow(model);
		newFlow.setName(model.getName());
		parent.addValue(newFlow);

	}

	public void load() {
		try {
			// Only one source is read: flows.dat when it exists, else templates.dat. Failures in
			// the first branch are logged by the inner block, which keeps a copy of the unreadable
			// file before a later save can replace it, while failures reading the legacy file
			// reach the outer log.
			if (FLOWS_DATAFILE_PATH.toFile().exists()) {
				try {
					String data = FileUtils.readFileToString(FLOWS_DATAFILE_PATH.toFile(), "UTF-8");
					String deScrambled = CryptoUtils.decrypt(data);

					JSONObject obj = new JSONObject(deScrambled);
					root.loadFromJsonObject(obj);

				} catch (Exception e) {
					Logger.get().logError("Flows", "Flows Loading error: " + e.getMessage());
					FileUtils.copyFile(FLOWS_DATAFILE_PATH.toFile(),
							new File(FLOWS_DATAFILE_PATH.toString() + ".bak"));
				}
			} else if (EVENTS_DATAFILE_PATH.toFile().exists()) {
				String data = FileUtils.readFileToString(EVENTS_DATAFILE_PATH.toFile(), "UTF-8");
				String deScrambled = CryptoUtils.decrypt(data);

				// Each legacy entry becomes a flow node directly under root. Nothing is written
				// back here; the flows file is created on the next save.
				JSONArray array = new JSONArray(deScrambled);
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject eventModel = array.getJSONObject(i);
						FlowTemplate globalEventModel = FlowTemplate.createFromJson(eventModel);

						FlowStructureModel model = new FlowStructureModel();
						model.setName(globalEventModel.getName());
						model.setFlow(globalEventModel);
						root.addValue(model);
					}
				}
			}
		} catch (Exception e) {
			Logger.get().logError("Flows", "Flows Loading error: " + e.getMessage());
		}
	}

	public void save() {

		try {
			// The whole tree is serialized and encrypted on every save. If writing fails, one
			// retry follows after 500 ms; a second failure is only printed, so callers never get
			// an exception.
			String scrambled = CryptoUtils.encrypt(root.toJsonString());
			FileUtils.writeStringToFile(FLOWS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
		} catch (Exception e) {
			// Wait and try again.
			try {
				Thread.sleep(500);
				String scrambled = CryptoUtils.encrypt(root.toJsonString());
				FileUtils.writeStringToFile(FLOWS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public void deleteFlowModel(FlowStructureModel model) {
		boolean isRemoved = false;
		// Folders are removed by name and flows by template id; the file is rewritten only when
		// the root reports a removal.
		if (model.isFolder()) {
			isRemoved = root.removeFolderByName(model.getName());
		} else {
			isRemoved = root.removeStateById(model.getFlow().getId());
		}

		if (isRemoved) {
			save();
		}
	}

	public FlowTemplate getFlowById(int eventId) {
		return root.getFlowById(eventId);
	}

	public int importFlow(FlowTemplate flow) {

		// When a name is taken, the counter is appended to the running name, so with an existing
		// "Flow" the tries are "Flow0", then "Flow01", then "Flow012". The template is added at
		// root and is not saved here.
		int result = IMPORT_NORMAL;

		String name = flow.getName();
		int counter = 0;
		while (hasTemplateWithName(name)) {
			name += counter;
			counter++;
			result = IMPORT_RENAMED;
		}

		flow.setName(name);

		FlowStructureModel model = new FlowStructureModel();
		model.setName(name);
		model.setFlow(flow);
		root.addValue(model);

		return result;
	}

	public FlowTemplate getFlowByName(String name) {
		return root.getFlowByName(name);
	}

	public boolean hasTemplateWithName(String name) {
		if (getFlowByName(name) != null) {
			return true;
		}
		return false;
	}

	public boolean hasTemplateWithNameNotThisId(int excludeId, String name) {
		if (root.getFlowByNameExcludingId(name, excludeId) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a list of all references to the provided value within the flows.
	 */
	public ArrayList<FindResult> findValueReferences(Value value) {
		ArrayList<FindResult> results = new ArrayList<>();
		// Results go into a new list, so callers can change it without touching the list the tree
		// returned.
		results.addAll(get().getRoot().findValueReferences(value));

		return results;
	}

	public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
		ArrayList<FindResult> results = new ArrayList<>();
		results.addAll(get().getRoot().findFlowReferences(value));

		return results;
	}

	/**
	 * Find images used in flow configurations
	 * 
	 * @param filename Filename to search for
	 * @return true if used
	 */
	public boolean isImageInUse(String filename) {
		return root.hasImageInUse(filename);
	}

	/**
	 * Get if the provided token occurs in the stored flows data.
	 * 
	 * @param token the text to search for
	 * @return true if found or if the data could not be read
	 */
	public boolean hasReferenceInRawData(String token) {
		try {
			String data = FileUtils.readFileToString(FLOWS_DATAFILE_PATH.toFile(), "UTF-8");
			String deScrambled = CryptoUtils.decrypt(data);

			if (deScrambled.contains(token)) {
				return true;
			}
		} catch (Exception e) {
			// If the data can't be read, returning true is the safest.
			return true;
		}
		return false;
	}

	public boolean isValueInUse(Value value) {
		// Builds the full reference list only to test whether it is non-empty.
		return findValueReferences(value).size() > 0;
	}

	public ArrayList<FlowStructureModel> getFolderedStateList(String currentFolderPath) {

		FlowStructureModel folder = root;
		// A blank path lists the root; any other path puts a synthetic ".." folder entry first so
		// the screen can navigate back up.
		if (!currentFolderPath.isBlank()) {
			folder = root.findByPath(currentFolderPath);
		}

		ArrayList<FlowStructureModel> result = new ArrayList<>();

		if (!currentFolderPath.isBlank()) {
			FlowStructureModel backfolder = new FlowStructureModel();
			backfolder.setName("..");
			backfolder.setFolder(true);
			result.add(backfolder);
		}

		if (folder.getChildren() != null) {
			// Sorting runs in place on the folder's own child list, so the order stored in the
			// tree changes too.
			Collections.sort(folder.getChildren());
			result.addAll(folder.getChildren());
		}

		return result;
	}

	public void removeFolder(String folderPath) {
		root.removeFolderByPath(folderPath);
	}

	public void addFolder(String currentFolderPath, String name) {
		FlowStructureModel folder = root;
		if (!currentFolderPath.isBlank()) {
			folder = root.findByPath(currentFolderPath);
		}

		if (folder != null) {
			folder.addFolder(name);
		} else {
			Logger.get().logError("Flows",
					"Could not add folder. Current folder does not exists. Fully restart Touch Portal and try again. If it persists, go to the Touch Portal discord and ask for assistance.");
		}
	}

	public boolean doesFolderExist(String currentFolder, String newFolderName) {
		FlowStructureModel folder = root;
		if (!currentFolder.isBlank()) {
			folder = root.findByPath(currentFolder);
		}
		if (folder.getChildren() != null) {
			for (FlowStructureModel child : folder.getChildren()) {
				// Folder names are compared without case, so "Docs" collides with "docs";
				// templates with the same name do not count.
				if (child.isFolder() && child.getName().equalsIgnoreCase(newFolderName)) {
					return true;
				}
			}
		}
		return false;
	}

	public void moveToFolder(FlowStructureModel model, String origin, String destination) {

		FlowStructureModel des = null;
		if (destination.isBlank()) {
			des = root;
		} else {
			des = root.findByPath(destination);
		}

		FlowStructureModel ori = null;
		if (origin.isBlank()) {
			ori = root;
		} else {
			ori = root.findByPath(origin);
		}

		// Both ends must resolve and be folders. The model is added to the destination before it
		// is detached from the origin, and then the tree is saved.
		if (des != null && ori != null) {

			if (des.isFolder() && ori.isFolder()) {
				// A folder is not moved into itself or into one of its own subfolders.
				String selected = origin + "/" + model.getName();
				if (selected.startsWith("/"))
					selected = selected.substring(1);
				if (model.isFolder() && (selected.equalsIgnoreCase(destination)
						|| destination.regionMatches(true, 0, selected + "/", 0, selected.length() + 1)))
					return;
				des.addValue(model);
				ori.detach(model);
				save();
			} else {
				Logger.get().logError("Values",
						"Could not move the Flow as it seems the origin or the destination is not a folder.");
			}
		} else {
			Logger.get().logError("Values",
					"Could not move the Flow as it seems the origin or the destination folder is not existing.");
		}

	}

	public FlowStructureModel getRoot() {
		return root;
	}

	public ArrayList<TreeItem<FlowStructureModel>> getTreeStructure(String searchKey) {
		ArrayList<TreeItem<FlowStructureModel>> result = new ArrayList<>();
		result.addAll(root.getTreeStructure(searchKey, false));
		return result;
	}

	public int getFlowCount() {
		return root.getFlowCount();
	}

	/**
	 * Gets a found flow together with its folder path by its global ID.
	 */
	public GlobalFlowWithPathInfo getFlowInfoById(int searchId) {
		// Returns whatever the root search yields for the id, starting from an empty path prefix.
		return root.getFlowInfoById(searchId, "");
	}

}
