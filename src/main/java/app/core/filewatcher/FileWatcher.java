/*
 * Runs a background thread that watches one file and, for each change it accepts, logs it and
 * posts a FileChangedMsg on PubSub. Java's WatchService can only register directories, so run
 * registers the file's parent directory and keeps only events whose name equals the file's name.
 * The thread keeps polling until stopThread sets the stop flag. The linked page paths record which
 * pages use the file, so the owner can prune them and stop the watcher once none remain.
 */
package app.core.filewatcher;

import app.categories.fileio.msg.FileChangedMsg;
import app.core.logging.Logger;
import app.utils.DebugTools;
import app.utils.OSUtils;
import app.utils.PubSub;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileWatcher extends Thread {
    private final File file;
    /**
     * Set from other threads by stopThread and read by the watch loop, which is why it is atomic.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Read and written only on the watcher thread. Because it starts at zero, the first change
     * always passes the 100 ms check.
     */
    private long lastTimeTriggered = 0L;
    private ArrayList<String> linkedPagePaths = new ArrayList<>();

    public FileWatcher(File file) {
        this.file = file;
    }

    public boolean isStopped() {
        return stop.get();
    }

    public void stopThread() {
        stop.set(true);
    }

    public File getFile() {
        return file;
    }

    public void doOnChange() {
        Logger.get().log("File Input/Output", "File change detected from " + file.getName());
        synchronized (linkedPagePaths) {
            Logger.get().log("File Input/Output", " - Linked Pages: " + DebugTools.ArrayListToString(linkedPagePaths));
        }
        PubSub.get().post(new FileChangedMsg(this.file));
    }

    @Override
    public void run() {
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            Path pDir = file.toPath().getParent();
            // On Linux, CREATE events are watched as well; changes are reported at most once per 100 milliseconds
            if (OSUtils.isLinuxOs()) {
                pDir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
            } else {
                pDir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
            }
            while (!isStopped()) {
                WatchKey key;
                try {
                    // A short timeout, rather than take(), lets the loop re-check the stop flag
                    // about every 25 ms, so stopThread takes effect quickly even when nothing
                    // changes.
                    key = watcher.poll(25, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (key == null) {
                    Thread.yield();
                    continue;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path filename = ev.context();
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        Thread.yield();
                        continue;
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY && filename.toString().equals(this.file.getName())) {
                        // Example: changes at 1000 and 1050 ms give a diff of 50, so the second is
                        // dropped; a change at 1101 gives 101 and fires.
                        long tt = System.currentTimeMillis();
                        long diff = tt - lastTimeTriggered;
                        if (diff > 100) {
                            doOnChange();
                            lastTimeTriggered = tt;
                        }
                    } else if (kind == StandardWatchEventKinds.ENTRY_CREATE && filename.toString().equals(this.file.getName()) && OSUtils.isLinuxOs()) {

                        long tt = System.currentTimeMillis();
                        long diff = tt - lastTimeTriggered;
                        if (diff > 100) {
                            doOnChange();
                            lastTimeTriggered = tt;
                        }

                    }
                    // Resetting puts the key back in the ready state so later events are queued.
                    // False means the directory can no longer be watched, and this batch of events
                    // ends.
                    boolean valid = key.reset();
                    if (!valid) {
                        break;
                    }
                }
                Thread.yield();
            }
        } catch (Throwable e) {
            // Any failure ends the thread after logging; nothing here restarts it.
            Logger.get().logError("File Input/Output", "Could not keep track of file, error: " + e.getMessage());
            if (linkedPagePaths != null) {
                Logger.get().logError("File Input/Output", "Linked Pages: " + DebugTools.ArrayListToString(linkedPagePaths));
            }
        }
    }

    public ArrayList<String> getLinkedPages() {
        return linkedPagePaths;
    }

    public void addLinkedPage(String pagepath) {
        // Duplicates are ignored, so each page appears at most once.
        synchronized (linkedPagePaths) {
            if (!linkedPagePaths.contains(pagepath)) {
                linkedPagePaths.add(pagepath);
            }
        }
    }

    /**
     * Keeps only the linked pages that appear in pages and returns how many remain. For linked [a,
     * b] and pages [b, c] it keeps [b] and returns 1; the manager stops the watcher when the
     * result is 0.
     */
    public int removePagePathsNotIncludedIn(ArrayList<String> pages) {
        synchronized (linkedPagePaths) {
            Iterator<String> it = linkedPagePaths.iterator();
            while (it.hasNext()) {
                String linkedPage = it.next();
                if (!pages.contains(linkedPage)) {
                    it.remove();
                }
            }
            return linkedPagePaths.size();
        }
    }
}
