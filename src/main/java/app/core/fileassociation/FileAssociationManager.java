/*
 * Collects files whose extension marks them as importable assets, offers at startup to import the
 * first one, and routes it to the importer for its type. It can also post notifications for page
 * extensions with no associated program, and it writes Windows registry entries that bind an
 * extension to the application. The singleton registers itself with PubSub, and its list of
 * pending files is shared by processFile, the JSON export, the popup and the import callbacks.
 */
package app.core.fileassociation;

import app.core.MainJavaFXApp;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupYesNo;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.sdk.stages.ImportPluginProgressStage;
import app.section.events.GlobalEventManager;
import app.section.pages.exportimport.ImportPagesWizardStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.AsyncStreamProcessing;
import app.utils.PubSub;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAssociationManager {

    // Loading lock
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    // Reference to Instance
    private static volatile FileAssociationManager instance;
    /**
     * Pending files in arrival order; only the first is offered for import, and an entry is
     * removed once it has been handled.
     */
    private ArrayList<FileAssociationObject> associations = new ArrayList<>();

    private FileAssociationManager() {
        PubSub.get().register(this);
    }

    /**
     * Any thread that sees no instance calls load, so load may run more than once; repeat calls
     * change nothing, because compareAndSet only moves the flag from false to true.
     */
    public static FileAssociationManager get() {
        if (instance == null) {
            synchronized (FileAssociationManager.class) {
                if (instance == null) {
                    instance = new FileAssociationManager();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    public void load() {
        this.isLoading.compareAndSet(false, true);
    }

    // Process file, and add to list if needed
    public boolean processFile(String file) {
        try {
            if (FileAssociationType.TPP.is(file)) {
                this.associations.add(new FileAssociationObject(file, FileAssociationType.TPP));
                return true;
            }

            if (FileAssociationType.TPB.is(file)) {
                this.associations.add(new FileAssociationObject(file, FileAssociationType.TPB));
                return true;
            }

            if (FileAssociationType.TPE.is(file)) {
                this.associations.add(new FileAssociationObject(file, FileAssociationType.TPE));
                return true;
            }

            if (FileAssociationType.TPF.is(file)) {
                this.associations.add(new FileAssociationObject(file, FileAssociationType.TPF));
                return true;
            }

            if (FileAssociationType.TPI.is(file)) {
                this.associations.add(new FileAssociationObject(file, FileAssociationType.TPI));
                return true;
            }

            if (FileAssociationType.TPZ.is(file)) {
                this.associations.add(new FileAssociationObject(file, FileAssociationType.TPZ));
                return true;
            }
            
            if (FileAssociationType.TPZ2.is(file)) {
                this.associations.add(new FileAssociationObject(file, FileAssociationType.TPZ2));
                return true;
            }

            return false;
        } catch (Exception e) {
            System.err.println("Error file association: " + e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Each entry becomes {"file": path, "key": type key}; for example, a .tpz2 file gets key 11.
     * With no entries the result is an empty array.
     */
    public JSONArray getJsonArrayOfFiles(){
    	JSONArray result = new JSONArray();
    	
    	if(this.associations.size() > 0){
    		for(FileAssociationObject obj : this.associations){
    			JSONObject json = new JSONObject();
    			json.put("file", obj.getFile());
    			json.put("key", obj.getType().getKey());
    			result.put(json);
    		}
    	}else{
    		return result;
    	}
    	
    	return result;

    }

    /**
     * Returns the live list, so callers that change it change the pending files too.
     */
    public ArrayList<FileAssociationObject> getFiles() {
        return this.associations;
    }

    public void showStartupImportPopup() {
        if (this.associations.size() > 0) {
        	// Only the head of the list is handled per call; any later entries wait for another
        	// call.
        	FileAssociationObject obj = this.associations.get(0);
            if (obj != null) {
                File f = new File(obj.getFile());
                if (f.exists()) {

                    new TpPopupYesNo(
                            MainStage.ref,
                            Messages.getString("General_msg_question_title"),
                            Messages.getString("Import.general_msg_do_you_want_to_import_asset", obj.getType().getName(), f.getName()),
                            () -> { // On Yes Click
                                processImport(obj);
                                // Removal happens after the import is started, in both answers, so
                                // the same file is not offered again.
                                this.associations.remove(obj);
                            },
                            () -> { // On No Click
                                Logger.get().log("System", "Tried to import associated file but failed: User canceled operation.");
                                this.associations.remove(obj);
                            }
                    ).show();
                } else {
                    Logger.get().logError("System", "Tried to import associated file but file does not exist: " + f.getAbsolutePath());
                    this.associations.remove(obj);
                }
            } else {
                // A null entry is left in the list, so later calls stop at it again.
                Logger.get().logError("System", "Tried to import associated file but failed: object is null.");
            }
        }

    }

    private void processImport(FileAssociationObject obj) {
        switch (obj.getType()) {
            case TPP: {
            	
            	// A plugin is imported only when the upgrade warning returns RESULT_CONTINUE; any
            	// other answer does nothing.
            	int upgradeResult = UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo().setDetailedMessage(Messages.getString("ProUpgrade.msg_use_plugin_needs_pro")), true, true);
            	if(upgradeResult == UpgradePopup.RESULT_CONTINUE){
	                ImportPluginProgressStage pluginImportStage = new ImportPluginProgressStage(MainStage.ref, new File(obj.getFile()));
	                pluginImportStage.show();
            	}
                break;
            }

            case TPZ:
            case TPZ2:{
            	// Show the pages importer
                ImportPagesWizardStage stage = new ImportPagesWizardStage(new File(obj.getFile()), null);
                // Places the wizard at a fixed offset of 330 by 138 from the main window's
                // top-left corner.
                stage.setX(MainStage.ref.getX() + 330);
                stage.setY(MainStage.ref.getY() + 138);

                stage.initOwner(MainStage.ref);
                stage.show();
                break;
            }

            case TPE: {
                File f = new File(obj.getFile());
                GlobalEventManager.get().importEvent(f, "");
                break;
            }

            // TPB, TPF, TPI and NOT_SET reach this branch, which only informs the user and logs.
            default: {
                TpPopup.createInfoMessageAndShow(MainStage.ref, "The extension " + obj.getType().getExtension().toUpperCase() + " is not yet implemented for import through file association.");
                Logger.get().logError("System", "Tried to import associated file but failed: File Type is not yet implemented for File Association Importing.");
            }
        }
    }

    /**
     * Only the two page extensions are checked, each independently, so both may post a
     * notification.
     */
    public void checkFileAssociation() {
        boolean isAssociated = false;
        if (!FileAssociationType.TPZ.isSupported()) {
            notifyFileAssociation(FileAssociationType.TPZ);
        }
        if (!FileAssociationType.TPZ2.isSupported()) {
            notifyFileAssociation(FileAssociationType.TPZ2);
        }
    }

    private void notifyFileAssociation(FileAssociationType fileAsso) {
        // Send message asking the user to associate the extension with Touch Portal
        Date today = new Date();
        Notification notification = new Notification();
        // Date.getDay gives the day of the week (0 to 6), so the id is, for example,
        // "FILE_ASSOCIATION_3tpz" on a Wednesday; it differs by weekday and extension.
        notification.setId("FILE_ASSOCIATION_" + today.getDay() + fileAsso.getExtension());
        notification.setTitle(Messages.getString("FileAssociation.msg_associate_extension_title"));
        notification.setMessage(Messages.getString("FileAssociation.msg_associate_extension_body", fileAsso.getName(), fileAsso.getExtension()));
        notification.setDateCreated(today);
        notification.setDateLastUpdated(today);
        notification.setImportanceLevel(0);
        notification.setRead(false);
        notification.setPinnedToTop(false);
        notification.setOriginId("TP");

        // The single action's data is the bare extension, such as "tpz", and its label names the
        // same extension.
        notification.addCustomAction(
                new NotificationAction.Builder()
                .id("1")
                .addData(fileAsso.getExtension())
                .name(Messages.getString("FileAssociation.call_to_action.associate_files", fileAsso.getExtension()))
                .type(80)
                .build()
        );

        NotificationManager.get().addNotification(notification);
    }

    /**
     * Writes four per-user registry values through separate reg add processes, each in its own try
     * so that one failure does not skip the rest. The processes are not waited on, so the method
     * returns before the writes finish.
     */
    public void associateExtension(String extension) {

        String exe = MainJavaFXApp.appBasePath + File.separator + "TouchPortal.exe";
        String ico = MainJavaFXApp.appJarPath + File.separator + "page.ico";

        // First part
        try {
            // Sets the default value of the extension's UserChoice key to the program id used in
            // the next three steps.
            String REG_CALL = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\." + extension + "\\UserChoice\" /ve /t REG_SZ /d \"TouchPortal\" /f";

            Process p = Runtime.getRuntime().exec(REG_CALL);
            // Both output streams are read on their own threads, so the child process cannot block
            // on a full pipe, and its output goes to the log.
            new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "System").start();
            new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "System").start();
        } catch (Exception e) {
            Logger.get().logError("System", "Failed to add file asssociation core: " + e.getMessage());
        }

        // Second Part
        try {
            // Writes the same program id again, this time as the named Progid value of UserChoice.
            String REG_CALL = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\." + extension + "\\UserChoice\" /v \"Progid\" /t REG_SZ /d \"TouchPortal\" /f";

            Process p = Runtime.getRuntime().exec(REG_CALL);
            new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "System").start();
            new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "System").start();
        } catch (Exception e) {
            Logger.get().logError("System", "Failed to add file asssociation prog id: " + e.getMessage());
        }

        // Third Part
        try {
            // The open command is the quoted executable path followed by "%1", which the shell
            // replaces with the opened file's path.
            String REG_CALL = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Classes\\TouchPortal\\shell\\open\\command\" /ve /t REG_SZ /d \"\"" + exe + "\" \"%1\"\" /f";

            Process p = Runtime.getRuntime().exec(REG_CALL);
            new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "System").start();
            new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "System").start();
        } catch (Exception e) {
            Logger.get().logError("System", "Failed to add file asssociation path: " + e.getMessage());
        }

        // Fourth Part
        try {
            // Points DefaultIcon for the extension at page.ico beside the jar, with icon index 0.
            String REG_CALL
                    = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Classes\\." + extension
                    + "\\DefaultIcon\" /ve /t REG_SZ /d \"\\\"" + ico + "\\\",0\" /f";

            Process p = Runtime.getRuntime().exec(REG_CALL);
            new AsyncStreamProcessing(p.getInputStream(), "LOG  ", "System").start();
            new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "System").start();
        } catch (Exception e) {
            Logger.get().logError("System", "Failed to add file asssociation ico: " + e.getMessage());
        }

    }
}
