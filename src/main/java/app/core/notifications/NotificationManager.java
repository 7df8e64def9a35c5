/*
 * Keeps the application's single in-memory list of notifications, stores it as a scrambled JSON
 * array in notifications.dat under the base data directory, and mirrors its state on a connected
 * notification-center button. Every change follows the same path: the list is changed, re-sorted
 * when an item is added, written to disk in full by save, and the button is refreshed on the FX
 * thread. On that button the unread count becomes the label, and the highest unread importance
 * level chooses the blink colour and how long it blinks. The first get call creates the instance
 * and loads the file. Nothing is shown on a button until connectNotificationButton is called, and
 * pauseBlinking and resumeBlinking decide whether refreshes restart the animation.
 */
package app.core.notifications;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.logging.Logger;
import app.utils.ColorWrapper;
import app.utils.CryptoUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationManager {

    private static volatile NotificationManager instance;

    /**
     * Resolved once at class initialisation from Api.getBaseDataDir(); load and save both read and
     * rewrite this one file in full.
     */
    public static final Path DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "notifications.dat");
    
    /**
     * Kept sorted by Notification.compareTo after load and after each add; getNotifications()
     * hands out this same list, so callers see and can change the live state.
     */
    private ArrayList<Notification> notifications = new ArrayList<>();
    private Button refNotificationCenterButton;
    /**
     * Replaced on every initBlinking call, and the previous timeline is stopped first so two
     * animations never drive the button background at once.
     */
    private Timeline blinking;
    /**
     * Atomic because it is set from callers' threads and read inside the runLater task on the FX
     * thread; while true, button refreshes update only the count text.
     */
    private AtomicBoolean isBlinkingPaused = new AtomicBoolean(false);
    
    private NotificationManager() {
    }
    
    /**
     * Lazily creates the shared instance under a class lock and then loads notifications from
     * disk, so the first caller pays for the file read and parse.
     */
    public static NotificationManager get() {
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    NotificationManager manager = new NotificationManager();
                    manager.load();
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /**
     * Rebuilds the blink animation for an importance level from 0 to 2; any other value, such as
     * the -1 that getHighestLevel returns when nothing is unread, only stops the current
     * animation. refNotificationCenterButton is used without a null check, so callers passing a
     * valid level must already have a button connected.
     */
    private void initBlinking(int level) {
        if (blinking != null) {
            blinking.stop();
        }
        
        if (level < 0 || level > 2) return;
        
        blinking = new Timeline();
        
        // first frame: default color
        ColorWrapper transparent = new ColorWrapper("#00000000");
        Background defBackground = new Background(new BackgroundFill(transparent.toColor(), new CornerRadii(0), null));
        // One cycle lasts BLINKING_TIME*2 ms: transparent at 0, the level colour at 500 ms, back
        // to transparent at 1000 ms, interpolated linearly between frames.
        blinking.getKeyFrames().add(
                    new KeyFrame(Duration.millis(0), new KeyValue(refNotificationCenterButton.backgroundProperty(), defBackground, Interpolator.LINEAR))
        );
        
        final int BLINKING_TIME = 500;
        
        // second frame, set color of the importance level
        ColorWrapper blinkColor = new ColorWrapper(Notification.getHexColorByLevel(level));
        Background background = new Background(new BackgroundFill(blinkColor.toColor(), new CornerRadii(0), null));
        blinking.getKeyFrames().add(
                    new KeyFrame(Duration.millis(BLINKING_TIME), new KeyValue(refNotificationCenterButton.backgroundProperty(), background, Interpolator.LINEAR))
        );
        // final frame same as first
        blinking.getKeyFrames().add(
                    new KeyFrame(Duration.millis(BLINKING_TIME*2), new KeyValue(refNotificationCenterButton.backgroundProperty(), defBackground, Interpolator.LINEAR))
        );

        
        // Level 2 blinks until stopped; levels 0 and 1 run 10 cycles of 1000 ms, so they blink for
        // about ten seconds and then stop.
        if (level == 2) {
            blinking.setCycleCount(Timeline.INDEFINITE);
        } else {
            blinking.setCycleCount(10);
        }
        
        blinking.play();
    }
    
    /**
     * Replaces the in-memory list with the file contents: the list is cleared first, then each
     * array entry is converted with Notification.fromJson and entries that come back null are
     * skipped. If the file is missing the list stays empty; any read, decrypt or parse exception
     * is logged and keeps only the entries added before it was thrown. The result is always sorted
     * and pushed to the button.
     */
    public synchronized void load() {
        if (this.notifications == null) {
            this.notifications = new ArrayList<>();
        }
        this.notifications.clear();
        
        try {
            if (DATAFILE_PATH.toFile().exists()) {
                // read scrambled JSON string from the file
                String data = FileUtils.readFileToString(DATAFILE_PATH.toFile(), "UTF-8");
                
                // decrypt
                String deScrambled = CryptoUtils.decrypt(data);
                
                // parse JSON array
                JSONArray array = new JSONArray(deScrambled);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject eventModel = array.getJSONObject(i);
                        Notification notification = Notification.fromJson(eventModel);
                        if (notification != null) {
                            this.notifications.add(notification);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.get().logError("System", "Notification Loading error: " + e.getMessage() );
        }
        
        sortNotifications();
        updateNotificationButton();
    }
    
    /**
     * Serialises the whole list with toJson, passes it through CryptoUtils.encrypt and overwrites
     * the data file, so the disk copy is always a full snapshot rather than a delta.
     */
    public synchronized void save() {
        // convert the notifications array to a JSON array
        JSONArray output = new JSONArray();
        for (Notification notification : this.notifications) {
            output.put(notification.toJson());
        }
        try {
            // scramble the JSON array and save it to the DATAFILE_PATH
            FileUtils.writeStringToFile(DATAFILE_PATH.toFile(), CryptoUtils.encrypt(output.toString()), "UTF-8");
        } catch (Exception e) {
            // A failed write is retried once after blocking the calling thread for 500 ms; if the
            // retry also fails, the stack trace printed is the first exception's, not the retry's.
            try {
                Thread.sleep(500);
                FileUtils.writeStringToFile(DATAFILE_PATH.toFile(), CryptoUtils.encrypt(output.toString()), "UTF-8");
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }
    
    public ArrayList<Notification> getNotifications() {
        return this.notifications;
    }
    
    /**
     * Ids are compared case-insensitively, so "ABC" and "abc" count as the same notification. A
     * new id is appended, sorted, saved and shown. For a known id the incoming object is discarded
     * and only the stored entry is touched; this path returns without sorting or saving, so those
     * changes reach disk on the next save.
     */
    public synchronized void addNotification(Notification notification) {
        // check if there's already a notification with that id
        for (Notification n : this.notifications) {
            if (notification.getId().equalsIgnoreCase(n.getId())) {
                // The stored entry's last-updated date changes even when its read state is left
                // alone.
                n.setDateLastUpdated(new Date());
                
                // only set as unread again if already read and the importance level is the alert level,
                // otherwise keep the current read state.
                if (n.isRead() && notification.getImportanceLevel() == 2) {
                    // Example: a read entry receiving a duplicate at level 2 turns unread and the
                    // count on the button rises by one; at level 0 or 1 it stays read.
                    n.setRead(false);
                    
                    // update the notification button
                    updateNotificationButton();
                }
                return;
            }
        }
        
        // add
        this.notifications.add(notification);
        
        // re-sort notifications
        sortNotifications();
        
        // store on disk
        save();
        
        // update the notification button
        updateNotificationButton();
    }
    
    /**
     * Removes every entry whose id matches case-insensitively, not just the first, then saves and
     * refreshes even when nothing matched.
     */
    public synchronized void removeNotificationWithId(String id) {
        // locate the notification that has the wanted id and remove it.
        Iterator<Notification> i = this.notifications.iterator();
        while (i.hasNext()) {
            Notification n = i.next();
            if (id.equalsIgnoreCase(n.getId())) {
                i.remove();
            }
        }
        
        // saves on disk
        save();
        
        // update the notification button
        updateNotificationButton();
    }
    
    /**
     * Matches by case-insensitive substring: an idPart of "POWERSHELL_UNAUTHORIZED_" removes the
     * entries for every weekday suffix, and an empty idPart matches and removes every entry.
     */
    public synchronized void removeNotificationWithIdPart(String idPart) {
        // locate the notifications whose id contains the given part and remove them.
        Iterator<Notification> i = this.notifications.iterator();
        while (i.hasNext()) {
            Notification n = i.next();
            if (n.getId().toUpperCase().contains(idPart.toUpperCase())) {
                i.remove();
            }
        }
        
        // saves on disk
        save();
        
        // update the notification button
        updateNotificationButton();
    }
    
    /**
     * The display order is whatever Notification.compareTo defines; List.sort is stable, so
     * entries that compare equal keep their insertion order.
     */
    private void sortNotifications() {
        // sort the notifications by their natural ordering
        this.notifications.sort(new Comparator<Notification>() {
            @Override
            public int compare(Notification n1, Notification n2) {
                return n1.compareTo(n2);
            }
        });
    }

    /**
     * Stores the button that all later refreshes and blink animations target, and immediately
     * shows the current count and blink state on it; until this is called, changes only affect the
     * list and the file.
     */
    public void connectNotificationButton(Button notificationButton) {
        refNotificationCenterButton = notificationButton;
        
        updateNotificationButton();
    }

    /**
     * Work is posted with Platform.runLater so this can be called from any thread; the count and
     * highest level are read when the task runs on the FX thread, not when it was queued.
     */
    private void updateNotificationButton() {
        if (refNotificationCenterButton != null) {
            Platform.runLater(() -> {
                // update text with number of unread notifications
                refNotificationCenterButton.setText(getUnreadNotificationCount() + "");
                
                // if blinking is not paused, restart blinking with the new importance level
                if (!isBlinkingPaused.get()) {
                    initBlinking(getHighestLevel());
                }
            });
        }
    }

    /**
     * @return the highest importance level for all unread notifications.
     */
    private synchronized int getHighestLevel() {
        // Starts at -1 so that with no unread entries initBlinking receives an out-of-range level
        // and just stops the animation. Example: unread entries at levels 0 and 2 plus a read
        // level-2 entry give 2.
        int level = -1;
        for (Notification notification : this.notifications) {
            if (notification.isNotRead()) {
                level = Math.max(level, notification.getImportanceLevel());
            }
        }
        return level;
    }

    /**
     * Will prevent the floating notification button from blinking.
     */
    public void pauseBlinking() {
        // set a boolean flag to pause blinking
        isBlinkingPaused.set(true);
        
        // reset the blinking status (transparent and not blinking)
        initBlinking(-1);
    }

    /**
     * Will resume blinking according to unread notifications and their importance level.
     */
    public void resumeBlinking() {
        // Clearing the flag before the refresh lets the queued task restart blinking at the
        // current highest unread level.
        isBlinkingPaused.set(false);
        
        // refresh notification button appearence
        updateNotificationButton();
    }

    /**
     * Marks every entry with a matching id as read; an unknown id changes nothing but still
     * triggers a save and a button refresh.
     */
    public synchronized void setAsRead(String id) {
        for (Notification notification : this.notifications) {
            if (notification.getId().equalsIgnoreCase(id)) {
                notification.setRead(true);
            }
        }
        
        // saves on disk
        save();
        
        // update the notification button
        updateNotificationButton();
    }

    /**
     * Returns a new list holding the entries whose read flag equals isRead, in the current sorted
     * order; changing it does not change the manager's list.
     */
    public synchronized ArrayList<Notification> getNotifications(boolean isRead) {
        ArrayList<Notification> unreadNotifications = new ArrayList<>();
        for (Notification notification : this.notifications) {
            if (notification.isRead() == isRead) {
                unreadNotifications.add(notification);
            }
        }
        return unreadNotifications;
    }

    public int getUnreadNotificationCount() {
        return getNotifications(false).size();
    }

    /**
     * Builds a level-2 alert with one link action and routes it through addNotification on the
     * shared instance. Date.getDay() gives the day of the week, 0 to 6, so the id repeats weekly:
     * a second call on the same weekday only refreshes the stored entry and, if it was read, makes
     * it unread again.
     */
    public void notifyPowerShellNotAuthorized() {
        Date today = new Date();
        Notification notification = new Notification();
        notification.setId("POWERSHELL_UNAUTHORIZED_" + today.getDay());
        notification.setTitle("PowerShell not Authorized");
        notification.setMessage("Touch Portal is not authorized to start PowerShell scripts. Please enable this to be able to use the Run Powershell script action. Click on the link below.");
        notification.setDateCreated(today);
        notification.setDateLastUpdated(today);
        notification.setImportanceLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(false);
        notification.setOriginId("TP");
        
        // add actions
        notification.addCustomAction(new NotificationAction.Builder()
            .id("1")
            .name("Solution")
            .type(0)
            .url(MainJavaFXApp.touchPortalUrl +"/faq.php?faqId=powershell_script_not_working")
            .build()
        );
        
        // add to the NotificationManager
        NotificationManager.get().addNotification(notification);
    }

    /**
     * Empties the list and writes the empty array to disk.
     */
    public synchronized void removeAllNotifications() {
        this.notifications.clear();
        this.save();
        updateNotificationButton();
    }
    
}
