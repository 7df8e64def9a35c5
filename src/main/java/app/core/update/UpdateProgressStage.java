/*
 * Shows an undecorated progress window that downloads an update archive for the chosen track into
 * a temporary file in the base directory, then unpacks it over the application folder and offers a
 * restart. The constructor builds the scene, and building the main view starts the download task
 * on its own thread. That task's success handler starts the unpack task, and the unpack task's
 * success handler swaps the progress bar for a restart button. Both tasks return a number where 0
 * means success; any other code becomes a message and the window is hidden.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.localevents.AppIsClosingMessage;
import app.core.logging.Logger;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.os.macos.msg.RequestCloseServicesMsg;
import app.sdk.Sdk;
import app.utils.AsyncStreamProcessing;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.SystemInfo;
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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

public class UpdateProgressStage extends TPStage {

	private double width = 500;
	private double height = 150;
	/**
	 * Estimated total size used as the progress maximum: 20971520 = 20 × 1024 × 1024, so after
	 * 10485760 bytes the bar reads 0.5 and it reads full once this many bytes have arrived.
	 */
	private long bytesizeUpdater = 20971520;//20 mb, used for progressbar to guess the total download size
	/**
	 * Download task, created while the view is built; its progress property drives the bar.
	 */
	private Task updaterTask;
	private Label status;
	private VBox controlContainer;
	/**
	 * Version shown in the title bar; the constructor replaces this default before the stage is
	 * built.
	 */
	private String remoteVersion = "3.0";
	/**
	 * URL path segment for the update track; an unknown track id leaves it empty, which puts an
	 * empty segment into the download URL.
	 */
	private String trackName = "";
	
	/**
	 * Track ids 0 to 3 use the same numbering as the track constants in Version.
	 */
	public UpdateProgressStage(int track, String newVersion) {
		
		//Figure out the name by id
		if (track == 2) {
			trackName = "alpha";
		}else if (track == 1) {
			trackName = "beta";
		}else if (track == 3) {
			trackName = "open";
		}else if (track == 0) {
			trackName = "release";
		}
		
		// Must be set before createStage(), which puts it into the title bar text.
		this.remoteVersion = newVersion;
		// Building the stage also starts the download, so constructing this object begins the
		// update at once.
		createStage();
		
	}
	
	private void createStage() {
		
		// Keeps the JavaFX runtime running when its last window closes, so hiding this stage after
		// a failure does not end the application.
		Platform.setImplicitExit(false);
		
		//Set and show the stage
		this.initStyle(StageStyle.UNDECORATED);
		final StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		BorderPane root = new BorderPane();
		
		//Build title bar
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, "Updating Touch Portal to version " + this.remoteVersion + "...");
		this.setDraggable(titleBar);
		
		//Add
		root.setTop(titleBar);
		root.setCenter(getMainView());
		
		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, this.width, height);
		
		scene.setFill(Color.valueOf("#1e1e1e"));
		
		this.setScene(scene);
		// The position is derived from the main stage reference and this window's size.
		Point pos = Tools.getStartLocation(MainStage.ref, this.width, height);
		this.setX(pos.x);
		this.setY(pos.y);
		
	}
	
	/**
	 * Creates the download task and binds the bar to it before the task thread starts, so the bar
	 * sees every progress update; the status label goes below the bar.
	 */
	private Node getMainView() {
		
		controlContainer = new VBox();
		
		//Create downloading view
		updaterTask = runUpdateDownload();
		
		/*Initiating progressbar*/
        ProgressBar bar = new ProgressBar();
        bar.progressProperty().unbind(); //refresh
        
        //binding bar to task completion
        bar.progressProperty().bind(updaterTask.progressProperty());
        // 476 plus the 10-pixel margins on each side fits inside the 500-wide scene.
        bar.setPrefWidth(476);
        bar.setMinWidth(476);
        bar.setMaxWidth(476);
        bar.setPrefHeight(20);
        
        //adding label and progressbar to vbox and positioning it in the centre
        controlContainer.getChildren().add(bar);
        VBox.setMargin(bar, new Insets(10, 10, 10, 10));
        
        // Task messages are only echoed to standard output.
        updaterTask.messageProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				System.out.println(newValue);
			}
        });

        //Create thread and run task
        new Thread(updaterTask).start();
        status = new Label("Downloading update...");
        status.setPrefWidth(480);
        status.setMinWidth(480);
        status.setMaxWidth(480);
        status.setStyle("-fx-text-fill: white");
        VBox.setMargin(status, new Insets(10, 10, 10, 10));
        controlContainer.getChildren().add(status);

		return controlContainer;
		
	}
	
	/**
	 * Copies the archive in 1024-byte reads into updater.tmp. It returns 0 on success, 1 when
	 * opening or reading the connection throws, and 2 when the stream ends without a single byte.
	 * The URL is built from the base site address, the track name and the three-letter OS code.
	 */
	private Task<Integer> runUpdateDownload() {

		return new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				
				Logger.get().log("Touch Portal Updater", "Download update file started");
				
								// Running byte count, passed to updateProgress after each chunk.
								long elapsedBytes = 0;
								
								File updaterFile = new File(Api.getBaseDir() + File.separator + "updater.tmp");
						        
						        System.out.println("Updater file: " + updaterFile.getAbsolutePath());
								Logger.get().log("Touch Portal Updater", "Temporary update file stored in : " + updaterFile.getAbsolutePath());
								
								//Downloading
								String downloadUrl = MainJavaFXApp.touchPortalUrl + "/updates/v2/data/" + trackName + "/main_" + OSUtils.getCurrentOsCodeThreeLetters() + "_update.zip";
								// Stays false when the server sends an empty body, which separates
								// code 2 from a working download.
								boolean dataFound = false;
								
								try {
									
									URL url = new URL(downloadUrl);
									URLConnection conn = url.openConnection();
									conn.setRequestProperty("User-Agent", "TouchPortal");
									 
									// try-with-resources closes both the network stream and the
									// temp file, also when a read fails midway.
									try (BufferedInputStream in2 = new BufferedInputStream(conn.getInputStream());
											 FileOutputStream fout = new FileOutputStream(updaterFile)) {
										 
									    byte data[] = new byte[1024];
									    int count;
									    
									    while ((count = in2.read(data)) != -1) {
									    	
									    	fout.write(data, 0, count);
									    	elapsedBytes+=count;
									    	
									    	//Set progressbar value
									    	updateProgress(elapsedBytes, bytesizeUpdater);
									    	
									    	dataFound = true;
									    	
									    }
									    
									}
									
								}catch(IOException io) {
									
									Logger.get().log("Touch Portal Updater", "Error downloading file: " + io.getMessage());

									return 1; //Failed to download file
									
								}catch(Exception e) {
									
									Logger.get().log("Touch Portal Updater", "Error downloading file (2): " + e.getMessage());
									return 1; //Failed to download file
									
								}
								
								if (dataFound == false) {
									Logger.get().log("Touch Portal Updater", "Error downloading update file: Endpoint not available...");
									return 2; //endpoint not available
								}
								
								//Success
								return 0;
				
			}

			// succeeded() runs on the JavaFX thread once call() returns normally, so it can show
			// popups and hide the stage directly. call() catches its exceptions and returns codes,
			// so failures also arrive here.
			@Override
			protected void succeeded() {
				
				super.succeeded();
				
				// Any non-zero code counts as a failure; for example, 2 shows "Code 2" and closes
				// the window.
				if ((int)getValue() > 0) {
					Logger.get().log("Touch Portal Updater", "Download of update failed: " + getValue());
					TpPopup.createErrorMessageAndShow(MainStage.ref, "Downloading the update failed. Code " + getValue() + ". Check the logs for more information.");
					hide();
				}else {
					Logger.get().log("Touch Portal Updater", "Download completed");
					
					//Create updating labels
					startUpdatingFiles();
					
				}
				
			}
		};
	}
	
	/**
	 * The unpack task runs on a new background thread and reads whatever updater.tmp is in the
	 * base directory when it runs.
	 */
	public void startUpdatingFiles() {
		
		new Thread(runUpdate()).start();

	}

	/**
	 * Unpacks updater.tmp into the application folder entry by entry and flags the updater as busy
	 * through AppUpdater, clearing the flag before each return. Codes: 0 success, 1 no temp file,
	 * 2 a zip read error or an entry resolving outside the folder, 3 a write error, 4 a locked
	 * file that could not be killed, 5 an archive with no entries.
	 */
	private Task<Integer> runUpdate(){
		return new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				
				AppUpdater.get().setUpdating(true);
				
				//Inform user
				Platform.runLater(()->{
					status.setText("Updating Touch Portal...");
				});
				
				Logger.get().log("Touch Portal Updater", "Updating files");
				
				//Load update
				
				File updateFile = new File(Api.getBaseDir() + File.separator + "updater.tmp");
				
		        byte[] buffer = new byte[1024];
		        
		        // Target folder; on macOS a fixed bundle path replaces the configured base path.
		        // Entry names are appended to it directly, so it is expected to end with a
		        // separator.
		        String base = MainJavaFXApp.appBasePath;
		        //Set
		        if (OSUtils.isMacOs()) {
		        	base = "/Applications/TouchPortal.app/Contents/app/";
		        }
		        
		        FileInputStream fis = null;
		        ZipInputStream zis;
		        
		        // Counts loop passes, directories included; 0 after the loop means the archive had
		        // no entries and leads to code 5.
		        int fileCounter = 0;
		        
		        //Loading and installing update
		        if (updateFile.exists()) {
			        
			        try {
			        	
						fis = new FileInputStream(updateFile);
						zis = new ZipInputStream(fis);
				        ZipEntry ze = zis.getNextEntry();
				        
				        while(ze != null){
				        	
				        	fileCounter++;
				        	
				            // Directory entries only create folders, but they pass through the
				            // same containment check, so a bad directory name also ends the update
				            // with code 2.
				            if(ze.isDirectory()) {
				            	
				                File newFile = resolveEntryFile(base, ze.getName());
				                
				                newFile.mkdirs();
				                zis.closeEntry();
				                ze = zis.getNextEntry();
				                continue;
				                
				            }
				            
				            String fileName = ze.getName();
				            
				            Logger.get().log("Touch Portal Updater", "Unzipping file: " + fileName);
				            
				            //Change path slash type for MacOs
				            if (OSUtils.isMacOs()) {
				            	// Entry names may use backslashes; on macOS they become the
				            	// platform separator, so the parts form nested folders instead of
				            	// one file name.
				            	fileName = fileName.replace("\\", File.separator);
				            }
				            
				            File newFile = resolveEntryFile(base, fileName);
				            
				            //Create
				            new File(newFile.getParent()).mkdirs();
				            
				            // Set true only when tryCloseingFile freed a locked target.
				            boolean isClosed = false;
				            
				            Logger.get().log("Touch Portal Updater", "Saving file to: " + newFile.getAbsolutePath());
				            
				            // ZipInputStream.read returns only the current entry's bytes, so this
				            // copies exactly one file and stops at the entry's end.
				            try (FileOutputStream fos = new FileOutputStream(newFile)) {
					            int len;
					            while ((len = zis.read(buffer)) > 0) {
					                fos.write(buffer, 0, len);
					            }
					            fos.close();
					            
				            }catch(FileNotFoundException fileE) {
				            	
				            	isClosed = tryCloseingFile(newFile);
				            	
				            	if (isClosed == false) {
				            		
				            		Logger.get().log("Touch Portal Updater", "File still running and could not close file: " + newFile.getAbsolutePath());
				            		Logger.get().log("Touch Portal Updater", "Extra: (" + fileE.getCause() + ")" + fileE.getMessage(), false);
				            		AppUpdater.get().setUpdating(false);
					            	return 4; //file still running and not able to close file
				            		
				            	} else {
				            		
				            		Logger.get().log("Touch Portal Updater", "File still running but closed file: " + newFile.getAbsolutePath());
				            		
				            	}
				            	
				            }catch (Exception e) {
				            	Logger.get().log("Touch Portal Updater", "Writing new update file failed: " + e.getMessage());
				            	
				            	AppUpdater.get().setUpdating(false);
				            	return 3; // writing file failed
				            }
				            
				            //When the file was closed, the same entry is written again
				            if (isClosed == false) {
				            	zis.closeEntry();
					            ze = zis.getNextEntry();
				            }
				        	
				        }
				        zis.closeEntry();
				        zis.close();
				        fis.close();
				        
			        }catch(IOException ioE) {
			        	
			        	Logger.get().logError("Touch Portal Updater", "Failed unzipping: " + ioE.getMessage());
			        	AppUpdater.get().setUpdating(false);
			        	
				        return 2; // unzipping update failed
				        
			        }finally {
			        	buffer = new byte[0];
			        	// Closes the archive stream on the failure paths as well; after a normal
			        	// pass it was already closed above.
			        	if (fis != null) {
			        		try {
			        			fis.close();
			        		} catch (IOException closeE) {
			        			Logger.get().logError("Touch Portal Updater", "Closing update file failed: " + closeE.getMessage());
			        		}
			        	}
			        }
		        	
		        } else {
		        	Logger.get().logError("Touch Portal Updater", "Update image not found.");
		        	AppUpdater.get().setUpdating(false);
		        	return 1; //update file not found
		        }
		        
		        //Delete update file
		        if(updateFile.exists()) {
		        	// The temp file is removed only after a full pass; every earlier failure
		        	// return leaves it in place.
		        	updateFile.delete();
		        }
		        
		        AppUpdater.get().setUpdating(false);
		        
		        // Checked after the deletion, so the temp file of an empty archive is also
		        // removed.
		        if (fileCounter < 1) {
		        	Logger.get().logError("Touch Portal Updater", "Endpoint update file does not exist. No correct update file downloaded.");
		        	return 5; //Downloaded empty file
		        }
		        
				return 0;
			}

			// Runs on the JavaFX thread. Code 5 gets a server-unavailable message and other
			// failures show their code; on success the bar and label are replaced by a restart
			// notice and button.
			@Override
			protected void succeeded() {
				
				super.succeeded();
				
				if ((int)getValue() > 0) {
					
					Logger.get().log("Touch Portal Updater", "Updating Touch Portal failed: " + getValue());
					
					if ((int)getValue() == 5) {
						
						MessageUtil.showInfoMessage("Update failed", "Updating Touch Portal failed. Server is currently not available. Try again later.");
						
					} else {
						MessageUtil.showInfoMessage("Update failed", "Updating Touch Portal failed. Code " + getValue() + ". Check the logs for more information.");
					}
					
					hide();
					
				}else {
					Logger.get().log("Touch Portal Updater", "Update completed");
					
					//clear container
					controlContainer.getChildren().clear();
					
					//Add some remarks and buttom
					Label lbl = new Label(Messages.getString("Updater.tp_needs_restart"));
					lbl.setStyle("-fx-text-fill: #ffffff;");
					lbl.setWrapText(true);
					VBox.setMargin(lbl, new Insets(10, 10, 10, 10));
					controlContainer.getChildren().add(lbl);
					
			        Button btnRestartButton = new Button(Messages.getString("Updater.btn_restart"));
			        // Shutdown order: on macOS services are asked to close first, then the
			        // app-closing event is posted and plugins are stopped and force-killed before
			        // the new instance is launched.
			        btnRestartButton.setOnAction(event -> {
			        	
			        	if (OSUtils.isMacOs()) {
			        	    PubSub.get().post(new RequestCloseServicesMsg());
			        	}
			        	
			        	Logger.get().log("Touch Portal Updater", "Requesting closure of Touch Portal...");
			        	PubSub.get().post(new AppIsClosingMessage());
			        	
			        	Logger.get().log("Touch Portal Updater", "Stopping all plugins...");
			        	Sdk.get().stopAllPlugins();
			        	Logger.get().log("Touch Portal Updater", "Force stopping leftover plugins...");
			        	Sdk.get().killAll();
			        	
			        	if (OSUtils.isMacOs()) {
			        		
			        		// On macOS the application bundle is relaunched with the open command.
			        		ProcessBuilder pb = new ProcessBuilder("open", "/Applications/TouchPortal.app");
							
							try {
								
								pb.start();
								
							} catch (IOException e) {
								
								Logger.get().logError("Touch Portal Updater", "Restarting Touch Portal failed (io): " + e.getMessage());
								
							}catch (Exception e) {
								
								Logger.get().logError("Touch Portal Updater", "Restarting Touch Portal failed (): " + e.getMessage());
								
							}
			        		
			        	}else {
			        	
			        	
			        	/*RESTART CODE*/
						String exePath = SystemInfo.getInstance().getJava_firewall_entry();
						
						Logger.get().log("Touch Portal Updater","Exe Location: "+exePath);
						
						if (SystemInfo.getInstance().getJava_firewall_entry().isBlank()) {
							
							MessageUtil.showInfoMessage(Messages.getString("Updater.failed_auto_restart_need_manual_restart"));
							
						}else {
							try {
								
								Logger.get().log("Touch Portal Updater","Restarting : "+exePath);
								Runtime.getRuntime().exec(exePath);
								
							} catch (IOException e) {
								
								Logger.get().log("Touch Portal Updater","Restarting failed (IO): "+e.getMessage());
									
							} catch (Exception err) {
								
								Logger.get().log("System","Restarting failed (General): "+err.getMessage());
									
							}
							
						}
			        	
			        	}
						
			        	//Closing windows and shutting down
						Platform.exit();
						System.exit(0);
						
			        });
			        btnRestartButton.getStyleClass().add("SettingsButtonBlue");
			        VBox.setMargin(btnRestartButton, new Insets(10, 10, 10, 10));
			        controlContainer.getChildren().add(btnRestartButton);
					
				}
				
			}
			
		};
		
	}
	
	//Resolves a zip entry against the base folder and makes sure it stays inside it.
	private static File resolveEntryFile(String base, String entryName) throws IOException {
		
		// Canonical paths resolve ".", ".." and symlinks, so an entry such as "../x" that climbs
		// out of base is rejected with an IOException.
		String basePath = new File(base).getCanonicalPath();
		// The trailing separator in the prefix makes, for base /opt/app, a target /opt/app2/f fail
		// the check while /opt/app/f passes.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// Built by plain concatenation, so base must end with a separator for the entry to land
		// inside it.
		File target = new File(base + entryName);
		String targetPath = target.getCanonicalPath();
		
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
		
		return target;
		
	}
	
	//Tries to close the file to update.
	protected boolean tryCloseingFile(File testFile) {
		
		// Returns true only when taskkill ran and exited with 0. On macOS and Linux, for files
		// that do not exist and for names without ".exe", it returns false without trying.
		if (OSUtils.isMacOs() || OSUtils.isLinuxOs()) {
			Logger.get().log("Touch Portal Updater", "Extra: Closing files is not possible on MacOS or Linux. Please close all files manually and restart the update process.");
			return false;
		}
		
		if (testFile.exists() == false) {
			//Is there a way to test this without getting FileNotFoundException too?
			Logger.get().log("Touch Portal Updater", "Extra: the file does not seem to exist (or access is prohibited).", true);
			return false;
		}
		
		if (testFile.getName().contains(".exe") == false) {
			Logger.get().log("Touch Portal Updater", "Extra: cannot close file as it is not an executable. File exists but seems to be locked.", true);
			return false;
		}
		
		/**
		 * 
		 * Taskkill for killing the process with name of file & /F to force stopping it
		 */
		ProcessBuilder pb = null;
		
		// /IM matches by image name, so every running process with this file name is
		// force-stopped, not only the one holding the file.
		pb = new ProcessBuilder("taskkill", "/F", "/IM", testFile.getName());
		try {
		    
			Process process = pb.start();
			
			//println output
			AsyncStreamProcessing outReader = new AsyncStreamProcessing(process.getInputStream(), "()", "Touch Portal Updater");
	        // Both output streams are drained on their own threads, so waitFor() is not blocked by
	        // a full pipe buffer.
	        outReader.start();
	        
	        //println error
	        AsyncStreamProcessing errReader = new AsyncStreamProcessing(process.getErrorStream(), "(Error)", "Touch Portal Updater");
	        errReader.start();
	        
	        //wait to finish
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				Logger.get().logError("Error", "Could not force the file to stop, exit code: " + exitCode);
				return false;
			}
	        
		} catch (IOException e) {

			Logger.get().logError("Error", "Could not force the file to stop: " + e.getMessage());
			return false;
			
		} catch (InterruptedException e) {

			Logger.get().logError("Error", "Could not wait for closing file: " + e.getMessage());
			return false;
			
		} catch (Exception e) {

			Logger.get().logError("Error", "Closing file failed: " + e.getMessage());
			return false;
			
		}
		
		return true;
		
	}
	
}
