/*
 * Mirrors the pages directory on disk as an in-memory tree of folders and page files, which load
 * builds recursively. The class then answers questions about, and pushes changes into, every page
 * in that tree. Most tree-wide methods recurse into subFolders before visiting this folder's own
 * files, so nested pages come before a folder's own pages in any result. Path-based methods
 * (findByPath, reloadTree, tryRemoveChild) consume one separator-delimited segment per level and
 * match folder names case-insensitively. Stored paths are relative and get Api.getPagesDir()
 * prepended whenever the disk is touched.
 */
package app.core.pages;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.core.objects.TouchObject;
import app.section.flows.FlowTemplate;
import app.section.values.model.Value;
import app.utils.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javafx.scene.control.TreeItem;

public class PagesFolder {
    /**
     * The folder's own directory name; the top folder keeps the empty default unless a caller sets
     * it.
     */
    private String name  = "";
    private ArrayList<PagesFolder> subFolders = new ArrayList<>();
    private ArrayList<PagesFile> files = new ArrayList<>();
    /**
     * Relative path built from the parent's path plus a separator and the name, e.g.
     * "/Show/Intro". getPageListTreeNodes treats an empty path as marking the top folder.
     */
    private String path = "";

    public ArrayList<PagesFolder> getSubFolders() {
        return subFolders;
    }

    public void setSubFolders(ArrayList<PagesFolder> subFolders) {
        this.subFolders = subFolders;
    }

