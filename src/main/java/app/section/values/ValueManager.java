/*
 * Keeps one tree of user-defined values, rooted at a ValueStructureModel, and stores it in
 * values.tp in the base data directory through CryptoUtils. The tree can be looked up, added to,
 * updated, removed from, split into folders and rearranged. The single instance is created lazily
 * by get(), which runs init() once to load the stored tree, or, when no values.tp exists yet, to
 * build one from the older states.tp JSON array. Most mutating methods write the whole tree back
 * with save(), and many then rebuild the "values" dynamic-variable group so DynamicVarManager sees
 * the change; add and import paths also register the value with StateAwarenessManager. Folders are
 * addressed by slash-separated paths that root.findByPath resolves, and a blank path means the
 * root itself. UI helpers turn the tree, together with the fixed local states from
 * LocalStatesManager, into list entries, tree items and a context menu.
 */
package app.section.values;

import app.core.api.Api;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.frames.Messages;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;
import app.utils.CryptoUtils;
import app.utils.ImagePool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ValueManager {
    public static final String PREFIX_COMBOBOX_TITLE = "*****";
    /**
     * Return codes of importCustomState: IMPORT_NORMAL when the imported id was free,
     * IMPORT_RENAMED when a numeric suffix had to be appended to make it unique.
     */
    public static final int IMPORT_NORMAL = 1;
    public static final int IMPORT_RENAMED = 2;
    /**
     * Assigned only inside get(), so there is one manager and one tree for the whole program.
     */
    private static volatile ValueManager instance;
    /**
     * The single tree every method reads and writes; its children are folders or value entries,
     * and it is exactly what save() serializes.
     */
    private ValueStructureModel root = new ValueStructureModel();
    /**
     * Loaded once when the instance is constructed and handed out unchanged by getPaletteImage().
     */
    private Image paletteImage = ImagePool.get().getImage("icon_kwast_20.png", 20, 20);
    /**
     * colorValues and colorNames each hold eleven entries, so an index valid for one is valid for
     * the other.
     */
    public static String[] colorValues = {"#4682d4", "#d81717", "#a046d4", "#61ca37", "#ebcf4c", "#7e5019", "#ff8a00",
            "#8fa82a", "#479d9a", "#00aeff", "#f757ea"};
    public static String[] colorNames = {"Blue", "Red", "Purple", "Green", "Gold", "Brown", "Orange", "Olive",
            "Dark Mint", "Light Blue", "Pink"};

    private ValueManager() {
    }

    /**
     * The first call constructs the manager and runs init(), so that call is the one that reads
     * the data files from disk.
     */
    public static ValueManager get() {
        if (instance == null) {
            synchronized (ValueManager.class) {
                if (instance == null) {
                    ValueManager created = new ValueManager();
                    created.init();
                    instance = created;
                }
            }
        }
        return instance;
    }

    private void init() {
        File fileNew = new File(Api.getBaseDataDir() + "/values.tp");
        if (fileNew.exists()) {
            try {
                // Read, decrypt, parse, then load into root; any failure along this chain is
                // logged, the stored file is copied aside, and the manager carries on with root as
                // it then stands.
                String data = FileUtils.readFileToString(fileNew, "UTF-8");
                String deScrambled = CryptoUtils.decrypt(data);
                JSONObject obj = new JSONObject(deScrambled);
                root.loadFromJsonObject(obj);
            } catch (Exception e) {
                Logger.get().logError("Values", "Error loading values: " + e.getMessage());
                try {
                    FileUtils.copyFile(fileNew, new File(Api.getBaseDataDir() + "/values.tp.bak"));
                } catch (IOException ex) {
                    Logger.get().logError("Values", "Error copying values: " + ex.getMessage());
                }
            }
        } else {
            // Migrate the old plain states file into the new structure.
            File file = new File(Api.getBaseDataDir() + "/states.tp");
            try {
                // Each element of the old array is turned back into a JSON string, parsed into a
                // Value, and wrapped in its own model placed directly under root, named by its
                // pretty name.
                String statesString = FileUtils.readFileToString(file, "UTF-8");
                JSONArray array = new JSONArray(statesString);
                for (int i = 0; i < array.length(); i++) {
                    Value state = Value.fromJsonString(array.getJSONObject(i).toString());
                    ValueStructureModel model = new ValueStructureModel();
                    model.setName(state.getPrettyName());
                    model.setStateObject(state);
                    root.addValue(model);
                }
                // Writing values.tp here means the next start takes the first branch, so a
                // successful migration runs only once. When states.tp is missing or unreadable,
                // the exception is ignored and nothing is written, so the migration is attempted
                // again on the next start.
                save();
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * This will update the value that exists with the id. If it does not exist, it
     * will create one.
     */
    public Value updateAndSave(String id, String name, String def, IntStringPair valueType) {
        Value ret = null;
        // updateStateWithId returns null when no value has this id; only then is a new value
        // created, and it goes directly under root rather than into any folder.
        ret = root.updateStateWithId(id, name, def, valueType);
        if (ret == null) {
            ret = root.addState(id, name, def, valueType);
        }
        // The tree is saved whether the value was updated or newly added.
        save();
        return ret;
    }

    public Value addAndSave(String id, String name, String def, IntStringPair valueType, String folderPath) {
        Value newState = null;
        // An empty folderPath places the value under root; otherwise it goes into the folder that
        // findByPath resolves.
        ValueStructureModel struct = (folderPath.isEmpty() ? root : root.findByPath(folderPath));
        newState = struct.addState(id, name, def, valueType);
        // The new value is registered with StateAwarenessManager as type 1, using its default as
        // the initial content.
        StateInfo info = new StateInfo(id, name);
        info.type = 1;
        StateAwarenessManager.getInstance().registerState(info, def);
        save();
        // Runs after save(), so the rebuilt dynamic-variable group reflects the stored tree,
        // including the new value.
        ValueManager.get().reloadDynamicVars();
        return newState;
    }

    public Value addAndSave(String id, String name, String def, String color, IntStringPair valueType,
                            String folderPath) {
        Value newState = null;
        ValueStructureModel struct = (folderPath.isEmpty() ? root : root.findByPath(folderPath));
        // Same flow as the overload above, except that the given color is stored on the new value.
        newState = struct.addState(id, name, def, color, valueType);
        StateInfo info = new StateInfo(id, name);
        info.type = 1;
        StateAwarenessManager.getInstance().registerState(info, def);
        save();
        ValueManager.get().reloadDynamicVars();
        return newState;
    }

    /**
     * Serializes the entire tree, encrypts it and overwrites values.tp; exceptions are only
     * printed, so callers get no signal that the write failed.
     */
    public void save() {
        File file = new File(Api.getBaseDataDir() + "/values.tp");
        try {
            String scrambled = CryptoUtils.encrypt(root.toJsonString());
            FileUtils.writeStringToFile(file, scrambled, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeStateById(String id) {
        // Saving and rebuilding the dynamic variables happen only when the tree reports that
        // something was actually removed.
        boolean isRemoved = root.removeStateById(id);
        if (isRemoved) {
            save();
            reloadDynamicVars();
        }
    }

    /**
     * User values are checked first; after that, the id is compared case-insensitively against the
     * fixed local state, parameter, repeat-level and file-iteration codes in order, and an id
     * matching none of them yields an empty string.
     */
    public String getPrettyNameFromId(String stateId) {
        Value state = root.findById(stateId);
        if (state != null) {
            return state.getPrettyName();
        } else if (LocalStatesManager.LOCAL_STATE_1.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_1.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_2.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_2.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_3.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_3.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_4.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_4.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_5.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_5.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_6.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_6.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_7.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_7.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_8.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_8.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_9.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_9.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_10.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_10.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_11.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_11.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_12.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_12.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_13.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_13.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_14.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_14.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_15.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_15.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_16.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_16.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_17.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_17.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_18.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_18.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_19.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_19.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_20.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_20.prettyName;
        // Params
        else if (LocalStatesManager.LOCAL_PARAM_1.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_1.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_2.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_2.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_3.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_3.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_4.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_4.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_5.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_5.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_6.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_6.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_7.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_7.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_8.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_8.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_9.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_9.prettyName;
        else if (LocalStatesManager.LOCAL_PARAM_10.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_PARAM_10.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_1.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_1.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_2.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_2.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_3.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_3.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_4.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_4.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_5.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_5.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILEPATH.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILEPATH.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILENAME.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILENAME.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION.prettyName;
        else if (LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILESIZE.code.equalsIgnoreCase(stateId))
            return LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILESIZE.prettyName;
        return "";
    }

    /**
     * Searches the whole tree, so a value inside any folder is found; a null return means no value
     * has this id.
     */
    public Value getValueById(String stateId) {
        return root.findById(stateId);
    }

    public int importCustomState(Value s) {
        // Example: importing id "volume" while "volume" and "volume0" exist gives counter 0 taken,
        // then 1 free, so the value becomes "volume1" and IMPORT_RENAMED is returned.
        int result = ValueManager.IMPORT_NORMAL;
        if (root.findById(s.getId()) != null) {
            int counter = 0;
            String id = s.getId();
            while (root.findById(id + counter) != null) {
                counter++;
            }
            s.setId(id + counter);
            result = ValueManager.IMPORT_RENAMED;
        }
        // The imported value always goes directly under root, whatever folder it came from.
        ValueStructureModel model = new ValueStructureModel();
        model.setName(s.getPrettyName());
        model.setStateObject(s);
        root.addValue(model);
        save();
        // Registration uses the final id, so a renamed import is registered under its suffixed id.
        StateInfo info = new StateInfo(s.getId(), s.getPrettyName());
        info.type = 1;
        StateAwarenessManager.getInstance().registerState(info, s.getDefaultValue());
        return result;
    }

    public void updateColorAndSave(String id, String color) {
        // This updateStateWithId overload changes only the color; a null return means the id was
        // not found, and then nothing is saved.
        Value ret = root.updateStateWithId(id, color);
        if (ret != null) {
            this.save();
        }
    }

    public Image getPaletteImage() {
        return paletteImage;
    }

    public ArrayList<ValueStructureModel> getFolderedStateList(String currentFolderPath) {
        ValueStructureModel folder = root;
        // A blank path lists root; otherwise the folder is resolved through findByPath.
        if (!currentFolderPath.isBlank())
            folder = root.findByPath(currentFolderPath);
        ArrayList<ValueStructureModel> result = new ArrayList<>();
        // Below root, a synthetic ".." folder entry is listed first for navigating up; it is built
        // here on each call and is never part of the tree.
        if (!currentFolderPath.isBlank()) {
            // Add the back folder.
            ValueStructureModel backfolder = new ValueStructureModel();
            backfolder.setName("..");
            backfolder.setFolder(true);
            result.add(backfolder);
        }
        if (folder.getChildren() != null) {
            // The folder's own child list is sorted in place, so the order inside the tree changes
            // too and is kept by the next save().
            Collections.sort(folder.getChildren());
            result.addAll(folder.getChildren());
        }
        return result;
    }

    /**
     * Only folder entries count, names are compared ignoring case, and a folder that cannot be
     * resolved or has no children yields false.
     */
    public boolean doesFolderExist(String currentFolder, String newFolderName) {
        ValueStructureModel folder = root;
        if (!currentFolder.isBlank())
            folder = root.findByPath(currentFolder);
        if (folder != null && folder.getChildren() != null) {
            for (ValueStructureModel model : folder.getChildren()) {
                if (model.isFolder() && model.getName().equalsIgnoreCase(newFolderName)) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Only direct children of the folder are checked, not subfolders; entries without a value
     * object or id, such as folders, are skipped, and ids are compared ignoring case.
     */
    public boolean doesCurrentFolderContainsId(String currentFolder, String id) {
        ValueStructureModel folder = root;
        if (!currentFolder.isBlank())
            folder = root.findByPath(currentFolder);
        if (folder != null && folder.getChildren() != null) {
            for (ValueStructureModel model : folder.getChildren()) {
                if (model.getStateObject() != null && model.getStateObject().getId() != null
                        && model.getStateObject().getId().equalsIgnoreCase(id))
                    return true;
            }
        } else {
            return false;
        }
        return false;
    }

    public void addFolder(String currentFolderPath, String name) {
        ValueStructureModel folder = root;
        if (!currentFolderPath.isBlank())
            folder = root.findByPath(currentFolderPath);
        // The new folder is added only when the path resolves; otherwise the failure is logged and
        // the tree stays unchanged.
        if (folder != null)
            folder.addFolder(name);
        else
            Logger.get().logError("Values",
                    "Could not add folder. Current folder does not exists. Fully restart Touch Portal and try again. If it persists, go to the Touch Portal discord and ask for assistance.");
    }

    /**
     * Checks the whole tree, not only one folder.
     */
    public boolean doesIdExist(String id) {
        return root.doesValueExistsWithId(id);
    }

    public void removeFolder(String folderPath) {
        // The path is printed to the error stream before the tree removes the folder.
        System.err.println("Remove folder: " + folderPath);
        root.removeFolderByPath(folderPath);
    }

    public ValueStructureModel getRoot() {
        return root;
    }

    public void moveToFolder(ValueStructureModel model, String origin, String destination) {
        ValueStructureModel des = null;
        // For both destination and origin, a blank path means root; a path that does not resolve
        // leaves the variable null, which the check below catches.
        if (destination.isBlank())
            des = root;
        else
            des = root.findByPath(destination);
        ValueStructureModel ori = null;
        if (origin.isBlank())
            ori = root;
        else
            ori = root.findByPath(origin);
        if (des != null && ori != null) {
            if (des.isFolder() && ori.isFolder()) {
                // Builds the moved entry's own path. With origin "" and name "Audio", this gives
                // "/Audio" and then "Audio"; if destination is "audio", the comparison ignoring
                // case matches and nothing moves, which stops a folder from being moved into
                // itself.
                String selected = origin + "/" + model.getName();
                if (selected.startsWith("/"))
                    selected = selected.substring(1);
                if (!selected.equalsIgnoreCase(destination) && !(model.isFolder()
                        && destination.regionMatches(true, 0, selected + "/", 0, selected.length() + 1))) {
                    // The entry is added to the destination before it is detached from the origin,
                    // and only then is the tree saved and the dynamic variables rebuilt.
                    des.addValue(model);
                    ori.detach(model);
                    this.save();
                    reloadDynamicVars();
                }
            } else {
                Logger.get().logError("Values",
                        "Could not move the Value as it seems the origin or the destination is not a folder.");
            }

        } else {
            Logger.get().logError("Values",
                    "Could not move the Value as it seems the origin or the destination folder is existing.");
        }
    }

    /**
     * Builds a fresh group from the whole tree under the localized "ActionCat.states" name and
     * registers it under the key "values"; it passes false where reloadDynamicVars passes true.
     */
    public void loadDynamicVars() {
        DynamicGroup group = new DynamicGroup(Messages.getString("ActionCat.states"));
        root.addDynamicVars(group);
        DynamicVarManager.get().addGlobalGroupForKey("values", group, false);
    }

    public void reloadDynamicVars() {
        // Same group construction as loadDynamicVars, except that true is passed to
        // addGlobalGroupForKey; the mutating methods of this class call this variant.
        DynamicGroup group = new DynamicGroup(Messages.getString("ActionCat.states"));
        root.addDynamicVars(group);
        DynamicVarManager.get().addGlobalGroupForKey("values", group, true);
    }

    /**
     * Returns a context menu with the menus of the entire folder / values structure.
     */
    public ContextMenu getMenu() {
        // A new menu is built on every call from the menus the tree currently produces.
        ContextMenu result = new ContextMenu();
        result.getItems().addAll(root.getMenus());
        return result;
    }

    /**
     * When requested, the local-values folder comes first, followed by the user tree filtered by
     * searchKey.
     */
    public ArrayList<TreeItem<ValueStructureModel>> getTreeStructure(String searchKey, boolean includeLocalStates) {
        ArrayList<TreeItem<ValueStructureModel>> result = new ArrayList<>();
        if (includeLocalStates)
            result.add(getLocalStatesTreetructure());
        result.addAll(root.getTreeStructure(searchKey, false));
        return result;
    }

    /**
     * This is to manually add all the local values, from {@link LocalStatesManager}<br>
     * <br>
     * It will add root entry "Local Values" with children.
     */
    private TreeItem<ValueStructureModel> getLocalStatesTreetructure() {
        // The "Local Values" folder is synthetic: it is built on each call, never added to root,
        // and so never saved. Its children follow the same order that getPrettyNameFromId checks.
        ValueStructureModel model = new ValueStructureModel();
        model.setFolder(true);
        model.setName(Messages.getString("LocalStates.local_values"));
        TreeItem<ValueStructureModel> baseItem = new TreeItem<>(model);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_1);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_2);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_3);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_4);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_5);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_6);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_7);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_8);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_9);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_10);

        addChild(baseItem, LocalStatesManager.LOCAL_STATE_11);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_12);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_13);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_14);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_15);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_16);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_17);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_18);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_19);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_20);

        // Params
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_1);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_2);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_3);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_4);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_5);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_6);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_7);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_8);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_9);
        addChild(baseItem, LocalStatesManager.LOCAL_PARAM_10);

        // repeat level
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_1);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_2);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_3);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_4);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_5);

        // File iteration
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILEPATH);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILENAME);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION);
        addChild(baseItem, LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILESIZE);

        return baseItem;
    }

    /**
     * Wraps a fixed StateInfo in a new model whose Value carries the state's code and pretty name
     * with an empty third argument, then appends it as a leaf under the given item.
     */
    private void addChild(TreeItem<ValueStructureModel> baseItem, StateInfo state) {
        ValueStructureModel model = new ValueStructureModel();
        model.setName(state.prettyName);
        model.setStateObject(new Value(state.code, state.prettyName, ""));
        TreeItem<ValueStructureModel> item = new TreeItem<>(model);
        baseItem.getChildren().add(item);
    }

    /**
     * The count comes from the tree itself, so values inside folders are included as the tree
     * counts them.
     */
    public int getStateCount() {
        return root.getStateCount();
    }

    public ArrayList<Value> getValuesFlatlist() {
        // Copying into a new list means that adding to or removing from the result leaves the list
        // returned by root untouched, although the Value objects in it are the same ones the tree
        // holds.
        ArrayList<Value> result = new ArrayList<>();
        result.addAll(root.getValuesFlatlist());
        return result;
    }
}
