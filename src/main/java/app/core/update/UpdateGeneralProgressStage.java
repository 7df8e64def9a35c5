/*
 * Shows an undecorated progress window that downloads an update archive and unpacks it over an
 * installed location. The constructor checks the url and location, then builds the window.
 * Building the main view creates the download task, binds the progress bar to it and starts it on
 * its own thread. When the download succeeds, its succeeded handler starts a second task that
 * reads the same temporary file in the base directory as a zip and writes each entry under the
 * target folder, skipping entries whose canonical path falls outside it. Both tasks report 0 for
 * success and 1 for failure, which the handlers turn into a popup before hiding the window. For
 * names containing "services" on macOS, a close request is posted before the download and a start
 * request after a successful update.
 */
package app.core.update;

import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.logging.Logger;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.os.macos.msg.RequestCloseServicesMsg;
import app.os.macos.msg.RequestStartServicesMsg;
import app.utils.AsyncStreamProcessing;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

public class UpdateGeneralProgressStage extends TPStage {

	private double width = 500;
	private double height = 150;
	
	private double xOffset = 0;
    private double yOffset = 0;
    
    /**
     * Assumed download size of 20 MiB (20,971,520 bytes), used only as the progress total; a
     * 10,485,760-byte download shows the bar half full.
     */
    private long bytesizeUpdater = 1024*1024*20;
    
    private Task updaterTask = null;
    
    private Label status = null;
    
    private VBox controlContiner = null;

    private String url = "";
    private String name = "-";
    private String location = "";
    private Version version = null;
    
	public UpdateGeneralProgressStage(String _url, String _name, Version _version, String _location) {

		url = _url;
		name = _name;
		version = _version;
		location = _location;

		// On a bad url or location the window is hidden and createStage is never called, so no
		// scene is built and no download starts. A value of "-" counts as missing, compared
		// ignoring case.
		if(url == null || url.isBlank() || url.equalsIgnoreCase("-")) {
			Logger.get().log("Touch Portal Updater","Update failed, incorrect url.");
			hide();
			return;
		}
		
		if(location == null || location.isBlank() || location.equalsIgnoreCase("-")) {
			Logger.get().log("Touch Portal Updater","Update failed, incorrect location.");
			hide();
			return;
		}
		
		if(name.toLowerCase().contains("services"))
			if(OSUtils.isMacOs())
				PubSub.get().post( new RequestCloseServicesMsg() );
		
		createStage();
	}
	
	private void createStage() {

		// Keeps the JavaFX runtime alive when this window is hidden, so closing it after an update
		// does not end the application.
		Platform.setImplicitExit(false);
		
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		BorderPane root = new BorderPane();
		BorderPane titleBar = null;
		
		// version must be non-null here, since toString is called on it for the title.
		titleBar = JavaFXUtils.addTitleBar(this, "Updating "+name+" to version "+version.toString()+"...");
        setDraggable(titleBar);
        root.setTop(titleBar);
        
        root.setCenter( getMainView() );
        
        stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		
		this.setScene(scene);

		// Positions the window from a start point computed for MainStage.ref and the scene size.
		Point pos = Tools.getStartLocation(MainStage.ref, width, height);
		this.setX(pos.x);
		this.setY(pos.y);
		
	}
	
	private Node getMainView() {
		
		controlContiner = new VBox();
		
		// The task must exist before the bar can bind to its progress property.
		updaterTask = runUpdateDownload();
		
		ProgressBar bar = new ProgressBar();
		bar.progressProperty().unbind();
		bar.progressProperty().bind(updaterTask.progressProperty());
		bar.setPrefWidth(476);
		bar.setMinWidth(476);
		bar.setMaxWidth(476);
		bar.setPrefHeight(20);
		
		controlContiner.getChildren().add(bar);
		VBox.setMargin(bar, new Insets(10,10,10,10));
		
		updaterTask.messageProperty().addListener(new ChangeListener<String>() {
			
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				System.out.println(newValue);
			}
			
		});
		
		// The download runs on a plain thread while the status label is built below. The label is
		// only touched by the second task, which starts from the download's succeeded handler on
		// the FX thread after this method has returned, so it is set by then.
		new Thread(updaterTask).start();
		
		status = new Label("Downloading update...");
		status.setPrefWidth(480);
		status.setMinWidth(480);
		status.setMaxWidth(480);
		status.setStyle("-fx-text-fill: white");
		
		VBox.setMargin(status, new Insets(10,10,10,10));
		
		controlContiner.getChildren().add(status);
		