    public ArrayList<PagesFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<PagesFile> files) {
        this.files = files;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Clears depth-first, so PagesFile.clear runs on every file in the whole subtree before the
     * lists are emptied.
     */
    public void clear() {
        for(PagesFolder folder : subFolders) {
            folder.clear();
        }
        for(PagesFile file : files) {
            file.clear();
        }
        subFolders.clear();
        files.clear();
    }

    /**
     * Appends what it finds to the existing subFolders and files lists and does not empty them
     * first; call clear beforehand when reloading a populated folder.
     */
    public void load(File root, String path) {
        File[] files = root.listFiles();

        if(files == null) {
            // listFiles returns null when root does not exist as a readable directory, so the
            // folder is created and listed once more; only a second null is logged.
            root.mkdirs();   // make sure there is a pages folder
            files = root.listFiles();
        }
        if(files != null) {
            // fix case sensitive sorting on macos
            if(OSUtils.isMacOs()) {
                // sort all folders first
                Arrays.sort(files, Comparator.comparing(File::isFile).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    PagesFolder folder = new PagesFolder();
                    folder.setName(file.getName());
                    // Child paths come from the path argument, not this.path; with path "/A" and
                    // directory "B" the child gets "/A/B" and is loaded recursively with the same
                    // string.
                    folder.setPath(path + File.separator + file.getName());
                    this.subFolders.add(folder);
                    folder.load(file, path + File.separator + file.getName());
                } else {
                    // The test runs on the whole absolute path, so a file is also skipped when one
                    // of its parent directory names contains either substring.
                    if (!file.getAbsolutePath().contains("null.tml") && !file.getAbsolutePath().contains("DS_Store")) { // skip null.tml file and DS_Store is MacOS only file
                        PagesFile pageFile = new PagesFile();
                        pageFile.setName(file.getName());
                        pageFile.setPath(path + File.separator + file.getName());
                        pageFile.load();
                        // Gives the loaded page object the same relative path as its PagesFile
                        // wrapper.
                        pageFile.getPage().setPath(pageFile.getPath());
                        this.files.add(pageFile);
                    }
                }
            }
        } else {
            Logger.get().logError("Pages", "Could not load the page manager. Base folder is not accessible.");
        }
    }

    /**
     * Builds a JavaFX node for this folder, with its subfolders recursively and then its matching
     * files. An empty searchKey keeps every folder, even empty ones. A non-empty key prunes
     * folders with nothing matching beneath them by returning null.
     */
    public TreeItem<PageListItem> getPageListFolderNode(String searchKey) {
        PageListItem pageListItemParentFolder = new PageListItem();
        pageListItemParentFolder.setName(name);
        pageListItemParentFolder.setPath(path);
        pageListItemParentFolder.setFolder(true);

        TreeItem<PageListItem> parent = new TreeItem<>(pageListItemParentFolder);
        for(PagesFolder folder : subFolders) {
            TreeItem<PageListItem> subfolder = folder.getPageListFolderNode(searchKey);
            if(subfolder != null) {
                // Subfolders are expanded only while searching, so matches deep in the tree become
                // visible.
                subfolder.setExpanded(!searchKey.isEmpty());
                parent.getChildren().add(subfolder);
            }
        }
        parent.getChildren().addAll(getPageListFileNodes(searchKey));

        if(parent.getChildren().size() < 1 && !searchKey.isEmpty())
            return null;
        else
            return parent;
    }


    /**
     * Folder-only variant for the selection dialog: it applies no filter, never returns null and
     * expands every node.
     */
    public TreeItem<PageListItem> getPageListFolderOnlyNode() {
        PageListItem pageListItemParentFolder = new PageListItem();
        pageListItemParentFolder.setName(name);
        pageListItemParentFolder.setPath(path);
        pageListItemParentFolder.setFolder(true);

        TreeItem<PageListItem> parent = new TreeItem<>(pageListItemParentFolder);
        for(PagesFolder folder : subFolders) {
            parent.getChildren().add(folder.getPageListFolderOnlyNode());
        }
        parent.setExpanded(true);   // always expand folders in the selection dialog
        return parent;
    }

    /**
     * Matching lowercases the page path but not searchKey, so only a lowercase key can match. For
     * example, "intro" matches "/Show/Intro.tml", while an empty key keeps every file.
     */
    public ArrayList<TreeItem<PageListItem>> getPageListFileNodes(String searchKey) {
        ArrayList<TreeItem<PageListItem>> treeItems = new ArrayList<>();
        for(PagesFile file : files) {
            PageListItem pageListItem = new PageListItem();
            pageListItem.setName(file.getName());
            pageListItem.setPath(file.getPath());
            // only add files that contain searchKey
            if(file.getPath().toLowerCase().contains(searchKey) || searchKey.isEmpty())
                treeItems.add(new TreeItem<>(pageListItem));
        }
        return treeItems;
    }

    /**
     * Counts page files in the whole subtree; folders themselves add nothing, so a folder holding
     * only empty subfolders reports 0.
     */
    public int getCount() {
        int count = 0;
        for(PagesFolder folder : subFolders) {
            count += folder.getCount();
        }
        count += files.size();
        return count;
    }

    /**
     * Expects path to start with a separator. Tracing "/A/B.tml": the separator search skips the
     * first character and finds index 1, folder "A" is taken from the first two characters, and
     * the search recurses into child A with "/B.tml". A missing folder gives null.
     */
    public PagesFile findByPath(String path) {
        if(path == null || path.isBlank())
            return null;

        int sepPosition = path.substring(1).indexOf(File.separator);
        if(sepPosition > -1) {
            String folderName = path.substring(0, sepPosition+1).replace(File.separator, "");
            for(PagesFolder child : subFolders) {
                if(child.getName().equalsIgnoreCase(folderName)) {
                    return child.findByPath(path.substring(sepPosition+1));
                }
            }
        } else {
            for(PagesFile file : files) {
                // The first file whose lowercased path contains the remaining segment wins, so
                // "/B.tml" matches "/A/B.tml".
                if(file.getPath().toLowerCase().contains(path.toLowerCase())) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * This counts how often the image is used by page backgrounds and buttons in the whole page tree.
     * @param imageName     The name of the image to check.
     * @param excludePath   The page path to exclude from the check.
     * @return The number of uses of the image.
     */
    public int getImageUseCount(String imageName, String excludePath) {
        int imageUseCount = 0;
        // sub folders
        for(PagesFolder child : subFolders) {
            imageUseCount += child.getImageUseCount(imageName, excludePath);
        }
        // files
        for(PagesFile file : files) {
            // The excluded page is compared by path, ignoring case, and contributes nothing.
            if(!file.getPath().equalsIgnoreCase(excludePath)) {
                // check page background
                if(file.getPage().getBackgroundName().equalsIgnoreCase(imageName)) {
                    // Each match adds one: the background once, and each touch object that uses
                    // the image once more.
                    imageUseCount++;
                }
                // check buttons
                for(int page=0; page < 15; page++) {
                    for(int button=0; button < 15; button++) {
                        TouchObject touchObject = file.getPage().getTouchObject(page, button);
                        if(touchObject != null && touchObject.usesImage(imageName)) {
                            imageUseCount++;
                        }
                    }
                }
            }
        }
        return imageUseCount;
    }

    /**
     * This checks the whole page tree for page buttons state id references to the value.
     * @param valueState    The state value to check.
     * @return True if ANY resource references to the state id.
     */
    public boolean isValueIdInUse(Value valueState) {
        // sub folders
        for(PagesFolder child : subFolders) {
            // Returns at the first hit anywhere, searching subfolders before this folder's own
            // pages.
            if(child.isValueIdInUse(valueState)) {
                return true;
            }
        }
        // files
        for(PagesFile file : files) {
            if(file.getPage().isValueIdInUse(valueState)) {
                return true;
            }
        }
        // we've got this far and not found it? -- not used anywhere
        return false;
    }

    /**
     * Nested pages are listed first, so the top folder's own pages come last.
     */
    public ArrayList<String> getPagesFlatList() {
        ArrayList<String> returnPaths = new ArrayList<>();
        // do sub folders
        for(PagesFolder folder : subFolders) {
            returnPaths.addAll(folder.getPagesFlatList());
        }
        // files
        for(PagesFile file : files) {
            returnPaths.add(file.getPath());
        }
        return returnPaths;
    }

    /**
     * This gives you a list of tree items to recursively add to your tree root from the top of pages folder.
     * @return ArrayList of TreeItem PageListItem root folders from the pages top.
     */
    public ArrayList<TreeItem<PageListItem>> getPageListTreeNodes(String searchKey) {
        // Only the top folder, the one with an empty path, produces nodes; it is not itself a
        // node, and its subfolders and files become the roots. Any other folder returns an empty
        // list.
        ArrayList<TreeItem<PageListItem>> treeItems = new ArrayList<>();
        // top of the tree hierarchy?
        if(path.isEmpty()) {
            for (PagesFolder folder : subFolders) {
                TreeItem<PageListItem> subfolder = folder.getPageListFolderNode(searchKey);
                if(subfolder != null) {
                    subfolder.setExpanded(!searchKey.isEmpty());
                    treeItems.add(subfolder);
                }
            }
            treeItems.addAll(getPageListFileNodes(searchKey));
            return treeItems;
        } else {
            return treeItems;   // not the top folder, blank tree
        }
    }

    /**
     * This gives you a list of tree items to recursively add to your tree root from the top of pages folder.
     * This ONLY includes folders, not files.
     * @return ArrayList of TreeItem PageListItem root folders from the pages top.
     */
    public ArrayList<TreeItem<PageListItem>> getFolderListTreeNodes() {
        // Unlike getPageListTreeNodes, this works from any folder, returning its subfolders as
        // folder-only roots.
        ArrayList<TreeItem<PageListItem>> treeItems = new ArrayList<>();
            for (PagesFolder folder : subFolders) {
                TreeItem<PageListItem> subfolder = folder.getPageListFolderOnlyNode();
                if(subfolder != null) {
                    treeItems.add(subfolder);
                }
            }
            return treeItems;
    }

    /**
     * pathToReload is the full relative path and pathLeftOver the part not yet consumed by the
     * descent. Segments are split the same way as in findByPath.
     */
    public void reloadTree(String pathToReload, String pathLeftOver) {
        String folderName;
        int sepPosition = pathLeftOver.substring(1).indexOf(File.separator);
        if(sepPosition > -1) {
            folderName = pathLeftOver.substring(0, sepPosition+1).replace(File.separator, "");
            for(PagesFolder child : subFolders) {
                if(child.getName().equalsIgnoreCase(folderName)) {
                    child.reloadTree(pathToReload, pathLeftOver.substring(sepPosition+1));
                    return;
                }
            }
            // we get here if we did not find the correct node, add the missing folder and load it from disk
            String possibleNewFolder = pathToReload.replace(pathLeftOver, "") + File.separator + folderName;
            PagesFolder newFolder = new PagesFolder();
            newFolder.setName(folderName);
            newFolder.setPath(possibleNewFolder);
            subFolders.add(newFolder);
            newFolder.load(new File(Api.getPagesDir() + possibleNewFolder), possibleNewFolder);
            return;
        }
        // if we get here, we need to reload a single tml page, not a folder
        for(PagesFile child : files) {
            if(child.getPath().contains(pathToReload)) {
                child.reload();
                // found a page match, exit
                return;
            }
        }
        // trying to reload a page we don't have loaded?
        // new page created and was not on tree, add it
        PagesFile newPage = new PagesFile();
        newPage.setName(pathLeftOver.replace(File.separator, "").replace(".tml", ""));
        newPage.setPath(pathToReload);
        newPage.load();
        newPage.getPage().setPath(newPage.getPath());
        files.add(newPage);
        return;
    }

    /**
     * Removes action page references from page files which match the passed page path.
     * @param pagePath  The path of the page to remove.
     * @return True/False if it has removed ANY references to the page path.
     */
    public boolean removePagePathReference(String pagePath) {
        // Does not stop early: every page in the tree is visited so that every reference is
        // removed, and true means at least one page changed.
        boolean foundAndRemoved = false;
        // folders
        for(PagesFolder folder : subFolders) {
            if(folder.removePagePathReference(pagePath)) {
                foundAndRemoved = true;
            }
        }
        // pages
        for(PagesFile file: files) {
            if(file.getPage().removePageReferences(pagePath)) {
                foundAndRemoved = true;
            }
        }
        return foundAndRemoved;
    }


    public boolean changePagePathReference(String pagePathOld, String pagePathNew) {
        // Like removePagePathReference, every page is visited, and true reports that at least one
        // page had a reference rewritten.
        boolean foundAndChanged = false;
        // folders
        for(PagesFolder folder : subFolders) {
            if(folder.changePagePathReference(pagePathOld, pagePathNew)) {
                foundAndChanged = true;
            }
        }
        // pages
        for(PagesFile file: files) {
            if(file.getPage().changePagePathReference(pagePathOld, pagePathNew)) {
                foundAndChanged = true;
            }
        }
        return foundAndChanged;
    }

    /**
     * Descends segment by segment like findByPath; a missing intermediate folder ends in false.
     */
    public boolean tryRemoveChild(String childPathString) {
        if(childPathString == null) {
            return false;
        }
        int sepPosition = childPathString.substring(1).indexOf(File.separator);
        if(sepPosition > -1) {
            String parsedFoldername = childPathString.substring(0, sepPosition+1).replace(File.separator, "");
            for(PagesFolder child : subFolders) {
                if(child.getName().equalsIgnoreCase(parsedFoldername)) {
                    return child.tryRemoveChild(childPathString.substring(sepPosition+1));
                }
            }
        } else {
            // we get here if we have found the folder to remove from it's parent
            Iterator<PagesFolder> iterator = subFolders.iterator();
            while(iterator.hasNext()) {
                PagesFolder folder = iterator.next();
                // The final segment without its leading separator is compared to folder names, so
                // "/Old" matches a folder named "Old" in any case.
                if (folder.getName().equalsIgnoreCase(childPathString.substring(1))) {
                    // we have this child, return false if still has content
                    int pageCount = folder.getCount();
                    if(pageCount > 0) {
                        return false;
                    } else {
                        // The tree entry is removed only when the directory and its empty
                        // subdirectories are deleted from disk.
                        File dirToDelete = new File(Api.getPagesDir() + folder.getPath());
                        if(!deleteEmptyDirs(dirToDelete)) {
                            return false;
                        }
                        iterator.remove();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean deleteEmptyDirs(File dir) {
        File[] children = dir.listFiles();
        if(children != null) {
            for(File child : children) {
                if(child.isDirectory()) {
                    deleteEmptyDirs(child);
                } else if(child.getName().equals(".DS_Store")) {
                    // load() skips this file, so it is not page content
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Adds to the caller's list instead of returning one; a null or blank name adds nothing. The
     * comparison ignores case and uses the stored name, which includes the extension for pages
     * created by load.
     */
    public void getPagesWithTitle(String pageName, ArrayList<PagesFile> pageFiles) {
        if(pageName == null || pageName.isBlank())
            return;

        for(PagesFolder child : subFolders) {
            child.getPagesWithTitle(pageName, pageFiles);
        }
        for(PagesFile file: files) {
            if(file.getName().equalsIgnoreCase(pageName)) {
                pageFiles.add(file);
            }
        }
    }

    /**
     * This recursively finds all files.
     * @param pageFiles Reference to the list of pages we have found.
     */
    public void getAllPagesIncludingChildren(ArrayList<PagesFile> pageFiles) {
        for(PagesFolder child : subFolders) {
            child.getAllPagesIncludingChildren(pageFiles);
        }
        for(PagesFile file: files) {
            // Appends to the caller's list, so the same list can be passed through the recursion.
            pageFiles.add(file);
        }
    }

    /**
     * This checks the whole page tree for action page button state id references matching the value.
     * @param value    The state value to check.
     * @return The list of 'result' records which can be used in a found output UI.
     */
    public ArrayList<FindResult> findPagesWithValueId(Value value) {
        ArrayList<FindResult> resultsList = new ArrayList<>();
        // sub folders
        for(PagesFolder child : subFolders) {
            // Collects every match in the tree, nested results first, with no early exit.
            resultsList.addAll(child.findPagesWithValueId(value));
        }
        // files / pages
        for(PagesFile file : files) {
            resultsList.addAll(file.getPage().findActionsWithValueId(value));
        }
        return resultsList;
    }

    /**
     * This checks the whole page tree for action page button flow references to the flow.
     * @param flow  The Flow to check.
     * @return The list of 'result' records which can be used in a found output UI.
     */
    public ArrayList<FindResult> findFlowReferences(FlowTemplate flow) {
        ArrayList<FindResult> resultsList = new ArrayList<>();
        // sub folders
        for(PagesFolder child : subFolders) {
            // Gathers flow references from every page in the tree, nested folders first.
            resultsList.addAll(child.findFlowReferences(flow));
        }
        // files / pages
        for(PagesFile file : files) {
            resultsList.addAll(file.getPage().findActionsWithFlowId(flow));
        }
        return resultsList;
    }

    /**
     * This checks the whole page tree for page buttons controlId id references to the value.
     * @param controlId    The control id to search for.
     * @return True if ANY resource references this control id.
     */
    public boolean isControlIdInUse(String controlId) {
        // sub folders
        for(PagesFolder child : subFolders) {
            // Returns at the first page that uses the id, subfolders before this folder's own
            // pages.
            if(child.isControlIdInUse(controlId)) {
                return true;
            }
        }
        // files
        for(PagesFile file : files) {
            if(file.getPage().isControlIdInUse(controlId)) {
                return true;
            }
        }
        // we've got this far and not found it? -- not used anywhere
        return false;
    }


    /**
     * Updates all page actions which reference the supplied button id.
     * @param oldId The old controlId.
     * @param newId The new controlId.
     */
    public void updateReferencesToButtonId(String oldId, String newId) {
        // sub folders
        for(PagesFolder child : subFolders) {
            child.updateReferencesToButtonId(oldId, newId);
        }
        // files
        for(PagesFile file : files) {
            // Only pages that currently use oldId are asked to rewrite it.
            if(file.getPage().isControlIdInUse(oldId)) {
                file.getPage().updateReferencesToButtonId(oldId, newId);
            }
        }
    }


    /**
     * Updates all pages which reference the supplied OBS scenes.
     * @param oldName The old scene name.
     * @param newName The new scene name.
     */
    public void updateObsSceneNames(String oldName, String newName) {
        // sub folders
        for(PagesFolder child : subFolders) {
            child.updateObsSceneNames(oldName, newName);
        }
        // files
        for(PagesFile file : files) {
            // Every page is called unconditionally, unlike the check-first button-id update.
            file.getPage().updateObsSceneNames(oldName, newName);
        }
    }
}
