/*
 * Keeps the single registry of file watchers and reacts to PubSub messages that add or prune them.
 * Temporary watchers belong to pages: a second request for the same file only links another page,
 * and an update message unlinks pages that are no longer active, stopping a watcher once no page
 * uses it. Global watchers serve events, are never linked to pages and so are never pruned here.
 * Watchers are matched by absolute path ignoring case, and a file already watched globally is not
 * also watched temporarily.
 */
package app.core.filewatcher;

import app.categories.fileio.msg.AddFileWatcherMsg;
import app.categories.fileio.msg.UpdateAllFileWatchersMsg;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileWatcherManager {

    private ArrayList<FileWatcher> globalEventFileWatchers = new ArrayList<>();
    private ArrayList<FileWatcher> fileWatchers = new ArrayList<>();
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    private static volatile FileWatcherManager instance;

    /**
     * Creates the shared instance with double-checked locking. load runs after creation, and
     * repeated calls do no harm because it only flips isLoading from false to true.
     */
    public static FileWatcherManager get() {
        if (instance == null) {
            synchronized (FileWatcherManager.class) {
                if (instance == null) {
                    instance = new FileWatcherManager();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    private FileWatcherManager() {
        // Registering in the constructor means the @Subscribe handlers receive messages as soon as
        // the instance exists.
        PubSub.get().register(this);
    }

    public void load() {
        isLoading.compareAndSet(false, true);
    }

    @Subscribe
    public void onAddFileWatcher(AddFileWatcherMsg msg) {

        if (msg.isTemporary()) {
            for (FileWatcher watcher : globalEventFileWatchers) {
                // The watcher's absolute path is compared with the message's trimmed path string,
                // so a match needs the message to carry the same absolute form.
                if (watcher.getFile().getAbsolutePath().equalsIgnoreCase(msg.getFile().trim())) {
                    Logger.get().log("File Input/Output", "Already permanently watching file: " + msg.getFile());
                    return;
                }
            }
            for (FileWatcher watcher : fileWatchers) {
                if (watcher.getFile().getAbsolutePath().equalsIgnoreCase(msg.getFile().trim())) {
                    if (watcher.getLinkedPages().contains(msg.getPagepath())) {
                        Logger.get().log("File Input/Output", "Already watching file: " + msg.getFile());
                    } else {
                        watcher.addLinkedPage(msg.getPagepath());
                    }
                    return;
                }
            }
            File f = new File(msg.getFile().trim());
            // Only existing files are watched; otherwise the request is logged and dropped.
            if (!f.exists()) {
                Logger.get().logError("File Input/Output", "Could not watch file: " + msg.getFile() + "\nThe file does not exist. Page Path: " + msg.getPagepath());
                return;
            }
            FileWatcher watcher = new FileWatcher(new File(msg.getFile().trim()));
            watcher.addLinkedPage(msg.getPagepath());
            // Daemon threads do not keep the JVM running at shutdown.
            watcher.setDaemon(true);
            watcher.start();
            Logger.get().log("File Input/Output", "Watching file: " + msg.getFile());
            fileWatchers.add(watcher);
        } else {
            for (FileWatcher watcher : globalEventFileWatchers) {
                if (watcher.getFile().getAbsolutePath().equalsIgnoreCase(msg.getFile().trim())) {
                    Logger.get().log("File Input/Output", "Already watching file for Global Events: " + msg.getFile());
                    return;
                }
            }

            File f = new File(msg.getFile().trim());
            if (!f.exists()) {
                Logger.get().logError("File Input/Output", "Could not watch file: " + msg.getFile() + "\nThe file does not exist. Use in Event: " + msg.getEventName());
                return;
            }

            // A global watcher gets no linked page, and onRemoveAllFileWatchers walks only
            // fileWatchers, so it stays for the life of the manager.
            FileWatcher watcher = new FileWatcher(new File(msg.getFile().trim()));
            watcher.setDaemon(true);
            watcher.start();
            globalEventFileWatchers.add(watcher);
        }
        Logger.get().log("File Input/Output", "Added file watch: (global=" + !msg.isTemporary() + ")" + msg.getFile());
    }

    @Subscribe
    public void onRemoveAllFileWatchers(UpdateAllFileWatchersMsg msg) {

        ArrayList<String> pages = MultiConnectionManager.get().getActivePages();

        // An explicit iterator lets emptied watchers be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<FileWatcher> it = fileWatchers.iterator();
        while (it.hasNext()) {
            FileWatcher fw = it.next();
            int leftOver = fw.removePagePathsNotIncludedIn(pages);
            if (leftOver < 1) {
                // stopThread only sets a flag; the thread ends at its next poll, within about 25
                // ms.
                fw.stopThread();
                it.remove();
            }

        }

    }

}