		return controlContiner;
	}
	
	private Task<Integer> runUpdateDownload() {
		
		return new Task<Integer>() {

			@Override
			protected Integer call() throws Exception {
			
				Logger.get().log("Touch Portal Updater","Download update file started");
				
				URL u = null;
				long elapsedBytes = 0;
				
				// Fixed temp path in the base directory; runUpdate reads the same path, and the
				// download overwrites any earlier file there.
				File updaterFile = new File(Api.getBaseDir()+File.separator+"updater_extra.tmp");
				
				Logger.get().log("Touch Portal Updater","Temporary update file stored in : "+updaterFile.getAbsolutePath());
				
				try {
					
					u = new URL(url);
					URLConnection conn = u.openConnection();
					conn.setRequestProperty("User-Agent", "TouchPortal");
					
					try (
						BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				    	FileOutputStream out = new FileOutputStream(updaterFile)
				    ) {
						
						byte[] buf = new byte[1024];
			    	    int len;
			    	    while ((len = in.read(buf)) != -1) {
			    	    	
			    	        out.write(buf, 0, len);
			    	        elapsedBytes += len;
			    	        // Called from the background thread; Task forwards the progress to the
			    	        // FX thread for the bound bar.
			    	        updateProgress(elapsedBytes, bytesizeUpdater);
			    	    }
				 	}	
				} catch(IOException e) {
					// Errors are caught and turned into 1 instead of being thrown, so the task
					// still ends in succeeded, which handles both outcomes.
					Logger.get().logError("Touch Portal Updater","() Error downloading file: "+e.getMessage());
					return 1;
				} catch(Exception e) {
					Logger.get().logError("Touch Portal Updater","() Error downloading file (2): "+e.getMessage());
					return 1;
				}
				
				return 0;
			}
			
			@Override
	        protected void succeeded() {
				super.succeeded();
	
				if(getValue() > 0) {
					Logger.get().log("Touch Portal Updater","Download failed: "+getValue());
					TpPopup.createErrorMessageAndShow(MainStage.ref, "Downloading the update failed. Code "+getValue());
					hide();
				} else {
					
					Logger.get().log("Touch Portal Updater","Download completed");
					
					startUpdatingFiles();
					
				}
	
			}
		};
	}
	
	/**
	 * Called from the download task's succeeded handler; extraction runs on a new thread so the UI
	 * thread is not blocked.
	 */
	public void startUpdatingFiles() {
		new Thread( runUpdate() ).start();
	}
	
	private Task<Integer> runUpdate() {
		return new Task<Integer>() {

			@Override
			protected Integer call() throws Exception {
				
				// call runs off the FX thread, so the label change is queued onto it.
				Platform.runLater(() -> {
					status.setText("Updating "+name+"...");
				});
				
				Logger.get().log("Touch Portal Updater","Updating files for "+name);
				
				File updateFile = new File( Api.getBaseDir()+File.separator+"updater_extra.tmp" );
				
				// When location is a file, its parent folder is the target, so "/opt/app/app.jar"
				// gives "/opt/app/"; when it is a directory, it is used itself.
				String basePath = new File(location).getParent() + File.separator;
				
				if( new File(location).isDirectory() ) {
					basePath = location + File.separator;
				}
				
				boolean writeFailed = false;
				
				if( updateFile.exists() ) {
					
					byte[] buffer = new byte[1024];
					
					try (FileInputStream fis = new FileInputStream(updateFile);
						ZipInputStream zis = new ZipInputStream(fis)) {
							
						ZipEntry ze = zis.getNextEntry();
							
						while(ze != null) {
							
							// Directory entries only create folders; both branches call closeEntry
							// and getNextEntry to advance.
							if(ze.isDirectory()) {
								
								File newFile = new File(basePath + ze.getName());
								if( isInsideBase(new File(basePath), newFile) ) {
						           newFile.mkdirs();
								} else {
									Logger.get().log("Touch Portal Updater","Skipping folder outside of target location: "+ze.getName());
								}
						           zis.closeEntry();
						           ze = zis.getNextEntry();
								
							} else {
								
								String fileName = ze.getName();
							
								Logger.get().log("Touch Portal Updater","Unzipping file: "+fileName);

								// On macOS, backslashes in entry names become the platform
								// separator, so "bin\tool" lands in bin/tool instead of a file
								// whose name contains a backslash.
								if( OSUtils.isMacOs() )
									fileName = fileName.replace("\\", File.separator);
								
								File newFile = new File(basePath + fileName);
								
								// Entries such as "../x" resolve outside basePath and are skipped
								// without being read.
								if( !isInsideBase(new File(basePath), newFile) ) {
									Logger.get().log("Touch Portal Updater","Skipping file outside of target location: "+fileName);
									zis.closeEntry();
									ze = zis.getNextEntry();
									continue;
								}
								
								//Set permissions...
								try {
									newFile.setExecutable(true);
									newFile.setWritable(true);
									newFile.setReadable(true);
								} catch(Exception e) {
									Logger.get().log("Touch Portal Updater","Setting chmod FAILED on file: "+newFile.getAbsolutePath());
								}
								
								// Creates missing parent folders for entries whose folders have no
								// directory entry of their own or appear later in the archive.
								new File(newFile.getParent()).mkdirs();
								
								Logger.get().log("Touch Portal Updater","Saving file to: "+newFile.getAbsolutePath());
								
								boolean isClosed = false;
								
								try (FileOutputStream fos = new FileOutputStream(newFile)) {
									
									int len;
									while ( (len = zis.read(buffer)) > 0 ) {
										fos.write(buffer, 0, len);
									}
									
									fos.close();
									
									newFile.setExecutable(true);
									newFile.setWritable(true);
									newFile.setReadable(true);
									
								} catch(FileNotFoundException fileE) {
									
									isClosed = tryCloseingFile(newFile);
									
									if(isClosed) {
										
										Logger.get().log("Touch Portal Updater","File still running but closed file: "+newFile.getAbsolutePath());
										
									} else {
										
										Logger.get().log("Touch Portal Updater","File still running and could not close file: "+newFile.getAbsolutePath());
										Logger.get().log("Touch Portal Updater","Extra: ("+fileE.getCause()+")"+fileE.getMessage(),true);
										writeFailed = true;
														
									}
									
								} catch(Exception e) {
								
									Logger.get().log("Touch Portal Updater","Writing new update file failed: "+e.getMessage());
									writeFailed = true;
								
								}
								
								// A closed file is retried with the same entry
								if(!isClosed) {
									
									zis.closeEntry();
					        	    ze = zis.getNextEntry();
					        	    
								}
								
							}

				        }
					      
						zis.closeEntry();
						zis.close();
						
						fis.close();
						
					} catch(IOException e) {
						Logger.get().logError("Touch Portal Updater","Failed unzipping: "+e.getMessage());
						return 1;
					} finally {
						buffer = new byte[0];
					}
					
				}
				
				// Reached after the loop, including when some writes failed; an IOException while
				// unzipping returns 1 earlier and does not reach this delete.
				if(updateFile.exists())
					updateFile.delete();
				
				// Failures of single files do not stop the loop; they are collected in writeFailed
				// and reported as 1 only after all entries are processed.
				if(writeFailed)
					return 1;
				
				return 0;
			}
			
			@Override
	        protected void succeeded() {
				super.succeeded();
	
				if(getValue() > 0) {
					Logger.get().log("Touch Portal Updater","Update failed: "+getValue());
					TpPopup.createErrorMessageAndShow(MainStage.ref, "Update failed. Code "+getValue());
					hide();
				} else {
					
					Logger.get().log("Touch Portal Updater","Update complete success! ");
					TpPopup.createInfoMessageAndShow(MainStage.ref, name+" is updated to "+version.toString()+"!");
					hide();
						
					// The services start request is posted only on success, after the popup is
					// shown and the window hidden.
					if(name.toLowerCase().contains("services"))
						if(OSUtils.isMacOs())
							PubSub.get().post( new RequestStartServicesMsg() );
					
				}
	
			}
			
		};
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
	 * to the base before the prefix test, so a sibling such as "/opt/app2/x" is not taken as
	 * inside "/opt/app"; the base itself also counts as inside.
	 */
	private static boolean isInsideBase(File base, File target) throws IOException {
		String baseCanonical = base.getCanonicalPath();
		String targetCanonical = target.getCanonicalPath();
		String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
		return targetCanonical.equals(baseCanonical) || targetCanonical.startsWith(prefix);
	}
	
	/**
	 * Only names containing ".exe" are handled. The method force-kills every process with that
	 * image name through Windows taskkill and returns true only on exit code 0; a missing file, a
	 * non-executable name or any exception gives false.
	 */
	protected boolean tryCloseingFile(File testFile) {
		
		if(!testFile.exists()) { 
			Logger.get().log("Touch Portal Updater","Extra: the file does not seem to exist (or access is prohited).", true);
			return false;
		}
		
		if(!testFile.getName().contains(".exe")) {
			Logger.get().log("Touch Portal Updater","Extra: cannot close file as it is not an executable. File exists but seems to be locked.", true);
			return false;
		}
		
		ProcessBuilder pb = null;

		pb = new ProcessBuilder("taskkill", "/F", "/IM", testFile.getName());
		
		try {
			Process process = pb.start();
			
			// Output and error streams are drained on their own threads so the child cannot stall
			// on a full pipe while waitFor waits.
			new AsyncStreamProcessing(process.getInputStream(), "()", "Touch Portal Updater").start();
			new AsyncStreamProcessing(process.getErrorStream(), "(Error)", "Touch Portal Updater").start();
			
			process.waitFor();
		    
			return process.exitValue() == 0;
			
		} catch(IOException e) {
			
			Logger.get().logError("Error", "Could not force the file to stop: "+e.getMessage());
		
		} catch(InterruptedException e) {
			
			Logger.get().logError("Error", "Could not wait for closing file: "+e.getMessage());
			
		} catch(Exception e) {
		
			Logger.get().logError("Error", "Closing file failed: "+e.getMessage());
			
		}
		
		return false;
	}
}
